/*
 * Shows the signed-in user's profile for editing: an avatar with a blurred copy as the header
 * background, department names, lists of phone numbers, emails and IM accounts, and single rows
 * for self-introduction, gender and dormitory. Loading runs in two stages. ReadDataTask reads the
 * local User row on a background thread and collects the keys of its non-null fields. Its
 * onPostExecute then either fetches the server's attribute list through getDataFromNet or, when
 * offline, only shows the name. The server reply is merged with the local keys, cut down to the
 * field names allowed by system config, turned into the three contact lists and rendered by
 * showView. Each editable row opens a child activity under its own request code, and
 * onActivityResult either applies what comes back or reloads the whole profile.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.BitmapUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.bulr.UtilBitmap;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.view.HeadZoomScrollView;
import com.minonix.iportal.xlistview.SimpleScrollListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户详情编辑界面
 */
public class EditUserDetailActivity extends SudyActivity {

    private TextView userNameTv;
    private TextView userJobTv;
    private ImageView headerBgIv;

    /**
     * Profile object read by showView. It starts as an empty User and is replaced by the database
     * row in ReadDataTask when that row exists. getDataFromNet falls back to its own parsed object
     * only when this field is null after parsing.
     */
    private User user = new User();
    private Dao<User, Long> userDao;
    private Dao<Department, Long> deptDao;
    private Dao<DepartmentUser, Long> deptUserDao;

    /**
     * Id of the current user, set in initViews and again in initUserInfo; ReadDataTask uses it to
     * load the local row, so initViews must run before initData.
     */
    private long userId;

    private LinearLayout photoLayout;
    private LinearLayout addPhoneLayout;
    private LinearLayout addEmailLayout;
    private LinearLayout addImLayout;
    private LinearLayout intoPhoneLayout;
    private LinearLayout intoEmailLayout;
    private LinearLayout intoImLayout;

    private CircleImageView headImage;

    private SimpleScrollListView phoneListView;
    private SimpleScrollListView emailListView;
    private SimpleScrollListView liveMsgListView;
    private UsreDetailAdapter adapterPhone;// 手机号Adapter
    private UsreDetailAdapter adapterEmail;// 邮箱地址Adapter
    private UsreDetailAdapter adapterLiveMsg;// 即时通讯Adapter
    /**
     * Backing lists of the three adapters. The adapters wrap these same list objects, so the code
     * clears and refills them in place and never reassigns them.
     */
    private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<ContactSomeOneItem>();

    /**
     * Read once in initViews. ReadDataTask uses it to choose between the network fetch and the
     * offline path, and later reruns of initData reuse the same value.
     */
    private boolean hasNet = false;

    private ImageView selefNoteShareIcon;
    private ImageView sexShareIcon;
    private TextView sexShareView;
    private TextView selfNoteShareView;
    private TextView dormitoryShareView;
    private TextView selfNoteContent;
    private TextView sexView;
    private LinearLayout sexLayout;
    private ImageView selfNoteArrowView;
    private ImageView sexArrowView;
    private LinearLayout selfNoteLayout;

    /**
     * Share settings for self-introduction, gender and dormitory. They are filled from the
     * server's shares arrays and from child activity results, passed to each field's editor, and
     * turned into the visible share label by SeuMobileUtil.getAttributePriviledge.
     */
    private ArrayList<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
    private ArrayList<AttributesItem> sexPriviList = new ArrayList<AttributesItem>();
    private ArrayList<AttributesItem> dormitoryPriviList = new ArrayList<>();
    private LinearLayout dormitoryLayout;
    private TextView dormitoryNameView;
    private ImageView dormitoryArrowView;
    private ImageView dormitoryIcon;
    /**
     * Per-field edit rules from system config, keyed by attribute id. jSonObjectHelper drops any
     * fixed field whose id is not a key here.
     */
    private Map<String, CanUpdateTool> retrainMap;
    /**
     * Field names allowed for the user's type. getDataFromNet intersects its merged key set with
     * this set; when it is null, that method returns before showView runs.
     */
    private Set<String> restrainSet = null;
    /**
     * Set to true once the name or the full profile has been shown; it is saved with the instance
     * state.
     */
    private boolean initDone = false;

    /**
     * Whether the server's im array already holds each of the two standard IM names. While a flag
     * is false, getDataFromNet adds an empty placeholder row for that name. getDataFromNet only
     * ever sets them to true, which is why onActivityResult resets them before a reload.
     */
    private boolean hasQQ = false;
    private boolean hasWeiXin = false;
    /**
     * Avatar source returned by ShowHeadUtil. A value starting with "drawable" is handled as a
     * local resource by initUserInfo, and the photo result path uses this value as the image
     * loader cache key.
     */
    private String headUrl = "";

    /**
     * Edit rules copied from retrainMap by loadRetrainSet. When both flags of a field are false,
     * its arrow is hidden and its click listener returns without opening the editor.
     */
    private boolean selfDescripCanUpdateContent;
    private boolean selfDescripCanUpdateShare;

    private boolean sexCanUpdateContent;
    private boolean sexCanUpdateShare;

    private boolean dormitoryCanUpdateContent;
    private boolean dormitoryCanUpdateShare;

    /**
     * Messages passed to the editor activities for when content cannot be changed. The dormitory
     * one is set to an empty string when config has no dormitory rule; the other two stay null
     * when their rule is absent.
     */
    private String cannotUpdateDormitoryContentTip;
    private String cannotUpdateSexContentTip;
    private String cannotUpdateSelfDesTip;

    private HeadZoomScrollView zoomScrollView;
    private Toolbar toolbar;
    private TextView titleTv;
    private ImageView toolbarBack;
    private ScrollView sv;

    private DisplayImageOptions options;

    private DBHelper dbHelper;

    /**
     * Fetches the shared DBHelper on first use and reuses the cached reference afterwards.
     */
    DBHelper getDBHelper() {
        if (dbHelper == null)
            dbHelper = DBHelper.getInstance(getApplicationContext());
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate so the value is already in place while the base
        // class's onCreate runs. This screen drives its own toolbar from initViews.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_userdetail15);
        // initViews must run before initData. It loads the edit rules, sets userId and creates the
        // adapters that the data task and the network reply then fill.
        initViews();
        initData();

    }

    /**
     * 点击头像选择图片
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        // Opens the photo picker. Its result comes back under request code 1000 with a photoPath
        // extra and is handled in onActivityResult.
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(EditUserDetailActivity.this, SelectPicPopupWindow.class);
            startActivityForResult(intent, 1000);
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        // The back arrow goes through exitActivity, so it reports RESULT_OK the same way the back
        // key does.
        @Override
        public void onClick(View view) {
            exitActivity();
        }
    };

    AdapterView.OnItemClickListener itemPhoneClickListener = new AdapterView.OnItemClickListener() {
        // Tapping an existing row passes that item to the editor so it opens prefilled. The title,
        // icon and type "phone" tell the editor which section it is editing. The email and IM
        // listeners below work the same way on their own lists, with types "mail" and "im".
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContactSomeOneItem someOneItem = listPhone.get(position);
            intentHelper(someOneItem, "联系方式", R.drawable.phone_call, "phone");
        }
    };

    AdapterView.OnItemClickListener itemEmailClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContactSomeOneItem someOneItem = listEmail.get(position);
            intentHelper(someOneItem, "邮箱", R.drawable.email, "mail");
        }
    };

    AdapterView.OnItemClickListener itemLiveMsgClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContactSomeOneItem someOneItem = listLiveMsg.get(position);
            intentHelper(someOneItem, "即时通讯", R.drawable.send_msg_icon, "im");
        }
    };

    //新建AdapterItem监听器
    private View.OnClickListener addPhoneListener = new View.OnClickListener() {
        // The add buttons pass a null item, so the editor opens for a new entry in that section.
        @Override
        public void onClick(View v) {
            intentHelper(null, "联系方式", R.drawable.phone_call, "phone");
        }
    };

    private View.OnClickListener addEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            intentHelper(null, "邮箱", R.drawable.email, "mail");
        }
    };

    private View.OnClickListener addImListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            intentHelper(null, "即时通讯", R.drawable.send_msg_icon, "im");
        }
    };

    private View.OnClickListener selefDescListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With neither content nor share rights the row is read-only and the tap is ignored;
            // initViews also hides the arrow in this case.
            if (!selfDescripCanUpdateContent && !selfDescripCanUpdateShare)
                return;
            Intent updateSelfDesIntent = new Intent(getApplicationContext(), UpdateSelfDescripActivity.class);
            // The editor receives the text currently on screen, which may already hold a value
            // returned by an earlier edit.
            CharSequence selfDescontent = selfNoteContent.getText();
            //字符串传递
            updateSelfDesIntent.putExtra("selfDesContent", selfDescontent);
            updateSelfDesIntent.putExtra("selfDesPriviList", selfDesPriviList);
            updateSelfDesIntent.putExtra("selfDescripCanUpdateContent", selfDescripCanUpdateContent);
            updateSelfDesIntent.putExtra("selfDescripCanUpdateShare", selfDescripCanUpdateShare);
            updateSelfDesIntent.putExtra("cannotUpdateSelfDesTip", cannotUpdateSelfDesTip);
            // Request code 3027 sends the reply to the self-introduction branch of
            // onActivityResult.
            startActivityForResult(updateSelfDesIntent, 3027);
        }
    };

    private View.OnClickListener sexListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same guard as the self-introduction row. Here the screen's gender label text and the
            // gender share list are sent, and the result comes back under 3028.
            if (!sexCanUpdateContent && !sexCanUpdateShare)
                return;
            Intent updateSexIntent = new Intent(getApplicationContext(), UpdateSexActivity.class);
            updateSexIntent.putExtra("sexContent", sexView.getText());
            updateSexIntent.putExtra("sexCanUpdateContent", sexCanUpdateContent);
            updateSexIntent.putExtra("sexCanUpdateShare", sexCanUpdateShare);
            updateSexIntent.putExtra("cannotUpdateSexContentTip", cannotUpdateSexContentTip);
            updateSexIntent.putExtra("sexPriviList", sexPriviList);
            startActivityForResult(updateSexIntent, 3028);
        }
    };
    private View.OnClickListener dormitoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dormitory rules are forced to false when config has no dormitory entry, so the tap
            // is ignored in that case. Results come back under 3049.
            if (!dormitoryCanUpdateContent && !dormitoryCanUpdateShare)
                return;
            Intent dormitoryIntent = new Intent(getApplicationContext(), UpdateDormitoryActivity.class);
            dormitoryIntent.putExtra("dormitoryContent", dormitoryNameView.getText());
            dormitoryIntent.putExtra("dormitoryCanUpdateContent", dormitoryCanUpdateContent);
            dormitoryIntent.putExtra("dormitoryCanUpdateShare", dormitoryCanUpdateShare);
            dormitoryIntent.putExtra("cannotUpdateDormitoryContentTip", cannotUpdateDormitoryContentTip);
            dormitoryIntent.putExtra("dormitoryPriviList", dormitoryPriviList);
            startActivityForResult(dormitoryIntent, 3049);
        }
    };

    private void initViews() {
        hasNet = NetWorkHelper.isNetworkAvailable(getApplicationContext());
        // Must come before the arrow visibility checks below, because those checks read the flags
        // that this call sets.
        loadRetrainSet();
        selefNoteShareIcon = (ImageView) findViewById(R.id.selef_note_share_icon);
        selfNoteArrowView = (ImageView) findViewById(R.id.self_note_arrow_view);
        sexArrowView = (ImageView) findViewById(R.id.sex_arrow_view);
        selfNoteContent = (TextView) findViewById(R.id.self_note_content_view);
        selfNoteLayout = (LinearLayout) findViewById(R.id.self_note_layout);
        selfNoteLayout.setOnClickListener(selefDescListener);
        sexLayout = (LinearLayout) findViewById(R.id.sex_layout);
        sexLayout.setOnClickListener(sexListener);
        sexView = (TextView) findViewById(R.id.sex_content_textview);
        dormitoryLayout = (LinearLayout) findViewById(R.id.edit_dormitory_layout);
        dormitoryLayout.setOnClickListener(dormitoryListener);
        dormitoryNameView = (TextView) findViewById(R.id.edit_dormitory_content_view);
        TextView editDormitoryName = (TextView) findViewById(R.id.edit_dormitory_name);
        // The cast applies to the sum before the multiplication. A text size of 42.5 px gives
        // (int) 43.5 = 43, times 4 = 172 px, which is room for about four characters. The same
        // rule sizes the self-introduction and gender labels below, so the three rows line up.
        LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams((int) (1 + editDormitoryName.getTextSize()) * 4, ViewGroup.LayoutParams.WRAP_CONTENT);
        editDormitoryName.setLayoutParams(pa);
        dormitoryIcon = (ImageView) findViewById(R.id.edit_dormitory_icon);
        dormitoryArrowView = (ImageView) findViewById(R.id.edit_dormitory_arrow_view);
        // The arrow is shown only when the row can be edited in at least one way, matching the
        // guard in the row's click listener.
        if (!dormitoryCanUpdateContent && !dormitoryCanUpdateShare) {
            dormitoryArrowView.setVisibility(View.GONE);
        } else {
            dormitoryArrowView.setVisibility(View.VISIBLE);
        }

        TextView selfNoteName = (TextView) findViewById(R.id.self_note_content_name);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (1 + selfNoteName.getTextSize()) * 4, ViewGroup.LayoutParams.WRAP_CONTENT);
        selfNoteName.setLayoutParams(params);
        TextView sexContentName = (TextView) findViewById(R.id.sex_content_name);
        LinearLayout.LayoutParams sexParams = new LinearLayout.LayoutParams((int) (1 + sexContentName.getTextSize()) * 4, ViewGroup.LayoutParams.WRAP_CONTENT);
        sexContentName.setLayoutParams(sexParams);

        //编辑可用
        if (!selfDescripCanUpdateContent && !selfDescripCanUpdateShare) {
            selfNoteArrowView.setVisibility(View.GONE);
        } else {
            selfNoteArrowView.setVisibility(View.VISIBLE);
        }
        if (!sexCanUpdateContent && !sexCanUpdateShare) {
            sexArrowView.setVisibility(View.GONE);
        } else {
            sexArrowView.setVisibility(View.VISIBLE);
        }

        sexShareIcon = (ImageView) findViewById(R.id.sex_share_icon);
        intoPhoneLayout = (LinearLayout) findViewById(R.id.into_phone_layout);
        intoEmailLayout = (LinearLayout) findViewById(R.id.into_email_layout);
        intoImLayout = (LinearLayout) findViewById(R.id.into_im_layout);
        addPhoneLayout = (LinearLayout) findViewById(R.id.add_phone_view);
        addEmailLayout = (LinearLayout) findViewById(R.id.add_email_view);
        addImLayout = (LinearLayout) findViewById(R.id.add_im_view);

        addPhoneLayout.setOnClickListener(addPhoneListener);
        addEmailLayout.setOnClickListener(addEmailListener);
        addImLayout.setOnClickListener(addImListener);
        phoneListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_phone);
        emailListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_email);
        liveMsgListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_livemsg);
        // Each adapter wraps its list object directly. Later clear and add calls on those lists
        // reach the screen when showView calls notifyDataSetChanged.
        adapterPhone = new UsreDetailAdapter(EditUserDetailActivity.this,
                listPhone);
        adapterEmail = new UsreDetailAdapter(EditUserDetailActivity.this,
                listEmail);
        adapterLiveMsg = new UsreDetailAdapter(EditUserDetailActivity.this,
                listLiveMsg);

        phoneListView.setAdapter(adapterPhone);
        emailListView.setAdapter(adapterEmail);
        liveMsgListView.setAdapter(adapterLiveMsg);

        phoneListView.setOnItemClickListener(itemPhoneClickListener);
        emailListView.setOnItemClickListener(itemEmailClickListener);
        liveMsgListView.setOnItemClickListener(itemLiveMsgClickListener);

        headerBgIv = (ImageView) findViewById(R.id.header);
        headImage = (CircleImageView) findViewById(R.id.photo_view);
        headImage.setOnClickListener(listener);

        // With no signed-in user, userId keeps its default of 0 and the avatar is left as the
        // layout defines it.
        User currentUser = SeuMobileUtil.getCurrentUser();
        if (currentUser != null) {
            userId = currentUser.getId();
            headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(currentUser, headImage);
        }
        sexShareView = (TextView) findViewById(R.id.sex_share_view);
        dormitoryShareView = (TextView) findViewById(R.id.dormitory_share_view);
        selfNoteShareView = (TextView) findViewById(R.id.self_note_share_view);
        toolbarBack = (ImageView) findViewById(R.id.title_back);
        toolbarBack.setOnClickListener(backListener);
        zoomScrollView = (HeadZoomScrollView) findViewById(R.id.scrollview);
        titleTv = (TextView) findViewById(R.id.title_name);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Once the scroll offset passes the pixel value that UICommonUtil.dp2px returns for 100,
        // the toolbar turns white, shows the user's name and uses the dark back arrow. Below that
        // offset it is transparent, has no title and uses the light arrow, so it blends into the
        // header image.
        zoomScrollView.setOnScrollListener(new HeadZoomScrollView.OnScrollListener() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                if (t > UICommonUtil.dp2px(EditUserDetailActivity.this, 100)) {
                    titleTv.setText(SeuMobileUtil.getCurrentUser().getUserName());
                    toolbar.setBackgroundColor(Color.WHITE);
                    toolbarBack.setImageResource(R.drawable.nav_back_black);
                } else {
                    titleTv.setText("");
                    toolbar.setBackgroundColor(Color.TRANSPARENT);
                    toolbarBack.setImageResource(R.drawable.nav_back_white);
                }
            }
        });
        userNameTv = (TextView) findViewById(R.id.user_name);
        userJobTv = (TextView) findViewById(R.id.user_job);
        // Department names are shown under the name. An empty result, from having no memberships
        // or from a failed query, hides the line.
        String departmentNames = queryDepartmentNamesForUid(userId);
        if (departmentNames != null && departmentNames.length() > 0) {
            userJobTv.setVisibility(View.VISIBLE);
            userJobTv.setText(departmentNames);
        } else {
            userJobTv.setVisibility(View.GONE);
        }
        // The name is shown first, then the avatar and header; the rest of the profile arrives
        // later through initData.
        loadUserInfo();
        initUserInfo();
    }

    /**
     * Joins the user's department names into one string, each followed by three spaces.
     * Memberships come from the department-user table, and each department id is looked up in the
     * department table; ids without a department row are skipped. Two memberships named A and B
     * give "A   B   ". Any exception is logged, and whatever was built so far is returned. The
     * call also stores both DAOs in fields.
     */
    private String queryDepartmentNamesForUid(long userId) {
        String departmentNames = "";
        try {
            deptUserDao = getDBHelper().getDepartmentUserDao();
            deptDao = getDBHelper().getDeptDao();
            List<DepartmentUser> departmentUsers = deptUserDao.queryBuilder().where().eq("userId", userId).query();
            for (int i = 0; i < departmentUsers.size(); i++) {
                long deptId = departmentUsers.get(i).getDeptId();
                Department department = deptDao.queryForId(deptId);
                if (department != null) {
                    departmentNames += department.getName() + "   ";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return departmentNames;
    }

    /**
     * Description: 用户详情
     */
    private void initUserInfo() {
        // Sets the avatar and a blurred copy of it as the header background. When Urls.TargetType
        // is 329, only the avatar is set and the header gets the flat primary colour. Otherwise
        // the source from ShowHeadUtil decides the path: a "drawable" value is decoded locally and
        // blurred right away, and any other value is fetched by Picasso.
        User user = SeuMobileUtil.getCurrentUser();
        if (Urls.TargetType == 329) {
            ShowHeadUtil.getInstance(this).showContactHead(user, headImage);
            headerBgIv.setBackgroundResource(R.color.primaryColor);
        } else {
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user)
                    .showImageOnFail(R.drawable.user)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
            if (user != null) {
                userId = user.getId();
                headUrl = ShowHeadUtil.getInstance(this).showContactHead(user, headImage);
                if (headUrl.startsWith("drawable")) {
                    SoftReference<Bitmap> bmp = BitmapUtil.returnBitmap(activity, headUrl);
                    Bitmap bitmap = UtilBitmap.blurBitmap(activity, bmp.get(), 1.0f);
                    headerBgIv.setImageBitmap(bitmap);
                } else {
                    // Both requests skip Picasso's memory cache, so a photo just uploaded under
                    // the same URL is not served from an old in-memory bitmap. The first request
                    // fills the avatar; the second goes to a Target that blurs the bitmap into the
                    // header.
                    Picasso.get().load(headUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(headImage);
                    Picasso
                            .get()
                            .load(headUrl)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    Bitmap bitmapFilter = UtilBitmap.blurBitmap(activity,
                                            bitmap, 1.0f);
                                    headerBgIv.setImageBitmap(bitmapFilter);
                                }

                                // On failure, and while the load is in progress, the header image
                                // is left unchanged.
                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            });
                }

            }
        }
    }

    /**
     * Shows the user name and marks the screen as initialised. This is the only display step on
     * the offline path of ReadDataTask.
     */
    private void loadUserInfo() {
        User user = SeuMobileUtil.getCurrentUser();
        if (user != null) {
            userNameTv.setVisibility(View.VISIBLE);
            userNameTv.setText(user.getUserName());
            initDone = true;
        }
    }

    /**
     * Reports RESULT_OK to the caller on every exit, whether or not anything was edited.
     */
    private void exitActivity() {
        setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        exitActivity();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes Universal Image Loader's loading tasks, which are paused in onPause.
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses Universal Image Loader's loading tasks while the screen is not in the foreground.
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

    private void intentHelper(ContactSomeOneItem someOneItem, String actionBarTitle,
                              int iconId, String type) {
        // Single entry point to the contact editor for all three sections: a null item means add,
        // a non-null item means edit. All three sections use request code 3019, and that result
        // reloads the whole profile instead of patching one list.
        Intent intent = new Intent(EditUserDetailActivity.this,
                UpdateSelfInfoActivity.class);
        intent.putExtra("contactsome", someOneItem);
        intent.putExtra("actionBarTitle", actionBarTitle);
        intent.putExtra("iconID", iconId);
        intent.putExtra("type", type);
        startActivityForResult(intent, 3019);
    }

    /**
     * 从服务器上下载用户各项信息的加载
     */
    private void getDataFromNet(final Set<String> localSet, final Set<String> retrainSet) {
        // Posts a request that requires login for the user's attributes, then rebuilds all three
        // lists from the reply. localSet holds the keys of non-null local fields and retrainSet
        // holds the field names allowed by config. Together with the server's keys, they decide
        // which single-value rows showView displays.
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(
                Urls.FindUserAttribute_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        // The lists are emptied on every success callback, before the result is
                        // checked. A reload after an edit therefore never duplicates rows, and a
                        // failed result leaves them empty.
                        listPhone.clear();
                        listEmail.clear();
                        listLiveMsg.clear();
                        if (response != null) {
                            try {
                                // Any result other than "1" logs the server's reason and returns
                                // without calling showView.
                                if (response.getString("result").equals("1")) {
                                    Set<String> netSet = new HashSet<>();
                                    JSONObject dataJson = response.getJSONObject("data");
                                    JSONArray normalArray = dataJson.getJSONArray("normal");
                                    // Collects the parsed values; it is used only when the user
                                    // field is null after the loop.
                                    User userNew = new User();

                                    for (int i = 0; i < normalArray.length(); i++) {
                                        JSONObject dataDetailItemObject = normalArray
                                                .getJSONObject(i);
                                        String itemId = dataDetailItemObject.getString("id");
                                        String itemContent = dataDetailItemObject.getString("value");
                                        // Ids are recorded in netSet. "userName" and "Email" are
                                        // stored with this exact casing whatever case the server
                                        // sends, so the later contains checks match them; other
                                        // ids are kept exactly as sent.
                                        if (itemId.equalsIgnoreCase("userName")) {
                                            netSet.add("userName");
                                        } else if (itemId.equalsIgnoreCase("Email")) {
                                            netSet.add("Email");
                                        } else {
                                            netSet.add(itemId);
                                        }
                                        // Gender updates both the parsed object and the live user.
                                        // Its share list is rebuilt only when the item carries a
                                        // shares key.
                                        if (itemId.equalsIgnoreCase("Gender")) {
                                            if (itemContent != null) {
                                                userNew.setSex(itemContent);
                                                if (user != null) {
                                                    user.setSex(itemContent);
                                                }
                                            }
                                            sexPriviList.clear();
                                            // Share rule: a non-empty array whose first entry is
                                            // not blank gives one selected item per entry, while
                                            // an empty array or a blank first entry gives the
                                            // single id "p". Shares ["a","b"] become a and b; [""]
                                            // becomes p. Without a shares key, the list stays
                                            // empty after the clear above.
                                            if (dataDetailItemObject.has("shares")) {
                                                JSONArray shares = dataDetailItemObject.getJSONArray("shares");
                                                if (shares != null && shares.length() > 0 && shares.getString(0).length() > 0) {
                                                    for (int j = 0; j < shares.length(); j++) {
                                                        AttributesItem item = new AttributesItem();
                                                        item.setId(shares.getString(j));
                                                        item.setSelect(true);
                                                        sexPriviList.add(item);
                                                    }
                                                } else {
                                                    AttributesItem item = new AttributesItem();
                                                    item.setId("p");
                                                    item.setSelect(true);
                                                    sexPriviList.add(item);
                                                }
                                            }
                                        }
                                        if (itemId.equalsIgnoreCase("userName")) {
                                            userNew.setUserName(itemContent);
                                            if (user != null) {
                                                user.setUserName(itemContent);
                                            }
                                        }
                                        if (itemId.equalsIgnoreCase("selfIntro")) {
                                            userNew.setSelefIntroduce(itemContent);
                                            selfDesPriviList.clear();
                                            // Same share rule as for gender, applied to the
                                            // self-introduction list.
                                            if (dataDetailItemObject.has("shares")) {
                                                JSONArray shares = dataDetailItemObject.getJSONArray("shares");
                                                if (shares != null && shares.length() > 0 && shares.getString(0).length() > 0) {
                                                    for (int j = 0; j < shares.length(); j++) {
                                                        AttributesItem item = new AttributesItem();
                                                        item.setId(shares.getString(j));
                                                        item.setSelect(true);
                                                        selfDesPriviList.add(item);
                                                    }
                                                } else {
                                                    AttributesItem item = new AttributesItem();
                                                    item.setId("p");
                                                    item.setSelect(true);
                                                    selfDesPriviList.add(item);
                                                }
                                            }
                                            if (user != null) {
                                                user.setSelefIntroduce(itemContent);
                                            }
                                        }
                                        if (itemId.equalsIgnoreCase("dormitory")) {
                                            userNew.setDormitoryAddr(itemContent);
                                            dormitoryPriviList.clear();
                                            // Same share rule as for gender, applied to the
                                            // dormitory list.
                                            if (dataDetailItemObject.has("shares")) {
                                                JSONArray shares = dataDetailItemObject.getJSONArray("shares");
                                                if (shares != null && shares.length() > 0 && shares.getString(0).length() > 0) {
                                                    for (int j = 0; j < shares.length(); j++) {
                                                        AttributesItem item = new AttributesItem();
                                                        item.setId(shares.getString(j));
                                                        item.setSelect(true);
                                                        dormitoryPriviList.add(item);
                                                    }
                                                } else {
                                                    AttributesItem item = new AttributesItem();
                                                    item.setId("p");
                                                    item.setSelect(true);
                                                    dormitoryPriviList.add(item);
                                                }
                                            }
                                            if (user != null) {
                                                user.setDormitoryAddr(itemContent);
                                            }
                                        }

                                        // These four ids are the fixed phone fields. Each one
                                        // becomes a non-extra row in listPhone, subject to the
                                        // config check in jSonObjectHelper.
                                        if (itemId.equalsIgnoreCase("mobilePhone")
                                                || itemId.equalsIgnoreCase("ContactTel")
                                                || itemId.equalsIgnoreCase("dormitoryTel")
                                                || itemId.equalsIgnoreCase("Field4")) {
                                            jSonObjectHelper(dataDetailItemObject, "联系方式", listPhone);
                                        }
                                        if (itemId.equalsIgnoreCase("Email")) {
                                            jSonObjectHelper(dataDetailItemObject, "邮箱",
                                                    listEmail);
                                        }

                                    }
                                    if (user == null) {
                                        user = userNew;
                                    }
                                    // Local keys are added so that a field the database holds but
                                    // the reply lacks still counts, as long as config allows it.
                                    // For example, server ids {userName, selfIntro}, local keys
                                    // {Gender} and allowed names {Gender, selfIntro, Email} give
                                    // netSet {Gender, selfIntro}.
                                    if (localSet != null && localSet.size() > 0) {
                                        netSet.addAll(localSet);
                                    }
                                    // Without an allowed-name set the method returns here. The
                                    // lists were cleared, but showView is not called and the
                                    // adapters are not notified.
                                    if (retrainSet != null) {
                                        netSet.retainAll(retrainSet);
                                        // 处理可编辑项
                                        deleteHeleper(netSet, "Email");
                                        // Together with the "Email" call just above, these calls
                                        // remove from listPhone any probe-equal row whose id did
                                        // not survive in netSet; see deleteHeleper.
                                        deleteHeleper(netSet, "mobilePhone");
                                        deleteHeleper(netSet, "ContactTel");
                                        deleteHeleper(netSet, "dormitoryTel");
                                        deleteHeleper(netSet, "Field4");
                                        // The phone, mail and im arrays hold the extra entries.
                                        // getJSONArray throws when a key is absent, which jumps to
                                        // the catch below, logs the error and skips showView.
                                        JSONArray phoneArrays = dataJson.getJSONArray("phone");
                                        if (phoneArrays != null && phoneArrays.length() > 0) {
                                            JSonArrayHelper(phoneArrays, "联系方式", listPhone);
                                        }
                                        JSONArray mailArrays = dataJson.getJSONArray("mail");
                                        if (mailArrays != null && mailArrays.length() > 0) {
                                            JSonArrayHelper(mailArrays, "邮箱", listEmail);
                                        }

                                        JSONArray imArrays = dataJson.getJSONArray("im");
                                        // Each server IM entry adds one "p" item to permission1,
                                        // and both placeholders share this one list object. With
                                        // three server entries, each placeholder carries three "p"
                                        // items.
                                        if (imArrays != null && imArrays.length() > 0) {
                                            // 即时通讯
                                            List<AttributesItem> permission1 = new ArrayList<AttributesItem>();
                                            for (int j = 0; j < imArrays.length(); j++) {
                                                AttributesItem item3 = new AttributesItem();
                                                item3.setId("p");
                                                permission1.add(item3);
                                                JSONObject o = imArrays.getJSONObject(j);
                                                String name = o.getString("name");
                                                if (name.equals("QQ")) {
                                                    hasQQ = true;
                                                } else if (name.equals("微信")) {
                                                    hasWeiXin = true;
                                                }
                                            }
                                            // Adds an empty placeholder for each missing IM type.
                                            if (!hasQQ) {
                                                // Placeholders get a random id, empty content and
                                                // extra set to true, so they count toward the add
                                                // limit in showView.
                                                ContactSomeOneItem item1 = new ContactSomeOneItem();
                                                item1.setId(SeuUtil.getUUID());
                                                item1.setContent("");
                                                item1.setName("QQ");
                                                item1.setType("即时通讯");
                                                item1.setExtra(true);
                                                item1.setPermission(permission1);
                                                listLiveMsg.add(item1);
                                            }
                                            if (!hasWeiXin) {
                                                ContactSomeOneItem item2 = new ContactSomeOneItem();
                                                item2.setId(SeuUtil.getUUID());
                                                item2.setContent("");
                                                item2.setName("微信");
                                                item2.setType("即时通讯");
                                                item2.setExtra(true);
                                                item2.setPermission(permission1);
                                                listLiveMsg.add(item2);
                                            }
                                            // Server entries are added after the placeholders.
                                            // JSonArrayHelper puts an entry with the first
                                            // standard name at index 0 and one with the second
                                            // name at index 1, so the two standard rows stay at
                                            // the top in that order.
                                            JSonArrayHelper(imArrays, "即时通讯",
                                                    listLiveMsg);
                                        } else {

                                            // 即时通讯
                                            List<AttributesItem> permission1 = new ArrayList<AttributesItem>();
                                            // With no im entries, both placeholders are added and
                                            // share one list that holds a single "p".
                                            AttributesItem item3 = new AttributesItem();
                                            item3.setId("p");
                                            permission1.add(item3);

                                            ContactSomeOneItem item1 = new ContactSomeOneItem();
                                            item1.setId(SeuUtil.getUUID());
                                            item1.setContent("");
                                            item1.setName("QQ");
                                            item1.setType("即时通讯");
                                            item1.setExtra(true);
                                            item1.setPermission(permission1);
                                            listLiveMsg.add(item1);

                                            ContactSomeOneItem item2 = new ContactSomeOneItem();
                                            item2.setId(SeuUtil.getUUID());
                                            item2.setContent("");
                                            item2.setName("微信");
                                            item2.setType("即时通讯");
                                            item2.setExtra(true);
                                            item2.setPermission(permission1);
                                            listLiveMsg.add(item2);
                                        }
                                        // Rendering happens only on this path, after all three
                                        // lists and netSet are final.
                                        showView(netSet);
                                    } else {
                                        return;
                                    }

                                } else {
                                    SeuLogUtil.error(TAG, response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        // The base handler's onSuccess runs after parsing for every reply,
                        // including a null one.
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * 初始化数据层
     */
    private void initData() {
        // Each call starts a new ReadDataTask. It runs on create and again after the contact
        // editor returns.
        new ReadDataTask().execute();
    }

    private void updateCurrentUser() {
        // Marks the user as having a photo in two places. The local User row is written back with
        // createOrUpdate when it exists. SeuMobileUtil.updateUser runs even when the row is absent
        // or the database call fails.
        long userId = SeuMobileUtil.getCurrentUserId();
        DBHelper helper = DBHelper.getInstance(EditUserDetailActivity.this);
        try {
            Dao<User, Long> userDao = helper.getUserDao();
            User user = userDao.queryForId(userId);
            if (user != null) {
                user.setHasPhoto(true);
                userDao.createOrUpdate(user);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        SeuMobileUtil.updateUser("hasPhoto", 1);

    }

    private void uploadHeadToServer(final String srcPath) {
        // The dialog is dismissed in both onFailure and onSuccess.
        final ProgressDialog progressDialog = CommonProgressDialog.createCommonProgressDialog(this, null);
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(srcPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        RequestParams params = new RequestParams();
        // Sent as a multipart part named "file", with the fixed file name file.jpg and content
        // type image/jpeg.
        params.put("file", inputStream, "file.jpg", "image/jpeg", "file");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(
                Urls.Update_User_Photo_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        progressDialog.dismiss();
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                // On a "1" result, the picked file is marked with deleteOnExit, so
                                // it is removed only when the VM exits, not at this point.
                                if (response.getString("result").equals("1")) {
                                    File f = new File(srcPath);
                                    f.deleteOnExit();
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

                    @Override
                    public void onFinish() {
                        // onFinish runs after either outcome, so the avatar and header are
                        // reloaded from headUrl even when the upload failed.
                        super.onFinish();
                        //加载用户详情
                        initUserInfo();
                    }
                });
    }

    /**
     * 照相或选择本地图片完成后回调该方法<br>
     * 上传照片之后以及维护服务端
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored for every request code, so cancelling an
        // editor leaves the screen unchanged.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 1000) {
            if (data == null || data.getStringExtra("photoPath") == null) {
                return;
            }
            //更新本地user
            updateCurrentUser();

            String srcPath = data.getStringExtra("photoPath");
            try {
                // The picked image is written into the image loader's disk cache under headUrl, so
                // later loads of that key show the new photo even before the upload finishes.
                Bitmap bm = BitmapFactory.decodeFile(srcPath);
                // When headUrl does not start with "http", for example a local drawable name, it
                // is recomputed from the current user before being used as the cache key.
                if (!headUrl.startsWith("http")) {
                    User currentUser = SeuMobileUtil.getCurrentUser();
                    headUrl = ShowHeadUtil.getInstance(this).showContactListHead(currentUser, headImage);
                }
                ImageLoader.getInstance().getDiskCache().save(headUrl, bm);

                // Removing the memory cache entries for headUrl makes the next display read the
                // new disk copy instead of an earlier decoded bitmap.
                MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
                MemoryCacheUtils.removeFromCache(headUrl, memoryCache);
            } catch (IOException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

            // The upload starts after the local flag and the caches are updated; its onFinish
            // refreshes the header.
            uploadHeadToServer(srcPath);
        } else if (requestCode == 3019) {
            //联系方式
            hasQQ = false;
            // Both flags are cleared, together with the line above, before reloading.
            // getDataFromNet only ever sets them to true, so without the reset a deleted IM entry
            // would get no placeholder row.
            hasWeiXin = false;
            initData();
        } else if (requestCode == 3027) {
            //个人简介
            if (data != null) {
                // Content and share list are each applied only when present in the result. The
                // share label is recomputed afterwards in every case, even when data is null. The
                // gender and dormitory branches below follow the same pattern with their own keys,
                // and all three read the share list from "listPreviliege".
                if (data.getStringExtra("selfDesContent") != null)
                    selfNoteContent.setText(data.getStringExtra("selfDesContent"));
                if (data.getExtras().getSerializable("listPreviliege") != null) {
                    selfDesPriviList.clear();
                    selfDesPriviList.addAll((Collection<AttributesItem>) data.getExtras().getSerializable("listPreviliege"));
                }
            }
            String selfDes = SeuMobileUtil.getAttributePriviledge(selfDesPriviList);
            selfNoteShareView.setText(selfDes);
        } else if (requestCode == 3028) {
            //性别
            if (data != null) {
                if (data.getStringExtra("sexContent") != null)
                    sexView.setText(data.getStringExtra("sexContent"));
                if (data.getExtras().getSerializable("listPreviliege") != null) {
                    sexPriviList.clear();
                    sexPriviList.addAll((Collection<AttributesItem>) data.getExtras().getSerializable("listPreviliege"));
                }
            }
            String sex = SeuMobileUtil.getAttributePriviledge(sexPriviList);
            sexShareView.setText(sex);
        } else if (requestCode == 3049) {//宿舍
            if (data != null) {
                if (data.getStringExtra("dormitoryContent") != null)
                    dormitoryNameView.setText(data.getStringExtra("dormitoryContent"));
                if (data.getExtras().getSerializable("listPreviliege") != null) {
                    dormitoryPriviList.clear();
                    dormitoryPriviList.addAll((Collection<AttributesItem>) data.getExtras().getSerializable("listPreviliege"));
                }
            }
            String dormitory = SeuMobileUtil.getAttributePriviledge(dormitoryPriviList);
            dormitoryShareView.setText(dormitory);
        }
    }

    /**
     * Renders the profile after a network load. It marks every row editable, counts extra rows per
     * section for the add limits, and shows a section only when its list is non-empty. Each
     * single-value row is shown only when its key survived in netSet and the user holds a value.
     * It ends by refreshing the three adapters.
     */
    private void showView(Set<String> netSet) {
        int phoneNum = 0;
        for (ContactSomeOneItem phoneItem : listPhone) {
            phoneItem.setCanEdit(true);
            // Fixed fields from jSonObjectHelper are marked non-extra and IM placeholders are
            // marked extra. Rows from JSonArrayHelper keep whatever extra value a new
            // ContactSomeOneItem starts with.
            if (phoneItem.isExtra())
                phoneNum++;
        }
        int emailNum = 0;
        for (ContactSomeOneItem emailItem : listEmail) {
            emailItem.setCanEdit(true);
            if (emailItem.isExtra())
                emailNum++;
        }
        int liveMsgNum = 0;
        for (ContactSomeOneItem liveMsgItem : listLiveMsg) {
            liveMsgItem.setCanEdit(true);
            if (liveMsgItem.isExtra())
                liveMsgNum++;
        }
        if (listPhone.size() > 0) {
            intoPhoneLayout.setVisibility(View.VISIBLE);
        } else {
            intoPhoneLayout.setVisibility(View.GONE);
        }
        if (listEmail.size() > 0) {
            intoEmailLayout.setVisibility(View.VISIBLE);
        } else {
            intoEmailLayout.setVisibility(View.GONE);
        }
        if (listLiveMsg.size() > 0) {
            intoImLayout.setVisibility(View.VISIBLE);
        } else {
            intoImLayout.setVisibility(View.GONE);
        }

        // The add button hides once the count of extra items reaches the limit; the fixed fields
        // do not count toward it.
        if (checkLimit(phoneNum)) {
            // With the default limit of 4, three extra phone rows keep the add button visible and
            // a fourth hides it.
            addPhoneLayout.setVisibility(View.GONE);
        } else {
            addPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (checkLimit(emailNum)) {
            addEmailLayout.setVisibility(View.GONE);
        } else {
            addEmailLayout.setVisibility(View.VISIBLE);
        }
        if (checkLimit(liveMsgNum)) {
            addImLayout.setVisibility(View.GONE);
        } else {
            addImLayout.setVisibility(View.VISIBLE);
        }
        // Self-introduction also stays hidden whenever Urls.TargetType is 241, whatever the data.
        if (netSet.contains("selfIntro") && user.getSelefIntroduce() != null && Urls.TargetType != 241) {
            selfNoteLayout.setVisibility(View.VISIBLE);
            String selfDes = SeuMobileUtil.getAttributePriviledge(selfDesPriviList);
            selfNoteShareView.setText(selfDes);
            selfNoteContent.setText(user.getSelefIntroduce());
        } else {
            selfNoteLayout.setVisibility(View.GONE);
        }

        if (netSet.contains("dormitory") && user.getDormitoryAddr() != null) {
            dormitoryLayout.setVisibility(View.VISIBLE);
            String dormitory = SeuMobileUtil.getAttributePriviledge(dormitoryPriviList);
            dormitoryShareView.setText(dormitory);
            dormitoryNameView.setText(user.getDormitoryAddr());
        } else {
            dormitoryLayout.setVisibility(View.GONE);
        }

        // A sex value of "1" shows the first label; any other non-null value, including an empty
        // string, shows the second.
        if (netSet.contains("Gender") && user.getSex() != null) {
            sexLayout.setVisibility(View.VISIBLE);
            String sex = SeuMobileUtil.getAttributePriviledge(sexPriviList);
            sexShareView.setText(sex);
            sexView.setText(user.getSex().equals("1") ? "男" : "女");
        } else {
            sexLayout.setVisibility(View.GONE);
        }
        adapterPhone.notifyDataSetChanged();
        adapterEmail.notifyDataSetChanged();
        adapterLiveMsg.notifyDataSetChanged();
        initDone = true;
    }

    /**
     * Turns each object of a server array into a row of the given type using its id, value and
     * name. Shares follow the same rule as for the single fields, but the items are not marked
     * selected. Unlike jSonObjectHelper, it does not consult retrainMap and sets neither the extra
     * flag nor edit rights. A JSONException while reading an entry's fields is logged and the loop
     * moves on to the next entry.
     */
    void JSonArrayHelper(JSONArray permissionArray, String type, List<ContactSomeOneItem> list) {
        for (int i = 0; i < permissionArray.length(); i++) {
            JSONObject o = null;
            try {
                o = permissionArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            ContactSomeOneItem item = new ContactSomeOneItem();
            try {
                item.setId(o.getString("id"));
                item.setContent(o.getString("value"));
                item.setName(o.getString("name"));
                item.setType(type);
                List<AttributesItem> permission1 = new ArrayList<AttributesItem>();
                if (o.has("shares")) {
                    JSONArray shares = o.getJSONArray("shares");
                    if (shares != null && shares.length() > 0 && shares.getString(0).length() > 0) {
                        for (int j = 0; j < shares.length(); j++) {
                            AttributesItem item3 = new AttributesItem();
                            item3.setId(shares.getString(j));
                            permission1.add(item3);
                        }
                        item.setPermission(permission1);
                    } else {
                        AttributesItem item3 = new AttributesItem();
                        item3.setId("p");
                        permission1.add(item3);
                        item.setPermission(permission1);
                    }
                }
                // Insertion order: into an empty list every item is appended. Otherwise an item
                // with the first standard IM name goes to index 0, one with the second name goes
                // to index 1, and the rest are appended. For example, [P] followed by entries
                // named X and then the second name gives [P, X], then [P, second, X].
                if (list.isEmpty()) {
                    if (item.getName().equals("QQ")) {
                        list.add(item);
                    } else if (item.getName().equals("微信")) {
                        list.add(item);
                    } else {
                        list.add(item);
                    }
                } else {
                    if (item.getName().equals("QQ")) {
                        list.add(0, item);
                    } else if (item.getName().equals("微信")) {
                        list.add(1, item);
                    } else {
                        list.add(item);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    }

    /**
     * Builds one fixed-field row from a "normal" item. An id equal to "email" in any case is
     * stored as "Email". An id that is not a key of retrainMap is dropped; otherwise the row
     * copies that id's edit rights and tip and is marked non-extra. Shares follow the usual rule.
     * When Urls.TargetType is 241, a row whose name equals the literal tested below is not added.
     */
    void jSonObjectHelper(JSONObject o, String type, List<ContactSomeOneItem> list) {
        ContactSomeOneItem item = new ContactSomeOneItem();
        try {
            String id = null;
            if (o.getString("id").equalsIgnoreCase("email")) {
                id = "Email";
            } else {
                id = o.getString("id");
            }
            if (!retrainMap.containsKey(id)) {
                return;
            }
            item.setCanUpdateShare(retrainMap.get(id).isCanUpdateShare());
            item.setCanUpdateContent(retrainMap.get(id).isCanUpdateContent());
            item.setCannotUpdateContentTip(retrainMap.get(id).getCannotUpdateContentTip());

            item.setId(id);
            item.setContent(o.getString("value"));
            item.setName(o.getString("name"));
            item.setType(type);
            item.setExtra(false);
            List<AttributesItem> permission1 = new ArrayList<AttributesItem>();
            if (o.has("shares")) {
                JSONArray shares = o.getJSONArray("shares");
                if (shares != null && shares.length() > 0 && shares.getString(0).length() > 0) {
                    for (int j = 0; j < shares.length(); j++) {
                        AttributesItem item3 = new AttributesItem();
                        item3.setId(shares.getString(j));
                        permission1.add(item3);
                    }
                    item.setPermission(permission1);
                } else {
                    AttributesItem item3 = new AttributesItem();
                    item3.setId("p");
                    permission1.add(item3);
                    item.setPermission(permission1);
                }
            }
            if (Urls.TargetType == 241) {
                //手机短号不显示
                if (!item.getName().equals("手机短号")) {
                    list.add(item);
                }
            } else {
                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }


    /**
     * Only when netSet lacks the given id, removes from listPhone the first entry that equals a
     * probe item carrying just that id. Matching is decided by ContactSomeOneItem.equals, and
     * listPhone is searched for every id, including "Email".
     */
    private void deleteHeleper(Set<String> netSet, String phone) {
        if (!netSet.contains(phone)) {
            ContactSomeOneItem item = new ContactSomeOneItem();
            item.setId(phone);
            listPhone.remove(item);
        }
    }

    /**
     * Loads two things from SystemConfigUtil: the allowed field names, and the per-field edit
     * rules for the current user type. It then copies the self-introduction, gender and dormitory
     * rules into fields. If the self-introduction or gender rule is absent, that field's flags
     * stay false and its tip stays null. An absent dormitory rule sets both flags to false and the
     * tip to an empty string. Called from initViews before any flag is read.
     */
    private void loadRetrainSet() {
        restrainSet = SystemConfigUtil.getInstance(getApplicationContext()).getPropertyNamesByType();
        //获取移动客户用户类型显示与编辑不同字段
        String usertype = SystemConfigUtil.getInstance(getApplicationContext()).getType();
        retrainMap = SystemConfigUtil.getInstance(getApplicationContext()).getPropertysCan(usertype);

        CanUpdateTool selfDescripTool = retrainMap.get("selfIntro");
        if (selfDescripTool != null) {
            selfDescripCanUpdateContent = selfDescripTool.isCanUpdateContent();
            selfDescripCanUpdateShare = selfDescripTool.isCanUpdateShare();
            cannotUpdateSelfDesTip = selfDescripTool.getCannotUpdateContentTip();
        }

        CanUpdateTool sexTool = retrainMap.get("Gender");
        if (sexTool != null) {
            sexCanUpdateContent = sexTool.isCanUpdateContent();
            sexCanUpdateShare = sexTool.isCanUpdateShare();
            cannotUpdateSexContentTip = sexTool.getCannotUpdateContentTip();
        }
        if (retrainMap.containsKey("dormitory")) {
            dormitoryCanUpdateContent = retrainMap.get("dormitory").isCanUpdateContent();
            dormitoryCanUpdateShare = retrainMap.get("dormitory").isCanUpdateShare();
            cannotUpdateDormitoryContentTip = retrainMap.get("dormitory").getCannotUpdateContentTip();
        } else {
            dormitoryCanUpdateContent = false;
            dormitoryCanUpdateShare = false;
            cannotUpdateDormitoryContentTip = "";
        }
    }

    /**
     * Reads the local user row off the UI thread and continues on the UI thread. doInBackground
     * returns the keys whose fields are non-null. onPostExecute passes them to getDataFromNet, or
     * only shows the name when offline.
     */
    class ReadDataTask extends AsyncTask<Object, Integer, Set<String>> {

        @Override
        protected Set<String> doInBackground(Object... params) {
            //本地存在的key
            Set<String> localSet = new HashSet<>();
            // An exception while reading is logged and the keys gathered so far are returned, so
            // the next step still runs.
            try {
                userDao = getDBHelper().getUserDao();
                User user = userDao.queryForId(userId);
                //读出的字段
                if (user == null) {
                    return localSet;
                }
                //性别
                if (user.getSex() != null) {
                    localSet.add("Gender");
                }
                if (user.getUserName() != null) {
                    localSet.add("userName");
                }
                if (user.getMobilePhone() != null)
                    localSet.add("mobilePhone");
                if (user.getTelephone() != null)
                    localSet.add("ContactTel");
                if (user.getSelefIntroduce() != null)
                    localSet.add("selfIntro");
                if (user.getDormitoryTel() != null)
                    localSet.add("dormitoryTel");
                // Field4 is left out of the local keys when Urls.TargetType is 241.
                if (user.getField4() != null && Urls.TargetType != 241)
                    localSet.add("Field4");
                if (user.getEmail() != null)
                    localSet.add("Email");
                //宿舍地址
                if (EditUserDetailActivity.this.user.getDormitoryAddr() != null) {
                    localSet.add("dormitory");
                }
                // The activity's field is replaced only here, on the background thread. The
                // dormitory test just above therefore read the earlier object, not the row just
                // loaded.
                EditUserDetailActivity.this.user = user;

            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return localSet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Set<String> set) {
            super.onPostExecute(set);
            // Runs on the UI thread, so getDataFromNet and loadUserInfo can update views. hasNet
            // is the value read in initViews.
            if (hasNet) {
                getDataFromNet(set, restrainSet);
            } else {
                loadUserInfo();
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only initDone is saved; the lists and views are rebuilt in onCreate.
        outState.putBoolean("initDone", initDone);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        initDone = savedInstanceState.getBoolean("initDone");
        if (initDone) {

        }
    }

    /**
     * 检查是否达到可添加的最大数量
     */
    private boolean checkLimit(int nums) {
        // Reads the persisted "maxAttrNumber" setting; when it is null or empty, the limit is 4. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        String qianDaoSettings = PreferenceUtil.getInstance(
                getApplicationContext()).queryPersistSysString(
                "maxAttrNumber");
        int qiandaoFormat = 4;
        if (qianDaoSettings != null && !qianDaoSettings.equals("")) {
            qiandaoFormat = Integer.parseInt(qianDaoSettings);
        }
        // True once nums reaches the limit: with a limit of 4, 3 gives false and 4 gives true.
        return nums >= qiandaoFormat;
    }
}
