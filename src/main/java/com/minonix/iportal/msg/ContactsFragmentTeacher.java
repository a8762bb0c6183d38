/*
 * Shows a contact list split between two top-level departments, picked by a tab or by the two text
 * buttons, and reloads it from the local database whenever the chosen department changes. initData
 * reads the top department ids from preferences, labels the two buttons with the first two
 * department names and starts MyReadTask. That task looks up the department whose name equals
 * dataSource and lists its sub-departments and, for most target types, its members. A network
 * contact refresh starts when the view is created, and again when the fragment is shown more than
 * twelve hours after the last update; its completion arrives as a bus event that triggers another
 * reload, or a retry dialog on error. Tapping a department opens the next level down, and tapping
 * a person opens the detail screen, whose result refreshes the frequent-contact ids held by the
 * adapter.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactAdapter;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ContactInitCompleteEvent;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.comTabView.CustomTabEntity;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinCommonTabLayout;
import com.minonix.iportal.util.comTabView.TabEntity;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class ContactsFragmentTeacher extends SudyFragment{

	private SudyActivity mCtx;
	/**
	 * Department found by the last read; it is assigned on the task's worker thread.
	 */
	private Department currentDept;
	private Dao<Department, Long> deptDao = null;
	/**
	 * Backing list shared with contactAdapter; it is only refilled in place, so the adapter always
	 * sees the same list object.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ListView listView;
	private ContactAdapter contactAdapter;
    /**
     * Frequent-contact ids from the "general_contact" preference, passed to the adapter; re-read
     * after the detail screen returns OK.
     */
    private String idsNames;
    
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;

    /**
     * Name of the department to list. MyReadTask matches it against the department name column, so
     * it must equal a stored name exactly.
     */
    private String dataSource="";
    
    /**
     * Top departments appended by initData; only the first two are used, for the teacher and
     * parent buttons.
     */
    private List<Department> topOrgs=new ArrayList<Department>();
    
    private TextView parentsTextview,teacherTextview;
	private SkinCommonTabLayout navBar;
    private View teacherView,parentsView;
	/**
	 * Tab titles only; the list itself follows the department names shown on the text views.
	 */
	private String[] mTitles = {"教师","家长"};
	private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<CustomTabEntity>();
	
    private GifMovieView noPersonView;
    
    private AdapterView.OnItemClickListener itemListerner=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 //如果是组则进入到二级目录(查看子部门)，用户则查看详细信息
			 ContactItem item=data.get(position);
			// Department rows pass their id and the current dataSource to the next level. Person
			// rows open the detail screen with request code 3034 so onActivityResult can refresh
			// the frequent contacts.
			if(item.isDept()){
				 Intent intent=new Intent(mCtx,ContactActivity.class);
			     intent.putExtra("parentDept", item.getId());
			     intent.putExtra("dataSource",dataSource);
			     startActivity(intent); 
			}else {

				Intent intent = new Intent(mCtx,ContactUserDetailActivity.class);

				intent.putExtra("fromType","user");
				intent.putExtra("fromActivity","ContactActivity");
				intent.putExtra("userName",data.get(position).getName());
				intent.putExtra("user",data.get(position).getId());
				startActivityForResult(intent, 3034);
			}
		}
	};
	

	
	public static ContactsFragmentTeacher newInstance() {
		return new ContactsFragmentTeacher();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SudyActivity, or this cast throws.
		mCtx = (SudyActivity) activity;

	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact_teacher,container, false);

		initView(view);
		// Starts a non-forced network refresh; local data is read right away and read again when
		// ContactInitCompleteEvent arrives.
		ContactUtilNew.initContactFomeNet(mCtx, false);
		initData();
		// dataSource starts empty, so initData above takes the first top department as the source
		// before reading the list; it stays the source for later reloads.
		if(topOrgs.size()>1){
			dataSource=topOrgs.get(0).getName();
		}

		return view;
	}

	private void initView(View view) {
		
		for(int i=0;i<mTitles.length;i++){
			mTabEntities.add(new TabEntity(mTitles[i], null, null));
		}
		
		idsNames=PreferenceUtil.getInstance(mCtx).queryPersistUserString("general_contact");
		myId=SeuMobileUtil.getCurrentUserId();
           
		navBar = (SkinCommonTabLayout) view.findViewById(R.id.nav_bar);
		navBar.setTabData(mTabEntities);
		teacherTextview=(TextView) view.findViewById(R.id.teacher_textview);
	    parentsTextview=(TextView) view.findViewById(R.id.parents_textview);
		
		teacherTextview.setOnClickListener(detailOnlineListener);
		parentsTextview.setOnClickListener(historyConsumptionListener);
		
		teacherView=view.findViewById(R.id.teacher_view);
		parentsView=view.findViewById(R.id.parents_view);
		
		listView=(ListView)view.findViewById(R.id.listview_contact_teacher);
		contactAdapter=new ContactAdapter(mCtx,data,idsNames,myId);
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(itemListerner);
		
		
		
		emptyView = (GifMovieView) view.findViewById(R.id.msg_empty_view);
		emptyView.setMovieResource(R.drawable.iportal_loading);
        emptyLayout=(LinearLayout) view.findViewById(R.id.msg_empty_layout);
	    
		// Shown by onPostExecute whenever a read yields no rows.
		noPersonView=SeuUtil.setListEmptyView(mCtx, listView, R.drawable.no_person);
		
		// A network refresh that failed earlier is offered for retry as soon as the view exists.
		if(ContactUtilNew.isErrorResult){
			showDialog();
		}
		
	    navBar.setOnTabSelectListener(new OnTabSelectListener() {
			@Override
			public void onTabSelect(int position) {
				// The source is the department name shown on the matching text view, not the
				// fixed tab title.
				dataSource=(position==0?teacherTextview:parentsTextview).getText().toString();
				initData();
			}
			@Override
			public void onTabReselect(int position) {
				
			}
		});

	}
	private boolean hasShow=false;
	/**
	 * Asks at most once per fragment instance whether to retry a failed contact download; hasShow
	 * also blocks later error events. Confirming forces a new download and cancelling just rereads
	 * local data. Both clear the shared error flag so initView does not raise the dialog again.
	 */
	private void showDialog(){
		if(hasShow){
			return;
		}
		AlertDialogUtil.confirm(mCtx, new AlertDialogConfirmListener() {

			@Override
			public void onConfirm() {

				ContactUtilNew.isErrorResult = false;
				ContactUtilNew.initContactFomeNet(mCtx, true);
			}

			@Override
			public void onCancel() {
				super.onCancel();
				ContactUtilNew.isErrorResult = false;
				initData();
			}

		}, "网络原因更新通讯录失败，是否重试？");
		hasShow=true;
	}


	//教师按钮监听
	private View.OnClickListener detailOnlineListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			 teacherFunction();
		}
	};

	//家长按钮监听
	private View.OnClickListener historyConsumptionListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			 parentsFunction();
		}
	};
	
	/**
	 * Selects the first department: takes dataSource from the teacher text view, moves the blue
	 * indicator under it, greys the other button, then reloads.
	 */
	private void teacherFunction(){
		dataSource=teacherTextview.getText().toString();
		
    	teacherView.setBackgroundColor(Color.parseColor("#34A7F9"));
    	parentsView.setBackgroundColor(getResources().getColor(R.color.white_bg));
    	teacherTextview.setTextColor(Color.parseColor("#5BB4F8"));
    	parentsTextview.setTextColor(Color.parseColor("#909092"));
    	
    	initData();
	}
	
    /**
     * Mirror of teacherFunction for the second department.
     */
    private void parentsFunction(){
    	
    	dataSource=parentsTextview.getText().toString();
    	
    	teacherView.setBackgroundColor(getResources().getColor(R.color.white_bg));
    	parentsView.setBackgroundColor(Color.parseColor("#34A7F9"));
    	teacherTextview.setTextColor(Color.parseColor("#909092"));
    	parentsTextview.setTextColor(Color.parseColor("#5BB4F8"));
    	
    	initData();
	}

	/**
	 * Reads comma-separated top department ids, e.g. "3,7", and appends each loaded department to
	 * topOrgs. A non-numeric id throws; the exception is logged and the loop ends, so fewer
	 * departments are added. With at least two, the buttons get the first two names and an empty
	 * dataSource defaults to the first. The read then runs with whatever dataSource holds.
	 */
	private void initData() {	
	    
		String ids=PreferenceUtil.getInstance(mCtx).queryPersistUserString("contact_toporgs");
		try {
			deptDao = DBHelper.getInstance(mCtx).getDeptDao();
			for(String id:ids.split(",")){
				topOrgs.add(deptDao.queryForId(Long.parseLong(id)));
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		if(topOrgs.size()>1){	    
		teacherTextview.setText(topOrgs.get(0).getName());
		parentsTextview.setText(topOrgs.get(1).getName());
		if(dataSource.length()==0){
			dataSource=topOrgs.get(0).getName();
		}
		}
    		// Loading runs off the main thread; the list is swapped only in onPostExecute.
    		new MyReadTask().execute();		
	}
	
	private long myId;

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		 
		// Cancelled results leave the frequent-contact marks unchanged.
		if(resultCode != Activity.RESULT_OK){
        	return;
        }
		
        //重新构造常用联系人
        if(requestCode == 3034){

        	//构造常用联系人
    		idsNames=PreferenceUtil.getInstance(mCtx).queryPersistUserString("general_contact");
    		// Rebuilds the adapter's frequent-contact ids from the preference and redraws, so the
    		// marks match what the detail screen saved.
    		contactAdapter.setIds(idsNames);   		
        	contactAdapter.notifyDataSetChanged();
        }
        
        // Same refresh for request code 3032.
        if(requestCode == 3032){
        	//构造常用联系人
        	idsNames=PreferenceUtil.getInstance(mCtx).queryPersistUserString("general_contact");
        	contactAdapter.setIds(idsNames); 
        	contactAdapter.notifyDataSetChanged();
        }
		
	}
	
	//为实现网络数据库同步更新，同步结束后重新调用刷新数据库
		
		@Subscribe
		public void onReciveChat(ContactInitCompleteEvent event){
			
			// Delivered through the Otto bus only while resumed. "ok" hides the loading layout and
			// rereads, then resets dataSource to the first top department. "error" offers the
			// retry dialog, which shows at most once.
			if(event.msg.equals("ok")){   //通讯录成功初始化了
				emptyLayout.setVisibility(View.GONE);
				//如果我们之前没有更新成功，则初始化的时候数据是空的，所以这里更新也是空的数据
				initData();
				if(topOrgs.size()>1){
					dataSource=topOrgs.get(0).getName();
				}
			}else if(event.msg.equals("error")){
				showDialog();			
			}
			
		}
	 	
	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);
		
		if (!hidden) {
			// The system flag is consumed here, so the check runs once each time the flag is set.
			// It also reloads the frequent-contact ids and current user id.
			if(PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isRefreshNWTContact)){
        		PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isRefreshNWTContact, false);
        		idsNames=PreferenceUtil.getInstance(mCtx).queryPersistUserString("general_contact");
    		    myId=SeuMobileUtil.getCurrentUserId();
    		    //更新通讯录
    		    long updateTime=PreferenceUtil.getInstance(activity).queryPersistUserLong(SettingManager.Contact_UpdateTime);
    		    
    		    // 43200000 ms is 12 hours. With an update 13 hours ago, the loading layout appears
    		    // and a non-forced network refresh starts; with one 2 hours ago, nothing is
    		    // fetched.
    		    if((System.currentTimeMillis()-updateTime)>43200000L) {
    		    	emptyLayout.setVisibility(View.VISIBLE);
    		    	ContactUtilNew.initContactFomeNet(mCtx, false);
    		    }
    		    
        	}
		}
    
	}
	
	@Override
	public void onResume() {
		// Image loading and bus delivery follow the fragment's resumed state. The registration
		// here is balanced by the unregister in onPause.
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
	    super.onResume();
	}
	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}
	
    /**
     * Builds the list for dataSource on a worker thread: sub-departments first, then people. It
     * returns an empty or partial list on errors, never null.
     */
    class MyReadTask extends AsyncTask<Object,Integer,List<ContactItem>>{

	    @Override

        protected List<ContactItem> doInBackground(Object... arg0) {
    		List<ContactItem> listtemp=new ArrayList<ContactItem>();
        	try {
				// Also reassigns the deptDao field from the worker thread.
				deptDao = DBHelper.getInstance(mCtx).getDeptDao();
				try {
					//搜索部门
					currentDept=(Department) deptDao.queryBuilder().orderBy("sort", true).where().eq("name", dataSource).queryForFirst();
					if(currentDept!=null){
						List<Department> subDepts = deptDao.queryBuilder()//
								.orderBy("sort", true)//
								.where().eq("parentDeptId", currentDept.getId())//
								.query();
						for (Department dept : subDepts) {
							listtemp.add(new ContactItem(dept));
						}
					}
					// Target type 330 lists sub-departments only; every other type also appends
					// the department's people.
					if(Urls.TargetType!=330 && currentDept!=null){
						//搜索用户
						Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
						GenericRawResults<String[]> rawResults;
						// These settings keep the department's own member order (du.sort); the
						// rest sort by pinyin.
						if(Urls.TargetType==701 || Urls.TargetType==121 || 
								Urls.NanWaiTeacher==1 || Urls.TargetType==241){
							rawResults = userDao.queryRaw(
								    "select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated" +
								    " from t_m_user u" +
								    " join t_m_dept_user du on u.id=du.userId where deptId=? order by du.sort",
									currentDept.getId()+""
								    );
						}else{
							rawResults = userDao.queryRaw(
								    "select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated" +
								    " from t_m_user u" +
								    " join t_m_dept_user du on u.id=du.userId where deptId=? order by u.pinyin",
									currentDept.getId()+""
								    );
						}
						
						// Column positions follow the select list: id, name, icon, hasPhoto, sex,
						// mobile, activated. A flag is true only when its value is 1. A
						// non-numeric value throws to the outer catch, and the items gathered so
						// far are still returned.
						for (String[] resultArray : rawResults) {
						    User user = new User();
						    user.setId(Long.parseLong(resultArray[0]));
						    user.setUserName(resultArray[1]);
						    user.setIconUrl(resultArray[2]);
						    user.setHasPhoto(Integer.parseInt(resultArray[3])==1);
						    user.setSex(resultArray[4]);
						    user.setMobilePhone(resultArray[5]);
						    user.setActivated(Integer.parseInt(resultArray[6])==1);
						    listtemp.add(new ContactItem(user));
						}
						rawResults.close();
					}

				} catch (SQLException e) {
	        		e.printStackTrace();
					SeuLogUtil.error(e);
				}
			} catch (Exception e1) {
				e1.printStackTrace();

				SeuLogUtil.error(e1);
			}
        	
			return listtemp;
        
        }
        
		 @Override
    	     protected void onPreExecute() {
			 super.onPreExecute();
    	        	
    	 }

		@Override
    	    protected void onPostExecute(List<ContactItem> result) {
			// The no-person view follows the result size; for example, a dataSource that matches
			// no department gives zero rows and shows it.
			if(result==null||result.size()==0){
				noPersonView.setVisibility(View.VISIBLE);
			}else{
				noPersonView.setVisibility(View.GONE);
			}
			// The loading layout stays while a network refresh is still running, because its
			// completion event will trigger another reload.
			if (!ContactUtilNew.isIniting) {
				//隐藏progress
				emptyLayout.setVisibility(View.GONE);
			}
			// Clearing and refilling the shared list in place keeps the adapter bound to the same
			// object.
			data.clear();
			data.addAll(result);
			contactAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
        }
        
        
    }


}
