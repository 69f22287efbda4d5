/*
 * Compound view that inflates combine_checkbox into itself and wraps a checkbox, a side text view
 * and a title line image. The checkbox text is grey when unchecked and black when checked, kept in
 * step because this class listens to its own checkbox. Most setters forward to the inner checkbox,
 * so its tag, checked state and clickability belong to the checkbox, not the layout.
 */
package com.lenovo.leos.cloud.sync.combine.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

public class CombineCheckBox extends LinearLayout implements OnCheckedChangeListener {

        private TextView textView;
        private CheckBox checkBox;
        private ImageView titleLine;

        public CombineCheckBox(Context context) {
            super(context);
            init(context);
        }

        public CombineCheckBox(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        /**
         * Inflate must come before findViewById, since the child views only exist once the layout
         * is added; the initial grey matches the unchecked color the listener sets.
         */
        private void init(Context context) {
            LayoutInflater.from(context).inflate(R.layout.combine_checkbox, this);
            textView = (TextView) findViewById(R.id.tv_phone);
            checkBox = (CheckBox) findViewById(R.id.cb);
            titleLine = (ImageView)findViewById(R.id.titleline);
            checkBox.setTextColor(Color.GRAY);
            checkBox.setOnCheckedChangeListener(this);
        }

        public void invisibleTitleLine(){
            titleLine.setVisibility(View.GONE);
        }

        /**
         * The tag lives on the inner checkbox; calling getCheckboxTag before any tag is set fails
         * when unboxing null.
         */
        public void setChecboxTag(int tag){
            checkBox.setTag(tag);
        }

        public int getCheckboxTag(){
            return (Integer)checkBox.getTag();
        }

        /**
         * Overrides the layout's method but only changes the checkbox, leaving the layout's own
         * clickable flag as it was.
         */
        @Override
        public void setClickable(boolean isClickable){
            checkBox.setClickable(isClickable);
        }

        public void setExtra(String extra) {
            textView.setText(extra);
        }

        /**
         * Text longer than 18 characters is cut to 18 plus "...", so a 20-character name shows 21
         * characters, and getText then returns the shortened form, not the input.
         */
        public void setText(String fText){
            String text = fText;
            if(!TextUtils.isEmpty(text) && text.length() > 18){
                text = text.substring(0, 18);
                text += "...";
            }
            checkBox.setText(text);
        }

        public String getText(){
            return checkBox.getText().toString();
        }

        /**
         * The checkbox calls onCheckedChanged only when the state actually changes, which is what
         * recolors the text.
         */
        public void setChecked(boolean isChecked) {
            checkBox.setChecked(isChecked);
        }

        public boolean isChecked() {
            return checkBox.isChecked();
        }

        /**
         * A hidden extra uses INVISIBLE, so it keeps its space in the row, unlike the title line,
         * which uses GONE.
         */
        public void setExtraVisibility(boolean isVisible) {
            if(isVisible){
                textView.setVisibility(View.VISIBLE);
            }else{
                textView.setVisibility(View.INVISIBLE);
            }
        }

        public CheckBox getCheckBox(){
            return checkBox;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                checkBox.setTextColor(Color.BLACK);
            }else{
                checkBox.setTextColor(Color.GRAY);
            }
        }

        public void setCheckBoxVisibility(int visible){
            checkBox.setVisibility(visible);
        }

        /**
         * Sets black 16sp text and a 30dp left margin; the new layout params replace whatever the
         * extra view had from the XML.
         */
        public void setExtraAttr(Context context){
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(16);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(dip2px(context, 30), 0, 0, 0);
            textView.setLayoutParams(layoutParams);
        }

        /**
         * Multiplies by screen density and adds 0.5 before truncating to round: 30dp at density
         * 1.5 gives 45.5, so 45; at 2.75 it gives 83.
         */
        public int dip2px(Context context, float dpValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale + 0.5f);
        }
    }
