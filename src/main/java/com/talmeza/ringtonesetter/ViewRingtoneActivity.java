/*
 * Shows the ringtones, notifications and alarms as action-bar tabs, and on each tab selection
 * replaces the whole content area with a new fragment built for that tab's position.
 */
package com.talmeza.ringtonesetter;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Tabs 0, 1 and 2 show the ringtones, notifications and alarms, each a TestFragment.
 */
public class ViewRingtoneActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The order of this array fixes the positions, 0 to 2, that onTabSelected later passes to
		// the fragment, so reordering the titles changes which list each tab shows.
		for(String title : new String[] {"Ringtones", "Notifications", "Alarms"})
			bar.addTab(bar.newTab().setText(title).setTabListener(this));
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Each selection builds a new fragment, so a tab's list is rebuilt every time that tab is
		// chosen again.
		ft.replace(android.R.id.content, TestFragment.newInstance(tab.getPosition()));
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}
}
