/*
 * Writes a dragged list's order back to the database through DBHelper's DAOs, numbering positions
 * from 1. Apps are updated with raw SQL in the user-specific table for their kind, while news
 * columns are saved as whole rows.
 */
package com.minonix.iportal.util;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.news.NavigationRss;

import java.sql.SQLException;
import java.util.List;

/**
 * Saves the order the user dragged a list into: position i gets sort i+1. Favourite apps
 * (CacheApp) are ordered in tbl_CollectAppUser, home apps in t_m_user_microapp, news columns in
 * their own rows; the lists read back by those sorts.
 */
public class ReorderUtil {

    private static final ReorderUtil instance = new ReorderUtil();

    public static ReorderUtil getInstance() {
        return instance;
    }

    public void reorder(List<? extends IportalApp> apps) {
        // Rows are matched by the current user's id, so another user's order is untouched.
        String userId = SeuMobileUtil.getCurrentUserId() + "";
        try {
            DBHelper helper = DBHelper.getInstance(SeuMobileUtil.getContext());
            for (int i = 0; i < apps.size(); i++) {
                IportalApp app = apps.get(i);
                // Sort is also set on the object, so the list in memory matches what was stored;
                // e.g. [A, B, C] gives 1, 2, 3.
                app.setSort(i + 1);
                if (app instanceof CacheApp) {
                    // Favourites are matched by their original app id, and home apps by app id
                    // against the appVersionId column.
                    helper.getCollectDao().executeRaw("update tbl_CollectAppUser set sort=? where appId=? and userId=?",
                            String.valueOf(i + 1), String.valueOf(app.getOrginAppId()), userId);
                } else {
                    helper.getUserMicroAppDao().executeRaw("update t_m_user_microapp set sort=? where appVersionId=? and userId=?",
                            String.valueOf(i + 1), String.valueOf(app.getAppId()), userId);
                }
            }
        } catch (SQLException e) {
            // A failure stops the loop, and rows already updated keep their new sort.
            SeuLogUtil.error(e);
        }
    }

    public void reorderNew(List<NavigationRss> columns) {
        try {
            Dao<NavigationRss, Long> dao = DBHelper.getInstance(SeuMobileUtil.getContext()).getNavRssDao();
            for (int i = 0; i < columns.size(); i++) {
                NavigationRss rss = columns.get(i);
                rss.setSort(i + 1);
                // createOrUpdate writes the whole row, and inserts it if it is not stored yet.
                dao.createOrUpdate(rss);
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }
}
