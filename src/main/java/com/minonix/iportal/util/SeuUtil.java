/*
 * Static helpers shared across the app: they build message-file download and thumbnail addresses
 * from Urls, format byte counts and mobile numbers, check text against precompiled patterns,
 * delete and copy files, read the device's IPv4 address, and handle view chores such as hiding
 * action bars, blurring a snapshot of the window and attaching an empty view to a list. The class
 * holds no state of its own. The address builders read Urls fields, so they give current addresses
 * only after Urls.init has run with the saved client config. passToLoginActivity reads the saved
 * login type through PreferenceUtil.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.minonix.iportal.view.GifMovieView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 通用工具。SUDY_TAG is both the log tag and the application package.
 */
public class SeuUtil {

	/**
	 * SmileyParser passes this to Resources.getIdentifier as the package of the smiley drawables,
	 * so smiley lookup depends on it matching the application package.
	 */
	public static final String SUDY_TAG = "com.minonix.iportal";

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern URL = Pattern.compile("^(https?://|www\\.)[\\w\\-]+(\\.[\\w\\-]+)*(:\\d+)?([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);
	/**
	 * Exactly eleven digits starting with 1; getMobileStyle regroups only numbers that match.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	/**
	 * Null becomes "" so the query never carries the word null. UTF-8 is a standard charset of
	 * every Java runtime, so the catch branch is not reached in practice.
	 */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/** 消息文件的下载地址：资源标识（或 "ref:消息id:资源标识"）加所属消息 id；已是网址的原样返回 */
	public static String analyzeFileUrl(String resId, String id) {
		// An absolute http(s) resource id is used as it is; anything else, null included, becomes
		// a query on MSG_FILE_DOWNLOAD_URL.
		if (resId != null && (resId.startsWith("http://") || resId.startsWith("https://"))) {
			return resId;
		}
		// Both parts are URL-encoded, so a "ref:" id keeps its colons as %3A: resId "ref:5:ab"
		// with id "7" gives ...downloadFile.mo?resId=ref%3A5%3Aab&id=7.
		return Urls.MSG_FILE_DOWNLOAD_URL + "?resId=" + encode(resId) + "&id=" + encode(id);
	}

	/** 消息文件缩略图的地址 */
	public static String analyzeThumbUrl(String resId, String id) {
		if (resId != null && (resId.startsWith("http://") || resId.startsWith("https://"))) {
			return resId;
		}
		// This is the download address plus a thumb flag. Absolute ids returned above, so the flag
		// is only added to addresses built from the server.
		return analyzeFileUrl(resId, id) + "&thumb=1";
	}

	/** 字节数的显示：B、KB、MB、GB，保留一位小数 */
	public static String changeBtoKb(long size) {
		// Below 1024 the exact count is shown without decimals, e.g. 512 gives "512B".
		if (size < 1024) {
			return size + "B";
		}
		String[] units = {"KB", "MB", "GB"};
		double value = size / 1024.0;
		int i = 0;
		// The loop divides by 1024 until the value is under 1024 or the unit reaches GB, so larger
		// sizes stay in GB: 1536 gives 1.5KB, 5368709120 gives 5.0GB, 2^42 gives 4096.0GB.
		// Locale.US keeps the decimal point a dot whatever the device locale.
		while (value >= 1024 && i < units.length - 1) {
			value /= 1024;
			i++;
		}
		return String.format(Locale.US, "%.1f%s", value, units[i]);
	}

	/** 删除文件；目录则清空其内容（目录本身保留） */
	public static void clearFiles(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			// listFiles gives null for an unreadable directory or an I/O error, and then nothing
			// under it is removed.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// Each child is emptied before its own delete, because File.delete fails on a
					// non-empty directory. The directory passed in is never deleted itself.
					clearFiles(child);
					child.delete();
				}
			}
		} else {
			file.delete();
		}
	}

	/**
	 * Clears each entry in turn; a null array is ignored.
	 */
	public static void clearFiles(File[] files) {
		if (files != null) {
			for (File file : files) {
				clearFiles(file);
			}
		}
	}

	/**
	 * A throwaway WebView is enough because WebView's cache is per application, so clearing it
	 * through one view clears it for all. WebView must be created on the UI thread.
	 */
	public static void clearWebviewCache(Activity activity) {
		WebView webView = new WebView(activity);
		webView.clearCache(true);
		webView.destroy();
	}

	public static void copyFile(File from, File to) throws IOException {
		// Missing parent directories are created, and an existing target is overwritten.
		if (to.getParentFile() != null) {
			to.getParentFile().mkdirs();
		}
		// The source is opened first, so a missing source throws before the target file is
		// created.
		InputStream in = new FileInputStream(from);
		OutputStream out = null;
		try {
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Both streams are closed even when a read or a write throws.
			in.close();
			if (out != null) out.close();
		}
	}

	/** 本机的 IPv4 地址（非回环），没有网络时为 127.0.0.1 */
	public static String getIp(Context context) {
		try {
			// The first non-loopback IPv4 address in interface enumeration order is returned, so
			// with several interfaces up that order decides which one wins.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException | NullPointerException e) {
			// getNetworkInterfaces may return null, which Collections.list turns into a
			// NullPointerException. Both that and SocketException end in the loopback fallback.
			SeuLogUtil.error(e);
		}
		return "127.0.0.1";
	}

	/** 手机号分段显示：13812345678 → 138 1234 5678；其他内容不变 */
	public static String getMobileStyle(String mobile) {
		// The value is trimmed for the check, but a non-matching value is returned untrimmed.
		if (mobile == null || !MOBILE.matcher(mobile.trim()).matches()) {
			return mobile;
		}
		String m = mobile.trim();
		return m.substring(0, 3) + " " + m.substring(3, 7) + " " + m.substring(7);
	}

	/** 联系人详情的号码：通讯录需隐藏号码（NanWaiTeacher）时隐藏中间位 */
	public static String getMobileStyle(String mobile, int identity, Context context) {
		// Only Urls.NanWaiTeacher decides between the masked and the grouped form.
		return Urls.NanWaiTeacher == 1 ? getMobileHideStyle(mobile) : getMobileStyle(mobile);
	}

	/** 隐藏号码中间位：13812345678 → 138****5678 */
	public static String getMobileHideStyle(String mobile) {
		if (mobile == null) {
			return null;
		}
		String m = mobile.trim();
		// Seven or more characters keep the first three and the last four, which overlap at
		// exactly seven: 1234567 gives 123****4567.
		if (m.length() >= 7) {
			return m.substring(0, 3) + "****" + m.substring(m.length() - 4);
		}
		// Three to six characters keep the first and the last, e.g. 12345 gives 1**5. Shorter
		// values come back trimmed but otherwise unchanged.
		if (m.length() >= 3) {
			return m.charAt(0) + "**" + m.substring(m.length() - 1);
		}
		return m;
	}

	public static String getUUID() {
		// Gives 32 lower-case hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static void hideActionBar(Activity activity) {
		if (activity instanceof AppCompatActivity) {
			ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			if (bar != null) {
				bar.hide();
			}
		}
		// The platform bar is checked too, so an AppCompatActivity whose window also has a
		// platform bar loses both.
		if (activity.getActionBar() != null) {
			activity.getActionBar().hide();
		}
	}

	public static boolean isDigtal(String s) {
		// matches() needs the whole string to be digits, and Java's \d is ASCII-only by default,
		// so full-width digits fail.
		return s != null && s.length() > 0 && s.matches("\\d+");
	}

	public static boolean isEmailAddress(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	public static boolean isUrl(String s) {
		return s != null && URL.matcher(s.trim()).matches();
	}

	public static boolean isTablet(Context context) {
		// The size bits are masked out of screenLayout, and large and extra-large screens count as
		// tablets.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** 当前界面的模糊背景（缩小后做盒式模糊） */
	public static Drawable blur(Context context) {
		// Only an Activity has a window to capture; any other context gets a transparent drawable.
		if (!(context instanceof Activity)) {
			return new ColorDrawable(Color.TRANSPARENT);
		}
		View decor = ((Activity) context).getWindow().getDecorView();
		// The window is captured at one-eighth scale, so a 1080×1920 decor becomes a 135×240
		// bitmap. This keeps the per-pixel loop below cheap and already softens the image.
		int scale = 8;
		int w = decor.getWidth() / scale;
		int h = decor.getHeight() / scale;
		// The decor has zero size before its first layout, and integer division also gives zero
		// for a side under 8 pixels.
		if (w <= 0 || h <= 0) {
			return new ColorDrawable(Color.TRANSPARENT);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(1f / scale, 1f / scale);
		decor.draw(canvas);
		int[] src = new int[w * h];
		int[] dst = new int[w * h];
		bitmap.getPixels(src, 0, w, 0, 0, w, h);
		// Box blur of radius 3: each pixel becomes the mean of the up to 7×7 neighbours inside the
		// bitmap. n is 49 in the interior and 16 at a corner, and never zero because the pixel
		// itself counts. Each channel is averaged on its own.
		int r = 3;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, rr = 0, g = 0, b = 0, n = 0;
				for (int dy = -r; dy <= r; dy++) {
					for (int dx = -r; dx <= r; dx++) {
						int px = x + dx, py = y + dy;
						if (px >= 0 && px < w && py >= 0 && py < h) {
							int c = src[py * w + px];
							// The unsigned shift keeps alpha positive; the other channels are
							// masked to 0–255.
							a += c >>> 24;
							rr += (c >> 16) & 0xff;
							g += (c >> 8) & 0xff;
							b += c & 0xff;
							n++;
						}
					}
				}
				dst[y * w + x] = (a / n) << 24 | (rr / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		// Reading from src and writing to dst keeps already blurred pixels out of later averages.
		bitmap.setPixels(dst, 0, w, 0, 0, w, h);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/** 登录后才能使用的功能：提示后转到登录界面 */
	public static void passToLoginActivity(Activity activity, String msg) {
		// The message is shown first; ToastUtil moves it to the main thread when needed.
		ToastUtil.show(msg);
		// the screen SeuMobileUtil.startLoginActivityForResult picks, named so this class stays free of it
		String type = PreferenceUtil.getInstance(activity).queryPersistSysString("loginType");
		// OAuth and WebView login types go to the OAuth screen. Otherwise
		// Urls.IsUseDialogStyleLogin picks between the two password screens.
		String screen = "OAuth".equals(type) || "WebView".equals(type) ? "OauthLoginActivity"
				: Urls.IsUseDialogStyleLogin == 1 ? "RelativelyLoginActivity" : "LoginActivity";
		// The activity is named by a string, so a renamed screen fails only at run time. The
		// result reaches the caller's onActivityResult with request code 3002.
		activity.startActivityForResult(new Intent().setClassName(activity, "com.minonix.iportal." + screen), 3002);
	}

	/** 列表为空时显示的图片或动图（加在列表旁，由列表管理显示与隐藏） */
	public static GifMovieView setListEmptyView(Context context, AbsListView listView, int drawableRes) {
		GifMovieView empty = new GifMovieView(context);
		empty.setMovieResource(drawableRes);
		empty.setScaleType(ImageView.ScaleType.CENTER);
		// It starts hidden; AbsListView.setEmptyView then shows it instead of the list while the
		// adapter is empty.
		empty.setVisibility(View.GONE);
		// The empty view is added to the list's parent with the list's own layout params, so it
		// takes the same place. A list with no parent yet still gets it as its empty view, but it
		// is never added to the layout.
		ViewGroup parent = (ViewGroup) listView.getParent();
		if (parent != null) {
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			parent.addView(empty, params != null ? params : new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		listView.setEmptyView(empty);
		return empty;
	}

	public static GifMovieView setListGrayEmptyView(Context context, AbsListView listView, int drawableRes) {
		GifMovieView empty = setListEmptyView(context, listView, drawableRes);
		// A light grey (f0f0f0) background fills the same area behind the picture.
		empty.setBackgroundColor(Color.rgb(0xf0, 0xf0, 0xf0));
		return empty;
	}
}
