/*
 * Checks the database upgrade path on a plain Application: a first run on an empty database, an
 * upgrade from a database rolled back by hand to an older saved version, and version comparison.
 * DBHelper keeps a static instance and a usage counter that outlive each test, so tearDown closes
 * the database, resets both by reflection and clears the ormlite DAO cache; otherwise the next
 * test would reuse a closed or stale helper. Urls.TargetType is set to 0 for each test and
 * restored afterwards. The saved Base_Line preference is the version the upgrader starts from.
 */
package com.minonix.mobile.init.upgrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.DaoManager;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.Initializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
// a plain Application: the app's own one starts push, TTS and the XMPP service
@Config(application = Application.class)
public class UpgraderTest {

	/** the tables of the classes Initializer.createAllTable creates */
	private static final String[] TABLES = { "t_m_department", "t_m_site", "t_m_article", "t_m_hparticle",
			"t_m_user", "t_m_comment", "t_m_favorite", "t_m_microapp", "t_m_navigationrss", "t_m_dept_user",
			"t_m_conversation", "t_m_chat", "tbl_AppCategory", "t_m_recommendapp", "t_m_appcomment",
			"t_m_rssoption", "tbl_Component", "t_m_updateapp", "t_m_friend", "t_m_group", "t_m_msgcomponent",
			"t_m_groupsendmessage", "t_m_cacheapp", "t_m_errorlog", "t_m_recoapp", "t_m_rankapp",
			"t_m_appcategory_app", "t_m_file", "t_m_cluster", "t_m_cluster_member", "t_m_groupalbum",
			"t_m_albumpicture", "t_m_file_state", "t_m_user_microapp", "tbl_ComponentUser", "t_m_push_message",
			"tbl_CollectAppUser", "t_m_componet_app", "tbl_InstallAppUser", "tbl_DefaultInstallAppUser",
			"t_m_bottom_bar", "t_m_right_function", "t_m_react_native" };

	private Application app;
	private int targetType;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SeuMobileUtil.setContext(app);
		// Kept so that tearDown can restore the static for later test classes.
		targetType = Urls.TargetType;
		// a build whose upgrades add tables and columns rather than re-initialising
		Urls.TargetType = 0;
	}

	@After
	public void tearDown() throws Exception {
		Urls.TargetType = targetType;
		// Resets private statics looked up by the names _dbHelper and usageCounter; renaming those
		// fields breaks this teardown.
		Field f = DBHelper.class.getDeclaredField("_dbHelper");
		f.setAccessible(true);
		DBHelper helper = (DBHelper) f.get(null);
		if (helper != null) {
			helper.getWritableDatabase().close();
		}
		f.set(null, null);
		Field c = DBHelper.class.getDeclaredField("usageCounter");
		c.setAccessible(true);
		((AtomicInteger) c.get(null)).set(0);
		DaoManager.clearCache();
	}

	@Test
	public void firstRunCreatesTablesSeedsAndSavesVersion() throws Exception {
		assertTrue(Upgrader.init(app));

		Set<String> tables = tables(db());
		for (String t : TABLES) {
			assertTrue("table " + t, tables.contains(t));
		}
		// Eight fixed components are seeded, with ids 1 and 3 to 9; countOf below confirms there
		// are no others.
		for (long comId : new long[] { 1, 3, 4, 5, 6, 7, 8, 9 }) {
			Component c = DBHelper.getInstance(app).getComponentDao().queryForId(comId);
			assertNotNull("component " + comId, c);
			assertEquals(1, c.getFixed());
		}
		assertEquals(8, DBHelper.getInstance(app).getComponentDao().countOf());
		// Groups -10 and -1 are seeded by name, and only -10 is flagged as the blacklist.
		Group black = DBHelper.getInstance(app).getGroupDao().queryForId(-10L);
		assertEquals("黑名单", black.getName());
		assertTrue(black.isBlackList());
		Group friends = DBHelper.getInstance(app).getGroupDao().queryForId(-1L);
		assertEquals("我的好友", friends.getName());
		assertFalse(friends.isBlackList());
		// After a first run, Base_Line holds the version Initializer reports as new.
		assertEquals(new Initializer(app).getNewVersion(),
				PreferenceUtil.getInstance(app).queryPersistSysString("Base_Line"));
	}

	@Test
	public void upgradeRunsOnlyTheStepsAboveTheSavedVersion() throws Exception {
		// Initializer.init builds the full current schema, and the drops below then make the
		// database look like an older install.
		new Initializer(app).init();
		SQLiteDatabase db = db();
		// the data of a 25 install: no right-function table yet (25.1), t_m_cluster without userId
		// (26.3); the push table is dropped too, to see that 24.2 is not run again
		db.execSQL("drop table t_m_right_function");
		db.execSQL("drop table t_m_push_message");
		db.execSQL("drop table t_m_cluster");
		// Recreated without the userId column, which the 26.3 step must add.
		db.execSQL("create table t_m_cluster (boxId VARCHAR PRIMARY KEY, groupName VARCHAR)");
		PreferenceUtil.getInstance(app).savePersistSys("Base_Line", "25");

		// With Base_Line at 25, only the steps above 25 run: 25.1 brings back t_m_right_function
		// and 26.3 adds userId, while the push table stays dropped because 24.2 is skipped.
		// Afterwards Base_Line reads 28.
		assertTrue(Upgrader.init(app));

		Set<String> tables = tables(db);
		assertTrue(tables.contains("t_m_right_function"));
		assertFalse(tables.contains("t_m_push_message"));
		assertTrue(columns(db, "t_m_cluster").contains("userId"));
		assertEquals("28", PreferenceUtil.getInstance(app).queryPersistSysString("Base_Line"));
	}

	@Test
	public void versionsCompareByNumberPerPart() {
		// Parts are compared as numbers, so 24.10 is above 24.9 because 10 exceeds 9; 25 ranks
		// below 25.1; an underscore separates parts like a dot.
		assertTrue(Upgrader.compare("24.10", "24.9") > 0);
		assertTrue(Upgrader.compare("25", "25.1") < 0);
		assertEquals(0, Upgrader.compare("26_3", "26.3"));
		assertEquals("24.3", new com.minonix.mobile.init.Upgrade24_3().getVersion());
	}

	private SQLiteDatabase db() {
		return DBHelper.getInstance(app).getWritableDatabase();
	}

	private static Set<String> tables(SQLiteDatabase db) {
		Set<String> names = new HashSet<String>();
		// sqlite_master holds one row per schema object; filtering on type table leaves indexes
		// and views out.
		Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	private static Set<String> columns(SQLiteDatabase db, String table) {
		Set<String> names = new HashSet<String>();
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return names;
	}
}
