/*
 * Lists the backups found on the SD card, opens one for restore on tap, and deletes one on long
 * press. Every onResume shows the loading view and rescans through
 * SDCardBackupUtil.scanAndGetImportFile. The scan result is applied on the UI thread: it builds a
 * new adapter and takes dataList from adapter.getDataList(), so list positions index the rows the
 * adapter shows. A tap replaces R.id.right_content with a RestoreConfirmFragment that carries the
 * chosen entry. A long press stores the position and asks for confirmation; confirming removes the
 * row and runs BackupHistoryDeleteTask, which deletes that backup's files off the UI thread.
 */
package com.lenovo.lps.cloud.sync.row.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SDcardRetoreListAdapter;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class SDHistoryFragment extends DialogFragment {

    private ListView versionList;

    private RelativeLayout noBackupLayout;

    private SDcardRetoreListAdapter adapter;

    /**
     * Starts empty and is replaced after each non-empty scan. Click handlers index it by row
     * position, so it must follow the adapter's row order.
     */
    private List<FileReadFinishMessage> dataList = new ArrayList<FileReadFinishMessage>();
    private Button topBarLeft;

    private RelativeLayout progressLoadingLayout;
    Context context;

    // 删除的item的位置
    private int listPosition;
    private TextView titleText;
    View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context taken from the container is reused later by the toasts, the dialogs and the
        // adapter.
        context = container.getContext();
        root = inflater.inflate(R.layout.sdcard_backup_history_layout, container, false);
        versionList = (ListView) findViewById(R.id.version_list);
        versionList.setOnItemClickListener(listener);
        versionList.setOnItemLongClickListener(longClickListener);
        noBackupLayout = (RelativeLayout) findViewById(R.id.no_backup_layout);

        titleText = (TextView) findViewById(R.id.backup_title_bar);
        progressLoadingLayout = (RelativeLayout) findViewById(R.id.progress_loading);
        findViewById(R.id.sd_left_btn).setVisibility(View.GONE);
        return root;
    }

    private View findViewById(int id) {
        return root.findViewById(id);
    }

    /**
     * A null argument falls back to a fresh RestoreConfirmFragment. R.id.right_content is looked
     * up by the fragment manager, not in this fragment's own view. commitAllowingStateLoss lets
     * the replace go through even after the host has saved its state, but then the change can be
     * lost if the host is recreated.
     */
    private void showRestoreConfirmFragment(Fragment restoreConfirmFragment) {

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = restoreConfirmFragment == null ? new RestoreConfirmFragment()
                : restoreConfirmFragment;
        FragmentTransaction tran = fragmentManager.beginTransaction();
        tran.replace(R.id.right_content, fragment);
        tran.commitAllowingStateLoss();
    }
    
    /**
     * Any parse failure gives 0, including a null or non-numeric string. For example, "12" gives
     * 12, while "" or "abc" gives 0.
     */
    private int getCountFromSdData(String data){
        int i = 0;
        try{
            i = Integer.parseInt(data);
        }catch(Exception e){};
        return i;
    }

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // This shares the OperationEnableTimer gate with the long-press handler. Each handled
            // tap or long press calls disableOperation(200), which blocks both handlers until the
            // timer enables them again.
            if (!OperationEnableTimer.isEnable())
                return;
            FileReadFinishMessage data = dataList.get(position);
            if(!Config.isCalllogEnabled()){
                //当不支持通话记录时，如果恢复的压缩包中只有通话记录，则不作恢复
                int calllogCount = getCountFromSdData(data.getCalllogCount());
                int appCount = getCountFromSdData(data.getAppCount());
                int contactCount = getCountFromSdData(data.getContactCount());
                int smsCount = getCountFromSdData(data.getSmsCount());
                // For example, counts of calllog "5", app "0", contact "0" and sms "0" show the
                // toast and stop here. Counts of calllog "5" and sms "3" go on to the restore
                // screen.
                if(calllogCount > 0 && appCount == 0 && contactCount == 0 && smsCount ==0){
                    ToastUtil.showMessage(context, getString(R.string.no_calllog_moduel));
                    return ;
                }
            }
                    
        // The entry is set on the fragment before the transaction, so the confirm screen has its
        // data when it is attached.
        RestoreConfirmFragment fragment = new RestoreConfirmFragment();
        fragment.setData(data);
        showRestoreConfirmFragment(fragment);
            OperationEnableTimer.disableOperation(200);
        }
    };

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            if (!OperationEnableTimer.isEnable())
                return false;
            // Kept for the dialog callback, which has no position of its own. Returning true
            // consumes the long-click.
            listPosition = position;
            DialogUtil.showTipDialog(
                    context,
                    context.getString(R.string.delete_note),
                    context.getString(R.string.comfirm_delete_item),
                    context.getString(R.string.exit_dialog_confirm),
                    context.getString(R.string.exit_dialog_cancel),
                    true, onDialogClickedListener);
            OperationEnableTimer.disableOperation(200);
            return true;
        }
    };
    /**
     * Holds the entry between the dialog's confirm and the background delete, which reads it on
     * the worker thread.
     */
    Object waitForDeleteObject = null;

    private DialogInterface.OnClickListener onDialogClickedListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Button values other than positive and negative are ignored.
            if (which == DialogInterface.BUTTON_POSITIVE) {

                // The entry is captured before adapter.removeItem, so the delete task gets the
                // backup the user picked at listPosition.
                waitForDeleteObject = dataList.get(listPosition);

                adapter.removeItem(listPosition);

                new BackupHistoryDeleteTask().execute();

                // After the row is removed and the list is empty, the adapter shows its no-data
                // view.
                if (dataList.size() == 0) {
                    adapter.showNoDataView();
                    adapter.notifyDataSetChanged();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                DialogUtil.dismissDialog();
            }
        }

    };

    /**
     * onPreExecute runs on the UI thread: it closes the confirm dialog and shows a progress
     * dialog. doInBackground does the file deletion, and onPostExecute closes the progress dialog.
     * It is started with no arguments and reads its target from waitForDeleteObject.
     */
    class BackupHistoryDeleteTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.dismissDialog();
            DialogUtil.showProgressDialog(
                    context,
                    null,
                    context.getString(R.string.delete_backup_history),
                    null, null, true);
        }

        @Override
        protected Void doInBackground(Object... params) {
            deleteHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            DialogUtil.dismissDialog();
        }

    }

    /**
     * Only the modules that have a file name are deleted, so a backup with only SMS and contacts
     * loses just those two files. The entry is then removed from dataList by object, not by
     * position. Nothing happens when no entry is pending.
     */
    private void deleteHistory() {
        if (waitForDeleteObject != null) {
            String smsFilename = ((FileReadFinishMessage) waitForDeleteObject).getSmsFileName();
            String diallogFilename = ((FileReadFinishMessage) waitForDeleteObject).getCalllogFileName();
            String contactFilename = ((FileReadFinishMessage) waitForDeleteObject).getContactFileName();
            String appFilename = ((FileReadFinishMessage) waitForDeleteObject).getAppFileName();

            if (smsFilename != null) {
                SDCardBackupUtil.deleteFile(smsFilename);
            }
            if (diallogFilename != null) {
                SDCardBackupUtil.deleteFile(diallogFilename);
            }
            if (contactFilename != null) {
                SDCardBackupUtil.deleteFile(contactFilename);
            }
            if (appFilename != null) {
                SDCardBackupUtil.deleteFile(appFilename);
            }

            dataList.remove(waitForDeleteObject);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading is shown and the list hidden before every rescan, so returning to this screen
        // always reloads the backups from the SD card.
        progressLoadingLayout.setVisibility(View.VISIBLE);
        versionList.setVisibility(View.GONE);
        initVersions();

    }

    private void initVersions() {
        try {
            SDCardBackupUtil.scanAndGetImportFile(context,
                    new FileReadFinishMessage.FileVisitor() {
                        @Override
                        public boolean onfinish(final List<FileReadFinishMessage> messages) {
                            // All view and adapter changes from the scan result are posted through
                            // ThreadUtil.runOnUiThread.
                            ThreadUtil.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // A null or empty result shows the no-backup layout with the
                                    // backup_first title. A non-empty result builds a new adapter
                                    // each time.
                                    if (messages != null && messages.size() != 0) {

                                        dataList.clear();
                                        progressLoadingLayout.setVisibility(View.GONE);
                                        versionList.setVisibility(View.VISIBLE);
                                        titleText.setText(R.string.select_version);

                                        adapter = new SDcardRetoreListAdapter(
                                                messages, context, versionList,
                                                noBackupLayout, titleText);

                                        versionList.setAdapter(adapter);
                                        // Taking the adapter's list keeps tap and delete positions
                                        // aligned with the rows shown.
                                        dataList = adapter.getDataList();
                                        noBackupLayout
                                                .setVisibility(View.GONE);

                                    } else {
                                        progressLoadingLayout.setVisibility(View.GONE);
                                        versionList.setVisibility(View.GONE);
                                        noBackupLayout.setVisibility(View.VISIBLE);
                                        titleText.setText(R.string.backup_first);
                                    }

                                }
                            });

                            return false;
                        }

                    });
        } catch (Exception e) {
            // This handles only exceptions thrown by the scan call itself and shows the same empty
            // state as finding no backups.
            progressLoadingLayout.setVisibility(View.GONE);
            versionList.setVisibility(View.GONE);
            noBackupLayout.setVisibility(View.VISIBLE);
            titleText.setText(R.string.backup_first);
            e.printStackTrace();
        }

    }

}
