/*
 * Keeps a static registry of swipeable row views keyed by id: rows register through addView,
 * recoverViews calls coverClick on every row in the BACK state except the one being kept, hasOpen
 * reports whether any row is in that state, and removeView calls coverClick on a row and drops it.
 * The map is shared by all callers and lives until clear is called.
 */
package com.minonix.iportal.util;

import com.minonix.iportal.view.MyHorizontalScrollView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Util {

	/**
	 * Row id to view; put replaces any view previously registered under the same id.
	 */
	static private Map<Long,MyHorizontalScrollView> views = new HashMap<Long,MyHorizontalScrollView>();
	
	/**
	 * 如果view不为空 恢复其他打开的视图
	 * @param keepView
	 */
	public static void recoverViews(MyHorizontalScrollView keepView) {
		Iterator<MyHorizontalScrollView> it = views.values().iterator();
		while(it.hasNext()){
			MyHorizontalScrollView temp = it.next();
			if(null==temp) {
				views.remove(temp);
				continue;
			}
			// The kept view is matched by hashCode rather than by reference.
			if (keepView != null && keepView.hashCode() == temp.hashCode())
				continue;
			// A row in the BACK state counts as open, the same test hasOpen uses.
			if (temp.getStatus() == MyHorizontalScrollView.SwipState.BACK) {
				temp.coverClick();
			}
		}
	}
	
	/**
	 * 添加条目到列表
	 * @param view
	 */
	public static void addView(long id,MyHorizontalScrollView view) {
		if (null == view) return;
		views.put(id,view);
	}
	
	/**
	 * 判断是否有打开的视图
	 * @param keepView
	 * @return
	 */
	public static boolean hasOpen(MyHorizontalScrollView keepView) {
		// keepView is not consulted; the result is true as soon as any registered row is in the
		// BACK state.
		Iterator<MyHorizontalScrollView> it = views.values().iterator();
		boolean flag = false;
		while(it.hasNext()){
			MyHorizontalScrollView temp = it.next();
			if(null==temp) {
				views.remove(temp);
				continue;
			}
			if (temp.getStatus() == MyHorizontalScrollView.SwipState.BACK) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 删除列表中的item
	 * @param view
	 */
	public static void removeView(MyHorizontalScrollView view) {
		if (null == view) return;
		view.coverClick();
		// Removes the first entry whose value equals view; other ids mapped to the same view stay
		// registered.
		views.values().remove(view);
	}
	
	/**
	 * 清空列表
	 */
	public static void clear() {
		if (null == views) return;
		views.clear();
	}

	public static boolean containsKey(Long pos) {
		return views.containsKey(pos);
	}

	public static MyHorizontalScrollView get(Long k) {
		return views.get(k);
	}
}
