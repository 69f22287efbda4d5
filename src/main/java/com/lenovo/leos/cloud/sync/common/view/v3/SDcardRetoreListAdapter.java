/*
 * Lists backup records read from the SD card, one row per record, showing its date, time and a
 * count for each data type. The adapter keeps the caller's list by reference, so removeItem and
 * getDataList act on the same list the caller holds. The three views passed to the constructor are
 * used only by showNoDataView, which the caller invokes to replace the list with the empty-state
 * layout.
 */
package com.lenovo.leos.cloud.sync.common.view.v3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.message.DateFormat;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Date;
import java.util.List;

public class SDcardRetoreListAdapter extends BaseAdapter {

    private List<FileReadFinishMessage> data;
    private Context context;
    private DateFormat dateFormat;
    private ListView versionList;
    private RelativeLayout noBackupLayout;
    private TextView titleText ;
    /**
     * views must hold at least three entries in this order: the ListView, the RelativeLayout shown
     * when there are no backups, and the title TextView. Fewer entries throw
     * ArrayIndexOutOfBoundsException, and other view types throw ClassCastException.
     */
    public SDcardRetoreListAdapter(List<FileReadFinishMessage> data, Context context,View ... views ){
        this.context = context;
        versionList = (ListView) views[0];
        noBackupLayout = (RelativeLayout) views[1];
        titleText = (TextView) views[2];
        this.data = data;
        dateFormat = new DateFormat(context);
    }

    /**
     * Removes the item from the shared list and redraws. An out-of-range index throws from
     * List.remove, and emptying the list does not switch to the no-data view by itself.
     */
    public void removeItem(int index){
        data.remove(index);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the ids of later items shift after removeItem.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileReadFinishMessage vo = data.get(position);
        Holder holder = null;
        // Rows are recycled: a row is inflated and its views are cached in a Holder tag only when
        // convertView is null.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.sdcard_backup_history_item, null);

            holder.backupDate = (TextView) convertView.findViewById(R.id.backup_date);
            holder.backupTime = (TextView) convertView.findViewById(R.id.backup_time);
            holder.contactCount = (TextView) convertView.findViewById(R.id.contact_count);
            holder.smsCount = (TextView) convertView.findViewById(R.id.sms_count);
            holder.dialCount = (TextView) convertView.findViewById(R.id.diallog_count);
            holder.contactRow = (LinearLayout) convertView.findViewById(R.id.contact_row);
            holder.smsRow = (LinearLayout) convertView.findViewById(R.id.sms_row);
            holder.diallogRow = (LinearLayout) convertView.findViewById(R.id.diallog_row);
            holder.appCount = (TextView) convertView.findViewById(R.id.app_count);
            holder.appRow = (LinearLayout) convertView.findViewById(R.id.app_row);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // time holds epoch milliseconds as a decimal string; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        Date date = new Date(Long.parseLong(vo.time));
        holder.backupDate.setText(dateFormat.dateFormat(date));
        holder.backupTime.setText(dateFormat.timeFormat(date));

        // Each type row is shown only when the record has a file for that type. Both branches set
        // visibility because a recycled row may still carry the state of another record.
        if (vo.getContactFileName() != null) {
            holder.contactRow.setVisibility(View.VISIBLE);
            holder.contactCount.setText(vo.contactCount);
        } else {
            holder.contactRow.setVisibility(View.GONE);
        }

        if (vo.getSmsFileName() != null) {
            holder.smsRow.setVisibility(View.VISIBLE);
            holder.smsCount.setText(vo.smsCount);
        } else {
            holder.smsRow.setVisibility(View.GONE);
        }

        if (vo.getCalllogFileName() != null) {
            holder.diallogRow.setVisibility(View.VISIBLE);
            holder.dialCount.setText(vo.calllogCount);
        } else {
            holder.diallogRow.setVisibility(View.GONE);
        }

        if (vo.getAppFileName() != null) {
            holder.appRow.setVisibility(View.VISIBLE);
            holder.appCount.setText(vo.appCount);
        } else {
            holder.appRow.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void showNoDataView() {
    	versionList.setVisibility(View.GONE);
    	noBackupLayout.setVisibility(View.VISIBLE);
    	titleText.setText(R.string.backup_first);
	}

	private static class Holder {
        TextView backupDate;
        TextView backupTime;

        TextView contactCount;
        TextView smsCount;
        TextView dialCount;

        LinearLayout contactRow;
        LinearLayout smsRow;
        LinearLayout diallogRow;
        LinearLayout appRow;
        
        TextView appCount;       
    }
    
    public List<FileReadFinishMessage> getDataList() {
    	return data;
    }
    
}
