/*
 * Hosts one group conversation as four tab fragments built from the same target id and name, and
 * switches between them by hiding and showing so each keeps its state. onCreate stops early
 * without a current user or target, derives boxId from the target address, removes any fragments
 * the manager restored under the same class-name tags, and adds the chat tab first. onResume
 * recomputes the shared static album flag from the stored albums of this boxId, and the title's
 * right button opens the member list for the same boxId.
 */
package com.minonix.iportal.msg.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.msg.cluster.MsgClusterMembersActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSegmentTabLayout;

import java.sql.SQLException;

/**
 * 群聊界面: the group ("targetId" b:&lt;boxId&gt;, "targetName") with the tabs chat, notices, files
 * and others. The chat tab reads "refChat"/"isNative" from this screen's intent. The title's right
 * button lists the members.
 */
public class DialogClusterActivity extends SudyActivity {

	/** True while an album of the open group has new photos; the others tab shows a dot for it. */
	public static boolean hasNewAlbum;

	/**
	 * Read from the intent in initWidght; boxId and every fragment are built from it.
	 */
	private String targetId;
	private String targetName;
	/**
	 * The path part of targetId's address; both the album query and the member list are keyed by
	 * it.
	 */
	private String boxId;
	/**
	 * Indexed by tab position, so its order must match the tab labels set in onCreate.
	 */
	private SudyFragment[] fragments;
	private SudyFragment currentFragment;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_dialog_cluster);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		targetId = getIntent().getStringExtra("targetId");
		targetName = getIntent().getStringExtra("targetName");
		setTitleName(targetName == null ? "" : targetName);
		setTitleBack(true, 0);
		setTitleRightText("成员");
		setToolBarColor(R.color.primaryColor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// targetId is only assigned in initWidght, so this check relies on super.onCreate having
		// already run it; on failure nothing below runs and fragments stay null.
		if (SeuMobileUtil.getCurrentUser() == null || targetId == null || targetId.length() == 0) {
			finish();
			return;
		}
		boxId = new Address(targetId).getPath();
		fragments = new SudyFragment[] {
				DialogClusterChatFragment.newInstance(targetId, targetName),
				DialogClusterNoticeFragment.newInstance(targetId, targetName),
				DialogClusterFileFragment.newInstance(targetId, targetName),
				DialogClusterOtherFragment.newInstance(targetId, targetName) };

		SkinSegmentTabLayout tabs = (SkinSegmentTabLayout) findViewById(R.id.tl_1);
		tabs.setTabData(new String[] { "聊天", "公告", "文件", "其他" });
		tabs.setOnTabSelectListener(new OnTabSelectListener() {
			@Override
			public void onTabSelect(int position) {
				switchFragment(fragments[position]);
			}

			@Override
			public void onTabReselect(int position) {
			}
		});

		// After a restore the manager may still hold fragments under these tags; they are removed
		// so the new array, not stale copies, fills the container.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (SudyFragment f : fragments) {
			Fragment restored = fm.findFragmentByTag(f.getClass().getName());
			if (restored != null) {
				ft.remove(restored);
			}
		}
		// The chat tab, index 0, is the one shown first.
		currentFragment = fragments[0];
		ft.add(R.id.layout_for_replace, currentFragment, currentFragment.getClass().getName()).commit();
	}

	/**
	 * Tabs are hidden, not replaced, so each keeps its list and the chat keeps its input.
	 */
	private void switchFragment(SudyFragment target) {
		// Reselecting the shown tab does nothing.
		if (currentFragment == target) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction().hide(currentFragment);
		// A tab is added to the container on its first visit and only shown on later ones.
		if (target.isAdded()) {
			ft.show(target);
		} else {
			ft.add(R.id.layout_for_replace, target, target.getClass().getName());
		}
		ft.commit();
		currentFragment = target;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An album of this group with new photos (as the album list last stored it) lights the dot.
		try {
			// A database error keeps the static flag's previous value, which may have been set by
			// another group.
			hasNewAlbum = DBHelper.getInstance(this).getGroupAlbumDao().queryBuilder().where()
					.eq("boxId", boxId).and().ne("hasNew", 0).countOf() > 0;
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_rightTv) {
			MsgClusterMembersActivity.startActivity(this, null, 0, boxId);
		} else {
			super.onClick(v);
		}
	}
}
