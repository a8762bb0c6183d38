/*
 * Covers two ways of picking pictures. The feedback screen goes through the chooser to the app's
 * own gallery picker, and the test hands the results back by hand, from picker to chooser to
 * feedback. A web page asks through the JS bridge; the chooser sends a gallery intent, and the
 * picture returns to the page as a base64 data URL inside a javascript: callback. picture() fills
 * the media store the way the pickers read it: a row first, then the file at the path that row
 * gives.
 */
package com.minonix.iportal.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.HomeAppsChoiceTest;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.mobile.init.upgrader.Upgrader;

import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Picking pictures for a screen or a page (the photo-source chooser, the gallery's folders, the caller's limit). */
@RunWith(RobolectricTestRunner.class)
public class PickPicturesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer();
    }

    /** A picture saved on the device as a camera saves one: its row in the media store, then its file where the row says. */
    static File picture(String folder, String name, long date) throws Exception {
        // The extension alone decides both the MIME type and the encoder: .png gives PNG, anything
        // else JPEG.
        boolean png = name.endsWith(".png");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // RELATIVE_PATH is the folder the picker groups the picture under, and it shapes the file
        // path the store assigns.
        row.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        row.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
        row.put(MediaStore.Images.Media.DATE_MODIFIED, date);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File file;
        // insert returns the new row's URI, and querying it for DATA gives the file path the store
        // chose; the bytes are written there.
        try (Cursor saved = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row),
                new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            saved.moveToFirst();
            file = new File(saved.getString(0));
        }
        // The store only records the path, so the folders are created before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40×30 bitmap at quality 90 gives each file real image bytes to decode and
            // thumbnail.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void feedbackPicksPicturesFromAFolderUpToItsLimit() throws Exception {
        // Eight camera pictures plus one screenshot make nine pictures in two folders.
        for (int i = 1; i <= 8; i++) {
            picture("DCIM/Camera", "IMG_" + i + ".jpg", i);
        }
        picture("Pictures/Screenshots", "shot.png", 9);

        UserFeedBackActivity feedback = AppRun.launch(UserFeedBackActivity.class, new Intent());
        GridView photos = (GridView) feedback.findViewById(R.id.feedback_add_photo);
        // In the still empty photo grid, position 0 is the add tile, which starts the photo-source
        // chooser for a result.
        photos.performItemClick(null, 0, 0);
        // The started intents are only peeked, so AppRun.next can still open them. They are kept
        // so the results can be routed back later.
        Intent toChooser = shadowOf(feedback).peekNextStartedActivityForResult().intent;
        Activity chooser = AppRun.next();
        chooser.findViewById(R.id.btn_pick_photo_my).performClick();
        Intent toPicker = shadowOf(chooser).peekNextStartedActivityForResult().intent;
        Activity picker = AppRun.next();
        // 9 items shows that the picker found every seeded picture.
        AppRun.loop(500);
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        TextView folder = (TextView) picker.findViewById(R.id.choose_image_folder_bt);
        TextView send = (TextView) picker.findViewById(R.id.choose_image_send_bt);
        assertEquals(9, grid.getAdapter().getCount());

        // The folders: all pictures, then each folder the pictures are in; the user opens the camera's.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == null; i++) {
            folder.performClick();
            AppRun.loop(50);
        }
        ListView folders = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.choose_image_floder_listview);
        // 3 entries: all pictures, then one per folder; position 1 is the camera folder.
        assertEquals(3, folders.getAdapter().getCount());
        folders.performItemClick(null, 1, 1);
        // The folder button shows the chosen folder's last name with a leading slash.
        assertEquals("/Camera", folder.getText().toString());
        assertEquals(8, grid.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            grid.performItemClick(null, i, i);
        }
        // The counter reads chosen over limit: 8 of 8.
        assertEquals("发送(8/8)", send.getText().toString());

        // Back in all pictures, a ninth is refused: the feedback screen allows 8.
        folder.performClick();
        folders.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        assertEquals("最多只能选择8张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("发送(8/8)", send.getText().toString());

        send.performClick();
        // The picker finishes after sending; this waits up to 100 rounds.
        for (int i = 0; i < 100 && !picker.isFinishing(); i++) {
            AppRun.loop(50);
        }
        // Results go back in the reverse order of the launches, each with the intent that started
        // it, so each screen's result handler sees its own request.
        shadowOf(chooser).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(feedback).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Eight pictures fill the grid (no add tile left), each sent as its smaller copy.
        assertEquals(8, photos.getAdapter().getCount());
        // Checks one entry, the third, of the list the chooser returned: its thumbnail lies under
        // DIALOG_IMAGE_PATH and is not empty.
        ImageFile sent = (ImageFile) ((List<?>) shadowOf(chooser).getResultIntent().getSerializableExtra("selectImages")).get(2);
        assertTrue(sent.getThumbPath().startsWith(SettingManager.DIALOG_IMAGE_PATH) && new File(sent.getThumbPath()).length() > 0);
    }

    @Test
    public void pageTakesOnePictureFromTheGalleryThroughTheBridge() throws Exception {
        // The web app 报修 (allowed to take photos), opened from the app centre tab.
        Upgrader.init(RuntimeEnvironment.getApplication());
        AppRun.onWifi();
        // The bottom bar is given a single 应用 tab of type app, which provides the app list
        // suda_app_rv used below.
        new InitUtil(Robolectric.buildActivity(SudyActivity.class).get()).analyzeBottomBar(RuntimeEnvironment.getApplication(),
                new JSONObject("{bottomMenu:{config:[{name:'应用',icon:'/i/2.png',type:'app',sort:'1',link:''}]}}"));
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        View apps = main.findViewById(R.id.suda_app_rv);
        for (int i = 0; i < 100 && !AppRun.texts(apps).contains("报修"); i++) {
            AppRun.loop(50);
        }
        assertTrue(HomeAppsChoiceTest.clickItem(apps, "报修"));
        Activity web = AppRun.next();
        AppRun.loop(300);
        WebView page = (WebView) web.findViewById(R.id.app_html_webview);
        // The bridge object registered under _suAndroidCall; calling exec on it does what the
        // page's script would do.
        JsInterface bridge = (JsInterface) shadowOf(page).getJavascriptInterface("_suAndroidCall");

        // The page asks for a picture: the photo-source chooser; from the gallery, one picture.
        bridge.exec("{\"service\":\"PhotoService\",\"action\":\"takePicture\",\"params\":{},\"callback\":\"onPicture\"}");
        Activity chooser = AppRun.waitForNext(2000);
        chooser.findViewById(R.id.btn_pick_photo_my).performClick();
        // get, not peek, removes the gallery intent from the queue, because no activity opens for
        // it; its result is fed back directly below.
        Intent gallery = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The picture file is created only here and returned as a file URI, as a gallery would
        // return it.
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("DCIM/Camera", "IMG_1.jpg", 1))));
        // Polls for the confirmation dialog, which appears after the picture comes back.
        for (int i = 0; i < 100 && AppRun.shownDialog() == null; i++) {
            AppRun.loop(50);
        }
        assertTrue(AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("确认发送图片"));
        assertTrue(AppRun.tap(AppRun.shownDialog().getWindow().getDecorView(), "确定"));
        AppRun.loop(100);
        String answer = shadowOf(page).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:onPicture("));
        // Cutting the prefix and the last two characters of the URL leaves the callback's JSON
        // argument.
        JSONObject result = new JSONObject(answer.substring("javascript:onPicture(".length(), answer.length() - 2));
        assertEquals(1, result.getInt("code"));
        // /9j/ is how base64 JPEG data begins, so the JPEG saved above is what reached the page.
        assertTrue(result.getJSONObject("data").getString("pic").startsWith("data:image/gif;base64,/9j/"));
        assertTrue(chooser.isFinishing());
    }
}
