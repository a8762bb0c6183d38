/*
 * Searches organisation users by keyword and lets the user mark results as group-message
 * receivers. Tapping search resets paging and the list, then `initData` posts one paged request.
 * The success handler turns each page into contact items and appends them to `data`, and loads
 * head images into `resultMap`. It also marks items already chosen in the static
 * `GroupMsgSelectReceiverActivity.dataOption`, or whose parent department is chosen there. The
 * adapter renders `data`, and its add button appends items to that same shared list. The scope of
 * the search comes from the static `GroupMsgSelectRolesActivity.currentDept`.
 */
package com.minonix.iportal.msg.groupmsg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own XListView listener, so pull-to-refresh and load-more both arrive at
 * `onRefresh` and `onLoadMore`.
 */
public class GroupMsgOrgUserSerarchActivity extends SudyActivity implements XListView.IXListViewListener{

	private XListView listView;
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private GroupMessageSelectReceiverAdapter adapter;
	private ImageView searchBack;
	private EditText searchEdit;
	private ImageView searchImg;
	private GifMovieView emptyView;
	/**
	 * Static so that the cancel listener of the progress dialog always reads the handle of the
	 * latest request. The field is shared by every instance of this activity.
	 */
	private static RequestHandle getOrgUserHandler;

	private String searchContent;
	/**
	 * One-based page index. It advances only after a page that returned rows, and refresh or a new
	 * search resets it to 1.
	 */
	private long page = 1;
	/**
	 * Page size sent to the server. It is also the threshold below which load-more is switched
	 * off.
	 */
	private long pageSize = 10;
	/**
	 * Gate for `initData`. It is false while a request is in flight and is set back to true in
	 * both the success and failure callbacks, so only one request runs at a time.
	 */
	private boolean needNet = true;
	
	/**
	 * Head results keyed by user id, read by the adapter. Each response merges in new entries and
	 * nothing is ever removed.
	 */
	private Map<Long, ShowHeadResult> resultMap = new HashMap<Long, ShowHeadResult>();
	private static ProgressDialog progressDialog;
	
    private LinearLayout clearsell;
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is shown only while the box holds text.
            if (s.toString().length() > 0) {
                clearsell.setVisibility(View.VISIBLE);
            } else {
                clearsell.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
	
    private View.OnClickListener clearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Setting empty text also fires the watcher, which hides the clear button.
            searchEdit.setText("");
            data.clear();
            adapter.notifyDataSetChanged();
            // `emptyView` exists only after a first search has run. Here it switches to the
            // no-person image.
            if(emptyView != null) {
				cancleDialogProgress();
				emptyView.setMovieResource(R.drawable.no_person);
			}
        }
    };
    
    private boolean isSearching = false;
	
    private View.OnClickListener searchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// Ignores taps while a search is pending. The flag is reset only in the response
        	// callbacks.
        	if(isSearching) {
        		return;
        	}
    		searchContent = searchEdit.getText().toString().trim();
    		// Each new search starts again from page 1 with an empty list and load-more enabled.
    		listView.setPullLoadEnable(true);
    		page = 1;
    		data.clear();
    		adapter.notifyDataSetChanged();
    		try {
				
    			// After trimming, input that is empty or only whitespace gives a toast and sends
    			// no request.
    			if(!searchContent.equals("")) {
    				
    				// Only this target type shows a cancellable progress dialog. Every other type
    				// relies on the loading image of the empty view.
    				if(Urls.TargetType == 901) {
    					progressDialog = CommonProgressDialog.createCommonProgressDialog(activity, progressDialog, "正在加载...", getOrgUserHandler);
    					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    						
    						@Override
    						public void onCancel(DialogInterface dialog) {
    							// The handle is read when the dialog is cancelled, not when the
    							// dialog is built. So it cancels the request that `initData`
    							// starts just after this.
    							if(getOrgUserHandler != null) {
    								getOrgUserHandler.cancel(true);
    							}
    						}
    					});
    					emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.bg_gif_white);
    				} else {
    					emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.iportal_loading);
    				}
        			// If a load-more request is still pending, `initData` does nothing. This flag
        			// is then cleared when that earlier request returns.
        			isSearching = true;
					initData();
    			} else {
    				toast("请输入搜索内容");
    			}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
        }
    };
    
	private void loadView() {
		setContentView(R.layout.activity_orguser_search);
		SeuUtil.hideActionBar(this);
		listView = (XListView) findViewById(R.id.app_search_listview);
		// The adapter holds the same list object as `data`. Changing `data` and calling
		// `notifyDataSetChanged` is enough to redraw the list.
		adapter = new GroupMessageSelectReceiverAdapter(GroupMsgOrgUserSerarchActivity.this,data);
		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(true);
		// Load-more stays off until a search has filled the list.
		listView.setPullLoadEnable(false);
		listView.setAdapter(adapter);
		searchBack = (ImageView) findViewById(R.id.search_back);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchImg = (ImageView) findViewById(R.id.search_img);
		LinearLayout LinearLayoutRoot = (LinearLayout)findViewById(R.id.activity_orguser_search);
		searchBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            // Hides the soft keyboard before closing, while a focused window token is still
	            // available.
	            if(getCurrentFocus()!=null)
	                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
	                        0);
				finish();
			}
		});
		searchImg.setOnClickListener(searchListener);
        clearsell = (LinearLayout)findViewById(R.id.clear_sc);
        clearsell.setOnClickListener(clearListener);
        clearsell.setVisibility(View.GONE);
		searchEdit.addTextChangedListener(textWatcher);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long rowId) {
				Intent intent = new Intent(GroupMsgOrgUserSerarchActivity.this, ContactUserDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "SearchContactActivity");
				// Positions are shifted by one because XListView places a row ahead of the data.
				// Position 1 therefore maps to `data.get(0)`.
				intent.putExtra("userName", data.get(position - 1).getName());
				intent.putExtra("user", data.get(position - 1).getId());
				startActivity(intent);
			}
			
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNeedToolbar = false;
		// The window feature must be requested before `super.onCreate` and before `setContentView`
		// in `loadView`.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		loadView();
	}
	private void initData() {
		// Clears the gate before the request starts. Calls made while a request is in flight are
		// dropped rather than queued.
		if(needNet) {
			needNet = false;
			searchOrgUserFromNet();
		}
	}
	
	private void searchOrgUserFromNet() {
		// An id of -1 searches under the current user with type 0, and any other id searches that
		// department with type 1. For example, id 42 sends ouId "42" and type 1.
		long id =GroupMsgSelectRolesActivity.currentDept.getId();
		String ouId = "";
		if(id == -1) {
			ouId += SeuMobileUtil.getCurrentUserId();
		} else {
			ouId += id;
		}
		RequestParams requestParams = new RequestParams();
		String url = Urls.QueryOrgUser_URL;
		requestParams.put("pageSize",String.valueOf(pageSize));
		requestParams.put("page", String.valueOf(page));
		requestParams.put("type", id == -1 ? 0 : 1);
		requestParams.put("ouId", ouId + "");
		requestParams.put("keyWord", searchContent);
		requestParams.setNeedLogin(true);
		getOrgUserHandler = SeuHttpClient.getClient().post(url, requestParams, new SudyJsonHttpResponseHandler(){
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, org.json.JSONObject response) {
				// Resets both flags so that the next search or load-more can run after a failure.
				isSearching = false;
				needNet = true;
				cancleDialogProgress();
				super.onFailure(statusCode, headers, error, response);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					org.json.JSONObject response) {
				if(response != null) {
					try {
						// Both flags are reset before the result code is checked, so a non-"1"
						// result also unblocks later searches.
						isSearching = false;
						needNet = true;
						if(response.getString("result").equals("1")){
							JSONArray array = response.getJSONArray("data");
							// Collects the page in a HashSet. Rows are then appended in the set's
							// iteration order rather than the server's order.
							Set<ContactItem> mySet = new HashSet<ContactItem>();
							if(array.length()>0){
								// The page advances only when rows came back, so an empty page is
								// requested again on the next load-more.
								page = page + 1;
								for(int i=0;i<array.length();i++){
									JSONObject obj=array.getJSONObject(i);
									// Going through `String.valueOf` accepts `userId` whether the
									// JSON holds it as a number or a string.
									long id = Long.parseLong(String.valueOf(obj.get("userId")));
									String name= obj.getString("userName");
									String headUrl = obj.getString("headUrl");
									User user = new User();
									user.setId(id);
									user.setUserName(name);
									user.setIconUrl(headUrl);
									user.setOrgId(Long.parseLong(obj.get("orgId").toString()));
									mySet.add(new ContactItem(user));
								}
									
							}

							data.addAll(mySet);
							// A short page is treated as the last one. For example, 7 rows < 10
							// turns load-more off. A full page of 10 keeps it on, and the next
							// empty page then gives 0 < 10.
							if(mySet.size()<pageSize)
								listView.setPullLoadEnable(false);
							else
								listView.setPullLoadEnable(true);
							//获取联系人头像，同步返回到resultMap里。
							String[] ids = new String[data.size()];
							// Ids are gathered for the whole accumulated list, not just the new
							// page, and the results are merged into `resultMap`.
							for(int i=0;i<data.size();i++){
								ids[i]=""+data.get(i).getId();
							}
							Map<Long, ShowHeadResult> headMap = new HashMap<Long, ShowHeadResult>();
							headMap = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
							resultMap.putAll(headMap);
                            if(data.size()>0) {
                            	// Marks an item as added when `dataOption` holds the same id of
                            	// the same kind, both users or both departments. A user and a
                            	// department that share an id do not match.
                            	if(GroupMsgSelectReceiverActivity.dataOption != null && data != null && GroupMsgSelectReceiverActivity.dataOption.size()>0 && data.size()>0)
                                  for(ContactItem contactsItem : data) {
                                			 for (ContactItem model : GroupMsgSelectReceiverActivity.dataOption) {
                                						 if(model.getId()==contactsItem.getId()&&(!model.isDept())&&(!contactsItem.isDept())) {
                                								 contactsItem.setAdd(true);
                                                   } else if(model.getId()==contactsItem.getId()&&model.isDept()&&contactsItem.isDept()) {
                                						   contactsItem.setAdd(true);
                                				   }
                                			}
                                 }
                            	// A user is also marked as added when its parent department is
                            	// already among the selected items.
                            	if(data != null && data.size() > 0) {
                                 	for (ContactItem contactsItem : data) {
									    if(!contactsItem.isDept()) {
									    	long parentDeptId = contactsItem.getParentDeptId();
									    	if(contain(parentDeptId,GroupMsgSelectReceiverActivity.dataOption)) {
									    		contactsItem.setAdd(true);
									    	}
									    }
									}
                                }
                             	cancleDialogProgress();
                            	adapter.notifyDataSetChanged();
                            } else {
                            	// With nothing found, only the dialog is closed and the empty view
                            	// shows the no-person image.
                            	cancleDialogProgress();
                            	if(emptyView != null) {
									emptyView.setMovieResource(R.drawable.no_person);
                            	}
                            }
							// Ends both the refresh and load-more indicators after every response
							// whose result is "1".
							listView.stopLoadMore();
							listView.stopRefresh();
						} else 
							SeuLogUtil.error(TAG, response.getString("reason"));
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
		// Image loading is paused while the activity is not in the foreground and resumed when it
		// returns.
		ImageLoader.getInstance().resume();
		super.onResume();
	}
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Detaches the watcher that was added in `loadView`.
		searchEdit.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}
	
	private void loadMore() {
		initData();
	}
	@Override
	public void onRefresh() {
		// Refresh repeats the last keyword from page 1. If a request is still in flight,
		// `initData` skips it and the list stays empty until the next trigger.
		page = 1;
		data.clear();
		adapter.notifyDataSetChanged();
		loadMore();
	}
	@Override
	public void onLoadMore() {
		loadMore();
	}
	/**
	 * Renders contact rows from the list it is given, with a round department icon or a user head.
	 * The add button writes the choice back to the shared selection.
	 */
	private class GroupMessageSelectReceiverAdapter extends BaseAdapter {
	    private LayoutInflater inflater;
	    private List<ContactItem> data;
	    private Context ctx;
	    public GroupMessageSelectReceiverAdapter(Context ctx, List<ContactItem> data) {
	        this.ctx = ctx;
	        this.data = data;
	        inflater = LayoutInflater.from(ctx);
	        options = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.nologon_my) // 加载过程中的默认图片
	        .showImageOnFail(R.drawable.nologon_my)// 显示失败的图片
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .displayer(new SimpleBitmapDisplayer())
	        .build();
	    }
	    
	    private DisplayImageOptions options;
	   
	    @Override
	    public int getCount() {
	        return data.size();
	    }

	    @Override
	    public Object getItem(int i) {
	        return data.get(i);
	    }

	    @Override
	    public long getItemId(int i) {
	        // The row position serves as the item id.
	        return i;
	    }

	    @Override
	    public View getView(final int position, View view, ViewGroup viewgroup) {
	    	final ContactItem item = (ContactItem) getItem(position);
	    	
	        ViewHolder viewHolder;
	        if (view == null) {
	        	view = inflater.inflate(R.layout.item_group_message_receiver, null);
	            viewHolder = new ViewHolder();
	            viewHolder.contacterName = (TextView) view.findViewById(R.id.contacter_name);
	            viewHolder.addView = (TextView) view.findViewById(R.id.group_msg_add_view);
	            viewHolder.addedView = (TextView) view.findViewById(R.id.group_msg_added_view);
	            viewHolder.headImg = (ImageView) view.findViewById(R.id.contacter_img);
	            viewHolder.contacterAddArrow=(ImageView) view.findViewById(R.id.contacter_add_arrow);
	            view.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) view.getTag();
	        }
	        // The arrow is always hidden in search results.
	        viewHolder.contacterAddArrow.setVisibility(View.GONE);
	        // Exactly one of "add" and "added" is visible, chosen by the item's `isAdd` flag.
	        if(!item.isAdd()) {
	        	viewHolder.addView.setVisibility(View.VISIBLE);
	        	viewHolder.addedView.setVisibility(View.GONE);
	        } else {
	        	viewHolder.addedView.setVisibility(View.VISIBLE);
	        	viewHolder.addView.setVisibility(View.GONE);
	        }
	        // A new listener is attached on each bind so that it captures this row's item and
	        // position.
	        viewHolder.addView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clicked) {
					// A second tap on an item already marked has no effect, so the item is not
					// appended to `dataOption` twice from here.
					if(!item.isAdd()) {
						item.setAdd(true);
						if(GroupMsgSelectReceiverActivity.dataOption != null)
							GroupMsgSelectReceiverActivity.dataOption.add(data.get(position));
						notifyDataSetChanged();
					}
				}
			});
	        viewHolder.contacterName.setText(item.getName());

	        
	        // Departments get a fixed icon. Users get their head from `resultMap`, which may be
	        // null for ids not yet queried.
	        if(!item.isDept()) {
                ShowHeadUtil.getInstance(ctx).showListHead(resultMap.get(item.getId()), viewHolder.headImg, item.getId());
	        } else {
	        	viewHolder.headImg.setImageResource(R.drawable.group_round);
	        } 
	        return view;
	    }

	    private class ViewHolder {
	    	TextView contacterName;
	    	TextView addView;
	    	TextView addedView;
	    	ImageView headImg;
	        ImageView contacterAddArrow;
	    }
	}
	
	/**
	 * Returns true when `dataOption` holds a department item whose id equals `deptId`.
	 * Non-department items are ignored, and the loop stops after the first match.
	 */
	private boolean contain(long deptId, List<ContactItem> dataOption) {
		boolean result = false;
		for (ContactItem item : dataOption) {
			if(result) {
				break;
			}
			if(item.isDept()){
				if(deptId == item.getId()) {
					result = true;
				}
			}
		}
		return result;
	}
	/**
	 * Dismisses only a dialog that is showing, so it can be called in every callback path without
	 * checks.
	 */
	private void cancleDialogProgress() {
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
}
