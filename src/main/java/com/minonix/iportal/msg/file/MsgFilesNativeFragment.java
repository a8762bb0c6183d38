/*
 * Shows local files in five category tabs, one MsgFileNativeFragment page per name in sortNames.
 * The pages are built in onCreateView, stored by position in a SparseArray, and served by a
 * FragmentStatePagerAdapter on the child fragment manager. The sliding tab bar follows the
 * ViewPager. A loading view is shown first and hidden once initData finishes. If initData throws,
 * the error is logged and the loading view stays up. The fragment is registered on the bus only
 * while resumed.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSlidingTabLayout;
import com.minonix.iportal.view.GifMovieView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MsgFilesNativeFragment extends SudyFragment {

	private LinearLayout emptyLayout;
    private GifMovieView emptyView;

    private SudyActivity mCtx;

    private SkinSlidingTabLayout indicator;
    private ColumnFragmentAdapter adapter;
    private ViewPager pager;

    /**
     * Keyed by page position 0 to 4. It is cleared on each onCreateView so a rebuilt view gets
     * fresh pages.
     */
    private SparseArray<MsgFileNativeFragment> fragments = new SparseArray<MsgFileNativeFragment>();
    private List<String> data = new ArrayList<String>();
    private final String[] sortNames = { "文档", "视频", "相册", "音乐", "其他" };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = (SudyActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static MsgFilesNativeFragment newInstance() {
        MsgFilesNativeFragment fragment = new MsgFilesNativeFragment();
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msgfile_native, null);
        fragments.clear();

        pager = (ViewPager) view.findViewById(R.id.fragment_view_pager);
        indicator = (SkinSlidingTabLayout) view.findViewById(R.id.tl_3);
        indicator.setTextsize(UICommonUtil.sp2px(mCtx, 16));

        // The child manager is used because the pages are nested inside this fragment.
        adapter = new ColumnFragmentAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        indicator.setOnTabSelectListener(new OnTabSelectListener() {
            
            @Override
            public void onTabSelect(int position) {
                
            }
            
            @Override
            public void onTabReselect(int position) {
                
            }
        });
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        emptyView = (GifMovieView) view.findViewById(R.id.empty_gif_view);
        emptyView.setMovieResource(R.drawable.iportal_loading);
        emptyLayout.setVisibility(View.VISIBLE);
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return view;
    }

    private void initData() {
        // Arrays.asList returns a fixed-size list backed by sortNames. Its order sets both the
        // page order and the tab titles.
        data =  Arrays.asList(sortNames);
        renderIndicator();
        emptyLayout.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter was attached while data was still the empty initial list, so getCount returned
     * 0. notifyDataSetChanged makes the pager pick up all five pages.
     */
    private void renderIndicator() {
        for (int i = 0; i < data.size(); i++) {

            MsgFileNativeFragment fragment = MsgFileNativeFragment.newInstance(data.get(i));
            fragments.put(i, fragment);
        }
        pager.setCurrentItem(0);
        indicator.notifyDataSetChanged();

        adapter.notifyDataSetChanged();
    }

 
    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    private class ColumnFragmentAdapter extends FragmentStatePagerAdapter {
        public ColumnFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return data.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // With keys 0 to 4, the value index equals the page position. A fragment not in the
            // array, such as one from an earlier view, gets POSITION_NONE, and the pager drops it.
            int index = fragments.indexOfValue((MsgFileNativeFragment) object);
            if (index != -1) {
                return index;
            } else {
                return POSITION_NONE;
            }
        }
    }
    
}
