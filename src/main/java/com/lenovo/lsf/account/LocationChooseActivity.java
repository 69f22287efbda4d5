/*
 * Shows the locations returned by ToolUtil.getLocations in a ListView and hands the tapped one
 * back to the calling activity. The layout, the list view and each row's text view are looked up
 * by type and name through PsLoginActivity.getIdentifier. A tap puts the location's id and name
 * into a result intent, sets RESULT_OK and finishes at once, so one tap makes one choice.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lsf.account.model.LocationInfo;

import java.util.ArrayList;
import java.util.List;

public class LocationChooseActivity extends Activity {
    private final static String TAG = "LocationChooseActivity";

    private ListView mList;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(PsLoginActivity.getIdentifier(this, "layout", "location"));

        mList = (ListView)findViewById(PsLoginActivity.getIdentifier(this, "id", "list"));

        // The adapter is kept in mAdapter so the click listener can map a tapped position back to
        // its LocationInfo.
        mAdapter = new MyAdapter(ToolUtil.getLocations(this));
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(onItemClickListener);
    }

    private BaseAdapter mAdapter;
    private class MyAdapter extends BaseAdapter{

        /**
         * The empty initial list is always replaced by the list passed to the constructor.
         */
        private List<LocationInfo> list = new ArrayList<LocationInfo>();

        public MyAdapter(List<LocationInfo> list) {
            Log.d(TAG, "MyAdapter  :  list =  " + list);
            this.list = list;
        }

        public int getCount() {
            int size = list.size();
            Log.d(TAG, "getCount  :  size =  " + size);
            return size;
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        /**
         * Every row reports id 0, so the click listener finds the item by position and never uses
         * the id argument.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	Log.d(TAG, "getView  :  position =  " + position);
            LayoutInflater inflater = (LayoutInflater) LocationChooseActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row from the ListView is reused, and a new row is inflated only when none
            // is offered.
            if (convertView == null) {
                convertView = inflater.inflate(PsLoginActivity.getIdentifier(LocationChooseActivity.this, "layout", "location_list_item"), null);
            }

            TextView text = (TextView)convertView.findViewById(PsLoginActivity.getIdentifier(LocationChooseActivity.this, "id", "text"));

            LocationInfo location = (LocationInfo) getItem(position);
            // A null entry gets an empty label so that a recycled row does not keep the previous
            // location's name.
            if(location != null) {
                text.setText(location.getName());
            } else {
                text.setText("");
            }
            return convertView;
        }

    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LocationInfo locationInfo = (LocationInfo) mAdapter.getItem(position);

            locationInfo.getId();
            Intent i = new Intent();
            // The caller reads the chosen location from the "id" and "name" extras of the result
            // intent.
            i.putExtra("id", locationInfo.getId());
            i.putExtra("name", locationInfo.getName());
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    };


}
