/*
 * Supplies a pager with the fragments of a caller-given list, page index equal to list index, and
 * reports zero pages when the list is null.
 */
package com.talrevan.RhythmicBox.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class PageAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragmentList;
    public PageAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.mFragmentList = fragments;
    }
    @Override
    public Fragment getItem(int position) {
        return mFragmentList==null ? null : mFragmentList.get(position);
    }
    @Override
    public int getCount() {
        // With a null list the count is 0, so the pager never asks getItem for a page in that
        // case.
        return mFragmentList==null ? 0 : mFragmentList.size();
    }
}
