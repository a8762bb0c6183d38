/*
 * Binds a conversation's messages from several speakers to list rows and handles the row actions:
 * copy, forward, delete and resend. getView sorts each Chat into one of three row layouts through
 * getItemViewType and fills a GroupViewHolder. For normal rows, showByContentType then picks the
 * one visible content sub-view, and openChat attaches the tap action. A long press opens a
 * MsgOnLongClickListener popup, and a tap on the failure icon opens a FailClick popup; both are
 * built against rootCon. Deletion goes through deleteMsgFromNet or deleteMsgFromLocal, which
 * change the shared chatList and the database and post a MsgAdapterEvent on the bus. A resend only
 * marks the message as sending and posts such an event.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.MsgAdapterEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ItemDialogFileLayout;
import com.minonix.iportal.view.ItemDialogLinkLayout;
import com.minonix.iportal.view.ItemDialogNewsLayout;
import com.minonix.iportal.view.ItemDialogPositionLayout;
import com.minonix.iportal.view.ItemDialogSoundLayout;
import com.minonix.iportal.view.ItemDialogVideoLayout;
import com.minonix.iportal.view.MyURLSpan;
import com.minonix.iportal.view.QQTipItem;
import com.minonix.iportal.view.QQTipView;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the HashMap keyed by Long that holds avatar lookup results per user
 * id.
 */
@SuppressLint("UseSparseArrays")
public class DialogClusterChatAdapter extends BaseAdapter {

    /**
     * Hosting activity. It inflates rows, resolves resources and system services, and is the
     * context for popups and confirmation dialogs. It starts every detail activity except the file
     * one.
     */
    private SudyActivity ctx;
    /**
     * Only the tap handler of file messages uses this fragment, to start the file detail screen
     * for a result, so setFragment must be called before such a row can be tapped.
     */
    private SudyFragment fragment;
    /**
     * Container handed to each QQTipView.Builder, together with screen coordinates, when the copy,
     * forward, delete and resend popups are built.
     */
    private ViewGroup rootCon;
    /**
     * Stored as given, not copied, so deletions made by deleteMsgFromLocal change the caller's
     * list too. The code treats the last element as the conversation's latest message and compares
     * each row's timestamp with the row before it.
     */
    private List<Chat> chatList;
    private LayoutInflater mInflater;
    /**
     * Turns raw message text into the displayed text, including smileys; only the plain text
     * branch of showByContentType uses it.
     */
    private SmileyParser parser;
    /**
     * The empty map created here is replaced by the constructor argument. It maps a user id,
     * parsed from a speaker address, to the result passed to ShowHeadUtil.showListHead; an id with
     * no entry yields null.
     */
    private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

    /**
     * Avatar options: the default user drawable shows while loading and on failure, and images are
     * cached in memory and on disk.
     */
    private DisplayImageOptions options;
    /**
     * Photo message options: the same caching as for avatars, but with no placeholder image.
     */
    private DisplayImageOptions photoOptions;

    /**
     * Keeps references to the message list, avatar map and popup container. It builds the smiley
     * parser, the inflater and both image option sets once, so binding a row never recreates them.
     */
    public DialogClusterChatAdapter(SudyActivity ctx, List<Chat> chatList, Map<Long, ShowHeadResult> map, ViewGroup rootCon) {
        super();
        this.ctx = ctx;
        this.chatList = chatList;
        this.map = map;
        parser = new SmileyParser(this.ctx);
        mInflater = LayoutInflater.from(this.ctx);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user)
                .showImageOnFail(R.drawable.user).cacheInMemory(true)
                .cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
                .build();
        photoOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer()).build();
        this.rootCon = rootCon;
    }

    /**
     * Stores the fragment that openChat uses to start the file detail screen with request code
     * 3031.
     */
    public void setFragment(SudyFragment ctx) {
        this.fragment = ctx;
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position itself, so an id follows the row's place in chatList and shifts
        // when an earlier message is deleted.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Chooses one of three layouts, and the first test that matches wins. The result must stay
        // within 0 to 2, because getViewTypeCount returns 3 and the list only passes back recycled
        // views of the same type.
        Chat item = (Chat) getItem(position);

        // Type 0 is a system message whose friend request was agreed. String.equals is called on
        // the subtype and on the command, so for messageType 0 both must be non-null.
        if (item.getMessageType() == 0 && item.getImSysSubtype().equals("im_friendVerify")
                && item.getImFriendVerifyCommand().equals("agree")) {
            return 0;
        }

        // News messages whose bubble flag is 0, and mix messages whose decoration says no bubble,
        // share type 1: the complex layout drawn without a chat bubble.
        if (item.getContentType() == 16 && item.getChatNews().getBubble() == 0) {
            return 1;
        }

        // A mix message with no mix data or no decoration skips this test and falls through to
        // type 2, the normal bubble.
        if (item.getContentType() == 20 && item.getChatMix() != null
                && item.getChatMix().getDecoration() != null
                && !item.getChatMix().getDecoration().isBubble()) {
            return 1;
        }

        // Everything else uses the normal chat bubble layout, including news with a non-zero
        // bubble flag.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;
        Chat item = (Chat) getItem(position);
        // Built for every row and bound to this item, but only normal rows attach it, through
        // showByContentType.
        MsgOnLongClickListener listener = new MsgOnLongClickListener(item);
        if (getItemViewType(position) == 0) {
            if (convertView != null) {
                // Reuse relies on the holder stored with setTag at the end of this method, and on
                // the list only offering a convertView inflated for the same view type.
                holder = (GroupViewHolder) convertView.getTag();
            } else {
                holder = new GroupViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_text, parent, false);
                holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_system_time_layout);
                holder.timeView = (TextView) convertView.findViewById(R.id.msg_system_time);
                holder.refusedTipTextView = (TextView) convertView.findViewById(R.id.msg_system_accept);

            }

            // Rows of this type always hide the time header.
            holder.timeLayout.setVisibility(View.GONE);

        } else if (getItemViewType(position) == 1) {

            if (convertView != null) {
                holder = (GroupViewHolder) convertView.getTag();
            } else {
                holder = new GroupViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_complex, parent, false);
                holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_complex_time_layout);
                holder.timeView = (TextView) convertView.findViewById(R.id.msg_complex_time);
                holder.itemNewsLayout = (ItemDialogNewsLayout) convertView.findViewById(R.id.msg_complex_news_layout);

                holder.itemMixLayout = (ItemDialogMixLayout) convertView.findViewById(R.id.msg_complex_mix_layout);

            }
            // The complex layout always gets the formatted send time as header text. Unlike normal
            // rows, its header visibility is not recomputed here.
            Date date = new Date();
            date.setTime(item.getTimeStamp());
            holder.timeView.setText(DateUtil.getDateStr2(date));

            // Only content types 16 and 20 reach this layout. One of the two sub-views is shown
            // and the other hidden, which undoes any state left by a recycled row.
            if (item.getContentType() == 16) {
                holder.itemNewsLayout.setVisibility(View.VISIBLE);
                holder.itemMixLayout.setVisibility(View.GONE);
                holder.itemNewsLayout.setChatData(item, false);
            } else if (item.getContentType() == 20) {
                holder.itemNewsLayout.setVisibility(View.GONE);
                holder.itemMixLayout.setVisibility(View.VISIBLE);
                holder.itemMixLayout.setMixText(item.getChatMix());
            }

        } else {
            if (convertView != null) {
                holder = (GroupViewHolder) convertView.getTag();
            } else {
                // Every view of the normal layout is looked up once here; later binds of this view
                // reach them through the holder.
                holder = new GroupViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_normal, parent, false);
                holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_time_layout);
                holder.timeView = (TextView) convertView.findViewById(R.id.msg_dialog_time);
                holder.headView = (ImageView) convertView.findViewById(R.id.msg_dialog_other);
                holder.dialogTextView = (TextView) convertView.findViewById(R.id.msg_dialog_detail_text);
                holder.dialogImageView = (ImageView) convertView.findViewById(R.id.msg_dialog_detail_img);
                holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_content_img_layout);

                holder.itemSoundLayout = (ItemDialogSoundLayout) convertView.findViewById(R.id.msg_dialog_sound_layout);
                holder.itemFileLayout = (ItemDialogFileLayout) convertView.findViewById(R.id.msg_dialog_file_layout);
                holder.itemNewsLayout = (ItemDialogNewsLayout) convertView.findViewById(R.id.msg_dialog_news_layout);
                holder.itemMixLayout = (ItemDialogMixLayout) convertView.findViewById(R.id.msg_dialog_mix_layout);
                holder.itemPositionLayout = (ItemDialogPositionLayout) convertView.findViewById(R.id.msg_dialog_position_layout);
                holder.itemLinkLayout = (ItemDialogLinkLayout) convertView.findViewById(R.id.msg_dialog_link_layout);
                holder.itemVideoLayout = (ItemDialogVideoLayout) convertView.findViewById(R.id.msg_dialog_video_layout);
                holder.footView = (ImageView) convertView.findViewById(R.id.msg_dialog_my);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_detail_layout);
                holder.stateLayout = (LinearLayout) convertView.findViewById(R.id.chat_state_layout);
                holder.blankView = convertView.findViewById(R.id.chat_blank_view);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.dialog_content_view);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.chat_progress_bar);
                holder.sendFail = (ImageView) convertView.findViewById(R.id.chat_send_fail);
                holder.refusedTipTextView = (TextView) convertView.findViewById(R.id.msg_refused_tip);
                holder.nameView = (TextView) convertView.findViewById(R.id.msg_dialog_detail_other_name);
            }
            Date date = new Date();
            date.setTime(item.getTimeStamp());
            holder.timeView.setText(DateUtil.getDateStr2(date));

            // The time header shows on the first row. On later rows it shows whenever
            // DateUtil.isInFifteenMinutes reports that the previous row's timestamp is not within
            // its window of this one; messages the check places close together share the first
            // one's header.
            if (position == 0) {
                holder.timeLayout.setVisibility(View.VISIBLE);
            } else {
                long nowTime = item.getTimeStamp();
                long lastTime = ((Chat) getItem(position - 1)).getTimeStamp();
                if (DateUtil.isInFifteenMinutes(lastTime, nowTime)) {
                    holder.timeLayout.setVisibility(View.GONE);
                } else {
                    holder.timeLayout.setVisibility(View.VISIBLE);
                }
            }

            // inOut 1 marks a message from the current user. The row shows the own avatar on the
            // right and the delivery state, with no speaker name and with the blank spacer hidden.
            if (item.getInOut() == 1) {
                holder.nameView.setVisibility(View.GONE);
                holder.headView.setVisibility(View.GONE);
                holder.footView.setVisibility(View.VISIBLE);
                holder.stateLayout.setVisibility(View.VISIBLE);
                holder.blankView.setVisibility(View.GONE);

                // A mix message can name a bubble colour; a missing or empty colour falls back to
                // the default own bubble.
                if (item.getContentType() == 20 && item.getChatMix() != null
                        && item.getChatMix().getDecoration() != null
                        && item.getChatMix().getDecoration().getBubbleColor() != null
                        && item.getChatMix().getDecoration().getBubbleColor().length() > 0) {
                    // The drawable is looked up by name in the SeuUtil.SUDY_TAG package, so a
                    // colour value of blue would select my_dialog_bg_blue.
                    int bgId = ctx.getResources().getIdentifier("my_dialog_bg_" + item.getChatMix().getDecoration().getBubbleColor(), "drawable", SeuUtil.SUDY_TAG);
                    holder.contentLayout.setBackgroundResource(bgId);
                } else {
                    holder.contentLayout.setBackgroundResource(R.drawable.my_dialog_bg);
                }

                // Tapping the own avatar hides the keyboard and opens the current user's detail
                // screen.
                holder.footView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoftInputUtil.hideSoftInput(v);
                        Intent intent = new Intent(ctx, UserDetailActivity.class);
                        ctx.startActivity(intent);
                    }
                });
                User user = SeuMobileUtil.getCurrentUser();
                // With no current user, the own avatar is not loaded.
                if (user != null) {
                    ShowHeadUtil.getInstance(ctx).showContactListHead(user, holder.footView);
                }

                // Right gravity pushes the whole own message row against the right edge; received
                // rows set left gravity, so a recycled row always gets its side reset.
                holder.layout.setGravity(Gravity.RIGHT);

                // The delivery state decides which indicator shows. Status 1 shows the progress
                // bar, and 3 the failure icon with its resend popup. Status 6 and 7 show a refusal
                // tip, each with a different text, and any other value hides all three.
                if (item.getDeliverStatus() == 1) {
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.sendFail.setVisibility(View.GONE);
                } else if (item.getDeliverStatus() == 3) {
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.VISIBLE);
                    // A new FailClick is bound on every bind, so a recycled failure icon acts on
                    // the current item and not on the one shown before.
                    holder.sendFail.setOnClickListener(new FailClick(item));
                } else if (item.getDeliverStatus() == 6) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                    holder.refusedTipTextView.setVisibility(View.VISIBLE);
                    holder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive));

                } else if (item.getDeliverStatus() == 7) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                    holder.refusedTipTextView.setVisibility(View.VISIBLE);
                    holder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive_not_found));
                } else {
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                }
            } else {
                // Messages from others show the speaker name and the avatar on the left, and
                // always hide the delivery indicators and the refusal tip.
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(item.getImSpeakerName());

                holder.refusedTipTextView.setVisibility(View.GONE);
                holder.headView.setVisibility(View.VISIBLE);
                holder.footView.setVisibility(View.GONE);
                holder.stateLayout.setVisibility(View.GONE);
                holder.blankView.setVisibility(View.VISIBLE);
                if (item.getContentType() == 20 && item.getChatMix() != null
                        && item.getChatMix().getDecoration() != null
                        && item.getChatMix().getDecoration().getBubbleColor() != null
                        && item.getChatMix().getDecoration().getBubbleColor().length() > 0) {
                    // Same colour lookup as for own messages, but with the other_dialog_bg_ prefix
                    // and the other-side default bubble.
                    int bgId = ctx.getResources().getIdentifier("other_dialog_bg_" + item.getChatMix().getDecoration().getBubbleColor(), "drawable", SeuUtil.SUDY_TAG);
                    holder.contentLayout.setBackgroundResource(bgId);
                } else {
                    holder.contentLayout.setBackgroundResource(R.drawable.other_dialog_bg);
                }

                // The speaker id is parsed as an Address, and its protocol decides whether the
                // avatar is loaded as a user avatar or as a message box icon.
                Address address = new Address(item.getImSpeakerId());
                if (address.getProtocol().equals("u")) {

                    holder.headView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A speaker id equal to the owner id means the current user's own
                            // message, so the own detail screen opens instead of a contact page.
                            if (item.getMyId().equals(item.getImSpeakerId())) {
                                SoftInputUtil.hideSoftInput(v);
                                Intent intent = new Intent(ctx, UserDetailActivity.class);
                                ctx.startActivity(intent);
                            } else {
                                SoftInputUtil.hideSoftInput(v);
                                Intent intent = new Intent(ctx, ContactUserDetailActivity.class);
                                intent.putExtra("fromType", "user");
                                intent.putExtra("fromActivity", "DialogNewActivity");
                                intent.putExtra("haveSearchIcon", false);
                                intent.putExtra("userName", item.getImSpeakerName());
                                Address address = new Address(item.getImSpeakerId());
                                // The address path is parsed as a long user id, and Long.parseLong
                                // throws NumberFormatException if it is not numeric. The same
                                // parse is repeated below for the avatar lookup, so a non-numeric
                                // path fails while the row is bound.
                                intent.putExtra("user", Long.parseLong(address.getPath()));
                                ctx.startActivity(intent);
                            }
                        }
                    });

                    // The avatar lookup result comes from the shared map keyed by that user id.
                    long userId = Long.parseLong(new Address(item.getImSpeakerId()).getPath());
                    ShowHeadUtil.getInstance(ctx).showListHead(map.get(userId), holder.headView, userId);

                } else {
                    // Speaker b:0 gets a fixed drawable URI. Any other non-user speaker loads its
                    // icon from GET_MESSAGE_BOX_URL, with type=icon and the address path as boxId.
                    if (item.getImSpeakerId().equals("b:0")) {
                        ImageUtil.showNetWorkRoundImage("drawable://2130838004", holder.headView, options);
                    } else {
                        ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + address.getPath(), holder.headView, options);
                    }

                }
                holder.layout.setGravity(Gravity.LEFT);

                // Received messages always hide the progress bar and the failure icon, even when
                // the recycled row showed them.
                holder.progressBar.setVisibility(View.GONE);
                holder.sendFail.setVisibility(View.GONE);
            }

            // Content sub-views are chosen first, then openChat sets the tap action on the same
            // contentLayout.
            showByContentType(item, holder, listener);
            openChat(item, holder);
        }

        // Friend-verify rows never set itemMixLayout in their holder, hence the null check.
        // Complex and normal rows pass the message id to the mix view.
        if (holder.itemMixLayout != null) {
            holder.itemMixLayout.setMsgId(item.getId());
        }
        // Stores the holder, so a later call that passes this view as convertView can skip the
        // lookups.
        convertView.setTag(holder);

        return convertView;
    }

    /**
     * Long-press handler bound to one message. It opens a small popup menu whose items depend on
     * the message's delivery state and on the global Urls.TargetType and Urls.SendMsg values.
     */
    class MsgOnLongClickListener implements View.OnLongClickListener {

        private Chat item;
        private int chooseItem;

        public MsgOnLongClickListener(Chat item) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View v) {

            // The pressed view's top-left corner on screen places the popup horizontally at the
            // view's centre.
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            float x = location[0];
            float y = location[1];

            Log.e("", "OldListY:"+y);
            // Forwarding is offered only for delivered messages (status 2), when TargetType is
            // neither 241 nor 901 and SendMsg is 1; otherwise the menu holds only copy and delete.
            if (item.getDeliverStatus() == 2
                    && Urls.TargetType != 241
                    && Urls.TargetType != 901
                    && Urls.SendMsg == 1) {
                // The three-item popup is lifted 52 dp above the view's top edge; dp2px converts
                // this to pixels for the screen's density.
                new QQTipView.Builder(ctx, rootCon, (int) x + v.getWidth() / 2, (int) y - UICommonUtil.dp2px(ctx, 52))
                        .addItem(new QQTipItem("复制"))
                        .addItem(new QQTipItem("转发"))
                        .addItem(new QQTipItem("删除"))
                        .setOnItemClickListener(new QQTipView.OnItemClickListener() {
                            @Override
                            public void onItemClick(String title, int position) {
                                // Menu positions follow the order in which the items were added: 0
                                // is copy, 1 forward and 2 delete.
                                if (position == 0) {

                                    ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

                                    // Images (1, 10), voice (4, 11), files (12), news (16), mix
                                    // (20), positions (13), links (14) and videos (15) cannot be
                                    // copied: a toast is shown and the clipboard is set to an
                                    // empty string.
                                    if (item.getContentType() == 1
                                            || item.getContentType() == 10) {
                                        ToastUtil.show("图片不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 4
                                            || item.getContentType() == 11) {
                                        ToastUtil.show("语音不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 12) {
                                        ToastUtil.show("文件不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 16) {
                                        ToastUtil.show("新闻不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 20) {
                                        ToastUtil.show("不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 13) {
                                        ToastUtil.show("位置不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 14) {
                                        ToastUtil.show("链接不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 15) {
                                        ToastUtil.show("视频不能复制到剪贴板");
                                        cmb.setText("");
                                    } else {
                                        // Other types copy the raw content with each at-mention
                                        // tag replaced by one space. The lazy pattern stops at the
                                        // first closing slash-bracket, so hi <at uid=1 uxid=2
                                        // name=n/>! becomes hi followed by two spaces and !.
                                        cmb.setText(item.getContent()
                                                .replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " "));
                                    }
                                } else if (position == 1) {

                                    // Mix messages cannot be forwarded; only a toast is shown.
                                    if (item.getContentType() == 20) {
                                        ToastUtil.show("不能转发");
                                    } else {
                                        // A new Chat is built from the content and content type,
                                        // and its resource ids are then rewritten so the copy
                                        // points back to this message.
                                        Chat refChat = ChatOperationUtil.refChat(ctx, item.getContent(), item.getContentType());
                                        String resId = ChatOperationUtil.getResId(item);
                                        String thumbResId = ChatOperationUtil.getThumbResId(item);

                                        // A resource id that does not yet start with ref gets the
                                        // form ref:<message id>:<resource id>; for example,
                                        // message 42 with resource abc gives ref:42:abc. An id
                                        // that already starts with ref is kept, so forwarding a
                                        // forward still names the first source. The thumbnail id
                                        // follows the same rule and may be null.
                                        if (resId.length() > 0 && !resId.startsWith("ref")) {
                                            ChatOperationUtil.setResId(refChat, "ref:" + item.getId() + ":" + resId);
                                        }
                                        if (thumbResId != null && thumbResId.length() > 0 && !thumbResId.startsWith("ref")) {
                                            ChatOperationUtil.setThumbResId(refChat, "ref:" + item.getId() + ":" + thumbResId);
                                        }

                                        // The copy takes status 2 from a delivered source and 1
                                        // otherwise; this menu is only built when the status was 2
                                        // at the time of the long press.
                                        if (item.getDeliverStatus() == 2) {
                                            refChat.setDeliverStatus(2);
                                        } else {
                                            refChat.setDeliverStatus(1);
                                        }
                                        // The copy is handed to DialogRefSelectConvActivity in the
                                        // refChat extra.
                                        Intent tranIntent = new Intent(ctx, DialogRefSelectConvActivity.class);
                                        tranIntent.putExtra("refChat", refChat);
                                        ctx.startActivity(tranIntent);
                                    }
                                } else if (position == 2) {
                                    // Deletion asks for confirmation first, and only the positive
                                    // button deletes.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle("删除后将不会出现在消息列表中");
                                    builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Status 1, 3, 6 and 7 delete only the local row.
                                            // Status 2 and every other value go through
                                            // deleteMsgFromNet, which removes the local row only
                                            // after the server confirms.
                                            if (item.getDeliverStatus() == 3) {
                                                //删除本地
                                                deleteMsgFromLocal(item);
                                            } else if (item.getDeliverStatus() == 1) {
                                                deleteMsgFromLocal(item);
                                            } else if (item.getDeliverStatus() == 2) {
                                                //删除服务器及本地
                                                deleteMsgFromNet(item);
                                            } else if (item.getDeliverStatus() == 6
                                                    || item.getDeliverStatus() == 7) {
                                                deleteMsgFromLocal(item);
                                            } else {
                                                deleteMsgFromNet(item);
                                            }
                                            // The dialog closes at once, while a server deletion
                                            // finishes later in its response handler.
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("取消",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.show();
                                }
                            }

                            // Closing the popup needs no cleanup.
                            @Override
                            public void dismiss() {

                            }
                        }).create();
            } else {
                // This two-item popup sits at the view's top edge, without the 52 dp lift of the
                // three-item menu.
                new QQTipView.Builder(ctx, rootCon, (int) x + v.getWidth() / 2, (int) y)
                        .addItem(new QQTipItem("复制"))
                        .addItem(new QQTipItem("删除"))
                        .setOnItemClickListener(new QQTipView.OnItemClickListener() {
                            @Override
                            public void onItemClick(String title, int position) {
                                // Here position 0 is copy and 1 is delete; both handlers mirror
                                // those of the three-item menu, including the same delivery-state
                                // rules for local or server deletion.
                                if (position == 0) {

                                    ClipboardManager cmb = (ClipboardManager) ctx
                                            .getSystemService(Context.CLIPBOARD_SERVICE);

                                    if (item.getContentType() == 1
                                            || item.getContentType() == 10) {
                                        ToastUtil.show("图片不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 4
                                            || item.getContentType() == 11) {
                                        ToastUtil.show("语音不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 12) {
                                        ToastUtil.show("文件不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 16) {
                                        ToastUtil.show("新闻不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 20) {
                                        ToastUtil.show("不能复制到剪贴板");
                                        cmb.setText("");
                                    }else if (item.getContentType() == 13) {
                                        ToastUtil.show("位置不能复制到剪贴板");
                                        cmb.setText("");
                                    }else if (item.getContentType() == 14) {
                                        ToastUtil.show("链接不能复制到剪贴板");
                                        cmb.setText("");
                                    }else if (item.getContentType() == 15) {
                                        ToastUtil.show("视频不能复制到剪贴板");
                                        cmb.setText("");
                                    } else {
                                        cmb.setText(item.getContent()
                                                .replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " "));
                                    }
                                } else if (position == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle("删除后将不会出现在消息列表中");
                                    builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (item.getDeliverStatus() == 3) {
                                                //删除本地
                                                deleteMsgFromLocal(item);
                                            } else if (item.getDeliverStatus() == 1) {
                                                deleteMsgFromLocal(item);
                                            } else if (item.getDeliverStatus() == 2) {
                                                //删除服务器及本地
                                                deleteMsgFromNet(item);
                                            } else if (item.getDeliverStatus() == 6
                                                    || item.getDeliverStatus() == 7) {
                                                deleteMsgFromLocal(item);
                                            } else {
                                                deleteMsgFromNet(item);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("取消",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.show();
                                }
                            }

                            @Override
                            public void dismiss() {

                            }
                        }).create();

            }
            return true;
        }
    }

    /**
     * Tap handler for the failure icon, which getView binds only to own messages with delivery
     * status 3. It offers resend, copy and delete.
     */
    class FailClick implements View.OnClickListener {
        private Chat item;
        private int failChooseItem;

        public FailClick(Chat item) {
            this.item = item;
        }

        public void onClick(View v) {

            int[] location = new int[2];
            v.getLocationOnScreen(location);
            float x = location[0];
            float y = location[1];

            // The popup appears only under the same TargetType and SendMsg conditions as
            // forwarding; otherwise the tap does nothing.
            if (Urls.TargetType != 241
                    && Urls.TargetType != 901
                    && Urls.SendMsg == 1) {
                new QQTipView.Builder(ctx, rootCon, (int) x + v.getWidth() / 2, (int) y - UICommonUtil.dp2px(ctx, 52))
                        .addItem(new QQTipItem("重发"))
                        .addItem(new QQTipItem("复制"))
                        .addItem(new QQTipItem("删除"))
                        .setOnItemClickListener(new QQTipView.OnItemClickListener() {
                            @Override
                            public void onItemClick(String title, int position) {
                                // Resend picks the local file to send again by content type. It
                                // takes the photo thumbnail path for 10, the audio path for 11 and
                                // the document path for 12; all other types pass an empty path.
                                if (position == 0) {
                                    if (item.getContentType() == 10) {
                                        sendMsg(item, item.getChatPhoto().getThumb().getPath());
                                    } else if (item.getContentType() == 11) {
                                        sendMsg(item, item.getChatSound().getAudio().getPath());
                                    } else if (item.getContentType() == 12) {
                                        // For files, the size is converted by SeuUtil.changeBtoKb
                                        // and passed to checkNet, and the resend happens only in
                                        // checkDone. checkFail leaves the message in its failed
                                        // state.
                                        String fileSize = SeuUtil.changeBtoKb(item.getChatDocument().getFile().getSize());
                                        SeuMobileUtil.checkNet(ctx, new SeuMobileUtil.CheckNetListener() {
                                            @Override
                                            public void checkDone() {
                                                sendMsg(item, item.getChatDocument().getFile().getPath());
                                            }

                                            @Override
                                            public void checkFail() {

                                            }
                                        }, fileSize);
                                    } else {
                                        sendMsg(item, "");
                                    }
                                } else if (position == 1) {

                                    // Copy follows the same per-type rules and mention stripping
                                    // as the long-press menu.
                                    ClipboardManager cmb = (ClipboardManager) ctx
                                            .getSystemService(Context.CLIPBOARD_SERVICE);

                                    if (item.getContentType() == 1
                                            || item.getContentType() == 10) {
                                        ToastUtil.show("图片不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 4
                                            || item.getContentType() == 11) {
                                        ToastUtil.show("语音不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 12) {
                                        ToastUtil.show("文件不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 16) {
                                        ToastUtil.show("新闻不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 20) {
                                        ToastUtil.show("不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 13) {
                                        ToastUtil.show("位置不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 14) {
                                        ToastUtil.show("链接不能复制到剪贴板");
                                        cmb.setText("");
                                    } else if (item.getContentType() == 15) {
                                        ToastUtil.show("视频不能复制到剪贴板");
                                        cmb.setText("");
                                    } else {
                                        cmb.setText(item.getContent()
                                                .replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " "));
                                    }
                                } else if (position == 2) {

                                    // Confirmed deletion here removes only the local row, with no
                                    // server request, whatever the content type.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle("删除后将不会出现在消息列表中");
                                    builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteMsgFromLocal(item);
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("取消",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.show();
                                }
                            }

                            @Override
                            public void dismiss() {

                            }
                        }).create();
            }
        }
    }

    /**
     * 跳转至具体页面，超链接是单独的事件，不在此处处理
     */
    private void openChat(final Chat item, final GroupViewHolder holder) {

        // Type 3 messages open their link URL. Failing that, message-box speakers other than b:0
        // open the app message through ChatOperationUtil.openAppMsg. The link wins when both
        // apply.
        if (item.getMessageType() == 3) {
            // An empty link or the literal string null counts as no link.
            if (item.getImLinkUrl() != null && !item.getImLinkUrl().equals("")
                    && !item.getImLinkUrl().equals("null")) {
                // 应用消息：消息跳转
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User user = SeuMobileUtil.getCurrentUser();
                        // The query string sent to the link holds the message id and the current
                        // user's id and uxid, both empty when there is no current user. It also
                        // holds an always empty recvBoxId and the message's ucp_sendMsgId
                        // attribute.
                        String params = "iportal.im.imid=" + item.getId()
                                + "&iportal.im.recvUid="
                                + (user == null ? "" : user.getId())
                                + "&iportal.im.recvUxid="
                                + (user == null ? "" : user.getUxid())
                                + "&iportal.im.recvBoxId="
                                + "&ucp_sendMsgId="
                                + item.getImAttrbutes("ucp_sendMsgId");
                        String url = item.getImLinkUrl();
                        // Parameters are joined with & when the link already contains a question
                        // mark and with ? otherwise, so a link ending in ?a=1 gets
                        // &iportal.im.imid= and the rest appended.
                        if (url.indexOf("?") != -1) {
                            url += "&" + params;
                        } else {
                            url += "?" + params;
                        }
                        Intent intent = new Intent(ctx, HtmlAppActivity.class);
                        intent.putExtra("appUrl", url);
                        ctx.startActivity(intent);
                    }
                });
            } else if (item.getImSpeakerId().startsWith("b:") && !item.getImSpeakerId().equals("b:0")) {
                // 应用消息：应用跳转
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatOperationUtil.openAppMsg(ctx, item);
                    }
                });
            }
        } else {
            // Other messages get tap actions only when the speaker id starts with u:.
            if (item.getImSpeakerId().startsWith("u:")) {
                if (item.getContentType() == 10 || item.getContentType() == 1) {
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SoftInputUtil.hideSoftInput(v);
                            Intent intent2 = new Intent(ctx, DialogPictureActivity.class);
                            intent2.putExtra("chatId", item.getId());
                            intent2.putExtra("type", "0");
                            // The picture viewer is started from the activity, with request code
                            // 3004 and type 0.
                            ctx.startActivityForResult(intent2, 3004);
                        }
                    });
                } else if (item.getContentType() == 12) {
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hides the keyboard only when some view has focus, since
                            // getCurrentFocus may return null.
                            if (ctx.getCurrentFocus() != null) {
                                ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(
                                                ctx.getCurrentFocus().getWindowToken(),
                                                0);
                            }
                            Intent intent = new Intent(ctx, DialogFileDetailActivity.class);
                            intent.putExtra("chatId", item.getId());
                            intent.putExtra("doc", item.getChatDocument());
                            // Unlike the others, the file screen is started from the fragment,
                            // with request code 3031, and it receives the document object as well
                            // as the chat id.
                            fragment.startActivityForResult(intent, 3031);

                        }
                    });
                } else if (item.getContentType() == 13) {
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ctx.getCurrentFocus() != null) {
                                ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(
                                                ctx.getCurrentFocus().getWindowToken(),
                                                0);
                            }
                            Intent intent = new Intent(ctx, DialogMapDetailActivity.class);
                            intent.putExtra("chatId", item.getId());
                            ctx.startActivity(intent);
                        }
                    });
                } else if (item.getContentType() == 14) {
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ctx.getCurrentFocus() != null) {
                                ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(
                                                ctx.getCurrentFocus().getWindowToken(),
                                                0);
                            }
                            Intent intent = new Intent(ctx, HtmlAppActivity.class);
                            intent.putExtra("appUrl", item.getChatLink().getHref());
                            String title = item.getChatLink().getTitle();
                            // The page title falls back to the link address when the link has no
                            // title or an empty one.
                            intent.putExtra("appName", (title == null || title.length() == 0) ? item.getChatLink().getHref() : title);
                            ctx.startActivity(intent);
                        }
                    });
                } else {
                    // Other user messages get an empty listener, which replaces any tap action
                    // left on a recycled row.
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }
            }
        }

    }

    /**
     * 按消息内容类型显示对应的子布局
     */
    private void showByContentType(final Chat item, final GroupViewHolder holder, View.OnLongClickListener listener) {

        // Each branch makes exactly one content sub-view visible and hides the rest, because a
        // recycled row may still show the view of a different type.
        if (item.getContentType() == 10) {
            holder.dialogTextView.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setOnLongClickListener(listener);
            // Photo loading is left to the ChatPhoto, with photoOptions and the message id.
            item.getChatPhoto().showImage(holder.dialogImageView, ctx, photoOptions, item.getId());

        } else if (item.getContentType() == 11) {
            // Voice rows set no long press on contentLayout here; the listener goes on the sound
            // view at the end of the method instead.
            holder.itemSoundLayout.setChatData(item);
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.VISIBLE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);

        } else if (item.getContentType() == 12) {
            holder.itemFileLayout.setChatData(item);
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.VISIBLE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            holder.contentLayout.setOnLongClickListener(listener);

        } else if (item.getContentType() == 16) {
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.VISIBLE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            // News shown in a bubble passes true to setChatData, while the bubble-less complex
            // layout in getView passes false.
            holder.itemNewsLayout.setChatData(item, true);
            holder.contentLayout.setOnLongClickListener(listener);
        } else if (item.getContentType() == 20) {
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.VISIBLE);
            holder.itemMixLayout.setMixText(item.getChatMix());
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            holder.contentLayout.setOnLongClickListener(listener);
        } else if (item.getContentType() == 13) {
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.VISIBLE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setChatData(item);
            holder.contentLayout.setOnLongClickListener(listener);
        } else if (item.getContentType() == 14) {
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.VISIBLE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setChatData(item);
            holder.contentLayout.setOnLongClickListener(listener);
        } else if (item.getContentType() == 15) {
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.VISIBLE);
            holder.itemVideoLayout.setChatData(item);
            holder.contentLayout.setOnLongClickListener(listener);
        } else {
            // Any other content type, including numbers not listed above, is shown as text.
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.dialogTextView.setVisibility(View.VISIBLE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            String chatText = item.getContent();
            // Both branches set the same text; only content longer than one character also has its
            // link spans rewritten.
            if (chatText.length() > 1) {
                if (parser.replace(chatText, true).length() > 1) {
                    holder.dialogTextView.setText(parser.replace(chatText, true));
                } else {
                    // Parsed text of at most one character is padded with four leading spaces, so
                    // a parsed a becomes four spaces followed by a.
                    holder.dialogTextView.setText("    " + parser.replace(chatText, true));
                }
                holder.contentLayout.setOnLongClickListener(listener);
                // Link rewriting runs only when the TextView holds Spannable text, which getSpans
                // and the span positions require.
                if (holder.dialogTextView.getText() instanceof Spannable) {
                    boolean tag;
                    // tag records whether the message carries its own link URL, using the same
                    // empty and null string rules as openChat, and each new MyURLSpan receives it.
                    if (item.getImLinkUrl() != null//链接不为空
                            && !item.getImLinkUrl().equals("")
                            && !item.getImLinkUrl().equals("null"))
                        tag = true;
                    else
                        tag = false;
                    Spannable text = (Spannable) holder.dialogTextView.getText();
                    // Every URLSpan in the text is swapped for a MyURLSpan with the same URL and
                    // range. The positions are read from the original text, which the builder
                    // copies character for character, so the indices match.
                    URLSpan spans[] = text.getSpans(0, holder.dialogTextView.getText().length(),
                            URLSpan.class);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(holder.dialogTextView.getText());
                    for (URLSpan span : spans) {
                        ssb.removeSpan(span);
                        // With this flag, text inserted at the span's end joins the span, while
                        // text inserted at its start does not.
                        ssb.setSpan(new MyURLSpan(ctx, span.getURL(), tag),
                                text.getSpanStart(span),
                                text.getSpanEnd(span),
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    holder.dialogTextView.setText(ssb);
                    // LinkMovementClickMethod is the movement method set to handle taps on these
                    // spans.
                    holder.dialogTextView
                            .setMovementMethod(LinkMovementClickMethod.getInstance());
                    // The same long-press menu is attached to the text view as well as to
                    // contentLayout.
                    holder.dialogTextView.setOnLongClickListener(listener);
                }
            } else {
                if (parser.replace(chatText, true).length() > 1) {
                    holder.dialogTextView.setText(parser.replace(chatText, true));
                } else {
                    holder.dialogTextView.setText("    " + parser.replace(chatText, true));
                }
                holder.contentLayout.setOnLongClickListener(listener);
            }
        }

        // Runs for every content type, so every normal row's sound view carries the long-press
        // menu, even while it is hidden.
        holder.itemSoundLayout.setOnLongClickListener(listener);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of values getItemViewType can return, 0 to 2.
        return 3;
    }

    /**
     * Deletes the message row from t_m_chat by id, then from chatList. It then posts the new
     * latest timestamp on the bus, and refreshes the conversation preview when the deleted message
     * was the last one.
     */
    private void deleteMsgFromLocal(Chat item) {
        String id = item.getId();
        // 删除本地
        try {
            Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
            Dao convDao = DBHelper.getInstance(ctx).getConversationDao();
            chatDao.executeRaw("delete from t_m_chat where id=?", id);
            // The index is read before removal, so afterwards an index equal to the new size means
            // the removed item was the last. With five messages, deleting index 4 leaves size 4
            // and updates the preview; deleting index 2 does not. An item not in the list gives
            // -1, which never matches.
            int index = chatList.indexOf(item);
            chatList.remove(item);
            if (chatList.size() > 0) {
                Chat lastChat = chatList.get(chatList.size() - 1);
                BusProvider.getInstance().post(new MsgAdapterEvent(lastChat.getTimeStamp()));
                if (index == chatList.size()) { //如果删除的是最后一条
                    // The conversation whose targetId is the last chat's chatter id gets that
                    // chat's content summary and timestamp, the timestamp passed as a string.
                    String sql = "update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?";
                    convDao.executeRaw(sql, ChatOperationUtil.getContentFromChat(ctx, lastChat),
                            lastChat.getTimeStamp() + "", lastChat.getChatterId());
                }
            } else {
                // With no messages left, the event carries the current time.
                BusProvider.getInstance().post(new MsgAdapterEvent(System.currentTimeMillis()));
            }

            // Runs only when every SQL statement succeeded. If the first delete throws, chatList
            // is left untouched and the exception is printed and logged.
            notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 默认正在使用手机，本方法不检查当前网络的连通状态
     */
    private void deleteMsgFromNet(final Chat item) {

        String id = item.getId();

        // An id of -1 skips the server request and deletes only the local row.
        if (id.equals("-1")) {
            deleteMsgFromLocal(item);
            return;
        }
        // The server is asked to delete messageId for owner myId; the local row stays until the
        // response confirms.
        RequestParams params = new RequestParams();
        params.put("ownerId", item.getMyId());
        params.put("messageId", id);

        SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure nothing is deleted locally, and the row stays visible.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A null response deletes nothing.
                if (response != null) {
                    try {
                        // A result of 1 triggers the local delete, and any other result logs the
                        // reason field. A missing key throws JSONException, which is logged.
                        if (response.getString("result").equals("1")) {
                            deleteMsgFromLocal(item);
                        } else {
                            SeuLogUtil.error(this.toString(), response.getString("reason"));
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
     * Marks a message for resend. It checks the local file, sets status 1 so getView shows the
     * progress bar, refreshes the list and posts a MsgAdapterEvent with the item and path.
     */
    private void sendMsg(Chat item, String path) {

        // A null or empty path skips the file check. A non-empty path naming a missing file shows
        // a toast and leaves the message unchanged.
        if (path != null && path.length() > 0 && !(new File(path)).exists()) {
            // 本地文件不存在
            ToastUtil.show("获取文件失败");
            return;
        }

        item.setDeliverStatus(1);
        notifyDataSetChanged();
        // The event carries the item and path; sending happens wherever this event is handled.
        BusProvider.getInstance().post(new MsgAdapterEvent(item, path));
    }

    /**
     * Views of one chat row; only those of the row's layout are set.
     */
    static class GroupViewHolder {
        /**
         * timeLayout and timeView are set for all three layouts, and refusedTipTextView for
         * friend-verify and normal rows. Every other field is set only for normal rows.
         */
        LinearLayout timeLayout, stateLayout, contentLayout, imageLayout, layout;
        TextView timeView, nameView, dialogTextView, refusedTipTextView;
        ImageView headView, footView, dialogImageView, sendFail;
        ProgressBar progressBar;
        View blankView;
        /**
         * These two are the only content views that the complex layout sets as well; friend-verify
         * rows set neither.
         */
        ItemDialogNewsLayout itemNewsLayout;
        ItemDialogMixLayout itemMixLayout;
        ItemDialogFileLayout itemFileLayout;
        ItemDialogLinkLayout itemLinkLayout;
        ItemDialogPositionLayout itemPositionLayout;
        ItemDialogSoundLayout itemSoundLayout;
        ItemDialogVideoLayout itemVideoLayout;
    }
}
