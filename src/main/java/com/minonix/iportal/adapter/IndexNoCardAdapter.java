/*
 * Builds the rows of a home screen from a list of Component records, one row per component, and
 * hands them to a list. Each row is a horizontal scroll view whose front holds content chosen by
 * component id (news, message, app grid, pending) or by type (URL, local HTML, native widget).
 * Built rows are cached with Util by component id and reused on later getView calls, so only news
 * and app rows are refreshed afterwards. News and app rows read the static indexArticles and apps
 * lists. URL rows load a signed address, first fetching an app validation code from the server
 * when no valid one is cached. Reordering the app grid saves new sort positions on a background
 * thread.
 */
package com.minonix.iportal.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.IntentPath;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.Util;
import com.minonix.iportal.view.DragReorderListener;
import com.minonix.iportal.view.DragSortGridView;
import com.minonix.iportal.view.IndexViewPager;
import com.minonix.iportal.view.ItemIndexUpdateLayout;
import com.minonix.iportal.view.MyHorizontalScrollView;
import com.minonix.iportal.view.SeuWebView;
import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;
import com.viewpagerindicator.RoundCirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance keeps its own inflater, fragment and DB helper. The app grid's adapter and grid
 * view are replaced on each setAppData call, and the drag, click and delete listeners always act
 * on the latest ones.
 */
@SuppressLint({ "UseSparseArrays", "InflateParams" })
public class IndexNoCardAdapter extends BaseAdapter {

	// View type codes returned by getItemViewType; getViewTypeCount reports 7 to match codes 0
	// through 6.
	private static final int Type_Msg = 0;
	private static final int Type_News = 1;
	private static final int Type_App = 2;
	private static final int Type_Pending = 3;
	private static final int Type_URL = 4;
	private static final int Type_NativeApp = 5;
	private static final int Type_LocalHtml = 6; 
	

	// Single cached adapter handed out by getInstance.
	private static IndexNoCardAdapter adapter;

	private MainActivity mCtx;
	private List<Component> components;
	
	// Shared static data: setNewsData pages through indexArticles, and the app grid shows apps.
	// Deletes and failed opens remove entries from apps directly, so every holder of this list
	// sees the change.
	public static List<HomePageArticle> indexArticles = new ArrayList<HomePageArticle>();
	public static List<MicroApp> apps = new ArrayList<MicroApp>();
	public static boolean isClose = true;

	private LayoutInflater inflater;
	
	// Replaced on each setAppData call; the listeners below always use the current one.
	private IndexImageIndicatorApapter imageAdapter;
	private IndexAppAdapter appAdapter;

	
	private DBHelper dbHelper;
	private Dao<MicroApp, Long> appDao;
	
	private Fragment fragment;

	// Grid last bound by setAppData; dragSortListener reads its adapter to apply a reorder.
	private GridView mGridView;


	public IndexNoCardAdapter(Fragment fragment,MainActivity mCtx,
			final List<Component> components, DBHelper dbHelper) {
		this.mCtx = mCtx;
		inflater = LayoutInflater.from(mCtx);
		this.components = components;
		this.dbHelper = dbHelper;
		this.fragment = fragment;
	}

	public static IndexNoCardAdapter getInstance(Fragment fragment,MainActivity mCtx,
			List<Component> components, DBHelper dbHelper) {
		// The cached adapter is reused unless it is missing, holds no components or belongs to
		// another activity. When it is reused, the fragment, context, components and dbHelper
		// passed in are ignored, so callers that need a new fragment must call setFragment.
		if (adapter == null || adapter.getCount()==0 || adapter.mCtx != mCtx) {
			adapter = new IndexNoCardAdapter(fragment, mCtx, components, dbHelper);
		}
		
		return adapter;
	}
	
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return components.size();
	}

	@Override
	public Object getItem(int position) {
		return components.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The component id is the row id, so ids must be unique for the Util cache and the id
		// checks to work.
		return components.get(position).getComId();
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are skipped, because the base observable throws IllegalArgumentException
		// when asked to unregister null.
		if (observer != null)
			super.unregisterDataSetObserver(observer);
	}
	
	@Override
	public int getViewTypeCount() {
		return 7;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The fixed ids 1 to 4 are tested before the component type, so a component with id 3
		// becomes the app row whatever its type. Only ids outside 1 to 4 fall through to the type
		// checks.
		Component component = components.get(position);
		if (component.getComId() == 2L) {
			return Type_Msg; 
		}
		if (component.getComId() == 1L) {
			return Type_News; 
		}
		if (component.getComId() == 3L) {
			return Type_App; 
		}
		if (component.getComId() == 4L) {
			return Type_Pending; 
		}
		if (component.getType() == Component.Component_UrlType) {
			return Type_URL; 
		}
		if (component.getType() == Component.Component_nativeType) {
			return Type_NativeApp; 
		}
		if (component.getType() == Component.Component_LocalHtmlType) {
			return Type_LocalHtml; 
		}
		
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Component component = components.get(position);
		convertView = generatorView(position, component, convertView);
		return convertView;
	}

	private View generatorView(int position, Component component,
			View convertView) {
		// The recycled view passed in by the list is not used. The row comes from the per-id cache
		// or is built anew.
		convertView = generatorPreView(position, component);
		return convertView;
	}


	
	private View generatorPreView(int position, final Component component) {
		View convertView;
		// A cached row is only refreshed for news and app data. URL, widget and pending rows keep
		// the content they got when first built, so a web view is not reloaded.
		if (Util.containsKey(component.getComId())) {
			convertView = Util.get(component.getComId());
			IndexHolder holder = (IndexHolder) convertView.getTag();
			if (getItemViewType(position) == Type_News) {
				setNewsData(holder);
			} else if(getItemViewType(position) == Type_App){
				//刷新应用组建状态（主要是updae显示）
				setAppData(holder);
			}

		} else {
			final IndexHolder holder = new IndexHolder();
			convertView = inflater.inflate(R.layout.item_horizontal_scrollview, null);
			holder.mScrollView = (MyHorizontalScrollView) convertView.findViewById(R.id.frame);
			holder.mFront = (ViewGroup) convertView.findViewById(R.id.front);

			View item;
			// Components whose type is 1 are built by getPreView, which handles news, app and
			// pending rows and leaves any other one empty. Every other type goes to getUrlView,
			// which handles URL, local HTML and native widget rows.
			if (component.getType() != 1) {
				item = getUrlView(position,component, holder);
			} else {
				item = getPreView(position,component, holder);
			}
			
			// A view that already has a parent cannot be added elsewhere. A LinearLayout parent is
			// emptied to detach it. A view with no parent leaves mFront to be cleared instead, so
			// the new item is its only child.
			if(item.getParent() != null){
				if(item.getParent() instanceof LinearLayout ){
					LinearLayout parent = (LinearLayout)item.getParent();
						parent.removeAllViews();
					}
			}else{
				holder.mFront.removeAllViews();
			}
		
			holder.mFront.addView(item, 0);
			convertView.setTag(holder);

			// Registering under the component id is what lets later getView calls, and
			// setNewsData() and setAppData() with ids 1 and 3, find this row again.
			Util.addView(component.getComId(), holder.mScrollView);

			holder.mScrollView.setCanOperate(false);
		}
		return convertView;
	}
	
	

	private View getPreView(int position,final Component component, final IndexHolder holder) {
		View item = null;
		if (getItemViewType(position) == Type_News) {
			item = inflater.inflate(R.layout.index_imageindicator, null);
			holder.mPager = (IndexViewPager) item
					.findViewById(R.id.imageview_pager_index);
			holder.mIndicator = (RoundCirclePageIndicator) item
					.findViewById(R.id.imageview_indicator_index);
			
			holder.mIndicator = (RoundCirclePageIndicator) item.findViewById(R.id.imageview_indicator_index);
			
			holder.appInfo_layout = (LinearLayout)item.findViewById(R.id.user_info_layout);
			holder.titleView = (TextView)item.findViewById(R.id.user_info_name);
			holder.showMoreView = (TextView)item.findViewById(R.id.user_info_org);
			
			holder.gridView = (GridView) item.findViewById(R.id.appInfo_index);
			
			LinearLayout appInfo_index_layout = (LinearLayout)item.findViewById(R.id.appInfo_index_layout);
			// The user-info header and the grid layout under the news pager are shown only for
			// this target type; otherwise both are hidden.
			if(Urls.TargetType==311){
				holder.appInfo_layout.setVisibility(View.VISIBLE);
				appInfo_index_layout.setVisibility(View.VISIBLE);
			}else{
				holder.appInfo_layout.setVisibility(View.GONE);
				appInfo_index_layout.setVisibility(View.GONE);
			}
			
			setNewsData(holder);

		} else if(getItemViewType(position) == Type_App) {

			int cols = SeuMobileUtil.getIndexAppCols(mCtx);
			// The grid in the non-small layout is cast to DragSortGridView in setAppData, so that
			// layout must keep a DragSortGridView with this id.
			if(SeuMobileApplication.smallVersionHoneycomb()){
				item = inflater.inflate(R.layout.index_small_no_card_app, null);
			}else{
				item = inflater.inflate(R.layout.index_no_card_app, null);
			}
			
			holder.gridView = (GridView) item.findViewById(R.id.appInfo_index);
			holder.gridView.setNumColumns(cols);
			setAppData(holder);

		}else if(getItemViewType(position) == Type_Pending) {

			item = inflater.inflate(R.layout.index_remark, null);
			
			holder.wifiSetTextView = (TextView) item.findViewById(R.id.wifi_state_set);

			holder.networkTypeTextView = (TextView) item.findViewById(R.id.network_type);
			holder.networkNameTextView = (TextView) item.findViewById(R.id.network_name);
			
			holder.accountBindStateTextView = (TextView) item.findViewById(R.id.account_bind_state);
			
			holder.connectNetworkStateTextView= (TextView) item.findViewById(R.id.connect_network_state);
			
			holder.loginTimeTextView = (TextView) item.findViewById(R.id.login_time);

			// Only network type and Wi-Fi name are filled when the row is built. The other text
			// views are looked up but left as the layout defines them.
			holder.networkTypeTextView.setText(NetWorkUtil.getCurrentNetworkType(mCtx));
			holder.networkNameTextView.setText(NetWorkUtil.getWifiName(mCtx));
			
			holder.networkTypeTextView.setText(NetWorkUtil.getCurrentNetworkType(mCtx));
			holder.networkNameTextView.setText(NetWorkUtil.getWifiName(mCtx));
			
		} else {
			// Any other row, such as the message component (id 2), has no layout here: an empty view.
			item = new View(mCtx);
		}
		
		return item;
	}

	
	// Reports whether URL parameters could be built, along with the map; on failure the map is
	// null.
	private interface OnGetParamMapSuccess{
		void onSucess(boolean success, ParameterMap param);
	}
	
	// Auth type 2 builds parameters at once. Any other type first needs a cached code and a valid
	// timestamp. If these fail, type 5 still builds parameters without fetching. Every other type
	// asks the server for a new code and builds only if that succeeds. The callback may therefore
	// run at once or later from the HTTP response.
	private void constructUrlParams(final Component component, final OnGetParamMapSuccess success) {
		final MicroApp app = AppOperationUtil.load(component.getAppId());
		
		if (app.getAuthType() == 2) {
			success.onSucess(true, constructUrlParams(app, component));
		} else {
			if (SettingManager.containsValidCode(mCtx, app) && DateUtil.isValidTimeStamp(mCtx, app)) {
				success.onSucess(true, constructUrlParams(app, component));
			} else {
				//need authentication again
				if (app.getAuthType() == 5) {
					success.onSucess(true, constructUrlParams(app, component));
					return;
				}
				getAppValidCode(app, new OnGetAppValidateCodeSuccess() {
					@Override
					public void onSucess(boolean success1) {
						if (success1) {
							success.onSucess(true, constructUrlParams(app, component));
						} else {
							success.onSucess(false, null);
						}
					}
				});
			}
		}
	}

	// Each call records a visit statistic before signing, so every load of a URL row counts as a
	// visit.
	private ParameterMap constructUrlParams(MicroApp app, Component component) {
		AppOperationUtil.saveVisitStatistic(app, mCtx);
		ParameterMap param = null;
		param = SeuMobileUtil.buildSignUrlParam(mCtx, app);
		// For native APK apps, the key/value pairs parsed from the component's main URL are added
		// to the signed parameters. Any exception is logged and shown as a toast, and the
		// parameters built up to that point are still returned.
		if(app.getType()==MicroApp.AppType_NativeApk){
			IntentPath path = AppOperationUtil.getIntentPath(component.getMainUrl());
			ComponentName component1 = new ComponentName(app.getInstallUrl(), path.getName());
			try {
				new Intent().setComponent(component1);
				if (path.getParams() != null) {
					for (Object key : path.getParams().keySet()) {
						String keyStr = key.toString();
						param.putParameter(keyStr, path.getParams().get(keyStr));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
				ToastUtil.show("构建url参数出错！");
			}
		}
		return param;
	}


	private interface OnGetAppValidateCodeSuccess{
		void onSucess(boolean success);
	}
	
	// Reports false without a request when there is no current user. A "1" result stores the
	// response's data object in the preference cache under appId + "_code_" + userId (app 12, user
	// 7 gives "12_code_7") and reports true. Any other result, a JSON error or a failed request
	// reports false. A null response body calls neither branch.
	public void getAppValidCode(final MicroApp app, final OnGetAppValidateCodeSuccess success) {
		RequestParams params = new RequestParams();
		final User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			success.onSucess(false);
			return;
		}
		params.put("id", app.getAppId());
		params.put("userId",user.getId());
		params.put("uxid", user.getUxid());
		params.put("group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
		params.put("device", SeuMobileUtil.getUserSerialNoMd5(mCtx));
		params.setNeedLogin(true);
		params.put("ip", SeuUtil.getIp(mCtx));
		SeuHttpClient.getClient().post(Urls.Get_App_Valid_Code, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1")) {
									JSONObject data = response.getJSONObject("data");

									User currentUser = SeuMobileUtil.getCurrentUser();
									
									// Without a current user, the key is built from a new empty
									// User object.
									if(currentUser==null){
										currentUser = new User();
									}
									
									PreferenceUtil.getInstance(mCtx).saveCacheSys(
											app.getAppId() + "_code_" + currentUser.getId(),
											data.toString());

									success.onSucess(true);
								} else {
									SeuLogUtil.error(this.toString(), response.getString("reason"));
									success.onSucess(false);
								}

							} catch (JSONException e) {
								SeuLogUtil.error(e);
								
								success.onSucess(false);
							}
						}
						super.onSuccess(arg0, arg1, response);
					}
					@Override
					public void onFinish() {
						super.onFinish();
					}
					
					@Override
					public void onFailure(int arg0, Header[] arg1, Throwable arg2, JSONObject arg3) {
						success.onSucess(false);
						super.onFailure(arg0, arg1, arg2, arg3);
					}
				});
	}

	private View getUrlView(int position, final Component component, final IndexHolder holder) {
		View item = null;
		// URL and local HTML components share the web view layout. Zoom, wide viewport and
		// overview mode are turned off so the page renders at the row's own width.
		if (getItemViewType(position) == Type_URL || getItemViewType(position) == Type_LocalHtml) {
			item = inflater.inflate(R.layout.index_url_componment, null);
			final SeuWebView webview = (SeuWebView) item.findViewById(R.id.index_url_webview);
			WebSettings webSettings = webview.getSettings();
			webSettings.setBuiltInZoomControls(false);
			webSettings.setUseWideViewPort(false);
			webSettings.setLoadWithOverviewMode(false);
			webview.setFocusableInTouchMode(false);
			holder.webView = webview;
			
			final ItemIndexUpdateLayout updateLayout = (ItemIndexUpdateLayout) item.findViewById(R.id.update);
			updateLayout.setVisibility(View.GONE);
			
			constructUrlParams(component, new OnGetParamMapSuccess() {
				@Override
				public void onSucess(boolean success, ParameterMap param) {
					if (success) {
						String url = component.getMainUrl();
						String tag = "?";
						if(url.lastIndexOf("?")!=-1){
							tag="&";
						}
						
						JSAddress jsAddress = new JSAddress(
								"w", component
										.getComId() + "");
						String urlParams = param.toString();
						webview.loadUrl(url
								+ tag
								+ urlParams, jsAddress
								.toString());
					}
				}
			});
			
			// A height of 0 keeps the layout's own height; any other value is taken in dp and
			// converted to pixels.
			if (component.getHeight() != 0) {
				int height = UICommonUtil.dp2px(mCtx, component.getHeight());
				holder.webView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, height));
			}
			
		}
       
		// A native widget is loaded from widgets.jar in the app's directory, using the class named
		// by the main URL. It receives the URL's query parameters and the signed intent extras
		// through its WidgetContext. A missing jar gives a placeholder text view instead.
		// Exceptions while loading are logged.
		if (getItemViewType(position) == Type_NativeApp) {
			final String appName = SettingManager.getSettingsManager(mCtx)
					.getAppDirectory(component.getAppId())
					+ File.separator
					+ "widgets.jar";
			if (new File(appName).exists()) {
				try {
					WidgetContext widgetContext = new WidgetContext(mCtx,
							component.getAppId() + "");
					item = WidgetClassLoader.newWidget(widgetContext,
							component.getMainUrl());
					MicroApp microApp = AppOperationUtil.load(component.getAppId());
					IntentPath path = AppOperationUtil.getIntentPath(component.getMainUrl());
					if (path.getParams() != null) {
						for (Object key : path.getParams().keySet()) {
							String keyStr = key.toString();
							widgetContext.putExtra(keyStr, path.getParams().get(keyStr));
						}
					}
					widgetContext.putExctra(SeuMobileUtil.buildSignIntent(mCtx, microApp));
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}

			} else {
				TextView textView = new TextView(mCtx);
				textView.setText("未找到本地化组件~~~~");
				item = textView;
			}
			if (component.getHeight() != 0) {
				int height = UICommonUtil.dp2px(mCtx, component.getHeight());
				// Sized with AbsListView.LayoutParams here, while the web view above uses
				// FrameLayout.LayoutParams.
				item.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, height));
			}

		}
		return item;
	}
	
	
	// After confirmation the app is unmarked as an index app both through AppOperationUtil and in
	// the database, then removed from apps. A database failure is only logged: the toast, list
	// removal and refresh still happen.
	public void delAppClickListener(final MicroApp item) {

		AlertDialogUtil.confirm(mCtx, new AlertDialogConfirmListener() {
			
			@Override
			public void onConfirm() {
				AppOperationUtil.setUserAppIndex(item.getAppId(), false);
				item.setIsIndexApp(0);
				try {
					appDao = dbHelper.getMicroAppDao();
					appDao.update(item);
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				ToastUtil.show("移除成功");

				apps.remove(item);

				appAdapter.notifyDataSetChanged();
				IndexNoCardAdapter.this.notifyDataSetChanged();
			}
		}, new String[] {mCtx.getResources().getString(R.string.tip_app_delete_tip)});
	}


	// Refreshes the app row only if it has already been built and cached under id 3; otherwise
	// does nothing.
	public void setAppData() {
		View view = Util.get(3L);
		if(view==null){
			return;
		}
		IndexHolder holder = (IndexHolder) view.getTag();
		setAppData(holder);
	}

	// Newer versions get drag reordering plus a long-press that starts a platform drag, with the
	// position passed as local state. The small version gets a plain click to open an app and a
	// long-press to delete one.
	public void setAppData(final IndexHolder holder) {
	
		if(!SeuMobileApplication.smallVersionHoneycomb()){
			((DragSortGridView)holder.gridView).setDragReorderListener(R.id.del_signal_app, 
					mDragReorderListener);
			holder.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@TargetApi(11)
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View view,
						int pos, long arg3) {
					// The last slot in apps cannot be dragged, so the long-press is passed on.
					if(pos == apps.size()-1){
						return false;
					}
					appAdapter.notifyEditable(true);
					notifyDataSetChanged();
					view.startDrag(null, new View.DragShadowBuilder(view), pos, 0);
					return true;
				}
			});
		}else{
			holder.gridView.setOnItemLongClickListener(longlistener);
			holder.gridView.setOnItemClickListener(itemListener);
		}
		 
		// A new adapter is made over the shared apps list on each call, so edit state in an
		// earlier adapter is dropped.
		appAdapter = new IndexAppAdapter<MicroApp>(mCtx, apps, this);
		

		// The grid height works out to max(rows, ceil(appCount / cols)) rows of 100 dp each. With
		// 4 cols and 2 rows: 5 apps gives ceil 2, so 2 rows; 10 apps gives ceil 3, so 3 rows; 0
		// apps still gives 2 rows.
		int height = 0;
		int onePage = SeuMobileUtil.getIndexAppCols(mCtx) * SeuMobileUtil.getIndexAppRows(mCtx);
		int browseCnt = apps.size();
		int endLineCnt = browseCnt / SeuMobileUtil.getIndexAppCols(mCtx);
		if (browseCnt % SeuMobileUtil.getIndexAppCols(mCtx) > 0) {
			endLineCnt += 1;
		}
		
		
		
		if (browseCnt <= onePage) {
			height = SeuMobileUtil.getIndexAppRows(mCtx);
		} else {
			height = endLineCnt;
			endLineCnt = Math.max(SeuMobileUtil.getIndexAppRows(mCtx), endLineCnt);
		}
		
		int temp = UICommonUtil.dp2px(mCtx, 100);
		
		height = endLineCnt > height?endLineCnt:height;
		
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,temp*height );
		
		
		
		if (holder.gridView != null) {
			holder.gridView.setLayoutParams(params);
			holder.gridView.setAdapter(appAdapter);
			if(!SeuMobileApplication.smallVersionHoneycomb()){
				((DragSortGridView)holder.gridView).
				setOnReorderingListener(dragSortListener);
			}
			// Kept so that dragSortListener can reach the adapter currently bound to the grid.
			mGridView = holder.gridView;
		}

	}
	
	
	// Refreshes the news row only if it has been built and cached under id 1.
	public void setNewsData() {
		
		View view = Util.get(1L);
		
		if(view==null){
			return;
		}
		
		IndexHolder holder = (IndexHolder) view.getTag();
		setNewsData(holder);
	}


	// The pager always gets the shared image adapter, even when it has nothing to show. The
	// indicator and auto-scroll start only when there are articles.
	public void setNewsData(IndexHolder holder) {
		imageAdapter = IndexImageIndicatorApapter.getInstance(mCtx, indexArticles);
		imageAdapter.notifyDataSetChanged();
		holder.mPager.setAdapter(imageAdapter);

		if (indexArticles != null && indexArticles.size() > 0) {
			holder.mIndicator.setViewPager(holder.mPager, 0);
			holder.mIndicator.notifyDataSetChanged();
			
			String timeInterval = PreferenceUtil.getInstance(mCtx).queryPersistSysString("scrollTime");
			// A non-empty "scrollTime" other than "0" sets the shared auto-scroll interval. A
			// value that is not a number is logged, and the previous interval is kept.
			if(timeInterval!=null && timeInterval.length()>0 && !timeInterval.equals("0")) {
				 try {
					AutoScrollUtil.SCROLL_TIME = Integer.parseInt(timeInterval);
				} catch (NumberFormatException e) {
					Log.e("AutoScrollUtil", "NumberFormatException"+ e.getMessage());
					SeuLogUtil.error(e);
				}
			}
			
			AutoScrollUtil.init(holder.mIndicator);
			AutoScrollUtil.start();
		}
	}
	
	

	
	
	
	////////////////////gridview响应拽动/////////////////////////////////////
	private DragReorderListener mDragReorderListener = new DragReorderListener() {
		/**
		 * Move the item from src position to destination.
		 */
		@Override
		public void onReorder(int src, int dst) {
			// Only redraws here; the actual move in the data is done by
			// dragSortListener.onReordering.
			appAdapter.notifyDataSetChanged();
			notifyDataSetChanged();
			
		}

		/**
		 * The item in position has been clicked.
		 */
		@Override
		public void onItemClicked(int position) {
			// While the grid is in edit mode, a click leaves edit mode instead of opening the app.
			if(SeuMobileApplication.indexAppEdit){
				appAdapter.notifyEditable(false);
			}else{
				gridAppClick(position);	
			}
		}

		/**
		 * The item in position has been improperly-unclicked. Note: this do not
		 * always works as expected. May cause Android framework strict-mode
		 * violation.
		 */
		@Override
		public void onItemLongClicked(int position) {
		}

		/**
		 * A specific grid item view is in process of editing.
		 */
		@Override
		public void onEditAction(int position) {
	
		}

		/**
		 * Movement ended, actions of this sort would potentially results in a
		 * timed storage operation.
		 */
		@Override
		public void onDragEnded() {
		
		}
	};
	
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(android.widget.AdapterView<?> arg0, View arg1,
				int pos, long arg3) {
			// Open failure uninstalls the app and drops it from the grid; a delete from the open
			// flow only drops it. Apps of type 5 are not opened.
			final MicroApp app = apps.get(pos);
			AppOperationUtil instance = AppOperationUtil.getInstance(mCtx);
			instance.setOpenListener(new AppOpenListener() {

				@Override
				public void onOpenFailure() {
					AppOperationUtil.uninstallApp(app, mCtx);

					apps.remove(app);
					appAdapter.notifyDataSetChanged();
					IndexNoCardAdapter.this.notifyDataSetChanged();
				}

				@Override
				public void onDelete() {
					apps.remove(app);

					appAdapter.notifyDataSetChanged();
					IndexNoCardAdapter.this.notifyDataSetChanged();
				}
			});
			if (app.getType() != 5) {
				instance.openAppMethod(app);
			} else {
				app.isLast();
			}
		}
	};
	
	private void gridAppClick(int pos){
		// A position of -1 is ignored.
		if (pos == -1){
			return;
		}
		final MicroApp app = apps.get(pos);
		AppOperationUtil instance = AppOperationUtil.getInstance(mCtx);
		instance.setOpenListener(new AppOpenListener() {

			@Override
			public void onOpenFailure() {
				AppOperationUtil.uninstallApp(app, mCtx);

				apps.remove(app);
				appAdapter.notifyDataSetChanged();
				IndexNoCardAdapter.this.notifyDataSetChanged();
			}

			@Override
			public void onDelete() {
				apps.remove(app);

				appAdapter.notifyDataSetChanged();
				IndexNoCardAdapter.this.notifyDataSetChanged();
			}
		});
		if (app.getType() != 5) {
			instance.openAppMethod(app);
		}
	}
	
	
	private AdapterView.OnItemLongClickListener longlistener =   new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int pos, long arg3) {
			MicroApp item = apps.get(pos);
			// The item flagged as last cannot be deleted, so the long-press is passed on.
			if (item.isLast()) {
				return false;
			}
			
			delAppClickListener(item);
			return true;
		}
	};
	
	///////////////////////////////////////////////////////////////////
	
		private Thread mThread;
		
		// Stop flag shared with the runnable, which checks it before saving each app.
		private boolean mStopThread = false;
		/*
		 * 应用设置拽动项被监听事件触发
		 */
		private DragSortGridView.OnReorderingListener dragSortListener = new DragSortGridView.OnReorderingListener() {
			@Override
			public void onReordering(int src, int dst) {
				// Applies the move to the grid's adapter, then starts a new thread to save the
				// sort order.
				final IndexAppAdapter adapter = (IndexAppAdapter) mGridView.getAdapter();
				adapter.reorder(src, dst);
				
				mStopThread = true;
				mThread = new Thread(runnable);
				mThread.start();
				mStopThread = false;
			}
		};
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Saves a 1-based sort index equal to each app's position, skipping type 5 apps
				// without renumbering. For [A, B(type 5), C] this stores A=1 and C=3. If the stop
				// flag is seen, it is cleared along with mThread and the loop ends early.
				for (int i = 0; i < apps.size(); i++) {
					//把mStopThread设成true时停止该线程
					if (mStopThread) {
						mStopThread = false;
						mThread = null;
						return;
					} 

					MicroApp microApp = apps.get(i);
					if(microApp.getType()!= 5){
						AppOperationUtil.setUserAppIndexSort(microApp.getAppId(), (i+1));
					}
				}

			}
		};
	
	
		
	//////////////////////////////////////////////////////////////////
		
		
	public static class IndexHolder {
		/**
		 * Holds the child views of one row and is set as that row's tag. Only the fields for the
		 * row's kind are filled, and the rest stay null. mScrollView is the view registered with
		 * Util for the component id.
		 */
		MyHorizontalScrollView mScrollView;
		ViewGroup mFront;
		
		TextView textView1;
		TextView showMoreView;
		LinearLayout appInfo_layout;
		TextView titleView;
		LinearLayout showMoreLayout;
		
		RoundCirclePageIndicator mIndicator;
		ViewPager mPager;
		
		LinearLayout msg_ll1;
		LinearLayout msg_ll2;
		LinearLayout msg_ll3;
		TextView textView3;
		
		TextView textView2;
		
		GridView gridView;
		
		SeuWebView webView;
		
		TextView wifiSetTextView;
		TextView networkNameTextView;
		TextView networkTypeTextView;
		TextView accountBindStateTextView;
		TextView connectNetworkStateTextView;
		TextView loginTimeTextView;
	}

}
