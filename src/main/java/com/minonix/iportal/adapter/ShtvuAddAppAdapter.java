/*
 * Shows app categories as rows, each with a title and either a four-column grid of that category's
 * apps in a nested RecyclerView or a placeholder image when the category is empty. The list passed
 * to the constructor only sizes the last row's white spacer. The list given to setCollectApps is
 * handed to each inner adapter. The last row's spacer is stretched so the page fills the screen
 * height, using the same four-per-row layout and 10dp spacing as the holder's grid and divider.
 */
package com.minonix.iportal.adapter;

import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.view.RecyclerViewDivider;

import java.util.List;

public class ShtvuAddAppAdapter extends RecyclerView.Adapter<ShtvuAddAppAdapter.AppHolder> {
    protected SudyActivity context;
    public String TAG = this.toString();
    private List<AppCategory> appCategoryData;
    /**
     * Counted only to work out how many grid rows of collected apps sit above, for the spacer
     * height.
     */
    private List<CacheApp> shtvuCollectApps;
    /**
     * Passed to every inner adapter; null until setCollectApps is called.
     */
    private List<CacheApp> collectApps;
    private int height;

    public ShtvuAddAppAdapter(SudyActivity context, List<AppCategory> appCategoryData, List<CacheApp> collectApps) {
        this.context = context;
        this.appCategoryData = appCategoryData;
        this.shtvuCollectApps = collectApps;
    }

    public void setCollectApps(List<CacheApp> collectApps) {
        this.collectApps = collectApps;
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_recycler_item, parent, false);
        return new AppHolder(view);
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        AppCategory appCategory = appCategoryData.get(position);
        List<CacheApp> apps = appCategory.getChildrenApps();

        // Only the first row shows the alternate first-row title view in place of the category
        // title.
        if (position == 0) {
            holder.titleTv.setVisibility(View.GONE);
            holder.firstTitleTv.setVisibility(View.VISIBLE);
        } else {
            holder.titleTv.setVisibility(View.VISIBLE);
            holder.firstTitleTv.setVisibility(View.GONE);
        }
        // A new inner adapter is created on each bind, so each grid reflects whatever collectApps
        // holds at bind time.
        ShtvuAddAppInnerAdapter innerAdapter = new ShtvuAddAppInnerAdapter(apps, context, collectApps);
        holder.recyclerView.setAdapter(innerAdapter);

        holder.titleTv.setText(appCategory.getName());
        if (apps.size() == 0) {//无数据
            holder.noDataIv.setVisibility(View.VISIBLE);
            holder.recyclerView.setVisibility(View.GONE);
        } else {//有数据
            holder.recyclerView.setVisibility(View.VISIBLE);
            holder.noDataIv.setVisibility(View.GONE);
        }
        //最后一个item，需要做处理 计算白色残白部分的高度
        if (position == appCategoryData.size() - 1) {
            holder.whiteView.setVisibility(View.VISIBLE);
            //更新布局
            int collectAppColumn = (shtvuCollectApps.size() + 3) / 4;
            int innerAppColumn = (apps.size() + 3) / 4;
            int collectAppHeight = UICommonUtil.dp2px(context, 49) * collectAppColumn + (collectAppColumn - 1) * UICommonUtil.dp2px(context, 10) + UICommonUtil.dp2px(context, 10);
            // Subtracts fixed heights of 75, 48, 8, 45 and 45 dp plus the collected-app block from
            // the screen height. It also takes off 63dp per inner row (53dp item plus 10dp gap).
            int whiteHeight = DeviceInfo.screenHeight - UICommonUtil.dp2px(context, 75)
                    - UICommonUtil.dp2px(context, 48) - collectAppHeight - UICommonUtil.dp2px(context, 8)
                    - UICommonUtil.dp2px(context, 45) - UICommonUtil.dp2px(context, 45) - UICommonUtil.dp2px(context, 53) * innerAppColumn - UICommonUtil.dp2px(context, 10) * innerAppColumn;
            ViewGroup.LayoutParams params = holder.whiteView.getLayoutParams();
            params.height = whiteHeight;
            holder.whiteView.setLayoutParams(params);
            Log.e("lin heigt", "DeviceInfo.screenHeight:" + DeviceInfo.screenHeight + "collectHeight:" + collectAppHeight
                    + "collectRows；" + collectAppColumn + "rows：" + innerAppColumn + "whiteHeight:" + whiteHeight + "单位10：" + UICommonUtil.dp2px(context, 10));
        } else {
            holder.whiteView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return appCategoryData == null ? 0 : appCategoryData.size();
    }

    class AppHolder extends RecyclerView.ViewHolder {

        private final View whiteView;
        private final ImageView noDataIv;
        private final RecyclerView recyclerView;
        private final TextView titleTv;
        private final TextView firstTitleTv;

        public AppHolder(View itemView) {
            super(itemView);
            titleTv = (TextView) itemView.findViewById(R.id.title);
            firstTitleTv = (TextView) itemView.findViewById(R.id.title_first);
            whiteView = itemView.findViewById(R.id.whiteView);
            noDataIv = (ImageView) itemView.findViewById(R.id.no_data);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.app_inner_recyclerview);
            // Four columns here match the divide-by-4 row counts in onBindViewHolder, and the 10dp
            // white divider matches the 10dp gaps in that height formula.
            recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
            recyclerView.addItemDecoration(new RecyclerViewDivider().setDividerColor(Color.WHITE).setDividerWith(UICommonUtil.dp2px(context, 10)));
        }
    }
}
