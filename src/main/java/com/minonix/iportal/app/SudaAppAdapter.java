/*
 * Binds one row per app category: its name, a new inner grid adapter over its apps and, on the
 * last row only, a blank spacer view. The spacer's height is the screen height minus fixed header
 * sizes, the rows of the collected-app grid and the last category's own grid. When a navigation
 * bar is detected, its height is added to the screen height first. Whether a bar exists comes from
 * a system bool resource, which the emulator property qemu.hw.mainkeys can override.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.GridViewWithRecyclerView;

import java.lang.reflect.Method;
import java.util.List;

public class SudaAppAdapter extends RecyclerView.Adapter<SudaAppAdapter.AppCategoryHolder> {
    private List<AppCategory> appCategoryData;
    private Context mCtx;
    private List<CacheApp> mCollectApps;
    /**
     * Overwritten on each bind of the last row with that row's grid height.
     */
    private int height;

    public SudaAppAdapter(Context ctx, List<AppCategory> appCategoryData, List<CacheApp> collectedApps) {
        mCtx = ctx;
        this.appCategoryData = appCategoryData;
        this.mCollectApps = collectedApps;
    }

    @NonNull
    @Override
    public AppCategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AppCategoryHolder(LayoutInflater.from(mCtx).inflate(R.layout.item_suda_app_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final AppCategoryHolder holder, int position) {
        AppCategory category = appCategoryData.get(position);
        List<CacheApp> childrenApps = category.getChildrenApps();
        holder.mAppCategoryTv.setText(category.getName());
        SudaAppInnerAdapter adapter = new SudaAppInnerAdapter(mCtx, childrenApps);
        holder.mChildrenAppGv.setAdapter(adapter);
        //如果是最后一项，则设置空白view的高度
        if (position == appCategoryData.size() - 1) {
            holder.mWhiteView.setVisibility(View.VISIBLE);
            int diff;
            if (checkDeviceHasNavigationBar(mCtx)) {
                int height = DeviceInfo.screenHeight + getVirtualNavigationBarHeight();
                diff = height - UICommonUtil.dp2px(mCtx, 75) - UICommonUtil.dp2px(mCtx, 50) -
                        UICommonUtil.dp2px(mCtx, 20) - UICommonUtil.dp2px(mCtx, 70) * ((mCollectApps.size() + 3) / 4);
            } else {
                diff = DeviceInfo.screenHeight - UICommonUtil.dp2px(mCtx, 75) - UICommonUtil.dp2px(mCtx, 50) -
                        UICommonUtil.dp2px(mCtx, 20) - UICommonUtil.dp2px(mCtx, 70) * ((mCollectApps.size() + 3) / 4);
            }
            //默认的列数和横向间隔
            int row = (childrenApps.size() + 3) / 4;
            height = UICommonUtil.dp2px(mCtx, 70) * row + UICommonUtil.dp2px(mCtx, 50) + (row - 1) * UICommonUtil.dp2px(mCtx, 20);
            diff = diff - height;
            ViewGroup.LayoutParams whiteGroupParams = holder.mWhiteView.getLayoutParams();
            whiteGroupParams.height = diff;
            holder.mWhiteView.setLayoutParams(whiteGroupParams);
        } else {
            // Rows are recycled, so every row but the last must hide the spacer again.
            holder.mWhiteView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return appCategoryData == null ? 0 : appCategoryData.size();
    }

    static class AppCategoryHolder extends RecyclerView.ViewHolder {
        private TextView mAppCategoryTv;
        private GridViewWithRecyclerView mChildrenAppGv;
        private View mWhiteView;

        public AppCategoryHolder(@NonNull View itemView) {
            super(itemView);
            mAppCategoryTv = (TextView) itemView.findViewById(R.id.category_tv);
            mChildrenAppGv = (GridViewWithRecyclerView) itemView.findViewById(R.id.children_app_gv);
            mWhiteView = itemView.findViewById(R.id.whiteView);
        }
    }

    /**
     * Starts from the system's config_showNavigationBar value, if that resource exists.
     */
    public boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // A value of "1" means hardware keys, so there is no bar; "0" forces a bar; any other
            // value keeps the resource result. A reflection failure is logged, and the resource
            // result is returned.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
        return hasNavigationBar;

    }

    //获取虚拟功能键高度
    private int getVirtualNavigationBarHeight() {
        Resources resources = mCtx.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }
}
