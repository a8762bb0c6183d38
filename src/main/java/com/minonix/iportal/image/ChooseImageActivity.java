/*
 * Multi-picture picker. A background MediaStore query fills the grid with existing JPEG and PNG
 * images, newest first, and a second scan groups images by parent directory for a folder popup.
 * Taps toggle membership in the static selectImages list, capped at limitCount. The send button
 * runs a worker thread that compresses each selected image not yet processed into a JPEG under
 * SettingManager.DIALOG_IMAGE_PATH. It then stores that path on the ImageFile and returns the
 * whole list as the activity result. The grid's backing list is changed only on the UI thread and
 * refreshed through the handler or notifyDataSetChanged.
 */
package com.minonix.iportal.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * 图片选择页面 支持多选 选中的图片压缩后存入设置目录 返回的时候将处理好的照片直接返回
 */
public class ChooseImageActivity extends SudyActivity {


    /**
     * Opens the folder popup; its text shows the folder currently displayed.
     */
    private TextView selectFloder;

    /**
     * Shows "selected/limit" and starts processing and returning the selection.
     */
    private TextView sendImage;

    /**
     * Static and shared by every instance; onCreate replaces it with the list passed in, and the
     * same list object is sent back as the result.
     */
    public static ArrayList<ImageFile> selectImages = new ArrayList<ImageFile>();

    private GridView gridview;

    /**
     * Created on the main thread, so message 1 from the loader thread refreshes the grid there.
     */
    private Handler handler;

    private ChooseImageAdapter adapter;

    /**
     * Stays null until the folder scan finishes; the folder button does nothing before then.
     */
    private PopupWindow showPopwindow;

    private FloderAdapter floderAdapter;

    /**
     * Every existing image from the initial query, kept so that choosing the all-pictures entry
     * can restore the grid.
     */
    private List<ImageFile> totalImages = new ArrayList<ImageFile>();

    /**
     * The adapter's backing list; folder changes clear and refill it in place so the adapter keeps
     * the same list reference.
     */
    private List<ImageFile> images = new ArrayList<ImageFile>();

    private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();

    /**
     * Directories already turned into folder entries during the scan; set to null once the scan
     * ends.
     */
    private HashSet<String> mDirPaths = new HashSet<String>();

    private int limitCount = 0;

    private ProgressDialog progressDialog;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_choose_image);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName(getResources().getString(R.string.choose_pic));
        setTitleBack(true,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 8 when the caller passes no limit.
        limitCount = getIntent().getIntExtra("limitCount", 8);
        gridview = (GridView) findViewById(R.id.gridview);
        adapter = new ChooseImageAdapter(this, images);
        gridview.setAdapter(adapter);
        // The launching Intent must carry an extras bundle; a missing "selectImages" entry falls
        // back to an empty list.
        selectImages = (ArrayList<ImageFile>) getIntent().getExtras().get("selectImages");
        if (selectImages == null) {
            selectImages = new ArrayList<>();
        }
        handler = new Handler(new Handler.Callback() {

            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        // Started before the click listeners and buttons are set up; results arrive asynchronously
        // through runOnUiThread and the handler.
        loadAllImages();
        gridview.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 图片选择
                ImageFile imageFile = images.get(position);
                // Toggling relies on ImageFile equality through contains and remove, so a
                // passed-in ImageFile for the same picture must compare equal to count as
                // selected.
                if (selectImages.contains(imageFile)) {
                    selectImages.remove(imageFile);
                } else {
                    // Deselecting is always allowed; for example, with a limit of 8 and 8
                    // selected, a ninth tap only shows the toast and leaves the selection
                    // unchanged.
                    if (selectImages.size() >= limitCount) {
                        toast("最多只能选择" + limitCount + "张图片");
                        return;
                    }
                    selectImages.add(imageFile);
                }
                adapter.notifyDataSetChanged();
                sendImage.setText("发送(" + selectImages.size() + "/" + limitCount + ")");
            }
        });
        selectFloder = (TextView) findViewById(R.id.choose_image_folder_bt);
        sendImage = (TextView) findViewById(R.id.choose_image_send_bt);
        sendImage.setText("发送(" + selectImages.size() + "/" + limitCount + ")");

        selectFloder.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (showPopwindow != null) {
                    showPopwindow.showAsDropDown(selectFloder);
                }
            }
        });
        sendImage.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                processImages();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause: ImageLoader's loading is paused while this screen is in the
        // background and resumed here.
        ImageLoader.getInstance().resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
    }

    public void loadAllImages() {
        // Without mounted external storage nothing is queried and the grid stays empty.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            toast("内存加载失败");
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                ContentResolver cr = getContentResolver();
                String[] projection = {MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATE_MODIFIED,};

                // Only JPEG and PNG MIME types are queried, newest first by modification date.
                Cursor cursor = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"},
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                final List<ImageFile> loadedImages = new ArrayList<ImageFile>();
                final List<ImageFile> loadedTotal = new ArrayList<ImageFile>();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(nameIndex);
                    // Rows whose file is no longer on disk are skipped; separate ImageFile objects
                    // are made for the grid list and for the full list.
                    if (null != path && new File(path).exists()) {
                        loadedImages.add(new ImageFile(path));
                        loadedTotal.add(new ImageFile(path));
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                // Posted before the handler message below, and both go to the main looper in
                // order, so the lists are filled before notifyDataSetChanged runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        images.addAll(loadedImages);
                        totalImages.addAll(loadedTotal);
                    }
                });
                handler.sendEmptyMessage(1);
                // The folder scan runs on yet another thread and does not wait for the grid lists
                // to be filled.
                getImages();
            }
        }).start();

    }

    @SuppressLint("InflateParams")
    private void initFloderPop() {
        // Synthetic first entry for all pictures; its count is the grid list's size at the moment
        // the scan finishes.
        ImageFloder mostImages = new ImageFloder();
        mostImages.setDir("/所有图片");
        mostImages.setCount(images.size());
        if (images.size() > 2) {
            mostImages.setFirstImagePath(images.get(1).getPath());
        }
        // Inserted at index 0 so the all-pictures entry heads the list, ahead of the folders the
        // scan added.
        mImageFloders.add(0, mostImages);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.pop_window_choose_image_floder, null, false);
        ListView floderListView = (ListView) contentView.findViewById(R.id.choose_image_floder_listview);
        floderAdapter = new FloderAdapter(this, mImageFloders);
        floderListView.setAdapter(floderAdapter);

        // The popup is full width and its height is the screen width plus 100 pixels; for example,
        // a 1080-pixel-wide screen gives a popup 1180 pixels tall.
        showPopwindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, (metrics.widthPixels + 100), true);
        showPopwindow.setOutsideTouchable(true);
        showPopwindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        showPopwindow.setFocusable(true);
        floderListView.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ImageFloder file = mImageFloders.get(position);
                floderAdapter.setCheck(position);
                // Recognises the synthetic entry by comparing getName() with the same string
                // passed to setDir for it; choosing it restores the full list from totalImages.
                if (file.getName().equals("/所有图片")) {
                    images.clear();
                    images.addAll(totalImages);
                    adapter.notifyDataSetChanged();
                    showPopwindow.dismiss();
                    selectFloder.setText("所有图片");
                } else {
                    // A real folder is listed straight from disk rather than from MediaStore,
                    // keeping names that end in .jpg, .png or .jpeg (case-sensitive); an
                    // unreadable directory yields an empty grid.
                    File floderFile = new File(file.getDir());
                    String[] listedFiles = floderFile.list(new FilenameFilter() {

                        public boolean accept(File dir, String filename) {
                            if (filename.endsWith(".jpg") || filename
                                    .endsWith(".png") || filename
                                    .endsWith(".jpeg")) {
                                return true;
                            }
                            return false;
                        }
                    });
                    List<String> tempFiles = Arrays.asList(listedFiles != null ? listedFiles : new String[0]);
                    List<ImageFile> tempImages = new ArrayList<ImageFile>();
                    for (String imagePath : tempFiles) {
                        tempImages.add(new ImageFile(floderFile + "/"
                                + imagePath));
                    }
                    images.clear();
                    images.addAll(tempImages);
                    adapter.notifyDataSetChanged();
                    selectFloder.setText(file.getName());
                    showPopwindow.dismiss();
                }
            }
        });
    }

    /**
     * Walks MediaStore images oldest first, because the sort has no DESC. Each new parent
     * directory becomes one folder entry, its cover is the first image seen in it, and its count
     * comes from listing that directory on disk.
     */
    private void getImages() {
        new Thread(new Runnable() {

            public void run() {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = ChooseImageActivity.this
                        .getContentResolver();
                Cursor cursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"},
                        MediaStore.Images.Media.DATE_MODIFIED);
                String firstImage = null;
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    if (firstImage == null) {
                        firstImage = path;
                    }
                    File floderFile = new File(path).getParentFile();
                    if (floderFile == null) {
                        continue;
                    }
                    String dirPath = floderFile.getAbsolutePath();
                    // Only the first image seen in each directory creates an entry; for example, a
                    // second photo in the same camera folder is skipped here.
                    if (mDirPaths.contains(dirPath)) {
                        continue;
                    } else {
                        mDirPaths.add(dirPath);
                    }
                    String[] picFiles = floderFile.list(
                            new FilenameFilter() {

                                public boolean accept(File dir, String filename) {
                                    if (filename.endsWith(".jpg") || filename
                                            .endsWith(".png") || filename
                                            .endsWith(".jpeg")) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                    // The count covers names ending in .jpg, .png or .jpeg in lowercase only, so
                    // it can differ from the number of MediaStore rows for that directory.
                    int picSize = picFiles != null ? picFiles.length : 0;
                    ImageFloder imageFloder = new ImageFloder();
                    imageFloder.setDir(dirPath);
                    imageFloder.setFirstImagePath(path);
                    imageFloder.setCount(picSize);
                    mImageFloders.add(imageFloder);
                }
                // The dedupe set is released after this scan, so getImages can run only once per
                // activity instance.
                cursor.close();
                // 扫描完成，辅助的HashSet也就可以释放内存了
                mDirPaths = null;
                // The popup is built on the UI thread only after every folder entry has been
                // added.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initFloderPop();
                    }
                });
            }
        }).start();

    }

    /**
     * Shows a progress dialog, processes the selection on a worker thread, then dismisses the
     * dialog and finishes with the result on the UI thread.
     */
    private void processImages() {
        progressDialog = CommonProgressDialog.createCommonProgressDialog(this, null, "正在处理中");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                for (ImageFile image : selectImages) {
                    // Images that already carry a thumb path are skipped, so passing back a
                    // previously returned selection does not compress those images again.
                    if (image.getThumbPath() != null && image.getThumbPath().length() > 0) {
                        continue;
                    }
                    //压缩
                    bitmap = ImageUtil.compress(image.getPath());
                    //生成图片
                    String fileName = new File(image.getPath()).getName();
                    String prefix = fileName;
                    // The output name drops the last extension and adds "_1.jpg"; for example,
                    // "IMG_001.png" becomes DIALOG_IMAGE_PATH/IMG_001_1.jpg, while a name without
                    // a dot is kept whole.
                    int index = fileName.lastIndexOf(".");
                    if (index != -1) {
                        prefix = fileName.substring(0, index);
                    }
                    String thumbFileStr = SettingManager.DIALOG_IMAGE_PATH + "/" + prefix + "_1.jpg";
                    File thumbFile = new File(thumbFileStr);
                    // Creates the output directory on first use so that opening the stream can
                    // succeed.
                    if (!thumbFile.getParentFile().exists()) {
                        thumbFile.getParentFile().mkdirs();
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(thumbFile);
                        // Written as JPEG at quality 50 whatever the source format was; the bitmap
                        // is recycled once the stream is closed.
                        bitmap.compress(CompressFormat.JPEG, 50, out);
                        out.flush();
                        out.close();
                        bitmap.recycle();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    } catch (IOException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                    image.setThumbPath(thumbFileStr);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Intent intent = new Intent();
                        // Returns the static selection list under the same key the caller used to
                        // pass it in.
                        intent.putExtra("selectImages", selectImages);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }).start();

    }

}
