/*
 * Shows a home screen as a RecyclerView whose rows come from a list of Component records. Each
 * component's id, or else its type, picks a view type, and onCreateViewHolder inflates the
 * matching holder: image banner, paged app grid, native-app grid, network status card, collected
 * apps, recommended apps, or web page. onBindViewHolder fills each holder from static lists that
 * all instances share, then always calls constructUrlParams, which may fetch a validation code
 * and, for web-page rows, loads the component URL with signed parameters. Opening, deleting and
 * reordering apps change the component list and the shared app lists, then call
 * notifyDataSetChanged so every row is bound again.
 */
package com.minonix.iportal.index;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.adapter.IndexAppAdapter;
import com.minonix.iportal.adapter.IndexAppPagerAdapter;
import com.minonix.iportal.adapter.IndexImageIndicatorApapter;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.app.ShtvuAddAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.DummyApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.AppUpdateEvent;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.CollectAppEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.net.WifiService;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppInstallListener;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.IntentPath;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReorderUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.UserUtil;
import com.minonix.iportal.view.DragSortGridView;
import com.minonix.iportal.view.IndexViewPager;
import com.minonix.iportal.view.ItemIndexUpdateLayout;
import com.minonix.iportal.view.SeuWebView;
import com.minonix.iportal.view.SpringIndicator;
import com.viewpagerindicator.RoundCirclePageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexDefaultHeaderRecyAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	// 枚举类型
	private final static int Type_News = 1;
	/**
	 * View-type codes. getItemViewType returns them as number literals rather than through these
	 * constants, so changing a value here means changing the matching literal there too.
	 */
	private final static int Type_App = 2;
	private final static int Type_Pending = 3;
	private final static int Type_Recomend_App = 8;
	// 待更新等
	private final static int Type_URL = 4;
	/**
	 * Type_URL and Type_LocalHtml components both use UrlViewHolder, so the two kinds bind the
	 * same way.
	 */
	private final static int Type_Collect_App = 7;
	private final static int Type_Index = 9;
	/**
	 * Type_Index is returned for comId -1 and picks IndexViewHolder, the native-app grid filled
	 * from dummyapps.
	 */
	private final static int Type_LocalHtml = 6;

	/**
	 * Banner articles read by setNewsData. The list is static, so every adapter instance shows the
	 * same articles.
	 */
	public static List<HomePageArticle> indexArticles = new ArrayList<HomePageArticle>();

	/**
	 * Apps for the banner row's grid, which is built only when Urls.TargetType is 311.
	 */
	public static List<MicroApp> defaultData = new ArrayList<MicroApp>();
	/**
	 * Department names for the banner row's user line. They are fetched from UserUtil the first
	 * time a logged-in user is bound while this is null or empty. This class never clears it.
	 */
	public static String orgName = "";
	// 全部数据
	public static List<MicroApp> apps = new ArrayList<MicroApp>();
	// 收藏数据
	public static List<CacheApp> collectData = new ArrayList<CacheApp>();
	// 推荐数据
	public static List<CacheApp> recomendData = new ArrayList<CacheApp>();
	// 应用图标
	public static List<DummyApp> dummyapps = new ArrayList<DummyApp>();
	// 显示更多是否收起
	private static boolean isClose = true;
	// 是否有用户信息
	private static boolean isHasUser = false;
	/**
	 * Read again from SeuMobileUtil on each bind of the app, collect and native rows.
	 * showMoreLayoutClick trims appsShow down to this count.
	 */
	private int indexAppTotal;
	/**
	 * The caller's list, kept by reference. Removals here (failed opens, deletes, failed
	 * validation codes, removeItem) change the caller's list as well.
	 */
	private List<Component> components;
	private LayoutInflater inflater;
	// 上下文
	private SudyActivity mCtx;
	/**
	 * Holds only the adapter of the last collect page built by setCollectData, because each loop
	 * pass overwrites it.
	 */
	IndexAppPagerAdapter<CacheApp> adapter;
	// 默认应用适配器
	private IndexAppAdapter<MicroApp> defaultAdapter;
	// 首页图片适配器
	private IndexImageIndicatorApapter imageAdapter;
	/**
	 * Adapter of the native-app grid. A new one is made on every bind of an IndexViewHolder.
	 */
	private IndexFirstAdapter dumappAdapter;

	// 首页ViewPagerAdapter
	private IndexAppPagerAdapter<MicroApp> appAdapter;
	/**
	 * Static and not assigned anywhere in this class. collectSortListener calls reorder on it.
	 */
	public static IndexAppAdapter<CacheApp> collectAdapter;
	/**
	 * Set by openRecomendApp and openCollectApp just before getDataFromNet, which copies it into
	 * requestedId when the request starts.
	 */
	long appId = 0;
	/**
	 * CacheApp filled from the latest app-detail response and passed to AppCollectUtil.open.
	 */
	private CacheApp testapp;
	private Dao<CacheApp, Long> cappDao = null;
	/**
	 * Per-instance log tag made from the object's default toString.
	 */
	public String TAG = this.toString();
	// 推荐应用适配器
	private IndexRecommAppAdapter<CacheApp> recomendAdapter;
	/**
	 * Working copy of apps that the app pager pages show. setAppData rebuilds it from apps on
	 * every bind, and showMoreLayoutClick grows or trims it.
	 */
	private List<MicroApp> appsShow = new ArrayList<MicroApp>();
	/**
	 * Height in px of one recommended-app grid row: 107dp, or 83dp when Urls.TargetType is 231.
	 */
	private int x;

	// 判断是否是自动登录的
	private boolean autoLogin = false;
	/**
	 * One grid view per collect page. It is cleared and refilled on each setCollectData and then
	 * wrapped in an AppViewPagerAdapter.
	 */
	private List<View> pagerList = new ArrayList<View>();
	private SudyFragment fragment;
	/**
	 * With eight per page, 10 collected apps give ceil(10 / 8) = 2 pages.
	 */
	private int collectPageSize = 8;// 收藏应用每页最大数量
	private int collectTotalPage;// 收藏应用一共多少页
	/**
	 * Adapter position of the collect row, written each time that row is bound.
	 */
	public int collectPostion;
	/**
	 * After a drag in a collect page, the shared collect adapter reorders its items first, then
	 * ReorderUtil takes the resulting collectData order.
	 */
	private DragSortGridView.OnReorderingListener collectSortListener = new DragSortGridView.OnReorderingListener() {
		@Override
		public void onReordering(int firstVisibleItem, int visibleItemCount) {
			collectAdapter.reorder(firstVisibleItem, visibleItemCount);
			ReorderUtil reorderUtil = ReorderUtil.getInstance();
			reorderUtil.reorder(collectData);
			return;
		}
	};

	/**
	 * The height math in setAppData assumes four apps per grid row, so eight per page is at most
	 * two rows.
	 */
	private int mPageSize = 8;// 首页每页显示的应用个数
	private int totalPage;// 根据适配器数量与mPageSize确定的总页数
	private List<View> viewPagerList = new ArrayList<View>();

	/**
	 * Click on an app grid cell. The position indexes straight into apps through openMicroApp.
	 */
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		@TargetApi(11)
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long rowid) {
			openMicroApp(position);
		}
	};

	/**
	 * A long press on any app except the one marked isLast asks to delete it. For the last entry
	 * it returns false, so the press is not consumed.
	 */
	private AdapterView.OnItemLongClickListener longlistener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long rowid) {
			MicroApp app = apps.get(position);
			if (app.isLast()) {
				return false;
			}
			delAppClickListener(app);
			return true;
		}
	};

	/**
	 * After the pager adapter moves an item, the contents of appsShow are copied into apps so both
	 * lists share one order. Any apps trimmed from appsShow are then missing from apps too.
	 * ReorderUtil takes the new appsShow order last.
	 */
	private DragSortGridView.OnReorderingListener dragSortListener = new DragSortGridView.OnReorderingListener() {
		@Override
		public void onReordering(int from, int to) {
			appAdapter.reorder(from, to);
			if (apps != null) {
				apps.clear();
				apps.addAll(appsShow);
			}
			ReorderUtil.getInstance().reorder(appsShow);
		}
	};

	/**
	 * Stores the component list without copying it and makes the inflater used by
	 * onCreateViewHolder.
	 */
	public IndexDefaultHeaderRecyAdapter(SudyActivity ctx,
			List<Component> components) {
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.components = components;
	}

	/**
	 * Created lazily by getHelper, so the database is first reached only when a bind or fetch
	 * needs it.
	 */
	private DBHelper dbHelper;

	/**
	 * Gets the DBHelper from DBHelper.getInstance on first use and returns that same object
	 * afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	// 需要根据不同的类型显示不同的布局，此方法为根据不同的类型加载不同的布局样式
	@Override
	public int getItemViewType(int position) {
		// The component id is checked before its type, so a URL-type component with id 3 still
		// gets an app row. Ids 1, -1, 3, 4, 5 and 6 map to 1, 9, 2, 3, 7 and 8. For example, comId
		// 5 → 7 → CollectViewHolder. When nothing matches, the position itself is returned: a
		// component at position 2 gets view type 2 and so an AppViewHolder, while position 5 gets
		// a type that onCreateViewHolder does not handle.
		Component type = components.get(position);
		if (type.getComId() == 1L) {
			return 1;
		} else if (type.getComId() == -1L) {
			return 9;
		} else if (type.getComId() == 3L) {
			return 2;
		} else if (type.getComId() == 4L) {
			return 3;
		} else if (type.getComId() == 5L) {
			return 7;
		} else if (type.getComId() == 6L) {
			return 8;
		} else if (type.getType() == Component.Component_UrlType) {
			return 4;
		} else if (type.getType() == Component.Component_LocalHtmlType) {
			return 6;
		} else {
			return position;
		}

	}

	@Override
	public int getItemCount() {
		// One row per component. No header or footer rows are added.
		return components.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {

		// Each known view type inflates its own layout. Any other type falls through to the final
		// branch and returns null.
		if (viewType == Type_News) {
			return new NewsViewHolder(inflater.inflate(
					R.layout.index_imageindicator, parent, false));
		} else if (viewType == Type_Index) {
			return new IndexViewHolder(inflater.inflate(
					R.layout.index_index_first, parent, false));
		} else if (viewType == Type_App) {
			return new AppViewHolder(inflater.inflate(R.layout.index_app,
					parent, false));
		} else if (viewType == Type_Pending) {
			return new PendViewHolder(inflater.inflate(R.layout.index_remark,
					parent, false));
		} else if (viewType == Type_Collect_App) {
			return new CollectViewHolder(inflater.inflate(
					R.layout.index_header_app_collect, parent, false));
		} else if (viewType == Type_Recomend_App) {
			return new RecommdViewHolder(inflater.inflate(
					R.layout.index_recommend_hot_app, parent, false));
		} else if (viewType == Type_URL || viewType == Type_LocalHtml) {
			return new UrlViewHolder(inflater.inflate(
					R.layout.index_url_componment, parent, false));
		} else {
			return null;
		}

	}

	/**
	 * Reports whether URL parameters were built. On failure params is null.
	 */
	private interface OnGetParamMapSuccess {

		void onSucess(boolean isSuccess, ParameterMap params);
	}

	/**
	 * Public because an implementation is passed to SeuMobileUtil.getAppValidCode. It only reports
	 * whether a validation code was obtained.
	 */
	public interface OnGetAppValidateCodeSuccess {

		void onSucess(boolean isSuccess);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,
			final int position) {

		// Read by position at bind time. The async callbacks below keep this component object, not
		// its index.
		final Component component = components.get(position);
		if (holder instanceof NewsViewHolder) {// 新闻公告
			// The banner row shows the user line and app grid only when TargetType is 311, the
			// same case in which setNewsData fills them.
			if (Urls.TargetType == 311) {
				((NewsViewHolder) holder).appInfo_layout
						.setVisibility(View.VISIBLE);
				((NewsViewHolder) holder).gridLayout.setVisibility(View.VISIBLE);
			} else {
				((NewsViewHolder) holder).appInfo_layout.setVisibility(View.GONE);
				((NewsViewHolder) holder).gridLayout.setVisibility(View.GONE);
			}
			setNewsData(((NewsViewHolder) holder));
		} else if (holder instanceof AppViewHolder) {// 应用组件
			// The card background is set only when HasRange is 1 and TargetType is none of 261,
			// 231, 241, 271 and 313. No branch resets it, so a recycled holder keeps a background
			// set earlier.
			if (Urls.HasRange == 1 && Urls.TargetType != 261
					&& Urls.TargetType != 231
					&& Urls.TargetType != 241
					&& Urls.TargetType != 271
					&& Urls.TargetType != 313) {
				((AppViewHolder) holder).appInfo_layout
						.setBackgroundResource(R.drawable.index_item_bg);
			}
			setAppData((AppViewHolder) holder);

		} else if (holder instanceof IndexViewHolder) {// 原生应用
			((IndexViewHolder) holder).gridView.setNumColumns(4);
			setIndexData(((IndexViewHolder) holder));

		} else if (holder instanceof PendViewHolder) {// 网络状态组件
			PendViewHolder wifiHolder = (PendViewHolder) holder;
			setWifiData(wifiHolder);
			wifiHolder.wifiSetTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NetWorkUtil.getWifiName(mCtx);
				}
			});
		} else if (holder instanceof CollectViewHolder) {// 收藏应用

			if (Urls.HasRange == 1 && Urls.TargetType != 261
					&& Urls.TargetType != 231
					&& Urls.TargetType != 241
					&& Urls.TargetType != 313
					&& Urls.TargetType != 271) {
				((CollectViewHolder) holder).appInfo_layout
						.setBackgroundResource(R.drawable.index_item_bg);
			}
			// Records where the collect row sits so other code can refer to it.
			collectPostion = position;
			setCollectData(((CollectViewHolder) holder));
		} else if (holder instanceof RecommdViewHolder) {// 推荐应用
			if (Urls.HasRange == 1 && Urls.TargetType != 261
					&& Urls.TargetType != 231
					&& Urls.TargetType != 241
					&& Urls.TargetType != 313
					&& Urls.TargetType != 271) {
				((RecommdViewHolder) holder).appInfo_layout
						.setBackgroundResource(R.drawable.index_item_bg);
			}
			((RecommdViewHolder) holder).gridView.setNumColumns(4);
			setRecomendData(((RecommdViewHolder) holder));
		} else if (holder instanceof UrlViewHolder) {// url
			((UrlViewHolder) holder).webview.getSettings()
					.setBuiltInZoomControls(false);
			((UrlViewHolder) holder).webview.getSettings().setUseWideViewPort(
					false);
			((UrlViewHolder) holder).webview.getSettings()
					.setLoadWithOverviewMode(false);
			((UrlViewHolder) holder).webview.setFocusableInTouchMode(false);
			// With TargetType 901 the web row's vertical scroll bar is turned off. No branch turns
			// it back on.
			if (Urls.TargetType == 901) {
				((UrlViewHolder) holder).webview
						.setVerticalScrollBarEnabled(false);

			}
			if (Urls.HasRange == 1 && Urls.TargetType != 261
					&& Urls.TargetType != 231
					&& Urls.TargetType != 241
					&& Urls.TargetType != 313
					&& Urls.TargetType != 271) {
				((UrlViewHolder) holder).appInfo_layout
						.setBackgroundResource(R.drawable.index_item_bg);
			}
			// 根据后台返回是否实现更新逻辑
			((UrlViewHolder) holder).updateView.setTag(component.getAppId() + "");
			try {
				// Looks up pending updates whose orginAppId equals this component's app id. Only
				// the first match is used.
				final List<UpdateApp> upApps = getHelper().getUpdateAppDao()
						.queryForEq("orginAppId", component.getAppId());
				if (upApps != null && upApps.size() > 0) {

					final ItemIndexUpdateLayout updateView = ((UrlViewHolder) holder).updateView;
					((UrlViewHolder) holder).updateView
							.setVisibility(View.VISIBLE);
					ConnectivityManager mConnectivity = (ConnectivityManager) mCtx
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					// With an active Wi-Fi network the update starts at once in state 1. On
					// another network the card shows state 0 and waits for the user to tap update
					// or cancel. With no active network the card is hidden.
					NetworkInfo info = mConnectivity.getActiveNetworkInfo();
					if (info != null) {
						if (info.getTypeName().equalsIgnoreCase("wifi")) {// wifi更新逻辑
							((UrlViewHolder) holder).updateView
									.setState(1);
							updateIndexCard(upApps.get(0), updateView);

						} else {// 非wifi更新逻辑
							((UrlViewHolder) holder).updateView
									.setState(0);
							((UrlViewHolder) holder).updateView
									.setUpdateListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											updateIndexCard(upApps.get(0),
													updateView);

										}
									});
							((UrlViewHolder) holder).updateView
									.setCancelListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											updateView
													.setVisibility(View.GONE);
											// Cancel hides the card and posts an AppUpdateEvent
											// carrying the app id as a string.
											AppUpdateEvent event = new AppUpdateEvent(
													component.getAppId() + "");
											BusProvider.getInstance().post(
													event);
										}
									});

						}

					} else {
						((UrlViewHolder) holder).updateView
								.setVisibility(View.GONE);

					}
				} else {
					((UrlViewHolder) holder).updateView.setVisibility(View.GONE);

				}
			} catch (SQLException e1) {
				// A database error is only printed, and the update card's visibility is left
				// unchanged.
				e1.printStackTrace();
			}

			// A non-zero height in dp fixes the web view height through dp2px. Zero keeps the
			// layout's own height.
			if (component.getHeight() != 0) {

				Log.e("test", "测试" + component.getName() + "___高度"
						+ component.getHeight());
				int height = UICommonUtil.dp2px(mCtx, component.getHeight());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, height);

				((UrlViewHolder) holder).webview.setLayoutParams(params);
			}

		}
		// This runs for every bound component, whatever its holder type; the URL is loaded only
		// into a URL holder and when the parameters were built successfully.
		constructUrlParams(component, new OnGetParamMapSuccess() {

			@Override
			public void onSucess(boolean isSuccess, ParameterMap params) {
				if (isSuccess && holder instanceof UrlViewHolder) {
					// Chooses the separator from whether the URL already has a query. "…/page"
					// gets "?" plus the parameters, while "…/page?a=1" gets "&" plus the
					// parameters.
					String mainUrl = component.getMainUrl();
					String splitter = "&";
					if (mainUrl.lastIndexOf("?") == -1) {
						splitter = "?";
					}
					String url_param = new StringBuilder().append(mainUrl)
							.append(splitter).append(params.toString())
							.toString();

					// The JSAddress made from "w" and the component id goes to SeuWebView.loadUrl
					// along with the URL.
					JSAddress address = new JSAddress("w", String
							.valueOf(component.getComId()));
					((UrlViewHolder) holder).webview.loadUrl(url_param,
							address.toString());
				}
			}
		});
	}

	/**
	 * Builds parameters for the app behind the component. If no MicroApp is stored for that id, it
	 * returns without calling back. AuthType 2 builds at once. Other types build at once when a
	 * valid code and a valid timestamp are stored, and also for AuthType 5 without them. Otherwise
	 * a code is fetched first. Each successful build records a visit, so every bind of any row
	 * type counts one.
	 */
	private void constructUrlParams(final Component c, final OnGetParamMapSuccess success) {
		final MicroApp app = AppOperationUtil.load(c.getAppId());
		if (app == null) {
			return;
		}
		int code = 0;
		if (app.getAuthType() == 2) {

			success.onSucess(true, constructUrlParams(app, c));

		} else {
			if (SettingManager.containsValidCode(mCtx, app)
					&& DateUtil.isValidTimeStamp(mCtx, app)) {
				code = 0;
			} else {
				code = 1;
			}
			// 如果应用不存在验证码或者验证码已经过期
			if (code != 0 && app.getAuthType() != 5) {
				SeuMobileUtil.getAppValidCode(app,
						new OnGetAppValidateCodeSuccess() {

							@Override
							public void onSucess(boolean isSuccess) {
								if (isSuccess) {
									success.onSucess(true,
											constructUrlParams(app, c));
								} else {
									// If fetching the validation code fails, the component is
									// removed from the shared list, whatever its row type, and the
									// whole list is bound again.
									components.remove(c);
									notifyDataSetChanged();
									success.onSucess(false, null);
								}
							}
						});

			} else {
				success.onSucess(true, constructUrlParams(app, c));
			}

		}
	}

	/**
	 * Records a visit statistic and builds the signed parameter map for the app. For native APK
	 * apps it also parses the component's main URL into an IntentPath and copies that path's
	 * parameters into the map. Any exception there is logged and shown as a toast, and the map
	 * built so far is returned.
	 */
	private ParameterMap constructUrlParams(MicroApp app, Component mc) {
		AppOperationUtil.saveVisitStatistic(app, mCtx);
		ParameterMap paraMap = SeuMobileUtil.buildSignUrlParam(mCtx, app);
		if (app.getType() == MicroApp.AppType_NativeApk) {
			IntentPath path = AppOperationUtil.getIntentPath(mc.getMainUrl());
			ComponentName cn = new ComponentName(app.getInstallUrl(),
					path.getName());// 包名加组建名
			try {
				Intent intent = new Intent();
				intent.setComponent(cn);
				if (path.getParams() != null) {
					Set<String> set = path.getParams().keySet();
					// Copies each path parameter key into the signed map together with its value
					// from the same map.
					for (Object name : set.toArray()) {
						String key = name.toString();
						paraMap.putParameter(key, path.getParams()
								.get(key));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
				ToastUtil.show("构建url参数出错！");
			}
		}

		return paraMap;
	}

	// 待更新逻辑
	private void updateIndexCard(UpdateApp app,
			final ItemIndexUpdateLayout updateView) {
		AppOperationUtil.getInstance(mCtx, 1)
				.setInstallListener(new AppInstallListener() {
					@Override
					public void onInstallSuccess() {
						AppUpdateEvent event = new AppUpdateEvent("ok");
						BusProvider.getInstance().post(event);

					}

					@Override
					public void onInstallFailure() {
						super.onInstallFailure();
						updateView.setVisibility(View.GONE);

					}
				}).doUpdateApp(app);

	}

	private void openMicroApp(final int position) {
		// Position -1 means no item. Any other position indexes into apps.
		if (position == -1)
			return;
		MicroApp app = apps.get(position);
		openMicroApp(app);
	}

	/**
	 * Sets the open listener on the shared AppOperationUtil before opening the app. A failed open
	 * removes every component tied to the app's orginAppId, uninstalls the app, drops it from apps
	 * and appsShow, and refreshes. onDelete does the same but skips the uninstall and appsShow.
	 */
	private void openMicroApp(final MicroApp app) {
		AppOperationUtil instance = AppOperationUtil.getInstance(mCtx);
		instance.setOpenListener(new AppOpenListener() {
			@Override
			public void onOpenFailure() {
				// Walks backwards so removing an entry does not shift the entries still to be
				// checked.
				for (int i = components.size(); i > 0; i--) {
					Component mc = components.get(i - 1);
					if (mc.getAppId() == app.getOrginAppId()) {
						components.remove(mc);
					}
				}
				AppOperationUtil.uninstallApp(app, mCtx);
				apps.remove(app);
				appsShow.remove(app);
				appAdapter.notifyDataSetChanged();
				notifyDataSetChanged();

			}

			@Override
			public void onDelete() {
				for (int i = components.size(); i > 0; i--) {
					Component mc = components.get(i - 1);
					if (mc.getAppId() == app.getOrginAppId()) {
						components.remove(mc);
					}
				}
				apps.remove(app);
				appAdapter.notifyDataSetChanged();
				notifyDataSetChanged();
			}
		});
		// Entries whose type is not 5 open normally. With TargetType 901 and AppSetCom 0,
		// SetCommponet is cleared before opening.
		if (app.getType() != 5) {

			if (Urls.TargetType == 901
					&& Urls.AppSetCom == 0) {
				Urls.SetCommponet = 0;
			}
			instance.openAppMethod(app);
		} else {
			// Type 5 entries are the "add" tile; only the last one opens the add screen, for
			// result 3008 to the fragment when one is attached, else to the activity. The refresh
			// flag is cleared first.
			if (app.isLast()) {
				PreferenceUtil.getInstance(mCtx).savePersistSys(
						"NEED_REFRESH_INDEX", false);
				Intent showapps = new Intent(mCtx, AppAddActivity.class);
				if (fragment != null) {
					fragment.startActivityForResult(showapps,
							3008);
				} else {
					mCtx.startActivityForResult(showapps, 3008);
				}
			}
		}
	}

	private void setCollectData(final CollectViewHolder holder) {
		// With no collected apps nothing is rebuilt, so the holder keeps whatever pager it had.
		// Otherwise one page is made per eight apps, each with its own IndexAppPagerAdapter over
		// the full collectData and a page index. The indicator is hidden for a single page. The
		// height is 70dp per row, so 10 apps give two pages and 140dp.
		indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);
		pagerList.clear();
		if (collectData.size() != 0) {
			collectTotalPage = (int) Math.ceil(collectData.size() * 1.0
					/ collectPageSize);
			for (int i = 0; i < collectTotalPage; i++) {
				// 每个页面都是一个gridview
				DragSortGridView sortGridView = (DragSortGridView) inflater
						.inflate(R.layout.index_app_griview_layout,
								holder.collectViewpager, false);
				adapter = new IndexAppPagerAdapter<CacheApp>(
						mCtx, collectData, this, i, collectPageSize);
				sortGridView.setAdapter(adapter);
				pagerList.add(sortGridView);
			}
			holder.collectViewpager
					.setAdapter(new AppViewPagerAdapter(pagerList));
			holder.springIndicator.setViewPager(holder.collectViewpager,
					collectTotalPage);
			if (collectTotalPage <= 1) {
				holder.springIndicator.setVisibility(View.GONE);
			} else {
				holder.springIndicator.setVisibility(View.VISIBLE);

			}

			// 设置高度
			int height = UICommonUtil.dp2px(mCtx, 70);
			int rate = 1;
			if (collectData.size() > 4) {
				rate = 2;
			}
			LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height * rate);
			if (holder.collectViewpager != null) {
				holder.collectViewpager.setLayoutParams(layParams);
				// Only the last page's adapter is notified, because adapter holds the last one
				// created.
				adapter.notifyDataSetChanged();
			}
		}

	}

	// 推荐应用数据处理
	private void setRecomendData(final RecommdViewHolder holder) {

		// The item click listener is set only when smallVersionHoneycomb is false. The "more" link
		// posts a CollectAppEvent.
		if (!SeuMobileApplication.smallVersionHoneycomb()) {
			holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowid) {
					openRecomendApp(position);
				}
			});

		}
		holder.showMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BusProvider.getInstance().post(new CollectAppEvent());
			}
		});

		recomendAdapter = new IndexRecommAppAdapter<CacheApp>(
				mCtx, recomendData, this);

		if (Urls.TargetType != 231) {
			x = UICommonUtil.dp2px(mCtx, 107);
		} else {
			x = UICommonUtil.dp2px(mCtx, 83);
		}
		int y;
		if (recomendData.size() == 0) {
			y = UICommonUtil.sp2px(mCtx, 18)
					* (int) Math.ceil(1
							/ Double.parseDouble(4 + ""));
		} else {
			// Height is x per four-app row plus an 18sp header. For example, 5 apps → ceil(5 / 4)
			// = 2 rows → 2x + 18sp. With none, ceil(1 / 4) = 1, so only 18sp is left for the empty
			// view.
			y = (int) Math.ceil(recomendData.size()
					/ Double.parseDouble(4 + "")) * x
					+ UICommonUtil.sp2px(mCtx, 18);
		}
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, y);
		if (holder.gridView != null) {
			holder.gridView.setLayoutParams(layParams);
			holder.gridView.setAdapter(recomendAdapter);
		}
		// The remind text shows in place of the grid when the recommended adapter is empty.
		holder.gridView.setEmptyView(holder.remind);

	}

	private void openRecomendApp(final int position) {
		// Type 5 entries do nothing here. An empty testVersion is read as "{}". An "id" in it
		// sends the app to a server detail fetch, and otherwise AppCollectUtil opens the app
		// directly. Bad JSON or a non-numeric id is caught and logged.
		if (position == -1)
			return;
		CacheApp app = recomendData.get(position);

		AppCollectUtil instance = AppCollectUtil.getInstance(mCtx);
		if (app.getType() != 5) {
			try {
				if (Urls.TargetType == 901
						&& Urls.AppSetCom == 0) {
					Urls.SetCommponet = 0;
				}
				String ttestVersion = TextUtils.isEmpty(app.getTestVersion()) ? "{}" : app.getTestVersion();
				JSONObject ttest = new JSONObject(ttestVersion);
				if (ttest.has("id")) {
					appId = Long.parseLong(ttest.getString("id"));
					getDataFromNet();
				} else {
					instance.open(app);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}

	// 打开收藏应用
	private void openCollectApp(final int position) {
		// Works like openRecomendApp, except that type 5 posts a CollectAppEvent, sets genAppEdit
		// and starts ShtvuAddAppActivity.
		if (position == -1)
			return;

		CacheApp app = collectData.get(position);

		AppCollectUtil instance = AppCollectUtil.getInstance(mCtx);
		if (app.getType() != 5) {
			try {
				if (Urls.TargetType == 901
						&& Urls.AppSetCom == 0) {
					Urls.SetCommponet = 0;
				}
				String ttestVersion = TextUtils.isEmpty(app.getTestVersion()) ? "{}" : app.getTestVersion();
				JSONObject ttest = new JSONObject(ttestVersion);
				if (ttest.has("id")) {
					appId = Long.parseLong(ttest.getString("id"));
					getDataFromNet();
				} else {
					instance.open(app);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

		} else {
			BusProvider.getInstance().post(new CollectAppEvent());
			SeuMobileApplication.genAppEdit = true;
			Intent showaapps = new Intent(mCtx, ShtvuAddAppActivity.class);
			mCtx.startActivity(showaapps);
		}
	}

	/**
	 * Posts the chosen id to the app-detail URL. On result "1" it loads the cached app for that
	 * id, or makes a new one, fills it from the response data and opens it. Any other result logs
	 * the server's reason. A JSON error is logged, and nothing is opened on either path.
	 */
	private void getDataFromNet() {
		RequestParams params = new RequestParams();
		params.put("id", appId);
		// Copied at request time, so a later click that changes appId does not change which cached
		// record this response looks up.
		final long requestedId = appId;
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (null != response) {
							try {
								if (response.getString("result").equals("1")) {
									JSONObject data = response
											.getJSONObject("data");

									try {
										cappDao = getHelper().getCacheAppDao();
										testapp = cappDao.queryForId(requestedId);
									} catch (SQLException e1) {
										e1.printStackTrace();
										SeuLogUtil.error(e1);
									}
									if (testapp == null) {
										testapp = new CacheApp();
									}
									JSONObjectUtil.setApp(data, testapp);
									AppCollectUtil instance = AppCollectUtil
											.getInstance(mCtx);
									instance.open(testapp);
								} else {
									SeuLogUtil
											.error(TAG,
													Urls.Query_AppDetails_URL
															+ "接口错误:"
															+ response
																	.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Asks for confirmation first. On confirm it removes the app's components, uninstalls it,
	 * shows a toast, and removes it from apps. The rebind that follows runs setAppData, which
	 * rebuilds appsShow from apps.
	 */
	public void delAppClickListener(final MicroApp item) {
		// 弹出对话框，删除应用
		AlertDialogConfirmListener confirmlistener = new AlertDialogConfirmListener() {

			@Override
			public void onConfirm() {
				for (int i = components.size(); i > 0; i--) {
					Component mc = components.get(i - 1);
					if (mc.getAppId() == item.getOrginAppId()) {
						components.remove(mc);
					}
				}
				AppOperationUtil.uninstallApp(item, mCtx);
				ToastUtil.show("移除成功");
				apps.remove(item);
				appAdapter.notifyDataSetChanged();
				notifyDataSetChanged();
			}
		};
		AlertDialogUtil.confirm(
				mCtx,
				confirmlistener,
				new String[] { mCtx.getResources().getString(
						R.string.tip_app_delete_tip) });

	}

	/**
	 * Removes by index and rebinds everything. An index outside the list throws.
	 */
	public void removeItem(int postion) {
		components.remove(postion);
		notifyDataSetChanged();
	}

	public void setNewsData(NewsViewHolder holder) {

		// The image adapter comes from IndexImageIndicatorApapter.getInstance, and the off-screen
		// limit equals the article count, so every banner page stays loaded.
		imageAdapter = IndexImageIndicatorApapter.getInstance(mCtx,
				indexArticles);
		imageAdapter.notifyDataSetChanged();
		holder.mPager.setAdapter(imageAdapter);
		holder.mPager.setOffscreenPageLimit(indexArticles.size());

		// GalleryStyle 1 makes a card carousel with a 16:9 height from the screen width less
		// 120dp. For example, 1080px width at density 3 gives (1080 − 360) × 9 / 16 = 405px. The
		// dot indicator is hidden in that style.
		if (Urls.GalleryStyle == 1) {
			holder.mPager.setPageMargin(20);
			holder.mPager.setPageTransformer(true, new CardTransformer());
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.mPager
					.getLayoutParams();
			layoutParams.height = 9
					* (mCtx.getResources().getDisplayMetrics().widthPixels - UICommonUtil
							.dp2px(mCtx, 120)) / 16;
			holder.mPager.setLayoutParams(layoutParams);
			holder.mIndicator.setVisibility(View.GONE);
		} else {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.mPager
					.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			holder.mPager.setLayoutParams(layoutParams);
			holder.mIndicator.setVisibility(View.VISIBLE);
		}
		if (indexArticles != null && indexArticles.size() > 0) {
			holder.mIndicator.setViewPager(holder.mPager, 0);
			holder.mIndicator.notifyDataSetChanged();
			// 开启线程定时刷新pager
			if (indexArticles != null && indexArticles.size() > 1) {

				// With more than one article, a stored "scrollTime" replaces the scroll interval.
				// Empty, "0" or non-numeric values leave it unchanged.
				String json = PreferenceUtil.getInstance(mCtx)
						.queryPersistSysString("scrollTime");
				if (json != null && json.length() > 0 && !json.equals("0")) {
					try {
						AutoScrollUtil.SCROLL_TIME = Integer.parseInt(json);
					} catch (NumberFormatException e) {
						Log.e("AutoScrollUtil", "NumberFormatException"
								+ e.getMessage());
						SeuLogUtil.error(e);
					}
				}

			}

			// Auto-scroll starts only with more than three articles. With one to three it is
			// destroyed even though a scroll time may have been read.
			if (indexArticles != null && indexArticles.size() > 3) {

				AutoScrollUtil.init(holder.mIndicator);
				AutoScrollUtil.start();
			} else {
				AutoScrollUtil.destory();
			}

		}
		// The user line and default-app grid below are built only for TargetType 311, matching the
		// visibility set in onBindViewHolder.
		if (Urls.TargetType != 311) {
			return;
		}
		defaultAdapter = new IndexAppAdapter<MicroApp>(mCtx, defaultData, this);
		defaultAdapter.setEditable(false);

		int x = UICommonUtil.dp2px(mCtx, 102);
		// Grid height is 102dp per four-app row. For example, 6 default apps → 2 rows → 204dp.
		int y = (int) Math.ceil(defaultData.size()
				/ Double.parseDouble(4 + "")) * x;
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, y);
		if (holder.gridView != null) {
			holder.gridView.setLayoutParams(layParams);
			holder.gridView.setAdapter(defaultAdapter);
		}
		holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowid) {
				MicroApp app = defaultData.get(position);
				openMicroApp(app);

			}
		});
		// With no current user the title reads 未登录 and the organisation text is made invisible.
		User currentUser = SeuMobileUtil.getCurrentUser();
		if (currentUser == null) {
			holder.titleView.setText("未登录");
			holder.showMoreView.setVisibility(View.INVISIBLE);

		} else {
			holder.titleView.setText(currentUser.getUserName());
			if (orgName == null || orgName.length() == 0) {
				orgName = UserUtil.queryDepartmentNamesForUid(mCtx,
						currentUser.getId());
			}

			holder.showMoreView.setText(orgName);
		}
	}

	// 通过viewpager加载所有应用
	private void setAppData(AppViewHolder holder) {
		// Each bind copies apps into appsShow again and builds one DragSortGridView page per eight
		// apps. For example, 17 apps give three pages. Each page's adapter gets appsShow, apps,
		// the components and its page index.
		indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);
		appsShow.clear();
		viewPagerList.clear();
		appsShow.addAll(apps);
		totalPage = (int) Math.ceil(appsShow.size() * 1.0 / mPageSize);

		// The show-more link is hidden here even though its click handler is set just below.
		holder.showMoreView.setVisibility(View.GONE);
		holder.showMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreLayoutClick();
			}
		});

		for (int i = 0; i < totalPage; i++) {
			// 每个页面都是一个gridview
			DragSortGridView sortGridView = (DragSortGridView) inflater
					.inflate(R.layout.index_app_griview_layout,
							holder.appViewPager, false);
			// appAdapter ends up holding the last page's adapter, which the drag, open and delete
			// handlers call. With no apps no page is made, and appAdapter keeps its earlier value
			// or stays null.
			appAdapter = new IndexAppPagerAdapter<MicroApp>(
					mCtx, appsShow, apps, components, this, i, mPageSize);
			sortGridView.setAdapter(appAdapter);
			viewPagerList.add(sortGridView);
		}
		holder.appViewPager.setAdapter(new AppViewPagerAdapter(viewPagerList));
		holder.springIndicator.setViewPager(holder.appViewPager, totalPage);
		if (totalPage <= 1) {
			holder.springIndicator.setVisibility(View.GONE);
		} else {
			holder.springIndicator.setVisibility(View.VISIBLE);

		}
		// 设置高度
		int height = UICommonUtil.dp2px(mCtx, 102);
		// The fullest page holds min(appsShow.size(), mPageSize) apps, giving grid rows per page;
		// for example 9 apps give 8 on the first page, ceil(8 / 4) = 2 rows, so the pager is
		// 2 × 102dp tall.
		int rate = (int) Math.ceil(Math.min(appsShow.size(), mPageSize)
				/ Double.parseDouble(4 + ""));
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height * rate);
		// The null check matters when the first bind has no apps, since appAdapter is then still
		// null. The height is then zero.
		if (holder.appViewPager != null) {
			holder.appViewPager.setLayoutParams(layParams);
			if (appAdapter != null) {
				appAdapter.notifyDataSetChanged();
			}
		}

	}

	// 原生应用显示
	private void setIndexData(IndexViewHolder holder) {
		// The grid shows dummyapps, but its click listener, set only when smallVersionHoneycomb is
		// false, passes the position to openMicroApp, which reads apps.
		indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);
		if (!SeuMobileApplication.smallVersionHoneycomb()) {
			holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowid) {
					openMicroApp(position);
				}
			});
		}

		dumappAdapter = new IndexFirstAdapter(mCtx, dummyapps, this);
		if (holder.gridView != null) {
			holder.gridView.setAdapter(dumappAdapter);
		}
	}

	/**
	 * Fills the network card with the network type, Wi-Fi name and binding state, and sets the
	 * static isHasUser to match. The online and login fields start as 未上网 and 未登录. They change
	 * only when isConnectNju is true and checkWifiStatus later gets a good reply.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setWifiData(PendViewHolder holder) {
		holder.networkTypeTextView.setText(NetWorkUtil
				.getCurrentNetworkType(mCtx));
		holder.networkNameTextView.setText(NetWorkUtil.getWifiName(mCtx));
		if (SeuMobileUtil.getCurrentUser() != null) {
			isHasUser = true;
			holder.accountBindStateTextView.setText("已绑定");
		} else {
			isHasUser = false;
			holder.accountBindStateTextView.setText("未绑定");
		}
		holder.connectNetworkStateTextView.setText("未上网");
		holder.loginTimeTextView.setText("未登录");
		if (WifiService.isConnectNju(mCtx)) {
			checkWifiStatus(holder);
		}
	}

	/**
	 * The online state and login time change only when the service call returns code 0 and the
	 * reply code is also 0. Otherwise the defaults set by setWifiData stay.
	 */
	private void checkWifiStatus(final PendViewHolder holder) {
		WifiService wifiService = new WifiService();
		wifiService.getInfo(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {
			@Override
			public void onResult(SignuatureUtil.CommonResult c) {
				if (c.code == 0) {
					WifiService.WifiResponse resp = (WifiService.WifiResponse) c.value;
					if (resp.getReply_code() == 0) {
						holder.connectNetworkStateTextView.setText("已上网");
						holder.loginTimeTextView.setText(DateUtil
								.convertLongToDateString(resp.getUserinfo()
										.getAcctstarttime()));
					}
				}
			}
		});
	}

	/**
	 * Toggles between showing all apps and trimming appsShow to indexAppTotal from the end. For
	 * example, 12 apps with a total of 8 drop the last 4. It then flips isClose, ends edit mode on
	 * appAdapter, and rebinds the list.
	 */
	private void showMoreLayoutClick() {
		if (isClose) {
			appsShow.clear();
			appsShow.addAll(apps);
		} else {
			while (appsShow.size() > indexAppTotal) {
				appsShow.remove(appsShow.size() - 1);
			}
		}
		isClose = !isClose;
		appAdapter.notifyEditable(false);
		notifyDataSetChanged();
	}

	/**
	 * Same toggle as showMoreLayoutClick, but it leaves appAdapter's edit mode unchanged.
	 */
	private void showMoreLayoutClick2() {
		if (isClose) {
			appsShow.clear();
			appsShow.addAll(apps);
		} else {
			while (appsShow.size() > indexAppTotal) {
				appsShow.remove(appsShow.size() - 1);
			}
		}
		isClose = !isClose;
		notifyDataSetChanged();
	}

	class UrlViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Row for URL and local-HTML components: a web view, an update card and a background
		 * layout, found once when the holder is created.
		 */
		final SeuWebView webview;
		ItemIndexUpdateLayout updateView;
		LinearLayout appInfo_layout;


		UrlViewHolder(View view) {
			super(view);
			webview = (SeuWebView) view
					.findViewById(R.id.index_url_webview);
			updateView = (ItemIndexUpdateLayout) view.findViewById(R.id.update);
			appInfo_layout = (LinearLayout) view.findViewById(R.id.appInfo_layout);
		}

		public TextView delete;
		public LinearLayout layout;

	}

	class PendViewHolder extends RecyclerView.ViewHolder {
		public TextView delete;
		public LinearLayout layout;
		TextView wifiSetTextView;
		TextView networkTypeTextView;
		TextView networkNameTextView;
		TextView accountBindStateTextView;
		TextView connectNetworkStateTextView;
		TextView loginTimeTextView;

		/**
		 * Looks up every text view of the network card once. setWifiData and checkWifiStatus then
		 * write to them.
		 */
		PendViewHolder(View itemView) {
			super(itemView);
			wifiSetTextView = (TextView) itemView
					.findViewById(R.id.wifi_state_set);
			networkTypeTextView = (TextView) itemView
					.findViewById(R.id.network_type);
			networkNameTextView = (TextView) itemView
					.findViewById(R.id.network_name);
			accountBindStateTextView = (TextView) itemView
					.findViewById(R.id.account_bind_state);
			connectNetworkStateTextView = (TextView) itemView
					.findViewById(R.id.connect_network_state);
			loginTimeTextView = (TextView) itemView
					.findViewById(R.id.login_time);
		}

	}

	class IndexViewHolder extends RecyclerView.ViewHolder {
		GridView gridView;

		IndexViewHolder(View itemView) {
			super(itemView);
			// Grid for the native-app row. onBindViewHolder sets it to four columns on each bind.
			gridView = (GridView) itemView.findViewById(R.id.grid_index);
		}

	}

	class CollectViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout layout;
		public TextView delete;
		TextView titleView;
		TextView showMoreView;
		LinearLayout appInfo_layout;
		private LinearLayout collectAppHeaderLayout;
		private SpringIndicator springIndicator;
		//收藏应用界面
		private ViewPager collectViewpager;

		CollectViewHolder(View itemView) {
			super(itemView);
			collectAppHeaderLayout = (LinearLayout) itemView
					.findViewById(R.id.app_collect_header_layout);
			collectViewpager = (ViewPager) itemView
					.findViewById(R.id.collect_viewpager);
			titleView = (TextView) itemView.findViewById(R.id.index_app_title);
			springIndicator = (SpringIndicator) itemView
			.findViewById(R.id.spring_indicator);
			// The header title is set only for TargetType 320. Otherwise the header is hidden
			// once, when the holder is created.
			if (Urls.TargetType == 320) {
				titleView.setText("常用应用");
			} else {
				collectAppHeaderLayout.setVisibility(View.GONE);
			}

			showMoreView = (TextView) itemView
					.findViewById(R.id.index_showmore_view);
			// The show-more text starts invisible and setCollectData never changes it.
			showMoreView.setVisibility(View.INVISIBLE);
			appInfo_layout = (LinearLayout) itemView.findViewById(R.id.appInfo_layout);
		}

	}

	class RecommdViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout layout;
		public TextView remind;
		public TextView delete;
		GridView gridView;
		TextView titleView;
		TextView showMoreView;
		LinearLayout appInfo_layout;


		RecommdViewHolder(View itemView) {
			super(itemView);
			remind = (TextView) itemView.findViewById(R.id.remind);
			gridView = (GridView) itemView.findViewById(R.id.appInfo_index);

			titleView = (TextView) itemView.findViewById(R.id.index_app_title);
			// The title is fixed when the holder is created, and setRecomendData gives the
			// show-more view its click handler.
			titleView.setText("推荐应用");
			showMoreView = (TextView) itemView
					.findViewById(R.id.index_showmore_view);

			appInfo_layout = (LinearLayout) itemView.findViewById(R.id.appInfo_layout);

		}

	}

	class AppViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout layout;
		public TextView delete;
		TextView showMoreView;
		LinearLayout appInfo_layout;
		private IndexViewPager appViewPager;
		private SpringIndicator springIndicator;

		AppViewHolder(View itemView) {
			super(itemView);
			// The app pager is an IndexViewPager, which setAppData fills with grid pages and hands
			// to the spring indicator.
			appViewPager = (IndexViewPager) itemView
					.findViewById(R.id.app_viewpager);
			showMoreView = (TextView) itemView
					.findViewById(R.id.index_showmore_view);
			appInfo_layout = (LinearLayout) itemView.findViewById(R.id.appInfo_layout);
			springIndicator = (SpringIndicator) itemView
					.findViewById(R.id.spring_indicator);
		}

	}

	class NewsViewHolder extends RecyclerView.ViewHolder {
		ViewPager mPager;
		RoundCirclePageIndicator mIndicator;

		GridView gridView;
		TextView titleView;
		TextView showMoreView;
		LinearLayout appInfo_layout;
		LinearLayout gridLayout;
		public LinearLayout layout;
		public TextView delete;

		NewsViewHolder(View itemView) {
			super(itemView);
			// Looked up as an IndexViewPager and stored as a plain ViewPager. The user line and
			// grid are filled only in the TargetType 311 case.
			mPager = (IndexViewPager) itemView
					.findViewById(R.id.imageview_pager_index);
			mIndicator = (RoundCirclePageIndicator) itemView
					.findViewById(R.id.imageview_indicator_index);

			appInfo_layout = (LinearLayout) itemView.findViewById(R.id.user_info_layout);
			titleView = (TextView) itemView.findViewById(R.id.user_info_name);
			showMoreView = (TextView) itemView.findViewById(R.id.user_info_org);
			gridView = (GridView) itemView.findViewById(R.id.appInfo_index);
			gridLayout = (LinearLayout) itemView
					.findViewById(R.id.appInfo_index_layout);
		}

	}

}
