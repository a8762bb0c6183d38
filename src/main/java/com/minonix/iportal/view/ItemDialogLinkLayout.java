/*
 * Fills an inflated link-message row from a Chat's ChatLink, switching between a card with title,
 * href and thumbnail and a single underlined text line. Each bind makes exactly one of the two
 * visible and hides the other, so a reused row never shows both.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatLink;

public class ItemDialogLinkLayout extends LinearLayout{
	private DisplayImageOptions photoOptions;
	private Chat chatData = new Chat();
	
	private TextView linkTitleView;
	private ImageView linkIconView;
	private TextView linkSummaryView;
	private TextView msgLinkContent;
	private LinearLayout msgLinkLayout;
	public ItemDialogLinkLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.item_dialog_model_link, this, true);
		
		linkTitleView = (TextView) view.findViewById(R.id.msg_dialog_detail_link_title);
		linkIconView = (ImageView)view.findViewById(R.id.msg_dialog_detail_link_icon);
		linkSummaryView = (TextView) view.findViewById(R.id.msg_dialog_detail_link_summary);
		// Looked up on this view rather than on view; inflate with attachToRoot true returns the
		// root, so both search the same tree.
		msgLinkLayout = (LinearLayout) findViewById(R.id.msg_link_layout);
		msgLinkContent = (TextView) findViewById(R.id.msg_link_content);
	}
	
	
	public Chat getChatData() {
		return chatData;
	}

	public void setChatData(Chat chatData) {
		// Options are rebuilt on every bind: app_icon_bg shows while loading and on failure, with
		// memory and disk caching.
		photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
		this.chatData = chatData;
		ChatLink chatLink = chatData.getChatLink();
		// A link without a thumb, or with no src in it, is shown as the plain line.
		if (chatLink.getThumb() != null && chatLink.getThumb().getSrc() != null) { // 有图
			msgLinkContent.setVisibility(View.GONE);
	        msgLinkLayout.setVisibility(View.VISIBLE);
	        
	        String linkTitleText = chatLink.getTitle();
	        // A null or empty title falls back to the href, which the card also shows as its
	        // summary line.
	        if (linkTitleText != null && linkTitleText.length() > 0) {
	        	linkTitleView.setText(chatLink.getTitle());
			} else {
				linkTitleView.setText(chatLink.getHref());
			}
	    	linkSummaryView.setText(chatLink.getHref());
	        // The thumbnail loads through the ImageLoader singleton using the options built above.
	        ImageLoader.getInstance().displayImage(chatLink.getThumb().getSrc(), linkIconView, photoOptions, null);
		} else { // 无图
			msgLinkLayout.setVisibility(View.GONE);
	        msgLinkContent.setVisibility(View.VISIBLE);
	        
	        if (chatLink.getTitle() != null && chatLink.getTitle().length() > 0) {
	        	msgLinkContent.setText(chatLink.getTitle());
			} else {
				msgLinkContent.setText(chatLink.getHref());
			}
	    	// setFlags replaces the paint's whole flag set with the underline flag alone rather
	    	// than adding it.
	    	msgLinkContent.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		}
	}

}
