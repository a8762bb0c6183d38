/*
 * Shows the single image from the url intent extra with the action bar hidden.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.util.SeuUtil;

public class PreViewPhotoActivity extends SudyActivity {
    private ImageView preImageView;
    private String url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedToolbar=false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_view_photo);
        SeuUtil.hideActionBar(this);
        url = getIntent().getStringExtra("url");
        preImageView = (ImageView)findViewById(R.id.pre_imgview);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The shared ImageLoader may have been paused by another screen, as PopWindowActivity does
        // in onPause, so it is resumed before the image is requested again on every return.
        ImageLoader.getInstance().resume();
        if(url!=null) {
            ImageLoader.getInstance().displayImage(url, preImageView);
        }
    }
}
