/*
 * Shows one contact's detail page. initView reads the launch extras, loads the person from the
 * local friend or user table, and fills in the name, sex icon, departments and head image.
 * ReadDataTask then collects which profile fields exist locally and passes that key set either to
 * getDataFromNet, which merges in server attributes, or straight to showView when onCreate found
 * no network. The three ContactSomeOneItem lists feed their adapters. The flags msgTag, isFriend,
 * moreOperateTag and hasRemarkTag are set by the load, by checkFriendById, by friend deletion and
 * by onResume, and checkView turns them into button states. Favourite contacts are kept as a JSON
 * array in preferences and in idsNames, which checkFav scans.
 */
package com.minonix.iportal.app.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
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
import com.minonix.iportal.view.ImgScrollView;
import com.minonix.iportal.xlistview.SimpleScrollListView;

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

/**
 * 显示联系人详情
 * <p>
 * 同步服务器端数据
 */
public class ContactSomeOneDetailActivity extends SudyActivity {

    /**
     * 个人简介
     */
    private TextView selfIntroText;
    /**
     * 个人头像
     */
    private ImageView headImage;
    /**
     * 性别姓名
     */
    private TextView nameText;
    /**
     * 所属部门
     */
    private TextView orgText;

    /**
     * Three list sections (phones, mail, instant messaging), each backed by the ArrayList and
     * adapter of the same kind declared below.
     */
    private SimpleScrollListView phoneListView;
    private SimpleScrollListView emailListView;
    private SimpleScrollListView imListView;
    /**
     * The backing lists are filled in place and the adapters notified, so each adapter keeps the
     * same list object. initListViewsData and a server success clear them; showView only appends.
     */
    private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<ContactSomeOneItem>();
    /**
     * Each adapter is created once per initView run around its list, then refreshed with
     * notifyDataSetChanged after the lists change.
     */
    private ContactSomeOneAdapter phoneAdapter;
    private ContactSomeOneAdapter emailAdapter;
    private ContactSomeOneAdapter imAdapter;


    /**
     * Id from the "user" extra. On the friend path it is looked up as a Friend row id and userId
     * is taken from that row; otherwise it is used directly as the user id.
     */
    private long contaterId = 0;
    /**
     * Name shown in the header and passed to the chat and add-friend screens. It starts empty and
     * is replaced by the "userName" extra, which may be null.
     */
    private String userName = "";
    private TextView sendMsgView;

    /**
     * Action bar buttons inside radiogroupUerinfo. checkView decides their visibility, enabled
     * state, icons and colours.
     */
    private RadioButton sendMsgButton;
    private RadioButton addFriendButton;
    private RadioButton addFavorButton;
    private RadioButton deliverCardButton;
    private RadioGroup radiogroupUerinfo;

    /**
     * Last non-null URL returned by ShowHeadUtil for the head image. The head tap passes it to
     * PictureActivity, and it stays null if no lookup returned one.
     */
    private String headUrl;
    /**
     * Id of the person shown. Comparing it with myId picks the attribute URL, the restrainSet
     * filtering and the hidden buttons for one's own profile.
     */
    private long userId = 0;
    /**
     * Filled from the "fromActivity" extra. The value "IOServer" makes exitActivity open
     * MainActivity instead of returning a result.
     */
    private String fromActivity = "";
    /**
     * JSON array text of favourite contacts, each element carrying an "id". It is read from the
     * persisted "general_contact" preference and replaced with the server's array after each add
     * or delete.
     */
    private String idsNames = "";
    /**
     * Signed-in user's id from SeuMobileUtil. It is also the ownerId used when looking up or
     * saving friend rows.
     */
    private long myId = 0;
    /**
     * Chooses what the friend button does: true asks to confirm a deletion, false opens the
     * add-friend confirmation screen.
     */
    private boolean isFriend = false;
    /**
     * Filled lazily by getHelper; every DAO below is obtained through it.
     */
    private DBHelper dbHelper = null;
    /**
     * 部门用户关系的Dao
     */
    private Dao<DepartmentUser, Long> deptUserDao;
    /**
     * 部门的Dao
     */
    private Dao<Department, Long> deptDao;
    private Dao<User, Long> userDao;
    private Dao<Friend, Long> friendDao;

    /**
     * Person's profile. ReadDataTask reassigns it from the database, and getDataFromNet replaces a
     * null value with a User built from the response.
     */
    private User user;
    /**
     * Friend row for the shown person: read locally, built by checkFriendById, or re-queried in
     * onResume. deleteDataFromNet uses its id to remove the local row.
     */
    private Friend friend;
    /**
     * Launch extras kept so that showView can check "fromType" again after loading.
     */
    Bundle bundle;

    /**
     * Both the back icon and its surrounding layout use backListener, so either one exits through
     * exitActivity.
     */
    private ImageView backView;
    private LinearLayout backLinearLayout;
    private ImageView moreOptionView;

    /**
     * Same texts as the literals the favourites button switches between.
     */
    private final String GENERAL_CONTACT_ADD = "添加常用";
    private final String GENERAL_CONTACT_DELETE = "移除常用";
    /**
     * 是否执行了添加和删除常用人的操作 true-执行了，需要在返回列表页面的时候刷新数据(正常查看详情页面)
     */
    boolean generalContacterAddedTag = false;

    /**
     * Remark row. checkView shows or hides it from hasRemarkTag and the Urls settings, and its
     * text comes from the user row, the server reply or the 3003 result.
     */
    private LinearLayout setRemarkLayout;
    private TextView remarkContentView;
    private String remarkContent = "";

    /**
     * Property names allowed on one's own profile, from SystemConfigUtil. Key sets are intersected
     * with it only when myId equals userId.
     */
    private Set<String> restrainSet = null;
    private ImageView showMoreBt;
    /**
     * True while the intro is collapsed to two ellipsized lines. detailmoreLisener toggles it and
     * MyOpenTask sets it.
     */
    private boolean showMoreflag = false;
    /**
     * Remembers that the intro once needed collapsing, so a later MyOpenTask run with two or fewer
     * lines still keeps the collapsed style.
     */
    private boolean moreTag = false;
    private LinearLayout selfInfoLayout;
    /**
     * Dormitory row, shown only when its key is in the key set and the user has a dormitory
     * address.
     */
    private LinearLayout dormitoryLayout;
    private TextView dormitoryContentView;
    /**
     * 用户身份标识
     */
    public static int identity;

    /**
     * 进入界面时检查是否有修改个人简介以及在界面上点击编辑个人简介的时候是否编辑
     */
    boolean selfNoteChange = false;
    private LinearLayout titleLayout;
    /**
     * 用户是否存在于本地数据库
     */
    private boolean isInLocal = false;
    /**
     * 是否显示更多操作按钮
     */
    private boolean moreOperateTag = false;
    /**
     * 是否显示备注栏
     */
    private boolean hasRemarkTag = true;
    /**
     * Network availability, sampled once in onCreate. ReadDataTask uses it to choose between the
     * server fetch and the local-only showView; later connectivity changes do not alter the path.
     */
    private boolean hasNet = false;
    private TextView titleNameView;
    /**
     * 50dp in pixels, computed in onCreate. The scroll listener subtracts it from the maximum
     * scroll to find where the title fade ends.
     */
    private int titleHeight = 0;
    /**
     * Enables the send-message button and the favourites button. It is cleared when the person is
     * not in the local user table, and set again by a successful checkFriendById, by onResume for
     * a friend, or by a friend deletion when the user is local.
     */
    private boolean msgTag = true;

    /**
     * 返回
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same exit path as the hardware back key.
            exitActivity();
        }
    };

    /**
     * 更多点击事件
     */
    private View.OnClickListener moreOprationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the more-options icon only calls FriendUtil.initFriendFomeNet with the
            // application context; nothing else happens here.
            FriendUtil.initFriendFomeNet(getApplicationContext());
        }
    };


    /**
     * Marks the intro as edited after any text change. MyOpenTask then hides the expand button
     * when the intro fits in two lines.
     */
    TextWatcher selfNotewatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            selfNoteChange = true;
        }
    };

    /**
     * 发送消息检测
     */
    private View.OnClickListener sendMsgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the chat screen. Both ids are wrapped as Address("u", id) strings.
            Intent intent = new Intent(getApplicationContext(), DialogPersonActivity.class);
            intent.putExtra("userId", new Address("u", myId + "").toString());
            // On one's own profile no target extras are added, so DialogPersonActivity receives
            // only the sender id.
            if (myId != userId) {
                intent.putExtra("targetId", new Address("u", userId + "").toString());
                intent.putExtra("targetName", userName);
            }
            startActivity(intent);
        }
    };

    /**
     * 常用
     */
    private View.OnClickListener generalOperationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // checkFav reads idsNames, so the button removes the person when userId is already a
            // favourite and adds them otherwise. The label changes only after the server replies.
            if (checkFav()) {
                deleteGeneralContactFromNet(userId);

            } else {
                // Only the id and name are filled; addGeneralContactToNet sends just the id.
                ContactItem contactItem = new ContactItem();
                contactItem.setId(userId);
                contactItem.setName(userName);
                addGeneralContactToNet(contactItem);
            }
        }
    };


    /**
     * 加为好友或者删除好友
     */
    private View.OnClickListener addFriendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isFriend becomes true only where friend has just been set to a non-null row, so the
            // delete path can read friend's userId and groupId.
            if (isFriend) {
                AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        deleteDataFromNet(friend.getUserId() + "", friend.getGroupId());
                    }

                }, new String[]{getResources().getString(R.string.tip_delete_friend_before)});
            } else {
                // The extras carry the target id, the target name and a "from" marker naming this
                // screen.
                Intent intent = new Intent(getApplicationContext(), MsgFriendsAddConfirmActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("userName", userName);
                intent.putExtra("from", "ContactSomeOneDetailActivity");
                startActivity(intent);
            }

        }
    };

    View.OnClickListener editRemarkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * 展开或收起个人简介
     */
    private View.OnClickListener detailmoreLisener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When collapsed, removes the ellipsis and lets the intro wrap fully, with the close
            // icon. Otherwise limits it to two lines with an end ellipsis and the open icon.
            if (showMoreflag) {
                showMoreflag = false;
                selfIntroText.setEllipsize(null);
                // showMoreflag was just set to false, so this is setSingleLine(false), which lets
                // the text wrap over as many lines as it needs.
                selfIntroText.setSingleLine(showMoreflag);
                showMoreBt.setVisibility(View.VISIBLE);
                showMoreBt.setImageResource(R.drawable.slide_close_btn);


            } else {
                showMoreflag = true;
                selfIntroText.setLines(2);
                showMoreBt.setVisibility(View.VISIBLE);
                // TruncateAt.valueOf("END") resolves to TruncateAt.END, so overflow is cut at the
                // end of the second line.
                selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

                showMoreBt.setImageResource(R.drawable.slide_open_btn);
            }
        }
    };

    /**
     * Caches the DBHelper singleton on first use; later calls return the same instance.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // restrainSet must be loaded before any data load can intersect key sets with it.
        loadRetrainSet();
        phoneListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_phone);
        emailListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_email);
        imListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_im);
        sendMsgButton = (RadioButton) findViewById(R.id.send_msg);
        addFriendButton = (RadioButton) findViewById(R.id.add_friend);
        addFavorButton = (RadioButton) findViewById(R.id.add_favor);
        deliverCardButton = (RadioButton) findViewById(R.id.deliver_card);
        radiogroupUerinfo = (RadioGroup) findViewById(R.id.radiogroup_userinfo);
        // These settings hide the action bar straight away; checkView later applies the same rule
        // again.
        if (Urls.TargetType == 241 || Urls.TargetType == 901 || Urls.SendMsg == 0) {
            radiogroupUerinfo.setVisibility(View.GONE);
        }
        myId = SeuMobileUtil.getCurrentUserId();
        // 常用人的缓存数据
        idsNames = PreferenceUtil.getInstance(this).queryPersistUserString("general_contact");
        bundle = this.getIntent().getExtras();
        // Without extras none of the person fields are filled, userId stays 0, and only the
        // adapters and the data load run.
        if (bundle != null) {
            //获得选中联系人的id，从而获取相关信息
            contaterId = bundle.getLong("user");
            userName = bundle.getString("userName");
            nameText.setText(userName != null ? userName : "");
            if (bundle.getString("fromActivity") != null) {
                fromActivity = bundle.getString("fromActivity");
            }
            // Friend path: contaterId is a Friend row id. It turns on the more button and turns
            // off the remark row.
            if (bundle.getString("fromType") != null && bundle.getString("fromType").equals("friend")) {
                moreOperateTag = true;
                hasRemarkTag = false;
                try {
                    friendDao = getHelper().getFriendDao();
                    friend = friendDao.queryForId(contaterId);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                if (friend != null) {
                    userId = friend.getUserId();
                    String name = "";
                    // queryDepartmentNamesForUid appends three spaces after each name, so trim
                    // removes the trailing padding. An empty result leaves orgText unchanged.
                    name = queryDepartmentNamesForUid(friend.getUserId());
                    if (name != null && !"".equals(name)) {
                        orgText.setText(name.trim());
                        orgText.setVisibility(View.VISIBLE);
                    }

                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(friend.getUserName());
                    Drawable mDrawable;
                    // Sex "2" picks the woman icon; anything else, including null, picks the man
                    // icon.
                    if (friend.getSex() != null && friend.getSex().equals("2")) {
                        mDrawable = getResources().getDrawable(R.drawable.sex_sign_woman);
                    } else {
                        mDrawable = getResources().getDrawable(R.drawable.sex_sign_man);
                    }
                    // setCompoundDrawables draws nothing for a drawable without bounds, so each
                    // icon is given its minimum size first.
                    mDrawable.setBounds(0,
                            0,
                            mDrawable.getMinimumWidth(),
                            mDrawable.getMinimumHeight());
                    Drawable mLeftDrawable = getResources().getDrawable(R.drawable.sex_sign_blank);
                    mLeftDrawable.setBounds(0,
                            0,
                            mLeftDrawable.getMinimumWidth(),
                            mLeftDrawable.getMinimumHeight());

                    nameText.setCompoundDrawables(mLeftDrawable, null, mDrawable, null);
                    // 设置图片文字间距间距
                    nameText.setCompoundDrawablePadding(5);
                    // A group id of -10 is treated as not a friend, so the button offers adding.
                    if (friend.getGroupId() == -10L) {
                        isFriend = false;
                        addFriendButton.setText(getResources().getString(R.string.friend_add_des));
                    } else {
                        isFriend = true;
                        addFriendButton.setText(getResources().getString(R.string.msg_delete_friend));
                    }
                }
                // ShowHeadUtil draws the head into headImage and returns a URL or null. A null
                // result keeps the previous headUrl.
                String temp = ShowHeadUtil.getInstance(getApplicationContext()).showFriendListHead(friend, headImage);
                if (temp != null) {
                    headUrl = temp;
                }
            } else {
                // Non-friend path: contaterId is the user id itself, and the person is looked up
                // in the local user table.
                String name = "";
                name = queryDepartmentNamesForUid(contaterId);
                userId = contaterId;
                try {
                    userDao = getHelper().getUserDao();
                    user = userDao.queryForId(contaterId);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }

                if (user != null) {
                    isInLocal = true;
                    // One's own profile gets neither the more button nor the remark row.
                    if (myId == user.getId()) {
                        moreOperateTag = false;
                        hasRemarkTag = false;
                    } else {
                        // A null or empty stored remark shows an empty remark row.
                        if (user.getRemark() != null && !"".equals(user.getRemark())) {
                            remarkContentView.setText(user.getRemark());
                            remarkContent = user.getRemark();
                        } else {
                            remarkContentView.setText("");
                        }


                        // The local friend table is checked by userId and ownerId only when
                        // NeedMsg is 1.
                        if (Urls.NeedMsg == 1) {
                            try {
                                friendDao = getHelper().getFriendDao();
                                friend = friendDao.queryBuilder().where().eq("userId", contaterId).and().eq("ownerId", myId).queryForFirst();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            if (friend != null) {
                                moreOperateTag = true;
                                if (friend.getGroupId() == -10L) {
                                    isFriend = false;
                                    addFriendButton.setText(getResources().getString(R.string.friend_add_des));
                                } else {
                                    isFriend = true;
                                    addFriendButton.setText(getResources().getString(R.string.msg_delete_friend));
                                }
                            } else {
                                //走核实是否是好友的接口，是好友才有权限发短信
                                if (Urls.IndexBarType == 1 && Urls.NeedMsg == 1 && Urls.NanWaiTeacher == 0) {
                                    // checkFriendById replies asynchronously, then updates the
                                    // flags and calls checkView itself.
                                    checkFriendById(contaterId);
                                }
                            }
                        }
                    }
                    // name comes from queryDepartmentNamesForUid, which returns at least an empty
                    // string, so trim cannot fail here.
                    orgText.setText(name.trim());
                    orgText.setVisibility(View.VISIBLE);
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(user.getUserName());
                    Drawable mDrawable;
                    if (user.getSex() != null && user.getSex().equals("2")) {
                        mDrawable = getResources().getDrawable(R.drawable.sex_sign_woman);
                    } else {
                        mDrawable = getResources().getDrawable(R.drawable.sex_sign_man);
                    }
                    mDrawable.setBounds(0,
                            0,
                            mDrawable.getMinimumWidth(),
                            mDrawable.getMinimumHeight());
                    Drawable mLeftDrawable = getResources().getDrawable(R.drawable.sex_sign_blank);
                    mLeftDrawable.setBounds(0,
                            0,
                            mLeftDrawable.getMinimumWidth(),
                            mLeftDrawable.getMinimumHeight());
                    nameText.setCompoundDrawables(mLeftDrawable, null, mDrawable, null);

                    nameText.setCompoundDrawablePadding(5);
                    String temp = ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, headImage);
                    if (temp != null) {
                        headUrl = temp;
                    }
                } else {
                    // The person is not stored locally, so messaging starts disabled until
                    // checkFriendById confirms a friend. The head is loaded from the id alone.
                    msgTag = false;
                    isInLocal = false;
                    if (Urls.IndexBarType == 1 && Urls.NeedMsg == 1 && Urls.NanWaiTeacher == 0) {
                        checkFriendById(contaterId);
                    }
                    String temp = ShowHeadUtil.getInstance(getApplicationContext()).showListHead(null, headImage, contaterId);
                    if (temp != null) {
                        headUrl = temp;
                    }
                }
            }
        }

        // Adapters are created before initListViewsData starts the load, so the load can fill
        // their lists and notify them.
        phoneAdapter = new ContactSomeOneAdapter(this, listPhone);
        phoneListView.setAdapter(phoneAdapter);

        emailAdapter = new ContactSomeOneAdapter(this, listEmail);
        emailListView.setAdapter(emailAdapter);

        imAdapter = new ContactSomeOneAdapter(this, listLiveMsg);
        imListView.setAdapter(imAdapter);

        /**
         * 初始化listview中的数据
         */
        initListViewsData();
        // The standalone send view and the send button share sendMsgListener.
        sendMsgView = (TextView) findViewById(R.id.send_msg_view);

        sendMsgView.setOnClickListener(sendMsgListener); // 发送消息


        // checkView has to run after sendMsgView is found, because it sets that view's visibility.
        checkView();
        sendMsgButton.setOnClickListener(sendMsgListener); // 发送消息
        addFriendButton.setOnClickListener(addFriendListener); // 加好友
        addFavorButton.setOnClickListener(generalOperationListener); // 常用

        /**
         * 此处为发送名片
         */
        deliverCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // headUrl is still null if no head lookup returned a URL.
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PictureActivity.class);
                intent.putExtra("url", headUrl);
                startActivity(intent);
            }
        });
    }

    /**
     * This method has been called when this activity created
     * just in the first time<br/>
     * identical as Android's onCreate
     *
     * @param savedInstanceState Record Activity's status which saved before,similar
     *                           to onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_some_one_detail15);
        setRemarkLayout = (LinearLayout) findViewById(R.id.set_remark_layout);
        setRemarkLayout.setOnClickListener(editRemarkListener);
        backView = (ImageView) findViewById(R.id.contactsomeone_back_imageview);
        backView.setOnClickListener(backListener);
        backLinearLayout = (LinearLayout) findViewById(R.id.contactsomeone_back_linearLayout);
        backLinearLayout.setOnClickListener(backListener);
        moreOptionView = (ImageView) findViewById(R.id.contactsomeone_moreoption_view);
        moreOptionView.setOnClickListener(moreOprationListener);
        // Connectivity is checked only here; ReadDataTask reads the stored value later.
        hasNet = NetWorkHelper.isNetworkAvailable(getApplicationContext());
        headImage = (ImageView) findViewById(R.id.contact_some_one_head_img15);
        nameText = (TextView) findViewById(R.id.contact_some_one_name_view15);
        orgText = (TextView) findViewById(R.id.contact_some_one_org_view15);
        selfIntroText = (TextView) findViewById(R.id.contact_some_one_self_intro15);
        selfInfoLayout = (LinearLayout) findViewById(R.id.selefinfo_layout15);// 个人简介的layout
        showMoreBt = (ImageView) findViewById(R.id.contact_some_one_show_more15);
        showMoreBt.setOnClickListener(detailmoreLisener);
        titleLayout = (LinearLayout) findViewById(R.id.contactsomeone_title_layout);
        titleLayout.setBackgroundColor(Color.parseColor("#002659af"));
        titleNameView = (TextView) findViewById(R.id.contactsomeone_name_textview);
        remarkContentView = (TextView) findViewById(R.id.remark_content_view);
        // Pixel height of the title row, used by the scroll listener below.
        titleHeight = UICommonUtil.dp2px(this, 50);
        //"备注"标签的宽度设为四个字的宽度
        TextView remarkNameView = (TextView) findViewById(R.id.remark_name);
        // Width is (int)(textSize + 1) * 4; the cast applies before the multiplication, so a text
        // size of 42.0px gives 43 * 4 = 172px. RelativeLayout.LayoutParams.WRAP_CONTENT has the
        // same value as the LinearLayout constant.
        LinearLayout.LayoutParams remarkNameParams = new LinearLayout.LayoutParams(
                (int) (remarkNameView.getTextSize() + 1) * 4,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        remarkNameView.setLayoutParams(remarkNameParams);

        // 宿舍
        dormitoryLayout = (LinearLayout) findViewById(R.id.dormitory_layout);
        TextView dormitoryNameView = (TextView) findViewById(R.id.dormitory_name_view);
        // Same four-character width rule as the remark label.
        LinearLayout.LayoutParams dormitoryParams = new LinearLayout.LayoutParams((int) (dormitoryNameView.getTextSize() + 1) * 4,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        dormitoryNameView.setLayoutParams(dormitoryParams);
        dormitoryContentView = (TextView) findViewById(R.id.dormitory_content_view);

        //"个人简介"标签的宽度
        TextView selfIntroNameView = (TextView) findViewById(R.id.contact_some_one_self_intro15_name);
        // The intro label gets the same four-character width as the remark and dormitory labels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (selfIntroNameView.getTextSize() + 1) * 4, RelativeLayout.LayoutParams.WRAP_CONTENT);
        selfIntroNameView.setLayoutParams(layoutParams);

        final RelativeLayout headLayout = (RelativeLayout) findViewById(R.id.headll_userdetail);
        ImgScrollView scrollView = (ImgScrollView) findViewById(R.id.contact_some_one_scroll_view);
        // Starts the page at the top; onWindowFocusChanged repeats this whenever focus returns.
        scrollView.smoothScrollTo(0, 0);

        scrollView.setViewGroup(titleLayout);
        scrollView.setTitleChangeListener(new ImgScrollView.TitleChangeListener() {
            // nameY and titleY are measured once, on the first scroll event, from the views'
            // window positions.
            int nameY = 0;
            int titleY = 0;
            boolean first = true;

            @Override
            public void onTitleChange(boolean canBack) {

            }

            @Override
            public void onScrollChanged(int y, float maxScrollY) {
                if (first) {
                    int[] location = new int[2];
                    titleNameView.getLocationInWindow(location);  //获取在当前窗口内的绝对坐标
                    titleY = location[1];

                    int[] nameLoc = new int[2];
                    nameText.getLocationInWindow(nameLoc);
                    nameY = nameLoc[1];
                    first = false;
                }

                // Between the point where the header name reaches the title row and the last
                // titleHeight pixels of scroll, the header name and department are hidden and the
                // title name fades in.
                if ((y > (nameY - titleY)) && (y < (maxScrollY - titleHeight))) {
                    nameText.setVisibility(View.INVISIBLE);
                    orgText.setVisibility(View.INVISIBLE);
                    titleNameView.setText(nameText.getText().toString());
                    titleNameView.setVisibility(View.VISIBLE);

                    // x is the fraction of the way through that band, and each grey channel runs
                    // from 0x88 (136) to 0xff (255). Example: with nameY - titleY = 100,
                    // maxScrollY = 600 and titleHeight = 150, total is 350; at y = 275, x = 0.5
                    // and tmp = (int)(136 + 119 * 0.5) = 195, hex "c3", giving the colour
                    // "#ffc3c3c3".
                    float total = (float) (maxScrollY - titleHeight - (nameY - titleY));
                    double x = (y - (nameY - titleY)) / total;
                    String min = "88";
                    String max = "ff";

                    int tmp = (int) (Integer.parseInt(min, 16) + (Integer.parseInt(max, 16) - Integer.parseInt(min, 16)) * x);

                    String color = Integer.toHexString(tmp);
                    // Values below 16 would give a single hex digit, so one is padded to keep a
                    // six-digit colour.
                    if (color.length() == 1) {
                        color = "0" + color;
                    }
                    color = "#ff" + color + color + color;

                    titleNameView.setTextColor(Color.parseColor(color));

                } else if (y >= (maxScrollY - titleHeight)) {//当ScrollView滚动到最下面时
                    titleNameView.setText(nameText.getText().toString());
                    titleNameView.setVisibility(View.VISIBLE);
                    nameText.setVisibility(View.INVISIBLE);
                    orgText.setVisibility(View.INVISIBLE);
                    titleNameView.setTextColor(getResources().getColor(R.color.white_bg));
                } else {
                    // Above the band the title is blank and the header name and department show
                    // again.
                    titleNameView.setText("");
                    titleNameView.setVisibility(View.INVISIBLE);
                    nameText.setVisibility(View.VISIBLE);
                    orgText.setVisibility(View.VISIBLE);
                }

            }
        });
        // initView runs last because it writes to views found above, such as nameText, orgText,
        // headImage and remarkContentView.
        initView();
    }


    /**
     * 检查按钮的状态
     */
    private void checkView() {

        // Recomputes the button states from myId, userId, msgTag, moreOperateTag, hasRemarkTag,
        // the favourites cache and the Urls settings. It is called again after each flag change.
        if (myId == userId || Urls.NanWaiTeacher == 1) {
            radiogroupUerinfo.setVisibility(View.GONE);
            // On one's own profile the standalone send view is hidden as well. For others it stays
            // visible even though the action bar is gone.
            if (myId == userId) {
                sendMsgView.setVisibility(View.GONE);
            } else {
                sendMsgView.setVisibility(View.VISIBLE);
            }
        } else {
            if (Urls.TargetType == 241 || Urls.TargetType == 901 || Urls.SendMsg == 0) {
                radiogroupUerinfo.setVisibility(View.GONE);
            } else {
                radiogroupUerinfo.setVisibility(View.VISIBLE);
            }

        }
        // Without messaging rights the favourites button works only to remove an existing
        // favourite; adding is shown grey and disabled.
        if (!msgTag) {
            if (checkFav()) {
                addFavorButton.setEnabled(true);
                addFavorButton.setText("移除常用");
                addFavorButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.add_favor_logo), null, null);
                addFavorButton.setTextColor(getResources().getColor(R.color.black_bg));
            } else {
                addFavorButton.setEnabled(false);
                addFavorButton.setText("添加常用");
                addFavorButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.add_favor_logo_gray), null, null);
                addFavorButton.setTextColor(getResources().getColor(R.color.line_bg_pop));
            }
        } else {
            // With messaging rights the favourites button is enabled and only its label switches
            // between add and remove.
            addFavorButton.setEnabled(true);
            addFavorButton.setTextColor(getResources().getColor(R.color.black_bg));
            addFavorButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.add_favor_logo), null, null);
            if (checkFav()) {
                addFavorButton.setText("移除常用");
            } else {
                addFavorButton.setText("添加常用");
            }
        }

        // The send button mirrors msgTag: enabled with the normal icon, or disabled with the grey
        // icon and grey text.
        if (msgTag) {
            sendMsgButton.setEnabled(true);
            sendMsgButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.send_msg_logo), null, null);
            sendMsgButton.setTextColor(getResources().getColor(R.color.black_bg));
        } else {
            sendMsgButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.send_msg_logo_gray), null, null);
            sendMsgButton.setTextColor(getResources().getColor(R.color.line_bg_pop));
            sendMsgButton.setEnabled(false);
        }

        // The more icon needs both moreOperateTag and SendMsg equal to 1; otherwise it is
        // invisible but keeps its space.
        if (moreOperateTag && Urls.SendMsg == 1) {
            moreOptionView.setVisibility(View.VISIBLE);
        } else {
            moreOptionView.setVisibility(View.INVISIBLE);
        }

        if (hasRemarkTag) {
            //所有界面不隐藏备注，只有访客头像的详情页面才隐藏备注
            if (Urls.TargetType == 241) {
                setRemarkLayout.setVisibility(View.GONE);
            } else {
                setRemarkLayout.setVisibility(View.VISIBLE);
            }


        } else {
            setRemarkLayout.setVisibility(View.GONE);
        }

        // Urls.IndexBarType 为 0 或 Urls.NeedMsg 为 0 时（TargetType 316 除外），隐藏常用、好友和更多按钮
        if (Urls.TargetType != 316 && (Urls.IndexBarType == 0 || Urls.NeedMsg == 0)) {
            addFavorButton.setVisibility(View.GONE);
            addFriendButton.setVisibility(View.GONE);
            moreOptionView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 判断当前
     * 用戶是否常用
     *
     * @return false, 不属于常用人员
     * true ,属于常用人员
     */
    private boolean checkFav() {
        // Parses idsNames on each call, and a parse error is logged and gives false. Example:
        // [{"id":"12"},{"id":" 7 "}] with userId 7 returns true, because the id text is trimmed
        // before parseLong.
        boolean flag = false;
        if (idsNames != null && idsNames.length() != 0) {
            try {
                JSONArray ary = new JSONArray(idsNames);
                for (int i = 0; i < ary.length(); i++) {
                    if (Long.parseLong(ary.getJSONObject(i).get("id").toString().trim()) == userId) {
                        flag = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
        return flag;

    }

    /**
     * 获取完整的组织机构名称
     *
     * @param id 用户 id
     * @return 部门全称
     */
    private String queryDepartmentNamesForUid(long id) {
        // Concatenates the names of the departments linked to the user in the department-user
        // table, each followed by three spaces; two departments A and B give "A   B   ".
        // Departments that are not found are skipped, and any exception returns what was built so
        // far.
        String deptname = "";
        try {
            deptUserDao = getHelper().getDepartmentUserDao();
            deptDao = getHelper().getDeptDao();
            List<DepartmentUser> userListDme = deptUserDao.queryBuilder().where()
                    .eq("userId", id).query();
            for (int j = 0; j < userListDme.size(); j++) {
                // 获得部门的id
                long deptId = userListDme.get(j).getDeptId();

                // 获得部门的名称
                Department deptDme = deptDao.queryForId(deptId);
                if (deptDme != null) {
                    deptname += deptDme.getName() + "   ";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return deptname;

    }

    /**
     * page back,finish current activity
     */
    public void exitActivity() {
        // Coming from "IOServer", it sets MainActivity.showType to 2 and then opens MainActivity.
        // Otherwise the caller gets RESULT_OK. Both paths finish this activity.
        if (fromActivity != null && fromActivity.equals("IOServer")) {
            Intent intent = new Intent(this, MainActivity.class);
            MainActivity.showType = 2;

            startActivity(intent);
            finish();
        } else {
            this.setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * 重写物理返回键实现
     */
    @Override
    public void onBackPressed() {
        // exitActivity finishes first, and super.onBackPressed then runs the default back handling
        // as well.
        exitActivity();
        super.onBackPressed();
    }

    /**
     * 此处判断是否是好友(需要在没有核实是否好友前提下，调用此方法，确定当前对应的权限)
     *
     * @param id 用户id
     */
    void checkFriendById(long id) {
        // Posts the id with login required. On result "1" the returned friend becomes the friend
        // field, is saved in the background with myId as owner, and enables messaging. Every
        // parsed result ends in checkView.
        RequestParams params = new RequestParams();
        params.put("userId", id);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode,
                                  Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String isOk = response.getString("result");
                        // Result "1" means the server returned a friend record in "data".
                        if (isOk.equals("1")) {
                            msgTag = true;
                            JSONObject jsonObject = response.getJSONObject("data");
                            Friend f1 = new Friend();
                            // id and groupId may arrive as JSON numbers or strings; calling
                            // toString before parseLong accepts both.
                            f1.setId(Long.parseLong(jsonObject.get("id").toString()));
                            f1.setUserId(Long.parseLong(jsonObject.get("userId").toString()));
                            f1.setLoginName(jsonObject.getString("loginName"));
                            f1.setIconUrl(jsonObject.getString("iconUrl"));
                            // hasPhoto and isActivated are true only for the string "1". A missing
                            // Field4 becomes empty and a missing isActivated false, while other
                            // missing keys throw JSONException and skip the rest, including
                            // checkView.
                            f1.setHasPhoto(jsonObject.getString("hasPhoto") != null && jsonObject.getString("hasPhoto").equals("1") ? true : false);
                            f1.setSex(jsonObject.getString("sex"));
                            f1.setMobilePhone(jsonObject.getString("mobilePhone"));
                            f1.setTelephone(jsonObject.getString("telePhone"));
                            f1.setEmail(jsonObject.getString("email"));
                            f1.setPinyin(jsonObject.getString("pinyin"));
                            String noteName = jsonObject.getString("noteName");
                            if (noteName != null && !noteName.equals("")) {
                                f1.setRemark(noteName);
                            } else {
                                f1.setRemark("");
                            }
                            f1.setUserName(jsonObject.getString("userName"));
                            f1.setGroupId(Long.parseLong(jsonObject.get("groupId").toString()));
                            f1.setField4(jsonObject.has("Field4") ? jsonObject.getString("Field4") : "");
                            f1.setActivated(jsonObject.has("isActivated") && jsonObject.getString("isActivated").equals("1") ? true : false);
                            //前台手动设置当前friend的ownerUerId (在插入到本地数据库时需要)
                            f1.setOwnerId(myId);
                            friend = f1;
                            // The insert runs off the UI thread, and the UI below is updated
                            // without waiting for it.
                            MyInsertArticleDBTask myInsertArticleDBTask = new MyInsertArticleDBTask();
                            myInsertArticleDBTask.execute(f1);
                            if (f1.getGroupId() == -10L) {
                                isFriend = false;
                                addFriendButton.setText(getResources().getString(R.string.friend_add_des));
                            } else {
                                isFriend = true;
                                addFriendButton.setText(getResources().getString(R.string.msg_delete_friend));
                            }
                            // A confirmed friend record turns on the more button and hides the
                            // remark row.
                            moreOperateTag = true;
                            hasRemarkTag = false;
                        } else if (isOk.equals("0")) {
                            // Result "0" hides the more icon directly; checkView below then sets
                            // it again from moreOperateTag and SendMsg.
                            moreOptionView.setVisibility(View.INVISIBLE);
                            isFriend = false;
                            addFriendButton.setText(getResources().getString(R.string.friend_add_des));
                            SeuLogUtil.error(TAG, "请求失败");
                        } else {
                            isFriend = false;
                            addFriendButton.setText(getResources().getString(R.string.friend_add_des));
                        }
                        // Runs for every parsed result value, so the buttons reflect the new
                        // flags.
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
     * createOrUpdate inside callBatchTasks updates an existing row with the same id instead of
     * adding a second one. It uses the friendDao field, which the caller sets first.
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
     * 初始化数据，更新listview中的数据
     */
    private void initListViewsData() {
        // The lists are cleared before the asynchronous load, and the adapters keep pointing at
        // these same lists.
        listPhone.clear();
        listEmail.clear();
        listLiveMsg.clear();
        ContactSomeOneDetailActivity.ReadDataTask readDataTask = new ContactSomeOneDetailActivity.ReadDataTask();
        readDataTask.execute();
    }

    /**
     * 获取数据信息
     *
     * @param nativeSet 本地存在的默认数据
     */
    private void getDataFromNet(final LinkedHashSet<String> nativeSet) {
        // One's own profile uses FindUserAttribute_URL and anyone else ShowUserAttribute_URL. On
        // failure the local key set is shown instead, filtered by restrainSet for one's own
        // profile.
        RequestParams params = new RequestParams();
        //获取该用户的手机（user表中存在的数据）
        params.put("userId", userId);
        String url = "";
        if(myId == userId){
            url = Urls.FindUserAttribute_URL;
        }else{
            url = Urls.ShowUserAttribute_URL;
        }
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, header, throwable, errorResponse);
                if (myId == userId) {
                    nativeSet.retainAll(restrainSet);
                }
                showView(nativeSet);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    // Lists are cleared only once a response arrived, so a null response leaves
                    // the earlier contents in place.
                    listPhone.clear();
                    listEmail.clear();
                    listLiveMsg.clear();
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            // set collects the attribute ids returned by the server, in order; it
                            // decides which rows and sections appear.
                            LinkedHashSet<String> set = new LinkedHashSet<String>();
                            JSONObject data = response.getJSONObject("data");
                            JSONArray dormitoryArray = data.getJSONArray("normal");
                            User tempUser = new User();
                            for (int i = 0; i < dormitoryArray.length(); i++) {
                                JSONObject jsonObject = dormitoryArray.getJSONObject(i);
                                String id = jsonObject.getString("id");
                                String value = jsonObject.getString("value");

                                // identity is a static field shared by all instances, parsed only
                                // from a non-empty value.
                                if (id.equalsIgnoreCase("identity") && value.length() > 0) {
                                    identity = Integer.parseInt(value);

                                }
                                // The id is normalised to "Email" before it is added, so later
                                // lookups can use set.contains("Email").
                                if (id.equalsIgnoreCase("email")) {
                                    id = "Email";
                                }

                                // Every returned id is added, including ones with no matching
                                // branch below.
                                set.add(id);
                                if (id.equalsIgnoreCase("Gender")) {
                                    // Each known attribute is written to tempUser and to the local
                                    // user if there is one. Only Gender skips a null value for the
                                    // local user.
                                    if (user != null && value != null) {
                                        user.setSex(value);
                                    }
                                    tempUser.setSex(value);

                                }
                                if (id.equalsIgnoreCase("selfIntro")) {
                                    tempUser.setSelefIntroduce(value);
                                    if (user != null) {
                                        user.setSelefIntroduce(value);
                                    }


                                }
                                if (id.equalsIgnoreCase("mobilePhone")) {
                                    tempUser.setMobilePhone(value);
                                    if (user != null) {
                                        user.setMobilePhone(value);
                                    }
                                }
                                if (id.equalsIgnoreCase("ContactTel")) {
                                    tempUser.setTelephone(value);
                                    if (user != null) {
                                        user.setTelephone(value);
                                    }
                                }
                                if (id.equalsIgnoreCase("dormitoryTel")) {
                                    tempUser.setDormitoryTel(value);
                                    if (user != null) {
                                        user.setDormitoryTel(value);
                                    }

                                }
                                if (id.equalsIgnoreCase("Field4")) {
                                    tempUser.setField4(value);
                                    if (user != null) {
                                        user.setField4(value);
                                    }
                                }
                                if (id.equalsIgnoreCase("Email")) {
                                    tempUser.setEmail(value);
                                    if (user != null) {
                                        user.setEmail(value);
                                    }
                                }
                                if (id.equalsIgnoreCase("dormitory")) {
                                    tempUser.setDormitoryAddr(value);
                                    if (user != null) {
                                        user.setDormitoryAddr(value);
                                    }

                                }
                            }
                            // With no local user the response-built user is used, so the code
                            // below can read user without a null check.
                            if (user == null) {
                                user = tempUser;
                            }
                            if (nativeSet != null) {
                                // Local keys are added after the server keys; LinkedHashSet keeps
                                // the first insertion order and drops duplicates.
                                set.addAll(nativeSet);
                            }
                            // 如果显示的是自己的联系人详情界面，防止有一些字段不能显示，需要显示指哪些字段，数据库中的没有的字段也不能显示
                            if (myId == userId) {
                                set.retainAll(restrainSet);
                            }
                            //控制个人简介
                            if (set.contains("selfIntro") && user.getSelefIntroduce() != null && Urls.TargetType != 241) {
                                selfInfoLayout.setVisibility(View.VISIBLE);
                                selfIntroText.setText(user.getSelefIntroduce());
                                //如果显示两行之后，出现字体显示不全的情况
                                MyOpenTask myOpenTask = new MyOpenTask();
                                myOpenTask.start();
                            } else {
                                selfInfoLayout.setVisibility(View.GONE);
                            }
                            //控制宿舍
                            if (set.contains("dormitory") && user.getDormitoryAddr() != null) {
                                dormitoryLayout.setVisibility(View.VISIBLE);
                                dormitoryContentView.setText(user.getDormitoryAddr());
                            } else {
                                dormitoryLayout.setVisibility(View.GONE);
                            }
                            // Phone rows follow the order of keys in set, so the server's order
                            // decides the order of these four entries.
                            for (String str : set) {
                                // Field4 rows are left out when TargetType is 241.
                                if (str.equals("Field4") && user.getField4() != null && Urls.TargetType != 241) {
                                    ContactSomeOneItem contactSomeOneItem = new ContactSomeOneItem();
                                    contactSomeOneItem.setId("Field4");
                                    contactSomeOneItem.setContent(user.getField4());     //手机短号
                                    contactSomeOneItem.setName("手机短号");       //类型名称
                                    contactSomeOneItem.setExtra(false); // 设置按钮不可见
                                    contactSomeOneItem.setType("联系方式");
                                    listPhone.add(contactSomeOneItem);
                                } else if (str.equals("ContactTel") && user.getTelephone() != null) {
                                    ContactSomeOneItem contactSomeOneItem = new ContactSomeOneItem();
                                    contactSomeOneItem.setId("ContactTel");
                                    contactSomeOneItem.setContent(user.getTelephone());     //办公电话
                                    contactSomeOneItem.setName("办公电话");       //类型名称
                                    contactSomeOneItem.setType("联系方式");
                                    contactSomeOneItem.setExtra(false); // 设置按钮不可见
                                    listPhone.add(contactSomeOneItem);

                                } else if (str.equals("dormitoryTel") && user.getDormitoryTel() != null) {
                                    ContactSomeOneItem contactSomeOneItem = new ContactSomeOneItem();
                                    contactSomeOneItem.setId("dormitoryTel");
                                    contactSomeOneItem.setContent(user.getDormitoryTel());     //宿舍电话
                                    contactSomeOneItem.setName("宿舍电话");       //类型名称
                                    contactSomeOneItem.setExtra(false); // 设置按钮不可见
                                    contactSomeOneItem.setType("联系方式");
                                    listPhone.add(contactSomeOneItem);

                                } else if (str.equals("mobilePhone") && user.getMobilePhone() != null) {
                                    ContactSomeOneItem contacts = new ContactSomeOneItem();
                                    contacts.setId("mobilePhone");
                                    contacts.setContent(user.getMobilePhone());     //默认手机
                                    contacts.setName("默认手机");       //类型名称
                                    contacts.setType("联系方式");
                                    contacts.setExtra(false); // 设置按钮不可见
                                    listPhone.add(contacts);
                                }
                            }
                            // The normal attributes give at most one mail row; more mail rows come
                            // from the "mail" array below.
                            if (set.contains("Email") && user.getEmail() != null) {
                                ContactSomeOneItem contactSomeOneItem = new ContactSomeOneItem();
                                contactSomeOneItem.setId("Email");
                                contactSomeOneItem.setContent(user.getEmail());     //默认邮箱
                                contactSomeOneItem.setName("默认邮箱");       //类型名称
                                contactSomeOneItem.setExtra(false); // 设置按钮不可见
                                contactSomeOneItem.setType("邮箱");
                                listEmail.add(contactSomeOneItem);
                            }
                            // getJSONArray does not return null. A missing "phone", "mail" or "im"
                            // key throws, jumps to the catch and skips every step after it.
                            JSONArray dormitoryArray1 = data.getJSONArray("phone");


                            //网络加载数据处理
                            if (dormitoryArray1 != null && dormitoryArray1.length() > 0) {
                                for (int i = 0; i < dormitoryArray1.length(); i++) {
                                    JSONObject jsonObject = dormitoryArray1.getJSONObject(i);
                                    // Each extra entry becomes an item with the server's id, value
                                    // and name, appended after the rows built from normal
                                    // attributes.
                                    solveArray(jsonObject, "联系方式", listPhone);
                                }
                            }
                            JSONArray dormitoryArray2 = data.getJSONArray("mail");
                            if (dormitoryArray2 != null && dormitoryArray2.length() > 0) {
                                for (int i = 0; i < dormitoryArray2.length(); i++) {
                                    JSONObject jsonObject = dormitoryArray2.getJSONObject(i);
                                    solveArray(jsonObject, "邮箱", listEmail);
                                }
                            }
                            JSONArray dormitoryArray3 = data.getJSONArray("im");
                            if (dormitoryArray3 != null && dormitoryArray3.length() > 0) {
                                for (int i = 0; i < dormitoryArray3.length(); i++) {
                                    JSONObject jsonObject = dormitoryArray3.getJSONObject(i);
                                    solveArray(jsonObject, "即时通讯", listLiveMsg);
                                }
                            }
                            // The sex icon shows only when the server or local data listed Gender;
                            // otherwise the name has no icons.
                            if (set.contains("Gender") && user.getSex() != null) {
                                Drawable mDrawable;
                                if (user.getSex().equals("2")) {
                                    mDrawable = getResources().getDrawable(R.drawable.sex_sign_woman);
                                } else {
                                    mDrawable = getResources().getDrawable(R.drawable.sex_sign_man);
                                }
                                mDrawable.setBounds(0,
                                        0,
                                        mDrawable.getMinimumWidth(),
                                        mDrawable.getMinimumHeight());
                                Drawable mLeftDrawable = getResources().getDrawable(R.drawable.sex_sign_blank);
                                mLeftDrawable.setBounds(0,
                                        0,
                                        mLeftDrawable.getMinimumWidth(),
                                        mLeftDrawable.getMinimumHeight());
                                nameText.setVisibility(View.VISIBLE);
                                nameText.setCompoundDrawables(mLeftDrawable, null, mDrawable, null);
                                // 设置图片文字间距间距
                                nameText.setCompoundDrawablePadding(5);
                            } else {
                                nameText.setVisibility(View.VISIBLE);
                                nameText.setCompoundDrawables(null, null, null, null);
                            }

                            // Each section is hidden when its list is empty.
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

                            phoneAdapter.notifyDataSetChanged();
                            emailAdapter.notifyDataSetChanged();
                            imAdapter.notifyDataSetChanged();
                            // A missing "remark" key gives an empty remark, which is also written
                            // to the local user row.
                            remarkContent = data.has("remark") ? data.getString("remark") : "";
                            if (remarkContent.equals("")) {
                                remarkContentView.setText("");
                            } else {
                                remarkContentView.setText(remarkContent);
                            }
                            try {
                                // Stores the remark with a raw update by id. No row changes when
                                // the user is not stored locally.
                                getHelper().getUserDao().executeRaw("update t_m_user set remark=? where id=?", remarkContent, userId + "");
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }

                            //显示head
                            ShowHeadResult result1 = new ShowHeadResult();
                            // isActivated and hasPhoto count as true only for the string "1";
                            // missing keys give false.
                            result1.setActivated(data.has("isActivated") ? data.getString("isActivated").equals("1") ? true : false : false);
                            result1.setHasPhoto(data.has("hasPhoto") ? data.getString("hasPhoto").equals("1") ? true : false : false);
                            result1.setSex(user.getSex());
                            result1.setUserId(userId);
                            // A locally stored person gets showContactDetailHead with the response
                            // flags; otherwise the head is loaded from the id alone.
                            if (isInLocal) {
                                String temp = ShowHeadUtil.getInstance(getApplicationContext()).showContactDetailHead(userId + "", headImage, result1);
                                if (temp != null) {
                                    headUrl = temp;
                                }
                            } else {
                                String temp = ShowHeadUtil.getInstance(getApplicationContext()).showListHead(null, headImage, userId);
                                if (temp != null) {
                                    headUrl = temp;
                                }
                            }

                        } else {
                            // Any result other than "1" only logs the server's reason.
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
     * Each field is read separately, so a missing id, value or name is logged and left unset,
     * while the item is still added with its section type.
     */
    private void solveArray(JSONObject jsonObject, String str, ArrayList<ContactSomeOneItem> strList) {
        ContactSomeOneItem contactSomeOneItem = new ContactSomeOneItem();
        try {
            contactSomeOneItem.setId(jsonObject.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        try {
            contactSomeOneItem.setContent(jsonObject.getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        try {
            contactSomeOneItem.setName(jsonObject.getString("name"));       //类型名称
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        contactSomeOneItem.setType(str);
        strList.add(contactSomeOneItem);
    }

    /**
     * 显示界面，必须先获取元组数据
     *
     * @param set 获取数据
     */
    private void showView(LinkedHashSet<String> set) {

        // Fills the page from the key set and the user object without a server reply. An empty set
        // or no user leaves the page as initView drew it.
        if (set == null || set.size() <= 0) {
            return;
        }
        if (user == null) {
            return;
        }
        if (set.contains("Gender")) {
            Drawable mDrawable;

            // A page opened from a friend takes the sex from the friend row; any other takes it
            // from the user.
            if (bundle.getString("fromType") != null && bundle.getString("fromType").equals("friend")) {
                if (friend.getSex() != null && friend.getSex().equals("2")) {
                    mDrawable = getResources().getDrawable(R.drawable.sex_sign_woman);
                } else {
                    mDrawable = getResources().getDrawable(R.drawable.sex_sign_man);
                }
                mDrawable.setBounds(0,
                        0,
                        mDrawable.getMinimumWidth(),
                        mDrawable.getMinimumHeight());
            } else {
                if (user.getSex() != null && user.getSex().equals("2")) {
                    mDrawable = getResources().getDrawable(R.drawable.sex_sign_woman);
                } else {
                    mDrawable = getResources().getDrawable(R.drawable.sex_sign_man);
                }
                mDrawable.setBounds(0,
                        0,
                        mDrawable.getMinimumWidth(),
                        mDrawable.getMinimumHeight());
            }
            Drawable mLeftDrawable = getResources().getDrawable(R.drawable.sex_sign_blank);
            mLeftDrawable.setBounds(0,
                    0,
                    mLeftDrawable.getMinimumWidth(),
                    mLeftDrawable.getMinimumHeight());

            nameText.setCompoundDrawables(mLeftDrawable, null, mDrawable, null);
            nameText.setVisibility(View.VISIBLE);
            nameText.setCompoundDrawablePadding(5);
        } else {
            nameText.setCompoundDrawables(null, null, null, null);
            nameText.setVisibility(View.VISIBLE);
        }

        if (set.contains("selfIntro") && user.getSelefIntroduce() != null && Urls.TargetType != 241) {
            selfInfoLayout.setVisibility(View.VISIBLE);
            selfIntroText.setText(user.getSelefIntroduce());
            MyOpenTask myOpenTask = new MyOpenTask();
            myOpenTask.start();

        } else {
            selfInfoLayout.setVisibility(View.GONE);
        }
        if (set.contains("dormitory") && user.getDormitoryAddr() != null) {
            dormitoryLayout.setVisibility(View.VISIBLE);
            dormitoryContentView.setText(user.getDormitoryAddr());
        } else {
            dormitoryLayout.setVisibility(View.GONE);
        }
        // Unlike the server path, phone rows here come in a fixed order: short number, office,
        // dormitory, mobile.
        if (set.contains("Field4") && user.getField4() != null && Urls.TargetType != 241) {
            ContactSomeOneItem contactSomeOneItem = new ContactSomeOneItem();
            contactSomeOneItem.setId("Field4");
            contactSomeOneItem.setContent(user.getField4());     //手机短号
            contactSomeOneItem.setName("手机短号");       //类型名称
            contactSomeOneItem.setExtra(false); // 设置按钮不可见
            contactSomeOneItem.setType("联系方式");
            listPhone.add(contactSomeOneItem);
        }
        if (set.contains("ContactTel") && user.getTelephone() != null) {
            ContactSomeOneItem contactSomeOneItem = new ContactSomeOneItem();
            contactSomeOneItem.setId("ContactTel");
            contactSomeOneItem.setContent(user.getTelephone());     //办公电话
            contactSomeOneItem.setName("办公电话");       //类型名称
            contactSomeOneItem.setType("联系方式");
            contactSomeOneItem.setExtra(false); // 设置按钮不可见
            listPhone.add(contactSomeOneItem);
        }
        if (set.contains("dormitoryTel") && user.getDormitoryTel() != null) {
            ContactSomeOneItem contactSomeOneItem = new ContactSomeOneItem();
            contactSomeOneItem.setId("dormitoryTel");
            contactSomeOneItem.setContent(user.getDormitoryTel());     //宿舍电话
            contactSomeOneItem.setName("宿舍电话");       //类型名称
            contactSomeOneItem.setExtra(false); // 设置按钮不可见
            contactSomeOneItem.setType("联系方式");
            listPhone.add(contactSomeOneItem);
        }
        if (set.contains("mobilePhone") && user.getMobilePhone() != null) {
            ContactSomeOneItem contacts = new ContactSomeOneItem();
            contacts.setId("mobilePhone");
            contacts.setContent(user.getMobilePhone());     //默认手机
            contacts.setName("默认手机");       //类型名称
            contacts.setType("联系方式");
            contacts.setExtra(false); // 设置按钮不可见
            listPhone.add(contacts);
        }

        // Only one mail row can come from local data, and the instant-messaging list gets nothing
        // here.
        if (set.contains("Email") && user.getEmail() != null) {
            ContactSomeOneItem contactSomeOneItem = new ContactSomeOneItem();
            contactSomeOneItem.setId("Email");
            contactSomeOneItem.setContent(user.getEmail());     //默认邮箱
            contactSomeOneItem.setName("默认邮箱");       //类型名称
            contactSomeOneItem.setExtra(false); // 设置按钮不可见
            contactSomeOneItem.setType("邮箱");
            listEmail.add(contactSomeOneItem);
        }

        // Sections are shown or hidden from the list sizes and then all three adapters are
        // refreshed.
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
        phoneAdapter.notifyDataSetChanged();
        emailAdapter.notifyDataSetChanged();
        imAdapter.notifyDataSetChanged();
    }

    /**
     * 添加到常用人
     *
     * @param contact 添加的用户信息
     */
    private void addGeneralContactToNet(final ContactItem contact) {
        // Sends act=add. The server replies with the full favourites array, which replaces both
        // the preference and idsNames so that checkFav sees the new member.
        RequestParams params = new RequestParams();
        params.put("act", "add");
        params.put("userId", contact.getId());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, header, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String isOk = response.getString("result");
                        if (isOk.equals("1")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("general_contact", jsonArray.toString());
                            // Only the label changes here; the enabled state and colours stay as
                            // checkView last set them.
                            addFavorButton.setText("移除常用");
                            idsNames = jsonArray.toString();
                            // Records that a favourite was added during this visit.
                            generalContacterAddedTag = true;
                            toast("添加成功");
                        } else {
                            String reasonString = response.getString("reason");
                            SeuLogUtil.error(TAG, reasonString);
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
     * 从网络删除常用人
     *
     * @param id 用户id
     */
    private void deleteGeneralContactFromNet(final long id) {
        // Sends act=del, stores the returned array the same way as the add path, then applies
        // checkView's favourite-button rules again for the current msgTag.
        RequestParams params = new RequestParams();
        params.put("act", "del");
        params.put("userId", id);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode,
                                  Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String isOk = response.getString("result");
                        if (isOk.equals("1")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("general_contact", jsonArray.toString());
                            generalContacterAddedTag = false;
                            addFavorButton.setText("添加常用");
                            idsNames = jsonArray.toString();
                            toast("删除成功");
                            // Without messaging rights the button becomes disabled once the person
                            // is no longer a favourite, so they cannot be added again from this
                            // state.
                            if (!msgTag) {
                                if (checkFav()) {
                                    addFavorButton.setEnabled(true);
                                    addFavorButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.add_favor_logo), null, null);
                                    addFavorButton.setTextColor(getResources().getColor(R.color.black_bg));
                                } else {
                                    addFavorButton.setEnabled(false);
                                    addFavorButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.add_favor_logo_gray), null, null);
                                    addFavorButton.setTextColor(getResources().getColor(R.color.line_bg_pop));
                                }
                            } else {
                                addFavorButton.setEnabled(true);
                                addFavorButton.setTextColor(getResources().getColor(R.color.black_bg));
                                addFavorButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.add_favor_logo), null, null);
                            }
                        } else {
                            String reasonString = response.getString("reason");
                            SeuLogUtil.error(TAG, reasonString);
                        }

                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request 3003 carries the new remark. Blank text clears the view, but remarkContent
            // keeps the untrimmed value.
            case 3003:
                if (data == null) {
                    return;
                }
                if (data.getStringExtra("remark") == null) {
                    return;
                }
                if (data.getStringExtra("remark").trim().equals("")) {
                    remarkContentView.setText("");
                } else {
                    remarkContentView.setText(data.getStringExtra("remark"));
                }
                remarkContent = data.getStringExtra("remark");
                break;
            // Request 3036 sets moreOperateTag from the "notFriend" extra, then rebuilds the whole
            // page through initView.
            case 3036:
                if (data != null) {
                    moreOperateTag = data.getBooleanExtra("notFriend", false);
                }
                initView();
                break;
            // Request 3021 reloads only the contact lists.
            case 3021:
                initListViewsData();

                break;
        }
    }


    @Override
    protected void onPause() {
        // Image loading is paused while the page is hidden and resumed in onResume.
        ImageLoader.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Rereads the friend row each time the page comes to the front, so the friend and more
        // buttons follow the database. A missing row clears isFriend and moreOperateTag.
        try {
            friendDao = getHelper().getFriendDao();
            // onCreate has already run initView by now, so userId and myId are set for this query.
            friend = friendDao.queryBuilder().where().eq("userId", userId).and().eq("ownerId", myId).queryForFirst();
        } catch (SQLException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }
        if (friend != null) {

            if (friend.getGroupId() == -10L) {
                isFriend = false;
                addFriendButton.setText(getResources().getString(R.string.friend_add_des));
            } else {
                isFriend = true;
                addFriendButton.setText(getResources().getString(R.string.msg_delete_friend));
            }
            moreOperateTag = true;
        } else {
            isFriend = false;
            moreOperateTag = false;
            addFriendButton.setText(getResources().getString(R.string.friend_add_des));
        }
        // Being a friend enables messaging; not being one does not clear msgTag here.
        if (isFriend) {
            msgTag = true;
        }
        checkView();
        ImageLoader.getInstance().resume();
        super.onResume();
    }


    /**
     * 加载允许显示的属性名称集合
     */
    private void loadRetrainSet() {
        // Fills restrainSet from SystemConfigUtil.getPropertyNamesByType.
        restrainSet = SystemConfigUtil.getInstance(getApplicationContext()).getPropertyNamesByType();
    }


    /**
     * Builds {"groupId": groupId, "userId": [userId]} and posts it as the friendDelete parameter.
     */
    private void deleteDataFromNet(String userId, long groupId) {
        RequestParams params = new RequestParams();
        JSONObject friendDelete = new JSONObject();
        JSONArray userid = new JSONArray();
        try {
            friendDelete.put("groupId", groupId);
            userid.put(userId);
            friendDelete.put("userId", userid);
        } catch (JSONException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }
        params.put("friendDelete", friendDelete);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.DeleteFriend_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode,
                                  Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode,
                                  Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String isOk = response.getString("result");
                        if (isOk.equals("1")) {
                            addFriendButton.setText(getResources().getString(R.string.friend_add_des));
                            isFriend = false;
                            moreOperateTag = false;
                            toast(getResources().getString(R.string.tip_delete_friend_ed));
                            // 从本地数据库删除好友
                            try {
                                // The local row is deleted by the friend row's own id, not by the
                                // user id.
                                getHelper().getFriendDao().executeRaw("delete from t_m_friend where id=?", String.valueOf(friend.getId()));
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            // Messaging stays available only if the person is in the local user
                            // table.
                            if (isInLocal) {
                                msgTag = true;
                            } else {
                                msgTag = false;
                            }
                            checkView();
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Scrolls back to the top whenever the window regains focus.
        if (hasFocus) {
            ImgScrollView scrollView = (ImgScrollView) findViewById(R.id.contact_some_one_scroll_view);
            scrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Queries the local user off the UI thread and returns the keys of its non-null fields, such
     * as "Gender" or "Email". onPostExecute then fetches from the server or shows the local data.
     */
    class ReadDataTask extends AsyncTask<Object, Integer, LinkedHashSet<String>> {
        @Override
        protected LinkedHashSet<String> doInBackground(Object... params) {
            LinkedHashSet<String> set = new LinkedHashSet<String>();
            try {
                userDao = getHelper().getUserDao();
                user = userDao.queryForId(userId);
                // An unknown user gives an empty set, which showView ignores but getDataFromNet
                // still merges.
                if (user == null) {
                    return set;
                }
                if (user.getSex() != null) {
                    set.add("Gender");
                }
                if (user.getUserName() != null) {
                    set.add("userName");
                }
                if (user.getMobilePhone() != null) {
                    set.add("mobilePhone");
                }
                if (user.getTelephone() != null) {
                    set.add("ContactTel");
                }
                if (user.getSelefIntroduce() != null) {
                    set.add("selfIntro");
                }
                if (user.getDormitoryTel() != null) {
                    set.add("dormitoryTel");
                }
                // Field4 is not offered when TargetType is 241.
                if (Urls.TargetType != 241) {
                    if (user.getField4() != null) {
                        set.add("Field4");
                    }
                }
                if (user.getEmail() != null) {
                    set.add("Email");
                }
                if (user.getDormitoryAddr() != null) {
                    set.add("dormitory");
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return set;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(LinkedHashSet<String> set) {
            super.onPostExecute(set);
            // Uses the network flag sampled in onCreate. Only the offline path applies restrainSet
            // here; the server path applies it in its callbacks.
            if (hasNet) {
                getDataFromNet(set);
            } else {
                if (myId == userId) {
                    set.retainAll(restrainSet);
                }
                showView(set);
            }
        }
    }

    /**
     * The background step does nothing. The task only moves the line-count check to onPostExecute
     * on the UI thread, after the intro text has been set.
     */
    private class MyOpenTask extends AsyncTask<Integer, Integer, Integer> {
        private int[] location = new int[2];

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * An AsyncTask can run only once, so callers create a new MyOpenTask each time.
         */
        public void start() {
            execute(0);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // More than two lines collapses the intro to two with an ellipsis and records moreTag.
            int lines = selfIntroText.getLineCount();
            // showMoreflag is set to true even when nothing is collapsed, so the next tap on the
            // button takes the expand branch.
            showMoreflag = true;
            //判断条目数大于2，则显示两行，其余全部用省略号
            if (lines > 2) {
                selfIntroText.setLines(2);
                selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                showMoreBt.setVisibility(View.VISIBLE);
                showMoreBt.setImageResource(R.drawable.slide_open_btn);
                moreTag = true;
            } else {

                // 个人简介被编辑过时隐藏展开按钮
                if (selfNoteChange) {
                    showMoreBt.setVisibility(View.GONE);
                }// 之前已折叠过则保持两行省略样式
                else if (moreTag) {
                    selfIntroText.setLines(2);
                    selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                    showMoreBt.setVisibility(View.VISIBLE);
                    showMoreBt.setImageResource(R.drawable.slide_open_btn);
                    moreTag = true;
                } else {
                    showMoreBt.setVisibility(View.GONE); // 默认隐藏
                }
            }
        }
    }

    /**
     * Saves the friend passed as the first execute argument. Errors are logged, and the friend is
     * returned either way.
     */
    class MyInsertArticleDBTask extends AsyncTask<Object, Integer, Friend> {
        @Override
        protected Friend doInBackground(Object... params) {
            Friend insertFriend = (Friend) params[0];
            try {
                friendDao = getHelper().getFriendDao();
                insertFriendDB(insertFriend);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return insertFriend;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Friend response) {
            super.onPostExecute(response);
        }
    }

}
