/*
 * Shows contact search results as one RecyclerView section: a header, at most three contact rows
 * and, when more than two contacts matched, a footer. Item count and view type share the three-row
 * cap and the one-row header offset, so binding reads list index position - mHeaderCount. Each
 * contact row shows the user name and the department name, each with the first occurrence of the
 * keyword from setKeyWord in red. The footer opens SingleSearchActivity with the keyword and the
 * whole list, so setKeyWord should come before binding, and a listener must be set before any
 * contact row is clicked.
 */
package com.minonix.iportal.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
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
import com.minonix.iportal.util.SkxDrawableHelper;

import java.io.Serializable;
import java.util.List;

import skin.support.utils.SkinPreference;

public class SearchContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Typed as SearchSimpleUser, so no cast is needed on bind; the whole list goes to the footer's
     * intent as a Serializable extra.
     */
    private List<SearchSimpleUser> searchUsers;
    private String keyWord;

    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;
    public static final int ITEM_TYPE_BOTTOM = 2;

    //Header View 个数
    private int mHeaderCount = 1;
    //Bottom View 个数
    private int mBottomCount = 1;

    public SearchContactAdapter(Context context, List<SearchSimpleUser> searchUsers) {
        this.context = context;
        this.searchUsers = searchUsers;
        inflater = LayoutInflater.from(context);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Receives an index into searchUsers, not an adapter position. The click handler calls it
     * without a null check.
     */
    public OnItemClickListener mOnItemClickListener;

    public void setmOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Read by changeTextColor for both the name and the department, and sent by the footer as the
     * "key" extra.
     */
    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    /**
     * 根据不同位置返回相对应的ItemViewType
     */
    @Override
    public int getItemViewType(int position) {
        // Number of content rows shown, capped at three. Example: with 3 users, position 0 is the
        // header, 1 to 3 are users and 4 is the footer.
        int dateCount = 0;

        if (searchUsers.size() > 2) {
            dateCount = 3;
        } else {
            dateCount = searchUsers.size();
        }

        if (mHeaderCount != 0 && position < mHeaderCount){
            //头部view
            return ITEM_TYPE_HEADER;
        } else if (mBottomCount != 0 && position >= (mHeaderCount + dateCount)){
            //底部view
            return ITEM_TYPE_BOTTOM;
        }else {
            //内容view
            return ITEM_TYPE_CONTENT;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every branch inflates with attachToRoot false, since RecyclerView attaches the item view
        // itself.
        RecyclerView.ViewHolder holder = null;
        if (viewType == ITEM_TYPE_HEADER) {
            holder = new ContacteHeaderHolder(inflater.inflate(R.layout.index_search_header,parent,false));
            return holder;
        } else if (viewType == ITEM_TYPE_BOTTOM) {
            holder = new ContactFooterHolder(inflater.inflate(R.layout.index_search_footer,parent,false));
            return holder;
        } else {
            holder = new ContactHolder(inflater.inflate(R.layout.search_contacts_item_layout,parent,false));
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ContactHolder) {
            // Position 1 maps to searchUsers[0] because the header takes position 0.
            SearchSimpleUser searchUser = searchUsers.get(position - mHeaderCount);
            ((ContactHolder) holder).contactNameTv.setText(changeTextColor(searchUser.userName));
            ((ContactHolder) holder).markTv.setText(changeTextColor(searchUser.deptName));
            // Replaced on each bind so the click reports the position this holder was last bound
            // to, minus the header.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClick(position - mHeaderCount);
                }
            });
        } else if (holder instanceof ContacteHeaderHolder) {
            ((ContacteHeaderHolder) holder).categoryTv.setText("联系人");
        } else if (holder instanceof ContactFooterHolder) {
            ((ContactFooterHolder) holder).footerCategoryTv.setText("查看更多联系人");
        }
    }

    @Override
    public int getItemCount() {
        // Header plus at most three items, with a footer only above two items. Examples: null or
        // empty gives 0, 1 user gives 2, 9 users give 5.
        int dataCount = 0;
        if (searchUsers != null && searchUsers.size() != 0) {
            if (searchUsers.size() > 2) {
                dataCount = 3 + mHeaderCount + mBottomCount;
            } else {
                dataCount = searchUsers.size() + mHeaderCount;
            }
            return dataCount;
        } else {
            return 0;
        }

    }

    /**
     * Holds the avatar view, the name and the department line; the views are looked up once here
     * and not per bind.
     */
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

    class ContacteHeaderHolder extends RecyclerView.ViewHolder {

        private final TextView categoryTv;

        public ContacteHeaderHolder(View itemView) {
            super(itemView);
            categoryTv = (TextView) itemView.findViewById(R.id.title_text);
        }
    }

    class ContactFooterHolder extends RecyclerView.ViewHolder {

        private TextView footerCategoryTv;
        private Drawable search;
        /**
         * 99 is a sentinel meaning no skin color was parsed; it is replaced when the skin name is
         * non-empty.
         */
        private int color = 99;
        private ImageView searchIv;

        public ContactFooterHolder(View itemView) {
            super(itemView);
            // The icon is tinted once per holder: a non-empty skin name is parsed as a color
            // string, otherwise a fixed fallback color is used.
            final Drawable drawable = ContextCompat.getDrawable(context,R.drawable.search_gray);
            if(SkinPreference.getInstance().getSkinName().length()!=0)
                color = Color.parseColor(SkinPreference.getInstance().getSkinName());
            if(color!=99){
                search = SkxDrawableHelper.tintDrawable(drawable,color);
            }else{
                search = SkxDrawableHelper.tintDrawable(drawable,Color.parseColor("#c4483c"));
            }
            searchIv = (ImageView)itemView.findViewById(R.id.tag);
            searchIv.setImageDrawable(search);
            footerCategoryTv = (TextView) itemView.findViewById(R.id.title_footer);
            // Set once because the footer does not depend on its position; keyWord and searchUsers
            // are read at click time.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SingleSearchActivity.class);
                    intent.putExtra("key",keyWord);
                    // The cast needs the list's runtime class to implement Serializable.
                    intent.putExtra("data", (Serializable) searchUsers);
                    intent.putExtra("category", "1");
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Colors the first occurrence of keyWord red. Example: department "Sales Dept" with "Dept"
     * spans 6 to 10; with no match the span runs 0 to 0 and colors nothing.
     */
    private SpannableStringBuilder changeTextColor(String originsArticle) {
        int startIndex = originsArticle.indexOf(keyWord);
        int endIndex = (startIndex == -1) ? 0 : startIndex + keyWord.length();
        startIndex = (startIndex == -1) ? 0 : startIndex;
        SpannableStringBuilder styledText = new SpannableStringBuilder(originsArticle); // 需要操作的原文本
        styledText.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return styledText;
    }

}
