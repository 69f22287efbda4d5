package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

/**
 * Questions and answers of the FAQ screen: each question of the array frequency_question is a
 * group whose one child is the answer at the same index of frequency_answer. Opening a question
 * closes the one opened before.
 */
public class FaqListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private ExpandableListView listView;
    private String[] questions;
    private String[] answers;

    public FaqListAdapter(Context context, ExpandableListView listView) {
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
        questions = context.getResources().getStringArray(R.array.frequency_question);
        answers = context.getResources().getStringArray(R.array.frequency_answer);
    }

    @Override
    public int getGroupCount() {
        return questions.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.settingv3_faq_question_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_problem)).setText(questions[groupPosition]);
        ImageView arrow = (ImageView) view.findViewById(R.id.iv_arrow);
        arrow.setImageResource(isExpanded ? R.drawable.photo_expand_group_f
                : R.drawable.photo_expand_group);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.settingv3_faq_answer_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_answer)).setText(answers[groupPosition]);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        for (int i = 0; i < questions.length; i++) {
            if (i != groupPosition && listView.isGroupExpanded(i)) {
                listView.collapseGroup(i);
            }
        }
    }
}
