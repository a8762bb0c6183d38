/*
 * Builds the mine tab. The header shows either a not-logged-in prompt or the user's name and
 * avatar. Below it, rows open favorites, sharing, feedback, about, help and settings. loadUserInfo
 * re-reads the current user from SeuMobileUtil when the view is created, on every resume, after
 * every activity result and each time the fragment is shown again, so the header follows logins
 * and logouts made elsewhere. All clicks go through one onClick that drops rapid repeats via
 * NoFastClickUtil and sends a logged-out user to login where a row needs an account.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.util.NoFastClickUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

public class MineFragment extends SudyFragment implements View.OnClickListener {
    private ImageView mUserHeadIv;
    private TextView mUserName;
    private LinearLayout mNotLoggedLinear;
    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView settingView = (ImageView) view.findViewById(R.id.setting);
        LinearLayout loginLinear = (LinearLayout) view.findViewById(R.id.login_ll);
        mNotLoggedLinear = (LinearLayout) view.findViewById(R.id.notLogged_ll);
        mUserHeadIv = (ImageView) view.findViewById(R.id.userHead_iv);
        mUserName = (TextView) view.findViewById(R.id.userName_tv);
        RelativeLayout feedbackRl = (RelativeLayout) view.findViewById(R.id.feedback_rl);
        View title_back = view.findViewById(R.id.title_back);
        title_back.setVisibility(View.GONE);
        RelativeLayout share = (RelativeLayout) view.findViewById(R.id.share_app_rl);
        RelativeLayout about = (RelativeLayout) view.findViewById(R.id.about_rl);
        RelativeLayout help = (RelativeLayout) view.findViewById(R.id.help_rl);
        // Must run after the header views above are looked up, because it writes to them.
        loadUserInfo();
        view.findViewById(R.id.collection_rl).setOnClickListener(this);
        loginLinear.setOnClickListener(this);
        settingView.setOnClickListener(this);
        share.setOnClickListener(this);
        feedbackRl.setOnClickListener(this);
        about.setOnClickListener(this);
        help.setOnClickListener(this);
    }

    private void loadUserInfo() {
        // With no user, the name is hidden and Glide loads the default avatar. Otherwise
        // ShowHeadUtil draws the user's head image.
        if (SeuMobileUtil.getCurrentUser() == null) {
            mNotLoggedLinear.setVisibility(View.VISIBLE);
            mUserName.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.default_user_mine).into(mUserHeadIv);
        } else {
            mNotLoggedLinear.setVisibility(View.GONE);
            mUserName.setVisibility(View.VISIBLE);
            mUserName.setText(SeuMobileUtil.getCurrentUser().getUserName());
            ShowHeadUtil.getInstance(getContext()).showContactHead(SeuMobileUtil.getCurrentUser(),mUserHeadIv);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments toggled by show and hide get no onResume, so the header is refreshed here when
        // the tab becomes visible again.
        if (!hidden) {
            loadUserInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after any result, without checking requestCode or resultCode, which covers the
        // login started by startLoginActivityForResult.
        loadUserInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUserInfo();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_ll:
                if (!NoFastClickUtil.isFastDoubleClick()) {
                    if (SeuMobileUtil.getCurrentUser() != null) {
                        // With target type 329 the row opens UserDetailActivity, and otherwise it
                        // opens EditUserDetailActivity.
                        Intent intent = Urls.TargetType == 329 ? new Intent(getContext(),
                                UserDetailActivity.class) : new Intent(getContext(), EditUserDetailActivity.class);
                        startActivity(intent);
                    } else {
                        // Started for a result, so onActivityResult refreshes the header after
                        // login.
                        SeuMobileUtil.startLoginActivityForResult(this);
                    }
                }
                break;
            case R.id.collection_rl:
                if (!NoFastClickUtil.isFastDoubleClick()) {
                    if (SeuMobileUtil.getCurrentUser() != null) {
                        Intent intent = new Intent(activity, MyFavoriteActivity.class);
                        startActivity(intent);
                    } else {
                        SeuMobileUtil.startLoginActivityForResult(this);
                    }
                }
                break;
            case R.id.collect_rl:
                if (!NoFastClickUtil.isFastDoubleClick()) {
                    if (SeuMobileUtil.getCurrentUser() != null) {
                        Intent intent = new Intent(activity, MyFavoriteActivity.class);
                        startActivity(intent);
                    } else {
                        SeuMobileUtil.startLoginActivity(activity);

                    }
                }
                break;
            // Share, about, help and settings open without checking whether a user is logged in.
            case R.id.share_app_rl:
                if (!NoFastClickUtil.isFastDoubleClick()) {
                    Intent shareApp = new Intent(getContext(), ShareAppActivity.class);
                    startActivity(shareApp);
                }
                break;
            case R.id.feedback_rl:
                if (!NoFastClickUtil.isFastDoubleClick()) {
                    if (SeuMobileUtil.getCurrentUser() != null) {
                        Intent feedback = new Intent(getContext(), UserFeedBackActivity.class);
                        startActivity(feedback);
                    } else {
                        // Login is started without a result here, so the header is refreshed by
                        // onResume rather than onActivityResult.
                        SeuMobileUtil.startLoginActivity(activity);
                    }
                }
                break;
            case R.id.about_rl:
                if (!NoFastClickUtil.isFastDoubleClick()) {
                    Intent about2 = new Intent(getContext(), AboutUsActivity.class);
                    startActivity(about2);
                }
                break;
            case R.id.help_rl:
                if (!NoFastClickUtil.isFastDoubleClick()) {
                    Intent help2 = new Intent(getContext(), AppUseHelperActivity.class);
                    startActivity(help2);
                }
                break;
            case R.id.setting:
                if (!NoFastClickUtil.isFastDoubleClick()) {
                    Intent setting = new Intent(getContext(), SettingActivity.class);
                    startActivity(setting);
                }
                break;
        }
    }
}
