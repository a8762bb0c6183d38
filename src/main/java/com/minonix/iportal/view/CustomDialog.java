/*
 * A subclass passes a layout id to the constructor. onCreate removes the title bar before setting
 * the content, as the window requires, inflates the layout, lets a touch outside dismiss the
 * dialog, and calls initViews only last. This means views can be looked up there.
 */
package com.minonix.iportal.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * A dialog that shows the given layout; the subclass finds and fills its views in initViews()
 * and closes it with closeDialog().
 */
public abstract class CustomDialog extends Dialog {

    private final int layoutRes;

    public CustomDialog(Context context, int layoutRes) {
        super(context);
        this.layoutRes = layoutRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutRes);
        setCanceledOnTouchOutside(true);
        initViews();
    }

    public abstract void initViews();

    public void closeDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
