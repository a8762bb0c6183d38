/*
 * Shows a titled web page inside a card. The toolbar title and the SeuWebView URL come from the
 * fragment's arguments under the keys "title" and "url". A stored preference decides whether the
 * toolbar keeps its layout background or switches to the primary colour.
 */
package com.minonix.iportal.index;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuWebView;

/**
 * card 里面的内容
 *
 * 两个布局
 * 1.toolbar
 * 2.WebView
 *
 */
public class HtmlFragment extends SudyFragment {

    private Toolbar toolbar;
    private TextView titleText;
    private String url;
    private String title;
    private SeuWebView webView;
    public SudyActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be attached to MainActivity; any other host throws
        // ClassCastException.
        activity = (MainActivity) context;
    }

    /**
     * Sets no arguments, so callers must call setArguments with a bundle holding "url" and "title"
     * before the view is created, or onCreateView fails on a null bundle.
     */
    public static HtmlFragment newInstance() {
        return new HtmlFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_html, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_img);
        titleText = (TextView) rootView.findViewById(R.id.title_name);
        // Runs after onAttach, so activity is already set when the preference is read.
        if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
            toolbar.setBackgroundResource(R.color.primaryColor);
        }

        url = (String) getArguments().get("url");
        title = (String) getArguments().get("title");
        
        titleText.setText(title);

        webView = (SeuWebView) rootView.findViewById(R.id.shop_fragment);
        webView.loadUrl(url);

        return rootView;
    }
}
