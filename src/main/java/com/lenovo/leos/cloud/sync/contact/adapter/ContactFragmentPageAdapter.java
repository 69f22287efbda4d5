package com.lenovo.leos.cloud.sync.contact.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lenovo.leos.cloud.sync.contact.fragment.BaseFragment;

import java.util.List;

/**
 * Pages of the cloud contact screens: one fragment per tab, in the order of the list.
 */
public class ContactFragmentPageAdapter extends FragmentPagerAdapter {

	private final List<BaseFragment> fragments;

	public ContactFragmentPageAdapter(FragmentManager fm, List<BaseFragment> fragments) {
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
