/*
 * A static weak set of row views is shared by all three methods. recoverViews closes other open
 * rows when one is touched and registers that row. hasOpen asks whether any tracked row is open,
 * and removeView closes a row and unregisters it.
 */
package com.minonix.iportal.util;

import com.minonix.iportal.view.MsgHorizontalScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the swipeable message rows that have been touched, so that only one row stays swiped open
 * at a time (the message-list counterpart of Util). Rows are held weakly and join on first touch.
 */
public class MsgUtil {

	/**
	 * Weak keys let rows dropped by the list be collected without an explicit remove; the set is
	 * not synchronized, so callers must stay on one thread.
	 */
	private static final Set<MsgHorizontalScrollView> views =
			Collections.newSetFromMap(new WeakHashMap<MsgHorizontalScrollView, Boolean>());

	/** closes every open row except keepView, and remembers keepView */
	public static void recoverViews(MsgHorizontalScrollView keepView) {
		// The loop runs over a snapshot, so the set may change while rows are being closed.
		for (MsgHorizontalScrollView temp : new ArrayList<MsgHorizontalScrollView>(views)) {
			// A row in state BACK is an open one; keepView is left as it is even when open.
			if (temp != keepView && temp.getStatus() == MsgHorizontalScrollView.MsgSwipState.BACK) {
				temp.coverClick();
			}
		}
		if (keepView != null) {
			// A row is added after the loop, so it is tracked only from its first touch.
			views.add(keepView);
		}
	}

	/** whether any known row (keepView included) is swiped open */
	public static boolean hasOpen(MsgHorizontalScrollView keepView) {
		List<MsgHorizontalScrollView> list = new ArrayList<MsgHorizontalScrollView>(views);
		for (MsgHorizontalScrollView temp : list) {
			if (temp.getStatus() == MsgHorizontalScrollView.MsgSwipState.BACK) {
				return true;
			}
		}
		return false;
	}

	/** closes the row and forgets it (its item is being deleted) */
	public static void removeView(MsgHorizontalScrollView view) {
		if (view == null) return;
		view.coverClick();
		views.remove(view);
	}
}
