/*
 * Shows an organisation tree from which the user picks group-message receivers, one level at a
 * time, in an XListView. The root level comes from an org request that fills the list with top
 * departments and files every department under its parent in orgsMap. Tapping a department drills
 * in and loads its rows from the per-level cache map, from the local database, or from a paged
 * user request, pushing the previous parent onto a stack. Back pops that stack and restores the
 * cached level, and at the root it finishes the activity. Picks go into the static dataOption list
 * shared with GroupMsgSelectReceiverActivity, and each row's added flag is derived from that list.
 */
package com.minonix.iportal.msg.groupmsg;

import static com.minonix.iportal.msg.groupmsg.GroupMsgSelectReceiverActivity.dataOption;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SkinCornerTextView;
import com.minonix.iportal.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's sparse-array hint is silenced because the maps here are keyed by boxed Long department or
 * user ids.
 */
@SuppressLint("UseSparseArrays")
public class GroupMsgOrgContacterActivity extends SudyActivity implements XListView.IXListViewListener {
	/**
	 * Rows currently shown. The adapter holds this same list, so clearing or filling it and then
	 * calling notifyDataSetChanged is how each level change reaches the screen.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private GroupMessageOrgContacterAdapter adapter;
	private XListView orgContacterLsitview;
	/**
	 * Department whose level is on screen. 0 stands for the root level, which is also the key the
	 * root rows are cached under in map.
	 */
	private long currentParentId = 0;
	/**
	 * Parent of the level on screen, that is, the level back returns to. It is set to the entry
	 * pushed last onto currentParentParentIds.
	 */
	private long currentParentParentId = 0;
	/**
	 * Next page of users to request for the current department. It is reset to 1 on each drill-in
	 * and refresh, advanced after a non-empty reply, and re-derived from the cached user count
	 * when a level is restored.
	 */
	private long page = 1;
	/**
	 * Page size sent with user requests. It is also the threshold below which a reply ends paging,
	 * and the row count below which the root level turns loading more off.
	 */
	private long pageSize = 10;
	/**
	 * Navigation depth. onCreate makes it 1 for the root, each department tap adds one and each
	 * back subtracts one; when it reaches 0 the activity finishes.
	 */
	private int count = 0;

	/**
	 * Rows last shown for each department level, keyed by department id. An entry is saved after
	 * every load and read back when a level is re-entered or returned to.
	 */
	private Map<Long, List<ContactItem>> map = new HashMap<Long, List<ContactItem>>();
	/**
	 * Stack of parent ids: a drill-in pushes one and exitActivity pops one.
	 */
	private List<Long> currentParentParentIds = new ArrayList<Long>();
	/**
	 * Head-image results by user id. They are merged in after each batch of users and read by the
	 * adapter when it binds a user row.
	 */
	private Map<Long,ShowHeadResult> resultMap = new HashMap<Long,ShowHeadResult>();

	/**
	 * Read by initData to pick the root department request.
	 */
	public boolean initRootDept = false;
	/**
	 * Child departments grouped by parent id, filled by getDeptsFromNet, with top departments
	 * filed under 0. A drill-in puts these ahead of the department's users.
	 */
	public Map<Long, List<ContactItem>> orgsMap = new HashMap<Long, List<ContactItem>>();
	private DBHelper dbHelper;

	/**
	 * Whether each opened department's members may be fetched from the server. getUserFromNet
	 * reads this by currentParentId, and the root entry is false.
	 */
	private Map<Long, Boolean> permMap = new HashMap<Long, Boolean>();

	private AdapterView.OnItemClickListener itemClicklistener = new AdapterView.OnItemClickListener() {
		// Time of the last accepted tap. Taps arriving within 200 ms of it are dropped, so a
		// double tap does not drill in twice.
		private long lastClickTime=0;
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(System.currentTimeMillis()-lastClickTime<200)
			{
				return;
			}
			lastClickTime=System.currentTimeMillis();
			//既然是点击组织，那么肯定不是Root
			if (data.get(position-1).isDept()) {
				count++;
				page = 1;

				// The tapped department's parent becomes the back target. It is pushed so that
				// exitActivity can unwind several levels in order.
				currentParentParentId = (data.get(position-1).getParentDeptId());
				currentParentParentIds.add(currentParentParentId);

				currentParentId = data.get(position-1).getId();

				// The permission flag is recorded before any load, because getUserFromNet looks it
				// up by the new currentParentId.
				permMap.put(currentParentId, data.get(position-1).isHasPerm());
				adapter.notifyDataSetChanged();
				// A level visited before is restored from the cache without touching the database
				// or the network.
				if (map.get(currentParentId) != null) {
					data.clear();
					int userCount = 0;
					for (ContactItem c : map.get(currentParentId)) {
						data.add(c);
						if (!c.isDept()) {
							userCount++;
						}
					}
					// The next page is rebuilt from how many users the cached level holds. With a
					// page size of 10, 20 cached users give page 3 and 25 give page 4.
					if (userCount % SettingManager.PageSize == 0) {
						page = userCount / SettingManager.PageSize + 1;
					} else {
						page = userCount / SettingManager.PageSize + 2;
					}

					// Loading more stays on only when the cached user count is a positive exact
					// multiple of the page size, meaning the last page fetched was full. 0 users
					// or a partial last page turn it off.
					if (userCount==0) {
						orgContacterLsitview.setPullLoadEnable(false);
					} else if(userCount%SettingManager.PageSize<SettingManager.PageSize&&userCount%SettingManager.PageSize>0) {
						orgContacterLsitview.setPullLoadEnable(false);
					}else if (userCount%SettingManager.PageSize==0){
						orgContacterLsitview.setPullLoadEnable(true);
					}
					
					// Users whose own department is already in dataOption are also shown as added.
					if (data!=null&&data.size()>0) {
						for (ContactItem contactItem : data) {
							if (!contactItem.isDept()) {
								boolean isContain = contain(contactItem.getParentDeptId(),dataOption);
								if (isContain) {
									contactItem.setAdd(true);
								}
							}
						}
					}

					adapter.notifyDataSetChanged();

					orgContacterLsitview.setSelection(0);
				} else {
					//检查数据库中是否有数据
					Department tempDept = null;
					// The local copy of the department decides whether users can be read from the
					// database instead of the server.
					try {
						tempDept = getHelper().getDeptDao().queryForId(currentParentId);
					} catch (SQLException e1) {
						e1.printStackTrace();
						SeuLogUtil.error(e1);
					}
					// Permission comes from the tapped row, not the stored record: the matching
					// department row in the outgoing list replaces the database copy.
					if (tempDept != null&&data!=null) {
						for(ContactItem contactItem :data){
							if (contactItem.isDept()&&tempDept.getId()==contactItem.getId()) {
								tempDept = contactItem.convert2Department();
							}
						}
					}
					// Old rows are cleared before either branch, so getUserFromNet starts the
					// level from an empty list.
					data.clear();
					if (tempDept != null&&tempDept.isHasPerm()) {
						try {
							// Database path: the child departments from orgsMap come first, then
							// the department's users joined through t_m_dept_user in id order.
							List<ContactItem> list = orgsMap.get(currentParentId);
							List<ContactItem> userList = new ArrayList<ContactItem>();
							if (list!=null){
								userList.addAll(list);
							}
							GenericRawResults<String[]> results = getHelper().getUserDao().queryRaw("select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by u.id", currentParentId+"");
							Iterator<String[]> ite = results.iterator();
							List<User> users = new ArrayList<User>();
							while(ite.hasNext()){
								String[] s = ite.next();
								User u = new User();
								u.setId(Long.parseLong(s[0]));
								u.setUserName(s[1]);
								u.setIconUrl(s[2]);
								// hasPhoto and isActivated come back as integer strings, where 1
								// means true.
								u.setHasPhoto(Integer.parseInt(s[3])==1);
								u.setSex(s[4]);
								u.setActivated(Integer.parseInt(s[5])==1);
								u.setOrgId(currentParentId);
								users.add(u);
								userList.add(new ContactItem(u));
							}

							// The new users' ids, as strings, are passed to ShowHeadUtil to fetch
							// head results for these rows.
							String[] uid = new String[users.size()];
							for (int i = 0; i < users.size(); i++) {
								uid[i] = users.get(i).getId()+ "";
							}
							Map<Long, ShowHeadResult> resultMap2 = new HashMap<Long, ShowHeadResult>();
							resultMap2 = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(uid);
							resultMap.putAll(resultMap2);
							results.close();
							data.clear();
							adapter.notifyDataSetChanged();
							data.addAll(userList);
							// A row counts as added when dataOption holds an entry with the same
							// id and the same kind. This keeps a user and a department that share
							// an id apart.
							if(dataOption!=null&&data!=null&&dataOption.size()>0&&data.size()>0)
							{
								for(ContactItem contactItem:data)
								{
									for(ContactItem item:dataOption)
									{
										if(item.getId()==contactItem.getId()&&!item.isDept()&&!contactItem.isDept())
										{
											contactItem.setAdd(true);
										}
										if(item.getId()==contactItem.getId()&&item.isDept()&&contactItem.isDept())
										{
											contactItem.setAdd(true);
										}
									}
								}
							}
							if (data!=null&&data.size()>0) {
								for (ContactItem contactItem : data) {
									if (!contactItem.isDept()) {
										boolean isContain = contain(contactItem.getParentDeptId(),dataOption);
										if (isContain) {
											contactItem.setAdd(true);
										}
									}
								}
							}
							// A separate list is cached, so clearing data later leaves the cached
							// level intact; the items themselves are shared between the two lists.
							List<ContactItem> list2 = new ArrayList<ContactItem>();
							list2.addAll(data);
							map.put(currentParentId, list2);
							adapter.notifyDataSetChanged();
							orgContacterLsitview.setSelection(0);
						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						// The database gives the whole department at once, so there is nothing
						// more to page.
						orgContacterLsitview.setPullLoadEnable(false);
					} else {
						
						// With no local record, or no permission on the tapped row, the level is
						// loaded through the server path instead.
						getUserFromNet();
					}
					
				}
			}
		}
	};

	/**
	 * Fetches the shared DBHelper on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if(dbHelper==null){
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Confirm opens the content editor, clearing the activities above an existing instance
			// of it. It then returns RESULT_OK and closes this picker.
			Intent intent = new Intent(GroupMsgOrgContacterActivity.this,GroupMsgEditContentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			setResult(RESULT_OK,intent);
			finish();
		}
	};
	private ImageView backImg;
	private TextView title;
	private TextView righttext;
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		// Added flags are recomputed from dataOption each time the screen resumes. First each row
		// is reset to whether it is selected itself; then users under a selected department are
		// marked as well.
		boolean isContain = false;
		if(dataOption!=null&&data!=null&&data.size()>0)
		{
			for(ContactItem contactItem:data)
			{
				isContain = false;
				for(ContactItem item:dataOption)
				{
					if(item.getId()==contactItem.getId()&&!item.isDept()&&!contactItem.isDept())
					{
						isContain = true;
					}
					if(item.getId()==contactItem.getId()&&item.isDept()&&contactItem.isDept())
					{
						isContain = true;
					}
				}
				contactItem.setAdd(isContain);
			}
		}
		if (data!=null&&data.size()>0) {
			for (ContactItem contactItem : data) {
				if (!contactItem.isDept()) {
					isContain = contain(contactItem.getParentDeptId(),dataOption);
					if (isContain) {
						contactItem.setAdd(true);
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate so the base class sees the value during its own setup.
        isNeedToolbar=false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_receiver_org);
		backImg = (ImageView)findViewById(R.id.title_back);
		title = (TextView)findViewById(R.id.title_name);
		righttext = (TextView)findViewById(R.id.title_rightTv);
		backImg.setOnClickListener(backListener);
		title.setText("选择收信人");
		righttext.setText("确定");
		righttext.setOnClickListener(rightListener);
		//如果是root节点，不可点击
		permMap.put(Long.valueOf(0), false);
		orgContacterLsitview = (XListView) findViewById(R.id.org_contacter_lsitview);
		adapter = new GroupMessageOrgContacterAdapter(this, data);
		orgContacterLsitview.setAdapter(adapter);
		orgContacterLsitview.setXListViewListener(this);
		orgContacterLsitview.setPullRefreshEnable(true);
		orgContacterLsitview.setOnItemClickListener(itemClicklistener);

		// The root level counts as depth 1, so pressing back at the root finishes the activity.
		count++;
        // Without a logged-in user nothing is loaded and the screen closes.
        if(SeuMobileUtil.getCurrentUser()==null){
            finish();
            return;
        }
			initData();
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}
	
	/**
	 * Shared by the title arrow and the system back key. It goes up one level, or finishes when
	 * the depth drops to 0.
	 */
	public void exitActivity() {
		count--;
		if (count != 0) {
			data.clear();
			adapter.notifyDataSetChanged();
			int userCount = 0;
			// The parent level is rebuilt from the cache entry saved when it was loaded. The page
			// and loading-more state are derived the same way as in a cached drill-in.
			for (ContactItem c : map.get(currentParentParentId)) {
				data.add(c);
				if (!c.isDept()) {
					userCount++;
				}
			}
			if (userCount % SettingManager.PageSize == 0) {
				page = userCount / SettingManager.PageSize + 1;
			} else {
				page = userCount / SettingManager.PageSize + 2;
			}
			if (userCount==0) {
				orgContacterLsitview.setPullLoadEnable(false);
			} else if(userCount%SettingManager.PageSize<SettingManager.PageSize&&userCount%SettingManager.PageSize>0) {
				orgContacterLsitview.setPullLoadEnable(false);
			}else if (userCount%SettingManager.PageSize==0){
				orgContacterLsitview.setPullLoadEnable(true);
			}

			// Pops the stack: the former parent becomes the current level, and the new top entry
			// (or 0 at the root) becomes the back target.
			currentParentParentIds.remove(currentParentParentIds.size() - 1);
			currentParentId = currentParentParentId;
			if (currentParentParentIds.size() > 0) {
				currentParentParentId = currentParentParentIds
						.get(currentParentParentIds.size() - 1);
			} else {
				currentParentParentId = 0;
			}
			adapter.notifyDataSetChanged();
			orgContacterLsitview.setSelection(1);
		} else {
			finish();
		}
	}

	/**
	 * Binds the activity's row list, shared by reference, to item_group_message_receiver rows. Its
	 * add button writes straight into dataOption.
	 */
	private class GroupMessageOrgContacterAdapter extends BaseAdapter {
		private List<ContactItem> data;
		private Context ctx;
		private LayoutInflater inflater;

		public GroupMessageOrgContacterAdapter(Context ctx,
				List<ContactItem> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return data.get(position).getId();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ContactItem item = (ContactItem) getItem(position);
                  ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_group_message_receiver, null);
                    holder = new ViewHolder();

                    holder.contacterName = (TextView) convertView.findViewById(R.id.contacter_name);
                    holder.contacterImg = (ImageView) convertView.findViewById(R.id.contacter_img);
                    holder.addView = (SkinCornerTextView) convertView.findViewById(R.id.group_msg_add_view);
                    holder.addedView = (TextView) convertView.findViewById(R.id.group_msg_added_view);
                    holder.contacterAddArrow = (ImageView) convertView.findViewById(R.id.contacter_add_arrow);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
			// Only departments show the drill-in arrow. INVISIBLE, unlike GONE, keeps the arrow's
			// space on user rows.
			if (item.isDept()) {

				holder.contacterAddArrow.setVisibility(View.VISIBLE);
			} else {
				holder.contacterAddArrow.setVisibility(View.INVISIBLE);
			}
			// Departments without permission get neither control, so they can be opened but not
			// picked as a whole.
			if (item.isDept()&&!item.isHasPerm()) {
				holder.addedView.setVisibility(View.GONE);
				holder.addView.setVisibility(View.GONE);
			}else{
				if (!item.isAdd()) {
					holder.addView.setVisibility(View.VISIBLE);
					holder.addedView.setVisibility(View.GONE);
				} else {
					holder.addedView.setVisibility(View.VISIBLE);
					holder.addView.setVisibility(View.GONE);
				}

				// A new listener is set on each bind because a recycled view may now show another
				// item. The listener captures this row's position and item.
				holder.addView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// While the item's flag stays set, further taps do nothing, so the item is
						// not appended to dataOption twice.
						if (!item.isAdd()) {
							item.setAdd(true);
							if (dataOption != null) {
								dataOption.add(data.get(position));
							}
							notifyDataSetChanged();
						}
					}
				});
			}
			holder.contacterName.setText(item.getName());
			// User rows show their head image through resultMap; departments use a fixed group
			// icon.
			if (!item.isDept()){
				ShowHeadUtil.getInstance(ctx).showListHead(resultMap.get(item.getId()), holder.contacterImg,item.getId());
			}else{
				holder.contacterImg.setImageResource(R.drawable.group_round);
			}
			convertView.setTag(holder);
			return convertView;

		}

		private class ViewHolder{
			TextView contacterName;
			ImageView contacterImg;
			SkinCornerTextView addView;
			TextView addedView;
			ImageView contacterAddArrow;
		}
	}

	/**
	 * Loads the current department's users page by page from the server. When the department lacks
	 * permission, or no current department is set, it shows only the subdepartments from orgsMap.
	 * Either way the rows are cached in map and the added flags are refreshed.
	 */
	private void getUserFromNet() {
		orgContacterLsitview.setPullLoadEnable(true);

		boolean isHasPerm = permMap.get(currentParentId);
		if (GroupMsgSelectRolesActivity.currentDept!=null&&isHasPerm) {
			RequestParams requestParams = new RequestParams();
			// Remembered so that a reply for a department the user has already left can be
			// discarded.
			final long requestParentId = currentParentId;
			requestParams.put("parentId", String.valueOf(currentParentId));
			requestParams.put("pageSize", String.valueOf(pageSize));
			requestParams.put("page", String.valueOf(page));
			requestParams.setNeedLogin(true);
			SeuHttpClient.getClient().post(Urls.FetchUser17_5_Url, requestParams, new SudyJsonHttpResponseHandler(){
				//获取人员
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					isRefreshing = false;
					isLoadingMore = false;
					orgContacterLsitview.stopLoadMore();
					orgContacterLsitview.stopRefresh();
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					// For a stale reply only the loading indicators are reset; data is left alone.
					if (requestParentId != currentParentId) {
						isRefreshing = false;
						isLoadingMore = false;
						orgContacterLsitview.stopLoadMore();
						orgContacterLsitview.stopRefresh();
						super.onSuccess(statusCode, headers, response);
						return;
					}
					if (response!=null) 
					{
						try {
							if (response.getString("result").equals("1")) {
								//第一页时先加上下级部门
								if (page==1&&orgsMap.get(currentParentId)!=null&&orgsMap.get(currentParentId).size()>0) {
									// The first page of a level begins with its subdepartments.
									data.addAll(orgsMap.get(currentParentId));
								}
								JSONArray dataArray = response.getJSONArray("data");
								if (dataArray.length()>0) {
									// The page advances only when users came back, so an empty
									// reply asks for the same page next time.
									page++;
									List<User> users = new ArrayList<User>();
									for (int i = 0; i < dataArray.length(); i++) {
										JSONObject user = dataArray.getJSONObject(i);
										User u = new User();
										u.setId(Long.parseLong(String.valueOf(user.get("userId"))));
										u.setUserName(user.getString("userName"));
										// The icon URL is built from userId rather than read from
										// the reply.
										u.setIconUrl("/_ids/parsePicServlet?userId="+user.get("userId").toString());
										// A missing hasPhoto counts as having a photo; only the
										// value "0" means none.
										boolean hasPhoto = (!user.has("hasPhoto")||user.getString("hasPhoto")==null||!user.getString("hasPhoto").equals("0"));
										u.setHasPhoto(hasPhoto);
										u.setOrgId(Long.parseLong(user.get("orgId").toString()));
										ContactItem item = new ContactItem(u);
										// Each row gets the requested department as its parent, so
										// it is marked added when that department is selected.
										item.setParentDeptId(currentParentId);
										data.add(item);
										users.add(u);
									}

									String[] uid = new String[users.size()];
									for (int i = 0; i < users.size(); i++) {
										uid[i] = users.get(i).getId()+ "";
									}
									Map<Long, ShowHeadResult> resultMap2 = new HashMap<Long, ShowHeadResult>();
									resultMap2 = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(uid);
									resultMap.putAll(resultMap2);
								}
								// A page shorter than pageSize is the last one. With pageSize 10,
								// a reply of 7 users turns loading more off, while a reply of 10
								// leaves it on.
								if (dataArray.length()<pageSize) {
									orgContacterLsitview.setPullLoadEnable(false);
								}
								if(dataOption!=null&&data!=null&&dataOption.size()>0&&data.size()>0)
								{
									for(ContactItem contactItem:data)
									{
										for(ContactItem item:dataOption)
										{
											if(item.getId()==contactItem.getId()&&!item.isDept()&&!contactItem.isDept())
											{
												contactItem.setAdd(true);
											}
											if(item.getId()==contactItem.getId()&&item.isDept()&&contactItem.isDept())
											{
												contactItem.setAdd(true);
											}
										}
									}
								}
								if (data!=null&&data.size()>0) {
									for (ContactItem contactItem : data) {
										if (!contactItem.isDept()) {
											long d = contactItem.getParentDeptId();
											boolean isContain = contain(d,dataOption);
											if (isContain) {
												contactItem.setAdd(true);
											}
										}
									}
								}
								List<ContactItem> list2 = new ArrayList<ContactItem>();
								list2.addAll(data);
								map.put(currentParentId, list2);
								
								isRefreshing = false;
								isLoadingMore = false;
								adapter.notifyDataSetChanged();
								orgContacterLsitview.stopLoadMore();
								orgContacterLsitview.stopRefresh();
							} else {
								SeuLogUtil.error(TAG, "获取json数据失败");
								isRefreshing = false;
								isLoadingMore = false;
								orgContacterLsitview.stopLoadMore();
								orgContacterLsitview.stopRefresh();
							}
						} catch (JSONException e) {
							// A malformed reply ends paging for this level.
							SeuLogUtil.error(e);
							orgContacterLsitview.stopLoadMore();
							orgContacterLsitview.setPullLoadEnable(false);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}
			});
			
			
		} else {
			//检查orgsMap中是否有数据
			if (page==1&&data.isEmpty()&&orgsMap.get(currentParentId)!=null&&orgsMap.get(currentParentId).size()>0) {
				// Subdepartments are added only while the list is still empty on the first page,
				// so a repeated call does not list them twice.
				data.addAll(orgsMap.get(currentParentId));
			}
			if(dataOption!=null&&data!=null&&dataOption.size()>0&&data.size()>0)
			{
				for(ContactItem contactItem:data)
				{
					for(ContactItem item:dataOption)
					{
						if(item.getId()==contactItem.getId()&&!item.isDept()&&!contactItem.isDept())
						{
							contactItem.setAdd(true);
						}
						if(item.getId()==contactItem.getId()&&item.isDept()&&contactItem.isDept())
						{
							contactItem.setAdd(true);
						}
					}
				}
			}
			if (data!=null&&data.size()>0) {
				for (ContactItem contactItem : data) {
					if (!contactItem.isDept()) {
						boolean isContain = contain(contactItem.getParentDeptId(),dataOption);
						if (isContain) {
							contactItem.setAdd(true);
						}
					}
				}
			}
			List<ContactItem> list2 = new ArrayList<ContactItem>();
			list2.addAll(data);
			map.put(currentParentId, list2);
			isRefreshing = false;
			isLoadingMore = false;
			adapter.notifyDataSetChanged();
			// There is nothing to page in this branch, since no users are requested.
			orgContacterLsitview.setPullLoadEnable(false);
			orgContacterLsitview.stopLoadMore();
			orgContacterLsitview.stopRefresh();
		}
	}
	
	/**
	 * Fetches the organisation tree for GroupMsgSelectRolesActivity.currentDept and builds the
	 * root level from it. Without a current department it returns early, leaving loading more
	 * enabled.
	 */
	private void getDeptsFromNet() {
		orgContacterLsitview.setPullLoadEnable(true);
        if(GroupMsgSelectRolesActivity.currentDept==null){
            return;
        }
        long id=GroupMsgSelectRolesActivity.currentDept.getId();
        // An id of -1 switches the request to type 0, keyed by the current user's id. Any other id
        // uses type 1, keyed by the department id: department 42, for example, sends type 1 and
        // ouId "42".
        String ouId= id==-1?""+SeuMobileUtil.getCurrentUserId():""+id;
		RequestParams requestParams = new RequestParams();
		requestParams.put("type", id==-1?0:1);
		requestParams.put("ouId",ouId);
		requestParams.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FetchOrg17_5_Url,
                requestParams,
                new SudyJsonHttpResponseHandler() {
				//获取部门
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					isRefreshing = false;
					orgContacterLsitview.stopLoadMore();
					orgContacterLsitview.stopRefresh();
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					if (response!=null) 
					{
						try {
							if (response.getString("result").equals("1")) {
								JSONObject resultOrgs = response.getJSONObject("data");
								JSONArray dataArray = resultOrgs.getJSONArray("orgs");
								
								if (dataArray.length()>0) {
									for (int i = 0; i < dataArray.length(); i++) {
										JSONArray topArray = resultOrgs.getJSONArray("tops");
										JSONObject dept = dataArray.getJSONObject(i);
										Department d = new Department();
										d.setId(Long.parseLong(dept.get("deptId").toString()));
										d.setName(dept.get("deptName").toString());
										d.setParentDeptId(Long.parseLong(dept.get("parentDeptId").toString()));
										boolean hasPerm = (!dept.has("hasPerm")||dept.getString("hasPerm").equals("1"));
										d.setHasPerm(hasPerm);
										ContactItem item = new ContactItem(d);
										// Departments listed in tops become root rows: their
										// parent is reset to 0 and they are shown now.
										if (topArray.length()>0) {
											for (int j = 0; j < topArray.length(); j++) {
												if (topArray.get(j).toString().equals(item.getId()+"")) {
													item.setParentDeptId(0);
													data.add(item);
												}
											}
										}
										// Every department, top or not, is filed under its parent
										// id so that a drill-in can find its subdepartments. The
										// contains check relies on ContactItem equality to skip
										// repeats.
										List<ContactItem> list = orgsMap.get(item.getParentDeptId());
										if (list==null){
											list = new ArrayList<>();
										}
										if(!list.contains(item)) {
											list.add(item);
										}
										orgsMap.put(item.getParentDeptId(), list);
									}
								}
								if(dataOption!=null&&data!=null&&dataOption.size()>0&&data.size()>0)
								{
									for(ContactItem contactItem:data)
									{
										for(ContactItem item:dataOption)
										{
											if(item.getId()==contactItem.getId()&&!item.isDept()&&!contactItem.isDept())
											{
												contactItem.setAdd(true);
											}
											if(item.getId()==contactItem.getId()&&item.isDept()&&contactItem.isDept())
											{
												contactItem.setAdd(true);
											}
										}
									}
								}
								if (data!=null&&data.size()>0) {
									for (ContactItem contactItem : data) {
										if (!contactItem.isDept()) {
											long d = contactItem.getParentDeptId();
											boolean isContain = contain(d,dataOption);
											if (isContain) {
												contactItem.setAdd(true);
											}
										}
									}
								}
								List<ContactItem> list = new ArrayList<ContactItem>();
								list.addAll(data);
								// At the root currentParentId is 0, so this is the entry
								// exitActivity reads when it returns to the top level.
								map.put(currentParentId, list);
								// Loading more is offered only when at least pageSize rows are
								// shown.
								if (data.size() < pageSize) {
									orgContacterLsitview.setPullLoadEnable(false);
								} else {
									orgContacterLsitview.setPullLoadEnable(true);
								}
								isRefreshing = false;
								adapter.notifyDataSetChanged();
								orgContacterLsitview.stopLoadMore();
								orgContacterLsitview.stopRefresh();
							} else {
								SeuLogUtil.error(TAG, "获取json数据失败");
								isRefreshing = false;
								orgContacterLsitview.stopLoadMore();
								orgContacterLsitview.stopRefresh();
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
							orgContacterLsitview.stopLoadMore();
							orgContacterLsitview.setPullLoadEnable(false);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}
			});
		
	}
	/**
	 * Reports whether any department in dataOptionList has the given id, which marks users whose
	 * department is selected. Non-department entries never match, and the loop stops after the
	 * first match.
	 */
	private boolean contain(long resultDeptParentId,List<ContactItem> dataOptionList){
		boolean contained = false;
		for (ContactItem c : dataOptionList) {
			if (contained) {
				break;
			}
			if (c.isDept()&&resultDeptParentId==c.getId()) {
				contained = true;
			}
		}
		return contained;
	}

	private void initData() {
		// The flag is set just before it is tested, so this path always requests the root
		// departments.
		data.clear();
		adapter.notifyDataSetChanged();
		initRootDept = true;
		if (initRootDept) {
			initRootDept = false;
			getDeptsFromNet();
		} else {
			getUserFromNet();
		}
	}

	/**
	 * Keeps refreshes from overlapping. onRefresh sets it and the request callbacks clear it.
	 */
	private boolean isRefreshing = false;

	@Override
	protected void onPause() {
		// Image loading is paused while the screen is hidden and resumed in onResume.
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	/**
	 * Keeps load-more requests from overlapping; it is cleared when a user request finishes.
	 */
	private boolean isLoadingMore = false;
	private void loadMore() {
		getUserFromNet();
	}

	@Override
	public void onRefresh() {
		if (isRefreshing) {
			return;
		}
		isRefreshing = true;
		data.clear();
		adapter.notifyDataSetChanged();
		
		page = 1;
		// At depth 1 the root tree is reloaded. Deeper levels reload the current department's
		// users from page 1.
		if (count == 1) {
			getDeptsFromNet();
		} else {
			getUserFromNet();
		}
	}

	@Override
	public void onLoadMore() {
		if (isLoadingMore) {
			return;
		}
		isLoadingMore = true;
		loadMore();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// currentDept is a static field, which does not survive the process being recreated, so it
		// is put into the saved state here.
		outState.putSerializable("currentDept", GroupMsgSelectRolesActivity.currentDept);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After the activity is recreated, it returns to the root level. The static current
		// department is taken back from the saved state, and the root is refreshed only when
		// onCreate could not request it because the department was missing.
		boolean needRefresh = GroupMsgSelectRolesActivity.currentDept == null;
		GroupMsgSelectRolesActivity.currentDept = (Department)savedInstanceState.get("currentDept");
		currentParentId = 0;
		count = 1;
		if (needRefresh) {
			onRefresh();
		}
	}
}
