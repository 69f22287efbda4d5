/*
 * Chooses the storage volume that SD card backups go to and reports the choice as a volume count
 * and display name through BackupLocationChangeListener. findBackupLocation reuses the root path
 * saved in settings unless none is saved or reSelect is set. In that case it either adopts the
 * only volume found or shows a radio-button dialog, whose confirm handler saves the chosen path
 * and its external flag and sets SDCardBackupUtil's root path. Static helpers classify a path as
 * external and build a display path for downloads. The sdName field is scratch state shared by
 * findBackupLocation and both button builders.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.widget.RadioButton;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.view.RadioGroupDialog;
import com.lenovo.lps.cloud.sync.row.R;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public class BackupLocationHelper {

    /**
     * Settings key under which the dialog's confirm handler saves the chosen root path.
     */
    public static final String SD_BACKUP_LOCATION = "sdcard_backup_location";
    /**
     * Settings key for whether the saved location is external; findBackupLocation reads it with a
     * default of true.
     */
    public static final String IS_LOCATION_EXTERNAL = "is_location_external";
    public static final String IS_RESTORE_FIRST = "is_restore_first";
    private Context mContext;
    private BackupLocationHelper.BackupLocationChangeListener listener;
    /**
     * Overwritten by findBackupLocation and addSureRadioButton; after the dialog is built it holds
     * the last volume's name.
     */
    private String sdName = "";

    public BackupLocationHelper(Context context, boolean isBackup, BackupLocationHelper.BackupLocationChangeListener listener) {
        this.mContext = context;
        this.listener = listener;
    }



    /**
     * Gets the number of volumes found and the chosen volume's display name; for dialog choices,
     * the name is the button text up to its first hyphen.
     */
    public interface BackupLocationChangeListener {
        public void onChange(Integer storageCount, String SDName);
    }

    public void findBackupLocation(final Context context, final boolean reSelect) {
        final String location = SDCardBackupUtil.getRootPathFromSetting(context);
        ExternalStorage.FstabReader fstabReader = new ExternalStorage.FstabReader();
        final List<ExternalStorage.StorageInfo> storageInfos = fstabReader.getStorages();
        boolean isExternal = SettingTools.readBoolean(mContext, BackupLocationHelper.IS_LOCATION_EXTERNAL, Boolean.TRUE);
        if (isExternal) {
            sdName = (mContext.getString(R.string.sdcard_external_storage));
        } else {
            sdName = mContext.getString(R.string.sdcard_internal_storage);
        }
        // With no saved path, or on reSelect, two or more volumes open the dialog, whose confirm
        // handler calls the listener later. Exactly one volume is adopted at once, and zero
        // volumes leave the listener uncalled.
        if (location == null || reSelect) {
            if (storageInfos.size() > 1) {
                showSelectSdcardDialog(storageInfos, location);
            } else if (storageInfos.size() == 1) {
                // The single volume becomes the root path without a dialog; unlike the dialog
                // path, nothing is written to SettingTools here.
                String rootPath = storageInfos.get(0).rootPath;
                SDCardBackupUtil.setRootPath(rootPath);
                sdName = mContext.getString(ExternalStorage.isExternalStorageDirectory(mContext, rootPath)
                        ? R.string.sdcard_external_storage : R.string.sdcard_internal_storage);
                listener.onChange(storageInfos.size(), sdName);
            }
        } else {
            // The saved location is kept, and its name comes from the saved external flag rather
            // than from checking the volume again.
            listener.onChange(storageInfos.size(), sdName);
        }
    }

    /**
     * Reflectively calls Environment.isExternalStorageRemovable. The primary storage path gets
     * that result, and any other path gets the opposite: with a non-removable primary storage, the
     * primary path gives false and any other path gives true.
     */
    public static boolean isSdcardExternal(String path) {
        String systemPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            try {
                Method enMethod = Environment.class.getMethod("isExternalStorageRemovable",new Class[]{});
                if(Modifier.isPublic(enMethod.getModifiers())
                        && Modifier.isStatic(enMethod.getModifiers())){
                    boolean booleanValue = (Boolean) enMethod.invoke(null,new Object[]{});
                    if(systemPath.equals(path)){
                        return booleanValue;
                    }else{
                        return !booleanValue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached before Gingerbread, when the method is not public static, or after any
        // reflection failure, so the path then counts as external.
        return true;
    }

    /**
     * Returns the no-SD-card message unless external storage is mounted; otherwise it returns the
     * storage label followed by /LesyncDownload, for example /<external label>/LesyncDownload.
     */
    public static String getWrappedStorage(Context context) {
        String wrappedPath = context.getString(R.string.error_no_sdcard);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String rootPath = ExternalStorage.getAvailableStorage(context);
            boolean external = isSdcardExternal(rootPath);
            if (external) {
                wrappedPath = File.separator + context.getString(R.string.sdcard_external_storage) + File.separator + "LesyncDownload";
            } else {
                wrappedPath = File.separator + context.getString(R.string.sdcard_internal_storage) + File.separator + "LesyncDownload";
            }
        }
        return wrappedPath;
    }

    /**
     * Shows a dialog for choosing the backup storage.
     */
    private void showSelectSdcardDialog(final List<ExternalStorage.StorageInfo> storageInfos,
                                        String current) {
        final RadioGroupDialog selectDialog = DialogUtil.createRadioGroupDialog(mContext);
        // Ice Cream Sandwich and later get labels with formatted sizes, and earlier versions get
        // the older labelling from addRadioButton.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            addSureRadioButton(selectDialog, storageInfos, current);
        } else {
            addRadioButton(selectDialog, storageInfos, current);
        }
        DialogUtil.showRadioGroupDialog(mContext, mContext.getString(R.string.sdcard_backup_location), mContext.getString(R.string.dialog_confirm),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RadioButton radioButton = selectDialog.getCheckedRadioButton();
                        // With nothing checked, the click does nothing: the dialog stays open and
                        // the listener is not called.
                        if (radioButton == null) {
                            return;
                        }
                        String location = radioButton.getTag().toString();
                        String SDName = radioButton.getText().toString();

                        if (location.equals(SDCardBackupUtil.getRootPathFromSetting(mContext))) {
                            // The button text is "name - size", so splitting on "-" keeps the name
                            // part together with its trailing space.
                            listener.onChange(storageInfos.size(), SDName.split("-")[0]);
                        } else {
                            // The path and its external flag are saved before the root path is set
                            // and the listener is told, so settings already match when onChange
                            // runs.
                            SettingTools.saveString(mContext, SD_BACKUP_LOCATION, location);
                            boolean external = ExternalStorage.isExternalStorageDirectory(mContext, location);
                            SettingTools.saveBoolean(mContext, IS_LOCATION_EXTERNAL, external);
                            SDCardBackupUtil.setRootPath(location);
                            listener.onChange(storageInfos.size(), SDName.split("-")[0]);
                        }
                        DialogUtil.dismissDialog();
                    }
                });
    }

    /**
     * The label follows diskType: 1 is internal, 2 is external, and any other type is numbered by
     * list position, so [internal, other, other] gives storage 2 and storage 3.
     */
    private void addSureRadioButton(RadioGroupDialog selectDialog,
                                    final List<ExternalStorage.StorageInfo> storageInfos, String current) {
        for (int i = 0; i < storageInfos.size(); i++) {
            ExternalStorage.StorageInfo info = storageInfos.get(i);
            boolean isExternal = false;
            switch (info.diskType) {
                case 1:
                    sdName = mContext.getString(R.string.sdcard_internal_storage);
                    break;
                case 2:
                    isExternal = true;
                    sdName = mContext.getString(R.string.sdcard_external_storage);
                    break;
                default:
                    sdName = (mContext.getString(R.string.sdcard_storage_name) + (i + 1));
            }
            String value = info.rootPath;
            // A button is checked when its path matches the saved one or, when nothing is saved,
            // when it is an external disk.
            boolean checked = value.equals(current) || (current == null && isExternal);
            // The long literal keeps the scaled size in long arithmetic before Devices.toLargeUnit
            // formats it.
            String name = String.format("%s - %s", sdName, Devices.toLargeUnit(info.availableSpace * 1024l));
            selectDialog.addRadioButton(name, value, checked);
        }
    }

    private void addRadioButton(RadioGroupDialog selectDialog,
                                List<ExternalStorage.StorageInfo> storageInfos, String current) {
        String sdCardName;
        boolean isFirst = true;
        int count = 1;
        for (ExternalStorage.StorageInfo info : storageInfos) {
            switch (info.diskType) {
                case 1:
                    sdCardName = mContext.getString(R.string.sdcard_internal_storage);
                    break;
                case 2:
                    sdCardName = mContext.getString(R.string.sdcard_external_storage);
                    break;
                default:
                    // count rises only for unnamed types, so [internal, other, other] gives
                    // storage 1 and storage 2, unlike addSureRadioButton.
                    sdCardName = mContext.getString(R.string.sdcard_storage_name) + (count++);
            }
            // Integer division truncates: an availableSpace of 5000 is shown as 4.
            sdCardName += mContext.getString(R.string.sdcard_storage_info, info.availableSpace / 1024L);
            // The first button is always passed checked=true, along with the button whose path
            // matches the saved one.
            selectDialog.addRadioButton(sdCardName, info.rootPath, info.rootPath.equals(current) || isFirst);
            isFirst = false;
        }
    }

}
