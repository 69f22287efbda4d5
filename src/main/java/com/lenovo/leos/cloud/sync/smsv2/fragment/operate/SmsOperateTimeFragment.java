package com.lenovo.leos.cloud.sync.smsv2.fragment.operate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsConstant;
import com.lenovo.leos.cloud.sync.smsv2.widget.TopSlidebar;
import com.lenovo.lps.cloud.sync.row.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manage tab for cloud SMS by time: the messages kept in the cloud from the last week, two weeks,
 * four weeks or all time, of which the chosen ones are deleted from the cloud.
 */
public class SmsOperateTimeFragment extends SmsOperateListFragment implements TopSlidebar.OnSlideBarChangeListener {

    public static final String TAG = "Fragment.";
    private TopSlidebar topSlidebar;
    private int currentTab = 0;

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_time_fragment, container, false);
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }

    @Override
    protected void initView() {
        super.initView();
        topSlidebar = (TopSlidebar) root.findViewById(R.id.slidebar);
        topSlidebar.setOnSlideBarChangeListener(this);
    }

    @Override
    protected void initBlankLayout() {
        super.initBlankLayout();
        blankText.setText(R.string.no_sms_in_time_zone);
    }

    /**
     * Loads the tab shown last (the first one at the start) from the cloud.
     */
    @Override
    public void initData() {
        onSlideBarChanged(currentTab);
    }

    @Override
    public void onSlideBarChanged(final int tab) {
        currentTab = tab;
        topSlidebar.setClick(false);
        progressLayout.setVisibility(View.VISIBLE);
        blankLayout.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        networkLayout.setVisibility(View.GONE);
        // Tabs: one week, two weeks, four weeks, all time.
        switch (tab) {
        case 0:
            loadList(SmsConstant.SMS_CHOOSE_MODE_ONE_WEEK);
            break;
        case 1:
            loadList(SmsConstant.SMS_CHOOSE_MODE_TWO_WEEK);
            break;
        case 2:
            loadList(SmsConstant.SMS_CHOOSE_MODE_ONE_MONTH);
            break;
        default:
            loadList(SmsConstant.SMS_CHOOSE_MODE_ALL);
            break;
        }
    }

    @Override
    protected void showList(int result) {
        topSlidebar.setClick(true);
        if (result == 0 && listAdapter.getCount() != 0) {
            blankLayout.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            operationLayout.setVisibility(View.VISIBLE);
        } else if (result == 0) {
            listView.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
            blankLayout.setVisibility(View.VISIBLE);
        } else {
            // The cloud could not be reached.
            listView.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
            blankLayout.setVisibility(View.GONE);
            networkLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String buildDeleteRequest(SmsChooseResult chooseResult, JSONArray ids, boolean allBut)
            throws JSONException {
        Long stime = chooseResult.getStartTime();
        Long etime = chooseResult.getEndTime();
        if (allBut) {
            return buildRequestData(null, null, ids, null, stime, etime, null);
        }
        return buildRequestData(ids, null, null, null, stime, etime, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        topSlidebar.clearPosition();
    }
}
