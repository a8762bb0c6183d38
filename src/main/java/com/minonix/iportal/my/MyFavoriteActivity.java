/*
 * Shows the user's favourite articles in a RecyclerView inside a SmartRefreshLayout and leaves
 * fetching and deleting to FavoritePresenters. The first load, pull-down and pull-up all go
 * through load, which passes pullToRefresh and fromLocal to fetchFavorites. The presenter answers
 * through fetchedData or deletedData; both copy the result into the list the adapter holds and
 * toggle the empty view. The title button flips edit mode, which is passed to the adapter through
 * setShow. A delete tap sends the item's id and position to the presenter.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.listeners.OnItemClickListener;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.presenters.my.favortie.FavoritePresenters;
import com.minonix.iportal.ui.interfaces.my.favorite.FavoriteViewInterface;
import com.minonix.iportal.util.SeuLogUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏：列出收藏的文章，下拉刷新、上拉加载，"编辑"后可逐条删除。
 */
public class MyFavoriteActivity extends SudyActivity<FavoriteViewInterface, FavoritePresenters>
        implements FavoriteViewInterface {

    /**
     * Lets onActivityResult recognise the return from an article screen.
     */
    private static final int REQUEST_ARTICLE = 3060;

    private SmartRefreshLayout refreshLayout;
    private TextView emptyView;
    private MyFavoriteArticleAdapter adapter;
    /**
     * The adapter holds this same list instance; only its contents are replaced.
     */
    private final List<MyFavorite> favorites = new ArrayList<>();
    private boolean editing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class attaches this view to it.
        mPresenter = new FavoritePresenters();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorite);
        setTitleName("我的收藏");
        setTitleBack(true, 0);
        setTitleRightText("编辑");

        emptyView = (TextView) findViewById(R.id.my_favorite_empty);
        RecyclerView listView = (RecyclerView) findViewById(R.id.my_favorite_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyFavoriteArticleAdapter(this, favorites);
        adapter.setItemClickListener(new MyFavoriteArticleAdapter.OnItemClickCallBack() {
            @Override
            public void mOnItemClickListener(int positon) {
                // The position indexes favorites, the list the adapter draws from.
                openArticle(favorites.get(positon));
            }
        });
        adapter.setmDeleteItemClickListener(new OnItemClickListener<MyFavorite>() {
            @Override
            public void onClick(MyFavorite item, int position) {
                mPresenter.deleteFavor(item.getId(), position);
            }
        });
        listView.setAdapter(adapter);

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.my_favorite_refresh);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // A pull-down fetches from the server as a refresh.
                load(true, false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                // A pull-up fetches the next page from the server.
                load(false, false);
            }
        });

        // The first page is read from the local table; the server is asked when it is short.
        load(false, true);
    }

    /**
     * A fetch that throws is logged and hideLoading still runs, so the refresh header and footer
     * never stay spinning.
     */
    private void load(boolean pullToRefresh, boolean fromLocal) {
        try {
            mPresenter.fetchFavorites(pullToRefresh, fromLocal);
        } catch (Exception e) {
            SeuLogUtil.error(e);
            hideLoading();
        }
    }

    private void openArticle(MyFavorite favorite) {
        Intent intent = new Intent(this, ArticleDetailNoExtraActivity.class);
        intent.putExtra("articleId", favorite.getArticleId());
        intent.putExtra("siteId", favorite.getSiteId());
        intent.putExtra("articleUrl", favorite.getArticleUrl());
        intent.putExtra("articleTitle", favorite.getArticleTitle());
        intent.putExtra("siteName", favorite.getFrom());
        startActivityForResult(intent, REQUEST_ARTICLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ARTICLE) {
            // The article may have been unfavourited there; reload from the server.
            load(true, false);
        }
    }

    @Override
    public void onClick(View v) {
        // super runs for every click; after that, only the title's right text toggles edit mode.
        super.onClick(v);
        if (v.getId() == R.id.title_rightTv) {
            editing = !editing;
            setTitleRightText(editing ? "完成" : "编辑");
            adapter.setShow(editing);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void fetchedData(List<MyFavorite> list, boolean hasNextPage) {
        showList(list);
        // Load-more is enabled only while the presenter reports another page, so on the last page
        // pulling up does nothing.
        refreshLayout.setEnableLoadMore(hasNextPage);
    }

    @Override
    public void deletedData(List<MyFavorite> list) {
        showList(list);
    }

    private void showList(List<MyFavorite> list) {
        // The presenter may hand back this same list. Clearing it first would empty it before
        // addAll, so the copy is skipped in that case.
        if (list != favorites) {
            favorites.clear();
            favorites.addAll(list);
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
        // Both are finished because the code does not track whether a refresh or a load-more was
        // running.
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore();
    }
}
