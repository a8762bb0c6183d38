/*
 * Shows news columns as tabs over a pager, one NewsIndexFragment per column. MyReadTask loads the
 * current user's visible columns from the local database, ordered by sort. When a network refresh
 * is due, getDataFromNet fetches the column list, merges each column's stored sort and visibility,
 * and hands it to MyInsertDBTask. updateDataFromNet also refills the option table through
 * MyUpdateDBTask. Both write tasks end by starting MyReadTask again, so every change is shown
 * through one render path. That path fills the shared rssColumns list and the position-keyed
 * fragments array that ColumnFragmentAdapter reads.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSlidingTabLayout;
import com.minonix.iportal.view.GifMovieView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment{

    /**
     * Set in onAttach by a cast, so the host must be a MainActivity; getHelper and the preference
     * lookups depend on it.
     */
    private MainActivity activity;
    
    /**
     * Keyed by column position, so key i holds the page for rssColumns.get(i); the adapter's count
     * comes from rssColumns, so every index below its size needs a key here.
     */
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
    private ViewPager viewPager;
    private SkinSlidingTabLayout indicaor;
    
    private ImageView iv;
    private ImageView searchIv;
    private ColumnFragmentAdapter adapter;
    
    //数据库辅助
    private DBHelper dbHelper = null;
    /**
     * Reassigned from the helper inside each task before use, so neither DAO is read until a task
     * or callback has set it.
     */
    private Dao<NavigationRss, Long> navRssDao;
    private Dao<RssOption, Long> rssOptionDao;
    
    private Toolbar toolbar;
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;
    
    /**
     * Column passed in through the activity intent extra "tempRss"; it is shown as an extra tab
     * while this fragment is visible.
     */
    private NavigationRss tempRss;
    
    /**
     * Id returned by the column editor; renderIndicator selects the tab whose column id equals it.
     */
    private String selectId;
        
    /**
     * onActivityResult reloads only while this static flag is true, then clears it, so it is
     * shared by every instance.
     */
    public static boolean RssColumnEdited = false;
    
    private List<NavigationRss> rssColumns = new ArrayList<NavigationRss>();
    
    /**
     * Cleared by both network methods before their request, so the MyReadTask started after the
     * database write renders local rows instead of fetching again.
     */
    public boolean needQueryOnNet = true;
    
    private static RequestHandle getNewsHandler;

    /**
     * Created lazily from the attached activity, so it must not be called before onAttach.
     */
    private DBHelper getHelper() {
	if (dbHelper == null) {
	    dbHelper = DBHelper.getInstance(activity);
	}
	return dbHelper;
    }
    
    public static NewsFragment newInstance(){
	return new NewsFragment();
    }
    
    @Override
    public void onAttach(Context context) {
	super.onAttach(context);
	activity = (MainActivity)context;
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            // The intent is read again on each show, because a column may have been requested
            // since the last time.
            tempRss = (NavigationRss)activity.getIntent().getSerializableExtra("tempRss"); 
           
            if(!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)){
                toolbar.setBackgroundResource(R.color.primaryColor);
            }else{
                toolbar.setBackgroundResource(R.color.toum_color);
            }
            
            // The stored time is written on each successful column fetch, so it measures the age
            // of the last server list.
            long lastInTime = PreferenceUtil.getInstance(activity).queryCacheUserLong(SeuMobileUtil.Navigation_Rss_Column_Time);
            if(PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isRefreshNews)){
                // Example: with isRefreshNews set and the last fetch forty minutes ago, the flag
                // is cleared and a fetch starts; the early return skips the tab update, which the
                // read after the write performs instead.
                if(!DateUtil.isInThreetyMinutes(lastInTime)){
                    PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isRefreshNews,false);
                    getDataFromNet();
                    return;
                }                              
            }
            if(tempRss != null){
                curPositions = 0;
                boolean isExistInRssProvider = false;
                // curPositions counts columns passed before a match on column id and site id, so a
                // match at the second column selects tab 1.
                for(NavigationRss rss : rssColumns){
                    if(rss.getColumnId() == tempRss.getColumnId() && rss.getSiteId() == tempRss.getSiteId()){
                        isExistInRssProvider = true;
                        break;
                    }
                    curPositions++;
                }
                if(!isExistInRssProvider){
                    // A column not already present is appended; with three columns it gets index 3
                    // and fragment key 3, which keeps the keys contiguous.
                    rssColumns.add(rssColumns.size(),tempRss);
                    curPositions = rssColumns.indexOf(tempRss);
                    NewsIndexFragment fragment = NewsIndexFragment.newInstance(tempRss.getSiteId(),tempRss.getColumnId(),tempRss.getLinkUrl());
                    fragments.put(rssColumns.indexOf(tempRss), fragment);
                }
                
                // The extra is removed so the column is not added again on the next show.
                activity.getIntent().removeExtra("tempRss");
            }
        // The adapter is notified first so the tab strip rebuilds from the new count before the
        // saved tab is selected.
        adapter.notifyDataSetChanged();
        indicaor.notifyDataSetChanged();  
        indicaor.setCurrentTab(curPositions);  
        }else{
            if(tempRss != null){
                // The fragment key is found before the column is removed, because the index lookup
                // fails once tempRss is gone from the list. Both are dropped on hide, so a column
                // opened only through the intent stays visible only while the tab is shown. Later
                // fragments move down one key so keys stay contiguous with the columns.
                int removedIndex = rssColumns.indexOf(tempRss);
                rssColumns.remove(tempRss);
                if(removedIndex != -1){
                    // Example: with [A, T, B] and T at index 1, B's fragment moves from key 2 to
                    // key 1 and key 2 is removed.
                    for(int i = removedIndex; i < rssColumns.size(); i++){
                        fragments.put(i, fragments.get(i + 1));
                    }
                    fragments.remove(rssColumns.size());
                }
                // Cleared so a later hide does not try to remove the column a second time.
                tempRss = null;
            }
            
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.fragment_news,
		container, false);
	// Read before initView, because initView starts MyReadTask, whose result places this column.
	tempRss = (NavigationRss)activity.getIntent().getSerializableExtra("tempRss"); 
	initView(view);
	return view;
    }

    private void initView(View v) {
        toolbar = (Toolbar) v.findViewById(R.id.toolbar_img);
        // Only the plain colour is set here; with the image toolbar option on, the layout's own
        // background stays.
        if(!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)){
            toolbar.setBackgroundResource(R.color.primaryColor);
        }
        
	TextView titleView = (TextView) v.findViewById(R.id.title_name);
	// Only these two TargetType values change the title; any other value keeps the text from the
	// layout.
	if(Urls.TargetType == 320){
	    titleView.setText("珠科News");
	}else if(Urls.TargetType == 329){
	    titleView.setText("文理资讯");
	}
            
	searchIv = (ImageView) v.findViewById(R.id.news_search_iv);
	searchIv.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
	    }
	});
	indicaor = (SkinSlidingTabLayout) v.findViewById(R.id.tl_2);
	iv = (ImageView) v.findViewById(R.id.fragment_select_column);
	viewPager = (ViewPager) v.findViewById(R.id.fragment_view_pager);
	
	emptyLayout = (LinearLayout) v.findViewById(R.id.empty_layout);
	emptyView= (GifMovieView) v.findViewById(R.id.empty_gif_view);
	
	// The child fragment manager ties the column pages to this fragment rather than to the
	// activity.
	adapter = new ColumnFragmentAdapter(getChildFragmentManager());
	viewPager.setAdapter(adapter);
	viewPager.addOnPageChangeListener(pageChangeListener);
        
        // The tab strip is bound after the adapter is set, so it sees the adapter when it takes
        // the pager.
        indicaor.setViewPager(viewPager);
        indicaor.setDifferentTextSize(true);
        // Selected tabs use size 16 and the others 14.
        indicaor.setTextSelectedAndUnSelectSize(16, 14);
                
        // The loading animation stays until MyReadTask hides it or swaps in the no-data image.
        emptyView.setMovieResource(R.drawable.iportal_loading);
        emptyLayout.setVisibility(View.VISIBLE);
        
	iv.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Intent intent = new Intent(activity,
			RssColumnEditActivity.class);
		// curPositions must be a valid index here; the id is sent so the editor can return a
		// selection.
		if(rssColumns != null && rssColumns.size() != 0){
		    intent.putExtra("selectId", rssColumns.get(curPositions).getId());
		}
		
		// Request code 2002 is the one onActivityResult checks.
		startActivityForResult(intent,2002);
		activity.overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
	    }
	});

	// The column editor button is shown only when NaviShowType is 1.
	if(Urls.NaviShowType == 1){
	    iv.setVisibility(View.VISIBLE);
	}else{	
	    iv.setVisibility(View.GONE);
	}
		
        indicaor.setOnTabSelectListener(new OnTabSelectListener(){

            @Override
            public void onTabReselect(int position) {
                Log.e("newsdebug", "onTabReselect: "); 
            }

            @Override
            public void onTabSelect(int position) {
                // Tab taps update curPositions and the pager together, so the edit button and the
                // next render use the tapped column.
                curPositions = position;
                indicaor.setCurrentTab(position);
                viewPager.setCurrentItem(position);
                Log.e("newsdebug", "onTabSelect: ");
            }
            
        });
    
        // Failures are logged so that onCreateView still returns the view.
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        
    }

    /**
     * On API 16 and above the read runs on a new cached thread pool instead of AsyncTask's default
     * executor; older versions use execute().
     */
    private void initData(){
        if(Build.VERSION.SDK_INT >= 16){
            new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
        }else{
            new MyReadTask().execute();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// A reload happens only for this request code and only when the editor set RssColumnEdited;
	// the returned selectId then picks the tab in renderIndicator.
	if (requestCode == 2002) {
		if(RssColumnEdited){
			RssColumnEdited = false;
			selectId = data.getStringExtra("selectId");
			initData();
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void getDataFromNet(){
	// The system column list is used unless the user is logged in, in which case the user's list
	// is used.
	String url = Urls.GetSysNavigationRss_URL;
	if(MainActivity.isLogin){
	    url = Urls.GetNavigationRss_URL;
	}
	
	// Cleared before the request, so the read started on failure or after the write shows local
	// data instead of looping back here.
	needQueryOnNet = false;

	RequestParams params = new RequestParams();
        params.setNeedLogin(MainActivity.isLogin);
	getNewsHandler = SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {

	    @Override
	    public void onFailure(int statusCode, Header[] headers,
		    Throwable throwable, JSONObject errorResponse) {	    
		// On failure the fragment falls back to whatever columns are stored locally.
		if(Build.VERSION.SDK_INT >= 16){
		    new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
		}else{
		    new MyReadTask().execute();
		}
		super.onFailure(statusCode, headers, throwable, errorResponse);
	    }

	    @Override
	    public void onFinish() {
		super.onFinish();
	    }

	    @Override
	    public void onSuccess(int statusCode, Header[] headers,
		    JSONObject response) {	
		// The time is saved on every successful response, even when result is not "1".
		PreferenceUtil.getInstance(activity).saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, System.currentTimeMillis());
		
		if (response != null) {
		    try {
			if (response.getString("result").equals("1")) {
			    JSONObject data = response.getJSONObject("data");	
			    // When the "update" value is "1", the user is asked after the write whether to
			    // sync system subscriptions.
			    String updateDiy = data.getString("update");
			    
			    List<NavigationRss> localNavGroup = new ArrayList<NavigationRss>();
			    
			    JSONArray newProviderGroup = data.getJSONArray("subs");
			    for (int i = 0; i < newProviderGroup.length(); i++) {
				NavigationRss rss = new NavigationRss();
				JSONObject obj = newProviderGroup.getJSONObject(i);
				// Empty entries in "subs" are skipped.
				if (obj == null || obj.length() == 0) {
				    continue;
				}
				rss.setId(obj.getLong("id"));
				rss.setName(obj.getString("columnName"));
				rss.setQueryType(Integer.parseInt(obj.getString("type").toString()));
				rss.setColumnId(obj.getLong("columnId"));
				rss.setSiteId(obj.getLong("siteId"));
				// Columns fetched here start as shown; a stored copy can override this just below.
				rss.setIsShowNav(1);
				rss.setUserId(SeuMobileUtil.getCurrentUserId());
				
				List<NavigationRss> queryBacks = new ArrayList<NavigationRss>();
				try {
				    navRssDao = getHelper().getNavRssDao();
				    QueryBuilder<NavigationRss, Long> builder = navRssDao.queryBuilder();
				    builder.orderBy("sort", true);
				    // This checks whether the column is already stored for this user, by a
				    // composite "id_userId" key. A column found there keeps its local sort and
				    // whether it is shown; the server sort is ignored.
				    queryBacks = builder.where().ne("id",0).and().eq("id", obj.getLong("id")+"_"+SeuMobileUtil.getCurrentUserId()).query();
				} catch (Exception e) {
				    e.printStackTrace();
				    SeuLogUtil.error(e);
				}
				
				// Example: a new column with server sort 5 gets sort 5, while a stored column
				// keeps its local sort and shown flag.
				if (queryBacks.size() == 0) {
				    rss.setSort(Integer.parseInt(obj.getString("sort").toString()));
				} else {
				    rss.setSort(queryBacks.get(0).getSort());
				    rss.setIsShowNav(queryBacks.get(0).getIsShowNav());
				}
				if(obj.has("linkUrl")){
				    rss.setLinkUrl(obj.getString("linkUrl"));
				}
				localNavGroup.add(rss);
			    }			    
			    // The database write and the reread that follows run off the main thread; the list
			    // is passed as the task's first parameter.
			    new MyInsertDBTask().execute(localNavGroup);
			    if(updateDiy.equals("1")){
			        AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        updateDataFromNet();
                                    }
                                }, "系统订阅有更新，是否立即同步？");
			    }
			} else {
			    // Any result other than "1" hides the pager and shows the no-data image with the
			    // server's reason logged.
			    emptyLayout.setVisibility(View.VISIBLE);
			    emptyView.setMovieResource(R.drawable.no_data);
			    viewPager.setVisibility(View.INVISIBLE);
			    SeuLogUtil.error("TAG", response.getString("reason"));
			}

		    } catch (JSONException e) {
			SeuLogUtil.error(e);
		    }
		}

		super.onSuccess(statusCode, headers, response);
	    }
	});

    }
    
    //登录同步栏目
    private void updateDataFromNet() {
    	// This request always asks for login and runs only after the user confirms the update
    	// prompt.
    	String url = Urls.UpdateSysRssColumns_URL;
    	needQueryOnNet = false;
    	
    	RequestParams params = new RequestParams();
    	params.setNeedLogin(true);
    	SeuHttpClient.getClient().get(url, params,
		new SudyJsonHttpResponseHandler() {

		    @Override
		    public void onFailure(int statusCode, Header[] headers,
			    Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable,
				errorResponse);
		    }

		    @Override
		    public void onFinish() {
			super.onFinish();
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers,
			    JSONObject response) {

			if (response != null) {
			    try {
			    	if (response.getString("result").equals("1")) {
				    JSONObject data = response.getJSONObject("data");
				    JSONArray navProviderGroup = data.getJSONArray("navigate");
				    List<NavigationRss> localNavGroup = new ArrayList<NavigationRss>();
				    for (int i = 0; i < navProviderGroup.length(); i++) {
					NavigationRss rss = new NavigationRss();
					JSONObject obj = navProviderGroup.getJSONObject(i);
					if (obj == null || obj.length() == 0) {
					    continue;
					}
					// Unlike getDataFromNet, this loop sets no shown flag and copies nothing from
					// a stored row; the sort is set only for columns not stored yet.
					rss.setId(obj.getLong("id"));
					rss.setName(obj.getString("name"));
					rss.setQueryType(Integer.parseInt(obj.getString("type").toString()));
					rss.setColumnId(obj.getLong("columnId"));
					rss.setSiteId(obj.getLong("siteId"));
					rss.setUserId(SeuMobileUtil.getCurrentUserId());
					List<NavigationRss> queryBacks = new ArrayList<NavigationRss>();
					try {
					    navRssDao = getHelper().getNavRssDao();
					    QueryBuilder<NavigationRss, Long> builder = navRssDao.queryBuilder();
					    builder.orderBy("sort", true);
					    queryBacks = builder.where().ne("id",0).and().eq("id", obj.getLong("id")+"_"+SeuMobileUtil.getCurrentUserId()).query();
					} catch (Exception e) {
					    e.printStackTrace();
					    SeuLogUtil.error(e);
					}				
					if (queryBacks.size() == 0) {
					    rss.setSort(Integer.parseInt(obj.getString("sort").toString()));
					}
					if(obj.has("linkUrl")){
					    rss.setLinkUrl(obj.getString("linkUrl"));
					}
					localNavGroup.add(rss);
				    }
				   
				    // The "subs" entries become the option rows that replace the whole option
				    // table.
				    JSONArray optProviderGroup = data.getJSONArray("subs");
				    List<RssOption> localOptGroup = new ArrayList<RssOption>();
				    for (int i = 0; i < optProviderGroup.length(); i++) {
				    	RssOption rss = new RssOption();
					JSONObject obj = optProviderGroup.getJSONObject(i);
					if (obj == null || obj.length() == 0) {
					    continue;
					}
					rss.setId(obj.getLong("id"));
					rss.setColumnName(obj.getString("name"));
					rss.setColumnType(Integer.parseInt(obj.getString("type").toString()));
					rss.setColumnId(obj.getLong("columnId"));
					rss.setSiteId(obj.getLong("siteId"));
					rss.setUserId(SeuMobileUtil.getCurrentUserId());
					
					localOptGroup.add(rss);
				    }
				    // The two lists are passed in this order, which MyUpdateDBTask casts them back
				    // from.
				    new MyUpdateDBTask().execute(localNavGroup,localOptGroup);
			    	} else {
			    	    SeuLogUtil.error(getActivity().getClass().getName(), response.getString("reason"));
			    	}
			    } catch (JSONException e) {
			    	SeuLogUtil.error(e);
			    }
			}

			super.onSuccess(statusCode, headers, response);
		    }
		});
    }
        	
    /**
     * Loads the current user's shown columns in the background; onPostExecute then chooses between
     * a network fetch and rendering.
     */
    class MyReadTask extends AsyncTask<Object, Integer, List<NavigationRss>>{
        
        @Override
	protected void onPreExecute() {	    
	    super.onPreExecute();
	}

	@Override
	protected List<NavigationRss> doInBackground(Object... params) {	   
	try {
	    List<NavigationRss> queryBacks = new ArrayList<NavigationRss>();
	    navRssDao = getHelper().getNavRssDao();
	    QueryBuilder<NavigationRss, Long> builder = navRssDao.queryBuilder();
	    builder.orderBy("sort", true);
	    // The userId column is compared as a string, and the builder's sort order sets the tab
	    // order.
	    queryBacks = builder.where().ne("id", 0).and().eq("isShowNav", 1).and().eq("userId", ""+SeuMobileUtil.getCurrentUserId()).query();
	  
	    return queryBacks;
	} catch (Exception e) {
	    e.printStackTrace();
	    SeuLogUtil.error(e);
	}
	// On a query error an empty list is returned, which leads either to a network fetch or to the
	// no-data view.
	return new ArrayList<NavigationRss>();
	}
        
        @Override
	protected void onPostExecute(List<NavigationRss> result) {
	    long lastInTime  = PreferenceUtil.getInstance(activity).queryCacheUserLong(SeuMobileUtil.Navigation_Rss_Column_Time);
	    
	    rssColumns.clear();
	    // Example: with needQueryOnNet still true and the network up, a fetch starts when the last
	    // fetch is over ten minutes old or no rows came back; otherwise the rows are shown.
	    if (needQueryOnNet && NetWorkHelper.isNetworkAvailable(activity) && (!DateUtil.isInTenMinutes(lastInTime) || result.size() == 0)){
		getDataFromNet();
	    } else {
		rssColumns.addAll(result);
		 if(tempRss != null){
		        boolean isExistInRssProvider = false;
		        for(NavigationRss rss: rssColumns){
		            if(rss.getColumnId() == tempRss.getColumnId() && rss.getSiteId() == tempRss.getSiteId()){
		                isExistInRssProvider = true;
		                break;
		            }
		            curPositions++;
		        }
		        // A column not found among the stored ones is put first and selected.
		        if(!isExistInRssProvider){
		            curPositions = 0;
		            rssColumns.add(0,tempRss);
		        }
		        
		        // The extra is removed so later reads do not add the column again.
		        activity.getIntent().removeExtra("tempRss");
		    }
		 if (rssColumns != null && rssColumns.size() > 0) {
		     renderIndicator();
		     emptyLayout.setVisibility(View.GONE);
		     viewPager.setVisibility(View.VISIBLE);
		 } else {
		     renderIndicator();
		     // Pages are dropped when there are no columns, so the adapter holds nothing for the
		     // empty pager.
		     fragments.clear();
		     emptyLayout.setVisibility(View.VISIBLE);
		     emptyView.setMovieResource(R.drawable.no_data);
		     viewPager.setVisibility(View.INVISIBLE);
		     super.onPostExecute(result);
		 }
	     
	    }
	}
    }
    
    /**
     * Replaces the stored column rows with a fetched list, then reloads them; the list is the
     * first parameter.
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<NavigationRss>>{
        
        @Override
	protected void onPreExecute() {	    
	    super.onPreExecute();
	}

	@Override
	protected List<NavigationRss> doInBackground(Object... params) {
    	final List<NavigationRss> newRss = (List<NavigationRss>) params[0];
    	try {
	    // Rows whose queryType is not 2 or 3 are deleted before the fresh list is written; the
	    // rest, such as columns the user added, are kept.
	    List<NavigationRss> queryBacks = new ArrayList<NavigationRss>();
	    try {
	        navRssDao = getHelper().getNavRssDao();
	        QueryBuilder<NavigationRss, Long> builder = navRssDao.queryBuilder();
	        builder.orderBy("sort", true);
	        // Deleting first keeps rows with queryType 2 or 3 across a refresh.
	        queryBacks = builder.where().ne("queryType",2).and().ne("queryType",3).query();
	        for(NavigationRss rss:queryBacks){
	            navRssDao.delete(rss);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        SeuLogUtil.error(e);
	    }
            // The write still runs if the delete step failed, because that step catches its own
            // errors.
            insertDB(newRss);
    	} catch (Exception e) {
	    e.printStackTrace();
	    SeuLogUtil.error(e);
    	}
    	return newRss;
	}
        
        @Override
	protected void onPostExecute(List<NavigationRss> result) {
	    
	    // Started on the main thread after the write; since needQueryOnNet is already false, the
	    // read renders instead of fetching.
	    if(Build.VERSION.SDK_INT >= 16){
                new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
            }else{
                new MyReadTask().execute();
            }
	    super.onPostExecute(result);
	}
    }

    /**
     * Expects the navigation list and then the option list; it clears rows, refills both tables
     * through updateDB, then reloads.
     */
    class MyUpdateDBTask extends AsyncTask<Object, Integer, String>{
        @Override
	protected void onPreExecute() {	    
	    super.onPreExecute();
	}

	@Override
	protected String doInBackground(Object... params) {	   
    	final List<NavigationRss> navv = (List<NavigationRss>) params[0];
    	final List<RssOption> opp = (List<RssOption>) params[1]; 
    	try {
    		List<NavigationRss> queryBacks = new ArrayList<NavigationRss>();
	        navRssDao = getHelper().getNavRssDao();
	        QueryBuilder<NavigationRss, Long> builder = navRssDao.queryBuilder();
	        builder.orderBy("sort", true);
	        queryBacks = builder.where().ne("queryType",2).and().ne("queryType",3).query();
	        for(NavigationRss rss:queryBacks){
	            navRssDao.delete(rss);
	        }
	    navRssDao = getHelper().getNavRssDao();
	    // The option table is emptied and its DAO assigned before updateDB, which needs
	    // rssOptionDao set.
	    TableUtils.clearTable(getHelper().getConnectionSource(), RssOption.class);
	    rssOptionDao = getHelper().getRssOptionDao();
	    
            updateDB(navv,opp);
    	} catch (Exception e) {
	    e.printStackTrace();
	    SeuLogUtil.error(e);
    	}
    	// The reload in onPostExecute runs whether or not the write failed.
    	return null;
	}
        
        @Override
	protected void onPostExecute(String result) {
	   
	    if(Build.VERSION.SDK_INT >= 16){
                new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
            }else{
                new MyReadTask().execute();
            }
	    super.onPostExecute(result);
	}
    }
    
    /**
     * Both DAOs must already be assigned; each list is written in its own batch, navigation rows
     * first.
     */
    private void updateDB(final List<NavigationRss> navv,final List<RssOption> opp )
	    throws Exception {
    	navRssDao.callBatchTasks(new Callable<Void>() {

	    @Override
	    public Void call() throws Exception {
		for (NavigationRss app : navv) {
		    // createIfNotExists is used here, so an id that already exists, such as a kept type 2
		    // or 3 row, is left as it is instead of ending the batch.
		    navRssDao.createIfNotExists(app);
		}
		return null;
	    }

    	});
    	rssOptionDao.callBatchTasks(new Callable<Void>() {

    	    @Override
    	    public Void call() throws Exception {
    		for (RssOption opp1 : opp) {
    		    // Plain create is used because MyUpdateDBTask cleared this table just before; an
    		    // exception here ends the batch and is logged by the task.
    		    rssOptionDao.create(opp1);
    		}
    		return null;
    	    }

        });
    }
    
    /**
     * createOrUpdate overwrites a stored row with the same id, so merged sort and visibility
     * values replace the old ones.
     */
    private void insertDB(final List<NavigationRss> navv)
            throws Exception {
        navRssDao.callBatchTasks(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
        	for (NavigationRss app : navv) {
        	    navRssDao.createOrUpdate(app);
        	}
        	return null;
            }

        });
    }
    
    /**
     * Index of the selected tab, shared by the tab and page listeners, the edit button and each
     * render.
     */
    private int curPositions = 0;
    
    /**
     * 初始化指示器
     */
    private void renderIndicator() {
    	for (int i = 0; i < rssColumns.size(); i++) {
    	    NewsIndexFragment fragment = NewsIndexFragment.newInstance(rssColumns.get(i).getSiteId(), rssColumns.get(i).getColumnId(), rssColumns.get(i).getLinkUrl());
    	    fragments.put(i, fragment);
    	    if(selectId != null && !selectId.equals("")){
    	    	if(rssColumns.get(i).getId().equals(selectId)){		
        		curPositions = i;	
        	    }
    	    }
    	}
    	adapter.notifyDataSetChanged();
    	indicaor.notifyDataSetChanged();
    	
    	// The tab is selected after both notifications, so the strip already has tabs for the
    	// current count.
    	indicaor.setCurrentTab(curPositions);	
    }
    
    /**
     * A swipe keeps curPositions and the tab strip in step with the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

	@Override
	public void onPageSelected(int position) {
	    curPositions = position;
	    indicaor.setCurrentTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
    };

    /**
     * Reads rssColumns for count and titles and reads fragments for pages, so both must be updated
     * before notifyDataSetChanged.
     */
    private class ColumnFragmentAdapter extends FragmentStatePagerAdapter {
    	public ColumnFragmentAdapter(FragmentManager fm) {
    	    super(fm);
    	}
    
    	@Override
    	public Fragment getItem(int position) {
    	    // Returns the stored page for the position, or null when no key exists for it.
    	    return fragments.get(position);
    	}
    
    	@Override
    	public int getCount() {
    	    return rssColumns.size();
    	}
    
    	@Override
    	public CharSequence getPageTitle(int position) {
    	    return rssColumns.get(position).getName();
    	}
    	
        @Override
        public int getItemPosition(Object object) {
            Fragment item = (Fragment) object;
            int index = fragments.indexOfValue(item);
            if (index != -1) {
                return index;
            }
            return POSITION_NONE;
        }
    }
    
}
