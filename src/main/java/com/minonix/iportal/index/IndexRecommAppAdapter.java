/*
 * Reuses IndexAppAdapter's cells for the recommended apps, with either kind of home adapter as
 * owner, and only turns editing off.
 */
package com.minonix.iportal.index;

import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.adapter.IndexAppAdapter;
import com.minonix.iportal.db.app.IportalApp;

import java.util.List;

/**
 * Grid adapter for the recommended apps on the home page: icon, name and test badge, never in
 * edit mode. Taps are handled by the owner's grid listener.
 */
public class IndexRecommAppAdapter<T extends IportalApp> extends IndexAppAdapter<T> {

	public IndexRecommAppAdapter(SudyActivity context, List<T> list, IndexRecyclerAdapter indexAdapter) {
		super(context, list, indexAdapter);
		// Runs after the parent constructor, so any edit state that constructor set is overridden.
		setEditable(false);
	}

	public IndexRecommAppAdapter(SudyActivity context, List<T> list, IndexDefaultHeaderRecyAdapter indexHeaderAdapter) {
		super(context, list, indexHeaderAdapter);
		setEditable(false);
	}
}
