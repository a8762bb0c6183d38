/*
 * Tests the search screen against the portal server: typed words, the one-category article screen
 * with paging, and voice input. Each test runs a word through the search helper, which waits for
 * the loading picture to hide before it reads the lists. One test lowers the static
 * SettingManager.rowCount, and the @After hook puts it back along with the sign-in state. Most
 * steps depend on the order before them, because each later search reuses the screen, field or
 * list that an earlier step left.
 */
package com.minonix.iportal.search;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.bdvoice.BaiduVoiceCustomActivity;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.baidu.speech.EventManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;

/** Search apps, articles and contacts for a word, typed in the home screen's search field or said. */
@RunWith(RobolectricTestRunner.class)
public class IndexSearchTest {

    static final int ROW_COUNT = SettingManager.rowCount;

    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer();
    }

    @After
    public void signOut() {
        SettingManager.rowCount = ROW_COUNT;
        MainActivity.isLogin = false;
        SeuMobileUtil.clearCurrentUser();
        LoginService.getInstance().clearAuth();
    }

    /** Searches the word (null: the one already in the field) and waits until its answers are in (the loading picture gone), so the lists are this search's. */
    public static void search(Activity screen, String word) throws Exception {
        EditText field = (EditText) screen.findViewById(R.id.sreach_edit);
        // With null the field keeps its text, so a screen that opens with the word already filled
        // in searches that word unchanged.
        if (word != null) {
            field.setText(word);
        }
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Polls every 50 ms, up to 200 times (about ten seconds of looper time), while the loading
        // picture shows; the assertion after the loop fails the test if the picture never hides.
        for (int i = 0; i < 200 && screen.findViewById(R.id.empty_gif_view).getVisibility() == View.VISIBLE; i++) {
            AppRun.loop(50);
        }
        assertEquals(View.GONE, screen.findViewById(R.id.empty_gif_view).getVisibility());
        // A short extra loop lets the adapters bind the answer's rows before the caller reads
        // their texts.
        AppRun.loop(100);
    }

    @Test
    public void aWordFindsAppsArticlesAndContactsInThreeSections() throws Exception {
        Upgrader.init(RuntimeEnvironment.getApplication());
        LoginJobTest.signIn("zhangsan", "Zs#2026");
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        AppRun.loop(1500);
        // The home screen's search field only opens the search screen, which AppRun.next returns
        // as the activity just started.
        main.findViewById(R.id.et_search).performClick();
        IndexSearchActivity screen = (IndexSearchActivity) AppRun.next();

        search(screen, "图书馆");
        assertTrue(screen.findViewById(R.id.data_layout).isShown());
        List<String> contacts = AppRun.texts(screen.findViewById(R.id.search_contact_recy));
        List<String> articles = AppRun.texts(screen.findViewById(R.id.search_article_recy));
        List<String> apps = AppRun.texts(screen.findViewById(R.id.search_app_recy));
        // Each section lists only entries that hold the word; the negative checks are items in the
        // same data that lack it.
        assertTrue(contacts.toString(), contacts.contains("李四"));
        assertTrue(articles.toString(), articles.contains("图书馆延长开放时间"));
        assertFalse(articles.toString(), articles.contains("运动会报名开始"));
        assertTrue(apps.toString(), apps.contains("图书馆"));
        assertFalse(apps.toString(), apps.contains("课程表"));

        // More articles opens the article search with the word in its field; searching it again there finds the word's articles.
        search(screen, "开");
        ((RecyclerView) screen.findViewById(R.id.search_article_recy)).scrollBy(0, 1000);
        assertTrue(AppRun.tap(screen.getWindow().getDecorView(), "查看更多文章"));
        Activity single = AppRun.next();
        // Null because the article search opens with the word already in its field.
        search(single, null);
        List<String> found = AppRun.texts(single.findViewById(R.id.single_cotegory_recy));
        assertTrue(found.toString(), found.contains("运动会报名开始"));

        // The signed-in user is left out of the contacts; with nothing else found the empty view shows, under the field.
        search(screen, "张三");
        // The signed-in user's own name finds only that user, who is left out, so the empty text
        // replaces the data layout while the field stays visible.
        assertTrue(AppRun.texts(screen.getWindow().getDecorView()).contains("暂无搜索结果"));
        assertTrue(screen.findViewById(R.id.sreach_edit).isShown());
        assertFalse(screen.findViewById(R.id.data_layout).isShown());
    }

    @Test
    public void oneCategoryPagesItsArticles() throws Exception {
        // Two rows per page: the word's three articles then fill a first page of two, and the pull
        // below adds one, giving firstPage + 1 = 3.
        SettingManager.rowCount = 2;
        Upgrader.init(RuntimeEnvironment.getApplication());
        IndexSearchActivity screen = AppRun.launch(IndexSearchActivity.class, new Intent());
        assertTrue(AppRun.tap(screen.getWindow().getDecorView(), "文章"));
        Activity single = AppRun.next();
        View window = single.getWindow().getDecorView();
        // Opening the category alone starts no search, so the loading picture is hidden until a
        // word is searched.
        assertFalse("nothing loads yet", single.findViewById(R.id.empty_gif_view).isShown());
        // A word that finds nothing says so; a word that finds articles shows them instead.
        search(single, "量子计算");
        assertTrue(AppRun.texts(window).toString(), AppRun.texts(window).contains("暂无搜索结果"));
        search(single, "开");
        RecyclerView list = (RecyclerView) single.findViewById(R.id.single_cotegory_recy);
        int firstPage = list.getAdapter().getItemCount();
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("运动会报名开始"));
        assertFalse(AppRun.texts(window).contains("暂无搜索结果"));

        // Pulling up at the end of the list brings the next page: three of the articles hold the word.
        list.scrollBy(0, 100000);
        View refresh = single.findViewById(R.id.refresh_layout);
        // A synthetic upward drag from y 500 to y 100 over 30 ms: a down, a small move, a long
        // move of 350 pixels, then the release.
        long t = SystemClock.uptimeMillis();
        refresh.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 450, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 100, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 100, 0));
        AppRun.loop(1000);
        assertEquals(firstPage + 1, list.getAdapter().getItemCount());
        // RecyclerView binds only rows in view, so the first new row is scrolled to before its
        // text is read.
        list.scrollToPosition(firstPage);
        AppRun.loop(100);
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("新学期开学典礼举行"));

        // A new word starts again at its first page.
        search(single, "讲座");
        // The list can still show the previous word's rows for a moment, so the test polls up to
        // 50 times 50 ms for the new title.
        for (int i = 0; i < 50 && !AppRun.texts(list).contains("人工智能前沿讲座"); i++) {
            AppRun.loop(50);
        }
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("人工智能前沿讲座"));
    }

    @Test
    public void voiceSearchAnswersSilenceAndNothingFoundThenShowsWhatTheWordsFound() throws Exception {
        // The device plays the app's sounds (start and found).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Upgrader.init(RuntimeEnvironment.getApplication());
        LoginJobTest.signIn("zhangsan", "Zs#2026");
        IndexSearchActivity screen = AppRun.launch(IndexSearchActivity.class, new Intent());
        screen.findViewById(R.id.voice_iv).performClick();
        BaiduVoiceCustomActivity voice = (BaiduVoiceCustomActivity) AppRun.next();
        // The user allows the microphone and the rest it asks for.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Grants exactly the permission names the activity asked for, read from the permission
        // request intent that Robolectric recorded as started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        AppRun.loop(100);
        RecyclerView dialog = (RecyclerView) voice.findViewById(R.id.dialog_list);
        View button = voice.findViewById(R.id.start_voice);

        // It listens at once; stopped with nothing said, it answers that (the greeting and that answer).
        button.performClick();
        AppRun.loop(100);
        // Two items: the greeting, and the answer for silence.
        assertEquals(2, dialog.getAdapter().getItemCount());
        // Listening again, words that find nothing: they are shown with the not-found answer, and nothing opens.
        button.performClick();
        AppRun.loop(100);
        // Feeds the words to the voice screen as heard speech.
        EventManager.hear("量子计算");
        AppRun.loop(1500);
        // Null means no screen was started for words that found nothing.
        assertNull(AppRun.next());
        // Four items: the two from before, then the spoken words and the not-found answer.
        assertEquals(4, dialog.getAdapter().getItemCount());
        assertTrue(AppRun.texts(dialog).contains("量子计算"));

        button.performClick();
        AppRun.loop(100);
        EventManager.hear("图书馆");
        Activity results = AppRun.waitForNext(3000);
        RecyclerView list = (RecyclerView) results.findViewById(R.id.result_recyclerview);
        // Polls until at least four texts are bound; the results screen fills its list after the
        // search returns.
        for (int i = 0; i < 100 && AppRun.texts(list).size() < 4; i++) {
            AppRun.loop(30);
        }
        // One list: the contact (name, department), then the app, then the article.
        assertEquals(Arrays.asList("李四", "图书馆", "图书馆", "图书馆延长开放时间"), AppRun.texts(list).subList(0, 4));
        // The last adapter position holds the article, and clicking it starts the detail screen
        // with the article's id.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.performClick();
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticleDetailNoExtraActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1002, article.getLongExtra("articleId", 0));
    }
}
