package com.minonix.iportal.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

public class MyURLSpan extends ClickableSpan {
	private String url;
	private Context context;
	private boolean hasLink = false;
	
	public MyURLSpan(Context context, String url,boolean hasLink) {
		this.context = context;
		this.url = url;
		this.hasLink = hasLink;
	}

	@Override
	public void onClick(View widget) {
		// A null or blank URL does nothing.
		if (url == null || url.trim().equals("")) {
			return;
		}
		// With hasLink set the click is ignored, so no browser is opened.
		if(hasLink){
			return;
		}else{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// A non-Activity context may need FLAG_ACTIVITY_NEW_TASK for this start.
			context.startActivity(intent);
		}
		
	}
	
}
