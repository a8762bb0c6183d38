/*
 * Hosts two switchable child screens, a message list and a contacts list, under a segmented tab
 * bar in a toolbar that also has a left scan button and a right action button. Both child
 * fragments are created once per view creation. The static loadType picks which one is shown first
 * and is then reset to 1. After that, tab taps and ReloadConvFragmentEvent move between them by
 * hiding one and adding or showing the other, with currentFragment tracking the visible one. The
 * fragment listens on the event bus only between onResume and onPause.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.db.msg.Launch;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ReloadConvFragmentEvent;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSegmentTabLayout;
import com.minonix.zxing.client.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class MsgMainFragment extends SudyFragment {

	private SudyActivity mCtx;
	private View view;
	private LinearLayout lay1;
	private SkinSegmentTabLayout navigationBar;
	private Toolbar toolbar;
	private ImageView leftIv, rightIv;
	private PopupWindow showPopwindow;
	private ImageView leftImageView, rightImageView;
	private TextView centerTextView1, centerTextView2;
	private RadioButton msg_radio, connact_radio;

	private SudyFragment currentFragment;
	private MessageFragment msgFragment;
	private SudyFragment contactFragment;

	/** 初始显示的页面：1为消息，2为联系人 */
	public static int loadType = 1;

	/**
	 * Selection flags that are only flipped in onCreateView when loadType is 2; tab switches
	 * afterwards do not update them.
	 */
	private boolean leftChose = true;
	private boolean rightChose = false;

	public static MsgMainFragment newInstance() {
		return new MsgMainFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SudyActivity) activity;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so the container's layout params are not
		// applied to its root.
		view = inflater.inflate(R.layout.fragment_msg_temp, null);
		initActionBar();
		// 默认加载最近聊天列表
		loadFragments();
		// For example, with loadType 2 the contacts fragment is placed first and tab 1 is
		// selected. leftChose becomes false and rightChose true, and the right icon is shown when
		// Urls.NanWaiTeacher is 1.
		if (loadType == 1) {
			loadCurrentFragment(msgFragment);
		} else if (loadType == 2) {
			loadCurrentFragment(contactFragment);
			navigationBar.setCurrentTab(1);
			if (!rightChose) {
				leftChose = !leftChose;
				rightChose = !rightChose;
				if (Urls.NanWaiTeacher == 1) {
					rightIv.setVisibility(View.VISIBLE);
				}
			}
		}
		// Resetting the static here makes every later creation open on messages unless a caller
		// sets loadType to 2 again beforehand.
		loadType = 1;
		// This must run after initActionBar, because the listeners are attached to leftIv and
		// rightIv, which initActionBar looks up.
		initEvents();
		return view;
	}

	private void initActionBar() {
		toolbar = (Toolbar) view.findViewById(R.id.toolbar_img);
		leftIv = (ImageView) view.findViewById(R.id.scan_add_friend);
		rightIv = (ImageView) view.findViewById(R.id.add_friend);
		// The primary-color background is applied only when the stored isImgaeToolbar preference
		// is false; otherwise the layout's own background stays.
		if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
			toolbar.setBackgroundResource(R.color.primaryColor);
		}

		String[] mTitles;
		if (Urls.NanWaiTeacher == 1) {
			String[] str = {"消息", "通讯录"};
			mTitles = str;
		} else {
			String[] str = {"消息", "联系人"};
			mTitles = str;
		}

		navigationBar = (SkinSegmentTabLayout) view.findViewById(R.id.tl_1);
		
		navigationBar.setTabData(mTitles);
		// Position 0 maps to messages and 1 to contacts; reselecting the current tab does nothing.
		navigationBar.setOnTabSelectListener(new OnTabSelectListener() {

			@Override
			public void onTabSelect(int position) {
				if (position == 0) {
					chooseMsg();
				} else if (position == 1) {
					chooseConnact();
				}
			}

			@Override
			public void onTabReselect(int position) {

			}

		});
		// When Urls.NanWaiTeacher is 1, the right button opens contact search instead of friend
		// adding, so its icon becomes the search image.
		if (Urls.NanWaiTeacher == 1) {
			rightIv.setImageResource(R.drawable.search);
		}
	}
	
	private void chooseMsg() {
		switchFragment(currentFragment, msgFragment);
	}
	
	private void chooseConnact() {
		switchFragment(currentFragment, contactFragment);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here, paired with registering in onResume, means bus events posted while
		// the fragment is paused are not delivered to it.
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Both branches set a background, so the toolbar follows a preference change made while
		// this fragment was hidden.
		if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
			toolbar.setBackgroundResource(R.color.primaryColor);
		} else {
			toolbar.setBackgroundResource(R.color.toum_color);
		}
	}

	@Subscribe
	public void onReciveEvent(ReloadConvFragmentEvent event) {
		// chooseMsg does nothing when messages are already current, because switchFragment skips a
		// target equal to currentFragment.
		navigationBar.setCurrentTab(0);
		chooseMsg();
	}

	private void loadFragments() {
		loadMsgFragment();
		loadContactFragment();
	}

	private void loadMsgFragment() {
		msgFragment = MessageFragment.newInstance();
	}

	private void loadContactFragment() {
		if (Urls.NanWaiTeacher == 1) {
			contactFragment = ContactsFragmentTeacher.newInstance();
		} else {
			contactFragment = ContactsFragment.newInstance();
		}
	}

	/**
	 * Used only for the first child. It replaces the container content and commits with state loss
	 * allowed, then records the fragment as current. When Urls.TargetType is 330, the right button
	 * is hidden for messages and shown for the teacher contacts fragment.
	 */
	private void loadCurrentFragment(SudyFragment f) {
		if (f instanceof MessageFragment && Urls.TargetType == 330) {
			rightIv.setVisibility(View.GONE);
		}
		if (f instanceof ContactsFragmentTeacher && Urls.TargetType == 330) {
			rightIv.setVisibility(View.VISIBLE);
		}
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.layout_for_replace, f);
		transaction.commitAllowingStateLoss();
		currentFragment = f;
	}

	/**
	 * Does nothing if the target is already current. Otherwise it hides from and either adds to,
	 * the first time, or shows it, so both child fragments stay alive and keep their state.
	 * currentFragment is updated before the transaction is committed with a plain commit.
	 */
	public void switchFragment(SudyFragment from, SudyFragment to) {
		if (currentFragment != to) {
			currentFragment = to;
			if (currentFragment instanceof MessageFragment && Urls.TargetType == 330) {
				rightIv.setVisibility(View.GONE);
			}
			if (currentFragment instanceof ContactsFragmentTeacher && Urls.TargetType == 330) {
				rightIv.setVisibility(View.VISIBLE);
			}
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			if (!to.isAdded()) {
				// 隐藏当前的fragment，add下一个到Activity中
				transaction.hide(from).add(R.id.layout_for_replace, to).commit();
			} else {
				// 隐藏当前的fragment，显示下一个
				transaction.hide(from).show(to).commit();
			}
		}
	}

	public SudyFragment getCurrentFragment() {
		return currentFragment;
	}

	private void initEvents() {
		leftIv.setOnClickListener(backListener);
		rightIv.setOnClickListener(rightListener);
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The scanner is started without a request code, so no result comes back to this
			// fragment.
			Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
			mCtx.startActivity(intent);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 是否打开了弹出菜单 */
	private boolean isOpen = false;

	/**
	 * Search starts with deptId 0 and request code 3032, friend adding with 5012; onActivityResult
	 * here only passes results to the superclass.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (Urls.NanWaiTeacher == 1) {
				Intent i = new Intent(mCtx, SearchContactActivity.class);
				i.putExtra("deptId", 0l);
				startActivityForResult(i, 3032);
			} else {
				Intent intent = new Intent(mCtx, MsgFriendsAddActivity.class);
				startActivityForResult(intent, 5012);
			}
		}
	};

	private List<Launch> data = new ArrayList<Launch>();

	private MsgLaunchAdapter adapter;

	/**
	 * Rebuilds the shared data list with seven fixed entries, each a label plus an icon resource.
	 * adapter must already be assigned, since its notifyDataSetChanged call is what refreshes the
	 * view.
	 */
	private void initDataPopWindow() {
		data.clear();
		Launch launch;
		launch = new Launch();
		launch.setName("添加好友");
		launch.setLogo(R.drawable.icon_add_friend);
		data.add(launch);

		launch = new Launch();
		launch.setName("发起聊天");
		launch.setLogo(R.drawable.icon_add_conv);
		data.add(launch);

		launch = new Launch();
		launch.setName("发起文件");
		launch.setLogo(R.drawable.icon_add_file);
		data.add(launch);

		launch = new Launch();
		launch.setName("发起公告");
		launch.setLogo(R.drawable.icon_add_notice);
		data.add(launch);

		launch = new Launch();
		launch.setName("发起投票");
		launch.setLogo(R.drawable.icon_add_vote);
		data.add(launch);

		launch = new Launch();
		launch.setName("发起活动");
		launch.setLogo(R.drawable.icon_add_activity);
		data.add(launch);

		launch = new Launch();
		launch.setName("发起问卷");
		launch.setLogo(R.drawable.icon_add_question);
		data.add(launch);
		adapter.notifyDataSetChanged();

	}

	// 关闭popwindow
	private View.OnClickListener dismissPopListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			closePopWindow();
		}
	};

	/**
	 * showPopwindow and rightImageView must be set before this runs. The icon rotates left 45
	 * degrees when isOpen is false and right when it is true, and then isOpen flips, so successive
	 * calls alternate the direction.
	 */
	private void closePopWindow() {
		showPopwindow.dismiss();
		if (!isOpen) {
			AnimationUtil.rotateLeft45(rightImageView);
		} else {
			AnimationUtil.rotateRight45(rightImageView);
		}
		isOpen = !isOpen;
	}

	/**
	 * Presents a list of Launch entries as an icon and a title per row; getItemId returns the row
	 * position.
	 */
	private class MsgLaunchAdapter extends BaseAdapter {
		private List<Launch> data;
		private Context ctx;
		private LayoutInflater inflater;

		public MsgLaunchAdapter(Context context, List<Launch> data) {
			this.ctx = context;
			this.data = data;
			this.inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Launch launch = (Launch) getItem(position);
			// A row view is inflated only when none is recycled; its child views are cached in a
			// ViewHolder stored as the view's tag, so reused rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_launch, null);
				holder = new ViewHolder();
				holder.headImg = (ImageView) convertView.findViewById(R.id.item_icon_launch);
				holder.name = (TextView) convertView.findViewById(R.id.item_title_launch);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(launch.getName());
			holder.headImg.setImageResource(launch.getLogo());
			return convertView;
		}

		private class ViewHolder {
			ImageView headImg;
			TextView name;
		}
	}

	/**
	 * doInBackground returns null; the work happens on the UI thread in onPostExecute, which sets
	 * a blurred image of mCtx as lay1's background when lay1 exists.
	 */
	class SaveScreenShotTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			if (lay1 != null) {
				lay1.setBackgroundDrawable(SeuUtil.blur(mCtx));
			}
		}
	}

}
