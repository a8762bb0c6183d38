/*
 * Holds one department row's icon and title views for HorizontalListViewDeptAdapter.
 */
package com.minonix.iportal.app.contact;

import android.widget.ImageView;
import android.widget.TextView;

class DepartmentViewHolder {
	public ImageView	im;

	public TextView	  title;

}
