/*
 * Shows the current user's favorite contacts. The list comes from Urls.FavoriteContacts_URL, and
 * its JSON is stored in persisted preferences under "general_contact". A background task then
 * matches that JSON against the local User and Friend tables to build ContactItem rows. Every
 * onResume sends a query, and a successful query or delete saves the returned array and reruns the
 * read task, whose onPostExecute refills the shared data list and redraws the adapter. With
 * fromType 0 each row gets a chat button; with fromType 1 rows can be added to the static
 * GroupMsgSelectReceiverActivity.dataOption receiver list, and fromSource 1 turns the title action
 * into a confirm that returns to group message editing.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgEditContentActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgSelectReceiverActivity;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SkinCornerTextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class GeneralContactActivity extends SudyActivity {

	/**
	 * The adapter gets this same list instance, so onPostExecute clears and refills it in place
	 * rather than replacing it, and click handlers index into it by row position.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ListView listView;
	private PersonalFavorAdapter favorAdapter;
	private long myId = 0;
	/**
	 * Avatar lookup results keyed by contact id; the read task merges them in with putAll and
	 * getView reads one per row, so a row drawn before the task finishes gets null.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private GifMovieView rightView;
	private TextView righttext;
	private TextView title;
	private ImageView backImg;
	private GifMovieView emptyView;
	/**
	 * Static, so every instance shares it: each onCreate overwrites it, and the adapter and read
	 * task read whatever the most recently created instance set.
	 */
	public static int fromType = 0;
	/**
	 * Stops a second long-press from opening another delete confirmation; cleared on cancel, on
	 * the server reply and at the end of every reload.
	 */
	private boolean deleting = false;

	/**
	 * Stays 0 unless the intent carries a nonzero "fromSource"; 1 puts the screen into group
	 * message selection.
	 */
	private int fromSource = 0;
	
	private Dao<User, Long> userDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general_contact);
		myId = SeuMobileUtil.getCurrentUserId();
		Intent intent = getIntent();
		
		// The extra is compared as a string: "1" gives 1, while a missing extra or any other value
		// such as "2" gives 0.
		if(intent.getStringExtra("fromType") != null && intent.getStringExtra("fromType").equals("1")){
			fromType = 1;
		}else{
			fromType = 0;
		}
		
		if(intent.getIntExtra("fromSource", 0) != 0){
			fromSource = intent.getIntExtra("fromSource", 0);
		}

		
		backImg = (ImageView) findViewById(R.id.title_back);
		title = (TextView) findViewById(R.id.title_name);
		rightView = (GifMovieView) findViewById(R.id.title_rightTv);
		righttext = (TextView) findViewById(R.id.right_text);

		
		backImg.setOnClickListener(backListener);
		
		title.setText("常用联系人");
		// When fromType is 1 the title icon gets no drawable or listener here.
		if(fromType == 0){
			rightView.setImageDrawable(getResources().getDrawable(
			R.drawable.addfriend));
			rightView.setOnClickListener(rightListener);
			righttext.setVisibility(View.GONE);
		}

		// This runs after the fromType branch, so in fromSource 1 the icon is always hidden and
		// the text view becomes the confirm action.
		if(fromSource == 1){
			rightView.setVisibility(View.GONE);
			righttext.setText("确定");
			righttext.setOnClickListener(rightListener2);
		}
		
		listView = (ListView) findViewById(R.id.general_contact_listview);

		favorAdapter = new PersonalFavorAdapter(this, data);
		listView.setAdapter(favorAdapter);
		// The list starts on a loading animation, which onPostExecute changes to the no_person
		// image when the loaded list is empty.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.iportal_loading);
		
        listView.setOnItemLongClickListener(itemLongClickListener);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Placeholder rows and any tap in fromSource 1 open nothing; other rows open the
				// detail screen with the contact's id and name.
				ContactItem user = data.get(position);
				if (user.isNoUser()) {
					return;
				}
				if(fromSource == 1){
					return;
				}
				Intent intent = new Intent(getApplicationContext(),
						ContactUserDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "GeneralContactActivity");
				intent.putExtra("userName", user.getName());
				intent.putExtra("user", user.getId());
				startActivity(intent);
			}
		});

	}

	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// ContactUtilNew.initContactFomeNet is started before ContactActivity opens in add
			// mode ("fromType" "1"); the new favorite shows up here after the next onResume query.
			ContactUtilNew.initContactFomeNet(GeneralContactActivity.this,false);
			Intent intent = new Intent(GeneralContactActivity.this,
					ContactActivity.class);
			intent.putExtra("fromType", "1");
			intent.putExtra("fromActivity", "addGeneralActivity");
			startActivity(intent);

		}
	};

	private View.OnClickListener rightListener2 = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(GeneralContactActivity.this,
					GroupMsgEditContentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	//如果栈中已存在该activity，则将其之上的activity销毁结束，并将该activity置于栈顶
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			// The result is set before finish() so the caller receives RESULT_OK when this screen
			// closes.
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			exitActivity();
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Returning true consumes the long press, so the normal item click does not also open
			// the detail screen.
			if(!deleting){
				deleting = true;
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
					@Override
					public void onConfirm() {
						final ContactItem item = data.get(position);
						// The id sent is read from the row at confirm time; deleting stays true
						// until the server replies.
						deleteGeneralContactFromNet(item.getId(), position);
					}
					
					@Override
					public void onCancel() {
						super.onCancel();
						deleting = false;
					}
				}, "您正在删除这个常用联系人，确认继续？");
			}
			return true;

		}
	};

	@SuppressLint("InflateParams")
	class PersonalFavorAdapter extends BaseAdapter {
		private List<ContactItem> data;
		private LayoutInflater inflater;
		private Context ctx;

		/**
		 * The adapter keeps the activity's list reference, so notifyDataSetChanged after the list
		 * is edited is enough to redraw.
		 */
		public PersonalFavorAdapter(Context ctx, List<ContactItem> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are contact ids, the same key used for the avatar map.
			return data.get(position).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ContactItem item = (ContactItem) getItem(position);

			ViewHolder holder;
			// Each row view and its child lookups are built once and cached in the tag; recycled
			// views only rebind data and listeners below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_general_contact,
						null);
				// 获得holder
				holder = new ViewHolder();
				holder.headImg = (CircleImageView) convertView
						.findViewById(R.id.item_general_contact_image);
				holder.funcLayout = (LinearLayout) convertView.findViewById(R.id.general_show_layout);
				holder.msgImg = (ImageView) convertView.findViewById(R.id.item_general_contact_msg);
				
				holder.addLayout = (LinearLayout) convertView.findViewById(R.id.general_add_layout);
				holder.addText = (SkinCornerTextView) convertView.findViewById(R.id.txt_user_general_add);
				holder.addedText = (TextView) convertView.findViewById(R.id.txt_user_general_added);
				
				holder.name = (TextView) convertView
						.findViewById(R.id.item_general_contact_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			/*
			 * 填充名字和头像
			 */
			holder.name.setText(item.getName());
			// result may be null when no avatar entry exists yet; the contact id is passed as
			// well.
			ShowHeadResult result = map.get(item.getId());
			ShowHeadUtil.getInstance(ctx).showListHead(result, holder.headImg,
					item.getId());

			/*
			 * 设置message的点击监听器
			 */
			if(fromType == 0){
				// With TargetType 241 the chat button layout is hidden even in normal mode.
				if(Urls.TargetType != 241){
					holder.funcLayout.setVisibility(View.VISIBLE);
				}else{
					holder.funcLayout.setVisibility(View.GONE);
				}
				holder.addLayout.setVisibility(View.GONE);
				// Rebound on every getView because the recycled view may have belonged to another
				// contact.
				holder.msgImg.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
	
						// Department items do nothing on tap; for people the ids are built as "u"
						// plus the current user's id and "u:" plus the contact's id.
						if (!item.isDept()) {
	
							Intent intent = new Intent(ctx,
									DialogPersonActivity.class);
	
							intent.putExtra("userId", "u" + SeuMobileUtil.getCurrentUserId());
							intent.putExtra("targetId", "u:" + item.getId());
							intent.putExtra("targetName", item.getName());
							ctx.startActivity(intent);
						}
	
					}
				});
			}else{
				holder.funcLayout.setVisibility(View.GONE);
				holder.addLayout.setVisibility(View.VISIBLE);
				
				// Rows already selected show the "added" label, whose listener does nothing; the
				// others show the add button.
				if(item.isAdd()){
					holder.addedText.setVisibility(View.VISIBLE);
					holder.addText.setVisibility(View.GONE);
					holder.addedText.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
				}else{
					holder.addedText.setVisibility(View.GONE);
					holder.addText.setVisibility(View.VISIBLE);
					holder.addText.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							
							// Marks the item, appends it to the shared receiver list and redraws,
							// so the row switches to the "added" label and its add button
							// disappears.
							item.setAdd(true);
							GroupMsgSelectReceiverActivity.dataOption.add(item);
							notifyDataSetChanged();
							
						}
					});
				}
			}


			return convertView;
		}

		private class ViewHolder {
			CircleImageView headImg;
			TextView name;
			LinearLayout funcLayout;
			ImageView msgImg;
			LinearLayout addLayout;
			SkinCornerTextView addText;
			TextView addedText;
			
		}
	}

	public void exitActivity(){
		finish();
	}
	private void initActionBar() {
	}
	
	/**
	 * initData runs from onResume, so the list is fetched again each time the screen comes back to
	 * the foreground.
	 */
	void initData(){
		getGeneralContactFromNet();
	}
	
	//删除 常用联系人
		public void deleteGeneralContactFromNet(long uId, final int position){

			// act=del with the contact's userId; setNeedLogin(true) is set on these params, as it
			// is for the query request.
			RequestParams params = new RequestParams();
			params.put("act", "del");
			params.put("userId", uId);
			params.setNeedLogin(true);
			
			SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler(){
				@Override
				public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					// On failure the list is left unchanged and only the guard is reset and the
					// rows redrawn.
					deleting = false;
					favorAdapter.notifyDataSetChanged();
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode,
						org.apache.http.Header[] headers,
						JSONObject response) {
					deleting = false;
					if (response != null) {
						JSONArray jsonArray;
						try {
							
							// "1" means success: the response's data array holds the new favorites
							// list, which replaces the stored JSON and is reloaded. Any other
							// result only logs the server's reason.
							if (response.getString("result").equals("1")) {
								//返回成功 把内容保存到 persistance中的general_contact 中并重新读取
								jsonArray = response.getJSONArray("data");
								PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("general_contact", jsonArray.toString());
								new MyReadGeneralContacterDBTask().execute();
								toast("删除成功");
							}else {
								String reason = response.getString("reason");
								SeuLogUtil.error(TAG, reason);
							}
							
						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
					}
					
					super.onSuccess(statusCode, headers, response);
				}
			});
		
		}
		
		

		/**
		 * 初始请求常用联系人数据
		 * 
		 */
		private void getGeneralContactFromNet() {
			// act=query with no other parameters returns the favorites list in the same
			// "result"/"data" format as the delete reply.
			RequestParams params = new RequestParams();
			params.put("act", "query");
			params.setNeedLogin(true);
			
			SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler(){
				
				@Override
				public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
					if (response != null) {
						JSONArray jsonArray;
						try {
							
							// Same handling as the delete reply: store the data array and rebuild
							// the rows in the background; otherwise log the reason.
							if (response.getString("result").equals("1")) {
								//返回成功 把内容 保存到 persistance中的general_contact 中
								jsonArray = response.getJSONArray("data");
								PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("general_contact", jsonArray.toString());
								
								new MyReadGeneralContacterDBTask().execute();

							}else {
								
								SeuLogUtil.error(TAG, response.getString("reason"));
							}
							
						} catch (JSONException e) {
							
							SeuLogUtil.error(e);
						}
					}
					
					super.onSuccess(statusCode, headers, response);
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
			
			

		}

		@Override
		protected void onResume() {
			super.onResume();
			initData();
			// Image loading is paused in onPause and resumed here, matching the activity's visible
			// period.
			ImageLoader.getInstance().resume();
		}

		@Override
		protected void onPause() {
			super.onPause();
			ImageLoader.getInstance().pause();
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// MainActivity.isLogin is static, so it is saved with the instance state and restored
			// below in case the process is recreated.
			outState.putBoolean("isLogin", MainActivity.isLogin);
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
		}
		
		
		/**
		 * 从数据库中读取常用联系人 设置data
		 */
		
		class MyReadGeneralContacterDBTask extends AsyncTask<Object, Integer, List<ContactItem>> {

			@Override
			protected List<ContactItem> doInBackground(Object... params) {
				List<ContactItem> list = new ArrayList<ContactItem>();
				// Reads the JSON saved by the last successful query or delete; an empty string
				// skips parsing and the avatar lookup entirely.
				String s = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("general_contact");	
				String[] uids = null;
				try {
					// Both DAOs come from the DBHelper singleton; a SQLException here or in any
					// query below abandons the loop and returns the rows built so far.
					userDao = DBHelper.getInstance(getApplicationContext()).getUserDao();
					QueryBuilder<Friend, Long> queryBuilder = DBHelper.getInstance(getApplicationContext()).getFriendDao().queryBuilder();
					if (s.length() > 0) {
						List<String> ids;	
						try {
							JSONArray jsonArray = new JSONArray(s);
							ids = new ArrayList<String>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = (JSONObject) jsonArray.getJSONObject(i);
								String id = object.getString("id");
								String name = object.getString("name");
								// Entries are skipped when the id is empty, equals the current
								// user's id or is the literal "null". For example, with myId 1001
								// an entry with id "1001" is left out.
								if (id != null && !"".equals(id)
										&& !id.equals(myId + "")
										&& !id.equals("null")) {
									ids.add(id);
									// Rows are filled from the first match: a User record, then
									// the first Friend row with this userId, then a stub built
									// from the JSON name.
									User user = userDao.queryForId(Long.parseLong(id));
									if (user != null){
										list.add(new ContactItem(user));
									}else{
										Friend friend = queryBuilder.where().eq("userId", Long.parseLong(id)).queryForFirst();
										if(friend != null){
											list.add(new ContactItem(friend));
										}else{
											// The stub has no photo and type "uc_u".
											ContactItem gcontacter = new ContactItem();
											// The stub id is parsed as a long, like the User and
											// Friend lookups.
											gcontacter.setId(Long.parseLong(id));
											gcontacter.setName(name);
											gcontacter.setHasPhoto(false);
											gcontacter.setType("uc_u");
											list.add(gcontacter);
										}
									}
									
								}
							}
							// The kept ids, excluding skipped entries, become the array used for
							// the batch avatar lookup below.
							uids = new String[ids.size()];
							uids = (String[]) ids.toArray(uids);
						} catch (JSONException e1) {
							e1.printStackTrace();
							SeuLogUtil.error(e1);
						}
						
						// Avatar results are merged into the shared map before the rows are
						// published, so the redraw after onPostExecute can use them.
						map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(uids));
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				return list;
				
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected void onPostExecute(List<ContactItem> result) {
				super.onPostExecute(result);
				// Runs on the UI thread, so replacing the list contents and notifying the adapter
				// happen together.
				data.clear();
				data.addAll(result);
				favorAdapter.notifyDataSetChanged();
				// In fromType 1 mode, rows whose id is already in the receiver list are marked as
				// added, except where the matching receiver entry is a department. For example, a
				// non-department receiver with id 42 makes contact 42 show the "added" label.
				if (fromType == 1 && GroupMsgSelectReceiverActivity.dataOption != null
						&& data != null && GroupMsgSelectReceiverActivity.dataOption.size() > 0
						&& data.size() > 0) {
					// 判断常用联系人是否已经被选中 如果被选中则置为选中状态
					for(ContactItem contactItem : data){
						for(ContactItem contactItem2 : GroupMsgSelectReceiverActivity.dataOption){
							if(contactItem2.getId() == contactItem.getId()){

                                if(!contactItem2.isDept()){
								contactItem.setAdd(true);
							}
							}

						}
					}
				}
				// With no contacts, the empty view's loading animation is replaced by the
				// no_person image.
				if (data == null || data.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_person);
				}
				// Also resets the delete guard, since a successful delete ends with this reload.
				deleting = false;
			}
			
		}
}
