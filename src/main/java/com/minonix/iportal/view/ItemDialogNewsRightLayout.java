/*
 * Renders an article (image-and-text) chat message. A constructor inflates
 * item_dialog_model_news_right into this layout and caches its child views. setChatArticle then
 * stores the article and chat id and fills the thumbnail, the title and an optional source row.
 * setBubble resizes the title text and thumbnail for bubble display, and setSpecVisibility hides
 * the spec view. Until setChatArticle is called, getChatArticle returns the empty ChatArticle
 * created in the constructor.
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

public class ItemDialogNewsRightLayout extends LinearLayout {

	private TextView fromView;
	
	private LinearLayout fromLayout;
	
	private ImageView headView;
	
	private TextView nameView;
	
	private View specView;
	
	private ChatArticle article;
	
	/** 聊天ID */
	private String chatId;
	
	public ItemDialogNewsRightLayout(Context context){
		super(context);
		this.article = new ChatArticle();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, inflate returns this layout itself, so the lookups below
		// search its inflated children.
		View view = inflater.inflate(R.layout.item_dialog_model_news_right, this, true);
		
		this.headView = (ImageView) view.findViewById(R.id.msg_dialog_detail_news_right_thumb);
		this.nameView = (TextView) view.findViewById(R.id.msg_dialog_detail_news_right_title);
		this.fromLayout = (LinearLayout) view.findViewById(R.id.msg_dialog_detail_news_right_from_layout);
		this.fromView = (TextView) view.findViewById(R.id.msg_dialog_detail_news_right_from);
		this.specView = view.findViewById(R.id.msg_dialog_detail_news_spec);
	}
	
	public ItemDialogNewsRightLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		this.article = new ChatArticle();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_dialog_model_news_right, this, true);
		
		this.headView = (ImageView) view.findViewById(R.id.msg_dialog_detail_news_right_thumb);
		this.nameView = (TextView) view.findViewById(R.id.msg_dialog_detail_news_right_title);
		this.fromLayout = (LinearLayout) view.findViewById(R.id.msg_dialog_detail_news_right_from_layout);
		this.fromView = (TextView) view.findViewById(R.id.msg_dialog_detail_news_right_from);
		this.specView = view.findViewById(R.id.msg_dialog_detail_news_spec);
	}
	
	public ChatArticle getChatArticle(){
		return this.article;
	}
	
	/**
	 * Any earlier article and chat id are replaced and the views are refilled at once, so the
	 * article passed in must be non-null.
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
			// Integer math on the current params, so a 120px thumbnail becomes 90px; each call
			// with true shrinks it by another quarter.
			params.height = (params.height * 3) / 4;
			params.width = (params.width * 3) / 4;
			headView.setLayoutParams(params);
		}else{
			nameView.setTextSize(16);
		}
	}
	
	private void showArticle(){
		// Loading and failure both show app_icon_bg, and the image is cached in memory and on
		// disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg)   
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		this.article.showImage(headView, getContext(), options, chatId);
		nameView.setText(article.getTitle());
		String from = article.getFrom();
		// The source row is shown only for a non-empty from value; null or empty collapses it with
		// GONE so it takes no space.
		if(from != null && from.length() > 0){
			fromLayout.setVisibility(View.VISIBLE);
			fromView.setText(from);
		}else{
			fromLayout.setVisibility(View.GONE);
		}
	}
	
	/** 隐藏specView */
	public void setSpecVisibility(){
		this.specView.setVisibility(View.GONE);
	}
}
