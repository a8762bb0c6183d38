/*
 * Fetches a web page once with Jsoup and builds a link preview from its first image, its title and
 * its meta description. The constructor does the blocking fetch and keeps the parsed document. On
 * any failure doc stays null and each grab method returns null; grabLink then fills in empty text.
 */
package com.minonix.iportal.util;

import android.os.StrictMode;

import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlUtil {

	private Document doc = null;
	public static final String USER_AGENT = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";
	private String href;

	public HtmlUtil(String url) {
		try {
			// Sets a StrictMode policy on the calling thread before the network fetch. Leaked
			// SQLite objects anywhere in the process are then logged.
			manageException();
			 this.href= url;
			// The request sends this mobile browser header rather than the USER_AGENT constant.
			Connection connection = Jsoup.connect(url)
					.header("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30 iPortal/28");
				 if(null!=connection) {
				 	// get performs the network request on the calling thread and parses the
				 	// response.
				 	doc= connection.get();
				 }
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	public ChatLink grabLink() {
		ChatLink link = new ChatLink();
		ChatThumb thumb = new ChatThumb();
		// The thumb is attached even when no image is found, in which case its source and format
		// are left unset.
		if (null != grabFistImg()) {
			thumb.setSrc(grabFistImg());
			thumb.setFormat("jpg");
		}
		link.setThumb(thumb);
		if (null != grabTitle()) {
			link.setTitle(grabTitle());
		} else {
			link.setTitle("");
		}
		if (null != grabSummary()) {
			link.setSummary(grabSummary());
		} else {
			link.setSummary("");
		}
		link.setHref(this.href);
		return link;
	}

    /**
     * 抓取第一张图片
     *
     * @return
     */
	public String grabFistImg() {
		if (doc == null)
			return null;
		String img_url = null;
		Elements img_list = doc.getElementsByTag("img");
		for (Element img : img_list) {
			// Skips images with an empty src. abs:src resolves the value against the page address
			// and gives an empty string if it cannot be resolved.
			if (img.attr("src") != null && img.attr("src").length() > 0) {
				img_url = img.attr("abs:src");
				break;
			}
		}
		return img_url;
	}

    /**
     * 抓取标题
     *
     * @return
     */
	public String grabTitle() {
		if (doc == null)
			return null;
		String title = null;
		// Only the first title element counts, and its text is trimmed.
		Element title_ = doc.getElementsByTag("title").first();
		if (title_ != null) {
			title = title_.text().trim();
		}
		return title;
	}

    /**
     * 获取主要描述信息
     *
     * @return
     */
	public String grabSummary() {
		if (doc == null)
			return null;
		String summary = null;
		Elements meta_list = doc.getElementsByTag("meta");
		for (Element meta : meta_list) {
			// Takes the first meta tag whose name is exactly description, matched
			// case-sensitively. A tag without a content attribute gives an empty string.
			if (meta.attr("name") != null
					&& meta.attr("name").equals("description")) {
				summary = meta.attr("content");
				break;
			}
		}
		return summary;
	}

	/**
	 * The replacement thread policy's only penalty is logging. So a network call later on the same
	 * thread is logged instead of failing with NetworkOnMainThreadException.
	 */
	public static void manageException() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads()
				.detectDiskWrites()
				.detectNetwork()
				.penaltyLog()
				.build();
		StrictMode.setThreadPolicy(policy);

		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects()
				.penaltyLog()
				.build();
		StrictMode.setVmPolicy(vmPolicy);

	}
}
