/*
 * Caches one ContactAdapter row's views; person rows fill all five fields, department rows only
 * titleView, leaving the rest null.
 */
package com.minonix.iportal.app.contact;

import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.view.SkinCornerTextView;

class Holder {
    public CircleImageView       headView;

    public TextView             titleView;

    public ImageView          msgView;

    public SkinCornerTextView addView;

    public TextView		   addedView;
}
