/*
 * Keeps a ViewPager and the action bar's tabs showing the same page. addTab records each page's
 * fragment class and arguments at the next index and stores that index as the tab's tag. Choosing
 * a tab moves the pager to the tag's index, and swiping the pager selects the matching tab and
 * then notifies the activity. The constructor must run before any addTab, since it installs this
 * adapter and page listener on the pager.
 */
package com.lanvirel.stanley.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Pages of a ViewPager that follow the action bar's tabs and the other way round. The pager tags
 * each page's fragment "android:switcher:" + pager id + ":" + index.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	public interface OnTabChangedListener {
		void onTabChanged();
	}

	private final SherlockFragmentActivity mActivity;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	/**
	 * mClasses and mArgs are parallel lists. Position n in both belongs to the n-th added tab, and
	 * getItem reads both at the same position.
	 */
	private final ArrayList<Class<?>> mClasses = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();

	public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mActionBar = activity.getSupportActionBar();
		mViewPager = pager;
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		// The tag is the list size before the add, so it equals this page's index: the first tab
		// gets 0 and the second gets 1. onTabSelected turns the tag straight back into a pager
		// position.
		tab.setTag(mClasses.size());
		tab.setTabListener(this);
		mClasses.add(clss);
		mArgs.add(args);
		mActionBar.addTab(tab);
		// This runs after both lists have grown, so getCount already reports the new page when the
		// pager refreshes.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mClasses.size();
	}

	@Override
	public Fragment getItem(int position) {
		return Fragment.instantiate(mActivity, mClasses.get(position).getName(), mArgs.get(position));
	}

	@Override
	public void onPageSelected(int position) {
		// The activity given to the constructor must implement OnTabChangedListener, or the cast
		// below throws ClassCastException on every page change.
		mActionBar.setSelectedNavigationItem(position);
		((OnTabChangedListener) mActivity).onTabChanged();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem((Integer) tab.getTag());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
