/*
 * Downloads the current user's friend groups and friends from the server and replaces the local
 * copies in the database. initFriendFomeNet sends the stored list version, parses each group with
 * its nested friends, and hands both lists to MyInsertFriendGroupDBTask. That task clears both
 * tables, writes the new rows and stores the new version off the main thread. The end of a load is
 * signalled by posting a FriendInitCompleteEvent on the bus. The helper, DAO fields and initDone
 * are static, so every call shares them.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendUtil {

    /**
     * Set by initFriendFomeNet and read later by the background task, so the task relies on an
     * earlier call having assigned it.
     */
    private static DBHelper dbHelper;

    /**
     * Assigned inside the task just before insertFriendDB uses them.
     */
    private static Dao<Friend, Long> friendDao;
    private static Dao<Group, Long> groupDao;

    /**
     * Reset to false when a load starts. Set to true on each path that ends the load after a reply
     * arrives.
     */
    public static boolean initDone = false;

    public static void initFriendFomeNet(final Context ctx) {
        initDone = false;

        dbHelper = DBHelper.getInstance(ctx);
        final long ownerId = SeuMobileUtil.getCurrentUserId();
        // 好友列表版本号
        String version = PreferenceUtil.getInstance(ctx).queryPersistUserString("friend_list_version");
        RequestParams params = new RequestParams();
        // Sends the last stored version only when one exists, so a first load carries no version
        // parameter.
        if (version != null && !version.equals("")) {
            params.put("version", version);
        }

        SeuHttpClient.getClient().post(Urls.Query_Friend_List_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                // 失败了
                FriendInitCompleteEvent event = new FriendInitCompleteEvent(
                        "1");
                // Failure posts the same completion event as success, so listeners learn the
                // request ended either way.
                BusProvider.getInstance().post(event);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");

                        // A result of 1 means a full list follows. A result of -1, or any other
                        // code, ends the load without touching the database, and any other code
                        // also logs the server's reason.
                        if (result.equals("1")) {
                            //保存版本号
                            String version = response.getString("version");
                            // The new version is saved by the database task once its write succeeds.

                            List<Friend> friends = new ArrayList<Friend>();
                            List<Group> groups = new ArrayList<Group>();

                            // Each element of data is a group carrying its own friends array, and
                            // every friend takes the group's id as its groupId.
                            JSONArray arr = response.getJSONArray("data");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject item = arr.getJSONObject(i);
                                Group g = new Group();
                                // Ids may arrive as numbers or strings; both are read through
                                // toString and parsed. A non-numeric id throws
                                // NumberFormatException, which is not a JSONException.
                                g.setId(Long.parseLong(item.get("id").toString()));
                                g.setName(item.getString("name"));
                                // 应该是排序号
                                g.setSort(Integer.parseInt(item.has("sort") ? item
                                        .get("sort").toString() : "0"));
                                // JSONObject.getString throws when a key is missing, so the null
                                // checks never apply. Any missing field ends up in the catch.
                                g.setSystem(item.getString("isSystem") != null && item.getString("isSystem").equals("1"));
                                g.setBlackList(item.getString("isBlackList") != null && item.getString("isBlackList").equals("1"));
                                g.setOwnerId(ownerId);
                                JSONArray arr2 = item.getJSONArray("friends");
                                for (int j = 0; j < arr2.length(); j++) {
                                    JSONObject friend = arr2.getJSONObject(j);
                                    Friend f = new Friend();
                                    f.setId(Long.parseLong(friend.get("id").toString()));
                                    f.setUserId(Long.parseLong(friend.get("userId").toString()));
                                    f.setLoginName(friend.getString("loginName"));
                                    f.setHasPhoto(friend.getString("hasPhoto") != null && friend.getString("hasPhoto").equals("1"));
                                    f.setMobilePhone(friend.getString("mobilePhone"));
                                    f.setTelephone(friend.getString("telePhone"));
                                    f.setEmail(friend.getString("email"));
                                    // web上面是以pingyin拼写的
                                    f.setPinyin(friend.getString("pinyin"));
                                    String remark = friend.getString("noteName");
                                    if (remark != null && !remark.equals("")) {
                                        f.setRemark(remark);
                                    } else {
                                        f.setRemark("");
                                    }
                                    f.setUserName(friend.getString("userName"));
                                    f.setGroupId(Long.parseLong(item.get("id").toString()));
                                    // Only Field4 and isActivated are optional here. When absent
                                    // they become an empty string and false.
                                    f.setField4(friend.has("Field4") ? friend.getString("Field4") : "");
                                    f.setActivated(friend.has("isActivated") && friend.getString("isActivated").equals("1"));
                                    f.setOwnerId(ownerId);
                                    friends.add(f);
                                }
                                groups.add(g);
                            }

                            // From API 16 the task runs on a new cached thread pool rather than
                            // the default executor. The arguments must stay in the order friends,
                            // groups, context, version, because doInBackground reads them by
                            // index.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                new MyInsertFriendGroupDBTask().executeOnExecutor(Executors.newCachedThreadPool(), friends, groups, ctx, version);
                            } else {
                                new MyInsertFriendGroupDBTask().execute(friends, groups, ctx, version);
                            }

                        } else if (result.equals("-1")) {
                            initDone = true;
                            FriendInitCompleteEvent event = new FriendInitCompleteEvent("1");
                            BusProvider.getInstance().post(event);
                        } else {
                            initDone = true;
                            FriendInitCompleteEvent event = new FriendInitCompleteEvent("1");
                            BusProvider.getInstance().post(event);
                            SeuLogUtil.error("", response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                        // Prevents a second event when the exception comes from reading reason
                        // after that branch has already posted one. Otherwise, for example a bad
                        // field inside a full list, the event is posted here and no database task
                        // starts.
                        if (!initDone) {
                            initDone = true;
                            BusProvider.getInstance().post(new FriendInitCompleteEvent("1"));
                        }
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
     * Takes friends, groups, a Context and the new version as untyped arguments in that order.
     * doInBackground returns true whether or not the write succeeded.
     */
    static class MyInsertFriendGroupDBTask extends AsyncTask<Object, Integer, Boolean> {

        @SuppressWarnings("unchecked")
        @Override
        protected Boolean doInBackground(Object... objPrams) {
            List<Friend> friends = (List<Friend>) objPrams[0];
            List<Group> groups = (List<Group>) objPrams[1];
            try {

                friendDao = dbHelper.getFriendDao();
                groupDao = dbHelper.getGroupDao();
                // 清空朋友列表表
                TableUtils.clearTable(dbHelper.getConnectionSource(),
                        Friend.class);
                TableUtils.clearTable(dbHelper.getConnectionSource(),
                        Group.class);
                // Both tables are emptied first, so friends and groups absent from the new list
                // are removed. If any step throws, the remaining steps, including saving the
                // version, are skipped and the error is only logged.
                FriendUtil.insertFriendDB(friends, groups);
                PreferenceUtil.getInstance((Context) objPrams[2]).savePersistUser("friend_list_version", (String) objPrams[3]);


            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after the write, whether or not the write succeeded.
            initDone = true;
            FriendInitCompleteEvent event = new FriendInitCompleteEvent("1");
            BusProvider.getInstance().post(event);

            super.onPostExecute(result);
        }
    }

    /**
     * createOrUpdate keys on each row's id, so a friend repeated in the response ends up as one
     * row holding its last values. friendDao and groupDao must already be set by the task.
     */
    private static void insertFriendDB(List<Friend> friends, List<Group> groups) throws Exception {
        for (Friend f : friends) {
            friendDao.createOrUpdate(f);
        }

        for (Group g : groups) {
            groupDao.createOrUpdate(g);
        }

    }

}
