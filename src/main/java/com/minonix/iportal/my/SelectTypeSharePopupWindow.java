/*
 * Runs a selection popup, as an activity, whose mode comes from the "option" extra: 1 for types, 2
 * for sharing targets, 3 for sex and 4 for home-page row count. initData reads the caller's
 * current choice from the intent and fills listData, and the list adapter draws from listData.
 * Item clicks change the isSelect flags on those items. Confirm turns the flags into a result
 * intent, or for mode 4 into a stored preference. In mode 1 custom types can be added or deleted
 * through server calls, and listData is then written back to the user preference it was loaded
 * from.
 */
package com.minonix.iportal.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.xlistview.SimpleScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTypeSharePopupWindow extends SudyActivity {

    private TextView confirmView;

    private TextView cancelView;

    private SimpleScrollListView simpleListView;

    /** 选择的分享 */
    private ArrayList<AttributesItem> sharesSelect;

    /** 用户id */
    private long userId;

    /** 选择的类型 */
    private String typeSelect;

    /** 选择器显示的数据 */
    private List<AttributesItem> listData = new ArrayList<AttributesItem>();

    private SelectAttributesAdapter adapter;

    /** 操作： 1,类型 2,分享 3,性别 4,行数 */
    private int option = 1;

    /**
     * Kept only when the extra is non-empty; it is sent as the "type" parameter of the add and
     * delete requests.
     */
    private String fromType;

    /** 性別 */
    private String sexSelect;

    /** 选择的行数 */
    private String linesSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag is already set while the base class's
        // onCreate runs.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setTitle("");
        // initView must run first: it creates the adapter, and each data loader called from
        // initData ends with adapter.notifyDataSetChanged.
        initView(savedInstanceState);
        initData();
    }
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };

    /**
     * Builds the result from whatever isSelect flags the click handler left. Modes 1 and 3 put the
     * name of the last selected item found. Mode 2 puts every selected item as a list. Mode 4
     * sends no extras and writes the row count to a preference instead. If no item is selected,
     * the intent carries no extra but is still returned with RESULT_OK.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            if (option == 1) {
                for (AttributesItem item : listData) {
                    if (item.isSelect()) {
                        intent.putExtra("typeSelect", item.getName());
                    }
                }
            } else if (option == 2) {
                ArrayList<AttributesItem> list = new ArrayList<AttributesItem>();
                for (AttributesItem item : listData) {
                    if (item.isSelect()) {
                        list.add(item);
                    }
                }
                intent.putExtra("sharesSelect", list);
            } else if (option == 3) {
                for (AttributesItem item : listData) {
                    if (item.isSelect()) {
                        intent.putExtra("sexSelect", item.getName());
                    }
                }
            } else if (option == 4) {
                for (AttributesItem item : listData) {
                    if (item.isSelect()) {
                        // The row name is split on "行" and the part before it is stored, so "3行"
                        // is saved as "3".
                        PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("indexAppRows", item.getName().split("行")[0]);
                    }
                }
            }

            setResult(Activity.RESULT_OK, intent);
            exitActivity();
        }

    };

    private void initView(Bundle savedInstanceState) {
        setContentView(R.layout.select_type_dialog);
        SeuUtil.hideActionBar(this);
        confirmView = (TextView) findViewById(R.id.types_confirm);
        cancelView = (TextView) findViewById(R.id.types_concel);

        cancelView.setOnClickListener(cancelListener);
        confirmView.setOnClickListener(confirmListener);
        simpleListView = (SimpleScrollListView) findViewById(R.id.types_simplelitview);

        // The adapter is given the listData reference itself, which is why loaders and handlers
        // only need notifyDataSetChanged after changing the list.
        adapter = new SelectAttributesAdapter(this, listData, 1);
        simpleListView.setAdapter(adapter);
        simpleListView.setOnItemClickListener(itemClickListener);
        simpleListView.setOnItemLongClickListener(itemLongClickListener);

    }

    /**
     * 退出
     */
    private void exitActivity() {
        this.finish();
    }

    private void initData() {
        userId = SeuMobileUtil.getCurrentUserId();

        listData.clear();
        // Cleared before reloading so that items from an earlier fill are not kept; the mode then
        // chooses which extra is read and which loader fills the list.
        option = getIntent().getIntExtra("option", 1);

        if (getIntent().getStringExtra("fromType") != null && !"".equals(getIntent().getStringExtra("fromType"))) {
            fromType = getIntent().getStringExtra("fromType");
        }

        if (option == 1) {
            if (getIntent().getStringExtra("typeSelect") != null && !"".equals(getIntent().getStringExtra("typeSelect"))) {
                typeSelect = getIntent().getStringExtra("typeSelect");
            }
            getTypeFromSharedPreference();
        } else if (option == 2) {
            // The cast relies on the caller having put an ArrayList of AttributesItem under
            // "shares".
            if (getIntent().getSerializableExtra("shares") != null) {
                sharesSelect = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("shares");
            }
            getShareFromSharedPreference();
        } else if (option == 3) {
            if (getIntent().getStringExtra("sexSelect") != null && !"".equals(getIntent().getStringExtra("sexSelect"))) {
                sexSelect = getIntent().getStringExtra("sexSelect");
            }
            getSexData();
        } else if (option == 4) {
            if (getIntent().getStringExtra("linesSelect") != null && !"".equals(getIntent().getStringExtra("linesSelect"))) {
                linesSelect = getIntent().getStringExtra("linesSelect");
            }
            getLinesData();
        }


    }

    private void getTypeFromSharedPreference() {

        // Loads the type list cached for this user as a JSON array of objects with "name" and
        // "allowDel".
        String typesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");

        JSONArray typeJsonArray = null;
        try {
            typeJsonArray = new JSONArray(typesStr);
        } catch (JSONException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }

        // A missing or unparsable cache closes the popup at once, with no result set.
        if (typeJsonArray == null) {
            finish();
            return;
        }

       // Becomes 1 once the caller's typeSelect is found; if it stays 0, the first type is
       // selected as the default.
       int sum = 0;


        // A JSON error on one entry is logged and skipped, so the remaining entries still load.
        for (int i = 0; i < typeJsonArray.length(); i++) {
            try {
                JSONObject json = typeJsonArray.getJSONObject(i);
                AttributesItem item = new AttributesItem();
                item.setName(json.get("name").toString());
                // allowDel is stored as an int; the long-click handler only offers deletion when
                // it is 1.
                item.setAllowDel(Integer.parseInt(json.get("allowDel").toString()));
                if (typeSelect != null && item.getName().equals(typeSelect)) {
                    item.setSelect(true);
                    sum = 1;
                }
                listData.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

        }
        if(sum == 0){
            listData.get(0).setSelect(true);
        }
        adapter.notifyDataSetChanged();
    }

    private void getShareFromSharedPreference() {

        // Same pattern as the type loader, but each share entry supplies "key" as the item id plus
        // "name", and no allowDel.
        String sharesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("shares_other_attributes");

        JSONArray shareJsonArray = null;
        try {
            shareJsonArray = new JSONArray(sharesStr);
        } catch (JSONException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }

        if (shareJsonArray == null) {
            finish();
            return;
        }


        for (int i = 0; i < shareJsonArray.length(); i++) {
            try {
                JSONObject json = shareJsonArray.getJSONObject(i);
                AttributesItem item = new AttributesItem();
                item.setId(json.get("key").toString());
                item.setName(json.get("name").toString());
                listData.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

        }

        int sum = 0;
        if (sharesSelect != null && sharesSelect.size() > 0) {
            for (AttributesItem item : listData) {
                // contains relies on AttributesItem's equals, so whether the caller's items match
                // loaded ones depends on how that class compares items.
                if (sharesSelect.contains(item)) {
                    item.setSelect(true);
                    sum = 1;
                }
            }
        }
        if(sum==0){
            listData.get(0).setSelect(true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }


    /**
     * Applies the selection rules of the current mode to the tapped item, then refreshes the list.
     * Modes 1, 3 and 4 are single-choice. In modes 1 and 4, the "自定义" row opens an input dialog
     * instead of being selected.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AttributesItem item = listData.get(position);
            if (option == 1) {
                if (item.getName().equals("自定义")) {
                    View customView = LayoutInflater.from(SelectTypeSharePopupWindow.this).inflate(R.layout.item_msg_group_dialog, null);
                    final EditText etCon = (EditText) customView.findViewById(R.id.edittext_edit);
                    etCon.setHint("类别名称");
                    Editable etext = etCon.getText();
                    if (etext instanceof Spannable) {
                        // Puts the cursor at the end of the edit text; the field starts empty, so
                        // that is position 0.
                        Selection.setSelection((Spannable) etext, etext.length());
                    }
                    TextView title = (TextView) customView.findViewById(R.id.edittext_view);
                    title.setText("创建自定义类别名称");

                    final TextView confirmEditBtn = (TextView) customView.findViewById(R.id.plsBtnConfirm);
                    final TextView cancelEditBtn = (TextView) customView.findViewById(R.id.plsBtnCancel);

                    final AlertDialog m_currDlg = new AlertDialog.Builder(SelectTypeSharePopupWindow.this).create();
                    m_currDlg.setView(customView);
                    m_currDlg.show();

                    View.OnClickListener l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                            case R.id.plsBtnConfirm: {
                                // The name is trimmed first, so input made only of spaces counts
                                // as empty and is rejected.
                                String selectTypeName = etCon.getText().toString().trim();
                                if (selectTypeName.length() == 0) {
                                    toast("请输入类别名称");
                                    return;
                                }

                                if (selectTypeName.length() > 20) {
                                    toast("输入的长度超过最大长度");
                                    return;
                                }
                                // Becomes false when any listed name, the "自定义" row included,
                                // equals the input; a duplicate keeps the dialog open with a
                                // toast.
                                boolean sum = true;
                                if (selectTypeName.length() > 0) {
                                    for(AttributesItem i : listData){
                                        if(selectTypeName.trim().equals(i.getName())){
                                            sum = false;
                                        }
                                    }

                                    if(sum == false){
                                        toast("类别名称已经存在");
                                    }else{
                                        m_currDlg.cancel();
                                        // The dialog closes before the request, and the list only
                                        // changes when the server answers with result "1".
                                        addSelfDefineAtttributeNet(selectTypeName);
                                    }
                                }
                                break;
                            }
                            case R.id.plsBtnCancel: {
                                m_currDlg.cancel();
                                break;
                            }
                            default:
                            }
                        }
                    };

                    confirmEditBtn.setOnClickListener(l);
                    cancelEditBtn.setOnClickListener(l);
                } else {
                    for (AttributesItem i : listData) {
                        i.setSelect(false);
                    }
                    item.setSelect(true);
                }
            } else if (option == 2) {
                // An item with id "a" is exclusive: selecting it clears every other item.
                if ("a".equals(item.getId())) {// 公开
                    for (AttributesItem i : listData) {
                        i.setSelect(false);
                    }
                    item.setSelect(true);
                } else if (!"p".equals(item.getId())) {// 其他组和用户
                    for (AttributesItem i : listData) {
                        if ("a".equals(i.getId()) || "p".equals(i.getId())) {
                            i.setSelect(false);
                        }
                    }
                    item.setSelect(!item.isSelect());
                    boolean isHasSelect = false;
                    for (AttributesItem i : listData) {
                        if (i.isSelect()) {
                            isHasSelect = true;
                            break;
                        }
                    }
                    if (!isHasSelect) {
                        for (AttributesItem i : listData) {
                            if ("p".equals(i.getId())) {
                                i.setSelect(true);
                                break;
                            }
                        }
                    }
                } else {// 个人
                    for (AttributesItem i : listData) {
                        i.setSelect(false);
                    }
                    item.setSelect(true);
                }
            } else if (option == 3) {
                for (AttributesItem i : listData) {
                    i.setSelect(false);
                }
                item.setSelect(true);
            } else if (option == 4) {
                if (item.getName().equals("自定义")) {
                    View customView = LayoutInflater.from(SelectTypeSharePopupWindow.this).inflate(R.layout.item_msg_group_dialog, null);
                    final EditText etCon = (EditText) customView.findViewById(R.id.edittext_edit);
                    etCon.setHint("请输入首页应用行数");
                    // The numeric input type limits typing to digits, so the later parseInt gets a
                    // plain number string.
                    etCon.setInputType(InputType.TYPE_CLASS_NUMBER);
                    Editable etext = etCon.getText();
                    if (etext instanceof Spannable) {
                        Selection.setSelection((Spannable) etext, etext.length());
                    }
                    TextView title = (TextView) customView.findViewById(R.id.edittext_view);
                    title.setText("首页应用行数");

                    final TextView confirmEditBtn = (TextView) customView.findViewById(R.id.plsBtnConfirm);
                    final TextView cancelEditBtn = (TextView) customView.findViewById(R.id.plsBtnCancel);

                    final AlertDialog m_currDlg = new AlertDialog.Builder(SelectTypeSharePopupWindow.this).create();
                    m_currDlg.setView(customView);
                    m_currDlg.show();

                    View.OnClickListener l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                            case R.id.plsBtnConfirm: {
                                String s = etCon.getText().toString().trim();
                                // Length over 2 is refused before parsing. Two-digit values still
                                // parse and are then refused by the range check: "12" passes here
                                // but fails rows >= 10. Only 1 to 9 gets through.
                                if (s == null || s.equals("") || s.length() > 2) {
                                    toast("输入不合法，请输入10以内数字");
                                    return;
                                }
                                int rows = Integer.parseInt(s);
                                if (rows >= 10 || rows < 1) {
                                    toast("请输入10以内数字");
                                    return;
                                }
                                m_currDlg.cancel();
                                // The custom count goes straight to the same "indexAppRows"
                                // preference that confirm writes; the popup then closes with
                                // RESULT_OK and no intent data.
                                PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("indexAppRows", s);
                                setResult(Activity.RESULT_OK);
                                finish();
                                break;
                            }
                            case R.id.plsBtnCancel: {
                                m_currDlg.cancel();
                                break;
                            }
                            default:
                            }
                        }
                    };

                    confirmEditBtn.setOnClickListener(l);
                    cancelEditBtn.setOnClickListener(l);
                } else {
                    for (AttributesItem i : listData) {
                        i.setSelect(false);
                    }
                    item.setSelect(true);
                }
            }
            adapter.notifyDataSetChanged();
        }
    };


    /**
     * Deletion is offered only in mode 1 and only for items whose allowDel is 1. Returning false
     * reports the long press as not consumed.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            final AttributesItem item = listData.get(position);

            if (option == 1 && item.getAllowDel() == 1) {
                AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

                    @Override
                    public void onConfirm() {
                        // The item is read from listData again when the dialog is confirmed, and
                        // its position is passed on so the response handler can remove that row.
                        deleteSelfDefineAtttributeNet(listData.get(position).getName(), position);

                    }
                }, "您正在删除这个自定义类别，确认继续？");
            }
            return false;
        }
    };

    /**
     * 添加自定义标记
     * 
     * @param attributeStr
     */
    private void addSelfDefineAtttributeNet(final String attributeStr) {
        // The request carries the caller's fromType as "type" and the new name as "value";
        // setNeedLogin marks it as needing a logged-in session.
        RequestParams params = new RequestParams();
        params.put("type", fromType);
        params.put("value", attributeStr);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.AddUserSelfDefinAttribute_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int index, Header[] headers, JSONObject response) {

                if (response != null) {
                    try {
                        // The local list and cache change only when the server replies with result
                        // "1"; any other result logs the server's "reason" and changes nothing.
                        if (response.getString("result").equals("1")) {
                            for (AttributesItem i : listData) {
                                i.setSelect(false);
                            }
                            // The id is a new local UUID. It is not saved, since only name and
                            // allowDel are written back below; an added type is deletable.
                            AttributesItem j = new AttributesItem();
                            j.setId(SeuUtil.getUUID());
                            j.setName(attributeStr);
                            j.setSelect(true);
                            j.setAllowDel(1);
                            // Inserting at size - 1 keeps the last row last: [A, B, 自定义] becomes
                            // [A, B, new, 自定义].
                            listData.add(listData.size() - 1, j); // 在自定义行前增加一个列表项;
                            // checkLimit returns true only when the count equals
                            // Integer.MAX_VALUE, and only then is the last row removed.
                            if (checkLimit(listData.size() - 1)) {
                                listData.remove(listData.size() - 1);
                            }
                            adapter.notifyDataSetChanged();
                            // 更新SharedPreference
                            JSONArray jsonArr = new JSONArray();
                            // Every row, the "自定义" row included, is written back as name plus
                            // allowDel; getTypeFromSharedPreference reads this same key on the
                            // next open.
                            for (AttributesItem typeItem : listData) {
                                JSONObject json = new JSONObject();
                                json.put("name", typeItem.getName());
                                json.put("allowDel", typeItem.getAllowDel());
                                jsonArr.put(json);
                            }
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", jsonArr.toString());

                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }

                // The base handler is called after the local update, whatever the result was.
                super.onSuccess(index, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    /**
     * 删除自定义标记
     * 
     * @param attributeStr
     */
    private void deleteSelfDefineAtttributeNet(final String attributeStr, final int index) {
        RequestParams params = new RequestParams();
        params.put("type", fromType);
        params.put("value", attributeStr);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.DeleteSelfDefinAttributeType_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            // If the row being deleted was selected, the first row is selected
                            // before removal, so one item stays selected. Example: deleting
                            // selected row 2 of [A, B, C, 自定义] leaves [A, B, 自定义] with A selected.
                            if (listData.get(index).isSelect()) {
                                listData.get(0).setSelect(true);
                            }
                            // Removal uses the position captured at long-click time, so the row is
                            // looked up by index, not by name.
                            listData.remove(index);
                            adapter.notifyDataSetChanged();
                            // 更新SharedPreference
                            JSONArray jsonArr = new JSONArray();
                            // The trimmed list overwrites the cached types in the same format the
                            // loader parses.
                            for (AttributesItem typeItem : listData) {
                                JSONObject json = new JSONObject();
                                json.put("name", typeItem.getName());
                                json.put("allowDel", typeItem.getAllowDel());
                                jsonArr.put(json);
                            }
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", jsonArr.toString());

                        } else {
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

    /**
     * 获取性别数据
     */
    private void getSexData() {
        // Two fixed entries with ids "1" and "2". When sexSelect matches neither name after
        // trimming, the first entry is selected.
        AttributesItem men = new AttributesItem();
        men.setId("1");
        men.setName("男");
        listData.add(men);

        AttributesItem wommen = new AttributesItem();
        wommen.setId("2");
        wommen.setName("女");
        listData.add(wommen);


        boolean sum = false;
        if (sexSelect != null && !sexSelect.equals("")) {
            for(AttributesItem i : listData){
                if(i.getName().trim().equals(sexSelect.trim())){
                    i.setSelect(true);
                    sum = true;
                    break;
                }
            }
        }

        if(sum == false){
            listData.get(0).setSelect(true);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 获取行数数据
     */
    private void getLinesData() {
        // Builds rows "1行" to "6行" with ids "1" to "6", then a "自定义" row with id "7" at the end.
        for (int i = 1; i < 7; i++) {
            AttributesItem item = new AttributesItem();
            item.setId(i + "");
            item.setName(i + "行");
            listData.add(item);
        }

        //最后添加自定义
        AttributesItem item = new AttributesItem();
        item.setId("7");
        item.setName("自定义");
        listData.add(item);



        // A caller value of "4" matches the row "4行". Unlike the other loaders, no default is
        // picked when nothing matches, so the list can open with no row selected.
        if (linesSelect != null && !linesSelect.equals("")) {
            for(AttributesItem item1 : listData){
                if(item1.getName().trim().equals(linesSelect.trim()+"行")){
                    item1.setSelect(true);
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();



    }

    /**
     * 检查自定义属性是否达到个数限制
     * 
     * @param listSize
     * @return TF
     */
    private boolean checkLimit(int listSize) {
        // The limit test is a plain equality with Integer.MAX_VALUE; any other size returns false.
        if (listSize == Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

}
