/*
 * Launch screen that holds back startup until the user consents to the privacy terms and runtime
 * permissions are granted. Consent is asked only while the persisted NEED_PRIVACY_TAG flag is
 * false; declining finishes the activity, and agreeing or an earlier agreement leads to the
 * permission check. Denied permissions loop through a settings alert and a recheck in onResume
 * until all are granted, and only then does doNext run. doNext stores a WebView-based user agent
 * and runs InitUtil. It also uploads crash logs and, for a logged-in user, checks auth, registers
 * push and sends a usage statistic. While resumed, the activity listens on the Otto bus for the
 * client config event to decide whether to refresh the advert.
 */
package com.minonix.iportal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.WebView;

import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.InitClientConfigEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.HMSNotificationReceiver;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.skin.StatusBarUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PermissionsUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends SudyActivity {

    /**
     * Set when the user is sent to the settings screen, so the next onResume rechecks permissions
     * once and clears it.
     */
    private boolean isManualSetPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the flag is already false while the inherited creation
        // steps run.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucent(this);
        // 创建通知分类
        MNotification.getInstance().createNotificationCategory(WelcomeActivity.this);
        // 点击华为/OPPO推送通知打开应用时记下要显示的页面
        HMSNotificationReceiver.processMessage(this, getIntent());

        if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.NEED_PRIVACY_TAG)) {
            AlertDialogUtil.agreeDialog(activity, new AlertDialogConfirmListener() {
                @Override
                public void onConfirm() {
                    //最新的申请方式
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 permissions are checked at runtime; doNext runs here only
                        // when nothing is left to request, otherwise the answer arrives in
                        // onRequestPermissionsResult.
                        PermissionsUtil.checkXPermissions(activity, new PermissionsUtil.NonePermissions2Apply() {
                            @Override
                            public void onNonePermissions2Apply() {
                                doNext();
                            }
                        });
                    } else {
                        doNext();
                    }
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    WelcomeActivity.this.finish();
                }
            });
        } else {
            //最新的申请方式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionsUtil.checkXPermissions(activity, new PermissionsUtil.NonePermissions2Apply() {
                    @Override
                    public void onNonePermissions2Apply() {
                        doNext();
                    }
                });
            } else {
                doNext();
            }
        }

    }

    //运行权限申请结果回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored; the grant state is read again rather than taken from
        // grantResults, and any permission still missing leads to the manual alert.
        if (PermissionsUtil.REQUEST_DANGROUS_PERMISSIONS == requestCode) {
            PermissionsUtil.checkPermissionsIsAllGranted(WelcomeActivity.this, new PermissionsUtil.PermissionIsAllGranted() {
                @Override
                public void onPermissionIsAllGranted(List<String> permission2ApplyList) {
                    if (permission2ApplyList.size() > 0) {
                        showManualSetAlert();
                    } else {
                        doNext();
                    }
                }
            });
        }
    }

    /**
     * Not cancelable, so the only way out is the settings button; the recheck in onResume can show
     * this alert again while any permission is still missing.
     */
    private void showManualSetAlert() {
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(getString(R.string.app_name) + "需要请求读取手机状态、内存读写权限,请允许。")
                .setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent localIntent = new Intent();
                        // API 9 and above open the app details page for this package; the older
                        // branch targets the settings app's installed-app screen by class name.
                        if (Build.VERSION.SDK_INT >= 9) {
                            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        } else if (Build.VERSION.SDK_INT <= 8) {
                            localIntent.setAction(Intent.ACTION_VIEW);
                            localIntent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                        }
                        // Set before startActivity so the flag is already in place when this
                        // activity resumes from settings.
                        isManualSetPermission = true;
                        startActivity(localIntent);
                    }
                }).create();
        dialog.show();
    }


    private void doNext() {
        // Posted to the main thread because a WebView must be created there; it only serves to
        // read the system default user agent, which is saved with the suffix appended under the
        // persisted key user-agent.
        AsyncUtil.runOnMainThread(new Runnable() {
            public void run() {
                WebView wv = new WebView(SeuMobileUtil.getContext());
                wv.removeJavascriptInterface("searchBoxJavaBridge_");
                wv.removeJavascriptInterface("accessibility");
                wv.removeJavascriptInterface("accessibilityTraversal");
                final String defaultAgent = wv.getSettings().getUserAgentString() + " iPortal/28";
                PreferenceUtil.getInstance(SeuMobileUtil.getContext()).savePersistSys("user-agent", defaultAgent);
            }
        });

        new InitUtil(WelcomeActivity.this).init();
        // The task does no background work; its onPostExecute sends the usage statistic on the
        // main thread.
        MyInitTask myInitTask = new MyInitTask();
        myInitTask.execute();
        // Crash logs are uploaded whether or not a user is logged in; the auth check and push
        // registration below need a current user.
        saveErrorLogs();
        if (SeuMobileUtil.getCurrentUser() != null) {
            // 检查是否有重复登录
            LoginService.getInstance().checkAuth(null);
            // 注册apns
            SeuMobileUtil.regApns();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so onReciveChat only receives events
        // while this screen is in front.
        BusProvider.getInstance().register(this);


        // Runs only after returning from the settings screen opened by showManualSetAlert; the
        // flag is cleared first so the check runs once per return.
        if (isManualSetPermission) {
            isManualSetPermission = false;
            PermissionsUtil.checkPermissionsIsAllGranted(WelcomeActivity.this, new PermissionsUtil.PermissionIsAllGranted() {
                @Override
                public void onPermissionIsAllGranted(List<String> permission2ApplyList) {
                    if (permission2ApplyList.size() > 0) {
                        showManualSetAlert();
                    } else {
                        doNext();
                    }
                }
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Posts device and user details to the visit statistic URL; the response body is not used, and
     * only failures are logged, with the recorded start time.
     */
    private void saveUserMobileStatistic() {

        RequestParams rp = new RequestParams();
        String url = Urls.Save_Vistit_Statistic_URL;
        long userId = SeuMobileUtil.getCurrentUserId();
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());
        String netType = null;
        String screenSize = SeuMobileUtil.getScreenSize(getApplicationContext());

        // netType becomes the active network's type name, or empty when there is no active
        // network.
        ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        // 判断是否可以上网
        if (networkInfo != null) {
            netType = networkInfo.getTypeName();
        } else {
            netType = "";
        }
        rp.put("userId", userId);
        rp.put("mobileId", mobileId);
        rp.put("netType", netType);
        rp.put("appId", 0);
        rp.put("mobileType", "android");
        rp.put("screenSize", screenSize);
        rp.put("clientVersion", "1.3.1");
        // ** 以下给接口传输数据
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        // Formatted with the default locale and kept in a field so the failure callback can put it
        // in the log.
        satrtTime3 = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        SeuHttpClient.getClient().post(url, rp, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SeuLogUtil.error(SeuUtil.SUDY_TAG, "开始时间：" + satrtTime3, errorResponse, throwable, headers, statusCode);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // ** 不需要拿数据
                super.onSuccess(statusCode, headers, response);

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    // 发送错误日志
    private void saveErrorLogs() {

        // Joins the contents of every crash file, in listing order, into one remark string that is
        // posted once.
        String totalString = "";

        File[] files = new File(FileUtil.PERSONAL_PATH + "/crash/").listFiles();
        // listFiles gives null when the crash directory does not exist; that case and an empty
        // directory both skip the upload.
        if (files == null || files.length == 0)
            return;
        for (File file : files) {
            String eachString = FileUtil.read(file);
            totalString = totalString + eachString;
        }
        Log.e("zjj", "saveErrorLogs: totalString-->" + totalString);

        RequestParams rp = new RequestParams();
        String url = Urls.SaveErrorLog_URL;
        rp.put("remark", totalString);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        satrtTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        SeuHttpClient.getClient().post(url, rp, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response != null) {
                        String result = response.getString("result");
                        // Result "1" means the logs were accepted; the directory is listed again
                        // here, so every file present when the response arrives is deleted. Any
                        // other result logs the server's reason.
                        if (result.equals("1")) {
                            File[] files = new File(FileUtil.PERSONAL_PATH + "/crash/").listFiles();

                            for (File file : files) {
                                if (file.exists()) {
                                    file.delete();
                                }

                            }
                        } else {
                            SeuLogUtil.error("TAG", "开始时间：" + satrtTime + "接口地址：" + Urls.SaveErrorLog_URL + response.getString("reason"));
                        }
                    }
                } catch (JSONException e) {
                    // A response without result or reason ends here, and the crash files are kept.
                    SeuLogUtil.error(e, "接口地址：" + Urls.SaveErrorLog_URL + satrtTime);
                }

                super.onSuccess(statusCode, headers, response);

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    @Subscribe
    public void onReciveChat(InitClientConfigEvent event) {
        // runOnUiThread makes the advert check run on the main thread, whichever thread posted the
        // event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                boolean isFirstInApp = PreferenceUtil.getInstance(activity).queryPersistSysBoolean("Enter_App_Tag");
                boolean isFirstBottom = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(InitUtil.enter_bottom_tag);


                // With HasInitBar 1 the advert refreshes unless both flags are true, so
                // Enter_App_Tag true with the bottom tag false still refreshes; otherwise it
                // refreshes only while Enter_App_Tag is false.
                if (Urls.HasInitBar == 1) {
                    if (isFirstBottom && isFirstInApp) {

                    } else {
                        new InitUtil(activity).upgradeAdvert();
                    }
                } else {
                    if (!isFirstInApp) {
                        new InitUtil(activity).upgradeAdvert();
                    }
                }
            }
        });

    }

    /**
     * Start time of the statistic request, used only in its failure log.
     */
    String satrtTime3 ="";


    /**
     * Start time of the crash log upload, used in its error logs.
     */
    String satrtTime = "";



    /**
     * Puts off the statistic upload until onPostExecute, which runs on the main thread after an
     * empty background step; the upload happens only when a user is logged in at that point.
     */
    private class MyInitTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected String doInBackground(Object... params) {
            return "";
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            if (SeuMobileUtil.getCurrentUser() != null) {
                saveUserMobileStatistic();
            }

            super.onPostExecute(result);
        }
    }


}
