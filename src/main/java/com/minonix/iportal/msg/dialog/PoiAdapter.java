/*
 * Shows places as two-line rows: the name above and the address below. The chosen place's name is
 * drawn in the primary colour. A recycled row keeps the name's original colours in its tag, so a
 * reused view can go back from the highlight colour to the default.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.content.ChatPosition;

import java.util.List;

/**
 * Places near the map centre or found by a search: name over address, the chosen place in the
 * primary colour.
 */
public class PoiAdapter extends BaseAdapter {

    private final Context context;
    private final List<ChatPosition> pois;
    private final LayoutInflater inflater;

    public PoiAdapter(Context context, List<ChatPosition> pois) {
        this.context = context;
        // The adapter keeps the list it is given, so the caller changes that list and then calls
        // notifyDataSetChanged.
        this.pois = pois;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int position) {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            TextView name = (TextView) convertView.findViewById(android.R.id.text1);
            // The default colours are saved once, at inflation, before any highlight is applied,
            // so the tag always holds the theme's own colours.
            name.setTag(name.getTextColors());
        }
        ChatPosition poi = pois.get(position);
        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        TextView address = (TextView) convertView.findViewById(android.R.id.text2);
        name.setText(poi.getName());
        address.setText(poi.getAddress());
        if (poi.isSelect()) {
            name.setTextColor(context.getResources().getColor(R.color.primaryColor));
        } else {
            // Without this reset, a view recycled from a selected row would keep the primary
            // colour on an unselected place.
            name.setTextColor((ColorStateList) name.getTag());
        }
        return convertView;
    }
}
