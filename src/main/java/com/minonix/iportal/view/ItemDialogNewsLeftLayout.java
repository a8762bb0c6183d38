/*
 * Shows one article of a news message as a compact row: thumbnail, title and an optional source
 * line. Both constructors inflate the same layout and look up the same views. setChatArticle
 * stores the article and chat id and then draws at once, and setBubble resizes the title and
 * thumbnail for a bubble style.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.content.obj.ChatArticle;

public class ItemDialogNewsLeftLayout extends LinearLayout {
	private ChatArticle article = new ChatArticle();
    /**
     * Passed along with the target view to the article's showImage call.
     */
    private String chatId;
	private ImageView headView;
	private TextView nameView;
	private LinearLayout fromLayout;
	private TextView fromView;
	private View specView;

	public ItemDialogNewsLeftLayout(Context context) {
		super(context);

		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.item_dialog_model_news_left, this, true);
		headView = (ImageView)view.findViewById(R.id.msg_dialog_detail_news_left_thumb);
		nameView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_left_title);
		fromLayout = (LinearLayout)view.findViewById(R.id.msg_dialog_detail_news_left_from_layout);
		fromView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_left_from);
        specView = (View)view.findViewById(R.id.msg_dialog_detail_news_spec);
	}
	
	public ItemDialogNewsLeftLayout(Context context, AttributeSet attrs) {
		super(context, attrs);



		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.item_dialog_model_news_left, this, true);
		headView = (ImageView)view.findViewById(R.id.msg_dialog_detail_news_left_thumb);
		nameView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_left_title);
		fromLayout = (LinearLayout)view.findViewById(R.id.msg_dialog_detail_news_left_from_layout);
		fromView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_left_from);
        specView = (View)view.findViewById(R.id.msg_dialog_detail_news_spec);
	}
	
	public ChatArticle getChatArticle() {
		return article;
	}

	public void setChatArticle(ChatArticle article, String chatId) {
		this.article = article;
        this.chatId = chatId;
		showArticle();
	}
	
	public void setBubble(boolean flag){
		if (flag) {
			nameView.setTextSize(14.5f);
			ViewGroup.LayoutParams lp = headView.getLayoutParams();
			// Scales the thumbnail's current size to three quarters in integer math, so 80 becomes
			// 60; it reads the current params, so a second true call shrinks again, 60 to 45.
			lp.height = lp.height*3/4;
			lp.width = lp.width*3/4;
			headView.setLayoutParams(lp);
		}else {
			nameView.setTextSize(16);
		}
	}

	private void showArticle() {
		// Rebuilt on each draw: app_icon_bg shows while loading and on failure, cached in memory
		// and on disk.
		DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
                .showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer())
                .build();

		article.showImage(headView, getContext(), photoOptions, chatId);
		nameView.setText(article.getTitle());
		String from = article.getFrom();
		// The source row is hidden when from is null or empty, so an article without a source
		// leaves no blank line.
		if(from!=null&&from.length()>0){
			fromLayout.setVisibility(View.VISIBLE);
			fromView.setText(from);
		}else {
			fromLayout.setVisibility(View.GONE);
		}
	}
	
	public void setSpecVisibility(){
		// Hides specView; no method in this class makes it visible again.
		specView.setVisibility(View.GONE);
	}

}
