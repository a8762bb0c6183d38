/*
 * Lets the user take a new picture or pick one from the gallery, and returns its path to the
 * calling activity as the result. Both buttons go through choose, which builds an
 * ImageChooserManager with this activity as its listener and records the chooser type and the path
 * that choose returns. The picture comes back in onActivityResult, where submit passes it to the
 * manager, which reports through onImageChosen or onError. The camera button first asks for the
 * camera permission and continues from onRequestPermissionsResult. chooserType and filePath are
 * saved with instance state, so a recreated activity can rebuild the manager when the camera
 * returns.
 */
package com.minonix.iportal.my;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;

/**
 * 头像：拍照 / 从相册选择 / 取消。
 * Returns the chosen picture's local path as extra "photoPath".
 */
public class SelectPicPopupWindow extends SudyActivity implements ImageChooserListener {

    /**
     * Request code of the camera permission prompt; onRequestPermissionsResult ignores results
     * with any other code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1001;

    /**
     * Starts as null in a recreated activity; onActivityResult then rebuilds it from the restored
     * chooserType and filePath.
     */
    private ImageChooserManager imageChooserManager;
    private int chooserType;
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place while the base class's
        // onCreate runs.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_photo_dialog);
        SeuUtil.hideActionBar(this);
        setTitle("");

        findViewById(R.id.btn_take_photo_my).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capturing needs the CAMERA permission; when it is not yet granted, capture
                // starts only from onRequestPermissionsResult once the user allows it.
                if (ContextCompat.checkSelfPermission(SelectPicPopupWindow.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SelectPicPopupWindow.this,
                            new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                } else {
                    choose(ImageChooserManager.REQUEST_CAPTURE_PICTURE);
                }
            }
        });
        findViewById(R.id.btn_pick_photo_my).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(ImageChooserManager.REQUEST_PICK_PICTURE);
            }
        });
        findViewById(R.id.btn_cancel_my).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Keeps the type and the String that choose() returns, so onActivityResult can pass them on if
     * the manager has to be rebuilt. A failure in choose() is only logged; the window stays open
     * and filePath keeps its previous value.
     */
    private void choose(int type) {
        chooserType = type;
        imageChooserManager = new ImageChooserManager(this, type, "/com.minonix.iportal/temp", true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty grantResults array, as when the prompt is interrupted, counts as a refusal and
        // shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            choose(ImageChooserManager.REQUEST_CAPTURE_PICTURE);
        } else {
            ToastUtil.show("请求权限失败，请手动允许后重试。");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the buttons closes the window.
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored, so backing out of the camera or
        // gallery leaves this window open.
        if (resultCode == RESULT_OK && (requestCode == ImageChooserManager.REQUEST_PICK_PICTURE
                || requestCode == ImageChooserManager.REQUEST_CAPTURE_PICTURE)) {
            // The manager is null only when the activity was recreated while the camera or gallery
            // was in front; it is rebuilt and reinitialised with the restored path before submit.
            if (imageChooserManager == null) {
                imageChooserManager = new ImageChooserManager(this, chooserType, "/com.minonix.iportal/temp", true);
                imageChooserManager.setImageChooserListener(this);
                imageChooserManager.reinitialize(filePath);
            }
            imageChooserManager.submit(requestCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        chooserType = savedInstanceState.getInt("chooser_type");
        filePath = savedInstanceState.getString("media_path");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        // runOnUiThread makes setResult and finish run on the main thread, whichever thread
        // delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When image is null the window still finishes, but setResult is never called, so
                // the caller does not get RESULT_OK.
                if (image != null) {
                    Intent intent = new Intent();
                    intent.putExtra("photoPath", image.getFileThumbnail() != null
                            ? image.getFileThumbnail() : image.getFilePathOriginal());
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }

    @Override
    public void onError(final String reason) {
        // On an error the window stays open, so the user can try again or cancel.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SeuLogUtil.error(TAG, "choose head picture: " + reason);
                ToastUtil.show("图片获取失败");
            }
        });
    }
}
