/*
 * Lists the articles of one fixed site and column as a download center, with pull-to-refresh and
 * load-more paging. Each request posts siteId, columnId, a rowId cursor and the configured page
 * size to the articles-by-column endpoint. The JSON reply is turned into Article objects that are
 * appended to the articles list, which the adapter displays. A rowId of 0 asks for the first page
 * and replaces the list, while load-more sends the rowId of the last loaded article to fetch the
 * following page. Tapping an item opens ArticleDetailNoExtraActivity with that article's details.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.minonix.iportal.adapter.LuasDownloadCenterAdapter;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuasDownloadCenterActivity extends SudyActivity implements OnRefreshListener, OnLoadMoreListener {

    private SwipeMenuRecyclerView mDownloadCenterRv;
    private SmartRefreshLayout mRefreshLayout;
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;
    private LuasDownloadCenterAdapter luasDownloadCenterAdapter;

    /**
     * Backing list for the recycler view; it changes only in onSuccess, where it is cleared when
     * rowId is 0 and extended with each parsed page.
     */
    private List<Article> articles = new ArrayList<>();

    //请求文章的参数
    private int siteId = 2;
    private int columnId = 28;

    //请求滑动后获取的列表项id，初始没有数据，所以传入0
    private long rowId = 0;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_luas_download_center);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("下载中心");
        setTitleBack(true, R.drawable.nav_back_black);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        getArticleDataFromNet();
    }

    private void initView() {
        emptyLayout = (LinearLayout) findViewById(R.id.empty_download_center);
        emptyView = (GifMovieView) findViewById(R.id.empty_view);
        emptyView.setMovieResource(R.drawable.iportal_loading);

        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.download_center_srl);
        mDownloadCenterRv = (SwipeMenuRecyclerView) findViewById(R.id.download_center_rv);
        // The adapter is built with the articles list and the same siteId and columnId that the
        // requests use.
        luasDownloadCenterAdapter = new LuasDownloadCenterAdapter(LuasDownloadCenterActivity.this, articles, siteId, columnId);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(LuasDownloadCenterActivity.this);
        mDownloadCenterRv.setLayoutManager(linearLayoutManager);
        mDownloadCenterRv.setAdapter(luasDownloadCenterAdapter);
        luasDownloadCenterAdapter.setOnItemClickListener(new LuasDownloadCenterAdapter.OnItemClickListener() {
            @Override
            public void onItemClickListener(int position) {
                if (articles.get(position) instanceof Article) {
                    Article article = articles.get(position);
                    // Passes everything the detail screen needs through extras, with siteId
                    // widened to long and fromActivity naming this screen as the source.
                    Intent intent = new Intent(activity, ArticleDetailNoExtraActivity.class);
                    intent.putExtra("articleId", article.getId());
                    intent.putExtra("siteId", (long) siteId);
                    intent.putExtra("articleUrl", article.getArticleUrl());
                    intent.putExtra("articleTitle", article.getTitle());
                    intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
                    intent.putExtra("commentState", article.getCommentState());
                    intent.putExtra("fromActivity", "LuasDownloadCenterActivity");
                    startActivity(intent);
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadMoreListener(this);

    }

    private void getArticleDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("siteId", siteId + "");
        params.put("columnId", columnId + "");
        // The cursor is 0 for the first page; otherwise it is the rowId of the last article
        // already listed, as set by onRefresh or onLoadMore.
        params.put("rowId", rowId);
        params.put("pageSize", SettingManager.PageSize + "");

        SeuHttpClient.getClient().post(Urls.ArticlesByColumnId_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, Throwable e, JSONObject jsonObject) {
                super.onFailure(i, headers, e, jsonObject);
                // On any network failure both the refresh and the load-more indicators are stopped
                // and the empty layout switches to the no-data image.
                if (mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.finishRefresh();
                }
                if (mRefreshLayout.isLoading()) {
                    mRefreshLayout.finishLoadMore();
                }
                emptyLayout.setVisibility(View.VISIBLE);
                emptyView.setMovieResource(R.drawable.no_data);
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(i, headers, jsonObject);
                try {
                    if (jsonObject.getString("result").equals("1")) {
                        emptyLayout.setVisibility(View.GONE);
                        mRefreshLayout.setVisibility(View.VISIBLE);

                        // Only a first-page request replaces the list; later pages are appended,
                        // so a refresh never duplicates items.
                        if (rowId == 0) {
                            articles.clear();
                        }

                        if (mRefreshLayout.isRefreshing()) {
                            mRefreshLayout.finishRefresh();
                        }
                        if (mRefreshLayout.isLoading()) {
                            mRefreshLayout.finishLoadMore();
                        }

                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray articleArray = data.getJSONArray("articles");
                        // Each page is parsed into a temporary list that is added only after every
                        // item parses, so a JSONException part-way leaves no partial page in
                        // articles.
                        List<Article> itemArticles = new ArrayList<>();
                        for (int j = 0; j < articleArray.length(); j++) {
                            Article article = new Article();
                            JSONObject articleJson = articleArray.getJSONObject(j);
                            // Required fields are read with getString, so any missing one throws
                            // JSONException and the whole page falls through to the no-data view
                            // below.
                            article.setId(Long.parseLong(articleJson.getString("id")));
                            article.setArticleUrl(articleJson.getString("articleUrl"));
                            article.setCommentCount(Integer.parseInt(articleJson.getString("commentCount")));
                            article.setFrom(articleJson.getString("from"));
                            article.setIconUrls(articleJson.getString("iconUrls"));
                            String title = articleJson.getString("title");
                            article.setTitle(new SeuMobileUtil().escapeCharacter(title));
                            // Only the string "1" marks a special topic; any other value gives
                            // false.
                            article.setSpecialTopic(articleJson.getString("isSpecialTopic") != null && articleJson.getString("isSpecialTopic").equals("1") ? true : false);
                            article.setPublishTimestamp(Long.parseLong(articleJson.getString("publishTimestamp")));
                            article.setColumnId(columnId);
                            article.setSiteId(siteId);
                            article.setRowId(Long.parseLong(articleJson.getString("rowId")));

                            // 评论状态和是否需要评论确认，缺省为0
                            article.setCommentState(articleJson.has("commentState") ? articleJson.getInt("commentState") : 0);
                            article.setCommentNeedConfirm(articleJson.has("isNeedConfirm") ? articleJson.getInt("isNeedConfirm") : 0);
                            // 时间格式，缺省为 yyyy-MM-dd HH:mm
                            if (articleJson.has("dateFormat")) {
                                article.setDateFormat(articleJson.getString("dateFormat"));
                            } else {
                                article.setDateFormat("yyyy-MM-dd HH:mm");
                            }
                            // iconUrls arrives as a JSON array encoded in a string. For example,
                            // ["a.png","b.png"] adds two entries to the article's icon list, and a
                            // value that is not an array throws JSONException.
                            String iconUrls = article.getIconUrls();
                            JSONArray jsArray = new JSONArray(iconUrls);
                            for (int k = 0; k < jsArray.length(); k++) {
                                article.getIconUrlList().add(jsArray.get(k).toString());
                            }

                            itemArticles.add(article);
                        }

                        articles.addAll(itemArticles);

                        Log.e("zjj", "onSuccess: 网络数据长度-->" + articles.size());

                        luasDownloadCenterAdapter.notifyDataSetChanged();
                    } else {
                        // A result other than "1" stops the indicators and shows the no-data image
                        // without touching the current list.
                        if (mRefreshLayout.isRefreshing()) {
                            mRefreshLayout.finishRefresh();
                        }
                        if (mRefreshLayout.isLoading()) {
                            mRefreshLayout.finishLoadMore();
                        }
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyView.setMovieResource(R.drawable.no_data);
                    }

                } catch (JSONException e) {
                    // A parse failure shows the no-data image; the adapter is not notified, and
                    // the indicators are not finished on this path.
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyView.setMovieResource(R.drawable.no_data);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Pull-to-refresh resets the cursor so that the reply clears the list and reloads it from
        // the first page.
        rowId = 0;
        getArticleDataFromNet();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // With no articles yet, load-more behaves like a first load; otherwise the last article's
        // rowId is the cursor. For example, 20 listed articles whose last has rowId 1534 send
        // rowId 1534, and what follows is appended.
        if (articles.isEmpty()) {
            rowId = 0;
        } else {
            rowId = articles.get(articles.size() - 1).getRowId();
        }
        getArticleDataFromNet();
    }
}
