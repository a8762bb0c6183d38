/*
 * Runs a voice-search screen. A speech recognizer posts its status and text through a Handler into
 * handleMsg. handleMsg grows a chat-style list of DialogBean entries, which a RecyclerView shows.
 * When final recognized text arrives, it becomes the keyword for up to three HTTP searches:
 * contacts, articles and apps. Each search writes into its own list and sets a loaded flag in
 * onFinish. isAllloaded waits until every expected flag is set, then either shows and speaks a
 * no-result message or starts BaiduVoiceSearchResultActivity with the lists as extras. The status
 * field is shared between the click handler and incoming recognizer messages.
 */
package com.minonix.iportal.bdvoice;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.search.SearchSimpleUser;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduVoiceCustomActivity extends SudyActivity implements IStatus {

    /**
     * Recognizer state. initRecog sets it to 2, startVoice advances it on each click, and
     * handleMsg overwrites it with msg.what values 2 to 6.
     */
    protected int status;

    /**
     * Created in onCreate before initRecog, because the listener built in initRecog posts its
     * messages to this handler.
     */
    protected Handler handler;
    protected MyRecognizer myRecognizer;
    private static final String TAG = "ActivityRecog";
    private GifMovieView startVoiceIv;
    protected CommonRecogParams apiParams;
    private MediaPlayer startPlayer;
    /**
     * Stays false in the shown code, so initRecog skips loading the offline engine and AutoCheck
     * is given false.
     */
    protected boolean enableOffline = false;

    private RecyclerView dialogRecyclerview;
    private DialogAdapter adapter;
    /**
     * Backing list of the adapter; after each change the adapter is notified so the RecyclerView
     * redraws.
     */
    private List<DialogBean> dialogBeans;
    /**
     * The entry for the utterance in progress. It is added when the recognizer reports readied and
     * is later filled in by handleMsg as text arrives.
     */
    private DialogBean dialogUserBean;

    private RequestHandle searchConHandler;
    private List<SearchSimpleUser> searchUsers = new ArrayList<>();
    private String myId;
    private RequestHandle searchArtHandler;
    private List<Article> dataList = new ArrayList<>();
    private RequestHandle searchAppHandler;
    private List<CacheApp> appRecyData = new ArrayList<>();
    /**
     * Each flag turns true in the matching request's onFinish, which runs after success or
     * failure. isAllloaded resets the flags once it has acted.
     */
    private boolean loaded_con = false;
    private boolean loaded_art = false;
    private boolean loaded_app = false;
    /**
     * Stays 1 here; it is sent as the article page to request.
     */
    private long pageIndex = 1;
    /**
     * The searching placeholder entry, which isAllloaded removes once the results are in.
     */
    private DialogBean dialoSearchinggBean;
    private MediaPlayer searchOkPlayer;
    /**
     * Keyword of the latest search, forwarded to the result screen as the key extra.
     */
    private String nextActivityKey;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so its value is already in place when the base class's
        // onCreate runs.
        isNeedToolbar =false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_voice_custom);
        initPermission();
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleMsg(msg);
            }

        };
        // initRecog sets status to 2, so the startVoice call at the end of onCreate begins
        // listening right away.
        initRecog();
        startPlayer=MediaPlayer.create(this, R.raw.voice_start);
        searchOkPlayer= MediaPlayer.create(this, R.raw.search_ok);
        dialogBeans=new ArrayList<>();
        startVoiceIv=(GifMovieView) findViewById(R.id.start_voice);
        findViewById(R.id.close_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialogRecyclerview=(RecyclerView) findViewById(R.id.dialog_list);
        dialogRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        adapter=new DialogAdapter(this,dialogBeans);
        dialogRecyclerview.setAdapter(adapter);

        startVoiceIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoice();
            }
        });
        // The tips entry becomes the first item of the conversation, ahead of any user entry.
        DialogBean dialogBean = new DialogBean("admin_tips", "");
        dialogBeans.add(dialogBean);
        startVoice();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 处理点击开始
     */
    private void startVoice() {
        // Click-driven cycle. From 2 it starts recording and moves to 8001; from 8001 or 3 to 6 it
        // stops and moves to 10; from 10 it cancels and returns to 2; any other value is ignored.
        // Example: 2, tap, start and 8001; tap, stop and 10; tap, cancel and 2.
        switch (status) {
            case 2:
                start();
                status = 8001;
                break;
            case 8001:
            case 3:
            case 4:
            case 5:
            case 6:
                stop();
                status = 10;
                break;
            case 10:
                cancel();
                status = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Interprets each recognizer message. A msg.what from 2 to 6 updates status, while msg.obj is
     * a string that either names an event (readied, error, stoped, speaking, free, current_over)
     * or carries recognized text.
     */
    protected void handleMsg(Message msg) {
        // The string comparisons below need msg.obj to be a non-null String for every message that
        // reaches here.
        String rs = (String) msg.obj;
        switch (msg.what) {
            case 2:
            case 3:
            case 4:
            case 5:
                status = msg.what;
                updateBtnTextByStatus();
                break;
            case 6:
                status = msg.what;
                updateBtnTextByStatus();
                break;
            default:
                break;
        }
        // A new user entry is created on each readied event, so each utterance gets its own bubble
        // for later text to update.
        if(rs.equals("readied")){
            //语音调用结束  开始监听回调
            dialogUserBean = new DialogBean("user", "");
            dialogBeans.add(dialogUserBean);
            startVoiceIv.setMovieResource(R.drawable.bd_voice);//更改为语音图标
            startPlayer.start();//播放开始语音
        }else if(rs.equals("error")){
            //监听没说话或者 语音播放报错的情况
            DialogBean dialogBean=new DialogBean("admin_no_voice","");
            dialogBeans.add(dialogBean);
            dialogBeans.remove(dialogUserBean);
            SeuMobileApplication.mSpeechSynthesizer.speak("你好像没有说话");
        } else if(rs.equals("stoped")||rs.equals("speaking")){
        }else if(rs.equals("free")){
            startVoiceIv.setMovieResource(R.drawable.voice);//更改为指引图标
        }else if(rs.equals("current_over")){

        }else{

            // Text prefixed with message is an interim result. The 7-character prefix is cut off,
            // so "message打开" becomes "打开", and only the current bubble's text changes; no search
            // starts.
            if(rs.startsWith("message")){
                String substring = rs.substring(7);
                Log.e("zjj", "handleMsg: substring-->"+substring);
                dialogUserBean.setDialoginfo(substring);
            }else{
                Log.e("zjj", "handleMsg: mesge-->" + rs);

                dialogUserBean.setDialoginfo(rs);
                dialoSearchinggBean = new DialogBean("admin_voice_searching", "");
                dialogBeans.add(dialoSearchinggBean);
                nextActivityKey = rs;
                searchAllData(rs);
            }

        }

        // Scrolls toward the newest entry after each message; the size check avoids scrolling an
        // empty list.
        if (dialogBeans.size() != 0) {
            dialogRecyclerview.smoothScrollToPosition(dialogBeans.size());
        }
        adapter.notifyDataSetChanged();
    }

    //搜索联系人、文章和应用
    private void searchAllData(String key) {
        // Contacts are searched only for a logged-in user and only when Urls.TargetType is not
        // 901. isAllloaded tests the same condition to decide whether to wait for loaded_con.
        if (SeuMobileUtil.getCurrentUser() != null) {
            User user = SeuMobileUtil.getCurrentUser();
            if (user == null) {
                finish();
                return;
            }
            // Stored as text so searchContact can drop the user's own record from the results.
            myId = user.getId() + "";
            if (Urls.TargetType != 901) {
                searchContact(key);
            }
        }
        searchArticle(key);
        searchApp(key);
    }

    /**
     * Queries apps by name, using the anonymous URL unless a user is logged in. On result 1,
     * appRecyData is replaced by the parsed list; on other results or parse errors, it keeps its
     * previous contents.
     */
    private void searchApp(String key) {
        String url = Urls.Query_Apps_Like_Anony_URL;
        RequestParams params = new RequestParams();
        boolean isLog = SeuMobileUtil.getCurrentUser() != null ? true : false;
        if (isLog) {
            url = Urls.Query_Apps_Like_URL;
        }
        params.put("name", key);
        params.setNeedLogin(MainActivity.isLogin);
        searchAppHandler = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (response != null) {
                    try {
                        String resultStr = response.getString("result");
                        if (resultStr.equals("1")) {
                            JSONArray dataArray = response.getJSONArray("data");
                            List<CacheApp> data = new ArrayList<>();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject jsonObject = dataArray.getJSONObject(i);
                                CacheApp item = JSONObjectUtil.analysisCacheApp(jsonObject);
                                data.add(item);
                            }
                            // Cleared before filling so that results from an earlier search do not
                            // mix in.
                            appRecyData.clear();
                            if (data.size() > 0) {
                                appRecyData.addAll(data);
                            }
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }

                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                // onFinish runs whether the request succeeded or failed, so the flag is set either
                // way and isAllloaded is not left waiting on this search.
                loaded_app=true;
                isAllloaded();
                super.onFinish();
            }
        });
    }

    /**
     * Posts the keyword, page and row count to the article search. On result 1, it rebuilds
     * dataList from data.articles, copying each field into an Article.
     */
    private void searchArticle(String key) {
        String url = Urls.SEARCH_ARTICLE_URL;
        RequestParams params = new RequestParams();
        params.put("pageIndex", pageIndex);
        params.put("rowCount", SettingManager.rowCount);
        params.put("keyword", key);
        searchArtHandler = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String resultStr = response.getString("result");
                        if (resultStr.equals("1")) {
                            JSONObject dataObject = response.getJSONObject("data");
                            JSONArray artArray = dataObject.getJSONArray("articles");
                            List<Article> articles = new ArrayList<>();
                            for (int i = 0; i < artArray.length(); i++) {
                                Article article = new Article();
                                JSONObject jsonObject = artArray.getJSONObject(i);
                                long id = Long.parseLong(jsonObject.getString("id"));
                                String articleUrl = jsonObject.getString("articleUrl");
                                String from = jsonObject.getString("from");
                                String iconUrls = jsonObject.getString("iconUrls");
                                String keyWord = jsonObject.getString("keyword");
                                String srcTitle = jsonObject.getString("title");
                                SeuMobileUtil util = new SeuMobileUtil();
                                // The title is passed through escapeCharacter before it is stored.
                                String title = util.escapeCharacter(srcTitle);
                                long time = Long.parseLong(jsonObject.getString("publishTimestamp"));
                                // commentState and isNeedConfirm are optional and default to 0
                                // when absent.
                                int state = jsonObject.has("commentState") ? jsonObject.getInt("commentState") : 0;
                                int commentNeedConfirm = jsonObject.has("isNeedConfirm") ? jsonObject.getInt("isNeedConfirm") : 0;
                                long rowId = Long.parseLong(jsonObject.getString("rowId"));

                                article.setId(id);
                                article.setArticleUrl(articleUrl);
                                article.setFrom(from);
                                article.setIconUrls(iconUrls);
                                article.setKeyword(keyWord);
                                article.setTitle(title);
                                article.setPublishTimestamp(time);
                                article.setRowId(rowId);
                                article.setCommentState(state);
                                article.setCommentNeedConfirm(commentNeedConfirm);
                                // Without a dateFormat field, the pattern yyyy-MM-dd HH:mm is
                                // used.
                                if (jsonObject.has("dateFormat")) {
                                    String dateFormat = jsonObject.getString("dateFormat");
                                    article.setDateFormat(dateFormat);
                                } else {
                                    article.setDateFormat("yyyy-MM-dd HH:mm");
                                }
                                String iconStr = article.getIconUrls();

                                // iconUrls holds a JSON array as text, and each element goes into
                                // the icon list. If parsing fails, the error is logged and the
                                // article is still kept with whatever icons were added.
                                try {
                                    JSONArray jsonICO = new JSONArray(iconStr);
                                    for (int j = 0; j < jsonICO.length(); j++) {
                                        Object o = jsonICO.get(j);
                                        article.getIconUrlList().add(o.toString());
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                                articles.add(article);
                            }


                            // Reached only when every article parsed; a JSONException from any
                            // article field skips this step and leaves the old list in place.
                            dataList.clear();

                            dataList.addAll(articles);


                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                loaded_art=true;
                isAllloaded();
                super.onFinish();
            }
        });

    }

    /**
     * Requires login. On result 1, it replaces searchUsers with every returned user whose uid
     * differs from myId.
     */
    private void searchContact(String key) {
        RequestParams params = new RequestParams();
        params.put("keyword", key);
        params.setNeedLogin(true);
        searchConHandler = SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (response != null) {
                    try {
                        String resultStr = response.getString("result");
                        if (resultStr.equals("1")) {
                            searchUsers.clear();
                            JSONArray resultOBJ = response.getJSONArray("data");
                            if (resultOBJ != null) {
                                List<SearchSimpleUser> users = new ArrayList<>();
                                for (int i = 0; i < resultOBJ.length(); i++) {
                                    SearchSimpleUser user;
                                    JSONObject jsonObject = resultOBJ.getJSONObject(i);
                                    String uid = jsonObject.getString("uid");
                                    String uname = jsonObject.getString("uname");
                                    String oname = jsonObject.getString("oname");
                                    user = new SearchSimpleUser();
                                    user.userId = uid;
                                    // Skips the current user: with myId "42", a row with uid "42"
                                    // is left out.
                                    if (!myId.equals(user.userId)) {
                                        user.userName = uname;
                                        user.deptName = oname;
                                        users.add(user);
                                    }
                                }
                                searchUsers.addAll(users);
                            }
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                loaded_con = true;
                isAllloaded();
                super.onFinish();
            }
        });
    }

    /**
     * Called from each search's onFinish, because the requests may finish in any order. It acts
     * only after the last expected search is done. Contacts count only under the same login and
     * TargetType condition that searchAllData uses.
     */
    private void isAllloaded() {
        if (SeuMobileUtil.getCurrentUser() != null && Urls.TargetType != 901) {
            if (loaded_app && loaded_art && loaded_con) {
                //如果所有数据都加载完毕
                if (dialoSearchinggBean!=null){
                    dialogBeans.remove(dialoSearchinggBean);//....获取信息   移除掉
                    adapter.notifyDataSetChanged();
                }

                // With no results, it shows and speaks a failure message. Otherwise it plays the
                // success sound and opens the result screen, passing the lists as Serializable
                // extras.
                if (searchUsers.size() == 0 && dataList.size() == 0 && appRecyData.size() == 0) {
                    //搜索不到结果
                    DialogBean dialogBean=new DialogBean("admin_faile","");
                    dialogBeans.add(dialogBean);
                    adapter.notifyDataSetChanged();
                    SeuMobileApplication.mSpeechSynthesizer.speak("抱歉，搜不到结果");

                } else {
                    //有数据跳转到结果界面
                    searchOkPlayer.start();
                    Intent intent = new Intent(this, BaiduVoiceSearchResultActivity.class);
                    intent.putExtra("contact_data", (Serializable) searchUsers);
                    intent.putExtra("article_data", (Serializable) dataList);
                    intent.putExtra("app_data", (Serializable) appRecyData);
                    intent.putExtra("key", nextActivityKey);  //将关键字传输过去
                    startActivity(intent);
                }
                // Resetting the flags makes the next search wait for all of its own requests
                // again.
                loaded_con = false;
                loaded_art = false;
                loaded_app = false;

            }
        } else {
            //不搜索联系人
            if (loaded_app && loaded_art) {
                //如果所有数据都加载完毕  拿过来跳转结果界面
                if (dialoSearchinggBean!=null){
                    dialogBeans.remove(dialoSearchinggBean);//....获取信息   移除掉
                    adapter.notifyDataSetChanged();
                }
                // Same outcome as above, with contacts left out of both the empty check and the
                // extras.
                if (dataList.size() == 0 && appRecyData.size() == 0) {
                    //搜索不到结果
                    DialogBean dialogBean=new DialogBean("admin_faile","");
                    dialogBeans.add(dialogBean);
                    adapter.notifyDataSetChanged();
                    SeuMobileApplication.mSpeechSynthesizer.speak("抱歉，搜不到结果");

                } else {
                    //有数据跳转到结果界面
                    searchOkPlayer.start();
                    Intent intent = new Intent(this, BaiduVoiceSearchResultActivity.class);

                    intent.putExtra("article_data", (Serializable) dataList);
                    intent.putExtra("app_data", (Serializable) appRecyData);
                    intent.putExtra("key", nextActivityKey);  //将关键字传输过去
                    startActivity(intent);
                }
                loaded_art = false;
                loaded_app = false;

            }
        }
    }

    /**
     * Re-enables the start view for the listed statuses; for 6 and any other value, the view's
     * enabled state is left as it is.
     */
    private void updateBtnTextByStatus() {
        switch (status) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 8001:
                startVoiceIv.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * 开始录音，点击“开始”按钮后调用。
     */
    protected void start() {
        // Parameters come from the default SharedPreferences, read through the key lists held by
        // apiParams.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, Object> params = apiParams.fetch(sp);
        // 自动检测常规错误
        (new AutoCheck(getApplicationContext(), new Handler() {
            // AutoCheck reports through this handler. Only a message with what 100 is read, and
            // its error text is only logged, so recognition below starts regardless.
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    synchronized (autoCheck) {
                        String message = autoCheck.obtainErrorMessage();
                        Log.e("zjj", "start-->handleMessage: "+message+"\n");
                    }
                }
            }
        }, enableOffline)).checkAsr(params);
        myRecognizer.start(params);
    }

    /**
     * Releases the current recognizer first. Then it builds a new one whose listener gets a null
     * handler, so nothing reaches handleMsg, and starts it with volume callbacks off.
     */
    protected void startRough() {
        myRecognizer.release();
        myRecognizer = null;
        // Uses a fresh map rather than apiParams, so stored preferences are not applied here.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
// 关闭音量回调
        params.put("accept-audio-volume", false);

        CustomeMessageStatusRecogListener partListener =
                new CustomeMessageStatusRecogListener(null);

        myRecognizer = new MyRecognizer(this, partListener);

        myRecognizer.start(params);
    }

    @Override
    protected void onDestroy() {

        // Frees the recognizer together with the activity.
        myRecognizer.release();
        super.onDestroy();
    }

    private void stop() {
        myRecognizer.stop();
    }

    private void cancel() {
        myRecognizer.cancel();
    }

    /**
     * Builds the recognizer around a listener that posts to handler, picks the parameter set, and
     * sets status to 2, which startVoice treats as ready to start. It must run after handler is
     * assigned.
     */
    protected void initRecog() {
        CustomeMessageStatusRecogListener recogListener = new CustomeMessageStatusRecogListener(handler);
        myRecognizer = new MyRecognizer(this, recogListener);
        apiParams = getApiParams();
        status = 2;
        if (enableOffline) {
            myRecognizer.loadOfflineEngine(OfflineRecogParams.fetchOfflineParams());
        }
    }

    /**
     * Overridable factory; this activity uses AllRecogParams, which adds extra keys to the common
     * set.
     */
    protected CommonRecogParams getApiParams() {
        return new AllRecogParams(this);

    }

    /**
     * android 6.0 以上需要动态申请权限
     */
    private void initPermission() {
        // Collects every listed permission not yet granted and requests them together with request
        // code 123. Nothing is requested when all are granted, and onCreate continues without
        // waiting for the user's answer.
        String permissions[] = {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE
        };

        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                // 进入到这里代表没有权限.

            }
        }
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }

    }

    // 处理权限申请的回调。
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
