/*
 * Builds a display string of the department names a user belongs to, by looking up the user's
 * DepartmentUser rows and resolving each department id through the department DAO.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;

import java.util.List;

public class UserUtil {
	// 查询部门名称 传入userID
	public static String queryDepartmentNamesForUid(Context context, long userid)  {
		String detpNames = "";
		try{

			Dao<DepartmentUser,Long> udDao = DBHelper.getInstance(context).getDepartmentUserDao();
			Dao<Department,Long> dDao = DBHelper.getInstance(context).getDeptDao();
			List<DepartmentUser> list = udDao.queryBuilder().where().eq("userId", userid).query();
			for (int i = 0; i < list.size(); i++) {
				long deptid = list.get(i).getDeptId();
				Department d = dDao.queryForId(deptid);
				if(d!=null){
					// Each found name is followed by three spaces, e.g. "Sales   Finance   "; rows
					// whose department is not found are skipped.
					detpNames +=d.getName()+"   ";
				}

			}
		}catch (Exception e){
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return detpNames;
	}
}
