/*
 * Answers a group's role and member-count questions from local tables through DBHelper's DAOs.
 * Database errors are logged and answered with false or 0, never thrown.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.msg.ClusterMember;

import java.sql.SQLException;
import java.util.List;

/**
 * Questions about a group chat (cluster) answered from the local tables t_m_cluster and
 * t_m_cluster_member; boxId is the bare id (without "b:").
 */
public class ClusterUtil {

    /** whether the logged-in user created the group or is one of its managers (userLevel above 0) */
    public static boolean checkClusterManagerOrMaster(Context context, String boxId) {
        // Ids are compared as text against the creator id and each member's userId.
        String me = String.valueOf(SeuMobileUtil.getCurrentUserId());
        try {
            DBHelper helper = DBHelper.getInstance(context);
            Cluster cluster = helper.getClusterDao().queryForId(boxId);
            // The creator is answered at once, without reading member rows.
            if (cluster != null && me.equals(cluster.getCreaterId())) {
                return true;
            }
            List<ClusterMember> members = helper.getClusterMemberDao().queryBuilder()
                    .where().eq("boxId", boxId).query();
            for (ClusterMember member : members) {
                if (me.equals(String.valueOf(member.getUserId()))) {
                    // The first member row for the user decides; a level of 0 or below is a plain
                    // member.
                    return member.getUserLevel() > 0;
                }
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // Reached when the user is neither creator nor member, or after a database error.
        return false;
    }

    /** number of members of the group known locally */
    public static int getClusterMembers(Context context, String boxId) {
        try {
            // countOf gives a long, which is narrowed to int.
            return (int) DBHelper.getInstance(context).getClusterMemberDao().queryBuilder()
                    .where().eq("boxId", boxId).countOf();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return 0;
        }
    }
}
