/*
 * Finds the name, content, time, month, checkbox and favorite-icon views of one message row once,
 * so callers can reach them through getters without searching the view tree again. getEmptyView
 * resets those views to a loading placeholder and returns the same root view.
 */
package com.lenovo.leos.cloud.sync.smsv2.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

public class OneSmsViewHolder {

    private TextView nameText;
    private TextView contentText;
    private TextView timeText;
    private TextView monthText;
    private CheckBox checkBox;
    private ImageView imageFavorite;

    private View rootView;

    /**
     * The row layout must contain all six ids; any that is missing leaves its field null, and
     * getEmptyView then throws on it.
     */
    public OneSmsViewHolder(View convertView) {
        rootView = convertView;
        nameText = (TextView)convertView.findViewById(R.id.nameText);
        contentText = (TextView)convertView.findViewById(R.id.contentText);
        timeText = (TextView)convertView.findViewById(R.id.date_time_text);
        monthText = (TextView) convertView.findViewById(R.id.sms_month_text);
        checkBox = (CheckBox)convertView.findViewById(R.id.smsCheckBox);
        imageFavorite = (ImageView) convertView.findViewById(R.id.sms_favorite_label);
    }

    public TextView getNameText() {
        return nameText;
    }

    public TextView getContentText() {
        return contentText;
    }

    public TextView getTimeText() {
        return timeText;
    }

    public TextView getMonthText() {
        return monthText;
    }


    public CheckBox getCheckBox() {
        return checkBox;
    }


    public ImageView getImageFavorite() {
        return imageFavorite;
    }

    /**
     * Month text and favorite icon are set to GONE so they take no space; a caller that later
     * shows real data must make them visible again.
     */
    public View getEmptyView(){
        nameText.setText("Loading");
        contentText.setText("Loading");
        monthText.setVisibility(View.GONE);
        timeText.setText("");
        checkBox.setChecked(false);
        imageFavorite.setVisibility(View.GONE);
        return rootView;
    }
}
