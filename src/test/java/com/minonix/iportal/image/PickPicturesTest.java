package com.minonix.iportal.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.R;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.util.SettingManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Issue 14, job 8: picking pictures (the photo-source chooser, the gallery's folders, the caller's limit). */
@RunWith(RobolectricTestRunner.class)
public class PickPicturesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer();
    }

    /** The device's media store, as far as the picker reads it: image rows with their file, type and date. */
    public static class MediaRows extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text, mime_type text, date_modified integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A picture taken on the device: its file in a folder of the storage and its media store row. */
    static File picture(String folder, String name, long date) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        boolean png = name.endsWith(".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
        row.put(MediaStore.Images.Media.DATE_MODIFIED, date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    @Test
    public void feedbackPicksPicturesFromAFolderUpToItsLimit() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        for (int i = 1; i <= 8; i++) {
            picture("DCIM/Camera", "IMG_" + i + ".jpg", i);
        }
        picture("Pictures/Screenshots", "shot.png", 9);

        UserFeedBackActivity feedback = AppRun.launch(UserFeedBackActivity.class, new Intent());
        GridView photos = (GridView) feedback.findViewById(R.id.feedback_add_photo);
        photos.performItemClick(null, 0, 0);
        Intent toChooser = shadowOf(feedback).peekNextStartedActivityForResult().intent;
        Activity chooser = AppRun.next();
        chooser.findViewById(R.id.btn_pick_photo_my).performClick();
        Intent toPicker = shadowOf(chooser).peekNextStartedActivityForResult().intent;
        Activity picker = AppRun.next();
        AppRun.loop(500);
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        TextView folder = (TextView) picker.findViewById(R.id.choose_image_folder_bt);
        TextView send = (TextView) picker.findViewById(R.id.choose_image_send_bt);
        assertEquals(9, grid.getAdapter().getCount());

        // The folders: all pictures, then each folder the pictures are in; the user opens the camera's.
        folder.performClick();
        ListView folders = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.choose_image_floder_listview);
        assertEquals(3, folders.getAdapter().getCount());
        folders.performItemClick(null, 1, 1);
        assertEquals("/Camera", folder.getText().toString());
        assertEquals(8, grid.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            grid.performItemClick(null, i, i);
        }
        assertEquals("发送(8/8)", send.getText().toString());

        // Back in all pictures, a ninth is refused: the feedback screen allows 8.
        folder.performClick();
        folders.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        assertEquals("最多只能选择8张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("发送(8/8)", send.getText().toString());

        send.performClick();
        for (int i = 0; i < 100 && !picker.isFinishing(); i++) {
            AppRun.loop(50);
        }
        shadowOf(chooser).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(feedback).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Eight pictures fill the grid (no add tile left), each sent as its smaller copy.
        assertEquals(8, photos.getAdapter().getCount());
        assertTrue(new File(SettingManager.DIALOG_IMAGE_PATH, "IMG_3_1.jpg").length() > 0);
    }
}
