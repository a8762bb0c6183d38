/*
 * Creates category tab pages that show only a centred title. The title travels in the fragment
 * arguments instead of a field, so it survives when the system recreates the fragment: recreation
 * uses the no-argument constructor and restores the arguments.
 */
package com.minonix.iportal.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A tab page of the app-centre category strip. It only shows its category title; the apps are
 * listed outside the pager.
 */
public class SimpleCardFragment extends Fragment {

    public static SimpleCardFragment getInstance(String title) {
        SimpleCardFragment fragment = new SimpleCardFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView titleView = new TextView(getContext());
        titleView.setGravity(Gravity.CENTER);
        // Without arguments, the text view stays empty.
        titleView.setText(getArguments() == null ? null : getArguments().getString("title"));
        return titleView;
    }
}
