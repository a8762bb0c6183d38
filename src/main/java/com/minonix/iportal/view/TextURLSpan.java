/*
 * A ClickableSpan that passes each click on its text to the OnUrlClickListener given at
 * construction by calling that listener's onClickUrl.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.minonix.iportal.util.OnUrlClickListener;

public class TextURLSpan extends ClickableSpan implements OnUrlClickListener {
    private CharSequence mUrl;
    private Context mCt;
    private OnUrlClickListener mTouchInvalidPosListener;

    public TextURLSpan(CharSequence url, Context ct, OnUrlClickListener mTouchInvalidPosListener) {
        this.mUrl = url;
        this.mCt = ct;
        this.mTouchInvalidPosListener = mTouchInvalidPosListener;
    }

    @Override
    public void onClick(View widget) {
        // The listener is not checked, so a null one makes a click throw NullPointerException.
        mTouchInvalidPosListener.onClickUrl();
    }

    @Override
    public void onClickUrl() {

    }
}
