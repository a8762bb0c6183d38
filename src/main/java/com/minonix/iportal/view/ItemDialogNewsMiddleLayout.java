/*
 * Shows one article of a news message as a larger block: thumbnail, title, publish date, summary,
 * an optional source and a read label. The two constructors inflate the same layout and bind the
 * same views. setChatArticle keeps the article and chat id and redraws at once, and setBubble
 * restyles the title and thumbnail for a bubble style.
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
import com.minonix.iportal.util.DateUtil;

public class ItemDialogNewsMiddleLayout extends LinearLayout {
	private ChatArticle article = new ChatArticle();
    /**
     * Handed to article.showImage together with the thumbnail view.
     */
    private String chatId;
	private ImageView headView;
	private TextView nameView;
	private TextView pubDateView;
	private LinearLayout fromLayout;
	private TextView fromView;
	private TextView summaryView;
	private TextView readView;

	public ItemDialogNewsMiddleLayout(Context context) {
		super(context);

		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.item_dialog_model_news_middle, this, true);
		headView = (ImageView)view.findViewById(R.id.msg_dialog_detail_news_middle_thumb);
		nameView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_middle_title);
		pubDateView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_middle_pubdate);
		summaryView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_middle_summary);
		fromLayout = (LinearLayout)view.findViewById(R.id.msg_dialog_detail_news_middle_from_layout);
		fromView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_middle_from);
		readView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_middle_read);
	}
	
	public ItemDialogNewsMiddleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);



		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.item_dialog_model_news_middle, this, true);
		headView = (ImageView)view.findViewById(R.id.msg_dialog_detail_news_middle_thumb);
		nameView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_middle_title);
		pubDateView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_middle_pubdate);
		summaryView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_middle_summary);
		fromLayout = (LinearLayout)view.findViewById(R.id.msg_dialog_detail_news_middle_from_layout);
		fromView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_middle_from);
		readView = (TextView)view.findViewById(R.id.msg_dialog_detail_news_middle_read);
	}
	
	public ChatArticle getChatArticle() {
		return article;
	}

	public void setChatArticle(ChatArticle article,String chatId) {
		this.article = article;
        this.chatId = chatId;
		showArticle();
	}
	
	public void setBubble(boolean flag){
		if (flag) {
			nameView.setTextSize(14.5f);
			ViewGroup.LayoutParams lp = headView.getLayoutParams();
			// Only the height is cut to three quarters, so 160 becomes 120 while the width stays;
			// it reads the current params, so repeated true calls shrink it again.
			lp.height = lp.height*3/4;
			headView.setLayoutParams(lp);
		}else {
			nameView.setTextSize(16);
		}
	}

	private void showArticle() {
		// Rebuilt on each showArticle call: app_icon_bg while loading and on failure, cached in
		// memory and on disk.
		DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
                .showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer())
                .build();

		article.showImage(headView, getContext(), photoOptions, chatId);
		nameView.setText(article.getTitle());
		// The publish date is turned into text by DateUtil before display.
		pubDateView.setText(DateUtil.convertDateToString(article.getPubDate()));
		summaryView.setText(article.getSummary());
		String from = article.getFrom();
		// Hides the whole source row when from is null or empty, and shows it with the text
		// otherwise.
		if(from!=null&&from.length()>0){
			fromLayout.setVisibility(View.VISIBLE);
			fromView.setText(from);
		}else {
			fromLayout.setVisibility(View.GONE);
		}
		readView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}

}
