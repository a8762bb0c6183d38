/*
 * Completes a WebView file-chooser request from a dialog-style screen: onCreate takes either a
 * single-Uri or a Uri-array callback out of ParameterPipe, using the key passed in the intent
 * extras, and wires three buttons. The file button starts camera capture, the system document
 * picker or FileUploadActivity, depending on Urls.TargetType and the SDK level; the image button
 * starts an ImageChooserManager or an image picker. Every launch is matched by a request code in
 * onActivityResult, which turns the returned data or file path into a Uri. That branch then hands
 * the Uri, or null, to whichever callback is set, clears it and finishes. The cancel button and a
 * refused camera permission in mode 901 both end through cancelUpload.
 */
package com.minonix.iportal.service.js;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.RadioButton;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.FileUtils;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 本类作用是作为WEB 的控件FileChooser 的IMPL
 */
public class FileChooseActivity extends SudyActivity {
    /**
     * Request codes 1 to 5 route results in onActivityResult; the ImageChooserManager uses 291,
     * which is handled in a branch of its own.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private static final int CAMERA_RESULTCODE = 2;
    private static final int NEWIMAGECHOOSER_RESULTCODE = 3;
    private static final int NEWFILECHOOSER_RESULTCODE = 4;
    private static final int REQUEST_CODE = 5;
    /**
     * At most one of these two callbacks is filled in onCreate; each is nulled right after it
     * receives a value, so it is delivered only once.
     */
    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private ImageChooserManager imageChooserManager;
    /**
     * Intent extra names; the extra's value is the ParameterPipe key under which the callback was
     * stored.
     */
    public static final String UploadCallbackKey = "UploadCallbackKey";
    public static final String UploadMessageAboveLKey = "UploadMessageAboveLKey";
    private String filePath;
    /**
     * 权限
     */
    private String[] DANGROUS_PERMISSIONS = {Manifest.permission.CAMERA,
    };
    private String key;
    private int chooserType;
    /**
     * Set when capture starts and read in the CAMERA_RESULTCODE branch, because the camera writes
     * to this path and often returns no data Uri.
     */
    private String cameraFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it already holds false while the base onCreate runs.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_file_dialog);
        SeuUtil.hideActionBar(this);
        setTitle("");
        // 权限
        checkPermissions();

        // The single-Uri extra is tested first, so if both extras were present only uploadCallback
        // would be filled.
        if (getIntent().getStringExtra(UploadCallbackKey) != null) {
            key = getIntent().getStringExtra(UploadCallbackKey);
            uploadCallback = (ValueCallback<Uri>) ParameterPipe
                    .takeParam(key);
        } else if (getIntent().getStringExtra(UploadMessageAboveLKey) != null) {
            key = getIntent().getStringExtra(UploadMessageAboveLKey);
            uploadMessageAboveL = (ValueCallback<Uri[]>) ParameterPipe
                    .takeParam(key);
        }

        // 选择文件

        RadioButton chooseFileButton = (RadioButton) findViewById(R.id.btn_choose_file);
        RadioButton chooseImageButton = (RadioButton) findViewById(R.id.btn_choose_image);
        RadioButton cancelButton = (RadioButton) findViewById(R.id.btn_cancel_my);

        // In target type 901 the file button is relabelled and starts camera capture instead of a
        // file picker.
        if (Urls.TargetType == 901) {
            chooseFileButton.setText("选择拍照");
        }
        chooseFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Urls.TargetType == 901) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //创建路径
                    cameraFilePath = FileUtils.getDirectory("/com.minonix.iportal/temp")
                            + File.separator + Calendar.getInstance().getTimeInMillis() + ".jpg";
                    // The file name is the current time in milliseconds, e.g. <temp
                    // dir>/<millis>.jpg, so each capture gets a new file.
                    File file = new File(cameraFilePath);
                    Uri fileUri = null;
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        fileUri = FileProvider.getUriForFile(activity, getPackageName() + ".fileprovider", file);
                    } else {
                        fileUri = Uri.fromFile(file);
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(
                            Intent.createChooser(intent, "选择拍照"),
                            CAMERA_RESULTCODE);
                } else {
                    // Below API 19 ACTION_GET_CONTENT is used; from API 30 FileUploadActivity
                    // returns a path in the "filePath" extra; API 19 to 29 use
                    // ACTION_OPEN_DOCUMENT limited to openable items.
                    if (android.os.Build.VERSION.SDK_INT < 19) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        startActivityForResult(Intent.createChooser(intent, "文件选择"),
                                FILECHOOSER_RESULTCODE);
                    } else if (Build.VERSION.SDK_INT >= 30) {
                        Intent intent = new Intent(activity, FileUploadActivity.class);
                        startActivityForResult(intent, NEWFILECHOOSER_RESULTCODE);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        startActivityForResult(
                                Intent.createChooser(intent, "文件选择"),
                                FILECHOOSER_RESULTCODE);
                    }
                }
            }
        });

        // 选择图片
        chooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 30 the image goes through ImageChooserManager with request code 291;
                // its result reaches onImageChosen via submit in onActivityResult.
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    Log.e("jdoe","sdk >30：" );
                    chooserType = 291;
                    imageChooserManager = new ImageChooserManager(activity,
                            291, "/com.minonix.iportal/temp", true);
                    imageChooserManager.setImageChooserListener(new ImageChooserListener() {
                        @Override
                        public void onImageChosen(final ChosenImage image) {

                            // The thumbnail path is sent, not the full image. Only
                            // uploadMessageAboveL is served here: if just uploadCallback is set,
                            // the method returns without delivering or finishing.
                            if (image != null) {
                                // 使用image.getFileThumbnail() 获取图片的路径
                                filePath = image.getFileThumbnail();
                                // 计算出图片的路径后作相应的处理
                                File file = new File(filePath);
                                Uri fileUri = null;
                                if (Build.VERSION.SDK_INT >= 24) {
                                    String pakge = activity.getPackageName() + ".fileprovider";
                                    Log.e("doe", "pakge select:" + pakge);
                                    fileUri = FileProvider.getUriForFile(activity, pakge, file);
                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                if (uploadMessageAboveL == null) {
                                    return;
                                }
                                Uri[] paths = {fileUri};
                                uploadMessageAboveL.onReceiveValue(paths);
                                uploadMessageAboveL = null;
                                finish();
                            }
                        }

                        @Override
                        public void onError(String reason) {
                            //没啥反应
                        }
                    });
                    try {
                        // choose returns the chooser's media path; on any exception it is only
                        // logged and the dialog stays open.
                        filePath = imageChooserManager.choose();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                } else {
                    // Below API 30 the image picker reuses FILECHOOSER_RESULTCODE, so its result
                    // goes through the same branch as plain file choosing.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "图片选择"),
                            FILECHOOSER_RESULTCODE);
                }
            }
        });

        // 取消
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUpload();
            }
        });
    }

    /**
     * Sends null to whichever callback is set and clears it, so the page gets an answer before the
     * activity closes; with no callback it just finishes.
     */
    private void cancelUpload() {
        if (uploadCallback == null && uploadMessageAboveL == null) {
            finish();
            return;
        }
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        } else if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With no callback the branch returns without finishing. fileUri is used only by the
        // single-Uri callback; the array callback goes through onActivityResultAboveL, which reads
        // the intent itself.
        if (requestCode == FILECHOOSER_RESULTCODE) {

            if (uploadCallback == null && uploadMessageAboveL == null)
                return;
            Uri fileUri = null;
            if (intent != null
                    && resultCode == RESULT_OK) {
                fileUri = intent.getData();
            }

            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadCallback != null) {
                uploadCallback.onReceiveValue(fileUri);
                uploadCallback = null;
            }
            finish();
        } else if (requestCode == CAMERA_RESULTCODE) {
            Uri uri = null;
            // If the camera returned no data, the Uri is built from cameraFilePath, but only when
            // that file exists. A cancelled capture leaves no file, so uri stays null.
            if (intent == null || intent.getData() == null) {
                //若为空，则设置为拍照状态,返回的data数据为空,直接获取Uri
                if (hasFile(cameraFilePath)){
                    if (android.os.Build.VERSION.SDK_INT >= 24){
                        uri = FileProvider.getUriForFile(activity, getPackageName() + ".fileprovider", new File(cameraFilePath));
                    }else {
                        uri = Uri.fromFile(new File(cameraFilePath));
                    }
                }
            }else {
                uri = intent.getData();
            }

            // Whichever callback is set gets the Uri; if uri is null the block below sends null
            // instead, so the request is answered in either case.
            if(uploadMessageAboveL != null && uri !=null){
                uploadMessageAboveL.onReceiveValue(new Uri[]{uri});
                uploadMessageAboveL = null;
            }else if(uploadCallback != null && uri != null){
                uploadCallback.onReceiveValue(uri);
                uploadCallback = null;
            }
            if (uri == null) {
                if (uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                } else if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(null);
                    uploadCallback = null;
                }
            }
            finish();
        } else if (requestCode == 291) {
            // 291 是图片选择器选图的请求码
            if (imageChooserManager == null)
                return;
            // submit hands the result to the chooser, which reports through the listener installed
            // in the image button handler, and that listener finishes the activity.
            imageChooserManager.submit(requestCode, intent);
        } else if (requestCode == NEWFILECHOOSER_RESULTCODE) {
            // Only the array callback is served; a single-Uri callback returns here without
            // delivery or finish.
            if (uploadMessageAboveL == null)
                return;
            // FileUploadActivity returns an absolute path in the "filePath" extra, which is turned
            // into a Uri in the same way as a camera file.
            String flag = "filePath";
            if (intent != null && intent.getStringExtra(flag) != null) {
                Uri fileUri = null;
                if (Build.VERSION.SDK_INT >= 24) {
                    fileUri = FileProvider.getUriForFile(activity, getPackageName() + ".fileprovider", new File(intent.getStringExtra(flag)));
                } else {
                    fileUri = Uri.fromFile(new File(intent.getStringExtra(flag)));
                }
                Uri[] paths = {fileUri};
                uploadMessageAboveL.onReceiveValue(paths);
                uploadMessageAboveL = null;
            } else {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
            finish();
        }
    }

    /**
     * Returns true only when the file exists; any exception, such as the NullPointerException that
     * new File(null) throws, yields false.
     */
    public static boolean hasFile(String filePath){
        boolean flag = true;
        try{
            File file = new File(filePath);
            if(!file.exists()){
                flag = false;
            }
        }catch (Exception e){
            flag = false;
        }
        return flag;
    }

    /**
     * 设置返回值
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    private void onActivityResultAboveL(int requestCode, int resultCode,
                                        Intent intent) {
        // Serves only FILECHOOSER_RESULTCODE; results stays null for a cancelled pick or a missing
        // intent, and that null is still delivered.
        if (requestCode != FILECHOOSER_RESULTCODE
                || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Collects only the permissions not yet granted and requests them with code 1000; nothing is
     * requested when all are granted.
     */
    private void checkPermissions() {
        List<String> mPermissionList = new ArrayList<>();
        for (int i = 0; i < DANGROUS_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, DANGROUS_PERMISSIONS[i])
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(DANGROUS_PERMISSIONS[i]);
            }
        }

        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // requestCode is not checked; a denial of the first requested permission shows a toast.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {//如果有没有被允许的权限
            ToastUtil.show("请求权限失败，请手动允许后重试。");
            // Without the camera grant only the camera mode is unusable; file choosing stays open.
            if (Urls.TargetType == 901) {
                cancelUpload();
            }
        }
    }
}
