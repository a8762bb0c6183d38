/*
 * Fragment that shows one web page: it inflates the shared fragment_zentao layout and, once the
 * view exists, loads bugUrl into its SeuWebView.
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
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

/**
 * Bug Fragment: the ZenTao bug list page, in the same web view layout as ZentaoFragment.
 */
public class BUGFragment extends Fragment {

    private SeuWebView mBugWv;

    /**
     * Built from Urls.SERVER when the fragment is constructed, so a later change to SERVER does
     * not reach an existing fragment.
     */
    private String bugUrl = Urls.SERVER + "/_web/chandao/www/app/page/bug.html";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zentao, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBugWv = (SeuWebView) view.findViewById(R.id.zentao_wv);
        // Runs on every onViewCreated, so the page reloads whenever the fragment's view is
        // recreated.
        mBugWv.loadUrl(bugUrl);
    }
}
