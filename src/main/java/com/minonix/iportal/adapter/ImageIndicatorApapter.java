/*
 * Feeds a ViewPager with one inflated page per Article. instantiateItem builds the page, loads its
 * image through Universal Image Loader and adds the page to the container; destroyItem removes
 * that same view. This is why isViewFromObject compares the page view with the returned key. The
 * article list is held by reference, so changing it requires notifyDataSetChanged on this adapter.
 */
package com.minonix.iportal.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.util.Urls;

import java.util.List;

/**
 * Pager for the banner row of a news column: one page per Article with its first image and
 * title. Tapping a page opens the article.
 */
public class ImageIndicatorApapter extends PagerAdapter {
	private Context mCtx;
	private LayoutInflater inflater;
	private List<Article> articles;
	private DisplayImageOptions options;

	public ImageIndicatorApapter(Context ctx, List<Article> articles) {
		mCtx = ctx;
		inflater = LayoutInflater.from(ctx);
		this.articles = articles;
		// The same placeholder shows while the image loads and when it fails; images are cached in
		// memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.imgload_news_big)
				.showImageOnFail(R.drawable.imgload_news_big)
				.cacheOnDisk(true).cacheInMemory(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View imageLayout = inflater.inflate(R.layout.item_index_all_photo, container, false);
		ImageView imageView = (ImageView) imageLayout.findViewById(R.id.index_all_photo_id);
		TextView textView = (TextView) imageLayout.findViewById(R.id.index_all_photo_title);
		final Article article = articles.get(position);
		textView.setText(article.getTitle());
		// An article without icons gets an empty address, and the address is not prefixed.
		String imageUrl = article.getIconUrlList().isEmpty() ? "" : article.getIconUrlList().get(0);
		// A relative path such as "/upload/a.jpg" gets Urls.URL_MAKE_SERVER in front; absolute
		// http(s) addresses and the empty address are left as they are.
		if (imageUrl.length() > 0 && !imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
			// 图片是规定的服务器上的图片
			imageUrl = Urls.URL_MAKE_SERVER + imageUrl;
		}
		// HTML-escaped ampersands are turned back into "&" so query strings work; for example,
		// "a.jpg?x=1&amp;y=2" becomes "a.jpg?x=1&y=2".
		ImageLoader.getInstance().displayImage(imageUrl.replaceAll("&amp;", "&"), imageView, options);
		imageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each page captures its own final article, so a tap opens the article of that
				// page; the comment flags travel along for the detail screen.
				Intent intent = new Intent(mCtx, ArticleDetailNoExtraActivity.class);
				intent.putExtra("articleId", article.getId());
				intent.putExtra("siteId", article.getSiteId());
				intent.putExtra("articleUrl", article.getArticleUrl());
				intent.putExtra("articleTitle", article.getTitle());
				intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
				intent.putExtra("commentState", article.getCommentState());
				mCtx.startActivity(intent);
			}
		});
		// The view is added to the container here and also returned as the key, and the pager
		// needs both.
		container.addView(imageLayout);
		return imageLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
