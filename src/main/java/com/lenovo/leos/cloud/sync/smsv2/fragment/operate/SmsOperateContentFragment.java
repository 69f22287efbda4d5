package com.lenovo.leos.cloud.sync.smsv2.fragment.operate;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsConstant;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.lps.cloud.sync.row.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manage tab for cloud SMS by content: the messages kept in the cloud (important ones first), or
 * those whose text holds the keyword searched for, of which the chosen ones are deleted from the
 * cloud.
 */
public class SmsOperateContentFragment extends SmsOperateListFragment {

    public static final String TAG = "Fragment.";
    private EditText searchEditText;
    private LinearLayout contentSearchLayout;

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_content_fragment, container, false);
        contentSearchLayout = (LinearLayout) root.findViewById(R.id.sms_search_layout);
        initSearchLayout();
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }

    private void initSearchLayout() {
        searchEditText = (EditText) root.findViewById(R.id.sms_search_edit_text);
        ImageView searchImageButton = (ImageView) root.findViewById(R.id.imgSearch);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });
        searchImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSearch();
            }
        });
    }

    @Override
    protected void initBlankLayout() {
        super.initBlankLayout();
        blankText.setText(R.string.no_meet_find_sms);
    }

    /**
     * Loads the cloud messages with no keyword, the important ones first.
     */
    @Override
    public void initData() {
        searchEditText.setText("");
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
            blankLayout.setVisibility(View.GONE);
        }
        loadList(SmsConstant.SMS_CHOOSE_MODE_KEYWORD);
    }

    private void doSearch() {
        hideKeyboard();
        final SmsListAdapter adapter = listAdapter;
        if (adapter == null) {
            return;
        }
        final String keyword = searchEditText.getText().toString();
        progressLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataUpdatedCallback.onCountChanged(0);
                adapter.doSearch(keyword);
            }
        }).start();
    }

    @Override
    protected void showList(int result) {
        if (result == 0) {
            contentSearchLayout.setVisibility(View.VISIBLE);
            networkLayout.setVisibility(View.GONE);
            boolean empty = listAdapter.getCount() == 0;
            listView.setVisibility(empty ? View.GONE : View.VISIBLE);
            operationLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
            blankLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        } else {
            // The cloud could not be reached.
            contentSearchLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
            blankLayout.setVisibility(View.GONE);
            networkLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String buildDeleteRequest(SmsChooseResult chooseResult, JSONArray ids, boolean allBut)
            throws JSONException {
        if (allBut) {
            return buildRequestData(null, null, ids, null, null, null, chooseResult.getKeyword());
        }
        return buildRequestData(ids, null, null, null, null, null, chooseResult.getKeyword());
    }
}
