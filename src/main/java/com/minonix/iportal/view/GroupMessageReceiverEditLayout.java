/*
 * Inflates a receiver item into this LinearLayout, showing a name with a delete icon that can be
 * shown or hidden. A tap anywhere on the layout calls the delete listener if one is set.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

public class GroupMessageReceiverEditLayout extends LinearLayout{

    private Context mCtx;
    private ImageView deleteImage;
    private TextView nameText;
    private GroupMessageReceiverDeleteListener listener;

    public GroupMessageReceiverEditLayout(Context context) {
        super(context);
        init(context);
    }

    public GroupMessageReceiverEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mCtx = context;
        LayoutInflater inflater = (LayoutInflater) mCtx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this layout itself, so the click listener covers
        // the whole item.
        View layout = inflater.inflate(R.layout.item_group_message_delete_receiver, this, true);
        nameText = layout.findViewById(R.id.receiver_name);
        deleteImage = layout.findViewById(R.id.receiver_delete);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDelete();
                }
            }
        });
    }

    public void setNameText (String name) {
        nameText.setText(name);
    }

    public void setGroupMessageReceiverDeleteListener (GroupMessageReceiverDeleteListener listener) {
        this.listener = listener;
    }

    public TextView getNameText() {
        return nameText;
    }

    /**
     * Only swaps the stored reference; the given view is not added to the layout, and later
     * setNameText(String) calls write to it.
     */
    public void setNameText(TextView nameText) {
        this.nameText = nameText;
    }

    /**
     * GONE, unlike INVISIBLE, also frees the icon's space in the row.
     */
    public void setViewVisibility(boolean hasTag) {
        if (hasTag) {
            deleteImage.setVisibility(View.VISIBLE);
        } else {
            deleteImage.setVisibility(View.GONE);
        }
    }

    public interface GroupMessageReceiverDeleteListener {
        void onDelete();
    }
}
