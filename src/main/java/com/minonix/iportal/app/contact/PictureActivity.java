/*
 * Full-screen, zoomable black viewer for one image URL given as the "url" extra; a tap anywhere
 * closes it, and a missing or empty url leaves only the black screen.
 */
package com.minonix.iportal.app.contact;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.view.ZoomImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 类描述：头像、图片大图浏览 (extra "url"); a tap closes it.
 */
public class PictureActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so the base setup already sees that no toolbar is wanted.
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		ZoomImageView imageView = new ZoomImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The zoom view is the whole content, so its click listener covers the entire screen.
		setContentView(imageView);
		String url = getIntent().getStringExtra("url");
		if (url != null && url.length() > 0) {
			ImageLoader.getInstance().displayImage(url, imageView);
		}
	}
}
