/*
 * A chat input bar that switches between four modes: typed text, a paged smiley grid, a paged grid
 * of extra functions, and hold-to-talk voice recording. The mode flags isEmotion, isMore and
 * isVoice, together with panel visibility, decide what each button click does. Opening a panel
 * hides the soft keyboard first and shows the panel 200 ms later through a posted runnable, and
 * isClicking blocks further taps during that wait. Sends and voice gestures leave through the
 * SendListerner and VoiceListener callbacks, which the host sets together with setActivity or
 * setFragment. In group mode a typed "@" opens a member picker, and its result returns through
 * atOther, which inserts "@name" followed by an <at .../> tag that is later deleted together with
 * the name.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.msg.cluster.MsgClusterMembersActivity;
import com.minonix.iportal.msg.dialog.DialogLinkActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.file.MsgFileSelectActivity;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InflateParams")
public class DialogContentView extends LinearLayout {

	private EditText dialogContent;
	private TextView dialogVoice;
	/**
	 * The 100 smiley entries built by initData, each mapping "icon" to a decoded bitmap and
	 * "textItem" to its index; smiley pages slice this list 20 entries at a time.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private ImageView imEmotion;
	private ImageView voiceSend;
	private ImageView moreView;
	private SmileyParser parser;

	private List<View> viewPages;	
	
	private CirclePageIndicator cpIndicator;
	private MyPageAdapter mAdapter;
	public ViewPager mPager;
	private SendListerner sendListener;
	private MoreListerner moreListener;
	private VoiceListener voiceListener;

	private ViewPager moreViewPager;
	private CirclePageIndicator moreIndicator;

	private Context context;
	private LayoutInflater mInflater;

	private SudyActivity activity;
	private SudyFragment fragment;

	/**
	 * Mode flags: each of the three button handlers toggles its own flag and resets the others it
	 * affects.
	 */
	private boolean isEmotion = false;
	private boolean isVoice = false;
	private boolean isMore = false;

	/**
	 * Set true at finger down and cleared while the finger is more than 150 px above its start
	 * point; the last value tells VoiceListener.setUp whether to send the clip.
	 */
	private boolean needSend = true;

	/**
	 * Touch position at ACTION_DOWN; only the Y difference to the current move point is used.
	 */
	float oldX = 0;
	float oldY = 0;

	float newX = 0;
	float newY = 0;

	/**
	 * Set when the emotion or more button starts a delayed open, and cleared when the runnable
	 * runs or the panel is closed, so taps during the 200 ms wait are ignored.
	 */
	private boolean isClicking = false;
	/**
	 * Set only by setIsGroup; it enables "@" handling, tag deletion and the group-only function
	 * entry.
	 */
	private boolean isGroup = false;
	private String boxId;

	public DialogContentView(Context context) {
		this(context, null);
		this.context=context;
	}

	public DialogContentView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attach set to true makes the layout's children children of this view,
		// which is why initView can find the pagers with this view's own findViewById.
		View view = mInflater.inflate(R.layout.dialog_content_view, this, true);

		// initData must run before initView, because initView hands functionData to the more-pager
		// adapter.
		initData();
		initView();

		imEmotion = (ImageView) view.findViewById(R.id.dialog_emotion_icon);
		dialogContent = (EditText) view.findViewById(R.id.dialog_content);
		dialogVoice = (TextView) view.findViewById(R.id.dialog_voice_btn);
		voiceSend = (ImageView) view.findViewById(R.id.dialog_voice_send);
		moreView = (ImageView) view.findViewById(R.id.dialog_more_icon);

		// Tapping the field while a panel is shown brings the keyboard back and closes whichever
		// panel is open, restoring its icon and clearing its flag.
		dialogContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPager.getVisibility() == View.VISIBLE) {
					SoftInputUtil.openSoftInput(dialogContent);

					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);

					isEmotion = false;
				}

				if (moreViewPager.getVisibility() == View.VISIBLE) {
					SoftInputUtil.openSoftInput(dialogContent);
					moreView.setImageResource(R.drawable.more_icon_dialog_msg);
					moreViewPager.setVisibility(View.GONE);
					moreIndicator.setVisibility(View.GONE);

					isMore = false;
				}
			}
		});

		// The same panel-closing runs whenever the field gains focus, so focus that arrives
		// without a click also returns the bar to text mode.
		dialogContent.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (mPager.getVisibility() == View.VISIBLE) {
						SoftInputUtil.openSoftInput(dialogContent);

						imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
						mPager.setVisibility(View.GONE);
						cpIndicator.setVisibility(View.GONE);

						isEmotion = false;
					}

					if (moreViewPager.getVisibility() == View.VISIBLE) {
						SoftInputUtil.openSoftInput(dialogContent);
						moreView.setImageResource(R.drawable.more_icon_dialog_msg);
						moreViewPager.setVisibility(View.GONE);
						moreIndicator.setVisibility(View.GONE);

						isMore = false;
					}
				}
			}
		});

		imEmotion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {


				// Ignored while an earlier open is still pending or while a voice clip is being
				// recorded.
				if(isClicking || DialogPersonActivity.isRecording){
				return;
				}
				isClicking = true;
				
				if(DialogPersonActivity.isRecording)
				{	
					return;
				}
				
				if (!isEmotion) {
					if (isVoice) {
						dialogVoice.setVisibility(View.GONE);
						dialogContent.setVisibility(View.VISIBLE);
						voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
						dialogContent.requestFocus();
						isVoice = false;
					}
					SoftInputUtil.hideSoftInput(imEmotion);
					// showEmotionRunnable shows the panel 200 ms after the keyboard is hidden;
					// isClicking stays true until then.
					new Handler().postDelayed(showEmotionRunnable, 200);
				}
				else {
					dialogContent.requestFocus();
					SoftInputUtil.openSoftInput(dialogContent);

					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
					isClicking = false;
				}

				moreView.setImageResource(R.drawable.more_icon_dialog_msg);

				// The more panel itself is hidden by showEmotionRunnable when the smiley panel
				// opens; here only its flag and icon are reset.
				isEmotion = !isEmotion;
				isMore = false;
			}
		});

		dialogContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text shows the voice button, except when Urls.NanWaiTeacher is 1, where
				// the send button stays. Any text at all swaps in the send button and its
				// listener.
				if (dialogContent.getText() == null || dialogContent.getText().toString().equals("")) {
					if (Urls.NanWaiTeacher == 1) {
						voiceSend.setImageResource(R.drawable.send_comment_detail);
						voiceSend.setOnClickListener(_sendListener);
					}
					else {
						voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
						voiceSend.setOnClickListener(_voiceListener);
					}
				}
				else {
					voiceSend.setImageResource(R.drawable.send_comment_detail);
					voiceSend.setOnClickListener(_sendListener);
				}

				if (!isGroup) {
					return;
				}
				// Only a single inserted character (before 0, count 1) counts, so pasting "@x"
				// does not open the picker. The picker gets request value 1 and the box id, and
				// the chosen members come back through atOther.
				if (before == 0 && count == 1) {
					CharSequence current = s.subSequence(start, start + 1);
					if (current.toString().equals("@")) {
						SoftInputUtil.hideSoftInput(imEmotion);
						MsgClusterMembersActivity.startActivity(activity, fragment, 1, boxId);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!isGroup) {
					return;
				}
				// Deleting an <at .../> tag also removes the "@name" text in front of it
				int end = start + count;
				CharSequence change = s.subSequence(start, end);
				// Example: in "hi @Ann<at .../> ok", a change that spans exactly the tag has start
				// 7 and atIndex 3; the text becomes "hi " plus " ok", and the cursor goes to 3.
				// The branch runs only when the replaced range begins with "<at" and ends with
				// ">".
				if (change.toString().startsWith("<at") && change.toString().endsWith(">")) {
					CharSequence beforAt = s.subSequence(0, start);
					int atIndex = beforAt.toString().lastIndexOf("@");
					// With no "@" before the tag, the edit goes through untouched.
					if (atIndex == -1)
						return;
					CharSequence temp = s.subSequence(0, atIndex);
					CharSequence after_change = s.subSequence(end, s.length());
					CharSequence finalSequence = temp.toString() + after_change.toString();
					dialogContent.setText(parser.replace(finalSequence.toString(),isGroup));
					dialogContent.setSelection(atIndex);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		moreView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(isClicking || DialogPersonActivity.isRecording){
					return;
				}
				isClicking = true;
				
				if(DialogPersonActivity.isRecording)
				{	
					return;
				}
				
				// Same pattern as the emotion button: hide the keyboard, then open the panel after
				// 200 ms through showMoreRunnable.
				if (!isMore) {
					SoftInputUtil.hideSoftInput(imEmotion);
					new Handler().postDelayed(showMoreRunnable, 200);
				}
				else {
					dialogContent.requestFocus();
					SoftInputUtil.openSoftInput(dialogContent);

					moreView.setImageResource(R.drawable.more_icon_dialog_msg);
					moreViewPager.setVisibility(View.GONE);
					moreIndicator.setVisibility(View.GONE);

					isClicking = false;
				}

				// Opening or closing the more panel both leave the bar in text mode, with the
				// voice and emotion buttons on their default icons.
				dialogVoice.setVisibility(View.GONE);
				dialogContent.setVisibility(View.VISIBLE);
				voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
				imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);

				isEmotion = false;
				isVoice = false;
				isMore = !isMore;
			}
		});

		dialogVoice.setOnTouchListener(new View.OnTouchListener() {
			// State kept across the events of one press. cancelled means setUp has already been
			// called for the current press.
			Timer timer;
			boolean cancelled;

			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {

					cancelled = false;
					needSend = true;

					oldX = event.getX();
					oldY = event.getY();

					// voiceListener must be set before the first press. setDown receives the raw
					// down event.
					voiceListener.setDown(v, event);

					// Label that asks the user to release to send.
					dialogVoice.setText("松开发送");

					// Recording stops on its own after one minute
					timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							// The timer thread posts to the main thread because the label and the
							// callback touch views. The cancelled check skips a task that was
							// already queued when the finger was lifted.
							AsyncUtil.runOnMainThread(new Runnable() {

								@Override
								public void run() {
									if (cancelled) {
										return;
									}

									voiceListener.setUp(null, null, needSend);
									dialogVoice.setText("按住说话");
									cancelled = true;
								}
							});
						}
					}, 60 * 1000);

				}
				else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					// A release after the automatic stop is ignored, because setUp was already
					// called. A gesture that the parent takes over (ACTION_CANCEL) ends the
					// recording unsent.
					if (cancelled)
						return true;
					timer.cancel();

					// Example: a release after sliding 200 px up passes false; an ACTION_CANCEL
					// passes false whatever needSend is.
					voiceListener.setUp(v, event, needSend && action == MotionEvent.ACTION_UP);
					dialogVoice.setText("按住说话");
				}
				else if(action == MotionEvent.ACTION_MOVE) {
					if(cancelled)
						return true;

					newX = event.getX();
					newY = event.getY();

					// Example: down at y=600 and a move to y=440 gives 160 > 150, which shows the
					// cancel hint and clears needSend. Moving back to y=500 gives 100, which
					// restores sending. Units are view pixels.
					if (oldY - newY > 150) {
						dialogVoice.setText("松开手指\uff0c取消发送");
						needSend = false;
					}
					else {
						dialogVoice.setText("松开发送");
						needSend = true;
					}

					voiceListener.setMove(v, event, needSend);
				}

				return true;
			}
		});

		parser = new SmileyParser(context);

		// When NanWaiTeacher is 1, the more button is hidden and voiceSend acts only as a send
		// button; the text watcher keeps it that way when the field is emptied.
		if (Urls.NanWaiTeacher == 1) {
			moreView.setVisibility(View.GONE);

			voiceSend.setImageResource(R.drawable.send_comment_detail);
			voiceSend.setOnClickListener(_sendListener);
		}
		else {
			voiceSend.setOnClickListener(_voiceListener);
		}
	}

	/**
	 * Closes the more panel, shows the smiley pager and indicator, swaps the emotion icon for the
	 * text icon, and releases isClicking.
	 */
	Runnable showEmotionRunnable = new Runnable() {

		@Override
		public void run() {
			moreViewPager.setVisibility(View.GONE);
			moreIndicator.setVisibility(View.GONE);


			imEmotion.setImageResource(R.drawable.text_icon_dialog_msg);

			mPager.setVisibility(View.VISIBLE);
			cpIndicator.setVisibility(View.VISIBLE);

			isClicking = false;
		}
	};

	/**
	 * Mirror of showEmotionRunnable: closes the smiley panel, shows the function pager, and
	 * releases isClicking.
	 */
	Runnable showMoreRunnable = new Runnable() {

		@Override
		public void run() {
			mPager.setVisibility(View.GONE);
			cpIndicator.setVisibility(View.GONE);

			moreView.setImageResource(R.drawable.text_icon_dialog_msg);

			moreViewPager.setVisibility(View.VISIBLE);
			moreIndicator.setVisibility(View.VISIBLE);

			isClicking = false;
		}
	};

	/**
	 * Changes only the panels, icons and the emotion and more flags. The keyboard and isVoice are
	 * left as they are.
	 */
	public void hideInputSoft() {
		imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
		moreView.setImageResource(R.drawable.more_icon_dialog_msg);

		mPager.setVisibility(View.GONE);
		cpIndicator.setVisibility(View.GONE);

		moreViewPager.setVisibility(View.GONE);
		moreIndicator.setVisibility(View.GONE);

		isEmotion = false;
		isMore = false;
	}

	/**
	 * Shows the keyboard and hides only the smiley panel. isMore is cleared as well.
	 */
	public void openInputSoft() {
		SoftInputUtil.openSoftInput(dialogContent);

		imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
		mPager.setVisibility(View.GONE);
		cpIndicator.setVisibility(View.GONE);

		isEmotion = false;
		isMore = false;
	}

	/**
	 * The page count comes from the list passed in (five placeholders from initView), but each
	 * page's grid is built fresh in instantiateItem. Five pages of 20 cover the 100 smileys.
	 */
	private class MyPageAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyPageAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, final int currentPage) {

			// 20 smileys per page plus a trailing delete button
			List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
			int i = 0;
			// Page p takes items p*20 through p*20+19, clipped at items.size(). For example, page
			// 4 takes items 80–99.
			for (i = currentPage * 20; i < currentPage * 20 + 20 && i < items.size(); i++) {
				contents.add(items.get(i));
			}
			Map<String, Object> item = new HashMap<String, Object>();
			// The delete icon is looked up by name in the package given by SeuUtil.SUDY_TAG and
			// added as the 21st cell.
			int resId = getResources().getIdentifier("del_btn_nor", "drawable", SeuUtil.SUDY_TAG);
			item.put("icon", BitmapFactory.decodeResource(getResources(), resId));
			item.put("textItem", "Delete");

			contents.add(item);

			View view = mInflater.inflate(R.layout.item_view_pager_app, null);
			GridView gview = (GridView) view.findViewById(R.id.article_create_emotion);

			SimpleAdapter adapter = new SimpleAdapter(getContext(), contents, R.layout.item_app_emotion, new String[] { "icon" },
					new int[] { R.id.item_app_emotion_image });
			// SimpleAdapter's default binding for an ImageView accepts a resource id or text, not
			// a Bitmap. This binder therefore sets the bitmap directly.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					if (view instanceof ImageView) {
						ImageView iv = (ImageView) view;
						iv.setImageBitmap((Bitmap) data);
					}
					return true;
				}
			});
			gview.setAdapter(adapter);
			gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position 20 is the delete cell, because every page holds exactly 20 smileys.
					// Otherwise the index selects the code in R.array.smiles; for example, page 2
					// position 3 gives 43.
					int index = currentPage * 20 + position;
					if (position != 20) {
						int index1 = dialogContent.getSelectionStart();

						String smiley = getResources().getStringArray(R.array.smiles)[index].toString();

						Editable editable = dialogContent.getText();

						// The code is inserted at the cursor, then the whole text is re-parsed
						// into spans. setText drops the selection, so it is set again: cursor 5
						// with a 3-character code ends at 8.
						editable.insert(index1, smiley);

						CharSequence smiledText = parser.replace(dialogContent.getText().toString(),isGroup);

						dialogContent.setText(smiledText);

						dialogContent.setSelection(index1 + smiley.length());
					}
					else {
						int index1 = dialogContent.getSelectionStart();

						String content = dialogContent.getText().toString();
						if (content == null || content.length() <= 0)
							return;

						String temp = content.substring(0, index1);
						if (temp == null || temp.length() <= 0)
							return;

						String temp1 = content.substring(index1, content.length());

						// Remove a whole smiley code if the text before the cursor ends with one
						int del = 1;
						String smiles[] = getResources().getStringArray(R.array.smiles);
						// When several codes match the end of the text, the last match in the
						// array sets del.
						for (String s : smiles) {
							if (temp.endsWith(s)) {
								del = s.length();
							}
						}
						// Example: with "hello" before the cursor and no matching code, del stays
						// 1; this leaves "hell", and the cursor moves back by one.
						temp = temp.substring(0, temp.length() - del);

						temp += temp1;

						CharSequence smiledText = parser.replace(temp,isGroup);
						dialogContent.setText(smiledText);

						dialogContent.setSelection(index1 - del);
					}

				}
			});

			((ViewPager) arg0).addView(gview, 0);

			// The GridView itself is added and returned, which is the same object isViewFromObject
			// compares against.
			return gview;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public void finishUpdate(ViewGroup arg0) {
			super.finishUpdate(arg0);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so pages are rebuilt on restore.
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

	}

	/**
	 * Rebuilds both the smiley list and the function list from scratch. Clearing them first keeps
	 * the second call, from setIsGroup, from duplicating entries.
	 */
	private void initData() {
		int resId;
		items.clear();
		for (int i = 0; i < 100; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			// Drawables named smiley_0 to smiley_99 are looked up by name in the SeuUtil.SUDY_TAG
			// package.
			resId = getResources().getIdentifier(("smiley_" + i), "drawable", SeuUtil.SUDY_TAG);
			item.put("icon", BitmapFactory.decodeResource(getResources(), resId));
			item.put("textItem", String.valueOf(i));

			items.add(item);
		}
		
		functionData.clear();
		MoreFunction more = new MoreFunction();
		more.setTitle("照片");
		more.setListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(DialogPersonActivity.isRecording)
				{	
					return;
				}
				
				if (fragment != null) {
					// Request 1000 is started from the fragment when one is set, otherwise from
					// the activity. One of the two must be set before this entry is tapped.
					fragment.startActivityForResult(new Intent(getContext(), SelectArticlePicWindow.class), 1000);
				}
				else {
					activity.startActivityForResult(new Intent(getContext(), SelectArticlePicWindow.class), 1000);
				}
			}
		});
		// The icon is stored as the decimal text of a resource id, and MoreGridAdapter.getView
		// parses it back with Integer.parseInt.
		more.setIconUrl("2130837774");
		functionData.add(more);
		
		more = new MoreFunction();
		more.setTitle("文件");
		more.setListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(fragment != null){
					// The file picker gets the activity, request value 1, and the fragment when
					// one is set.
					MsgFileSelectActivity.startActivity(activity,1, fragment);
				}else{
					MsgFileSelectActivity.startActivity(activity,1, null);
				}
			}
		});
		more.setIconUrl("2130837771");
		functionData.add(more);
		
		
		more = new MoreFunction();
		more.setTitle("链接");
		more.setListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(fragment != null){
					Intent intent = new Intent(activity,DialogLinkActivity.class);
					// The link screen is started for request 5020 from the fragment when set,
					// otherwise from the activity.
					fragment.startActivityForResult(intent, 5020);
				}
				else {
					
					Intent intent=new Intent(activity,DialogLinkActivity.class);
					activity.startActivityForResult(intent, 5020);
				}
			}
		});
		more.setIconUrl("2130837772");
		functionData.add(more);
		// The video entry is added only when the persisted system string "videoIsOpen" equals "1".
		// Its click handler does nothing here.
		String videoIsOpen=PreferenceUtil.getInstance(context).queryPersistSysString("videoIsOpen");
		if(videoIsOpen!=null&&videoIsOpen.equals("1")){
			more = new MoreFunction();
			more.setTitle("视频");
			more.setListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			more.setIconUrl("2130837772");
			functionData.add(more);
		}
		
		// During construction isGroup is still false, so the group-only entry appears only after
		// setIsGroup calls initData again.
		if (!isGroup) {
			return;
		}
		more = new MoreFunction();
		more.setTitle("公告");
		more.setListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		more.setIconUrl("2130837773");
		functionData.add(more);

	}

	private void initView() {
		viewPages = new ArrayList<View>();

		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Five placeholder views; they only fix the smiley pager's page count.
		for (int i = 0; i < 5; i++)
			viewPages.add(mInflater.inflate(R.layout.item_view_pager_app, null));
		mAdapter = new MyPageAdapter(viewPages);
		mPager = (ViewPager) findViewById(R.id.dialog_imageview_pager_apps);

		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);

		cpIndicator = (CirclePageIndicator) findViewById(R.id.dialog_imageview_indicator_apps);
		cpIndicator.setViewPager(mPager);

		moreViewPager = (ViewPager) findViewById(R.id.dialog_view_pager_more);
		// The adapter holds the functionData list itself, not a copy, so later initData calls
		// change what it reads.
		moreViewPager.setAdapter(new MorePageAdapter(getContext(), functionData));

		moreIndicator = (CirclePageIndicator) findViewById(R.id.dialog_indicator_more);
		moreIndicator.setViewPager(moreViewPager);
	}

	public void setSendListerner(SendListerner listerner) {
		this.sendListener = listerner;
	}

	public void setMoreListerner(MoreListerner listerner) {
		this.moreListener = listerner;
	}

	public void setVoiceListener(VoiceListener listener) {
		this.voiceListener = listener;
	}

	public EditText getEditText() {
		return this.dialogContent;
	}

	public void setActivity(SudyActivity activity) {
		this.activity = activity;
	}

	public void setFragment(SudyFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Switches the bar to group mode and rebuilds the lists so that the group-only entry is added.
	 */
	public void setIsGroup(String boxId) {
		this.isGroup = true;
		this.boxId = boxId;
		initData();
		requestLayout();
	}

	public void atOther(ArrayList<ClusterMember> members) {
		if (members == null)
			return;
		// The first member replaces the typed "@" character
		boolean firstOne = true;
		for (ClusterMember member : members) {
			int offset = dialogContent.getSelectionStart();
			String atString = "@" + member.getUserName();
			String idString = "<at uid=\"" + member.getUserId() + "\" uxid=\""+member.getUxId()+"\" name=\"" + member.getUserName() + "\"/>";
			if (firstOne) {
				// Example: with "hi @" and the cursor at 4, the first member replaces range 3–4,
				// so the typed "@" is not doubled.
				dialogContent.getText().replace(offset - 1, offset, atString + idString);
			}
			else {
				dialogContent.getText().insert(offset, atString + idString);
			}
			dialogContent.setText(parser.replace(dialogContent.getText().toString(),isGroup));
			// setText resets the selection, so the cursor is recomputed from the old offset. The
			// first member subtracts 1 for the replaced "@": 4 + 4 + tag length − 1 ends right
			// after the tag.
			if (firstOne)
				dialogContent.setSelection(offset + atString.length() + idString.length() - 1);
			else
				dialogContent.setSelection(offset + atString.length() + idString.length());

			firstOne = false;
		}
	}

	/**
	 * Receives the field's full untrimmed text. The field is cleared after the call.
	 */
	public interface SendListerner {
		void sendClick(String content);
	}

	public interface MoreListerner {
		void moreClick();
	}

	/**
	 * setDown is called on press and setMove on each move with the current needSend. setUp is
	 * called once per press with the final decision; v and event are null when the one-minute
	 * timeout ends the recording.
	 */
	public interface VoiceListener {
		void setDown(View v, MotionEvent event);
		void setUp(View v, MotionEvent event, boolean needSend);
		void setMove(View v, MotionEvent event, boolean needSend);
	}

	/**
	 * A trimmed length over 500 shows a toast and keeps the text. Otherwise the text is handed out
	 * and the field is cleared, which makes the text watcher restore the voice or send button.
	 */
	OnClickListener _sendListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (dialogContent.getText().toString().trim().length() > 500) {
				ToastUtil.show("输入的长度超过最大长度");
				return;
			}
			sendListener.sendClick(dialogContent.getText().toString());
			dialogContent.setText("");
		}
	};

	/**
	 * Toggles between text input and the hold-to-talk button, closing the smiley and more panels
	 * on the way.
	 */
	OnClickListener _voiceListener = new OnClickListener() {

		
		@Override
		public void onClick(View v) {
			if(DialogPersonActivity.isRecording)
			{	
				return;
			}
			
			if (isVoice) {
				dialogVoice.setVisibility(View.GONE);
				dialogContent.setVisibility(View.VISIBLE);
				voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
				dialogContent.requestFocus();
				SoftInputUtil.openSoftInput(dialogContent);
			}
			else
			{
				if(isEmotion)
				{
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
				}
				
				SoftInputUtil.hideSoftInput(imEmotion);
				dialogVoice.setVisibility(View.VISIBLE);
				dialogContent.setVisibility(View.GONE);
				voiceSend.setImageResource(R.drawable.text_icon_dialog_msg);
			}
			
			moreViewPager.setVisibility(View.GONE);
			moreIndicator.setVisibility(View.GONE);
			moreView.setImageResource(R.drawable.more_icon_dialog_msg);

			isEmotion = false;
			isMore = false;
			isVoice = !isVoice;
		}
	};

	/**
	 * One entry in the function grid: title, icon resource id as text, and click handler.
	 */
	class MoreFunction {
		private String title;
		private String iconUrl;
		private OnClickListener listener;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public void setIconUrl(String imageUrl) {
			this.iconUrl = imageUrl;
		}

		public OnClickListener getListener() {
			return listener;
		}

		public void setListener(OnClickListener listener) {
			this.listener = listener;
		}

	}

	class MorePageAdapter extends PagerAdapter {
		private List<MoreFunction> functions;
		private LayoutInflater inflater;
		private Context ctx;

		public MorePageAdapter(Context ctx, List<MoreFunction> functions) {
			this.ctx = ctx;
			this.functions = functions;
			this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Ceiling of size / 8. Example: 3 entries give (2)/8+1 = 1 page and 9 entries give 2
			// pages; an empty list gives (-1)/8+1 = 1, because integer division truncates toward
			// zero.
			return (functions.size() - 1) / 8 + 1;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (View) arg1;
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			// 8 functions per page
			List<MoreFunction> data = new ArrayList<MoreFunction>();
			int s, e;
			s = arg1 * 8;
			e = (arg1 + 1) * 8;
			// Example: with 9 entries, page 1 has s=8 and e=16 clipped to 9, so it holds one
			// entry.
			e = e > functions.size() ? functions.size() : e;

			for (; s < e; s++) {
				data.add(functions.get(s));
			}

			View moreFuncLayout = inflater.inflate(R.layout.item_view_pager_more_func, null);
			GridView gridView = (GridView) moreFuncLayout.findViewById(R.id.item_more_func_gridview);
			MoreGridAdapter adapter = new MoreGridAdapter(ctx, data);
			gridView.setAdapter(adapter);

			((ViewPager) arg0).addView(moreFuncLayout);

			return moreFuncLayout;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is
			// called.
			return PagerAdapter.POSITION_NONE;
		}

	}

	/**
	 * Declared below the constructor, but field initializers run before the constructor body, so
	 * initData already sees this list.
	 */
	private List<MoreFunction> functionData = new ArrayList<DialogContentView.MoreFunction>();

	class MoreGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<MoreFunction> functions;

		public MoreGridAdapter(Context ctx, List<MoreFunction> functions) {
			this.functions = functions;
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return functions.size();
		}

		@Override
		public Object getItem(int position) {
			return functions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MoreFunction function = functions.get(position);
			MoreHolder holder = null;
			// A new row gets a fresh holder; a recycled row reuses the holder from its tag, which
			// is set on every bind below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_more_func, null, false);
				holder = new MoreHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon_more);
				holder.titleView = (TextView) convertView.findViewById(R.id.item_title_more);
			}
			else
				holder = (MoreHolder) convertView.getTag();

			holder.titleView.setText(function.getTitle());
			// The listener and icon are reassigned on every bind because a recycled row may have
			// shown another function.
			convertView.setOnClickListener(function.getListener());
			
			holder.iconView.setImageResource(Integer.parseInt(function.getIconUrl()));
			
			convertView.setTag(holder);

			return convertView;
		}

		class MoreHolder {
			ImageView iconView;
			TextView titleView;
		}
	}

	/**
	 * Raw field text, including any <at .../> tags.
	 */
	public String getContent() {
		return dialogContent.getText().toString();
	}

	public void setContent(String content) {
		// Null or empty content leaves the field unchanged. Otherwise the cursor goes to the end.
		if (!TextUtils.isEmpty(content)) {
			dialogContent.setText(content);
			dialogContent.setSelection(content.length());
		}
	}

}
