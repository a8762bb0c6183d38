/*
 * Builds the home screen list as a RecyclerView adapter with one row per Component: an image-news
 * carousel, a paged app grid, a favourites pager, a recommended-apps grid, a network status card,
 * embedded web components, a focus bar and a login prompt. getItemViewType maps each component to
 * a row type, and onCreateViewHolder inflates a layout for it, with variants picked by static Urls
 * flags. onBindViewHolder passes each holder to a set...Data helper that fills it from static
 * lists such as apps, collectData, recomendData, indexArticles and dummyapps. Those lists and
 * several child adapters are public static, so every instance shares them and other classes can
 * read or replace them. When an app fails to open or is deleted, its components are removed from
 * the shared components list and the rows are rebuilt with notifyDataSetChanged.
 */
package com.minonix.iportal.index;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.adapter.IndexAppAdapter;
import com.minonix.iportal.adapter.IndexAppPagerAdapter;
import com.minonix.iportal.adapter.IndexImageIndicatorApapter;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.app.ShtvuAddAppActivity;
import com.minonix.iportal.componment.ComponentConfigActivity;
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
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.NoFastClickUtil;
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import skin.support.content.res.SkinCompatResources;

/**
 * Keeps the caller's component list by reference and removes entries from it when an app fails
 * authentication, fails to open or is deleted, so the caller's list shrinks too.
 */
public class IndexRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row type ids returned by getItemViewType and matched in onCreateViewHolder; Type_Unknown
     * marks components that get an empty placeholder row.
     */
    private static final int Type_News = 1;//图片新闻
    private static final int Type_App = 2;//搜索应用
    private static final int Type_Pending = 3;//待审核
    private static final int Type_URL = 4;//组件：url注册
    private static final int Type_LocalHtml = 6;//组件：html注册
    private static final int Type_Collect_App = 7;//应用收藏：本地应用注册
    private static final int Type_Recomend_App = 8;//推荐应用
    private static final int Type_Index = 9;//首页应用
    private static final int Type_Mine_Focus_Bar = 12;//重点关注
    private static final int Type_UnLogin = 13;//未登录时提示样式
    private static final int Type_Unknown = -1;//未知组件占位
    /**
     * The hosting activity, used as the Context and to start activities for results, so those
     * results return to it.
     */
    private SudyActivity mCtx;
    private List<Component> components;
    private LayoutInflater inflater;
    /**
     * Static and shared by all instances; setAppData leaves it pointing at the adapter of the last
     * page it built, and the drag, delete and show-more handlers call through it.
     */
    public static IndexAppPagerAdapter<MicroApp> appAdapter;
    /**
     * Set by setCollectData to the adapter of the last favourites page it built; null until the
     * favourites row is first bound with at least one app.
     */
    public IndexAppPagerAdapter<CacheApp> adapter;
    /**
     * Replaced with a new adapter every time the recommended row is bound.
     */
    public static IndexRecommAppAdapter<CacheApp> recomendAdapter;
    /**
     * Takes this adapter's toString() value as the tag getDataFromNet uses when it logs a server
     * error.
     */
    public String TAG = this.toString();
    public static List<MicroApp> defaultData = new ArrayList<>();//默认应用
    /**
     * Working copy of apps that the app pager pages over; setAppData refills it from apps, and
     * showMoreLayoutClick refills or trims it.
     */
    private List<MicroApp> appsShow = new ArrayList<>();//展示的应用列表
    /**
     * Source list for the app pager and the delete flow; openMicroApp(int) and the long-press
     * listener look positions up in it.
     */
    public static List<MicroApp> apps = new ArrayList<>();//应用列表
    public static List<HomePageArticle> indexArticles = new ArrayList<>();
    public static List<CacheApp> collectData = new ArrayList<>();//收藏应用
    public static List<CacheApp> recomendData = new ArrayList<>();//推荐应用
    public static List<CacheApp> hotData = new ArrayList<>();//热门应用
    public static List<DummyApp> dummyapps = new ArrayList<>();//首页功能
    /**
     * Id parsed from the testVersion JSON of the last tapped recommended app; getDataFromNet
     * copies it at once because a later tap can overwrite it.
     */
    long appId = 0;
    /**
     * Assigned inside getDataFromNet's success callback; testapp is the app opened once the detail
     * request succeeds.
     */
    private Dao<CacheApp, Long> cappDao = null;
    private CacheApp testapp;
    private DBHelper dbHelper;
    private long XSKBComId;
    private long RCComId;
    private boolean autoLogin = false;
    /**
     * Obtained through IndexImageIndicatorApapter.getInstance on each bind of the news row and set
     * on the carousel pager.
     */
    public static IndexImageIndicatorApapter imageAdapter;//图片新闻轮播
    public static IndexFirstAdapter dumappAdapter;//首页图标
    public static IndexAppAdapter<MicroApp> defaultAdapter;//默认应用
    /**
     * Department text cached for the signed-in user; it is queried only while null or empty, so
     * later binds reuse the stored value.
     */
    public static String orgName = "";
    /**
     * Page views for the favourites pager; cleared at the start of every setCollectData so pages
     * do not pile up across binds.
     */
    private List<View> pagerList = new ArrayList<>();
    private int collectPageSize_TwoLines = 8;//每页2行展示个数
    private int collectPageSize_SingleLine = 4;//每页1行展示个数
    private int collectPageSize_ThreeLines = 12;//每页3行展示个数
    private int mPageSize = 8;//每页展示个数
    /**
     * Page count of the app pager, computed in setAppData from appsShow and mPageSize.
     */
    private int totalPage;//总页数
    /**
     * Number of apps kept when the app list is collapsed; refreshed from
     * SeuMobileUtil.getIndexAppTotal when the app, favourites or index row binds, and used by
     * showMoreLayoutClick.
     */
    private int indexAppTotal;
    /**
     * Favourites page count, set only in the banner branches of setCollectData; it is handed to
     * the spring indicator and decides whether the indicator shows.
     */
    private int collectTotalPage;
    /**
     * Static expand/collapse state of the app list; true means the next show-more tap expands to
     * every app.
     */
    private static boolean isClose = true;
    /**
     * Static flag set by setWifiData to whether a user was signed in at the last bind of the
     * network card.
     */
    private static boolean isHasUser = false;
    /**
     * Page views for the app pager, cleared and rebuilt on each setAppData.
     */
    private List<View> viewPagerList = new ArrayList<>();

    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        @TargetApi(11)
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openMicroApp(position);
        }
    };

    // 长按删除应用
    private AdapterView.OnItemLongClickListener longlistener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            MicroApp app = apps.get(position);
            // The trailing add entry (isLast) cannot be deleted; returning false leaves the long
            // press unconsumed.
            if (app.isLast()) {
                return false;
            }
            delAppClickListener(app);
            return true;
        }
    };

    /**
     * Stores the activity, an inflater and the shared DBHelper instance; no rows are built until
     * RecyclerView asks for them.
     */
    public IndexRecyclerAdapter(SudyActivity ctx, List<Component> components) {

        this.mCtx = ctx;
        this.inflater = LayoutInflater.from(mCtx);
        this.components = components;
        this.dbHelper = DBHelper.getInstance(ctx);
    }

    /**
     * Fixed component ids are checked before the component type, so an id of 1, -1 or 3 to 6 wins
     * over any type. An unmatched component gets an empty placeholder type.
     */
    @Override
    public int getItemViewType(int position) {
        Component component = components.get(position);
        if (component.getComId() == 1L) {
            //在线新闻
            return Type_News;
        } else if (component.getComId() == -1L) {
            //图标应用
            return Type_Index;
        } else if (component.getComId() == 3L) {
            //搜索应用
            return Type_App;
        } else if (component.getComId() == 4L) {
            //待审核
            return Type_Pending;
        } else if (component.getComId() == 5L) {
            //应用收藏
            return Type_Collect_App;
        } else if (component.getComId() == 6L) {
            //推荐应用
            return Type_Recomend_App;
        } else if (component.getType() == Component.Component_UrlType) {
            return Type_URL;
        } else if (component.getType() == -20) {
            return Type_Mine_Focus_Bar;
        } else if (component.getType() == -30) {
            return Type_UnLogin;
        } else if (component.getType() == Component.Component_LocalHtmlType) {
            // A local-html component whose app name equals the recommended-apps label is drawn as
            // the favourites row when Urls.TargetType is 329; every other local-html component
            // gets the web row. getAppName() must not be null here.
            if (component.getAppName().equals("推荐应用") && Urls.TargetType == 329)
                return Type_Collect_App;
            return Type_LocalHtml;
        }
        return Type_Unknown;
    }


    @Override
    public int getItemCount() {
        return components.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type maps to one holder class. Several types choose between two layouts by
        // Urls.indexUiType or Urls.IndexType, and the holder constructors check the same flags to
        // decide which views to look up.
        if (viewType == Type_News) {
            Log.e("yang", "Type_News");
            if (Urls.indexUiType == 1) {
                return new NewsViewHolder(inflater.inflate(R.layout.index_image_hljys, parent, false));
            } else {
                return new NewsViewHolder(inflater.inflate(R.layout.index_imageindicator, parent, false));
            }
        }
        if (viewType == Type_Index) {
            Log.e("yang", "Type_Index");
            return new IndexViewHolder(inflater.inflate(R.layout.index_index_first, parent, false));
        }
        if (viewType == Type_App) {
            Log.e("yang", "Type_App");
            return new AppViewHolder(inflater.inflate(R.layout.index_app, parent, false));
        }
        if (viewType == Type_Pending) {
            Log.e("yang", "Type_Pending");
            return new PendViewHolder(inflater.inflate(R.layout.index_remark, parent, false));
        }
        if (viewType == Type_Collect_App) {//应用收藏
            Log.e("yang", "Type_Collect_App");
            if (Urls.indexUiType == 1) {
                return new CollectViewHolder(inflater.inflate(R.layout.index_seu_collect, parent, false));
            } else
                return new CollectViewHolder(inflater.inflate(R.layout.index_header_app_collect, parent, false));
        }
        if (viewType == Type_Recomend_App) {//推荐应用和热点应用
            Log.e("yang", "Type_Recomend_App");
            return new RecommdViewHolder(inflater.inflate(R.layout.index_recommend_hot_app, parent, false));
        }
        // URL and local-html components share one web-view layout and holder, and onBindViewHolder
        // treats them the same.
        if (viewType == Type_URL || viewType == Type_LocalHtml) {//组件类型
            Log.e("yang", "Type_URL Type_LocalHtml");
            return new UrlViewHolder(inflater.inflate(R.layout.index_url_componment, parent, false));
        }
        // For the focus bar, IndexType 1 takes precedence over indexUiType 1 when both are set.
        if (viewType == Type_Mine_Focus_Bar) {
            if (Urls.IndexType == 1) {//重点关注
                return new MineFocusBarHolder(inflater.inflate(R.layout.index_suda_mine_focus_bar, parent, false));
            } else if (Urls.indexUiType == 1) //重点关注
                return new MineFocusBarHolder(inflater.inflate(R.layout.index_seu_mine_focus_bar, parent, false));
        }
        if (viewType == Type_UnLogin) {
            if (Urls.IndexType == 1) {//未登录提示
                return new UnLoginHolder(inflater.inflate(R.layout.index_uitype_suda_unlogin, parent, false));
            } else
                return new UnLoginHolder(inflater.inflate(R.layout.index_unlogin, parent, false));
        }
        // An unknown component gets a holder around an empty View, so it takes a row slot but
        // shows nothing, and no bind branch matches it.
        if (viewType == Type_Unknown) {
            return new RecyclerView.ViewHolder(new View(mCtx)) {
            };
        }
        return null;
    }

    class ReactRiChengHolder extends RecyclerView.ViewHolder {
        private CardView reactRootView;

        public ReactRiChengHolder(View itemView) {
            super(itemView);
            reactRootView = (CardView) itemView.findViewById(R.id.react_root);
        }
    }

    class ReactClassesHolder extends RecyclerView.ViewHolder {
        private CardView reactRootView;

        public ReactClassesHolder(View itemView) {
            super(itemView);
            reactRootView = (CardView) itemView.findViewById(R.id.react_root);
        }
    }

    /**
     * Holds the focus bar views; which of them exist depends on Urls.IndexType and
     * Urls.indexUiType.
     */
    class MineFocusBarHolder extends RecyclerView.ViewHolder {

        private TextView managerComponentTv;
        private RelativeLayout mSudaMineFocusBarRl;
        private LinearLayout managerComponentLl;

        /**
         * Views are looked up only for the flag that chose the layout, so fields belonging to the
         * other layout stay null; onBindViewHolder touches each field only under the same flag.
         */
        public MineFocusBarHolder(@NonNull View itemView) {
            super(itemView);
            if (Urls.IndexType == 1) {
                managerComponentTv = itemView.findViewById(R.id.manager_component_tv);
                mSudaMineFocusBarRl = itemView.findViewById(R.id.mine_focus_rl);
            }
            if (Urls.indexUiType == 1) {
                managerComponentLl = itemView.findViewById(R.id.manager_component);
            }
        }
    }

    /**
     * Dispatches on the holder class rather than the view type. A recycled holder keeps the views
     * and listeners from its last position, so any branch must set every visibility and listener
     * it relies on.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Component component = components.get(position);
        if (holder instanceof NewsViewHolder) {
            // TargetType 311 shows the user header and default-app grid under the carousel;
            // setNewsData fills them only in that case and returns early otherwise.
            if (Urls.TargetType == 311) {
                ((NewsViewHolder) holder).appInfo_layout.setVisibility(View.VISIBLE);
                ((NewsViewHolder) holder).gridLayout.setVisibility(View.VISIBLE);
            } else {
                ((NewsViewHolder) holder).appInfo_layout.setVisibility(View.GONE);
                ((NewsViewHolder) holder).gridLayout.setVisibility(View.GONE);
            }
            setNewsData(((NewsViewHolder) holder));
        } else if (holder instanceof AppViewHolder) {
            // The card background drawable is applied only when Urls.HasRange is 1 and TargetType
            // is outside the listed values; the same check repeats for the favourites, recommended
            // and web rows.
            if (Urls.HasRange == 1 && Urls.TargetType != 261 && Urls.TargetType != 231 && Urls.TargetType != 241 && Urls.TargetType != 271 && Urls.TargetType != 313)
                ((AppViewHolder) holder).appInfo_layout.setBackgroundResource(R.drawable.index_item_bg);
            setAppData(((AppViewHolder) holder));
        } else if (holder instanceof IndexViewHolder) {
            ((IndexViewHolder) holder).gridView.setNumColumns(4);
            setIndexData(((IndexViewHolder) holder));
        } else if (holder instanceof PendViewHolder) {
            final PendViewHolder pendViewHolder = (PendViewHolder) holder;
            // Fills the network card at once; two of its fields may be updated later from an
            // asynchronous Wi-Fi query.
            setWifiData(pendViewHolder);
            pendViewHolder.wifiSetTextView.setOnClickListener(new View.OnClickListener() {

                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {
                    NetWorkUtil.getWifiName(mCtx);
                }
            });
        } else if (holder instanceof CollectViewHolder) {
            if (Urls.HasRange == 1 && Urls.TargetType != 261 && Urls.TargetType != 231 && Urls.TargetType != 241 && Urls.TargetType != 313 && Urls.TargetType != 271)
                ((CollectViewHolder) holder).appInfo_layout.setBackgroundResource(R.drawable.index_item_bg);
            setCollectData(((CollectViewHolder) holder));
        } else if (holder instanceof RecommdViewHolder) {
            if (Urls.HasRange == 1 && Urls.TargetType != 261 && Urls.TargetType != 231 && Urls.TargetType != 241 && Urls.TargetType != 313 && Urls.TargetType != 271)
                ((RecommdViewHolder) holder).appInfo_layout.setBackgroundResource(R.drawable.index_item_bg);
            ((RecommdViewHolder) holder).gridView.setNumColumns(4);
            setRecomendData(((RecommdViewHolder) holder));
        } else if (holder instanceof UrlViewHolder) {//本地注册、第三方注册
            final UrlViewHolder urlholder = ((UrlViewHolder) holder);
            // Zoom controls, wide viewport, overview scaling and touch focus are all turned off,
            // so the embedded page renders at its own size inside the card.
            urlholder.webview.getSettings().setBuiltInZoomControls(false);
            urlholder.webview.getSettings().setUseWideViewPort(false);
            urlholder.webview.getSettings().setLoadWithOverviewMode(false);
            urlholder.webview.setFocusableInTouchMode(false);
            if (Urls.TargetType == 901)
                urlholder.webview.setVerticalScrollBarEnabled(false);

            if (Urls.HasRange == 1 && Urls.TargetType != 261 && Urls.TargetType != 231 && Urls.TargetType != 241 && Urls.TargetType != 313 && Urls.TargetType != 271)
                ((UrlViewHolder) holder).appInfo_layout.setBackgroundResource(R.drawable.index_item_bg);

            ((UrlViewHolder) holder).updateView.setTag("" + component.getAppId());
            try {
                // Tags the update view with the component's app id, then looks for pending
                // UpdateApp rows whose orginAppId equals that id; only the first match is used.
                final List<UpdateApp> upApps = dbHelper.getUpdateAppDao().queryForEq("orginAppId", component.getAppId());
                if (upApps != null && upApps.size() > 0) {
                    final ItemIndexUpdateLayout updateView = ((UrlViewHolder) holder).updateView;
                    ((UrlViewHolder) holder).updateView.setVisibility(View.VISIBLE);
                    ConnectivityManager connectivityManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        // On Wi-Fi the update starts at once; on any other network the card shows
                        // update and cancel buttons; with no active network the card is hidden.
                        boolean isWifi = networkInfo.getTypeName().equalsIgnoreCase("WIFI");
                        if (isWifi) {
                            ((UrlViewHolder) holder).updateView.setState(1);
                            updateIndexCard(upApps.get(0), updateView);
                        } else {
                            ((UrlViewHolder) holder).updateView.setState(0);
                            ((UrlViewHolder) holder).updateView.setUpdateListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    updateIndexCard(upApps.get(0), updateView);
                                }
                            });
                            ((UrlViewHolder) holder).updateView.setCancelListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    updateView.setVisibility(View.GONE);
                                    // Cancelling hides the card and posts an AppUpdateEvent on the
                                    // shared bus, carrying the app id as text.
                                    AppUpdateEvent event = new AppUpdateEvent(component.getAppId() + "");
                                    BusProvider.getInstance().post(event);
                                }
                            });
                        }
                    } else {
                        ((UrlViewHolder) holder).updateView.setVisibility(View.GONE);
                    }

                } else {
                    ((UrlViewHolder) holder).updateView.setVisibility(View.GONE);
                }
            } catch (SQLException e) {
                // A database error is only printed, so the update view keeps the visibility the
                // recycled holder already had.
                e.printStackTrace();
            }
            // A non-zero component height, given in dp, is converted by UICommonUtil.dp2px and
            // fixes the web view height; zero keeps the layout's own height.
            if (component.getHeight() != 0) {
                Log.e("test", "测试" + component.getName() + "___高度" + component.getHeight());
                int height = UICommonUtil.dp2px(mCtx, component.getHeight());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                urlholder.webview.setLayoutParams(params);
            }

            // With no network, no URL is loaded, so the web view keeps whatever it showed before.
            if (NetWorkHelper.isNetworkAvailable((mCtx))) {
                constructUrlParams(component, new OnGetParamMapSuccess() {

                    @Override
                    public void onSucess(boolean isvalid, ParameterMap paramMap) {
                        if (isvalid) {
                            String mainurl = component.getMainUrl();
                            String url = mainurl;
                            // Joins the parameters with '?' when the main URL has none, else with
                            // '&'; for example /page becomes /page?params, and /page?a=1 becomes
                            // /page?a=1&params.
                            if (mainurl.lastIndexOf("?") == -1) {
                                //没有问号
                                url += "?";
                            } else {
                                url += "&";
                            }
                            // The JSAddress built from "w" and the component id is passed to
                            // loadUrl together with the full URL.
                            JSAddress address = new JSAddress("w", String.valueOf(component.getComId()));
                            ((UrlViewHolder) holder).webview.loadUrl(url + paramMap.toString(), address.toString());
                        }

                    }
                });
            }
        } else if (holder instanceof UnLoginHolder) {
            setUnLoginData(((UnLoginHolder) holder));
        } else if (holder instanceof MineFocusBarHolder) {
            // Tints the focus bar with the skin's primary color at alpha 35 out of 255, about 14%
            // opacity.
            if (Urls.IndexType == 1) {
                int primaryColor = SkinCompatResources.getColor(mCtx, R.color.primaryColor);
                int alphaColor = ColorUtils.setAlphaComponent(primaryColor, 35);
                ((MineFocusBarHolder) holder).mSudaMineFocusBarRl.setBackgroundColor(alphaColor);
                ((MineFocusBarHolder) holder).mSudaMineFocusBarRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Signed-in users open component configuration and expect the EditCom
                        // result; anyone else is sent to login first.
                        User user = SeuMobileUtil.getCurrentUser();
                        if (user != null) {
                            Intent intent = new Intent(mCtx, ComponentConfigActivity.class);
                            mCtx.startActivityForResult(intent, IndexDefaultFragment.EditCom);
                        } else {
                            SeuMobileUtil.startLoginActivityForResult(mCtx);
                        }
                    }
                });
            }
            // In this layout the config screen is started without a result, and login goes through
            // the index-specific login entry.
            if (Urls.indexUiType == 1) {
                ((MineFocusBarHolder) holder).managerComponentLl.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        User user = SeuMobileUtil.getCurrentUser();
                        if (user != null) {
                            Intent intent = new Intent(mCtx, ComponentConfigActivity.class);
                            mCtx.startActivity(intent);
                        } else {
                            SeuMobileUtil.startLoginActivityForIndexResult(mCtx);
                        }
                    }
                });
            }
        }
    }

    /**
     * Callback for SeuMobileUtil.getAppValidCode; constructUrlParams treats true as authenticated
     * and false as a reason to drop the component.
     */
    public interface OnGetAppValidateCodeSuccess {
        void onSucess(boolean isvalid);
    }

    /**
     * 转换为url附带参数
     *
     * @param success
     */
    private void constructUrlParams(Component component, OnGetParamMapSuccess success) {
        // Loads the app behind the component; if there is none, the callback is never called and
        // the web view stays unloaded.
        MicroApp app = AppOperationUtil.load(component.getAppId());
        if (app == null)
            return; //如果component没有对应的app，则直接返回
        // Auth type 2 skips the code check and builds the parameters at once.
        if (app.getAuthType() == 2) {
            success.onSucess(true, constructUrlParams(app, component));
        } else {
            //其他认证方式
            boolean isValid = SettingManager.containsValidCode(mCtx, app) && DateUtil.isValidTimeStamp(mCtx, app);
            // A missing or expired cached code triggers a fresh request, except for auth type 5,
            // which builds the parameters directly. A failed request removes this component from
            // the list and rebuilds every row.
            if (!isValid && app.getAuthType() != 5) {//如果app还未过期，则使用缓存的数据，否则进行认证
                SeuMobileUtil.getAppValidCode(app, new OnGetAppValidateCodeSuccess() {

                    @Override
                    public void onSucess(boolean isvlid) {
                        if (isvlid) {
                            //认证成功
                            success.onSucess(true, constructUrlParams(app, component));
                        } else {
                            components.remove(component); //认证失败，则组件删除
                            notifyDataSetChanged();
                            success.onSucess(false, null);
                        }
                    }
                });
            } else {
                success.onSucess(true, constructUrlParams(app, component));
            }
        }
    }

    /**
     * Records a visit statistic each time it runs, so every web-row bind that gets this far counts
     * as a visit. The map starts from the signed parameters SeuMobileUtil builds for the app.
     */
    private ParameterMap constructUrlParams(MicroApp app, Component component) {
        ParameterMap paramMap;
        //统计应用的访问量
        AppOperationUtil.saveVisitStatistic(app, mCtx);
        paramMap = SeuMobileUtil.buildSignUrlParam(mCtx, app);
        // For native APK apps, each key that AppOperationUtil.getIntentPath parses from the
        // component's main URL is added to the map with its value.
        if (app.getType() == MicroApp.AppType_NativeApk) {
            //如果应用类型为客户端
            //解析url中可能会带的参数
            IntentPath path = AppOperationUtil.getIntentPath(component.getMainUrl());
            //添加包名和类名，别的就是参数了
            ComponentName cn = new ComponentName(app.getInstallUrl(), path.getName());
            try {
                Intent intent = new Intent();
                intent.setComponent(cn);
                if (path.getParams() != null) {
                    for (Object key : path.getParams().keySet()) {
                        String keyStr = key.toString();
                        paramMap.putParameter(keyStr, path.getParams().get(keyStr));
                    }
                }


            } catch (Exception e) {
                // Any failure while copying is logged and shown as a toast, and the parameters
                // built so far are still returned.
                e.printStackTrace();
                SeuLogUtil.error(e);
                ToastUtil.show("构建url参数出错！");
            }

        }
        return paramMap;
    }

    /**
     * paramMap is null whenever isSucess is false.
     */
    private interface OnGetParamMapSuccess {
        void onSucess(boolean isSucess, ParameterMap paramMap);
    }

    //检查更新
    private void updateIndexCard(final UpdateApp upApp, final ItemIndexUpdateLayout updateView) {
        //直接下载更新
        AppOperationUtil.getInstance(mCtx, 1).setInstallListener(new AppInstallListener() {

            @Override
            public void onInstallSuccess() {
                // A successful install posts an AppUpdateEvent with the text ok and hides the
                // card; a failure only hides it.
                AppUpdateEvent event = new AppUpdateEvent("ok");
                BusProvider.getInstance().post(event);
                updateView.setVisibility(View.GONE);
            }

            @Override
            public void onInstallFailure() {
                super.onInstallFailure();
                updateView.setVisibility(View.GONE);
            }
        }).doUpdateApp(upApp);
    }

    /**
     * Position -1 is ignored; any other position is looked up in the static apps list.
     */
    private void openMicroApp(int i) {

        if (i == -1)
            return;
        openMicroApp(apps.get(i));
    }

    /**
     * 打开微应用的入口函数
     *
     * @param app
     */
    private void openMicroApp(final MicroApp app) {
        // Registers the open callbacks before opening. A failed open uninstalls the app and
        // removes it together with its components, while onDelete removes them without
        // uninstalling.
        AppOperationUtil appHelper = AppOperationUtil.getInstance(mCtx);
        appHelper.setOpenListener(new AppOpenListener() {

            @Override
            public void onOpenFailure() {
                // Walks backwards so that removing a component does not shift those still to be
                // checked; every component whose app id equals the app's orginAppId is removed.
                for (int i = components.size(); i > 0; i--) {
                    Component com = components.get(i - 1);
                    if (com.getAppId() == app.getOrginAppId()) {
                        components.remove(com);
                    }
                }
                AppOperationUtil.uninstallApp(app, mCtx);
                apps.remove(app);
                appsShow.remove(app);
                if (appAdapter != null)
                    appAdapter.notifyDataSetChanged();
                notifyDataSetChanged();
            }

            @Override
            public void onDelete() {
                for (int i = components.size(); i > 0; i--) {
                    Component com = components.get(i - 1);
                    if (com.getAppId() == app.getOrginAppId()) {
                        components.remove(com);
                    }
                }
                apps.remove(app);
                appAdapter.notifyDataSetChanged();
                notifyDataSetChanged();
            }
        });
        // Type 5 entries are not opened. Only the trailing add entry reacts: it clears
        // NEED_REFRESH_INDEX and then starts AppAddActivity with request code 3008.
        if (app.getType() == 5) {
            //判断是否是收藏应用添加按钮的打开
            if (app.isLast()) {
                PreferenceUtil.getInstance(mCtx).savePersistSys("NEED_REFRESH_INDEX", false);
                Intent intent = new Intent(mCtx, AppAddActivity.class);
                mCtx.startActivityForResult(intent, 3008);
            }
        } else {
            // For TargetType 901 with AppSetCom 0, SetCommponet is reset to 0 before the app
            // opens; openRecomendApp does the same.
            if (Urls.TargetType == 901) {
                if (Urls.AppSetCom == 0) {
                    Urls.SetCommponet = 0;
                }
            }
            appHelper.openAppMethod(app);
        }
    }

    /**
     * Rebuilds the favourites pager from collectData on each bind. The stored line count and
     * banner flag choose the layout mode, every page is a grid over the same list, and the pager
     * height is the row count times 80 dp.
     */
    private void setCollectData(CollectViewHolder holder) {
        String collectlines = PreferenceUtil.getInstance(mCtx).queryPersistSysString(SeuMobileUtil.SP_CollectLines);
        boolean isbanner = PreferenceUtil.getInstance(mCtx).queryPersistSysBoolean(SeuMobileUtil.SP_CollectIsBanner);
        indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);
        pagerList.clear();
        AppViewPagerAdapter vpadapter = new AppViewPagerAdapter(pagerList);
        // With no favourites, the pager has no pages, the indicator is hidden, and the pager stays
        // 70 dp tall with 5 dp of margin above and below.
        if (collectData.size() == 0) {
            holder.springIndicator.setVisibility(View.GONE);
            holder.collectViewpager.setAdapter(vpadapter);
            int height = UICommonUtil.dp2px(mCtx, 70);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            layoutParams1.setMargins(0, UICommonUtil.dp2px(mCtx, 5), 0, UICommonUtil.dp2px(mCtx, 5));
            if (holder.collectViewpager != null) {
                holder.collectViewpager.setLayoutParams(layoutParams1);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            vpadapter.notifyDataSetChanged();
        } else {
            // TargetType 329, Collection_ThreeLines 0 or a disabled banner flag puts every
            // favourite on one unpaged grid; otherwise collectlines chooses 4, 8 or 12 apps per
            // page, and an unmatched value adds no pages.
            if (Urls.TargetType == 329 || Urls.Collection_ThreeLines == 0 || !isbanner) {
                // 单行或双行展示
                DragSortGridView gridView = (DragSortGridView) inflater.inflate(R.layout.index_app_griview_layout, holder.collectViewpager, false);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(UICommonUtil.dp2px(mCtx, 5), UICommonUtil.dp2px(mCtx, 5), UICommonUtil.dp2px(mCtx, 5), UICommonUtil.dp2px(mCtx, 5));
                gridView.setLayoutParams(layoutParams);
                // The single grid is given page index 0 and page size 0.
                adapter = new IndexAppPagerAdapter<>(mCtx, collectData, this, 0, 0);
                gridView.setAdapter(adapter);
                pagerList.add(gridView);
                if (Urls.indexUiType == 1) {
                    holder.springIndicator.setVisibility(View.GONE);
                }
            } else if (collectlines.equals(SeuMobileUtil.CollectLine_Single)) {
                // 单行应用每页4个
                collectTotalPage = (int) Math.ceil(collectData.size() * 1.0 / collectPageSize_SingleLine);
                // The page count is the ceiling of apps over page size; for example, 10 favourites
                // at 4 per page give 3 pages, and each grid gets its own page index.
                for (int i = 0; i < collectTotalPage; i++) {
                    DragSortGridView gridView = (DragSortGridView) inflater.inflate(R.layout.index_app_griview_layout, holder.collectViewpager, false);
                    adapter = new IndexAppPagerAdapter<>(mCtx, collectData, this, i, collectPageSize_SingleLine);
                    gridView.setAdapter(adapter);
                    pagerList.add(gridView);
                }
            } else if (collectlines.equals(SeuMobileUtil.CollectLine_Two)) {
                // 双行应用每页两行8个
                collectTotalPage = (int) Math.ceil(collectData.size() * 1.0 / collectPageSize_TwoLines);
                // At 8 per page, 10 favourites give ceil(1.25) = 2 pages.
                for (int i = 0; i < collectTotalPage; i++) {
                    DragSortGridView gridView = (DragSortGridView) inflater.inflate(R.layout.index_app_griview_layout, holder.collectViewpager, false);
                    adapter = new IndexAppPagerAdapter<>(mCtx, collectData, this, i, collectPageSize_TwoLines);
                    gridView.setAdapter(adapter);
                    pagerList.add(gridView);
                }
            } else if (collectlines.equals(SeuMobileUtil.CollectLine_Three)) {
                //三行应用，每页三行12个的展示
                collectTotalPage = (int) Math.ceil(collectData.size() * 1.0 / collectPageSize_ThreeLines);
                // At 12 per page, 13 favourites give ceil(1.08) = 2 pages.
                for (int i = 0; i < collectTotalPage; i++) {
                    DragSortGridView gridView = (DragSortGridView) inflater.inflate(R.layout.index_app_griview_layout, holder.collectViewpager, false);
                    adapter = new IndexAppPagerAdapter<>(mCtx, collectData, this, i, collectPageSize_ThreeLines);
                    gridView.setAdapter(adapter);
                    pagerList.add(gridView);
                }
            }

            //给搜索应用界面适配器以及指针指示器赋值
            holder.collectViewpager.setAdapter(vpadapter);
            holder.springIndicator.setViewPager(holder.collectViewpager, collectTotalPage);
            vpadapter.notifyDataSetChanged();
            // Fewer than two pages hide the spring indicator.
            if (collectTotalPage < 2) {
                holder.springIndicator.setVisibility(View.GONE);
            } else {
                holder.springIndicator.setVisibility(View.VISIBLE);
            }
            // Each row of four apps is 80 dp tall; the TargetType 327 case sets the same value.
            int height = UICommonUtil.dp2px(mCtx, 80);
            if (Urls.TargetType == 327)
                height = UICommonUtil.dp2px(mCtx, 80);
            // In banner mode, counts is the number of visible rows. Single-line mode gives 1 row.
            // Two-line mode gives 1 row for up to 4 apps and 2 beyond that. Any other setting
            // gives 1, 2 or 3 rows for up to 4, up to 8, and more than 8 apps.
            int counts = 1;
            //代表多少行
            if (!collectlines.equals(SeuMobileUtil.CollectLine_Single)) {
                if (collectlines.equals(SeuMobileUtil.CollectLine_Two)) {
                    //每两行展示两个
                    counts = collectData.size() <= 4 ? 1 : 2;
                } else {
                    counts = collectData.size() > 8 ? 3 : (collectData.size() <= 4 ? 1 : 2);
                }
            }
            // In single-grid mode the rows are ceil(apps / 4), so 9 favourites give 3 rows and a
            // height of 240 dp; in banner mode counts rows are used, so 6 favourites in two-line
            // mode give 160 dp.
            int pages = (Urls.TargetType == 329 || Urls.Collection_ThreeLines == 0 || !isbanner) ? (int) Math.ceil(collectData.size() / 4.0) : counts;
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pages * height);
            if (holder.collectViewpager != null) {
                holder.collectViewpager.setLayoutParams(layoutParams1);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            vpadapter.notifyDataSetChanged();
        }

        // mCollectAddLl exists only in the indexUiType 1 layout, so the add button is wired only
        // there; NoFastClickUtil drops a quick second tap so the add screen is not started twice.
        if (Urls.indexUiType == 1) {
            holder.mCollectAddLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SeuMobileUtil.getCurrentUser();
                    if (!NoFastClickUtil.isFastDoubleClick()) {
                        Intent intent = new Intent(mCtx, ShtvuAddAppActivity.class);
                        mCtx.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Shows the recommended apps in a four-column grid sized to fit all its rows, with the remind
     * text as the empty view.
     */
    private void setRecomendData(RecommdViewHolder holder) {
        // The grid position of a tap goes to openRecomendApp, which looks it up in recomendData.
        if (!SeuMobileApplication.smallVersionHoneycomb()) {
            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openRecomendApp(position);
                }
            });
        }
        holder.showMoreView.setVisibility(View.GONE);   //隐藏搜索应用 更多按钮 且去支持展开收起
        recomendAdapter = new IndexRecommAppAdapter<>(mCtx, recomendData, this);
        // (size + 3) / 4.0, truncated to int, is the number of rows of four; for example, 5 apps
        // give 8 / 4.0 = 2 rows.
        int totalPage = (int) ((recomendData.size() + 4 - 1) / Double.parseDouble(4 + ""));
        int height = 0;
        // An empty list keeps 18 sp for the empty-view text; otherwise each row takes 50 sp, with
        // 10 sp between rows plus 18 sp, so 2 rows give 50 * 2 + 10 + 18 = 128 sp, converted to
        // pixels.
        if (recomendData.size() == 0) {
            height = UICommonUtil.sp2px(mCtx, 18);  //固定高度
        } else {
            height = UICommonUtil.sp2px(mCtx, 50) * totalPage + UICommonUtil.sp2px(mCtx, 10) * (totalPage - 1) + UICommonUtil.sp2px(mCtx, 18);
        }
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

        if (holder.gridView != null) {
            holder.gridView.setLayoutParams(layoutParams1);
            holder.gridView.setAdapter(recomendAdapter);
        }
        holder.gridView.setEmptyView(holder.remind);
    }

    /**
     * Ignores -1 and type 5 entries. Other apps open as a web app if
     * IndexAppPagerAdapter.openedInWebApp handles them; otherwise through a detail fetch when
     * testVersion holds an id, or else directly through AppCollectUtil.
     */
    private void openRecomendApp(int i) {

        if (i == -1)
            return;
        CacheApp app = recomendData.get(i);
        final AppCollectUtil appHelper = AppCollectUtil.getInstance(mCtx);
        if (app.getType() != 5) {
            try {
                if (Urls.TargetType == 901) {
                    if (Urls.AppSetCom == 0) {
                        Urls.SetCommponet = 0;
                    }
                }
                if (IndexAppPagerAdapter.openedInWebApp(mCtx, app)) {
                    return;
                }
                // An empty testVersion is parsed as {} and falls through to a direct open;
                // malformed JSON or a non-numeric id is caught and only logged, so nothing opens.
                JSONObject jsonObj = new JSONObject(TextUtils.isEmpty(app.getTestVersion()) ? "{}" : app.getTestVersion());
                if (jsonObj.has("id")) {
                    appId = Long.parseLong(jsonObj.getString("id"));
                    getDataFromNet();
                } else {
                    appHelper.open(app);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);

            }
        }
    }

    /**
     * app推荐  进入详情
     */
    private void getDataFromNet() {
        // Posts the app id to the detail endpoint; on result 1 the app is read from the cache
        // table by that id, or newly created, then filled from the returned data and opened.
        RequestParams params = new RequestParams();
        params.put("id", appId);
        // Captures the id now, because appId is a field that a later tap can overwrite before this
        // response arrives.
        final long requestedId = appId;
        SudyJsonHttpResponseHandler hander = new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {

                        String result = response.getString("result");
                        // Any result other than 1 is logged with the server's reason and nothing
                        // opens; a missing key raises a JSONException, which is logged.
                        if (result.equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            try {
                                cappDao = dbHelper.getCacheAppDao();
                                testapp = cappDao.queryForId(requestedId);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            // If no cached row is found, a fresh CacheApp is filled from the
                            // response.
                            if (testapp == null) {
                                testapp = new CacheApp();
                            }
                            JSONObjectUtil.setApp(data, testapp);
                            AppCollectUtil.getInstance(mCtx).open(testapp);

                        } else {
                            // 请求错误的处理
                            SeuLogUtil.error(TAG, Urls.Query_AppDetails_URL + "接口错误:" + response.getString("reason"));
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

        };
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, hander);
    }

    /**
     * 删除应用
     *
     * @param app
     */
    public void delAppClickListener(final MicroApp app) {
        // Asks for confirmation with the delete tip text. On confirm it removes the app's
        // components, uninstalls the app, shows a toast, drops it from apps and refreshes both the
        // page adapter and the rows.
        AlertDialogUtil.confirm(mCtx, new AlertDialogConfirmListener() {

            @Override
            public void onConfirm() {

                for (int i = components.size(); i > 0; i--) {
                    Component component = components.get(i - 1);
                    if (component.getAppId() == app.getOrginAppId()) {
                        components.remove(component);
                    }
                }
                AppOperationUtil.uninstallApp(app, mCtx);

                ToastUtil.show("移除成功");

                apps.remove(app);
                appAdapter.notifyDataSetChanged();
                notifyDataSetChanged();
            }

        }, new String[]{mCtx.getResources().getString(R.string.tip_app_delete_tip)});
    }

    //图片新闻
    public void setNewsData(final NewsViewHolder holder) {
        // Sets the shared carousel adapter over indexArticles, then sizes the pager by gallery
        // style and target, and starts or stops auto scroll depending on the article count.
        imageAdapter = IndexImageIndicatorApapter.getInstance(mCtx, indexArticles);
        imageAdapter.notifyDataSetChanged();
        holder.mPager.setAdapter(imageAdapter);
        //给viewpager中内部Fragment预留数量
        holder.mPager.setOffscreenPageLimit(indexArticles.size());

        // Gallery style 1 shows neighbouring cards with a 20 px page margin and CardTransformer,
        // at a 16:9 height of the width minus 120 dp. If 120 dp is 360 px on a 1080 px screen,
        // that is (1080 - 360) * 9 / 16 = 405 px. The dot indicator is hidden.
        if (Urls.GalleryStyle == 1) {
            holder.mPager.setPageMargin(20);
            holder.mPager.setPageTransformer(true, new CardTransformer());
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.mPager.getLayoutParams();
            params.height = (mCtx.getResources().getDisplayMetrics().widthPixels - UICommonUtil.dp2px(mCtx, 120)) * 9 / 16;
            holder.mPager.setLayoutParams(params);
            holder.mIndicator.setVisibility(View.GONE);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.mPager.getLayoutParams();
            // IndexType 1 fixes the carousel at 160 dp; TargetType 320 then overrides the height
            // with 16:9 of the width minus 20 dp, plus 50 dp.
            if (Urls.IndexType == 1) {
                params.setMargins(0, 0, 0, 0);
                params.height = UICommonUtil.dp2px(mCtx, 160);
            } else {
                params.setMargins(0, 0, 0, 0);
            }
            if (Urls.TargetType == 320) {
                params.height = (mCtx.getResources().getDisplayMetrics().widthPixels - UICommonUtil.dp2px(mCtx, 20)) * 9 / 16 + UICommonUtil.dp2px(mCtx, 50);
            }
            holder.mPager.setLayoutParams(params);
            holder.mIndicator.setVisibility(View.VISIBLE);
        }
        // The indicator is attached only when there are articles; with none, auto scroll is
        // neither started nor stopped here.
        if (indexArticles != null && indexArticles.size() > 0) {
            holder.mIndicator.setViewPager(holder.mPager, 0);
            holder.mIndicator.notifyDataSetChanged();

            // 设置图片轮播的时间
            if (indexArticles != null && indexArticles.size() > 1) {
                // A stored scrollTime that is missing, empty or "0" keeps the current
                // AutoScrollUtil.SCROLL_TIME; a non-numeric value is logged and also keeps it.
                String scrollTime = PreferenceUtil.getInstance(mCtx).queryPersistSysString("scrollTime");
                if (scrollTime != null && scrollTime.length() > 0
                        && !scrollTime.equals("0")) {
                    try {
                        AutoScrollUtil.SCROLL_TIME = Integer.parseInt(scrollTime);
                    } catch (NumberFormatException e) {
                        Log.e("AutoScrollUtil",
                                "NumberFormatException" + e.getMessage());
                        SeuLogUtil.error(e);
                    }
                }
            }

            // Auto scroll runs only with more than three articles; with one to three it is
            // destroyed, even if a scroll time was set above.
            if (indexArticles != null && indexArticles.size() > 3) {
                AutoScrollUtil.init(holder.mIndicator);
                AutoScrollUtil.start();
            } else {
                AutoScrollUtil.destory();
            }
        }
        // Everything below applies only to TargetType 311.
        if (Urls.TargetType != 311) {
            return;
        }
        defaultAdapter = new IndexAppAdapter<>(mCtx, defaultData, this);
        defaultAdapter.setEditable(false);
        int width = UICommonUtil.dp2px(mCtx, 102);
        // Default apps sit in rows of four, each 102 dp tall; for example, 6 default apps give
        // ceil(6 / 4.0) = 2 rows and 204 dp.
        int totalPage = (int) Math.ceil(defaultData.size() / Double.parseDouble(4 + ""));
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalPage * width);

        if (holder.gridView != null) {
            holder.gridView.setLayoutParams(layoutParams1);
            holder.gridView.setAdapter(defaultAdapter);
        }

        // 点击应用打开microapp
        holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions are looked up in defaultData, the same list the grid shows.
                openMicroApp(defaultData.get(position));
            }
        });

        // With no user, the header shows the not-logged-in text and the organization line is made
        // invisible but still takes up space.
        User user = SeuMobileUtil.getCurrentUser();
        if (user == null) {
            holder.titleView.setText("未登录");
            holder.showMoreView.setVisibility(View.INVISIBLE);
        } else {
            holder.titleView.setText(user.getUserName());
            if (orgName == null || orgName.length() == 0) {
                orgName = UserUtil.queryDepartmentNamesForUid(mCtx, user.getId());
            }
            holder.showMoreView.setText(orgName);
        }
    }

    private void setUnLoginData(UnLoginHolder holder) {
        holder.login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                User user = SeuMobileUtil.getCurrentUser();
                // The login button starts the index login flow only when no user is signed in, so
                // a tap after login does nothing.
                if (user == null) {
                    SeuMobileUtil.startLoginActivityForIndexResult(mCtx);
                }
            }
        });
    }

    private void setAppData(final AppViewHolder holder) {
        // Rebuilds the paged app grid: appsShow is refilled from apps and split into pages of
        // mPageSize; each page is a DragSortGridView with its own IndexAppPagerAdapter, and the
        // pager is wrapped in AppViewPagerAdapter with a spring indicator.
        indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);
        appsShow.clear();
        viewPagerList.clear();
        appsShow.addAll(apps);

        // At 8 apps per page, 9 apps give 2 pages, and an empty list gives 0 pages and no page
        // views.
        totalPage = (int) Math.ceil(appsShow.size() * 1.0 / mPageSize);

        // The show-more label is hidden but still gets a listener that calls showMoreLayoutClick.
        holder.showMoreView.setVisibility(View.GONE);
        holder.showMoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMoreLayoutClick();
            }
        });

        // 给viewpager中加入每一个页面的view
        for (int i = 0; i < totalPage; i++) {
            DragSortGridView gridView = (DragSortGridView) inflater.inflate(R.layout.index_app_griview_layout, holder.appViewPager, false);
            // Every page adapter shares appsShow and is given its page index and size; appAdapter
            // ends up as the last page's adapter.
            appAdapter = new IndexAppPagerAdapter<>(mCtx, appsShow, this, i, mPageSize);
            gridView.setAdapter(appAdapter);
            viewPagerList.add(gridView);
        }
        //给搜索应用界面适配器以及指针指示器赋值
        holder.appViewPager.setAdapter(new AppViewPagerAdapter(viewPagerList));
        holder.springIndicator.setViewPager(holder.appViewPager, totalPage);
        // One page or none hides the indicator.
        if (totalPage <= 1)
            holder.springIndicator.setVisibility(View.GONE);
        else
            holder.springIndicator.setVisibility(View.VISIBLE);

        int width = UICommonUtil.dp2px(mCtx, 102);
        // The height follows the rows of the fullest page, at most mPageSize apps in 4 columns:
        // with 9 apps, ceil(8 / 4.0) = 2 rows, so the pager is 2 * 102dp tall. With no pages the
        // height is 0.
        int totalPage2 = totalPage == 0 ? 0 : (int) Math.ceil(Math.min(appsShow.size(), mPageSize) / Double.parseDouble(4 + ""));
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalPage2 * width);
        if (holder.appViewPager != null) {
            holder.appViewPager.setLayoutParams(layoutParams1);
            if (appAdapter != null)
                appAdapter.notifyDataSetChanged();

            // Drag reordering is attached to every page only when smallVersionHoneycomb() is
            // false.
            if (!SeuMobileApplication.smallVersionHoneycomb()) {

                for (View v : viewPagerList) {
                    DragSortGridView v2 = (DragSortGridView) v;
                    v2.setOnReorderingListener(dragSortListener);
                }
            }
        }

    }

    //首页应用
    private void setIndexData(IndexViewHolder holder) {
        // Shows dummyapps in the index grid through a new IndexFirstAdapter, which replaces the
        // static dumappAdapter on each bind.
        indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);
        // A tapped grid position goes to openMicroApp(int), which looks it up in apps.
        if (!SeuMobileApplication.smallVersionHoneycomb()) {
            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
     * Writes the network type, Wi-Fi name and bind state at once and resets the online and
     * login-time fields to their offline texts; only when WifiService.isConnectNju is true does it
     * ask the service for the real state.
     */
    @SuppressLint("SimpleDateFormat")
    public void setWifiData(PendViewHolder pendViewHolder) {
        pendViewHolder.networkTypeTextView.setText(NetWorkUtil.getCurrentNetworkType(mCtx));
        pendViewHolder.networkNameTextView.setText(NetWorkUtil.getWifiName(mCtx));
        User user = SeuMobileUtil.getCurrentUser();
        if (user != null) {
            isHasUser = true;
            pendViewHolder.accountBindStateTextView.setText("已绑定");
        } else {
            isHasUser = false;
            pendViewHolder.accountBindStateTextView.setText("未绑定");
        }

        // These defaults are set on every bind, so a recycled card never keeps an old online
        // state; checkWifiStatus replaces them when the reply confirms a session.
        pendViewHolder.connectNetworkStateTextView.setText("未上网");
        pendViewHolder.loginTimeTextView.setText("未登录");

        if (WifiService.isConnectNju(mCtx)) {
            checkWifiStatus(pendViewHolder);
        }
    }

    private void checkWifiStatus(final PendViewHolder pendViewHolder) {
        // The callback updates the card only when both result.code and reply_code are 0, showing
        // acctstarttime as a date string; any other reply leaves the offline defaults.
        new WifiService().getInfo(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {
            @Override
            public void onResult(SignuatureUtil.CommonResult result) {
                if (result.code == 0) {
                    WifiService.WifiResponse response = (WifiService.WifiResponse) result.value;
                    if (response.getReply_code() == 0) {
                        pendViewHolder.connectNetworkStateTextView.setText("已上网");
                        String time = DateUtil.convertLongToDateString(response.getUserinfo().getAcctstarttime());
                        pendViewHolder.loginTimeTextView.setText(time);
                    }
                }
            }
        });


    }

    /*
     * 显示更多应用的点击事件
     */
    private void showMoreLayoutClick() {
        // Toggles isClose. When closed, it refills appsShow with every app; when open, it removes
        // from the end until at most indexAppTotal remain, so 12 apps with a total of 8 lose the
        // last 4. It then turns off edit mode and rebinds every row.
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
     * After a drag, the move goes through appAdapter, apps is replaced with the contents of
     * appsShow so both hold the new order, and ReorderUtil saves that order.
     */
    private DragSortGridView.OnReorderingListener dragSortListener = new DragSortGridView.OnReorderingListener() {
        // 移动后
        @Override
        public void onReordering(int startPosition, int endPosition) {
            // 重新排序数据源
            appAdapter.reorder(startPosition, endPosition);
            if (apps != null) {
                apps.clear();
                apps.addAll(appsShow);
            }

            // 保存更改的排序
            ReorderUtil.getInstance().reorder(appsShow);
        }
    };

    /**
     * Holds the embedded SeuWebView, the update banner and the card that onBindViewHolder fills
     * for URL and local-html components.
     */
    class UrlViewHolder extends RecyclerView.ViewHolder {
        public TextView delete;
        public LinearLayout layout;
        final SeuWebView webview;
        ItemIndexUpdateLayout updateView;
        CardView appInfo_layout;

        UrlViewHolder(View itemView) {
            super(itemView);
            //内嵌的WebView
            webview = (SeuWebView) itemView.findViewById(R.id.index_url_webview);
            updateView = (ItemIndexUpdateLayout) itemView.findViewById(R.id.update);
            appInfo_layout = (CardView) itemView.findViewById(R.id.appInfo_layout);
        }
    }

    class RecommdViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        TextView titleView;
        public TextView delete;
        TextView showMoreView;
        public TextView remind;
        LinearLayout appInfo_layout;
        //每个应用的布局(图标以及名称)
        GridView gridView;

        RecommdViewHolder(View itemView) {
            super(itemView);
            remind = (TextView) itemView.findViewById(R.id.remind);
            gridView = (GridView) itemView.findViewById(R.id.appInfo_index);
            titleView = (TextView) itemView.findViewById(R.id.index_app_title);
            // The recommended-apps title is set once here, since binding never changes it.
            titleView.setText("推荐应用");
            showMoreView = (TextView) itemView.findViewById(R.id.index_showmore_view);
            appInfo_layout = (LinearLayout) itemView.findViewById(R.id.appInfo_layout);
        }
    }

    /**
     * Holds only the login button that setUnLoginData wires.
     */
    class UnLoginHolder extends RecyclerView.ViewHolder {

        private Button login;

        public UnLoginHolder(View itemView) {
            super(itemView);
            this.login = itemView.findViewById(R.id.unLogin);
        }
    }

    class CollectViewHolder extends RecyclerView.ViewHolder {
        CardView appInfo_layout;
        LinearLayout collectAppHeaderLayout;
        SpringIndicator springIndicator;
        ViewPager collectViewpager;
        TextView titleView;
        ImageView jluzhShowIcon;
        public ImageView add_image;
        LinearLayout mCollectAddLl;

        CollectViewHolder(View itemView) {
            super(itemView);
            collectAppHeaderLayout = (LinearLayout) itemView.findViewById(R.id.app_collect_header_layout);
            collectViewpager = (ViewPager) itemView.findViewById(R.id.collect_viewpager);
            titleView = (TextView) itemView.findViewById(R.id.index_app_title);
            appInfo_layout = (CardView) itemView.findViewById(R.id.appInfo_layout);
            jluzhShowIcon = (ImageView) itemView.findViewById(R.id.jluzh_show_icon);
            springIndicator = (SpringIndicator) itemView.findViewById(R.id.spring_indicator);
            // TargetType 320 shows the icon, rounds the card to 12 dp with 5 dp elevation and
            // pulls it 20 dp up with a negative top margin; the header is hidden in both branches.
            if (Urls.TargetType == 320) {
                jluzhShowIcon.setVisibility(View.VISIBLE);
                appInfo_layout.setRadius(UICommonUtil.dp2px(mCtx, 12));
                appInfo_layout.setCardElevation(UICommonUtil.dp2px(mCtx, 5));
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.setMargins(0, UICommonUtil.dp2px(mCtx, -20), 0, 0);
                appInfo_layout.setLayoutParams(layoutParams1);
                collectAppHeaderLayout.setVisibility(View.GONE);
            } else {
                collectAppHeaderLayout.setVisibility(View.GONE);
            }
            // Only indexUiType 1 shows the header with its title and looks up add_image and
            // mCollectAddLl, so those stay null in other layouts.
            if (Urls.indexUiType == 1) {
                add_image = (ImageView) itemView.findViewById(R.id.add_image);
                titleView.setText("应用收藏");
                collectAppHeaderLayout.setVisibility(View.VISIBLE);
                mCollectAddLl = itemView.findViewById(R.id.index_collect_add_ll);
            }
        }
    }

    /**
     * Holds the text fields of the network status card, which setWifiData and checkWifiStatus
     * fill.
     */
    class PendViewHolder extends RecyclerView.ViewHolder {
        public TextView delete;
        public LinearLayout layout;
        TextView wifiSetTextView;
        TextView networkTypeTextView;
        TextView networkNameTextView;
        TextView accountBindStateTextView;
        TextView connectNetworkStateTextView;
        TextView loginTimeTextView;

        PendViewHolder(View itemView) {
            super(itemView);
            wifiSetTextView = (TextView) itemView.findViewById(R.id.wifi_state_set);
            networkTypeTextView = (TextView) itemView.findViewById(R.id.network_type);
            networkNameTextView = (TextView) itemView.findViewById(R.id.network_name);
            accountBindStateTextView = (TextView) itemView.findViewById(R.id.account_bind_state);
            connectNetworkStateTextView = (TextView) itemView.findViewById(R.id.connect_network_state);
            loginTimeTextView = (TextView) itemView.findViewById(R.id.login_time);
        }
    }

    /**
     * Holds the paged app grid, its spring indicator and the show-more label that setAppData uses.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        public TextView delete;
        public LinearLayout layout;
        LinearLayout appInfo_layout;
        TextView showMoreView;
        private IndexViewPager appViewPager;
        private SpringIndicator springIndicator;

        AppViewHolder(View itemView) {
            super(itemView);
            appViewPager = (IndexViewPager) itemView.findViewById(R.id.app_viewpager);
            showMoreView = (TextView) itemView.findViewById(R.id.index_showmore_view);
            appInfo_layout = (LinearLayout) itemView.findViewById(R.id.appInfo_layout);
            springIndicator = (SpringIndicator) itemView.findViewById(R.id.spring_indicator);

        }
    }

    class IndexViewHolder extends RecyclerView.ViewHolder {
        //每个应用的布局(图标以及名称)
        GridView gridView;

        IndexViewHolder(View itemView) {
            super(itemView);
            gridView = (GridView) itemView.findViewById(R.id.grid_index);

        }
    }

    /**
     * Holds the carousel pager and dot indicator, plus the user header and default-app grid that
     * are shown only for TargetType 311.
     */
    class NewsViewHolder extends RecyclerView.ViewHolder {
        public TextView delete;
        public LinearLayout layout;
        LinearLayout appInfo_layout;
        TextView titleView;
        TextView showMoreView;
        LinearLayout gridLayout;
        //每个应用的布局(图标以及名称)
        GridView gridView;
        ViewPager mPager;
        RoundCirclePageIndicator mIndicator;
        CardView cardNewsJluzh;//在线新闻

        NewsViewHolder(View itemView) {
            super(itemView);
            // The pager view is an IndexViewPager stored in a plain ViewPager field, which is all
            // setNewsData needs.
            mPager = (IndexViewPager) itemView.findViewById(R.id.imageview_pager_index);
            mIndicator = (RoundCirclePageIndicator) itemView.findViewById(R.id.imageview_indicator_index);
            appInfo_layout = (LinearLayout) itemView.findViewById(R.id.user_info_layout);
            titleView = (TextView) itemView.findViewById(R.id.user_info_name);
            showMoreView = (TextView) itemView.findViewById(R.id.user_info_org);
            gridLayout = (LinearLayout) itemView.findViewById(R.id.appInfo_index_layout);
            gridView = (GridView) itemView.findViewById(R.id.appInfo_index);

        }
    }
}
