/*
 * Renders an article chat message with the thumbnail above the title. Each constructor inflates
 * item_dialog_model_news_top into this layout and keeps the thumbnail, title and spec views.
 * setChatArticle stores the article and chat id and fills those views, while setBubble and
 * setSpecVisibility adjust the look. An empty ChatArticle is held until setChatArticle runs, so
 * getChatArticle does not return null before then.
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

/************************************
 *  内容为图文消息
 ***********************************/

public class ItemDialogNewsTopLayout extends LinearLayout {

	private ImageView headView;
	
	private TextView nameView;
	
	private View specView;
	
	private ChatArticle article;
	
	/** 聊天ID */
	private String chatId;
	
	public ItemDialogNewsTopLayout(Context context){
		super(context);
		this.article = new ChatArticle();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_dialog_model_news_top, this, true);
		
		this.headView = (ImageView) view.findViewById(R.id.msg_dialog_detail_news_top_thumb);
		this.nameView = (TextView) view.findViewById(R.id.msg_dialog_detail_news_top_title);
		this.specView = view.findViewById(R.id.msg_dialog_detail_news_spec);
	}
	
	public ItemDialogNewsTopLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		this.article = new ChatArticle();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_dialog_model_news_top, this, true);
		
		this.headView = (ImageView) view.findViewById(R.id.msg_dialog_detail_news_top_thumb);
		this.nameView = (TextView) view.findViewById(R.id.msg_dialog_detail_news_top_title);
		this.specView = view.findViewById(R.id.msg_dialog_detail_news_spec);
	}
	
	public ChatArticle getChatArticle(){
		return this.article;
	}
	
	/**
	 * Replaces the article and chat id and redraws immediately; the chat id is only forwarded to
	 * ChatArticle.showImage.
	 */
	public void setChatArticle(ChatArticle article, String chatId){
		this.article = article;
		this.chatId = chatId;
		showArticle();
	}
	
	public void setBubble(boolean isBubble){
		if(isBubble){
			nameView.setTextSize(14.5f);
			ViewGroup.LayoutParams params = headView.getLayoutParams();
			// Only the height shrinks to three quarters, for example 160 to 120; the width keeps
			// its value, unlike the right-side layout.
			params.height = (params.height * 3) / 4;
			headView.setLayoutParams(params);
		}else{
			nameView.setTextSize(16);
		}
	}
	
	private void showArticle(){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg)   
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		// The options show app_icon_bg while loading and on failure and cache the image in memory
		// and on disk; this layout has no source row.
		this.article.showImage(headView, getContext(), options, chatId);
		nameView.setText(article.getTitle());
	}
	
	/** 隐藏specView */
	public void setSpecVisibility(){
		// Nothing in this class makes the spec view visible again.
		this.specView.setVisibility(View.GONE);
	}
}
