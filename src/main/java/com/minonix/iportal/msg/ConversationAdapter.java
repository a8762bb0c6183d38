/*
 * Binds one conversation per row through a view holder: unread badge, name, smiley-parsed last
 * message, time and an at-marker, then a head image whose source depends on the protocol of the
 * target id. The list and the head map are kept by reference, so the screen changes them and calls
 * notifyDataSetChanged; nothing here loads data.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.BadgeView;

import java.util.List;
import java.util.Map;

/**
 * Conversation rows for a ListView, drawn like MessageAdapter's: head, name, last message, time
 * and unread count. User heads come from the map the screen fills (user id to head result);
 * message boxes ("b:") show their box icon. Taps are left to the list's item click listener.
 */
public class ConversationAdapter extends BaseAdapter {

    private final Context context;
    private final List<Conversation> fcons;
    /**
     * May have no entry for a user; a missing entry reaches showListHead as null.
     */
    private final Map<Long, ShowHeadResult> map;
    private final LayoutInflater inflater;
    private final SmileyParser parser;
    /**
     * Built once and shared by every box icon; the user drawable shows while loading and on
     * failure.
     */
    private final DisplayImageOptions options;

    public ConversationAdapter(Context context, List<Conversation> fcons, Map<Long, ShowHeadResult> map) {
        this.context = context;
        this.fcons = fcons;
        this.map = map;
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
    public int getCount() {
        return fcons.size();
    }

    @Override
    public Object getItem(int position) {
        return fcons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Views are inflated once; recycled rows reuse the holder stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.msg_recycler_item_layout, parent, false);
            holder = new Holder();
            holder.userImage = (ImageView) convertView.findViewById(R.id.msg_icon_photo);
            holder.tipsNum = (BadgeView) convertView.findViewById(R.id.msg_icon_unread);
            holder.targetName = (TextView) convertView.findViewById(R.id.msg_title);
            holder.msgContent = (TextView) convertView.findViewById(R.id.msg_content);
            holder.time = (TextView) convertView.findViewById(R.id.msg_time);
            holder.msgAt = (TextView) convertView.findViewById(R.id.msg_at_content);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Every field is set on every bind, so a recycled row keeps nothing from its previous
        // conversation.
        Conversation con = fcons.get(position);

        // Rows for which checkTroubleFree is true never show a count, even when they have unread
        // messages.
        if (con.getUnReadCount() > 0 && !ChatOperationUtil.checkTroubleFree(con)) {
            holder.tipsNum.setBadgePosition(5);
            // Capped: 150 unread shows "99+", and 7 shows "7".
            holder.tipsNum.setText(con.getUnReadCount() > 99 ? "99+" : (con.getUnReadCount() + ""));
            holder.tipsNum.show();
        } else {
            holder.tipsNum.hide();
        }

        holder.targetName.setText(con.getTargetName());
        // The group-box flag is passed to the parser as a boolean, true only when it equals 1.
        holder.msgContent.setText(parser.replace(con.getMsgContent(), con.getIsGroupBox() == 1));
        holder.time.setText(DateUtil.getDateStr3(con.getMsgTimeStamp()));
        // Visible only when the at-message id is non-null and non-empty.
        holder.msgAt.setVisibility(con.getAtMessageId() != null && con.getAtMessageId().length() > 0
                ? View.VISIBLE : View.GONE);

        Address address = new Address(con.getTargetId());
        if (address.getProtocol().equals("b")) {
            // Box icons come from the server by box id and are shown rounded.
            ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + address.getPath(),
                    holder.userImage, options);
        } else {
            // Any other protocol needs a numeric path; otherwise parseLong throws and the row is
            // not drawn.
            long uid = Long.parseLong(address.getPath());
            ShowHeadUtil.getInstance(context).showListHead(map.get(uid), holder.userImage, uid);
        }
        return convertView;
    }

    private static class Holder {
        ImageView userImage;
        BadgeView tipsNum;
        TextView targetName;
        TextView msgContent;
        TextView time;
        TextView msgAt;
    }
}
