/*
 * Turns a mixed list of search results into RecyclerView rows: contacts, articles and apps. Each
 * element's runtime class picks a view type, and the view type picks the holder and layout.
 * Binding fills each holder's views and colours the search keyword red in names and titles. Every
 * row's tap is sent to the listener with that row's position. The keyword is one shared field:
 * setKeyWord sets it, and every article bind replaces it with that article's keyword, so the order
 * of binds decides what later contact and app rows highlight.
 */
package com.minonix.iportal.bdvoice;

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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.search.SearchSimpleUser;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.view.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VoiceSearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view type ids link getItemViewType to onCreateViewHolder, so they must stay distinct.
     */
    private static final int APP_ITEM = 0;
    private static final int ARTICLE_ITEM = 1;
    private static final int CONTANCT_ITEM = 2;
    /**
     * Held by reference and indexed directly by adapter position; may be null, which getItemCount
     * treats as an empty list.
     */
    private List<Object> allList;
    /**
     * Called from every bound row's click handler; set it before rows can be tapped.
     */
    public OnItemClickLisntener onItemClickLisntener;

    public void setOnItemClickLisntener(OnItemClickLisntener onItemClickLisntener) {
        this.onItemClickLisntener = onItemClickLisntener;
    }

    private LayoutInflater inflater;
    /**
     * Substring that changeTextColor colours red; both setKeyWord and article binding write it.
     */
    private String keyWord;

    private Context mCtx;

    public VoiceSearchResultAdapter(Context context, List<Object> all) {
        allList = all;
        mCtx = context;
        inflater = LayoutInflater.from(mCtx);
    }

    /**
     * onBindViewHolder casts the element by the holder's class, so the type chosen here for a
     * class must match the holder built for it.
     */
    @Override
    public int getItemViewType(int position) {
        if (allList.get(position) instanceof SearchSimpleUser) {
            return CONTANCT_ITEM;
        } else if (allList.get(position) instanceof Article) {
            return ARTICLE_ITEM;
        } else if(allList.get(position) instanceof CacheApp) {
            return APP_ITEM;
        } else {
            return position;
        }
    }

    /**
     * Inflating with the parent but attachToRoot false applies the parent's layout params and
     * leaves attaching to RecyclerView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CONTANCT_ITEM) {
            return new ContactHolder(inflater.inflate(R.layout.voice_search_contacts_item_layout, parent, false));
        } else if(viewType == APP_ITEM) {
            return new AppHolder(inflater.inflate(R.layout.voice_search_app_item_layout, parent, false));
        } else if (viewType == ARTICLE_ITEM){
            return new ArticleHolder(inflater.inflate(R.layout.voice_search_article_item_layout, parent, false));
        } else {
            return null;
        }
    }

    /**
     * Shared by every app icon load: the same drawable shows while loading and on failure, and the
     * bitmap is cached in memory and on disk.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.app_icon_bg)
            .showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true)
            .cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();

    private String appIds;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ContactHolder) {
            SearchSimpleUser user = (SearchSimpleUser) allList.get(position);
            ContactHolder contactHolder = (ContactHolder) holder;
            contactHolder.contactNameTv.setText(changeTextColor(user.userName));
            contactHolder.contactDeptTv.setText(changeTextColor(user.deptName));
        } else if (holder instanceof AppHolder) {
            CacheApp app = (CacheApp) allList.get(position);

            // Wrapping the stored list in commas makes indexOf match only whole ids. A stored
            // "12,305" becomes ",12,305,", so id 305 finds ",305," and shows the tag, while id 30
            // looks for ",30," and hides it.
            appIds = "," + PreferenceUtil.getInstance(mCtx).queryPersistSysString("NEW_APPS_IDS") + ",";
            if (appIds.indexOf("," + app.getAppId() + ",") != -1) {
                ((AppHolder) holder).appNewsTag.setVisibility(View.VISIBLE);
            } else {
                ((AppHolder) holder).appNewsTag.setVisibility(View.GONE);
            }

            String iconUrl = app.getIconUrl();
            if (((AppHolder) holder).appIv != null) {
                // Only http or https URLs are loaded. A null or empty URL goes to the loader as an
                // empty string, and any other value starts no load.
                if (iconUrl != null && iconUrl.length() != 0) {
                    if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
                        ImageUtil.showNetWorkRoundImage(iconUrl, ((AppHolder) holder).appIv, options);
                    }
                } else {
                    ImageUtil.showNetWorkRoundImage("", ((AppHolder) holder).appIv, options);
                }
            }

            if (((AppHolder) holder).appName != null) {
                ((AppHolder) holder).appName.setText(changeTextColor(app.getAppName()));
            }
            // The test tag is shown for test apps and hidden for all others.
            if (app.isTest()) {
                ((AppHolder)holder).testAppTag.setVisibility(View.VISIBLE);
            } else {
                ((AppHolder)holder).testAppTag.setVisibility(View.GONE);
            }
        } else if(holder instanceof ArticleHolder) {
            // The article's keyword replaces the shared field before the title is highlighted and
            // stays there for rows bound later.
            Article article = (Article) allList.get(position);
            keyWord = article.getKeyword();
            String title = article.getTitle();
            String content = "";

            // A null or empty pattern falls back to yyyy-MM-dd, and the value "none" drops the
            // date. With no pattern and an empty source, the content is just the formatted date.
            // With "none" and an empty source, it stays "".
            String strdate = article.getDateFormat();
            if(strdate == null || strdate.length() == 0){
                strdate = "yyyy-MM-dd";
            }
            if(!strdate.equals("none")){
                SimpleDateFormat sdf = new SimpleDateFormat(strdate);
                Date date = new Date();
                // The publish timestamp is read as milliseconds since the epoch, as Date.setTime
                // expects.
                date.setTime(article.getPublishTimestamp());
                if (article.getFrom() != null && !article.getFrom().equals("")) {
                    content = "来自  " + article.getFrom() + "  " + sdf.format(date);
                } else {
                    content = sdf.format(date);
                }
            }else{
                if (article.getFrom() != null && !article.getFrom().equals("")) {
                    content = "来自  " + article.getFrom() + "  ";
                }
            }

            ((ArticleHolder)holder).artTitle.setText(changeTextColor(title));
            ((ArticleHolder)holder).artContent.setText(content);
            ((ArticleHolder)holder).commentCountTv.setText(String.valueOf(article.getCommentCount()));
            ((ArticleHolder)holder).commentCountTv.setVisibility(View.GONE);
        }
        // A new listener is attached on each bind and keeps the position from that bind; binding
        // the holder again replaces it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onItemClickLisntener.onItemClickListener(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return allList == null ? 0 : allList.size();
    }

    /**
     * The contact, app and article holders look up their views once, when the holder is built, so
     * binding does no findViewById calls.
     */
    class ContactHolder extends RecyclerView.ViewHolder {

        private final CircleImageView  contactIv;
        private final TextView contactNameTv;
        private final TextView contactDeptTv;

        public ContactHolder(View itemView) {
            super(itemView);
            contactIv = (CircleImageView) itemView.findViewById(R.id.contanct_iv);
            contactNameTv = (TextView) itemView.findViewById(R.id.contact_name);
            contactDeptTv = (TextView) itemView.findViewById(R.id.mark);
        }
    }

    class AppHolder extends RecyclerView.ViewHolder {

        private final ImageView appIv;
        private final TextView appName;
        private final ImageView appNewsTag;
        private final ImageView testAppTag;

        public AppHolder(View itemView) {
            super(itemView);
            appIv = (ImageView) itemView.findViewById(R.id.app_iv);
            appName = (TextView) itemView.findViewById(R.id.app_name);
            appNewsTag = (ImageView) itemView.findViewById(R.id.item_app_new);
            testAppTag = (ImageView) itemView.findViewById(R.id.test_signal_index);
        }
    }

    class ArticleHolder extends RecyclerView.ViewHolder {

        private final TextView artTitle;
        private final TextView artContent;
        private final TextView commentCountTv;

        public ArticleHolder(View itemView) {
            super(itemView);
            artTitle = (TextView) itemView.findViewById(R.id.title);
            artContent = (TextView) itemView.findViewById(R.id.content);
            commentCountTv = (TextView) itemView.findViewById(R.id.commentcount);
        }
    }

    /**
     * Sets the highlight keyword for contact and app rows until an article bind replaces it.
     */
    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    /**
     * 获取高亮 字符
     */
    private SpannableStringBuilder changeTextColor(String s) {
        // Only the first match is coloured. With s "Mail app" and keyWord "app", the start is 5
        // and the end is 8, so characters 5 to 7 turn red. Without a match, both indices stay 0,
        // and the empty span colours nothing.
        int spanTextStartIndex = s.indexOf(keyWord);
        int spanTextEndIndex = 0;
        if (spanTextStartIndex == -1) {
            spanTextStartIndex = 0;
        } else {
            spanTextEndIndex = spanTextStartIndex + keyWord.length();
        }
        final SpannableStringBuilder style = new SpannableStringBuilder(s);
        // SPAN_EXCLUSIVE_INCLUSIVE would stretch the span over text later appended at its end; the
        // returned builder is only displayed.
        style.setSpan(new ForegroundColorSpan(Color.RED), spanTextStartIndex, spanTextEndIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }

    /**
     * Receives the position of the tapped row, as captured when that row was last bound.
     */
    public interface OnItemClickLisntener {
        void onItemClickListener(int position);
    }
}
