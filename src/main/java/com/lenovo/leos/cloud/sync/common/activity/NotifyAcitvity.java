/*
 * Shows a dialog-only screen for a notification whose text and options arrive as extras on the
 * launching intent. The cancel button closes it, and the positive button either opens the splash
 * activity or downloads an update. Which positive button appears depends on the hasNewVersion
 * extra, and the download reads a JSON extra that onCreate parses into updateVersionInfo before
 * showDialog runs. Every dismissal finishes the activity. The cancel paths also clear
 * AppInitWork's notify-running flag and call killBackgroudProcess, and onDestroy clears that flag
 * again.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.lps.cloud.sync.row.R;

import java.lang.reflect.Constructor;
import java.net.URLDecoder;

import org.json.JSONObject;

public class NotifyAcitvity extends Activity{

	/**
	 * Kept as a field so onStop can dismiss the dialog if it is still showing.
	 */
	private AlertDialog dialog;
	public static final String VERSION_PARAM = "Version_param";
	/**
	 * Kept because the dialog's message and listeners read extras from this intent after onCreate
	 * returns.
	 */
	private Intent notifyTextIntent = null ;
	/**
	 * Starts as an empty object, so a missing or unparsable extra makes each getString in the
	 * download listener throw JSONException rather than hit a null.
	 */
	JSONObject updateVersionInfo = new JSONObject();
	public static final String HASNEWVERSION ="hasNewVersion";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notifyabout);
		notifyTextIntent = getIntent();
		// Parses only when the extra exists; a parse failure is printed and leaves the empty
		// default in place.
		if(notifyTextIntent.getStringExtra(VERSION_PARAM) != null){
			String param = notifyTextIntent.getStringExtra(VERSION_PARAM);
			try {
				updateVersionInfo = new JSONObject(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		showDialog();
	}

    private void showDialog(){
        AlertDialog.Builder builder = null;
        // On API 14 and up, tries the two-argument Builder constructor through reflection with the
        // device-default light dialog theme; any failure leaves builder null so the plain
        // constructor below is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Constructor<AlertDialog.Builder> con = AlertDialog.Builder.class.getConstructor(new Class[]{Context.class, int.class});
                builder = con.newInstance(this,android.R.style.Theme_DeviceDefault_Light_Dialog);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (builder == null) {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.notify_title)
        	   .setIcon(R.drawable.notify_icon_title)
        	   .setMessage(notifyTextIntent.getStringExtra("notify_Text"))
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                   	// Dismissing triggers the dismiss listener, which finishes the activity; the
                   	// flag reset and process kill follow in the same click.
                   	dialog.dismiss();
                    AppInitWork.getInstance(NotifyAcitvity.this).setNotifyRuning(false);
                    ApplicationUtil.killBackgroudProcess(NotifyAcitvity.this);
                   }
               });
        // A missing extra counts as false, which selects the button that opens the splash screen.
        if(!notifyTextIntent.getBooleanExtra(HASNEWVERSION, false)){
        	builder.setPositiveButton(getString(R.string.notify_activity_message1), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Saves show_firstNotify as false before starting the activity held in
                	// Config.sSPLASH_ACTIVITY.
                	SettingTools.saveBoolean(NotifyAcitvity.this, "show_firstNotify", false);
                	Intent intentToMainActivity = new Intent(NotifyAcitvity.this,Config.sSPLASH_ACTIVITY);
                	startActivity(intentToMainActivity);
                	dialog.dismiss();
                }});
        }else{
        	 builder.setPositiveButton(getString(R.string.update_download), new DialogInterface.OnClickListener() {

                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                	 try {
                		 // A missing key throws JSONException, which the catch at the end
                		 // swallows; nothing downloads and the update notification stays. Present
                		 // values are URL-decoded, and empty ones stay "".
                		 String tmp = updateVersionInfo.getString("DownloadURL");
               			String url = "";
                		 if(tmp != null && tmp.length() > 0){
                			 url = URLDecoder.decode(tmp);
                		 }

                		 // Size must decode to a whole number for Long.valueOf below; for example
                		 // "2048" gives 2048L, while "" throws NumberFormatException, which lands
                		 // in the same catch.
                		 tmp = updateVersionInfo.getString("Size");
               			String size = "";
                		 if(tmp != null && tmp.length() > 0){
               				 size = URLDecoder.decode(tmp);
                		 }
                		 tmp = updateVersionInfo.getString("FileName");
                 		String apkName = "";
                 		 if(tmp != null && tmp.length() > 0){
                 			 apkName = URLDecoder.decode(tmp);
                 		 }

                 		tmp = updateVersionInfo.getString("PackageId");
                		String packageId = "";
                		 if(tmp != null && tmp.length() > 0){
                			 packageId = URLDecoder.decode(tmp);
                		 }

                		tmp = updateVersionInfo.getString("ChannelKey");
                		String channelKey = "";
                		 if(tmp != null && tmp.length() > 0){
                			 channelKey = URLDecoder.decode(tmp);
                		 }

                         // The update notification is canceled only if downloadUpdateApk returns
                         // without throwing; the builder's button then dismisses the dialog, which
                         // finishes the activity.
                         VersionUpdateUtil.downloadUpdateApk(getApplicationContext(),url,apkName,Long.valueOf(size), getApplicationContext().getPackageName(), channelKey,packageId);
                         NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
             			 notificationManager.cancel(AppConstants.UPDATE_NOTIFICATION_ID);
                	 } catch (Exception e) {
                		 e.printStackTrace();
                	 }
                 }});
        }
        // Any key event, back included, dismisses the dialog and so finishes the activity;
        // returning false leaves the event unconsumed.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				dialog.dismiss();
				return false;
			}
		});
			dialog = builder.create();
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			// Outside touches do not cancel, so the dialog closes only through its buttons or a
			// key.
			dialog.setCanceledOnTouchOutside(false);

			// Ties the activity's life to the dialog: however the dialog closes, the activity
			// finishes.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					NotifyAcitvity.this.finish();
				}
			});
        // Runs when the dialog is canceled rather than closed by a button; it repeats the cancel
        // button's flag reset and process kill.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                NotifyAcitvity.this.finish();
                AppInitWork.getInstance(NotifyAcitvity.this).setNotifyRuning(false);
                ApplicationUtil.killBackgroudProcess(NotifyAcitvity.this);
            }
        });
        dialog.show();
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
    @Override
	protected void onStop() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		super.onStop();
	}
    @Override
	public void onDestroy() {
        // Resets the flag here too, so exits that only dismiss the dialog also clear it.
        AppInitWork.getInstance(this).setNotifyRuning(false);
		super.onDestroy();
	}


}
