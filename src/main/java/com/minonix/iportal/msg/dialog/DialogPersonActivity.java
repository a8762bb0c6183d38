/*
 * Runs one conversation screen: chatData holds the messages oldest first and is shared with
 * DialogPersonAdapter, and an input bar sends text, voice notes, pictures, files, locations, links
 * and videos. On the first resume, initData starts MyReadChatTask, which reads a page from the
 * local table. When online it shows that page at once and asks QUERY_MSG_LIST_URL;
 * MyInsertChatDBTask stores the answer and reads again, and the server-backed page replaces the
 * provisional rows. An outgoing message is shown and stored by saveChat under a random id with
 * status 1. A file is then size-checked and either uploaded or matched by signature, and
 * UploadHandler hands the result to acceptProgressEvent, which calls sendChat. sendChat sends over
 * XMPP, then sets the delivery status and swaps in the server's id. The Otto bus is registered
 * only between onResume and onPause; it brings incoming chats, adapter requests and progress
 * events.
 */
package com.minonix.iportal.msg.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.buihha.audiorecorder.Mp3Recorder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.content.obj.ChatVideoObj;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.MsgAdapterEvent;
import com.minonix.iportal.event.ProgressEvent;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileMetaUtil;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.DialogContentView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.xlistview.DownMoreListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单聊界面: the one-to-one chat with one target ("targetId", "targetName"). History comes from
 * t_m_chat and QUERY_MSG_LIST_URL; messages go out over XMPP after any file is uploaded. A
 * forwarded chat arrives in "refChat" ("isNative" 1 sends its document as a new local file).
 */
@SuppressLint({"InflateParams", "UseSparseArrays"})
public class DialogPersonActivity extends SudyActivity implements DownMoreListView.IDListViewListener {

	/** Pictures (content types 1 and 10) of the open chat, in list order, for DialogPictureActivity. */
	public static ArrayList<Chat> photoChatList = new ArrayList<Chat>();
	/** Set while a voice note is being recorded; the input bar ignores its buttons meanwhile. */
	public static boolean isRecording;

	private DownMoreListView listView;
	private GifMovieView emptyView;
	private LinearLayout emptyLayout;
	private DialogPersonAdapter dialogAdapter;
	private TextView otherMsgView;
	private TextView unreadMsgView;
	private LinearLayout areaCancel;
	private ImageView voiceImage;
	private TextView voiceTip;
	private FrameLayout rootCon;
	// The input bar: text, emotion and voice button; hidden entirely for read-only deployments.
	private DialogContentView emotionView;
	// Writes each voice note into DIALOG_VOICE_PATH under the start time in milliseconds.
	private Mp3Recorder mRecorder;

	private String targetId;
	private String targetName;
	private String userId;
	private String userName;
	// Path of the note being recorded; the release handler deletes it after a recording error.
	private String fullPath;
	// Path of the last picture or map snapshot returned to onActivityResult.
	private String filePath;

	// Reassigned in initData and MyInsertChatDBTask; every store and raw update in this class goes
	// through it.
	private Dao<Chat, String> chatDao = null;
	// The same list object the adapter renders, so adding to it or editing a row here shows after
	// notifyDataSetChanged.
	private List<Chat> chatData = new ArrayList<Chat>();
	// Head images for the chatters; filled by MyReadChatTask and read by the adapter.
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	// Time of the newest row shown; after a pause MyReadNewChatTask reads only the rows later than
	// this.
	private long newMsgTime = System.currentTimeMillis();
	// Paging cursor: each local read takes rows strictly older than this. It starts at the current
	// time, so the first read gets the newest page.
	private long lastMsgTime = System.currentTimeMillis();
	// Tells render to keep the reader's place after an older page is put in front, instead of
	// jumping to the bottom.
	private boolean needToPosition = true;
	// Row count that render uses to find the place to keep; it is set to the page size after a
	// page and to the list size after a send.
	private int position = 0;
	private long startTime;
	private long voiceLength;
	// Set once a recording has been stopped, so a second release does not stop the recorder twice.
	private boolean isStopped;
	private boolean isError = false;
	// When set, render scrolls to the last row; onLoadMore clears it so an older page does not
	// jump the list.
	private boolean isLastRow = true;
	// Makes the next onResume read only newer rows instead of reloading the whole conversation.
	private boolean fromPause = false;
	// Id of the oldest message shown; it is empty until the first page has loaded and is sent to
	// the server as the paging anchor.
	private String messageId = "";
	// True while a server page is awaited; MyReadChatTask then treats its result as the
	// server-backed page.
	private boolean useNetMethod = false;
	// Stays true until the first scroll state change, so the list sitting at the top when it is
	// first laid out does not hide the unread tip.
	private boolean isFirst = true;
	// Rows per page; QueryUnreadTask raises it to the unread count when more than 10 are unread.
	private long pageSize = 10;
	private int unreadCount;
	// Count of local rows shown before the server answered; they are taken off the front of the
	// list once the server page is read.
	private int length = 0;
	// Guards onLoadMore against a second pull while a page is on its way; render clears it.
	private boolean isLoadingMore = false;

	private Chat refChat;
	private int isNative;
	private String[] DANGROUS_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

	@Override
	protected void setRootView() {
		super.setRootView();
		// The layout for the base class's root view.
		setContentView(R.layout.activity_dialog_person);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		targetId = getIntent().getStringExtra("targetId");
		targetName = getIntent().getStringExtra("targetName");
		// A missing name gives an empty title rather than a null one.
		setTitleName(targetName == null ? "" : targetName);
		setTitleBack(true, 0);
		setToolBarColor(R.color.primaryColor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		User user = SeuMobileUtil.getCurrentUser();
		// Without a logged-in user or a target there is no conversation to show.
		if (user == null || targetId == null || targetId.length() == 0) {
			finish();
			return;
		}
		// Stored chats carry the owner as "u:<id>", whatever form the caller passed as userId.
		userId = new Address("u", "" + user.getId()).toString();
		userName = user.getUserName();
		// Only asks for the permission; the voice button checks it again on every press.
		checkPermissions();

		rootCon = (FrameLayout) findViewById(R.id.rootcon);
		listView = (DownMoreListView) findViewById(R.id.dialogListView);
		listView.setPullLoadMoreEnable(true);
		listView.setDListViewListener(this);
		// The adapter gets chatData and map themselves, so what the tasks below put in them is
		// what it draws.
		dialogAdapter = new DialogPersonAdapter(this, chatData, map, rootCon);
		listView.setAdapter(dialogAdapter);

		emotionView = (DialogContentView) findViewById(R.id.dialog_content_layout);
		// These deployments only read messages.
		if (Urls.TargetType == 241 || Urls.SendMsg == 0) {
			emotionView.setVisibility(View.GONE);
		}
		emotionView.setActivity(this);
		// Restores the draft that onPause saved for this target.
		emotionView.setContent(SeuMobileUtil.queryLastContent(this, targetId));
		emotionView.setSendListerner(new DialogContentView.SendListerner() {
			@Override
			public void sendClick(String content) {
				// Blank text is refused. Anything else is shown and stored as content type 0 by
				// saveChat, then sent without an attachment.
				if (content.trim().length() == 0) {
					toast(getResources().getString(R.string.tip_gmsg_nocontent));
					return;
				}
				Chat chat = saveChat(content, 0);
				sendChat(chat, "");
			}
		});
		emotionView.setVoiceListener(new DialogContentView.VoiceListener() {
			@Override
			public void setDown(View v, MotionEvent event) {
				// Checked on each press, since the permission can be refused at start or taken
				// away later.
				if (ContextCompat.checkSelfPermission(DialogPersonActivity.this, DANGROUS_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
					ToastUtil.show("请到设置中手动授予麦克风权限");
					return;
				}
				voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
				voiceTip.setBackgroundDrawable(null);
				areaCancel.setVisibility(View.VISIBLE);
				// The recording goes to external storage. Without mounted storage the press only
				// shows the tip and a toast.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					toast("内存卡不可用！");
					return;
				}
				// Repeated down events while recording do not start the recorder again.
				if (!isRecording) {
					isRecording = true;
					startRecording();
					isError = false;
				}
			}

			@Override
			public void setUp(View v, MotionEvent event, boolean needSend) {
				// needSend comes from the input bar; false means the note is thrown away in
				// stopRecording.
				areaCancel.setVisibility(View.INVISIBLE);
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					return;
				}
				// After an error only the partial file is removed and both recording flags are
				// reset.
				if (isError) {
					File file = new File(fullPath);
					if (file.exists()) {
						file.delete();
					}
					isStopped = true;
					isRecording = false;
					return;
				}
				stopRecording(needSend);
			}

			@Override
			public void setMove(View v, MotionEvent event, boolean needSend) {
				// Switches the tip between "release to send" and the cancel look while the finger
				// moves.
				if (needSend) {
					voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
					voiceTip.setBackgroundDrawable(null);
				} else {
					voiceTip.setText(getResources().getString(R.string.chat_sound_tip_2));
					voiceTip.setBackgroundResource(R.drawable.corner_view_dialog_tip_cancel);
				}
			}
		});

		mRecorder = new Mp3Recorder();
		mRecorder.setOnRecordListener(new Mp3Recorder.OnRecordListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onRecording(int volume, double dB) {
				// The recorder's level in dB picks the volume picture.
				updateDisplay(dB);
			}

			@Override
			public void onStop() {
			}
		});

		areaCancel = (LinearLayout) findViewById(R.id.dialog_cancel_layout);
		voiceImage = (ImageView) findViewById(R.id.dilaog_voice_volumn_img);
		voiceTip = (TextView) findViewById(R.id.chat_sound_tip);
		emptyView = (GifMovieView) findViewById(R.id.dialog_empty_view);
		emptyView.setMovieResource(R.drawable.native_app_state_loading);
		emptyLayout = (LinearLayout) findViewById(R.id.dialog_empty_layout);
		otherMsgView = (TextView) findViewById(R.id.other_msg_tip);
		unreadMsgView = (TextView) findViewById(R.id.dialog_unread_msg_tip);
		emptyLayout.setVisibility(View.GONE);

		try {
			chatDao = DBHelper.getInstance(this).getChatDao();
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}

		// A forwarded message is sent once the history has had time to load.
		refChat = (Chat) getIntent().getSerializableExtra("refChat");
		if (refChat != null) {
			isNative = getIntent().getIntExtra("isNative", 0);
			// The forwarded chat is sent 2000 ms after creation; refSend does not wait for any
			// read to finish.
			new Handler().postDelayed(refSend, 2000);
		}
		// Reads the unread count on a background thread to size the first page.
		new QueryUnreadTask().execute();
	}

	private void checkPermissions() {
		List<String> permissionList = new ArrayList<String>();
		for (String permission : DANGROUS_PERMISSIONS) {
			// Collects only the permissions not yet granted; when none are missing, no request is
			// made.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permission);
			}
		}
		if (permissionList.size() > 0) {
			ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1000);
		}
	}

	// Makes the forwarded chat one of this conversation, with this user as sender, then sends it
	// one of three ways. With isNative 1 it goes out as a new local document (only the document of
	// the chat is used, and nothing is sent when it holds no file). With status 2 it is sent again
	// with its resource id. Otherwise its local file is uploaded again.
	Runnable refSend = new Runnable() {

		public void run() {
			refChat.setMyId(userId);
			refChat.setChatterId(targetId);
			refChat.setChatterName(targetName);
			refChat.setImSpeakerId(userId);
			refChat.setImSpeakerName(userName);
			if (isNative == 1) {
				ChatFile chatFile = refChat.getChatDocument().getFile();
				if (chatFile != null) {
					chatFile.setLocalNet(0);
					sendFiles(chatFile);
				}
			} else if (refChat.getDeliverStatus() == 2) {
				// Already on the server: the resource id is sent again without an upload.
				refChat.setUploadState(1);
				// State 1 appends the forwarded chat to the list, still under the id it came with.
				onSendChat(refChat, 1);
				String id = "";
				if (refChat.getContentType() == 10) {
					id = refChat.getChatPhoto().getPic().getResId();
				} else if (refChat.getContentType() == 11) {
					id = refChat.getChatSound().getAudio().getResId();
				} else if (refChat.getContentType() == 12) {
					id = refChat.getChatDocument().getFile().getResId();
				} else if (refChat.getContentType() == 15) {
					id = refChat.getChatVideo().getVideo().getResId();
				}
				sendChat(refChat, id);
			} else {
				// Each content type uploads the file at its own path: the thumb path for a
				// picture, the audio, file or video path otherwise; any other type has no file and
				// is sent as is.
				onSendChat(refChat, 1);
				if (refChat.getContentType() == 10) {
					sendMsg(refChat, refChat.getChatPhoto().getThumb().getPath());
				} else if (refChat.getContentType() == 11) {
					sendMsg(refChat, refChat.getChatSound().getAudio().getPath());
				} else if (refChat.getContentType() == 12) {
					sendMsg(refChat, refChat.getChatDocument().getFile().getPath());
				} else if (refChat.getContentType() == 15) {
					sendMsg(refChat, refChat.getChatVideo().getVideo().getPath());
				} else {
					sendMsg(refChat, "");
				}
			}
		}
	};

	// An empty or null path sends the chat without an attachment. A path whose file is gone stops
	// with a toast. A voice note (type 11) is checked for size and uploaded at once; other files
	// go through the signature check in checkFileExist first.
	private void sendMsg(final Chat chat, String path) {
		if (path != null && path.length() > 0) {
			final File file = new File(path);
			if (!file.exists()) {
				toast("获取文件失败");
				return;
			}
			if (chat.getContentType() == 11) {
				SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
					@Override
					public void checkFail() {
					}

					@Override
					public void checkDone() {
						uploadToServer(chat, file);
					}
				});
			} else {
				checkFileExist(chat, file);
			}
		} else {
			sendChat(chat, "");
		}
	}

	/**
	 * First load: sends that never got an answer within 50 s are shown as failed, then the newest
	 * page is read.
	 */
	private void initData() {
		// The first load starts from an empty list, so rows from an earlier load are not shown
		// twice.
		chatData.clear();
		try {
			chatDao = DBHelper.getInstance(this).getChatDao();
			// The update has no owner or target condition, so it applies to the rows of every
			// conversation. Example: a row still at 1 whose timeStamp is 60 s old becomes 3, while
			// one 40 s old stays at 1. It runs before the read starts, so those rows load as
			// failed.
			chatDao.executeRaw("update t_m_chat set deliverStatus = ? where deliverStatus = ? and timeStamp < ?",
					String.valueOf(3), String.valueOf(1), String.valueOf(System.currentTimeMillis() - 50 * 1000));
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		new MyReadChatTask().execute();
	}

	@Override
	public void onLoadMore() {
		// Only one older page at a time; isLoadingMore stays set until render has run.
		if (!isLoadingMore) {
			isLoadingMore = true;
			isLastRow = false;
			// A pull starts from the local table; MyReadChatTask decides whether the server is
			// asked too.
			useNetMethod = false;
			new MyReadChatTask().execute();
		}
	}

	/**
	 * Puts a page (newest first) in front of the list, which stays oldest first.
	 */
	private void handlerChats(List<Chat> chats) {
		// An empty page means there are no older rows: pulling is switched off and the spinner
		// stopped.
		if (chats.size() == 0) {
			listView.setSelection(0);
			dialogAdapter.notifyDataSetChanged();
			listView.setPullLoadMoreEnable(false);
			listView.stopLoadMore();
			return;
		}
		// The page comes newest first and each row is put at index 0, so the list stays oldest
		// first. Example: a page of t5, t4, t3 in front of [t6] gives [t3, t4, t5, t6].
		for (Chat chat : chats) {
			// A chat already shown (its event came before the page) is not added again.
			if (!shows(chat)) {
				chatData.add(0, chat);
			}
		}
		// Counts the rows of the page, including any skipped as already shown.
		position = chats.size();
		render();
		// A short page means the table has no more: with pageSize 10, a page of 7 switches pulling
		// off.
		listView.setPullLoadMoreEnable(chats.size() >= pageSize);
		needToPosition = true;
	}

	/** Whether the list holds a chat of this id. */
	private boolean shows(Chat chat) {
		// A linear scan comparing ids with equals.
		for (Chat shown : chatData) {
			if (shown.getId().equals(chat.getId())) {
				return true;
			}
		}
		return false;
	}

	private void getMsgDataFromNet(final String tempMessageId) {
		// Set before the request so the read after the answer, or after a failure, knows it
		// follows a server request.
		useNetMethod = true;
		RequestParams params = new RequestParams();
		params.put("ownerId", userId);
		params.put("targetId", targetId);
		params.put("count", pageSize);
		params.put("messageId", tempMessageId);
		SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Any result other than "1" is only logged, and the rows already shown
						// stay as they are.
						if (response.getString("result").equals("1")) {
							JSONArray arr = response.getJSONArray("data");
							List<Chat> chats = new ArrayList<Chat>();
							for (int i = 0; i < arr.length(); i++) {
								JSONObject obj = arr.getJSONObject(i);
								Chat chat = new Chat();
								// Each message points at the next (older) one of the page.
								if (i + 1 < arr.length()) {
									chat.setPreMessageId(arr.getJSONObject(i + 1).getString("messageId"));
								} else {
									chat.setPreMessageId("");
								}
								chat.setContent(obj.getString("content"));
								chat.setContentType(Integer.parseInt(obj.getString("contentType")));
								// Rows from the server count as delivered (2) and their files as
								// uploaded (1).
								chat.setDeliverStatus(2);
								chat.setId(obj.getString("messageId"));
								int businessType = 0;
								// The string "null" for businessType counts as 0, the same as a
								// missing field.
								if (obj.has("businessType") && !obj.getString("businessType").equals("null")) {
									businessType = Integer.parseInt(obj.getString("businessType"));
								}
								chat.setBusinessType(businessType);
								if (obj.has("businessTypeName")) {
									chat.setBusinessTypeName(obj.getString("businessTypeName"));
								}
								chat.setMessageType(obj.has("messageType") ? obj.getInt("messageType") : 0);
								// isRecent "0" marks the row as read; a missing field or any other
								// value leaves it unread.
								chat.setDeal(obj.has("isRecent") && obj.getString("isRecent").equals("0"));
								int inOut = Integer.parseInt(obj.getString("inout"));
								chat.setInOut(inOut);
								// inout 0 is incoming: this user is the receiver and the chatter
								// is the sender. Any other value is outgoing, so the roles swap.
								if (inOut == 0) {
									chat.setMyId(obj.getString("toUserId"));
									chat.setChatterId(obj.getString("fromUserId"));
									chat.setChatterName(obj.getString("fromName"));
								} else {
									chat.setMyId(obj.getString("fromUserId"));
									chat.setChatterId(obj.getString("toUserId"));
									chat.setChatterName(obj.getString("toUserName"));
								}
								if (obj.has("attributes")) {
									chat.setAttributes(obj.getString("attributes"));
								}
								if (obj.has("contentVersion")) {
									chat.setVersion(obj.get("contentVersion").toString());
								}
								chat.setUploadState(1);
								chat.setTimeStamp(Long.parseLong(obj.getString("timeStamp")));
								chats.add(chat);
							}
							// The page and the anchor go to the background insert, which then
							// reads the table again.
							new MyInsertChatDBTask().execute(chats, tempMessageId);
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
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Offline: the stored rows are shown.
				new MyReadChatTask().execute();
				// Passed to the base handler after the local read has been started.
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	private void insertChatDB(final List<Chat> chats, final String tempMessageId) throws Exception {
		chatDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				// The older page is chained onto the anchor message already stored.
				if (messageId.length() > 0) {
					Chat chat = chatDao.queryForId(tempMessageId);
					if (chat != null && chats.size() > 0) {
						chat.setPreMessageId(chats.get(0).getId());
						chatDao.update(chat);
					}
				}
				for (Chat chat : chats) {
					// createOrUpdate would otherwise overwrite a stored row's link and read mark
					// with the server's values. A non-empty stored link and a stored read mark are
					// kept.
					Chat stored = chatDao.queryForId(chat.getId());
					if (stored != null && stored.getPreMessageId() != null && stored.getPreMessageId().length() > 0) {
						chat.setPreMessageId(stored.getPreMessageId());
					}
					if (stored != null && stored.isDeal()) {
						chat.setDeal(true);
					}
					chatDao.createOrUpdate(chat);
				}
				return null;
			}
		});
	}

	private Chat saveChat(String content, int contentType) {
		// A random id stands until the server returns the message id.
		return saveChat(content, "" + RandomUtils.nextLong(), contentType);
	}

	/**
	 * Shows the outgoing chat at once as sending (1) and stores it.
	 */
	private Chat saveChat(String content, String id, int contentType) {
		Chat chat = new Chat();
		chat.setId(id);
		// Content types used here: 0 text, 10 picture, 11 voice, 12 document, 13 location, 14
		// link, 15 video.
		chat.setContentType(contentType);
		chat.setInOut(1);
		chat.setMyId(userId);
		chat.setChatterId(targetId);
		chat.setChatterName(targetName);
		chat.setDeliverStatus(1);
		chat.setTimeStamp(System.currentTimeMillis());
		chat.setMessageType(1);
		chat.setVersion("1");
		chat.setContent(content);
		chat.setImReadtype("0");
		chat.setImLinkUrl("");
		chat.setUploadState(0);
		try {
			// The row is shown before it is stored, so it shows even if storing throws; an
			// SQLException is only logged.
			onSendChat(chat, 1);
			chatDao.createOrUpdate(chat);
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		return chat;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The upload limit check reads the open conversation from here.
		SeuMobileUtil.boxId = targetId;
		// Cleared again in onPause.
		MessageSaveUtil.setCurrentConversation(userId, targetId);
		FileDownMngr.getInstance().addListenner(progressChange);
		MNotification.clearNotification(this);
		ImageLoader.getInstance().resume();
		// Chat events reach this screen only while it is resumed; rows that arrived during a pause
		// are picked up by MyReadNewChatTask from newMsgTime.
		BusProvider.getInstance().register(this);
		// Only the first resume reloads everything; each later one reads just the rows newer than
		// the newest shown.
		if (fromPause) {
			new MyReadNewChatTask().execute();
		} else {
			initData();
		}
		fromPause = false;
	}

	@Override
	protected void onPause() {
		MessageSaveUtil.setCurrentConversation("", "");
		FileDownMngr.getInstance().removeListenner(progressChange);
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		// Unsent text stays as a draft, which the conversation list shows.
		SeuMobileUtil.saveLastMsg(this, targetId, emotionView.getContent());
		fromPause = true;
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		super.onPause();
	}

	/**
	 * State 1 adds the chat to the list; other states update the row with the same id.
	 */
	public void onSendChat(final Chat chat, int state) {
		// State 1 adds the chat, so a caller must not pass 1 for a chat already in the list or it
		// shows twice.
		if (state == 1) {
			chatData.add(chat);
		} else {
			// Only the status and upload state are copied onto the list row, since the list may
			// hold another object with the same id.
			for (Chat item : chatData) {
				if (item.getId().equals(chat.getId())) {
					item.setDeliverStatus(state);
					item.setUploadState(chat.getUploadState());
				}
			}
		}
		// Every send or status change scrolls to the last row.
		newMsgTime = chat.getTimeStamp();
		needToPosition = true;
		position = chatData.size();
		isLastRow = true;
		render();
	}

	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent event) {
		final Chat chat = event.chat;
		// An incoming chat scrolls to the bottom only through isLastRow, never through the
		// keep-place branch.
		needToPosition = false;
		// A chat belongs here only when both its owner and its chatter match; it is compared with
		// userId in the "u:" form.
		if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId)) {
			// A chat already shown (the page read it before its event came) is not added again.
			if (shows(chat)) {
				return;
			}
			chatData.add(chat);
			newMsgTime = chat.getTimeStamp();
			render();
		} else {
			// A message of another conversation shows a tip for 5 s that opens it.
			if (ChatOperationUtil.checkTroubleFree(chat)) {
				return;
			}
			// A pending hide is removed first, so each new tip stays for the full 5 s.
			hideHandler.removeCallbacks(hideTip);
			final CharSequence tip = ChatOperationUtil.getOtherMsgTip(this, chat);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					otherMsgView.setText(tip);
					otherMsgView.setVisibility(View.VISIBLE);
				}
			});
			// The click opens the other conversation and does not hide the tip itself.
			otherMsgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChatOperationUtil.startDialog(DialogPersonActivity.this, chat);
				}
			});
			hideHandler.postDelayed(hideTip, 5 * 1000);
		}
	}

	// Made when the activity is constructed, so hideTip runs on the main thread.
	private Handler hideHandler = new Handler();
	private Runnable hideTip = new Runnable() {
		@Override
		public void run() {
			otherMsgView.setVisibility(View.GONE);
		}
	};

	public void render() {
		// Called on every render, so the stored conversation state follows each change to the
		// list.
		MessageSaveUtil.updateCurrentConversation(userId, targetId, this);
		listView.stopLoadMore();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The list changes on the calling thread; the adapter refresh and scrolling are
				// posted to the UI thread.
				dialogAdapter.notifyDataSetChanged();
				if (isLastRow) {
					listView.setSelection(chatData.size() - 1);
				} else if (needToPosition) {
					// Keeps the first row of the previous page in view after an older page.
					if (position + 1 < chatData.size()) {
						// Example: after a page of 10, row 11 is set 90 dp from the top when rows
						// 10 and 11 are within fifteen minutes of each other, else 60 dp.
						boolean near = DateUtil.isInFifteenMinutes(chatData.get(position).getTimeStamp(), chatData.get(position + 1).getTimeStamp());
						listView.setSelectionFromTop(position + 1, UICommonUtil.dp2px(DialogPersonActivity.this, near ? 90 : 60));
					} else {
						listView.setSelection(chatData.size() - 1);
					}
				}
				emptyLayout.setVisibility(View.GONE);
				// Rebuilt from the whole list each time, so the picture viewer sees the pictures
				// in list order.
				photoChatList.clear();
				for (Chat item : chatData) {
					if (item.getContentType() == 1 || item.getContentType() == 10) {
						photoChatList.add(item);
					}
				}
			}
		});
		// Cleared right after posting, before the UI update has run.
		isLoadingMore = false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1000 is a picked picture, with its path in "realUrl".
		if (resultCode == RESULT_OK && requestCode == 1000) {
			if (data == null || data.getStringExtra("realUrl") == null) {
				return;
			}
			filePath = data.getStringExtra("realUrl");
			try {
				final ChatPhoto photo = new ChatPhoto();
				final ChatThumb thumb = new ChatThumb();
				Bitmap bmp = ImageUtil.readBitmapAutoSize(filePath);
				if (bmp == null) {
					toast("获取图片失败");
					return;
				}
				// The thumbnail goes into the content as Base64 together with its size; the upload
				// also sends it, and UploadHandler empties it once the server keeps it.
				thumb.setEmbed(ImageUtil.imgToBase64(bmp));
				thumb.setWidth(bmp.getWidth());
				thumb.setHeight(bmp.getHeight());
				photo.setThumb(thumb);
				// The content is written before the path is set on the thumb, so the stored JSON
				// content has no local path.
				Chat chat = saveChat(ReflectUtil.toJsonString(photo), 10);
				// The picture moves to the image folder under the chat id; sendChat renames it.
				File renameFile = ZipUtil.renameFile(filePath, SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg");
				thumb.setPath(SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg");
				chat.setChatPhoto(photo);
				try {
					chatDao.createOrUpdate(chat);
				} catch (SQLException e1) {
					SeuLogUtil.error(e1);
				}
				checkFileExist(chat, renameFile);
			} catch (Exception e) {
				toast("手机内存不够，获取图片失败");
				SeuLogUtil.error(e);
			}
		} else if (resultCode == RESULT_OK && requestCode == 999) {
			// Each picked file goes out as its own message.
			ArrayList<ChatFile> files = (ArrayList<ChatFile>) data.getSerializableExtra("fileItemSelectList");
			for (ChatFile file : files) {
				sendFiles(file);
			}
		} else if (requestCode == 3031) {
			// Request 3031 refreshes the rows whatever the result.
			dialogAdapter.notifyDataSetChanged();
		} else if (requestCode == 5019 && resultCode == RESULT_OK) {
			filePath = data.getStringExtra("realUrl");
			try {
				ChatPosition chatPosition = (ChatPosition) data.getSerializableExtra("chatPosition");
				String imgPath = data.getStringExtra("chatId");
				ChatThumb thumb = new ChatThumb();
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// inSampleSize 2 halves each side: a 1080×1920 snapshot decodes as 540×960.
				opt.inSampleSize = 2;
				Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);
				if (bmp == null) {
					toast("获取地图照片失败");
					return;
				}
				thumb.setEmbed(ImageUtil.imgToBase64(bmp));
				thumb.setWidth(bmp.getWidth());
				thumb.setHeight(bmp.getHeight());
				chatPosition.setThumb(thumb);
				// The "chatId" extra becomes the chat id. A location (13) has no upload and is
				// sent without an attachment.
				Chat chat = saveChat(ReflectUtil.toJsonString(chatPosition), imgPath, 13);
				chat.setChatPosition(chatPosition);
				try {
					chatDao.createOrUpdate(chat);
				} catch (SQLException e1) {
					SeuLogUtil.error(e1);
				}
				sendChat(chat, "");
			} catch (Exception e) {
				toast("手机内存不够，获取地图照片失败");
				SeuLogUtil.error(e);
			}
		} else if (requestCode == 5020 && resultCode == RESULT_OK) {
			String url = data.getStringExtra("linkUrl");
			// The link is fetched and its summary stored as content type 14; it is sent without an
			// attachment.
			Chat chat = saveChat(ReflectUtil.toJsonString(new HtmlUtil(url).grabLink()), 14);
			try {
				chatDao.createOrUpdate(chat);
			} catch (SQLException e1) {
				SeuLogUtil.error(e1);
			}
			sendChat(chat, "");
		} else if (requestCode == 5023 && resultCode == RESULT_OK) {
			// The video thumbnail is made off the main thread.
			new VideoTask().execute(data.getStringExtra("filePath"));
		}
	}

	class VideoTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			String path = (String) params[0];
			final File file = new File(path);
			// When no thumbnail can be made, nothing is saved or sent.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
			if (bitmap == null) {
				return null;
			}
			bitmap = ImageUtil.resizeImage(bitmap, 200);
			ChatThumb thumb = new ChatThumb();
			thumb.setEmbed(ImageUtil.imgToBase64(bitmap));
			thumb.setWidth(bitmap.getWidth());
			thumb.setHeight(bitmap.getHeight());
			final ChatVideo chatVideo = new ChatVideo();
			chatVideo.setThumb(thumb);
			ChatVideoObj video = new ChatVideoObj();
			video.setFormat("mp4");
			video.setPath(path);
			chatVideo.setVideo(video);
			// saveChat changes chatData and renders, so it is moved back onto the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Chat chat = saveChat(ReflectUtil.toJsonString(chatVideo), 15);
					checkFileExist(chat, file);
				}
			});
			return null;
		}
	}

	/**
	 * localNet 0 is a file on this device, uploaded first; otherwise the server file is referenced
	 * as "ref:&lt;chatId&gt;:&lt;resId&gt;" and sent at once.
	 */
	private void sendFiles(final ChatFile chatFile) {
		if (chatFile.getLocalNet() == 0) {
			final File file = new File(chatFile.getPath());
			ChatDocument chatDocument = new ChatDocument();
			chatDocument.setFile(chatFile);
			chatDocument.setName(file.getName());
			Chat chat = saveChat(ReflectUtil.toJsonString(chatDocument), 12);
			checkFileExist(chat, file);
		} else {
			ChatDocument chatDocument = new ChatDocument();
			// Example: chatId "c1" and resId "r9" give "ref:c1:r9". An id already starting with
			// "ref" or an empty one is left as is.
			if (chatFile.getResId().length() > 0 && !chatFile.getResId().startsWith("ref")) {
				chatFile.setResId("ref:" + chatFile.getChatId() + ":" + chatFile.getResId());
			}
			chatDocument.setFile(chatFile);
			chatDocument.setName(chatFile.getName());
			final Chat chat = saveChat(ReflectUtil.toJsonString(chatDocument), 12);
			// Nothing is uploaded for a referenced file, so it is marked as uploaded before it is
			// sent.
			chat.setUploadState(1);
			SeuMobileUtil.checkLimitAndSpace(chatFile.getSize(), new SeuMobileUtil.CheckLimitSpaceListener() {
				@Override
				public void checkFail() {
				}

				@Override
				public void checkDone() {
					sendChat(chat, chatFile.getResId());
				}
			});
		}
	}

	/**
	 * A file the server already holds (same signature) is only referenced; others are uploaded.
	 */
	private void checkFileExist(final Chat chat, final File file) {
		// When the size check fails, nothing more is done and the chat stays as it was saved.
		SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
			@Override
			public void checkFail() {
			}

			@Override
			public void checkDone() {
				SeuMobileUtil.checkFileExist(file, new SeuMobileUtil.CheckFileExistListener() {
					@Override
					public void doUpload() {
						uploadToServer(chat, file);
					}

					@Override
					public void doSecondUpload(String resId) {
						// The server's id for the matching file is put on the chat before only the
						// signature is posted.
						ChatOperationUtil.setResId(chat, resId);
						secondUploadToServer(chat, file);
					}
				});
			}
		});
	}

	private void startRecording() {
		isStopped = false;
		if (!mRecorder.isRecording()) {
			try {
				startTime = System.currentTimeMillis();
				// The note is named by its start time, and fullPath records that path for the
				// error clean-up.
				fullPath = SettingManager.DIALOG_VOICE_PATH + "/" + startTime + ".mp3";
				mRecorder.startRecording(SettingManager.DIALOG_VOICE_PATH + "/", startTime + ".mp3");
			} catch (IOException e) {
				// A start failure only shows the exception text.
				toast(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Notes under one second are dropped; sendFile false (released over the cancel area, or the
	 * gesture taken over) deletes the note.
	 */
	private void stopRecording(final boolean sendFile) {
		if (isStopped) {
			return;
		}
		// The recorder stops on the UI thread; the length check and file work run in the
		// background.
		mRecorder.stopRecording();
		isStopped = true;
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {
				// The length runs from the press to this point, so it includes the delay before
				// the task ran.
				voiceLength = System.currentTimeMillis() - startTime;
				isRecording = false;
				File path = new File(SettingManager.DIALOG_VOICE_PATH + "/");
				if (!path.exists()) {
					path.mkdirs();
				}
				final File f = new File(path, startTime + ".mp3");
				// Example: a release after 800 ms deletes the file and shows the too-short toast.
				if (voiceLength < 1000) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast("录音时间太短！");
						}
					});
					if (f.exists()) {
						f.delete();
					}
					return;
				}
				// Saving the chat changes the list, so it runs back on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!f.exists()) {
							return;
						}
						if (!sendFile) {
							f.delete();
							return;
						}
						ChatSound chatSound = new ChatSound();
						ChatAudio audio = new ChatAudio();
						audio.setTimeLength((int) voiceLength);
						chatSound.setAudio(audio);
						final Chat chat = saveChat(ReflectUtil.toJsonString(chatSound), 11);
						// The note is renamed to the chat id, and the audio keeps the renamed
						// path.
						final File renameFile = ZipUtil.renameFile(f, chat.getId() + ".mp3");
						audio.setPath(renameFile.getAbsolutePath());
						chat.setChatSound(chatSound);
						try {
							chatDao.createOrUpdate(chat);
						} catch (SQLException e1) {
							SeuLogUtil.error(e1);
						}
						// Voice notes skip the signature check and are always uploaded in full.
						SeuMobileUtil.checkLimitAndSpace(renameFile.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
							@Override
							public void checkFail() {
							}

							@Override
							public void checkDone() {
								uploadToServer(chat, renameFile);
							}
						});
					}
				});
			}
		});
	}

	private void updateDisplay(double signalEMA) {
		// The dB value is cut to an int and each image covers two values. Example: 4.7 gives 4,
		// the third image. 12 and above, and any negative value, fall to the last image.
		switch ((int) signalEMA) {
			case 0:
			case 1:
				voiceImage.setImageResource(R.drawable.recordingbkg0012x);
				break;
			case 2:
			case 3:
				voiceImage.setImageResource(R.drawable.recordingbkg0022x);
				break;
			case 4:
			case 5:
				voiceImage.setImageResource(R.drawable.recordingbkg0032x);
				break;
			case 6:
			case 7:
				voiceImage.setImageResource(R.drawable.recordingbkg0042x);
				break;
			case 8:
			case 9:
				voiceImage.setImageResource(R.drawable.recordingbkg0052x);
				break;
			case 10:
			case 11:
				voiceImage.setImageResource(R.drawable.recordingbkg0062x);
				break;
			default:
				voiceImage.setImageResource(R.drawable.recordingbkg0072x);
				break;
		}
	}

	/**
	 * Uploads a picture, voice note, document or video; on success the chat is sent with the
	 * returned resource id (through ProgressEvent state 1).
	 */
	private void uploadToServer(final Chat chat, final File file) {
		// Only pictures (10) and videos (15) send a thumbnail with the file.
		final int type = chat.getContentType();
		RequestParams params = new RequestParams();
		try {
			params.put("upload", file, "application/octet-stream");
			ChatThumb t = null;
			if (type == 10) {
				t = chat.getChatPhoto().getThumb();
			} else if (type == 15) {
				t = chat.getChatVideo().getThumb();
			}
			if (t != null) {
				params.put("thumb", t.getEmbed());
				params.put("thumbFormat", "jpg");
				params.put("thumbWidth", t.getWidth());
				params.put("thumbHeight", t.getHeight());
			}
			int index = file.getName().lastIndexOf(".");
			// The extension is sent without its dot: "a.mp3" gives "mp3", and a name with no dot
			// gives "".
			params.put("format", index != -1 ? file.getName().substring(index + 1) : "");
			params.put("fileName", file.getName());
			params.put("toUserId", targetId);
			params.put("fromUserId", userId);
		} catch (FileNotFoundException e) {
			// A missing file is only logged, and the request is still posted without it.
			SeuLogUtil.error(e);
		}
		SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params, new UploadHandler(chat) {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// Only documents show upload progress.
				if (type == 12 && totalSize > 0) {
					// Example: 512 of 2048 bytes written stores 25 under the chat id.
					SettingManager.FILE_PROCESS.put(chat.getId(), bytesWritten * 100 / totalSize);
					BusProvider.getInstance().post(new ProgressEvent(chat.getId(), 0));
				}
			}
		});
	}

	/**
	 * The server already has the file: only its signature (full, head and tail MD5) is posted.
	 */
	private void secondUploadToServer(final Chat chat, final File file) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("fullMD5", FileMetaUtil.getFileMeta(file).getMd5());
			obj.put("headMD5", FileMetaUtil.getFileMeta(file).getHeader());
			obj.put("tailMD5", FileMetaUtil.getFileMeta(file).getTail());
			int index = file.getName().lastIndexOf(".");
			// Here the extension keeps its dot: "a.mp3" gives ".mp3".
			obj.put("format", index != -1 ? file.getName().substring(index) : "");
			obj.put("name", file.getName());
		} catch (JSONException e1) {
			SeuLogUtil.error(e1);
		}
		RequestParams params = new RequestParams();
		params.put("fileSign", obj.toString());
		// No thumbnail goes with a signature-only upload.
		params.put("thumb", "{}");
		SeuHttpClient.getClient().post(Urls.MSG_FILE_SECOND_UPLOAD_URL, params, new UploadHandler(chat));
	}

	/**
	 * The answer of an upload: result "1" carries resId and thumbId; anything else marks the chat
	 * failed (3).
	 */
	private class UploadHandler extends SudyJsonHttpResponseHandler {
		private final Chat chat;

		UploadHandler(Chat chat) {
			this.chat = chat;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// The progress entry is dropped before the result is read, whatever the result.
			SettingManager.FILE_PROCESS.remove(chat.getId());
			if (response != null) {
				try {
					if (response.getString("result").equals("1")) {
						JSONObject obj = response.getJSONObject("data");
						// resId and thumbId must both be in the answer; if either is missing the
						// JSONException is logged and nothing is sent.
						ChatOperationUtil.setResId(chat, obj.getString("resId"));
						ChatOperationUtil.setThumbResId(chat, obj.getString("thumbId"));
						// The thumb is on the server now, so its embedded copy is dropped.
						if (chat.getContentType() == 10) {
							ChatPhoto photo = chat.getChatPhoto();
							photo.getThumb().setEmbed("");
							chat.setChatPhoto(photo);
						} else if (chat.getContentType() == 15) {
							ChatVideo video = chat.getChatVideo();
							video.getThumb().setEmbed("");
							chat.setChatVideo(video);
						}
						// Called directly rather than posted to the bus, so the send goes ahead
						// even while the screen is paused.
						acceptProgressEvent(new ProgressEvent(chat, 1));
					} else {
						markFailed(chat);
						SeuLogUtil.error(TAG, response.getString("reason"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
			}
			super.onSuccess(statusCode, headers, response);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			markFailed(chat);
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}
	}

	private void markFailed(Chat chat) {
		// Stores status 3 before onSendChat updates the row in the list.
		chat.setDeliverStatus(3);
		try {
			chatDao.createOrUpdate(chat);
		} catch (SQLException e1) {
			SeuLogUtil.error(e1);
		}
		onSendChat(chat, 3);
	}

	/**
	 * Sends the chat over XMPP; id is the resource id of its attachment, if any. On success the
	 * row takes the server's message id and time.
	 */
	private void sendChat(final Chat chat, String id) {
		Message jmsg = new Message();
		// The XMPP message carries the chat's current, local id; the server's id replaces it only
		// after the answer.
		jmsg.setId(String.valueOf(chat.getId()));
		jmsg.setFrom(chat.getMyId());
		jmsg.setTo(chat.getChatterId());
		jmsg.setFromName(userName);
		jmsg.setToName(chat.getChatterName());
		jmsg.setMessageType(chat.getMessageType());
		jmsg.setBusinessType(chat.getBusinessType());
		jmsg.setBusinessTypeName(chat.getBusinessTypeName());
		jmsg.setContentType(chat.getContentType());
		jmsg.setContent(chat.getContent());
		jmsg.setTimeStamp(chat.getTimeStamp());
		// The version must parse as an int; "1" from saveChat does.
		jmsg.setContentVersion(Integer.parseInt(chat.getVersion()));
		if (id != null && !id.equals("")) {
			jmsg.addAttachment(id);
		}
		try {
			// A missing or malformed attributes string is logged, and the message goes without
			// attributes.
			jmsg.setAttributes(new JSONObject(chat.getAttributes()));
		} catch (Exception e1) {
			SeuLogUtil.error(e1);
		}

		XMPPManager.getInstance().sendMessage(jmsg, new IQResponseHandler() {
			// Holds the server's reason for a network-side error; success shows it once the status
			// has been set.
			private String info = "";

			@Override
			protected void onRecieveResponse(String result) {
				try {
					JSONObject response = new JSONObject(result);
					// An empty answer changes nothing here.
					if (response.length() == 0) {
						return;
					}
					String val = response.getString("result");
					if (val.equals("1")) {
						chat.setDeliverStatus(2);
						chat.setTimeStamp(response.has("timeStamp") ? Long.parseLong(response.getString("timeStamp")) : System.currentTimeMillis());
					} else {
						int code = response.has("code") ? response.getInt("code") : 0;
						if (code == 2003 || code == 2004 || code == 2005 || code == 2006 || code == 30001 || code == 30002 || code == 30003) {
							// A network error on the server side: the chat waits for a resend.
							chat.setDeliverStatus(3);
							info = response.optString("reason");
						} else if (code == 20005) {
							// Outside the department's answering hours the talk is closed.
							chat.setDeliverStatus(6);
						} else if (code == 20004) {
							// A repeated talk counts as delivered.
							chat.setDeliverStatus(2);
						} else if (code == 20001) {
							// Inside the answering hours the talk was opened.
							chat.setDeliverStatus(7);
						} else {
							chat.setDeliverStatus(3);
						}
						chat.setTimeStamp(System.currentTimeMillis());
						// Example: content of 25 characters is logged as its first 20.
						String str = chat.getContent().length() > 20 ? chat.getContent().substring(0, 20) : chat.getContent();
						SeuLogUtil.error(SeuUtil.SUDY_TAG, result + "消息内容" + str);
						// Any answer other than "1" sets this link, whatever the code.
						chat.setPreMessageId("failed");
					}
					// The row is stored under its local id first; the raw update below then
					// changes that id in the table.
					chatDao.createOrUpdate(chat);
					if (val.equals("1")) {
						String chatId = response.optString("messageid", "");
						// An empty id or "0" keeps the local id. Example: local "123456" and
						// server "m789" rename the row, the file and the list row to "m789".
						if (chatId.length() > 0 && !chatId.equals("0")) {
							chatDao.executeRaw("update t_m_chat set id=? where id=?", chatId, "" + chat.getId());
							if (chat.getContentType() == 11) {
								ZipUtil.renameFile(SettingManager.DIALOG_VOICE_PATH + "/" + chat.getId() + ".mp3",
										SettingManager.DIALOG_VOICE_PATH + "/" + chatId + ".mp3");
							} else if (chat.getContentType() == 10) {
								ZipUtil.renameFile(SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg",
										SettingManager.DIALOG_IMAGE_PATH + "/" + chatId + ".jpg");
							} else if (chat.getContentType() == 15) {
								String videoPath = chat.getChatVideo().getVideo().getPath();
								if (videoPath != null && videoPath.length() > 0 && new File(videoPath).exists()) {
									// A video that still exists at its path is moved into
									// DIALOG_FILE_PATH as "<id>.mp4".
									ZipUtil.renameFile(videoPath, SettingManager.DIALOG_FILE_PATH + "/" + chatId + ".mp4");
								}
							}
							for (Chat c : chatData) {
								if (c.getId().equals(chat.getId())) {
									c.setId(chatId);
								}
							}
							chat.setId(chatId);
						}
					}
					ChatOperationUtil.updateThisConversation(DialogPersonActivity.this, chat);
				} catch (Exception e) {
					SeuLogUtil.error(e);
				}
			}

			@Override
			protected void success(String msg) {
				// Only the network-error codes fill info, so for other answers no toast is shown.
				if (info != null && info.length() > 0) {
					toast(info);
				}
				int state = chat.getDeliverStatus();
				// Statuses 3, 6 and 7 pass through; any other status, including 2, goes to the
				// list as 2.
				onSendChat(chat, state == 3 || state == 6 || state == 7 ? state : 2);
			}

			@Override
			protected void failure(int errorCode, String desc) {
				// A failed send marks the chat failed in the table and the list.
				chat.setDeliverStatus(3);
				try {
					chatDao.createOrUpdate(chat);
				} catch (SQLException e) {
					SeuLogUtil.error(e);
				}
				ChatOperationUtil.updateThisConversation(DialogPersonActivity.this, chat);
				onSendChat(chat, 3);
			}
		});
	}

	FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {

		@Override
		public void onSuccess(String id) {
			// The progress bar is found by its tag; a row scrolled off screen has none and is
			// skipped.
			ProgressBar pb = (ProgressBar) listView.findViewWithTag(id);
			if (pb != null) {
				pb.setVisibility(View.GONE);
			}
		}

		@Override
		public void onProgressChange(String id, int progress) {
			ProgressBar pb = (ProgressBar) listView.findViewWithTag(id);
			if (pb != null) {
				pb.setVisibility(View.VISIBLE);
				pb.setProgress(progress);
			}
		}

		@Override
		public void onFailure(String id) {
		}
	};

	/**
	 * From DialogPersonAdapter: type 0 after a delete (time of the last row), type 1 a resend.
	 */
	@Subscribe
	public void acceptAdapterEvent(MsgAdapterEvent event) {
		if (event.type == 0) {
			// After a delete the newest time goes back to the last row, so the read after a pause
			// starts from there.
			newMsgTime = (Long) event.timeStamp;
		} else if (event.type == 1) {
			// A resend goes through sendMsg, which uploads the file again; an empty path resends
			// without an attachment.
			sendMsg(event.chat, (String) event.filePath);
		}
	}

	@Subscribe
	public void acceptProgressEvent(ProgressEvent event) {
		if (event.state == 0) {
			Integer pro = SettingManager.FILE_PROCESS.get(event.id);
			ProgressBar pb = (ProgressBar) listView.findViewWithTag(event.id);
			if (pb != null) {
				pb.setVisibility(View.VISIBLE);
				// A chat with no stored progress shows as 100.
				pb.setProgress(pro == null ? 100 : pro);
			}
		} else if (event.state == 1) {
			Chat chat = event.chat;
			String id = null;
			// Types other than 10, 11, 12 and 15 leave the id null and are sent without an
			// attachment.
			if (chat.getContentType() == 12) {
				id = chat.getChatDocument().getFile().getResId();
			} else if (chat.getContentType() == 10) {
				id = chat.getChatPhoto().getPic().getResId();
			} else if (chat.getContentType() == 11) {
				id = chat.getChatSound().getAudio().getResId();
			} else if (chat.getContentType() == 15) {
				id = chat.getChatVideo().getVideo().getResId();
			}
			sendChat(chat, id);
		} else if (event.state == 2) {
			ProgressBar pb = (ProgressBar) listView.findViewWithTag(event.id);
			if (pb != null) {
				pb.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores a page fetched from the server, then reads the list again from the database.
	 */
	class MyInsertChatDBTask extends AsyncTask<Object, Integer, Void> {

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Object... params) {
			try {
				// The dao is fetched again for the background insert; the field keeps the new
				// object.
				chatDao = DBHelper.getInstance(DialogPersonActivity.this).getChatDao();
				insertChatDB((List<Chat>) params[0], (String) params[1]);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// useNetMethod is still set, so this read takes the provisional rows off and shows the
			// stored page.
			new MyReadChatTask().execute();
		}
	}

	/**
	 * After a pause: the rows newer than the newest shown.
	 */
	class MyReadNewChatTask extends AsyncTask<Object, Integer, List<Chat>> {
		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> list = new ArrayList<Chat>();
			try {
				QueryBuilder<Chat, String> queryBuilder = DBHelper.getInstance(DialogPersonActivity.this).getChatDao().queryBuilder();
				// Oldest first, since the rows are appended to the end of the list.
				queryBuilder.orderBy("timeStamp", true);
				queryBuilder.where().gt("timeStamp", newMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
				list = queryBuilder.query();
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Chat> result) {
			for (Chat chat : result) {
				// A chat already shown (its event came after onResume) is not added again.
				if (!shows(chat)) {
					chatData.add(chat);
				}
			}
			if (chatData.size() > 0) {
				// Moves the cursor to the newest row shown, which may be a row added by an event
				// rather than by this read.
				newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
			}
			needToPosition = false;
			if (result.size() != 0) {
				// An empty read leaves the screen alone; a read whose rows were all shown already
				// still renders.
				render();
			}
		}
	}

	/**
	 * Reads the page older than lastMsgTime. While online and the local page is short (or on the
	 * first page), it is shown and the server is asked for the page too; the server's rows then
	 * replace it.
	 */
	class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {

		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> list = new ArrayList<Chat>();
			try {
				QueryBuilder<Chat, String> queryBuilder = DBHelper.getInstance(DialogPersonActivity.this).getChatDao().queryBuilder();
				// Newest first, strictly older than lastMsgTime; handlerChats relies on this
				// order.
				queryBuilder.limit(pageSize);
				queryBuilder.orderBy("timeStamp", false);
				queryBuilder.where().lt("timeStamp", lastMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
				list = queryBuilder.query();
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Chat> list) {
			if (!useNetMethod && NetWorkHelper.isNetworkAvailable(DialogPersonActivity.this)
					&& (list.size() < pageSize || messageId.equals(""))) {
				length = list.size();
				handlerChats(list);
				getMsgDataFromNet(messageId);
				return;
			}
			if (useNetMethod) {
				// The local rows shown before the server answered are taken off again; a row read
				// before a tap on the one shown keeps the tap's read mark.
				for (Chat chat : list) {
					for (Chat shown : chatData) {
						// A row counts as read if either the stored row or any shown row with the
						// same id is read.
						chat.setDeal(chat.isDeal() || shown.isDeal() && shown.getId().equals(chat.getId()));
					}
				}
				// The provisional rows are at the front of the list, so removing the first length
				// rows takes off exactly those.
				for (int i = 0; i < length && chatData.size() > 0; i++) {
					chatData.remove(0);
				}
				length = 0;
			}
			useNetMethod = false;
			emptyLayout.setVisibility(View.GONE);
			handlerChats(list);
			String[] ids = new String[chatData.size()];
			for (int i = 0; i < chatData.size(); i++) {
				// The chatter ids, in the path form that the head lookup takes.
				ids[i] = new Address(chatData.get(i).getChatterId()).getPath();
			}
			map.putAll(ShowHeadUtil.getInstance(DialogPersonActivity.this).queryShowHeadResult(ids));
			if (list.size() > 0) {
				// The last row of a newest-first page is the oldest, so it becomes the next cursor
				// and anchor. Example: rows at t9…t0 give lastMsgTime t0.
				lastMsgTime = list.get(list.size() - 1).getTimeStamp();
				messageId = list.get(list.size() - 1).getId();
				newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
			}
			dialogAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * More than 10 unread messages: the first page holds them all and a tip leads to the first.
	 */
	private class QueryUnreadTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a background thread; the count is used in onPostExecute.
			unreadCount = MessageSaveUtil.getUnreadCount(userId, targetId, DialogPersonActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// With 10 or fewer unread, the page stays at 10 and there is no tip.
			if (unreadCount <= 10) {
				pageSize = 10;
				unreadMsgView.setVisibility(View.GONE);
				return;
			}
			pageSize = unreadCount;
			// Example: 25 unread shows "25条未读", and 1500 shows "999条未读".
			unreadMsgView.setText(unreadCount > 999 ? "999条未读" : unreadCount + "条未读");
			unreadMsgView.setVisibility(View.VISIBLE);
			unreadMsgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listView.setSelection(0);
					unreadMsgView.setVisibility(View.GONE);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Any scroll state change means the user has scrolled.
					isFirst = false;
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Reaching the top after a real scroll hides the tip, since the oldest unread
					// row is then in view.
					if (firstVisibleItem == 0 && !isFirst) {
						unreadMsgView.setVisibility(View.GONE);
					}
				}
			});
		}
	}
}
