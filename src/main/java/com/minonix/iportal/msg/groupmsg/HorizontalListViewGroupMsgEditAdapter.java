/*
 * Adapter for a horizontal strip of channels, showing each one's name and a selected or unselected
 * background taken from its ChannelItem; the channel with id 3 is hidden. It only reads the list
 * it is given. Selection changes take effect when some caller flips isSelect and refreshes the
 * adapter.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.ChannelItem;

import java.util.List;

/**
 * VIEW消息维护适配器
 */
public class HorizontalListViewGroupMsgEditAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context cmt;
    private List<ChannelItem> list;

    public HorizontalListViewGroupMsgEditAdapter(Context cmt,
                                                 List<ChannelItem> list) {
        super();
        this.list = list;
        this.cmt = cmt;
        mInflater = LayoutInflater.from(cmt);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the channel's own id rather than its position in the list.
        return this.list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChannelItem channel = list.get(position);
        // A fresh holder is filled only when a new view is inflated. For a recycled view it is
        // replaced by the holder stored in the view's tag.
        GroupMsgEditViewHolder holder = new GroupMsgEditViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_msg_group_edit_choose_gallery, null);
            holder.btn = (ImageView) convertView.findViewById(R.id.select_btn);
            holder.name = (TextView) convertView.findViewById(R.id.select_name);
        } else {
            holder = (GroupMsgEditViewHolder) convertView.getTag();
        }
        // Selection background is set on every call so a recycled view shows the current channel.
        if (!channel.isSelect()) { // 没有被选中
            holder.btn.setBackgroundResource(R.drawable.group_msg_not_selected);
        }else{ // 已经被选中
            holder.btn.setBackgroundResource(R.drawable.group_msg_selected);
        }
        holder.name.setText(channel.getName());
        // Items hidden here are made visible again for other channels when the view is recycled.
        if (channel.getId() == 3) { // id 为 3 的项不显示
            holder.btn.setVisibility(View.GONE);
            holder.name.setVisibility(View.GONE);
        } else {
            holder.btn.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.VISIBLE);
        }
        // The holder is stored on each call so that a recycled view finds it through getTag.
        convertView.setTag(holder);

        return convertView;
    }

    class GroupMsgEditViewHolder {
        public ImageView btn;
        public TextView name;
    }

}
