package com.lenovo.leos.cloud.sync.common.view.v3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

/**
 * Rows of the sliding menu, read from the arrays home_menu (names), home_menu_desc and
 * home_menu_icon. The selected row is highlighted; a tap on a row reports its position to the
 * OnClickMenuListener.
 */
public class MenuAdapter extends BaseAdapter {

    /**
     * Hears which menu position was tapped.
     */
    public interface OnClickMenuListener {
        void onClick(int position);
    }

    private LayoutInflater inflater;
    private String[] names;
    private String[] descs;
    private int[] icons;
    private int selection = -1;
    private OnClickMenuListener listener;

    public MenuAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        Resources res = context.getResources();
        names = res.getStringArray(R.array.home_menu);
        descs = res.getStringArray(R.array.home_menu_desc);
        TypedArray iconArray = res.obtainTypedArray(R.array.home_menu_icon);
        icons = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            icons[i] = iconArray.getResourceId(i, 0);
        }
        iconArray.recycle();
    }

    public void setOnItemClickListener(OnClickMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Highlights the row at position.
     */
    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.syncit_menu_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.name)).setText(names[position]);
        ((TextView) view.findViewById(R.id.desc)).setText(descs[position]);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        if (icons[position] != 0) {
            icon.setImageResource(icons[position]);
        }
        View selectedView = view.findViewById(R.id.selected);
        if (position == selection) {
            view.setBackgroundResource(R.drawable.syncit_menu_item_press);
            selectedView.setVisibility(View.VISIBLE);
        } else {
            view.setBackgroundDrawable(null);
            selectedView.setVisibility(View.INVISIBLE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
        return view;
    }
}
