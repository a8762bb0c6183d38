/*
 * Shows search results for a single category picked by the "category" extra: "1" searches
 * contacts, "2" articles and "3" apps. The starting keyword and any starting result list come from
 * the intent. Pressing the keyboard's search action clears that category's list and posts a query,
 * with the trimmed text kept in key by a TextWatcher. Each response handler fills the list and, in
 * onFinish, swaps the loading GIF for either the list or the empty view. The latest request handle
 * is kept so the clear button can cancel it. Articles page through onLoadMore, which advances
 * pageIndex.
 */
package com.minonix.iportal.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.bdvoice.BaiduVoiceCustomActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleSearchActivity extends SudyActivity implements OnLoadMoreListener {
	private Intent intent;
	private SmartRefreshLayout refreshLayout;
	private RecyclerView singleCateRecyclerView;
	private RelativeLayout searchRootLayout;
	private GifMovieView gifMovieView;
	private LinearLayout noDataIv;
	/**
	 * Page number sent with article searches. It is reset to 1 for each new search and raised by
	 * onLoadMore.
	 */
	private int pageIndex = 1;
	private ImageView backimage;
	private List<Object> appList;
	/**
	 * Trimmed text of the search box, used when the search action fires. It is updated on every
	 * text change and seeded from the intent keyword.
	 */
	private String key;
	private String category;
	private List<Object> artLists;
	private SingleSearchAppAdapter appAdapter;
	private SingleSearchArtcileAdapter artcileAdapter;
	private List<SearchSimpleUser> contactList;
	private SingleSearchContactAdapter contactAdapter;
	/**
	 * Handle of the most recent search request, so the clear button can cancel it. Only the
	 * contact, article and app searches store it; the app-detail request does not.
	 */
	private static RequestHandle serchHandler;
	private ImageView voiceIv;
	private EditText singleSearchEt;
	private ImageView deleteAllIv;
	private String keyWord;
	private String isSearched;
	/**
	 * Id read from an app's testVersion JSON in openCollectApp, then sent by getDataFromNet.
	 */
	private long appId;
	/**
	 * App record looked up in the cache, or newly created, and then filled from the app-detail
	 * response.
	 */
	private CacheApp testapp;
	/**
	 * Current user's id as a string, set only for contact searches so the user can be left out of
	 * their own results.
	 */
	private String myId;
	private DBHelper dbHelper = null;
	private Dao<CacheApp, Long> cappDao = null;
	/**
	 * Creates the helper on first use and returns the same instance afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so it is already false when the base class's onCreate
		// runs.
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_search);
		intent = getIntent();
		keyWord = intent.getStringExtra("key");
		category = intent.getStringExtra("category");
		initView();
	}

	private void initView() {
		backimage = (ImageView) findViewById(R.id.back);
		backimage.setOnClickListener(backListener);
		searchRootLayout = (RelativeLayout) findViewById(R.id.search_root_layout);
		if(Urls.TargetType == 320){
			searchRootLayout.setBackgroundResource(R.drawable.index_search_toolbar_jluzh_shape);
		}
		refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
		// Both pull gestures start off; only the article category turns load-more back on below.
		refreshLayout.setEnableRefresh(false);
		refreshLayout.setEnableLoadMore(false);
		noDataIv = (LinearLayout) findViewById(R.id.no_data_iv);
		singleSearchEt = (EditText) findViewById(R.id.sreach_edit);
		gifMovieView = (GifMovieView) findViewById(R.id.empty_gif_view);
		gifMovieView.setMovieResource(R.drawable.iportal_loading);
		voiceIv = (ImageView) findViewById(R.id.voice_iv);
		deleteAllIv = (ImageView) findViewById(R.id.delete_all_iv);
		deleteAllIv.setOnClickListener(this);
		singleCateRecyclerView = (RecyclerView) findViewById(R.id.single_cotegory_recy);
		singleCateRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		voiceIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SingleSearchActivity.this, BaiduVoiceCustomActivity.class);
				startActivity(intent);
			}
		});
		// The category extra chooses which list, adapter and hint are set up. Only one of the
		// three adapters is created, so the later listener wiring checks each for null.
		if (category.equals("1")) {//搜通讯录
			User user = SeuMobileUtil.getCurrentUser();
			// Contact search needs a signed-in user. Without one the screen closes and returns
			// here, before any listeners are attached.
			if (user==null){
				finish();
				return;
			}
			myId = String.valueOf(user.getId());
			singleSearchEt.setHint("搜索通讯录");
			contactList = (List<SearchSimpleUser>) intent.getSerializableExtra("data");
			if (contactList==null){
				contactList = new ArrayList<>();
			}
			contactAdapter = new SingleSearchContactAdapter(this, contactList);
			singleCateRecyclerView.setAdapter(contactAdapter);
			if (keyWord != null && !keyWord.equals("")) {
				singleSearchEt.setText(keyWord);
				voiceIv.setVisibility(View.GONE);
				deleteAllIv.setVisibility(View.VISIBLE);
				contactAdapter.setKeyWord(keyWord);
			}
		} else if (category.equals("2")) {
			// The article list stays hidden unless a starting result list was passed in the
			// intent.
			refreshLayout.setVisibility(View.GONE);
			refreshLayout.setEnableLoadMore(true);
			refreshLayout.setOnLoadMoreListener(this);
			singleSearchEt.setHint("搜索文章");
			artLists = (List<Object>) intent.getSerializableExtra("data");
			if (artLists==null){
				artLists = new ArrayList<>();
			}else {
				refreshLayout.setVisibility(View.VISIBLE);
			}
			artcileAdapter = new SingleSearchArtcileAdapter(this, artLists);
			singleCateRecyclerView.setAdapter(artcileAdapter);
			if (keyWord != null && !keyWord.equals("")) {
				singleSearchEt.setText(keyWord);
				voiceIv.setVisibility(View.GONE);
				deleteAllIv.setVisibility(View.VISIBLE);
			}
		} else if (category.equals("3")) {
			singleSearchEt.setHint("搜索应用");
			appList = (List<Object>) intent.getSerializableExtra("data");
			if (appList==null){
				appList =  new ArrayList<>();
			}
			appAdapter = new SingleSearchAppAdapter(this, appList);
			singleCateRecyclerView.setAdapter(appAdapter);
			if (keyWord != null && !keyWord.equals("")) {
				singleSearchEt.setText(keyWord);
				voiceIv.setVisibility(View.GONE);
				deleteAllIv.setVisibility(View.VISIBLE);
				appAdapter.setKeyWord(keyWord);
			}
		}
		// 设置光标移到最后
		if (null != keyWord) {
			// Puts the cursor after the keyword and seeds key. For example, a keyword of " abc "
			// puts the cursor at 5 and sets key to "abc", so the search action works without any
			// edit.
			singleSearchEt.setSelection(keyWord.length());
			key = keyWord.trim();
		}
		singleSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed (returns true); other editor actions return
				// false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					SoftInputUtil.hideSoftInput(singleSearchEt);
					gifMovieView.setVisibility(View.VISIBLE);
					if (category.equals("1")) {
						// Each list is cleared before the new query, so results replace the old
						// ones instead of being appended.
						contactList.clear();
						contactAdapter.notifyDataSetChanged();
						searchContact(key);
					} else if (category.equals("2")) {
						artLists.clear();
						artcileAdapter.notifyDataSetChanged();
						// A new article search always starts again from the first page.
						pageIndex = 1;
						searchArticle(key);
					} else if (category.equals("3")) {
						appList.clear();
						appAdapter.notifyDataSetChanged();
						searchApp(key);
					}
					return true;
				}
				return false;
			}
		});
		singleSearchEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The length check below uses the untrimmed text. Text of only spaces therefore
				// still shows the clear icon, even though key becomes "".
				key = s.toString().trim();
				if (s.toString().length() != 0) {
					voiceIv.setVisibility(View.GONE);
					deleteAllIv.setVisibility(View.VISIBLE);
				} else {
					// Empty text restores the idle view: voice icon shown, empty view and loader
					// hidden, and the current list cleared.
					voiceIv.setVisibility(View.VISIBLE);
					deleteAllIv.setVisibility(View.GONE);
					noDataIv.setVisibility(View.GONE);
					refreshLayout.setVisibility(View.VISIBLE);
					gifMovieView.setVisibility(View.GONE);
					if (category.equals("1")) {
						contactList.clear();
						contactAdapter.notifyDataSetChanged();
					} else if (category.equals("2")) {
						artLists.clear();
						artcileAdapter.notifyDataSetChanged();
					} else if (category.equals("3")) {
						appList.clear();
						appAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		if(appAdapter!=null){
			appAdapter.setmOnItemClickListener(new SingleSearchAppAdapter.OnItemClickListener() {
				@Override
				public void onItemClickListener(int position) {
					// The click position indexes appList, which the adapter was built on. Entries
					// are cast to CacheApp, the type searchApp adds.
					final CacheApp app = (CacheApp) appList.get(position);
					openApp(app);
				}
			});
		}
		if(artcileAdapter!=null){
			artcileAdapter.setmOnItemClickListener(new SingleSearchArtcileAdapter.OnItemClickListener() {
				@Override
				public void onItemClickListener(int position) {
					// Passes the article's id, site, URL, title and comment settings to the detail
					// screen as extras.
					Article article = (Article)artLists.get(position);
					Intent it = new Intent(activity, ArticleDetailNoExtraActivity.class);
					it.putExtra("articleId", article.getId());
					it.putExtra("siteId", article.getSiteId());
					it.putExtra("articleUrl", article.getArticleUrl());
					it.putExtra("articleTitle", article.getTitle());
					it.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
					it.putExtra("commentState", article.getCommentState());
					startActivity(it);
				}
			});
		}
		if(contactAdapter!=null){
			contactAdapter.setmOnItemClickListener(new SingleSearchContactAdapter.OnItemClickListener() {
				@Override
				public void onItemClickListener(int position) {
					SearchSimpleUser user = contactList.get(position);
					Intent intentA = new Intent(SingleSearchActivity.this, ContactUserDetailActivity.class);
					intentA.putExtra("fromType","user");
					intentA.putExtra("haveSearchIcon",false);
					intentA.putExtra("fromActivity", "ContactActivity");
					intentA.putExtra("userName",user.userName);
					// The contact's userId is held as a string and converted with Long.valueOf, so
					// it must be numeric.
					intentA.putExtra("user",Long.valueOf(user.userId));
					startActivity(intentA);
				}
			});
		}
	}

	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
    @Override
	protected void onResume() {
    	// Resumes image loading while the screen is visible; onPause pauses it again.
    	ImageLoader.getInstance().resume();
		super.onResume();
	}
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.delete_all_iv:
				// Clearing the text fires the TextWatcher's empty branch, which resets the views
				// and the list. Any pending search is then cancelled without interrupting a
				// running thread.
				singleSearchEt.getText().clear();
				if (serchHandler!=null){
					serchHandler.cancel(false);
				}
				break;
		}
	}
	private void openApp(CacheApp app) {
		// Any auth type other than anonymous, trusted-anonymous or proxy needs a signed-in user.
		// Without one the login screen opens and the app is not started.
		if (app.getAuthType() != IportalApp.AUTHTYPE_ANONYMOUS
				&& app.getAuthType() != IportalApp.AUTHTYPE_TRUSTEDANONYMOUS
				&& app.getAuthType() != IportalApp.AUTHTYPE_PROXY) {
			// 认证
			User u = SeuMobileUtil.getCurrentUser();
			if (u == null) {
				SeuMobileUtil.startLoginActivity(this);
				return;
			}
			// URL and local-HTML apps open in WebAppActivity. Every other type goes through
			// openCollectApp.
			if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
				Intent intent = new Intent(this, WebAppActivity.class);
				intent.putExtra("app", app);
				startActivity(intent);
			} else {
				openCollectApp(app);
			}
		} else {
			// 匿名
			if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
				Intent intent = new Intent(this, WebAppActivity.class);
				intent.putExtra("app", app);
				startActivity(intent);
			} else {
				openCollectApp(app);
			}
		}
	}

	private void openCollectApp(CacheApp a) {
		if (a == null)
			return;
		try {
			// testVersion is parsed as a JSON object, and an empty value becomes "{}". With an
			// "id" key, the app's details are fetched first; without one, the app opens at once.
			// Malformed JSON or a non-numeric id is caught and logged, and nothing opens.
			JSONObject json = new JSONObject(TextUtils.isEmpty(a.getTestVersion()) ? "{}" : a.getTestVersion());
			if (json.has("id")){
				appId = Long.parseLong(json.getString("id"));
				getDataFromNet();
			}else{
				AppCollectUtil.getInstance(this).open(a);
				appAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private void getDataFromNet() {
		RequestParams params = new RequestParams();
		params.put("id", appId);
		// The id is copied into a final local so the callback looks up the id that was actually
		// requested, even if appId changes before the reply arrives.
		final long requestedId = appId;
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject json) {

				if (json != null)
					try {
						if (json.getString("result").equals("1")) {
							JSONObject response = json.getJSONObject("data");
							try {
								dbHelper = getHelper();
								cappDao = dbHelper.getCacheAppDao();
								// The cached record for this id is reused when present; a new
								// CacheApp is made only when the lookup returns null.
								testapp = cappDao.queryForId(requestedId);
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							if (testapp == null) {
								testapp = new CacheApp();
							}
							// The response fields are written into the record, which is then
							// opened. The adapter is refreshed afterwards.
							JSONObjectUtil.setApp(response, testapp);
							AppCollectUtil.getInstance(SingleSearchActivity.this).open(testapp);
							appAdapter.notifyDataSetChanged();
						} else
							SeuLogUtil.error(TAG, json.getString("reason"));
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				super.onSuccess(statusCode, headers, json);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}
	private void searchContact(String key) {
		RequestParams params = new RequestParams();
		params.put("keyword", key);
		// Contact search is sent as a request that needs login.
		params.setNeedLogin(true);
		serchHandler = SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				// onFinish runs after success or failure. It hides the loader and shows the empty
				// view whenever the list ended up empty, which includes failed requests.
				gifMovieView.setVisibility(View.GONE);
				if (contactList.size() == 0) {
					noDataIv.setVisibility(View.VISIBLE);
					refreshLayout.setVisibility(View.GONE);
				} else {
					noDataIv.setVisibility(View.GONE);
					refreshLayout.setVisibility(View.VISIBLE);
				}
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				if (json != null)
					try {
						if (json.getString("result").equals("1")) {
							// Results replace the list on a result of "1". Any other result only
							// logs the reason and leaves the list as it was.
							contactList.clear();
							JSONArray data = json.getJSONArray("data");
							if (data != null) {
								List<SearchSimpleUser> modulelist = new ArrayList<SearchSimpleUser>();
								for (int i = 0; i < data.length(); i++) {
									JSONObject userJSON = data.getJSONObject(i);
									String userId = userJSON.getString("uid");
									String userName = userJSON.getString("uname");
									String deptName = userJSON.getString("oname");
									SearchSimpleUser user = new SearchSimpleUser();
									user.userId = userId;
									// the current user is left out of the results
									if (!myId.equals(user.userId)) {
										user.userName = userName;
										user.deptName = deptName;
										modulelist.add(user);
									}
								}
								contactList.addAll(modulelist);
								// The adapter gets the key that was searched, not the current box
								// text.
								contactAdapter.setKeyWord(key);
								contactAdapter.notifyDataSetChanged();
							}
						} else {
							SeuLogUtil.error(TAG, json.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				super.onSuccess(statusCode, headers, json);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

		});
	}
	private void searchArticle(final String key) {
		String articles_URL = Urls.SEARCH_ARTICLE_URL;
		RequestParams params = new RequestParams();
		// With rowCount rows per page, pageIndex 2 asks for the second block of rowCount results.
		params.put("pageIndex", pageIndex);
		params.put("rowCount", SettingManager.rowCount);
		params.put("keyword", key);
		serchHandler = SeuHttpClient.getClient().post(articles_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				gifMovieView.setVisibility(View.GONE);
				// Ends the load-more indicator whether the page succeeded or failed.
				refreshLayout.finishLoadMore();
				if (artLists.size() == 0) {
					noDataIv.setVisibility(View.VISIBLE);
					refreshLayout.setVisibility(View.GONE);
				} else {
					noDataIv.setVisibility(View.GONE);
					refreshLayout.setVisibility(View.VISIBLE);
				}
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				if (json != null)
					try {
						if (json.getString("result").equals("1")) {
							JSONObject responseData = json.getJSONObject("data");
							JSONArray data = responseData.getJSONArray("articles");
							// Parsed articles are appended to artLists, not swapped in, so later
							// pages add to earlier ones; the first page relies on the caller
							// having cleared the list.
							List<Article> articles = new ArrayList<Article>();
							for (int i = 0; i < data.length(); i++) {
								Article article = new Article();
								JSONObject article_json = data.getJSONObject(i);
								article.setId(Long.parseLong(article_json.getString("id")));
								article.setArticleUrl(article_json.getString("articleUrl"));
								article.setFrom(article_json.getString("from"));
								article.setIconUrls(article_json.getString("iconUrls"));
								String title = article_json.getString("title");
								article.setKeyword(article_json.getString("keyword"));
								// The title is passed through escapeCharacter before it is stored.
								article.setTitle(new SeuMobileUtil().escapeCharacter(title));
								article.setPublishTimestamp(Long.parseLong(article_json.getString("publishTimestamp")));
								article.setRowId(Long.parseLong(article_json.getString("rowId")));

								// Missing comment flags default to 0, and a missing dateFormat
								// defaults to "yyyy-MM-dd HH:mm".
								article.setCommentState(article_json.has("commentState") ? article_json.getInt("commentState") : 0);
								article.setCommentNeedConfirm(article_json.has("isNeedConfirm") ? article_json.getInt("isNeedConfirm") : 0);

								if (article_json.has("dateFormat"))
									article.setDateFormat(article_json.getString("dateFormat"));
								else
									article.setDateFormat("yyyy-MM-dd HH:mm");

								List<String> iconUrlList = article.getIconUrlList();
								String iconUrls = article.getIconUrls();
								try {
									// iconUrls is expected to be a JSON array string, and each
									// element is added to the article's icon list. If it fails to
									// parse, the error is logged and the article is still added,
									// without icons.
									JSONArray ja = new JSONArray(iconUrls);
									for (int k = 0; k < ja.length(); k++) {
										iconUrlList.add(ja.get(k).toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
								articles.add(article);
							}
							artLists.addAll(articles);
							refreshLayout.setVisibility(View.VISIBLE);
							artcileAdapter.notifyDataSetChanged();
						} else {
							SeuLogUtil.error(TAG, json.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				super.onSuccess(statusCode, headers, json);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	private void searchApp(final String key) {
		RequestParams params = new RequestParams();
		String url = Urls.Query_Apps_Like_URL;
		// Signed-in users query the normal URL; otherwise the anonymous URL is used. The login
		// flag on the request matches the same state.
		if (!MainActivity.isLogin) {
			url = Urls.Query_Apps_Like_Anony_URL;
		}
		params.put("name", key);
		params.setNeedLogin(MainActivity.isLogin);
		serchHandler = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				gifMovieView.setVisibility(View.GONE);
				if (appList.size() == 0) {
					noDataIv.setVisibility(View.VISIBLE);
					refreshLayout.setVisibility(View.GONE);
				} else {
					noDataIv.setVisibility(View.GONE);
					refreshLayout.setVisibility(View.VISIBLE);
				}
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				if (json != null)
					try {
						if (json.getString("result").equals("1")) {
							JSONArray data = json.getJSONArray("data");
							List<CacheApp> cacheApps = new ArrayList<>();
							for (int i = 0; i < data.length(); i++) {
								JSONObject jsonApp = data.getJSONObject(i);
								// Each entry is turned into a CacheApp by
								// JSONObjectUtil.analysisCacheApp.
								CacheApp app = JSONObjectUtil.analysisCacheApp(jsonApp);
								cacheApps.add(app);
							}
							// The list is cleared even when the reply is empty, so an empty result
							// leaves an empty list, and onFinish then shows the empty view.
							appList.clear(); // 先清空内容再添加，防止错乱
							if (cacheApps.size() > 0) {
								appList.addAll(cacheApps);
							}
							appAdapter.setKeyWord(key);
							appAdapter.notifyDataSetChanged(); // 使界面得以更新
						} else {
							SeuLogUtil.error(TAG, json.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				super.onSuccess(statusCode, headers, json);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	@Override
	public void onLoadMore(RefreshLayout refreshLayout) {
		// The page number is raised before the request. The query uses the current box text,
		// trimmed the same way key is.
		pageIndex++;
		searchArticle(singleSearchEt.getText().toString().trim());
	}
}
