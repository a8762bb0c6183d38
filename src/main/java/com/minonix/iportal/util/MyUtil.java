/*
 * Runs three user-facing network flows on one shared instance: an update check that can download
 * and open a new APK, and error-log upload, which for users not logged in first shows a
 * picture-code dialog. Each flow starts a request through SeuHttpClient, reacts in handler
 * callbacks, reports back through MyCallback and stores flags through PreferenceUtil. Progress
 * dialogs and picture-code views live in instance fields, so the code that starts a request and
 * creates its dialog shares state with that request's callbacks. For anonymous upload the dialog
 * is built before the picture is fetched, because the picture callback writes into its views.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.js.ErrorLogCall;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUtil {


    /**
     * Shared by downloadApk and the private submitErrorLog; each replaces it right after starting
     * its request, and that request's callbacks dismiss whatever dialog the field holds when they
     * run.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Start time formatted as yyyy年MM月dd日 HH:mm:ss, written just before the upload request and
     * read only in its callbacks' log messages; a second upload started before the first answers
     * overwrites it.
     */
    String satrtTime = "";
    /**
     * Picture-code views, set by initIdentifyCodeView and read by the picture callback in
     * getIdentifyCodePic, so the dialog has to exist before the picture arrives.
     */
    private ImageView identifyCodeImageView;
    private TextView identifyCodeConfirmView;
    private TextView identifyCodeCancelView;
    /** The code picture's load, held here: Picasso holds its target only weakly. */
    private Target identifyCodeTarget;

    private MyUtil() {
    }

    public static MyUtil getInstance() {
        return sInstance;
    }

    /**
     * Created eagerly, so getInstance always returns this one object and every caller shares its
     * dialog, view and time fields.
     */
    private static MyUtil sInstance = new MyUtil();

    /**
     * 检查更新
     */
    public void checkVersionUpdate(final Activity mContext, final MyCallback callback) {
        // Posts the fixed client version; on a reply with result "1" it decides from data.version:
        // a value longer than four characters means an update is offered, anything shorter means
        // the app is current. A missing key raises JSONException and ends in callback false, and a
        // null response body calls no callback at all.
        RequestParams params = new RequestParams();
        params.put("version", "1.3.1");
        SeuHttpClient.getClient().post(Urls.CheckForUpdate_App_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network failure reports false with no message, the same as a result other than
                // "1".
                callback.callback(false, null, null);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (null != response) {
                    try {
                        if (response.getString("result").equals("1")) {
                            String version = null;
                            JSONObject data = response.getJSONObject("data");
                            version = data.getString("version");
                            // Example: "" takes the else branch, while a longer value is read
                            // again below as an object holding downloadUrl and newVersion.
                            if (version != null && version.length() > 4) {
                                // While an update is pending the stored check time is reset to 0
                                // and sudy_version becomes "1"; the up-to-date branch stores the
                                // current time and "0" instead.
                                PreferenceUtil.getInstance(
                                        mContext.getApplicationContext()).saveCacheSys("CheckForUpdateTime28", 0L);
                                JSONObject jsonObject = data.getJSONObject("version");
                                if (null != jsonObject) {
                                    final String downloadUrl = jsonObject.getString("downloadUrl");
                                    String newVersion = jsonObject.getString("newVersion");
                                    PreferenceUtil.getInstance(mContext.getApplicationContext()).savePersistSys("sudy_version", "1");
                                    // True is reported before the dialog is shown, so here it
                                    // means an update was found, not that it was installed.
                                    callback.callback(true, null, null);
                                    AlertDialogUtil.confirm(mContext, new AlertDialogConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            // The parent directory is created on demand because
                                            // the download handler writes straight into this file.
                                            String apkPath = SettingManager.DIALOG_APK_PATH + "seu_mobile.apk";
                                            File file = new File(apkPath);
                                            File parentFile = file.getParentFile();
                                            if (!parentFile.exists()) {
                                                parentFile.mkdirs();
                                            }

                                            downloadApk(mContext, downloadUrl, file);
                                        }
                                    }, new String[]{"发现新版本，版本号：" + newVersion + "，是否更新？"});

                                }
                            } else {

                                callback.callback(false, "当前已是最新版本", null);
                                PreferenceUtil.getInstance(mContext.getApplicationContext()).saveCacheSys("CheckForUpdateTime28", System.currentTimeMillis());
                                PreferenceUtil.getInstance(mContext.getApplicationContext()).savePersistSys("sudy_version", "0");
                            }
                        } else {
                            callback.callback(false, null, null);
                        }
                    } catch (JSONException e) {
                        callback.callback(false, null, null);
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Streams downloadUrl into file and only then creates the download progress dialog with the
     * request handle. Success with an existing file clears sudy_version and hands the file to
     * FileUtil.openApk; failure only dismisses the dialog.
     */
    private void downloadApk(final Context mContext, final String downloadUrl, File file) {
        RequestParams params = new RequestParams();
        RequestHandle handle = SeuHttpClient.getClient().get(downloadUrl,
                params, new SudyFileHttpResponseHandler(file) {
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        // Sizes are whole KB by integer division: 1,048,576 of 3,145,728 bytes
                        // reads 1024 kb/3072 kb, and anything under 1024 bytes shows as 0.
                        progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
                        progressDialog.setMax(totalSize / 1024);
                        progressDialog.setProgress(bytesWritten / 1024);
                        super.onProgress(bytesWritten, totalSize);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        progressDialog.dismiss();
                        if (file.exists()) {
                            PreferenceUtil.getInstance(mContext.getApplicationContext()).savePersistSys("sudy_version", "0");
                            FileUtil.openApk(mContext, file);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        progressDialog.dismiss();
                    }

                });

        progressDialog = CommonProgressDialog.createDownloadProgressDialog(mContext, progressDialog, handle);
    }

    /**
     * 提交错误日志
     */
    public void submitErrorLog(Context context, MyCallback callback) {
        // Logged-in users upload straight to the normal URL with no picture code; others go
        // through the picture-code dialog and the anonymous URL.
        if (!MainActivity.isLogin) {
            anonySubmitErrorLog(context, callback);
        } else {
            // 正常提交
            submitErrorLog(context, callback, Urls.Submit_Error_Log_Url, null,
                    null);
        }
    }

    /**
     * 未登录情况下的提交错误日志
     */
    @SuppressLint("InflateParams")
    private void anonySubmitErrorLog(Context context, MyCallback callback) {
        // The current time in milliseconds serves as key; the same string goes into the picture
        // URL and into the later submit, tying the typed answer to the picture shown.
        final String idcodeKey = System.currentTimeMillis() + "";
        // 提交验证码
        initIdentifyCodeView(context, callback, idcodeKey);

        // 获取验证码
        getIdentifyCodePic(context, callback, idcodeKey);
    }

    /**
     * 初始化验证码view
     */
    @SuppressLint("InflateParams")
    private void initIdentifyCodeView(final Context mContext,
                                      final MyCallback callback, final String idcodeKey) {
        View identifyView = LayoutInflater.from(mContext).inflate(
                R.layout.item_identify_code_dialog, null);
        final EditText identifyEditText = identifyView
                .findViewById(R.id.identify_code_edittext_edit);
        identifyEditText.setHint(mContext.getResources().getString(
                R.string.identify_code_tip_1));
        identifyCodeImageView = identifyView
                .findViewById(R.id.identify_code_imageview);
        identifyCodeConfirmView = identifyView
                .findViewById(R.id.identify_code_plsBtnConfirm);
        identifyCodeCancelView = identifyView
                .findViewById(R.id.identify_code_plsBtnCancel);
        final AlertDialog identifyDialog = new AlertDialog.Builder(mContext)
                .create();
        identifyDialog.setView(identifyView);
        identifyDialog.show();
        // Not cancelable, so the user can leave only through the Confirm or Cancel button.
        identifyDialog.setCancelable(false);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.identify_code_plsBtnConfirm) {
                    String text = identifyEditText.getText().toString().trim();
                    // An empty or all-blank entry reports false with the reminder text and leaves
                    // the dialog open for another try.
                    if (text.length() == 0) {
                        callback.callback(false, mContext.getResources()
                                .getString(R.string.identify_code_tip_2), null);
                    } else {
                        identifyDialog.cancel();
                        // 提交错误日志
                        submitErrorLog(mContext, callback,
                                Urls.Submit_Error_Log_Anony_Url, idcodeKey,
                                text);
                    }
                } else if (id == R.id.identify_code_plsBtnCancel) {
                    // Cancel closes the dialog and reports true with no message; nothing is
                    // uploaded.
                    identifyDialog.cancel();
                    // 取消
                    callback.callback(true, null, null);
                }
            }
        };
        // Confirm stays disabled until onBitmapLoaded enables it; onBitmapFailed does nothing, so
        // after a failed load only Cancel works.
        identifyCodeConfirmView.setEnabled(false);
        identifyCodeConfirmView.setOnClickListener(listener);
        identifyCodeCancelView.setOnClickListener(listener);
    }

    /**
     * 获取验证码
     */
    private void getIdentifyCodePic(Context context, final MyCallback callback, String idcodeKey) {

        // Example: key 12345 gives the code URL followed by "?key=12345".
        String fileUrl = String.format("%s?%s",
                Urls.Get_Error_Log_ValidCode_Url, "key=" + idcodeKey);
        if (fileUrl == null || fileUrl.length() == 0) {
            return;
        } else {
            identifyCodeTarget = new Target() {

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    identifyCodeImageView.setImageBitmap(bitmap);
                    identifyCodeConfirmView.setEnabled(true);

                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }
            };
            Picasso.get().load(fileUrl).into(identifyCodeTarget);
        }
    }

    /**
     * Shared upload step for both paths: idcodeKey and idcodeValue are null for logged-in users,
     * set for the anonymous path, and sent only when non-null. When ErrorLogCall.isJscommit is
     * set, no progress dialog is created or dismissed, and both callbacks reset the flag to false.
     */
    private void submitErrorLog(final Context mContext, final MyCallback callback,
                                String url, String idcodeKey, String idcodeValue) {

        RequestParams params = new RequestParams();
        String fileStr = FileUtil.EXTERNALS_STORAGE + "/errorLog/errorLog.zip";
        File file = new File(fileStr);
        // SeuLogUtil.saveErrorLog2File runs before the zip is checked; with no zip the method
        // reports true with "提交成功" and returns without any request or dialog.
        SeuLogUtil.saveErrorLog2File(mContext.getPackageName());
        if (!file.exists()) {
            callback.callback(true, "提交成功", false);
            return;
        }
        // If the zip cannot be opened the exception is logged and the request is still sent, only
        // without the file part.
        try {
            FileInputStream inputStream = new FileInputStream(file);
            params.put(file.getAbsolutePath(), inputStream, "errorLog.zip",
                    "logZip", "application/zip");
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        params.put("clientType", "android");
        params.put("iportalVersion", "28");
        // Device id defaults to the MD5 serial and is replaced by the current user's device value
        // whenever a user is present; it is sent under the key imie.
        String serialNo = SeuMobileUtil.getUserSerialNoMd5(mContext.getApplicationContext());
        if (null != SeuMobileUtil.getCurrentUser()) {
            serialNo = SeuMobileUtil.getCurrentUser().getDevice();
        }
        params.put("imie", serialNo);

        if (idcodeKey != null) {
            params.put("idcodeKey", idcodeKey);
        }

        if (idcodeValue != null) {
            params.put("idcodeValue", idcodeValue);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        satrtTime = sdf.format(new Date(System.currentTimeMillis()));

        RequestHandle handle = SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (!ErrorLogCall.isJscommit) {
                            progressDialog.dismiss();
                        }
                        ErrorLogCall.isJscommit = false;
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Failure still passes true, with a network-failure message as msg.
                        callback.callback(true, "提交错误日志失败，请检查您的网络", null);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (!ErrorLogCall.isJscommit) {
                            progressDialog.dismiss();
                        }
                        ErrorLogCall.isJscommit = false;
                        if (null != response) {
                            try {
                                // Only result "1" deletes the local error log; any other result
                                // keeps it and logs the server's reason together with satrtTime.
                                if (response.getString("result").equals("1")) {
                                    SeuLogUtil.deleteErrorLog();
                                    callback.callback(true, "提交成功", false);
                                } else {
                                    callback.callback(false, null, null);
                                    SeuLogUtil.error(mContext.getPackageName(), "开始时间：" + satrtTime + "接口地址：https://portal.example/mobile/saveMobileErrorLog.mo" + response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                callback.callback(false, null, null);
                                SeuLogUtil.error(e, "接口地址：https://portal.example/mobile/saveMobileErrorLog.mo :" + satrtTime);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }
                });

        if (!ErrorLogCall.isJscommit) {
            progressDialog = CommonProgressDialog.createCommonProgressDialog(
                    mContext, progressDialog, "正在提交...", handle);
        }

    }


    /**
     * The upload paths pass false or null as obj, and msg is either a message or null.
     */
    public interface MyCallback {
        /**
         * @param isSuccess 一般为true，出错为false
         */
        void callback(boolean isSuccess, String msg, Object obj);
    }

}
