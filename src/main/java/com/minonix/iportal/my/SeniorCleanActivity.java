/*
 * Lists the user's micro apps from AppOperationUtil in a RecyclerView and lets the user remove
 * them all at once. The choose and cancel buttons set or clear the application-wide
 * SeuMobileApplication.cleanMircroApp flag, then refresh the adapter and swap which buttons are
 * shown. The delete button removes every user micro app record, looks up the matching MicroApp by
 * appId and uninstalls it, reloading the list as it goes. While resumed, the activity listens on
 * the event bus for CleanUserMicroAppEvent, and onDestroy clears the flag.
 */
package com.minonix.iportal.my;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.CleanUserMicroAppEvent;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.yanzhenjie.recyclerview.swipe.widget.DefaultItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SeniorCleanActivity extends SudyActivity{
	private ImageView back;
	private RecyclerView microAppRecyclerView;
	private MicroAppListAdapter microAppListAdapter;
	private TextView choose,delete,cancle;
	/**
	 * Shared with the adapter built in init; initData clears and refills this same instance
	 * instead of assigning a new list.
	 */
	private List<UserMicroApp> listData = new ArrayList<UserMicroApp>();
    private Dao<MicroApp, Long> micappDao;
    private static Dao<MicroApp, Long> appDao;
	private DBHelper dbHelper = null;
    /**
     * Fetches the DBHelper singleton on first use and caches it in dbHelper for later calls.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate runs; this layout supplies its own back button
		// (title_back) and action texts.
		isNeedToolbar=false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senior_clean);
		init();
		
	}
	
	private void init(){
		back = (ImageView) findViewById(R.id.title_back);
		choose = (TextView) findViewById(R.id.choose);
		delete = (TextView) findViewById(R.id.delete);
		cancle = (TextView) findViewById(R.id.cancle);
		microAppRecyclerView = (RecyclerView) findViewById(R.id.micro_app_recyclerview);
		back.setOnClickListener(this);
		choose.setOnClickListener(this);
		delete.setOnClickListener(this);
		cancle.setOnClickListener(this);
		microAppRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		microAppRecyclerView.addItemDecoration(new DefaultItemDecoration(Color.parseColor("#eeeeee")));
		// The adapter has to exist before initData runs, because initData calls
		// notifyDataSetChanged on it.
		microAppListAdapter = new MicroAppListAdapter(this, listData);
		microAppRecyclerView.setAdapter(microAppListAdapter);
		initData();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			backListener();
			break;
		case R.id.choose:
			chooseListener();
			break;
		case R.id.cancle:
			cancelListener();
			break;
		case R.id.delete:
			deleteAllAppListener();
			break;
		}
	}
	private void cancelListener() {
		SeuMobileApplication.cleanMircroApp = false;
		initEditView();
	}
	private void deleteAllAppListener() {
		 // For each stored user app, its record is deleted by app version id, then the MicroApp
		 // whose appId equals that id is passed to uninstallApp. A failed lookup or uninstall is
		 // logged, and the loop goes on to the next app.
		 List<UserMicroApp> list=AppOperationUtil.queryUserMicroApp();
		 for(UserMicroApp userMicroApp:list){
			 AppOperationUtil.deleteUserMicroApp(userMicroApp.getAppVersionId());
			 try {
				 appDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getMicroAppDao();
				 MicroApp app = appDao.queryBuilder().where().eq("appId", userMicroApp.getAppVersionId()).queryForFirst();
				 AppOperationUtil.uninstallApp(app,activity);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			 
			 // Rebuilds listData from the remaining records after each app, so the list shrinks
			 // step by step.
			 initData();
		 }
		
	}
	private void chooseListener() {
		SeuMobileApplication.cleanMircroApp = true;
		initEditView();
	}
	private void backListener(){
		this.finish();
	}
	private void initData() {
		try {
			listData.clear();
			micappDao = getHelper().getMicroAppDao();
			List<UserMicroApp> list=AppOperationUtil.queryUserMicroApp();
			for(UserMicroApp userMicroApp:list){
				listData.add(userMicroApp);
			}
			microAppListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	private void initEditView() {
		// Edit mode shows delete and cancel and hides choose; normal mode does the reverse. Both
		// branches notify the adapter before changing visibility.
		if (SeuMobileApplication.cleanMircroApp) {
			microAppListAdapter.notifyDataSetChanged();
			choose.setVisibility(View.GONE);
			cancle.setVisibility(View.VISIBLE);
			delete.setVisibility(View.VISIBLE);
		}else{
			microAppListAdapter.notifyDataSetChanged();
			choose.setVisibility(View.VISIBLE);
			cancle.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		// Registered only between onResume and onPause, so events posted while the screen is
		// paused are not received here.
		BusProvider.getInstance().register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}
	
	@Override
	public void onDestroy() {
		// Resets the shared flag so it does not stay set after this screen closes.
		SeuMobileApplication.cleanMircroApp = false;
		super.onDestroy();
	}
	@Subscribe
	public void onReciveChat(CleanUserMicroAppEvent event) {
		// Only type 1 triggers a reload; other event types are ignored.
		if(event.type==1){
			initData();
		}
	}
}
