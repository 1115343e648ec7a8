/*
 * Backs a ViewPager with a fixed list of prebuilt views. instantiateItem adds a page to the
 * container and destroyItem removes it. The page view itself serves as the key object, and
 * isViewFromObject matches keys by identity.
 */
package com.lannoro.telephone.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter of address_user_pager: page i is the i-th view of the list (0 records and
 * contacts, 1 drivers).
 */
public class addreess_user extends PagerAdapter {

    private List<View> mListPager;
    private Context context;

    public addreess_user(Context context, List<View> mListPager) {
        this.context = context;
        this.mListPager = mListPager;
    }

    @Override
    public int getCount() {
        return mListPager.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view that is added is also returned as the key; it must not already have a parent,
        // or addView throws.
        container.addView(mListPager.get(position));
        return mListPager.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
