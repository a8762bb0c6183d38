/*
 * Answers questions about the current user from two sources: the comma-separated groups of
 * SeuMobileUtil.getCurrentUser(), and the JSON stored under "systemConfig", an object whose keys
 * are user types and whose values are arrays of field entries. getType picks the type key from the
 * groups, and the property methods read the array for a type. Nothing is cached, so each call
 * reads the user and the stored JSON again. A missing user, a missing config or bad JSON gives
 * empty results, not errors.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.db.user.User;
import com.minonix.iportal.my.CanUpdateTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads the profile-field configuration that SeuMobileApplication.loadUserConfig saves under
 * "systemConfig" (per user type: which fields show, which may be edited or have their sharing
 * changed), and the logged-in user's groups, which decide the user type and app permissions.
 */
public class SystemConfigUtil {

    /**
     * These are the only type keys a group can map to; anything else makes the user "other".
     */
    private static final String[] TYPES = {"teacher", "student", "graduate", "parents"};
    private static SystemConfigUtil instance;

    private final Context context;

    private SystemConfigUtil(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SystemConfigUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SystemConfigUtil(context);
        }
        return instance;
    }

    private String[] groups() {
        User user = SeuMobileUtil.getCurrentUser();
        String groups = user == null ? null : user.getGroups();
        // Splits on commas and drops the spaces around them: " teacher , parents " gives "teacher"
        // and "parents". A null or blank value gives no groups.
        return groups == null || groups.trim().length() == 0 ? new String[0] : groups.trim().split("\\s*,\\s*");
    }

    /** the user type keying the configuration: the first of the user's groups that has one, else "other" */
    public String getType() {
        // Groups are scanned in the user's own order, so "parents,Teacher" gives "parents". Names
        // are compared ignoring case, and the result is always the lower-case key.
        for (String group : groups()) {
            for (String type : TYPES) {
                if (type.equalsIgnoreCase(group)) {
                    return type;
                }
            }
        }
        return "other";
    }

    /** the groups sent with an app-open request, comma separated */
    public String getAppOpenType() {
        User user = SeuMobileUtil.getCurrentUser();
        // Gives the raw groups text, untrimmed, or "" when there is no user.
        return user == null || user.getGroups() == null ? "" : user.getGroups();
    }

    /** whether one of the user's groups is among permNames (comma separated) */
    public boolean hasAppInstallPerm(String permNames) {
        if (permNames == null) {
            return false;
        }
        // Any overlap grants the permission: perms "teacher, admin" with groups "Admin" give true.
        // An empty permNames splits to one empty name, which matches no group.
        for (String perm : permNames.split(",")) {
            for (String group : groups()) {
                if (perm.trim().equalsIgnoreCase(group)) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONArray properties(String type) {
        String config = PreferenceUtil.getInstance(context).queryPersistSysString("systemConfig");
        if (config == null || config.length() == 0) {
            return new JSONArray();
        }
        try {
            // A missing type key gives an empty array, not null, so callers can loop without
            // checks.
            JSONArray array = new JSONObject(config).optJSONArray(type);
            return array == null ? new JSONArray() : array;
        } catch (JSONException e) {
            SeuLogUtil.error(e);
            return new JSONArray();
        }
    }

    /** the names of the profile fields shown for the user's type, in configured order */
    public Set<String> getPropertyNamesByType() {
        Set<String> names = new LinkedHashSet<String>();
        JSONArray array = properties(getType());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                // optString gives "" for an entry without a name, so all such entries collapse
                // into one "" name.
                names.add(item.optString("propertyName"));
            }
        }
        return names;
    }

    /** the edit rights of each field of the given type, keyed by field name */
    public Map<String, CanUpdateTool> getPropertysCan(String type) {
        Map<String, CanUpdateTool> map = new HashMap<String, CanUpdateTool>();
        JSONArray array = properties(type);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            CanUpdateTool tool = new CanUpdateTool();
            // Only the text "1" grants a right. A numeric 1 also reads as "1", but a boolean true
            // reads as "true" and grants nothing.
            tool.setCanUpdateContent("1".equals(item.optString("canEdit")));
            tool.setCanUpdateShare("1".equals(item.optString("canUpdateShare")));
            tool.setCannotUpdateContentTip(item.optString("tip"));
            // A later entry with the same name replaces an earlier one.
            map.put(item.optString("propertyName"), tool);
        }
        return map;
    }
}
