/*
 * Lets the user pick message receivers from a list of recent contacts, which holds people and
 * departments, each shown with an add button. On every resume it posts a request for recent
 * contacts. The request's id and type come from the role held in GroupMsgSelectRolesActivity's
 * static currentDept, or from the launching intent when that is null. Tapping add appends an item
 * to the public static dataOption list, which each reload reads back to mark matching entries, and
 * people whose parent department is in it, as already added. The organisation, phone contacts and
 * search rows only open other screens; confirm and back both finish with RESULT_OK.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.GeneralContactActivity;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SkinCornerTextView;
import com.minonix.iportal.xlistview.SimpleScrollListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VIEW消息 选择接收人 Activity
 */
public class GroupMsgSelectReceiverActivity extends SudyActivity {

    // 返回按钮
    private ImageView backImg ;

    // 标题
    private TextView title;

    // 确定;
    private TextView right;

    // 机构人员选择框
    private LinearLayout orgContacterLayout ;

    // 通讯录
    private LinearLayout commonContacterLayout ;

    // 联系人列表
    private SimpleScrollListView latestContacterLsitview ;

    // 用户适配器
    private GroupMessageSelectReceiverAdapter adapter ;

    // 搜索按钮
    private LinearLayout searchLayout ;

    // 最近联系人数据
    private List<ContactItem> data = new ArrayList<ContactItem>() ;

    /**
     * Receivers picked so far. It is public static, so it lives beyond any single instance of this
     * screen. Here it is only appended to by the add button and read when rows are marked; nothing
     * in this class clears it.
     */
    public static List<ContactItem> dataOption = new ArrayList<ContactItem>() ;

    // 用户ID
    private long loginID ;  

    // 头像
    private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

    // 滑动view
    private ScrollView scrollView ;

    /**
     * The adapter is built on the same data list that the network callback clears and refills, so
     * after a reload only notifyDataSetChanged is needed.
     */
    private void loadView(){
        this.setContentView(R.layout.activity_select_receiver);
        backImg = (ImageView) this.findViewById(R.id.title_back);
        title = (TextView) this.findViewById(R.id.title_name);
        right = (TextView) this.findViewById(R.id.title_rightTv);

        backImg.setOnClickListener(backListener);
        title.setText("选择收信人");

        right.setText("确定");
        right.setOnClickListener(rightListener);

        orgContacterLayout = (LinearLayout) findViewById(R.id.org_contacter_layout);
        orgContacterLayout.setOnClickListener(selectReceiverListener);

        commonContacterLayout = (LinearLayout) findViewById(R.id.common_contacter_layout);
        commonContacterLayout.setOnClickListener(selectReceiverListener);

        latestContacterLsitview = (SimpleScrollListView) findViewById(R.id.latest_contacter_lsitview);
        adapter = new GroupMessageSelectReceiverAdapter(this,data);
        latestContacterLsitview.setAdapter(adapter);

        searchLayout = (LinearLayout) findViewById(R.id.gmsg_search_layout);
        searchLayout.setOnClickListener(seachFriendListener);

        scrollView = (ScrollView) findViewById(R.id.scrollview_select_receiver);
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place while the base class's
        // onCreate runs.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState );
        loadView();
        // Read after the views are built and before onResume sends the first request, which uses
        // it when the chosen role has id -1.
        loginID = SeuMobileUtil.getCurrentUserId() ;
    }

    // 搜索好友
    private View.OnClickListener seachFriendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(GroupMsgSelectReceiverActivity.this,GroupMsgOrgUserSerarchActivity.class) ;
            GroupMsgSelectReceiverActivity.this.startActivity(intent);
            // Slides the search screen in from the bottom and holds this one still underneath.
            overridePendingTransition(R.anim.push_bottom_in,R.anim.hold);
        }
    } ;
    
    // 选择机构联系人及其自己通信录
    private View.OnClickListener selectReceiverListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves both rows, so the tapped row is told apart by its view id.
            if(view.getId() == R.id.org_contacter_layout){ // 机构联系人
                Intent intent = new Intent(GroupMsgSelectReceiverActivity.this,GroupMsgOrgContacterActivity.class) ;
                GroupMsgSelectReceiverActivity.this.startActivity(intent) ;
            }else if(view.getId() == R.id.common_contacter_layout){ // 个人手机通讯录
                Intent intent = new Intent(GroupMsgSelectReceiverActivity.this,GeneralContactActivity.class) ;
                // The two extras differ in type, one a String and one an int, so keep each type as
                // it is when editing this call.
                intent.putExtra("fromType", "1");
                intent.putExtra("fromSource", 1);
                GroupMsgSelectReceiverActivity.this.startActivity(intent) ;
            }
        }
    } ;

    // 确定选择收信人，返回上一页
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exitActivity();
        }
    } ;

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exitActivity();
        }
    } ;

    /**
     * 从网络获取最近联系人
     */
    private void getLatestContactFromNet(){
        // With a role chosen, a role id of -1 sends the login user's id with type 0; any other id
        // sends that department's id with type 1. For example, currentDept id 42 gives id=42 and
        // type=1, while id -1 with loginID 9 gives id=9 and type=0. With no role chosen, the
        // intent's sendId and type_send are used instead.
        RequestParams params = new RequestParams() ;
        String id="";
        String type="";
        if(GroupMsgSelectRolesActivity.currentDept!=null){
            long temId = GroupMsgSelectRolesActivity.currentDept.getId();
            if (temId == -1) {
                id = "" + loginID;
                type = "0";
            } else {
                id = "" + temId;
                type = "1";
            }
        }else{
             // If the launching intent lacks these extras, both default to 0.
             id = "" + getIntent().getLongExtra("sendId", 0);
             type = getIntent().getIntExtra("type_send", 0)+"";
        }
        params.put("type",type);
        params.put("id", id);
        // Marks the request as one that needs a logged-in session.
        params.setNeedLogin(true) ;
        SeuHttpClient.getClient().post(Urls.RecentContacts_URL, params,new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try{
                        // Cleared before the result check, so a response whose result is not "1"
                        // still empties the list; the adapter is notified of that as well.
                        data.clear();
                        if(response.getString("result").equals("1")){
                            JSONArray jsonArray = response.getJSONArray("data");
                            User user  = null ;
                            ContactItem contactItem = null ;
                            Department dept = null ;
                            List<User> list = new ArrayList<User>() ;
                            for(int i=0 ; i<jsonArray.length() ; i++ ){
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Both id and type go through String.valueOf before parsing, so a
                                // JSON number and a numeric string parse the same way.
                                long id = Long.parseLong(String.valueOf(object.get("id"))) ;
                                String name = object.getString("name");
                                // Entries whose type is neither 0 nor 1 are skipped and never
                                // reach the list.
                                int type = Integer.parseInt(String.valueOf(object.get("type"))) ;
                                if(type == 0){ // 个人
                                    // A person's avatar URL is a relative servlet path keyed by
                                    // the user id; for example, id 5 gives
                                    // "/_ids/parsePicServlet?userId=5".
                                    String iconUrl = "/_ids/parsePicServlet?userId=" + id;
                                    user = new User();
                                    user.setId(id); 
                                    user.setUserName(name);
                                    user.setIconUrl(iconUrl);
                                    contactItem = new ContactItem(user) ;
                                    data.add(contactItem);
                                    list.add(user);
                                }else if(type == 1){ // 部门
                                    dept = new Department();
                                    dept.setId(id);
                                    dept.setName(name);
                                    contactItem = new ContactItem(dept) ;
                                    data.add(contactItem);
                                }
                            }
                            // Only people are collected here, so departments get no avatar lookup.
                            // The results are merged into map, which the adapter reads by contact
                            // id.
                            String[] moreIds = new String[list.size()];
                            for (int i = 0; i < list.size(); i++) {
                                moreIds[i] = list.get(i).getId() + "";
                            }
                            // putAll adds to whatever map already holds, so avatar results from
                            // earlier reloads stay and are overwritten only when the same id
                            // returns.
                            map.putAll(ShowHeadUtil.getInstance(GroupMsgSelectReceiverActivity.this.getApplicationContext()).queryShowHeadResult(moreIds));
                            if (dataOption != null && data != null && data.size() > 0) {
                                for (ContactItem item : data) {
                                    boolean isS = false;
                                    for (ContactItem s : dataOption) {
                                        // An item counts as already added only when an entry in
                                        // dataOption has the same id and the same kind, so a
                                        // person and a department that share an id never match.
                                        // For example, if dataOption holds department 7,
                                        // department 7 is marked but person 7 is not.
                                        if ((s.getId() == item.getId() && !s.isDept() && !item.isDept()) || (s.getId() == item.getId() && s.isDept() && item.isDept())) {
                                            isS = true;
                                        }
                                    }
                                    item.setAdd(isS);
                                }
                            }
                            // 判断最新联系人中人是否存在部门
                            if (data != null && data.size() > 0) {
                                // This second pass can only set the flag to true, so it never
                                // undoes a mark made by the first pass. A person whose parent
                                // department is in dataOption shows as added even though the
                                // person is not in it.
                                for (ContactItem item : data) {
                                    if (!item.isDept()) {
                                        boolean isS = contain(item.getParentDeptId(), dataOption);
                                        if (isS) {
                                            item.setAdd(true);
                                        }
                                    }
                                }

                            }
                            // The list view is refreshed only after both marking passes, so every
                            // row shows its final add state.
                            adapter.notifyDataSetChanged();
                        }else{
                            SeuLogUtil.error(TAG, "获取json数据失败");
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                        // If an entry fails to parse, the list keeps the entries added before the
                        // failing one, since data was cleared at the start.
                        adapter.notifyDataSetChanged();
                    }
                }
                // The base handler runs after the response is handled, and also when the response
                // is null.
                super.onSuccess(statusCode, headers, response);
            }
            
        });
    }
    
    // 判断子类是否已经存在部门
    private boolean contain(long deptId, List<ContactItem> list) {
        // Returns true once any department in list has id deptId, and the loop stops after the
        // first match. Person entries never count, even when their id equals deptId.
        boolean isS = false;
        for (ContactItem c : list) {
            if (isS==true) break;
            if (c.isDept() && deptId == c.getId()) {
                isS = true;
            }
        }
        return isS;
    }
    
    private void initData(){
        // Reached from onResume, so the list is reloaded each time this screen returns to the
        // foreground.
        getLatestContactFromNet();
    }

    // 暂停图片加载
    @Override
    protected void onPause(){
        // Image loading is paused while the screen is hidden and resumed in onResume before the
        // list reloads.
        ImageLoader.getInstance().pause() ;
        super.onPause();
    }

    @Override
    protected void onResume() {
        ImageLoader.getInstance().resume() ;
        super.onResume();
        // Because this runs on every resume and not only on creation, coming back from the
        // organisation, contacts or search screens reloads the list and re-marks it against
        // dataOption.
        initData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitActivity();
    }

    /**
     * Draws each recent contact's name and avatar, and shows either the add button or the added
     * label depending on the item's add flag.
     */
    private class GroupMessageSelectReceiverAdapter extends BaseAdapter{

        private List<ContactItem> data ;
        private LayoutInflater inflater ;
        private Context ctx ;

        public GroupMessageSelectReceiverAdapter(Context ctx, List<ContactItem> data){
            this.ctx = ctx ;
            this.data = data ;
            inflater= LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return data.size() ;
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the item id, since people and departments can share
            // numeric ids.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            final ContactItem item = (ContactItem) getItem(position);
            if(null == view){
                view = inflater.inflate(R.layout.item_group_message_receiver,null);
                viewHolder = new ViewHolder();
                viewHolder.contacterName = (TextView) view.findViewById(R.id.contacter_name) ;
                viewHolder.addView = (SkinCornerTextView) view.findViewById(R.id.group_msg_add_view) ;
                viewHolder.addedView = (TextView) view.findViewById(R.id.group_msg_added_view) ;
                viewHolder.headImg = (ImageView) view.findViewById(R.id.contacter_img) ;
                viewHolder.arrowImg = (ImageView) view.findViewById(R.id.contacter_add_arrow) ;
                view.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) view.getTag();
            }
            // The arrow is hidden on every row of this list.
            viewHolder.arrowImg.setVisibility(View.GONE);
            if(!item.isAdd()){
                viewHolder.addView.setVisibility(View.VISIBLE);
                viewHolder.addedView.setVisibility(View.GONE);
            }else{
                viewHolder.addedView.setVisibility(View.VISIBLE);
                viewHolder.addView.setVisibility(View.GONE);
            }
            // A new listener is set on each bind, so it captures this row's item and position. The
            // isAdd check means repeated taps add the item to dataOption only once.
            viewHolder.addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!item.isAdd()) {
                        item.setAdd(true);
                        dataOption.add(data.get(position));
                        GroupMessageSelectReceiverAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            viewHolder.contacterName.setText(item.getName());

            if(item.isDept()){ // 群的头像
                // Departments always show a fixed group icon and get no avatar lookup.
                viewHolder.headImg.setImageResource(R.drawable.group_round);
            }else{
                // map.get returns null for a person with no stored avatar result, and that null is
                // passed on unchanged.
                ShowHeadResult showHeadResult = map.get(item.getId()) ;
                ShowHeadUtil.getInstance(ctx).showListHead(showHeadResult,viewHolder.headImg, item.getId());

            }

            return view;
        }

        private class ViewHolder{
            TextView contacterName ;
            SkinCornerTextView addView;
            TextView addedView;
            ImageView headImg ;
            ImageView arrowImg ;
        }
    }

    /**
     * Reports RESULT_OK whether reached by confirm, by the back arrow or by the system back key.
     */
    public void exitActivity() {
        setResult(RESULT_OK);
        finish();
    }

}
