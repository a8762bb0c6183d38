/*
 * Binds a list of pending-affair beans to rows that show a title, a type, a relative creation time
 * and a read-state dot. getView reuses rows through a holder stored as the view tag. It converts
 * the bean's millisecond creation time with getStandardDate and tints the dot blue for unread
 * items or grey for read ones. The adapter keeps the caller's list reference, so changes to that
 * list appear after notifyDataSetChanged.
 */
package com.minonix.iportal.remind;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.SkxDrawableHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AffairAdapter extends BaseAdapter{
    private Context mCtx;

    private List<UnDealtBean> unDealts;


    public AffairAdapter(Context context, List<UnDealtBean> undealts) {
        mCtx = context;
        unDealts = undealts;

    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView index the list directly.
        return unDealts == null ? 0 : unDealts.size();
    }

    @Override
    public Object getItem(int position) {
        return unDealts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UnDealtHolder holder;
        if (convertView == null) {
            holder = new UnDealtHolder();
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_undealt_layout, null);
            holder.mIsReadIv = (ImageView) convertView.findViewById(R.id.isRead_iv);
            holder.mUnDealtTitleTv = (TextView) convertView.findViewById(R.id.undealt_title);
            holder.mUnDealtTypeTv = (TextView) convertView.findViewById(R.id.undealt_type);
            holder.mUnDealtTimeTv = (TextView) convertView.findViewById(R.id.undealt_time);
            convertView.setTag(holder);
        } else {
            holder = (UnDealtHolder) convertView.getTag();
        }

        UnDealtBean unDeal = unDealts.get(position);

        holder.mUnDealtTitleTv.setText(unDeal.getTitle());
        holder.mUnDealtTypeTv.setText(unDeal.getType());
        // createTime is held as a string of epoch milliseconds and must parse as a long.
        holder.mUnDealtTimeTv.setText(getStandardDate(Long.parseLong(unDeal.getCreateTime())));


        // Both "y" and "已读" count as read and get the grey dot; any other value counts as unread
        // and gets the blue dot.
        if (!unDeal.getIsRead().equals("y") && !unDeal.getIsRead().equals("已读")) {
            holder.mIsReadIv.setImageDrawable(SkxDrawableHelper.tintDrawable(ContextCompat.getDrawable(mCtx,R.drawable.point_label),Color.parseColor("#009ef6")));
        }else {
            holder.mIsReadIv.setImageDrawable(SkxDrawableHelper.tintDrawable(ContextCompat.getDrawable(mCtx,R.drawable.point_label),Color.parseColor("#959da4")));
        }

        return convertView;
    }

    public String getStandardDate(Long mLong) {
        String sbTime = "";
        try {
            // time is the whole seconds elapsed since mLong, day is the whole days, and hour is
            // the whole hours left over, so hour stays between 0 and 23 for past times.
            long time = System.currentTimeMillis() / 1000 - mLong/1000;//得到秒
            long day = time / (24 * 3600);//算出天数
            long hour = (time-day*24*3600)/3600;//算出小时数

            // Examples: 90 minutes ago gives time 5400, day 0, hour 1, so "刚刚". Five hours ago
            // gives hour 5 and "HH:mm". Under an hour gives hour 0 and falls through to the full
            // date format, as do future times.
            if(day>0){//如果天数大于0；
                sbTime = new SimpleDateFormat("MM月dd日").format(new Date(mLong));
            }else if(hour>0&&hour<2){//如果小时数在1-2时;
                sbTime = "刚刚";
            }else if(hour>=2&&hour<=24){//如果小时数在2-24时;
                sbTime = new SimpleDateFormat("HH:mm").format(new Date(mLong));
            }else{
                sbTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(mLong));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sbTime;
    }

    /**
     * Caches the row's child views so that reused rows skip findViewById.
     */
    class UnDealtHolder {
        private ImageView mIsReadIv;
        private TextView mUnDealtTitleTv;
        private TextView mUnDealtTypeTv;
        private TextView mUnDealtTimeTv;
    }
}
