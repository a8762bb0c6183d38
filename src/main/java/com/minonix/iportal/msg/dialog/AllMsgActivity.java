/*
 * Shows every message by loading a page from the server into a web view, behind a custom title bar
 * instead of the base class toolbar.
 */
package com.minonix.iportal.msg.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuWebView;

public class AllMsgActivity extends SudyActivity {
    private ImageView backImg;
    private TextView title;
    private GifMovieView title_rightTv;
	private SeuWebView seuWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate so the flag is already false when the base onCreate runs.
    	super.isNeedToolbar=false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_msg);
        backImg = (ImageView) findViewById(R.id.title_back);
        title = (TextView) findViewById(R.id.title_name);
        backImg.setOnClickListener(backListener);
        title.setText("全部消息");
        title_rightTv = (GifMovieView) findViewById(R.id.title_rightTv);
        // The right-hand title view is hidden here.
        title_rightTv.setVisibility(View.GONE);
        seuWebView=(SeuWebView) findViewById(R.id.all_msg);
        // The page address is Urls.SERVER followed by a fixed path.
        seuWebView.loadUrl(com.minonix.iportal.util.Urls.SERVER + "/_web/msg/app/message.html");
    }
    
}
