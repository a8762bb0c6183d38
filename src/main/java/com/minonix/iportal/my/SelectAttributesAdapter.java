/*
 * Supplies rows from a list of AttributesItem to a BaseAdapter host, showing each name, a check
 * icon when the item is selected, and, in mode 2, a permission icon chosen by the item's id. The
 * dataSort mode is fixed at construction and applies to every row. Row views are reused through a
 * ViewHolder kept in each view's tag.
 */
package com.minonix.iportal.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;

import java.util.List;

public class SelectAttributesAdapter extends BaseAdapter {

    private Context ctx;
    private List<AttributesItem> list;
    private LayoutInflater inflater;

    /**
     * Mode number: 1 and 3 hide the power icon, and 2 shows it with an icon picked per item.
     */
    private int dataSort;

    public SelectAttributesAdapter(Context ctx, List<AttributesItem> list, int dataSort) {
        this.ctx = ctx;
        this.list = list;
        inflater = LayoutInflater.from(this.ctx);
        this.dataSort = dataSort;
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
        // The position serves as the id, so an id matches the same item only while the list order
        // stays the same.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        AttributesItem item = (AttributesItem) getItem(position);
        ViewHolder holder;
        // A null view means there is nothing to reuse, so the row is inflated and its three child
        // views are found once; otherwise the holder stored in the tag is reused.
        if (view == null) {
            view = inflater.inflate(R.layout.item_my_attributes, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.attribute_name_view);
            holder.selectView = (ImageView) view.findViewById(R.id.attribute_select_view);
            holder.powerView = (ImageView) view.findViewById(R.id.attribute_power_view);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Because views are recycled, modes 1, 2 and 3 each set the power icon's visibility; any
        // other dataSort leaves it as the inflated or reused view already had it.
        if (dataSort == 1) {
            holder.powerView.setVisibility(View.GONE);
        } else if (dataSort == 2) {
            holder.powerView.setVisibility(View.VISIBLE);
            // For example, id "a" shows the fully open icon, "p" the fully closed one, and any
            // other id, including null, the partly open one.
            if ("a".equals(item.getId())) {
                holder.powerView.setImageResource(R.drawable.limit_totally_open);
            } else if ("p".equals(item.getId())) {
                holder.powerView.setImageResource(R.drawable.limit_totally_close);
            } else {
                holder.powerView.setImageResource(R.drawable.limit_some_open);
            }
        } else if (dataSort == 3) {
            holder.powerView.setVisibility(View.GONE);
        }

        // Both branches set visibility so a reused row never keeps the check icon of an item shown
        // there before.
        if (item.isSelect()) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.selectView.setVisibility(View.GONE);
        }
        holder.nameView.setText(item.getName());

        // The tag is set on every call, which also stores the holder of a freshly inflated view so
        // a later reuse can find it.
        view.setTag(holder);
        return view;
    }

    private class ViewHolder {
        TextView nameView;
        ImageView selectView;
        ImageView powerView;

    }
}
