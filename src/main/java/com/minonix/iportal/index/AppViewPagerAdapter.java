/*
 * Each page position maps straight to the view stored at that index, which is attached on
 * instantiate and detached on destroy, so no view is ever inflated or recycled here.
 */
package com.minonix.iportal.index;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over ready-made page views (one app grid per page). The list is kept by reference, so
 * pages added to it show after notifyDataSetChanged.
 */
public class AppViewPagerAdapter extends PagerAdapter {
	private List<View> views;

	public AppViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view as its key, so a reference check is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A page view left in an earlier pager is taken out of it first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detached; the view stays in the list and is added back when its page returns.
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// The page list is rebuilt in place, so every page is rebuilt on a change.
		return POSITION_NONE;
	}
}
