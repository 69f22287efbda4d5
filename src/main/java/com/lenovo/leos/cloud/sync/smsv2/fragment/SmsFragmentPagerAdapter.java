package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the SMS screens: one fragment per tab, in the order of the list.
 */
public class SmsFragmentPagerAdapter extends FragmentPagerAdapter {
    private final List<BaseFragment> fragments;

    public SmsFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
