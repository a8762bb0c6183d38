/*
 * Resets the app's local data to a fresh baseline: it drops a fixed list of SQLite tables by name,
 * recreates a table for each entity class it lists, seeds default home components and two system
 * friend groups, then clears stored preferences and the current user. The overrides supply the
 * AbstractInitializer hooks: getOldVersion reads the stored baseline from the "Base_Line"
 * preference, saveVersion writes it, getNewVersion reports "28", and doInit performs the reset.
 * Database access goes through the shared DBHelper for the given Context, and several Upgrade
 * classes run init() on a new instance when their build target needs a full rebuild.
 */
package com.minonix.mobile.init;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.CollectApp;
import com.minonix.iportal.db.app.DefaultInstallAppUser;
import com.minonix.iportal.db.app.IntsallApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.error.ErrorLog;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.BottomBar;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.ComponetApp;
import com.minonix.iportal.db.index.RightFunction;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.db.reactnative.ReactNative;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractInitializer;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Holds the Context it was built with; every DBHelper and PreferenceUtil lookup during the reset
 * goes through it.
 */
public class Initializer extends AbstractInitializer {

    /**
     * Set by dropAllTable and then used only as a channel for raw DROP statements, whichever table
     * they name.
     */
    private Dao<User, Long> userDao = null;
    /**
     * Kept as a field so the anonymous Callable in initGroup can reach it; it is assigned just
     * before the batch runs.
     */
    private Dao<Group, Long> groupDao = null;
    /**
     * Same role as groupDao, for the rows seeded by initComponent.
     */
    private Dao<Component, Long> componentDao = null;
    private Context ctx;

    public Initializer(Context ctx) {
        this.ctx = ctx;
    }

    public Context getCtx() {
        return ctx;
    }

    /**
     * Returns the persistent "Base_Line" value when it is non-empty. Otherwise it copies the value
     * from the PREFERENCE_SUDY shared preferences (empty string when absent) into the persistent
     * store and returns that. Example: persistent "" and shared "24" returns "24" and stores "24",
     * so the next call takes the first branch. If both are empty, it stores and returns "".
     */
    @Override
    public String getOldVersion() {
        String version = PreferenceUtil.getInstance(ctx).queryPersistSysString("Base_Line");
//        应用新版安装后需要从私有数据中获取基线版本号
        String oldVersion = PreferenceUtil.getSharedPreferences(ctx, PreferenceUtil.PREFERENCE_SUDY).
                getString("Base_Line", "").toString();
        if (version.length() == 0) {
            PreferenceUtil.getInstance(ctx).savePersistSys("Base_Line", oldVersion);
            return oldVersion;
        }
        return version;
    }

    /**
     * Writes under the same persistent "Base_Line" key that getOldVersion checks first.
     */
    @Override
    public void saveVersion(String version) {
        PreferenceUtil.getInstance(ctx).savePersistSys("Base_Line", version);
    }

    /**
     * Order matters here. Tables are dropped before they are recreated because createTable fails
     * on a table that still exists. Seeding follows creation because it inserts into the new
     * tables. Any exception at any step is logged and swallowed, so the remaining steps are
     * skipped without the caller seeing an error. For example, a failure in createAllTable leaves
     * the preferences and the logged-in user untouched.
     */
    @Override
    public void doInit() {
        try {
            dropAllTable();
            createAllTable();
            initComponent();
            initGroup();
            // Once the tables are rebuilt, the persistent and cached preferences for both user and
            // system scopes are wiped. Then the current user is cleared and the login flag is set
            // to false.
            PreferenceUtil.getInstance(ctx).clearPersistUser();
            PreferenceUtil.getInstance(ctx).clearPersistSys();
            PreferenceUtil.getInstance(ctx).clearCacheUser();
            PreferenceUtil.getInstance(ctx).clearCacheSys();
            SeuMobileUtil.updateUser("");
            SeuMobileUtil.clearCurrentUser();
            MainActivity.isLogin = false;
        } catch (Exception e) {
            SeuLogUtil.error(e);
            e.printStackTrace();
        }
    }

    /**
     * Each statement uses "if exists", so a table missing on this install is skipped instead of
     * raising SQLException. Any other failure stops the remaining drops and propagates to doInit.
     * These are raw SQL table names, not entity classes, so a renamed table has to be updated here
     * by hand.
     */
    private void dropAllTable() throws SQLException {
        userDao = DBHelper.getInstance(ctx).getUserDao();
        userDao.executeRaw("drop table if exists t_m_user ");
        userDao.executeRaw("drop table if exists tbl_AppCategory ");
        userDao.executeRaw("drop table if exists t_m_appcomment ");
        userDao.executeRaw("drop table if exists t_m_cacheapp ");
        userDao.executeRaw("drop table if exists t_m_chat ");
        userDao.executeRaw("drop table if exists t_m_department ");
        userDao.executeRaw("drop table if exists t_m_msgcomponent ");
        userDao.executeRaw("drop table if exists t_m_microapp ");
        userDao.executeRaw("drop table if exists t_m_recommendapp ");
        userDao.executeRaw("drop table if exists t_m_updateapp ");
        userDao.executeRaw("drop table if exists t_m_hparticle ");
        userDao.executeRaw("drop table if exists tbl_Component ");
        userDao.executeRaw("drop table if exists t_m_conversation ");
        userDao.executeRaw("drop table if exists t_m_article ");
        userDao.executeRaw("drop table if exists t_m_column ");
        userDao.executeRaw("drop table if exists t_m_comment ");
        userDao.executeRaw("drop table if exists t_m_folder ");
        userDao.executeRaw("drop table if exists t_m_folderarticle ");
        userDao.executeRaw("drop table if exists t_m_favorite ");
        userDao.executeRaw("drop table if exists t_m_rssoption ");
        userDao.executeRaw("drop table if exists t_m_site ");
        userDao.executeRaw("drop table if exists t_m_user_comment ");
        userDao.executeRaw("drop table if exists t_m_navigationrss ");
        userDao.executeRaw("drop table if exists t_m_dept_user ");
        userDao.executeRaw("drop table if exists t_m_friend ");
        userDao.executeRaw("drop table if exists t_m_group ");
        userDao.executeRaw("drop table if exists t_m_groupsendmessage ");
        userDao.executeRaw("drop table if exists t_m_errorlog ");
        userDao.executeRaw("drop table if exists t_m_recoapp ");
        userDao.executeRaw("drop table if exists t_m_rankapp ");
        userDao.executeRaw("drop table if exists t_m_appcategory_app ");
        userDao.executeRaw("drop table if exists t_m_file");
        userDao.executeRaw("drop table if exists t_m_cluster");
        userDao.executeRaw("drop table if exists t_m_cluster_member");
        userDao.executeRaw("drop table if exists t_m_groupalbum");
        userDao.executeRaw("drop table if exists t_m_albumpicture");
        userDao.executeRaw("drop table if exists t_m_file_state");
        userDao.executeRaw("drop table if exists t_m_user_microapp");
        userDao.executeRaw("drop table if exists tbl_ComponentUser");
        userDao.executeRaw("drop table if exists t_m_push_message");
        userDao.executeRaw("drop table if exists tbl_CollectAppUser");
        userDao.executeRaw("drop table if exists t_m_componet_app");
        userDao.executeRaw("drop table if exists tbl_InstallAppUser");
        userDao.executeRaw("drop table if exists tbl_DefaultInstallAppUser");
        userDao.executeRaw("drop table if exists t_m_bottom_bar");
        userDao.executeRaw("drop table if exists t_m_right_function");
        userDao.executeRaw("drop table if exists t_m_react_native");
    }

    private void createAllTable() throws SQLException {
        // TableUtils.createTable issues a plain CREATE TABLE, so each call throws if the table
        // still exists; it depends on dropAllTable having removed it. The first failure aborts the
        // rest, leaving the later classes without tables.
        ConnectionSource cs = DBHelper.getInstance(ctx).getConnectionSource();
        TableUtils.createTable(cs, Department.class);
        TableUtils.createTable(cs, Site.class);
        TableUtils.createTable(cs, Article.class);
        TableUtils.createTable(cs, HomePageArticle.class);
        TableUtils.createTable(cs, User.class);
        TableUtils.createTable(cs, Comment.class);
        TableUtils.createTable(cs, MyFavorite.class);
        TableUtils.createTable(cs, MicroApp.class);
        TableUtils.createTable(cs, NavigationRss.class);
        TableUtils.createTable(cs, DepartmentUser.class);
        TableUtils.createTable(cs, Conversation.class);
        TableUtils.createTable(cs, Chat.class);
        TableUtils.createTable(cs, AppCategory.class);
        TableUtils.createTable(cs, RecommendApp.class);
        TableUtils.createTable(cs, AppComment.class);
        TableUtils.createTable(cs, RssOption.class);
        TableUtils.createTable(cs, Component.class);
        TableUtils.createTable(cs, UpdateApp.class);
        TableUtils.createTable(cs, Friend.class);
        TableUtils.createTable(cs, Group.class);
        TableUtils.createTable(cs, MessageComponent.class);
        TableUtils.createTable(cs, GroupSendMessage.class);
        TableUtils.createTable(cs, CacheApp.class);
        TableUtils.createTable(cs, ErrorLog.class);
        TableUtils.createTable(cs, RecoApp.class);
        TableUtils.createTable(cs, RankApp.class);
        TableUtils.createTable(cs, AppCategoryApp.class);
        TableUtils.createTable(cs, FileItem.class);
        TableUtils.createTable(cs, Cluster.class);
        TableUtils.createTable(cs, ClusterMember.class);
        TableUtils.createTable(cs, GroupAlbum.class);
        TableUtils.createTable(cs, AlbumPicture.class);
        TableUtils.createTable(cs, FileState.class);
        TableUtils.createTable(cs, UserMicroApp.class);
        TableUtils.createTable(cs, UserComponent.class);
        TableUtils.createTable(cs, PushMessage.class);
        TableUtils.createTable(cs, CollectApp.class);
        TableUtils.createTable(cs, ComponetApp.class);
        TableUtils.createTable(cs, IntsallApp.class);
        TableUtils.createTable(cs, DefaultInstallAppUser.class);
        TableUtils.createTable(cs, BottomBar.class);
        TableUtils.createTable(cs, RightFunction.class);
        TableUtils.createTable(cs, ReactNative.class);
    }

    /**
     * Seeds two system groups with fixed negative ids inside one callBatchTasks call, which lets
     * ORMLite group the writes. createOrUpdate matches on the id, so a rerun rewrites the same two
     * rows rather than adding copies. The blacklist group (id -10, sort 10) is the only one
     * flagged as a blacklist. The friends group has id -1 and sort 1.
     */
    private void initGroup() throws Exception {
        groupDao = DBHelper.getInstance(ctx).getGroupDao();
        groupDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Group blackList = new Group();
                blackList.setBlackList(true);
                blackList.setSystem(true);
                blackList.setName("黑名单");
                blackList.setId(-10L);
                blackList.setSort(10);
                groupDao.createOrUpdate(blackList);

                Group group = new Group();
                group.setBlackList(false);
                group.setSystem(true);
                group.setName("我的好友");
                group.setId(-1L);
                group.setSort(1);
                groupDao.createOrUpdate(group);

                return null;
            }
        });

    }

    /**
     * Inserts the default home-page components in one callBatchTasks call. Each is type 1, state
     * 0, fixed 1 with an empty main URL, and they differ only in comId, name and sort. It calls
     * create rather than createOrUpdate, and doInit runs it right after createAllTable, so the
     * table starts empty.
     */
    private void initComponent() throws Exception {
        componentDao = DBHelper.getInstance(ctx).getComponentDao();
        componentDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                Component component = new Component();

                //首页大图
                component.setComId(1L);
                component.setName("首页大图");
                component.setType(1);
                component.setState(0);
                component.setMainUrl("");
                // Sort -2 is the smallest value seeded here. The others run from 3 to 5 with
                // repeats, for example 3 for comIds 3, 5, 6 and 7.
                component.setSort(-2);
                component.setFixed(1);
                componentDao.create(component);

                component = new Component();
                component.setComId(3L);
                component.setName("应用导航");
                component.setType(1);
                component.setState(0);
                component.setMainUrl("");
                component.setSort(3);
                component.setFixed(1);
                componentDao.create(component);
                // Added only when Urls.NeedWifiWidget equals 1. This block changes the fields of
                // the comId 3 instance already passed to create, instead of building a new
                // Component.
                if(Urls.NeedWifiWidget ==1){
                    component.setComId(4L);
                    component.setName("校园网络认证");
                    component.setType(1);
                    component.setState(0);
                    component.setMainUrl("");
                    component.setSort(4);
                    component.setFixed(1);
                    componentDao.create(component);

                }
                component = new Component();
                component.setComId(5L);
                component.setName("我的收藏");
                component.setType(1);
                component.setState(0);
                component.setMainUrl("");
                component.setSort(3);
                component.setFixed(1);
                componentDao.create(component);

                component = new Component();
                component.setComId(6L);
                component.setName("推荐应用");
                component.setType(1);
                component.setState(0);
                component.setMainUrl("");
                component.setSort(3);
                component.setFixed(1);
                componentDao.create(component);

                component = new Component();
                component.setComId(7L);
                component.setName("热门应用");
                component.setType(1);
                component.setState(0);
                component.setMainUrl("");
                component.setSort(3);
                component.setFixed(1);
                componentDao.create(component);

                component = new Component();
                component.setComId(8L);
                component.setName("头部导航");
                component.setType(1);
                component.setState(0);
                component.setMainUrl("");
                component.setSort(4);
                component.setFixed(1);
                componentDao.create(component);

                component = new Component();
                component.setComId(9L);
                component.setName("功能");
                component.setType(1);
                component.setState(0);
                component.setMainUrl("");
                component.setSort(5);
                component.setFixed(1);
                componentDao.create(component);
                return null;
            }
        });

    }

    /**
     * Reports the target data version as the string "28", independent of the stored baseline.
     */
    @Override
    public String getNewVersion() {
        return "28";
    }

}
