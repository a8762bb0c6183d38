/*
 * Lists article search results below a "相关文章" header row. Each row shows the article title with
 * the keyword in red, plus a line built from the source and the formatted publish time. The single
 * header shifts positions, so adapter position p binds list index p - 1. The keyword comes from
 * each Article as it is bound, and the click listener, which receives the list index, must be set
 * before rows are tapped.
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
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SingleSearchArtcileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public static final int ITEM_TYPE_HEADER=0;
	public static final int ITEM_TYPE_CONTENT=1;
	private int mHeaderCount=1;//头部View个数
	private int mBottomCount=1;//底部View个数
	private String keyWord;
	private Context context;
	/**
	 * Elements are cast to Article when bound, so only Article instances may be stored here
	 * despite the Object type.
	 */
	private List<Object> dataList;
	private LayoutInflater inflater;
	public SingleSearchArtcileAdapter.OnItemClickListener mOnItemClickListener;
	
	public SingleSearchArtcileAdapter(Context context, List<Object> dataList) {
		this.context = context;
		this.dataList = dataList;

		inflater = LayoutInflater.from(context);
	}
	
	public interface OnItemClickListener {
        void onItemClickListener(int position);
    }
 
    public void setmOnItemClickListener(SingleSearchArtcileAdapter.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
    
    /**
     * Same test as getItemViewType; while mHeaderCount is 1, position 0 is the only header.
     */
    public boolean isHeaderView(int position) {
        return mHeaderCount != 0 && position < mHeaderCount;
    }
    
    /**
     * 返回item类型
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        if (mHeaderCount != 0 && position < mHeaderCount) {//头部View
            return ITEM_TYPE_HEADER;
        }
        return ITEM_TYPE_CONTENT;
    }
    

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		 if (viewType == ITEM_TYPE_HEADER) {
	            return new ArticleHeaderHolder(inflater.inflate(R.layout.index_search_header, parent, false));
	        }
		return new ArticleHolder(inflater.inflate(R.layout.search_article_item_layout, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		if(holder instanceof ArticleHolder){
			Article article = (Article) dataList.get(position - mHeaderCount);
			// The keyword is taken per article here, before changeTextColor reads the field for
			// the title.
			keyWord = article.getKeyword();
			String title = article.getTitle();
			String dateFormat = article.getDateFormat();
	
			// 防止DateFormat为空
			if (dateFormat == null || dateFormat.length() == 0) {
				dateFormat = "yyyy-MM-dd";
			}
			String content = "";
			// None新闻时间格式则代表不需要时间
			if (!dateFormat.equals("none")) {
				// The pattern comes from the article itself, and the SimpleDateFormat constructor
				// throws on a pattern it cannot parse.
				SimpleDateFormat df = new SimpleDateFormat(dateFormat);
				Date publishTime = new Date();
				// The publish timestamp is taken as milliseconds since the epoch, as Date.setTime
				// expects.
				publishTime.setTime(article.getPublishTimestamp());
				if(article.getFrom() == null || article.getFrom().equals("")){
					content = df.format(publishTime);
				}else{
					content = "来自  " + article.getFrom() + "  " + df.format(publishTime);
				}
			} else {
				if(article.getFrom() != null && !article.getFrom().equals("")){
					content = "来自  " + article.getFrom() + "  ";
				}
			}
	
	
			ArticleHolder ah = (ArticleHolder)holder;
			ah.artTitle.setText( changeTextColor(title) );
			ah.artContent.setText(content);
			// The count text is filled, but the view is hidden on the next line, so it does not
			// show in these rows.
			ah.commentCountTv.setText(String.valueOf(article.getCommentCount()));
	
			ah.commentCountTv.setVisibility(View.GONE);
			ah.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnItemClickListener.onItemClickListener(position - mHeaderCount);
				}
			});
		}else if(holder instanceof ArticleHeaderHolder){
			((ArticleHeaderHolder)holder).categoryTv.setText("相关文章");
		}


	}

	@Override
	public int getItemCount() {
		// A null or empty list means no rows at all, header included; otherwise the count is size
		// plus one header.
		if (dataList == null ||dataList.size() == 0){
			return 0;
		}else {
			return dataList.size() + mHeaderCount;
		}
	}




	class ArticleHeaderHolder extends RecyclerView.ViewHolder {

		private final TextView categoryTv;

		public ArticleHeaderHolder(View itemView) {
			super(itemView);
			categoryTv = (TextView) itemView.findViewById(R.id.title_text);
		}
	}

	class ArticleHolder extends RecyclerView.ViewHolder{
		private final TextView artTitle;
		private final TextView artContent;
		private final TextView commentCountTv;

		public ArticleHolder(View itemView) {
			super(itemView);
			artTitle = (TextView)itemView.findViewById(R.id.title);
			artContent = (TextView)itemView.findViewById(R.id.content);
			commentCountTv = (TextView)itemView.findViewById(R.id.commentcount);
		}
	}
	
	/**
	 * 处理需要特殊字样的颜色
	 * @param content
	 * @return
	 */
	private SpannableStringBuilder changeTextColor(String content){
		SpannableStringBuilder builder = new SpannableStringBuilder(content);
		// Colors the first match of keyWord red and leaves an empty span when it is absent. For
		// example, title "年度总结" with keyword "总结" colors indices 2 to 4.
		int indexOfStart = content.indexOf(keyWord) == -1 ? 0 : content.indexOf(keyWord);
		int indexOfEnd = content.indexOf(keyWord) == -1 ? 0 : indexOfStart + keyWord.length();
		ForegroundColorSpan foregroundColorSpan= new ForegroundColorSpan(Color.RED);
		builder.setSpan(foregroundColorSpan,indexOfStart,indexOfEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return builder;

	}
	
	
}
