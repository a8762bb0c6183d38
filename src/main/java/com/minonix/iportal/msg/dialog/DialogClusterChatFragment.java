/*
 * Shows one conversation as a scrolling list and sends text, voice, image, file, location, link
 * and video messages into it. Rows come from the local chat table in pages ordered by timeStamp.
 * When the device is online and the local page is short or is the first one, a server page is
 * fetched, stored, and the table is read again. Each outgoing message is saved under a random
 * temporary id and shown at once. Media files are first uploaded in full or matched by signature,
 * then the message goes out over XMPP, and the reply sets its delivery status and may replace the
 * id with the server's. Incoming messages, upload progress and resend requests arrive as bus
 * events, and only while the fragment is resumed.
 */
package com.minonix.iportal.msg.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.buihha.audiorecorder.Mp3Recorder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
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
import com.minonix.iportal.view.DialogClusterContentView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.xlistview.DownMoreListView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
 * Serves as the list's load-more listener. Code that changes chatData then calls render() or
 * notifyDataSetChanged. The fields position, needToPosition and isLastRow tell render where the
 * list should land after each change.
 */
@SuppressLint({"InflateParams", "UseSparseArrays"})
public class DialogClusterChatFragment extends SudyFragment implements DownMoreListView.IDListViewListener {

    private DownMoreListView listView;
    private GifMovieView emptyView;
    private LinearLayout emptyLayout;
    private DialogClusterChatAdapter dialogAdapter;
    private TextView otherMsgView;
    private LinearLayout areaCancel;
    private ImageView voiceImage;
    private TextView voiceTip;
    private AudioRecord mAudioRecorder;
    private Mp3Recorder mRecorder;
    // Holds the conversation partner. Every query filters chatterId on this value, and it is the
    // recipient of every message sent from here.
    private String targetId;
    private String targetName;
    // Set in onCreateView to the Address form of the current user, built from "u" and the numeric
    // id. Queries match it against myId, and an empty value makes getMsgDataFromNet return without
    // a request.
    private String userId;
    private String userName;
    // Path of the mp3 being recorded. It is kept so that a release after a recording error can
    // delete the partial file.
    private String fullPath;
    private String audioFileName;
    private FrameLayout rootCon;
    public DialogClusterContentView emotionView;
    private Dao<Chat, String> chatDao = null;
    // Rows on screen, oldest first. Older pages are inserted at index 0; new, received and sent
    // messages are appended at the end.
    private List<Chat> chatData = new ArrayList<>();
    // Static, so it is shared by every instance. render rebuilds it from the rows whose content
    // type is 1 or 10.
    public static ArrayList<Chat> photoChatList = new ArrayList<>();
    // Static flag set on press and cleared when stopRecording's background step runs or after an
    // error. setDown starts a recording only while it is false, so a second press during a
    // recording does not restart it.
    public static boolean isRecording;
    private short[] mBuffer = null;
    // Head lookup results keyed by long. MyReadChatTask fills it from the chatter paths of the
    // shown rows, and the same map is handed to the adapter.
    private Map<Long, ShowHeadResult> map = new HashMap<>();
    // Timestamp of the newest row known. MyReadNewChatTask loads only rows strictly newer than
    // this value.
    private long newMsgTime = System.currentTimeMillis();
    // Exclusive upper timestamp for the next older page. It starts at creation time and then moves
    // to the oldest loaded row.
    private long lastMsgTime = System.currentTimeMillis();
    // needToPosition and position let render bring the row at position+1 back into view after a
    // page is prepended. When needToPosition is false, render leaves the scroll where it is.
    private boolean needToPosition = true;
    private int position = 0;
    private long startTime;
    private long endTime;
    private long voiceLength;
    private boolean isStopped;
    // When true, render jumps to the last row. onLoadMore clears it and onSendChat sets it again.
    private boolean isLastRow = true;

    // onPause sets this flag so that the next onResume reads only newer rows instead of reloading
    // the whole list.
    private boolean fromPause = false;

    // Id of the oldest row loaded from the table. While it is empty, MyReadChatTask always asks
    // the server, and it is also the anchor id sent with that request.
    private String messageId = "";

    // Set at the start of each server fetch and cleared by onLoadMore. While it is true,
    // MyReadChatTask takes the branch that drops the rows shown before the fetch.
    private boolean useNetMethod = false;

    private Handler mHandler = new Handler();

    // Cleared on the first scroll-state change. After that, reaching row 0 hides the unread tip,
    // so the initial layout at row 0 does not hide it.
    private boolean isFirst = true;
    // Rows per page. It is 10 unless QueryUnreadTask raises it to the unread count, and the read
    // tasks set it back to 10.
    private long pageSize = 10;

    private TextView unreadMsgView;
    private int unreadCount;
    private String filePath;
    // Holds the single microphone permission. It is checked on create and again on every voice
    // press.
    private String[] DANGROUS_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};


    // Target id and name are passed as arguments, so each instance keeps its own values.
    public static DialogClusterChatFragment newInstance(String targetId, String targetName) {
        DialogClusterChatFragment fragment = new DialogClusterChatFragment();
        Bundle args = new Bundle();
        args.putString("targetId", targetId);
        args.putString("targetName", targetName);
        fragment.setArguments(args);
        return fragment;
    }

    private SudyActivity mCtx;

    // The cast means this fragment only works inside a SudyActivity; any other activity throws
    // ClassCastException here. mCtx is used for the UI thread, the database, toasts and intents.
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = (SudyActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both fields stay null.
        if (getArguments() != null) {
            targetId = getArguments().getString("targetId");
            targetName = getArguments().getString("targetName");
        }

    }

    // Start time for the elapsed-time logs written during onCreateView.
    long start = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        start = System.currentTimeMillis();
        // Steps in order: check permissions, bind the list and adapter, wire the input area and
        // the recorder, then load the dao and the user, start any handed-in resend, and query the
        // unread count.
        View view = inflater.inflate(R.layout.activity_dialog, container, false);

        //判断权限
        checkPermissions();

        SeuMobileUtil.boxId = targetId;
        Log.e("end-start0", "_____" + (System.currentTimeMillis() - start));
        listView = view.findViewById(R.id.dialogListView);
        listView.setPullLoadMoreEnable(true);
        // This fragment receives the list's onLoadMore calls.
        listView.setDListViewListener(this);
        rootCon = view.findViewById(R.id.rootcon);
        // The adapter receives chatData and map. Later code changes chatData and then calls
        // notifyDataSetChanged to refresh the rows.
        dialogAdapter = new DialogClusterChatAdapter(mCtx, chatData, map, rootCon);
        //绑定上下文对象(为了方便处理播放语音
        dialogAdapter.setFragment(this);
        listView.setAdapter(dialogAdapter);
        Log.e("end-start1", "_____" + (System.currentTimeMillis() - start));
        //表情以及功能区域
        emotionView = view.findViewById(R.id.dialog_content_layout);
        //判断是否对数据设置了不可以发送消息状态
        if (Urls.TargetType == 241 || Urls.SendMsg == 0) {
            emotionView.setVisibility(View.GONE);
        }


        //录音
        if (mRecorder == null) {
            mRecorder = new Mp3Recorder();
        }
        // Restores the stored draft for this target into the input area.
        emotionView.setContent(SeuMobileUtil.queryLastContent(mCtx, targetId));
        emotionView.setFragment(this);
        emotionView.setActivity(mCtx);
        emotionView.setIsGroup(new Address(targetId).getPath());

        //设置回调监听,用于发送消息
        emotionView.setSendListerner(new DialogClusterContentView.SendListerner() {
            @Override
            public void sendClick(String content) {
                // Text that is blank or only whitespace is refused with a toast, and nothing is
                // saved.
                if (content.trim().length() == 0) {
                    toast(getResources().getString(R.string.tip_gmsg_nocontent));
                    return;
                }
                // Content type 0 is plain text. saveChat already appends the row and stores it.
                Chat chat = saveChat(content, 0);

                //判断是否有at
                String ats = ChatOperationUtil.getAtUserIds(content);
                // The mention ids are found only after saveChat has stored the row, so the row is
                // written a second time to include them.
                if (ats.length() > 0) {
                    chat.setImAt(ats);

                    try {
                        chatDao.createOrUpdate(chat);
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                        SeuLogUtil.error(e1);
                    }
                }

                sendChat(chat, "");
            }

        });

        //设置语音的回调监听
        emotionView.setVoiceListener(new DialogClusterContentView.VoiceListener() {
            @Override
            public void setDown(View view, MotionEvent event) {
                //根据权限判断逻辑
                if (ContextCompat.checkSelfPermission(activity, DANGROUS_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED){
                    ToastUtil.show("请到设置中手动授予麦克风权限");
                    return;
                }
                voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
                voiceTip.setBackgroundDrawable(null);
                areaCancel.setVisibility(View.VISIBLE);
                // Recordings go to external storage. The cancel area is already shown at this
                // point, so a missing card only shows the toast.
                if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                    toast("内存卡不可用！");
                    return;
                } else {
                    // isRecording is static, so a recording in progress blocks any new start until
                    // stop or error clears it.
                    if (!isRecording) {
                        isRecording = true;
                        startRecording();
                        isError = false;
                    }
                }
            }

            @Override
            public void setUp(View view, MotionEvent event, boolean recordTag) {
                areaCancel.setVisibility(View.INVISIBLE);
                if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                    return;
                }
                // isError is set only by the failure path of startBufferedWrite. In that case the
                // partial file is removed and both flags are reset, so the next press can record
                // again.
                if (isError) {
                    File file = new File(fullPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    isStopped = true;
                    isRecording = false;
                    return;
                }
                // recordTag is passed through as sendFile. False means the clip is deleted instead
                // of sent.
                stopRecording(recordTag);
            }

            @Override
            public void setMove(View view, MotionEvent event, boolean recordTag) {
                // recordTag true shows the normal tip; false shows the cancel tip on its warning
                // background.
                if (recordTag) {
                    voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
                    voiceTip.setBackgroundDrawable(null);
                } else {
                    voiceTip.setText(getResources().getString(R.string.chat_sound_tip_2));
                    voiceTip.setBackgroundResource(R.drawable.corner_view_dialog_tip_cancel);
                }
            }
        });

        mRecorder.setOnRecordListener(new Mp3Recorder.OnRecordListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onRecording(int volume, double dB) {
                // The library's level value picks the volume image; updateDisplay truncates it to
                // an int.
                updateDisplay(dB);
            }

            @Override
            public void onStop() {

            }
        });

        Log.e("end-start2", "_____" + (System.currentTimeMillis() - start));
        // The voice listener uses these three views. They are found here, before the user can
        // press.
        areaCancel = view.findViewById(R.id.dialog_cancel_layout);
        voiceImage = view.findViewById(R.id.dilaog_voice_volumn_img);
        voiceTip = view.findViewById(R.id.chat_sound_tip);

        //读取会话消息时的进度条
        emptyView = view.findViewById(R.id.dialog_empty_view);
        emptyView.setMovieResource(R.drawable.native_app_state_loading);
        emptyLayout = view.findViewById(R.id.dialog_empty_layout);
        otherMsgView = view.findViewById(R.id.other_msg_tip);
        unreadMsgView = view.findViewById(R.id.dialog_unread_msg_tip);
        emptyLayout.setVisibility(View.GONE);//不需要显示进度条
        Log.e("end-start3", "_____" + (System.currentTimeMillis() - start));

        // If the dao cannot be loaded, chatDao stays null and later reads and writes depend on the
        // read tasks loading it again.
        try {
            chatDao = DBHelper.getInstance(mCtx).getChatDao();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        User user = SeuMobileUtil.getCurrentUser();
        // Without a logged-in user, no view is created.
        if (user == null) {
            return null;
        }
        userId = "" + user.getId();
        // The numeric user id is wrapped in an Address with the "u" path. The string form is what
        // the myId columns and messages carry.
        userId = new Address("u", userId).toString();
        userName = user.getUserName();
        Log.e("end-start4", "_____" + (System.currentTimeMillis() - start));
        //收发无障碍等处理
        refChat = (Chat) mCtx.getIntent().getExtras().get("refChat");
        if (refChat != null) {
            isNative = mCtx.getIntent().getExtras().getInt("isNative");
            new Handler().postDelayed(refSend, 2000);
        }
        Log.e("end-start5", "_____" + (System.currentTimeMillis() - start));

        // Reads the unread count in the background. Its result can change pageSize for the next
        // page query.
        new QueryUnreadTask().execute();
        Log.e("end-start6", "_____" + (System.currentTimeMillis() - start));
        return view;
    }

    /**
     * 检查权限
     */
    private void checkPermissions() {
        // Collects only the permissions not yet granted and requests them with code 1000. Nothing
        // is requested when all are granted.
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < DANGROUS_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(activity, DANGROUS_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(DANGROUS_PERMISSIONS[i]);
            }
        }
        if (permissionList.size() > 0) {
            String[] permissions = permissionList.toArray(new String[permissionList.size()]);
            ActivityCompat.requestPermissions(activity, permissions, 1000);
        }
    }

    private Chat refChat;
    private int isNative;
    // Sends the handed-in refChat as this user to this target. It takes one of three paths
    // depending on isNative and the chat's delivery status.
    Runnable refSend = new Runnable() {

        public void run() {
            refChat.setMyId(userId);
            refChat.setChatterId(targetId);
            refChat.setChatterName(targetName);
            //TODO 测试环境使用
            refChat.setImSpeakerId(userId);
            refChat.setImSpeakerName(userName);
            // With isNative 1, only the document's file is used. It is sent as a local file
            // through sendFiles, which builds a new chat.
            if (isNative == 1) {
                //发送文件
                ChatFile chatFile = refChat.getChatDocument().getFile();
                if (chatFile != null) {
                    chatFile.setLocalNet(0);
                    sendFiles(chatFile);
                }
            } else {
                // Status 2 means the chat already went out once. The existing resource id of its
                // photo, sound, document or video (types 10, 11, 12, 15) is attached again, so
                // nothing is uploaded.
                if (refChat.getDeliverStatus() == 2) {
                    //发送无障碍消息时，用于重发已有的消息
                    refChat.setUploadState(1);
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
                    //发送无障碍消息时，用于发送新消息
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
        }
    };

    private void sendMsg(final Chat chat, String path) {
        // An empty path sends the message directly. A path to a missing file stops with a toast.
        // Sound (type 11) skips the signature check and uploads directly; other types go through
        // checkFileExist.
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
     * 初始化录音
     */
    private void initRecorder() {
        // The buffer is the minimum AudioRecord size for mono 16-bit PCM at SAMPLE_RATE, and
        // mBuffer has that many shorts. startBufferedWrite reads mBuffer.
        int bufferSize = AudioRecord.getMinBufferSize(ChatOperationUtil.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                ChatOperationUtil.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mBuffer = new short[bufferSize];

    }

    /**
     * 第一次加载
     */
    private void initData() {
        // Clears the list before the first page is read, so onResume without fromPause always
        // rebuilds it from scratch.
        chatData.clear();

        try {
            chatDao = DBHelper.getInstance(mCtx).getChatDao();
            // Rows still in status 1, the value saveChat sets, and older than 50 seconds are
            // switched to 3, the status used when sending fails. Example: at now = 1,000,000 ms a
            // row stamped 940,000 changes; one stamped 960,000 does not.
            String sql = "update t_m_chat set deliverStatus = ? where deliverStatus = ? and timeStamp < ?";
            chatDao.executeRaw(sql, String.valueOf(3), String.valueOf(1), String.valueOf((System.currentTimeMillis() - (50 * 1000))));
        } catch (SQLException e2) {
            e2.printStackTrace();
            SeuLogUtil.error(e2);

        }

        new MyReadChatTask().execute();
    }

    /**
     * 加载更多
     */
    private boolean isLoadingMore = false;

    @Override
    public void onLoadMore() {
        // isLoadingMore blocks overlapping loads until render clears it. isLastRow false keeps
        // render from jumping to the bottom, and useNetMethod false lets the read decide again
        // whether to ask the server.
        if (!isLoadingMore) {
            isLoadingMore = true;
            isLastRow = false;
            useNetMethod = false;
            new MyReadChatTask().execute();
        }
    }

    /**
     * 处理数据分页
     *
     * @param chats
     */
    private void handlerChats(List<Chat> chats) {
        // An empty page means there is nothing older, so load-more is switched off and the list is
        // refreshed at the top.
        if (chats.size() == 0) {
            listView.setSelection(0);
            dialogAdapter.notifyDataSetChanged();
            listView.setPullLoadMoreEnable(false);
            listView.stopLoadMore();
            return;
        }
        // Pages come newest first, and each row is inserted at index 0, so the result is oldest
        // first. Example: a page [t9, t8, t7] ahead of shown rows [t10] becomes [t7, t8, t9, t10].
        // Rows already shown are skipped.
        for (Chat chat : chats) {
            if (shows(chat)) {
                continue;
            }
            chatData.add(0, chat);
        }
        // position counts the whole page, including skipped duplicates, and render uses position+1
        // to restore the view.
        position = chats.size();

        if (position != 0) {
            render();//TODO 刷新影响上传速度显示异常
        }

        //消息数目小于分页数时不再允许加载更多
        if (chats.size() < pageSize) {
            listView.setPullLoadMoreEnable(false);
        } else {
            listView.setPullLoadMoreEnable(true);
        }

        needToPosition = true;
    }

    /** Whether the list holds a chat of this id. */
    private boolean shows(Chat chat) {
        // Linear scan over the shown rows. It is used to skip duplicates from pages, received
        // events and resumed reads.
        for (Chat shown : chatData) {
            if (shown.getId().equals(chat.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获得消息数据列表(网络方式)
     */
    private int length = 0;

    private void getMsgDataFromNet(final String tempMessageId) {
        // Set before the user check, so even a skipped fetch makes the next MyReadChatTask take
        // its net branch.
        useNetMethod = true;
        if (userId.equals("")) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("ownerId", userId);
        params.put("targetId", targetId);
        // The server returns at most pageSize messages older than the anchor; an empty
        // tempMessageId means no anchor.
        params.put("count", pageSize);
        params.put("messageId", tempMessageId);
        SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONArray arr = response.getJSONArray("data");
                            List<Chat> chats = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                Chat chat = new Chat();
                                JSONObject obj = arr.getJSONObject(i);

                                // Each row points to the id of the next element in the array, and
                                // the last one points to "". Example: [A, B, C] gives A→B, B→C,
                                // C→"".
                                int position = i + 1;
                                if (position < arr.length()) {
                                    chat.setPreMessageId(arr.getJSONObject(position).getString("messageId"));
                                } else {
                                    chat.setPreMessageId("");
                                }

                                chat.setContent(obj.getString("content"));
                                int contentType = Integer.parseInt(obj.getString("contentType"));
                                chat.setContentType(contentType);
                                // Every server row is stored as delivered (2) and uploaded (1).
                                chat.setDeliverStatus(2);
                                chat.setId(obj.getString("messageId"));

                                int businessType = 0;
                                // A missing or JSON-null businessType, or the text "null", becomes
                                // 0.
                                if (!obj.isNull("businessType") && !obj.getString("businessType").equals("null")) {
                                    businessType = Integer.parseInt(obj.getString("businessType"));
                                }
                                chat.setBusinessType(businessType);
                                if (obj.has("businessTypeName")) {
                                    chat.setBusinessTypeName(obj.getString("businessTypeName"));
                                }
                                if (obj.has("messageType")) {
                                    chat.setMessageType(obj.getInt("messageType"));
                                } else {
                                    chat.setMessageType(0);
                                }

                                boolean b = false;
                                // isRecent "0" marks the row as dealt; a missing or null value
                                // leaves it false.
                                if (!obj.isNull("isRecent") && obj.getString("isRecent").equals("0")) {
                                    b = true;
                                }
                                chat.setDeal(b);
                                // inout 0 is an incoming message: this user is toUserId and the
                                // chatter is fromUserId. Any other value swaps them and takes the
                                // name from toUserName.
                                int inOut = Integer.parseInt(obj.getString("inout"));
                                chat.setInOut(inOut);
                                if (inOut == 0) {
                                    //收
                                    chat.setMyId(obj.getString("toUserId"));
                                    chat.setChatterId(obj.getString("fromUserId"));
                                    chat.setChatterName(obj.getString("fromName"));
                                } else {
                                    //发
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

                                chat.setUploadState(1);//TODO 解决未上传文件或者上传失败的处理(存消息前,需要判断文件是否已经存在,不存在就设置uploadstatus=0)
                                chat.setTimeStamp(Long.parseLong(obj.getString("timeStamp")));

                                chats.add(chat);
                            }
                            // Storing runs off the main thread. Afterwards MyInsertChatDBTask
                            // reads the table again.
                            new MyInsertChatDBTask().execute(chats, tempMessageId);

                        } else {
                            // A result other than "1" is only logged. The list keeps the rows
                            // shown before the fetch.
                            String message = response.getString("reason");
                            SeuLogUtil.error(TAG, message);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                //失败时,读取原有数据库数据
                new MyReadChatTask().execute();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });
    }

    private void insertChatDB(final List<Chat> chats, final String tempMessageId) throws Exception {
        // All writes run as one ORMLite batch.
        chatDao.callBatchTasks(new Callable<Void>() {
            public Void call() throws Exception {
                // When a previous page exists, its anchor row is linked to the first fetched chat
                // through preMessageId.
                if (messageId.length() > 0) {
                    Chat chat = chatDao.queryForId(tempMessageId);
                    if (chat != null && chats.size() > 0) {
                        chat.setPreMessageId(chats.get(0).getId());
                        chatDao.update(chat);
                    }
                }
                for (Chat chat : chats) {//TODO 存储消息之前,先判断是否有数据,有则修改指针,否则插入新纪录
                    // A stored row that already has a non-empty preMessageId keeps it instead of
                    // taking the one built from the server page.
                    Chat message = chatDao.queryForId(chat.getId());
                    if (message != null && message.getPreMessageId() != null && message.getPreMessageId().length() > 0) {
                        chat.setPreMessageId(message.getPreMessageId());
                    }
                    chatDao.createOrUpdate(chat);
                }
                return null;
            }
        });
    }

    /**
     * 建立发送对象
     */
    private Chat saveChat(String content, int contentType) {
        // The temporary id is a random long as text and can be negative. sendChat replaces it when
        // the server returns a message id.
        String tempId = "" + RandomUtils.nextLong();
        return saveChat(content, tempId, contentType);
    }

    /**
     * 保存会话数据到数据库(文本格式)
     */
    private Chat saveChat(String content, String id, int contentType) {
        // New rows are outgoing (inOut 1), pending (status 1) and not uploaded (uploadState 0).
        // onSendChat shows the row before the database write, so it appears even if the write
        // fails.
        Chat chat = new Chat();
        chat.setId(id);//数据主键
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
        //TODO 测试环境一致用
        chat.setImSpeakerId(userId);
        chat.setImSpeakerName(userName);

        try {
            onSendChat(chat, 1);
            chatDao.createOrUpdate(chat);
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        return chat;
    }

    @Override
    public void onResume() {
        // Registration happens here and removal in onPause, so bus events and download progress
        // reach the fragment only while it is resumed.
        MessageSaveUtil.setCurrentConversation(userId, targetId);
        FileDownMngr.getInstance().addListenner(progressChange);
        MNotification.clearNotification(mCtx);
        ImageLoader.getInstance().resume();
        BusProvider.getInstance().register(this);
        // After a pause only newer rows are appended. Otherwise, including the first resume,
        // initData rebuilds the list.
        if (fromPause) {
            //读取fromPause后,获得现有最新的消息
            new MyReadNewChatTask().execute();
        } else {
            //初始化读取数据
            initData();
        }
        fromPause = false;

        super.onResume();
    }

    @Override
    public void onPause() {
        // Clearing the current conversation lets messages for this target be treated as outside
        // the open dialog while it is paused.
        MessageSaveUtil.setCurrentConversation("", "");
        FileDownMngr.getInstance().removeListenner(progressChange);
        BusProvider.getInstance().unregister(this);
        ImageLoader.getInstance().pause();
        fromPause = true;
        if (mCtx.getCurrentFocus() != null) {
            ((InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mCtx.getCurrentFocus().getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * 消息列表发送处理（包括等待和完成发送）
     */
    public void onSendChat(final Chat chat, int state) {
        // 添加新消息条目
        if (state == 1) {
            // State 1 appends a new row. Any other state copies the delivery and upload status
            // onto the shown rows with the same id.
            chatData.add(chat);
        } else {
            for (Chat item : chatData) {
                if (item.getId().equals(chat.getId())) {
                    item.setDeliverStatus(state);
                    item.setUploadState(chat.getUploadState());
                }
            }
        }
        //TODO 重发等改变消息状态处理
        newMsgTime = chat.getTimeStamp();
        needToPosition = true;
        position = chatData.size();
        isLastRow = true;

        render();
    }

    /**
     * 消息列表接收处理
     */

    @Subscribe
    public void onReciveChat(ReceiveChatMsgEvent event) {
        Chat chat = event.chat;
        // Received messages keep the current scroll unless isLastRow is still true from earlier.
        needToPosition = false;

        // Only messages from this conversation are added, and duplicates by id are ignored.
        if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId)) {
            if (shows(chat)) {
                return;
            }
            chatData.add(chat);
            newMsgTime = chat.getTimeStamp();

            render();

        } else {

            // When checkTroubleFree returns true, no tip is shown for messages from other
            // conversations.
            if (ChatOperationUtil.checkTroubleFree(chat)) {
                return;
            }

            // The pending hide is cancelled first, so each new message restarts the 5-second
            // window. Example: messages at 0 s and 3 s hide the tip at 8 s.
            hideHandler.removeCallbacks(runnable);

            final CharSequence tip = ChatOperationUtil.getOtherMsgTip(mCtx, chat);
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    otherMsgView.setText(tip);
                    otherMsgView.setVisibility(View.VISIBLE);
                }
            });

            // Tapping the tip opens the conversation of the last message shown in it.
            otherMsgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ChatOperationUtil.startDialog(mCtx, chat);
                }
            });

            hideHandler.postDelayed(runnable, 5 * 1000);
        }
    }

    private Handler hideHandler = new Handler();
    // Hides the tip posted by onReciveChat 5 seconds after the last message from another
    // conversation.
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            otherMsgView.setVisibility(View.GONE);
        }
    };

    /**
     * 实时消息处理
     */
    public void render() {
        // The conversation is updated and load-more stopped at once; the adapter refresh and
        // scrolling are posted to the UI thread.
        MessageSaveUtil.updateCurrentConversation(userId, targetId, mCtx);
        listView.stopLoadMore();

        mCtx.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialogAdapter.notifyDataSetChanged();

                // Example: 10 older rows prepended to 5 shown gives position 10, so row 11 of 15
                // is placed 90 dp from the top when rows 10 and 11 are within fifteen minutes,
                // otherwise 60 dp.
                if (isLastRow) {
                    listView.setSelection(chatData.size() - 1);
                } else {
                    if (needToPosition) {
                        // When position+1 is past the end, the last row is selected instead.
                        if (position + 1 < chatData.size()) {

                            int nSelectionTop;
                            //根据前后两条消息的时间间隔确定偏移量
                            boolean isInFifteenMinutes = DateUtil.isInFifteenMinutes(chatData.get(position).getTimeStamp(), chatData.get(position + 1).getTimeStamp());
                            if (isInFifteenMinutes) {
                                nSelectionTop = UICommonUtil.dp2px(mCtx, 90);
                            } else {
                                nSelectionTop = UICommonUtil.dp2px(mCtx, 60);
                            }
                            listView.setSelectionFromTop(position + 1, nSelectionTop);

                        } else {
                            listView.setSelection(chatData.size() - 1);
                        }
                    }
                }

                emptyLayout.setVisibility(View.GONE);

                // The shared photo list is rebuilt after every render, so it follows the current
                // rows.
                photoChatList.clear();
                for (Chat item : chatData) {
                    if (item.getContentType() == 1 || item.getContentType() == 10) {
                        photoChatList.add(item);
                    }
                }
            }
        });
        // Cleared right after the UI runnable is posted, not when it runs, so another load-more
        // can start before the refresh is drawn.
        isLoadingMore = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 returns a picked image path in realUrl. A missing path does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            if (data == null || data.getStringExtra("realUrl") == null) {
                return;
            }

            filePath = data.getStringExtra("realUrl");
            try {

                final ChatPhoto photo = new ChatPhoto();
                final ChatThumb thumb = new ChatThumb();

                // A null bitmap stops with a toast. Exceptions such as running out of memory end
                // in the catch below.
                final Bitmap bmp = ImageUtil.readBitmapAutoSize(filePath);

                if (bmp == null) {
                    toast("获取图片失败");
                    return;
                }

                // The base64 thumbnail travels in the message content until a successful upload
                // clears it.
                final String pic = ImageUtil.imgToBase64(bmp);
                thumb.setEmbed(pic);
                thumb.setWidth(bmp.getWidth());
                thumb.setHeight(bmp.getHeight());
                photo.setThumb(thumb);

                mCtx.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        final Chat chat = saveChat(ReflectUtil.toJsonString(photo), 10);

                        // The picked file is moved to DIALOG_IMAGE_PATH under the chat id, the
                        // name that sendChat later renames to the server id.
                        File renameFile = ZipUtil.renameFile(filePath, SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg");
                        thumb.setPath(SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg");
                        chat.setChatPhoto(photo);

                        try {
                            chatDao.createOrUpdate(chat);
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                            SeuLogUtil.error(e1);
                        }
                        checkFileExist(chat, renameFile);

                    }
                });
            } catch (Exception e) {
                toast("手机内存不够，获取图片失败");
                SeuLogUtil.error(e);
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == 999) {
            // Request 999 returns a list of files, and each one becomes its own document message.
            ArrayList<ChatFile> mFileItemSelectList = (ArrayList<ChatFile>) data.getSerializableExtra("fileItemSelectList");
            for (ChatFile file : mFileItemSelectList) {
                Log.e("RESULT_OK", JSON.toJSONString(file));
                sendFiles(file);
            }
        } else if (requestCode == 3031) {
            // Request 3031 refreshes the rows whatever the result code.
            dialogAdapter.notifyDataSetChanged();

        } else if (requestCode == 5009) {
            if (data != null) {
                // Request 5009 returns the selected users to mention. The keyboard is reopened 500
                // ms later in any case.
                ArrayList addresses = (ArrayList) data.getSerializableExtra("dataSelect");
                emotionView.atOther(addresses);
            }
            //TODO 用handler是为了修正再次打开线面显示不统一的问题
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    emotionView.openInputSoft();
                }

            }, 500);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 5005) {
            // onActivityResult runs before onResume, so clearing fromPause here makes onResume
            // reload through initData from the newest rows, with paging state reset.
            fromPause = false;
            lastMsgTime = System.currentTimeMillis();
            useNetMethod = false;
            messageId = "";

        } else if (requestCode == 5019 && resultCode == Activity.RESULT_OK) {
            filePath = data.getStringExtra("realUrl");
            try {

                // Request 5019 returns a location together with a map image; the chatId extra
                // becomes the chat's id.
                final ChatPosition position = (ChatPosition) data.getExtras().get("chatPosition");
                final String imgPath = data.getStringExtra("chatId");

                final ChatThumb thumb = new ChatThumb();

                BitmapFactory.Options opt = new BitmapFactory.Options();
                // inSampleSize 2 halves each dimension, for example 1080×1920 becomes 540×960.
                opt.inSampleSize = 2;
                final Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);

                if (bmp == null) {
                    toast("获取地图照片失败");
                    return;
                }

                final String pic = ImageUtil.imgToBase64(bmp);
                thumb.setEmbed(pic);
                thumb.setWidth(bmp.getWidth());
                thumb.setHeight(bmp.getHeight());
                position.setThumb(thumb);

                final Chat chat = saveChat(ReflectUtil.toJsonString(position), imgPath, 13);
                chat.setChatPosition(position);

                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                    SeuLogUtil.error(e1);
                }
                // Location messages carry no file, so they are sent directly with no upload.
                sendChat(chat, "");

            } catch (Exception e) {
                toast("手机内存不够，获取地图照片失败");
                SeuLogUtil.error(e);
            }
        } else if (requestCode == 5020 && resultCode == Activity.RESULT_OK) {
            // Request 5020 sends a link; the content is whatever HtmlUtil.grabLink returns for the
            // URL.
            String url = data.getStringExtra("linkUrl");
            String id = "" + RandomUtils.nextLong();

            Chat chat = saveChat(ReflectUtil.toJsonString(new HtmlUtil(url).grabLink()), id, 14);
            try {
                chatDao.createOrUpdate(chat);
            } catch (SQLException e1) {
                e1.printStackTrace();
                SeuLogUtil.error(e1);
            }
            sendChat(chat, "");

        } else if (requestCode == 5023 && resultCode == Activity.RESULT_OK) {
            String filePath = data.getStringExtra("filePath");
            Log.e("path", "path:" + filePath);

            // Thumbnail creation for request 5023 runs off the main thread in VideoTask.
            new VideoTask().execute(filePath);
        }

    }

    class VideoTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object[] params) {
            String filePath = (String) params[0];
            final File file = new File(filePath);
            final ChatVideo chatVideo = new ChatVideo();
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            // When no thumbnail can be made, nothing is saved or sent.
            if (bitmap == null) {
                return null;
            }
            // The thumbnail is resized with 200 as the size argument before it is base64-encoded
            // for the content.
            bitmap = ImageUtil.resizeImage(bitmap, 200);
            String thumbEmbed = ImageUtil.imgToBase64(bitmap);
            ChatThumb thumb = new ChatThumb();
            thumb.setEmbed(thumbEmbed);
            thumb.setWidth(bitmap.getWidth());
            thumb.setHeight(bitmap.getHeight());
            chatVideo.setThumb(thumb);
            ChatVideoObj video = new ChatVideoObj();
            video.setFormat("mp4");
            video.setPath(filePath);
            chatVideo.setVideo(video);
            // saveChat changes chatData and calls render, so it is posted to the UI thread.
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Chat chat = saveChat(ReflectUtil.toJsonString(chatVideo), 15);
                    try {
                        chatDao.createOrUpdate(chat);
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                        SeuLogUtil.error(e1);
                    }
                    checkFileExist(chat, file);
                }
            });
            return null;
        }
    }

    /**
     * 发送文件后的处理
     */
    private void sendFiles(final ChatFile chatFile) {
        // localNet 0 is a file on the device. It is saved as a document (type 12) and then matched
        // or uploaded through checkFileExist.
        if (chatFile.getLocalNet() == 0) {
            //本地文件
            String path = chatFile.getPath();
            final File file = new File(path);
            chatFile.setPath(path);

            ChatDocument chatDocument = new ChatDocument();
            chatDocument.setFile(chatFile);
            chatDocument.setName(file.getName());

            final Chat chat = saveChat(ReflectUtil.toJsonString(chatDocument), 12);
            try {
                chatDao.createOrUpdate(chat);
            } catch (SQLException e1) {
                e1.printStackTrace();
                SeuLogUtil.error(e1);
            }
            checkFileExist(chat, file);
        } else {
            //网络文件
            ChatDocument chatDocument = new ChatDocument();
            // A server file's non-empty resId gets a "ref:" prefix unless it already starts with
            // "ref". Example: chatId "42" and resId "abc" give "ref:42:abc".
            if (chatFile.getResId().length() > 0 && !chatFile.getResId().startsWith("ref")) {
                chatFile.setResId("ref:"+chatFile.getChatId() +":" + chatFile.getResId());
            }
            chatDocument.setFile(chatFile);
            chatDocument.setName(chatFile.getName());

            final Chat chat = saveChat(ReflectUtil.toJsonString(chatDocument), 12);
            // Set in memory after saveChat has stored uploadState 0. Nothing is uploaded; once the
            // size check passes, the existing resource id is only attached.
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
     * 非无障碍模式下,发送文件前检测文件是否存在
     */
    private void checkFileExist(final Chat chat, final File file) {
        // After the size and space check passes, SeuMobileUtil decides between a full upload and a
        // signature upload with a known resource id. When the check fails, nothing is sent.
        SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
            @Override
            public void checkFail() {
                //写文档走流程，TODO 做失败处理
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
                        ChatOperationUtil.setResId(chat, resId);
                        secondUploadToServer(chat, file);
                    }
                });
            }
        });
    }

    private boolean isError = false;

    /**
     * 结束录音
     */
    private void stopRecording(final boolean sendFile) {
        // isStopped makes a release act once per recording; startRecording clears it.
        if (isStopped) {
            return;
        }
        mRecorder.stopRecording();
        isStopped = true;
        AsyncUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Duration counts from the press to the handling of the release. Example: press at
                // 10,000 ms and release handled at 10,800 ms gives 800, which is under 1000, so
                // the clip is discarded.
                endTime = System.currentTimeMillis();
                voiceLength = (endTime - startTime);
                isRecording = false;
                File path = new File(SettingManager.DIALOG_VOICE_PATH + "/");
                if (!path.exists()) {
                    path.mkdirs();
                }
                // Same name as startRecording gave the file, since both use startTime.
                final File f = new File(path, startTime + ".mp3");
                if (voiceLength < 1000) {
                    mCtx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast("录音时间太短！");
                        }
                    });
                    if (f.exists()) {
                        f.delete();
                    }
                } else {
                    mCtx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (f.exists()) {
                                // sendFile false means the finger was released in the cancel area,
                                // or the gesture was taken over, so the file is deleted.
                                if (sendFile) {
                                    ChatSound chatSound = new ChatSound();
                                    final ChatAudio audio = new ChatAudio();
                                    audio.setTimeLength((int) voiceLength);
                                    chatSound.setAudio(audio);
                                    final Chat chat = saveChat(ReflectUtil.toJsonString(chatSound), 11);
                                    // Renamed to the chat id so that sendChat can later find it as
                                    // DIALOG_VOICE_PATH/<id>.mp3 and rename it to the server id.
                                    final File renameFile = ZipUtil.renameFile(f, chat.getId() + ".mp3");
                                    audio.setPath(renameFile.getAbsolutePath());

                                    try {
                                        chat.setChatSound(chatSound);
                                        chatDao.createOrUpdate(chat);
                                    } catch (SQLException e1) {
                                        e1.printStackTrace();
                                        SeuLogUtil.error(e1);
                                    }

                                    // Voice clips skip the signature check and are always uploaded
                                    // in full.
                                    SeuMobileUtil.checkLimitAndSpace(renameFile.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
                                        @Override
                                        public void checkFail() {

                                        }
                                        @Override
                                        public void checkDone() {
                                            uploadToServer(chat, renameFile);
                                        }
                                    });
                                } else {
                                    f.delete();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void startRecording() {
        isStopped = false;
        if (mRecorder == null) {
            mRecorder = new Mp3Recorder();
        }
        // No new file is started while the recorder is still running. startTime names the file and
        // also marks the start for the duration.
        if (!mRecorder.isRecording()) {
            try {
                startTime = System.currentTimeMillis();
                audioFileName = startTime + ".mp3";
                fullPath = SettingManager.DIALOG_VOICE_PATH + "/" + audioFileName;
                mRecorder.startRecording(SettingManager.DIALOG_VOICE_PATH + "/", startTime + ".mp3");
            } catch (IOException e) {
                e.printStackTrace();
                toast(e.getLocalizedMessage());
            }

        }

    }

    private double dB;

    private void updateDisplay(double signalEMA) {
        // The level is truncated and two values share each image. Example: 7.6 becomes 7, the
        // fourth image; 12 and above use the last.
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

    private void startBufferedWrite(final File file) {
        // Writes raw 16-bit PCM from mAudioRecorder to the file while isRecording stays true. A
        // negative read count takes the failure path.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream output = null;
                try {
                    output = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(file)));
                    while (isRecording) {
                        int readSize = 0;
                        if (mAudioRecorder != null) {
                            readSize = mAudioRecorder.read(mBuffer, 0,
                                    mBuffer.length);
                        }
                        if (readSize < 0) {
                            throw new IOException("录制失败");
                        }
                        // Level is 10·log10 of the mean square. Example: two samples of 100 and
                        // -100 give sum 20,000, mean 10,000, log10 4, so 40.
                        int sum = 0;
                        for (int j = 0; j < readSize; j++) {
                            sum += mBuffer[j] * mBuffer[j];
                        }

                        dB = (double) Math.log10(Math.abs((double) sum / (double) readSize)) * 10;
                        // mPollTask is posted again on every read, and the task also reposts
                        // itself.
                        mHandler.postDelayed(mPollTask, 500);
                        for (int i = 0; i < readSize; i++) {
                            output.writeShort(mBuffer[i]);
                        }
                    }

                } catch (IOException e) {
                    mCtx.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            toast("录音失败，请打开录音权限再试");
                            areaCancel.setVisibility(View.INVISIBLE);
                        }
                    });
                    // isError makes the next release delete the file instead of sending it.
                    isError = true;
                    mAudioRecorder = null;
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                } finally {
                    // The stream is flushed and closed on both normal and failed exits.
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }
                    }

                }

            }
        }).start();

    }

    private Runnable mPollTask = new Runnable() {
        public void run() {
            // Maps the level to an image index. Example: 60 gives |60−40|/2 = 10, the sixth image;
            // 40 gives 0, the first.
            double amp = Math.abs(dB - 40) / 2;
            updateDisplay(amp);
            // Reposts itself every 500 ms.
            mHandler.postDelayed(mPollTask, 500);
        }
    };

    /**
     * 发送语音消息和图片消息到服务器
     */
    private void uploadToServer(final Chat chat, final File file) {
        // The multipart body always carries the file as upload. Photos (10) and videos (15) also
        // send their embedded thumbnail with its size.
        final int type = chat.getContentType();
        RequestParams params = new RequestParams();

        try {
            if (type == 10) {
                params.put("upload", file, "application/octet-stream");
                ChatThumb t = chat.getChatPhoto().getThumb();
                params.put("thumb", t.getEmbed());
                params.put("thumbFormat", "jpg");
                params.put("thumbWidth", t.getWidth());
                params.put("thumbHeight", t.getHeight());

            } else if (type == 11) {
                params.put("upload", file, "application/octet-stream");
            } else if (type == 12) {
                params.put("upload", file, "application/octet-stream");
            } else if (type == 15) {
                params.put("upload", file, "application/octet-stream");
                ChatThumb t = chat.getChatVideo().getThumb();
                params.put("thumb", t.getEmbed());
                params.put("thumbFormat", "jpg");
                params.put("thumbWidth", t.getWidth());
                params.put("thumbHeight", t.getHeight());
            }
            // 文件格式
            int index = file.getName().lastIndexOf(".");
            if (index != -1) {
                params.put("format", file.getName().substring(index + 1));
            } else {
                params.put("format", "");
            }
            params.put("fileName", file.getName());
            params.put("toUserId", targetId);
            params.put("fromUserId", userId);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The progress entry is removed whatever the result.
                if (SettingManager.FILE_PROCESS.containsKey(chat.getId())) {
                    SettingManager.FILE_PROCESS.remove(chat.getId());
                }
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject obj = response.getJSONObject("data");
                            String id = obj.getString("resId");
                            String thumbId = obj.getString("thumbId");
                            ChatOperationUtil.setResId(chat, id);
                            ChatOperationUtil.setThumbResId(chat, thumbId);
                            // Once the server holds the thumbnail, the base64 copy is cleared from
                            // photo and video content so the message does not carry it.
                            if (chat.getContentType() == 10) {
                                ChatPhoto photo = chat.getChatPhoto();
                                ChatThumb t = photo.getThumb();
                                t.setEmbed("");
                                photo.setThumb(t);
                                chat.setChatPhoto(photo);
                            } else if (chat.getContentType() == 15) {
                                ChatVideo video = chat.getChatVideo();
                                ChatThumb t = video.getThumb();
                                t.setEmbed("");
                                video.setThumb(t);
                                chat.setChatVideo(video);
                            }

                            // acceptProgressEvent is called directly, not through the bus, so the
                            // chat message with the new resId is sent even while paused.
                            acceptProgressEvent(new ProgressEvent(chat, 1));
                        } else {
                            // A result other than "1" marks the chat failed (3) and stores it; it
                            // is not sent.
                            chat.setDeliverStatus(3);

                            try {
                                chatDao.createOrUpdate(chat);
                            } catch (SQLException e1) {
                                e1.printStackTrace();
                                SeuLogUtil.error(e1);
                            }
                            dialogAdapter.notifyDataSetChanged();
                            String message = response.getString("reason");
                            SeuLogUtil.error(TAG, message);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A transport failure marks the chat failed (3), refreshes the rows and stores it.
                chat.setDeliverStatus(3);
                dialogAdapter.notifyDataSetChanged();
                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                    SeuLogUtil.error(e1);
                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Only documents report progress. Example: 512 of 2048 bytes gives 25, stored
                // under the chat id and posted as a state-0 event.
                if (type == 12) {
                    int pro = bytesWritten * 100 / totalSize;
                    SettingManager.FILE_PROCESS.put(chat.getId(), pro);
                    BusProvider.getInstance().post(new ProgressEvent(chat.getId(), 0));
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });
    }

    private void secondUploadToServer(final Chat chat, final File file) {
        final int type = chat.getContentType();

        // Sends no file bytes: only the whole, head and tail MD5 values from FileMetaUtil plus the
        // name, in fileSign.
        String url = Urls.MSG_FILE_SECOND_UPLOAD_URL;
        RequestParams params = new RequestParams();

        String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
        String tailMd5 = FileMetaUtil.getFileMeta(file).getTail();

        JSONObject obj = new JSONObject();
        try {
            obj.put("fullMD5", fullMd5);
            obj.put("headMD5", headMd5);
            obj.put("tailMD5", tailMd5);
            // 文件格式
            int index = file.getName().lastIndexOf(".");
            // Unlike uploadToServer, the format here keeps the dot, for example ".mp3".
            if (index != -1) {
                obj.put("format", file.getName().substring(index));
            } else {
                obj.put("format", "");
            }
            obj.put("name", file.getName());

        } catch (JSONException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }

        params.put("fileSign", obj.toString());
        // An empty JSON object is sent as the thumbnail.
        params.put("thumb", "{}");

        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (SettingManager.FILE_PROCESS.containsKey(chat.getId())) {
                    SettingManager.FILE_PROCESS.remove(chat.getId());
                }
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject obj = response.getJSONObject("data");
                            String id = obj.getString("resId");
                            String thumbId = obj.getString("thumbId");
                            ChatOperationUtil.setResId(chat, id);
                            ChatOperationUtil.setThumbResId(chat, thumbId);
                            if (chat.getContentType() == 10) {
                                ChatPhoto photo = chat.getChatPhoto();
                                ChatThumb t = photo.getThumb();
                                t.setEmbed("");
                                photo.setThumb(t);
                                chat.setChatPhoto(photo);
                            } else if (chat.getContentType() == 15) {
                                ChatVideo video = chat.getChatVideo();
                                ChatThumb t = video.getThumb();
                                t.setEmbed("");
                                video.setThumb(t);
                                chat.setChatVideo(video);
                            }
                            // On success the message is sent with the new resource id, the same
                            // way as after a full upload.
                            acceptProgressEvent(new ProgressEvent(chat, 1));
                        } else {
                            chat.setDeliverStatus(3);

                            try {
                                chatDao.createOrUpdate(chat);
                            } catch (SQLException e1) {
                                e1.printStackTrace();
                                SeuLogUtil.error(e1);
                            }
                            dialogAdapter.notifyDataSetChanged();
                            String message = response.getString("reason");
                            SeuLogUtil.error(TAG, message);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                chat.setDeliverStatus(3);
                dialogAdapter.notifyDataSetChanged();
                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                    SeuLogUtil.error(e1);
                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                super.onProgress(bytesWritten, totalSize);
                if (type == 12) {
                    int pro = bytesWritten * 100 / totalSize;
                    SettingManager.FILE_PROCESS.put(chat.getId(), pro);
                    BusProvider.getInstance().post(new ProgressEvent(chat.getId(), 0));
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * 消息发送
     *
     * @param chat
     */
    private void sendChat(final Chat chat, String id) {
        // Builds the XMPP message from the row. The reply updates the row in the table, and
        // success or failure then updates the shown row through onSendChat.
        Message jmsg = new Message();
        jmsg.setId(String.valueOf(chat.getId()));
        jmsg.setFrom(chat.getMyId());
        jmsg.setTo(chat.getChatterId());
        //TODO 测试环境使用
        jmsg.setFromName(userName);
        jmsg.setToName(chat.getChatterName());

        jmsg.setMessageType(chat.getMessageType());
        jmsg.setBusinessType(chat.getBusinessType());
        jmsg.setBusinessTypeName(chat.getBusinessTypeName());
        jmsg.setContentType(chat.getContentType());
        jmsg.setContent(chat.getContent());
        jmsg.setTimeStamp(chat.getTimeStamp());
        // The version text must parse as an int. saveChat stores "1", and server rows take it from
        // contentVersion.
        jmsg.setContentVersion(Integer.parseInt(chat.getVersion()));
        // An attachment is added only for a non-empty resource id.
        if (id != null && !id.equals("")) {
            jmsg.addAttachment(id);
        }
        try {
            // If the attributes are not valid JSON, the error is logged and the message is still
            // sent.
            jmsg.setAttributes(new JSONObject(chat.getAttributes()));
        } catch (JSONException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }

        XMPPManager.getInstance().sendMessage(jmsg, new IQResponseHandler() {
            private String info = "";

            @Override
            protected void onRecieveResponse(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    // An empty JSON reply changes nothing in the row.
                    if (response.length() == 0) {
                        return;
                    }
                    String val = response.getString("result");
                    // Result "1" becomes delivered (2) with the server timestamp when one is
                    // given, otherwise the local time.
                    if (val.equals("1")) {
                        //发送成功
                        chat.setDeliverStatus(2);
                        if (!response.isNull("timeStamp")) {
                            chat.setTimeStamp(Long.parseLong(response.getString("timeStamp")));
                        } else {
                            chat.setTimeStamp(System.currentTimeMillis());
                        }
                    } else {
                        int code = response.getInt("code");
                        // These codes mark the row failed (3) and keep the reason, which success()
                        // shows as a toast. 20005 and 20001 set 6 and 7; 20004 counts as
                        // delivered.
                        if (code == 2003 || code == 2004 || code == 2005 || code == 2006 || code == 30001 || code == 30002 || code == 30003) {
                            //图文消息网络错误,恢复状态,等待重发
                            chat.setDeliverStatus(3);
                            chat.setTimeStamp(System.currentTimeMillis());
                            info = response.getString("reason");
                        } else if (code == 20005) {
                            //您在本部门的答疑时间以外，本次对话已自动结束
                            chat.setDeliverStatus(6);
                            chat.setTimeStamp(System.currentTimeMillis());
                        } else if (code == 20004) {
                            //重复对话的情况
                            chat.setDeliverStatus(2);
                            chat.setTimeStamp(System.currentTimeMillis());
                        } else if (code == 20001) {
                            //您在本部门的答疑时间以内，本次对话已自动开启
                            chat.setDeliverStatus(7);
                            chat.setTimeStamp(System.currentTimeMillis());
                        } else {
                            //其他错误代码,暂时按上面处理(可能存在异常,未将数据库数据修改为已读状态)
                            chat.setDeliverStatus(3);
                            chat.setTimeStamp(System.currentTimeMillis());
                        }
                        String str = chat.getContent().length() > 20 ? chat.getContent().substring(0, 20) : chat.getContent();
                        SeuLogUtil.error(SeuUtil.SUDY_TAG, result + "消息内容" + str);
                        // Any reply other than "1" also marks the row's preMessageId as "failed".
                        chat.setPreMessageId("failed");
                    }
                    // The row is written under its temporary id before the id switch below.
                    chatDao.createOrUpdate(chat);
                    //TODO 测试环境使用
                    if (val.equals("1")) {
                        String chatId = "";
                        if (!response.isNull("messageid")) {
                            chatId = response.getString("messageid");
                        }
                        // An empty or "0" messageid keeps the temporary id. Otherwise the table
                        // row's key is rewritten with raw SQL.
                        if (chatId != null && chatId.length() > 0 && !chatId.equals("0")) {
                            //把消息数据的id和相应文件1更新
                            chatDao.executeRaw("update t_m_chat set id=? where id=?", chatId, "" + chat.getId());
                            //把消息数据的id和相应文件2更新
                            if (chat.getContentType() == 11) {
                                // Voice and image files named after the temporary id are renamed
                                // to the server id. A video file, when present, is moved to
                                // DIALOG_FILE_PATH as <id>.mp4.
                                ZipUtil.renameFile(SettingManager.DIALOG_VOICE_PATH + "/" + chat.getId() + ".mp3",
                                        SettingManager.DIALOG_VOICE_PATH + "/" + chatId + ".mp3");
                            } else if (chat.getContentType() == 10) {
                                ZipUtil.renameFile(SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg",
                                        SettingManager.DIALOG_IMAGE_PATH + "/" + chatId + ".jpg");
                            } else if (chat.getContentType() == 12) {
                            } else if (chat.getContentType() == 16) {
                            } else if (chat.getContentType() == 13) {
                            } else if (chat.getContentType() == 15) {
                                ChatVideo video = chat.getChatVideo();
                                String videoPath = video.getVideo().getPath();
                                if (videoPath != null && videoPath.length() > 0) {
                                    File file = new File(videoPath);
                                    if (file.exists()) {
                                        ZipUtil.renameFile(videoPath, SettingManager.DIALOG_FILE_PATH + "/" + chatId + ".mp4");
                                    }
                                }
                            }
                            // Shown rows take the new id, so the later onSendChat still finds the
                            // row by id.
                            for (Chat c : chatData) {
                                if (c.getId().equals(chat.getId())) {
                                    c.setId(chatId);
                                }
                            }

                            chat.setId(chatId);
                        }
                    }
                    //更新对话列表
                    ChatOperationUtil.updateThisConversation(mCtx, chat);
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }

            @Override
            protected void success(String msg) {
                // The status set while reading the reply is passed to onSendChat; any status other
                // than 3, 6 or 7 is shown as delivered (2).
                if (info != null && info.length() > 0) {
                    toast(info);
                }
                if (chat.getDeliverStatus() == 3) {
                    onSendChat(chat, 3);
                } else if (chat.getDeliverStatus() == 6) {
                    onSendChat(chat, 6);
                } else if (chat.getDeliverStatus() == 7) {
                    onSendChat(chat, 7);
                } else {
                    onSendChat(chat, 2);
                }
            }

            @Override
            protected void failure(int errorCode, String desc) {
                // Transport failure leaves the stored row as it is and shows it as failed (3).
                ChatOperationUtil.updateThisConversation(mCtx, chat);
                onSendChat(chat, 3);
            }
        });
    }

    // Receives download progress from FileDownMngr and drives the progress bar tagged with the
    // item id. Registered only while resumed.
    FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {

        @Override
        public void onSuccess(String id) {
            ProgressBar pb = listView.findViewWithTag(id);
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

    @Subscribe
    public void acceptAdapterEvent(MsgAdapterEvent event) {
        // Type 0 moves the newest-row watermark. Type 1 resends a chat, uploading its file first
        // when a path is given; voice clips go straight to upload, and other files go through
        // checkFileExist.
        if (event.type == 0) {
            newMsgTime = (Long) event.timeStamp;
        } else if (event.type == 1) {
            String path = (String) event.filePath;
            Chat chat = event.chat;

            if (path != null && path.length() > 0) {
                File file = new File(path);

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
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void acceptProgressEvent(ProgressEvent event) {
        // State 0 is upload progress, 1 means the upload is done and the message should be sent,
        // and 2 hides the bar.
        if (event.state == 0) {

            String id = event.id;
            int pro = 100;
            // With no stored entry the bar shows 100.
            if (SettingManager.FILE_PROCESS.containsKey(id)) {
                pro = SettingManager.FILE_PROCESS.get(id);
            }
            ProgressBar pb = listView.findViewWithTag(id);
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgress(pro);
            }
        } else if (event.state == 1) {
            Chat chat = event.chat;
            String id = null;
            // Only documents, photos, voice and videos carry a resource id. Any other type sends
            // with a null id, so no attachment is added.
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
            String id = event.id;
            ProgressBar pb = listView.findViewWithTag(id);
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * 插入数据库数据异步任务: params are the fetched chats and the anchor message id; the list is
     * read again from the database afterwards.
     */
    class MyInsertChatDBTask extends AsyncTask<Object, Integer, List<Chat>> {

        @SuppressWarnings("unchecked")
        @Override
        protected List<Chat> doInBackground(Object... params) {
            List<Chat> chatList = (List<Chat>) params[0];
            try {
                chatDao = DBHelper.getInstance(mCtx).getChatDao();
                // The batch reads and writes in this background thread; errors are logged and the
                // fetched list is still returned.
                insertChatDB(chatList, (String) params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return chatList;
        }

        @Override
        protected void onPostExecute(List<Chat> result) {
            //刷新界面数据
            new MyReadChatTask().execute();
            super.onPostExecute(result);
        }
    }

    /**
     * 读取新消息
     */
    class MyReadNewChatTask extends AsyncTask<Object, Integer, List<Chat>> {
        @Override
        protected List<Chat> doInBackground(Object... params) {
            List<Chat> list = new ArrayList<>();
            try {
                chatDao = DBHelper.getInstance(mCtx).getChatDao();
                // Rows newer than newMsgTime for this conversation, oldest first, so appending
                // them keeps the list ordered.
                QueryBuilder<Chat, String> queryBuilder = chatDao.queryBuilder();
                queryBuilder.orderBy("timeStamp", true);
                queryBuilder.where().gt("timeStamp", newMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
                list = queryBuilder.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(List<Chat> result) {
            // Rows already shown are skipped, and newMsgTime moves to the last shown row.
            for (Chat chat : result) {
                if (shows(chat)) {
                    continue;
                }
                chatData.add(chat);
            }
            if (chatData != null && chatData.size() > 0) {
                newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
            }

            // Appended rows keep the current scroll unless isLastRow is set; render runs only when
            // there were new rows.
            needToPosition = false;

            if (result.size() != 0) {
                render();
            }
            super.onPostExecute(result);
        }
    }


    /**
     * 读取当前所有消息
     */
    class BackReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {
        @Override
        protected List<Chat> doInBackground(Object... params) {
            List<Chat> list = new ArrayList<>();
            try {
                chatDao = DBHelper.getInstance(mCtx).getChatDao();
                QueryBuilder<Chat, String> queryBuilder = chatDao.queryBuilder();
                // The limit equals the current row count, so the reload fetches as many of the
                // newest rows as are on screen.
                queryBuilder.limit((long) chatData.size());
                queryBuilder.orderBy("timeStamp", false);
                queryBuilder.where().lt("timeStamp", System.currentTimeMillis()).and().eq("myId", userId).and().eq("chatterId", targetId);
                list = queryBuilder.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(List<Chat> result) {
            // The list is rebuilt from scratch: an empty result disables load-more, and other
            // results are reversed into oldest-first order by inserting at 0.
            chatData.clear();

            if (result.size() == 0) {
                listView.setSelection(0);
                dialogAdapter.notifyDataSetChanged();
                listView.setPullLoadMoreEnable(false);
                listView.stopLoadMore();
                return;
            }
            pageSize = 10;
            for (Chat chat : result) {
                chatData.add(0, chat);
            }

            dialogAdapter.notifyDataSetChanged();
            if (result != null && result.size() > 0 && chatData != null && chatData.size() > 0) {
                // The oldest loaded row becomes the next page's bound and anchor; the newest
                // on-screen row sets newMsgTime.
                lastMsgTime = result.get(result.size() - 1).getTimeStamp();//最后的消息时间
                messageId = result.get(result.size() - 1).getId();//最后的消息对应的messageId
                newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
            }
            super.onPostExecute(result);
        }
    }


    /**
     * 读取会话数据的线程
     */
    class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {

        @Override
        protected List<Chat> doInBackground(Object... params) {
            // Returns an empty list that is not used; the table query runs in onPostExecute, on
            // the main thread.
            List<Chat> list = new ArrayList<>();
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Chat> result) {
            List<Chat> list = new ArrayList<>();
            try {
                chatDao = DBHelper.getInstance(mCtx).getChatDao();
                QueryBuilder<Chat, String> queryBuilder = chatDao.queryBuilder();
                queryBuilder.limit(pageSize);
                queryBuilder.orderBy("timeStamp", false);
                // Rows older than lastMsgTime for this conversation, newest first, at most
                // pageSize.
                queryBuilder.where().lt("timeStamp", lastMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
                list = queryBuilder.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            // 本地如果有数据则为单聊或者第一次进群聊或者无网络
            //TODO 如果网络获取的数据是空,这时候直接进行下一页请求,已经没有数据就会一直显示进度条,需要处理
            if (!useNetMethod && NetWorkHelper.isNetworkAvailable(mCtx) && (list.size() < pageSize || messageId.equals(""))) {
                length = list.size();
                if (list.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                }
                handlerChats(list);
                getMsgDataFromNet(messageId);
            } else {
                pageSize = 10;
                //TODO 更新后再次进群时会改变用户的阅读状态,需要修改adapter多状态显示
                //TODO 处理消息加载时状态有误,更新后应该是有网络时需要网络数据,没网数据应该在数据库
                if (useNetMethod) {
                    // Removes from the front the length rows shown before the fetch, so the page
                    // read after storing the server rows does not show them twice.
                    for (int i = 0; i < length; i++) {
                        if (chatData.size() > 0) {
                            chatData.remove(0);
                        }
                    }
                }
                emptyLayout.setVisibility(View.GONE);
                handlerChats(list);
                //获得头像的map
                String[] ids = new String[chatData.size()];

                for (int i = 0; i < chatData.size(); i++) {
                    Address add = new Address(chatData.get(i).getChatterId());
                    ids[i] = add.getPath();
                }
                map.putAll(ShowHeadUtil.getInstance(mCtx).queryShowHeadResult(ids));
                // The oldest loaded row becomes the next page's bound and anchor; the newest
                // on-screen row sets newMsgTime.
                if (list != null && list.size() > 0 && chatData != null && chatData.size() > 0) {
                    lastMsgTime = list.get(list.size() - 1).getTimeStamp();//最后的消息时间
                    messageId = list.get(list.size() - 1).getId();//最后的消息对应的messageId
                    newMsgTime = chatData.get(chatData.size() - 1).getTimeStamp();
                }
            }
            super.onPostExecute(list);
        }
    }

    private class QueryUnreadTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // The count is read in the background and used only in onPostExecute.
            unreadCount = MessageSaveUtil.getUnreadCount(userId, targetId, mCtx);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // More than 10 unread widens the page to the full count. Example: 25 shows "25条未读" and
            // a page of 25; 1500 shows the 999 label; 8 keeps pageSize 10 and hides the tip.
            if (unreadCount > 10) {
                pageSize = unreadCount;
                if (unreadCount > 999) {
                    unreadMsgView.setText("999条未读");
                } else {
                    unreadMsgView.setText(unreadCount + "条未读");
                }
                unreadMsgView.setVisibility(View.VISIBLE);
                unreadMsgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the tip scrolls to the top row and hides the tip.
                        listView.setSelection(0);
                        unreadMsgView.setVisibility(View.GONE);
                    }
                });

                // Replaces any earlier scroll listener on the list; it only watches for the user
                // reaching the top.
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        isFirst = false;
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        if (firstVisibleItem == 0 && !isFirst) {
                            unreadMsgView.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                pageSize = 10;
                unreadMsgView.setVisibility(View.GONE);
            }
            super.onPostExecute(result);
        }

    }

}
