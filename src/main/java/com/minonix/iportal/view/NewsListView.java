/*
 * setRefreshTime writes into the header time view that XListView provides and forces it visible;
 * the caller formats the time string.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.minonix.iportal.xlistview.XListView;

/**
 * The pull-to-refresh list of the news-like pages: an XListView whose header also shows when
 * the data was last refreshed.
 */
public class NewsListView extends XListView {

    public NewsListView(Context context) {
        super(context);
    }

    public NewsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshTime(String time) {
        // The text is always prefixed with 上次更新：.
        mHeaderTime.setText("上次更新：" + time);
        mHeaderTime.setVisibility(View.VISIBLE);
    }
}
