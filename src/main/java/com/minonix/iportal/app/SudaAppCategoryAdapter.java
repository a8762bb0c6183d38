/*
 * Lists app categories in a RecyclerView and marks at most one of them, the row whose index equals
 * curPosition, as selected. Each bind sets the category name and paints the row through
 * notifyCategoryState. The selected row gets the skin's primary color with white text and a
 * visible marker, and every other row gets a white background with black text and a hidden marker.
 * A tap only reports its position to OnCategoryItemClickListener. Moving the highlight takes a
 * separate setCurPosition call, which redraws all rows.
 */
package com.minonix.iportal.app;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.app.AppCategory;

import java.util.List;

import skin.support.content.res.SkinCompatResources;

public class SudaAppCategoryAdapter extends RecyclerView.Adapter<SudaAppCategoryAdapter.SudaAppCategoryHolder> {

    private Context mCtx;
    private List<AppCategory> appCategoryData;
    /**
     * Index of the highlighted category; starting at 0 highlights the first row until
     * setCurPosition is called.
     */
    private int curPosition = 0;
    /**
     * Receives the tapped position; onBindViewHolder calls it without a null check, so it has to
     * be set before any row can be tapped.
     */
    private OnCategoryItemClickListener onCategoryItemClickListener;
    public SudaAppCategoryAdapter(Context context, List<AppCategory> appCategoryData) {
        mCtx = context;
        this.appCategoryData = appCategoryData;
    }

    public void setOnCategoryItemClickListener(OnCategoryItemClickListener onCategoryItemClickListener) {
        this.onCategoryItemClickListener = onCategoryItemClickListener;
    }

    @NonNull
    @Override
    public SudaAppCategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mCtx).inflate(R.layout.suda_app_category_item_layout, parent, false);
        return new SudaAppCategoryHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SudaAppCategoryHolder holder, @SuppressLint("RecyclerView") final int position) {
        AppCategory mAppCategory = appCategoryData.get(position);
        holder.mAppCategoryTv.setText(mAppCategory.getName());
        // Selection is repainted on every bind because recycled holders keep the colors of
        // whatever row they showed last.
        notifyCategoryState(holder, position);
        //点击类别显示该类别内容
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is passed on; the adapter does not change
                // curPosition itself, so the caller decides whether to call setCurPosition.
                onCategoryItemClickListener.onCategoryItemClickListener(position);
            }
        });
    }

    /**
     * 点击后标记当前项
     * @param holder SudaAppCategoryHolder
     * @param position 当前项位置
     */
    private void notifyCategoryState(SudaAppCategoryHolder holder, int position) {
        //判断类别选中状态
        if (position == curPosition) {
            //设置选中后背景
            GradientDrawable drawable = new GradientDrawable();
            // The selected background color goes through SkinCompatResources so it follows the
            // active skin, while the text colors below are read with ContextCompat.
            drawable.setColor(SkinCompatResources.getColor(mCtx, R.color.primaryColor));
            holder.mAppCategoryTv.setBackground(drawable);
            //设置选中字体颜色
            holder.mAppCategoryTv.setTextColor(ContextCompat.getColor(mCtx, R.color.white));
            holder.selectImage.setVisibility(View.VISIBLE);
        } else {
            //设置非选中后的背景
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(SkinCompatResources.getColor(mCtx, R.color.white_bg));
            holder.mAppCategoryTv.setBackground(drawable);
            //设置非选中字体颜色
            holder.mAppCategoryTv.setTextColor(ContextCompat.getColor(mCtx, R.color.black_bg));
            holder.selectImage.setVisibility(View.INVISIBLE);
        }
    }

    public void setCurPosition(int position) {
        curPosition = position;
        // Rebinding every row is what clears the old highlight; a position outside the list leaves
        // no row highlighted.
        notifyDataSetChanged();
    }

    public int getCurPosition() {
        return curPosition;
    }

    private <V extends View> void startZoomAnimNew(@NonNull final V v, final int to) {
        startValAnim(v.getWidth(), to, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                int val = to;
                Log.e("jyang","onBindViewHolder: sudaapp size：" + val);
                params.width = val;
                params.height = val;
                v.setLayoutParams(params);
            }
        }, 300);
    }

    private <V extends View> void startZoomAnim(@NonNull final V v, final int to) {
        startValAnim(v.getWidth(), to, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                int val = (int) 200;
                Log.e("jyang","onBindViewHolder: sudaapp size：" + val);
                params.width = val;
                params.height = val;
                v.setLayoutParams(params);
            }
        }, 300);
    }

    /**
     * Animates an int from from to to over duration milliseconds with deceleration, calling the
     * listener on each frame; the animator starts at once and is not kept, so it cannot be
     * cancelled later.
     */
    private void startValAnim(int from, int to, ValueAnimator.AnimatorUpdateListener animatorUpdateListener, long duration) {
        ValueAnimator va = ValueAnimator.ofInt(from, to);
        va.setDuration(duration);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(animatorUpdateListener);
        va.start();
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list rather than failing.
        return appCategoryData == null ? 0 : appCategoryData.size();
    }

    class SudaAppCategoryHolder extends RecyclerView.ViewHolder {
        private TextView mAppCategoryTv;
        private ImageView selectImage;
        /**
         * mAppCategoryTv carries the name and the colored background, and selectImage is the
         * marker shown only on the selected row.
         */
        private SudaAppCategoryHolder(@NonNull View itemView) {
            super(itemView);
            mAppCategoryTv = itemView.findViewById(R.id.category_item_btn);
            selectImage = itemView.findViewById(R.id.select_image);
        }
    }

    public interface OnCategoryItemClickListener {
        void onCategoryItemClickListener(int position);
    }
}
