/*
 * Backs a checkable list of SMS conversations. A list of flags parallel to the conversations
 * records which rows are checked, and the summed message count of checked rows is reported to an
 * OnSmsCountChangedListener. Every row starts checked. Clicking a row or its checkbox flips its
 * flag, recomputes the total and notifies the listener; selectAll and selectNone reset all flags
 * together. smsCount is only a scratch sum and goes back to 0 after each report.
 */
package com.lenovo.leos.cloud.sync.smsv2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.smsv2.util.OnSmsCountChangedListener;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class SmsContactListAdapter extends BaseAdapter {

    private Context context;

    private List<SmsConversation> list;

    private OnSmsCountChangedListener listener;
    private int smsCount;

    /**
     * @param context
     * @param list
     * @param listener
     */
    public SmsContactListAdapter(Context context, List<SmsConversation> list,
            OnSmsCountChangedListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;

        // Index i of mChecked describes index i of list, so both must keep the same size.
        mChecked = new ArrayList<Boolean>();

        // With an empty list no count is reported at all; otherwise e.g. counts 3 and 5 report 8.
        if (list.size() > 0) {

            for (int i = 0; i < list.size(); i++) {
                mChecked.add(Boolean.TRUE);
                smsCount = smsCount + list.get(i).getCount();

            }
            listener.onCountChanged(smsCount);
            smsCount  = 0 ;

        }
    }

    public ArrayList<Boolean> mChecked;

    /**
     * Counts checked rows, not the messages inside them.
     */
    public int getCheckedItemCount() {
        int sum = 0;
        for (int i = 0; i < mChecked.size(); i++) {
            if (mChecked.get(i)) {
                sum++;
            }
        }
        return sum;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        final int itemPosition = position;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sms_list_item, null);
            holder = new ViewHolder();
            holder.selected = (CheckBox)convertView.findViewById(R.id.smsCheckBox);
            holder.content = (TextView)convertView.findViewById(R.id.contentText);
            holder.name = (TextView)convertView.findViewById(R.id.nameText);
            holder.countText = (TextView) convertView.findViewById(R.id.count_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Set anew on every getView because row views are recycled, so the captured position
        // always matches the row currently shown.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v.findViewById(R.id.smsCheckBox);
                cb.setChecked(!cb.isChecked());
                mChecked.set(itemPosition, cb.isChecked());

                for (int i = 0; i < list.size(); i++) {
                    if (mChecked.get(i)) {
                        smsCount = smsCount + list.get(i).getCount();

                    }
                }
                listener.onCountChanged(smsCount);
                smsCount = 0 ;

            }
        });

        // A recycled view keeps its old checkbox state, so it is restored from mChecked every
        // time.
        holder.selected.setChecked(mChecked.get(position));
        holder.selected.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                cb.setChecked(cb.isChecked());
                // The checkbox has already toggled itself on click, so its current state is the
                // new flag.
                mChecked.set(itemPosition, cb.isChecked());

                for (int i = 0; i < list.size(); i++) {
                    if (mChecked.get(i)) {
                        smsCount = smsCount + list.get(i).getCount();

                    }
                }
                listener.onCountChanged(smsCount);
                smsCount = 0 ;
                notifyDataSetChanged();//此处刷新按钮的选中状态。
            }
        });

        holder.name.setText(list.get(position).getName());
        // Shows the conversation's message count in parentheses, e.g. "(5)".
        holder.countText.setText("(" + list.get(position).getCount() + ")");

        // A null content is shown as empty text.
        holder.content.setText(list.get(position).getContent() == null ? ""
                : list.get(position).getContent());

        return convertView;
    }

    public void selectAll() {
        mChecked.clear();
        for (int i = 0; i < list.size(); i++) {
            mChecked.add(Boolean.TRUE);
            smsCount = smsCount + list.get(i).getCount();
        }
        listener.onCountChanged(smsCount);
        smsCount = 0 ;
        notifyDataSetChanged();
    }

    /**
     * Reports 0 because no row stays checked.
     */
    public void selectNone() {
        mChecked.clear();
        for (int i = 0; i < list.size(); i++) {

            mChecked.add(Boolean.FALSE);

        }
        smsCount = 0 ;
        listener.onCountChanged(smsCount);
        notifyDataSetChanged();

    }

    /**
     * Clears the list object passed to the constructor as well, and reports no new count to the
     * listener.
     */
    public void clearAllData() {
        mChecked.clear();
        list.clear();
        notifyDataSetChanged();
    }

    static class ViewHolder {

        CheckBox selected;
        TextView content;
        TextView name;
        TextView countText;
    }
}
