package com.minonix.iportal.util;

import com.minonix.iportal.SudyActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtil {
	/**
	 * Both lists are static and keep strong references until entries are removed elsewhere.
	 */
	public static List<SudyActivity> activitys = new ArrayList<SudyActivity>();
	public static List<SudyActivity> pswactivitys = new ArrayList<SudyActivity>();

	/**
	 * Finishes every registered activity still running; the list itself is not emptied.
	 */
	public static void clearActivity() {
		for (SudyActivity activity : activitys) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
	/**
	 * Finishes every activity registered in pswactivitys still running; the list itself is not emptied.
	 */
	public static void clearPswActivity() {
		for (SudyActivity activity : pswactivitys) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
