/*
 * Shows a list of tracked workflow entries fetched from the server and opens the chosen one in a
 * web page. onCreate binds the list view to an AffairAdapter built over mFlowPaths and then calls
 * fetchFlowPathData. The response callback fills that same list, switches between the list and an
 * empty placeholder, and notifies the adapter. onItemClick reads the entry at the tapped position
 * and passes its URL and process name to WebAppActivity through static fields before starting it.
 */
package com.minonix.iportal.remind;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 流程跟踪Activity
public class FlowPathActivity extends SudyActivity implements AdapterView.OnItemClickListener {

    // 组件
    private ListView mFlowPathLv;
    /**
     * Placeholder that replaces the list when the request fails, the response cannot be parsed, or
     * it holds no entries; each of those branches makes this view visible and hides mFlowPathLv,
     * and the non-empty branch does the opposite.
     */
    private View     emptyIv;

    // 列表适配器
    private AffairAdapter adapter;

    // 数据集合
    private List<UnDealtBean> mFlowPaths = new ArrayList<>();

    @Override
    protected void setRootView() {
        super.setRootView();
        // The layout must define empty_iv and flowpath_rv, since onCreate looks both up by id and
        // casts the latter to ListView.
        setContentView(R.layout.activity_flow_path);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setToolBarColor(R.color.primaryColor);
        setTitleName("流程跟踪");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lookups below come after super.onCreate and rely on the layout already being set by
        // then; without it findViewById returns null.
        super.onCreate(savedInstanceState);
        emptyIv = findViewById(R.id.empty_iv);
        mFlowPathLv = (ListView) findViewById(R.id.flowpath_rv);
        // The adapter is given mFlowPaths itself, and the callback only changes that list in place
        // and then calls notifyDataSetChanged.
        adapter = new AffairAdapter(this, mFlowPaths);
        mFlowPathLv.setAdapter(adapter);
        mFlowPathLv.setOnItemClickListener(this);
        // 获取流程跟踪数据
        fetchFlowPathData();
    }


    // 获取流程跟踪数据
    private void fetchFlowPathData() {
        // Clearing first keeps a repeated call from appending a second copy of the entries to
        // earlier results.
        mFlowPaths.clear();
        RequestParams params = new RequestParams();
        // One fixed request with begin "0", length "30" and isCount true; this class does no
        // further paging.
        params.put("begin", "0");
        params.put("length", "30");
        params.put("isCount", true);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().get(Urls.FlowPathsUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, header, throwable, jsonObject);
                // A failed request shows the placeholder and a retry toast; the entries cleared
                // before the request stay cleared.
                emptyIv.setVisibility(View.VISIBLE);
                mFlowPathLv.setVisibility(View.GONE);
                ToastUtil.show("接口请求失败,请重试");
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject jsonObject) {
                super.onSuccess(statusCode, header, jsonObject);
                // A null body leaves both the data and the views as they were.
                if (jsonObject != null) {
                    try {
                        // getJSONArray and each getter below throw JSONException when a key is
                        // missing or has the wrong type, so one bad item ends the loop. Items
                        // parsed before it stay in mFlowPaths, but the catch block hides the list.
                        // Example: of three items, the second lacks "url"; one bean is added and
                        // the placeholder is shown.
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            UnDealtBean bean = new UnDealtBean();
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            // createTime is read as a number and stored as its decimal string, so
                            // 42 becomes "42".
                            String createTime = String.valueOf(jsonObject1.getLong("createTime"));//时间
                            String typeName = jsonObject1.getString("processchName");//流程名字
                            String isRead = jsonObject1.getString("readState");//是否已读
                            String url = jsonObject1.getString("url");//地址
                            String title = jsonObject1.getString("processinstName");   //标题
                            bean.setCreateTime(createTime);
                            bean.setTitle(title);
                            bean.setType(typeName);
                            bean.setUrl(url);
                            bean.setIsRead(isRead);
                            mFlowPaths.add(bean);
                        }
                        // An empty "list" array parses without error and takes the placeholder
                        // branch.
                        if (mFlowPaths.size() == 0) {
                            emptyIv.setVisibility(View.VISIBLE);
                            mFlowPathLv.setVisibility(View.GONE);
                        } else {
                            emptyIv.setVisibility(View.GONE);
                            mFlowPathLv.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        emptyIv.setVisibility(View.VISIBLE);
                        mFlowPathLv.setVisibility(View.GONE);
                        ToastUtil.show("接口请求失败,请重试");
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(FlowPathActivity.this, WebAppActivity.class);
        // URL and title reach WebAppActivity through static fields rather than intent extras, so
        // they must be set before startActivity. The process name, not the instance title, becomes
        // the page title.
        WebAppActivity.AppUrl = mFlowPaths.get(position).getUrl();
        WebAppActivity.Title = mFlowPaths.get(position).getType();
        startActivity(intent);
    }
}
