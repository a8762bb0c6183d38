/*
 * Binds a list of MyFavorite records to RecyclerView rows that show a title, an optional source
 * line, the favorite time and a delete icon. The isShow flag, set through setShow, decides during
 * binding whether each row shows the delete icon. Two callbacks, set through setItemClickListener
 * and setmDeleteItemClickListener, receive row taps and delete taps along with the position the
 * row was bound at.
 */
package com.minonix.iportal.my;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.listeners.OnItemClickListener;
import com.minonix.iportal.util.DateUtil;

import java.util.List;

public class MyFavoriteArticleAdapter extends RecyclerView.Adapter<MyFavoriteArticleAdapter.MyFavoriteHolder> {

    private Context mCtx;
    private LayoutInflater inflater;
    /**
     * The list is held by reference, so changes the caller makes to it appear once the adapter is
     * notified, and getItemCount reads its size directly.
     */
    private List<MyFavorite> favorites;

    /**
     * Edit-mode flag read only while binding, so changing it affects rows bound afterwards and
     * leaves rows already on screen as they are until they are rebound.
     */
    boolean isShow = false;

    public OnItemClickCallBack itemClickListener;
    OnItemClickListener<MyFavorite> mDeleteItemClickListener;


    public void setShow(boolean show) {
        isShow = show;
    }

    /**
     * Callback for taps on a whole row, given the adapter position the row was bound at.
     */
    public interface OnItemClickCallBack {
        void mOnItemClickListener(int positon);
    }

    public void setItemClickListener(OnItemClickCallBack itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public MyFavoriteArticleAdapter(Context mCtx, List<MyFavorite> favorites) {
        this.mCtx = mCtx;
        inflater = LayoutInflater.from(mCtx);
        this.favorites = favorites;
    }

    @Override
    public MyFavoriteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so the RecyclerView adds the row itself, while the
        // parent's layout params still apply.
        return new MyFavoriteHolder(inflater.inflate(R.layout.item_myfavorite, parent, false));
    }

    @Override
    public void onBindViewHolder(MyFavoriteHolder holder, final int position) {

        final MyFavorite fav = favorites.get(position);

        holder.titleView.setText(fav.getArticleTitle());
        // A null or empty source hides the label, so a getFrom() of "" gives a GONE view rather
        // than a bare prefix.
        if (fav.getFrom() != null && fav.getFrom().length() != 0) {
            holder.fromView.setText("来自  " + fav.getFrom());
            holder.fromView.setVisibility(View.VISIBLE);
        } else {
            holder.fromView.setVisibility(View.GONE);
        }
        // The stored favorite time is a long that DateUtil converts to a date string, shown after
        // a fixed prefix.
        holder.timeView.setText("收藏于 " + DateUtil.convertLongToDateStringDd(fav.getFavTime()));

        // Rows are recycled, so both branches set visibility; a row last bound in edit mode would
        // otherwise keep its delete icon.
        if (isShow) {
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // fav and position are captured as finals at bind time and passed unchanged to
                    // the delete callback.
                    mDeleteItemClickListener.onClick(fav, position);
                }
            });
        } else {
            holder.deleteView.setVisibility(View.GONE);
        }


        // The listener is reattached on every bind so that a recycled row reports the position it
        // now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.mOnItemClickListener(position);
            }
        });


    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }


    /**
     * Caches the child views of one inflated row so binding does not search the view tree again.
     */
    class MyFavoriteHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView fromView;
        TextView timeView;
        ImageView deleteView;
        LinearLayout deleteLayout;

        public MyFavoriteHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.content_title_mf);
            fromView = (TextView) view.findViewById(R.id.from_mf);
            timeView = (TextView) view.findViewById(R.id.time_mf);

            deleteView = (ImageView) view.findViewById(R.id.item_delete_myfavor);
        }
    }


    public void setmDeleteItemClickListener(OnItemClickListener<MyFavorite> deleteItemClickListener) {
        mDeleteItemClickListener = deleteItemClickListener;
    }

}
