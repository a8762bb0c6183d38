/*
 * Shows one news article in a web view, with a bottom bar for favouriting, sharing and changing
 * text size. onCreate reads the article and site ids, URL, title and source from the launching
 * intent, falls back to the local site table for a missing source name, wires the views and a
 * scroll callback that slides the bottom bar, and sets the favourite icon from a local query. It
 * then requests article details from the server and loads the URL. Adding or removing a favourite
 * posts to the server first, and only a result of "1" updates the icon and writes or deletes the
 * local row on a background task.
 */
package com.minonix.iportal.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.shareui.JShareUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailNoExtraActivity extends SudyActivity {
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_article_detail_no_extra);
	}
	@Override
	protected void initWidght() {
		super.initWidght();
		// When Urls.TargetType is 329 the title bar shows a fixed title; any other value leaves it
		// blank.
		if (Urls.TargetType == 329) {
			this.setTitleName("文理资讯");
		} else{
			this.setTitleName("");
		}
		this.setTitleBack(true, 0);
		// With ArticleShareMode 0 the share action moves to the title bar, and onCreate hides the
		// bottom menu for the same mode.
		if(Urls.ArticleShareMode == 0){
			this.showTitleRes(R.id.title_share_gray);
		}
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The title-bar share button takes the same path as the bottom share icon, sharing the
		// article URL.
		if(item.getItemId() == R.id.title_share_gray){
		  doShare(articleUrl);
		}
		return super.onMenuItemClick(item);
	}
	
	private String 	articleId;
	private String  siteId;
	private ImageView favIv,shareIv,changeTxtSizeIv;
	private LinearLayout botMenuLin;//底部菜单
	/**
	 * Local favourite row id. It is filled by isHasFavor when a matching row exists and is what
	 * deleteFavor sends; it stays 0 until a row has been found.
	 */
	private long id;
	/**
	 * Same DAO as myFavDao. This field serves the insert path, while myFavDao serves the query and
	 * delete paths.
	 */
	private Dao<MyFavorite, Long> myFavorDao;
	private DBHelper dbHelper;
	private SeuWebView webView;//webview控件;
	private ProgressBar progressbar;
	private ScaleAnimation scaleAnimation;
	private String articleTitle,fromActivity;
	private String articleUrl;// 文章详情url;
	private String articleFrom;// 文章来源
	
	private boolean isHiden;//底部菜单是否已隐藏
    private TranslateAnimation toptranslate,downtranslate;// 底部菜单滑动动画;
	private LinearLayout menuTvSize;
	private TextView smallSizeTv,midSizeTv;
	private View largeSizeTv;
	private boolean menuSizeIsShow;
	
	private int commentNeedConfirm = 0;//文章是否需要审核
	private int commentState = 0;//用户评论审核状态
	private int isShow = 0;// 文章显示操作对象
	private  boolean clickChecked = true;
	
	private Dao<Article, Long> articleDao;
	private Dao<MyFavorite, Long> myFavDao=null;
	private Dao<Site, Long> siteDao;
	private Dao<Comment, Long> commentDao;
	/**
	 * 获得DBHelper对象;
	 * 
	 * @return DBHelper对象;
	 */
	private DBHelper getHelper() {
		// Fetched lazily and cached, so repeated DAO lookups reuse the one DBHelper instance.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
  	    super.onCreate(savedInstanceState);
  	  
  	    Intent intent = getIntent();
  	    // The ids arrive as long extras and are kept as decimal strings, because they go into
  	    // request parameters and the favourite query. A missing extra reads as 0, giving "0".
  	    articleId = intent.getExtras().getLong("articleId") + "";
  	    siteId  =  intent.getExtras().getLong("siteId")+"";
  	    articleUrl = intent.getExtras().getString("articleUrl");
  	    articleTitle = intent.getExtras().getString("articleTitle");
  		articleFrom = intent.getExtras().getString("siteName");
  	    commentNeedConfirm = intent.getIntExtra("commentNeedConfirm", 0);
  	    fromActivity = intent.getExtras().getString("fromActivity");
  	    // For TargetType 901 the intent's commentState and isShow are ignored and both are forced
  	    // to 0.
  	    if(Urls.TargetType == 901){
  	      commentState = 0;
  	      isShow = 0;
  	    } else{
  	    commentState = intent.getIntExtra("commentState", 0);
  	    isShow = intent.getIntExtra("isShow", 0);
  	    }
  	    // Without a source name from the intent, the site is looked up by siteId. An unknown site
  	    // gives an empty source, while a SQLException leaves it null.
  	    if (articleFrom == null) {
			try {
		  		siteDao = getHelper().getSiteDao();
		  		Site site = siteDao.queryForId(Long.parseLong(siteId));
		  		if (site == null) {
		  			articleFrom = "";
		  		} else { 
		  			articleFrom =  site.getSiteName();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
   	  // Must run before the scroll callback is registered, since that callback plays the
   	  // animations built here.
   	  initAnim();
   	  smallSizeTv = (TextView) findViewById(R.id.size_small);
	  midSizeTv = (TextView) findViewById(R.id.size_mid);
	  largeSizeTv = findViewById(R.id.size_large);
	  botMenuLin = (LinearLayout) findViewById(R.id.bot_menu);
	  menuTvSize = (LinearLayout) findViewById(R.id.menu_textsize);
   	  webView = (SeuWebView) findViewById(R.id.detail_webview_article);
   	  progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
   	  progressbar.setProgress(0);
   	  // The web view drives this progress bar while the page loads.
   	  webView.setProgressBar(progressbar);
   	  //来自下载中心时，把当前Activity交给webview;
   	  if (fromActivity != null && fromActivity.equals("LuasDownloadCenterActivity")) {
   		  webView.setActivity(this);
	  }
  	  favIv = (ImageView) findViewById(R.id.fav_iv);
   	  shareIv = (ImageView) findViewById(R.id.share_iv);
   	  changeTxtSizeIv = (ImageView) findViewById(R.id.change_textsize_iv);
   	  favIv.setOnClickListener(this);
   	  shareIv.setOnClickListener(this);
   	  changeTxtSizeIv.setOnClickListener(this);
   	  smallSizeTv.setOnClickListener(this);
   	  midSizeTv.setOnClickListener(this);
   	  largeSizeTv.setOnClickListener(this);
	  if(Urls.ArticleShareMode == 0){
     	  botMenuLin.setVisibility(View.GONE);
       }
   	  // Scrolling up slides the bottom bar out and scrolling down slides it back. isHiden makes
   	  // each animation play once per change of direction, and either direction closes an open
   	  // text-size menu.
   	  webView.setOnScrollChangedCallback(new SeuWebView.OnScrollChangedCallback() {
		@Override
		public void onScrollChangeUp() {
			  if (!isHiden) {
				  botMenuLin.startAnimation(downtranslate);
				  isHiden = true;
			  }
			  if(menuSizeIsShow){
				  menuTvSize.setVisibility(View.GONE);
				  menuSizeIsShow = false;
			  }
		}
		@Override
		public void onScrollChangeDown() {
			if(isHiden){
				  botMenuLin.startAnimation(toptranslate);
				  isHiden = false ;
			  }
			  if(menuSizeIsShow){
				  menuTvSize.setVisibility(View.GONE);
				  menuSizeIsShow = false;
			}
		}
	  });
	  // The initial icon comes only from the local favourite table, not from the server.
	  if(isHasFavor()){
		  favIv.setImageResource(R.drawable.collect);
	  }else{
		  favIv.setImageResource(R.drawable.collect_default);
	  }
	  initData();
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		//从网络端获取文章详情
		getArticleDetailFromNet();
		// The page load does not wait for the detail request; that request only updates the
		// comment fields.
		render();
	}
	
	/**
	 * 初始化动画
	 */
	private void initAnim(){
		 // downtranslate moves the bar down by its own height (Y from 0 to 1.0 of itself) over 500
		 // ms. fillAfter keeps it off screen, and toptranslate reverses the move from 1.0 back to
		 // 0.
		 downtranslate = new TranslateAnimation(
      		   Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
      		   Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
         downtranslate.setDuration(500);         
         downtranslate.setFillAfter(true);
         toptranslate = new TranslateAnimation(
      		   Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
      		   Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
         toptranslate.setDuration(500);         
         toptranslate.setFillAfter(true);
         
         // Grows the icon from 1.0 to 1.2 around its centre over 300 ms. Without fillAfter it
         // returns to normal size; it is played on the favourite icon after the server confirms.
         scaleAnimation = new ScaleAnimation(1f,1.2f,1f,1.2f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);      
         scaleAnimation.setDuration(300);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
	      case R.id.fav_iv:
	    	  // Favouriting needs a logged-in user, so a guest is sent to the login screen and
	    	  // nothing else happens.
	    	  if (!MainActivity.isLogin) {
	    		  SeuUtil.passToLoginActivity(ArticleDetailNoExtraActivity.this, "收藏需要登录");
	    		  break;
			}
	    	  // isHasFavor queries again on every click, which also refreshes id just before
	    	  // deleteFavor uses it.
	    	  if(isHasFavor()){
	    		//取消收藏
					deleteFavor(id);
	    	  }else{
	    		//添加收藏
	    	    doFavor();
	    	  }
			break;
	      case R.id.share_iv:
	    	  doShare(articleUrl);
	    	  break;
	      case R.id.change_textsize_iv:
	    	  showSizeMenu();
	    	  break;
	      case R.id.size_small:
	    	  // Each size button changes the WebSettings text size directly and leaves the size
	    	  // menu open.
	    	  webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
	    	  break;
	      case R.id.size_mid:
	    	  webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
	    	  break;
	      case R.id.size_large:
	    	  webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
	    	  break;
		default:
			break;
			}
	}
	
	private void showSizeMenu(){
		if (!menuSizeIsShow) {
			menuTvSize.setVisibility(View.VISIBLE);
			menuSizeIsShow = true;
		}else{
			menuTvSize.setVisibility(View.GONE);
			menuSizeIsShow = false;
		}
	}
	/**
	 * 分享事件
	 */
	private void doShare(String url){
		// TargetType 329 uses JShareUtil, passing the title as both title and text. Otherwise a
		// plain-text ACTION_SEND intent carries the URL alone.
		if(Urls.TargetType == 329){
			new JShareUtil().showBroadView(ArticleDetailNoExtraActivity.this,url,articleTitle,articleTitle);
		}else{
		    Intent intent = new Intent();
		    intent.setAction(Intent.ACTION_SEND);
		    intent.putExtra(Intent.EXTRA_TEXT, url);
		    intent.setType("text/plain");
		    startActivity(intent);
		}
	}
	
	/**
	 * 收藏
	 * 
	 */
	private void doFavor() {
		// The server receives the site and article ids, URL, title and source name, and the
		// request is marked as needing login.
		RequestParams params = new RequestParams();
		params.put("siteId", siteId);
		params.put("articleId", articleId);
		params.put("articleUrl", articleUrl);
		params.put("articleTitle", articleTitle);
		params.put("from", articleFrom);//文章来源
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Add_MyFavorite_URL,params,new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						// A result of "1" means success. The local row is built from the server's
						// returned id, time, title, article id, URL and site id, plus the current
						// user id and the locally known source.
						if(response.getString("result").equals("1")){
							JSONObject  json = response.getJSONObject("data");
							MyFavorite myfavorite = new MyFavorite();
							myfavorite.setId(Long.parseLong(json.getString("id")));
							myfavorite.setFavTime(Long.parseLong(json.getString("favTime")));
							myfavorite.setArticleTitle(json.getString("articleTitle")
									.toString());
							myfavorite.setArticleId(Long.parseLong(json.getString("articleId")));
							myfavorite.setArticleUrl(json.getString("articleUrl")
									.toString());
							myfavorite.setSiteId(Long.parseLong(json.getString("siteId")));
							myfavorite.setUserId(SeuMobileUtil.getCurrentUserId());//设置用户id;
							myfavorite.setFrom(articleFrom);
							// The database write runs on a background task, while the icon
							// animation and toast run at once on this callback.
							new MyInsertFavorDBTask().execute(myfavorite);
							favIv.startAnimation(scaleAnimation);
							favIv.setImageResource(R.drawable.collect);
							toast("收藏成功");
						}else{
							// Any other result only logs the server's reason, and the icon is left
							// unchanged.
							SeuLogUtil.error(TAG, response.getString("reason"));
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
	 * 取消收藏 ;
	 */
	public void deleteFavor(final long id) {
		RequestParams params=new RequestParams();
		params.put("id", id+"");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Delete_MyFavorite_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// Only the id is set, because the delete task reads nothing else from
							// this object.
							MyFavorite myfavorite = new MyFavorite();
							myfavorite.setId(id);
							new MyDeleteMyFavorDBTask().execute(myfavorite);
							favIv.startAnimation(scaleAnimation);
							favIv.setImageResource(R.drawable.collect_default);
							toast("取消收藏成功");
						}else{
							SeuLogUtil.error(activity.getPackageName(), response.getString("reason"));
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
	 * 获得文章详情;
	 */
	private void getArticleDetailFromNet(){
		RequestParams params = new RequestParams();
		params.put("siteId", siteId);
        params.put("articleId", articleId);
		SeuHttpClient.getClient().post(Urls.MyFavorite_Detail_Url, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject  json = response.getJSONObject("data");
							commentNeedConfirm = Integer.parseInt(json.getString("isNeedConfirm"));
							commentState = Integer.parseInt(json.getString("commentState"));
						}else {
							SeuLogUtil.error(TAG, response.getString("reason"));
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
	 * 加载网页文本
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void render(){
		webView.loadUrl(articleUrl);
  	    webView.getSettings().setBlockNetworkImage(false);
  	    // JavaScript is enabled and network images are allowed for the article page.
  	    webView.getSettings().setJavaScriptEnabled(true);
	}
	
	/**
	 * 判断当前文章是否被收藏过了;
	 * 
	 * @return 
	 */
	private boolean isHasFavor() {
		// Matches rows by article id and current user id. The first match's id is kept in the id
		// field; an exception is logged and reported as not favourited.
		List<MyFavorite> list = new ArrayList<MyFavorite>();
		try {
			myFavDao = getHelper().getMyFavoriteDao();
			QueryBuilder<MyFavorite, Long> builder = myFavDao.queryBuilder();
			builder.where().eq("articleId", articleId).and().eq("userId",SeuMobileUtil.getCurrentUserId());
			list = builder.query();
			if (list.size() > 0) {
				id = list.get(0).getId();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return false;
	}
	
	/**
	 * Inserts a favourite off the main thread. Errors are logged, and the favourite is returned
	 * unchanged.
	 */
	class MyInsertFavorDBTask extends AsyncTask<Object, Integer, MyFavorite>{
		@Override
		protected MyFavorite doInBackground(Object... params) {
			final MyFavorite favorite = (MyFavorite) params[0];
		    try {
				myFavorDao = getHelper().getMyFavoriteDao();
				insertFavorDB(favorite);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return favorite;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(MyFavorite result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Wraps the single createOrUpdate in a batch task. Since the row carries the server's id, a
	 * repeat insert with the same id updates the row instead of adding another.
	 */
	private void insertFavorDB(final MyFavorite favorite) throws Exception {
	      myFavorDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				 myFavorDao.createOrUpdate(favorite);
				 return null;
		    }
	      });
	}
	
	/**
	 * Deletes the local row by id with raw SQL on t_m_favorite, passing the id as a string
	 * argument. Errors are only logged.
	 */
	class MyDeleteMyFavorDBTask extends AsyncTask<Object, Integer, MyFavorite>{
		@Override
		protected MyFavorite doInBackground(Object... params) {
			final MyFavorite favorite = (MyFavorite) params[0];
		    try {
		    	myFavDao = getHelper().getMyFavoriteDao();
				myFavDao.executeRaw("delete from t_m_favorite where id=?", favorite.getId()+"");
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return favorite;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(MyFavorite result) {
			super.onPostExecute(result);
		}
	}
}
