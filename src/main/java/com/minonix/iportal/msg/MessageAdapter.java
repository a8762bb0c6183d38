/*
 * Binds the conversation list into RecyclerView rows with an unread badge, a display name, the
 * last message or a saved draft, a time, an avatar, and draft and @ markers. For a target starting
 * with u:, the name is replaced by the friend's remark, looked up in the ORM friend table. A draft
 * stored through SeuMobileUtil is shown instead of the conversation's message when its saved time
 * is later, as decided by mistMing. Avatars and click handling depend on the target address (b:0,
 * b:1, other b: boxes, plain users), and a row tap picks one of four dialog activities.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.BadgeView;
import com.minonix.iportal.view.CircleImageView;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MsgHolder> {

    /**
     * The caller's list, not copied; getItemCount returns 0 when it is null.
     */
    private List<Conversation> fcons;
    private Context context;
    private LayoutInflater inflater;
    private Dao<Friend, Long> friendDao;
    /**
     * The user drawable shows while loading and on failure, and bitmaps are cached in memory and
     * on disk.
     */
    private DisplayImageOptions options;//加载圆形头像
    private SmileyParser parser;

    public MessageAdapter(Context context, List<Conversation> fcons) {
        this.context = context;
        this.fcons = fcons;
        inflater = LayoutInflater.from(context);
        parser = new SmileyParser(context);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user)
                .showImageOnFail(R.drawable.user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public MsgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.msg_recycler_item_layout, parent, false);
        MsgHolder holder = new MsgHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MsgHolder holder, int position) {
        final Conversation con = fcons.get(position);

        //未读消息
        if (con.getUnReadCount() > 0) {
            // An unread count above zero still hides the badge when checkTroubleFree returns true
            // for this conversation.
            if (ChatOperationUtil.checkTroubleFree(con)) {
                holder.tipsNum.hide();
            } else {
                holder.tipsNum.setBadgePosition(5);
                // Counts over 99 are capped: 150 shows "99+", while 42 shows "42".
                holder.tipsNum.setText(con.getUnReadCount() > 99 ? "99+"
                        : (con.getUnReadCount() + ""));
                holder.tipsNum.show();
            }
        } else {
            holder.tipsNum.hide();
        }

        //好友名称
        // 如果有备注名的话显示备注名
        String targetNameNew = con.getTargetName();
        // The database query runs inside onBindViewHolder; any failure is printed and logged, and
        // the original target name stays.
        try {
            friendDao = DBHelper.getInstance(context).getFriendDao();
            // Only user addresses starting with "u:" are looked up, and the first matching
            // friend's non-empty remark replaces the name.
            if (con.getTargetId().startsWith("u:")) {
                List<Friend> list = friendDao.queryBuilder().where()
                        .eq("userId", new Address(con.getTargetId()).getPath())
                        .and()
                        .eq("ownerId", new Address(con.getUserId()).getPath())
                        .query();
                if (list != null && list.size() > 0) {
                    if (list.get(0).getRemark() != null && list.get(0).getRemark().length() > 0) {
                        targetNameNew = list.get(0).getRemark();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        holder.targetName.setText(targetNameNew);

        //比较保存的最后时间和消息时间，较新时显示保存的内容
        long friendTime = SeuMobileUtil.queryLastTime(context, con.getTargetId());
        long timeMsg = con.getMsgTimeStamp();
        long timeClear = MessageAdapter.mistMing(friendTime, timeMsg);

        String contentText = SeuMobileUtil.queryLastContent(context, con.getTargetId());
        CharSequence mMsgBody = null;
        // Example: a draft saved at 2000 and a message at 1500 give 500 > 0, so the draft text and
        // its time show; with the message at 2500 the difference is negative and the message
        // shows. Equal times also favor the message.
        if (contentText != null && timeClear > 0 && contentText.length() > 0) {
            mMsgBody = parser.replace(contentText, true);
            holder.time.setText(DateUtil.getDateStr3(friendTime));
        } else {
            // Group boxes and other conversations differ only in the boolean passed to
            // SmileyParser.replace; both show the message's own time.
            if (con.getIsGroupBox() == 1) {
                mMsgBody = parser.replace(con.getMsgContent(), true);
                holder.time.setText(DateUtil.getDateStr3(con.getMsgTimeStamp()));
            } else {
                mMsgBody = parser.replace(con.getMsgContent(), false);
                holder.time.setText(DateUtil.getDateStr3(con.getMsgTimeStamp()));
            }

        }
        holder.msgContent.setText(mMsgBody);

        //头像
        Address address = new Address(con.getTargetId());
        // b:0 and b:1 get fixed avatars and no-op click listeners, which replace any profile
        // listener left on a recycled holder.
        if (address.toString().equals("b:0")) {
            // When TargetType is 329, showLuasRoundImage is called with a separate index for each
            // row kind instead of loading a network or drawable image.
            if (Urls.TargetType == 329) {
                ImageUtil.showLuasRoundImage(holder.userImage, 2);
            } else {
                //显示列表头像
                ImageUtil.showNetWorkRoundImage(
                        "drawable://2130838004", holder.userImage, options);
            }

            holder.userImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        } else if (address.toString().equals("b:1")) {
            if (Urls.TargetType == 329) {
                ImageUtil.showLuasRoundImage(holder.userImage, 1);
            } else {
                ImageUtil.showNetWorkRoundImage(
                        "drawable://2130837792", holder.userImage, options);
            }

            holder.userImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        } else if (address.toString().startsWith("b:")) {
            //其他消息盒的头像
            String msgBoxType = new Address(con.getTargetId()).getPath().toString();
            String imageUrl = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + msgBoxType;
            if (Urls.TargetType == 329) {
                ImageUtil.showLuasRoundImage(holder.userImage, 1);
            } else {
                ImageUtil.showNetWorkRoundImage(imageUrl, holder.userImage, options);
            }
            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            //普通用户
            holder.userImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A conversation with oneself opens the user's own profile; otherwise the
                    // contact detail screen gets the address path parsed as a long user id.
                    if (con.getUserId().equals(con.getTargetId())) {
                        //与自己的会话
                        Intent intent = new Intent(context, UserDetailActivity.class);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, ContactUserDetailActivity.class);
                        intent.putExtra("fromType", "user");
                        intent.putExtra("haveSearchIcon", false);
                        intent.putExtra("fromActivity", "MainActivity");
                        intent.putExtra("userName", con.getTargetName());
                        intent.putExtra("user", Long.parseLong(new Address(con.getTargetId()).getPath()));
                        context.startActivity(intent);

                    }
                }
            });
            // The path must parse as a long; a non-numeric path throws NumberFormatException here,
            // outside the try above. The entry of MessageFragment.map for this id is handed to
            // ShowHeadUtil.
            long useIdTarget = Long.parseLong(new Address(con.getTargetId()).getPath());
            if (Urls.TargetType == 329) {
                ImageUtil.showLuasRoundImage(holder.userImage, 3);
            } else {
                ShowHeadUtil.getInstance(context).showListHead(
                        MessageFragment.map.get(useIdTarget),
                        holder.userImage, useIdTarget);
            }
        }

        //草稿箱
        if (contentText != null && contentText.length() > 0) {
            holder.editImage.setVisibility(View.VISIBLE);
        } else {
            holder.editImage.setVisibility(View.GONE);
        }

        //@消息
        if (con.getAtMessageId() != null && con.getAtMessageId().length() > 0) {
            holder.msgAt.setVisibility(View.VISIBLE);
        } else {
            holder.msgAt.setVisibility(View.GONE);
        }

        //进入对话框
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The order of checks matters: b:1 wins over the group-box flag, special handling
                // needs the flag "1" and an id other than -1, and anything else opens the person
                // dialog. Every intent carries userId, targetId and targetName.
                if (con.getTargetId().equals("b:1")) {
                    Intent intent = new Intent(context, DialogRequestActivity.class);
                    intent.putExtra("userId", con.getUserId());
                    intent.putExtra("targetId", con.getTargetId());
                    intent.putExtra("targetName", con.getTargetName());
                    context.startActivity(intent);
                } else if (con.getIsGroupBox() == 1) {
                    Intent intent = new Intent(context, DialogClusterActivity.class);
                    intent.putExtra("userId", con.getUserId());
                    intent.putExtra("targetId", con.getTargetId());
                    intent.putExtra("targetName", con.getTargetName());
                    context.startActivity(intent);
                } else if (con.getNeedSpecialHandle() != null && con.getNeedSpecialHandle().equals("1") && con.getId() != -1) {
                    Intent intent = new Intent(context, ContactNflsMsgActivity.class);
                    intent.putExtra("userId", con.getUserId());
                    intent.putExtra("targetId", con.getTargetId());
                    intent.putExtra("targetName", con.getTargetName());
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, DialogPersonActivity.class);
                    intent.putExtra("userId", con.getUserId());
                    intent.putExtra("targetId", con.getTargetId());
                    intent.putExtra("targetName", con.getTargetName());
                    context.startActivity(intent);
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return fcons == null ? 0 : fcons.size();
    }

    /**
     * Looks up each row view once at creation, so onBindViewHolder only sets content and
     * listeners.
     */
    class MsgHolder extends RecyclerView.ViewHolder {
        CircleImageView userImage;
        //未读数量
        BadgeView tipsNum;
        //会话对象名称
        TextView targetName;
        //草稿箱标识
        ImageView editImage;
        //消息内容
        TextView msgContent;
        //消息时间
        TextView time;
        //被AT了标识
        TextView msgAt;
        //整体布局
        RelativeLayout relativeLayout;

        public MsgHolder(View itemView) {
            super(itemView);
            userImage = (CircleImageView) itemView.findViewById(R.id.msg_icon_photo);
            tipsNum = (BadgeView) itemView.findViewById(R.id.msg_icon_unread);
            targetName = (TextView) itemView.findViewById(R.id.msg_title);
            editImage = (ImageView) itemView.findViewById(R.id.edit_img);
            msgContent = (TextView) itemView.findViewById(R.id.msg_content);
            time = (TextView) itemView.findViewById(R.id.msg_time);
            msgAt = (TextView) itemView.findViewById(R.id.msg_at_content);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.linearLayout1);
        }
    }

    /**
     * Returns friendTime minus timeMsg; a positive result means the first time is later, e.g. 2000
     * and 1500 give 500.
     */
    public static long mistMing(long friendTime, long timeMsg) {
        return friendTime - timeMsg;
    }
}
