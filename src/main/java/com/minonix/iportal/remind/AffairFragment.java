/*
 * Shows a summary of the user's workflow affairs: a list of pending items plus counts of processed
 * items and flow paths. Each time the fragment becomes visible, setUserVisibleHint fires three
 * login-required GET requests, and their callbacks update the views found in onViewCreated. The
 * pending list is one ArrayList shared with AffairAdapter; it is refilled in place and then
 * notifyDataSetChanged is called. Tapping a count card opens the matching activity, and tapping a
 * row opens WebAppActivity on that item's url.
 */
package com.minonix.iportal.remind;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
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

public class AffairFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{


    private TextView mProcessedTv;
    private TextView mFlowPathTv;
    private ListView mUnDealtLv;
    private Context mCtx;
    private CardView mProcessedCv;
    private CardView mFlowPathCv;
    /**
     * The adapter is given this same instance, so the list is only cleared and refilled, never
     * replaced.
     */
    private List<UnDealtBean> unDealts = new ArrayList<>();
    private AffairAdapter adapter;
    private View emptyIv;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for building the adapter and the intents started later.
        mCtx = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_affair, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyIv = view.findViewById(R.id.empty_iv);

        mProcessedTv = (TextView) view.findViewById(R.id.handled_count_tv);
        mFlowPathTv = (TextView) view.findViewById(R.id.procedure_count_tv);
        mUnDealtLv = (ListView) view.findViewById(R.id.undealt_list);
        adapter = new AffairAdapter(mCtx, unDealts);
        mUnDealtLv.setAdapter(adapter);

        mProcessedCv = (CardView) view.findViewById(R.id.processed_cv);
        mFlowPathCv = (CardView) view.findViewById(R.id.flow_path_cv);
        mProcessedCv.setOnClickListener(this);
        mFlowPathCv.setOnClickListener(this);
        mUnDealtLv.setOnItemClickListener(this);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Runs on every switch to visible, so the counts and the list are fetched again each time;
        // hiding the page triggers nothing.
        if(isVisibleToUser){
            //请求数据
            fetchAffairData();
            fetchProcessed();
            fetchFlowPath();
        }

    }

    private void fetchFlowPath() {
        RequestParams params = new RequestParams();
        // All three requests ask for the first 30 entries with isCount set.
        params.put("begin","0");
        params.put("length","30");
        params.put("isCount",true);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().get(Urls.FlowPathsUrl,params,new SudyJsonHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response!= null) {
                    try {
                        JSONArray list = response.getJSONArray("list");
                        // The count shown is the number of entries in the returned list, not a
                        // total field from the response.
                        mFlowPathTv.setText(String.valueOf(list.length()));
                    } catch (JSONException e) {
                        // A response without a "list" array shows 0 and a toast. A transport
                        // failure only reaches onFailure, which leaves the previous count on
                        // screen.
                        e.printStackTrace();
                        mFlowPathTv.setText("0");
                        ToastUtil.show("接口请求失败,请重试");
                    }
                }

            }
        });
    }

    private void fetchProcessed() {
        RequestParams params = new RequestParams();
        params.put("begin","0");
        params.put("length","30");
        params.put("isCount",true);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().get(Urls.ProcessedUrl,params,new SudyJsonHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response!= null) {
                    try {
                        JSONArray list = response.getJSONArray("list");
                        // Handled the same way as the flow path count, applied to the
                        // processed-count text.
                        mProcessedTv.setText(String.valueOf(list.length()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mProcessedTv.setText("0");
                        ToastUtil.show("接口请求失败,请重试");
                    }
                }

            }
        });
    }

    private void fetchAffairData() {
        RequestParams params = new RequestParams();
        params.put("begin","0");
        params.put("length","30");
        params.put("isCount",true);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().get(Urls.UnDealtUrl,params,new SudyJsonHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request hides the list and shows the empty image, whatever the list
                // held before.
                emptyIv.setVisibility(View.VISIBLE);
                mUnDealtLv.setVisibility(View.GONE);
                ToastUtil.show("数据请求失败,请重试");

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response!= null) {
                    try {
                        JSONArray list = response.getJSONArray("list");
                        // The list is cleared before parsing. If a later entry lacks a key, the
                        // list keeps the entries parsed so far, although the catch block hides it.
                        unDealts.clear();
                        for (int i = 0; i < list.length(); i++) {
                            UnDealtBean unDeal = new UnDealtBean();
                            JSONObject obj = list.getJSONObject(i);
                            // createTime is read as a number and stored as its decimal string,
                            // which AffairAdapter parses back to milliseconds; the title comes
                            // from the nested entity's "bt" field.
                            String createTime = String.valueOf(obj.getLong("createTime"));
                            String type = obj.getString("processDefName");
                            String isRead = obj.getString("read");
                            String url = obj.getString("url");
                            String title = obj.getJSONObject("entity").getString("bt");
                            unDeal.setCreateTime(createTime);
                            unDeal.setTitle(title);
                            unDeal.setType(type);
                            unDeal.setUrl(url);
                            unDeal.setIsRead(isRead);
                            unDealts.add(unDeal);
                        }
                        // An empty result replaces the list with the empty image, and any rows
                        // bring the list back.
                        if (unDealts.size() == 0) {
                            emptyIv.setVisibility(View.VISIBLE);
                            mUnDealtLv.setVisibility(View.GONE);
                        } else {
                            emptyIv.setVisibility(View.GONE);
                            mUnDealtLv.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        adapter.notifyDataSetChanged();
                        emptyIv.setVisibility(View.VISIBLE);
                        mUnDealtLv.setVisibility(View.GONE);
                        ToastUtil.show("数据请求失败,请重试");
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked card's id; other ids are ignored.
        switch (v.getId()) {
            case R.id.processed_cv:
                toProcessedActivity();
                break;
            case R.id.flow_path_cv:
                toFlowPathActivity();
                break;
        }
    }

    private void toFlowPathActivity() {
        Intent intent = new Intent(mCtx,FlowPathActivity.class);
        startActivity(intent);
    }

    private void toProcessedActivity() {
        Intent intent = new Intent(mCtx,ProcessedActivity.class);
        startActivity(intent);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mCtx, WebAppActivity.class);
        // The url and title reach WebAppActivity through static fields set before the start, not
        // through the intent. The row's type serves as the title.
        WebAppActivity.AppUrl = unDealts.get(position).getUrl();
        WebAppActivity.Title = unDealts.get(position).getType();
        startActivity(intent);
    }
}
