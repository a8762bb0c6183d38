/*
 * Shows the organisation directory as a drill-down list read from the local department and user
 * tables, with a strip of the departments walked through above it. Taps on a department push it
 * onto path and call loadCurrent, which starts a ReadTask for the last entry of path; back and
 * taps on the strip pop path and do the same. ReadTask's result replaces data in place, and it is
 * dropped if path has moved on meanwhile. When the contact refresh reports "ok" over the bus, path
 * is rebuilt from the database and reloaded; on "error" a retry dialog is shown at most once per
 * screen. The static fromType tells other screens which mode is active.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ContactInitCompleteEvent;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录：组织机构目录。Lists the sub-departments and people of one department from the local tables
 * (t_m_department, t_m_user, t_m_dept_user) and drills into departments in place; the strip above
 * the list holds the departments walked through, and tapping one goes back to it.
 * Extras: "parentDept" (long, the department to open), "dataSource" (the name of the top department
 * to open when no parentDept is given), "fromType" ("1": picking favourite contacts).
 */
public class ContactActivity extends SudyActivity {

	/** 0: opened as the address book; 1: adding favourite contacts (read by ContactAdapter and SearchContactActivity) */
	public static int fromType = 0;

	/**
	 * This screen's own mode, kept so onResume can put it back into the static fromType, which any
	 * other open ContactActivity may have overwritten.
	 */
	private int myFromType = 0;
	/**
	 * The current user's id, handed to ContactAdapter.
	 */
	private long myId;
	/**
	 * The stored favourite contacts string; re-read after the detail and search screens return,
	 * then pushed into the adapter.
	 */
	private String idsNames;
	private String dataSource;

	/** departments walked through; index 0 is the directory root (id 0) */
	private List<Department> path = new ArrayList<Department>();
	/**
	 * The parentDept extra, 0 when absent; kept so a refresh at the starting depth can rebuild the
	 * same opening path.
	 */
	private long startDeptId;
	/** the depth the screen opened at: back above it closes the screen */
	private int startDepth = 1;

	/**
	 * Owned jointly with contactAdapter, which holds this same list, so it is only ever cleared
	 * and refilled, never replaced.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ContactAdapter contactAdapter;
	private HorizontalListViewDeptAdapter pathAdapter;
	private ListView listView;
	private LinearLayout loadingLayout;
	/**
	 * Set on the first retry dialog and never cleared, so each screen prompts at most once.
	 */
	private boolean hasShowRetry = false;

	@Override
	protected void setRootView() {
		setContentView(R.layout.activity_contact);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Only the exact string "1" selects favourites mode; a missing extra or any other value
		// gives 0.
		myFromType = "1".equals(intent.getStringExtra("fromType")) ? 1 : 0;
		fromType = myFromType;
		super.onCreate(savedInstanceState);

		setTitleBack(true, 0);
		setTitleName(myFromType == 1 ? "添加常用联系人" : "通讯录");
		setTitleRightText("搜索");

		myId = SeuMobileUtil.getCurrentUserId();
		idsNames = PreferenceUtil.getInstance(this).queryPersistUserString("general_contact");
		dataSource = intent.getStringExtra("dataSource");

		HorizontalListView pathView = (HorizontalListView) findViewById(R.id.contact_dept_path);
		pathAdapter = new HorizontalListViewDeptAdapter(this, path);
		pathView.setAdapter(pathAdapter);
		pathView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Keeps entries 0..position, so the tapped department becomes the last one; for
				// example, tapping position 1 of a four-entry path leaves two entries.
				while (path.size() > position + 1) {
					path.remove(path.size() - 1);
				}
				// If the user climbs above the depth the screen opened at, that lower depth
				// becomes the new floor, so back from there pops normally instead of closing the
				// screen.
				if (startDepth > path.size()) {
					startDepth = path.size();
				}
				loadCurrent();
			}
		});

		listView = (ListView) findViewById(R.id.contact_listview);
		// The adapter gets the favourites and the user id so it can mark who is already a
		// favourite.
		contactAdapter = new ContactAdapter(this, data, idsNames, myId);
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(itemListener);
		SeuUtil.setListEmptyView(this, listView, R.drawable.no_person);

		loadingLayout = (LinearLayout) findViewById(R.id.contact_loading_layout);
		GifMovieView loadingView = (GifMovieView) findViewById(R.id.contact_loading_view);
		loadingView.setMovieResource(R.drawable.iportal_loading);

		startDeptId = intent.getLongExtra("parentDept", 0);
		buildPath(startDeptId);
		// Back pops levels only while path is longer than this; for example, opening department 7
		// under top department 3 gives path [root, 3, 7], so startDepth is 3 and back closes the
		// screen at once.
		startDepth = path.size();
		// The local tables are shown straight away by loadCurrent; the refresh's outcome is
		// handled in onContactInit.
		ContactUtilNew.initContactFomeNet(this, false);
		loadCurrent();
	}

	/**
	 * Fills path from the root down to the department to open: the parentDept extra, else the top
	 * department named by dataSource, else the only top department when there is just one.
	 */
	private void buildPath(long deptId) {
		// The synthetic root with id 0 is always entry 0, even if every query below fails;
		// ReadTask treats id 0 as "list the top departments".
		path.clear();
		Department root = new Department();
		root.setId(0);
		root.setName(myFromType == 1 ? "添加常用联系人" : "通讯录");
		path.add(root);
		try {
			Dao<Department, Long> deptDao = DBHelper.getInstance(this).getDeptDao();
			Department dept = null;
			if (deptId != 0) {
				dept = deptDao.queryForId(deptId);
			} else if (dataSource != null && dataSource.length() > 0) {
				// The first department with that name in sort order is taken; if none matches,
				// path stays at the root alone.
				dept = deptDao.queryBuilder().orderBy("sort", true).where().eq("name", dataSource).queryForFirst();
			} else {
				List<Department> tops = queryTopDepts(deptDao);
				// With several top departments, or none, the screen opens at the root list
				// instead.
				if (tops.size() == 1) {
					dept = tops.get(0);
				}
			}
			List<Department> chain = new ArrayList<Department>();
			// walks up the parents; the bound stops a loop in bad data
			while (dept != null && chain.size() < 30) {
				// Prepending keeps chain ordered from the top department down to the one opened.
				chain.add(0, dept);
				// Stops at a department with no parent, one that names itself as parent, or one
				// the server lists as top, so the first entry after the root is always where the
				// walk ended.
				if (dept.getParentDeptId() == 0 || dept.getParentDeptId() == dept.getId() || isTopDept(dept.getId())) {
					break;
				}
				// A missing parent gives null and ends the walk, leaving chain to start below the
				// gap.
				dept = deptDao.queryForId(dept.getParentDeptId());
			}
			path.addAll(chain);
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		pathAdapter.notifyDataSetChanged();
	}

	/**
	 * Parses the comma-separated "contact_toporgs" preference; for example, "12, 15,,x" gives [12,
	 * 15], with blanks skipped and "x" logged and skipped. A missing preference gives an empty
	 * list.
	 */
	private List<Long> topDeptIds() {
		List<Long> ids = new ArrayList<Long>();
		String tops = PreferenceUtil.getInstance(this).queryPersistUserString("contact_toporgs");
		if (tops == null) {
			return ids;
		}
		for (String id : tops.split(",")) {
			try {
				if (id.trim().length() > 0) {
					ids.add(Long.parseLong(id.trim()));
				}
			} catch (NumberFormatException e) {
				SeuLogUtil.error(e);
			}
		}
		return ids;
	}

	private boolean isTopDept(long id) {
		// Re-reads and re-parses the preference on every call, including once per step of the walk
		// in buildPath.
		return topDeptIds().contains(id);
	}

	/** the top departments the server named ("contact_toporgs"), else the ones without a parent */
	private List<Department> queryTopDepts(Dao<Department, Long> deptDao) throws java.sql.SQLException {
		// Ids in the preference that are not in the table are skipped; only when none resolve does
		// the parentless query run, ordered by sort.
		List<Department> tops = new ArrayList<Department>();
		for (Long id : topDeptIds()) {
			Department d = deptDao.queryForId(id);
			if (d != null) {
				tops.add(d);
			}
		}
		if (tops.isEmpty()) {
			tops = deptDao.queryBuilder().orderBy("sort", true).where().eq("parentDeptId", 0).query();
		}
		return tops;
	}

	/**
	 * Refreshes the strip first so it matches path before the list catches up; the loading view
	 * stays up while a refresh is running, and is hidden by onPostExecute or onContactInit.
	 */
	private void loadCurrent() {
		pathAdapter.notifyDataSetChanged();
		if (ContactUtilNew.isIniting) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
		// The id is captured now, and onPostExecute compares it with the last entry of path to
		// drop stale results.
		new ReadTask(path.get(path.size() - 1).getId()).execute();
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Ignores positions outside data, such as list header or footer rows.
			if (position < 0 || position >= data.size()) {
				return;
			}
			ContactItem item = data.get(position);
			if (item.isDept()) {
				// Drilling in pushes the department as-is, without re-reading its ancestors, so
				// the strip shows exactly the taps made.
				path.add(item.convert2Department());
				loadCurrent();
			} else {
				Intent intent = new Intent(ContactActivity.this, ContactUserDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "ContactActivity");
				intent.putExtra("userName", item.getName());
				intent.putExtra("user", item.getId());
				// The request code 3034 is matched in onActivityResult to re-read favourites.
				startActivityForResult(intent, 3034);
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_rightTv) {
			Intent intent = new Intent(this, SearchContactActivity.class);
			// Search is limited to the department shown now; its id is 0 at the root.
			intent.putExtra("deptId", path.get(path.size() - 1).getId());
			startActivityForResult(intent, 3032);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onBackPressed() {
		// Above the opening depth, back pops one level; at or below it, the screen closes.
		if (path.size() > startDepth) {
			path.remove(path.size() - 1);
			loadCurrent();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the detail page and the search may have changed the favourite contacts
		if (requestCode == 3034 || requestCode == 3032) {
			idsNames = PreferenceUtil.getInstance(this).queryPersistUserString("general_contact");
			contactAdapter.setIds(idsNames);
			contactAdapter.notifyDataSetChanged();
		}
	}

	@Subscribe
	public void onContactInit(ContactInitCompleteEvent event) {
		loadingLayout.setVisibility(View.GONE);
		if ("ok".equals(event.msg)) {
			// the path may name departments the update removed (or, on a first load, none yet), so it is built again
			if (path.size() <= startDepth) {
				buildPath(startDeptId);
				startDepth = path.size();
			} else {
				buildPath(path.get(path.size() - 1).getId());
				startDepth = Math.min(startDepth, path.size());
			}
			loadCurrent();
		} else if ("error".equals(event.msg)) {
			showRetry();
		}
	}

	/**
	 * Both buttons clear ContactUtilNew.isErrorResult so onResume does not prompt again; confirm
	 * shows the loading view and restarts the refresh with true, unlike the false used at
	 * onCreate.
	 */
	private void showRetry() {
		if (hasShowRetry) {
			return;
		}
		hasShowRetry = true;
		AlertDialogUtil.confirm(this, new AlertDialogConfirmListener() {
			@Override
			public void onConfirm() {
				ContactUtilNew.isErrorResult = false;
				loadingLayout.setVisibility(View.VISIBLE);
				ContactUtilNew.initContactFomeNet(ContactActivity.this, true);
			}

			@Override
			public void onCancel() {
				super.onCancel();
				ContactUtilNew.isErrorResult = false;
			}
		}, "网络原因更新通讯录失败，是否重试？");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores this screen's mode into the shared static, since another ContactActivity may
		// have set it while this one was hidden.
		fromType = myFromType;
		ImageLoader.getInstance().resume();
		// Bus events reach this screen only between onResume and onPause, so the failure flag is
		// also checked here.
		BusProvider.getInstance().register(this);
		if (ContactUtilNew.isErrorResult) {
			showRetry();
		}
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Resets the shared mode to address-book on close.
		fromType = 0;
		super.onDestroy();
	}

	/** Reads one level: the top departments for the root (id 0), else a department's sub-departments and people. */
	private class ReadTask extends AsyncTask<Object, Integer, List<ContactItem>> {

		private final long deptId;

		ReadTask(long deptId) {
			this.deptId = deptId;
		}

		@Override
		protected List<ContactItem> doInBackground(Object... args) {
			List<ContactItem> list = new ArrayList<ContactItem>();
			try {
				DBHelper helper = DBHelper.getInstance(ContactActivity.this);
				Dao<Department, Long> deptDao = helper.getDeptDao();
				// At the root only top departments are listed, never people.
				if (deptId == 0) {
					for (Department dept : queryTopDepts(deptDao)) {
						list.add(new ContactItem(dept));
					}
					return list;
				}
				// Sub-departments always come first, in their sort order, ahead of any people.
				List<Department> subDepts = deptDao.queryBuilder().orderBy("sort", true)
						.where().eq("parentDeptId", deptId).query();
				for (Department dept : subDepts) {
					list.add(new ContactItem(dept));
				}
				// target 330 lists departments only
				if (Urls.TargetType == 330) {
					return list;
				}
				// these targets keep the department's own member order, the others order by pinyin
				String order = (Urls.TargetType == 701 || Urls.TargetType == 121 || Urls.NanWaiTeacher == 1
						|| Urls.TargetType == 241) ? "du.sort" : "u.pinyin";
				Dao<User, Long> userDao = helper.getUserDao();
				// The order value comes only from the two fixed column names above; the department
				// id is bound as a parameter, as text.
				GenericRawResults<String[]> rawResults = userDao.queryRaw(
						"select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex,u.mobilePhone,u.isActivated"
								+ " from t_m_user u join t_m_dept_user du on u.id=du.userId where du.deptId=? order by " + order,
						deptId + "");
				try {
					for (String[] row : rawResults) {
						User user = new User();
						// Columns are read by position, so this mapping must follow the select
						// list's order; hasPhoto and isActivated are true only for the text "1".
						user.setId(Long.parseLong(row[0]));
						user.setUserName(row[1]);
						user.setIconUrl(row[2]);
						user.setHasPhoto("1".equals(row[3]));
						user.setSex(row[4]);
						user.setMobilePhone(row[5]);
						user.setActivated("1".equals(row[6]));
						list.add(new ContactItem(user));
					}
				} finally {
					// The raw results are closed even if a row fails to parse; any failure is
					// logged, and whatever rows were already built are still shown.
					rawResults.close();
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			// a later level may have been opened while this one was read
			if (isFinishing() || path.get(path.size() - 1).getId() != deptId) {
				return;
			}
			// While a refresh runs, the loading view stays up until onContactInit hides it.
			if (!ContactUtilNew.isIniting) {
				loadingLayout.setVisibility(View.GONE);
			}
			data.clear();
			data.addAll(result);
			contactAdapter.notifyDataSetChanged();
			// Each newly shown level starts scrolled to the top.
			listView.setSelection(0);
		}
	}
}
