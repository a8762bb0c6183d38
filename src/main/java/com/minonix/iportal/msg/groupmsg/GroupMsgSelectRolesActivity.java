/*
 * Shows the user's roles in a grid and keeps exactly one of them selected once data arrives. On
 * creation it posts a request for role departments and turns each entry into a Department. A role
 * with an organisation uses that organisation's id, and a role without one gets id -1. The first
 * entry is preselected, and the current choice is kept in the public static currentDept, which
 * GroupMsgSelectReceiverActivity reads to decide which recent contacts to request. The next button
 * is wired only when at least one role arrives, and it opens GroupMsgEditContentActivity.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SkinCornerButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selection is held both as each Department's add flag, which drives the check mark, and in
 * currentDept, which other screens read.
 */
public class GroupMsgSelectRolesActivity extends SudyActivity {

    // 返回按钮
    private ImageView backImg ;

    // 标题头
    private TextView title;

    // 下一步
    private SkinCornerButton nextStepBtn ;

    // 角色网格
    private GridView gridviewRoles ;

    // Grid VIew 适配器
    private GridViewRolesAdapter gridveiwAdapter ;

    // 角色部门列表
    private List<Department> roleList = new ArrayList<Department>() ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_roles);

        backImg = (ImageView) this.findViewById(R.id.title_back);
        title = (TextView) this.findViewById(R.id.title_name);

        backImg.setOnClickListener(backListener);
        title.setText("角色选择");

        nextStepBtn = (SkinCornerButton) findViewById(R.id.btn_next_step);

        gridviewRoles = (GridView) findViewById(R.id.gridview_roles);
        gridveiwAdapter = new GridViewRolesAdapter(this,roleList);
        gridviewRoles.setAdapter(gridveiwAdapter);
        gridviewRoles.setOnItemClickListener(selectRolesListener);

        // Roles are loaded once, on creation; onResume does not reload them.
        initData() ;
    }
    
    @Override
    protected void onResume(){
        super.onResume() ;
    }
    private void initData(){
        roleList.clear() ;
        //从网络获取角色部门
        getRolesDeptFromNet() ;
    }

    /**
     * It stays null until a successful response with at least one entry arrives. Nothing in this
     * class resets it, so a value from an earlier visit can remain.
     */
    public static Department currentDept = null ;
    /**
     * 从网络获取角色部门
     */
    private void getRolesDeptFromNet(){
        RequestParams params = new RequestParams() ;
        // Type 1 is sent as a fixed value for this role department request.
        params.put("type", "1");
        params.setNeedLogin(true) ;
        SeuHttpClient.getClient().post(Urls.RoleDepartment_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try{
                        if(response.getString("result").equals("1")){
                            JSONArray jsonArray = response.getJSONArray("data");
                            for(int i=0; i<jsonArray.length() ; i++){
                                JSONObject object = jsonArray.getJSONObject(i);
                                // The type is compared as a string, so a numeric 1 and the string
                                // "1" both match.
                                String type = object.get("type").toString() ;
                                Department department = new Department() ;
                                if(type.equals("1")){ // 带有部门的角色
                                    department.setId(Long.parseLong(object.get("orgId").toString()));
                                    department.setName(object.get("orgName").toString());
                                }else{ // 无部门的角色
                                    // An id of -1 marks a role without a department. The receiver
                                    // screen then sends the login user's id with type 0 instead.
                                    department.setId(-1);
                                    department.setName(object.get("orgName").toString());
                                }
                                // The first role is selected by default, so currentDept is set
                                // even if the user never taps the grid.
                                if(i==0){ // 默认选中第一个
                                    department.setAdd(true);
                                    currentDept = department ;
                                }
                                roleList.add(department);
                            }
                            gridveiwAdapter.notifyDataSetChanged();
                            // With an empty list the button keeps its default colour and has no
                            // listener, so tapping it does nothing.
                            if(roleList.size()>0){
                                nextStepBtn.setNormalColor(R.color.primaryColor);
                                nextStepBtn.setOnClickListener(nextStepListener);
                            }
                        }else{
                            SeuLogUtil.error(TAG, "获取json数据失败");
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

        });
    }

    // 选择选择完角色后下一步操作
    private View.OnClickListener nextStepListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(GroupMsgSelectRolesActivity.this,GroupMsgEditContentActivity.class);
            GroupMsgSelectRolesActivity.this.startActivity(intent);
        }
    } ;

    private AdapterView.OnItemClickListener selectRolesListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Every flag is cleared first so that only one role is shown as selected. The tapped
            // role is then marked and recorded in currentDept.
            for(Department  department:roleList){
                if(department.isAdd()){ // 以前选择中的角色点击消失
                    department.setAdd(false);
                }
            }
            Department department = roleList.get(i) ;
            department.setAdd(true);
            currentDept = department ;
            gridveiwAdapter.notifyDataSetChanged();
        }
    } ;

    // 返回监听器
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exitActivity() ;
        }
    } ;

    public void exitActivity() {
        // Finishes without setting a result.
        finish();
    }

    // 角色布局适配器
    private class GridViewRolesAdapter extends BaseAdapter{

        private List<Department> data ;
        private LayoutInflater inflater ;
        private Context ctx ;

        public GridViewRolesAdapter(Context ctx,List<Department> data){
            this.ctx = ctx ;
            this.data = data ;
            inflater = LayoutInflater.from(ctx) ;
        }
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
            // Uses the department id, so all roles without a department share the item id -1.
            return data.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null ;
            Department item = (Department) getItem(i) ;
           if(null==view){
               view = inflater.inflate(R.layout.item_group_message_select_roles,null);
               viewHolder = new ViewHolder();
               viewHolder.departName = (TextView) view.findViewById(R.id.depart_name);
               viewHolder.isSelectImg = (ImageView) view.findViewById(R.id.select_roles_is);
               view.setTag(viewHolder);
            }else{
               viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.departName.setText(item.getName())  ;
            // The check mark follows the add flag, which the item click listener keeps true for
            // one role only.
            if(item.isAdd()){
                viewHolder.isSelectImg.setVisibility(View.VISIBLE);

            }else{
                viewHolder.isSelectImg.setVisibility(View.GONE);
            }
            return view ;
        }

        private class ViewHolder{
            TextView departName ;
            ImageView isSelectImg ;
        }

    }

}
