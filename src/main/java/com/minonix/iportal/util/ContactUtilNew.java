/*
 * Fetches directory changes from the server and applies them to the local department, user and
 * link tables. initContactFomeNet lets one request run at a time, sends the saved version unless a
 * full load is asked for, and passes a successful body to a background task. save parses it with
 * UpdateDeptUserParser, writes all changes in one batch, then stores the new version and update
 * time. Every outcome ends in finish, which resets the flags and posts the result event on the
 * main thread.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ContactInitCompleteEvent;
import com.minonix.iportal.service.async.AsyncUtil;

import org.apache.http.Header;
import org.json.simple.parser.JSONParser;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Brings the organisation directory (t_m_department, t_m_user, t_m_dept_user) up to date from the
 * server: the reply lists created, changed and deleted orgs and users since the version the
 * client sends (UpdateDeptUserParser reads it), then ContactInitCompleteEvent "ok" or "error" is
 * posted.
 */
public class ContactUtilNew {

    private static final String CONTACT_VERSION = "contact_version";

    /**
     * Volatile, because finish clears it from a background thread while later calls read it
     * elsewhere.
     */
    public static volatile boolean isIniting = false;
    /** set when the last update failed; the contacts screen offers a retry */
    public static volatile boolean isErrorResult = false;

    /**
     * @param all true to ask for the whole directory instead of the changes since the saved version
     */
    public static void initContactFomeNet(Context context, boolean all) {
        // A call during a running update is dropped, not queued; the caller receives the running
        // update's event instead.
        if (isIniting) {
            return;
        }
        isIniting = true;
        // The application context is kept because the callbacks can outlive the calling screen.
        final Context ctx = context.getApplicationContext();
        RequestParams params = new RequestParams();
        String version = PreferenceUtil.getInstance(ctx).queryPersistUserString(CONTACT_VERSION);
        // Without a saved version, or when all is true, the request carries no version.
        if (!all && version != null && version.length() > 0) {
            params.put("version", version);
        }
        SeuHttpClient.getClient().post(Urls.UpdateContact_URL, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                // Parsing and database writes run off the main thread; the failure path below
                // calls finish directly.
                AsyncUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        finish(ctx, save(ctx, responseString));
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                SeuLogUtil.error("ContactUtilNew", "contact update failed, status " + statusCode);
                finish(ctx, false);
            }
        });
    }

    private static void finish(Context ctx, boolean ok) {
        // Both flags are cleared before the event is posted, so a subscriber can start a new
        // update at once.
        isErrorResult = !ok;
        isIniting = false;
        final ContactInitCompleteEvent event = new ContactInitCompleteEvent(ok ? "ok" : "error");
        AsyncUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(event);
            }
        });
    }

    private static boolean save(Context ctx, String body) {
        final UpdateDeptUserParser parser = new UpdateDeptUserParser();
        try {
            // the handler stops the parser after each event; it is resumed until the reply ends
            JSONParser jsonParser = new JSONParser();
            StringReader reader = new StringReader(body == null ? "" : body);
            // Each parse call resumes the same reader where the parser last stopped, until it
            // reports the end.
            do {
                jsonParser.parse(reader, parser, true);
            } while (!parser.isEnd());
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return false;
        }
        // A reply that parses can still carry an error; then nothing is written and the version is
        // not advanced.
        if (parser.isError()) {
            SeuLogUtil.error("ContactUtilNew", parser.errorMsg);
            return false;
        }
        try {
            DBHelper helper = DBHelper.getInstance(ctx);
            final Dao<Department, Long> deptDao = helper.getDeptDao();
            final Dao<User, Long> userDao = helper.getUserDao();
            final Dao<DepartmentUser, Long> deptUserDao = helper.getDepartmentUserDao();
            // All writes run inside one batch. An exception stops the remaining steps, and save
            // returns false before the version is stored, so the next run asks again from the old
            // version.
            deptDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // When the reply asks for a clear, departments and links are emptied first;
                    // users are kept and overwritten by the upserts below.
                    if (parser.needclear) {
                        deptDao.deleteBuilder().delete();
                        deptUserDao.deleteBuilder().delete();
                    }
                    // createOrUpdate upserts by id, so a "new" row that already exists is simply
                    // updated.
                    for (Department d : parser.newDepartmentList) {
                        deptDao.createOrUpdate(d);
                    }
                    for (Department d : parser.updateDepartmentList) {
                        deptDao.createOrUpdate(d);
                    }
                    // Deletions come after upserts, so an id both changed and deleted in one reply
                    // ends up deleted.
                    if (!parser.delDeptList.isEmpty()) {
                        deptDao.deleteIds(parser.delDeptList);
                    }
                    for (User u : parser.newUserList) {
                        userDao.createOrUpdate(u);
                    }
                    for (User u : parser.updateUserList) {
                        userDao.createOrUpdate(u);
                    }
                    // a user's department links are replaced by the ones the reply gives
                    Set<Long> linked = new HashSet<Long>(parser.delUserList);
                    for (DepartmentUser du : parser.newDeptUserList) {
                        linked.add(du.getUserId());
                    }
                    for (Long userId : linked) {
                        DeleteBuilder<DepartmentUser, Long> db = deptUserDao.deleteBuilder();
                        db.where().eq("userId", userId);
                        db.delete();
                    }
                    Set<Long> deleted = new HashSet<Long>(parser.delUserList);
                    for (DepartmentUser du : parser.newDeptUserList) {
                        // New links for a user deleted in the same reply are skipped, so no link
                        // points to a removed user.
                        if (!deleted.contains(du.getUserId())) {
                            deptUserDao.create(du);
                        }
                    }
                    if (!parser.delUserList.isEmpty()) {
                        // Users are removed last, after their links.
                        userDao.deleteIds(parser.delUserList);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return false;
        }
        PreferenceUtil pref = PreferenceUtil.getInstance(ctx);
        // The version is saved only after the batch succeeded.
        pref.savePersistUser(CONTACT_VERSION, parser.ouVersion);
        // The top organisations are replaced only when the reply includes them.
        if (parser.topOrgs != null) {
            pref.savePersistUser("contact_toporgs", parser.topOrgs);
        }
        pref.savePersistUser(SettingManager.Contact_UpdateTime, String.valueOf(System.currentTimeMillis()));
        return true;
    }
}
