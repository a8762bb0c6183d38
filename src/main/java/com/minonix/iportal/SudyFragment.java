/*
 * Base fragment that casts its host to SudyActivity in onAttach, so a host of another type throws
 * ClassCastException; it forwards string or int toasts to ToastUtil.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.minonix.iportal.util.ToastUtil;

public class SudyFragment extends Fragment {
    protected SudyActivity activity;


    public String TAG = toString();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (SudyActivity) activity;

    }



    protected void toast(String info) {
        ToastUtil.show(info);
    }
    protected void toast(int info) {
        ToastUtil.show(info);
    }
}
