/*
 * Fills a four-column-style grid of app tiles for one category and reports taps, by position, to a
 * callback set from outside. Each tile's icon comes from a locally stored icon file when one
 * exists, otherwise Glide loads it from an http or https URL, or shows a default drawable when
 * there is no URL. A badge marks test apps. setOnItemClickCallBack has to be called before any
 * tile is tapped, because the click handler calls the callback without checking for null.
 */
package com.minonix.iportal.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.util.List;

public class AppShtvuInnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set by the owning adapter after construction and called directly from each tile's click
     * handler.
     */
    public OnItemClickCallBack onItemClickCallBack;
    private Context context;
    private List<CacheApp> childrenApps;
    private List<CacheApp> collectApps;
    private DisplayImageOptions options;

    public void setOnItemClickCallBack(OnItemClickCallBack onItemClickCallBack) {
        this.onItemClickCallBack = onItemClickCallBack;
    }

    public AppShtvuInnerAdapter(List<CacheApp> childrenApps, Context context, List<CacheApp> collectApps) {
        this.childrenApps = childrenApps;
        this.context = context;
        this.collectApps = collectApps;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.app_icon_bg)
                .showImageOnFail(R.drawable.app_icon_bg)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_item_layout, parent, false);
        return new AppInnerHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only ever creates AppInnerHolder, so this check always passes for
        // holders made here.
        if (holder instanceof AppInnerHolder) {
            CacheApp item = this.childrenApps.get(position);
            // Concatenation turns the numeric origin id into the string key used to find the app's
            // local directory.
            String appId = item.getOrginAppId() + "";
            final String imgCache = SettingManager.getSettingsManager(context).getAppDirectory(appId);
            // 图片的绝对路径
            String realImgLocation = imgCache + "/res/icon/icon.png";
            File file = new File(realImgLocation);
            // A locally stored icon takes precedence over the network icon.
            if (file.exists()) {
                //读取磁盘缓存的图片
                Bitmap bm = BitmapFactory.decodeFile(realImgLocation, new BitmapFactory.Options());
                ((AppInnerHolder) holder).appIv.setImageBitmap(bm);
            } else {
                if (item.getIconUrl() == null || item.getIconUrl().length() == 0) {
                    Glide.with(context)
                            .load(R.drawable.app_icon_bg)
                            .into(((AppInnerHolder) holder).appIv);
                } else if (item.getIconUrl().startsWith("http://") || item.getIconUrl().startsWith("https://")) {
                    Glide.with(context)
                            .load(item.getIconUrl())
                            .placeholder(R.drawable.app_icon_bg)
                            .into(((AppInnerHolder) holder).appIv);
                }
            }
            // An app counts as a test app when flagged as such or when its test-version string is
            // longer than 3 characters; a null string does not mark it as a test app.
            if (item.isTest() ||
                    (item.getTestVersion() != null && item.getTestVersion().length() > 3)) {
                ((AppInnerHolder) holder).testIv.setVisibility(View.VISIBLE);
            } else {
                ((AppInnerHolder) holder).testIv.setVisibility(View.GONE);
            }

            ((AppInnerHolder) holder).titleTv.setText(item.getAppName());
            ((AppInnerHolder) holder).appLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the position captured when the tile was bound, which the owner uses
                    // to index the same children list.
                    onItemClickCallBack.onItemClickCallBsck(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero tiles.
        return this.childrenApps == null ? 0 : this.childrenApps.size();
    }

    class AppInnerHolder extends RecyclerView.ViewHolder {
        public ImageView appIv;
        public TextView titleTv;
        public ImageView testIv;
        public FrameLayout appLayout;
        public LinearLayout itemApp;

        public AppInnerHolder(View itemView) {
            super(itemView);
            appIv = (ImageView) itemView.findViewById(R.id.item_icon_app_index);
            titleTv = (TextView) itemView.findViewById(R.id.item_title_app_index);
            testIv = (ImageView) itemView.findViewById(R.id.test_signal_index);
            appLayout = (FrameLayout) itemView.findViewById(R.id.fragme_bk);
            itemApp = (LinearLayout) itemView.findViewById(R.id.item_app);
            // When Urls.TargetType is 327, the tile row wraps its content and the title gets two
            // lines; otherwise the layout's own settings stay.
            if (Urls.TargetType == 327){
                ViewGroup.LayoutParams layoutParams = itemApp.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                itemApp.setLayoutParams(layoutParams);
                titleTv.setLines(2);
            }
        }
    }

    /**
     * Implemented by the owning adapter to decide how a tapped app opens.
     */
    public interface OnItemClickCallBack {
        public void onItemClickCallBsck(int position);
    }
}
