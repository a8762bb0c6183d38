/*
 * Shows the user's processed items fetched from the server and opens a tapped item in a web page.
 * onCreate attaches an AffairAdapter over mProcesseds and starts fetchProcessedData. The callback
 * parses each entry into an UnDealtBean, adds it to that list, toggles the list and the empty
 * placeholder, and refreshes the adapter. A tap copies the entry's URL and process definition name
 * into WebAppActivity's static fields and starts that activity.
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

/**
 * 已办事项Activity
 *
 */

public class ProcessedActivity extends SudyActivity implements AdapterView.OnItemClickListener {

    // 组件
    private ListView mProcessedLv;
    /**
     * Empty-state view; a failed request, a parse error and an empty result each make it visible
     * and hide mProcessedLv, while a non-empty result hides it and shows the list.
     */
    private View     emptyIv;

    // 列表适配器
    private AffairAdapter adapter;

    // 数据源
    private List<UnDealtBean> mProcesseds = new ArrayList<>();

    @Override
    protected void setRootView() {
        super.setRootView();
        // activity_processed must contain empty_iv and processed_rv, which onCreate finds by id;
        // processed_rv is cast to ListView.
        setContentView(R.layout.activity_processed);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setToolBarColor(R.color.primaryColor);
        setTitleName("已办事项");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups after this call depend on the content view already being set; otherwise
        // they return null.
        super.onCreate(savedInstanceState);
        emptyIv = findViewById(R.id.empty_iv);
        mProcessedLv = (ListView) findViewById(R.id.processed_rv);
        // mProcesseds is handed to the adapter, and later changes are made to that same list
        // object, followed by notifyDataSetChanged.
        adapter = new AffairAdapter(this, mProcesseds);
        mProcessedLv.setAdapter(adapter);
        mProcessedLv.setOnItemClickListener(this);
        // 获取已办事项数据
        fetchProcessedData();
    }

    // 获取已办事项数据
    private void fetchProcessedData() {
        // Emptying the list before each request means a second call replaces the old entries
        // instead of adding to them.
        mProcesseds.clear();
        RequestParams params = new RequestParams();
        // Only the first window is asked for, with begin "0", length "30" and isCount true;
        // nothing here requests more.
        params.put("begin", "0");
        params.put("length", "30");
        params.put("isCount", true);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().get(Urls.ProcessedUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] header, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, header, throwable, jsonObject);
                // On failure the empty view and a retry toast are shown; the earlier clear already
                // removed previous entries.
                emptyIv.setVisibility(View.VISIBLE);
                mProcessedLv.setVisibility(View.GONE);
                ToastUtil.show("接口请求失败,请重试");
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, JSONObject jsonObject) {
                super.onSuccess(statusCode, header, jsonObject);
                // With a null body nothing is parsed and no view changes.
                if (jsonObject != null) {
                    try {
                        // A missing or mistyped key in any entry throws JSONException and stops
                        // the loop. Beans added before that entry remain in mProcesseds while the
                        // catch block shows the placeholder.
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            UnDealtBean bean = new UnDealtBean();
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            // The numeric createTime is turned into its decimal text, for example
                            // 7 becomes "7".
                            String createTime = String.valueOf(jsonObject1.getLong("createTime"));//时间
                            String typeName = jsonObject1.getString("processDefName");//流程名字
                            String isRead = jsonObject1.getString("readState");//是否已读
                            String url = jsonObject1.getString("url");//地址
                            // Unlike the other fields, the title is nested: it is read from "bt"
                            // inside the "entity" object, so a missing "entity" also throws.
                            String title = jsonObject1.getJSONObject("entity").getString("bt");    //标题
                            bean.setCreateTime(createTime);
                            bean.setTitle(title);
                            bean.setType(typeName);
                            bean.setUrl(url);
                            bean.setIsRead(isRead);
                            mProcesseds.add(bean);
                        }
                        // A response whose "list" is an empty array ends here with the placeholder
                        // shown.
                        if (mProcesseds.size() == 0) {
                            emptyIv.setVisibility(View.VISIBLE);
                            mProcessedLv.setVisibility(View.GONE);
                        } else {
                            emptyIv.setVisibility(View.GONE);
                            mProcessedLv.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        emptyIv.setVisibility(View.VISIBLE);
                        mProcessedLv.setVisibility(View.GONE);
                        ToastUtil.show("接口请求失败,请重试");
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(ProcessedActivity.this, WebAppActivity.class);
        // Both values are passed through WebAppActivity's static fields, so they have to be
        // assigned before startActivity. The type (process definition name) is used as the page
        // title.
        WebAppActivity.AppUrl = mProcesseds.get(position).getUrl();
        WebAppActivity.Title = mProcesseds.get(position).getType();
        startActivity(intent);
    }
}
