package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.SeuUtil;

public class DialogLinkActivity extends SudyActivity {

	private TextView msgLinkContent;
	private EditText linkEdittext;
	private ImageView clearImgView;
	private TextView effectPreview;
	private LinearLayout msgLinkLayout;
	private TextView msgLinkTitle;
	private TextView msgLinkSummary;
	private ImageView msgLinkIcon;
	/**
	 * Set only by the preview action; sending reads the text field, not this value.
	 */
	private ChatLink chatLink;
	
	private ImageView backImg;
	private TextView title;
	private TextView right_textView;

	// 预览链接效果
	private View.OnClickListener effectPreviewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String linkUrlStr = linkEdittext.getText().toString().trim();
			if (SeuUtil.isUrl(linkUrlStr)) {
				HtmlUtil grabHtml = new HtmlUtil(linkUrlStr);
				chatLink = grabHtml.grabLink();
				// A thumbnail source selects the card layout, in which the title and the summary
				// each fall back to the link's href when null or empty.
				if (chatLink.getThumb().getSrc() != null) {
					effectPreview.setVisibility(View.GONE);
					msgLinkContent.setVisibility(View.GONE);
					msgLinkLayout.setVisibility(View.VISIBLE);
					final String title = chatLink != null
							&& chatLink.getTitle() != null
							&& chatLink.getTitle().length() > 0 ? chatLink
							.getTitle() : chatLink.getHref();
					msgLinkTitle.setText(title);
					final String summary = chatLink != null
							&& chatLink.getSummary() != null
							&& chatLink.getSummary().length() > 0 ? chatLink
							.getSummary() : chatLink.getHref();
					msgLinkSummary.setText(summary);
					ImageLoader.getInstance().displayImage(
							chatLink.getThumb().getSrc(), msgLinkIcon,
							photoOptions, null);
				} else {
					// Without a thumbnail one line is shown, taking the first non-empty of title,
					// summary and the typed URL: with no title but a summary, the summary is
					// shown.
					effectPreview.setVisibility(View.GONE);
					msgLinkLayout.setVisibility(View.GONE);
					msgLinkContent.setVisibility(View.VISIBLE);
					if(chatLink.getTitle() != null && chatLink.getTitle().length() > 0){
						msgLinkContent.setText(chatLink.getTitle());
					}else if(chatLink.getSummary() != null && chatLink.getSummary().length() > 0){
						msgLinkContent.setText(chatLink.getSummary());
					}else{
						msgLinkContent.setText(linkUrlStr);
					}
					msgLinkContent.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				}
			} else {
				toast("请输入正确的URL");
			}

		}
	};
	// 清空内容
	private View.OnClickListener clearListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Returns the screen to its starting state, with only the preview button visible.
			linkEdittext.setText("");
			effectPreview.setVisibility(View.VISIBLE);
			msgLinkContent.setVisibility(View.GONE);
			msgLinkLayout.setVisibility(View.GONE);

		}
	};

	private DisplayImageOptions photoOptions;
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DialogLinkActivity.this.finish();
		}
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only text that passes SeuUtil.isUrl is returned; otherwise the screen stays open
			// with a toast.
			Intent intent = new Intent();
			String linkUrlStr = linkEdittext.getText().toString().trim();
			if (SeuUtil.isUrl(linkUrlStr)) {
				intent.putExtra("linkUrl", linkUrlStr);
				setResult(RESULT_OK, intent);
				DialogLinkActivity.this.finish();
			} else {
				toast("请输入正确的URL");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置不用标题栏
		this.isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_select);
		initView();
		initEvent();
	}

	@SuppressLint("NewApi")
	private void initView() {
		msgLinkContent = (TextView) this.findViewById(R.id.msg_link_content);
		linkEdittext = (EditText) this.findViewById(R.id.link_edittext);
		clearImgView = (ImageView) this.findViewById(R.id.clear_sc);
		effectPreview = (TextView) this.findViewById(R.id.effect_preview);
		msgLinkLayout = (LinearLayout) this.findViewById(R.id.msg_link_layout);
		msgLinkTitle = (TextView) this.findViewById(R.id.msg_link_title);
		msgLinkSummary = (TextView) this.findViewById(R.id.msg_link_summary);
		msgLinkIcon = (ImageView) this.findViewById(R.id.msg__link_icon);
		// The app icon background is shown while a thumbnail loads and when it fails.
		photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		final ClipboardManager clip = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip description is null when the clipboard is empty; only a plain-text clip whose
		// first item is non-empty and passes isUrl is copied into the field.
		if (clip.getPrimaryClipDescription() != null) {
			if (clip.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				ClipData.Item item = clip.getPrimaryClip().getItemAt(0);
				if (item.getText() != null && !item.getText().toString().equals("") && SeuUtil.isUrl(item.getText().toString())) {
					linkEdittext.setText(item.getText().toString());
				}
			}
		}
		if(linkEdittext.getText().toString().length() == 0){
			linkEdittext.setText("http://");
			linkEdittext.setSelection("http://".length());
		}
		// With the toolbar turned off, the layout's own title views are wired here: back finishes
		// the screen and the right text sends.
		backImg = (ImageView) findViewById(R.id.title_back);
		backImg.setOnClickListener(backListener);
		title = (TextView) findViewById(R.id.title_name);
		title.setText("发链接");
		right_textView = (TextView) findViewById(R.id.title_rightTv);
		right_textView.setText("发送");
		right_textView.setOnClickListener(rightListener);
	}

	private void initEvent() {
		clearImgView.setOnClickListener(clearListener);
		effectPreview.setOnClickListener(effectPreviewListener);
	}

	@Override
	protected void onResume() {
		// Image loading is paused while the screen is not in the foreground and resumed when it
		// returns.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

}
