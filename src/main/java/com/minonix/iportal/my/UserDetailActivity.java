/*
 * Shows the current user's profile screen: an avatar over a blurred header background, the name
 * and department names, a collapsible self-introduction, a dormitory address, and lists of phone,
 * email and instant-messaging entries. onCreate first wires the views and loads the configured
 * attribute rules, then ReadDataTask reads the local User row off the main thread and collects the
 * ids of its non-null fields. If a network was present at start, those ids go with a POST to the
 * user-attribute endpoint, whose reply fills the three lists, is filtered against the configured
 * attribute names and is shown by showView. Returning from the edit screen reruns this load, and a
 * returned photo path is cached and uploaded. exitActivity tells the caller whether the head image
 * changed.
 */
package com.minonix.iportal.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.app.contact.PictureActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ActivityUtil;
import com.minonix.iportal.util.BitmapUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.bulr.UtilBitmap;
import com.minonix.iportal.view.HeadZoomScrollView;
import com.minonix.iportal.xlistview.SimpleScrollListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only ReadDataTask.doInBackground runs off the main thread, and it writes userDao and user; every
 * other method and callback here touches the fields and views on the main thread.
 */
public class UserDetailActivity extends SudyActivity {
    /**
     * Receives the blurred copy of the avatar when the avatar is loaded through Picasso.
     */
    private ImageView headerBgIv;
    private String fromActivity;
    private ImageView userHeaderIv;
    private TextView modifyTv, userNameTv, userJobTv;
    private LinearLayout selfInfoLayout, dormitoryLayout;
    private TextView selfIntroText, dormitoryContentView;
    private ImageView showMoreBt, dormitoryIcon;

    private SimpleScrollListView phoneListView, emailListView, liveMsgListView;
    private UsreDetailAdapter adapterPhone, adapterEmail, adapterLiveMsg;
    /**
     * Each adapter keeps one of these list instances, so the lists are cleared and refilled in
     * place and the adapters are then notified; replacing a list object would leave its adapter
     * showing the old one.
     */
    private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<ContactSomeOneItem>();
    private TextView titleTv;
    private ImageView toolbarBack;
    private Toolbar toolbar;
    private DBHelper dbHelper;
    /**
     * for get user setting
     */
    private Dao<User, Long> userDao;
    /**
     * Sampled once in initViews; reloads from the edit screen reuse this value rather than
     * checking the network again.
     */
    private boolean hasNet = false;
    /**
     * Starts as SeuMobileUtil.getCurrentUserId and is overwritten in initUserInfo from the current
     * user's id; ReadDataTask and exitClear both use it.
     */
    private long userId;
    /**
     * Begins as an empty User so ReadDataTask can read getDormitoryAddr before the database row
     * replaces it; the network reply then updates its fields one by one.
     */
    private User user = new User();
    /**
     * Share ids parsed for the selfIntro attribute; when the reply has no usable shares it holds a
     * single item with id "p".
     */
    private ArrayList<AttributesItem> selfDesPriviList = new ArrayList<>();
    /**
     * Allowed attribute names from SystemConfigUtil; the merged set of names in getDataFromNet is
     * cut down to these with retainAll.
     */
    private Set<String> restrainSet = null;
    /**
     * Set to true once loadUserInfo has shown a name, and carried across instance-state save and
     * restore.
     */
    private boolean initDone = false;
    // head
    private DisplayImageOptions options;
    /**
     * Set after a photo result or a return from the edit screen; exitActivity passes it back to
     * the caller.
     */
    private boolean isChangeHeadImage = false;
    /**
     * for show department
     */
    private Dao<DepartmentUser, Long> deptUserDao;
    private Dao<Department, Long> deptDao;
    /**
     * for introduce
     */
    private boolean showMoreflag = false;
    /**
     * Remembers that the introduction once overflowed two lines. After setLines(2) the line count
     * no longer exceeds 2, so without this flag a later MyOpenTask run would drop the collapse
     * toggle.
     */
    private boolean moreTag = false;
    /**
     * When true, MyOpenTask hides the toggle for an introduction of two lines or fewer, whatever
     * moreTag says.
     */
    boolean selfNoteChange = false;
    /**
     * Share ids parsed for the dormitory attribute, filled the same way as selfDesPriviList.
     */
    private ArrayList<AttributesItem> dormitoryPriviList = new ArrayList<AttributesItem>();

    /**
     * Per-attribute edit rules keyed by attribute id; jSonObjectHelper skips any attribute whose
     * id is not a key here.
     */
    private Map<String, CanUpdateTool> retrainMap;

    private HeadZoomScrollView zoomScrollView;

    /**
     * Stops a second exitClear from starting while one is in progress; both exit callbacks reset
     * it.
     */
    private boolean isExiting = false;


    /**
     * Created lazily from the application context. initViews reaches this on the main thread
     * through queryDepartmentNamesForUid before ReadDataTask starts, so the worker thread finds it
     * already set.
     */
    DBHelper getDBHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(getApplicationContext());
        }
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class
        // runs its own onCreate.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdetail15);
        // initViews must run before initData: it sets userId, hasNet, restrainSet and retrainMap,
        // and ReadDataTask and the network callback read all four.
        initViews();
        initData();
    }

    private void initViews() {
        hasNet = NetWorkHelper.isNetworkAvailable(getApplicationContext());
        // Runs synchronously here, so retrainMap and restrainSet exist before any network reply
        // can arrive.
        loadRetrainSet();

        userId = SeuMobileUtil.getCurrentUserId();
        titleTv = (TextView) findViewById(R.id.title_name);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        fromActivity = getIntent().getStringExtra("fromActivity");

        headerBgIv = (ImageView) findViewById(R.id.header);
        userHeaderIv = (ImageView) findViewById(R.id.user_head);
        userNameTv = (TextView) findViewById(R.id.user_name);
        userJobTv = (TextView) findViewById(R.id.user_job);
        // Runs the department queries on the main thread during startup; the joined names fill the
        // job line.
        String names = queryDepartmentNamesForUid(userId);

        modifyTv = (TextView) findViewById(R.id.title_rightTv);
        userJobTv.setVisibility(View.VISIBLE);
        userJobTv.setText(names);

        zoomScrollView = (HeadZoomScrollView) findViewById(R.id.scrollview);
        selfInfoLayout = (LinearLayout) findViewById(R.id.selefinfo_layout);
        selfIntroText = (TextView) findViewById(R.id.userdetail_self_intro15);
        dormitoryLayout = (LinearLayout) findViewById(R.id.con_dormitory_layout);
        dormitoryContentView = (TextView) findViewById(R.id.con_dormitory_content_view);
        showMoreBt = (ImageView) findViewById(R.id.userdetail_show_more_view15);
        showMoreBt.setOnClickListener(detailmoreLisener);

        phoneListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_phone);
        emailListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_email);
        liveMsgListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_livemsg);

        adapterPhone = new UsreDetailAdapter(this, listPhone);
        adapterEmail = new UsreDetailAdapter(this, listEmail);
        adapterLiveMsg = new UsreDetailAdapter(this, listLiveMsg);
        phoneListView.setAdapter(adapterPhone);
        emailListView.setAdapter(adapterEmail);
        liveMsgListView.setAdapter(adapterLiveMsg);

        modifyTv.setOnClickListener(rightListener);
        toolbarBack = (ImageView) findViewById(R.id.title_back);
        toolbarBack.setOnClickListener(backListener);
        // When Urls.TargetType is 329 the edit link is hidden, so rightListener cannot open the
        // edit screen.
        if (Urls.TargetType == 329) {
            modifyTv.setVisibility(View.GONE);
        }
        // Opens the full picture for headUrl. That field is "" until initUserInfo assigns it, and
        // the 329 branch of initUserInfo never assigns it.
        userHeaderIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iViewImage = new Intent(activity, PictureActivity.class);
                iViewImage.putExtra("url", headUrl);
                startActivity(iViewImage);
            }
        });

        // Once the scroll offset t passes the pixel value UICommonUtil.dp2px gives for 100dp, the
        // toolbar turns white with dark controls and shows the user name. At or below that offset
        // it turns transparent again with white controls and an empty title.
        zoomScrollView.setOnScrollListener(new HeadZoomScrollView.OnScrollListener() {
            @Override
            public void onScroll(int l, int t, int oldL, int oldY) {
                if (t > UICommonUtil.dp2px(UserDetailActivity.this, 100)) {
                    titleTv.setText(SeuMobileUtil.getCurrentUser().getUserName());
                    modifyTv.setTextColor(getResources().getColor(R.color.black_light));
                    toolbar.setBackgroundColor(Color.WHITE);
                    toolbarBack.setImageResource(R.drawable.nav_back_black);
                } else {
                    titleTv.setText("");
                    toolbar.setBackgroundColor(Color.TRANSPARENT);
                    modifyTv.setTextColor(getResources().getColor(R.color.white));
                    toolbarBack.setImageResource(R.drawable.nav_back_white);
                }
            }
        });

        initUserInfo();
    }

    private String headUrl = "";

    /**
     * Shows the avatar and header background, then the name through loadUserInfo. It runs at
     * startup, after an upload finishes, and after the edit screen returns.
     */
    private void initUserInfo() {
        User user = SeuMobileUtil.getCurrentUser();

        if (Urls.TargetType == 329) {
            // In this branch the header is a flat primary colour with no blur, and headUrl keeps
            // its previous value.
            headerBgIv.setBackgroundResource(R.color.primaryColor);
            ShowHeadUtil.getInstance(getApplicationContext()).showContactHead(user, userHeaderIv);
        } else {
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user).showImageOnFail(R.drawable.user).cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
            if (user != null) {
                // Replaces the id taken from SeuMobileUtil.getCurrentUserId with the current user
                // object's own id before ReadDataTask reads it.
                userId = user.getId();
                // showContactHead both displays the avatar and returns its location. That location
                // is later the ImageLoader disk-cache key for a new photo.
                headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showContactHead(user, userHeaderIv);
                // A location starting with "drawable" is resolved through BitmapUtil rather than
                // loaded by Picasso.
                if (headUrl.startsWith("drawable")) {
                    SoftReference<Bitmap> wr = BitmapUtil.returnBitmap(activity, headUrl);
                    Bitmap photo = UtilBitmap.blurBitmap(activity, wr.get(), 1f);
                    userHeaderIv.setImageBitmap(photo);
                } else {
                    // The same URL is loaded twice: once straight into the avatar view, and once
                    // into a Target whose bitmap is blurred for the header. MemoryPolicy.NO_CACHE
                    // makes Picasso skip its memory cache, so a new photo stored at the same URL
                    // is fetched again.
                    Picasso.get().load(headUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(userHeaderIv);
                    Target target = new Target() {
                        // Blurs the loaded bitmap with UtilBitmap.blurBitmap, passing 1f, and
                        // places it behind the header; a failed load leaves the background
                        // unchanged.
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            Bitmap photo = UtilBitmap.blurBitmap(activity, bitmap, 1f);
                            headerBgIv.setImageBitmap(photo);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    };
                    Picasso.get().load(headUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
                }
            }

        }
        loadUserInfo();
    }

    /**
     * Posts the picture at picName as a multipart part named "file", with file name file.jpg and
     * type image/jpeg, to the photo-update URL as a logged-in request.
     */
    private void uploadHeadToServer(final String picName) {
        // Dismissed in both onFailure and onSuccess, so the dialog closes whichever way the
        // request ends.
        final ProgressDialog progressDialog = CommonProgressDialog.createCommonProgressDialog(this, null);
        String Url_PostAct = Urls.Update_User_Photo_URL;
        FileInputStream musicFileParticipant = null;
        try {
            musicFileParticipant = new FileInputStream(picName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        RequestParams params = new RequestParams();
        params.put("file", musicFileParticipant, "file.jpg", "image/jpeg", "file");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Url_PostAct, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // A result of "1" means the upload was accepted. deleteOnExit only
                        // schedules the local file for deletion when the VM exits; it does not
                        // delete it now. Any other result logs the server's reason.
                        if (response.getString("result").equals("1")) {
                            File file = new File(picName);
                            file.deleteOnExit();
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                progressDialog.dismiss();
                super.onSuccess(statusCode, headers, response);
            }

            // Refreshes the avatar and header after success and failure alike.
            @Override
            public void onFinish() {
                super.onFinish();
                initUserInfo();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // exitActivity sets the result and calls finish before super.onBackPressed runs, so the
        // caller still gets the head-change flag.
        exitActivity();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes ImageLoader work paused in onPause.
        ImageLoader.getInstance().resume();
    }


    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Marks the current user as having a photo, both in the local User row and in the user kept by
     * SeuMobileUtil. onActivityResult calls this before the upload starts, so both flags change
     * whatever the upload result is.
     */
    private void updateCurrentUser() {
        long uid = SeuMobileUtil.getCurrentUserId();
        DBHelper helper = DBHelper.getInstance(this);
        try {
            Dao<User, Long> dao = helper.getUserDao();
            User user = dao.queryForId(uid);
            if (user != null) {
                user.setHasPhoto(true);
                dao.createOrUpdate(user);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        SeuMobileUtil.updateUser("hasPhoto", 1);
    }

    /**
     * Shows only the name. It is the whole display in the offline path, where the attribute lists
     * stay empty.
     */
    private void loadUserInfo() {
        User user = SeuMobileUtil.getCurrentUser();
        if (user != null) {
            userNameTv.setVisibility(View.VISIBLE);
            userNameTv.setText(user.getUserName());
            initDone = true;
        }
    }

    // fetch the user's attributes from the server
    private void getDataFromNet(final Set<String> names, final Set<String> restrainSet) {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FindUserAttribute_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The lists are cleared before parsing, so a reload replaces the earlier entries
                // instead of adding to them.
                listPhone.clear();
                listEmail.clear();
                listLiveMsg.clear();
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            // Collects the ids found in "normal". userName and Email are stored in
                            // fixed casing so later contains checks match; for example an id
                            // "EMAIL" is stored as "Email".
                            Set normallist = new HashSet();
                            JSONObject data = response.getJSONObject("data");
                            JSONArray normal = data.getJSONArray("normal");
                            // Local fallback that replaces the activity's user only when that
                            // field is null.
                            User user = new User();
                            for (int i = 0; i < normal.length(); i++) {
                                JSONObject item = normal.getJSONObject(i);
                                String id = item.getString("id");
                                String value = item.getString("value");
                                if (id.equalsIgnoreCase("userName")) {
                                    normallist.add("userName");
                                } else if (id.equalsIgnoreCase("Email")) {
                                    normallist.add("Email");
                                } else {
                                    normallist.add(id);
                                }
                                if (id.equalsIgnoreCase("Gender")) {
                                    user.setSex(value);
                                    if (UserDetailActivity.this.user != null && value != null) {
                                        UserDetailActivity.this.user.setSex(value);
                                    }
                                }
                                if (id.equalsIgnoreCase("userName") && value != null) {
                                    user.setUserName(value);
                                    if (UserDetailActivity.this.user != null) {
                                        UserDetailActivity.this.user.setUserName(value);
                                    }
                                }
                                // With shares ["a","b"] two share items are added. If shares is
                                // empty, or its first element is an empty string, one item with id
                                // "p" is added instead; only the first element is checked for
                                // emptiness.
                                if (id.equalsIgnoreCase("selfIntro")) {
                                    selfDesPriviList.clear();
                                    if (item.has("shares")) {
                                        JSONArray shares = item.getJSONArray("shares");
                                        if (shares != null && shares.length() > 0 && shares.getString(0).length() > 0) {
                                            for (int j = 0; j < shares.length(); j++) {
                                                AttributesItem att = new AttributesItem();
                                                att.setId(shares.getString(j));
                                                selfDesPriviList.add(att);
                                            }
                                        } else {
                                            AttributesItem att = new AttributesItem();
                                            att.setId("p");
                                            selfDesPriviList.add(att);
                                        }
                                    }
                                    if (value != null) {
                                        user.setSelefIntroduce(value);
                                        if (UserDetailActivity.this.user != null) {
                                            UserDetailActivity.this.user.setSelefIntroduce(value);
                                        }
                                    }
                                }
                                // Unlike selfIntro, the address is copied even when value is null.
                                if (id.equalsIgnoreCase("dormitory")) {
                                    user.setDormitoryAddr(value);
                                    dormitoryPriviList.clear();
                                    if (item.has("shares")) {
                                        JSONArray shares = item.getJSONArray("shares");
                                        if (shares != null && shares.length() > 0 && shares.getString(0).length() > 0) {
                                            for (int j = 0; j < shares.length(); j++) {
                                                AttributesItem att = new AttributesItem();
                                                att.setId(shares.getString(j));
                                                dormitoryPriviList.add(att);
                                            }
                                        } else {
                                            AttributesItem att = new AttributesItem();
                                            att.setId("p");
                                            dormitoryPriviList.add(att);
                                        }
                                    }

                                    if (UserDetailActivity.this.user != null) {
                                        UserDetailActivity.this.user.setDormitoryAddr(value);
                                    }
                                }
                                // These four ids become rows in the phone list, and Email becomes
                                // a row in the email list, through jSonObjectHelper, which skips
                                // ids missing from retrainMap.
                                if (id.equalsIgnoreCase("mobilePhone") || id.equalsIgnoreCase("ContactTel") || (id.equalsIgnoreCase("dormitoryTel") || (id.equalsIgnoreCase(
                                        "Field4")))) {
                                    jSonObjectHelper(item, "联系方式", listPhone);
                                }
                                if (id.equalsIgnoreCase("Email")) {
                                    jSonObjectHelper(item, "邮箱", listEmail);
                                }

                            }
                            if (UserDetailActivity.this.user == null) {
                                UserDetailActivity.this.user = user;
                            }
                            // Ids from the local row count as present even when the reply's normal
                            // array lacks them.
                            if (names != null && names.size() > 0) {
                                normallist.addAll(names);
                            }
                            // Example: reply ids {userName, Email, Gender}, local ids
                            // {mobilePhone}, allowed {userName, mobilePhone} gives {userName,
                            // mobilePhone}; showView then shows the name but no introduction or
                            // dormitory.
                            normallist.retainAll(restrainSet);

                            // drop phone entries whose attribute is not in the allowed set
                            deleteHeleper(normallist, "Email");
                            deleteHeleper(normallist, "mobilePhone");
                            deleteHeleper(normallist, "ContactTel");
                            deleteHeleper(normallist, "dormitoryTel");
                            deleteHeleper(normallist, "Field4");

                            // org.json's getJSONArray throws when the key is missing. That jumps
                            // to the catch below, skips showView, and leaves the cleared lists
                            // with their adapters not yet notified.
                            JSONArray phone = data.getJSONArray("phone");
                            if (phone != null && phone.length() > 0) {
                                // These extra entries come from separate arrays and go through
                                // jsonArrayHelper, which applies neither retrainMap nor
                                // restrainSet.
                                jsonArrayHelper(phone, "联系方式", listPhone);
                            }
                            JSONArray mail = data.getJSONArray("mail");
                            if (mail != null && mail.length() > 0) {
                                jsonArrayHelper(mail, "邮箱", listEmail);
                            }
                            JSONArray im = data.getJSONArray("im");
                            if (im != null && im.length() > 0) {
                                jsonArrayHelper(im, "即时通讯", listLiveMsg);
                            }
                            showView(normallist);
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
                super.onFinish();
            }
        });
    }

    /**
     * Creates a new task on each call because an AsyncTask instance can be executed only once;
     * onActivityResult relies on this to reload.
     */
    private void initData() {
        new ReadDataTask().execute();
    }

    private View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag is reset in both onDone and onFail, so a failed exit can be tried again.
            if (!isExiting) {
                isExiting = true;
                ExitUtil exitUtil = new ExitUtil(UserDetailActivity.this);
                exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
                    @Override
                    public void onDone() {
                        isExiting = false;
                        // When Urls.TargetType is 316 and no current user remains after clearing,
                        // the app restarts at LoginActivity and ActivityUtil clears the other
                        // activities. For other targets it records that data must not be fetched
                        // from the network and returns RESULT_OK.
                        if (Urls.TargetType == 316) {
                            User user = SeuMobileUtil.getCurrentUser();
                            if (Urls.TargetType == 316 && user == null) {
                                Intent intent = new Intent(UserDetailActivity.this, LoginActivity.class);
                                startActivity(intent);
                                ActivityUtil.clearActivity();
                                finish();
                            }
                        } else {
                            PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isNeedGetNet, false);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onFail() {
                        isExiting = false;
                    }
                });
                exitUtil.exitClear(userId);
            }
        }
    };
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };

    /**
     * showMoreflag true means the introduction is collapsed and a tap expands it. Each tap flips
     * the flag and swaps the icon: slide_close_btn while expanded, slide_open_btn while collapsed.
     */
    private View.OnClickListener detailmoreLisener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showMoreflag) {
                showMoreflag = false;
                selfIntroText.setEllipsize(null);
                // The flag was cleared on the line above, so setSingleLine receives false here.
                selfIntroText.setSingleLine(showMoreflag);
                showMoreBt.setVisibility(View.VISIBLE);
                showMoreBt.setImageResource(R.drawable.slide_close_btn);
            } else {// reduce
                showMoreflag = true;
                selfIntroText.setLines(2);
                showMoreBt.setVisibility(View.VISIBLE);
                // valueOf("END") resolves to TextUtils.TruncateAt.END, so the second line ends in
                // an ellipsis.
                selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                showMoreBt.setImageResource(R.drawable.slide_open_btn);
            }
        }
    };

    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UserDetailActivity.this, EditUserDetailActivity.class);
            // Request code 3038 is matched in onActivityResult, which reloads the profile when the
            // edit screen returns RESULT_OK.
            startActivityForResult(intent, 3038);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, including a cancelled edit.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1000) {
            if (data == null || data.getStringExtra("photoPath") == null) {
                return;
            }
            String picName = data.getStringExtra("photoPath");
            try {
                // The decoded picture is written to ImageLoader's disk cache under headUrl, so a
                // cached lookup of the old avatar location returns the new image. An IOException
                // from the save is only logged and the flow continues.
                Bitmap bitmap = BitmapFactory.decodeFile(picName);
                ImageLoader.getInstance().getDiskCache().save(headUrl, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            isChangeHeadImage = true;
            updateCurrentUser();
            // The order is: set the flag, update the local user, then upload; the upload's
            // onFinish refreshes the header.
            uploadHeadToServer(picName);
        } else if (requestCode == 3038) {
            // Rebuilds everything: ReadDataTask reloads the local row and the attributes, and
            // initUserInfo redraws the avatar and name.
            initData();
            initUserInfo();
            isChangeHeadImage = true;
        }
    }

    /**
     * read data
     */
    class ReadDataTask extends AsyncTask<Object, Integer, Set<String>> {
        @Override
        protected Set<String> doInBackground(Object... params) {
            Set<String> names = new HashSet<String>();
            try {
                userDao = getDBHelper().getUserDao();
                User user = userDao.queryForId(userId);
                // With no row, an empty set is returned and the activity's user is left as it was.
                if (user == null) {
                    return names;
                }
                if (user.getSex() != null) {
                    names.add("Gender");
                }
                if (user.getUserName() != null) {
                    names.add("userName");
                }
                if (user.getMobilePhone() != null) {
                    names.add("mobilePhone");
                }
                if (user.getTelephone() != null) {
                    names.add("ContactTel");
                }
                if (user.getSelefIntroduce() != null) {
                    names.add("selfIntro");
                }
                if (user.getDormitoryTel() != null) {
                    names.add("dormitoryTel");
                }
                // Field4 is never reported when Urls.TargetType is 241.
                if (user.getField4() != null && Urls.TargetType != 241) {
                    names.add("Field4");
                }
                if (user.getEmail() != null) {
                    names.add("Email");
                }
                // This checks the activity's current user, the empty initial User or the one from
                // a previous load, not the row just read; the row replaces it on the next line.
                if (UserDetailActivity.this.user.getDormitoryAddr() != null) {
                    names.add("dormitory");
                }
                UserDetailActivity.this.user = user;
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return names;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Set<String> result) {
            super.onPostExecute(result);
            // Offline, only the name from SeuMobileUtil is shown and the attribute lists stay
            // empty.
            if (hasNet) {
                getDataFromNet(result, restrainSet);
            } else {
                loadUserInfo();
            }
        }
    }

    /**
     * names is the filtered id set from getDataFromNet. Every list item is marked not editable,
     * each section is hidden when its list is empty, and a field shows only when its id is allowed
     * and its value is not null.
     */
    private void showView(Set<String> names) {
        for (ContactSomeOneItem item : listPhone) {
            item.setCanEdit(false);
        }
        for (ContactSomeOneItem item : listEmail) {
            item.setCanEdit(false);
        }
        for (ContactSomeOneItem item : listLiveMsg) {
            item.setCanEdit(false);
        }
        if (listPhone.size() > 0) {
            phoneListView.setVisibility(View.VISIBLE);
        } else {
            phoneListView.setVisibility(View.GONE);
        }
        if (listEmail.size() > 0) {
            emailListView.setVisibility(View.VISIBLE);
        } else {
            emailListView.setVisibility(View.GONE);
        }
        if (listLiveMsg.size() > 0) {
            liveMsgListView.setVisibility(View.VISIBLE);
        } else {
            liveMsgListView.setVisibility(View.GONE);
        }

        if (names.contains("userName") && user.getUserName() != null) {
            userNameTv.setVisibility(View.VISIBLE);
            userNameTv.setText(user.getUserName());
        } else {
            userNameTv.setVisibility(View.GONE);
        }

        // When Urls.TargetType is 241 the introduction is always hidden. When it is 329 the text
        // is still set, but this branch does not make the layout visible.
        if (names.contains("selfIntro") && user.getSelefIntroduce() != null && Urls.TargetType != 241) {
            if (Urls.TargetType != 329) {
                selfInfoLayout.setVisibility(View.VISIBLE);
            }

            selfIntroText.setText(user.getSelefIntroduce());
            // Defers the line-count check to a later main-thread callback instead of running it
            // right after setText.
            new MyOpenTask().execute();
        } else {
            selfInfoLayout.setVisibility(View.GONE);
        }
        if (names.contains("dormitory") && user.getDormitoryAddr() != null) {
            if (Urls.TargetType != 329) {
                dormitoryLayout.setVisibility(View.VISIBLE);
            }
            dormitoryContentView.setText(user.getDormitoryAddr());
        } else {
            dormitoryLayout.setVisibility(View.GONE);
        }
        adapterPhone.notifyDataSetChanged();
        adapterEmail.notifyDataSetChanged();
        adapterLiveMsg.notifyDataSetChanged();
    }

    /**
     * for introduce
     */
    private class MyOpenTask extends AsyncTask<Integer, Integer, Integer> {
        private int location[] = new int[2];

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        public void start() {
            execute(0);
        }

        @Override
        protected Integer doInBackground(
               Integer... params) {
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            int lines = selfIntroText.getLineCount();
            // The flag is set to true (collapsed) in every case, so the next tap on the toggle
            // expands the text.
            showMoreflag = true;// true: click show all
            // For example, an introduction spanning 4 lines is cut to 2 with an ellipsis, and the
            // open icon is shown.
            if (lines > 2) {
                selfIntroText.setLines(2);
                selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                showMoreBt.setVisibility(View.VISIBLE);

                showMoreBt.setImageResource(R.drawable.slide_open_btn);
                moreTag = true;
            } else {
                if (selfNoteChange) {
                    showMoreBt.setVisibility(View.GONE);
                } else {
                    // A text that once overflowed now reports at most 2 lines after setLines(2),
                    // so moreTag keeps it collapsed with the toggle still visible.
                    if (moreTag) {
                        selfIntroText.setLines(2);
                        selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                        showMoreBt.setVisibility(View.VISIBLE);

                        showMoreBt.setImageResource(R.drawable.slide_open_btn);
                        moreTag = true;
                    } else {
                        showMoreBt.setVisibility(View.GONE);
                    }

                }
            }
        }
    }

    /**
     * Turns each element into a ContactSomeOneItem with id, value, name and type. Shares are
     * parsed as in the selfIntro case, with a single "p" item when there are none. Each element
     * has its own try, so a malformed element is logged and skipped while the rest are still
     * added.
     */
    void jsonArrayHelper(JSONArray array, String type, List<ContactSomeOneItem> listOne) {
        for (int j = 0; j < array.length(); j++) {
            JSONObject phonejb = null;
            try {
                phonejb = array.getJSONObject(j);
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            ContactSomeOneItem attItem = new ContactSomeOneItem();// phone or...

            try {
                attItem.setId(phonejb.getString("id"));
                attItem.setContent(phonejb.getString("value"));
                attItem.setName(phonejb.getString("name"));
                attItem.setType(type);
                List<AttributesItem> tempAtt = new ArrayList<>();
                if (phonejb.has("shares")) {
                    JSONArray shareusers = phonejb.getJSONArray("shares");
                    if (shareusers != null && shareusers.length() > 0 && shareusers.getString(0).length() > 0) {
                        for (int z = 0; z < shareusers.length(); z++) {
                            AttributesItem item = new AttributesItem();
                            item.setId(shareusers.getString(z));
                            tempAtt.add(item);
                        }
                        attItem.setPermission(tempAtt);
                    } else {
                        AttributesItem empty = new AttributesItem();
                        empty.setId("p");
                        tempAtt.add(empty);
                        attItem.setPermission(tempAtt);
                    }
                }
                // QQ goes to the front and 微信 goes to index 1, or to index 0 in an empty list, so
                // the result depends on input order. For example, [A, 微信, QQ] builds [A], then [A,
                // 微信], then [QQ, A, 微信].
                if (phonejb.getString("name").equals("QQ")) {
                    listOne.add(0, attItem);
                } else if (phonejb.getString("name").equals("微信")) {
                    if (listOne.size() > 0) {
                        listOne.add(1, attItem);
                    } else {
                        listOne.add(0, attItem);// weixin
                    }
                } else {
                    listOne.add(attItem);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    }

    /**
     * Builds one list row from a "normal" attribute, copying its edit rights from retrainMap. Any
     * casing of "email" is normalised to "Email" so the map lookup matches.
     */
    void jSonObjectHelper(JSONObject tempObject, String type, List<ContactSomeOneItem> listOne) {
        ContactSomeOneItem attItem = new ContactSomeOneItem();
        try {
            String id = null;
            if (tempObject.getString("id").equalsIgnoreCase("email")) {
                id = "Email";
            } else {
                id = tempObject.getString("id");
            }
            // Ids without a rule in retrainMap are skipped entirely, so the row never appears.
            if (!retrainMap.containsKey(id)) {
                return;
            }
            attItem.setCanUpdateShare(retrainMap.get(id).isCanUpdateShare());

            attItem.setCanUpdateContent(retrainMap.get(id).isCanUpdateContent());
            attItem.setId(id);
            attItem.setContent(tempObject.getString("value"));
            attItem.setName(tempObject.getString("name"));
            attItem.setType(type);
            attItem.setExtra(false);
            List<AttributesItem> temp = new ArrayList<AttributesItem>();
            if (tempObject.has("shares")) {

                JSONArray shareusers = tempObject.getJSONArray("shares");
                if (shareusers != null && shareusers.length() > 0 && shareusers.getString(0).length() > 0) {
                    for (int z = 0; z < shareusers.length(); z++) {
                        AttributesItem temItem = new AttributesItem();
                        temItem.setId(shareusers.getString(z));
                        temp.add(temItem);
                    }
                    attItem.setPermission(temp);
                } else {
                    AttributesItem empty = new AttributesItem();
                    empty.setId("p");
                    temp.add(empty);
                    attItem.setPermission(temp);
                }
            }
            // When Urls.TargetType is 241, a row named 手机短号 is left out; every other row is added
            // at the end.
            if (Urls.TargetType == 241) {
                if (!attItem.getName().equals("手机短号")) {
                    listOne.add(attItem);
                }
            } else {
                listOne.add(attItem);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Only listPhone is changed; the email and instant-messaging lists are never touched here.
     */
    private void deleteHeleper(Set<String> names, String id) {
        if (!names.contains(id)) {
            ContactSomeOneItem myItem = new ContactSomeOneItem();
            myItem.setId(id);
            listPhone.remove(myItem);
        }
    }

    /**
     * Both values come from SystemConfigUtil. restrainSet is the set of allowed property names,
     * and retrainMap holds the edit rules for the configured type.
     */
    private void loadRetrainSet() {
        restrainSet = SystemConfigUtil.getInstance(getApplicationContext()).getPropertyNamesByType();
        String type = SystemConfigUtil.getInstance(getApplicationContext()).getType();
        retrainMap = SystemConfigUtil.getInstance(getApplicationContext()).getPropertysCan(type);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only initDone survives recreation; the lists and the user are rebuilt by the next load.
        outState.putBoolean("initDone", initDone);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        initDone = savedInstanceState.getBoolean("initDone");
    }

    /**
     * Looks up each DepartmentUser row for the user, then each row's department by id, skipping
     * ids with no department. Each name is followed by three spaces, so departments "A" and "B"
     * give "A   B   ". Any exception is logged and the names gathered so far are returned.
     */
    private String queryDepartmentNamesForUid(long uId) {
        String names = "";
        try {
            deptUserDao = getDBHelper().getDepartmentUserDao();
            deptDao = getDBHelper().getDeptDao();
            QueryBuilder<DepartmentUser, Long> dbuBuilder = deptUserDao.queryBuilder();
            Where<DepartmentUser, Long> wereDBU = dbuBuilder.where();
            wereDBU.eq("userId", uId);
            List<DepartmentUser> dpList = dbuBuilder.query();
            for (int i = 0; i < dpList.size(); i++) {
                long Did = dpList.get(i).getDeptId();
                Department dept = deptDao.queryForId(Did);
                if (dept != null) {
                    names += dept.getName() + "   ";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return names;
    }

    private void exitActivity() {
        // The result is set only when the head image changed; otherwise whatever result was
        // already set stays in place.
        if (isChangeHeadImage) {
            Intent result = new Intent();
            result.putExtra("isChangeHeadImage", isChangeHeadImage);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
