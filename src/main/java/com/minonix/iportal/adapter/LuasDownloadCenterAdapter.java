/*
 * Renders a list of Article items in a RecyclerView, using one of four row layouts chosen per
 * item. getItemViewType picks a layout from how many icon URLs an article carries, or the carousel
 * layout for an entry that fails the Article instanceof check. onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder dispatches by holder class to one of four set*Data
 * methods. The three list layouts share the same title, source-and-date and hidden comment-count
 * logic, and differ only in how many images they load through the shared ImageLoader options. The
 * carousel row reparses its entry's string form as a JSON array of articles and feeds the result
 * to an image pager.
 */
package com.minonix.iportal.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.NewsViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资料下载中心RecyclerView适配器
 */
public class LuasDownloadCenterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context ctx;
    private List<Article> articles;
    /**
     * Site and column ids play no part in list rows; they are stamped onto every article built
     * from carousel JSON in setAllIconData.
     */
    private long siteId = 0;
    private long columnId = 0;
    /**
     * Must be set through setOnItemClickListener before any row is tapped, because each row's
     * click handler calls it directly.
     */
    public OnItemClickListener onItemClickListener;
    /**
     * Shared by every image load: shows the imgload_news drawable while loading and on failure,
     * and caches decoded images in memory and on disk.
     */
    private final DisplayImageOptions options;
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; the four
     * values must stay distinct.
     */
    private static final int Type_HasICON = 0;// 显示一张图
    private static final int Type_NoICON = 1;// 显示文字
    private static final int Type_AllIcon = 2;//头部图片轮播适配器
    private static final int Type_MoreIcon = 3;//显示三张图

    /**
     * Receives the adapter position the row had when it was last bound, not a live position.
     */
    public static interface OnItemClickListener {
        public void onItemClickListener(int position);
    }

    public void setOnItemClickListener(OnItemClickListener mListener) {
        this.onItemClickListener = mListener;
    }

    /**
     * Keeps the given list by reference, so later changes to it appear once the adapter is
     * notified. The list must be non-null here, since its size is logged.
     */
    public LuasDownloadCenterAdapter(Context ctx, List<Article> articles, long siteId, long columnId) {
        super();
        inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.articles = articles;
        this.siteId = siteId;
        this.columnId = columnId;
        options = new DisplayImageOptions.Builder().showImageOnLoading(
                R.drawable.imgload_news).showImageOnFail(R.drawable.imgload_news)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        Log.e("abc", "LuasDownloadCenterAdapter: 数据长度-->" + articles.size());
    }

    /**
     * Views for the single-image layout; the comment-count view is looked up but hidden on every
     * bind.
     */
    class NewsHasIconHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView iconView;
        TextView fromTextView;
        TextView commentTextView;

        public NewsHasIconHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.title_news);
            iconView = (ImageView) itemView.findViewById(R.id.news_icon_news);
            fromTextView = (TextView) itemView.findViewById(R.id.from_news);
            commentTextView = (TextView) itemView.findViewById(R.id.commentcount_news);
        }
    }

    /**
     * Views for the three-image layout; the three ImageViews are filled from icon URLs 0, 1 and 2
     * respectively.
     */
    class NewsMoreIconHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView iconView;
        ImageView sedIconView;
        ImageView thdIconView;
        TextView fromTextView;
        TextView commentTextView;

        public NewsMoreIconHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.title_news_more_photo);
            iconView = (ImageView) itemView.findViewById(R.id.news_icon_news_more_photo);
            sedIconView = (ImageView) itemView.findViewById(R.id.news_icon_news_more_photo1);
            thdIconView = (ImageView) itemView.findViewById(R.id.news_icon_news_more_photo2);
            fromTextView = (TextView) itemView.findViewById(R.id.from_news_more_photo);
            commentTextView = (TextView) itemView.findViewById(R.id.commentcount_news_more_photo);
        }
    }

    class NewsNoIconHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView fromTextView;
        TextView commentTextView;

        public NewsNoIconHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.title2_news);
            fromTextView = (TextView) itemView.findViewById(R.id.from2_news);
            commentTextView = (TextView) itemView.findViewById(R.id.commentcount2_news);
        }
    }

    /**
     * Carousel row; imageAdapter is replaced on each bind with a fresh ImageIndicatorApapter over
     * the freshly parsed articles.
     */
    class NewsAllIconHolder extends RecyclerView.ViewHolder {
        NewsViewPager mPager;
        CirclePageIndicator mIndicator;
        ImageIndicatorApapter imageAdapter;

        public NewsAllIconHolder(View itemView) {
            super(itemView);
            mPager = (NewsViewPager) itemView.findViewById(R.id.imageview_pager_news);
            mIndicator = (CirclePageIndicator) itemView.findViewById(R.id.imageview_indicator_news);
        }
    }

    /**
     * Maps each view-type code to its layout. An unknown code would leave holder null, but codes
     * only come from getItemViewType, which returns one of the four constants.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case Type_HasICON:
                holder = new NewsHasIconHolder(
                        inflater.inflate(R.layout.item_news_one_photo, parent, false));
                break;
            case Type_NoICON:
                holder = new NewsNoIconHolder(
                        inflater.inflate(R.layout.item_news_nophoto, parent, false));
                break;
            case Type_AllIcon:
                holder = new NewsAllIconHolder(inflater.inflate(R.layout.fragment_imageindicator, parent, false));
                break;
            case Type_MoreIcon:
                holder = new NewsMoreIconHolder(
                        inflater.inflate(R.layout.item_news_more_photo, parent, false));
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The listener captures the position passed to this bind, so a row moved without rebinding
        // reports its old index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClickListener(position);
            }
        });
        // Dispatches by holder class rather than by view type; each set*Data method casts the
        // holder back to the class checked here.
        if (holder instanceof NewsHasIconHolder) {
            setHasIconData(holder, articles.get(position));
        } else if (holder instanceof NewsMoreIconHolder) {
            setMoreIconData(holder, articles.get(position));
        } else if (holder instanceof NewsNoIconHolder) {
            setNoIconData(holder, articles.get(position));
        } else if (holder instanceof NewsAllIconHolder) {
            // The carousel entry carries its data as text: its toString output must be a JSON
            // array of article objects, which is parsed into the empty list passed alongside it.
            String articlesStringFormat = articles.get(position).toString();
            setAllIconData(holder, new ArrayList<Article>(), articlesStringFormat);
        }
    }

    @Override
    public int getItemCount() {
        return articles == null ? 0 : articles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Entries that pass the instanceof check are typed by their icon count; any other entry
        // gets the carousel layout.
        if (articles.get(position) instanceof Article) {
            return getIconType(articles.get(position));
        } else {
            return Type_AllIcon;//头部轮播图
        }
    }

    //展示类型
    private int getIconType(Article article) {
        // Example: 0 URLs gives Type_NoICON, 1 or 2 give Type_HasICON (only the first image is
        // shown), and 3 or more give Type_MoreIcon. setHasIconData relies on this mapping to read
        // index 0 without a size check.
        int type = Type_HasICON;
        switch (article.getIconUrlList().size()) {
            case 0:
                type = Type_NoICON;//无icon
                break;
            case 1:
            case 2:
                type = Type_HasICON;//显示一张图
                break;
            default:
                if (article.getIconUrlList().size() >= 3)
                    type = Type_MoreIcon;//显示三张图
                else
                    type = Type_NoICON;//无icon
                break;
        }
        return type;
    }

    //    头部轮播图
    private void setAllIconData(RecyclerView.ViewHolder holder, List<Article> moreData, String data) {
        // Builds the carousel list from data: each JSON object becomes an Article, with id,
        // commentCount, publishTimestamp and rowId read as strings and parsed as numbers. Any
        // parse failure is logged and ends the loop, so moreData keeps only the articles added
        // before the bad one, possibly none.
        NewsAllIconHolder viewHolder = (NewsAllIconHolder) holder;
        try {
            JSONArray moreArray = new JSONArray(data);
            for (int i = 0; i < moreArray.length(); i++) {
                Article news = new Article();
                JSONObject jsobj = moreArray.getJSONObject(i);
                news.setId(Long.parseLong(jsobj.getString("id")));
                news.setArticleUrl(jsobj.getString("articleUrl"));
                news.setCommentCount(Integer.parseInt(jsobj.getString("commentCount")));
                news.setFrom(jsobj.getString("from"));
                news.setIconUrls(jsobj.getString("iconUrls"));
                news.setTitle(jsobj.getString("title").trim());
                // isSpecialTopic counts as true only for the exact string "1".
                news.setSpecialTopic(jsobj.getString("isSpecialTopic") != null
                        && jsobj.getString("isSpecialTopic").equals("1"));
                news.setPublishTimestamp(Long.parseLong(jsobj.getString("publishTimestamp")));
                news.setColumnId(columnId);
                news.setSiteId(siteId);
                news.setRowId(Long.parseLong(jsobj.getString("rowId")));
                // commentState and isNeedConfirm are optional and default to 0. When dateFormat is
                // absent, it defaults to minute precision.
                news.setCommentState(jsobj.has("commentState") ? jsobj.getInt("commentState") : 0);
                news.setCommentNeedConfirm(jsobj.has("isNeedConfirm") ? jsobj.getInt("isNeedConfirm") : 0);
                if (jsobj.has("dateFormat")) {
                    news.setDateFormat(jsobj.getString("dateFormat"));
                } else {
                    news.setDateFormat("yyyy-MM-dd HH:mm");
                }
                // iconUrls arrives as a JSON array in text form; each element is appended as a
                // string to the article's URL list, which later drives the image count.
                String iconUrls = news.getIconUrls();
                JSONArray iconArray = new JSONArray(iconUrls);
                for (int k = 0; k < iconArray.length(); k++) {
                    news.getIconUrlList().add(iconArray.get(k).toString());
                }
                moreData.add(news);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // Asks the parent to stop intercepting on down, move and up, so horizontal swipes reach
        // the pager instead of scrolling the list. Returning false still lets the pager handle the
        // event itself.
        viewHolder.mPager.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                PointF downP = new PointF();
                PointF curP = new PointF();
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_MOVE
                        || action == MotionEvent.ACTION_UP) {
                    ((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
                    if (downP.x == curP.x && downP.y == curP.y) {
                        return false;
                    }
                }
                return false;
            }
        });
        // The indicator is attached after the adapter is set, and it restarts at page 0 on every
        // bind.
        viewHolder.imageAdapter = new ImageIndicatorApapter(ctx, moreData);
        viewHolder.mPager.setAdapter(viewHolder.imageAdapter);
        viewHolder.mIndicator.setViewPager(viewHolder.mPager, 0);
    }

    //    没有图片的文章
    private void setNoIconData(RecyclerView.ViewHolder holder, Article article) {
        // Uses the same source-and-date line as the image layouts, but the title goes through
        // handleTitle with 30 rather than 20.
        NewsNoIconHolder viewHolder = (NewsNoIconHolder) holder;
        viewHolder.textView.setText(SeuMobileUtil.handleTitle(30, article.getTitle()));
        String dateFormat = article.getDateFormat();
        // A null or empty format falls back to date only, and the literal "none" suppresses the
        // date. Example: with a source and yyyy-MM-dd the line reads "来自  <source>  <yyyy-MM-dd>";
        // with "none" it reads "来自  <source>  ". With no source, only the date or an empty string
        // remains.
        if (dateFormat == null || dateFormat.length() == 0) {
            dateFormat = "yyyy-MM-dd";
        }
        if (!dateFormat.equals("none")) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            Date date = new Date();
            date.setTime(article.getPublishTimestamp());
            String strFormat = format.format(date);
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                strFormat = "来自  " + article.getFrom() + "  " + strFormat;
            }
            viewHolder.fromTextView.setText(strFormat);
        } else {
            String strFormat = "";
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                strFormat = "来自  " + article.getFrom() + "  " + strFormat;
            }
            viewHolder.fromTextView.setText(strFormat);
        }
        // The count is written but the view is hidden, so it never shows in any of the three list
        // layouts.
        viewHolder.commentTextView.setText("" + article.getCommentCount());
        viewHolder.commentTextView.setVisibility(View.GONE);
    }

    //    显示三张图评论数没显示
    private void setMoreIconData(RecyclerView.ViewHolder holder, Article article) {
        // Loads up to three images; each slot is filled only if the URL list has at least that
        // many entries.
        NewsMoreIconHolder viewHolder = (NewsMoreIconHolder) holder;
        viewHolder.textView.setText(SeuMobileUtil.handleTitle(20, article.getTitle()));
        String dateFormat = article.getDateFormat();
        if (dateFormat == null || dateFormat.length() == 0) {
            dateFormat = "yyyy-MM-dd";
        }
        if (!dateFormat.equals("none")) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            Date date = new Date();
            date.setTime(article.getPublishTimestamp());
            String strFormat = format.format(date);
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                strFormat = "来自  " + article.getFrom() + "  " + strFormat;
            }
            viewHolder.fromTextView.setText(strFormat);
        } else {
            String strFormat = "";
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                strFormat = "来自  " + article.getFrom() + "  ";
            }
            viewHolder.fromTextView.setText(strFormat);
        }
        viewHolder.commentTextView.setText("" + article.getCommentCount());
        viewHolder.commentTextView.setVisibility(View.GONE);
        if (article.getIconUrlList().size() > 0) {
            String url = article.getIconUrlList().get(0);
            if (url == null || url.length() == 0) {
                ImageLoader.getInstance().displayImage("",
                        viewHolder.iconView, options);
            } else {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    ImageLoader.getInstance().displayImage(url,
                            viewHolder.iconView, options);
                }
            }
        }
        if (article.getIconUrlList().size() > 1) {
            String url = article.getIconUrlList().get(1);
            if (url == null || url.length() == 0) {
                ImageLoader.getInstance().displayImage("",
                        viewHolder.sedIconView, options);
            } else {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    ImageLoader.getInstance().displayImage(url,
                            viewHolder.sedIconView, options);
                }
            }
        }
        if (article.getIconUrlList().size() > 2) {
            String url = article.getIconUrlList().get(2);
            if (url == null || url.length() == 0) {
                ImageLoader.getInstance().displayImage("",
                        viewHolder.thdIconView, options);
            } else {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    ImageLoader.getInstance().displayImage(url,
                            viewHolder.thdIconView, options);
                }
            }
        }
    }

    //    显示一张图评论数没显示
    private void setHasIconData(RecyclerView.ViewHolder holder, Article article) {
        // Binds the single-image row: title through handleTitle with 20, the same source-and-date
        // line as setMoreIconData, then only the first icon URL.
        NewsHasIconHolder viewHolder = (NewsHasIconHolder) holder;
        viewHolder.textView.setText(SeuMobileUtil.handleTitle(20, article.getTitle()));
        String dateFormat = article.getDateFormat();
        if (dateFormat == null || dateFormat.length() == 0) {
            dateFormat = "yyyy-MM-dd";
        }
        if (!dateFormat.equals("none")) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            Date date = new Date();
            date.setTime(article.getPublishTimestamp());
            String strFormat = format.format(date);
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                strFormat = "来自  " + article.getFrom() + "  " + strFormat;
            }
            viewHolder.fromTextView.setText(strFormat);
        } else {
            String strFormat = "";
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                strFormat = "来自  " + article.getFrom() + "  ";
            }
            viewHolder.fromTextView.setText(strFormat);
        }
        viewHolder.commentTextView.setText("" + article.getCommentCount());
        viewHolder.commentTextView.setVisibility(View.GONE);
        // Index 0 is read without a size check; getIconType assigns this layout only to articles
        // with one or two URLs.
        String url = article.getIconUrlList().get(0);
        if (url == null || url.length() == 0) {
            ImageLoader.getInstance().displayImage("", viewHolder.iconView, options);
        } else {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                ImageLoader.getInstance().displayImage(url, viewHolder.iconView, options);
            }
        }
    }

}
