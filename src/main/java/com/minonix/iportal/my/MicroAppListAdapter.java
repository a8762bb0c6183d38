/*
 * Lists the user's micro apps as tiles. At bind time each entry's MicroApp record is looked up in
 * the local ORMLite database to get its name, icon, test flag and appId. The appId is checked
 * against the stored list of new app ids. A static clean-mode flag in SeuMobileApplication decides
 * whether tiles show a delete badge. Tapping the badge removes the app through AppOperationUtil,
 * drops it from the list, uninstalls it, redraws and posts a CleanUserMicroAppEvent on the bus.
 * The constructor keeps the caller's list by reference, so deleted items leave the caller's list
 * too.
 */
package com.minonix.iportal.my;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.CleanUserMicroAppEvent;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.ArrayList;
import java.util.List;

public class MicroAppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<UserMicroApp> listData = new ArrayList<>();
    private DisplayImageOptions options;
    /**
     * Static, so all instances share it. It is fetched again from DBHelper on every bind and every
     * delete.
     */
    private static Dao<MicroApp, Long> appDao;
    /**
     * Holds the record for the row being bound. Each bind overwrites it and reads it straight
     * away.
     */
    private MicroApp microApp;
    /**
     * Comma-wrapped list of new app ids, rebuilt on every bind.
     */
    private String appIds;

    public MicroAppListAdapter(Context context, List<UserMicroApp> listData) {
        this.context = context;
        this.listData = listData;
        inflater = LayoutInflater.from(context);
        // The same placeholder shows while loading and on failure, and images are cached in memory
        // and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg) // resource or drawable
                .showImageOnFail(R.drawable.app_icon_bg) // resource or drawable
                .cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MiceoAppHolder(inflater.inflate(R.layout.item_user_micro_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MiceoAppHolder) {
            final UserMicroApp item = listData.get(position);
            try {
                appDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getMicroAppDao();
                // Finds the MicroApp whose appId equals this entry's app version id. queryForFirst
                // gives null when none matches, and exceptions are only logged.
                this.microApp = appDao.queryBuilder().where().eq("appId", item.getAppVersionId()).queryForFirst();
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            // Wrapping both the stored list and the id in commas makes the search match whole ids
            // only. For example, a stored "12,305" becomes ",12,305,". Id 30 searches for ",30,",
            // which is absent, while 305 matches.
            appIds = "," + PreferenceUtil.getInstance(context).queryPersistSysString("NEW_APPS_IDS") + ",";
            if (microApp != null) {
                //显示new图标
                if (appIds.indexOf("," + microApp.getAppId() + ",") != -1) {
                    ((MiceoAppHolder) holder).newIconView.setVisibility(View.VISIBLE);
                } else {
                    ((MiceoAppHolder) holder).newIconView.setVisibility(View.GONE);

                }
                //显示应用图标
                String iconUrl = microApp.getIconUrl();
                MiceoAppHolder microAppHolder = (MiceoAppHolder) holder;
                if (microAppHolder.appIconView != null) {
                    // An empty or null icon URL is still passed to the loader. A URL without an
                    // http or https scheme is not loaded at all.
                    if (iconUrl == null || iconUrl.length() == 0) {
                        String png = "";
                        ImageUtil.showNetWorkRoundImage(png, microAppHolder.appIconView, options);
                    } else if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
                        ImageUtil.showNetWorkRoundImage(iconUrl, microAppHolder.appIconView, options);
                    }
                }
                //显示应用名
                if (microAppHolder.appNameView != null) {
                    microAppHolder.appNameView.setText(microApp.getAppName());
                }
                //显示测试图标
                if (microApp.isTest()) {
                    microAppHolder.testIconView.setVisibility(View.VISIBLE);
                } else {
                    microAppHolder.testIconView.setVisibility(View.GONE);
                }
            }
            // Clean mode is a static flag read on every bind, so the adapter must be redrawn after
            // it changes for the badges to appear or vanish.
            if (SeuMobileApplication.cleanMircroApp) {
                ((MiceoAppHolder) holder).deleteIconView.setVisibility(View.VISIBLE);
            } else {
                ((MiceoAppHolder) holder).deleteIconView.setVisibility(View.GONE);
            }
            ((MiceoAppHolder) holder).deleteIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {    //从我的应用里面删除某个应用
                        // If any step in this block throws, the remaining steps are skipped, so
                        // the list is not redrawn.
                        AppOperationUtil.deleteUserMicroApp(item.getAppVersionId());
                        listData.remove(item);
                        appDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getMicroAppDao();
                        MicroApp microApp = appDao.queryBuilder().where().eq("appId", item.getAppVersionId()).queryForFirst();
                        //从手机中卸载掉这个应用
                        AppOperationUtil.uninstallApp(microApp, context);
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                    // The event, carrying the value 1, is posted even when the deletion threw.
                    CleanUserMicroAppEvent cleanUserMicroAppEvent = new CleanUserMicroAppEvent(1);
                    BusProvider.getInstance().post(cleanUserMicroAppEvent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero tiles.
        return listData == null ? 0 : listData.size();
    }


    /**
     * Caches the five views of one tile, looked up once when the tile is inflated.
     */
    class MiceoAppHolder extends RecyclerView.ViewHolder {

        private final ImageView deleteIconView;
        private final ImageView appIconView;
        private final TextView appNameView;
        private final ImageView testIconView;
        private final ImageView newIconView;

        public MiceoAppHolder(View itemView) {
            super(itemView);
            appIconView = (ImageView) itemView.findViewById(R.id.item_app_icon_img);
            appNameView = (TextView) itemView.findViewById(R.id.item_app_name_text);
            newIconView = (ImageView) itemView.findViewById(R.id.item_app_new);
            testIconView = (ImageView) itemView.findViewById(R.id.test_signal_index);
            deleteIconView = (ImageView) itemView.findViewById(R.id.item_app_delete_img);
        }
    }
}
