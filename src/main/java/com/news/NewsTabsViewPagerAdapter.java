/*
 * Supplies a ViewPager's tab fragments from a caller-supplied list that it edits in place,
 * notifying the pager after each add, remove or move. Page titles depend only on position:
 * positions 0, 1 and 2 get the LocaleHelper for-you, headlines and bookmarks titles, and any other
 * position gets none.
 */
package com.news;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belbera.astroguru.utils.LocaleHelper;

import java.util.ArrayList;

public class NewsTabsViewPagerAdapter extends FragmentPagerAdapter {

    public static final int FOR_YOU = 0;
    public static final int HEADLINES = 1;
    public static final int BOOKMARKS = 2;
    private ArrayList<Fragment> tabFragments;
    public NewsTabsViewPagerAdapter(FragmentManager fm,ArrayList<Fragment> tabFragments) {
        super(fm);
        this.tabFragments = tabFragments;
    }

    public void addTab(Fragment fragment, int position){
        // A fragment already in the list is not added again; position must lie between 0 and the
        // current size.
        if(!tabFragments.contains(fragment)) {
            tabFragments.add(position,fragment);
            notifyDataSetChanged();
        }
    }


    @Override
    public int getCount() {
        return tabFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return  tabFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch(position){
            case FOR_YOU: return LocaleHelper.UI_TAB_FOR_YOU;
            case HEADLINES: return LocaleHelper.UI_TAB_HEADLINES;
            case BOOKMARKS: return LocaleHelper.UI_TAB_BOOKMARKS;
        }
        return null;
    }

    public void removeTab(int position){
        // A position at or past the end is ignored.
        if(tabFragments.size() > position) {
            tabFragments.remove(position);
            notifyDataSetChanged();
        }
    }
    public void updatePosition(int previous, int next){
        System.out.println("Position updated: " + previous + " -> " + next);
        Fragment fragment = tabFragments.get(previous);
        tabFragments.remove(previous);
        // next refers to the list after the removal; e.g. [A, B, C] with previous 0 and next 2
        // becomes [B, C] and then [B, C, A].
        tabFragments.add(next,fragment);
        notifyDataSetChanged();
    }
}
