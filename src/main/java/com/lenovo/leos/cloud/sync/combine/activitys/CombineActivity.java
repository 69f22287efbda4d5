/*
 * Shows the data rows of one or more contacts, loaded by id through a merge DAO, as checkable
 * lists grouped by kind, and merges the kept rows in the background. onCreateBody reads the ids
 * from the intent or from saved state and loads every field. fillData then turns each field into a
 * checkbox inside a per-kind CombineView, dropping repeated values by checking string caches, and
 * addCombineView2Layout stacks each kind whose flag was raised. Each checkbox is tagged with its
 * field id, and fieldMap resolves that id back to its Field when the merge button starts
 * CombineTask. The task hands all loaded fields and the chosen ones to mergeOneGroup, then returns
 * the group id, name, phone numbers and contact id to the caller.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.combine.model.CombineViewManager;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.util.MergeContactUtil;
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.combine.view.CombineCheckBox;
import com.lenovo.leos.cloud.sync.combine.view.CombineView;
import com.lenovo.leos.cloud.sync.common.activity.v3.ListEditBaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.v3.ListTopBar;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that lets the user pick which rows of the selected contacts survive a merge.
 */
public class CombineActivity extends ListEditBaseActivity {

	/**
	 * Read from the "groupId" intent extra (default -1) or from saved state, and returned
	 * unchanged in the result intent.
	 */
	private int groupId = 0;
	/**
	 * Contact ids to load; their count decides isCombine.
	 */
	private ArrayList<Integer> ids = null;
	private CombineViewManager combineViewManager;
	private MergeContactDao mergeContactDao = null;
	/**
	 * Every field of all loaded contacts, passed whole to mergeOneGroup together with the chosen
	 * subset.
	 */
	private List<Field> fullFields = null;
	/**
	 * Maps field id to Field for every field seen in fillData, so a checkbox tag can be turned
	 * back into its Field.
	 */
	private Map<Integer, Field> fieldMap = null;
	private List<Field> selectedFields = null;
	private List<CombineCheckBox> allSelectedCheckBoxs = null;
	private RelativeLayout blankLayout;
	/**
	 * Holds the last NAME read in fillData until buildSelectedFields replaces it with the text of
	 * the checked name checkbox.
	 */
	private String contactName = "";
	/**
	 * Selected phone numbers joined by newlines; stays null until buildSelectedFields runs.
	 */
	private StringBuilder phoneString = null;
	/**
	 * Contact id of the field behind the checked name, sent back in the result.
	 */
	private int cid = 0;
	
	private LinearLayout groupLayout;
	private LinearLayout bottomLayout;
	private Button mergeButton;
	/**
	 * True when more than one id was passed; false makes every checkbox non-clickable and
	 * unchecked and hides the merge bar.
	 */
	private boolean isCombine = true;
	/**
	 * Maps a field's type flag to a string resource for its label; read by getExtraStrByFlag.
	 */
	private static final Map<String, Integer> flagMap = new HashMap<String, Integer>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void makeWindowSize(int percent) {
		super.makeWindowSize(percent);
		// Docks the sized window against the right edge of the screen.
		getWindow().setGravity(Gravity.RIGHT); 
	}

	@Override
	protected void showChildBottomBar() {
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps ids and groupId so onCreateBody can restore them when the relaunch intent lacks
		// ids.
		outState.putIntegerArrayList("ids", ids);
		outState.putInt("groupId", groupId);
		super.onSaveInstanceState(outState);
	}
	
	private void initViews(){
		groupLayout = (LinearLayout)findViewById(R.id.grouplayout);
		// buildSelectedFields casts every child of groupLayout to CombineView, so this layout may
		// only hold views added by addCombineView2Layout.
		groupLayout.removeAllViews();
		bottomLayout  = (LinearLayout)findViewById(com.lenovo.lsf.account.res.R.id.bottom_layout);
		mergeButton = (Button)findViewById(R.id.merge_button);
		mergeButton.setOnClickListener(combineListener);
		mergeButton.setText(R.string.combine_2);
		initMainTopBar();
	}
	
	private void initMainTopBar() {
		setTitle(R.string.combine_contacts);
		setOnClickTopBarBackCall(new ListTopBar.BackCallOnClickTopView() {
			
			@Override
			public void onClickRightHideBtn(View view, boolean isCheck) {
			}
			
			@Override
			public void onClickLeftBtn(View view) {
				// No result is set here, so the caller gets Activity.RESULT_CANCELED.
				ReaperUtil.trackUserAction("combineContactCombineReturn", "combine");
				CombineActivity.this.finish();
			}
		});
	}
	
	private void initBlank(){
        blankLayout = (RelativeLayout)findViewById(R.id.app_blank_tab);
        // Hidden until onCreateBody finds no fields for the given ids.
        blankLayout.setVisibility(View.GONE);
        TextView blankText = (TextView)findViewById(R.id.blank_info);
        ImageView blankImage = (ImageView)findViewById(R.id.blank_bg);
        
        blankImage.setImageResource(R.drawable.no_contact);
        blankText.setText(R.string.no_contact);
	}
	
	private void initViewState(){
		// A single contact has nothing to merge, so the merge bar is hidden.
		if (!isCombine){
			bottomLayout.setVisibility(View.GONE);
		}else{
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Keys of the form number+"PHONE", checked together with phoneTypeCache to drop repeated phone
	 * rows.
	 */
	private List<String> phoneCache = null;
	
	private List<String> phoneTypeCache = null;
	
	/**
	 * Value+kind keys for every non-phone kind, sharing one list; the suffix keeps equal text in
	 * different kinds apart, e.g. "Alex"+"NAME" and "Alex"+"NICKNAME".
	 */
	private List<String> combineCache = null;
	
	/**
	 * First IMAGE field with photo bytes; buildSelectedFields appends it to the selection whenever
	 * it is set.
	 */
	private Field iconField = null;
	
	/**
	 * Counts distinct name checkboxes and is not reset when fillData runs, so the count grows
	 * across calls.
	 */
	private int nameCheckBoxCount =0;
	
	private void fillData(){
		// Fresh maps and caches make each fill start with no duplicates recorded.
		fieldMap = new HashMap<Integer, Field>();
		phoneCache = new ArrayList<String>();
		phoneTypeCache = new ArrayList<String>();
		combineCache = new ArrayList<String>();
		boolean isFirstName=true;
		boolean isFirstIcon = true;
		CombineView nameView=null;
		// Each known mimetype gets its own branch; fields of any other mimetype add no view but
		// still go into fieldMap.
		for (Field item:fullFields){
			Data data = item.toData();
			int id = item.id;
			if("IMAGE".equals(item.mimetype)){
				byte[] photoByte = data.data15;
				// only the first contact photo is kept
				if (photoByte != null && isFirstIcon) {
					isFirstIcon = false;
					iconField = item;
				}
			}else if ("NAME".equals(item.mimetype)){
				// Requesting the name view and raising its flag happens even when the name is a
				// duplicate, so the name section is shown for any NAME field.
				nameView = combineViewManager.getNameView(isCombine);
				combineViewManager.setCanAddNameView(true);
				contactName = MergeContactUtil.getContactName(data);
				String nameToCheck = contactName+"NAME";
				if (!combineCache.contains(nameToCheck)){
					combineCache.add(nameToCheck);
					CombineCheckBox nameCheckBox = new CombineCheckBox(this);
					nameCheckBoxCount++;
					nameCheckBox.setText(contactName);
					nameCheckBox.setChecboxTag(id);
					nameView.addChildCheckboxClickListener(nameCheckBox);
					// Only the first distinct name starts checked, so by default one name is kept.
					nameCheckBox.setChecked(isFirstName);
					nameCheckBox.setClickable(isCombine);
					nameView.addChildView(nameCheckBox);
					isFirstName = false;
				}
				nameView.setCheckBoxCount(nameCheckBoxCount);
			}else if ("PHONE".equals(item.mimetype)){
				CombineView phoneView = combineViewManager.getPhoneView(isCombine);
				combineViewManager.setCanAddPhoneView(true);
				// The normalized number is shown and used as the dedupe key, while
				// buildSelectedFields later returns the raw data1.
				String do1 = MergeContactUtil.buildPhoneNumber(data.data1);
				String do2 = getExtraStrByFlag(item.flag);
				String phoneToCheck = do1+"PHONE";
				String phoneTypeToCheck = do2+"PHONE";
				// The number and type caches are checked separately: with "1"/Home then "2"/Mobile
				// already added, a later "1"/Mobile is skipped because each part has been seen.
				if (phoneCache.contains(phoneToCheck)
						&& phoneTypeCache.contains(phoneTypeToCheck)){
				}else{
					phoneCache.add(phoneToCheck);
					phoneTypeCache.add(phoneTypeToCheck);
					// The isChecked argument receives isCombine, so rows start checked only when
					// several contacts are combined.
					wrapperCombineModule(id,do1,phoneView,isCombine,do2,true);
				}
			}else if ("EMAIL".equals(item.mimetype)){
				String do1 = data.data1;
				String do2 = getExtraStrByFlag(item.flag);
				// Null or empty values add no checkbox and leave the kind's flag unraised, so a
				// kind holding only empty values gets no section.
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView emailView = combineViewManager.getEmailView(isCombine);
					combineViewManager.setCanAddEmailView(true);

					String emaiiToCheck = do1+"EMAIL";
					if (combineCache.contains(emaiiToCheck)){
					}else{
						combineCache.add(emaiiToCheck);
						wrapperCombineModule(id,do1,emailView,isCombine, do2, true);
					}
				}
			}else if ("SIPADDRESS".equals(item.mimetype)){
				String do1 = data.data1;
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView sipaddressView = combineViewManager.getSipAddressView(isCombine);
					combineViewManager.setCanAddSipAddressView(true);
					String sipAddressToCheck = do1+"SIPADDRESS";
					if (combineCache.contains(sipAddressToCheck)){
					}else{
						combineCache.add(sipAddressToCheck);
						wrapperCombineModule(id,do1,sipaddressView,isCombine,null,false);
					}
				}
			}else if ("ADDRESS".equals(item.mimetype)){
				String do1 = MergeContactUtil.getAddress(data);
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView addressView = combineViewManager.getAddressView(isCombine);
					combineViewManager.setCanAddAddressView(true);
					String addressToCheck = do1+"ADDRESS";
					if (combineCache.contains(addressToCheck)){
					}else{
						combineCache.add(addressToCheck);
						wrapperCombineModule(id,do1,addressView,isCombine,null,false);
					}
				}
			}else if ("EVENT".equals(item.mimetype)){
				String do1 = data.data1;
				String do2 = getExtraStrByFlag(item.flag);
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView eventView = combineViewManager.getEventView(isCombine);
					combineViewManager.setCanAddEventView(true);
					// Unlike the other kinds, the event key also includes the type label, so the
					// same date as a birthday and as an anniversary yields two rows.
					String eventToCheck = do1+"EVENT"+do2;
					if (combineCache.contains(eventToCheck)){
					}else{
						combineCache.add(eventToCheck);
						wrapperCombineModule(id,do1,eventView,isCombine,do2,true);
					}
				}
			}else if ("IM".equals(item.mimetype)){
				String do1 = data.data1;
				String do2 = getExtraStrByFlag(item.flag);
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView imView = combineViewManager.getImView(isCombine);
					combineViewManager.setCanAddImView(true);
					String imToCheck = do1+"IM";
					if (combineCache.contains(imToCheck)){
					}else{
						combineCache.add(imToCheck);
						wrapperCombineModule(id,do1,imView,isCombine,do2,true);
					}
				}
			}else if ("NICKNAME".equals(item.mimetype)){
				String do1 = data.data1;
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView nickNameView = combineViewManager.getNickNameView(isCombine);
					combineViewManager.setCanAddNickNameView(true);
					String nickNameToCheck = do1+"NICKNAME";
					if (combineCache.contains(nickNameToCheck)){
					}else{
						combineCache.add(nickNameToCheck);
						wrapperCombineModule(id,do1,nickNameView,isCombine,null,false);
					}
				}
			}else if ("NOTES".equals(item.mimetype)){
				String do1 = data.data1;
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView notesView = combineViewManager.getNotesView(isCombine);
					combineViewManager.setCanAddNotesView(true);
					String notesToCheck = do1+"NOTES";
					if (combineCache.contains(notesToCheck)){
					}else{
						combineCache.add(notesToCheck);
						wrapperCombineModule(id,do1,notesView,isCombine,null,false);
					}
				}
			}else if ("SOCIALNETWORK".equals(item.mimetype)){
				String do1 = data.data1;
				String do2 = getExtraStrByFlag(item.flag);
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView socialnetworkView = combineViewManager.getSocialnetworkView(isCombine);
					combineViewManager.setCanAddSocialnetworkView(true);
					String socialnetworkToCheck = do1+"SOCIALNETWORK";
					if (combineCache.contains(socialnetworkToCheck)){
					}else{
						combineCache.add(socialnetworkToCheck);
						wrapperCombineModule(id,do1,socialnetworkView,isCombine,do2,true);
					}
				}
			}else if ("RELATION".equals(item.mimetype)){
				String do1 = data.data1;
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView relationView = combineViewManager.getRelationView(isCombine);
					combineViewManager.setCanAddRelationView(true);
					String relationToCheck = do1+"RELATION";
					if (combineCache.contains(relationToCheck)){
					}else{
						combineCache.add(relationToCheck);
						wrapperCombineModule(id,do1,relationView,isCombine,null,false);
					}
				}
			}else if ("WEBSITES".equals(item.mimetype)){
				String do1 = data.data1;
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView websiteView = combineViewManager.getWebsiteView(isCombine);
					combineViewManager.setCanAddWebsiteView(true);
					String websiteToCheck = do1+"WEBSITES";
					if (combineCache.contains(websiteToCheck)){
					}else{
						combineCache.add(websiteToCheck);
						wrapperCombineModule(id,do1,websiteView,isCombine,null,false);
					}
				}
			}else if ("ORGANIZATION".equals(item.mimetype)){
				String do1 = MergeContactUtil.getOrganization(data);
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					CombineView organizationView = combineViewManager.getOrganizationView(isCombine);
					combineViewManager.setCanAddOrganizationView(true);
					String organizationToCheck = do1+"ORGANIZATION";
					if (combineCache.contains(organizationToCheck)){
					}else{
						combineCache.add(organizationToCheck);
						wrapperCombineModule(id,do1,organizationView,isCombine,null,false);
					}
				}
			}else if ("GROUP".equals(item.mimetype)){
				String do1 = data.data1;
				if (do1!=null && !TextUtils.isEmpty(do1)) {
					// The group id is swapped for its name before the dedupe check, so two ids
					// resolving to the same name yield one row.
					do1 = mergeContactDao.getGroupName(""+do1);
					CombineView groupView = combineViewManager.getGroupView(isCombine);
					combineViewManager.setCanAddGroupView(true);
					String groupToCheck = do1+"GROUP";
					if (combineCache.contains(groupToCheck)){
					}else{
						combineCache.add(groupToCheck);
						wrapperCombineModule(id,do1,groupView,isCombine,null,false);
					}
				}
			}
			// Registered for every field, including images and unknown kinds, so any tag can be
			// resolved; a repeated id keeps the later Field.
			fieldMap.put(id, item);
		}
		// Passes the last name view and name read, so the single-name case can be shown without a
		// checkbox.
		updateCombineView(nameView,contactName);
	}
	/**
	 * When the name section holds exactly one checkbox, there is no choice to make, so the box is
	 * hidden and the name is shown as extra text instead; a null view is fetched from the manager
	 * first.
	 */
	private void updateCombineView(CombineView fCombineView,String contactName){
		CombineView combineView = fCombineView;
		if(combineView == null){
			combineView = combineViewManager.getNameView(isCombine);
		}
		if (combineView!=null && combineView.getCheckBoxCount() == 1){
			CombineCheckBox checkBox = combineView.getCheckboxByIndex(0);
			checkBox.setCheckBoxVisibility(View.GONE);
			checkBox.setExtraVisibility(true);
			checkBox.setExtraAttr(this);
			checkBox.setExtra(contactName);
		}
	}
	/**
	 * Builds one checkbox whose tag is the field id that buildSelectedFields later resolves
	 * through fieldMap; the extra label is set only when non-empty, and isVisible decides whether
	 * it shows.
	 */
	private void wrapperCombineModule(int id,String data,CombineView combineView
			,boolean isChecked,String extra, boolean isVisible){
		CombineCheckBox combineCheckBox = new CombineCheckBox(this);
		combineCheckBox.setChecboxTag(id);
		combineCheckBox.setChecked(isChecked);
		combineCheckBox.setClickable(isCombine);
		combineCheckBox.setText(data);
		// An empty or null extra (e.g. from a null flag) leaves the label unset, so the row shows
		// only the value.
		if (extra!=null && !TextUtils.isEmpty(extra)){
			combineCheckBox.setExtra(extra);
			combineCheckBox.setExtraVisibility(isVisible);
		}
		combineView.addChildView(combineCheckBox);
	}

	/**
	 * Returns the localized label for a known flag and the flag itself otherwise; e.g. "MOBILE"
	 * gives a string resource, while an unknown "X1" comes back as "X1" and a null flag returns
	 * null.
	 */
	private String getExtraStrByFlag(String flagStr) {
		Integer resId = flagMap.get(flagStr);
		if(resId == null) {
			return flagStr;
		}
		return getString(resId);
	}
	
	static{
//	  phone	
		flagMap.put("CUSTOM", R.string.combine_phone_type_custom);
		flagMap.put("ASSISTANT", R.string.combine_phone_type_assistan);
		flagMap.put("CALLBACK", R.string.combine_phone_type_callback);
		flagMap.put("CAR", R.string.combine_phone_type_car);
		flagMap.put("COMPANY_MAIN", R.string.combine_phone_type_company_main);
		flagMap.put("FAX_WORK", R.string.combine_phone_type_fax_work);
		flagMap.put("FAX_HOME", R.string.combine_phone_type_fax_home);
		flagMap.put("HOME", R.string.combine_phone_type_home);
		flagMap.put("ISDN", R.string.combine_phone_type_isdn);
		flagMap.put("MAIN", R.string.combine_phone_type_main);
		flagMap.put("MMS", R.string.combine_phone_type_mms);
		flagMap.put("MOBILE", R.string.combine_phone_type_mobile);
		flagMap.put("OTHER", R.string.combine_phone_type_other);
		flagMap.put("OTHER_FAX", R.string.combine_phone_type_other_fax);
		flagMap.put("PAGER", R.string.combine_phone_type_pager);
		flagMap.put("RADIO", R.string.combine_phone_type_radio);
		flagMap.put("TELEX", R.string.combine_phone_type_telex);
		flagMap.put("TTY_TDD", R.string.combine_phone_type_tty_tdd);
		flagMap.put("WORK", R.string.combine_phone_type_work);
		flagMap.put("WORK_MOBILE", R.string.combine_phone_type_work_mobile);
		flagMap.put("WORK_PAGER", R.string.combine_phone_type_work_pager); 
		
		
		// email
		flagMap.put("HOME", R.string.combine_email_type_home);
		flagMap.put("MOBILE", R.string.combine_email_type_mobile);
		flagMap.put("OTHER", R.string.combine_email_type_other);
		flagMap.put("WORK", R.string.combine_email_type_work);
		flagMap.put("CUSTOM", R.string.combine_email_type_custom);

		flagMap.put("BIRTHDAY", R.string.combine_event_type_birthday);
		flagMap.put("ANNIVERSARY", R.string.combine_event_type_anniversary);	
		flagMap.put("OTHER", R.string.combine_event_type_other);	
		
		flagMap.put("AIM", R.string.combine_im_type_aim);	
		flagMap.put("CUSTOM", R.string.combine_im_type_custom);	
		flagMap.put("GOOGLE_TALK", R.string.combine_im_type_gtalk);	
		flagMap.put("ICQ", R.string.combine_im_type_icq);	
		flagMap.put("JABBER", R.string.combine_im_type_jabber);	
		flagMap.put("MSN", R.string.combine_im_type_msn);	
		flagMap.put("NETMEETING", R.string.combine_im_type_netmeeting);	
		flagMap.put("QQ", R.string.combine_im_type_qq);	
		flagMap.put("SKYPE", R.string.combine_im_type_skype);	
		flagMap.put("YAHOO", R.string.combine_im_type_yahoo);	
		
		flagMap.put("KIXIN", R.string.combine_socianetwork_type_kixin);	
		flagMap.put("OTHER", R.string.combine_socianetwork_type_other);	
		flagMap.put("RENREN", R.string.combine_socianetwork_type_renren);	
		flagMap.put("YAHOO", R.string.combine_socianetwork_type_yahoo);	
		
	}
	
	/**
	 * Adds sections in a fixed order from name to group; only kinds whose flag fillData raised are
	 * added.
	 */
	public void addCombineView2Layout(){
		if (combineViewManager.isCanAddNameView()){
			groupLayout.addView(combineViewManager.getNameView(isCombine));
		}
		
		if (combineViewManager.isCanAddPhoneView()){
			groupLayout.addView(combineViewManager.getPhoneView(isCombine));
		}
		

		if (combineViewManager.isCanAddEmailView()){
			groupLayout.addView(combineViewManager.getEmailView(isCombine));
		}
		
		if (combineViewManager.isCanAddAddressView()){
			groupLayout.addView(combineViewManager.getAddressView(isCombine));
		}
		

		if (combineViewManager.isCanAddSipAddressView()){
			groupLayout.addView(combineViewManager.getSipAddressView(isCombine));
		}
		
		if (combineViewManager.isCanAddEventView()){
			groupLayout.addView(combineViewManager.getEventView(isCombine));
		}
		
		if (combineViewManager.isCanAddImView()){
			groupLayout.addView(combineViewManager.getImView(isCombine));
		}
		
		if (combineViewManager.isCanAddNickNameView()){
			groupLayout.addView(combineViewManager.getNickNameView(isCombine));
		}
		
		if (combineViewManager.isCanAddNotesView()){
			groupLayout.addView(combineViewManager.getNotesView(isCombine));
		}
		
		if (combineViewManager.isCanAddSocialnetworkView()){
			groupLayout.addView(combineViewManager.getSocialnetworkView(isCombine));
		}
		
		if (combineViewManager.isCanAddRelationView()){
			groupLayout.addView(combineViewManager.getRelationView(isCombine));
		}
		
		if (combineViewManager.isCanAddWebsiteView()){
			groupLayout.addView(combineViewManager.getWebsiteView(isCombine));
		}
		
		if (combineViewManager.isCanAddOrganizationView()){
			groupLayout.addView(combineViewManager.getOrganizationView(isCombine));
		}
		
		if (combineViewManager.isCanAddGroupView()){
			groupLayout.addView(combineViewManager.getGroupView(isCombine));
		}
	}
	
	/**
	 * Collects the checked boxes of every section, resolves each tag to its Field, and records
	 * phone text, name and contact id along the way; the icon field is added last when one was
	 * found.
	 */
	private List<Field> buildSelectedFields(){
		selectedFields = new ArrayList<Field>();
		allSelectedCheckBoxs = new ArrayList<CombineCheckBox>();
		for (int i=0;i<groupLayout.getChildCount();i++){
			CombineView combineView = (CombineView)groupLayout.getChildAt(i);
			List<CombineCheckBox> selectedCheckBoxs = combineView.getSelectedCheckboxs();
			allSelectedCheckBoxs.addAll(selectedCheckBoxs);
		}
		phoneString = new StringBuilder();
		for (CombineCheckBox item:allSelectedCheckBoxs){
			int fieldId = item.getCheckboxTag();
			Field currentField = fieldMap.get(fieldId);
			
			// Phone rows contribute their raw data1, not the normalized text shown in the list.
			if ("PHONE".equals(currentField.mimetype)){
				phoneString.append(currentField.toData().data1).append("\n");
			}else if ("NAME".equals(currentField.mimetype)){
				contactName = item.getText();
				// With several names checked, the last one in layout order sets contactName and
				// cid.
				cid = currentField.cid;
			}
			selectedFields.add(currentField);
		}
		// Drops the trailing newline, e.g. "123\n456\n" becomes "123\n456"; an empty builder is
		// left as is.
		if(phoneString.length() >= 1){
			phoneString.delete(phoneString.length()-1, phoneString.length());
		}
		
		if (iconField!=null){
			selectedFields.add(iconField);
		}
		return selectedFields;
	}
	
	/**
	 * Shows a progress dialog with the given message through DialogUtil; hideLoadingDialog
	 * dismisses it.
	 */
	public void showLoadingDialog(int resId){
		DialogUtil.showProgressDialog(this, null, getString(resId), null, null, true);
	}
	
	public void hideLoadingDialog(){
		DialogUtil.dismissDialog();
	}
	
	/**
	 * Runs the merge off the main thread between a progress dialog and the result handling;
	 * mergeFailed carries a caught failure from the background step to onPostExecute.
	 */
	private class CombineTask extends AsyncTask<Void, Void, Void>{

		private boolean mergeFailed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(R.string.combine_ing);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Called before the try block, so an exception while collecting the selection is not
			// caught here and does not set mergeFailed.
			buildSelectedFields();
			try {
				// The running flag is set to true only around the merge and is cleared in
				// onPostExecute whatever the outcome.
				SettingTools.saveBoolean(CombineActivity.this, "CONTACT_MODIFY_TASK_RUNNING", true);
				mergeContactDao.mergeOneGroup(fullFields, selectedFields);
				OperationEnableTimer.disableOperation(0L);
			} catch (Exception e) {
				e.printStackTrace();
				mergeFailed = true;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ReaperUtil.trackUserAction("combineContactCombineFinish", "combine");
			
			CombineActivity.this.hideLoadingDialog();
			SettingTools.saveBoolean(CombineActivity.this, "CONTACT_MODIFY_TASK_RUNNING", false);
			// A failed merge finishes with RESULT_CANCELED and no data; success returns the chosen
			// details through doFinishActivity.
			if (mergeFailed){
				CombineActivity.this.setResult(Activity.RESULT_CANCELED);
				CombineActivity.this.finish();
			}else{
				CombineActivity.this.doFinishActivity();
			}
		}
		
	}
	
	/**
	 * Returns groupId, the chosen name, the newline-joined phone numbers and cid to the caller
	 * with RESULT_OK.
	 */
	private void doFinishActivity(){
		Intent data = new Intent();
		data.putExtra("groupId", groupId);
		data.putExtra("contactName", contactName);
		// phoneString is null only if buildSelectedFields never ran, and the "phone" extra is left
		// out then.
		if (phoneString!=null){
			data.putExtra("phone", phoneString.toString());
		}
		data.putExtra("cid", cid);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the operation timer so other screens are not left with the merge button's lock.
		OperationEnableTimer.clearEnable();
		OperationEnableTimer.disableOperation(0L);
		// Each collection is cleared and dropped; a null check guards each one, since any of them
		// may never have been built.
		if (ids!=null){
			ids.clear();
			ids=null;
		}
		
		if (fullFields!=null){
			fullFields.clear();
			fullFields=null;
		}
		
		if (fieldMap!=null){
			fieldMap.clear();
			fieldMap=null;
		}
		if (selectedFields!=null){
			selectedFields.clear();
			selectedFields=null;
		}

		if (allSelectedCheckBoxs!=null){
			allSelectedCheckBoxs.clear();
			allSelectedCheckBoxs=null;
		}
		
		if (phoneCache!=null){
			phoneCache.clear();
			phoneCache=null;
		}
		
		if (phoneTypeCache!=null){
			phoneTypeCache.clear();
			phoneTypeCache=null;
		}
		
		if (combineCache!=null){
			combineCache.clear();
			combineCache=null;
		}

	}
	
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.combine_layout);
		fieldMap = new HashMap<Integer, Field>();
		phoneCache = new ArrayList<String>();
		phoneTypeCache = new ArrayList<String>();
		combineCache = new ArrayList<String>();
		Intent intent = getIntent();
		ids = intent.getIntegerArrayListExtra("ids");
		// Defaults to -1 when the intent carries no group id.
		groupId = intent.getIntExtra("groupId", -1);
		// Saved state is used only when the intent gives no ids.
		if (ids==null || ids.size() == 0){
			if (savedInstanceState!=null){
				ids = savedInstanceState.getIntegerArrayList("ids");
				groupId = savedInstanceState.getInt("groupId");
			}
		}

		// finish() does not stop this method, so setup below still runs; the null check further
		// down skips loading when there are no ids.
		if (ids == null || ids.size()==0){
			finish();
		}
		
		initViews();
		initBlank();
		if (ids != null){
			// One id means view-only mode; two or more enable merging.
			isCombine = (ids.size() <= 1)?false:true;
			mergeContactDao = MergerContactDaoFactory.getMergeContactDao(this);
			fullFields = mergeContactDao.getSelectContactByIds(ids);
			combineViewManager = new CombineViewManager(this);
			// No fields to show leads to the blank page with the merge bar hidden.
			if(fullFields == null || fullFields.isEmpty()){
				blankLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
			}else{
				fillData();
				addCombineView2Layout();
				bottomLayout.setVisibility(View.VISIBLE);
				// Runs after the bar is made visible, so the single-contact case hides it again.
				initViewState(); 
			}
		}
	}
	
	private View.OnClickListener combineListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ReaperUtil.trackUserAction("combineContactCombine", "combine");
			// The timer gate ignores taps while disabled, and disabling it right after starting
			// the task prevents a second merge from a repeated tap.
			if(OperationEnableTimer.isEnable()){
				new CombineTask().execute();
				OperationEnableTimer.disableOperation();
			}
		}
	};

	@Override
	protected void hideChildBottomBar() {
		
	}
}
