/*
 * Starts camera capture as soon as it is first created, through an ImageChooserManager with
 * request code 294, and returns the photo to a JsCall.Callback taken from ParameterPipe under the
 * "jsKey" extra. When onImageChosen fires, the small thumbnail is compressed, base64-encoded into
 * a JSON object with "pic" and "fileName", sent via sendResult, and the activity finishes.
 * chooserType and filePath are saved in the instance state so that, if the activity is recreated,
 * a rebuilt manager can still process the pending result. Any touch closes the screen without
 * sending anything.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONObject;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.minonix.iportal.R;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;

/**
 * The activity is its own listener, so both the first manager and a rebuilt one report to the same
 * onImageChosen.
 */
public class TakePhotoEmptyActivity extends Activity implements ImageChooserListener {
    private ImageChooserManager imageChooserManager;
    private int chooserType;
    private String filePath;
    /**
     * Stays null when the "jsKey" extra is missing; a chosen image then only closes the activity.
     */
    private JsCall.Callback callback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().getExtras() != null) {
            String key = (String) getIntent().getExtras().get("jsKey");
            if (key != null) {
                callback = (JsCall.Callback) ParameterPipe
                        .takeParam(key);
            }
        }
        setContentView(R.layout.activity_empty);
        SeuUtil.hideActionBar(this);
        // Capture starts only on first creation; after recreation the activity waits for the
        // pending result instead of opening the camera again.
        if (savedInstanceState == null) {
            takePicture();
        }
    }

    private void takePicture() {
        // 294: 拍照请求码
        chooserType = 294;
        imageChooserManager = new ImageChooserManager(this, 294, "/com.minonix.iportal/temp", true);
        imageChooserManager.setImageChooserListener(this);
        try {
            // The returned path is kept so reinitializeImageChooser can point a new manager at the
            // same output file.
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch finishes the screen without calling the callback.
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 291: 选图, 294: 拍照
        if (resultCode == RESULT_OK && (requestCode == 291 || requestCode == 294)) {
            // The manager is null after recreation, so it is rebuilt from the restored chooserType
            // and filePath before submitting.
            if (imageChooserManager == null) {
                reinitializeImageChooser();
            }
            imageChooserManager.submit(requestCode, intent);
        }
    }

    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, "/com.minonix.iportal/temp", true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match those read in onRestoreInstanceState.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                filePath = savedInstanceState.getString("media_path");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        // Posted with runOnUiThread so the callback and finish run on the main thread whichever
        // thread the chooser reports from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    if (callback != null) {
                        Bitmap thumbImageBitmap = null;
                        try {
                            JSONObject json = new JSONObject();
                            // The compressed bitmap is recycled in finally, whether or not
                            // encoding or sending throws.
                            thumbImageBitmap = ImageUtil.compress(image.getFileThumbnailSmall());

                            json.put("pic", "data:image/gif;base64," + ImageUtil.imgToBase64(thumbImageBitmap));
                            // The name is the current milliseconds plus ".jpg", e.g. <millis>.jpg.
                            json.put("fileName", System.currentTimeMillis() + ".jpg");

                            JsCall.Result result = new JsCall.Result(1,
                                    null, json);
                            callback.sendResult(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        } finally {
                            if (thumbImageBitmap != null) {
                                thumbImageBitmap.recycle();
                            }
                        }
                    }
                    // Finishes even if the callback is null or sending failed; a null image leaves
                    // the activity open.
                    TakePhotoEmptyActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void onError(String reason) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
