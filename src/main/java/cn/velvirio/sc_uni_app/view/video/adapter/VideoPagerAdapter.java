/*
 * Pages fragments for a ViewPager, taking titles from a parallel list, or a single space when no
 * titles are given. setFragments swaps in a new fragment set: it removes the old fragments from
 * the FragmentManager and runs that transaction at once, then replaces the list and notifies the
 * pager.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.sc_base.CollectionUtils;

public class VideoPagerAdapter extends FragmentPagerAdapter {

    List<Fragment> fragmentList = new ArrayList<>();
    private List<String> mTitles;

    public VideoPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    public VideoPagerAdapter(FragmentManager fm, List<Fragment> fragmentList, List<String> mTitles) {
        super(fm);
        this.fragmentList = fragmentList;
        this.mTitles = mTitles;
    }

    public void setFragments(FragmentManager fragmentManager, List<Fragment> fragments
            , List<String> mTitles) {
        this.mTitles = mTitles;
        if (fragmentList != null) {
            // FragmentPagerAdapter reuses fragments already attached under its position tags, so
            // the old ones must be removed before the new list is shown, or the pager would keep
            // showing them.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment f : this.fragmentList) {
                ft.remove(f);
            }
            ft.commitAllowingStateLoss();
            // Running pending work right away makes the removals finish before
            // notifyDataSetChanged asks for items.
            fragmentManager.executePendingTransactions();
        }
        fragmentList = fragments;
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are read by the same index as fragments, so both lists must have matching
        // lengths.
        return CollectionUtils.isNullOrEmpty(mTitles) ? " " : mTitles.get(position);
    }
    @Override
    public Fragment getItem(int i) {
        return fragmentList.get(i);
    }
    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
