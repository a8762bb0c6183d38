/*
 * Shows article search results as one RecyclerView section: a header, at most three article rows
 * and, when more than two articles matched, a footer. The row count and view type both cap content
 * at three and offset positions by one header, so binding reads list index position -
 * mHeaderCount. Each article row highlights its own keyword in the title and builds a
 * source-and-date line from the article's date pattern. The footer opens SingleSearchActivity with
 * the keyword and the whole list. Unlike the other search adapters, the keyword is not set from
 * outside; it is copied from each article as it is bound.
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
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.util.SkxDrawableHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import skin.support.utils.SkinPreference;

public class SearchArtcileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Each element is cast to Article when bound, and the whole list goes to the footer's intent
     * as a Serializable extra.
     */
    private List<Object> dataList;
    /**
     * Overwritten from each bound article, so the footer sends the keyword of whichever article
     * row was bound last.
     */
    private String keyWord;

    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;
    public static final int ITEM_TYPE_BOTTOM = 2;

    //Header View 个数
    private int mHeaderCount = 1;
    //Bottom View 个数
    private int mBottomCount = 1;

    public SearchArtcileAdapter(Context context, List<Object> dataList) {
        this.context = context;
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);

    }

    public interface OnItemClickListener {
        void mOnItemClickListener(int position);
    }

    /**
     * Receives an index into dataList, not an adapter position. The click handler calls it without
     * a null check.
     */
    public OnItemClickListener mOnItemClickListener;

    public void setmOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * 判断当前位置是否是Header View的位置
     */
    public boolean isHeaderView(int position) {
        // True only for position 0 while mHeaderCount is 1.
        return mHeaderCount != 0 && position < mHeaderCount;
    }

    /**
     * 判断当前位置是否是底部View的位置
     */
    public boolean isBottomView(int position) {
        // Counts the whole list here rather than the three-row cap used by getItemViewType.
        // Example: with 5 articles this is true from position 6, while getItemViewType treats
        // position 4 as the footer.
        return mBottomCount != 0 && position >= (mHeaderCount + dataList.size());
    }

    /**
     * 根据不同位置返回相对应的ItemViewType
     */
    @Override
    public int getItemViewType(int position) {
        // Number of content rows shown, capped at three. Example: with 4 articles, position 0 is
        // the header, 1 to 3 are articles and 4 is the footer.
        int dateCount = 0;

        if (dataList.size() > 2) {
            dateCount = 3;
        } else {
            dateCount = dataList.size();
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
            holder = new ArticleHeaderHolder(inflater.inflate(R.layout.index_search_header,parent,false));
            return holder;
        } else if (viewType == ITEM_TYPE_BOTTOM) {
            holder = new ArticleFooterHolder(inflater.inflate(R.layout.index_search_footer,parent,false));
            return holder;
        } else {
            holder = new ArticleHolder(inflater.inflate(R.layout.search_article_item_layout,parent,false));
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ArticleHolder) {
            // Position 1 maps to dataList[0] because the header takes position 0.
            Article data = (Article) dataList.get(position - mHeaderCount);
            String dateFormat = data.getDateFormat();
            String title = data.getTitle();
            // Must be set before changeTextColor below, which reads this field for the highlight.
            keyWord = data.getKeyword();
            // A null or empty pattern falls back to year-month-day.
            if (dateFormat == null || dateFormat.length() == 0) {
                dateFormat = "yyyy-MM-dd";
            }
            String time;
            // The pattern "none" hides the date entirely. Example: with a source and pattern
            // "none" the line is the source label followed by two spaces; with no source it is
            // empty.
            if (!dateFormat.equals("none")) {
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                Date date = new Date();
                // The publish timestamp is treated as epoch milliseconds, which is what
                // Date.setTime expects.
                date.setTime(data.getPublishTimestamp());
                // A null or empty source leaves only the formatted date.
                if (data.getFrom() != null && !data.getFrom().equals("")) {
                    time = "来自  " + data.getFrom() + "  " + sdf.format(date);
                } else {
                    time = sdf.format(date);
                }
            } else {
                if (data.getFrom() != null && !data.getFrom().equals("")) {
                    time = "来自  " + data.getFrom() + "  ";
                }else{
                    time = "";
                }
            }
            ((ArticleHolder) holder).artTitle.setText(changeTextColor(title));
            // Replaced on each bind so the click reports the position this holder was last bound
            // to, minus the header.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.mOnItemClickListener(position - mHeaderCount);
                }
            });

            ((ArticleHolder) holder).artContent.setText(time);
            ((ArticleHolder) holder).timeTv.setText(String.valueOf(data.getCommentCount()));
            ((ArticleHolder) holder).timeTv.setVisibility(View.GONE);

        } else if (holder instanceof ArticleHeaderHolder) {
            ((ArticleHeaderHolder) holder).categoryTv.setText("相关文章");
        } else if (holder instanceof ArticleFooterHolder) {
            ((ArticleFooterHolder) holder).footerCategoryTv.setText("查看更多文章");
        }
    }

    @Override
    public int getItemCount() {
        // Header plus at most three items, with a footer only above two items. Examples: null or
        // empty gives 0, 2 articles give 3, 6 give 5.
        int dataCount = 0;
        if (dataList != null && dataList.size() != 0) {
            if (dataList.size() > 2) {
                dataCount = 3 + mHeaderCount + mBottomCount;
            } else {

                dataCount = dataList.size() + mHeaderCount;
            }
            return dataCount;
        } else {
            return 0;
        }

    }

    /**
     * Holds the title, the source-and-date line and the comment count view; the views are looked
     * up once here and not per bind.
     */
    class ArticleHolder extends RecyclerView.ViewHolder {

        private final TextView artTitle;
        private final TextView artContent;
        private final TextView timeTv;

        public ArticleHolder(View itemView) {
            super(itemView);
            artTitle = (TextView) itemView.findViewById(R.id.title);
            artContent = (TextView) itemView.findViewById(R.id.content);
            timeTv = (TextView) itemView.findViewById(R.id.commentcount);
        }
    }

    class ArticleHeaderHolder extends RecyclerView.ViewHolder {

        private final TextView categoryTv;

        public ArticleHeaderHolder(View itemView) {
            super(itemView);
            categoryTv = (TextView) itemView.findViewById(R.id.title_text);
        }
    }

    class ArticleFooterHolder extends RecyclerView.ViewHolder {

        private TextView footerCategoryTv;
        private Drawable search;
        /**
         * 99 is a sentinel meaning no skin color was parsed; it is replaced when the skin name is
         * non-empty.
         */
        private int color = 99;
        private ImageView searchIv;

        public ArticleFooterHolder(View itemView) {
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
            footerCategoryTv = (TextView) itemView.findViewById(R.id.title_footer);
            searchIv = (ImageView)itemView.findViewById(R.id.tag);
            searchIv.setImageDrawable(search);
            // Set once because the footer does not depend on its position; keyWord and dataList
            // are read at click time.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SingleSearchActivity.class);
                    intent.putExtra("key",keyWord);
                    // The cast needs the list's runtime class to implement Serializable.
                    intent.putExtra("data", (Serializable) dataList);
                    intent.putExtra("category", "2");
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Colors the first occurrence of keyWord red. Example: "Daily News" with "News" spans 6 to 10;
     * with no match the span runs 0 to 0 and colors nothing.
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
