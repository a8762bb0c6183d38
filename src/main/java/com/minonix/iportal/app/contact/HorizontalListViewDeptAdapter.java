/*
 * Renders a list of Department entries as title rows, using each department's id as the item id.
 * Title colour depends on Urls.NanWaiTeacher and the row's position in the list.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.util.Urls;

import java.util.List;

public class HorizontalListViewDeptAdapter extends BaseAdapter {

	private List<Department>	list;
	private Context 			mContext;
	private LayoutInflater		mInflater;

	public HorizontalListViewDeptAdapter(Context context, List<Department> list) {
		super();
		this.list = list;
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);

	}

	@Override
	public long getItemId(int position) {

		return list.get(position).getId();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		DepartmentViewHolder holder = new DepartmentViewHolder();

		Department bean = list.get(position);

		// A recycled view brings back its own holder from the tag, replacing the new one made
		// above.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.item_app_publish_article_title, null);
			holder.im = (ImageView) convertView.findViewById(R.id.title_image);
			holder.title = (TextView) convertView.findViewById(R.id.title_text);

		} else

		{
			holder = (DepartmentViewHolder) convertView.getTag();
		}

		holder.title.setText(bean.getName());

		// With NanWaiTeacher at 1, every entry but the last is blue and the last is gray; for
		// three departments, positions 0 and 1 are blue and 2 is gray. Any other value makes all
		// titles gray.
		if (Urls.NanWaiTeacher == 1) {
			if (position < list.size() - 1) {
				holder.title.setTextColor(Color.parseColor("#5BB4F8"));
			} else {
				holder.title.setTextColor(Color.parseColor("#909092"));
			}
		} else {
			holder.title.setTextColor(Color.parseColor("#909092"));
		}

		convertView.setTag(holder);
		
		return convertView;
	}
}
