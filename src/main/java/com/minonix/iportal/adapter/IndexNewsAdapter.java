/*
 * Binds a mixed list to a RecyclerView of news rows. Article entries become text rows with zero,
 * one or three thumbnails, and any other entry becomes a banner carousel. getItemViewType sorts
 * each position by entry type and icon count, onCreateViewHolder inflates the matching layout and
 * holder, and onBindViewHolder fills it through one of four setters. A banner entry's text is
 * parsed on every bind into Articles stamped with the constructor's siteId and columnId, then
 * handed to an ImageIndicatorApapter on the holder's pager. Taps on any row go to the registered
 * OnItemClickListener by position.
 */
package com.minonix.iportal.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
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

public class IndexNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; the
	 * values only need to be distinct.
	 */
	private static final int Type_NoICON = 1;
	private static final int Type_HasICON = 0;
	private static final int Type_AllIcon = 2;
	private static final int Type_MoreIcon = 3;
	private Context ctx;
	/**
	 * Article items and banner entries side by side; a non-Article entry's toString() must be JSON
	 * array text of article objects.
	 */
	private List<Object> data;
	private long siteId = 0;
	private long columnId = 0;
	/**
	 * 图片加载配置
	 */
	private final DisplayImageOptions options;
	private LayoutInflater inflater;
	/**
	 * Set through setOnItemClickListener before rows can be tapped; every row's click handler
	 * calls it.
	 */
	public OnItemClickListener onItemClickListener;

	public IndexNewsAdapter(Context context, List<Object> datas, long siteId, long columnId) {
		ctx = context;
		inflater = LayoutInflater.from(ctx);
		this.data = datas;
		this.siteId = siteId;
		this.columnId = columnId;
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();

	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// An unknown viewType would leave holder null; getItemViewType only yields the four codes
		// handled here.
		RecyclerView.ViewHolder holder = null;
		switch (viewType) {
		case Type_HasICON:
			View view = inflater.inflate(R.layout.item_news_one_photo, parent, false);
			holder = new NewsHasIconHolder(view);
			break;

		case Type_MoreIcon:
			View moreview = inflater.inflate(R.layout.item_news_more_photo, parent, false);
			holder = new NewsMoreIconHolder(moreview);
			break;
		case Type_NoICON:

			View noicon = inflater.inflate(R.layout.item_news_nophoto, parent, false);
			holder = new NewsNoIconHolder(noicon);
			break;

		// ViewPager(Banner)
		case Type_AllIcon:
			View layoutInflater = inflater.inflate(R.layout.fragment_imageindicator, parent, false);
			holder = new NewsAllIconHolder(layoutInflater);

			break;
		default:
			break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		// position is captured at bind time, so the listener gets the index the row had when it
		// was last bound.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener.onItemClickListener(position);
			}
		});
		if (holder instanceof NewsHasIconHolder) {
			setHasIconData(holder, (Article) data.get(position));
		} else if (holder instanceof NewsMoreIconHolder) {
			setMoreIconData(holder, (Article) data.get(position));
		} else if (holder instanceof NewsNoIconHolder) {
			setNoIconData(holder, (Article) data.get(position));
		} else if (holder instanceof NewsAllIconHolder) {
			// Banner rows rebuild their article list from the entry's text on each bind.
			String type = data.get(position).toString();
			List<Article> articles = new ArrayList<Article>();
			setAllIconData(holder, articles, type);
		}
	}

	private void setAllIconData(final RecyclerView.ViewHolder holder, List<Article> articles, String type) {

		final NewsAllIconHolder holderLocal = (NewsAllIconHolder) holder;

		// One try covers the whole loop. A missing key or bad number stops parsing there, keeping
		// the articles read before it and dropping the rest. The pager is still set up afterwards
		// with that partial list.
		try {
			JSONArray jsonArray = new JSONArray(type);
			for (int j = 0; j < jsonArray.length(); j++) {
				Article article = new Article();
				JSONObject mapItem = jsonArray.getJSONObject(j);
				article.setId(Long.parseLong(mapItem.getString("id")));
				article.setArticleUrl(mapItem.getString("articleUrl"));
				article.setCommentCount(Integer.parseInt(mapItem.getString("commentCount")));
				article.setFrom(mapItem.getString("from"));
				article.setIconUrls(mapItem.getString("iconUrls"));
				article.setTitle(mapItem.getString("title").trim());
				// Only the string '1' marks a special topic; any other value gives false.
				article.setSpecialTopic(
						mapItem.getString("isSpecialTopic") == null ? false : mapItem.getString("isSpecialTopic")
								.equals("1") ? true : false);
				article.setPublishTimestamp(Long.parseLong(mapItem.getString("publishTimestamp")));
				article.setColumnId(columnId);
				article.setSiteId(siteId);
				article.setRowId(Long.parseLong(mapItem.getString("rowId")));
				// commentState and isNeedConfirm are optional and default to 0; a missing
				// dateFormat defaults to 'yyyy-MM-dd HH:mm'.
				article.setCommentState(mapItem.has("commentState") ? mapItem.getInt("commentState") : 0);
				article.setCommentNeedConfirm(mapItem.has("isNeedConfirm") ? mapItem.getInt("isNeedConfirm") : 0);
				if (mapItem.has("dateFormat")) {
					article.setDateFormat(mapItem.getString("dateFormat"));
				} else {
					article.setDateFormat("yyyy-MM-dd HH:mm");
				}
				String iconUrls = article.getIconUrls();

				// iconUrls is itself JSON array text; for example ["a.jpg","b.jpg"] adds two
				// entries to the article's icon list.
				JSONArray jsonArray2 = new JSONArray(iconUrls);
				for (int i = 0; i < jsonArray2.length(); i++) {
					article.getIconUrlList().add(jsonArray2.get(i).toString());
				}
				articles.add(article);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// Asks the enclosing views not to intercept down, move and up events, so horizontal swipes
		// reach the pager instead of scrolling the list. Every path returns false, so the pager
		// still handles the event itself.
		holderLocal.mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				PointF downP = new PointF();

				PointF curP = new PointF();
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
						|| action == MotionEvent.ACTION_UP) {
					((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
					if (downP.x == curP.x && downP.y == curP.y) {
						return false;
					}
				}

				return false;

			}
		});
		// A new adapter is made on each bind, and the indicator is reset to page 0.
		holderLocal.imageAdapter = new ImageIndicatorApapter(ctx, articles);
		holderLocal.mPager.setAdapter(holderLocal.imageAdapter);
		holderLocal.mIndicator.setViewPager(holderLocal.mPager, 0);

	}

	private void setNoIconData(RecyclerView.ViewHolder holder, Article article) {
		NewsNoIconHolder localHolder = (NewsNoIconHolder) holder;
		localHolder.textView.setText(SeuMobileUtil.handleTitle(30, article.getTitle()));
		String fromstr = "";
		String dateFormat = article.getDateFormat();
		// A null or empty format falls back to 'yyyy-MM-dd', and the literal 'none' suppresses the
		// date. With a source the text is '来自  ' + source + two spaces + date; without one it is
		// the date alone, or empty when the format is 'none'.
		if (dateFormat == null || dateFormat.length() == 0) {
			dateFormat = "yyyy-MM-dd";
		}
		if (!dateFormat.equals("none")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
			Date date = new Date();
			// publishTimestamp is read as epoch milliseconds, as Date.setTime requires; the
			// pattern is applied in the device's default time zone.
			date.setTime(article.getPublishTimestamp());
			if (article.getFrom() == null || article.getFrom().equals("")) {
				fromstr = simpleDateFormat.format(date);
			} else {
				fromstr = "来自  " + article.getFrom() + "  " + simpleDateFormat.format(date);
			}
		} else {
			if (article.getFrom() == null || article.getFrom().equals("")) {
				fromstr = "";
			} else {
				fromstr = "来自  " + article.getFrom() + "  ";
			}
		}
		localHolder.fromTextView.setText(fromstr);
		localHolder.commentTextView.setText("" + article.getCommentCount());
		// The count text is filled in, but the view is hidden in every case.
		localHolder.commentTextView.setVisibility(View.GONE);
	}

	private void setMoreIconData(RecyclerView.ViewHolder holder, Article article) {
		NewsMoreIconHolder localHolder = (NewsMoreIconHolder) holder;
		localHolder.textView.setText(SeuMobileUtil.handleTitle(20, article.getTitle()));
		String fromstr = "";
		String dateFormat = article.getDateFormat();
		if (dateFormat == null || dateFormat.length() == 0) {
			dateFormat = "yyyy-MM-dd";
		}
		if (!dateFormat.equals("none")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
			Date date = new Date();
			date.setTime(article.getPublishTimestamp());
			if (article.getFrom() == null || article.getFrom().equals("")) {
				fromstr = simpleDateFormat.format(date);
			} else {
				fromstr = "来自  " + article.getFrom() + "  " + simpleDateFormat.format(date);
			}
		} else {
			if (article.getFrom() == null || article.getFrom().equals("")) {
				fromstr = "";
			} else {
				fromstr = "来自  " + article.getFrom() + "  ";
			}
		}
		localHolder.fromTextView.setText(fromstr);
		localHolder.commentTextView.setText("" + article.getCommentCount());
		localHolder.commentTextView.setVisibility(View.GONE);

		// Up to three icons fill the three image views in order, and icons past the third are not
		// shown. Only absolute http(s) URLs are loaded, while an empty URL is passed to the loader
		// as empty.
		if (article.getIconUrlList().size() > 0) {

			String iconUrl = article.getIconUrlList().get(0);
			if (iconUrl != null && iconUrl.length() != 0) {
				if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
					ImageLoader.getInstance().displayImage(iconUrl, localHolder.iconView, options);
				}
			} else {
				ImageLoader.getInstance().displayImage("", localHolder.iconView, options);
			}
		}

		if (article.getIconUrlList().size() > 1) {
			String iconUrl = article.getIconUrlList().get(1);
			if (iconUrl != null && iconUrl.length() != 0) {
				if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
					ImageLoader.getInstance().displayImage(iconUrl, localHolder.sedIconView, options);
				}
			} else {
				ImageLoader.getInstance().displayImage("", localHolder.sedIconView, options);
			}
		}

		if (article.getIconUrlList().size() > 2) {
			String iconUrl = article.getIconUrlList().get(2);
			if (iconUrl != null && iconUrl.length() != 0) {
				if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
					ImageLoader.getInstance().displayImage(iconUrl, localHolder.thdIconView, options);
				}
			} else {
				ImageLoader.getInstance().displayImage("", localHolder.thdIconView, options);
			}
		}
	}

	private void setHasIconData(RecyclerView.ViewHolder holder, Article article) {

		NewsHasIconHolder localHolder = (NewsHasIconHolder) holder;
		localHolder.textView.setText(SeuMobileUtil.handleTitle(20, article.getTitle()));
		String fromstr = "";
		String dateFormat = article.getDateFormat();
		if (dateFormat == null || dateFormat.length() == 0) {
			dateFormat = "yyyy-MM-dd";
		}
		if (!dateFormat.equals("none")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
			Date date = new Date();
			date.setTime(article.getPublishTimestamp());
			if (article.getFrom() == null || article.getFrom().equals("")) {
				fromstr = simpleDateFormat.format(date);
			} else {
				fromstr = "来自  " + article.getFrom() + "  " + simpleDateFormat.format(date);
			}
		} else {
			if (article.getFrom() == null || article.getFrom().equals("")) {
				fromstr = "";
			} else {
				fromstr = "来自  " + article.getFrom() + "  ";
			}
		}
		localHolder.fromTextView.setText(fromstr);
		localHolder.commentTextView.setText("" + article.getCommentCount());
		localHolder.commentTextView.setVisibility(View.GONE);

		// get(0) cannot run on an empty list here, because getIconType picks this holder only for
		// one or two icons; a second icon is not shown.
		String iconUrl = article.getIconUrlList().get(0);
		if (iconUrl != null && iconUrl.length() != 0) {
			if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
				ImageLoader.getInstance().displayImage(iconUrl, localHolder.iconView, options);
			}

		} else {
			ImageLoader.getInstance().displayImage("", localHolder.iconView, options);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Every non-Article entry is a banner.
		if (data.get(position) instanceof Article)
			return getIconType((Article) data.get(position));
		else
			return Type_AllIcon;
	}

	@Override
	public long getItemId(int position) {
		// Banner rows report id 0; RecyclerView uses these ids only when stable ids are enabled.
		if (data.get(position) instanceof Article)
			return ((Article) data.get(position)).getId();
		else
			return 0;

	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return data == null ? 0 : data.size();
	}

	private int getIconType(Article article) {
		// The icon count picks the layout. 0 gives the no-image row, 1 or 2 the single-image row,
		// and 3 or more the three-image row; with 2 icons only the first is shown.
		int IconSize = article.getIconUrlList().size();

		switch (IconSize) {
		case 0:
			return Type_NoICON;
		case 1:
		case 2:
			return Type_HasICON;
		default:
			if (IconSize >= 3) {

				return Type_MoreIcon;
			}
		}

		return Type_NoICON;
	}

	/**
	 * Each holder looks up its views once when created, so binding only sets their content.
	 */
	class NewsHasIconHolder extends RecyclerView.ViewHolder {
		TextView textView;
		ImageView iconView;
		TextView fromTextView;
		TextView commentTextView;

		public NewsHasIconHolder(View view) {
			super(view);
			textView = (TextView) view.findViewById(R.id.title_news);
			iconView = (ImageView) view.findViewById(R.id.news_icon_news);
			fromTextView = (TextView) view.findViewById(R.id.from_news);
			commentTextView = (TextView) view.findViewById(R.id.commentcount_news);
		}
	}

	class NewsMoreIconHolder extends RecyclerView.ViewHolder {
		TextView textView;
		ImageView iconView;
		ImageView sedIconView;
		ImageView thdIconView;
		TextView fromTextView;
		TextView commentTextView;

		public NewsMoreIconHolder(View inflate) {
			super(inflate);
			textView = (TextView) inflate.findViewById(R.id.title_news_more_photo);
			iconView = (ImageView) inflate.findViewById(R.id.news_icon_news_more_photo);
			sedIconView = (ImageView) inflate.findViewById(R.id.news_icon_news_more_photo1);
			thdIconView = (ImageView) inflate.findViewById(R.id.news_icon_news_more_photo2);
			fromTextView = (TextView) inflate.findViewById(R.id.from_news_more_photo);
			commentTextView = (TextView) inflate.findViewById(R.id.commentcount_news_more_photo);
		}
	}

	class NewsNoIconHolder extends RecyclerView.ViewHolder {
		TextView textView;
		TextView fromTextView;
		TextView commentTextView;

		public NewsNoIconHolder(View inflate) {
			super(inflate);
			textView = (TextView) inflate.findViewById(R.id.title2_news);
			fromTextView = (TextView) inflate.findViewById(R.id.from2_news);
			commentTextView = (TextView) inflate.findViewById(R.id.commentcount2_news);
		}
	}

	class NewsAllIconHolder extends RecyclerView.ViewHolder {

		/**
		 * Replaced on every bind by setAllIconData.
		 */
		ImageIndicatorApapter imageAdapter;
		CirclePageIndicator mIndicator;
		NewsViewPager mPager;

		public NewsAllIconHolder(View inflate) {
			super(inflate);

			// The layout's pager must be a NewsViewPager for this cast to succeed.
			mPager = (NewsViewPager) inflate.findViewById(R.id.imageview_pager_news);
			mIndicator = (CirclePageIndicator) inflate.findViewById(R.id.imageview_indicator_news);

		}
	}

	/*
	 * define an interface
	 */
	public interface OnItemClickListener {
		/**
		 * Receives the adapter position of the tapped row, which indexes the data list given to
		 * the constructor.
		 */
		void onItemClickListener(int position);
	}
}
