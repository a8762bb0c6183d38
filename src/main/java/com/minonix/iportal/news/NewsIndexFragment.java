/*
 * Shows one news column as a list topped by a header of top-article pictures, or shows a web page
 * instead when a link URL is given. MyReadArticleTask reads a page of cached articles from the
 * local ORMLite database. Its onPostExecute then decides whether to fetch from the server or to
 * render. A successful fetch stores the pictures JSON in NavigationRss and passes the parsed
 * articles to MyInsertArticleDBTask, which writes them and then starts another read. The fields
 * rowId, hasQueryOnNet, isRefresh, isLoadingMore and isRefreshing carry state between these
 * asynchronous steps. hasQueryOnNet stops the read, fetch, read cycle from repeating.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.adapter.IndexNewsAdapter;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.WrapContentLinearLayoutManager;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuWebView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsIndexFragment extends Fragment {
    /**
     * Mixed item list shared with the adapter: when present, the first item is the top-articles
     * JSON string, and every later item is an Article.
     */
    private List<Object> data;
    private SwipeMenuRecyclerView newsRecyclerview;
    private IndexNewsAdapter adapter;
    private long siteId;
    private long columnId;
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;
    private DBHelper dbHelper;
    private Dao<Article, Long> articleDao;
    /**
     * Static, so it holds the most recent request started by any instance of this fragment.
     */
    private static RequestHandle getIndexNewHandler;
    private SmartRefreshLayout smartRefreshLayout;
    /**
     * True for the first load and for pull-to-refresh; it tells MyInsertArticleDBTask to clear the
     * column's cached rows before inserting.
     */
    private boolean isRefresh = true;
    /**
     * Set when a fetch has been issued for the current load, so the read that follows the fetch
     * renders instead of fetching again.
     */
    private boolean hasQueryOnNet = false;
    /**
     * Paging cursor holding the rowId of the last article shown; 0 means the first page, which
     * also rebuilds the header.
     */
    private long rowId = 0;
    private MainActivity activity;
    /**
     * These two flags block overlapping gestures and are cleared in render, which also stops the
     * matching spinner.
     */
    private boolean isLoadingMore = false;
    private boolean isRefreshing = false;
    private String linkUrl;
    private SeuWebView webView;

    /**
     * Gets the shared helper lazily; onDestroy closes it and nulls the field, so a later call
     * fetches it again.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(activity);
        }
        return dbHelper;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be MainActivity, otherwise this cast throws ClassCastException.
        this.activity = (MainActivity) activity;
    }

    /**
     * The values are set straight on fields rather than in an arguments Bundle, so they exist only
     * on this instance.
     */
    public static NewsIndexFragment newInstance(long siteId, long columnId, String linkUrl) {
        NewsIndexFragment fragment = new NewsIndexFragment();
        fragment.siteId = siteId;
        fragment.columnId = columnId;
        fragment.data = new ArrayList<>();
        fragment.linkUrl = linkUrl;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news_index, container, false);
        initView(v);
        return v;
    }

    private void initView(View v) {
        // A fresh list is built before the adapter is created, so the adapter and this fragment
        // share the same list object.
        data = new ArrayList<>();
        emptyLayout = (LinearLayout) v.findViewById(R.id.empty_layout);
        emptyView = (GifMovieView) v.findViewById(R.id.empty_view);
        smartRefreshLayout = (SmartRefreshLayout) v.findViewById(R.id.refresh_layout);
        newsRecyclerview = (SwipeMenuRecyclerView) v.findViewById(R.id.index_recyclerview);
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(activity);
        newsRecyclerview.setLayoutManager(linearLayoutManager);
        webView = (SeuWebView) v.findViewById(R.id.news_index_webview);
        // With a non-empty link the web view replaces the refresh list, but the list is still
        // wired and the first read still runs.
        if (linkUrl != null && linkUrl.length() > 0) {
            webView.loadUrl(linkUrl);
            webView.setVisibility(View.VISIBLE);
            smartRefreshLayout.setVisibility(View.GONE);
        }
        adapter = new IndexNewsAdapter(activity, data, siteId, columnId);
        newsRecyclerview.setAdapter(adapter);
        // Resetting the cursor and the fetch flag makes the first read treat the data as page one,
        // so it may fetch.
        hasQueryOnNet = false;
        rowId = 0;
        try {
            // The read runs asynchronously, so the loading animation set below stays until its
            // onPostExecute hides or replaces it.
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        emptyLayout.setVisibility(View.VISIBLE);
        emptyView.setMovieResource(R.drawable.iportal_loading);
        adapter.setOnItemClickListener(new IndexNewsAdapter.OnItemClickListener() {
            @Override
            public void onItemClickListener(int position) {
                // Position 0 may hold the header's JSON string, so only Article items open the
                // detail screen.
                if (data.get(position) instanceof Article) {
                    Article article = (Article) data.get(position);
                    Intent intent = new Intent(activity, ArticleDetailNoExtraActivity.class);
                    intent.putExtra("articleId", article.getId());
                    intent.putExtra("siteId", siteId);
                    intent.putExtra("articleUrl", article.getArticleUrl());
                    intent.putExtra("articleTitle", article.getTitle());
                    intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
                    intent.putExtra("commentState", article.getCommentState());
                    startActivity(intent);
                }
            }
        });
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A refresh restarts at rowId 0 and goes straight to the network, skipping the
                // cache read; isRefresh makes the insert clear old rows.
                if (!isRefreshing) {
                    isRefreshing = true;
                    isRefresh = true;
                    rowId = 0;
                    hasQueryOnNet = false;
                    getArticleDataFromNet();
                }
            }
        });
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Load-more reads the next cached page after the current rowId; isRefresh false
                // keeps existing rows when new ones are inserted.
                if (!isLoadingMore) {
                    isLoadingMore = true;
                    isRefresh = false;
                    hasQueryOnNet = false;
                    new MyReadArticleTask().execute();
                }
            }
        });
    }

    private void initData() {
        new MyReadArticleTask().execute();
    }

    @Override
    public void onResume() {
        // Image loading is paused while the fragment is not in the foreground and resumed when it
        // returns.
        ImageLoader.getInstance().resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        ImageLoader.getInstance().pause();
        super.onPause();
    }

    /**
     * 从网络上获取该栏目下的文章及头条图片
     */
    private void getArticleDataFromNet() {
        // Set before the request, so whatever read follows this fetch renders instead of fetching
        // again.
        hasQueryOnNet = true;
        RequestParams params = new RequestParams();
        params.put("siteId", siteId + "");
        params.put("columnId", columnId + "");
        // On refresh rowId is 0; otherwise the server gets the last shown rowId as its cursor.
        params.put("rowId", rowId);
        params.put("pageSize", SettingManager.PageSize + "");
        getIndexNewHandler = SeuHttpClient.getClient().post(Urls.ArticlesByColumnId_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the code falls back to the cache, and hasQueryOnNet is already true,
                // so that read renders what it finds.
                new MyReadArticleTask().execute();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                // The timestamp is saved per site and column on any successful response, even when
                // result is not "1". onPostExecute checks it with DateUtil.isInThreetyMinutes.
                PreferenceUtil.getInstance(activity).saveCacheUser("NewsIndexFragment_" + siteId + "_" + columnId, System.currentTimeMillis());
                if (jsonObject != null) {
                    try {
                        // Any result other than "1" falls back to the cached rows and swaps the
                        // loading animation for the no-news image.
                        if (jsonObject.getString("result").equals("1")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray articles = data.getJSONArray("pics");
                            try {
                                Dao<NavigationRss, Long> navigationRssDao = getHelper().getNavRssDao();
                                // Each site and column keeps one NavigationRss row. Its pictures
                                // JSON is overwritten, or a new row is made with an empty name.
                                NavigationRss rss = navigationRssDao.queryBuilder().where().eq("siteId", siteId).and().eq("columnId", columnId).queryForFirst();
                                if (rss != null) {
                                    rss.setTopArticles(articles.toString());
                                    navigationRssDao.update(rss);
                                } else {
                                    NavigationRss navRss = new NavigationRss();
                                    navRss.setId(0);
                                    navRss.setColumnId(columnId);
                                    navRss.setSiteId(siteId);
                                    navRss.setTopArticles(articles.toString());
                                    navRss.setName("");
                                    navigationRssDao.createOrUpdate(navRss);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();

                                SeuLogUtil.error(e);
                            }
                            JSONArray articlesArray = data.getJSONArray("articles");
                            List<Article> list = new ArrayList<>();
                            // A missing required key throws JSONException, which is caught by the
                            // outer handler, so the whole batch is dropped.
                            for (int pos = 0; pos < articlesArray.length(); pos++) {
                                Article article = new Article();
                                JSONObject obj = articlesArray.getJSONObject(pos);
                                article.setId(Long.parseLong(obj.getString("id")));
                                article.setArticleUrl(obj.getString("articleUrl"));
                                article.setCommentCount(Integer.parseInt(obj.getString("commentCount")));
                                article.setFrom(obj.getString("from"));
                                article.setIconUrls(obj.getString("iconUrls"));
                                String title = obj.getString("title");
                                SeuMobileUtil seuMobileUtil = new SeuMobileUtil();
                                title = seuMobileUtil.escapeCharacter(title);
                                article.setTitle(title);
                                // Only the string "1" marks a special topic; any other value gives
                                // false.
                                article.setSpecialTopic(obj.getString("isSpecialTopic") != null && obj.getString("isSpecialTopic").equals("1") ? true : false);
                                article.setPublishTimestamp(Long.parseLong(obj.getString("publishTimestamp")));
                                article.setColumnId(columnId);
                                article.setSiteId(siteId);
                                article.setRowId(Long.parseLong(obj.getString("rowId")));
                                // The optional fields fall back to 0, and a missing date format
                                // falls back to "yyyy-MM-dd HH:mm".
                                article.setCommentState(obj.has("commentState") ? obj.getInt("commentState") : 0);
                                article.setCommentNeedConfirm(obj.has("isNeedConfirm") ? obj.getInt("isNeedConfirm") : 0);
                                if (obj.has("dateFormat")) {
                                    article.setDateFormat(obj.getString("dateFormat"));
                                } else {
                                    article.setDateFormat("yyyy-MM-dd HH:mm");
                                }
                                String urls = article.getIconUrls();
                                // If iconUrls is not valid JSON the error is only logged and the
                                // article is still kept. The shown list is rebuilt later by the
                                // read task, which also drops empty.gif entries.
                                try {
                                    JSONArray array = new JSONArray(urls);
                                    for (int j = 0; j < array.length(); j++) {
                                        article.getIconUrlList().add(array.get(j).toString());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    SeuLogUtil.error(e);
                                }
                                list.add(article);
                            }
                            // The insert task clears old rows when isRefresh is set, then starts
                            // the read that shows these articles.
                            new MyInsertArticleDBTask().execute(list);
                        } else {
                            new MyReadArticleTask().execute();
                            emptyView.setMovieResource(R.drawable.newstip);
                            SeuLogUtil.error("TAG", jsonObject.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                } else {
                    new MyReadArticleTask().execute();
                }
                super.onSuccess(i, headers, jsonObject);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * In the background it optionally deletes, then upserts the list. On the UI thread it starts a
     * read from the current rowId.
     */
    class MyInsertArticleDBTask extends AsyncTask<Object, Integer, List<Article>> {

        @Override
        protected List<Article> doInBackground(Object... params) {
            List<Article> list = (List<Article>) params[0];
            try {
                articleDao = getHelper().getArticleDao();
                if (isRefresh) {
                    // Deletes every cached row with this column id, whatever its site, so a
                    // refresh replaces the column's cache with the fresh page.
                    articleDao.executeRaw("delete from t_m_article where columnId=?", columnId + "");
                }
                // Errors are only logged; onPostExecute still starts a read, so the screen shows
                // whatever rows exist.
                insertArticleDB(list);
            } catch (Exception e) {
                e.printStackTrace();

                SeuLogUtil.error(e);
            }
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Article> result) {
            new MyReadArticleTask().execute();
            super.onPostExecute(result);
        }

    }

    private void insertArticleDB(final List<Article> articles) throws Exception {
        // Runs the upserts as one batch. createOrUpdate matches on id, so an article fetched again
        // overwrites its row instead of adding a duplicate.
        articleDao.callBatchTasks(new Callable<Void>() {
            public Void call() throws Exception {
                for (Article article : articles) {
                    articleDao.createOrUpdate(article);
                }
                return null;
            }
        });
    }

    /**
     * Reads one page of cached articles in the background, then decides on the UI thread whether
     * to fetch, show the empty state, or append and render.
     */
    class MyReadArticleTask extends AsyncTask<Object, Integer, List<Article>> {

        @Override
        protected List<Article> doInBackground(Object... params) {
            List<Article> list = new ArrayList<>();
            try {
                articleDao = getHelper().getArticleDao();
                QueryBuilder<Article, Long> queryBuilder = articleDao.queryBuilder();
                // Returns at most PageSize rows with rowId above the cursor, top articles first,
                // then by ascending rowId. With cursor 0 and PageSize 10 it returns the first ten
                // rows. If the last of them has rowId 57, the next load-more asks for rowId above
                // 57.
                queryBuilder.limit((long) SettingManager.PageSize);
                queryBuilder.orderBy("top", false);
                queryBuilder.orderBy("rowId", true);
                queryBuilder.where().gt("rowId", rowId).and().eq("columnId", columnId);
                list = queryBuilder.query();
                for (Article article : list) {
                    String urls = article.getIconUrls();
                    if (urls != null) {
                        JSONArray array = new JSONArray(urls);
                        for (int i = 0; i < array.length(); i++) {
                            // Placeholder empty.gif URLs are left out of the icon list.
                            if (!array.get(i).toString().contains("empty.gif")) {
                                article.getIconUrlList().add(array.get(i).toString());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                SeuLogUtil.error(e);
            }
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Article> result) {
            // On the first page the list is cleared, and the header is re-added only if the stored
            // pictures JSON is a non-empty array.
            if (rowId == 0) {
                data.clear();
                try {
                    Dao<NavigationRss, Long> navigationRssDao = getHelper().getNavRssDao();
                    NavigationRss rss = navigationRssDao.queryBuilder().where().eq("siteId", siteId).and().eq("columnId", columnId).queryForFirst();
                    if (rss != null && rss.getTopArticles() != null && rss.getTopArticles().length() > 0 && new JSONArray(rss.getTopArticles()).length() > 0) {
                        data.add(rss.getTopArticles());
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    SeuLogUtil.error(e);
                }
            }
            long time = PreferenceUtil.getInstance(activity).queryCacheUserLong("NewsIndexFragment_" + siteId + "_" + columnId);
            // Fetches when no fetch has run for this load, the network is up, and either the saved
            // time is outside the window or the page came back short. For example, with PageSize
            // 10 and four cached rows it fetches, the rows just read are not shown, and the read
            // after the fetch renders.
            if (!hasQueryOnNet && NetWorkHelper.isNetworkAvailable(activity) && (!DateUtil.isInThreetyMinutes(time) || result.size() < SettingManager.PageSize)) {
                getArticleDataFromNet();
            } else {
                // An empty page with no items shows the no-news image and hides the list. An empty
                // page during load-more leaves the list as it is.
                if (result.size() == 0) {
                    if (data.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyView.setMovieResource(R.drawable.newstip);
                        smartRefreshLayout.setVisibility(View.GONE);
                    }
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    smartRefreshLayout.setVisibility(View.VISIBLE);
                    // The cursor moves to the last row's rowId, so the next load-more starts after
                    // it.
                    rowId = result.get(result.size() - 1).getRowId();
                    addNewArticles(result);
                }
                // render runs even when nothing was added, so an active refresh or load-more
                // spinner is always stopped.
                render();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Appends only articles whose id is not already listed, scanning the whole list for each new
     * article; the header string is skipped by the instanceof check.
     */
    private void addNewArticles(List<Article> result) {
        for (Article article : result) {
            boolean shown = false;
            for (Object item : data) {
                if (item instanceof Article && Long.valueOf(((Article) item).getId()).equals(Long.valueOf(article.getId()))) {
                    shown = true;
                    break;
                }
            }
            if (!shown) {
                data.add(article);
            }
        }
    }

    /**
     * Load-more is checked before refresh, so only one of the two flags is cleared per call.
     */
    private void render() {
        adapter.notifyDataSetChanged();
        if (isLoadingMore) {
            isLoadingMore = false;
            smartRefreshLayout.finishLoadMore();
        } else if (isRefreshing) {
            isRefreshing = false;
            smartRefreshLayout.finishRefresh();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the shared helper; a later getHelper call fetches the instance again.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        super.onDestroy();
    }
}
