/*
 * Lists contact search results below a "联系人" header row, with the query keyword drawn in red in
 * both the user name and the department name. The header row offsets positions, so adapter
 * position p binds searchUsers element p - 1, and a click reports that list index to the listener.
 * The keyword must be set through setKeyWord and the listener through setmOnItemClickListener
 * before rows are bound or tapped.
 */
package com.minonix.iportal.search;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;

import java.util.List;

public class SingleSearchContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;
    /**
     * Header rows before the contacts; every position-to-index conversion subtracts this value.
     */
    private int mHeaderCount = 1;//头部View个数
    private String keyWord;
    private LayoutInflater inflater;
    private Context context;
    private List<SearchSimpleUser> searchUsers;
    public SingleSearchContactAdapter.OnItemClickListener mOnItemClickListener;


    public SingleSearchContactAdapter(Context context, List<SearchSimpleUser> searchUsers) {
        this.context = context;
        this.searchUsers = searchUsers;

        inflater = LayoutInflater.from(context);
    }

    public interface OnItemClickListener {
        void onItemClickListener(int position);
    }

    public void setmOnItemClickListener(SingleSearchContactAdapter.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Read by changeTextColor for both the name and the department of each bound row.
     */
    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    /**
     * 返回item类型
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // Only positions below the header count get the header layout.
        if (mHeaderCount != 0 && position < mHeaderCount) {//头部View
            return ITEM_TYPE_HEADER;
        }
        return ITEM_TYPE_CONTENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_HEADER) {
            return new ContacteHeaderHolder(inflater.inflate(R.layout.index_search_header, parent, false));
        }
        return new ContactHolder(inflater.inflate(R.layout.search_contacts_item_layout, parent, false));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ContactHolder) {
            // Position 1 reads index 0, position 2 reads index 1, and so on.
            SearchSimpleUser su = searchUsers.get(position - mHeaderCount);
            ContactHolder ch = (ContactHolder) holder;
            // The two fields are highlighted independently, so a keyword found in the department
            // but not in the name colors only the department.
            ch.contactNameTv.setText(changeTextColor(su.userName));
            ch.markTv.setText(changeTextColor(su.deptName));
            // Set on each bind with the position captured; it reports the list index rather than
            // the adapter position.
            ch.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClickListener(position - mHeaderCount);
                }
            });
        } else if (holder instanceof ContacteHeaderHolder) {
            ((ContacteHeaderHolder) holder).categoryTv.setText("联系人");
        }
    }

    @Override
    public int getItemCount() {
        // No contacts means no rows, so the header stays hidden; 5 contacts give 6 rows.
        if (searchUsers == null || searchUsers.size() == 0) {
            return 0;
        } else {
            return searchUsers.size() + mHeaderCount;
        }
    }

    class ContacteHeaderHolder extends RecyclerView.ViewHolder {

        private final TextView categoryTv;

        public ContacteHeaderHolder(View itemView) {
            super(itemView);
            categoryTv = (TextView) itemView.findViewById(R.id.title_text);
        }
    }

    class ContactHolder extends RecyclerView.ViewHolder {
        private final ImageView contactHeadIv;
        private final TextView contactNameTv;
        private final TextView markTv;

        public ContactHolder(View itemView) {
            super(itemView);
            contactHeadIv = (ImageView) itemView.findViewById(R.id.contanct_iv);
            contactNameTv = (TextView) itemView.findViewById(R.id.contact_name);
            markTv = (TextView) itemView.findViewById(R.id.mark);
        }
    }


    /**
     * 处理需要特殊字样的颜色
     *
     * @param content
     */
    private SpannableStringBuilder changeTextColor(String content) {
        // Finds the first occurrence of keyWord and spans it red. For example, "张伟" with keyword
        // "伟" gives start 1 and end 2. When the keyword is not found, both ends are 0 and nothing
        // is colored.
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        int indexOfStart = content.indexOf(keyWord) == -1 ? 0 : content.indexOf(keyWord);
        int indexOfEnd = content.indexOf(keyWord) == -1 ? 0 : indexOfStart + keyWord.length();
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
        builder.setSpan(foregroundColorSpan, indexOfStart, indexOfEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

}
