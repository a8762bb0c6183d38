/*
 * Feeds a ViewPager of home-page banner slides, one page per HomePageArticle, each showing the
 * article's image with an optional title and opening the article when tapped. instantiateItem
 * builds pages on demand. It inflates one of two layouts according to Urls.GalleryStyle and turns
 * the icon address into an absolute, drawable or server-relative URI for ImageLoader. It also
 * attaches a click handler that routes by the article's URL scheme and link type. The page view
 * itself is the key object, so isViewFromObject compares it directly and destroyItem removes it.
 * getInstance reaches a static field that keeps one shared adapter per Context.
 */
package com.minonix.iportal.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.news.OutLilnkArticleDetailActivity;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

public class IndexImageIndicatorApapter extends PagerAdapter {
    private Context mCtx;
    private LayoutInflater inflater;
    private List<HomePageArticle> articles = new ArrayList<HomePageArticle>();
    private DisplayImageOptions options;
    /**
     * Last adapter handed out by getInstance; it is matched against the caller by Context
     * identity, not equality.
     */
    private static IndexImageIndicatorApapter adapter;

    public IndexImageIndicatorApapter(Context ctx, List<HomePageArticle> articles) {
        mCtx = ctx;
        inflater = LayoutInflater.from(ctx);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.imgload_news_big) // 设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.imgload_news_big) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheOnDisk(true).cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // The caller's list is kept as is, so later changes to it show up in getCount and in new
        // pages once the pager is told through notifyDataSetChanged.
        this.articles = articles;
    }

    /**
     * The first call builds the adapter, and so does a call from another screen (a home page created
     * anew); a later call from the same screen returns that instance and ignores the list it is given.
     */
    public static IndexImageIndicatorApapter getInstance(Context ctx, List<HomePageArticle> articles) {
        if (adapter == null || adapter.mCtx != ctx) {
            adapter = new IndexImageIndicatorApapter(ctx, articles);
        }
        return adapter;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the inflated page view as its key, so an identity comparison is
        // enough.
        return arg0 == (View) arg1;
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(View container, int position) {
        View imageLayout = null;
        // GalleryStyle 1 picks the alternate page layout and any other value the default one; both
        // layouts must contain index_all_photo_id and index_all_photo_title.
        if (Urls.GalleryStyle == 1) {
            imageLayout = inflater.inflate(R.layout.item_index_all_photo_jluzh, null);
        } else {
            imageLayout = inflater.inflate(R.layout.item_index_all_photo, null);
        }
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.index_all_photo_id);
        TextView textView = (TextView) imageLayout.findViewById(R.id.index_all_photo_title);
        final HomePageArticle article = articles.get(position);
        textView.setText(article.getTitle());
        // The title text is always set, but it is shown only when the article asks for it and
        // TargetType is not 320.
        if (article.isDisplayTitle() && Urls.TargetType != 320) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        String imageUrl = article.getIconUrl();
        if (imageUrl != null && imageUrl.length() != 0) {
            // 完整地址中的 &amp; 需还原为 &
            if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                String newUrl = imageUrl.replaceAll("&amp;", "&");
                ImageLoader.getInstance().displayImage(newUrl, imageView, options);
            } else {
                // 定义图标为系统drawable图标
                if (imageUrl.startsWith("drawable://")) {
                    ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
                } else {
                    // 图片是 规定的的服务器上的图片
                    ImageLoader.getInstance().displayImage(Urls.URL_MAKE_SERVER + imageUrl, imageView, options);
                }
            }
        } else {

            // A null or empty icon still goes through the loader with an empty URI instead of
            // leaving the view untouched.
            ImageLoader.getInstance().displayImage("", imageView, options);
        }
        ((ViewPager) container).addView(imageLayout);

        // When TargetType is 317 a tap does nothing at all.
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                if (Urls.TargetType != 317) {
                    // Written before any URL check, so it also happens for '#', javascript: and
                    // mailto: links that return early.
                    PreferenceUtil.getInstance(mCtx).savePersistSys("NEED_REFRESH_INDEX", false);
                    String url = article.getArticleUrl();
                    if (url != null) {
                        // The lowercased, trimmed copy is used only for the scheme checks and the
                        // mailto URI; the intents below pass the raw getArticleUrl() value.
                        url = url.toLowerCase().trim();
                        if (url.startsWith("#") || url.startsWith("javascript:")) {
                            return;
                        } else if (url.startsWith("mailto:")) {
                            Uri uri = Uri.parse(url);
                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                            // resolveActivity guards startActivity, which would throw if no app
                            // handles ACTION_SENDTO; without a handler a toast asks the user to
                            // install a mail client.
                            if (it.resolveActivity(mCtx.getPackageManager()) != null) {
                                mCtx.startActivity(Intent.createChooser(it, "Choose Email Client"));
                            } else {
                                ToastUtil.show("请先安装邮件客户端");
                            }
                            return;
                        }
                    }
                    // Link type 1 opens the URL in the external-link screen, 2 opens the in-app
                    // article screen with its id, site and comment settings, and 0 or any other
                    // value does nothing.
                    if (article.getLinkType() == 1)// 外链跳转
                    {
                        Intent intent = new Intent(mCtx, OutLilnkArticleDetailActivity.class);
                        intent.putExtra("articleUrl", article.getArticleUrl());
                        mCtx.startActivity(intent);
                    } else if (article.getLinkType() == 2)// 内部跳转
                    {
                        Intent intent = new Intent(mCtx, ArticleDetailNoExtraActivity.class);
                        intent.putExtra("articleId", article.getArticleId());
                        intent.putExtra("siteId", article.getSiteId());
                        intent.putExtra("siteName", article.getSiteName());
                        intent.putExtra("articleUrl", article.getArticleUrl());
                        intent.putExtra("articleTitle", article.getTitle());

                        intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
                        intent.putExtra("commentState", article.getCommentState());
                        mCtx.startActivity(intent);

                    } else if (article.getLinkType() == 0)
                    {

                    }
                }
            }
        });
        return imageLayout;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged, so
        // a changed article list is redrawn rather than keeping old pages.
        return POSITION_NONE;
    }
}
