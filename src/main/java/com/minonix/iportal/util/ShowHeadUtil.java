/*
 * Chooses and displays user avatars. queryShowHeadResult loads the photo, activation and sex flags
 * of many users from the local user table in one query. The public show methods turn those flags,
 * a User, a Friend or a bare id into one private show call, which builds the address and gives it
 * to the image loader with the matching default picture. Users not found locally are treated as
 * having a photo, so the server is tried first. The singleton keeps only a context.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.widget.ImageView;

import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户头像：有照片的用户从服务器取（ShowNormalHeader_Url?userId=），
 * 否则按激活状态和性别显示本地默认头像。Each show method returns the address it displayed
 * ("drawable://..." for a local picture), which callers keep for the enlarged view.
 */
public class ShowHeadUtil {

	private static ShowHeadUtil instance;
	private final Context context;

	private ShowHeadUtil(Context context) {
		this.context = context;
	}

	public static synchronized ShowHeadUtil getInstance(Context context) {
		if (instance == null) {
			// The application context is preferred so the singleton does not hold an activity. The
			// first caller's context stays for the life of the process.
			instance = new ShowHeadUtil(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	/** 本地通讯录（t_m_user）中这些用户的头像信息，不在本地的用户没有条目 */
	public Map<Long, ShowHeadResult> queryShowHeadResult(String[] userIds) {
		Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
		if (userIds == null || userIds.length == 0) {
			return map;
		}
		// There is one placeholder per id, bound to userIds, so three ids give "in (?,?,?)" and no
		// id text is pasted into the SQL.
		StringBuilder sql = new StringBuilder("select id, hasPhoto, sex, isActivated from t_m_user where id in (");
		for (int i = 0; i < userIds.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(")");
		try {
			// queryRaw gives every column as a string, which is why the id and flags are parsed
			// below.
			GenericRawResults<String[]> rows = DBHelper.getInstance(context).getUserDao().queryRaw(sql.toString(), userIds);
			for (String[] row : rows) {
				ShowHeadResult result = new ShowHeadResult();
				result.setUserId(Long.parseLong(row[0]));
				// A flag stored as "1" or "true" in any case counts as set; anything else, null
				// included, is false.
				result.setHasPhoto(isTrue(row[1]));
				result.setSex(row[2]);
				result.setActivated(isTrue(row[3]));
				map.put(result.getUserId(), result);
			}
			rows.close();
		} catch (Exception e) {
			// An error while querying or reading is logged, and the entries added before it are
			// still returned.
			SeuLogUtil.error(e);
		}
		return map;
	}

	private static boolean isTrue(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	private static int defaultHead(boolean activated, String sex) {
		// Inactive users get the plain picture whatever their sex. Active users get the female
		// picture only for sex "2".
		if (!activated) {
			return R.drawable.user;
		}
		return "2".equals(sex) ? R.drawable.is_activated_photo_f : R.drawable.is_activated_photo;
	}

	/** 显示并返回头像地址 */
	private String show(long userId, boolean hasPhoto, boolean activated, String sex, ImageView view) {
		int fallback = defaultHead(activated, sex);
		String url = hasPhoto ? Urls.ShowNormalHeader_Url + "?userId=" + userId : "drawable://" + fallback;
		if (view != null) {
			// Before the loader is initialised, the default picture is set directly, but the
			// returned address is still the photo address when hasPhoto is true.
			if (ImageLoader.getInstance().isInited()) {
				// The default picture shows while loading and on failure, so a failed photo
				// request falls back to the sex-based picture. Memory and disk caching mean a
				// changed photo at the same address may keep showing the cached one.
				DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(fallback)
						.showImageOnFail(fallback).cacheInMemory(true).cacheOnDisk(true).build();
				ImageLoader.getInstance().displayImage(url, view, options);
			} else {
				view.setImageResource(fallback);
			}
		}
		return url;
	}

	public String showListHead(ShowHeadResult result, ImageView view, long userId) {
		if (result == null) {
			// 本地没有该用户：先取服务器照片，取不到显示默认头像
			return show(userId, true, true, null, view);
		}
		return show(userId, result.isHasPhoto(), result.isActivated(), result.getSex(), view);
	}

	public String showContactListHead(User user, ImageView view) {
		if (user == null) {
			// A null user shows the inactive default picture and returns its drawable address.
			return show(0, false, false, null, view);
		}
		return show(user.getId(), user.isHasPhoto(), user.isActivated(), user.getSex(), view);
	}

	public String showContactHead(User user, ImageView view) {
		return showContactListHead(user, view);
	}

	public String showFriendListHead(Friend friend, ImageView view) {
		// friend must not be null.
		return show(friend.getUserId(), friend.isHasPhoto(), friend.isActivated(), friend.getSex(), view);
	}

	public String showContactDetailHead(String userId, ImageView view, ShowHeadResult result) {
		// userId must parse as a long, or NumberFormatException reaches the caller. A null result
		// means the server photo is tried first.
		return showListHead(result, view, Long.parseLong(userId));
	}

	/** 只知道用户 id 时（好友请求、公告发布者） */
	public String showNormalDetailHead(String userId, ImageView view) {
		return showListHead(null, view, Long.parseLong(userId));
	}

	public String showNormalDetailHead4Contact(String userId, ImageView view) {
		return showNormalDetailHead(userId, view);
	}
}
