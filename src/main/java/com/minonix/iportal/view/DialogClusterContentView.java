/*
 * Builds a chat input bar: a text field, a button that switches between send and hold-to-talk, a
 * paged smiley keyboard and a paged grid of extra actions. The flags isEmotion, isVoice and isMore
 * record which mode is showing. Each click handler closes the other panels and resets their icons
 * before it flips its own flag. The smiley and more panels open from runnables posted 200 ms after
 * the soft keyboard is hidden, and isClicking blocks further taps until they run. Text goes to a
 * SendListerner, press-and-hold gestures go to a VoiceListener, and the picker screens start
 * through the fragment if one is set, otherwise through the activity.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.msg.cluster.MsgClusterMembersActivity;
import com.minonix.iportal.msg.dialog.DialogLinkActivity;
import com.minonix.iportal.msg.dialog.DialogClusterChatFragment;
import com.minonix.iportal.msg.dialog.DialogMapActivity;
import com.minonix.iportal.msg.file.MsgFileSelectActivity;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The lint check is suppressed because the adapters below inflate page and cell layouts with a
 * null root.
 */
@SuppressLint("InflateParams")
public class DialogClusterContentView extends LinearLayout {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Shows the smiley pages built by MyPageAdapter. It is hidden until runnable r makes it
     * visible.
     */
    public ViewPager mPager;// 表情ViewPager
    private MyPageAdapter mAdapter;// 表情ViewPager Adapter
    /**
     * Holds 100 entries filled by initData, each with a decoded "icon" Bitmap and its index as
     * "textItem". MyPageAdapter shows 20 of them per page.
     */
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private CirclePageIndicator cpIndicator;

    private ViewPager moreViewPager;// 更多功能ViewPager
    private CirclePageIndicator moreIndicator;

    private ImageView imEmotion;// 显示/隐藏表情
    private ImageView voiceSend;// 发送/录音
    private ImageView moreView;// 显示/隐藏更多功能

    /**
     * Holds five inflated placeholder views. MyPageAdapter uses only their count, so the smiley
     * pager has five pages covering the 100 smileys.
     */
    private List<View> viewPages;

    private EditText dialogContent;// 输入框

    /**
     * If the trimmed text is over 500 characters, a toast is shown and the text is kept. Otherwise
     * the untrimmed text goes to sendListener and the field is cleared. Clearing the field fires
     * onTextChanged, which puts the voice listener back on the button unless NanWaiTeacher is 1.
     */
    OnClickListener _sendListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (dialogContent.getText().toString().trim().length() > 500) {
                ToastUtil.show("输入的长度超过最大长度");
            } else {
                sendListener.sendClick(dialogContent.getText().toString());
                dialogContent.setText("");
            }
        }
    };

    /**
     * Switches between typing and the hold-to-talk button. The button icon always shows the mode
     * that the next tap will switch to.
     */
    OnClickListener _voiceListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // While DialogClusterChatFragment reports a recording in progress, the mode buttons do
            // nothing, so the hold-to-talk button cannot vanish under the user's finger.
            if (DialogClusterChatFragment.isRecording) {
                return;
            }
            // Going back from voice to text shows the field again and opens the keyboard on it.
            if (isVoice) {
                dialogVoice.setVisibility(View.GONE);
                dialogContent.setVisibility(View.VISIBLE);
                voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
                dialogContent.requestFocus();
                SoftInputUtil.openSoftInput(dialogContent);
            } else {
                // Going to voice closes the smiley panel first, so the panel and the hold-to-talk
                // button never show together.
                if (isEmotion) {
                    imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
                    mPager.setVisibility(View.GONE);
                    cpIndicator.setVisibility(View.GONE);
                }
                SoftInputUtil.hideSoftInput(imEmotion);
                dialogVoice.setVisibility(View.VISIBLE);
                dialogContent.setVisibility(View.GONE);
                voiceSend.setImageResource(R.drawable.text_icon_dialog_msg);
            }
            // In both directions the more panel closes and the emotion and more flags are cleared,
            // so only the new voice state stays set.
            moreViewPager.setVisibility(View.GONE);
            moreIndicator.setVisibility(View.GONE);
            moreView.setImageResource(R.drawable.more_icon_dialog_msg);
            isEmotion = false;
            isMore = false;
            isVoice = !isVoice;

        }
    };

    /**
     * Called without a null check from the hold-to-talk touch handler, so it must be set before
     * that button is pressed.
     */
    private VoiceListener voiceListener;
    private MoreListerner moreListener;

    public void setVoiceListener(VoiceListener voiceListener) {
        this.voiceListener = voiceListener;
    }

    /**
     * 表情，语音，更多状态记录
     */
    private boolean isEmotion = false;
    private boolean isVoice = false;
    private boolean isMore = false;

    /**
     * Called without a null check by _sendListener, so setSendListerner must be called before the
     * send button is tapped.
     */
    private SendListerner sendListener;

    /**
     * The layout is inflated and attached to this view first, because initView finds the pagers by
     * id through this view. initData runs before initView so that the two adapters are built from
     * filled lists.
     */
    public DialogClusterContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.dialog_cluster_content_view, this, true);
        initData();
        initView();

        imEmotion = (ImageView) view.findViewById(R.id.dialog_emotion_icon);
        dialogContent = (EditText) view.findViewById(R.id.dialog_content);
        dialogVoice = (TextView) view.findViewById(R.id.dialog_voice_btn);
        voiceSend = (ImageView) view.findViewById(R.id.dialog_voice_send);
        moreView = (ImageView) view.findViewById(R.id.dialog_more_icon);

        dialogContent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // EditText点击时，隐藏已经显示的键盘表情，保留系统自带的默认表情键盘图标
                if (mPager.getVisibility() == View.VISIBLE) {
                    SoftInputUtil.openSoftInput(dialogContent);
                    imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
                    mPager.setVisibility(View.GONE);
                    cpIndicator.setVisibility(View.GONE);
                    isEmotion = false;
                }
                if (moreViewPager.getVisibility() == View.VISIBLE) {
                    SoftInputUtil.openSoftInput(dialogContent);
                    moreView.setImageResource(R.drawable.more_icon_dialog_msg);
                    moreViewPager.setVisibility(View.GONE);
                    moreIndicator.setVisibility(View.GONE);
                    isMore = false;
                }

            }
        });

        // Does the same as the click handler above when the field gains focus without a tap, for
        // example after requestFocus.
        dialogContent.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // EditText点击时，隐藏已经显示的键盘表情，保留系统自带的默认表情键盘图标
                    if (mPager.getVisibility() == View.VISIBLE) {
                        SoftInputUtil.openSoftInput(dialogContent);
                        imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
                        mPager.setVisibility(View.GONE);
                        cpIndicator.setVisibility(View.GONE);
                        isEmotion = false;
                    }
                    if (moreViewPager.getVisibility() == View.VISIBLE) {
                        SoftInputUtil.openSoftInput(dialogContent);
                        moreView.setImageResource(R.drawable.more_icon_dialog_msg);
                        moreViewPager.setVisibility(View.GONE);
                        moreIndicator.setVisibility(View.GONE);
                        isMore = false;
                    }
                }
            }
        });

        /**
         * 显示/隐藏表情键盘
         */
        imEmotion.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // isClicking stays true from an opening tap until runnable r or m runs 200 ms
                // later, so a quick second tap cannot start a second toggle.
                if (isClicking || DialogClusterChatFragment.isRecording) {
                    return;
                }
                isClicking = true;
                if (DialogClusterChatFragment.isRecording) {
                    return;
                }
                // 和录音切换时表图标处理
                if (!isEmotion) {// 显示表情
                    // 如果现在是语音状态,且要显示表情，需要先在布局中还原为录音按钮的位置
                    if (isVoice) {
                        dialogVoice.setVisibility(View.GONE);
                        dialogContent.setVisibility(View.VISIBLE);
                        voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
                        dialogContent.requestFocus();
                        isVoice = false;
                    }
                    // 让系统软键盘隐藏
                    SoftInputUtil.hideSoftInput(imEmotion);
                    // 显示自编辑表情布局
                    new Handler().postDelayed(r, 200);
                    // 表情图标换为可编辑文本图片
                } else {// 隐藏表情
                    // 让系统软键盘显示
                    dialogContent.requestFocus();
                    SoftInputUtil.openSoftInput(dialogContent);
                    imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
                    // 隐藏自编辑表情布局
                    mPager.setVisibility(View.GONE);
                    cpIndicator.setVisibility(View.GONE);
                    // Closing posts nothing, so the tap lock is released here at once.
                    isClicking = false;
                }

                // Both opening and closing leave the more icon reset. When the smiley panel opens,
                // runnable r also hides the more pager.
                moreView.setImageResource(R.drawable.more_icon_dialog_msg);

                isMore = false;
                // 记录表情布局的状态
                isEmotion = !isEmotion;

            }
        });
        dialogContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // In group mode, when the text about to be replaced starts with "<at" and ends
                // with ">" (a whole at-tag), the span from the last "@" before it to the end of
                // the tag is cut out. The visible "@name" and its hidden tag therefore go
                // together. For example, in "hi @Ann<at .../>" with the tag being deleted, the "@"
                // is at index 3, so "hi " plus whatever follows the tag is kept and the cursor
                // goes to 3.
                if (!isGroup) {
                    return;
                }
                String str = s.subSequence(start, start + count).toString();
                if (str.startsWith("<at") && str.endsWith(">")) {//光标前内容为at标记
                    String tmp = s.subSequence(0, start).toString();
                    int index = tmp.lastIndexOf("@");
                    if (index != -1) {
                        tmp = s.subSequence(0, index).toString() + s.subSequence(start + count, s.length()).toString();
                        dialogContent.setText(parser.replace(tmp, isGroup));
                        dialogContent.setSelection(index);

                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text turns the button into send. An empty field turns it back into the voice
                // toggle, except when NanWaiTeacher is 1, where the button always sends.
                if (dialogContent.getText() != null && !dialogContent.getText().toString().equals("")) {
                    voiceSend.setImageResource(R.drawable.send_comment_detail);
                    voiceSend.setOnClickListener(_sendListener);
                } else {
                    if (Urls.NanWaiTeacher == 1) {
                        voiceSend.setImageResource(R.drawable.send_comment_detail);
                        voiceSend.setOnClickListener(_sendListener);
                    } else {
                        voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
                        voiceSend.setOnClickListener(_voiceListener);
                    }
                }
                if (!isGroup) {
                    return;
                }
                // A single "@" typed by hand (before == 0, count == 1) in group mode hides the
                // keyboard and opens the member list for boxId with request code 1. atOther later
                // expects that "@" to still be just before the cursor.
                if (before == 0 && count == 1 && s.subSequence(start, start + count).toString().equals("@")) {
                    SoftInputUtil.hideSoftInput(imEmotion);
                    MsgClusterMembersActivity.startActivity(activity, fragment, 1, boxId);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        moreView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same tap lock as the emotion button, released by runnable m or by the
                // closing path below.
                if (isClicking || DialogClusterChatFragment.isRecording) {
                    return;
                }
                isClicking = true;
                if (DialogClusterChatFragment.isRecording) {
                    return;
                }
                if (!isMore) {
                    SoftInputUtil.hideSoftInput(imEmotion);
                    // As with smileys, the more pager appears only after the keyboard has had 200
                    // ms to hide.
                    new Handler().postDelayed(m, 200);
                } else {
                    // 让系统软键盘显示
                    dialogContent.requestFocus();
                    SoftInputUtil.openSoftInput(dialogContent);
                    moreView.setImageResource(R.drawable.more_icon_dialog_msg);
                    moreViewPager.setVisibility(View.GONE);
                    moreIndicator.setVisibility(View.GONE);
                    isClicking = false;
                }
                // Opening or closing the more panel always leaves text mode showing and the smiley
                // icon reset. When the panel opens, runnable m hides the smiley pager itself.
                dialogVoice.setVisibility(View.GONE);
                dialogContent.setVisibility(View.VISIBLE);
                voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
                imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
                isEmotion = false;
                isVoice = false;

                isMore = !isMore;

            }
        });
        dialogVoice.setOnTouchListener(new OnTouchListener() {
            // The timer and the cancelled flag belong to this one listener and last across a
            // single press-and-release gesture.
            Timer timer;
            boolean cancelled;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // On press, all state for a new recording is reset, the start point is stored, and
                // a 60 s timer is started to end the recording automatically.
                if (MotionEvent.ACTION_DOWN == action) {
                    cancelled = false;
                    needSend = true;
                    oldX = event.getX();
                    oldY = event.getY();
                    voiceListener.setDown(v, event);
                    dialogVoice.setText("松开发送");
                    timer = new Timer();
                    // 录音最长60秒，到时自动结束
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's background thread, so the work that
                            // touches views and the listener is posted to the main thread.
                            AsyncUtil.runOnMainThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Once the timer has ended the recording, a later run does
                                    // nothing, and the UP and MOVE branches also ignore the rest
                                    // of the gesture.
                                    if (cancelled) {
                                        return;
                                    }
                                    // The automatic end passes null for the view and event, and
                                    // sends or discards according to the last slide position.
                                    voiceListener.setUp(null, null, needSend);
                                    dialogVoice.setText("按住说话");
                                    // Marking the gesture as cancelled stops the finger lift that
                                    // follows from calling setUp a second time.
                                    cancelled = true;
                                }
                            });
                        }
                    }, 60000);
                } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
                    // A gesture that the parent takes over (ACTION_CANCEL) ends the recording
                    // unsent.
                    if (!cancelled) {
                        // Stops the pending automatic end so that setUp runs only once for this
                        // recording.
                        timer.cancel();
                        // Only a real ACTION_UP can send, and only if the finger was not slid up
                        // into the cancel zone.
                        voiceListener.setUp(v, event, needSend && MotionEvent.ACTION_UP == action);
                        dialogVoice.setText("按住说话");
                    }
                } else if (MotionEvent.ACTION_MOVE == action) {
                    if (cancelled) {
                        return true;
                    }
                    newX = event.getX();
                    newY = event.getY();
                    // Sliding more than 150 px above the press point arms cancel. For example, a
                    // press at y=800 moved to y=620 gives 180, so needSend is false. Moving back
                    // to y=700 gives 100, so needSend is true again.
                    if (oldY - newY > 150) {
                        dialogVoice.setText("松开手指，取消发送");
                        needSend = false;
                    } else {
                        dialogVoice.setText("松开发送");
                        needSend = true;
                    }
                    // Each move is forwarded with the current send flag, so the listener can
                    // update its own recording display.
                    voiceListener.setMove(v, event, needSend);
                }
                // Every event is consumed, so this view keeps getting the whole gesture after the
                // press.
                return true;
            }

        });
        // The text watcher, the smiley grid and atOther all use the parser to render the field's
        // text again.
        parser = new SmileyParser(context);
        // When NanWaiTeacher is 1 the more button is hidden and the main button sends from the
        // start, instead of switching to voice.
        if (Urls.NanWaiTeacher == 1) {
            moreView.setVisibility(GONE);
            voiceSend.setImageResource(R.drawable.send_comment_detail);
            voiceSend.setOnClickListener(_sendListener);
        } else {
            voiceSend.setOnClickListener(_voiceListener);
        }
    }

    public void atOther(ArrayList<ClusterMember> list) {
        if (list == null) {
            return;
        }
        boolean first = true;
        for (ClusterMember member : list) {
             int selStart = dialogContent.getSelectionStart();
             String tmp = "@" + member.getUserName();
             String tmp_uid = "<at uid=\"" + member.getUserId() + "\"" + " uxid=\"" + member.getUxId() + "\"" + " name=\"" + member.getUserName()  + "\"" +  "/>";
            // 第一个成员替换已输入的"@"
            if (first) {
                // Replaces the one character before the cursor, which is the "@" that opened the
                // member list.
                dialogContent.getText().replace(selStart - 1, selStart, tmp + tmp_uid);
            } else {
                dialogContent.getText().insert(selStart, tmp + tmp_uid);
            }
            // setText replaces the content and moves the cursor, so the position is restored just
            // below.
            dialogContent.setText(parser.replace(dialogContent.getText().toString(), isGroup));
            if (first) {
                // Example: with "hi @" and the cursor at 4, "@Ann" (4 characters) plus a tag of L
                // characters replaces index 3 to 4. The cursor goes to 4 + 4 + L - 1 = 7 + L,
                // right after the tag. The -1 accounts for the replaced "@".
                dialogContent.setSelection( selStart + tmp.length()+tmp_uid.length() - 1);
            } else {
                dialogContent.setSelection( selStart + tmp.length()+tmp_uid.length());
            }
            first = false;
        }
    }

    /**
     * Delegates with null attributes, so code that creates the view gets the same setup as
     * inflation from XML.
     */
    public DialogClusterContentView(Context context) {

        this(context, null);
        this.context = context;

    }

    /**
     * Closes both panels and resets their icons and flags. It does not touch the soft keyboard or
     * voice mode.
     */
    public void hideInputSoft() {
        imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
        moreView.setImageResource(R.drawable.more_icon_dialog_msg);
        mPager.setVisibility(View.GONE);
        cpIndicator.setVisibility(View.GONE);
        moreViewPager.setVisibility(View.GONE);
        moreIndicator.setVisibility(View.GONE);
        isEmotion = false;
        isMore = false;
    }

    /**
     * Opens the keyboard on the field and hides only the smiley panel. isMore is cleared either
     * way.
     */
    public void openInputSoft() {
        SoftInputUtil.openSoftInput(dialogContent);
        imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
        mPager.setVisibility(View.GONE);
        cpIndicator.setVisibility(View.GONE);
        isEmotion = false;
        isMore = false;
    }

    /**
     * Both lists are cleared first, so calling this again from setIsGroup rebuilds them without
     * duplicate entries.
     */
    private void initData() {
        items.clear();
        functionData.clear();

        // 生成VIEWPAGER内容
        for (int i = 0; i < 100; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Resolves the drawables named smiley_0 to smiley_99 in package SeuUtil.SUDY_TAG. Only
            // "icon" is bound to the grid, so "textItem" is never shown.
            int resourceId = getResources().getIdentifier("smiley_" + i, "drawable", SeuUtil.SUDY_TAG);
            map.put("icon", BitmapFactory.decodeResource(getResources(), resourceId));
            map.put("textItem", String.valueOf(i));
            items.add(map);
        }
        // 更多里面的图片加载在这里进行
        MoreFunction pic = new MoreFunction();
        pic.setTitle("照片");
        pic.setListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The photo picker is blocked while recording. Its result comes back with request
                // code 1000 to the fragment if one is set, otherwise to the activity.
                if (DialogClusterChatFragment.isRecording) {
                    return;
                }
                if (fragment != null) {
                    fragment.startActivityForResult(new Intent(getContext(), SelectArticlePicWindow.class),
                            1000);
                } else {
                    activity
                            .startActivityForResult(new Intent(getContext(), SelectArticlePicWindow.class), 1000);
                }

            }
        });
        // The icon is stored as a drawable resource id in decimal text. MoreGridAdapter turns it
        // back into an id with Integer.parseInt.
        pic.setIconUrl(R.drawable.dialog_more_pic + "");
        functionData.add(pic);

        MoreFunction file = new MoreFunction();
        file.setTitle("文件");
        file.setListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The file picker always gets the activity, and also gets the fragment when one is
                // set, both with request code 1.
                if (fragment != null) {
                    MsgFileSelectActivity.startActivity(activity, 1, fragment);
                } else {
                    MsgFileSelectActivity.startActivity(activity, 1, null);
                }

            }
        });
        file.setIconUrl(R.drawable.dialog_more_file + "");
        functionData.add(file);

        MoreFunction sublink = new MoreFunction();
        sublink.setTitle("链接");
        sublink.setListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The link screen returns its result with request code 5020.
                if (fragment != null) {
                    Intent intent = new Intent(activity, DialogLinkActivity.class);
                    fragment.startActivityForResult(intent, 5020);
                } else {
                    Intent intent = new Intent(activity, DialogLinkActivity.class);
                    activity.startActivityForResult(intent, 5020);
                }
            }
        });
        sublink.setIconUrl(R.drawable.dialog_more_link + "");
        functionData.add(sublink);

        MoreFunction position = new MoreFunction();
        position.setTitle("位置");
        position.setListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 选择位置后以5019返回 chatPosition、realUrl 和 chatId
                if (fragment != null) {
                    fragment.startActivityForResult(new Intent(activity, DialogMapActivity.class), 5019);
                } else {
                    activity.startActivityForResult(new Intent(activity, DialogMapActivity.class), 5019);
                }
            }
        });
        position.setIconUrl(R.drawable.icon_position_no_pic + "");
        functionData.add(position);

        // The video entry depends on a stored setting, so its presence is fixed when initData
        // runs.
        String videoIsOpen = PreferenceUtil.getInstance(context).queryPersistSysString("videoIsOpen");
        if (videoIsOpen != null && videoIsOpen.equals("1")) {
            MoreFunction video = new MoreFunction();
            video.setTitle("视频");
            video.setListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            video.setIconUrl(R.drawable.dialog_more_link + "");
            functionData.add(video);
        }
        if (!isGroup) {
            return;
        }
    }

    /**
     * Five placeholder pages give the smiley pager five pages. Each indicator is attached after
     * its pager's adapter is set, because it reads the page count from that adapter.
     */
    private void initView() {
        // 加载表情
        viewPages = new ArrayList<View>();
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < 5; i++) {
            viewPages.add(mInflater.inflate(R.layout.item_view_pager_app, null));
        }

        mAdapter = new MyPageAdapter(viewPages);

        mPager = (ViewPager) findViewById(R.id.dialog_imageview_pager_apps);
        mPager.setAdapter(this.mAdapter);
        mPager.setCurrentItem(0);
        cpIndicator = (CirclePageIndicator) findViewById(R.id.dialog_imageview_indicator_apps);
        cpIndicator.setViewPager(mPager);

        // 加载更多功能列表
        moreViewPager = (ViewPager) findViewById(R.id.dialog_view_pager_more);
        // The more adapter works from functionData. Its page count is based on the list size when
        // the pager asks for it.
        moreViewPager.setAdapter(new MorePageAdapter(getContext(), functionData));
        moreIndicator = (CirclePageIndicator) findViewById(R.id.dialog_indicator_more);
        moreIndicator.setViewPager(this.moreViewPager);

    }

    private SmileyParser parser;
    private SudyActivity activity;
    private SudyFragment fragment;

    /**
     * The cluster id passed to the member list when "@" is typed.
     */
    private String boxId;

    /**
     * Turns on the "@" handling in the text watcher and is passed to every parser.replace call.
     */
    private boolean isGroup = false;

    /**
     * Pages the 100 smileys into grids of 20, with a delete key as the 21st cell of each page.
     */
    private class MyPageAdapter extends PagerAdapter {

        private List<View> mListViews;

        public MyPageAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * 每个页面的Title
         */
        @Override
        public CharSequence getPageTitle(int position) {

            return super.getPageTitle(position);
        }

        @Override
        public Object instantiateItem(View container, final int page) {

            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (int i = page * 20; i < page * 20 + 20; i++) {
                // The bounds check lets a last page with fewer items show only what exists.
                if (i < items.size())
                    data.add(items.get(i));
            }
            // 添加最后一个删除键的图片
            Map<String, Object> map = new HashMap<String, Object>();
            int delIconId = getResources().getIdentifier("del_btn_nor", "drawable", SeuUtil.SUDY_TAG);
            map.put("icon", BitmapFactory.decodeResource(getResources(), delIconId));
            map.put("textItem", "Delete");
            data.add(map);

            // 构建一个想要附加的布局
            View gridView = mInflater.inflate(R.layout.item_view_pager_app, null);
            GridView gv = (GridView) gridView.findViewById(R.id.article_create_emotion);
            SimpleAdapter sim_adapter = new SimpleAdapter(getContext(), data, R.layout.item_app_emotion,
                    new String[] { "icon" }, new int[] { R.id.item_app_emotion_image });
            // Puts the Bitmap into the image view itself. Returning true for every view stops
            // SimpleAdapter from trying its own binding.
            sim_adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Object data, String text) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageBitmap((Bitmap) data);
                    }
                    return true;
                }
            });
            gv.setAdapter(sim_adapter);

            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
                    // Turns the grid index back into a smiley index. For example, page 1 with
                    // index 3 gives 23, which selects entry 23 of R.array.smiles.
                    int position = page * 20 + index;
                    // 每页第21个为删除键
                    if (index != 20) {
                        int selIndex = dialogContent.getSelectionStart();
                        String[] smiles = getResources().getStringArray(R.array.smiles);
                        String tmpString = smiles[position].toString();
                        // Inserts the smiley's text code at the cursor, renders the text again,
                        // and puts the cursor after the inserted code.
                        dialogContent.getText().insert(selIndex, tmpString);
                        dialogContent.setText(parser.replace(dialogContent.getText().toString(), isGroup));
                        dialogContent.setSelection(selIndex + tmpString.length());
                    } else {
                        // Delete removes the text just before the cursor. If that text ends with
                        // any smiley code, the whole code is removed, otherwise one character. If
                        // several codes match, the one later in the array sets the length. For
                        // example, "ab" plus a 4-character code with the cursor at 6 gives delLen
                        // 4, leaving "ab" plus the text after the cursor, with the cursor at 2.
                        int selIndex = dialogContent.getSelectionStart();
                        String tmpStr = dialogContent.getText().toString();

                        // An empty field, or a cursor at position 0, makes delete do nothing.
                        if (tmpStr != null && tmpStr.length() > 0) {
                            tmpStr = tmpStr.substring(0, selIndex);
                            if (tmpStr != null && tmpStr.length() > 0) {
                                String tmpStr2 = dialogContent.getText().toString().substring(selIndex,
                                        dialogContent.getText().toString().length());
                                int delLen = 1;
                                String[] smiles = getResources().getStringArray(R.array.smiles);
                                for (String tmpSmile : smiles) {
                                    if (tmpStr.endsWith(tmpSmile)) {
                                        delLen = tmpSmile.length();
                                    }
                                }
                                tmpStr = tmpStr.substring(0, tmpStr.length() - delLen);
                                tmpStr += tmpStr2;
                                dialogContent.setText(parser.replace(tmpStr, isGroup));
                                dialogContent.setSelection(selIndex - delLen);
                            }
                        }
                    }
                }
            });
            ((ViewPager) container).addView(gv, 0);

            // The returned grid is the key that isViewFromObject compares against when this page
            // is removed.
            return gv;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // The adapter keeps no state to restore.
            return null;
        }
    }

    /**
     * Opens the smiley panel after the keyboard delay and hides the more panel. The smiley button
     * then shows the text icon, signalling that the next tap returns to the keyboard. Finally it
     * releases the tap lock.
     */
    Runnable r = new Runnable() {

        @Override
        public void run() {
            moreViewPager.setVisibility(View.GONE);
            moreIndicator.setVisibility(View.GONE);
            imEmotion.setImageResource(R.drawable.text_icon_dialog_msg);
            mPager.setVisibility(View.VISIBLE);
            cpIndicator.setVisibility(View.VISIBLE);
            isClicking = false;
        }
    };
    /**
     * Shared by the touch handler and the 60 s timer callback. It holds the send decision from the
     * last slide position.
     */
    private boolean needSend = true;
    private TextView dialogVoice;

    /**
     * The press point of the current gesture. Only the Y values are used, for the slide-up cancel
     * check.
     */
    float oldX = 0.0F;
    float oldY = 0.0F;
    float newX = 0.0F;
    float newY = 0.0F;

    /**
     * Opens the more panel after the keyboard delay and hides the smiley panel. The more button
     * then shows the text icon, and the tap lock is released.
     */
    Runnable m = new Runnable() {

        @Override
        public void run() {
            mPager.setVisibility(View.GONE);
            cpIndicator.setVisibility(View.GONE);
            moreView.setImageResource(R.drawable.text_icon_dialog_msg);

            moreViewPager.setVisibility(View.VISIBLE);
            moreIndicator.setVisibility(View.VISIBLE);
            isClicking = false;

        }
    };

    /**
     * Set by the emotion and more buttons when they start opening a panel. Cleared by runnables r
     * and m, or right away when a panel is closed.
     */
    private boolean isClicking = false;

    /**
     * Shows one page of more entries. Each cell shows an icon and a title and runs that entry's
     * click listener.
     */
    class MoreGridAdapter extends BaseAdapter {
        private List<MoreFunction> functions;
        private LayoutInflater inflater;

        public MoreGridAdapter(Context context, List<MoreFunction> functions) {
            super();
            this.functions = functions;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return functions.size();
        }

        @Override
        public Object getItem(int position) {
            return functions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MoreFunction func = functions.get(position);
            MoreHolder viewHolder;
            // A new cell gets a holder with its views looked up once. A reused cell gets the
            // holder back from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_more_func, null, false);
                viewHolder = new MoreHolder();
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.item_icon_more);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.item_title_more);

            } else {
                viewHolder = (MoreHolder) convertView.getTag();
            }
            viewHolder.titleView.setText(func.getTitle());
            convertView.setOnClickListener(func.getListener());
            // The icon text holds a resource id written by initData, so it is parsed back into an
            // int here.
            viewHolder.iconView.setImageResource(Integer.parseInt(func.getIconUrl()));
            convertView.setTag(viewHolder);
            return convertView;
        }

        class MoreHolder {
            ImageView iconView;
            TextView titleView;
        }
    }

    /**
     * Splits the more entries into pages of 8. The page count is (n - 1) / 8 + 1, so 5 entries
     * give 1 page, 9 give 2, and 0 gives 1 empty page.
     */
    class MorePageAdapter extends PagerAdapter {

        private List<MoreFunction> functions;
        private LayoutInflater inflater;
        private Context ctx;

        public MorePageAdapter(Context context, List<MoreFunction> functions) {
            super();
            this.ctx = context;
            this.functions = functions;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (functions.size() - 1) / 8 + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {

            // 将8个数据放入一页中
            List<MoreFunction> subFuncs = new ArrayList<MoreFunction>();
            // The guard stops at the end of the list, so the last page gets only the remaining
            // entries.
            for (int i = position * 8; i < (position + 1) * 8; i++) {
                if (i > functions.size()) {
                    i = functions.size();
                }
                if (i >= functions.size()) {
                    break;
                }
                MoreFunction item = (MoreFunction) functions.get(i);
                subFuncs.add(item);
            }
            // 将子数据放入page中
            View view = inflater.inflate(R.layout.item_view_pager_more_func, null);
            GridView gridView = (GridView) view.findViewById(R.id.item_more_func_gridview);
            MoreGridAdapter adapter = new MoreGridAdapter(ctx, subFuncs);
            gridView.setAdapter(adapter);
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page instead of
            // keeping the old ones.
            return PagerAdapter.POSITION_NONE;
        }

    }

    /**
     * One cell of the more grid: its title, its icon resource id as text, and the listener that
     * runs when the cell is tapped.
     */
    class MoreFunction {

        private String title;
        private String iconUrl;
        private OnClickListener listener;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public OnClickListener getListener() {
            return listener;
        }

        public void setListener(OnClickListener listener) {
            this.listener = listener;
        }
    }

    private List<MoreFunction> functionData = new ArrayList<MoreFunction>();

    /**
     * setDown is called on press and setMove on each move with the current send flag. setUp is
     * called once per gesture with the final flag. setUp gets null for the view and event when the
     * 60 s timer ends the recording.
     */
    public interface VoiceListener {
        public void setDown(View v, MotionEvent event);

        public void setUp(View v, MotionEvent event, boolean needSend);

        public void setMove(View v, MotionEvent event, boolean needSend);
    }

    /**
     * Receives the field's untrimmed text once its trimmed length is 500 characters or fewer.
     */
    public interface SendListerner {
        public void sendClick(String str);
    }

    public interface MoreListerner {
        public void moreClick();
    }

    // 设置发送监听
    public void setSendListerner(SendListerner sendListerner) {
        this.sendListener = sendListerner;
    }

    // 设置更多功能监听
    public void setMoreListerner(MoreListerner moreListerner) {
        this.moreListener = moreListerner;
    }

    /**
     * Exposes the field so callers can read it or attach their own behaviour.
     */
    public EditText getEditText() {
        return this.dialogContent;

    }

    public void setActivity(SudyActivity activity) {
        this.activity = activity;
    }

    public void setFragment(SudyFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Turns on group behaviour, stores the cluster id, rebuilds the smiley and more lists, and
     * asks for a new layout.
     */
    public void setIsGroup(String boxId) {
        isGroup = true;
        this.boxId = boxId;
        initData();
        requestLayout();
    }

    public String getContent() {
        return dialogContent.getText().toString();
    }

    /**
     * A null or empty string leaves the field as it is. Otherwise the text replaces the field and
     * the cursor goes to the end.
     */
    public void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            dialogContent.setText(content);
            dialogContent.setSelection(content.length());
        }
    }
}
