/*
 * Lets the logged-in user rename, create, delete and reorder their friend groups, keeping a local
 * ORMLite table and a server in step. Groups are loaded from the local database into groupsData,
 * and the adapter holds that same list, so both the clear-and-refill in initData and the move in
 * the drop listener show up in the view. When the server answers result "1" to any change, the
 * handler raises the persisted friend_list_version counter, updates the local table and, except
 * for reordering, reloads the list. Reordering is sent only on leaving: a drop sets the static
 * sortHasChange flag, and exitActivity posts the new order and closes the screen once the server
 * accepts it.
 */
package com.minonix.iportal.msg.friend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.mobeta.android.dslv.DragSortListView;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManageActivity extends SudyActivity {
    /**
     * Login user id captured in onCreate; it becomes the ownerId of newly created groups and
     * scopes the friend lookup before a delete.
     */
    private long ownerId;
    private GifMovieView rightView;
    private ImageView backImg;
    private TextView title;
    private DBHelper dbHelper;

    private Dao<Group, Long> groupDao;

    private DragSortListView groupListView;
    /**
     * Backing list shared by reference with groupManageAdapter; it must be cleared and refilled,
     * never reassigned, or the adapter would keep showing a stale list.
     */
    private List<Group> groupsData = new ArrayList<Group>();
    /**
     * Holds the group being deleted; it is cleared and refilled with one item on each delete tap,
     * so it never holds more than that one group.
     */
    private List<Group> groupListForDelete = new ArrayList<Group>();

    private GroupManageAdapter groupManageAdapter;
    /**
     * Static, so the flag is shared by every instance of this screen; a drop sets it, and
     * exitActivity clears it as soon as it starts the sort request, before the response arrives.
     */
    public static boolean sortHasChange = false;
    /**
     * Starts as a loading animation; initData swaps it to the no-data image when the query returns
     * nothing.
     */
    private GifMovieView emptyView;
    //删除操作，当前分组的id
    private long currentGroupId;


    /**
     * Fetches the shared DBHelper on first use and caches it for later calls.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class sees false while it runs its own
        // onCreate.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_manage);
        ownerId = getLoginUserId();

        initActionBar();

        groupListView = (DragSortListView) findViewById(R.id.group_listview);
        // The adapter gets groupsData itself, not a copy, so later edits to that list reach the
        // view once notifyDataSetChanged is called.
        groupManageAdapter = new GroupManageAdapter(GroupManageActivity.this,groupsData);
        groupListView.setAdapter(groupManageAdapter);
        // Drag-and-drop reorders are handled by onDrop, which moves items inside groupsData.
        groupListView.setDropListener(onDrop);
        groupListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        groupListView.setOnItemClickListener(editGroupListener);
        emptyView = SeuUtil.setListEmptyView(getApplicationContext(), groupListView, R.drawable.iportal_loading);
    }

    private AdapterView.OnItemClickListener editGroupListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("InflateParams")
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
            // Tapping a row whose id is -1 does nothing, so that group cannot be renamed.
            if (groupsData.get(position).getId() == -1) return;


            final View dialogLayout = LayoutInflater.from(GroupManageActivity.this).inflate(R.layout.item_msg_group_dialog, null);
            final EditText etCon = (EditText) dialogLayout.findViewById(R.id.edittext_edit);

            final Group group = groupsData.get(position);
            etCon.setText(group.getName());
            // Puts the cursor after the prefilled name so typing appends to it.
            etCon.setSelection(group.getName().length());

            TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.edittext_view);
            dialogTitle.setText("编辑分组名称");

            TextView plsBtnConfirm = (TextView) dialogLayout.findViewById(R.id.plsBtnConfirm);
            TextView plsBtnCancel = (TextView) dialogLayout.findViewById(R.id.plsBtnCancel);

            final AlertDialog dialog = new android.app.AlertDialog.Builder(GroupManageActivity.this).create();
            dialog.setView(dialogLayout);
            dialog.show();
            // Not cancelable, so the dialog can only be closed through its own two buttons.
            dialog.setCancelable(false);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = v.getId();
                    if (id == R.id.plsBtnConfirm) {
                        // Input is trimmed; an empty or all-space entry becomes the default name
                        // literal, and more than 20 characters shows a toast and leaves the dialog
                        // open. For example, "  " trims to "" and is replaced by the default,
                        // while a 21-character name is rejected.
                        String name = etCon.getText().toString().trim();
                        name = name.length() == 0 ? "我的分组" : name;
                        if (name.length() > 20) {
                            toast("输入的长度超过最大长度");
                        } else {
                            dialog.cancel();
                            updateGroupNameOnLine(name, group.getId());
                        }
                    } else if (id == R.id.plsBtnCancel) {
                        dialog.cancel();
                    }
                }
            };
            plsBtnConfirm.setOnClickListener(listener);
            plsBtnCancel.setOnClickListener(listener);

        }
    };

    /**
     * Posts the new name for one group and, on a result of "1", writes it to the local table and
     * reloads the list; on any other result it only logs the server's reason.
     */
    void updateGroupNameOnLine(final String groupName, final long groupId) {
        RequestParams rp = new RequestParams();
        rp.put("groupName", groupName);
        rp.put("groupId", groupId);
        rp.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Update_Group_Name_URL, rp, new com.minonix.iportal.http.SudyJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        // getString throws JSONException when "result" is missing; the outer catch
                        // logs it and the local table is left unchanged.
                        if (response.getString("result").equals("1")) {
                            String oldVer = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("friend_list_version");
                            // An unset version reads as empty and is treated as "0", so the first
                            // successful change stores "1"; a stored "4" becomes "5".
                            oldVer = oldVer.equals("") ? "0" : oldVer;
                            int version = Integer.parseInt(oldVer);
                            ++version;
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("friend_list_version", version + "");
                            toast("修改成功");
                            try {
                                // The raw update also matches on ownerId, so only the current
                                // user's row with that id is renamed before initData reloads the
                                // list.
                                getHelper().getGroupDao().executeRaw("update t_m_group set name=? where  id=? and ownerId=?", groupName, groupId + "", getLoginUserId() + "");
                                initData();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);

                            }
                        } else {
                            SeuLogUtil.error(getApplicationContext().toString(), response.getString("reason"));
                        }

                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }

                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

        });
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    /**
     * With no pending reorder the screen closes right away. Otherwise it sends the order to the
     * server and clears the flag; the screen closes only in the success handler of that request,
     * so after any other outcome the user stays here with the flag already false.
     */
    public void exitActivity() {
        if (sortHasChange) {
            sortGroups();
            sortHasChange = false;
        } else {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
        }
    }

    /**
     * Sends every group's id with a sort value that counts down from the top: for three groups the
     * top row gets "2", the middle "1" and the last "0". Each pair is a JSON object, and the whole
     * array goes in one "groupAdjust" parameter as a string.
     */
    private void sortGroups() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < groupsData.size(); i++) {
            JSONObject object = new JSONObject();
            Group group = groupsData.get(i);
            try {
                object.put("groupId", group.getId() + "");
                object.put("sort", (groupsData.size() - i - 1) + "");
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);

            }
            jsonArray.put(object);
        }
        String url = Urls.AdjustFriendGroup_URL;
        RequestParams rp = new RequestParams();
        rp.put("groupAdjust", jsonArray.toString());
        rp.setNeedLogin(true);
        SeuHttpClient.getClient().post(url, rp, new com.minonix.iportal.http.SudyJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.getString("result").equals("1")) {
                            String oldVer = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("friend_list_version");
                            oldVer = oldVer.equals("") ? "0" : oldVer;
                            int version = Integer.parseInt(oldVer);
                            ++version;
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("friend_list_version", version + "");

                            try {
                                // Fetches the DAO again before the save loop; if this throws, the
                                // groupDao value from the last initData is used.
                                groupDao = getHelper().getGroupDao();
                            } catch (SQLException e1) {
                                e1.printStackTrace();
                                SeuLogUtil.error(e1);

                            }

                            // Locally each group's sort is its list index (0 at the top), matching
                            // initData's ascending order by sort, so the next load shows the rows
                            // in the order the user left them.
                            for (int i = 0; i < groupsData.size(); i++) {
                                Group group = groupsData.get(i);
                                group.setSort(i);
                                try {
                                    groupDao.createOrUpdate(group);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                            }
                            // Closing the screen happens only after the server accepted the new
                            // order and the local rows were saved.
                            finish();
                            overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
                        } else {
                            SeuLogUtil.error("GroupManageActivity", response.getString("reason"));
                        }

                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Reloads the current user's groups from the local table in ascending sort order, leaving out
     * ids -10 and -1. The shared list is cleared first, so a query that throws leaves the list
     * empty while the adapter is not notified.
     */
    private void initData() {
        try {
            groupsData.clear();
            groupDao = getHelper().getGroupDao();
            List<Group> groups = groupDao.queryBuilder().orderBy("sort", true).where().eq("ownerId", getLoginUserId()).and().ne("id", -10).and().ne("id", -1).query();
            // An empty result switches the placeholder to the no-data image; it is not switched
            // back when groups appear later.
            if(groups==null|| groups.size()==0){
                emptyView.setMovieResource(R.drawable.no_data);
            }
            groupsData.addAll(groups);
            groupManageAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }


    /**
     * Every call asks SeuMobileUtil again, unlike ownerId, which is read once in onCreate.
     */
    private long getLoginUserId() {
        return SeuMobileUtil.getCurrentUserId();
    }


    private void initActionBar() {
        this.backImg = (ImageView) findViewById(R.id.title_back);
        this.title = (TextView) findViewById(R.id.title_name);
        this.rightView = (GifMovieView) findViewById(R.id.title_rightTv);
        backImg.setOnClickListener(backListener);
        this.title.setText("我");
        // The right-hand title image opens the create-group dialog through rigClickListener.
        this.rightView.setImageDrawable(getResources().getDrawable(R.drawable.addfriend));

        rightView.setOnClickListener(rigClickListener);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };
    /**
     * Opens the create-group dialog, which starts empty, with a hint. It uses the same trim,
     * default-name and 20-character rules as the rename dialog before calling addDataToNet.
     */
    private View.OnClickListener rigClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final View dialogView = LayoutInflater.from(GroupManageActivity.this).inflate(R.layout.item_msg_group_dialog, null);
            final EditText etCon = (EditText) dialogView.findViewById(R.id.edittext_edit);
            etCon.setHint("请输入分组名称");
            CharSequence etext = etCon.getText();
            // Moves the cursor to the end of the text, which is empty at this point, when the text
            // is Spannable.
            if (etext instanceof Spannable) {
                Selection.setSelection((Spannable) etext, etext.length());
            }

            TextView dialogTitle = (TextView) dialogView.findViewById(R.id.edittext_view);
            dialogTitle.setText("创建分组");

            TextView plsBtnConfirm = (TextView) dialogView.findViewById(R.id.plsBtnConfirm);
            TextView plsBtnCancel = (TextView) dialogView.findViewById(R.id.plsBtnCancel);


            final AlertDialog dialog = new android.app.AlertDialog.Builder(GroupManageActivity.this).create();
            dialog.setView(dialogView);
            dialog.show();
            dialog.setCancelable(false);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = v.getId();
                    if (id == R.id.plsBtnConfirm) {
                        String groupName = etCon.getText().toString().trim();
                        groupName = groupName.length() == 0 ? "我的分组" : groupName;
                        if (groupName.length() > 20) {
                            toast("输入的长度超过最大长度");
                        } else {
                            dialog.cancel();
                            addDataToNet(groupName);
                        }
                    } else if (id == R.id.plsBtnCancel) {
                        dialog.cancel();
                    }
                }
            };
            plsBtnConfirm.setOnClickListener(listener);
            plsBtnCancel.setOnClickListener(listener);
        }
    };
    /**
     * Posts the new group name; on a result of "1" it builds a Group from the server's data object
     * and saves it locally, so the id and sort come from the server, not from this device.
     */
    private void addDataToNet(final String groupStr) {
        RequestParams rp = new RequestParams();
        rp.add("groupName", groupStr);
        rp.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.AddGroup_URL, rp, new com.minonix.iportal.http.SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.getString("result").equals("1")) {
                            String oldVer = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("friend_list_version");
                            oldVer = oldVer.equals("") ? "0" : oldVer;
                            int version = Integer.parseInt(oldVer);
                            version++;
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("friend_list_version", version + "");
                            JSONObject data = response.getJSONObject("data");
                            Group group = new Group();
                            // Each field is read as a string, trimmed and parsed, so "id" and
                            // "sort" work whether the server sends them as numbers or as numeric
                            // strings.
                            group.setId(Long.parseLong(data.get("id").toString().trim()));
                            group.setName(data.get("name").toString().trim());
                            group.setSort(Integer.parseInt(data.get("sort").toString().trim()));
                            group.setSelected(false);
                            group.setSystem(false);
                            group.setBlackList(false);
                            group.setOwnerId(ownerId);
                            try {
                                // createOrUpdate stores the row by its server id, and initData
                                // then shows it in the position its sort value gives it.
                                getHelper().getGroupDao().createOrUpdate(group);
                                initData();
                                toast("添加成功");
                            } catch (SQLException e) {
                                SeuLogUtil.error(e);
                            }
                        } else {
                            String reason = response.getString("reason");
                            SeuLogUtil.error(TAG, reason);
                        }

                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }


                super.onSuccess(statusCode, headers, response);
            }

        });
    }

    /**
     * Moves the dragged item from one index to the other in the shared list. With [A,B,C], from 0
     * to 2 removes A to get [B,C], then inserts it at 2 to get [B,C,A]. Dropping an item where it
     * started changes nothing and leaves the flag unset.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                sortHasChange = true;
                Group item = (Group) groupManageAdapter.getItem(from);
                groupManageAdapter.remove(item);
                groupManageAdapter.insert(item, to);
                // Moves the single-choice check state along with the item so the checked row stays
                // on the same group.
                groupListView.moveCheckState(from, to);
            }
        }
    };

    /**
     * Draws each group's name with a delete icon, and gives the remove and insert calls that the
     * drop listener uses; its data is the activity's groupsData list.
     */
    public class GroupManageAdapter extends BaseAdapter {
        private Context ctx;
        private LayoutInflater inflater;
        private List<Group> data;

        public GroupManageAdapter(Context ctx, List<Group> dataOri) {
            this.ctx = ctx;
            this.data = dataOri;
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

        /**
         * Removing from an empty list is skipped, but the view is still notified.
         */
        public void remove(int position) {
            if (this.data != null && this.data.size() > 0) {
                this.data.remove(position);
            }
            this.notifyDataSetChanged();
        }

        public void remove(Group group) {
            // Removal by object relies on Group's equals; the list is left unchanged if no element
            // matches.
            if (this.data != null && this.data.size() > 0) {
                this.data.remove(group);
            }
            this.notifyDataSetChanged();
        }

        /**
         * Insert index follows List.add, so it must lie between 0 and the current size.
         */
        public void insert(Group group, int position) {
            if (this.data != null) {
                this.data.add(position, group);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Group item = (Group) getItem(position);
            ViewHolder viewHolder;
            // A new row gets its views looked up once; a recycled row gets the holder stored in
            // its tag, which is set again at the end of this method in both cases.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_group_manage, null);
                viewHolder.imgDelete = (ImageView) convertView.findViewById(R.id.img_delete_group);
                viewHolder.txtgroupName = (TextView) convertView.findViewById(R.id.txt_group_name);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // 分组-1和-10不可删除
            if(item.getId()==-1||item.getId()==-10){
                viewHolder.imgDelete.setImageResource(R.drawable.rss_delete_gray);
            }else{
                viewHolder.imgDelete.setImageResource(R.drawable.rss_delete);
            }
            viewHolder.txtgroupName.setText(item.getName());
            // A new listener is attached every time the row is drawn, so a recycled row always
            // deletes the group now shown in it.
            viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(item.getId()==-1||item.getId()==-10){
                        return;
                    }

                    List<Friend> friendDataOri = null;
                    try {

                        // Looks up this user's friends in the group; if the query fails the list
                        // stays null and the group is deleted without asking.
                        friendDataOri = getHelper().getFriendDao().queryBuilder().where().eq("groupId", item.getId()).and().eq("ownerId", ownerId).query();
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                        SeuLogUtil.error(e1);

                    }
                    groupListForDelete.clear();
                    /** 删除分组前填充进来的分组信息 */
                    currentGroupId = item.getId();
                    groupListForDelete.add(item);

                    // An empty group is deleted straight away; a group with members first asks for
                    // confirmation.
                    if(friendDataOri == null || friendDataOri.size() == 0){
                        deleteDataFromNet(currentGroupId + "", groupListForDelete);
                    }else{

                        //分组内有人员时先让用户确认
                        String info = groupsData.size() == 1 ? "已是最后一个导航，确定删除？" : "删除分组后，该分组的人员会移动到默认分组，确认继续？";
                        // The confirm message depends on whether this is the only group left.
                        AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                            @Override
                            public void onConfirm() {
                                deleteDataFromNet(currentGroupId + "", groupListForDelete);
                            }
                        }, info);
                    }
                }
            });

            convertView.setTag(viewHolder);
            return convertView;
        }

        /**
         * Splits ids on commas into a JSON array, so "5" is sent as ["5"]. On success each given
         * group is deleted locally and its friends are moved to group -1.
         */
        private void deleteDataFromNet(String ids, final List<Group> groups) {
            RequestParams rp = new RequestParams();
            JSONArray array = new JSONArray();
            String[] idsToDel = ids.split(",");
            for (String id : idsToDel) {
                array.put(id);
            }
            rp.add("groupIds", array.toString());
            rp.setNeedLogin(true);
            SeuHttpClient.getClient().post(Urls.DeleteGroups_URL, rp, new com.minonix.iportal.http.SudyJsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // On failure the view is only refreshed; the local table and the list stay
                    // unchanged.
                    groupManageAdapter.notifyDataSetChanged();
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null) {
                            if (response.getString("result").equals("1")) {
                                String oldVer = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("friend_list_version");
                                oldVer = oldVer.equals("") ? "0" : oldVer;
                                int version = Integer.parseInt(oldVer);
                                ++version;
                                PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("friend_list_version", version + "");
                                // Deletes each group's row and then moves that group's friends to
                                // group -1, so no local friend row still points at a deleted
                                // group; an SQLException stops the loop and skips the reload.
                                for (Group group : groups) {
                                    getHelper().getGroupDao().delete(group);
                                    // 改变groupId
                                    getHelper().getFriendDao().executeRaw("update t_m_friend set groupId=-1 where  groupId=?and ownerId=?", group.getId() + "", getLoginUserId() + "");
                                }
                                initData();
                                toast("删除成功");

                            } else {
                                String reason = response.getString("reason");
                                SeuLogUtil.error(TAG, reason);
                            }

                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    } catch (SQLException e) {
                        SeuLogUtil.error(e);
                    }

                    super.onSuccess(statusCode, headers, response);
                }
            });
        }

        /**
         * Caches the row's two views so a recycled row does not look them up again.
         */
        private class ViewHolder {
            ImageView imgDelete;
            TextView txtgroupName;
        }
    }

}
