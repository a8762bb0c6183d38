/*
 * Gives every screen a title bar built in code by intercepting setContentView: when a toolbar
 * exists, each overload wraps the subclass layout in a vertical LinearLayout under the 48dp bar.
 * The setters such as setTitleName do nothing when the bar was not built, so screens without a
 * toolbar can still call them. The order of calls matters: isNeedToolbar is read in onCreate
 * before setRootView, and the toolbar must exist before setContentView runs, or the layout is
 * shown without it. Taps on the back icon and the right text come to onClick, and menu items come
 * to onMenuItemClick; subclasses override both.
 */
package com.minonix.iportal;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.ui.common.UICommonUtil;

/**
 * 带标题栏的activity基类。
 * The title bar (back icon R.id.title_back, centred title R.id.title_name, right text
 * R.id.title_rightTv and menu items) is built in code and put above whatever layout the subclass
 * sets, unless the subclass clears isNeedToolbar before super.onCreate. onCreate then calls
 * setRootView and initWidght.
 */
public class InitToolbarActivity extends AppCompatActivity implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener {

    private static final int TOOLBAR_HEIGHT_DP = 48;

    /**
     * Read once in onCreate, so subclasses must change it before calling super.onCreate; later
     * changes have no effect.
     */
    protected boolean isNeedToolbar = true;

    /**
     * Null when isNeedToolbar was false; every setter checks for this, or for the view fields,
     * instead of failing.
     */
    private Toolbar toolbar;
    private ImageView titleBack;
    private TextView titleName;
    private TextView titleRightTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isNeedToolbar) {
            initToolbar();
        }
        // setRootView runs after initToolbar so that its setContentView call is wrapped;
        // initWidght runs last, so the views it looks up are already in the content view.
        setRootView();
        initWidght();
    }

    /** 设置布局，子类在此调用setContentView */
    protected void setRootView() {
    }

    /** 初始化标题等控件，在setRootView之后调用 */
    protected void initWidght() {
    }

    private void initToolbar() {
        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(Color.WHITE);
        // Zero insets let the back icon sit at the left edge instead of after the toolbar's
        // default start inset.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setOnMenuItemClickListener(this);

        int padding = UICommonUtil.dp2px(this, 12);
        titleBack = new ImageView(this);
        titleBack.setId(R.id.title_back);
        titleBack.setImageResource(R.drawable.nav_back_black);
        titleBack.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        titleBack.setPadding(padding, 0, padding, 0);
        // Hidden until setTitleBack(true, ...) shows it.
        titleBack.setVisibility(View.GONE);
        titleBack.setOnClickListener(this);
        toolbar.addView(titleBack, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

        titleName = new TextView(this);
        titleName.setId(R.id.title_name);
        titleName.setTextColor(Color.BLACK);
        titleName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleName.setSingleLine(true);
        titleName.setEllipsize(TextUtils.TruncateAt.END);
        // Caps the title at 3/5 of the screen width, for example 648px on a screen 1080px wide, so
        // the title ellipsizes before it reaches the side buttons.
        titleName.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 3 / 5);
        toolbar.addView(titleName, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        titleRightTv = new TextView(this);
        titleRightTv.setId(R.id.title_rightTv);
        titleRightTv.setTextColor(Color.BLACK);
        titleRightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleRightTv.setGravity(Gravity.CENTER_VERTICAL);
        titleRightTv.setPadding(padding, 0, padding, 0);
        titleRightTv.setVisibility(View.GONE);
        titleRightTv.setOnClickListener(this);
        toolbar.addView(titleRightTv, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    @Override
    public void setContentView(int layoutResID) {
        if (toolbar == null) {
            super.setContentView(layoutResID);
        } else {
            // Inflating with a null parent drops the layout root's own layout params; withToolbar
            // sizes the content instead.
            super.setContentView(withToolbar(getLayoutInflater().inflate(layoutResID, null)));
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(toolbar == null ? view : withToolbar(view));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (toolbar == null) {
            super.setContentView(view, params);
        } else {
            // The caller's params are dropped when wrapping; withToolbar makes the content fill
            // the space under the bar.
            super.setContentView(withToolbar(view));
        }
    }

    /** 标题栏在上，内容占满其余部分 */
    private View withToolbar(View content) {
        // Detaches the toolbar from an earlier root first, since a view can have only one parent
        // and a second setContentView would otherwise throw.
        ViewGroup oldParent = (ViewGroup) toolbar.getParent();
        if (oldParent != null) {
            oldParent.removeView(toolbar);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UICommonUtil.dp2px(this, TOOLBAR_HEIGHT_DP)));
        // Height 0 with weight 1 makes the content take all the height left below the 48dp bar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    public void setTitleName(String name) {
        if (titleName != null) {
            titleName.setText(name);
        }
    }

    public void setTitleNameColor(int color) {
        if (titleName != null) {
            titleName.setTextColor(color);
        }
    }

    /**
     * @param drawableRes 返回图标，0为默认的黑色返回图标
     */
    public void setTitleBack(boolean show, int drawableRes) {
        if (titleBack != null) {
            // For example, setTitleBack(true, 0) shows the default black arrow.
            titleBack.setImageResource(drawableRes != 0 ? drawableRes : R.drawable.nav_back_black);
            titleBack.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** 空文字时隐藏右侧按钮 */
    public void setTitleRightText(String text) {
        if (titleRightTv != null) {
            titleRightTv.setText(text);
            // isEmpty treats null and "" alike, and either one hides the button.
            titleRightTv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    public void setRightTextColor(int color) {
        if (titleRightTv != null) {
            titleRightTv.setTextColor(color);
        }
    }

    public void setToolBarColor(int colorRes) {
        if (toolbar != null) {
            // Takes a colour resource id, not a colour value as setTitleNameColor does.
            toolbar.setBackgroundColor(ContextCompat.getColor(this, colorRes));
        }
    }

    /**
     * 在标题栏右侧显示菜单项（R.id.title_share_gray 分享，R.id.news_close 关闭），点击回调onMenuItemClick
     */
    public void showTitleRes(int menuItemId) {
        if (toolbar == null) {
            return;
        }
        Menu menu = toolbar.getMenu();
        MenuItem item = menu.findItem(menuItemId);
        if (item == null) {
            // Any id other than news_close gets the share title and icon.
            boolean close = menuItemId == R.id.news_close;
            item = menu.add(Menu.NONE, menuItemId, Menu.NONE, close ? "关闭" : "分享");
            item.setIcon(close ? android.R.drawable.ic_menu_close_clear_cancel : android.R.drawable.ic_menu_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // An existing item is only made visible again, so repeated calls add no duplicates.
        item.setVisible(true);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false, so by default the click is not consumed.
        return false;
    }

    /** 标题栏返回默认关闭页面；子类覆盖以处理自己的点击 */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back) {
            finish();
        }
    }
}
