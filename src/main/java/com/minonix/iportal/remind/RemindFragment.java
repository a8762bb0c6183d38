/*
 * Hosts four reminder pages in a ViewPager driven by a sliding tab bar, and keeps the first tab's
 * title showing a count of pending affairs. onViewCreated builds the parallel title list and
 * fragment map and wires the pager adapter and both listeners. Each time the fragment resumes or
 * is shown again, it applies any preselected tab from its arguments and re-fetches the pending
 * list to rewrite the first title. The tab and pager listeners both push the chosen position to
 * the tab bar and the pager so they stay in step.
 */
package com.minonix.iportal.remind;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.MessageFragment;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提醒Fragment
 *
 */

public class RemindFragment extends Fragment implements ViewPager.OnPageChangeListener, OnTabSelectListener {

    // 组件
    private SkinSlidingTabLayout mRemindTab;
    /**
     * Paged container for the four fragments in mFragments; its adapter reads mFragments and
     * mTitles.
     */
    private ViewPager            mRemindViewPager;

    // 适配器
    private RemindViewPagerAdapter mVpAdapter;

    // 数据集合
    private List<String>              mTitles    = new ArrayList<>();
    /**
     * mFragments is keyed 0 to 3 in the same order as mTitles. Position n in the pager returns the
     * fragment under key n and the title at index n.
     */
    private SparseArray<Fragment>     mFragments = new SparseArray<>();

    public static RemindFragment newInstance() {
        RemindFragment fragment = new RemindFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remind, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRemindNavigation(view);
    }

    // 初始化提醒事项导航
    private void initRemindNavigation(View view) {
        // The first title starts at a count of 0 and is replaced once fetchWorkCount succeeds.
        mTitles.add("事务 0");
        mTitles.add("禅道");
        mTitles.add("Bug");
        mTitles.add("消息");
        mFragments.put(0, new AffairFragment());
        mFragments.put(1, new ZentaoFragment());
        mFragments.put(2, new BUGFragment());
        mFragments.put(3, new MessageFragment());
        mRemindTab = (SkinSlidingTabLayout) view.findViewById(R.id.remind_tab);
        mRemindTab.setTextsize(16);
        mRemindViewPager = (ViewPager) view.findViewById(R.id.remind_vp);
        // The child fragment manager is used because the pages are nested inside this fragment.
        mVpAdapter = new RemindViewPagerAdapter(getChildFragmentManager());
        mRemindViewPager.setAdapter(mVpAdapter);
        mRemindViewPager.addOnPageChangeListener(this);
        // The tab bar is bound to the pager only after the pager has its adapter, so it can read
        // the page titles.
        mRemindTab.setViewPager(mRemindViewPager);
        mRemindTab.setOnTabSelectListener(this);
    }

    @Override
    public void onResume() {
        // onResume does not run when a fragment is merely shown again after being hidden, so
        // onHiddenChanged repeats the same two steps for that case.
        super.onResume();
        // 处理是否预先选择某一事项
        handlePreSelectItem();
        // 获取未办工作数量
        fetchWorkCount();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // 处理是否预先选择某一事项
            handlePreSelectItem();
            // 获取未办工作数量
            fetchWorkCount();
        }
    }

    // 处理是否预先选择某一工作页面
    private void handlePreSelectItem() {
        Bundle args = getArguments();
        if (args != null) {
            // "num" must be a decimal string that parses to an int, for example "2" selects the
            // "Bug" tab. If it is absent, getString returns null and Integer.parseInt throws
            // NumberFormatException.
            int num = Integer.parseInt(args.getString("num"));
            mRemindTab.setCurrentTab(num);
            // Clearing the arguments makes the preselection apply only once; later resumes keep
            // the tab the user is on.
            setArguments(null);
        }
    }


    // 获取未办工作数量
    private void fetchWorkCount() {
        RequestParams params = new RequestParams();
        params.put("begin", "0");
        params.put("length", "30");
        params.put("isCount", true);
        params.setNeedLogin(true);
        // The first title's count is the number of entries the server returns for this request, so
        // a response with five entries sets it to "事务 5".
        SeuHttpClient.getClient().get(Urls.UnDealtUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject jsonObject) {
                // On failure the first title keeps its previous count.
                super.onFailure(statusCode, header, throwable, jsonObject);
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject jsonObject) {
                super.onSuccess(statusCode, header, jsonObject);
                if (jsonObject != null) {
                    try {
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        // Removing and reinserting at index 0 keeps exactly four titles, so
                        // getCount and the fragment keys stay aligned.
                        mTitles.remove(0);
                        mTitles.add(0, "事务 " + jsonArray.length());
                        mRemindTab.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.show("数据请求失败,请重试");
                    }
                }
            }
        });
    }

    // ViewPager的适配器
    private class RemindViewPagerAdapter extends FragmentStatePagerAdapter {

        public RemindViewPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment under this key instead of creating a new one.
            return mFragments.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            int index = mFragments.indexOfValue((Fragment) object);
            // Fragments found in mFragments keep their index; any other object gets POSITION_NONE,
            // which tells the pager to drop that page.
            return index != -1 ? index : POSITION_NONE;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }

        @Override
        public int getCount() {
            // The page count follows mTitles, so mTitles and mFragments must always have the same
            // size.
            return mTitles == null ? 0 : mTitles.size();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // A swipe updates the tab bar; onTabSelect does the same in the other direction, so both
        // paths leave the tab bar and the pager on the same position.
        mRemindTab.setCurrentTab(position);
        mRemindViewPager.setCurrentItem(position);
        mRemindTab.notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabSelect(int position) {
        // A tab tap sets the pager to the same position and redraws the tabs.
        mRemindTab.setCurrentTab(position);
        mRemindViewPager.setCurrentItem(position);
        mRemindTab.notifyDataSetChanged();
    }

    @Override
    public void onTabReselect(int position) {

    }
}
