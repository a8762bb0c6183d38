/*
 * Exercises the app's file previews with a portal server started once for the class. It opens the
 * download centre from search, follows an article whose link is a PDF, and opens a photo link from
 * a local HTML page. browse copies what a WebView does for a file link: it fetches the URL, passes
 * the response's headers to the page's DownloadListener, presses 浏览 in the dialog that appears,
 * and returns the activity this starts. The tests then poll the preview until its content arrives:
 * for the PDF a ViewPager as the root's last child, for the photo a drawable.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.minonix.iportal.app.HomeAppsChoiceTest;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.search.IndexSearchActivity;
import com.minonix.iportal.search.IndexSearchTest;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The download centre, a native app the store lists by its screen's class, and the previews a page
 * offers for a file it links: a PDF page by page, a photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobTest {

    private static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Test
    public void downloadCentreArticleIsPreviewedAsPdf() throws Exception {
        Upgrader.init(RuntimeEnvironment.getApplication());
        AppRun.onWifi();
        IndexSearchActivity search = AppRun.launch(IndexSearchActivity.class, new Intent());
        // The query goes through the search screen, and the matching result is clicked in its app
        // list; the centre opens as the next started activity within five seconds.
        IndexSearchTest.search(search, "下载中心");
        assertTrue(HomeAppsChoiceTest.clickItem(search.findViewById(R.id.search_app_recy), "下载中心"));
        Activity centre = AppRun.waitForNext(5000);
        assertEquals(LuasDownloadCenterActivity.class, centre.getClass());
        View list = centre.findViewById(R.id.download_center_rv);
        // Up to 100 rounds of 50 ms, about five seconds, for the list to arrive from the server.
        for (int i = 0; i < 100 && !AppRun.texts(list).contains("差旅报销单"); i++) {
            AppRun.loop(50);
        }
        assertTrue(AppRun.texts(list).containsAll(java.util.Arrays.asList("差旅报销单", "校园地图")));
        assertTrue(HomeAppsChoiceTest.clickItem(list, "差旅报销单"));
        Activity article = AppRun.next();
        assertEquals(ArticleDetailNoExtraActivity.class, article.getClass());

        // The article is the file itself: the page offers to browse it; the PDF is fetched and handed to the pager.
        Activity preview = browse((WebView) article.findViewById(R.id.detail_webview_article), server.address() + "/files/travel-expense.pdf");
        // browse returns whatever the neutral button started, so the class check here shows the
        // PDF was routed to the PDF preview.
        assertEquals(PreViewPdfActivity.class, preview.getClass());
        ViewGroup root = (ViewGroup) preview.findViewById(R.id.root);
        // Polls until the root's last child is a ViewPager, which is where the pages appear once
        // the file has been read.
        for (int i = 0; i < 100 && !(root.getChildAt(root.getChildCount() - 1) instanceof ViewPager); i++) {
            AppRun.loop(50);
        }
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ViewPager);
        // empty_layout must stay GONE, so the preview did not fall back to its empty state.
        assertEquals(View.GONE, preview.findViewById(R.id.empty_layout).getVisibility());
        // The download is saved in the cache dir under the file's name. Decoding as ASCII is
        // enough to check the %PDF header and the two-page "/Count 2" entry.
        String pdf = new String(Files.readAllBytes(new File(preview.getCacheDir(), "travel-expense.pdf").toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 2"));

        // The store's other native app, the reimbursement info: each title with its value.
        IndexSearchTest.search(search, "报销信息");
        // The same search screen is reused. The info screen's titles and values are read in layout
        // order from the grandparent of R.id.bank, so each title must come right before its value.
        assertTrue(HomeAppsChoiceTest.clickItem(search.findViewById(R.id.search_app_recy), "报销信息"));
        Activity info = AppRun.waitForNext(5000);
        assertEquals(java.util.Arrays.asList("开户银行", "中国银行校园支行", "税号", "12100000400012345X", "地址", "学院路1号行政楼", "账号", "4567 0123 8899 0001"),
                AppRun.texts((View) info.findViewById(R.id.bank).getParent().getParent()));
    }

    @Test
    public void pageOffersAPhotoToBrowse() throws Exception {
        // A local page gives HtmlAppActivity something to load; only its download listener is used
        // afterwards.
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "files.html");
        Files.write(page.toPath(), "<html><body>附件</body></html>".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlAppActivity.class);
        intent.putExtra(HtmlAppActivity.AppUrl, Uri.fromFile(page).toString());
        WebView web = (WebView) AppRun.launch(HtmlAppActivity.class, intent).findViewById(R.id.app_html_webview);
        Activity preview = browse(web, server.address() + "/files/campus-map.png");
        assertEquals(PreViewPhotoActivity.class, preview.getClass());
        ImageView photo = (ImageView) preview.findViewById(R.id.pre_imgview);
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            AppRun.loop(50);
        }
        // Checks the drawable's intrinsic width, so a placeholder of another size would fail.
        assertEquals(120, photo.getDrawable().getIntrinsicWidth());
    }

    /**
     * As the web view does for a link to a file: asks the server, hands the answer's headers to the
     * page's download listener; then taps 浏览 in the dialog that asks, and launches what it starts.
     */
    private static Activity browse(WebView web, String url) throws Exception {
        // The whole body is read so that its size can be passed as the content length.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        // "iPortal" goes in as the user agent; the Content-Disposition and content type come from
        // the real response, so the app sees the same name and type the server sends.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "iPortal", connection.getHeaderField("Content-Disposition"),
                connection.getContentType(), body.size());
        // If the listener showed no dialog, this is null and the next line throws.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("浏览", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Waits up to a second for the activity that the neutral button starts.
        return AppRun.waitForNext(1000);
    }
}
