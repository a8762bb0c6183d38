/*
 * Shows app search results in a RecyclerView as one category header row followed by one row per
 * cached app, with the query keyword drawn in red inside each app name. Adapter positions are
 * shifted by the header count, so adapter position p binds list index p - 1. During binding, each
 * row reads the persisted new-app id list to toggle a "new" badge, loads the icon through Glide
 * and toggles a test badge. Callers should set the keyword and the click listener before rows are
 * bound or tapped, since binding and clicks read both.
 */
package com.minonix.iportal.search;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.util.PreferenceUtil;

import java.util.List;

public class SingleSearchAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;

    /**
     * Number of header rows placed before the data; getItemViewType, getItemCount and every index
     * conversion in onBindViewHolder depend on it.
     */
    private int mHeaderCount = 1;//头部View个数
    private int mBottomCount = 1;//底部View个数

    private String keyWord;

    /**
     * Comma-wrapped copy of the stored new-app ids, rebuilt on each bind so that a change in
     * preferences shows up the next time a row is bound.
     */
    private String appIds;
    private Context context;
    /**
     * Declared as Object, but each element is cast to CacheApp when bound, so only CacheApp
     * instances may be placed here.
     */
    private List<Object> appDatas;

    private LayoutInflater inflater;
    private DisplayImageOptions options;
    public SingleSearchAppAdapter.OnItemClickListener mOnItemClickListener;

    public SingleSearchAppAdapter(Context context, List<Object> appDatas) {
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
        void onItemClickListener(int position);
    }

    public void setmOnItemClickListener(SingleSearchAppAdapter.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Must be set before rows are bound, because changeTextColor searches each app name for it.
     */
    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    /**
     * 返回item类型
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // Positions below mHeaderCount are headers; with one header only position 0 uses the
        // header layout.
        if (mHeaderCount != 0 && position < mHeaderCount) {//头部View
            return ITEM_TYPE_HEADER;
        }
        return ITEM_TYPE_CONTENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_HEADER) {
            return new AppHeaderHolder(inflater.inflate(R.layout.index_search_header, parent, false));
        }
        return new AppHolder(inflater.inflate(R.layout.search_app_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        //应用是否有新应用
        appIds = "," + PreferenceUtil.getInstance(context).queryPersistSysString("NEW_APPS_IDS") + ",";
        if (holder instanceof AppHolder) {
            // Subtract the header so that adapter position 1 reads list index 0.
            CacheApp ca = (CacheApp) appDatas.get(position - mHeaderCount);
            if (appIds.indexOf("," + ca.getAppId() + ",") != -1) {/*查询列表里的appI有出现在保存的新应用tag列表（其实格式是字符串）里，就显示*/
                ((AppHolder) holder).appNewsTag.setVisibility(View.VISIBLE);
            } else {
                ((AppHolder) holder).appNewsTag.setVisibility(View.GONE);
            }

            String path = ca.getIconUrl();
            AppHolder appHolder = (AppHolder) holder;
            if (null != appHolder.appIv) {
                // A null or empty URL shows the default icon drawable; only http and https URLs
                // are fetched, with the same drawable as the placeholder while loading.
                if (path == null || path.length() == 0) {
                    Glide.with(context).load(R.drawable.app_icon_bg).into(appHolder.appIv);
                } else if (path.startsWith("http://") || path.startsWith("https://")) {
                    Glide.with(context).load(path).placeholder(R.drawable.app_icon_bg).into(appHolder.appIv);
                }
            }
            if (null != appHolder.appName) {
                appHolder.appName.setText(changeTextColor(ca.getAppName()));
            }
            // The test tag is shown for test apps and hidden otherwise, so a recycled holder
            // always reflects the current row.
            if (ca.isTest()){
                appHolder.testAppTag.setVisibility(View.VISIBLE);
            } else {
                appHolder.testAppTag.setVisibility(View.GONE);
            }

            // The listener captures the bound position and reports the list index;
            // mOnItemClickListener must be set before any row is tapped.
            appHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClickListener(position - mHeaderCount);
                }
            });
        } else if (holder instanceof AppHeaderHolder) {
            ((AppHeaderHolder) holder).categoryTv.setText("应用");
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list yields zero rows, so the header never appears without results;
        // otherwise, for example, 3 apps give 4 rows.
        if (appDatas == null || appDatas.size() == 0) {
            return 0;
        }
        return appDatas.size() + mHeaderCount;
    }

    class AppHeaderHolder extends RecyclerView.ViewHolder {

        private final TextView categoryTv;

        public AppHeaderHolder(View itemView) {
            super(itemView);
            categoryTv = (TextView) itemView.findViewById(R.id.title_text);
        }
    }

    class AppHolder extends RecyclerView.ViewHolder {

        private final ImageView appIv;
        private final TextView appName;
        private final ImageView appNewsTag;
        private final ImageView testAppTag;

        public AppHolder(View itemView) {
            super(itemView);
            appIv = (ImageView) itemView.findViewById(R.id.app_iv);
            appName = (TextView) itemView.findViewById(R.id.app_name);
            appNewsTag = (ImageView) itemView.findViewById(R.id.item_app_new);
            testAppTag = (ImageView) itemView.findViewById(R.id.test_signal_index);
        }
    }

    /**
     * 处理需要特殊字样的颜色
     *
     * @param content
     */
    private SpannableStringBuilder changeTextColor(String content) {
        // Colors the first occurrence of keyWord red. For "OA审批" with keyword "审批", indexOf gives
        // 2 and the span covers 2 to 4. When the keyword is absent, both ends are 0 and the empty
        // span colors nothing.
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        int indexOfStart = content.indexOf(keyWord) == -1 ? 0 : content.indexOf(keyWord);
        int indexOfEnd = content.indexOf(keyWord) == -1 ? 0 : indexOfStart + keyWord.length();
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
        // With EXCLUSIVE_INCLUSIVE, text inserted right after the match would also take the red
        // color.
        builder.setSpan(foregroundColorSpan, indexOfStart, indexOfEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;

    }

}
