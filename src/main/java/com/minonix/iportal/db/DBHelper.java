/*
 * Opens the iportal.db SQLite database through ORMLite and gives the app one shared helper with a
 * cached data access object (DAO) per entity table. getInstance returns the same instance each
 * time and counts the call. close lowers that count, and only when it reaches zero does it close
 * the database, clear the singleton and drop the DAO fields it lists. Each getter builds its DAO
 * through getDao the first time it is called and then returns the cached one. The onCreate and
 * onUpgrade hooks run no statements.
 */
package com.minonix.iportal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.CollectApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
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

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "iportal.db";
    /**
     * Passed to SQLiteOpenHelper: when an existing database file has a lower version, Android
     * calls onUpgrade with the old and new numbers.
     */
    public static final int DATABASE_VERSION = 5;

    /**
     * Null until the first getInstance call, and null again after the last matching close, so the
     * next getInstance builds a new helper.
     */
    private static DBHelper _dbHelper = null;
    /**
     * Counts getInstance calls not yet matched by close; both methods update it while holding the
     * DBHelper class lock.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);
    
	/**
	 * Each DAO stays null until its getter first runs; the second type argument is the entity's ID
	 * type, e.g. Chat and ComponetApp rows are keyed by String while User rows are keyed by Long.
	 */
	private Dao<ErrorLog, Long> errorDao = null;
	private Dao<User, Long> userDao = null;
	private Dao<Conversation, Long> conversationDao = null;
	private Dao<Chat, String> chatDao = null;
	private Dao<UpdateApp, Long> updateAppDao = null;
	private Dao<CollectApp, Long> collectDao = null;
	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<UserMicroApp, String> userAppDao = null;
	private Dao<DepartmentUser, Long> deptUserDao = null;
	private Dao<Department, Long> deptDao = null;
	private Dao<Component, Long> componentDao = null;
	private Dao<UserComponent, String> userComDao = null;
	private Dao<MessageComponent, Long> msgComponentDao = null;
	private Dao<CacheApp, Long> cacheAppDao = null;
	private Dao<AppCategory, Long> appCategoryDao = null;
	private Dao<NavigationRss, Long> navRssDao = null;
	private Dao<RssOption, Long> rssOptionDao = null;
	private Dao<Article, Long> articleDao = null;
	private Dao<Site, Long> siteDao = null;
	private Dao<Comment, Long> commentDao = null;
	private Dao<MyFavorite, Long> myFavoriteDao = null;
	private Dao<FileItem, String> fileItemDao = null;
	private Dao<Friend, Long> friendDao = null;
	private Dao<ClusterMember, String> clusterMemberDao = null;
	private Dao<FileState, String> fileStateDao = null;
	private Dao<Cluster, String> clusterDao = null;
	private Dao<AlbumPicture, String> albumPicDao = null;
	private Dao<Group, Long> groupDao = null;
	private Dao<GroupAlbum, String> albumDao = null;
	private Dao<HomePageArticle, Long> hpDao = null;
	private Dao<ComponetApp, String> comAppDao = null;
	private Dao<AppComment, Long> appCommentDao = null;
	private Dao<PushMessage, String> pushDao = null;
	private Dao<GroupSendMessage, String> groupMsgDao = null;
	private Dao<BottomBar, Long> bottomBarDao = null;
	private Dao<RightFunction, Long> rightFunctionDao = null;
	private Dao<ReactNative, String> reactNativeDao = null;
    
    /**
     * Static synchronized, so it shares the DBHelper.class lock with the block in close. Two calls
     * return the same object and leave the counter at 2, so the database closes only on the second
     * close.
     */
    public static synchronized DBHelper getInstance(Context context){
    	if(_dbHelper == null){
    		_dbHelper = new DBHelper(context);
    	}
    	usageCounter.incrementAndGet();
    	return _dbHelper;
    }

    /**
     * Calling this constructor directly creates a separate helper that neither the singleton nor
     * usageCounter tracks.
     */
    public DBHelper(Context ctx) {
        // R.raw.ormlite_config is the table config that DatabaseConfigUtil writes, so ORMLite
        // reads table layouts from that file instead of scanning annotations at runtime.
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
    }

    /**
     * Lazy cache used by every getter below: if getDao throws SQLException the field stays null,
     * and the next call tries again.
     */
    public Dao<ErrorLog, Long> getErrorDao() throws SQLException {
    	if(errorDao == null){
    		errorDao = getDao(ErrorLog.class);
    	}
    	return errorDao;
    }
    
	public Dao<User, Long> getUserDao() throws SQLException  {
		if (userDao == null) {
			userDao = getDao(User.class);
		}
		return userDao;
	}

	public Dao<Conversation, Long> getConversationDao() throws SQLException  {
		if (conversationDao == null) {
			conversationDao = getDao(Conversation.class);
		}
		return conversationDao;
	}

	public Dao<Chat, String> getChatDao() throws SQLException  {
		if (chatDao == null) {
			chatDao = getDao(Chat.class);
		}
		return chatDao;
	}

	public Dao<UpdateApp, Long> getUpdateAppDao() throws SQLException  {
		if (updateAppDao == null) {
			updateAppDao = getDao(UpdateApp.class);
		}
		return updateAppDao;
	}

	public Dao<CollectApp, Long> getCollectDao() throws SQLException  {
		if (collectDao == null) {
			collectDao = getDao(CollectApp.class);
		}
		return collectDao;
	}

	public Dao<MicroApp, Long> getMicroAppDao() throws SQLException  {
		if (microAppDao == null) {
			microAppDao = getDao(MicroApp.class);
		}
		return microAppDao;
	}

	/**
	 * Stored in userAppDao, whose name differs from the getter's; UserMicroApp is keyed by String.
	 */
	public Dao<UserMicroApp, String> getUserMicroAppDao() throws SQLException  {
		if (userAppDao == null) {
			userAppDao = getDao(UserMicroApp.class);
		}
		return userAppDao;
	}
	
	/**
	 * Stored in deptUserDao; DepartmentUser is keyed by Long.
	 */
	public Dao<DepartmentUser, Long> getDepartmentUserDao() throws SQLException  {
		if (deptUserDao == null) {
			deptUserDao = getDao(DepartmentUser.class);
		}
		return deptUserDao;
	}
	
	public Dao<Department, Long> getDeptDao() throws SQLException  {
		if (deptDao == null) {
			deptDao = getDao(Department.class);
		}
		return deptDao;
	}
	
	public Dao<Component, Long> getComponentDao() throws SQLException  {
		if (componentDao == null) {
			componentDao = getDao(Component.class);
		}
		return componentDao;
	}

	/**
	 * UserComponent is keyed by String, while Component itself, from getComponentDao, is keyed by
	 * Long.
	 */
	public Dao<UserComponent, String> getUserComDao() throws SQLException  {
		if (userComDao == null) {
			userComDao = getDao(UserComponent.class);
		}
		return userComDao;
	}

	public Dao<MessageComponent, Long> getMsgComponentDao() throws SQLException  {
		if (msgComponentDao == null) {
			msgComponentDao = getDao(MessageComponent.class);
		}
		return msgComponentDao;
	}

	public Dao<CacheApp, Long> getCacheAppDao() throws SQLException  {
		if (cacheAppDao == null) {
			cacheAppDao = getDao(CacheApp.class);
		}
		return cacheAppDao;
	}

	public Dao<AppCategory, Long> getAppCategoryDao() throws SQLException  {
		if (appCategoryDao == null) {
			appCategoryDao = getDao(AppCategory.class);
		}
		return appCategoryDao;
	}
	
	public Dao<NavigationRss, Long> getNavRssDao() throws SQLException  {
		if (navRssDao == null) {
			navRssDao = getDao(NavigationRss.class);
		}
		return navRssDao;
	}

	public Dao<RssOption, Long> getRssOptionDao() throws SQLException  {
		if (rssOptionDao == null) {
			rssOptionDao = getDao(RssOption.class);
		}
		return rssOptionDao;
	}
	
	public Dao<Article, Long> getArticleDao() throws SQLException  {
		if (articleDao == null) {
			articleDao = getDao(Article.class);
		}
		return articleDao;
	}
	
	public Dao<Site, Long> getSiteDao() throws SQLException  {
		if (siteDao == null) {
			siteDao = getDao(Site.class);
		}
		return siteDao;
	}
	
	public Dao<Comment, Long> getCommentDao() throws SQLException  {
		if (commentDao == null) {
			commentDao = getDao(Comment.class);
		}
		return commentDao;
	}
	
	public Dao<MyFavorite, Long> getMyFavoriteDao() throws SQLException  {
		if (myFavoriteDao == null) {
			myFavoriteDao = getDao(MyFavorite.class);
		}
		return myFavoriteDao;
	}

	public Dao<FileItem, String> getFileItemDao() throws SQLException  {
		if (fileItemDao == null) {
			fileItemDao = getDao(FileItem.class);
		}
		return fileItemDao;
	}

	public Dao<Friend, Long> getFriendDao() throws SQLException  {
		if (friendDao == null) {
			friendDao = getDao(Friend.class);
		}
		return friendDao;
	}

	/**
	 * ClusterMember is keyed by String, like Cluster from getClusterDao.
	 */
	public Dao<ClusterMember, String> getClusterMemberDao() throws SQLException  {
		if (clusterMemberDao == null) {
			clusterMemberDao = getDao(ClusterMember.class);
		}
		return clusterMemberDao;
	}

	public Dao<FileState, String> getFileStateDao() throws SQLException  {
		if (fileStateDao == null) {
			fileStateDao = getDao(FileState.class);
		}
		return fileStateDao;
	}

	public Dao<Cluster, String> getClusterDao() throws SQLException  {
		if (clusterDao == null) {
			clusterDao = getDao(Cluster.class);
		}
		return clusterDao;
	}

	/**
	 * Stored in albumPicDao; AlbumPicture is keyed by String.
	 */
	public Dao<AlbumPicture, String> getAlbumPictureDao() throws SQLException  {
		if (albumPicDao == null) {
			albumPicDao = getDao(AlbumPicture.class);
		}
		return albumPicDao;
	}

	public Dao<Group, Long> getGroupDao() throws SQLException  {
		if (groupDao == null) {
			groupDao = getDao(Group.class);
		}
		return groupDao;
	}

	/**
	 * Stored in albumDao, not in a field named after GroupAlbum; GroupAlbum is keyed by String.
	 */
	public Dao<GroupAlbum, String> getGroupAlbumDao() throws SQLException  {
		if (albumDao == null) {
			albumDao = getDao(GroupAlbum.class);
		}
		return albumDao;
	}

	/**
	 * Stored in hpDao; HomePageArticle is keyed by Long.
	 */
	public Dao<HomePageArticle, Long> getHomePageArticleDao() throws SQLException  {
		if (hpDao == null) {
			hpDao = getDao(HomePageArticle.class);
		}
		return hpDao;
	}
	
	/**
	 * Supplies rows of the ComponetApp type that ComponentConfigUnAddAdapter lists, keyed by
	 * String.
	 */
	public Dao<ComponetApp, String> getComAppDao() throws SQLException  {
		if (comAppDao == null) {
			comAppDao = getDao(ComponetApp.class);
		}
		return comAppDao;
	}
	
	public Dao<AppComment, Long> getAppCommentDao() throws SQLException  {
		if (appCommentDao == null) {
			appCommentDao = getDao(AppComment.class);
		}
		return appCommentDao;
	}
	
	public Dao<PushMessage, String> getPushDao() throws SQLException  {
		if (pushDao == null) {
			pushDao= getDao(PushMessage.class);
		}
		return pushDao;
	}

	public Dao<GroupSendMessage, String> getGroupMsgDao() throws SQLException  {
		if (groupMsgDao== null) {
			groupMsgDao = getDao(GroupSendMessage.class);
		}
		return groupMsgDao;
	}
	
	public Dao<BottomBar, Long> getBottomBarDao() throws SQLException  {
		if (bottomBarDao == null) {
			bottomBarDao = getDao(BottomBar.class);
		}
		return bottomBarDao;
	}
	
	public Dao<RightFunction, Long> getRightFunctionDao() throws SQLException  {
		if (rightFunctionDao == null) {
			rightFunctionDao = getDao(RightFunction.class);
		}
		return rightFunctionDao;
	}
	
	/**
	 * ReactNative is keyed by String.
	 */
	public Dao<ReactNative, String> getReactNativeDao() throws SQLException  {
		if (reactNativeDao == null) {
			reactNativeDao = getDao(ReactNative.class);
		}
		return reactNativeDao;
	}
	
	
    /**
     * Must be called once for every getInstance call; calls that leave the counter above zero
     * change nothing else.
     */
    public void close() {
        // Uses the same lock as getInstance, so a new getInstance cannot run between the counter
        // reaching zero and _dbHelper being cleared.
        synchronized (DBHelper.class) {
        // For example, after three getInstance calls the first two closes bring the counter to 2
        // and then 1, and only the third one closes the database.
        if (usageCounter.decrementAndGet() == 0) {
            // Closes the underlying database connection through OrmLiteSqliteOpenHelper.
            super.close();
            // Stops getInstance from handing out this closed instance; its next call builds a
            // fresh helper and counts it as 1.
            _dbHelper = null;
            
            // With a field cleared, its getter calls getDao again if this object is used after
            // closing, instead of returning the DAO cached earlier.
            errorDao = null;
            userDao = null;
            chatDao = null;
            conversationDao = null;
            updateAppDao = null;   
            collectDao = null;  
            microAppDao = null;  
            userAppDao = null;       
            deptUserDao = null;  
            deptDao = null;     
            componentDao = null;
            userComDao = null;       
            msgComponentDao = null; 
            cacheAppDao = null;
    		appCategoryDao = null;
    		navRssDao = null;
    		rssOptionDao = null;
    		articleDao = null;
    		siteDao = null;
    		commentDao = null;
    		fileItemDao = null;
    		friendDao = null;
    		clusterMemberDao = null;
    		fileStateDao = null;
    		clusterDao = null;
    		albumPicDao = null;
    		groupDao = null;
    		albumDao = null;
    		hpDao = null;
    		comAppDao = null;
    		appCommentDao = null;
    		pushDao = null;
    		groupMsgDao = null;
    		bottomBarDao = null;
    		rightFunctionDao = null;
    		reactNativeDao = null;
        }
        }
    }

}
