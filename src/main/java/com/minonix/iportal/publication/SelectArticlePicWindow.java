/*
 * Runs a small window with three buttons, take photo, pick photo and cancel, that returns pictures
 * either as an activity result or through a JavaScript callback. Intent extras supply an optional
 * jsKey, used to take the callback from ParameterPipe, a limitCount and a list of already selected
 * images. With a limit of 1, camera and gallery go through ImageChooserManager, and a confirmed
 * image is handled by handleImg. Otherwise ChooseImageActivity is started and its selection is
 * passed back unchanged. chooserType and filePath are kept in the saved instance state, so the
 * chooser can be rebuilt when a result arrives after the activity was recreated.
 */
package com.minonix.iportal.publication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.image.ChooseImageActivity;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

/**
 * 文章添加图片 三个选项的窗口的界面
 */
public class SelectArticlePicWindow extends SudyActivity implements ImageChooserListener{

    /**
     * Permissions checked in checkPermissions; only the camera is listed.
     */
    private String[] DANGROUS_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    private RadioButton takePic,pickPic,cancel;
    /**
     * Non-null only when a jsKey extra was given. It decides how handleImg delivers the picture.
     */
    private JsCall.Callback callback;
    /**
     * A limit of 1 selects the single-image chooser; any other value opens the multi-image picker.
     */
    private int limitCount = 1;
    /**
     * Passed through to ChooseImageActivity so earlier choices are shown there.
     */
    private ArrayList<ImageFile> selectImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already false while the base class's onCreate
        // runs.
        isNeedToolbar = false ;
        super.onCreate(savedInstanceState);

        if (getIntent()!= null && getIntent().getExtras()!=null){
            String key = (String) getIntent().getExtras().get("jsKey");
            if (key != null){
                callback = (JsCall.Callback) ParameterPipe.takeParam(key);
            }
            // Defaults to 1 when the extra is absent.
            limitCount = getIntent().getIntExtra("limitCount",1);
            selectImages = (ArrayList<ImageFile>) getIntent().getExtras().get("selectImages");
        }

        setContentView(R.layout.select_photo_dialog);
        SeuUtil.hideActionBar(this);
        setTitle("");
        // The camera permission is requested as soon as the window opens. If it is refused, the
        // window stays open so a picture can still be picked.
        checkPermissions();
        takePic = (RadioButton) findViewById(R.id.btn_take_photo_my);
        pickPic = (RadioButton) findViewById(R.id.btn_pick_photo_my);
        cancel = (RadioButton) findViewById(R.id.btn_cancel_my);


        takePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtn(1);
            }
        });
        pickPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtn(2);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtn(3);
            }
        });

    }

    /**
     * Ids 1, 2 and 3 come from the three button listeners; any other id is ignored.
     */
    private void clickBtn(int btnId) {
        switch (btnId) {
            case 1:
                this.takePicture();
                break;
            case 2:
                this.chooseImage();
                break;
            case 3:
                this.finish();
                break;
            default:
                break;
        }
    }

    private void chooseImage() {
        // The same number is used as chooser type and as request code, and onActivityResult routes
        // on it. The path returned by choose is kept for reinitializeImageChooser.
        if (limitCount ==1 ){
            chooserType = 291;
            imageChooserManager = new ImageChooserManager(this, 291, "/com.minonix.iportal/temp", true);
            imageChooserManager.setImageChooserListener(this);
            try {
                filePath = imageChooserManager.choose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        } else {
            // The multi-image picker is started with request code 5021 and answered in
            // onActivityResult.
            Intent i = new Intent(this,ChooseImageActivity.class);
            i.putExtra("limitCount",limitCount);
            i.putExtra("selectImages",selectImages);
            startActivityForResult(i, 5021);
        }
    }

    private void takePicture() {
        // The chooser type is recorded so a rebuilt manager is of the same kind.
        chooserType = 294;
        imageChooserManager = new ImageChooserManager(this, 294, "/com.minonix.iportal/temp", true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    private void checkPermissions() {
        List<String> mPermissionList = new ArrayList<>();
        for (int i = 0; i < DANGROUS_PERMISSIONS.length; i++) {
            // Collects only permissions not yet granted and requests them under code 1000 only if
            // any remain.
            if (ContextCompat.checkSelfPermission(this, DANGROUS_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(DANGROUS_PERMISSIONS[i]);
            }
        }
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any refusal, or an empty result, shows a toast. The request code is not checked and
        // nothing is requested again.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show("请求权限失败，请手动允许后重试。");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity, that is one not consumed by a button, closes the
        // window.
        finish();
        return true;
    }

    /**
     * Manager, type and path of the pending camera or gallery request, saved and restored across
     * recreation.
     */
    private ImageChooserManager imageChooserManager;
    private int chooserType;
    private String filePath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results go to the manager, which is rebuilt from the restored type
        // and path if it was lost. It then reports through onImageChosen or onError.
        if (resultCode == RESULT_OK
                && (requestCode == 291 || requestCode == 294)) {
            if (imageChooserManager == null) {
                reinitializeImageChooser();
            }
            imageChooserManager.submit(requestCode, data);

        } else if (resultCode == RESULT_OK && requestCode == 5021 ){
            // The multi-picker's selection is forwarded as this window's result. Canceled or
            // unmatched results leave the window open.
            ArrayList<ImageFile> selectImages = (ArrayList<ImageFile>) data.getExtras().get("selectImages");
            Intent intent = new Intent();
            intent.putExtra("selectImages",selectImages);
            setResult(RESULT_OK,intent);
            finish();

        }
    }

    private void reinitializeImageChooser() {
        // reinitialize is given the saved path so the new manager continues the earlier request.
        imageChooserManager = new ImageChooserManager(this, chooserType,
                "/com.minonix.iportal/temp", true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Keys read back in onRestoreInstanceState.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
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

    @Override public void onImageChosen(final ChosenImage image) {
        // runOnUiThread makes sure the confirm dialog is built on the UI thread, whatever thread
        // the chooser calls back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // handleImg runs only on confirm. Declining leaves the window open.
                AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        handleImg(image);
                    }
                }, new String[]{"确认发送图片"});


            }
        });
    }

    private void handleImg(ChosenImage image){
        if (image != null) {
            // Without a JavaScript callback, three file paths are returned as the activity result.
            if (callback == null){
                Intent intent = new Intent();
                intent.putExtra("thumbUrl",image.getFileThumbnailSmall());
                intent.putExtra("realUrl",image.getFileThumbnail());
                intent.putExtra("oriUrl",image.getFilePathOriginal());
                setResult(RESULT_OK,intent);
            } else {
                Bitmap orc = null;
                try{
                    JSONObject object = new JSONObject();
                    // Which file is compressed depends on Urls.TargetType. The bitmap is
                    // Base64-encoded behind a data-URI prefix and sent with a millisecond-based
                    // file name and result code 1.
                    if (Urls.TargetType == 401){
                        orc = ImageUtil.compress(image.getFilePathOriginal());
                    } else {
                        orc = ImageUtil.compress(image.getFileThumbnailSmall());
                    }
                    object.put("pic","data:image/gif;base64,"+ ImageUtil.imgToBase64(orc));
                    object.put("fileName",System.currentTimeMillis()+".jpg");
                    JsCall.Result result = new JsCall.Result(1,null,object);
                    callback.sendResult(result);
                } catch (Exception e){
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                } finally {
                    // Recycled in finally, so the bitmap is freed even when encoding or sending
                    // fails.
                    if (orc != null)
                        orc.recycle();
                }
            }
            // The window closes after either delivery; a null image leaves it open.
            finish();
        }
    }

    /**
     * Chooser errors are only logged; the window stays open.
     */
    @Override public void onError(String reason) {
        Log.e(TAG,"reason:"+reason);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
