/*
 * Shows one contact's profile page: a header with a blurred copy of the avatar, name and
 * department names, phone, e-mail and instant-messaging rows, signature, dormitory, remark, and
 * buttons to send a message, add or delete a friend, toggle a frequent contact or open more
 * operations. loadData reads the intent extras and looks the contact up in the local ORMLite
 * database, either as a Friend row or as a User row, and sets the boolean flags. ReadDataTask then
 * collects the field names the local user row has, and either getDataFromNet or showView turns
 * them into list rows. checkView turns the flags into visibility and clickability; it runs after
 * loadData and again from network callbacks that change the flags. Frequent-contact membership is
 * a JSON array stored in preferences under "general_contact" and mirrored in idsNames.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneAdapter;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.app.contact.MoreOperationAboutFriendActivity;
import com.minonix.iportal.app.contact.PictureActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.BitmapUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.bulr.UtilBitmap;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.view.HeadZoomScrollView;
import com.minonix.iportal.xlistview.SimpleScrollListView;

import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUserDetailActivity extends SudyActivity {
    /**
     * Static, so one value is shared by every instance and keeps the last value written.
     * getDataFromNet assigns it with Integer.parseInt when the server sends a non-empty "identity"
     * attribute; otherwise it is left as it was.
     */
    public static int identity = 0;//用户类型

    private ImageView backIv;//返回

    private ImageView headerBg;//头部背景，图片高斯模糊效果

    private LinearLayout addLayout;//常用
    private TextView addTv;//常用文本
    /**
     * Holds the "+" or "-" sign shown next to addTv. Each place that changes the frequent-contact
     * state sets the sign and the text together.
     */
    private TextView mFavState;

    private CircleImageView headImage;//用户头像

    private TextView userNameTv;//用户名称
    private TextView userJob;//用户职位信息

    private Button sendMsgBtn;//发送消息
    private Button addFriendBtn;//添加好友

    private TextView signatureTv;//个人签名
    private SimpleScrollListView phoneListView;
    private SimpleScrollListView emailListView;
    private SimpleScrollListView imListView;

    private TextView markTv;//备注内容
    private TextView markTypeTv;//备注类型（设置备注、备注）
    private LinearLayout signatureLayout;//个人签名布局
    private LinearLayout setMarkLayout;

    private LinearLayout dormitoryLayout;//寝室信息整体布局
    private TextView dormitoryContentView;//寝室信息文本内容

    private HeadZoomScrollView zoomScrollView;//带缩放和背景图片的scrollview
    private ImageView moreOptionView;//更多操作
    /**
     * Set to false for friend entries, for the user's own profile and after a successful server
     * friend check. checkView hides the remark row whenever it is false.
     */
    private boolean hasRemarkTag = true;//是否有备注标志
    /**
     * Decides what the add-friend button does. When true, addFriend asks for confirmation and then
     * calls deleteDataFromNet. When false, it opens the add-confirmation screen. A friend group id
     * of -10 is treated as not a friend everywhere it is read.
     */
    private boolean isFriend = false;//是否为好友标志：false为非好友
    /**
     * True only when a User row for contactId exists locally. getDataFromNet uses it to pick the
     * head helper, and a successful friend deletion copies it into msgTag.
     */
    private boolean isInLocal = false;//是否是本地用户
    private String remarkContent = "";//备注内容
    /**
     * Cleared when the contact has no local User row. Set back to true when the server friend
     * check succeeds, or after a deletion if the user is local. When false, the send button is
     * greyed and unclickable, and the frequent toggle stays usable only if the contact is already
     * a frequent contact.
     */
    private boolean msgTag = true;//是否可以发送消息标志

    private final String GENERAL_CONTACT_ADD = "添加常用";
    private final String GENERAL_CONTACT_DELETE = "移除常用";

    private Bundle bundle;
    /**
     * On the friend path this comes from the Friend row, so it can differ from contactId. On the
     * user path it equals contactId. Server calls, checkFav and the own-profile checks all compare
     * against this value.
     */
    private long userId;//userId 用户 ID（接口返回值）
    private long myId;//用户自己ID
    /**
     * Taken from the "user" long extra, so it is 0 when that extra is missing. It is a Friend
     * primary key when fromType is "friend", and a user id otherwise.
     */
    private long contactId;//联系人用户ID或者好友ID
    private User user;//用户对象
    private String userName;

    private Toolbar toolbar;
    private TextView titleTv;

    private ContactSomeOneAdapter phoneAdapter;
    private ContactSomeOneAdapter emailAdapter;
    private ContactSomeOneAdapter imAdapter;

    private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<ContactSomeOneItem>();

    private Dao<User, Long> userDao;
    private DBHelper dbHelper;
    private Dao<Friend, Long> friendDao;
    private Dao<Department, Long> deptDao;
    private Dao<DepartmentUser, Long> deptUserDao;


    private boolean hasNet = false;
    private String headUrl;//头像链接
    private String fromActivity;//来自哪儿
    /**
     * A JSON array of objects, each of which carries an "id". It is replaced by the server's
     * "data" array after every successful add or remove, so checkFav always reads the latest list
     * the server returned.
     */
    private String idsNames;//常用用户ID和昵称名字（JSON数组）
    boolean generalContactAddedTag = false;//是否被添加到常用
    /**
     * Assigned in loadData, in the friend callbacks and from the more-operations result. checkView
     * shows the icon only when this flag is true and Urls.SendMsg is also 1.
     */
    private boolean moreOperateTag = false;//更多操作图标显示的标志：true显示图标，false不显示图标
    private Friend friend;
    /**
     * Field names allowed on the user's own profile. Whenever myId equals userId, the displayed
     * field set is intersected with this set before rendering.
     */
    private Set<String> restrainSet;//字段限制集合---我的个人资料跟联系人的区分

    /**
     * Gates addFav in the header touch listener. It is updated together with
     * addLayout.setClickable, so the touch path and the click state agree.
     */
    private boolean isCanClick = true;//is or not can click add friend image layout

    /**
     * Fetches the shared DBHelper once and then reuses the cached reference for every DAO lookup
     * in this class.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the inherited flag already holds false while the base
        // class's onCreate runs.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_user_detail);
        // initView ends by calling loadData, so the views are bound before any flag or data is
        // applied to them.
        initView();
    }

    private void initView() {
        // Sampled only once per initView call. ReadDataTask later reads this value to choose
        // between the server request and local-only rendering, so a connection that appears
        // afterwards is not noticed until initView runs again.
        hasNet = NetWorkHelper.isNetworkAvailable(getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleTv = (TextView) findViewById(R.id.title_name);
        backIv = (ImageView) findViewById(R.id.title_back);
        headerBg = (ImageView) findViewById(R.id.header);
        addLayout = (LinearLayout) findViewById(R.id.add);
        addTv = (TextView) findViewById(R.id.add_tv);
        mFavState = (TextView) findViewById(R.id.state_fav);
        headImage = (CircleImageView) findViewById(R.id.user_head);
        userNameTv = (TextView) findViewById(R.id.user_name);
        userJob = (TextView) findViewById(R.id.user_job);
        sendMsgBtn = (Button) findViewById(R.id.send_msg);
        // This only hides the button. checkView can show it again when Urls.NanWaiTeacher is 1 and
        // the contact is not the current user.
        if (Urls.SendMsg == 0) {
            sendMsgBtn.setVisibility(View.GONE);
        }
        addFriendBtn = (Button) findViewById(R.id.add_friend);
        signatureTv = (TextView) findViewById(R.id.signature);
        phoneListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_phone);
        emailListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_email);
        imListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_im);
        markTv = (TextView) findViewById(R.id.mark);
        markTypeTv = (TextView) findViewById(R.id.mark_type);
        moreOptionView = (ImageView) findViewById(R.id.contactsomeone_moreoption_view);
        signatureLayout = (LinearLayout) findViewById(R.id.mark_layout);
        setMarkLayout = (LinearLayout) findViewById(R.id.set_mark_layout);
        dormitoryLayout = (LinearLayout) findViewById(R.id.dormitory_layout);
        dormitoryContentView = (TextView) findViewById(R.id.dormitory_content_view);
        RelativeLayout zoomLayout = (RelativeLayout) findViewById(R.id.zoomview);
        zoomScrollView = (HeadZoomScrollView) findViewById(R.id.scrollview);
        // Gives the scroll view the header layout it works on; the scroll listener below reacts to
        // the same scroll view.
        zoomScrollView.setZoomView(zoomLayout);

        // The activity itself is the click listener; onClick dispatches on the view id.
        backIv.setOnClickListener(this);
        sendMsgBtn.setOnClickListener(this);
        addFriendBtn.setOnClickListener(this);
        setMarkLayout.setOnClickListener(this);
        moreOptionView.setOnClickListener(this);

        //设置adapter
        phoneAdapter = new ContactSomeOneAdapter(ContactUserDetailActivity.this, listPhone);
        // Each adapter wraps one of the three list fields. Later code clears and fills those same
        // list objects and then calls notifyDataSetChanged, so the fields must keep pointing at
        // the lists the adapters hold.
        phoneListView.setAdapter(phoneAdapter);

        emailAdapter = new ContactSomeOneAdapter(ContactUserDetailActivity.this, listEmail);
        emailListView.setAdapter(emailAdapter);

        imAdapter = new ContactSomeOneAdapter(ContactUserDetailActivity.this, listLiveMsg);
        imListView.setAdapter(imAdapter);

        // Opens the full-size picture screen with whatever head URL has been resolved so far; this
        // can still be null if no head was found.
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(activity, PictureActivity.class);
                intent.putExtra("url", headUrl);
                startActivity(intent);
            }
        });

        zoomScrollView.setOnScrollListener(new HeadZoomScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollX, int scrollY, int oldX, int oldY) {

                // The 100 dp threshold is converted to pixels, for example 300 px at density 3.
                // Scrolling past it shows the title on a white toolbar with a black back arrow.
                // Scrolling back above it restores the transparent toolbar, an empty title and a
                // white arrow.
                if (scrollY > UICommonUtil.dp2px(ContactUserDetailActivity.this, 100)) {
                    titleTv.setText("个人资料");
                    toolbar.setBackgroundColor(Color.WHITE);
                    backIv.setImageResource(R.drawable.nav_back_black);
                } else {
                    backIv.setImageResource(R.drawable.nav_back_white);
                    titleTv.setText("");
                    toolbar.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });

        // Touches on the header background are hit-tested against the screen rectangle of
        // addLayout. This lets the favourite toggle react even when the header draws over it. The
        // listener returns false, so the touch still goes to the header. Only the down event of a
        // gesture that lands inside the rectangle calls addFav.
        headerBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Raw coordinates are used because calcViewScreenLocation returns screen
                // coordinates; getX and getY would be relative to headerBg.
                float x = motionEvent.getRawX();
                float y = motionEvent.getRawY();

                RectF addLayoutRectF = calcViewScreenLocation(addLayout);
                if (addLayoutRectF.contains(x, y) && motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (isCanClick) {
                        addFav();
                    }
                }
                return false;

            }
        });

        loadData();
    }

    //获取到view 位于手机屏幕的矩形
    public static RectF calcViewScreenLocation(View view) {

        int[] lovation = new int[2];
        //获取控件在屏幕中的位置，返回的数组分别为控件左顶点的 x、y 的值
        view.getLocationOnScreen(lovation);

        // Builds the rectangle from the top-left screen position and the view's size. For example,
        // a view at (40, 600) that is 200 by 80 gives RectF(40, 600, 240, 680).
        RectF rectF = new RectF(lovation[0], lovation[1], lovation[0] + view.getWidth(), lovation[1] + view.getHeight());

        return rectF;

    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Loaded first because the own-profile paths in ReadDataTask and getDataFromNet intersect
        // the field set with restrainSet.
        loadRetrainSet();

        myId = SeuMobileUtil.getCurrentUserId();

        //获取常用名字和ID
        idsNames = PreferenceUtil.getInstance(this).queryPersistUserString("general_contact");

        // With no extras every id stays 0 and no lookup runs. initListViewsData and checkView
        // still run with the default flags.
        bundle = getIntent().getExtras();

        if (bundle != null) {
            // Bundle.getLong returns 0 when the key is absent, which then matches no local row.
            contactId = bundle.getLong("user");
            userName = bundle.getString("userName");
            userNameTv.setText(userName != null ? userName : "");

            if (bundle.getString("fromActivity") != null) {
                fromActivity = bundle.getString("fromActivity");
            }

            // The "friend" source means contactId is a Friend primary key, not a user id. This
            // path always turns on more operations and turns off the remark row.
            if (bundle.getString("fromType") != null && bundle.getString("fromType").equals("friend")) {//联系人的用户是另外一种类型---朋友

                moreOperateTag = true;
                hasRemarkTag = false;

                // A database error leaves friend null, so userId, the name and the friend button
                // keep their defaults.
                try {
                    friendDao = getHelper().getFriendDao();
                    friend = friendDao.queryForId(contactId);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                if (friend != null) {
                    userId = friend.getUserId();
                    String job = queryDepartmentNamesForUid(friend.getUserId());
                    if (job != null && !"".equals(job)) {
                        userJob.setText(job.trim());
                        userJob.setVisibility(View.VISIBLE);
                    }
                    userNameTv.setVisibility(View.VISIBLE);
                    userNameTv.setText(friend.getUserName());
                    // A group id of -10 marks a stored relation that is not an actual friendship,
                    // so the button offers adding.
                    if (friend.getGroupId() == -10L) {
                        isFriend = false;
                        addFriendBtn.setText("加好友");
                    } else {
                        isFriend = true;
                        addFriendBtn.setText("删除好友");
                    }
                }

                // Called even when friend is null. Only a non-null URL is kept and blurred into
                // the header background.
                String headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showFriendListHead(friend, headImage);
                if (headUrl != null) {
                    this.headUrl = headUrl;
                    showImage(this.headUrl, headerBg);
                }
            } else {
                // On this path contactId is a user id. The department names are queried before the
                // User row is read, and both use the same id.
                String job = queryDepartmentNamesForUid(contactId);
                userId = contactId;

                try {
                    userDao = getHelper().getUserDao();
                    user = userDao.queryForId(contactId);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }

                if (user != null) {
                    isInLocal = true;
                    // Viewing one's own profile: no remark row and no more-operations icon. The
                    // friend lookup is skipped entirely.
                    if (myId == user.getId()) {//针对个人资料
                        moreOperateTag = false;
                        hasRemarkTag = false;
                    } else {
                        // A non-empty stored remark is shown under the "remark" label. Otherwise
                        // the row shows the set-remark prompt, and remarkContent stays "".
                        if (user.getRemark() != null && !"".equals(user.getRemark())) {
                            markTv.setText(user.getRemark());
                            remarkContent = user.getRemark();
                            markTypeTv.setText("备注");
                        } else {
                            markTypeTv.setText("设置备注");
                        }
                        // A friend lookup happens only when Urls.NeedMsg is 1; otherwise the
                        // contact is shown as a plain user.
                        if (Urls.NeedMsg == 1) {
                            try {
                                friendDao = getHelper().getFriendDao();
                                // The row must match both the contact's user id and the current
                                // owner, so friend rows stored for another account are not picked
                                // up.
                                friend = friendDao.queryBuilder().where().eq("userId", contactId).and().eq("ownerId", myId).queryForFirst();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            if (friend != null) {
                                moreOperateTag = true;
                                if (friend.getGroupId() == -10L) {
                                    isFriend = false;
                                    addFriendBtn.setText("加好友");
                                } else {
                                    isFriend = true;
                                    addFriendBtn.setText("删除好友");
                                }
                            } else {
                                // No local Friend row: the server is asked instead, but only under
                                // these three configuration values. The answer arrives
                                // asynchronously and re-runs checkView.
                                if (Urls.IndexBarType == 1 && Urls.NeedMsg == 1 && Urls.NanWaiTeacher == 0) {
                                    checkFriendById(contactId);
                                }
                            }
                        }
                    }

                    // queryDepartmentNamesForUid returns "" rather than null, so trim is safe
                    // here. For example, "Dept A   Dept B   " becomes "Dept A   Dept B".
                    userJob.setText(job.trim());
                    userJob.setVisibility(View.VISIBLE);
                    userNameTv.setVisibility(View.VISIBLE);
                    userNameTv.setText(user.getUserName());
                    //头像资源获取
                    String headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, headImage);
                    if (headUrl != null) {
                        this.headUrl = headUrl;
                        showImage(this.headUrl, headerBg);
                    }
                } else {

                    // Without a local User row, messaging is disabled unless the server friend
                    // check later succeeds and sets msgTag back to true.
                    msgTag = false;
                    isInLocal = false;
                    if (Urls.IndexBarType == 1 && Urls.NeedMsg == 1 && Urls.NanWaiTeacher == 0) {
                        checkFriendById(contactId);
                    }
                }
            }
        }
        // Both calls run right away with the flags set above. The data task and any network
        // callbacks finish later and update the lists and flags again.
        initListViewsData();
        checkView();
    }

    private void initListViewsData() {
        // The lists are cleared before the task starts, so calling initView again does not
        // duplicate rows; showView only appends.
        listPhone.clear();
        listEmail.clear();
        listLiveMsg.clear();

        // The local User row is read on a background thread. onPostExecute then continues on the
        // main thread.
        new ReadDataTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The image loader is resumed here and paused in onPause, so it works only while this
        // screen is in the foreground.
        ImageLoader.getInstance().resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_msg:
                sendMessage();
                break;
            case R.id.add_friend:
                addFriend();
                break;
            case R.id.contactsomeone_moreoption_view:
                moreListener();
                break;
            case R.id.set_mark_layout:
                setMark();
                break;
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void moreListener() {
        // The friend list is refreshed from the server before the more-operations screen opens.
        FriendUtil.initFriendFomeNet(getApplicationContext());//刷新好友列表
        Intent intent = new Intent(this, MoreOperationAboutFriendActivity.class);
        intent.putExtra("fromActivity", fromActivity);
        intent.putExtra("userId", userId);
        // Request code 3036 is matched in onActivityResult, which rebuilds the screen when the
        // result is OK.
        startActivityForResult(intent, 3036);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored for both request codes, including a back
        // press.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Result of the remark editor started by setMark. A missing intent or a missing "remark"
        // extra changes nothing. A remark that is empty after trimming switches the label back to
        // the set-remark prompt.
        if (requestCode == 3003) {
            if (data == null) {
                return;
            }
            if (data.getStringExtra("remark") == null) {
                return;
            }
            if (data.getStringExtra("remark").trim().equals("")) {
                markTypeTv.setText("设置备注");
            } else {
                markTv.setText(data.getStringExtra("remark"));
                markTypeTv.setText("备注");
            }
            // The untrimmed value is stored, and it is what setMark passes to the editor next
            // time.
            remarkContent = data.getStringExtra("remark");
        }
        if (requestCode == 3036) {//更多操作跳转
            if (data != null) {
                // "notFriend" defaults to false when the extra is absent.
                moreOperateTag = data.getBooleanExtra("notFriend", false);
            }
            // Re-binds the views and reruns loadData, whose branches can assign moreOperateTag
            // again, then reloads the fields.
            initView();
        }

    }

    // 设置备注
    private void setMark() {
        // Passes the contact id and the current remark, and marks the request as coming from a
        // user entry. The result comes back under request code 3003.
        Intent intent = new Intent(getApplicationContext(), ContactMarkEditActivity.class);
        intent.putExtra("userId", contactId);
        intent.putExtra("remark", remarkContent);
        intent.putExtra("fromType", "user");
        startActivityForResult(intent, 3003);
    }

    /**
     * 添加好友
     */
    private void addFriend() {
        // Deletion needs confirmation, and it uses the user id and group id of the Friend held in
        // the friend field. That field is set in loadData or by checkFriendById.
        if (isFriend) {
            AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                @Override
                public void onConfirm() {
                    deleteDataFromNet(friend.getUserId() + "", friend.getGroupId());
                }
            }, getResources().getString(R.string.tip_delete_friend_before));
        } else {
            // Adding is delegated to the confirmation screen; this activity does not wait for a
            // result from it.
            Intent intent = new Intent(getApplicationContext(), MsgFriendsAddConfirmActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("userName", userName);
            intent.putExtra("from", "ContactUserDetailActivity");
            startActivity(intent);
        }
    }

    /**
     * 发送消息
     */
    private void sendMessage() {
        Intent intent = new Intent(getApplicationContext(), DialogPersonActivity.class);
        // Both ends are wrapped as Address("u", id) strings. For example, myId 7 produces the
        // address string of "u" and "7".
        Address me = new Address("u", myId + "");
        intent.putExtra("userId", me.toString());
        // On one's own profile no target is added, so the dialog screen opens with only the
        // sender.
        if (myId != userId) {
            Address to = new Address("u", userId + "");
            intent.putExtra("targetId", to.toString());
            intent.putExtra("targetName", userName);
        }

        startActivity(intent);
    }

    /**
     * add to common contract
     */
    private void addFav() {
        // Acts as a toggle. The current idsNames decides between remove and add, and idsNames
        // changes only after the server reports success.
        if (checkFav()) {
            deleteGeneralContactFromNet(userId);
        } else {
            ContactItem item = new ContactItem();
            item.setId(userId);
            item.setName(userName);
            addGeneralContactToNet(item);
        }
    }


    /**
     * Sends one friend deletion. For example, user "123" in group 5 becomes the request field
     * friendDelete = {"groupId":5,"userId":["123"]}.
     */
    private void deleteDataFromNet(String mUserId, long groupId) {
        RequestParams params = new RequestParams();
        JSONObject obj = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            obj.put("groupId", groupId);
            array.put(mUserId);
            obj.put("userId", array);
        } catch (JSONException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }

        // The JSONObject is passed as is. If building it failed, the keys that were already put
        // are still sent.
        params.put("friendDelete", obj);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.DeleteFriend_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                // Success resets the button, the friend flags and the
                                // more-operations icon, and removes the local Friend row by its
                                // primary key.
                                if (response.getString("result").equals("1")) {
                                    addFriendBtn.setText(getResources().getString(R.string.friend_add_des));
                                    isFriend = false;
                                    moreOperateTag = false;
                                    toast(getResources().getString(R.string.tip_delete_friend_ed));
                                    try {
                                        getHelper().getFriendDao().executeRaw("delete from t_m_friend where id=?", String.valueOf(friend.getId()));
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }

                                    // After deletion, messaging stays enabled only for contacts
                                    // that exist in the local user table.
                                    if (isInLocal) {
                                        msgTag = true;
                                    } else {
                                        msgTag = false;
                                    }
                                    checkView();
                                } else {
                                    // Any result other than "1" only logs the server's reason; the
                                    // screen is left unchanged.
                                    String reason = response.getString("reason");
                                    SeuLogUtil.error(TAG, reason);
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                });
    }

    /**
     * 将常用联系人加到网上
     *
     * @param item
     */
    private void addGeneralContactToNet(final ContactItem item) {
        // The server answers with the whole updated frequent-contact array. It is saved to
        // preferences and idsNames, so checkFav and later screens see the new membership.
        RequestParams params = new RequestParams();
        params.put("act", "add");
        params.put("userId", item.getId());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    // A missing "data" array throws JSONException, which is
                                    // logged; in that case nothing is saved and the toggle is not
                                    // updated.
                                    JSONArray array = response
                                            .getJSONArray("data");
                                    PreferenceUtil.getInstance(getApplicationContext())
                                            .savePersistUser("general_contact", array.toString());
                                    mFavState.setText("-");
                                    addTv.setText(GENERAL_CONTACT_DELETE);
                                    idsNames = array.toString();
                                    generalContactAddedTag = true;
                                    toast("添加成功");
                                } else {
                                    String reason = response.getString("reason");
                                    SeuLogUtil.error(TAG, reason);
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                });
    }

    /**
     * 将常用联系人从网上删除
     *
     * @param userId
     */
    private void deleteGeneralContactFromNet(long userId) {
        // Mirrors addGeneralContactToNet with act "del". The returned array replaces the stored
        // one in the same way.
        RequestParams params = new RequestParams();
        params.put("act", "del");
        params.put("userId", userId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    JSONArray array = response
                                            .getJSONArray("data");
                                    PreferenceUtil.getInstance(getApplicationContext())
                                            .savePersistUser("general_contact", array.toString());
                                    generalContactAddedTag = false;
                                    mFavState.setText("+");
                                    addTv.setText(GENERAL_CONTACT_ADD);
                                    idsNames = array.toString();
                                    toast("删除成功");
                                    // When messaging is disabled, the toggle stays clickable only
                                    // if the returned array still contains userId. Otherwise both
                                    // isCanClick and clickability are turned off.
                                    if (!msgTag) {
                                        if (checkFav()) {
                                            isCanClick = true;
                                            addLayout.setClickable(true);

                                        } else {
                                            isCanClick = false;
                                            addLayout.setClickable(false);
                                        }
                                    } else {
                                        isCanClick = true;
                                        addLayout.setClickable(true);
                                    }
                                } else {
                                    String reason = response.getString("reason");
                                    SeuLogUtil.error(TAG, reason);
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                });
    }

    /**
     * 获取字段限制集合
     */
    private void loadRetrainSet() {
        // Read once per loadData and kept for the own-profile filtering.
        restrainSet = SystemConfigUtil.getInstance(getApplicationContext()).getPropertyNamesByType();
    }

    /**
     * 获取用户部门名字
     *
     * @param id
     * @return
     */
    private String queryDepartmentNamesForUid(long id) {
        // Joins the name of every department linked to the user id, each name followed by three
        // spaces. Department rows that are missing are skipped. Any exception returns the names
        // collected so far, and a user with no departments gives "".
        String job = "";
        try {
            deptUserDao = getHelper().getDepartmentUserDao();
            deptDao = getHelper().getDeptDao();
            List<DepartmentUser> userDepts = deptUserDao.queryBuilder().where()
                    .eq("userId", id).query();
            for (int m = 0; m < userDepts.size(); m++) {
                long deptId = userDepts.get(m).getDeptId();
                Department dept = deptDao.queryForId(deptId);
                if (dept != null) {
                    // For example, two departments named A and B give "A   B   ", and callers trim
                    // the trailing spaces.
                    job += (dept.getName() + "   ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        return job;
    }

    /**
     * 通过userID查询好友信息，查到则保存到本地
     */
    private void checkFriendById(long userId) {
        // Asks the server whether this user is a friend. A result of "1" builds a Friend from
        // "data", stores it in the background and updates the flags; "0" or any other value marks
        // the contact as not a friend. checkView runs in every case where the response parses.
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable,
                                          org.json.JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          org.json.JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                // Result "1" also re-enables messaging, even for contacts missing
                                // from the local user table.
                                if (result.equals("1")) {
                                    msgTag = true;
                                    JSONObject friendObj = response.getJSONObject("data");
                                    Friend friend = new Friend();
                                    // id, userId and groupId are read with get().toString(), so
                                    // both a JSON number and a numeric string parse.
                                    friend.setId(Long.parseLong(friendObj.get("id").toString()));
                                    friend.setUserId(Long.parseLong(friendObj.get("userId").toString()));
                                    friend.setLoginName(friendObj.getString("loginName"));
                                    friend.setIconUrl(friendObj.getString("iconUrl"));
                                    // Only the string "1" counts as having a photo.
                                    friend.setHasPhoto(friendObj.getString("hasPhoto") != null && friendObj.getString("hasPhoto").equals("1"));
                                    friend.setSex(friendObj.getString("sex"));
                                    friend.setMobilePhone(friendObj.getString("mobilePhone"));
                                    friend.setTelephone(friendObj.getString("telePhone"));
                                    friend.setEmail(friendObj.getString("email"));
                                    friend.setPinyin(friendObj.getString("pinyin"));
                                    // An empty noteName is stored as an empty remark.
                                    String nodename = friendObj.getString("noteName");
                                    if (nodename != null && !nodename.equals("")) {
                                        friend.setRemark(nodename);
                                    } else {
                                        friend.setRemark("");
                                    }
                                    friend.setUserName(friendObj.getString("userName"));
                                    friend.setGroupId(Long.parseLong(friendObj.get("groupId").toString()));
                                    // Field4 and isActivated are optional and checked with has().
                                    // The other keys are read with getString, which throws when a
                                    // key is missing; that skips the rest, including checkView.
                                    friend.setField4(friendObj.has("Field4") ? friendObj.getString("Field4") : "");
                                    friend.setActivated(friendObj.has("isActivated")
                                            && friendObj.getString("isActivated").equals("1"));
                                    // The owner is set to the current user so the userId and
                                    // ownerId query in loadData finds this row next time.
                                    friend.setOwnerId(myId);

                                    // Kept in the field so that deleting the friend later can use
                                    // its user id, group id and row id.
                                    ContactUserDetailActivity.this.friend = friend;

                                    new MyInsertArticleDBTask().execute(friend);

                                    if (friend.getGroupId() == -10L) {
                                        isFriend = false;
                                        addFriendBtn.setText("加好友");
                                    } else {
                                        isFriend = true;
                                        addFriendBtn.setText("删除好友");
                                    }
                                    moreOperateTag = true;
                                    // A server-known friend gets the more-operations icon and no
                                    // remark row, the same as the friend path in loadData.
                                    hasRemarkTag = false;

                                } else if (result.equals("0")) {
                                    // "0" is logged as a failed request; any other value just
                                    // marks the contact as not a friend without logging.
                                    isFriend = false;
                                    addFriendBtn.setText("加好友");
                                    SeuLogUtil.error(TAG, "请求失败");
                                } else {
                                    isFriend = false;
                                    addFriendBtn.setText("加好友");
                                }

                                checkView();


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
     * 检查各个view状态
     */
    private void checkView() {
        // The send button's visibility changes here only on one's own profile (hidden) or when
        // NanWaiTeacher is 1 (shown). In all other cases it keeps what initView set from
        // Urls.SendMsg.
        if (myId == userId || Urls.NanWaiTeacher == 1) {
            if (myId == userId) {
                sendMsgBtn.setVisibility(View.GONE);
            } else {
                sendMsgBtn.setVisibility(View.VISIBLE);
            }
        }

        // Three cases. Messaging disabled and already a frequent contact: the toggle stays
        // clickable and offers removal. Messaging disabled and not a frequent contact: the toggle
        // is unclickable and hidden. Messaging enabled: the toggle is clickable and visible, and
        // offers add or remove according to checkFav.
        if (!msgTag) {//不可发送消息
            if (checkFav()) {
                isCanClick = true;
                addLayout.setClickable(true);
                mFavState.setText("-");
                addTv.setText(GENERAL_CONTACT_DELETE);
                addTv.setTextColor(getResources().getColor(R.color.white));

            } else {
                isCanClick = false;
                addLayout.setClickable(false);

                mFavState.setText("+");
                addTv.setText(GENERAL_CONTACT_ADD);
                addLayout.setVisibility(View.GONE);
                addTv.setTextColor(getResources().getColor(R.color.white));
            }
        } else {
            // With messaging enabled the toggle is always made visible, even after an earlier call
            // hid it.
            isCanClick = true;
            addLayout.setClickable(true);
            addLayout.setVisibility(View.VISIBLE);
            addTv.setTextColor(getResources().getColor(R.color.white));
            if (checkFav()) {
                mFavState.setText("-");
                addTv.setText(GENERAL_CONTACT_DELETE);
            } else {
                mFavState.setText("+");
                addTv.setText(GENERAL_CONTACT_ADD);
            }
        }

        // The send button is disabled through clickability and a grey style instead of being
        // hidden.
        if (msgTag) {
            sendMsgBtn.setClickable(true);
            sendMsgBtn.setTextColor(getResources().getColor(R.color.white));
            sendMsgBtn.setBackgroundResource(R.drawable.user_detail_enable_add_friend_shape);
        } else {
            sendMsgBtn.setClickable(false);
            sendMsgBtn.setTextColor(getResources().getColor(R.color.gray_light));
            sendMsgBtn.setBackgroundResource(R.drawable.user_detail_unable_add_friend_shape);
        }

        // A TargetType of 241 hides the remark row even when the remark is allowed.
        if (hasRemarkTag) {
            if (Urls.TargetType == 241) {
                setMarkLayout.setVisibility(View.GONE);
            } else {
                setMarkLayout.setVisibility(View.VISIBLE);
            }
        } else {
            setMarkLayout.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE, so the icon keeps its space in the layout.
        if (moreOperateTag && Urls.SendMsg == 1) {//针对个人资料title
            moreOptionView.setVisibility(View.VISIBLE);
        } else {
            moreOptionView.setVisibility(View.INVISIBLE);
        }
        // Applied last, so it overrides the toggle and friend-button states set above. Both are
        // hidden unless TargetType is 316 or both IndexBarType and NeedMsg are non-zero.
        if (Urls.TargetType != 316 && (Urls.IndexBarType == 0 || Urls.NeedMsg == 0)) {
            addLayout.setVisibility(View.GONE);
            addFriendBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 检查是否在常用联系人内
     *
     * @return
     */
    private boolean checkFav() {
        // Linear scan of idsNames for an entry whose trimmed "id" equals userId. For example,
        // '[{"id":" 42 "}]' with userId 42 gives true. A null or empty string, or JSON that does
        // not parse, gives false.
        boolean checkFav = false;
        if (idsNames == null || idsNames.length() == 0) {
            return checkFav;
        }
        try {
            JSONArray array = new JSONArray(idsNames);

            for (int m = 0; m < array.length(); m++) {
                // The id is read through toString and trimmed, so a number and a padded string
                // both parse.
                long id = Long.parseLong(array.getJSONObject(m).get("id")
                        .toString().trim());
                if (id == userId) {
                    checkFav = true;
                    return checkFav;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return checkFav;
    }


    /**
     * Wraps createOrUpdate in a batch call, so an existing row with the same id is updated instead
     * of duplicated. friendDao must already be assigned; MyInsertArticleDBTask assigns it first.
     */
    private void insertFriendDB(final Friend friend) throws Exception {
        friendDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                friendDao.createOrUpdate(friend);
                return null;
            }
        });
    }

    /**
     * 从网上获取数据
     *
     * @param fieldSet 字段集合
     */
    private void getDataFromNet(final LinkedHashSet<String> fieldSet) {
        // The user's own profile is fetched from the find endpoint and any other user from the
        // show endpoint; both send userId and require login.
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        String url = myId == userId ? Urls.FindUserAttribute_URL
                : Urls.ShowUserAttribute_URL;
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable,
                                          org.json.JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        // On failure the locally collected field set is shown instead, filtered in
                        // the same way for one's own profile.
                        if (myId == userId) {
                            fieldSet.retainAll(restrainSet);
                        }
                        showView(fieldSet);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          org.json.JSONObject response) {
                        if (response != null) {
                            // 先把列表内容清空
                            listPhone.clear();
                            listEmail.clear();
                            listLiveMsg.clear();
                            try {
                                // A result other than "1" logs the reason. The lists have already
                                // been cleared, so no contact rows remain from this call.
                                if (response.getString("result").equals("1")) {
                                    // Server keys are added first and the local keys after them.
                                    // LinkedHashSet drops duplicates and keeps the first position,
                                    // so the rows follow the server's order, and keys known only
                                    // locally come last.
                                    LinkedHashSet<String> keySet = new LinkedHashSet<String>();
                                    org.json.JSONObject data = response.getJSONObject("data");
                                    JSONArray normalArray = data.getJSONArray("normal");
                                    // 解析普通数据，更新用户数据
                                    User newUser = new User();
                                    for (int q = 0; q < normalArray.length(); q++) {
                                        org.json.JSONObject normalObj = normalArray.getJSONObject(q);
                                        String key = normalObj.getString("id");
                                        String value = normalObj.getString("value");
                                        // 为identity赋值
                                        if (key.equalsIgnoreCase("identity") && value.length() > 0) {
                                            // identity is set only when the value is non-empty; a
                                            // non-numeric value throws NumberFormatException.
                                            identity = Integer.parseInt(value);
                                        }
                                        //email字段名字统一为Email
                                        if (key.equalsIgnoreCase("email")) {
                                            // The key is renamed before it enters keySet, so
                                            // server "email" and the local "Email" become one key
                                            // and the later checks match it.
                                            key = "Email";
                                        }
                                        keySet.add(key);

                                        // Each recognised key is written both to newUser and to
                                        // the existing local user when there is one, so the
                                        // rendering below uses server values.
                                        if (key.equalsIgnoreCase("Gender")) {
                                            if (user != null && value != null) {
                                                user.setSex(value);
                                            }
                                            newUser.setSex(value);
                                        }

                                        if (key.equalsIgnoreCase("selfIntro")) {
                                            newUser.setSelefIntroduce(value);
                                            if (user != null) {
                                                user.setSelefIntroduce(value);
                                            }
                                        }
                                        if (key.equalsIgnoreCase("mobilePhone")) {
                                            newUser.setMobilePhone(value);
                                            if (user != null) {
                                                user.setMobilePhone(value);
                                            }
                                        }
                                        if (key.equalsIgnoreCase("ContactTel")) {
                                            newUser.setTelephone(value);
                                            if (user != null) {
                                                user.setTelephone(value);
                                            }
                                        }
                                        if (key.equalsIgnoreCase("dormitoryTel")) {
                                            newUser.setDormitoryTel(value);
                                            if (user != null) {
                                                user.setDormitoryTel(value);
                                            }
                                        }
                                        if (key.equalsIgnoreCase("Field4")) {
                                            newUser.setField4(value);
                                            if (user != null) {
                                                user.setField4(value);
                                            }
                                        }
                                        if (key.equalsIgnoreCase("Email")) {
                                            newUser.setEmail(value);
                                            if (user != null) {
                                                user.setEmail(value);
                                            }
                                        }
                                        if (key.equalsIgnoreCase("dormitory")) {
                                            newUser.setDormitoryAddr(value);
                                            if (user != null) {
                                                user.setDormitoryAddr(value);
                                            }
                                        }
                                    }

                                    // When there is no local row, the parsed values become the
                                    // user for rendering. Attributes the server did not send stay
                                    // null and are skipped below.
                                    if (user == null) {
                                        user = newUser;
                                    }
                                    // fieldSet is the set from ReadDataTask; it holds only names
                                    // whose local value was non-null.
                                    if (fieldSet != null) {
                                        keySet.addAll(fieldSet);
                                    }
                                    // On one's own profile only the names in restrainSet survive,
                                    // for every row type below.
                                    if (myId == userId) {
                                        keySet.retainAll(restrainSet);
                                    }

                                    // The signature is shown only when the key is present, a value
                                    // exists and TargetType is not 241.
                                    if (keySet.contains("selfIntro") && user.getSelefIntroduce() != null && Urls.TargetType != 241) {
                                        signatureLayout.setVisibility(View.VISIBLE);
                                        signatureTv.setText(user.getSelefIntroduce());
                                    } else {
                                        signatureLayout.setVisibility(View.GONE);
                                    }

                                    if (keySet.contains("dormitory") && user.getDormitoryAddr() != null) {
                                        dormitoryLayout.setVisibility(View.VISIBLE);
                                        dormitoryContentView.setText(user.getDormitoryAddr());
                                    } else {
                                        dormitoryLayout.setVisibility(View.GONE);
                                    }

                                    // Phone rows are built in keySet order, and each key matches
                                    // at most one branch. For example, keys [mobilePhone, Gender,
                                    // ContactTel] give a default-mobile row and then an
                                    // office-phone row.
                                    for (String key : keySet) {

                                        if (key.equals("Field4") && user.getField4() != null && Urls.TargetType != 241) {
                                            ContactSomeOneItem item = new ContactSomeOneItem();
                                            item.setId("Field4");
                                            item.setContent(user.getField4());
                                            item.setName("手机短号");
                                            item.setExtra(false);
                                            item.setType("联系方式");
                                            listPhone.add(item);
                                        } else if (key.equals("ContactTel") && user.getTelephone() != null) {

                                            ContactSomeOneItem item = new ContactSomeOneItem();
                                            item.setId("ContactTel");
                                            item.setContent(user.getTelephone());
                                            item.setName("办公电话");
                                            item.setType("联系方式");
                                            item.setExtra(false);
                                            listPhone.add(item);
                                        } else if (key.equals("dormitoryTel") && user.getDormitoryTel() != null) {
                                            ContactSomeOneItem item = new ContactSomeOneItem();
                                            item.setId("dormitoryTel");
                                            item.setContent(user.getDormitoryTel());
                                            item.setName("宿舍电话");
                                            item.setExtra(false);
                                            item.setType("联系方式");
                                            listPhone.add(item);
                                        } else if (key.equals("mobilePhone") && user.getMobilePhone() != null) {
                                            ContactSomeOneItem item = new ContactSomeOneItem();
                                            item.setId("mobilePhone");
                                            item.setContent(user.getMobilePhone());
                                            item.setName("默认手机");
                                            item.setType("联系方式");
                                            item.setExtra(false);
                                            listPhone.add(item);
                                        }
                                    }

                                    // At most one default e-mail row is added here; extra
                                    // addresses come from the "mail" array below.
                                    if (keySet.contains("Email") && user.getEmail() != null) {

                                        ContactSomeOneItem itemE = new ContactSomeOneItem();
                                        itemE.setId("Email");
                                        itemE.setContent(user.getEmail());
                                        itemE.setName("默认邮箱");
                                        itemE.setExtra(false);
                                        itemE.setType("邮箱");
                                        listEmail.add(itemE);
                                    }


                                    // The "phone", "mail" and "im" arrays are read with
                                    // getJSONArray. If one is missing it throws, the exception is
                                    // logged, and everything after it is skipped, including the
                                    // adapter refresh.
                                    JSONArray phoneArray = data
                                            .getJSONArray("phone");
                                    if (phoneArray != null
                                            && phoneArray.length() > 0) {
                                        for (int j = 0; j < phoneArray.length(); j++) {
                                            org.json.JSONObject phoneObj = phoneArray
                                                    .getJSONObject(j);
                                            solveArray(phoneObj, "联系方式",
                                                    listPhone);

                                        }
                                    }

                                    JSONArray emailArray = data
                                            .getJSONArray("mail");
                                    if (emailArray != null
                                            && emailArray.length() > 0) {

                                        for (int l = 0; l < emailArray.length(); l++) {
                                            org.json.JSONObject emailObj = emailArray
                                                    .getJSONObject(l);
                                            solveArray(emailObj, "邮箱", listEmail);
                                        }
                                    }
                                    JSONArray liveMsgArray = data
                                            .getJSONArray("im");
                                    if (liveMsgArray != null
                                            && liveMsgArray.length() > 0) {

                                        for (int l = 0; l < liveMsgArray.length(); l++) {
                                            org.json.JSONObject liveMsgObj = liveMsgArray
                                                    .getJSONObject(l);
                                            solveArray(liveMsgObj, "即时通讯",
                                                    listLiveMsg);
                                        }
                                    }

                                    // Each list view is shown only when it has at least one row.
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
                                        imListView.setVisibility(View.VISIBLE);
                                    } else {
                                        imListView.setVisibility(View.GONE);
                                    }
                                    // When any contact row exists, the remark row gets a fixed 45
                                    // dp height and zero margins.
                                    if (listLiveMsg.size() > 0 || listPhone.size() > 0 || listEmail.size() > 0) {
                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UICommonUtil.dp2px(ContactUserDetailActivity.this, 45));
                                        lp.setMargins(0, 0, 0, 0);
                                        setMarkLayout.setLayoutParams(lp);
                                    }

                                    phoneAdapter.notifyDataSetChanged();
                                    emailAdapter.notifyDataSetChanged();
                                    imAdapter.notifyDataSetChanged();

                                    // The server remark, or "", replaces remarkContent and updates
                                    // the label.
                                    remarkContent = data.has("remark") ? data
                                            .getString("remark") : "";

                                    if (remarkContent.equals("")) {
                                        markTypeTv.setText("设置备注");
                                    } else {
                                        markTypeTv.setText("备注");
                                        markTv.setText(remarkContent);
                                    }

                                    try {
                                        // The remark is also written to the local user row, so an
                                        // offline open later shows it.
                                        getHelper().getUserDao().executeRaw("update t_m_user set remark=? where id=?", remarkContent, userId + "");
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }

                                    // The head helper gets the server's activation and photo flags
                                    // plus the user's sex; a missing key counts as false.
                                    ShowHeadResult result = new ShowHeadResult();

                                    result.setActivated(data.has("isActivated") ? data.getString("isActivated").equals("1") : false);
                                    result.setHasPhoto(data.has("hasPhoto") ? data.getString("hasPhoto").equals("1") : false);
                                    result.setSex(user.getSex());
                                    result.setUserId(userId);
                                    // 显示头像
                                    if (isInLocal) {
                                        // Local users use the detail helper with the flags built
                                        // above, and other users use the normal helper with only
                                        // the id. A non-null URL replaces headUrl and the header
                                        // image.
                                        String headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showContactDetailHead(String.valueOf(userId), headImage, result);
                                        if (headUrl != null) {
                                            ContactUserDetailActivity.this.headUrl = headUrl;
                                            showImage(ContactUserDetailActivity.this.headUrl, headerBg);
                                        }
                                    } else {
                                        String headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead4Contact(String.valueOf(userId), headImage);
                                        if (headUrl != null) {
                                            ContactUserDetailActivity.this.headUrl = headUrl;
                                            showImage(ContactUserDetailActivity.this.headUrl, headerBg);
                                        }
                                    }
                                } else {
                                    String reason = response
                                            .getString("reason");
                                    SeuLogUtil.error(TAG, reason);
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
     * 解析JSON数组
     *
     * @param obj
     * @param type
     */
    private void solveArray(org.json.JSONObject obj, String type,
                            ArrayList<ContactSomeOneItem> list) {
        // Each field is read separately. A missing id, value or name is logged and left unset, and
        // the item is still added with the given type.
        ContactSomeOneItem item = new ContactSomeOneItem();
        try {
            item.setId(obj.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        try {
            item.setContent(obj.getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        try {
            item.setName(obj.getString("name"));
        } catch (JSONException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }
        item.setType(type);
        list.add(item);
    }

    /**
     * 显示view的数据（本地查询）
     *
     * @param fieldSet
     */
    private void showView(LinkedHashSet<String> fieldSet) {
        // An empty or null set returns before anything is shown, which is also what happens when
        // ReadDataTask found no local user.
        if (fieldSet == null || fieldSet.size() <= 0) {
            return;
        }

        // A null user returns without rendering; the field set alone cannot fill any row.
        if (user == null) {
            return;
        }

        if (fieldSet.contains("selfIntro") && user.getSelefIntroduce() != null && Urls.TargetType != 241) {
            signatureLayout.setVisibility(View.VISIBLE);
            signatureTv.setText(user.getSelefIntroduce());
        } else {
            signatureLayout.setVisibility(View.GONE);
        }

        if (fieldSet.contains("dormitory") && user.getDormitoryAddr() != null) {
            dormitoryLayout.setVisibility(View.VISIBLE);
            dormitoryContentView.setText(user.getDormitoryAddr());
        } else {
            dormitoryLayout.setVisibility(View.GONE);
        }

        // Unlike the network path, the phone rows here follow a fixed order: short number, office
        // phone, dormitory phone, mobile.
        if (fieldSet.contains("Field4") && user.getField4() != null && Urls.TargetType != 241) {
            ContactSomeOneItem item = new ContactSomeOneItem();
            item.setId("Field4");
            item.setContent(user.getField4());
            item.setName("手机短号");
            item.setExtra(false);
            item.setType("联系方式");
            listPhone.add(item);
        }

        if (fieldSet.contains("ContactTel") && user.getTelephone() != null) {
            ContactSomeOneItem item = new ContactSomeOneItem();
            item.setId("ContactTel");
            item.setContent(user.getTelephone());
            item.setName("办公电话");
            item.setType("联系方式");
            item.setExtra(false);
            listPhone.add(item);
        }

        if (fieldSet.contains("dormitoryTel") && user.getDormitoryTel() != null) {
            ContactSomeOneItem item = new ContactSomeOneItem();
            item.setId("dormitoryTel");
            item.setContent(user.getDormitoryTel());
            item.setName("宿舍电话");
            item.setExtra(false);
            item.setType("联系方式");
            listPhone.add(item);
        }

        if (fieldSet.contains("mobilePhone") && user.getMobilePhone() != null) {
            ContactSomeOneItem item = new ContactSomeOneItem();
            item.setId("mobilePhone");
            item.setContent(user.getMobilePhone());
            item.setName("默认手机");
            item.setType("联系方式");
            item.setExtra(false);
            listPhone.add(item);
        }
        if (fieldSet.contains("Email") && user.getEmail() != null) {
            ContactSomeOneItem item = new ContactSomeOneItem();
            item.setId("Email");
            item.setContent(user.getEmail());
            item.setName("默认邮箱");
            item.setExtra(false);
            item.setType("邮箱");
            listEmail.add(item);
        }

        // The instant-messaging list is never filled on this path, so it ends up hidden unless
        // rows from an earlier load remain.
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
            imListView.setVisibility(View.VISIBLE);
        } else {
            imListView.setVisibility(View.GONE);
        }
        if (listLiveMsg.size() > 0 || listPhone.size() > 0 || listEmail.size() > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UICommonUtil.dp2px(this, 45));
            lp.setMargins(0, 0, 0, 0);
            setMarkLayout.setLayoutParams(lp);
        }

        phoneAdapter.notifyDataSetChanged();
        emailAdapter.notifyDataSetChanged();
        imAdapter.notifyDataSetChanged();
    }

    /**
     * display headerBg image
     *
     * @param url
     * @param headerBg
     */
    private void showImage(String url, final ImageView headerBg) {
        // A TargetType of 329 always uses the primary colour instead of an image.
        if (Urls.TargetType == 329) {
            headerBg.setBackgroundResource(R.color.primaryColor);
        } else
        if (url.startsWith("drawable")) {
            // A URL starting with "drawable" names a bundled resource; it is loaded through
            // BitmapUtil and blurred with factor 1.0.
            SoftReference<Bitmap> softReference = BitmapUtil.returnBitmap(activity, url);
            headerBg.setImageBitmap(UtilBitmap.blurBitmap(activity, softReference.get(), 1.0F));
        } else {
            // Other URLs are loaded with Picasso and blurred when the bitmap arrives. Failure and
            // placeholder callbacks do nothing, so the header keeps its previous image.
            Picasso.get()
                    .load(url)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                            Bitmap bt = UtilBitmap.blurBitmap(activity, bitmap, 1.0F);
                            headerBg.setImageBitmap(bt);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }

                    });
        }
    }

    /**
     * Collects, on a background thread, the names of every attribute the local user row holds a
     * non-null value for. It uses the same key spelling as the server, so the two sets can be
     * merged.
     */
    class ReadDataTask extends AsyncTask<Object, Integer, LinkedHashSet<String>> {

        @Override
        protected LinkedHashSet<String> doInBackground(Object... params) {

            LinkedHashSet<String> fieldSet = new LinkedHashSet<String>();
            try {
                userDao = getHelper().getUserDao();
                // The user field is reassigned from the background thread with the row for userId,
                // which on the friend path can differ from contactId.
                user = userDao.queryForId(ContactUserDetailActivity.this.userId);
                if (user == null) {
                    return fieldSet;
                }
                if (user.getSex() != null) {
                    fieldSet.add("Gender");
                }
                if (user.getUserName() != null) {
                    fieldSet.add("userName");
                }
                if (user.getMobilePhone() != null) {
                    fieldSet.add("mobilePhone");
                }
                if (user.getTelephone() != null) {
                    fieldSet.add("ContactTel");
                }
                if (user.getSelefIntroduce() != null) {
                    fieldSet.add("selfIntro");
                }
                if (user.getDormitoryTel() != null) {
                    fieldSet.add("dormitoryTel");
                }
                // Field4 is never offered when TargetType is 241, matching the checks in the
                // rendering methods.
                if (Urls.TargetType != 241) {
                    if (user.getField4() != null) {
                        fieldSet.add("Field4");
                    }
                }
                if (user.getEmail() != null) {
                    fieldSet.add("Email");
                }
                if (user.getDormitoryAddr() != null) {
                    fieldSet.add("dormitory");
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

            return fieldSet;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(LinkedHashSet<String> result) {
            super.onPostExecute(result);

            // Runs on the main thread. With a network connection the local set is passed on to be
            // merged with the server attributes; otherwise it is rendered directly.
            if (hasNet) {
                getDataFromNet(result);
            } else {
                // The own-profile filter is applied here because showView itself does not filter.
                if (myId == userId) {
                    result.retainAll(restrainSet);
                }
                showView(result);
            }
        }
    }

    /**
     * Saves the Friend built by checkFriendById off the main thread. A failure is only logged, and
     * the screen already shows the friend state.
     */
    class MyInsertArticleDBTask extends AsyncTask<Object, Integer, Friend> {
        @Override
        protected Friend doInBackground(Object... params) {
            Friend entity = (Friend) params[0];
            try {
                // friendDao is assigned here because insertFriendDB uses the field, and it may
                // still be null on paths that never loaded it.
                friendDao = getHelper().getFriendDao();
                insertFriendDB(entity);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return entity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Friend result) {
            super.onPostExecute(result);
        }
    }
}
