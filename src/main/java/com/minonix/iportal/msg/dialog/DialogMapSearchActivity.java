/*
 * Lets the user search for a place by name and sends the chosen place back to the caller. Each
 * text change that leaves non-blank text starts a new asynchronous search for the first page,
 * limited to the currentCode area. onPoiSearched turns the matching results into ChatPosition
 * entries in the pois list that backs the adapter. Tapping an entry returns it as the currentPoi
 * extra with RESULT_OK and closes the screen.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.util.SeuUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 聊天地址搜索
 */
public class DialogMapSearchActivity extends SudyActivity implements PoiSearch.OnPoiSearchListener {

    private ListView listView;

    private PoiAdapter adapter;
    private PoiSearch poiSearch;
    /**
     * Holds the latest query; onPoiSearched compares each result's query with it, so replies to
     * earlier keystrokes are dropped.
     */
    private PoiSearch.Query query;

    /**
     * Area passed as the third Query argument, read from the caller's intent; it is null if the
     * extra is missing.
     */
    private String currentCode;

    private EditText searchEditText;
    private LinearLayout clearsell;
    private ImageView backView;
    private TextView emptyView;
    /**
     * Reset to 0 before every search, so only the first page of up to 10 items is ever requested.
     */
    private int currentPage = 0;

    /**
     * The adapter gets this same list instance, so it is cleared and refilled in place and then
     * followed by notifyDataSetChanged, never replaced.
     */
    private List<ChatPosition> pois = new ArrayList<ChatPosition>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_map_search);
        SeuUtil.hideActionBar(this);

        currentCode = getIntent().getStringExtra("currentCode");

        searchEditText = findViewById(R.id.search_editText);
        listView = findViewById(R.id.list);
        LinearLayout lay = findViewById(R.id.activity_dialog_map_search);

        adapter = new PoiAdapter(this, pois);
        listView.setAdapter(adapter);

        backView = findViewById(R.id.cancel_search_img);
        backView.setOnClickListener(backListener);

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows whenever the field holds any characters, even only
                // spaces, while the search below needs text that is non-blank after trimming.
                if (s.toString().length() > 0) {
                    clearsell.setVisibility(View.VISIBLE);
                } else {
                    clearsell.setVisibility(View.GONE);
                }
                // 得到输入的地点， 及时查询
                String text = searchEditText.getText().toString().trim();
                if (text != null && text.length() > 0) {
                    doSearchQuery(text);
                }
            }

        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes pois directly, in the same order the adapter shows them.
                ChatPosition posi = pois.get(position);
                Intent intent = new Intent();
                // ChatPosition is stored as an intent extra, so it must be a Serializable or
                // Parcelable type.
                intent.putExtra("currentPoi", posi);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        emptyView = findViewById(R.id.empty_friend_search);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Looked up after the text watcher is attached; the watcher reads it only when the text
        // changes later.
        clearsell = findViewById(R.id.clear_sc);
        clearsell.setOnClickListener(clearListener);
        clearsell.setVisibility(View.GONE);
        SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.no_person);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery(String text) {
        // Each new query text starts again from the first page.
        currentPage = 0;
        query = new PoiSearch.Query(text, "", currentCode);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第几页
        // 构造 PoiSearch 对象，并设置监听
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Only rCode 0 counts as success here.
        if (rCode == 0) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Results whose query differs from the latest are ignored silently, without a
                // toast.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    // On an empty result the old entries stay on screen and only a toast is shown.
                    if (result.getPois() != null && result.getPois().size() > 0) {
                        pois.clear();
                        if (result.getPois() != null) {
                            for (PoiItem poi : result.getPois()) {
                                ChatPosition posi = new ChatPosition();
                                posi.setName(poi.getTitle());
                                posi.setAddress(poi.getSnippet());
                                // Longitude goes into X and latitude into Y, the layout that
                                // DialogMapDetailActivity reads back.
                                posi.setX(poi.getLatLonPoint().getLongitude());
                                posi.setY(poi.getLatLonPoint().getLatitude());
                                pois.add(posi);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        toast("无结果");
                    }
                }
            } else {
                toast("无结果");
            }
        } else if (rCode == 27) {
            toast("网络问题");
        } else if (rCode == 32) {
            toast("key问题");
        } else {
            toast("其他" + rCode);
        }
    }

    /**
     * 清空搜索条件
     */
    private View.OnClickListener clearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // setText triggers afterTextChanged, which hides the clear button and skips the search
            // because the text is now empty; the list is then emptied here.
            searchEditText.setText("");
            pois.clear();
            adapter.notifyDataSetChanged();
        }
    };

}
