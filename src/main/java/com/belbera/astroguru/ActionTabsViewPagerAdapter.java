/*
 * Supplies a fixed list of fragments to a tabbed pager, one page per list entry, and gives
 * positions 0 to 4 localized tab titles; the public constants name those five positions for
 * callers.
 */
package com.belbera.astroguru;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belbera.astroguru.utils.LocaleHelper;

import java.util.ArrayList;

public class ActionTabsViewPagerAdapter extends FragmentPagerAdapter {
		
		public static final int HOROSCOPE = 0;
		public static final int PALMISTRY = 1;
		public static final int TAROT = 2;
		public static final int HOROSCOPE_REPORT = 3;
		public static final int MATCHMAKING_REPORT = 4;

		private ArrayList<Fragment> fragments;

		public ActionTabsViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {

			super(fm);
			// The caller's list is stored by reference, so page count and content follow whatever
			// that list holds when the pager asks.
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Title of each tab for each page
			switch(position) {
			case 0 : return LocaleHelper.UI_TAB_CHAT;			
			case 1 : return LocaleHelper.UI_TAB_PALMISTRY;
			case 2 : return LocaleHelper.UI_TAB_TAROT;			
			case 3 : return LocaleHelper.UI_TAB_KUNDLI;
			case 4 : return LocaleHelper.UI_TAB_MATCHMAKING;
			// A list longer than five entries still produces pages, but their tabs get a null
			// title from this branch.
			default: return null;
			}		
		}
	}
