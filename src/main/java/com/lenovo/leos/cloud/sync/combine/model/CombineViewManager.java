/*
 * Lazily creates and caches one titled CombineView per contact field kind (name, phone, email,
 * address and the rest), and keeps a separate yes/no flag per kind, all on one instance. Each
 * getter builds its view on the first call with the Context given to the constructor, picks the
 * title string from its multiContacts argument, and returns that same object on every later call
 * until a setter replaces it. The flags are only stored and returned here; nothing in this class
 * reads them, so callers set and query them themselves. Views and flags are independent, so
 * setting a flag never creates a view.
 */
package com.lenovo.leos.cloud.sync.combine.model;

import android.content.Context;
import android.content.res.Resources;

import com.lenovo.leos.cloud.sync.combine.view.CombineView;
import com.lenovo.lps.cloud.sync.row.R;

public class CombineViewManager {
	/**
	 * Passed to every CombineView constructor and held for the life of the manager, together with
	 * the views built from it.
	 */
	private Context context;
	/**
	 * Cached once in the constructor so the getters can look up title strings without asking the
	 * context again.
	 */
	private Resources resources;

	/**
	 * Each view field stays null until its getter runs or a setter assigns it, and a null value is
	 * what makes the getter build a new view.
	 */
	private CombineView nameView = null;
	private CombineView phoneView = null;
	private CombineView emailView = null;
	private CombineView addressView = null;
	private CombineView sipAddressView = null;
	private CombineView eventView = null;
	private CombineView imView = null;
	private CombineView nickNameView = null;
	private CombineView notesView = null;
	private CombineView socialnetworkView = null;
	private CombineView relationView = null;
	private CombineView websiteView = null;
	private CombineView organizationView = null;
	private CombineView groupView = null;

	//是否可以加入详细联系人List
	private boolean canAddPhoneView = false;
	private boolean canAddEmailView = false;
	private boolean canAddAddressView = false;
	private boolean canAddSipAddressView = false;
	private boolean canAddEventView = false;
	private boolean canAddImView = false;
	private boolean canAddNickNameView = false;
	private boolean canAddNotesView = false;
	private boolean canAddSocialnetworkView = false;
	private boolean canAddRelationView = false;
	private boolean canAddWebsiteView = false;
	private boolean canAddOrganizationView = false;
	private boolean canAddGroupView = false;
	
	/**
	 * Declared apart from the other flags but behaves the same way: it stays false until
	 * setCanAddNameView(true) is called.
	 */
	private boolean canAddNameView = false;
	
	/**
	 * The context must be non-null, because getResources() is called on it right away and it is
	 * reused later to build every view.
	 */
	public CombineViewManager(Context context){
		this.context = context;
		resources = context.getResources();
	}
	
	/**
	 * The title is fixed when the view is created. For example, getNameView(true) first sets the
	 * title from combine_name_sigle_choice, and a later getNameView(false) returns that same view
	 * with that same title, because the null check skips the branch.
	 */
	public CombineView getNameView(boolean multiContacts) {
		if (nameView == null) {
			nameView = new CombineView(context, null);
			if(multiContacts){
				nameView.setTitle(resources.getString(R.string.combine_name_sigle_choice));
			}else {
				nameView.setTitle(resources.getString(R.string.combine_name));
			}
		}
		return nameView;
	}

	/**
	 * Trace: with phoneView null, getPhoneView(true) builds a view, sets its title from
	 * combine_phone_multi_choice and stores it. A later getPhoneView(false) finds phoneView
	 * non-null and returns it unchanged, still carrying the multi-choice title.
	 */
	public CombineView getPhoneView(boolean multiContacts) {
		if (phoneView == null) {
			phoneView = new CombineView(context, null);
			if(multiContacts){
				phoneView.setTitle(resources.getString(R.string.combine_phone_multi_choice));
			}else {
				phoneView.setTitle(resources.getString(R.string.combine_phone));
			}
		}
		return phoneView;
	}

	/**
	 * The second argument to the CombineView constructor is null in every getter of this class, so
	 * only the context and the title set afterwards shape each view.
	 */
	public CombineView getEmailView(boolean multiContacts) {
		if (emailView == null) {
			emailView = new CombineView(context, null);
			if(multiContacts){
				emailView.setTitle(resources.getString(R.string.combine_email_multi_choice));
			}else {
				emailView.setTitle(resources.getString(R.string.combine_email));
			}
		}
		return emailView;
	}

	public CombineView getAddressView(boolean multiContacts) {
		if (addressView == null) {
			addressView = new CombineView(context, null);
			if(multiContacts){
				addressView.setTitle(resources.getString(R.string.combine_address_multi_choice));
			}else {
				addressView.setTitle(resources.getString(R.string.combine_address));
			}
		}
		return addressView;
	}

	/**
	 * Each getter pairs a multi-choice string resource with a plain one for its field. Adding a
	 * new field kind means repeating this pattern: a cached field, a getter, a setter and a flag
	 * with its accessors.
	 */
	public CombineView getSipAddressView(boolean multiContacts) {
		if (sipAddressView == null) {
			sipAddressView = new CombineView(context, null);
			if(multiContacts){
				sipAddressView.setTitle(resources.getString(R.string.combine_sipaddress_multi_choice));
			}else {
				sipAddressView.setTitle(resources.getString(R.string.combine_sipaddress));
			}
		}
		return sipAddressView;
	}

	public CombineView getEventView(boolean multiContacts) {
		if (eventView == null) {
			eventView = new CombineView(context, null);
			if(multiContacts){
				eventView.setTitle(resources.getString(R.string.combine_event_multi_choice));
			}else {
				eventView.setTitle(resources.getString(R.string.combine_event));
			}
		}
		return eventView;
	}

	public CombineView getImView(boolean multiContacts) {
		if (imView == null) {
			imView = new CombineView(context, null);
			if(multiContacts){
				imView.setTitle(resources.getString(R.string.combine_im_multi_choice));
			}else {
				imView.setTitle(resources.getString(R.string.combine_im));
			}
		}
		return imView;
	}

	public CombineView getNickNameView(boolean multiContacts) {
		if (nickNameView == null) {
			nickNameView = new CombineView(context, null);
			if(multiContacts){
				nickNameView.setTitle(resources.getString(R.string.combine_nicknamae_multi_choice));
			}else {
				nickNameView.setTitle(resources.getString(R.string.combine_nicknamae));
			}
		}
		return nickNameView;
	}
	
	public CombineView getNotesView(boolean multiContacts) {
		if (notesView == null) {
			notesView = new CombineView(context, null);
			if(multiContacts){
				notesView.setTitle(resources.getString(R.string.combine_notes_multi_choice));
			}else {
				notesView.setTitle(resources.getString(R.string.combine_notes));
			}
		}
		return notesView;
	}
	
	public CombineView getSocialnetworkView(boolean multiContacts) {
		if (socialnetworkView == null) {
			socialnetworkView = new CombineView(context, null);
			if(multiContacts){
				socialnetworkView.setTitle(resources.getString(R.string.combine_socialnetwork_multi_choice));
			}else {
				socialnetworkView.setTitle(resources.getString(R.string.combine_socialnetwork));
			}
		}
		return socialnetworkView;
	}
	
	/**
	 * Unlike the other getters, this one reads its strings through context.getResources() rather
	 * than the cached resources field; both come from the context passed to the constructor.
	 */
	public CombineView getRelationView(boolean multiContacts) {
		if (relationView == null) {
			relationView = new CombineView(context, null);
			if(multiContacts){
				relationView.setTitle(context.getResources().getString(R.string.combine_relation_multi_choice));
			}else {
				relationView.setTitle(context.getResources().getString(R.string.combine_relation));
			}
		}
		return relationView;
	}
	
	public CombineView getWebsiteView(boolean multiContacts) {
		if (websiteView == null) {
			websiteView = new CombineView(context, null);
			if(multiContacts){
				websiteView.setTitle(resources.getString(R.string.combine_website_multi_choice));
			}else {
				websiteView.setTitle(resources.getString(R.string.combine_website));
			}
		}
		return websiteView;
	}
	
	public CombineView getOrganizationView(boolean multiContacts) {
		if (organizationView == null) {
			organizationView = new CombineView(context, null);
			if(multiContacts){
				organizationView.setTitle(resources.getString(R.string.combine_organization_multi_choice));
			}else {
				organizationView.setTitle(resources.getString(R.string.combine_organization));
			}
		}
		return organizationView;
	}
	
	/**
	 * multiContacts is not read here, so the argument has no effect on the group view.
	 */
	public CombineView getGroupView(boolean multiContacts) {
		if (groupView == null) {
			groupView = new CombineView(context, null);
			// 单选多选都用同一个标题
			groupView.setTitle(resources.getString(R.string.combine_group_multi_choice));
		}
		return groupView;
	}

	/**
	 * Flag accessors only read and write a field. Every flag starts false, so a flag that was
	 * never set reads false.
	 */
	public boolean isCanAddNameView() {
		return canAddNameView;
	}

	public void setCanAddNameView(boolean canAddNameView) {
		this.canAddNameView = canAddNameView;
	}

	public boolean isCanAddPhoneView() {
		return canAddPhoneView;
	}

	public void setCanAddPhoneView(boolean canAddPhoneView) {
		this.canAddPhoneView = canAddPhoneView;
	}

	public boolean isCanAddEmailView() {
		return canAddEmailView;
	}

	public void setCanAddEmailView(boolean canAddEmailView) {
		this.canAddEmailView = canAddEmailView;
	}

	public boolean isCanAddAddressView() {
		return canAddAddressView;
	}

	public void setCanAddAddressView(boolean canAddAddressView) {
		this.canAddAddressView = canAddAddressView;
	}

	public boolean isCanAddSipAddressView() {
		return canAddSipAddressView;
	}

	public void setCanAddSipAddressView(boolean canAddSipAddressView) {
		this.canAddSipAddressView = canAddSipAddressView;
	}

	public boolean isCanAddEventView() {
		return canAddEventView;
	}

	public void setCanAddEventView(boolean canAddEventView) {
		this.canAddEventView = canAddEventView;
	}

	public boolean isCanAddImView() {
		return canAddImView;
	}

	public void setCanAddImView(boolean canAddImView) {
		this.canAddImView = canAddImView;
	}

	public boolean isCanAddNickNameView() {
		return canAddNickNameView;
	}

	public void setCanAddNickNameView(boolean canAddNickNameView) {
		this.canAddNickNameView = canAddNickNameView;
	}

	public boolean isCanAddNotesView() {
		return canAddNotesView;
	}

	public void setCanAddNotesView(boolean canAddNotesView) {
		this.canAddNotesView = canAddNotesView;
	}

	public boolean isCanAddSocialnetworkView() {
		return canAddSocialnetworkView;
	}

	public void setCanAddSocialnetworkView(boolean canAddSocialnetworkView) {
		this.canAddSocialnetworkView = canAddSocialnetworkView;
	}

	public boolean isCanAddRelationView() {
		return canAddRelationView;
	}

	public void setCanAddRelationView(boolean canAddRelationView) {
		this.canAddRelationView = canAddRelationView;
	}

	
	public boolean isCanAddWebsiteView() {
		return canAddWebsiteView;
	}

	public void setCanAddWebsiteView(boolean canAddWebsiteView) {
		this.canAddWebsiteView = canAddWebsiteView;
	}
	
	
	public boolean isCanAddOrganizationView() {
		return canAddOrganizationView;
	}

	public void setCanAddOrganizationView(boolean canAddOrganizationView) {
		this.canAddOrganizationView = canAddOrganizationView;
	}
	
	public boolean isCanAddGroupView() {
		return canAddGroupView;
	}

	public void setCanAddGroupView(boolean canAddGroupView) {
		this.canAddGroupView = canAddGroupView;
	}

	/**
	 * Setters replace the cached view outright. Passing null clears the cache, so the next getter
	 * call builds a fresh view and takes its title from that call's multiContacts argument.
	 */
	public void setNameView(CombineView nameView) {
		this.nameView = nameView;
	}

	public void setPhoneView(CombineView phoneView) {
		this.phoneView = phoneView;
	}

	public void setEmailView(CombineView emailView) {
		this.emailView = emailView;
	}

	public void setAddressView(CombineView addressView) {
		this.addressView = addressView;
	}

	public void setSipAddressView(CombineView sipAddressView) {
		this.sipAddressView = sipAddressView;
	}

	public void setEventView(CombineView eventView) {
		this.eventView = eventView;
	}

	public void setImView(CombineView imView) {
		this.imView = imView;
	}

	public void setNickNameView(CombineView nickNameView) {
		this.nickNameView = nickNameView;
	}

	public void setNotesView(CombineView notesView) {
		this.notesView = notesView;
	}

	public void setSocialnetworkView(CombineView socialnetworkView) {
		this.socialnetworkView = socialnetworkView;
	}

	public void setRelationView(CombineView relationView) {
		this.relationView = relationView;
	}

	public void setWebsiteView(CombineView websiteView) {
		this.websiteView = websiteView;
	}

	public void setOrganizationView(CombineView organizationView) {
		this.organizationView = organizationView;
	}

	/**
	 * Like the other view setters, this bypasses the getter, so a view set here keeps whatever
	 * title it already has.
	 */
	public void setGroupView(CombineView groupView) {
		this.groupView = groupView;
	}
	
}
