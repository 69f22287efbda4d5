/*
 * Shows a result summary as a title, a count followed by a name suffix, and a data-usage figure
 * with a K/M/G unit. The constructor inflates the layout and caches the seven text views. Each
 * setResult overload fills a different subset of them, and most pass the byte count to
 * setFlowText, which scales it with getDisplayStringBySpace and shows the unit label. Visibility
 * carries over between calls: a view hidden by one overload stays hidden until another one shows
 * it.
 */
package com.lenovo.leos.cloud.sync.common.view.v3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

public class MainSuccessTipView extends LinearLayout {

    private TextView countTitle;
    private TextView countText;
    private TextView countPerName;
    private TextView countPerName1;

    private TextView flowTitle;
    private TextView flowText;
    private TextView flowUnitText;

    public MainSuccessTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout is inflated without a parent and then added as this view's child; initView
        // must run after addView because findViewById searches only this view's own hierarchy.
        View view = layoutInflater.inflate(R.layout.success_tip_layout, null);
        addView(view);
        initView();
    }

    private void initView() {
        countTitle = (TextView) findViewById(R.id.success_count_title);
        countText = (TextView) findViewById(R.id.success_count_text);
        countPerName = (TextView) findViewById(R.id.count_per_name);
        countPerName1 = (TextView) findViewById(R.id.count_per_name1);
        flowTitle = (TextView) findViewById(R.id.used_flow_title);
        flowText = (TextView) findViewById(R.id.used_flow_text);
        flowUnitText = (TextView) findViewById(R.id.used_flow_unit_title);
    }

    /**
     * Title-only form that hides the count, both name suffixes and all three flow views. A later
     * setFlowText shows flowUnitText again, but no overload here shows countText, countPerName or
     * flowText again.
     */
    public void setResult(String titleStr) {
        countTitle.setText(titleStr);
        countText.setVisibility(View.GONE);
        countPerName.setVisibility(View.GONE);
        countPerName1.setVisibility(View.GONE);

        flowTitle.setVisibility(View.GONE);
        flowText.setVisibility(View.GONE);
        flowUnitText.setVisibility(View.GONE);
    }

    /**
     * @param flow
     *            使用流量，单位Byte
     */
    public void setResult(int count, long flow) {
        // The trailing space separates the number from the suffix beside it, so a count of 12 is
        // shown as "12 ".
        countText.setText(count + " ");
        setFlowText(flow);
    }
    public void setResult(int count, long flow,String perName) {
        countText.setText(count + " ");
        countPerName.setText(perName);
        countPerName1.setVisibility(View.GONE);

        setFlowText(flow);
    }
    
    /**
     * size goes to TextView.setText(int), which treats the int as a string resource id, not as a
     * number to print; the int title, flowTip and perName arguments of the other overloads work
     * the same way.
     */
    public void setResult(int count, long flow,int size) {
        countText.setText(count + " ");
        countPerName.setText(size);
        countPerName1.setVisibility(View.GONE);

        setFlowText(flow);
    }

    public void setResult(String titleStr, int count, long flow) {
        countTitle.setText(titleStr);
        countText.setText(count + " ");
        setFlowText(flow);
    }

    public void setResult(int titleStrR, int count, long flow) {
        countTitle.setText(titleStrR);
        countText.setText(count + " ");
        setFlowText(flow);
    }

    public void setResult(String titleStr, int count, long flow,String perName) {
        countTitle.setText(titleStr);
        countText.setText(count + " ");
        countPerName.setText(perName);          
        countPerName1.setVisibility(View.GONE);

        setFlowText(flow);
    }
    /**
     * Success/failure form where every int except the two counts is a string resource id. With
     * success_count 3 and failed_count 1, the count line shows "3 " and then the tip. The flow
     * line shows "," plus the failed label, then "1 ". The tip goes to both name suffixes, and the
     * unit is hidden because no byte count is shown.
     */
    public void setResult(int backup_success, int backup_failed, int success_count, int failed_count, String change_phone_success_tip) {
        countTitle.setText(backup_success);
        countText.setText(success_count + " ");
        countPerName.setText(change_phone_success_tip);
        countPerName1.setVisibility(View.VISIBLE);
        countPerName1.setText(change_phone_success_tip);

        flowTitle.setText("," + getContext().getString(backup_failed));
        flowText.setText(failed_count + " " );
        flowUnitText.setVisibility(View.GONE);
    }
    
    public void setResult(int title, int count, long flow,int perNameSize) {
        countTitle.setText(title);
        countText.setText(count + " ");
        countPerName.setText(perNameSize);

        setFlowText(flow);
    }

    public void setResult(String titleStr, int count, String flowTip, long flow) {
        countTitle.setText(titleStr);
        countText.setText(count + " ");
        flowTitle.setText(flowTip);
        setFlowText(flow);
    }

    public void setResult(int titleStr, int count, int flowTip, long flow) {
        countTitle.setText(titleStr);
        countText.setText(count + " ");
        flowTitle.setText(flowTip);
        setFlowText(flow);
    }

    public void setResult(String titleStr, int count, String flowTip, long flow,String perMonthString) {
        countTitle.setText(titleStr);
        countText.setText(count + " ");
        countPerName.setText(perMonthString);
        
        flowTitle.setText(flowTip);
        setFlowText(flow);
    }

    /**
     * The argument order here is title, flowTip, count, unlike the four-int form above, which
     * takes count before flowTip.
     */
    public void setResult(int titleStr, int flowTip, int count, long flow,int perMonth) {
        countTitle.setText(titleStr);
        countText.setText(count + " ");
        countPerName.setText(perMonth);
        
        flowTitle.setText(flowTip);
        setFlowText(flow);
    }

    private void setFlowText(long flow) {
        String flowStr[] = getDisplayStringBySpace(flow);
        flowText.setText(flowStr[0] + " ");
        // Below 52 bytes the figure formats as "0.0" (40 / 1024 ≈ 0.04 K), and it is replaced by
        // "0 " so that no decimal is shown.
        if("0.0".equals(flowStr[0])) {
            flowText.setText("0 ");
        }
        flowUnitText.setText(flowStr[1]);
        flowUnitText.setVisibility(View.VISIBLE);
    }

    /**
     * 以1024为进位，将字节数转换成K、M或G显示<br>
     * 返回一个字符串数组，第0项是转换后的数字，第1项是单位K/M/G<br>
     * 
     * @param origin 字节数
     * @return 长度为2的数组
     */
    protected String[] getDisplayStringBySpace(long origin) {
        // Divides by 1024 and stops at the first unit whose value is under 1024. For example, 1536
        // bytes gives 1.5 K, while 5,242,880 bytes gives 5120 K, which is divided again to 5.0 M.
        // There is no unit above G, and G keeps two decimals.
        double space = ((double) (origin)) / 1024.0;
        String[] displayString = null;
        if (space < 1024.0) {
            displayString = new String[] { String.format("%.1f", space), "K" };
        } else {
            space = space / 1024.0;
            if (space < 1024.0) {
                displayString = new String[] { String.format("%.1f", space), "M" };
            } else {
                space = space / 1024.0;
                displayString = new String[] { String.format("%.2f", space), "G" };
            }
        }
        return displayString;
    }

}
