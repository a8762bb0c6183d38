/*
 * Shows a fixed web page, built from the project's server address, inside a SeuWebView. The page
 * starts loading as soon as the fragment's view has been created.
 */
package com.minonix.iportal.remind;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minonix.iportal.R;
import com.minonix.iportal.view.SeuWebView;

/**
 * 禅道Fragment
 *
 */

public class ZentaoFragment extends Fragment {

    // 组件
    private SeuWebView mZentaoWv;

    // Url
    private String zentaoUrl = com.minonix.iportal.util.Urls.SERVER + "/_web/chandao/www/app/page/index.html";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zentao, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mZentaoWv = (SeuWebView) view.findViewById(R.id.zentao_wv);
        // Loading happens in onViewCreated, so each time the view is recreated the page loads
        // again.
        mZentaoWv.loadUrl(zentaoUrl);
    }
}
