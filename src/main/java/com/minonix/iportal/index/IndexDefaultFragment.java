/*
 * Builds the portal home page: a pull-to-refresh RecyclerView whose sections come from static
 * lists that IndexRecyclerAdapter reads, filled from the local ORMLite database and from server
 * replies. initData is the hub. It asks the server, once per user or once per anonymous device,
 * for default apps and components; the persisted "Get_Default_App_URL" and
 * "Get_Default_App_Anony_URL" flags guard these requests. It installs the returned apps one at a
 * time through listener callbacks driven by a shared counter, then reloads components, apps,
 * favorites, recommendations, articles and header shortcuts. Scroll offset drives toolbar
 * transparency, and Otto events, activity results and visibility changes trigger reloads.
 */
package com.minonix.iportal.index;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.bdvoice.BaiduVoiceCustomActivity;
import com.minonix.iportal.componment.ComponentConfigActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.DummyApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.RightFunction;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.db.reactnative.ReactNative;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.AppUpdateEvent;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.DeleteComponentEvent;
import com.minonix.iportal.event.RefreshIndexComponentEvent;
import com.minonix.iportal.event.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.SettingActivity;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.search.IndexSearchActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppInstallListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.BottomBarUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PopAnimUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReactInstallListener;
import com.minonix.iportal.util.ReactNativeUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.WrapContentLinearLayoutManager;
import com.minonix.iportal.view.RecyclerViewDivider;
import com.minonix.zxing.client.MipcaActivityCapture;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import skin.support.utils.SkinPreference;

/**
 * 默认实现的首页
 */
public class IndexDefaultFragment extends SudyFragment implements View.OnClickListener {


    /**
     * Search bar container. initActionbar shows it for the default toolbar layout and hides it
     * when the bar type is "标题+左右功能入口" (title plus left and right function entries), where a title
     * and two icons take its place.
     */
    private RelativeLayout search;
    private Toolbar toolbar;
    /**
     * Right toolbar icon. initActionbar resizes it and sets its own click listener (the popup, or
     * the first right function's action), so its behaviour depends on the bar type and not on
     * onClick.
     */
    private ImageView add;
    /**
     * Left toolbar icon. onCreateView shows it when Urls.ShowHeadPhoto is 1, initActionbar shows
     * it for the title layout, and onClick opens a screen chosen by the BAR_LEFT preference.
     */
    private ImageView headPhotoIv;
    private ImageView voiceSeacrhIv;
    private EditText searchEt;
    private TextView dateTv;
    private TextView lastTipTv;
    private TextView title;
    /**
     * Image behind the toolbar. Its alpha follows the scroll offset only when the image-toolbar
     * preference is on; otherwise the scroll code sets it to 0.
     */
    private ImageView toolbarImage;
    private ImageView timeIv;
    private TextView weekTv;
    private GridView headerGrid;
    private View headerView;
    private View topView;
    private Drawable mainAddDrawable;
    /**
     * Base toolbar color that changeAlpha fades in with scrolling. initAction sets it from the
     * skin name or from R.color.primaryColor, so it holds its default int value 0 until initAction
     * first runs.
     */
    private int color;
    /**
     * List of home sections. Its top margin is 0 when the first section should sit under the
     * toolbar and 75dp otherwise, and its layout params type depends on the parent layout chosen
     * in onCreateView.
     */
    private SwipeMenuRecyclerView indexRecyclerview;
    private IndexRecyclerAdapter adapter;
    /**
     * Working list of components built from server replies or from AppOperationUtil.queryIndex.
     * Because it is static, every instance of this fragment shares and overwrites the same list.
     */
    private static List<Component> components = new ArrayList<>();
    /**
     * List the adapter receives in onCreateView. Code clears and refills it in place and never
     * reassigns it, so the adapter keeps reading the same object. It is static like components,
     * and index 0 decides the toolbar and margin look.
     */
    private static List<Component> components_recy = new ArrayList<>();
    /**
     * Adapter for the header shortcut grid. It holds the dummyapps list object, which
     * loadHeaderData clears and refills in place.
     */
    private IndexHeaderAdapter dumappAdapter;
    /**
     * Host activity, set in onAttach. Every preference, database and view helper call in this
     * class uses it as the context.
     */
    private SudyActivity activity;
    private IndexFunctionAdapter indexFunctionAdapter;

    /**
     * Pull-to-refresh container. The install paths and the refresh listener call finishRefresh on
     * it to stop the indicator.
     */
    private SmartRefreshLayout smartRefreshLayout;

    /**
     * Factory with no arguments. All setup happens in onAttach and onCreateView.
     */
    public static IndexDefaultFragment newInstance() {
        return new IndexDefaultFragment();
    }

    /**
     * Picks the toolbar base color. Only when the persisted "isChangeSkin" flag is set does it
     * redraw the scroll-based toolbar look once from the stored verticalOffset. The redraw needs
     * the first section to have comId 1 and a bar type other than the title layout; in every case
     * the flag is then cleared.
     */
    private void initAction() {
        // A non-empty skin name goes straight to Color.parseColor, so it must be a color string
        // such as "#3F51B5"; any other text makes parseColor throw IllegalArgumentException.
        if (SkinPreference.getInstance().getSkinName().length() != 0) {
            color = Color.parseColor(SkinPreference.getInstance().getSkinName());
        } else {
            color = getResources().getColor(R.color.primaryColor);
        }
        String type = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TYPE);
        if (PreferenceUtil.getInstance(activity).queryPersistSysBoolean("isChangeSkin")){

            // Same rule as the scroll listener: the toolbar only fades when the first section has
            // comId 1 and the bar is not the title layout. Otherwise it keeps whatever background
            // loadComponentData gave it.
            if (components_recy.size()>0&&components_recy.get(0).getComId()==1&&!type.equals("标题+左右功能入口")){


                    // Without an image toolbar, the image is hidden and the background color fades
                    // in. With one, the image fades in instead and the background is left alone.
                    if (! PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
                        toolbarImage.setImageAlpha(0);
                        if (Math.abs(verticalOffset) <= UICommonUtil.dp2px(activity, 75)) {
                            // Example: if dp2px(activity, 75) gives 225 px and verticalOffset is
                            // 90, the fraction is 0.4, so an opaque color ends with alpha
                            // (int)(255 × 0.4) = 102. Past 225 px the solid primary color is used.
                            toolbar.setBackgroundColor(changeAlpha(color, Math.abs(verticalOffset * 1.0F) / UICommonUtil.dp2px(activity, 75)));
                        } else if (Math.abs(verticalOffset) > UICommonUtil.dp2px(activity, 75)) {
                            toolbar.setBackgroundResource(R.color.primaryColor);
                        }
                    } else {
                        if (Math.abs(verticalOffset) <= UICommonUtil.dp2px(activity, 75)) {
                            // Image alpha grows linearly up to 200 at the threshold, so an offset
                            // of 90 out of 225 gives (int)(0.4 × 200) = 80. Beyond the threshold
                            // it jumps to 255, fully opaque.
                            toolbarImage.setImageAlpha((int) (Math.abs(verticalOffset * 1.0F) / UICommonUtil.dp2px(activity, 75) * 200f));
                        } else if (Math.abs(verticalOffset) > UICommonUtil.dp2px(activity, 75)) {
                            toolbarImage.setImageAlpha(255);
                        }
                    }
            }
            // Clearing the flag limits the redraw to once per skin change, instead of on every
            // onResume or activity result.
            PreferenceUtil.getInstance(activity).savePersistSys("isChangeSkin",false);
        }
    }

    /**
     * Fetches recommended apps only when a network is available. Target type 901 uses the ranked
     * recommendation request; every other target uses the per-user or anonymous request, which
     * asks for 8 apps.
     */
    private void initApp() {
        //加载数据
        if (NetWorkHelper.isNetworkAvailable(activity)){
            if(Urls.TargetType==901){
                getRecommendFromNet("recommend");
            }else{
                //获取推荐应用
                getNewRecommendFromNet();
            }
        }
    }

    /**
     * Runs the recommendation fetch only when Urls.RecommendAndRank is 1. Any exception is logged
     * and swallowed, so the reload sequences that call this go on to articles and headers.
     */
    private void loadRecomendData() {

            try {
                if(Urls.RecommendAndRank==1) {
                    initApp();
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

    }

    /**
     * 按比例缩放颜色的透明度
     *
     * @return 调整透明度后的颜色
     */
    public int changeAlpha(int color, float fraction) {
        // Only the alpha channel is scaled; red, green and blue are kept. Example: 0xFF3F51B5 with
        // fraction 0.5 gives alpha (int)(255 × 0.5) = 127, that is 0x7F3F51B5. The cast truncates,
        // and callers pass fractions between 0 and 1.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        alpha = (int) (alpha * fraction);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * 隐藏时被调用
     *
     * @param hidden hidden True if the fragment is now hidden, false if it is not
     *               visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs each time the fragment becomes visible. In order, it refetches React Native bundles
        // if an update is pending, restores the toolbar look, sets isdefaultuser, and repeats the
        // default install request (which returns early once its flag is "1"). It then refreshes
        // the bottom bar when the saved fetch is old enough and reloads everything after a user
        // switch.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            //加载reactnative
            if (SettingManager.isHasUpdate) {
                // SettingManager.isHasUpdate is read but not cleared here, so each showing of the
                // tab requests the bundle list again while it stays true.
                getReactNative();
            }
            // With header shortcuts present, the toolbar takes the primary color whatever the
            // image-toolbar setting is, because the header grid sits under it.
            if (dummyapps!=null&&dummyapps.size()>0) {
                if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
                    toolbar.setBackgroundResource(R.color.primaryColor);

                }else{
                    toolbar.setBackgroundResource(R.color.primaryColor);

                }
            } else {
                // No header: this repeats the scroll listener's rules using the last recorded
                // verticalOffset, so returning to the tab shows the same toolbar state it had when
                // it was left.
                if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
                    String type = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TYPE);
                    if (components_recy!=null&&components_recy.size()>0){
                        if (components_recy.size()>0&&components_recy.get(0).getComId()==1&&!type.equals("标题+左右功能入口")){
                            if (Math.abs(verticalOffset) <= UICommonUtil.dp2px(activity, 75)) {
                                toolbar.setBackgroundColor(changeAlpha(color, Math.abs(verticalOffset * 1.0F) / UICommonUtil.dp2px(activity, 75)));
                            } else if (Math.abs(verticalOffset) > UICommonUtil.dp2px(activity, 75)) {
                                toolbar.setBackgroundResource(R.color.primaryColor);
                            }
                        }else{
                            toolbar.setBackgroundResource(R.color.primaryColor);
                        }
                    }else{
                        toolbar.setBackgroundResource(R.color.primaryColor);
                    }

                } else {
                    // With an image toolbar, the background becomes R.color.toum_color and the
                    // image alpha follows the offset the same way as in onScrolled.
                    toolbar.setBackgroundResource(R.color.toum_color);
                    if (Math.abs(verticalOffset) <= UICommonUtil.dp2px(activity, 75)) {
                        toolbarImage.setImageAlpha((int) (Math.abs(verticalOffset * 1.0F) / UICommonUtil.dp2px(activity, 75) * 200f));
                    } else if (Math.abs(verticalOffset) > UICommonUtil.dp2px(activity, 75)) {
                        toolbarImage.setImageAlpha(255);
                    }
                }
            }
            // Set before the install requests start, so that installAppListUser runs its full
            // closing reload when its queue finishes.
            isdefaultuser=true;
            // When Urls.HasInitBar is 1, only a logged-in user triggers the combined
            // install-and-bottom-bar request; anonymous sessions get no default install from this
            // path.
            if (Urls.HasInitBar == 1) {
                if (SeuMobileUtil.getCurrentUser() != null) {
                    installAppFromNetAndInitBottom();
                }
            }else{
                if (SeuMobileUtil.getCurrentUser() != null) {
                    installAppFromNet();
                }else{
                    installAppAnonyFromNet();
                }
            }

            //还原默认顶部导航等
            String annony = PreferenceUtil.getInstance(activity).queryPersistSysString("Get_Default_App_Anony_URL");
            // "Get_Default_App_URL" is read with a stored default, while the anonymous flag above
            // is read by the plain getter and null-checked. Both mean "default setup done" when
            // they equal "1".
            String userdefault = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL");
            // Time that initBottomBar stores on a reply whose result is "1"; the check below
            // compares it with now.
            long indexDefaultUrlTime = PreferenceUtil.getInstance(activity).queryCacheSysLong("indexDefaultUrl");
            if (Urls.HasInitBar == 1) {
                if (SeuMobileUtil.getCurrentUser() != null) {
                    // A logged-in user gets the bar refresh if any user app exists or the default
                    // setup flag is "1". DateUtil.isInMinutes with 240 then gates it on the age of
                    // the saved time, so switching tabs back and forth does not refetch the bar
                    // each time.
                    if (AppOperationUtil.hasUserApp() || (userdefault != null && userdefault.equals("1"))) {
                        //获取顶部导航
                        if (!DateUtil.isInMinutes(indexDefaultUrlTime,System.currentTimeMillis(), 240))
                        {
                            initBottomBar();
                        }

                    }
                } else {
                    // An anonymous session refreshes the bar only after its anonymous default
                    // setup succeeded, with the same 240-minute gate.
                    if (annony != null && annony.equals("1")) {
                        //获取顶部导航
                        if (!DateUtil.isInMinutes(indexDefaultUrlTime,System.currentTimeMillis(), 240))
                        {
                            initBottomBar();
                        }
                    }
                }
            }

            // After a user switch, a logged-in user is reloaded only once the user default flag
            // reads "1"; an anonymous session reloads at once. Clearing isChangeUser afterwards
            // stops the next onResume or showing from doing it again.
            if (PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isChangeUser)) {
                if (SeuMobileUtil.getCurrentUser() != null) {
                    if (PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL").equals("1")) {
                        initData();
                        adapter.notifyDataSetChanged();
                        SeuUtil.clearWebviewCache(activity);
                        PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isChangeUser, false);
                    }
                }else{
                        initData();
                        adapter.notifyDataSetChanged();
                        SeuUtil.clearWebviewCache(activity);
                        PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isChangeUser, false);
                }

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;
        // Registers this object with the Otto bus so the @Subscribe methods receive
        // AppUpdateEvent, DeleteComponentEvent and RefreshIndexComponentEvent; onDestroy
        // unregisters it.
        BusProvider.getInstance().register(this);

        // Picks one of three layouts from Urls.IndexType and Urls.TargetType. The target 335
        // layout puts the list inside SmartRefreshLayout params, which is why every margin change
        // later casts the layout params by target type.
        if (Urls.IndexType == 1) {
            rootView = inflater.inflate(R.layout.fragment_index_suda_default, container, false);
        } else {
            if(Urls.TargetType==335){
                rootView = inflater.inflate(R.layout.fragment_index_hljys_layout, container,false);
            }else{
                rootView = inflater.inflate(R.layout.fragment_index_default, container, false);
        }}
        toolbarImage = (ImageView) rootView.findViewById(R.id.tool_image);
        search = (RelativeLayout) rootView.findViewById(R.id.search);
        toolbar = (Toolbar) rootView.findViewById(R.id.index_toolbar);
        searchEt = (EditText) rootView.findViewById(R.id.et_search);
        add = (ImageView) rootView.findViewById(R.id.iv);
        title = (TextView) rootView.findViewById(R.id.title);
        headPhotoIv = (ImageView) rootView.findViewById(R.id.head_iv);
        voiceSeacrhIv = (ImageView) rootView.findViewById(R.id.voice_search_iv);

        indexRecyclerview = (SwipeMenuRecyclerView) rootView.findViewById(R.id.index_recyclerview);


        // WrapContentLinearLayoutManager comes from the project utilities and lays the sections
        // out vertically.
        indexRecyclerview.setLayoutManager(new WrapContentLinearLayoutManager(activity));

        // The adapter keeps the static components_recy list, so later loads must change that
        // list's contents, not assign a new list.
        adapter = new IndexRecyclerAdapter(activity, components_recy);

        // Keeps up to 15 off-screen section views built, so heavy sections are not rebuilt each
        // time they scroll back into view.
        indexRecyclerview.setItemViewCacheSize(15);
        // indexUiType 1 uses a zero-width transparent divider. Other UIs use 5dp gaps for target
        // 329 and 10dp gaps for every other target.
        if (Urls.indexUiType == 1) {
            indexRecyclerview.addItemDecoration(new RecyclerViewDivider().setDividerColor(Color.TRANSPARENT).setDividerWith(UICommonUtil.dp2px(activity,0)));
        } else {
            indexRecyclerview.addItemDecoration(new RecyclerViewDivider().setDividerColor(Color.TRANSPARENT).setDividerWith(Urls.TargetType==329?UICommonUtil.dp2px(activity,5):UICommonUtil.dp2px(activity,10)));
        }
        title = (TextView) rootView.findViewById(R.id.title);

        // Must run after add, title, headPhotoIv and search are bound, because it changes their
        // size, image, listeners and visibility.
        initActionbar();

        //获取头部添加的view
        headerView = LayoutInflater.from(activity).inflate(R.layout.index_index_first,container,false);
        // The header is inflated against the container but not attached. loadHeaderData adds it as
        // a RecyclerView header only when at least one shortcut is known.
        headerGrid = (GridView) headerView.findViewById(R.id.grid_index);
        dumappAdapter = new IndexHeaderAdapter(activity,dummyapps);

        // The footer views are bound only when indexUiType is not 1. The click listener on
        // botAddIvBase is registered under the same condition further down, since otherwise the
        // field is still null.
        if (Urls.indexUiType != 1) {

            View footerView = LayoutInflater.from(activity).inflate(R.layout.index_add_footer_layout, container, false);
            // Target 329 and IndexType 1 leave the footer unattached, although its views are still
            // looked up and configured.
            if(Urls.TargetType!=329 && Urls.IndexType!=1) {
                indexRecyclerview.addFooterView(footerView);
            }

            botAddIv = (ImageView) footerView.findViewById(R.id.app_add_bot);
            botAddIvBase = (ImageView) footerView.findViewById(R.id.add_bot_base);
            botAddTv = (TextView) footerView.findViewById(R.id.add_bot_tv);
            // Target 320 hides the small add icon and its label and shows R.drawable.index_add as
            // the whole footer button.
            if(Urls.TargetType == 320)
            {
                botAddIv.setVisibility(View.GONE);
                botAddIvBase.setImageResource(R.drawable.index_add);
                botAddTv.setVisibility(View.GONE);
            }
        }
        indexRecyclerview.setAdapter(adapter);

        smartRefreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
        // Load-more is disabled, so only the pull-down gesture fires the listener below.
        smartRefreshLayout.setEnableLoadMore(false);
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A pull clears the WebView cache before initData, so web-based sections reload
                // fresh content. It also posts RefreshMainActivityEvent so the host can refresh
                // too. The indicator closes after 1000 ms whether or not the started requests have
                // answered.
                SeuUtil.clearWebviewCache(activity);
                initData();
                RefreshMainActivityEvent mainActivityEvent = new RefreshMainActivityEvent();
                BusProvider.getInstance().post(mainActivityEvent);

                smartRefreshLayout.finishRefresh(1000);
            }
        });

        //判断是否需要首页加号添加微应用
        if(Urls.ShowRightAdd == 1){
            // Urls.ShowRightAdd and Urls.ShowHeadPhoto only turn the icons on here; initActionbar,
            // already run above, may have set them to visible or gone for the current bar type.
            add.setVisibility(View.VISIBLE);
        }
        if(Urls.ShowHeadPhoto == 1){
            headPhotoIv.setVisibility(View.VISIBLE);
        }

        // Routes taps on the left icon, footer button, search box and voice icon to onClick, which
        // dispatches on the view id.
        headPhotoIv.setOnClickListener(this);
        if (Urls.indexUiType!=1) {
            botAddIvBase.setOnClickListener(this);
        }
        searchEt.setOnClickListener(this);
        voiceSeacrhIv.setOnClickListener(this);

        //判断顶部状态栏随着滑动改变透明度
        indexRecyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // The scroll listener only reacts in onScrolled; the state callback is kept for the
            // adapter base call.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // The offset read next is computeVerticalScrollOffset, the total distance scrolled
                // from the top rather than this event's dy, so the toolbar look depends only on
                // position. It is stored in verticalOffset so onHiddenChanged and initAction can
                // redo the same look later.
                super.onScrolled(recyclerView, dx, dy);

                //判断偏移量，将其改变
                verticalOffset = indexRecyclerview.computeVerticalScrollOffset();
                //头部不存在时
                if (dummyapps==null||dummyapps.size()<=0) {
                    // The BAR_TYPE preference is read again on every scroll event, so a bar type
                    // saved by BottomBarUtil takes effect without rebuilding the view.
                    String type = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TYPE);
                    if (components_recy!=null&&components_recy.size()>0){
                        if (components_recy.size()>0&&components_recy.get(0).getComId()==1&&!type.equals("标题+左右功能入口")){
                            if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
                                toolbarImage.setImageAlpha(0);
                                if (Math.abs(verticalOffset) <= UICommonUtil.dp2px(activity, 75)) {
                                    toolbar.setBackgroundColor(changeAlpha(color, Math.abs(verticalOffset * 1.0F) / UICommonUtil.dp2px(activity, 75)));
                                } else if (Math.abs(verticalOffset) > UICommonUtil.dp2px(activity, 75)) {
                                    toolbar.setBackgroundResource(R.color.primaryColor);
                                }
                            } else {
                                if (Math.abs(verticalOffset) <= UICommonUtil.dp2px(activity, 75)) {
                                    toolbarImage.setImageAlpha((int) (Math.abs(verticalOffset * 1.0F) / UICommonUtil.dp2px(activity, 75) * 200f));
                                } else if (Math.abs(verticalOffset) > UICommonUtil.dp2px(activity, 75)) {
                                    toolbarImage.setImageAlpha(255);
                                }
                            }
                        }

                    }
                }

            }
        });

        // A pending React Native update is fetched when the view is created, as well as on later
        // showings in onHiddenChanged.
        if (SettingManager.isHasUpdate) {
            getReactNative();
        }
        // A user switch is taken before the first load: clearing the cache also clears the flag, so
        // onResume does not load again.
        if (PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isChangeUser)) {
            // clearCacheSys also clears stored fetch times such as HomePage_Time, so the article
            // load in initData below goes to the network.
            PreferenceUtil.getInstance(activity).clearCacheSys();
            SeuUtil.clearWebviewCache(activity);
        }
        // Created on screen (selectTab adds it with no onHiddenChanged), so it counts as shown.
        isdefaultuser=true;
        //初始化数据
        initData();

        // The root view returned is the one inflated at the top; all fields bound above point into
        // it or into the header and footer.
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private DBHelper getHelper() {
        // Lazily caches the shared DBHelper. Every DAO fetch in this class goes through here, so
        // helper creation needs activity to be set, which happens in onAttach.
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(activity);
        }
        return dbHelper;
    }

    /**
     * 加载应用数据
     */
    private void loadCollectData() {
        // Rebuilds IndexRecyclerAdapter.collectData from AppCollectUtil.listCollect. Unless
        // indexUiType is 1, it appends a trailing placeholder app (type 5, marked last and
        // downloaded), then refreshes only the favorites row at collectComponentPosition.
        try {
            List<CacheApp> collectData = AppCollectUtil.listCollect();
            // collectData is cleared and refilled rather than reassigned, because the adapter
            // reads this static list object. The notify between clear and addAll makes the adapter
            // see the empty list before the new entries arrive.
            if (IndexRecyclerAdapter.collectData != null) {
                IndexRecyclerAdapter.collectData.clear();
                adapter.notifyDataSetChanged();
                IndexRecyclerAdapter.collectData.addAll(collectData);
            }
            CacheApp microApp = new CacheApp();
            if (Urls.indexUiType != 1) {
                microApp.setType(5);
                microApp.setLast(true);
                microApp.setDownload(true);
                if (Urls.TargetType == 320) {
                    // The placeholder's iconUrl holds a drawable resource id written as decimal
                    // text, not a URL. The drawable is picked by target: 320, 329, or any other.
                    microApp.setIconUrl(String.valueOf(R.drawable.zxj1));
                } else if (Urls.TargetType == 329) {
                    microApp.setIconUrl(String.valueOf(R.drawable.ztj_luas));

                } else {
                    microApp.setIconUrl(String.valueOf(R.drawable.zdy));

                }
                IndexRecyclerAdapter.collectData.add(microApp);
            }

            // Guards against notifying a position past the adapter's count.
            // collectComponentPosition is a list index when loadComponentData sets it and sort − 1
            // when installAppFromNet does, and it stays at its previous value when no favorites
            // section is found.
            if (adapter.getItemCount() > collectComponentPosition)
                adapter.notifyItemChanged(collectComponentPosition);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Seeds the anonymous favorites from the server's app ranking. It returns early once
     * "Get_Index_App_URL" is "1", which only the success path writes, so the request repeats on
     * each call until one reply is stored.
     */
    private void loadAnoysCollect4luas()
    {
        String ishas = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Index_App_URL");

        if (ishas.equals("1")) {
            return;
        }

        RequestParams params = new RequestParams();
        String url;
        if (SeuMobileUtil.getCurrentUser() != null) {
            // A logged-in user and an anonymous session use different ranking URLs. setNeedLogin
            // passes the current MainActivity.isLogin value to the request.
            url = Urls.Query_Index_App_URL;
        } else {
            url = Urls.Query_Index_App_Anony_URL;
        }


        // beginIndex 0 and pageSize 0 are sent as they are. The reply is cut to 10 entries on the
        // client side below.
        params.put("beginIndex", 0);
        params.put("pageSize", 0);
        params.setNeedLogin(MainActivity.isLogin);
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            JSONArray jsonArray = response.getJSONObject("data").getJSONArray("ranks");
                            List<CacheApp> apps = new ArrayList<>();
                            try {
                                //最多取10个
                                for (int i = 0; i < jsonArray.length() && i < 10; i++) {
                                    // Each ranked app is written with createOrUpdate, so an app id
                                    // already cached overwrites its row instead of adding a second
                                    // one. It is then saved as a favorite, so a reply with 25
                                    // ranks yields favorites from indices 0 to 9 only.
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                    apps.add(cacheApp);
                                    getHelper().getCacheAppDao().createOrUpdate(cacheApp);
                                    AppCollectUtil.save(cacheApp);
                                }

                                // The done flag is written only after the loop. An SQLException
                                // partway through skips it, so the next onResume or initData
                                // retries the whole request.
                                PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Index_App_URL", "1");
                                loadCollectData();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        } else {
                            // A result other than "1" only logs the server's "reason" text; the
                            // flag stays unset and the request is repeated on the next call.
                            SeuLogUtil.error("TAG", response.getString("reason"));
                        }
                        super.onSuccess(statusCode, headers, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }

    /**
     * Requests a ranked list of the given listType, 30 items from index 0, and keeps its first 8
     * apps as the recommendation section. initApp only calls it for target type 901, the one case
     * that sets the URL and parameters.
     */
    private void getRecommendFromNet(String types) {

        RequestParams params = new RequestParams();
        String url = "";
        if (Urls.TargetType == 901) {

            url = Urls.Suda_Recommend_Rank_URL;
            params.put("clientType", "android");
            params.put("beginIndex", 0);
            params.put("pageSize", 30);
            params.put("listType", types);
        }

        // The request start time is formatted and appended to the error log on parse failure, so a
        // failed parse can be matched to when the request was made.
        satrtTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis()));


        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {

                            JSONArray jsonArray = null;
                            jsonArray = response.getJSONObject("data").getJSONArray("apps");

                            List<CacheApp> apps = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                // Every entry is parsed, but only the first 8 are kept: with 12
                                // entries, apps ends with entries 0 to 7.
                                if (apps.size() < 8) {
                                    apps.add(cacheApp);
                                }
                            }
                            // The shared static recommendation list is refreshed in place. A
                            // result other than "1" leaves the old recommendations untouched on
                            // this path.
                            if (IndexRecyclerAdapter.recomendData != null) {
                                IndexRecyclerAdapter.recomendData.clear();
                                adapter.notifyDataSetChanged();
                                IndexRecyclerAdapter.recomendData.addAll(apps);
                            }

                        }
                        super.onSuccess(statusCode, headers, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e,"接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime);
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Asks for 8 recommended apps from the per-user URL when someone is logged in, otherwise from
     * the anonymous URL. The parameters are the same in both cases.
     */
    private void getNewRecommendFromNet() {

        RequestParams params = new RequestParams();
        String url = "";
        if (SeuMobileUtil.getCurrentUser() != null) {
            url = Urls.Recommond_User_App;
            params.put("clientType", "android");
            params.put("count", 8);
        }else {
            url = Urls.Recommond_Anony_App;
            params.put("clientType", "android");
            params.put("count", 8);
        }
        satrtTime1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis()));


        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        // A result other than "1", or a null reply, empties the recommendation
                        // list so stale entries disappear. A parse exception instead leaves the
                        // list as it was and only logs.
                        if (result.equals("1")) {

                            JSONArray jsonArray = null;
                            jsonArray = response.getJSONObject("data").getJSONArray("appVOslist");

                            List<CacheApp> apps = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                // The 8-item cap is also applied on the client, so a reply with
                                // more apps than requested still shows at most 8.
                                if (apps.size() < 8) {
                                    apps.add(cacheApp);
                                }
                            }
                            if (IndexRecyclerAdapter.recomendData != null) {
                                IndexRecyclerAdapter.recomendData.clear();
                                IndexRecyclerAdapter.recomendData.addAll(apps);
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            //异常数据
                            if (IndexRecyclerAdapter.recomendData != null) {
                                IndexRecyclerAdapter.recomendData.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e,"接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime1);
                    }
                } else {
                    //无数据
                    if (IndexRecyclerAdapter.recomendData != null) {
                        IndexRecyclerAdapter.recomendData.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * One-time default app setup for an anonymous device. It sends the device id hash, phone
     * model, OS release, client type and a fixed version string. On success it rebuilds the
     * components from the reply, caches the apps and starts the one-by-one install.
     */
    private void installAppAnonyFromNet() {

        String ishas = PreferenceUtil.getInstance(activity).queryPersistSysString("Get_Default_App_Anony_URL");

        // The refresh indicator is stopped on both paths, before the request is even sent, so a
        // pull does not wait for this reply.
        if (ishas != null && ishas.equals("1")) {
            smartRefreshLayout.finishRefresh();
            return;
        }
        smartRefreshLayout.finishRefresh();
        RequestParams params = new RequestParams();
        String deviceId = SeuMobileUtil.getUserSerialNoMd5(activity);

        params.put("mobileId", deviceId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "1.3.1");
        SeuHttpClient.getClient().post(Urls.Get_Default_App_Anony_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    // components is cleared on any non-null reply, even one whose result is not
                    // "1", but components_recy only changes on success, so the adapter keeps its
                    // old sections after a failure.
                    components.clear();

                    try {
                        String result = response.getString("result");
                        Log.e("AnonyTrace", "onSuccess: annoy result is-->" + response.toString());
                        if (result.equals("1")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            //修改状态
                            PreferenceUtil.getInstance(activity).savePersistSys("Get_Default_App_Anony_URL", "1");
                            // The anonymous done flag is saved before the reply is parsed.
                            // installAppList's failure callback resets it to empty, so a failed
                            // install makes the next initData repeat this request.
                            List<CacheApp> apps = new ArrayList<>();
                            try {
                                appDao = getHelper().getMicroAppDao();
                                cacheAppDao = getHelper().getCacheAppDao();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // An entry with id "0" lists built-in components that must already
                                // exist in the component table. Each widget id is looked up; its
                                // index, sort and fixed values are applied, with missing keys
                                // becoming 0; then it is saved and recorded as a user component.
                                // Widget ids not found in the table are skipped.
                                if (jsonObject.getString("id").toString().equals("0")) {//内置
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray widget = null;
                                    if (jsonObject.has("component")) {
                                        widget = jsonObject.getJSONObject("component").getJSONArray("widget");
                                    }
                                    if (widget != null) {
                                        for (int j = 0; j < widget.length(); j++) {
                                            JSONObject jsonObject1 = widget.getJSONObject(j);
                                            try {
                                                // A non-numeric widget id or value throws
                                                // NumberFormatException. It is caught per widget, so
                                                // one bad widget does not stop the rest.
                                                Component component = comDao.queryForId(Long.parseLong(jsonObject1.getString("id")));
                                                if (component != null) {
                                                    component.setState(jsonObject1.has("index") ? Integer.parseInt(jsonObject1.getString("index")) : 0);
                                                    component.setSort(jsonObject1.has("sort") ? Integer.parseInt(jsonObject1.getString("sort")) : 0);
                                                    component.setFixed(jsonObject1.has("fixed") ? Integer.parseInt(jsonObject1.getString("fixed")) : 0);
                                                    // comId 1 is always given sort -2, whatever sort the
                                                    // server sent, which puts it below any non-negative
                                                    // sort parsed from the reply.
                                                    if (component.getComId() == 1L){
                                                        component.setSort(-2);
                                                    }
                                                    components.add(component);
                                                    comDao.update(component);
                                                    AppOperationUtil.createUserCom(new UserComponent(component));
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }
                                    }
                                } else {
                                    // Any other entry is an app. Its component JSON is kept on the
                                    // CacheApp so installAppList can later count widgets whose
                                    // index is "1" and decide between a real and a virtual
                                    // install.
                                    CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                    if (jsonObject.has("component")) {
                                        cacheApp.setJson(jsonObject.getJSONObject("component").toString());
                                        // Directory of the app's unpacked files. It is used below
                                        // to build file URLs for local HTML widgets.
                                        String directory = SettingManager.getSettingsManager(activity).getAppDirectory(cacheApp.getOrginAppId());
                                        //添加到component中
                                        JSONArray array = jsonObject.getJSONObject("component").getJSONArray("widget");
                                        for (int k = 0; k < array.length(); k++) {
                                            JSONObject component = array.getJSONObject(k);
                                            Component component1 = new Component();
                                            component1.setComId(Long.parseLong(component.getString("id")));
                                            component1.setName(component.getString("name"));
                                            component1.setType(Integer.parseInt(component.getString("type")));
                                            if (component.has("fixed")) {
                                                component1.setFixed(Integer.parseInt(component.getString("fixed")));
                                            }
                                            component1.setIconUrl(component.getString("iconUrl"));
                                            String height = component.getString("height");
                                            // getString throws JSONException when "height" is
                                            // absent, which aborts parsing of the whole reply, so
                                            // the key is required even when empty. An empty value
                                            // becomes 0 and "120" becomes 120.
                                            component1.setHeight(Integer.parseInt(height != null && !height.equals("") ? component.getString("height") : "0"));
                                            if (component1.getType() == Component.Component_LocalHtmlType) {
                                                if (component.getString("entrance").startsWith("/")) {
                                                    component1.setMainUrl("file://" + "/" + directory + "/www" + component.getString("entrance"));
                                                    Log.e("component", "component.getMainUrl" + component1.getMainUrl());
                                                } else {
                                                    component1.setMainUrl("file://" + "/" + directory + "/www/" + component.getString("entrance"));
                                                    Log.e("component", "component.getMainUrl2" + component1.getMainUrl());
                                                }
                                            } else {
                                                component1.setMainUrl(component.getString("entrance"));
                                            }
                                            // Boolean.parseBoolean returns true only for "true",
                                            // ignoring case. "1", "yes" or an empty value give
                                            // false.
                                            component1.setVerticalToutchEvent(Boolean.parseBoolean(component.getString("verticalTouchEvent")));
                                            component1.setAppId(cacheApp.getOrginAppId());
                                            component1.setAppName(cacheApp.getAppName());
                                            // The section shows the owning app's icon; this
                                            // replaces the widget's own iconUrl set a few lines
                                            // above.
                                            component1.setIconUrl(cacheApp.getIconUrl());
                                            // A missing "index" defaults to state 1 for app
                                            // widgets, whereas built-in widgets above default to
                                            // 0.
                                            if (component.has("index")) {
                                                component1.setState(Integer.parseInt(component.getString("index")));
                                            } else {
                                                component1.setState(1);
                                            }
                                            if (component.has("sort")) {
                                                component1.setSort(Integer.parseInt(component.getString("sort")));
                                            } else {
                                                // A missing sort falls back to queryMaxSort() + i +
                                                // 1, where i is the app's position in the reply.
                                                // With a stored maximum of 6, widgets of the app at
                                                // i = 2 get sort 9, and all widgets of that app
                                                // share the value.
                                                component1.setSort(AppOperationUtil.queryMaxSort() + i + 1);
                                            }
                                            if (component1.getComId() == 1L)
                                            {
                                                component1.setSort(-2);
                                            }
                                            components.add(component1);
                                        }
                                    } else {
                                        cacheApp.setJson(null);
                                    }
                                    apps.add(cacheApp);

                                }
                            }
                            // components_recy is rebuilt from components in reply order;
                            // loadComponentData later re-reads the order from the database.
                            components_recy.clear();
                            adapter.notifyDataSetChanged();
                            for (int i = 0; i < components.size(); i++) {
                                components_recy.add(components.get(i));
                            }
                            adapter.notifyDataSetChanged();
                            // Every parsed app is written to the cache-app table with
                            // createOrUpdate before installing. An SQLException stops the writes
                            // at that app but still lets the install start.
                            if (apps != null && apps.size() > 0) {

                                try {
                                    for (CacheApp microApp : apps) {
                                        cacheAppDao.createOrUpdate(microApp);
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                            }

                            // installCount is the cursor that installAppList reads and advances,
                            // so it must be reset before the task starts or a previous run's count
                            // would skip apps.
                            installCount = 0;

                            // On API 16 and above the task runs on a new cached thread pool;
                            // otherwise the default execute is used. doInBackground just hands the
                            // list back, and installation starts from onPostExecute on the main
                            // thread.
                            if (Build.VERSION.SDK_INT >= 16) {
                                new AnonyAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), apps);
                            } else {
                                new AnonyAppInstallTask().execute(apps);
                            }
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The base success handler is called after parsing, even when the reply is null.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }


    /**
     * 广告页的数据放在此处
     */
    private void loadArticleData() {

        // Goes to the network only when the stored HomePage_Time is older than
        // DateUtil.isInTenMinutes allows and a network is available. Otherwise it reads up to
        // SettingManager.PageSize stored articles and falls back to the network when none are
        // stored.
        boolean isHomePageUpdate = DateUtil.isInTenMinutes(PreferenceUtil.getInstance(activity).queryCacheSysLong(SeuMobileUtil.HomePage_Time));
        if (!isHomePageUpdate && NetWorkHelper.isNetworkAvailable(activity)) {
            getArticleDataFromNet();
        } else {
            try {
                hpDao = getHelper().getHomePageArticleDao();
                QueryBuilder<HomePageArticle, Long> queryBuilder = hpDao.queryBuilder();
                queryBuilder.limit(Long.valueOf(SettingManager.PageSize));
                List<HomePageArticle> datas = queryBuilder.query();
                if (datas != null && datas.size() > 0) {
                    IndexRecyclerAdapter.indexArticles.clear();
                    for (HomePageArticle articleDAO : datas) {
                        IndexRecyclerAdapter.indexArticles.add(articleDAO);
                    }
                    // Wraps the list for looping: the last article is put first and the first is
                    // put last. Stored A, B, C become C, A, B, C, A, that is n + 2 entries with a
                    // copy of each end on the opposite side.
                    IndexRecyclerAdapter.indexArticles.add(0, datas.get(datas.size() - 1));
                    IndexRecyclerAdapter.indexArticles.add(datas.get(0));
                    adapter.notifyDataSetChanged();
                } else {
                    getArticleDataFromNet();
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

        }


    }

    /**
     * 获取广页的数据
     */
    private void getArticleDataFromNet() {

        // No request is made when AppOperationUtil.queryIndexNews returns an empty list; the
        // adapter is only refreshed.
        if (AppOperationUtil.queryIndexNews().size() == 0) {
            adapter.notifyDataSetChanged();
            return;
        }

        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().post(Urls.Default_HomePageArticle_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The fetch time is saved on every success callback, even when the result is not
                // "1", so a failed result still keeps loadArticleData on stored data for its
                // window.
                PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.HomePage_Time, System.currentTimeMillis());
                if (response != null) {
                    try {
                        String result = response.getString("result");

                        if (result.equals("1")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            hpDao = getHelper().getHomePageArticleDao();
                            // The article table is emptied before the new rows are written. If a
                            // later entry throws, the table holds only the entries written before
                            // it, and the catch below only refreshes the adapter.
                            TableUtils.clearTable(DBHelper.getInstance(activity).getConnectionSource(), HomePageArticle.class);
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                HomePageArticle articleDAO = new HomePageArticle();
                                articleDAO.setTop(false);
                                // The keys id, articleId, picUrl, linkType and title are required,
                                // and the numeric ones must parse. Other keys are optional;
                                // commentCount becomes 0 and linkUrl becomes empty when absent.
                                articleDAO.setId(Long.parseLong(jsonObject.getString("id")));
                                articleDAO.setArticleId(Long.parseLong(jsonObject.getString("articleId")));
                                // siteId is parsed only when present and not blank, so an empty
                                // siteId leaves the field unset instead of throwing.
                                if (jsonObject.has("siteId") && !jsonObject.getString("siteId").trim().equals("") ) {
                                    articleDAO.setSiteId(Long.parseLong(jsonObject.getString("siteId")));
                                }
                                if (jsonObject.has("siteName")){
                                    articleDAO.setSiteName(jsonObject.getString("siteName"));
                                }
                                articleDAO.setArticleUrl(jsonObject.has("linkUrl") ? jsonObject.getString("linkUrl") : "");
                                articleDAO.setCommentCount(jsonObject.has("commentCount") ? Integer.parseInt(jsonObject.getString("commentCount")) : 0);
                                articleDAO.setIconUrl(jsonObject.getString("picUrl"));
                                if (jsonObject.has("columnPath"))
                                {
                                    articleDAO.setColumnPath(jsonObject.getString("columnPath"));
                                }

                                articleDAO.setLinkType(Integer.parseInt(jsonObject.getString("linkType")));
                                articleDAO.setTitle(jsonObject.getString("title").trim());
                                if (jsonObject.has("isSpecialTopic"))
                                {
                                    // An article counts as a special topic only when the value is
                                    // exactly "1"; any other value gives false.
                                    articleDAO.setSpecialTopic(jsonObject.getString("isSpecialTopic") != null && jsonObject.getString("isSpecialTopic").equals("1"));
                                }
                                if (jsonObject.has("publishTimestamp"))
                                {
                                    articleDAO.setPublishTimestamp(Long.parseLong(jsonObject.getString("publishTimestamp")));
                                }
                                if(jsonObject.has("isDisplayTitle")){
                                    articleDAO.setDisplayTitle(jsonObject.getString("isDisplayTitle").equals("1"));
                                }
                                hpDao.createOrUpdate(articleDAO);
                            }
                            // The list shown is read back from the table, capped at
                            // SettingManager.PageSize, rather than taken from the parsed reply.
                            QueryBuilder<HomePageArticle, Long> queryBuilder = hpDao.queryBuilder();
                            queryBuilder.limit(Long.valueOf(SettingManager.PageSize));
                            List<HomePageArticle> datas = queryBuilder.query();

                            IndexRecyclerAdapter.indexArticles.clear();
                            for (HomePageArticle articleDAO : datas) {
                                IndexRecyclerAdapter.indexArticles.add(articleDAO);
                            }

                            if (datas != null && datas.size() > 0) {
                                IndexRecyclerAdapter.indexArticles.add(0, datas.get(datas.size() - 1));
                                IndexRecyclerAdapter.indexArticles.add(datas.get(0));
                            }else {
                                if (Urls.TargetType == 331) {
                                    HomePageArticle articleDAO = new HomePageArticle();
                                    articleDAO.setIconUrl("drawable://" + R.drawable.imgload_news_skst);
                                    articleDAO.setTop(false);
                                    IndexRecyclerAdapter.indexArticles.add(articleDAO);
                                }else {
                                    HomePageArticle articleDAO = new HomePageArticle();
                                    articleDAO.setIconUrl(String.valueOf(R.drawable.imgload_news_big));
                                    articleDAO.setTop(false);
                                    IndexRecyclerAdapter.indexArticles.add(articleDAO);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // A result other than "1" replaces the section with the same
                            // placeholder article, unlike the recommendation fetch, which keeps
                            // old data on this path.
                            IndexRecyclerAdapter.indexArticles.clear();
                            if (Urls.TargetType == 331) {
                                HomePageArticle articleDAO = new HomePageArticle();
                                articleDAO.setIconUrl("drawable://" + R.drawable.imgload_news_skst);
                                articleDAO.setTop(false);
                                IndexRecyclerAdapter.indexArticles.add(articleDAO);
                            } else {
                                HomePageArticle articleDAO = new HomePageArticle();
                                articleDAO.setIconUrl(String.valueOf(R.drawable.imgload_news_big));
                                articleDAO.setTop(false);
                                IndexRecyclerAdapter.indexArticles.add(articleDAO);
                            }
                            adapter.notifyDataSetChanged();
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (Exception e) {
                        adapter.notifyDataSetChanged();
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
     * Requests the list of React Native bundle files with zero update timestamps and a fixed "_p"
     * value. It builds one ReactNative record per file across every entry of "data", then hands
     * them to ReactFileInstallTask to download one by one.
     */
    private void getReactNative() {
        RequestParams params = new RequestParams();
        String url = Urls.React_Nativie_URL;
        params.put("_p", "YXM9MSZwPTEmbT1OJg__");
        params.put("updateBeginTimeStamp", "0");
        params.put("updateEndTimeStamp", "0");
        params.put("clientType", "android");
        SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        List<ReactNative> apps = new ArrayList<>();

                        if (result.equals("1")) {
                            //当成功返回resule值时
                            PreferenceUtil.getInstance(activity).saveCacheSys("getReactNativeFile",System.currentTimeMillis());
                            // The fetch time is stored under "getReactNativeFile" before parsing,
                            // so it is recorded even if parsing later fails.
                            JSONArray jsonArray = response.getJSONArray("data");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONArray filearray = jsonArray.getJSONObject(i).getJSONArray("files");
                                for (int j = 0; j < filearray.length(); j++) {
                                    JSONObject jsonObject = filearray.getJSONObject(j);
                                    ReactNative reactfile = new ReactNative();
                                    if (jsonObject.has("fileName")) {
                                        reactfile.setId(jsonObject.getString("fileName"));
                                        // The module name is the file name without its last
                                        // extension: "home.zip" gives module "home" and bundle
                                        // "home.jsbundle". The name must contain a dot, since
                                        // substring(0, -1) would throw
                                        // StringIndexOutOfBoundsException, which the JSONException
                                        // handler below does not catch.
                                        String modulename = jsonObject.getString("fileName").substring(0, jsonObject.getString("fileName").lastIndexOf("."));
                                        reactfile.setModuleName(modulename);
                                        reactfile.setBundlePath(modulename + ".jsbundle");
                                    }
                                    if (jsonObject.has("lastUpdateTimeStamp")) {
                                        reactfile.setUpdateTime(jsonObject.getString("lastUpdateTimeStamp"));
                                    }
                                    if (jsonObject.has("url")) {
                                        // The download URL is the app-store base URL followed by
                                        // the relative "url" value.
                                        reactfile.setZipPath(Urls.URL_APP_STORE + jsonObject.getString("url"));
                                    }
                                    apps.add(reactfile);
                                }
                            }
                            // data2 is replaced and the install task is started once, after the
                            // files of every entry of "data" have been collected.
                            data2.clear();
                            data2.addAll(apps);
                            // installCountNative is the cursor that installReactList advances, so
                            // it is reset before the task starts.
                            installCountNative = 0;
                            isInstallingnative = true;
                            new IndexDefaultFragment.ReactFileInstallTask().execute(data2);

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
     * 关联所在的Activity
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to MainActivity, so attaching this fragment to any other activity
        // throws ClassCastException. The field keeps the wider SudyActivity type.
        activity = (MainActivity) context;
    }

    @Override
    public void onClick(View v) {
        // Dispatches taps by view id. The footer button opens component configuration for result
        // EditCom, which onActivityResult answers with a full reload.
        switch (v.getId()) {
            case R.id.add_bot_base:
                startActivityForResult(new Intent(activity, ComponentConfigActivity.class), EditCom);
                break;
            case R.id.head_iv:
                // The left icon's action comes from the BAR_LEFT preference: "ScanVC" opens the
                // scanner, "SetVC" opens settings, and "suggestion" opens feedback for a logged-in
                // user or a login dialog otherwise. Any other value does nothing.
                String type = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_LEFT);
                if (type.equals("ScanVC")){
                    startActivity(new Intent(activity, MipcaActivityCapture.class));
                }else if(type.equals("SetVC")){
                    startActivity(new Intent(activity, SettingActivity.class));
                }else if (type.equals("suggestion")){
                    if (SeuMobileUtil.getCurrentUser() != null) {
                        startActivity(new Intent(activity, UserFeedBackActivity.class));
                    }else SeuMobileUtil.startLoginActivityForResultToDialog(activity);
                }


                break;
            case R.id.et_search:
                startActivity(new Intent(activity, IndexSearchActivity.class));
                break;
            case R.id.iv:
                showPop();
                break;
            case R.id.voice_search_iv:
                // The voice search icon opens its own activity; the search box opens the text
                // search activity.
                startActivity(new Intent(activity, BaiduVoiceCustomActivity.class));
                break;
            default:
                break;

        }
    }

    @Subscribe
    public void onReciveChat(AppUpdateEvent event) {
        // Only an AppUpdateEvent whose message is "ok" triggers the reload; the WebView cache is
        // cleared first so web sections show the updated app.
        if (event.msg.equals("ok")) {
            SeuUtil.clearWebviewCache(activity);
            initData();
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onReciveDeleteCom(DeleteComponentEvent event) {
        // initData already ends with notifyDataSetChanged, so no extra refresh is needed here.
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("IndexTrace", "onActivityResult requestCode: " + resultCode);
        // Returning from component configuration (EditCom) reloads everything. Request code 1000
        // only reapplies the skin-dependent toolbar color through initAction.
        if (requestCode == EditCom) {
            initData();
            SeuUtil.clearWebviewCache(activity);
            adapter.notifyDataSetChanged();
        } else if (requestCode == 1000) {
            initAction();
        }
    }

    private void showPop() {
        List<RightFunction> functionList = new ArrayList<>();
        if (Urls.HasInitBar == 1) {
            functionList = listFunction();
        } else {
            RightFunction function = new RightFunction();
            function.setId("0");
            function.setRight("ScanVC");
            function.setRightIcon("drawable://" + R.drawable.scan_black);
            functionList.add(function);
        }
        // A new PopupWindow and content view are built on every call, so each opening shows the
        // function list as it is now.
        mPopupWindow = new PopupWindow(activity);
        View popContent = LayoutInflater.from(activity).inflate(R.layout.index_pop_add_layout, null);
        animUtil = new PopAnimUtil();
        mPopupWindow.setContentView(popContent);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty BitmapDrawable background together with outside-touchable lets a touch outside
        // the popup dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // 显示popupWindow
        mPopupWindow.showAsDropDown(add, 800, 0);

        // The popup is shown under the right icon, shifted 800 px to the right, before the list
        // adapter is attached; the list fills in once the adapter is set below.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopupWindow.dismiss();
            }
        });
        ListView listView = (ListView) mPopupWindow.getContentView().findViewById(R.id.functionList);
        indexFunctionAdapter = new IndexFunctionAdapter(activity, functionList);
        listView.setAdapter(indexFunctionAdapter);
        indexFunctionAdapter.notifyDataSetChanged();
    }

    /**
     * Raw SQL with a bound parameter: the current user id is turned into text and matched against
     * userId, and rows come back ordered by sort.
     */
    public static List<RightFunction> listFunction() {
        List<RightFunction> list = new ArrayList<>();
        list.addAll(DBQueryUtil.list("select * from t_m_right_function c where c.userId= ? order by c.sort;", RightFunction.class, new String[]{SeuMobileUtil.getCurrentUserId() + ""}));
        return list;
    }


    /**
     * Installs the anonymous default apps one at a time. installCount picks the next app; each
     * success or failure callback advances it and calls this method again. Once the cursor passes
     * the end, the final reload runs.
     */
    private void installAppList(List<CacheApp> apps) {
        if (installCount < apps.size()) {
            final CacheApp app = apps.get(installCount);
            String appComs = app.getJson();

            try {
                // An app with no component JSON is treated as having an empty widget list.
                JSONArray components = appComs != null ? new JSONObject(appComs).getJSONArray("widget") : new JSONArray();
                int hasComponent = 0;
                for (int j = 0; j < components.length(); j++) {
                    JSONObject component = components.getJSONObject(j);
                    // Counts widgets whose index is "1". Widgets with index "1", "0", "1" give 2.
                    if (component.has("index") && component.getString("index").equals("1")) {
                        hasComponent++;
                    }
                }
                // A real install happens when at least one widget has index "1" or the app type is
                // AppType_PreApk. An app whose widgets all have index "0" is installed as a
                // virtual app instead, and the next app follows at once.
                if ((components.length() > 0 && hasComponent > 0)||app.getType()==MicroApp.AppType_PreApk) {

                    AppOperationUtil.getInstance(activity, 1).setInstallListener(new AppInstallListener() {

                        @Override
                        public void onInstallSuccess() {
                            // The cursor moves before the database update, so an exception while
                            // marking the app downloaded does not make the next call install the
                            // same app again.
                            installCount++;
                            try {
                                MicroApp microApp = appDao.queryForId(app.getAppId());
                                microApp.setDownload(true);
                                appDao.update(microApp);
                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            installAppList(apps);
                        }

                        public void onInstallFailure() {
                            super.onInstallFailure();
                            // A failed install clears the anonymous done flag, so the next
                            // initData requests and installs the default apps again.
                            PreferenceUtil.getInstance(activity).savePersistSys("Get_Default_App_Anony_URL", "");
                            installCount++;
                            installAppList(apps);
                        }

                    }).installDefaultApp(app);
                } else {
                    installCount++;
                    // The virtual path recurses synchronously, so a run of k virtual apps in a row
                    // adds k nested calls before the next real install or the final reload.
                    AppOperationUtil.installVirtualApp(app);
                    installAppList(apps);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

        } else {
            // runOnUiThread runs the block at once when already on the main thread and posts it
            // otherwise, so the final reload always touches views from the main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadComponentData();
                    loadAppData();
                    loadCollectData();
                    loadRecomendData();
                    // Articles are not reloaded here when Urls.IndexBarType is 2.
                    if (Urls.IndexBarType != 2) {
                        loadArticleData();
                    }
                    smartRefreshLayout.finishRefresh();
                    adapter.notifyDataSetChanged();
                }
            });
            //修改状态
            PreferenceUtil.getInstance(activity).savePersistSys("anonyHasDefaultApp", "1");
        }
    }



    /**
     * Hops through AsyncTask only to start installAppList from onPostExecute on the main thread;
     * doInBackground does no work. The cast requires an ArrayList, which is what both anonymous
     * call sites pass.
     */
    class AnonyAppInstallTask extends AsyncTask<Object, String, List<CacheApp>> {


        @Override
        protected List<CacheApp> doInBackground(Object... params) {
            return (ArrayList<CacheApp>) params[0];
        }

        @Override
        protected void onPostExecute(List<CacheApp> cacheApps) {
            installAppList(cacheApps);
            super.onPostExecute(cacheApps);
        }
    }

    /**
     * Request code 55 used to start component configuration and to recognise its result in
     * onActivityResult.
     */
    public static int EditCom = 55;


    /**
     * Rebuilds the sections from AppOperationUtil.queryIndex. It filters them by login state and
     * app auth type, inserts placeholder sections, and records the favorites position. Then it
     * sets the list's top margin and the toolbar color from whatever ends up first.
     */
    private void loadComponentData() {
        // A single placeholder component of type -20 is created per call; it is inserted at most
        // once, before the first URL or local HTML section, or appended at the end for IndexType 1
        // or indexUiType 1.
        Component component1 = new Component();
        component1.setType(-20);
        try {
            List<Component> componentList = AppOperationUtil.queryIndex();
            //首先清除所有数据
            components.clear();

            // Both lists are emptied and the adapter notified before rebuilding, so it never shows
            // a mix of old and new sections.
            components_recy.clear();

            adapter.notifyDataSetChanged();
            boolean islast = true;
            for (Component component : componentList) {
                // With Urls.NeedMsg 0, the component with comId 2 is left out entirely.
                if (Urls.NeedMsg==0&&component.getComId()==2L)
                {
                    continue;
                }

                // Classic layouts decide by MainActivity.isLogin. Built-in sections (appId 0) are
                // always kept. When logged out, an app section is kept only if its app exists and
                // has auth type 2, 3 or 5; when logged in, any existing app qualifies. Example:
                // logged out with auth type 1, the section is dropped.
                if (Urls.IndexType != 1 && Urls.indexUiType != 1) {
                    if (!MainActivity.isLogin) {
                        if (component.getAppId() == 0) {
                            components.add(component);
                        } else {
                            MicroApp load = AppOperationUtil.load(component.getAppId());
                            if (load != null && (load.getAuthType() == 2 || load.getAuthType() == 3 || load.getAuthType() == 5))
                                components.add(component);
                        }

                        continue;
                    } else {
                        //是需要登录的地方
                        if (component.getAppId() == 0) {
                            components.add(component);
                        } else {
                            MicroApp load = AppOperationUtil.load(component.getAppId());
                            if (load != null)
                                components.add(component);
                        }
                    }

                }
                else {
                    // Other layouts decide by whether a current user exists, with the same
                    // auth-type rule when there is none. They also insert the -20 placeholder
                    // before the first kept URL or local HTML section, except on target 329 when
                    // that section's app is "推荐应用" (recommended apps).
                    if (SeuMobileUtil.getCurrentUser() == null) {
                        if (component.getAppId() == 0) {
                            components.add(component);
                        } else {
                            MicroApp load = AppOperationUtil.load(component.getAppId());
                            if (load != null && (load.getAuthType() == 2 || load.getAuthType() == 3 || load.getAuthType() == 5)) {
                                if (component.getType() == Component.Component_UrlType || component.getType() == Component.Component_LocalHtmlType) {
                                    if (islast&&!(Urls.TargetType==329&&component.getAppName().equals("推荐应用"))) {
                                        components.add(component1);
                                        islast = false;
                                    }
                                }
                                components.add(component);
                            }
                        }
                    } else {
                        if (component.getAppId() == 0) {
                            components.add(component);
                        } else {
                            MicroApp load = AppOperationUtil.load(component.getAppId());
                            if (load != null) {
                                if (component.getType() == Component.Component_UrlType || component.getType() == Component.Component_LocalHtmlType) {
                                    if (islast&&!(Urls.TargetType==329&&component.getAppName().equals("推荐应用"))) {
                                        components.add(component1);
                                        islast = false;
                                    }
                                }
                                components.add(component);
                            }
                        }
                    }

                }
            }
            // Ensures these layouts always have the -20 placeholder, appending it last when no URL
            // or local HTML section triggered it earlier.
            if ((Urls.IndexType == 1 || Urls.indexUiType == 1) && !components.contains(component1)) {
                components.add(component1);
            }

            //判断资讯部分，是否需要加名称和高度
            if ((Urls.indexUiType == 1 || Urls.TargetType==320) && SeuMobileUtil.getCurrentUser() == null) {
                // Anonymous sessions on indexUiType 1 or target 320 get an extra type -30
                // component appended at the end.
                Component   fixedHeight  = new Component();
                fixedHeight.setType(-30);
                components.add(fixedHeight);
            }

            for (int i = 0; i < components.size(); i++) {
                // collectComponentPosition becomes the list index of the section named "我的收藏" (my
                // favorites); with duplicates the last match wins. When none is found, the
                // previous value is kept.
                components_recy.add(components.get(i));
                Component component = components.get(i);
                if (component.getName()!=null&&component.getName().equals("我的收藏")) {
                    collectComponentPosition = i;
                }

            }
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        // BAR_TYPE is read after the rebuild so the margin and toolbar rules below use the saved
        // bar type.
        String type = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TYPE);
        //控制是否有设定偏移
        if (components_recy!=null&&components_recy.size()>0){
            // The margin decision follows the first section. If it has comId 1 and the bar is not
            // the title layout, the margin is 0 so it lies under the toolbar. Otherwise the margin
            // is 75dp and the toolbar gets a solid color unless the image toolbar is on. Params
            // are cast to SmartRefreshLayout for target 335 and to FrameLayout otherwise, matching
            // the parent chosen at inflation.
            if (Urls.TargetType == 335) {
                if (components_recy.get(0).getComId()==1&&!type.equals("标题+左右功能入口")){
                    SmartRefreshLayout.LayoutParams lp = (SmartRefreshLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                    lp.setMargins(0, 0, 0, 0);
                    indexRecyclerview.setLayoutParams(lp);
                }else{
                    SmartRefreshLayout.LayoutParams lp = (SmartRefreshLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                    lp.setMargins(0, UICommonUtil.dp2px(activity, 75), 0, 0);
                    indexRecyclerview.setLayoutParams(lp);
                    if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)){
                        toolbar.setBackgroundResource(R.color.primaryColor);
                    }
                }
            }else{
                if (components_recy.get(0).getComId()==1&&!type.equals("标题+左右功能入口")){
                    if (Urls.TargetType == 335) {

                        SmartRefreshLayout.LayoutParams lp = (SmartRefreshLayout.LayoutParams) indexRecyclerview.getLayoutParams();

                        lp.setMargins(0, 0, 0, 0);
                        indexRecyclerview.setLayoutParams(lp);
                    }else {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                        lp.setMargins(0, 0, 0, 0);
                        indexRecyclerview.setLayoutParams(lp);
                    }
                } else {

                    if (Urls.TargetType == 335) {
                        SmartRefreshLayout.LayoutParams lp = (SmartRefreshLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                        lp.setMargins(0, UICommonUtil.dp2px(activity, 75), 0, 0);
                        indexRecyclerview.setLayoutParams(lp);

                    } else {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                        lp.setMargins(0, UICommonUtil.dp2px(activity, 75), 0, 0);
                        indexRecyclerview.setLayoutParams(lp);
                    }


                    if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)){
                        toolbar.setBackgroundResource(R.color.primaryColor);
                    }
                }
            }
        }else {

            // With no sections at all, the list gets the 75dp margin and, unless the image toolbar
            // is on, the toolbar takes R.color.jluzh_background_color.
            if (Urls.TargetType == 335) {

                SmartRefreshLayout.LayoutParams lp = (SmartRefreshLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                lp.setMargins(0, UICommonUtil.dp2px(activity, 75), 0, 0);
                indexRecyclerview.setLayoutParams(lp);

            }else{
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                lp.setMargins(0, UICommonUtil.dp2px(activity, 75), 0, 0);
                indexRecyclerview.setLayoutParams(lp);
            }

            //设置首页空的色彩
            if (Urls.HasInitBar == 1) {
                if (Urls.TargetType == 335) {
                    if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
                    toolbar.setBackgroundColor(getResources().getColor(R.color.jluzh_background_color));
                    }
                }else{
                    if (! PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
                    toolbar.setBackgroundColor(getResources().getColor(R.color.jluzh_background_color));
                    }
                }
            }else {
                if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)){
                    toolbar.setBackgroundColor(getResources().getColor(R.color.jluzh_background_color));
                }
            }
        }

    }

    private void loadAppData() {
        // Loads the index apps and appends a placeholder app (type 5, marked last and downloaded)
        // whose iconUrl is the R.drawable.zdy id as text. listIndex must return a list that
        // accepts add, or the append throws and only the log runs.
        try {
            List<MicroApp> index = AppOperationUtil.listIndex();
            MicroApp microApp = new MicroApp();
            microApp.setLast(true);
            microApp.setType(5);
            microApp.setDownload(true);
            microApp.setIconUrl(String.valueOf(R.drawable.zdy));
            index.add(microApp);
            // IndexRecyclerAdapter.apps is refreshed in place because the adapter reads that
            // static list.
            if (IndexRecyclerAdapter.apps != null) {
                IndexRecyclerAdapter.apps.clear();
                IndexRecyclerAdapter.apps.addAll(index);
            }
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    /**
     * Cursor shared by installAppList and installAppListUser. Each request resets it to 0 right
     * before starting its install task.
     */
    private int installCount = 0;
    /**
     * Cursor for installReactList, reset by getReactNative before the download task starts.
     */
    private int installCountNative = 0;
    /**
     * These DAOs are fetched inside the request callbacks before any install starts; the install
     * callbacks rely on appDao already being set.
     */
    private Dao<MicroApp, Long> appDao;
    private Dao<CacheApp, Long> cacheAppDao;
    private Dao<Component, Long> comDao;
    private Dao<HomePageArticle, Long> hpDao;
    private Dao<ReactNative,String> reactNativeDao;
    private DBHelper dbHelper;
    private PopupWindow mPopupWindow;
    private PopAnimUtil animUtil;
    private TextView botAddTv;
    private ImageView botAddIvBase;
    private ImageView botAddIv;
    /**
     * Apps from the last user default install request; DefaultAppInstallTask receives this list
     * object and getHasError scans it.
     */
    private List<CacheApp> data = new ArrayList<>();
    /**
     * Set true in onCreateView and onHiddenChanged. installAppListUser runs its closing reload
     * only when this is true, when Urls.MustLogin is 1, or on target 335.
     */
    private boolean isdefaultuser=false;
    /**
     * Last total scroll offset in pixels. The scroll listener writes it and the toolbar code in
     * onHiddenChanged and initAction reads it.
     */
    private int verticalOffset;
    /**
     * Header shortcuts built by loadHeaderData. When empty, the toolbar fades with scrolling; when
     * filled, it stays solid.
     */
    private List<DummyApp> dummyapps= new ArrayList<>();
    private Drawable newDrawable;
    /**
     * Bundle files from the last React Native fetch, replaced in place before each download run.
     */
    private List<ReactNative> data2 = new ArrayList<>();
    /**
     * Formatted start times of four requests. Each is appended to that request's parse-error log.
     */
    String satrtTime = "";
    String satrtTime1 = "";
    String satrtTime2 = "";
    String satrtTime3 = "";
    private String tipTextStr;
    private String tipImageUrl;
    //正在安装
    private boolean isInstalling = false;
    /**
     * True from the start of a user default install until installAppListUser passes the last app;
     * the React Native flag on the next line does the same for bundle downloads.
     */
    private boolean isInstallingnative = false;

    /**
     * Position notified by loadCollectData. It starts at 0 and is only updated when a favorites
     * section is found.
     */
    private int collectComponentPosition;

    @Override
    public void onResume() {
        super.onResume();
        // Clears the activity's re-creation flag as soon as this fragment resumes.
        if (MainActivity.hasDestoryMainActvity){
            MainActivity.hasDestoryMainActvity=false;
        }
        // Reapplies the skin color on each resume; the toolbar redraw inside initAction only
        // happens while "isChangeSkin" is set.
        initAction();
        // A user switch not already handled in onCreateView is handled here. Both branches do the
        // same reload, and the flag is saved as false after clearCacheSys, so the next resume
        // skips it.
        if (PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isChangeUser)) {
            Log.e("IndexTrace", "index onResume 登录人员切换");
            // 切换用户时清理所有缓存
            PreferenceUtil.getInstance(activity).clearCacheSys();
            if (SeuMobileUtil.getCurrentUser() != null) {
                initData();
                adapter.notifyDataSetChanged();
                SeuUtil.clearWebviewCache(activity);
                PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isChangeUser, false);
            } else {
                initData();
                adapter.notifyDataSetChanged();
                SeuUtil.clearWebviewCache(activity);
                PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isChangeUser, false);
            }
        }

        // The persisted "isRefreshCollect" flag asks for a one-time favorites refresh on the next
        // resume; it is cleared after the refresh.
        if (PreferenceUtil.getInstance(activity).queryPersistSysBoolean("isRefreshCollect")) {

            //请求数据
            loadCollectData();
            //匿名且收藏不足10个时补充默认收藏
            if (Urls.TargetType==329&&SeuMobileUtil.getCurrentUser()==null&& IndexRecyclerAdapter.collectData.size()<10) {
                // Runs only while fewer than 10 favorites are shown, and the call itself returns
                // early once its seeding has succeeded.
                loadAnoysCollect4luas();
            }
            PreferenceUtil.getInstance(activity).savePersistSys("isRefreshCollect", false);
        }
        if (SeuMobileUtil.getCurrentUser() != null) {
            // A logged-in user's conversations are queried on every resume, keyed by the user id
            // as text.
            ChatOperationUtil.httpQueryCons(activity,"" + SeuMobileUtil.getCurrentUserId());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreateView, so no bus event reaches this object after
        // destruction.
        BusProvider.getInstance().unregister(this);

    }


    @Subscribe
    public void onRefreshComponent(RefreshIndexComponentEvent mainActivityEvent) {
        // A component refresh event reloads everything and clears the WebView cache so web
        // sections reload too.
        initData();
        Log.e("IndexTrace", "onRefreshComponent: +RefreshIndexComponentEvent");
        SeuUtil.clearWebviewCache(activity);
        adapter.notifyDataSetChanged();
    }

    private void initData() {

        // The default install request is started first. It runs asynchronously, so the synchronous
        // loads below show stored data until its reply rebuilds the lists.
        User user = SeuMobileUtil.getCurrentUser();
        if (Urls.HasInitBar == 1) {
            if (user != null) {
                installAppFromNetAndInitBottom();
            }
        } else {
            if (user != null) {
                installAppFromNet();
            } else {
                installAppAnonyFromNet();
            }
        }
        String annoy = PreferenceUtil.getInstance(activity).queryPersistSysString("Get_Default_App_Anony_URL");
        String userdefault = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL");

        // Sections are loaded from the database only when default setup has finished: for a user,
        // when a user app exists or the user flag is "1"; anonymously, when the anonymous flag is
        // "1". Otherwise the list gets the 75dp margin and a solid toolbar while waiting.
        if (((user != null) && (AppOperationUtil.hasUserApp() || (userdefault != null && userdefault.equals("1")))) || (user == null && annoy != null && annoy.equals("1"))) {

            loadComponentData();

        } else {
            // Same params cast by target as in loadComponentData, since the list's parent differs
            // for target 335.
            if (Urls.TargetType == 335) {
                SmartRefreshLayout.LayoutParams lp = (SmartRefreshLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                lp.setMargins(0, UICommonUtil.dp2px(activity, 75), 0, 0);
                indexRecyclerview.setLayoutParams(lp);
            } else {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                lp.setMargins(0, UICommonUtil.dp2px(activity, 75), 0, 0);
                indexRecyclerview.setLayoutParams(lp);
            }
            if (PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)==false) {
                toolbar.setBackgroundResource(R.color.primaryColor);
            }
        }
        // App grid, favorites, recommendations, articles and header shortcuts are loaded on every
        // call, whatever the setup state.
        loadAppData();

        loadCollectData();
        //匿名且收藏不足10个时补充默认收藏
        if (Urls.TargetType==329&&SeuMobileUtil.getCurrentUser()==null&& IndexRecyclerAdapter.collectData.size()<10) {
            // Anonymous target 329 sessions with fewer than 10 favorites get the default favorites
            // seeded from the ranking.
            loadAnoysCollect4luas();
        }
        loadRecomendData();
        loadArticleData();
        //加入头部
        loadHeaderData();
        // Final refresh after all the synchronous loads; the network replies notify again when
        // they arrive.
        adapter.notifyDataSetChanged();

    }

    /**
     * One-time default app setup for a logged-in user, guarded by "Get_Default_App_URL". It sends
     * device details with login required. An HTTP failure, a failed result or a JSON error all
     * call initFailure, which logs the user out.
     */
    private void installAppFromNet() {
        String ishas = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL");

        if (ishas.equals("1")) {
            return;
        }

        RequestParams params = new RequestParams();
        String deviceId = SeuMobileUtil.getUserSerialNoMd5(activity);
        params.put("mobileId", deviceId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel().trim());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "1.3.1");
        params.setNeedLogin(true);
        satrtTime2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis()));
        SeuHttpClient.getClient().post(Urls.Get_Default_App_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request logs the user out through initFailure rather than just skipping
                // the setup.
                initFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            //将一些表重置
                initMicroApp();
                if (response != null) {
                    components.clear();

                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            List<CacheApp> apps = new ArrayList<>();
                            try {
                                appDao = getHelper().getMicroAppDao();
                                cacheAppDao = getHelper().getCacheAppDao();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if (jsonObject.getString("id").equals("0")) {//内置
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray widget = null;
                                    if (jsonObject.has("component")) {
                                        widget = jsonObject.getJSONObject("component").getJSONArray("widget");
                                    }
                                    if (widget != null) {
                                        for (int j = 0; j < widget.length(); j++) {
                                            JSONObject jsonObject1 = widget.getJSONObject(j);
                                            try {
                                                Component component = comDao.queryForId(Long.parseLong(jsonObject1.getString("id")));
                                                if (component != null) {
                                                    component.setState(jsonObject1.has("index") ? Integer.parseInt(jsonObject1.getString("index")) : 0);
                                                    component.setSort(jsonObject1.has("sort") ? Integer.parseInt(jsonObject1.getString("sort")) : 0);
                                                    component.setFixed(jsonObject1.has("fixed") ? Integer.parseInt(jsonObject1.getString("fixed")) : 0);
                                                    if (component.getComId() == 1L)
                                                    {
                                                        component.setSort(-2);

                                                    }
                                                    components.add(component);
                                                    comDao.update(component);
                                                    AppOperationUtil.createUserCom(new UserComponent(component));
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }
                                    }
                                } else {//外置
                                    CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                    // Here every non-built-in entry must have a "component"
                                    // object; getJSONObject throws when it is absent, which goes
                                    // to the JSONException handler and logs the user out. The
                                    // anonymous path accepts apps without it.
                                    cacheApp.setJson(jsonObject.getJSONObject("component").toString());
                                    String directory = SettingManager.getSettingsManager(activity).getAppDirectory(cacheApp.getOrginAppId());
                                    //添加到component中
                                    JSONArray array = jsonObject.getJSONObject("component").getJSONArray("widget");
                                    // Widget parsing follows the same rules as the anonymous path:
                                    // empty height becomes 0, local HTML gets a file URL, missing
                                    // index gives state 1, and missing sort uses the maximum
                                    // stored sort plus position.
                                    for (int k = 0; k < array.length(); k++) {
                                        JSONObject component = array.getJSONObject(k);
                                        Component component1 = new Component();
                                        component1.setComId(Long.parseLong(component.getString("id")));
                                        component1.setName(component.getString("name"));
                                        component1.setType(Integer.parseInt(component.getString("type")));
                                        if (component.has("fixed")) {
                                            component1.setFixed(Integer.parseInt(component.getString("fixed")));
                                        }
                                        component1.setIconUrl(component.getString("iconUrl"));
                                        String height = component.getString("height");
                                        component1.setHeight(Integer.parseInt(height != null && !height.equals("") ? component.getString("height") : "0"));
                                        if (component1.getType() == Component.Component_LocalHtmlType) {
                                            if (component.getString("entrance").startsWith("/")) {
                                                component1.setMainUrl("file://" + "/" + directory + "/www" + component.getString("entrance"));
                                                Log.e("component", "component.getMainUrl" + component1.getMainUrl());
                                            } else {
                                                component1.setMainUrl("file://" + "/" + directory + "/www/" + component.getString("entrance"));
                                                Log.e("component", "component.getMainUrl2" + component1.getMainUrl());
                                            }
                                        } else {
                                            component1.setMainUrl(component.getString("entrance"));
                                        }
                                        component1.setVerticalToutchEvent(Boolean.parseBoolean(component.getString("verticalTouchEvent")));
                                        component1.setAppId(cacheApp.getOrginAppId());
                                        component1.setAppName(cacheApp.getAppName());
                                        component1.setIconUrl(cacheApp.getIconUrl());
                                        if (component.has("index")) {
                                            component1.setState(Integer.parseInt(component.getString("index")));
                                        } else {
                                            component1.setState(1);
                                        }
                                        if (component.has("sort")) {
                                            component1.setSort(Integer.parseInt(component.getString("sort")));
                                        } else {
                                            component1.setSort(AppOperationUtil.queryMaxSort() + i + 1);
                                        }
                                        if (component1.getComId() == 1L)
                                        {
                                            component1.setSort(-2);

                                        }
                                        components.add(component1);
                                    }
                                    apps.add(cacheApp);
                                }
                            }
                            components_recy.clear();
                            adapter.notifyDataSetChanged();
                            for (int i = 0; i < components.size(); i++) {
                                Component component = components.get(i);
                                // Here the favorites position is derived from sort, so a favorites
                                // section with sort 3 gives position 2, unlike loadComponentData,
                                // which uses the list index.
                                if (component.getName().equals("我的收藏")) {
                                    collectComponentPosition = component.getSort() - 1;
                                }
                                components_recy.add(components.get(i));
                            }
                            // The user done flag is saved once the sections are built and before
                            // installing; a failed install resets it to empty so the next call
                            // retries.
                            PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_URL", "1");
                            adapter.notifyDataSetChanged();
                            if (apps != null && apps.size() > 0) {
                                try {
                                    for (CacheApp microApp : apps) {
                                        cacheAppDao.createOrUpdate(microApp);
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                            }

                            // data holds the apps to install; getHasError later scans the same
                            // objects, whose state the install callbacks update.
                            data.clear();
                            data.addAll(apps);
                            adapter.notifyDataSetChanged();

                            installCount = 0;
                            // The cursor and flag must be set before the task starts, because
                            // installAppListUser reads the cursor as soon as onPostExecute runs.
                            isInstalling = true;
                            if (Build.VERSION.SDK_INT >= 16) {
                                new IndexDefaultFragment.DefaultAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), data);
                            } else {
                                new IndexDefaultFragment.DefaultAppInstallTask().execute(data);
                            }
                        } else {
                            initFailure();
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        initFailure();
                        SeuLogUtil.error(e,"接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime2);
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
     * Combined default install and bottom bar setup for a logged-in user. When setup is already
     * done, it only saves init_net_bottom_tag as 1 and returns. Otherwise the reply's
     * "defaultAppList" drives components, navigation bar settings, header shortcuts and app
     * installs.
     */
    private void installAppFromNetAndInitBottom() {
        String ishas = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL");
        Log.e("IndexTrace", "installAppFromNetAndInitBottom: userDef:" + ishas);
        if (ishas.equals("1")) {
            PreferenceUtil.getInstance(activity).savePersistSys(InitUtil.init_net_bottom_tag, 1L);
            return;
        }

        RequestParams params = new RequestParams();

        String deviceId = SeuMobileUtil.getUserSerialNoMd5(activity);
        // "_p" is sent as a fixed value along with the device details, and the request requires
        // login.
        params.put("_p", "YXM9MSZwPTEmbT1OJg__");
        params.put("mobileId", deviceId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "1.3.1");

        params.setNeedLogin(true);
        Log.e("IndexTrace", "installAppFromNetAndInitBottom: 默认安装逻辑");
        satrtTime3 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis()));

        SeuHttpClient.getClient().post(Urls.User_DefaultApp_Init_Bottom_Bar, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                initFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Stored micro apps lose their index-app mark before the reply is checked, as in
                // installAppFromNet.
                initMicroApp();


                if (response != null) {
                    components.clear();
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            JSONArray jsonArray = response.getJSONObject("data").getJSONArray("defaultAppList");
                            List<CacheApp> apps = new ArrayList<>();
                            try {
                                appDao = getHelper().getMicroAppDao();
                                cacheAppDao = getHelper().getCacheAppDao();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if (jsonObject.getString("id").equals("0")) {//内置
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray widget = null;
                                    if (jsonObject.has("component")) {
                                        widget = jsonObject.getJSONObject("component").getJSONArray("widget");
                                    }
                                    if (widget != null) {
                                        for (int j = 0; j < widget.length(); j++) {
                                            JSONObject jsonObject1 = widget.getJSONObject(j);
                                            try {
                                                Component component = comDao.queryForId(Long.parseLong(jsonObject1.getString("id")));
                                                if (component != null) {
                                                    // Built-in widget id 8 carries the navigation bar
                                                    // settings, which are applied only when the object
                                                    // is non-empty. Id 9 carries header shortcut names.
                                                    // Id 10 is ignored. Every other id updates its
                                                    // stored component as in the other paths.
                                                    if (Long.parseLong(jsonObject1.getString("id")) == 8L) {
                                                        //获取导航栏配置
                                                        JSONObject jBar = jsonObject1.getJSONObject("navigationBar");
                                                        if (jBar.length()>0) {
                                                            BottomBarUtil.setActionBar(activity, jBar);
                                                        }
                                                    } else if (Long.parseLong(jsonObject1.getString("id")) == 9L) {
                                                        JSONArray jshort = jsonObject1.getJSONArray("functionShortCut");
                                                        String dataString = "";
                                                        // Shortcut names are joined with a trailing comma:
                                                        // ["scan", "pay"] becomes "scan,pay,".
                                                        // loadHeaderData splits on commas, and String.split
                                                        // drops the trailing empty entry.
                                                        for (int m = 0; m < jshort.length(); m++) {
                                                            dataString += jshort.get(m) + ",";
                                                        }
                                                        PreferenceUtil.getInstance(activity).savePersistSysHasDef(InitUtil.DATA_HEADER, dataString);
                                                    } else if (Long.parseLong(jsonObject1.getString("id")) != 10L) {
                                                        component.setState(jsonObject1.has("index") ? Integer.parseInt(jsonObject1.getString("index")) : 0);
                                                        component.setSort(jsonObject1.has("sort") ? Integer.parseInt(jsonObject1.getString("sort")) : 0);
                                                        component.setFixed(jsonObject1.has("fixed") ? Integer.parseInt(jsonObject1.getString("fixed")) : 0);
                                                        if (component.getComId() == 1L)
                                                        {
                                                            component.setSort(-2);

                                                        }
                                                        components.add(component);
                                                        comDao.update(component);
                                                        AppOperationUtil.createUserCom(new UserComponent(component));
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }


                                    }
                                } else {//外置
                                    CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                    if (jsonObject.has("component")) {
                                        cacheApp.setJson(jsonObject.getJSONObject("component").toString());
                                        String directory = SettingManager.getSettingsManager(activity).getAppDirectory(cacheApp.getOrginAppId());
                                        //添加到component中
                                        JSONArray array = jsonObject.getJSONObject("component").getJSONArray("widget");
                                        for (int k = 0; k < array.length(); k++) {
                                            JSONObject component = array.getJSONObject(k);
                                            Component component1 = new Component();
                                            component1.setComId(Long.parseLong(component.getString("id")));
                                            component1.setName(component.getString("name"));
                                            component1.setType(Integer.parseInt(component.getString("type")));
                                            if (component.has("fixed")) {
                                                component1.setFixed(Integer.parseInt(component.getString("fixed")));
                                            }
                                            component1.setIconUrl(component.getString("iconUrl"));
                                            String height = component.getString("height");
                                            component1.setHeight(Integer.parseInt(height != null && !height.equals("") ? component.getString("height") : "0"));
                                            if (component1.getType() == Component.Component_LocalHtmlType) {
                                                if (component.getString("entrance").startsWith("/")) {
                                                    component1.setMainUrl("file://" + "/" + directory + "/www" + component.getString("entrance"));
                                                    Log.e("component", "component.getMainUrl" + component1.getMainUrl());
                                                } else {
                                                    component1.setMainUrl("file://" + "/" + directory + "/www/" + component.getString("entrance"));
                                                    Log.e("component", "component.getMainUrl2" + component1.getMainUrl());
                                                }
                                            } else {
                                                component1.setMainUrl(component.getString("entrance"));
                                            }
                                            component1.setVerticalToutchEvent(Boolean.parseBoolean(component.getString("verticalTouchEvent")));
                                            component1.setAppId(cacheApp.getOrginAppId());
                                            component1.setAppName(cacheApp.getAppName());
                                            component1.setIconUrl(cacheApp.getIconUrl());
                                            if (component.has("index")) {
                                                component1.setState(Integer.parseInt(component.getString("index")));
                                            } else {
                                                component1.setState(1);
                                            }
                                            if (component.has("sort")) {
                                                component1.setSort(Integer.parseInt(component.getString("sort")));
                                            } else {
                                                component1.setSort(AppOperationUtil.queryMaxSort() + i + 1);
                                            }

                                            if (component1.getComId() == 1L)
                                            {

                                                component1.setSort(-2);

                                            }
                                            components.add(component1);
                                        }
                                    } else {
                                        cacheApp.setJson(null);
                                    }
                                    apps.add(cacheApp);
                                }
                            }
                            components_recy.clear();
                            adapter.notifyDataSetChanged();
                            for (int i = 0; i < components.size(); i++) {
                                components_recy.add(components.get(i));
                            }
                            PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_URL", "1");
                            // Target 327 reloads sections from the database right away, replacing
                            // the reply order just copied into components_recy.
                            if (Urls.TargetType==327){
                                loadComponentData();
                            }

                            adapter.notifyDataSetChanged();
                            if (apps != null && apps.size() > 0) {
                                try {
                                    for (CacheApp microApp : apps) {
                                        cacheAppDao.createOrUpdate(microApp);
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                            }

                            data.clear();
                            data.addAll(apps);
                            adapter.notifyDataSetChanged();

                            installCount = 0;
                            isInstalling = true;

                            // initActionbar runs after BottomBarUtil has stored the new bar
                            // settings, so the toolbar title, icons and right function reflect the
                            // reply.
                            initActionbar();

                            if (Build.VERSION.SDK_INT >= 16) {
                                new IndexDefaultFragment.DefaultAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), data);
                            } else {
                                new IndexDefaultFragment.DefaultAppInstallTask().execute(data);
                            }
                        } else {
                            initFailure();
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }

                    } catch (JSONException e) {
                        initFailure();
                        SeuLogUtil.error(e,"接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime3);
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
     * 若失败这么处理
     */
    private void initFailure() {
        // Called when default setup cannot be completed. It clears the stored and current user,
        // disconnects XMPP, marks the session as logged out and kicked, and shows a toast saying
        // the server cannot be reached and the user should log in again.
        SeuMobileUtil.updateUser("");
        SeuMobileUtil.clearCurrentUser();
        XMPPManager.getInstance().disconnect();
        MainActivity.isLogin = false;
        MainActivity.isKick = true;
        ToastUtil.show("无法连接服务器，请重新登录");
    }

    private void initMicroApp() {
        try {
            appDao = getHelper().getMicroAppDao();
            // Raw SQL resets isIndexApp to 0 on every row of t_m_microapp. An SQLException is
            // logged and the reply handling continues.
            appDao.executeRawNoArgs("update t_m_microapp set isIndexApp = 0 ");
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Installs the user's default apps one at a time, using the shared installCount cursor. It
     * sets installState to 1 before a real install, 2 on success and 3 on failure, and sets state
     * to 1 after a successful or virtual install. Once the cursor passes the end, it records
     * success and may run the full reload.
     */
    private void installAppListUser(final List<CacheApp> apps) {
        Log.e(TAG, "installAppListUser: 查看过程0");
        if (installCount < apps.size()) {
            final CacheApp app = apps.get(installCount);
            String appComs = app.getJson();
            try {
                JSONArray components = appComs != null ? new JSONObject(appComs).getJSONArray("widget") : new JSONArray();
                int hasComponent = 0;
                for (int j = 0; j < components.length(); j++) {
                    JSONObject component = components.getJSONObject(j);
                    if (component.has("index") && component.getString("index").equals("1")) {
                        hasComponent++;
                    }
                }
                // Both HasInitBar branches apply the same rule: a real install when some widget
                // has index "1" or the app is AppType_PreApk, and a virtual install otherwise.
                if (Urls.HasInitBar == 1) {
                    if ((components.length() > 0 && hasComponent > 0) || app.getType() == MicroApp.AppType_PreApk) {
                        app.setInstallState(1);
                        AppOperationUtil.getInstance(activity, 1).setInstallListener(new AppInstallListener() {

                            @Override
                            public void onInstallSuccess() {
                                app.setState(1);
                                app.setInstallState(2);
                                installCount++;
                                try {
                                    // Marks the stored micro app as downloaded. A missing row
                                    // makes the update throw; the exception is logged and the
                                    // chain still continues because the cursor already moved.
                                    MicroApp microApp = appDao.queryForId(app.getAppId());

                                    microApp.setDownload(true);
                                    appDao.update(microApp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                                installAppListUser(apps);
                            }

                            public void onInstallFailure() {
                                super.onInstallFailure();
                                app.setInstallState(3);
                                // A failed install clears the user done flag, so the next initData
                                // or showing requests and installs the defaults again.
                                PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_URL", "");
                                installCount++;
                                installAppListUser(apps);
                            }

                        }).installDefaultApp(app);
                    } else {
                        app.setState(1);
                        installCount++;
                        AppOperationUtil.installVirtualApp(app);
                        installAppListUser(apps);
                    }
                } else {
                    if ((components.length() > 0 && hasComponent > 0) || app.getType() == MicroApp.AppType_PreApk) {
                        app.setInstallState(1);
                        AppOperationUtil.getInstance(activity, 1).setInstallListener(new AppInstallListener() {

                            @Override
                            public void onInstallSuccess() {
                                app.setState(1);
                                app.setInstallState(2);
                                installCount++;
                                try {
                                    MicroApp microApp = appDao.queryForId(app.getAppId());
                                    microApp.setDownload(true);
                                    appDao.update(microApp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                                installAppListUser(apps);
                            }

                            public void onInstallFailure() {
                                super.onInstallFailure();
                                app.setInstallState(3);
                                PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_URL", "");
                                installCount++;
                                installAppListUser(apps);
                            }

                        }).installDefaultApp(app);
                    } else {
                        app.setState(1);
                        installCount++;
                        AppOperationUtil.installVirtualApp(app);
                        installAppListUser(apps);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        } else {
            // getHasError scans data, the same list this method walks. A failed install never sets
            // state to 1, so an app that entered with state 0 counts as an error and
            // "isUsedDefaultApp" is not saved.
            isInstalling = false;
            boolean has = getHasError();
            if (!has) {
                PreferenceUtil.getInstance(activity).savePersistSysHasUser("isUsedDefaultApp", true);
            }
            // The closing reload runs only when this fragment has been shown (isdefaultuser), when
            // Urls.MustLogin is 1, or on target 335.
            if (isdefaultuser||Urls.MustLogin==1||Urls.TargetType==335) {
                String annoy = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_Anony_URL");
                String userdefault = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL");
                User user = SeuMobileUtil.getCurrentUser();

                // && binds tighter than ||, so this reads: a user with the user flag "1", or no
                // user with the anonymous flag "1". Either case reloads the sections from the
                // database.
                if (user != null && userdefault != null && userdefault.equals("1") || (user == null && annoy != null && annoy.equals("1"))) {
                    loadComponentData();
                }
                loadAppData();

                loadCollectData();

                loadRecomendData();

                loadArticleData();

                loadHeaderData();
                // The WebView cache is cleared so the web sections of freshly installed apps load
                // their new content.
                SeuUtil.clearWebviewCache(activity);
                adapter.notifyDataSetChanged();
                Log.e(TAG, "installAppListUser: 查看过程");
            }

        }
    }

    /**
     * 表示是否有失败的
     * @return 存在返回true
     */
    private boolean getHasError() {
        // Returns true as soon as any app in data still has state 0; an empty list gives false.
        for (CacheApp app : data){
            if (app.getState() == 0){
               return true;
            }
        }
        return false;
    }


    /**
     * 初始化haderdata
     */
    private void loadHeaderData() {

        // Header shortcuts exist only when Urls.HasInitBar is 1; otherwise dummyapps keeps
        // whatever it held before.
        if (Urls.HasInitBar != 1) return;

        String headerString = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.DATA_HEADER);
        // dummyapps is cleared before parsing, so removed shortcuts disappear, and the header
        // adapter sees the same list object refilled.
        dummyapps.clear();

        // Strings of length 0 or 1, such as "" or ",", are treated as having no shortcuts.
        if (headerString!=null&&headerString.length()>1) {

            final List<String> strings = Arrays.asList(headerString.split(","));
            if (strings != null && strings.size() > 0) {

            if(Urls.TargetType==335){

                // Any non-empty shortcut string gives the list a 75dp top margin and a fixed
                // toolbar background, even if none of the names turns out to be known.
                SmartRefreshLayout.LayoutParams lp = (SmartRefreshLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                lp.setMargins(0,UICommonUtil.dp2px(activity, 75),0,0);
                    indexRecyclerview.setLayoutParams(lp);

            }else{
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indexRecyclerview.getLayoutParams();
                lp.setMargins(0,UICommonUtil.dp2px(activity, 75),0,0);
                    indexRecyclerview.setLayoutParams(lp);
            }

                if (! PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
                    toolbar.setBackgroundResource(R.color.primaryColor);
                }else {

                    toolbar.setBackgroundResource(R.color.toum_color);
                }


                // Known names become grid entries with a drawable icon and a label, in the order
                // received: scan, pay, signIn, notice, calendar, pending and oa. Unknown names are
                // skipped.
                for (String head : strings) {
                    if (head.equals("scan")) {
                        DummyApp dummyApp = new DummyApp();
                        dummyApp.setIcon("drawable://" + R.drawable.scan);
                        dummyApp.setText("扫一扫");
                        dummyapps.add(dummyApp);
                    } else if (head.equals("pay")) {
                        DummyApp dummyApp = new DummyApp();
                        dummyApp.setIcon("drawable://" + R.drawable.pay);
                        dummyApp.setText("付款");
                        dummyapps.add(dummyApp);
                    } else if (head.equals("signIn")) {
                        DummyApp dummyApp = new DummyApp();
                        dummyApp.setIcon("drawable://" + R.drawable.signin);
                        dummyApp.setText("签到");
                        dummyapps.add(dummyApp);
                    } else if (head.equals("notice")) {
                        DummyApp dummyApp = new DummyApp();
                        dummyApp.setIcon("drawable://" + R.drawable.notice);
                        dummyApp.setText("提醒");
                        dummyapps.add(dummyApp);
                    } else if (head.equals("calendar")) {
                        DummyApp dummyApp = new DummyApp();
                        dummyApp.setIcon("drawable://" + R.drawable.calendar);
                        dummyApp.setText("日程");
                        dummyapps.add(dummyApp);
                    } else if (head.equals("pending")) {
                        DummyApp dummyApp = new DummyApp();
                        dummyApp.setIcon("drawable://" + R.drawable.pending);
                        dummyApp.setText("待办");
                        dummyapps.add(dummyApp);
                    } else if (head.equals("oa")) {
                        DummyApp dummyApp = new DummyApp();
                        dummyApp.setIcon("drawable://" + R.drawable.oa);
                        dummyApp.setText("OA");
                        dummyapps.add(dummyApp);
                    }
                }
                if (dummyapps.size()>0) {
                    //设置headview
                    if (indexRecyclerview.getHeaderItemCount()>0) {
                        // The header is removed before being added again, so repeated reloads
                        // leave a single header instead of stacking copies.
                        indexRecyclerview.removeHeaderView(headerView);
                    }
                    indexRecyclerview.addHeaderView(headerView);
                }
                // The grid gets one column per shortcut, so three shortcuts show in a single row
                // of three.
                headerGrid.setNumColumns(dummyapps.size());
                headerGrid.setAdapter(dumappAdapter);
                dumappAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initActionbar() {
        // Icons load through the image loader with R.drawable.user shown while loading and on
        // failure, and are cached on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user)
                .showImageOnFail(R.drawable.user)
                .cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();

        //头部支持添加
        final String initBarType = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TYPE);
        // Title layout: the right icon becomes 25dp and takes the icon and action of the first
        // right function in sort order. Supported actions are "ScanVC", "SetVC", "contact" and
        // "suggestion"; the last two need a logged-in user or open the login dialog. Any other
        // action leaves the previous listener in place.
        if (initBarType.equals("标题+左右功能入口")) {
            ViewGroup.LayoutParams layoutParams = add.getLayoutParams();
            layoutParams.height = UICommonUtil.dp2px(activity, 25);
            layoutParams.width = UICommonUtil.dp2px(activity, 25);
            add.setLayoutParams(layoutParams);
            List<RightFunction> functions = listFunction();
            if (functions != null && functions.size() > 0)
            {
                RightFunction function = functions.get(0);
                final String TypeIcon = function.getRightIcon();
                final String Type = function.getRight();
            ImageLoader.getInstance().displayImage(TypeIcon , add, options);

            if (Type.equals("ScanVC")) {
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, MipcaActivityCapture.class);
                        startActivity(i);
                    }
                });
            } else if (Type.equals("SetVC")) {
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, SettingActivity.class);
                        startActivity(i);
                    }
                });
            } else if (Type.equals("contact")) {
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SeuMobileUtil.getCurrentUser() != null) {
                            Intent i = new Intent(activity, ContactActivity.class);
                            startActivity(i);
                        } else
                            SeuMobileUtil.startLoginActivityForResultToDialog(activity);
                    }
                });
            } else if (Type.equals("suggestion")) {
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SeuMobileUtil.getCurrentUser() != null) {
                            Intent i = new Intent(activity, UserFeedBackActivity.class);
                            startActivity(i);
                        } else
                            SeuMobileUtil.startLoginActivityForResultToDialog(activity);
                    }
                });
            }

            }
            // Shows the left icon, right icon and title, uses BAR_TITLE as the title when it is
            // non-empty, and loads BAR_LEFT_ICON into the left icon; the search bar is hidden.
            headPhotoIv.setVisibility(View.VISIBLE);
            add.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            String toolbartitle = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TITLE);

            if (toolbartitle != null && toolbartitle.length() > 0) {
                title.setText(toolbartitle);
            }

            String leftIcon = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_LEFT_ICON);

            ImageLoader.getInstance().displayImage(leftIcon, headPhotoIv, options);

            search.setVisibility(View.GONE);
        } else {
            // Default layout: every target except 335 resizes the right icon to 30dp with
            // R.drawable.add. All targets open the function popup on tap, show the search bar and
            // hide the left icon and title.
            if(Urls.TargetType!=335){
            ViewGroup.LayoutParams layoutParams = add.getLayoutParams();
            layoutParams.height = UICommonUtil.dp2px(activity, 30);
            layoutParams.width = UICommonUtil.dp2px(activity, 30);
            add.setLayoutParams(layoutParams);
                add.setImageResource(R.drawable.add);}

            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPop();
                }
            });

            search.setVisibility(View.VISIBLE);
            headPhotoIv.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }

    }

    /**
     * Fetches the bottom bar setup for the current user, or for an anonymous session. It applies
     * the navigation bar (id 8) and header shortcuts (id 9), updates other built-in components,
     * and then runs the full reload for any reply that parses.
     */
    private void initBottomBar() {

        RequestParams params = new RequestParams();
        String url = "";
        if (SeuMobileUtil.getCurrentUser() == null) {
            url = Urls.Anony_DefaultApp_Init_Bottom_Bar;
        } else {
            url = Urls.User_DefaultApp_Init_Bottom_Bar;
            // Only the logged-in URL marks the request as needing login; both send the fixed "_p"
            // value and device details.
            params.setNeedLogin(true);
        }

        String deviceId = SeuMobileUtil.getUserSerialNoMd5(activity);
        params.put("_p", "YXM9MSZwPTEmbT1OJg__");
        params.put("mobileId", deviceId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "1.3.1");

        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (response != null) {
                    try {
                        String result = response.getString("result");

                        if (result.equals("1")) {
                            //记录获取时间
                            PreferenceUtil.getInstance(activity).saveCacheSys("indexDefaultUrl", System.currentTimeMillis());

                            // The fetch time is saved before parsing and only when the result is
                            // "1"; onHiddenChanged compares against it to limit how often this
                            // runs.
                            JSONObject data = response.getJSONObject("data");
                            JSONArray jsonArray = data.getJSONArray("defaultAppList");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                if (jsonObject.getString("id").equals("0")) {//内置
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray widget = null;
                                    if (jsonObject.has("component")) {
                                        widget = jsonObject.getJSONObject("component").getJSONArray("widget");
                                    }
                                    if (widget != null) {
                                        for (int j = 0; j < widget.length(); j++) {
                                            JSONObject jsonObject1 = widget.getJSONObject(j);
                                            try {
                                                Component component = comDao.queryForId(Long.parseLong(jsonObject1.getString("id")));
                                                if (component != null) {
                                                    if (Long.parseLong(jsonObject1.getString("id")) == 8L) {
                                                        //获取导航栏配置
                                                        JSONObject jBar = jsonObject1.getJSONObject("navigationBar");
                                                        // Unlike installAppFromNetAndInitBottom, the
                                                        // navigation bar object is applied here without
                                                        // checking that it is non-empty.
                                                        BottomBarUtil.setActionBar(activity, jBar);
                                                    } else if (Long.parseLong(jsonObject1.getString("id")) == 9L) {
                                                        JSONArray jshort = jsonObject1.getJSONArray("functionShortCut");
                                                        String dataString = "";
                                                        for (int m = 0; m < jshort.length(); m++) {
                                                            dataString += jshort.get(m) + ",";
                                                        }
                                                        PreferenceUtil.getInstance(activity).savePersistSysHasDef(InitUtil.DATA_HEADER, dataString);
                                                    } else if (Long.parseLong(jsonObject1.getString("id")) != 10L) {
                                                        component.setState(jsonObject1.has("index") ? Integer.parseInt(jsonObject1.getString("index")) : 0);
                                                        component.setSort(jsonObject1.has("sort") ? Integer.parseInt(jsonObject1.getString("sort")) : 0);
                                                        component.setFixed(jsonObject1.has("fixed") ? Integer.parseInt(jsonObject1.getString("fixed")) : 0);
                                                        if (component.getComId() == 1L)
                                                        {
                                                            component.setSort(-2);

                                                        }
                                                        components.add(component);
                                                        comDao.update(component);
                                                        AppOperationUtil.createUserCom(new UserComponent(component));
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }

                                        // components_recy is emptied after each built-in entry;
                                        // the reload below refills it from the database when
                                        // default setup is done.
                                        components_recy.clear();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                            // This reload runs for any reply that parses, including a result other
                            // than "1". The sections come back from the database only when default
                            // setup has finished for the current user or anonymous session.
                            String annoy = PreferenceUtil.getInstance(activity).queryPersistSysString("Get_Default_App_Anony_URL");
                            String userdefault = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL");
                            User user = SeuMobileUtil.getCurrentUser();

                            if (((user != null) && (AppOperationUtil.hasUserApp() || (userdefault != null && userdefault.equals("1")))) || (user == null && annoy != null && annoy.equals("1"))) {
                                loadComponentData();
                            }

                        // initActionbar runs before the data loads so the toolbar reflects any
                        // navigation bar settings just saved.
                        initActionbar();

                        loadAppData();

                        loadCollectData();

                        loadRecomendData();

                        loadArticleData();

                        loadHeaderData();

                        SeuUtil.clearWebviewCache(activity);
                        adapter.notifyDataSetChanged();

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
     * 下载reactnative
     */
    private class ReactFileInstallTask extends AsyncTask<Object, String, List<ReactNative>> {
        /**
         * Hops through AsyncTask only to start installReactList from onPostExecute on the main
         * thread; the cast expects the ArrayList data2.
         */
        @Override
        protected List<ReactNative> doInBackground(Object... params) {
            return (ArrayList<ReactNative>) params[0];
        }

        @Override
        protected void onPostExecute(List<ReactNative> reactNatives) {
            installReactList(reactNatives);
            super.onPostExecute(reactNatives);
        }
    }

    /**
     * Downloads React Native bundles one at a time with the installCountNative cursor. A file
     * whose stored update time matches is skipped. A changed or new file is downloaded as a zip,
     * and each callback advances the cursor and calls this method again.
     */
    private void installReactList(final List<ReactNative> nativeFiles) {

        try{
            // The DAO is fetched on every call; the callbacks below fetch it again before writing.
            reactNativeDao = getHelper().getReactNativeDao();
        }catch (SQLException e){
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if(installCountNative < nativeFiles.size()){
            final ReactNative app = nativeFiles.get(installCountNative);

            try {
                final ReactNative dbreactfiles = reactNativeDao.queryForId(app.getId());
                if (dbreactfiles != null) {
                    //更新时间不一致
                    if (!app.getUpdateTime().equals(dbreactfiles.getUpdateTime())) {
                        // The temporary zip path keeps the last URL segment including its slash:
                        // ".../rn/home.zip" becomes FILE_RENATIVE_TEAM_PATH + "/home.zip". Missing
                        // parent directories are created first.
                        String s = app.getZipPath();
                        String zipName = s.substring(s.lastIndexOf("/"));
                        zipName = SettingManager.FILE_RENATIVE_TEAM_PATH + zipName;
                        if (s.endsWith(".zip")) {
                            File downFile = new File(zipName);
                            File parentFile = downFile.getParentFile();
                            if (!parentFile.exists()) {
                                parentFile.mkdirs();
                            }
                            ReactNativeUtil.getInstance(activity).setReactInstallListener(new ReactInstallListener() {
                                @Override
                                public void onInstallSuccess() {
                                    installCountNative++;
                                    try {
                                        // The stored bundle path becomes
                                        // FILE_RENATIVE_PATH/id/bundle. With id "home.zip" and
                                        // bundle "home.jsbundle", it is FILE_RENATIVE_PATH +
                                        // "/home.zip/home.jsbundle".
                                        String filepath = SettingManager.FILE_RENATIVE_PATH + "/" + app.getId() + "/" + app.getBundlePath();
                                        app.setBundlePath(filepath);
                                        reactNativeDao = getHelper().getReactNativeDao();
                                        reactNativeDao.createOrUpdate(app);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    installReactList(nativeFiles);
                                }

                                @Override
                                public void onInstallFailure() {
                                    super.onInstallFailure();
                                    installCountNative++;
                                    try {
                                        String filepath = SettingManager.FILE_RENATIVE_PATH + "/" + app.getId() + "/" + app.getBundlePath();
                                        app.setBundlePath(filepath);
                                        // On a failed update, the record keeps the old update
                                        // time, so the next fetch still sees a mismatch and tries
                                        // the download again.
                                        app.setUpdateTime(dbreactfiles.getUpdateTime());
                                        reactNativeDao = getHelper().getReactNativeDao();
                                        reactNativeDao.createOrUpdate(app);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    installReactList(nativeFiles);
                                }
                            }).downloadReactZip(app, s, downFile);
                        }
                    } else {
                        // An unchanged file just moves the cursor on, synchronously, to the next
                        // file.
                        installCountNative++;
                        installReactList(nativeFiles);

                    }
                } else {
                    String s = app.getZipPath();
                    String zipName = s.substring(s.lastIndexOf("/"));
                    zipName = SettingManager.FILE_RENATIVE_TEAM_PATH + zipName;
                    if (s.endsWith(".zip")) {
                        File downFile = new File(zipName);
                        File parentFile = downFile.getParentFile();
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        ReactNativeUtil.getInstance(activity).setReactInstallListener(new ReactInstallListener() {
                            @Override
                            public void onInstallSuccess() {
                                installCountNative++;
                                try {
                                    // For a new file the path is built from moduleName +
                                    // ".jsbundle", which matches the bundle name set when the
                                    // reply was parsed.
                                    String filepath = SettingManager.FILE_RENATIVE_PATH + "/" + app.getId() + "/" + app.getModuleName() + ".jsbundle";
                                    app.setBundlePath(filepath);
                                    reactNativeDao = getHelper().getReactNativeDao();
                                    reactNativeDao.createOrUpdate(app);

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                                installReactList(nativeFiles);
                            }

                            @Override
                            public void onInstallFailure() {
                                super.onInstallFailure();
                                installCountNative++;
                                try {
                                    String filepath = SettingManager.FILE_RENATIVE_PATH + "/" + app.getId() + "/" + app.getBundlePath();
                                    app.setBundlePath(filepath);
                                    reactNativeDao = getHelper().getReactNativeDao();
                                    // A failed first download deletes any row with this id, so a
                                    // missing bundle is not recorded as installed and the next
                                    // fetch treats it as new again.
                                    reactNativeDao.deleteById(app.getId());
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                                installReactList(nativeFiles);
                            }
                        }).downloadReactZip(app, s, downFile);
                    }


                }
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }else {
            // The flag drops only when the cursor passes the end of the list.
            isInstallingnative=false;
        }
    }

    /**
     * Hops through AsyncTask only to start installAppListUser from onPostExecute on the main
     * thread; both callers pass the ArrayList data, so the callbacks update the same objects
     * getHasError scans.
     */
    private class DefaultAppInstallTask extends AsyncTask<Object, String, List<CacheApp>> {


        @Override
        protected List<CacheApp> doInBackground(Object... params) {
            return (ArrayList<CacheApp>) params[0];
        }

        @Override
        protected void onPostExecute(List<CacheApp> cacheApps) {
            installAppListUser(cacheApps);
            super.onPostExecute(cacheApps);
        }
    }

}
