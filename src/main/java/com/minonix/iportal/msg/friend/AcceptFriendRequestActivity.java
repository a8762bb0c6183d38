/*
 * Lets the signed-in user accept a pending friend request. It shows the requester's avatar and
 * name, lets them pick a friend group and a remark, and sends an acceptAddFriend command over
 * XMPP. On start it syncs the friend list over HTTP into the local group and friend tables, then
 * selects the system group with id -1 and enables the group picker. The done button stays blocked
 * until groupId is non-zero, which happens only after that sync or after a group is picked. On
 * command success the request message is marked accepted, the new friend row is stored with a
 * bumped list version, and the request dialog screen is brought back.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认成为好友后加好友分组修改备注名
 */
public class AcceptFriendRequestActivity extends SudyActivity {

    // layout 控件
    private TextView title;
    private TextView rightText;
	
	private ImageView backImg;

    private String groupName;
    /**
     * Zero means no group has been chosen yet, and the done button refuses to send while it stays
     * zero. querySystemGroup sets it to -1 and onActivityResult sets it to the picked id.
     */
    private long groupId = 0;
    /**
     * Current user's id, stored as the owner of every group and friend row written here.
     */
    private long userId = 0;
    private ImageView iconImage;
    private TextView userNameTextView;
    private EditText remarkTextView;
    private TextView goupNameTextView;
    private DBHelper dbHelper = null;
    private Dao<Group, Long> groupDao;
    private Dao<Friend, Long> friendDao;
    private Dao<Chat, String> chatDao;
    /**
     * Id of the request message in the local chat table; it is sent as messageId and marked
     * accepted on success.
     */
    private String chatId;
    
    /**
     * Both are read from the launching extras and forwarded unchanged in the command;
     * targetNoteName is trimmed, targetCategoryId is not.
     */
    private String targetCategoryId;
    private String targetNoteName;

    // 传参数
    private String fromUserId;
    private String fromUserName;

    /**
     * Stops the command from being sent twice. It is cleared before sending and set again in both
     * the success and failure callbacks.
     */
    private boolean clickable = true;

    /**
     * Creates the helper lazily so every DAO lookup here shares one instance; insertDataToDb also
     * assigns the field through this method.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag already holds false while the base class's
        // onCreate runs.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_friendadd_done);

        // layout 控件
        backImg = (ImageView) findViewById(R.id.title_back);
        title = (TextView) findViewById(R.id.title_name);
        initActionBar();
        // Views must be bound here, before the avatar load and the friend list sync below, because
        // both write to them.
        loadLaoutViews();
        rightText = (TextView) findViewById(R.id.title_rightTv);
        rightText.setText("完成");
        rightText.setOnClickListener(rightListener);

        // 从用户信息中得到，方便操作数据库
        userId = SeuMobileUtil.getCurrentUserId();

        Bundle bd = getIntent().getExtras();
        // Keys are read in order. A missing key makes toString throw, which is logged, and every
        // key after it stays null. For example, with no targetNoteName extra, targetCategoryId and
        // chatId are never read.
        try {
            fromUserId = bd.get("fromUserId").toString().trim();
            fromUserName = bd.get("fromUserName").toString().trim();
            targetNoteName = bd.get("targetNoteName").toString().trim();
            targetCategoryId = bd.getString("targetCategoryId");
            chatId = bd.getString("chatId");
        } catch (Exception e) {
        	SeuLogUtil.error(e);
        }
        ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(new Address(fromUserId).getPath(), iconImage);
        // 从服务器加载好友列表，成功后并负责刷新本地好友分组列表
        getFriendListFromNet();

        userNameTextView.setText(fromUserName);
    }

    private void initActionBar() {
        backImg.setOnClickListener(backListener);
        title.setText("选择位置");
    }

    private void loadLaoutViews() {
        iconImage = (ImageView) findViewById(R.id.user_icon);
        userNameTextView = (TextView) findViewById(R.id.user_name);
        remarkTextView = (EditText) findViewById(R.id.user_remark);
        goupNameTextView = (TextView) findViewById(R.id.user_group);        
    }

    /**
     * Leaves without sending anything; startMsgFriendAddDoneActivity only finishes this screen.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
        	startMsgFriendAddDoneActivity();
        }

    };

    private View.OnClickListener rightListener = new View.OnClickListener() {
        public void onClick(View v) {
            // 如果未登录
            if (SeuMobileUtil.getCurrentUser() == null) {
                return;
            }
            // Length is counted after trimming, so a remark of abc with spaces around it counts as
            // 3 characters and passes.
            int rename = remarkTextView.getText().toString().trim().length();
            if (rename > 8) {// 备注名最长8个字符
                toast("输入的长度超过最大长度");
                return;
            }

            // Zero until querySystemGroup finds group -1 or the user picks a group, so the command
            // is never sent without a category.
            if (groupId == 0) {
                toast("好友分组未加载完成,请稍候");
                return;
            }
			// Checked after validation, so a rejected tap does not leave the button locked.
			if (!clickable) return;
			clickable = false;
			Command command = new Command();
			command.setMethod("acceptAddFriend");

			Map<String,Object> params = new HashMap<String,Object>();
            
			params.put("targetUserId", fromUserId);
            params.put("targetUserName", fromUserName);
            params.put("targetCategoryId", targetCategoryId);
            params.put("targetNoteName", targetNoteName);
            
			// Group chosen on this screen, separate from targetCategoryId taken from the extras.
			params.put("categoryId", groupId);
			  
			params.put("messageId", chatId);
			params.put("noteName", remarkTextView.getText().toString());
			// Sender id gets a u: prefix, for example user 42 is sent as u:42.
			params.put("fromUserId", "u:" + SeuMobileUtil.getCurrentUser().getId());
			params.put("fromName", SeuMobileUtil.getCurrentUser().getUserName());
			
			command.setParams(params);
			
			XMPPManager.getInstance().sendCommand(command,new IQResponseHandler(){
				@Override
				protected void success(String result) {
					// Re-enabled before any local work, so an exception there cannot leave the
					// button locked.
					clickable = true;
					
					try {
						chatDao = getHelper().getChatDao();
						Chat chat = chatDao.queryForId(chatId);
						// The chat row is written back whenever it exists. Only its verify state
						// changes, and only for friend-verify messages.
						if(chat!=null){
							if(chat.getImSysSubtype().equals("im_friendVerify")){
								chat.setImFriendVerifyState("1");//本地标记好友验证消息为已同意
							}
							chatDao.update(chat);
						}
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					toast("你们已经成为好友");
					// Stores the friend from the reply. When the row is written, this also
					// refreshes groupId and the group label through querySystemGroup.
					insertFriendToDb(result);
					Intent intent = new Intent(AcceptFriendRequestActivity.this, DialogRequestActivity.class);
		            // With both flags, an existing DialogRequestActivity in the task is reused and
		            // the activities above it in the task are closed.
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            startActivity(intent);
				}
				@Override
				protected void failure(int errorCode,String reason){
					toast("好友请求同意失败");
					clickable = true;
				}
			});
        }
    };

    /**
     * Parses the command reply and stores one Friend row. The local friend list version is bumped
     * by one, for example stored "7" becomes "8", and a missing version counts as "0", giving "1".
     * The bump is saved only when result is "1", params is present and the row is written.
     */
    private void insertFriendToDb(String result) {
        String version = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("friend_list_version");
        version = version.equals("")?"0":version;
        int verInt = Integer.parseInt(version) + 1;
        version = "" + verInt;
    	JSONObject result_jsons;
    	try {
			result_jsons = new JSONObject(result);
	    	// A missing result key makes getString throw, which lands in the JSONException handler
	    	// and stores nothing.
	    	String reusltCode = result_jsons.getString("result");
	        if (reusltCode.equals("1")) {
	            Object stringResult = result_jsons.get("params");
	            // get throws when params is absent, so this check only filters an empty string
	            // value.
	            if (stringResult!=null&&!stringResult.equals("")) {
	                JSONObject data = result_jsons.getJSONObject("params");
	                Friend friend = new Friend();
	                // id and userId may arrive as numbers or strings; going through toString
	                // parses either.
	                friend.setId(Long.parseLong(data.get("id").toString()));
	                friend.setUserId(Long.parseLong(data.get("userId").toString()));
	                friend.setLoginName(data.getString("loginName"));
	                friend.setIconUrl(data.getString("iconUrl"));
	                String hasPhotoStr = data.getString("hasPhoto");
	                friend.setHasPhoto(hasPhotoStr != null
	                        && data.getString("hasPhoto").equals("1") ? true : false);
	                friend.setSex(data.getString("sex"));
	                friend.setMobilePhone(data.getString("mobilePhone"));
	                friend.setTelephone(data.getString("telePhone"));
	                friend.setEmail(data.getString("email"));
	                friend.setPinyin(data.getString("pinyin"));
	                String friendRemark = data.getString("noteName");
	                if (friendRemark != null && !friendRemark.equals("")) {
	                    friend.setRemark(friendRemark);
	                } else {
	                    friend.setRemark("");
	                }
	                friend.setUserName(data.getString("userName"));
	                // groupId is read from the reply here, unlike the list sync, which takes it
	                // from the enclosing group.
	                friend.setGroupId(Long.parseLong(data.getString("groupId")));
                    friend.setOwnerId(userId);
                    friend.setField4(data.has("field4") ? data.getString("field4") : "");

	                // A missing key or any value other than 1 gives false.
	                String activated = (data.has("isActivated") && data.getString("isActivated").equals("1")) ? data.getString("isActivated"):"0";
	                friend.setActivated(activated.equals("0") ? false:true );
	                List<Friend> list = new ArrayList<Friend>();
	                list.add(friend);
	                // No groups are passed, so only the friend row is written before the bumped
	                // version is saved.
	                insertDataToDb(list, null, version);
	            }
	        } else {
	            toast(result_jsons.getString("reason"));
	        }
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3007 is the request code querySystemGroup uses for the group picker. A cancelled pick
        // leaves the previous group in place.
        if (resultCode == RESULT_OK && requestCode == 3007) {
            if (data != null) {
                Bundle bd = data.getExtras();
                // Values go through toString, so the picker may return them as numbers or strings.
                if (bd.get("groupId") != null) {
                    groupId = Long.parseLong(bd.get("groupId").toString());
                }
                if (bd.get("groupName") != null) {
                    groupName = bd.get("groupName").toString();
                    goupNameTextView.setText(groupName);
                }
            }

        }
    }

    /**
     * Fetches the friend list, sending the stored version when there is one so the server can
     * answer incrementally. FriendUtil.initDone is false until querySystemGroup runs, which every
     * success, error and failure path reaches, except a null result.
     */
    private void getFriendListFromNet() {
    	FriendUtil.initDone=false;
        String version = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("friend_list_version");
        RequestParams params = new RequestParams();
        // Without a stored version the parameter is left out, and the server is asked for the full
        // list.
        if (!(version == null || version.equals(""))) {
            params.put("version", version);
        }
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Query_Friend_List_URL,
                params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject result) {
                        if (result != null) {
                            try {
                                String reusltCode = result.getString("result");
                                if (reusltCode.equals("1")) {
                                    // 更新版本号，按需更新
                                	String v = result.getString("version");
                                    
                                    List<Group> groupList = new ArrayList<Group>();
                                    List<Friend> friendList = new ArrayList<Friend>();
                                    // 解析出所有的组信息和组内所有的好友信息
                                    JSONArray data = result.getJSONArray("data");
                                    // Each entry is a group holding its friends. All groups and
                                    // friends are collected and then written in one call to
                                    // insertDataToDb.
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject groupJO = data.getJSONObject(i);
                                        Group group = new Group();
                                        group.setId(Long.parseLong(groupJO.get("id").toString()));
                                        group.setName(groupJO.getString("name"));
                                        // Sort order is not taken from the reply; every synced
                                        // group gets 0.
                                        group.setSort(0);
                                        group.setSystem(groupJO.getString("isSystem") != null
                                                && groupJO.getString("isSystem").equals("1") ? true : false);
                                        group.setBlackList(groupJO.getString("isBlackList") != null
                                                && groupJO.getString("isBlackList").equals("1") ? true : false);
                                        group.setOwnerId(userId);
                                        groupList.add(group);
                                        
                                        JSONArray friends = groupJO.getJSONArray("friends");
                                        for(int j=0;j<friends.length();j++){
                                        	JSONObject friendChild = friends.getJSONObject(j);
                                        	Friend friend = new Friend();
                                            friend.setId(Long.parseLong(friendChild.get("id").toString()));
                                            friend.setUserId(Long.parseLong(friendChild.get("userId").toString()));
                                            friend.setLoginName(friendChild.getString("loginName"));
                                            friend.setHasPhoto(friendChild.getString("hasPhoto") != null
                                                    && friendChild.getString("hasPhoto").equals("1") ? true : false);
                                            friend.setMobilePhone(friendChild.getString("mobilePhone"));
                                            friend.setTelephone(friendChild.getString("telePhone"));
                                            friend.setEmail(friendChild.getString("email"));
                                            friend.setPinyin(friendChild.getString("pinyin"));
                                            String remark = friendChild.getString("noteName");
                                            if (remark != null&&!remark.equals("")) {
                                                friend.setRemark(remark);
                                            } else {
                                                friend.setRemark("");
                                            }
                                            String activated = (friendChild.has("isActivated") && friendChild.getString("isActivated").equals("1")) ? friendChild.getString("isActivated"):"0";
                                            friend.setActivated(activated.equals("0") ? false:true );
                                            friend.setUserName(friendChild.getString("userName"));
                                            // A friend's group comes from the enclosing group
                                            // entry, not from the friend object.
                                            friend.setGroupId(Long.parseLong(groupJO.get("id").toString()));
                                            friend.setOwnerId(userId);
                                            friendList.add(friend);
                                        }
                                    }
                                    // Saves v as the new list version and then calls
                                    // querySystemGroup.
                                    insertDataToDb(friendList, groupList, v);
                                } else if (reusltCode.equals("-1")) {
                                    // Result -1 writes nothing and keeps the stored version; it
                                    // only selects the default group.
                                    querySystemGroup();
                                } else {
                                	querySystemGroup();
                                    SeuLogUtil.error(AcceptFriendRequestActivity.this.TAG, result.getString("reason"));
                                }

                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                                querySystemGroup();
                            }
                        }
                        super.onSuccess(statusCode, headers, result);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
						// On a transport or HTTP failure the local tables are used as they are, so
						// the screen still gets a default group and the picker.
						querySystemGroup();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
                });
    }

    /**
     * Writes groups before friends with createOrUpdate, so repeated syncs overwrite rows by id
     * instead of duplicating them. Either list may be null. The first SQLException aborts the
     * remaining rows and skips the version save and querySystemGroup.
     */
    void insertDataToDb(List<Friend> friendList, List<Group> groupList, String version) {
        dbHelper = getHelper();
        try {
            friendDao = dbHelper.getFriendDao();
            groupDao = dbHelper.getGroupDao();
            if(groupList!=null){
            	for (Group group : groupList) {
                	groupDao.createOrUpdate(group);
                }
            }
            if(friendList!=null){
            	for(Friend friend : friendList) {
                    friendDao.createOrUpdate(friend);           
                }
            }
            // Saved only after every row is written, so an interrupted sync keeps the old version
            // and the next request starts from it again.
            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("friend_list_version",version);
            querySystemGroup();
        } catch (SQLException e) {
        	e.printStackTrace();
        	SeuLogUtil.error(e);
        }
    }
    
    /**
     * Selects the system group with id -1 as the default when it exists locally, then marks the
     * friend data ready and enables the group picker. If the row is missing, groupId keeps its
     * current value, so a zero groupId still blocks the done button until a group is picked.
     * initDone is set even after a SQLException.
     */
    void querySystemGroup(){
    	try {
			groupDao = getHelper().getGroupDao();
			//查询“我的好友”系统分组
			Group group = groupDao.queryForId(-1l);
	        if(group!=null){
	        	groupName = group.getName();
				groupId = -1l;
	        }
	        goupNameTextView.setText(groupName);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
    	FriendUtil.initDone=true;
    	// The picker becomes reachable only here, after the sync has ended one way or another.
    	// Each call replaces the previous listener.
    	goupNameTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	//跳转到"选择分组页面"
                Intent intent = new Intent(AcceptFriendRequestActivity.this, MsgGroupManageActivity.class);
                intent.putExtra("needBlack", "0");
                startActivityForResult(intent, 3007);
            }
        });
    }

    /**
     * Only finishes this activity.
     */
    private void startMsgFriendAddDoneActivity() {
        finish();
    }

    @Override
    protected void onResume() {
        // Resumes the image loads paused in onPause.
        ImageLoader.getInstance().resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pauses the shared ImageLoader's pending loads while this screen is not in the
        // foreground.
        ImageLoader.getInstance().pause();
        super.onPause();
    }
}
