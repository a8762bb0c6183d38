/*
 * Runs a raw SQL query through the ORMLite DAO of the given entity class and returns the mapped
 * rows. It logs SQL errors instead of throwing them.
 */
package com.minonix.iportal.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a raw select whose columns are those of an entity (e.g. "select a.* from t_m_cacheapp a
 * ...") and maps each row to that entity by column name.
 */
public class DBQueryUtil {

	/**
	 * The rows as entities; an empty list when the query fails. Only the first statement of sql
	 * runs.
	 */
	public static <T> List<T> list(String sql, Class<T> clazz, String... args) {
		List<T> list = new ArrayList<T>();
		DBHelper helper = DBHelper.getInstance(SeuMobileUtil.getContext());
		try {
			Dao<T, ?> dao = helper.getDao(clazz);
			// getRawRowMapper matches result columns to the entity's fields by name, and args fill
			// the ? placeholders in order.
			GenericRawResults<T> results = dao.queryRaw(sql, dao.getRawRowMapper(), args);
			try {
				list.addAll(results.getResults());
			} finally {
				// Closing in finally releases the results even when reading the rows throws.
				results.close();
			}
		} catch (SQLException e) {
			// If getResults throws, addAll never ran, so the caller gets an empty list rather than
			// part of the rows.
			e.printStackTrace();
			SeuLogUtil.error(e);
		} finally {
			// The helper is closed after every call, whether the query succeeded or failed.
			helper.close();
		}
		return list;
	}
}
