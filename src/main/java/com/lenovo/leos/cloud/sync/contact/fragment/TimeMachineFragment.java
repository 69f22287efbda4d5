/*
 * Declares a fragment that adds nothing to BaseFragment.
 */
package com.lenovo.leos.cloud.sync.contact.fragment;

public class TimeMachineFragment extends BaseFragment {
}
