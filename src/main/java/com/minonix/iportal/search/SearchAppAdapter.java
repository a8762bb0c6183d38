/*
 * Shows app search results as one RecyclerView section: a header row, at most three app rows, and
 * a footer row that appears only when more than two apps matched. getItemCount and getItemViewType
 * both cap the content at three rows and shift positions by the single header, so onBindViewHolder
 * reads list index position - mHeaderCount. Each app row highlights the keyword given to
 * setKeyWord in red, shows a new-app tag taken from a persisted comma-separated id list, and
 * reports clicks by list index. The footer opens SingleSearchActivity with the keyword and the
 * whole list, so setKeyWord should be called before binding, and a listener must be set before any
 * app row is clicked.
 */
package com.minonix.iportal.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SkxDrawableHelper;

import java.io.Serializable;
import java.util.List;

import skin.support.utils.SkinPreference;

public class SearchAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Each element is cast to CacheApp when bound, and the whole list is handed to the footer's
     * intent as a Serializable extra.
     */
    private List<Object> appDatas;
    /**
     * Shared by every app row: the same background drawable is shown while loading and on failure,
     * and bitmaps are cached in memory and on disk.
     */
    private DisplayImageOptions options;
    private String keyWord;

    /**
     * These values are returned by getItemViewType and matched in onCreateViewHolder to choose the
     * holder class.
     */
    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;
    public static final int ITEM_TYPE_BOTTOM = 2;

    //Header View 个数
    private int mHeaderCount = 1;
    //Bottom View 个数
    private int mBottomCount = 1;
    /**
     * Rebuilt from preferences on every bind, so a change to the stored id list shows up the next
     * time a row is bound.
     */
    private String appIds;

    public SearchAppAdapter(Context context, List<Object> appDatas) {
        this.context = context;
        this.appDatas = appDatas;

        inflater = LayoutInflater.from(context);


        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.app_icon_bg)
                .showImageOnFail(R.drawable.app_icon_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

    }

    public interface OnItemClickListener {
        void mOnItemClickListener(int position);
    }

    /**
     * Receives an index into appDatas, not an adapter position. The click handler calls it without
     * a null check.
     */
    public OnItemClickListener mOnItemClickListener;

    public void setmOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Read by changeTextColor for the red highlight and by the footer as the "key" extra.
     */
    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
    /**
     * 根据不同位置返回相对应的ItemViewType
     */
    @Override
    public int getItemViewType(int position) {
        // Number of content rows shown, capped at three. Example: with 5 apps it is 3, so position
        // 0 is the header, 1 to 3 are apps and 4 is the footer.
        int dateCount = 0;

        if (appDatas.size() > 2) {
            dateCount = 3;
        } else {
            dateCount = appDatas.size();
        }

        // With two apps getItemCount returns 3, so only positions 0 to 2 are requested and the
        // bottom branch is not reached.
        if (mHeaderCount != 0 && position < mHeaderCount){
            //头部view
            return ITEM_TYPE_HEADER;
        } else if (mBottomCount != 0 && position >= (mHeaderCount + dateCount)){
            //底部view
            return ITEM_TYPE_BOTTOM;
        }else {
            //内容view
            return ITEM_TYPE_CONTENT;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every branch inflates with attachToRoot false, since RecyclerView attaches the item view
        // itself.
        RecyclerView.ViewHolder holder = null;
        if (viewType == ITEM_TYPE_HEADER) {
            holder = new AppHeaderHolder(inflater.inflate(R.layout.index_search_header,parent,false));
            return holder;
        } else if (viewType == ITEM_TYPE_BOTTOM) {
            holder = new AppFooterHolder(inflater.inflate(R.layout.index_search_footer,parent,false));
            return holder;
        } else {
            holder = new AppHolder(inflater.inflate(R.layout.search_app_item_layout,parent,false));
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Wrapping the stored list in commas lets indexOf match whole ids only. Example: "12,34"
        // becomes ",12,34,"; id 34 finds ",34," but id 3 looks for ",3," and does not match.
        appIds= "," + PreferenceUtil.getInstance(context).queryPersistSysString("NEW_APPS_IDS")+",";


        if (holder instanceof AppHolder) {
            // Converts the adapter position to a list index: position 1 is appDatas[0] because one
            // header row comes first.
            CacheApp app = (CacheApp) appDatas.get(position - mHeaderCount);
            // The tag is set visible or gone on every bind because recycled holders keep the
            // visibility of the row they showed before.
            if(appIds.indexOf(","+app.getAppId()+",")!=-1){
                ((AppHolder) holder).appNewsTag.setVisibility(View.VISIBLE);
            }else{
                ((AppHolder) holder).appNewsTag.setVisibility(View.GONE);
            }
            String appUrl = app.getIconUrl();
            AppHolder appHolder = ((AppHolder) holder);

            if (appHolder.appIv != null) {
                if (appUrl != null && appUrl.length() != 0) {
                    if (appUrl.startsWith("http://") || appUrl.startsWith("https://")) {
                        ImageUtil.showNetWorkRoundImage(appUrl, appHolder.appIv, options);
                    }
                } else {
                    // Null and empty URLs both take this branch and reach ImageUtil as an empty
                    // string.
                    ImageUtil.showNetWorkRoundImage("", appHolder.appIv, options);
                }
            }

            if (appHolder.appName != null) {
                // Only the first occurrence of the keyword in the name turns red.
                appHolder.appName.setText(changeTextColor(app.getAppName()));
            }
            // The test tag is shown for test apps and hidden for other rows, since recycled
            // holders keep their old visibility.
            if (app.isTest()) {
                appHolder.testAppTag.setVisibility(View.VISIBLE);
            } else {
                appHolder.testAppTag.setVisibility(View.GONE);
            }

            // The listener is replaced on each bind so the click reports the position this holder
            // was last bound to, minus the header.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.mOnItemClickListener(position - mHeaderCount);
                }
            });


        } else if (holder instanceof AppHeaderHolder) {
            ((AppHeaderHolder) holder).categoryTv.setText("应用");
        } else if (holder instanceof AppFooterHolder) {
            ((AppFooterHolder) holder).footerCategoryTv.setText("查看更多应用");
        }
    }

    @Override
    public int getItemCount() {
        // Header plus at most three items, with a footer only above two items. Examples: null or
        // empty gives 0, 2 apps give 3, 7 apps give 5.
        int dataCount = 0;
        if (appDatas != null && appDatas.size() != 0) {
            if (appDatas.size() > 2) {
                dataCount = 3 + mHeaderCount + mBottomCount;
            } else {

                dataCount = appDatas.size() + mHeaderCount;
            }
            return dataCount ;
        } else {
            return 0;
        }

    }

    /**
     * Holds the icon, the name and the two tags an app row uses; its views are looked up once here
     * and not per bind.
     */
    class AppHolder extends RecyclerView.ViewHolder {

        private final TextView appName;
        private final ImageView appIv;
        private final ImageView testAppTag;
        private final ImageView appNewsTag;

        public AppHolder(View itemView) {
            super(itemView);
            appIv = (ImageView) itemView.findViewById(R.id.app_iv);
            appName = (TextView) itemView.findViewById(R.id.app_name);
            appNewsTag = (ImageView) itemView.findViewById(R.id.item_app_new);
            testAppTag = (ImageView) itemView.findViewById(R.id.test_signal_index);
        }
    }

    class AppHeaderHolder extends RecyclerView.ViewHolder {

        private final TextView categoryTv;

        public AppHeaderHolder(View itemView) {
            super(itemView);
            categoryTv = (TextView) itemView.findViewById(R.id.title_text);
        }
    }

    class AppFooterHolder extends RecyclerView.ViewHolder {

        private Drawable search;
        private TextView footerCategoryTv;
        private ImageView searchIv;
        /**
         * 99 is a sentinel meaning no skin color was parsed; it is replaced when the skin name is
         * non-empty.
         */
        private int color = 99;

        public AppFooterHolder(View itemView) {
            super(itemView);

            // The footer icon is tinted once per holder: a non-empty skin name is parsed as a
            // color string, otherwise a fixed fallback color is used.
            final Drawable drawable = ContextCompat.getDrawable(context,R.drawable.search_gray);
            if(SkinPreference.getInstance().getSkinName().length()!=0)
                color = Color.parseColor(SkinPreference.getInstance().getSkinName());
            if(color!=99){
                search = SkxDrawableHelper.tintDrawable(drawable,color);
            }else{
                search = SkxDrawableHelper.tintDrawable(drawable,Color.parseColor("#c4483c"));
            }
            searchIv = (ImageView)itemView.findViewById(R.id.tag);
            searchIv.setImageDrawable(search);
            footerCategoryTv = (TextView) itemView.findViewById(R.id.title_footer);
            // Set once in the constructor because the footer does not depend on its position;
            // keyWord and appDatas are read when the click happens, so the latest values are sent.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SingleSearchActivity.class);
                    intent.putExtra("key",keyWord);
                    // The cast needs the list's runtime class to implement Serializable, or
                    // putExtra cannot take it.
                    intent.putExtra("data", (Serializable) appDatas);
                    intent.putExtra("category", "3");
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Finds the first occurrence of keyWord and colors it red. Example: "Mail Box" with "Box"
     * spans 5 to 8. When the keyword is absent the span runs 0 to 0 and nothing is colored.
     */
    private SpannableStringBuilder changeTextColor(String originsArticle) {
        int startIndex = originsArticle.indexOf(keyWord);
        int endIndex = (startIndex == -1) ? 0 : startIndex + keyWord.length();
        startIndex = (startIndex == -1) ? 0 : startIndex;
        SpannableStringBuilder styledText = new SpannableStringBuilder(originsArticle); // 需要操作的原文本
        // SPAN_EXCLUSIVE_INCLUSIVE means text inserted right at the span's end would also turn
        // red, and text inserted at its start would not.
        styledText.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return styledText;
    }

}
