/*
 * Robolectric tests that drive the news tab of the main screen through its real views and check
 * the outcome against the server's data and the local database. One server is started for the
 * whole class. Each test reaches its screen through the newsTab, news and column helpers, works it
 * with the gesture helpers pullUp and drag, and signs in through a helper that walks both the
 * login screen and the privacy tips screen. After every test the static page size, edit flag,
 * login flag and current user are reset, so no test depends on the order in which the tests run.
 */
package com.minonix.iportal.news;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.JluzhPrivacyTipsActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.MainActivityTest;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.index.IndexDefaultFragmentTest;
import com.minonix.iportal.my.MyFavoriteActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The news jobs, run from the main screen's news tab against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Captures the configured page size when the class loads, so signOut can restore it after a
     * test that shrinks it.
     */
    static final int PAGE_SIZE = SettingManager.PageSize;
    /**
     * Shared by all tests. It is started once in startServer and is read by serverFavorites and by
     * the URL assertions.
     */
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test, so the server's data, favourites included, carries over from
        // one test to the next.
        server = AppRun.startServer();
    }

    @After
    public void signOut() {
        // The app's static fields live on between tests in the same JVM, so each one a test can
        // set is reset here. Without this, a test that signed in would leave the next test signed
        // in.
        SettingManager.PageSize = PAGE_SIZE;
        SeuMobileApplication.newsColumnEdit = false;
        MainActivity.isLogin = false;
        SeuMobileUtil.clearCurrentUser();
        LoginService.getInstance().clearAuth();
    }

    /** The main screen after the app's start, on the news tab of the server's bottom bar. */
    static MainActivity newsTab() throws Exception {
        // Runs before the launch. Each 1500 ms loop then lets the asynchronous load and the tab
        // switch finish before the fragment is looked up.
        IndexDefaultFragmentTest.start();
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        AppRun.loop(1500);
        // The tab is found by its label text, and the assertion stops the test at once if the bar
        // has no such tab.
        assertTrue(MainActivityTest.tapTab(main.getWindow().getDecorView(), "新闻"));
        AppRun.loop(1500);
        return main;
    }

    static NewsFragment news(MainActivity main) {
        // Returns the first NewsFragment among the activity's fragments. If the tab was never
        // opened, it throws an AssertionError instead of returning null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsFragment) {
                return (NewsFragment) f;
            }
        }
        throw new AssertionError("no news tab");
    }

    static NewsIndexFragment column(NewsFragment news, int position) {
        ViewPager pager = (ViewPager) news.getView().findViewById(R.id.fragment_view_pager);
        // Positions follow the tab order. The cast assumes every page of the pager is a
        // NewsIndexFragment.
        return (NewsIndexFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /** The user scrolls to the end of the list and pulls it further up. */
    static void pullUp(RecyclerView list, View refresh) throws Exception {
        // Scrolls far past any list length so the list rests at its end, the state a pull-up
        // needs.
        list.scrollBy(0, 100000);
        long t = SystemClock.uptimeMillis();
        // The finger moves from y=500 to y=100, an upward drag of 400 px. It is sent as one down,
        // two moves and one up, all sharing the down time t.
        refresh.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 450, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 100, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 100, 0));
        // Gives the next-page request time to return and the adapter time to grow.
        AppRun.loop(1000);
    }

    @Test
    public void columnsAsTabsEachWithItsArticlesCarouselAndPaging() throws Exception {
        // With a page size of 2, the first page holds two articles. The adapter count of 3 below
        // is the carousel plus those two, and after one pull-up it becomes 4 as the third article
        // arrives.
        SettingManager.PageSize = 2;
        NewsFragment news = news(newsTab());
        List<String> texts = AppRun.texts(news.getView());
        // The three labels are taken as consecutive texts starting at the first column label,
        // which also checks their order.
        assertEquals(Arrays.asList("要闻", "通知公告", "校园网"), texts.subList(texts.indexOf("要闻"), texts.indexOf("要闻") + 3));
        // The columns are stored under "serverId_userId", the id NewsFragment looks a known column up by.
        assertEquals("11_0", DBHelper.getInstance(news.getActivity()).getNavRssDao().queryBuilder()
                .where().eq("columnId", 101).and().eq("isShowNav", 1).queryForFirst().getId());

        // The first column: the carousel first, then a page of two articles; pulling up brings the third.
        View list = column(news, 0).getView();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.index_recyclerview);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertTrue(AppRun.texts(list).contains("新学期开学典礼举行"));
        // isShown is false when the view or any ancestor is hidden, so this passes once the
        // loading view is no longer displayed.
        assertFalse("the loading picture is gone", list.findViewById(R.id.empty_view).isShown());
        // A column without a link: its list fills it, and no page is shown.
        assertTrue(list.getHeight() > 0);
        // Equal heights mean the list takes the whole column and leaves no room for the web view.
        assertEquals(list.getHeight(), recycler.getHeight());
        assertFalse(list.findViewById(R.id.news_index_webview).isShown());
        pullUp(recycler, list.findViewById(R.id.refresh_layout));
        assertEquals(4, recycler.getAdapter().getItemCount());

        // A column with no articles shows the empty tip; a column with a link shows its page.
        assertTrue(AppRun.tap(news.getView(), "通知公告"));
        AppRun.loop(1000);
        assertTrue(column(news, 1).getView().findViewById(R.id.empty_view).isShown());
        assertTrue(AppRun.tap(news.getView(), "校园网"));
        AppRun.loop(1000);
        View page = column(news, 2).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.news_index_webview).getVisibility());
        // For a column with a link, the pull-to-refresh list is removed from layout with GONE, not
        // merely hidden.
        assertEquals(View.GONE, page.findViewById(R.id.refresh_layout).getVisibility());
        // The page fills the column, drawn over the tip (a web view here is measured but given no frame).
        View site = page.findViewById(R.id.news_index_webview);
        // Measured height stands in for getHeight, as the comment above explains. A larger child
        // index means the web view is drawn after the empty layout, and so over it.
        assertEquals(page.getHeight(), site.getMeasuredHeight());
        assertTrue(((ViewGroup) page).indexOfChild(site) > ((ViewGroup) page).indexOfChild(page.findViewById(R.id.empty_layout)));
    }

    /** Signs in on the login screen the app opened, as a user does (with the privacy tips this build asks for). */
    static void signIn(Intent loginScreen, String name, String password) throws Exception {
        // setup takes the activity through create, start and resume, so its views exist before
        // text is typed into them.
        Activity login = Robolectric.buildActivity(LoginActivity.class, loginScreen).setup().get();
        ((EditText) login.findViewById(R.id.username_login)).setText(name);
        ((EditText) login.findViewById(R.id.password_login)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The login click starts the privacy tips screen. Its intent is taken from the
        // application's queue of started activities and used to build that screen.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity tips = Robolectric.buildActivity(JluzhPrivacyTipsActivity.class, asked).setup().get();
        tips.findViewById(R.id.agree_privacy_btn).performClick();
        // The tips screen's result code and intent are handed back to the login screen explicitly,
        // because the two activities were built separately.
        shadowOf(login).receiveResult(asked, shadowOf(tips).getResultCode(), shadowOf(tips).getResultIntent());
        // Polls up to 100 times at 50 ms, about 5 s, for the login screen to finish. The assertion
        // then checks the static login flag, so a timeout shows up as "not signed in".
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            AppRun.loop(50);
        }
        assertTrue("not signed in", MainActivity.isLogin);
    }

    /** The server's favourites of the given article. */
    static List<JSONObject> serverFavorites(long articleId) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        // The array is read while holding the lock of the server's data object, so it is not read
        // while another holder of that lock is changing it.
        synchronized (server.data()) {
            JSONArray all = server.data().getJSONArray("favorites");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getLong("articleId") == articleId) {
                    // Each match is a new object built from the entry's string form.
                    out.add(new JSONObject(all.getJSONObject(i).toString()));
                }
            }
        }
        return out;
    }

    @Test
    public void readAnArticleAndFavouriteAndUnfavouriteIt() throws Exception {
        NewsFragment news = news(newsTab());
        RecyclerView recycler = (RecyclerView) column(news, 0).getView().findViewById(R.id.index_recyclerview);
        // Position 0 is the carousel, so position 1 is the first article. Scrolling there first
        // makes sure its view holder exists before it is clicked.
        recycler.scrollToPosition(1);
        AppRun.loop(100);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The cast checks that the click opened this particular detail screen.
        ArticleDetailNoExtraActivity article = (ArticleDetailNoExtraActivity) AppRun.next();
        assertEquals(server.address() + "/news/1001.htm",
                shadowOf((WebView) article.findViewById(R.id.detail_webview_article)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, article.findViewById(R.id.bot_menu).getVisibility());

        WebView page = (WebView) article.findViewById(R.id.detail_webview_article);
        View screen = article.getWindow().getDecorView();
        // Before the icon is tapped, the size options are not on screen, so tapping the label
        // finds nothing.
        assertFalse("the sizes wait for the text size icon", AppRun.tap(screen, "大"));
        View textSize = article.findViewById(R.id.change_textsize_iv);
        assertTrue(AppRun.reachable(textSize));
        textSize.performClick();
        assertTrue(AppRun.tap(screen, "大"));
        // Choosing the large option changes the web view's own text size setting.
        assertEquals(WebSettings.TextSize.LARGER, page.getSettings().getTextSize());
        View share = article.findViewById(R.id.share_iv);
        assertTrue(AppRun.reachable(share));
        share.performClick();
        // Sharing starts an ACTION_SEND intent whose text is the article's URL.
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(server.address() + "/news/1001.htm", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Signed out, the favourite asks for a login first.
        article.findViewById(R.id.fav_iv).performClick();
        // The first click saves nothing. It only starts the login screen, which signIn then
        // completes.
        Intent loginScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginScreen.getComponent().getClassName());
        signIn(loginScreen, "zhangsan", "Zs#2026");

        // After sign-in the same icon saves the article, so the server's list and the local table
        // must each hold one entry for article 1001.
        article.findViewById(R.id.fav_iv).performClick();
        AppRun.loop(1000);
        List<JSONObject> favorites = serverFavorites(1001);
        assertEquals(1, favorites.size());
        assertEquals("新学期开学典礼举行", favorites.get(0).getString("articleTitle"));
        assertEquals(1, DBHelper.getInstance(article).getMyFavoriteDao().queryForAll().size());
        // It is kept for the user who signed in on the way, so it shows when that user reads the article again.
        assertEquals(SeuMobileUtil.getCurrentUserId(), DBHelper.getInstance(article).getMyFavoriteDao().queryForAll().get(0).getUserId());

        // A second click on a favourited article removes it from both the server and the local
        // table.
        article.findViewById(R.id.fav_iv).performClick();
        AppRun.loop(1000);
        assertEquals(0, serverFavorites(1001).size());
        assertEquals(0, DBHelper.getInstance(article).getMyFavoriteDao().queryForAll().size());
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void externalLinkArticleFromTheHomeBanner() throws Exception {
        IndexDefaultFragmentTest.start();
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        AppRun.loop(1500);
        ViewPager banner = null;
        // The banner is the parent pager of the last touchable view whose parent is a ViewPager.
        // If there is none, banner stays null and the next loop throws.
        for (View v : main.getWindow().getDecorView().getTouchables()) {
            banner = v.getParent() instanceof ViewPager ? (ViewPager) v.getParent() : banner;
        }
        View page = null;
        for (int i = 0; i < banner.getChildCount(); i++) {
            TextView title = (TextView) banner.getChildAt(i).findViewById(R.id.index_all_photo_title);
            // The page taken is the last one whose title matches; page stays null if no title
            // matches.
            page = "校史馆数字展厅上线".equals(title.getText().toString()) ? banner.getChildAt(i) : page;
        }
        page.performClick();
        OutLilnkArticleDetailActivity article = (OutLilnkArticleDetailActivity) AppRun.next();
        WebView web = (WebView) article.findViewById(R.id.detail_webview_article);
        assertEquals("https://museum.campus.example/exhibition.htm", shadowOf(web).getLastLoadedUrl());

        // Back goes through the pages the reader followed, then closes the article.
        shadowOf(web).pushEntryToHistory("https://museum.campus.example/exhibition.htm");
        shadowOf(web).pushEntryToHistory("https://museum.campus.example/hall2.htm");
        article.findViewById(R.id.title_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(article.isFinishing());
        // With no history left to go back through, the second press finishes the activity.
        article.findViewById(R.id.title_back).performClick();
        assertTrue(article.isFinishing());
    }

    /** The cell of the editor's grid (R.id.drag_grid or R.id.add_grid) that shows the column's name. */
    static View cell(Activity editor, int grid, String name) {
        // Cells are the grid's direct children, and the first one whose texts include the name is
        // returned. A missing name fails with all the grid's texts in the message.
        ViewGroup cells = (ViewGroup) editor.findViewById(grid);
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (AppRun.texts(cells.getChildAt(i)).contains(name)) {
                return cells.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + AppRun.texts(cells));
    }

    /** The user presses on a cell, moves the finger, and the system's drag takes it onto another cell. */
    static void drag(GridView grid, View from, View to) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The press point is the centre of the source cell, taken from its layout bounds within
        // the grid.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        grid.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 50, y + 50, 0));
        // Every drag event carries this source position as its local state. The location and drop
        // events carry the centre of the target cell.
        int position = grid.getPositionForView(from);
        float toX = to.getLeft() + to.getWidth() / 2f, toY = to.getTop() + to.getHeight() / 2f;
        // Events are sent in the order started, location, drop, ended.
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(position).build());
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(toX).setY(toY).setLocalState(position).build());
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(toX).setY(toY).setLocalState(position).build());
        grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(position).build());
        AppRun.loop(500);
    }

    @Test
    public void chooseOrderAndRemoveColumnsAndTheTabsFollow() throws Exception {
        MainActivity main = newsTab();
        NewsFragment news = news(main);
        // The column picker button must be on screen before it is clicked.
        assertTrue(news.getView().findViewById(R.id.fragment_select_column).isShown());
        news.getView().findViewById(R.id.fragment_select_column).performClick();
        // peek leaves the intent in the queue, so AppRun.next can still take it to build the
        // editor. The same intent is used later to return the editor's result.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity editor = AppRun.next();
        // The editor is given the id of the current column, in the form checked in the first test.
        assertEquals("11_0", started.getStringExtra("selectId"));
        AppRun.loop(1000);

        // The column not yet shown is offered and added.
        cell(editor, R.id.add_grid, "学术讲座").findViewById(R.id.remove_column).performClick();
        AppRun.loop(500);
        // In edit mode a column that may go is removed.
        assertTrue(AppRun.tap(editor.getWindow().getDecorView(), "编辑"));
        AppRun.loop(200);
        cell(editor, R.id.drag_grid, "通知公告").findViewById(R.id.remove_column).performClick();
        AppRun.loop(500);
        // A removed column moves over to the add grid.
        assertTrue(AppRun.texts(editor.findViewById(R.id.add_grid)).contains("通知公告"));
        // A column with a link is removed and added back: it keeps its page.
        cell(editor, R.id.drag_grid, "校园网").findViewById(R.id.remove_column).performClick();
        AppRun.loop(500);
        cell(editor, R.id.add_grid, "校园网").findViewById(R.id.remove_column).performClick();
        AppRun.loop(500);
        // Column 103 still has its link after being removed and added back, as read from the local
        // table.
        assertEquals(server.address() + "/news/site.htm", DBHelper.getInstance(editor).getNavRssDao().queryForEq("columnId", 103).get(0).getLinkUrl());
        // In edit mode a column is dragged to the front.
        drag((GridView) editor.findViewById(R.id.drag_grid), cell(editor, R.id.drag_grid, "学术讲座"), cell(editor, R.id.drag_grid, "要闻"));

        // Back closes the editor and sets its result. That result is then delivered to the main
        // screen by hand, after which the tabs are rebuilt.
        editor.onBackPressed();
        shadowOf(main).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppRun.loop(1000);
        List<String> texts = AppRun.texts(news.getView());
        // The dragged column now leads the tabs, the others keep their previous order, and the
        // removed column is gone.
        assertEquals(Arrays.asList("学术讲座", "要闻", "校园网"), texts.subList(texts.indexOf("学术讲座"), texts.indexOf("学术讲座") + 3));
        assertFalse(texts.contains("通知公告"));

        // Eleven minutes on, a new start fetches the columns again and keeps the user's choice and order.
        PreferenceUtil.getInstance(main).saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, System.currentTimeMillis() - 11 * 60 * 1000L);
        main.finish();
        main = AppRun.launch(MainActivity.class, new Intent());
        AppRun.loop(1500);
        assertTrue(MainActivityTest.tapTab(main.getWindow().getDecorView(), "新闻"));
        // Polls up to about 5 s, 100 times at 50 ms, for the columns to appear on the new main
        // screen.
        for (int i = 0; i < 100 && !AppRun.texts(news(main).getView()).contains("学术讲座"); i++) {
            AppRun.loop(50);
        }
        texts = AppRun.texts(news(main).getView());
        // A renewed fetch time shows that the columns were fetched again, and the order checked
        // next shows the user's choice survived that fetch.
        assertTrue(DateUtil.isInTenMinutes(PreferenceUtil.getInstance(main).queryCacheUserLong(SeuMobileUtil.Navigation_Rss_Column_Time)));
        assertEquals(texts.toString(), Arrays.asList("学术讲座", "要闻", "校园网"), texts.subList(texts.indexOf("学术讲座"), texts.indexOf("学术讲座") + 3));
        assertFalse(texts.contains("通知公告"));
        main.finish();
    }

    @Test
    public void myFavouritesListedAndDeleted() throws Exception {
        Upgrader.init(RuntimeEnvironment.getApplication());
        // Signs in from a fresh login intent, since no screen of the app has started one here.
        signIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "zhangsan", "Zs#2026");
        MyFavoriteActivity mine = AppRun.launch(MyFavoriteActivity.class, new Intent());
        AppRun.loop(1000);
        RecyclerView list = (RecyclerView) mine.findViewById(R.id.my_favorite_list);
        List<String> texts = AppRun.texts(list);
        // Both titles must be listed, with the lecture article above the sports one. If the check
        // fails, the list's texts are printed.
        assertTrue(texts.toString(), texts.indexOf("人工智能前沿讲座") >= 0 && texts.indexOf("人工智能前沿讲座") < texts.indexOf("运动会报名开始"));

        // The right title button shows each item's delete icon.
        mine.findViewById(R.id.title_rightTv).performClick();
        AppRun.loop(100);
        // Position 0 is the first item, the lecture article. It is article 1004 on the server, as
        // the checks below confirm.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_delete_myfavor).performClick();
        AppRun.loop(1000);
        assertEquals(0, serverFavorites(1004).size());
        assertEquals(1, serverFavorites(1003).size());
        // Only the deleted article leaves the list; the other one stays.
        assertEquals(Arrays.asList(false, true), Arrays.asList(AppRun.texts(list).contains("人工智能前沿讲座"), AppRun.texts(list).contains("运动会报名开始")));
    }
}
