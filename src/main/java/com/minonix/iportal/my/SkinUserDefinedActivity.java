/*
 * Lets the user pick a custom theme color with two linked horizontal ColorPickers and apply it
 * through the skin support library. The first picker sets the range of the second, running from
 * black to the chosen hue. The second picker's color tints the preview icon and header and is kept
 * in usecolor. Tapping the "使用" title text stores the color as the skin name, sets it as the
 * override for primaryColor and red, and applies it, then closes the progress dialog about a
 * second later.
 */
package com.minonix.iportal.my;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.ColorPicker;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ToastUtil;

import skin.support.content.res.SkinCompatUserThemeManager;
import skin.support.utils.SkinPreference;

public class SkinUserDefinedActivity extends SudyActivity {
    private ImageView skin_head;
    private LinearLayout skin_head_layout;
    private String currentSkinName;
    private ImageView image_home;
    /**
     * 0 stands for "nothing picked yet"; changeSkinColor then only dismisses its dialog.
     */
    private int usecolor = 0;
    private ProgressDialog changeSkinDialog;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_skin_user_defined);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("自选颜色");
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleRightText("使用");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        //点击"使用"时应用所选颜色
        if (v.getId() == R.id.title_rightTv) {
            changeSkinColor();
        }
    }

    //将所选颜色应用为皮肤
    private void changeSkinColor(){
        // The dialog is created before the color check so that either branch can dismiss it.
        changeSkinDialog = CommonProgressDialog.createCommonProgressDialog(this,changeSkinDialog,"换肤中...");
        if (usecolor != 0) {
            //保存更换皮肤的标志
            PreferenceUtil.getInstance(activity).savePersistSys("SKIN_COLOR","1");
            // For an opaque ARGB color such as 0xFF3366CC, toHexString gives "ff3366cc" and
            // substring(2) drops the alpha byte, leaving "#3366cc". onCreate later parses this
            // same skin name back with Color.parseColor.
            SkinPreference.getInstance().setSkinName("#" + Integer.toHexString(usecolor).substring(2));
            //设置自定义颜色
            SkinCompatUserThemeManager.get().addColorState(R.color.primaryColor, "#" + Integer.toHexString(usecolor).substring(2));
            SkinCompatUserThemeManager.get().addColorState(R.color.red, "#" + Integer.toHexString(usecolor).substring(2));

            // The two color overrides take effect only once apply is called.
            SkinCompatUserThemeManager.get().apply();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits one second on a worker thread, dismisses the dialog there, then
                        // posts the success toast to the UI thread through runOnUiThread.
                        Thread.sleep(1000);
                        if (changeSkinDialog != null && changeSkinDialog.isShowing()) {
                            changeSkinDialog.dismiss();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show("换肤成功");
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            if (changeSkinDialog != null && changeSkinDialog.isShowing()) {
                changeSkinDialog.dismiss();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image_home=(ImageView) findViewById(R.id.home) ;
        skin_head_layout = (LinearLayout) findViewById(R.id.skin_head_layout);
        currentSkinName = SkinPreference.getInstance().getSkinName();
        // A null or empty skin name means no custom color is saved, so the preview falls back to
        // the primaryColor resource.
        if(currentSkinName!=null && currentSkinName.length()!=0){
            image_home.setColorFilter(Color.parseColor(currentSkinName));
        }else {
            image_home.setColorFilter(getResources().getColor(R.color.primaryColor));
        }

        initViews();
    }

    private void initViews() {
        final ColorPicker picker=(ColorPicker) findViewById(R.id.color_picker);
        picker.setOrientation(ColorPicker.Orientation.HORIZONTAL);
        final ColorPicker sencondPicker=(ColorPicker) findViewById(R.id.picker);
        sencondPicker.setOrientation(ColorPicker.Orientation.HORIZONTAL);
        picker.setOnColorPickerChangeListener(new ColorPicker.OnColorPickerChangeListener() {
            @Override
            public void onColorChanged(ColorPicker pColorPicker, int pColor) {
                // Whenever the first picker moves, the second picker's gradient runs from black to
                // the new hue.
                sencondPicker.setColors(Color.BLACK, pColor);


            }

            @Override
            public void onStartTrackingTouch(ColorPicker pColorPicker) {
            }

            @Override
            public void onStopTrackingTouch(ColorPicker pColorPicker) {
            }
        });
        sencondPicker.setOnColorPickerChangeListener(new ColorPicker.OnColorPickerChangeListener() {
            @Override
            public void onColorChanged(ColorPicker pColorPicker, int pColor) {
              image_home.setColorFilter(pColor);
                skin_head_layout.setBackgroundColor(pColor);
                // Only the second picker's value is stored, so that is the color changeSkinColor
                // applies.
                usecolor = pColor;
            }

            @Override
            public void onStartTrackingTouch(ColorPicker pColorPicker) {
            }

            @Override
            public void onStopTrackingTouch(ColorPicker pColorPicker) {
            }
        });
    }
}
