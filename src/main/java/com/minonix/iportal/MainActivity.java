package com.minonix.iportal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.app.AppShtvuFragment;
import com.minonix.iportal.app.LightAppFragment;
import com.minonix.iportal.app.SudaAppFragment;
import com.minonix.iportal.db.index.BottomBar;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ChooseNavigatorEvent;
import com.minonix.iportal.event.RefreshMainActivityEvent;
import com.minonix.iportal.event.WidgetGetNewsEvent;
import com.minonix.iportal.index.HtmlFragment;
import com.minonix.iportal.index.IndexDefaultFragment;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.my.MineFragment;
import com.minonix.iportal.news.NewsFragment;
import com.minonix.iportal.remind.RemindFragment;
import com.minonix.iportal.service.xmpp.MessageProcessUtil;
import com.minonix.iportal.util.BottomBarUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.Urls;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面: the tabs of the bottom bar, as t_m_bottom_bar lists them (BottomBarUtil), each with its
 * fragment; fragments are shown and hidden, not replaced.
 */
public class MainActivity extends SudyActivity {

	public static boolean isLogin;
	public static boolean isKick;
	/** 2: started again after a log-out or going offline, so the tabs are built anew. */
	public static int showType;
	public static int From_Type;
	public static boolean hasDestoryMainActvity;

	/** The bottom-bar types: the "type" of each bottomMenu config entry. */
	public static final String TYPE_INDEX = "index";
	public static final String TYPE_NEWS = "news";
	public static final String TYPE_APP = "app";
	public static final String TYPE_LIGHT_APP = "lightApp";
	public static final String TYPE_HTML = "html";
	public static final String TYPE_REMIND = "remind";
	public static final String TYPE_MSG = "msg";
	public static final String TYPE_MINE = "mine";

	private final List<BottomBar> bars = new ArrayList<BottomBar>();
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final List<View> tabs = new ArrayList<View>();
	private LinearLayout bottomLayout;
	private TextView unreadView;
	private int containerId;
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout container = new FrameLayout(this);
		containerId = View.generateViewId();
		container.setId(containerId);
		root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		bottomLayout = new LinearLayout(this);
		bottomLayout.setBackgroundColor(Color.WHITE);
		root.addView(bottomLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
		initTabs();
		BusProvider.getInstance().register(this);
		handleIntent(getIntent());
	}

	private void initTabs() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (Fragment f : fragments) {
			if (f != null) {
				ft.remove(f);
			}
		}
		ft.commitNowAllowingStateLoss();
		bars.clear();
		fragments.clear();
		tabs.clear();
		bottomLayout.removeAllViews();
		unreadView = null;
		current = -1;
		bars.addAll(BottomBarUtil.listBottomBar());
		if (bars.isEmpty()) {
			// No bottom bar from the server: home, messages and mine.
			String[][] defaults = {{TYPE_INDEX, "首页"}, {TYPE_MSG, "消息"}, {TYPE_MINE, "我的"}};
			for (int i = 0; i < defaults.length; i++) {
				BottomBar bar = new BottomBar();
				bar.setType(defaults[i][0]);
				bar.setName(defaults[i][1]);
				bar.setSort(i);
				bars.add(bar);
			}
		}
		for (int i = 0; i < bars.size(); i++) {
			fragments.add(null);
			tabs.add(createTab(i, bars.get(i)));
		}
		refreshUnread();
	}

	private View createTab(final int index, BottomBar bar) {
		LinearLayout tab = new LinearLayout(this);
		tab.setOrientation(LinearLayout.VERTICAL);
		tab.setGravity(Gravity.CENTER);
		ImageView icon = new ImageView(this);
		int size = (int) (24 * getResources().getDisplayMetrics().density);
		tab.addView(icon, new LinearLayout.LayoutParams(size, size));
		TextView name = new TextView(this);
		name.setText(bar.getName());
		name.setGravity(Gravity.CENTER);
		tab.addView(name);
		if (TYPE_MSG.equals(bar.getType())) {
			unreadView = new TextView(this);
			unreadView.setTextColor(Color.WHITE);
			unreadView.setBackgroundColor(Color.RED);
			tab.addView(unreadView);
		}
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(index);
			}
		});
		bottomLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return tab;
	}

	private Fragment createFragment(BottomBar bar) {
		String type = bar.getType();
		Bundle args = new Bundle();
		Fragment fragment;
		if (TYPE_NEWS.equals(type)) {
			fragment = NewsFragment.newInstance();
		} else if (TYPE_APP.equals(type)) {
			fragment = Urls.TargetType == 320 ? SudaAppFragment.newInstance() : AppShtvuFragment.newInstance();
		} else if (TYPE_LIGHT_APP.equals(type)) {
			fragment = LightAppFragment.newInstance();
			args.putString("packageName", bar.getLink());
			args.putString("title", bar.getName());
		} else if (TYPE_HTML.equals(type)) {
			fragment = HtmlFragment.newInstance();
			args.putString("url", bar.getLink());
			args.putString("title", bar.getName());
		} else if (TYPE_REMIND.equals(type)) {
			fragment = RemindFragment.newInstance();
			args = null;
		} else if (TYPE_MSG.equals(type)) {
			fragment = MsgMainFragment.newInstance();
		} else if (TYPE_MINE.equals(type)) {
			fragment = MineFragment.newInstance();
		} else {
			fragment = IndexDefaultFragment.newInstance();
		}
		if (args != null) {
			fragment.setArguments(args);
		}
		return fragment;
	}

	public void selectTab(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (current >= 0 && fragments.get(current) != null) {
			ft.hide(fragments.get(current));
		}
		Fragment fragment = fragments.get(index);
		if (fragment == null) {
			fragment = createFragment(bars.get(index));
			fragments.set(index, fragment);
		}
		if (fragment.isAdded()) {
			ft.show(fragment);
		} else {
			ft.add(containerId, fragment);
		}
		ft.commitNowAllowingStateLoss();
		current = index;
		for (int i = 0; i < tabs.size(); i++) {
			BottomBar bar = bars.get(i);
			LinearLayout tab = (LinearLayout) tabs.get(i);
			String icon = i == index && bar.getSelectIcon() != null ? bar.getSelectIcon() : bar.getUnSelectIcon();
			if (icon != null) {
				ImageLoader.getInstance().displayImage(icon, (ImageView) tab.getChildAt(0));
			}
			((TextView) tab.getChildAt(1)).setTextColor(i == index ? getResources().getColor(R.color.primaryColor) : Color.GRAY);
		}
	}

	private int indexOfType(String type) {
		for (int i = 0; i < bars.size(); i++) {
			if (type.equals(bars.get(i).getType())) {
				return i;
			}
		}
		return -1;
	}

	private void handleIntent(Intent intent) {
		if (showType == 2) {
			showType = 0;
			initTabs();
		}
		// From a notification: the extra, or what MessageProcessUtil kept from a push click.
		boolean fromPush = "1".equals(intent.getStringExtra("showType")) || "1".equals(MessageProcessUtil.getPushMessageShowType());
		int tab = fromPush ? indexOfType(TYPE_MSG) : -1;
		intent.removeExtra("showType");
		MessageProcessUtil.setPushMessageShowType("0");
		selectTab(tab >= 0 ? tab : Math.max(current, 0));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void refreshUnread() {
		if (unreadView != null) {
			long count = isLogin ? ChatOperationUtil.localQueryConvCount(this) : 0;
			unreadView.setText(String.valueOf(count));
			unreadView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Subscribe
	public void onRefresh(RefreshMainActivityEvent event) {
		refreshUnread();
	}

	/** The page asked for a process list: the reminders tab, on the given tab of its own. */
	@Subscribe
	public void onChooseNavigator(ChooseNavigatorEvent event) {
		int index = indexOfType(TYPE_REMIND);
		if (index < 0) {
			return;
		}
		Bundle args = new Bundle();
		args.putString("num", event.getNum());
		if (fragments.get(index) != null) {
			getSupportFragmentManager().beginTransaction().remove(fragments.get(index)).commitNowAllowingStateLoss();
			if (current == index) {
				current = -1;
			}
		}
		Fragment fragment = RemindFragment.newInstance();
		fragment.setArguments(args);
		fragments.set(index, fragment);
		selectTab(index);
	}

	/** A widget asked for a news column: the news tab opens on it. */
	@Subscribe
	public void onWidgetGetNews(WidgetGetNewsEvent event) {
		int index = indexOfType(TYPE_NEWS);
		if (index < 0) {
			return;
		}
		NavigationRss rss = new NavigationRss();
		rss.setSiteId(Long.parseLong(event.siteId));
		rss.setColumnId(Long.parseLong(event.columnId));
		rss.setName(event.columnName);
		boolean wasHidden = fragments.get(index) != null && current != index;
		getIntent().putExtra("tempRss", rss);
		selectTab(index);
		// NewsFragment reads tempRss when it is shown again; a hidden one just was.
		if (!wasHidden) {
			getSupportFragmentManager().beginTransaction().hide(fragments.get(index)).commitNowAllowingStateLoss();
			getSupportFragmentManager().beginTransaction().show(fragments.get(index)).commitNowAllowingStateLoss();
		}
	}

	/** A tab's screens started through this activity (the app centre's add tile, 5025) answer to the tabs. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode & 0xffff0000) == 0) {
			for (Fragment fragment : fragments) {
				if (fragment != null && fragment.isAdded()) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
		// Logged in from a tab (ContactsFragment, or MineFragment through the support library's
		// fragment code above the request's own 16 bits, 3002): the tabs are built anew, on the tab shown.
		if ((requestCode & 0xffff) == 3002 && resultCode == RESULT_OK) {
			int shown = current;
			initTabs();
			selectTab(Math.max(shown, 0));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshUnread();
	}

	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	@Override
	protected void onDestroy() {
		BusProvider.getInstance().unregister(this);
		hasDestoryMainActvity = true;
		super.onDestroy();
	}
}
