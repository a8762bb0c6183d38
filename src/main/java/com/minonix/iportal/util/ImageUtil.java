/*
 * Prepares, converts and displays images for the app: it shrinks local photos to fit a pixel box
 * and a byte budget, crops bitmaps to circles, converts to and from Base64, builds thumbnails,
 * picks file-type and avatar icons, and downloads images to scan for QR codes. The compression
 * path runs compress, then decodeBoundsInfo, then getResizedImageData, and passes the source path,
 * source size and limits through static fields instead of parameters, so each step relies on the
 * one before it. QR scanning downloads into a fixed image.jpg through getImage before decoding it,
 * and decodeImage leaves its outcome in the static result and isQR fields. Downloads use blocking
 * HttpURLConnection calls on the caller's thread.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Picasso;
import com.minonix.iportal.R;
import com.minonix.iportal.decoding.RGBLuminanceSource;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class ImageUtil {

	// Data
	public static int MAX_IMAGE_WIDTH = 1000;
	/**
	 * compress resets both limits to 1920, and decodeBoundsInfo then narrows one of them to the
	 * image's aspect ratio. Their values between calls therefore reflect the last image handled.
	 */
	public static int MAX_IMAGE_HEIGHT = 1000;
	public static int IMAGE_COMPRESSION_QUALITY = 80;
	public static int MINIMUM_IMAGE_COMPRESSION_QUALITY = 60;
	public static int MAX_ARTICLE_SIZE = 1000000;
	private static int NUMBER_OF_RESIZE_ATTEMPTS = 2;
	private static String TAG = "cilentforwebplus/imageHandle";
	/**
	 * Set by decodeBoundsInfo from the file header and read by getResizedImageData to compute
	 * target sizes.
	 */
	private static int srcWidth;
	private static int srcHeight;
	private static String srcImagePath;
	public static boolean isNeedCompress;
	private static Bitmap bitmap;
	/**
	 * Set together with result by decodeImage, so callers can read the last scan outcome after the
	 * call.
	 */
	public static boolean isQR = false; // 控制二维码
	public static Result result;
	/**
	 * Holds the downsampled bitmap from the most recent scanningImage call.
	 */
	private static Bitmap scanBitmap; // 二维码分析原始数据

	/**
	 * Resets every size and quality limit before each call, because decodeBoundsInfo overwrites
	 * one of the max dimensions per image. An image that already fits, or whose width reads as 0,
	 * is decoded as is. Otherwise the resized JPEG bytes are decoded back into a Bitmap, which is
	 * null if resizing gave up.
	 */
	public static Bitmap compress(String sourcePath) {
		MAX_IMAGE_HEIGHT = 1920;
		MAX_IMAGE_WIDTH = 1920;
		IMAGE_COMPRESSION_QUALITY = 80;
		MINIMUM_IMAGE_COMPRESSION_QUALITY = 60;
		MAX_ARTICLE_SIZE = 1000000;
		NUMBER_OF_RESIZE_ATTEMPTS = 2;

		srcImagePath = sourcePath;
		isNeedCompress = decodeBoundsInfo();
		if (!isNeedCompress) {
			return BitmapFactory.decodeFile(sourcePath);
		}
		Bitmap compressedBitmap = null;
		byte[] resizedImageData = getResizedImageData();
		if (resizedImageData != null) {
			compressedBitmap = BitmapFactory.decodeByteArray(resizedImageData, 0, resizedImageData.length);
		}
		return compressedBitmap;
	}

	/**
	 * Returns JPEG bytes no larger than MAX_ARTICLE_SIZE, or null when decoding, scaling or
	 * compressing fails. Every OutOfMemoryError is caught and turned into null rather than
	 * propagated.
	 */
	private static byte[] getResizedImageData() {
		try {
			// Resize the image so that the height is < MAX_IMAGE_HEIGHT and the width < MAX_IMAGE_WIDTH.
			BitmapFactory.Options options = new BitmapFactory.Options();
			int compressionQuality = IMAGE_COMPRESSION_QUALITY;
			int sampleSize = 1;
			int resizeAttemptCounter = 1;
			Bitmap resizedImageBitMap = null;

			// If an OutOfMemoryError is thrown during decode, we double the sample size and try again.
			do {
				// The counter starts at 1 and the limit is 2, so this loop makes one decode at
				// sample size 1. An OutOfMemoryError raises the counter to 2, which ends the loop
				// with a null bitmap.
				options.inSampleSize = sampleSize;
				try {
					resizedImageBitMap = BitmapFactory.decodeFile(srcImagePath, options);
					if (resizedImageBitMap == null) {
						return null;
					}
				} catch (OutOfMemoryError e) {
					sampleSize *= 2;
					resizeAttemptCounter++;
					SeuLogUtil.error(e);
				}
				// Keep decoding while an OutOfMemoryError is thrown.
			} while (resizedImageBitMap == null && resizeAttemptCounter < NUMBER_OF_RESIZE_ATTEMPTS);
			// OutOfMemoryError, decode failed, return null.
			if (resizedImageBitMap == null) {
				return null;
			}

			// The image has been evaluated and it may proceed to resize further.
			float newWidthRatio = 1;
			float newHeightRatio = 1;

			// 根据尺寸重新计算大小
			while (srcWidth * newWidthRatio > MAX_IMAGE_WIDTH || srcHeight * newHeightRatio > MAX_IMAGE_HEIGHT) {
				// Shrinks both ratios by the same factor (0.8 when Urls.TargetType is 401, else
				// 0.75) until the scaled size fits. Example: 3000x4000 against a 1440x1920 box at
				// 0.75 steps gives ratios 0.75, 0.5625, then 0.421875, which yields about
				// 1265x1687.
				if (Urls.TargetType == 401) {
					newHeightRatio *= 0.8f;
					newWidthRatio *= 0.8f;
				} else {
					newWidthRatio *= 0.75f;
					newHeightRatio *= 0.75f;
				}
			}

			resizeAttemptCounter = 1;
			ByteArrayOutputStream outPutStream = null;
			try {
				do {
					try {
						// 根据尺寸重新计算大小
						if (options.outWidth > MAX_IMAGE_WIDTH || options.outHeight > MAX_IMAGE_HEIGHT
								|| (outPutStream != null && outPutStream.size() > MAX_ARTICLE_SIZE)) {
							// options.outWidth and outHeight hold the decoded size from the loop
							// above. Scaling happens only when that size exceeds the box, or on a
							// later pass when the previous JPEG was too large.
							Bitmap temp = Bitmap.createScaledBitmap(resizedImageBitMap, (int) (srcWidth * newWidthRatio),
									(int) (srcHeight * newHeightRatio), false);
							if (temp != null) {
								resizedImageBitMap = temp;
							} else {
								return null;
							}
						}
						outPutStream = new ByteArrayOutputStream();
						resizedImageBitMap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, outPutStream);
						int currentSize = outPutStream.size();
						if (currentSize > MAX_ARTICLE_SIZE) {
							// Lowers quality in proportion to the overshoot. Example: 1,600,000
							// bytes at quality 80 gives 1,000,000*80/1,600,000 = 50, which is then
							// raised to the floor of 60.
							compressionQuality = MAX_ARTICLE_SIZE * compressionQuality / currentSize;
							if (compressionQuality < MINIMUM_IMAGE_COMPRESSION_QUALITY) {
								compressionQuality = MINIMUM_IMAGE_COMPRESSION_QUALITY;
							}
							outPutStream = new ByteArrayOutputStream();
							resizedImageBitMap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, outPutStream);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					// Shrinks the ratios for a possible next pass. With the counter starting at 1
					// and the limit at 2, the loop body runs once.
					if (Urls.TargetType == 401) {
						newHeightRatio *= 0.8f;
						newWidthRatio *= 0.8f;
					} else {
						newWidthRatio *= 0.75f;
						newHeightRatio *= 0.75f;
					}
					resizeAttemptCounter++;
				} while ((outPutStream == null || outPutStream.size() > MAX_ARTICLE_SIZE)
						&& resizeAttemptCounter < NUMBER_OF_RESIZE_ATTEMPTS);

				resizedImageBitMap.recycle();

				if (outPutStream != null && outPutStream.size() <= MAX_ARTICLE_SIZE) {
					return outPutStream.toByteArray();
				}

			} catch (OutOfMemoryError e) {
				SeuLogUtil.error(e);
			}
			return null;
		} catch (OutOfMemoryError e) {
			SeuLogUtil.error(e);
			return null;
		}
	}

	/**
	 * Reads only the header to get the source size, then scales the limit on the shorter side to
	 * the image's aspect ratio. Example: 3000x4000 gives MAX_IMAGE_WIDTH = 1920*3000/4000 = 1440
	 * and returns true because 3000 > 1440. A 1000x800 image returns false.
	 */
	private static boolean decodeBoundsInfo() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcImagePath, options);
		srcWidth = options.outWidth;
		srcHeight = options.outHeight;

		if (srcWidth == 0) {
			return false;
		}
		if (srcWidth < srcHeight) {
			MAX_IMAGE_WIDTH = MAX_IMAGE_HEIGHT * srcWidth / srcHeight;
		} else {
			MAX_IMAGE_HEIGHT = MAX_IMAGE_WIDTH * srcHeight / srcWidth;
		}
		return srcWidth > MAX_IMAGE_WIDTH;
	}

	// 制作圆角图片的方法
	/**
	 * 以较短边为边长裁出正方形并画成圆形
	 * 
	 * @param bitmap
	 *            原图
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {

		// Uses the shorter side as the square's edge. A portrait source takes its top square, and
		// a landscape source takes a horizontally centred square. Example: 300x200 gives left 50,
		// right 250, side 200 and radius 100.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int squareSide = width;

		float roundPx = 0f;
		float left = 0f;
		float top = 0f;
		int bottom = height;
		int right = width;
		if (width <= height) {
			roundPx = width / 2;
			squareSide = width;
			left = 0;
			top = 0;
			bottom = width;
			right = width;
		} else {
			roundPx = height / 2;
			left = (width - height) / 2;
			squareSide = height;
			right = (int) (width - left);
			top = 0;
			bottom = height;
		}

		Bitmap bitmap2 = Bitmap.createBitmap(squareSide, squareSide, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap2);

		int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect((int) left, (int) top, right, bottom);
		Rect rect2 = new Rect(0, 0, squareSide, squareSide);
		RectF rectF = new RectF(rect2);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// A corner radius of half the side draws a full circle. The colour only supplies opaque
		// alpha for the mask.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the circle is already drawn, so everything outside
		// the circle stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect2, paint);
		return bitmap2;

	}

	/**
	 * 返回图片的base64编码
	 * 
	 * @param bitmap
	 * @return
	 */
	public static String imgToBase64(Bitmap bitmap) {

		// Encodes at JPEG quality 100 with Base64.DEFAULT, which puts line breaks in the output.
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still works after close.
		ByteArrayOutputStream out = null;
		try {

			out = new ByteArrayOutputStream();
			// 0-100
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();
			out.close();

			return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
			SeuLogUtil.error(e);
			return null;
		} finally {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}

	/**
	 * 将base64编码字符串次转换为图片
	 * 
	 * @param base64
	 *            base编码图片
	 * @return bitmap
	 */
	public static Bitmap base64ToBitmap(String base64, String fileName, String rotation) {
		Bitmap bitmap = null;
		byte[] byteArray = Base64.decode(base64, Base64.DEFAULT);
		bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		return bitmap;
	}

	/**
	 * Scales so the longer side becomes pix and keeps the aspect ratio. Example: 800x600 with pix
	 * 200 gives 200x150.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int pix) {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		if (height > width) {
			width = (width * pix / height);
			height = pix;
		} else {
			height = (height * pix / width);
			width = pix;
		}
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, 4);

		return bitmap;
	}

	/**
	 * Opens the file a second time to decode it, using options that setBitmapOption computed from
	 * a header-only read. Any exception is logged and the method returns null.
	 */
	public static Bitmap readBitmapAutoSize(final String filePath) {
		FileInputStream fs = null;
		BufferedInputStream bs = null;
		try {
			fs = new FileInputStream(filePath);
			// 获取资源图片
			bs = new BufferedInputStream(fs);
			return BitmapFactory.decodeStream(bs, null, setBitmapOption(filePath));
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} finally {
			try {
				bs.close();
				fs.close();
			} catch (Exception e2) {
				e2.printStackTrace();
				SeuLogUtil.error(e2);
			}

		}
		return null;
	}

	/**
	 * Targets 100dp on the longer side. Example: a 2000x1500 image with 100dp = 300px gives target
	 * 300x225 and inSampleSize (6+6)/2 = 6, which the decoder rounds down to a power of two.
	 */
	private static BitmapFactory.Options setBitmapOption(String file) {
		final int REQUIRED_WIDTH = 100;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		int w = 0;
		int h = 0;
		int multiple = UICommonUtil.dp2px(SeuMobileUtil.getContext(), REQUIRED_WIDTH);
		if (height > width) {
			h = multiple;
			w = multiple * width / height;
		} else {
			w = multiple;
			h = multiple * height / width;
		}

		opts.inDither = false; // Disable Dithering mode
		// RGB_565 uses two bytes per pixel instead of four and drops alpha.
		opts.inPreferredConfig = Bitmap.Config.RGB_565; // Set default decode
														// format to
														// RGB_565 to avoid
														// memory increasing
														// quickly
		opts.inSampleSize = 1;
		// Leaves the sample size at 1 when any dimension is zero, which avoids dividing by zero.
		if (width != 0 && height != 0 && w != 0 && h != 0) {
			opts.inSampleSize = (width / w + height / h) / 2;

		}
		opts.inJustDecodeBounds = false;
		return opts;
	}

	// 根据类型显示群组、系统或个人图标
	public static void showLuasRoundImage(ImageView imageView,int type) {

		// Type 1 selects the group icon and type 2 the system icon. Any other value falls back to
		// the personal icon.
		if (type==1)
		{
			Picasso.get().load(R.drawable.luas_group).placeholder(R.drawable.luas_group).into(imageView);
		}else if (type==2) {
			Picasso.get().load(R.drawable.luas_system).placeholder(R.drawable.luas_system).into(imageView);
		}else {
			Picasso.get().load(R.drawable.luas_personal).placeholder(R.drawable.luas_personal).into(imageView);
		}

	}

	/**
	 * 显示网络头像(网络头像)
	 * 
	 * @param userIconUrl
	 * @param userIconView
	 * @param options
	 */
	public static void showNetWorkRoundImage(String userIconUrl, ImageView userIconView, DisplayImageOptions options) {
		if (userIconUrl.startsWith("drawable://")){

			String resourceId = userIconUrl.substring(11,
					userIconUrl.length());
			Picasso.get().load(Integer.parseInt(resourceId)).placeholder(R.drawable.user).error(R.drawable.user).into(userIconView);
		}else {
			Picasso.get().load(userIconUrl).placeholder(R.drawable.user).error(R.drawable.user).into(userIconView);
		}
	}

	/**
	 * 文件格式与文件类型图片对应
	 * 
	 * @param iv
	 *            图片
	 * @param flag
	 *            文件类型
	 * @param context
	 */
	public static void showFileImage(ImageView iv, String flag, Context context) {
		// R.array.fileFormat lists the names of other string arrays, and each is looked up in
		// package SeuUtil.SUDY_TAG. A match on flag loads drawable "icon_" + flag, for example
		// "icon_pdf". break leaves only the inner loop, so a later array that also lists flag
		// replaces the image.
		boolean showed = false;
		String[] fileformat = context.getResources().getStringArray(R.array.fileFormat);
		for (String typeS : fileformat) {
			int ids = context.getResources().getIdentifier(typeS, "array", SeuUtil.SUDY_TAG);
			String[] type = context.getResources().getStringArray(ids);
			for (String string : type) {
				if (string.equals(flag)) {
					int rid = context.getResources().getIdentifier("icon_" + string, "drawable", SeuUtil.SUDY_TAG);
					iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), rid));
					showed = true;
					break;
				}
			}
		}
		if (!showed) {
			iv.setImageResource(R.drawable.icon_unknown);
		}
	}

	/**
	 * 文件格式与文件类型图片对应
	 * 
	 * @param iv
	 *            图片
	 * @param flag
	 *            文件类型
	 * @param context
	 *            上下文
	 */
	public static void showFileImage(ImageView iv, String flag, Context context, String size) {
		// Same lookup as the overload above, but it loads the drawable named "icon_60_" + flag.
		boolean showed = false;
		String[] fileformat = context.getResources().getStringArray(R.array.fileFormat);
		for (String typeS : fileformat) {
			int ids = context.getResources().getIdentifier(typeS, "array", SeuUtil.SUDY_TAG);
			String[] type = context.getResources().getStringArray(ids);
			for (String string : type) {
				if (string.equals(flag)) {
					int rid = context.getResources().getIdentifier("icon_60_" + string, "drawable",
							SeuUtil.SUDY_TAG);
					iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), rid));
					showed = true;
					break;
				}
			}
		}
		if (!showed) {
			iv.setImageResource(R.drawable.icon_unknown);
		}
	}

	/**
	 * 对图片进行扫描
	 */
	public static boolean decodeImage(String picPath) {
		result = scanningImage(picPath);
		if (result == null) {
			isQR = false;
		} else {
			isQR = true;
		}
		return isQR;

	}

	// 扫描二维码图片的方法
	public static Result scanningImage(String path) {
		// path is treated as a URL and downloaded to image.jpg. The old image.jpg is deleted first
		// so a failed download cannot leave an earlier image to be scanned.
		if (TextUtils.isEmpty(path)) {
			return null;
		}

		File mkdirs = new File(FileUtil.WEBVIEW_IMAGE_SOURCE);
		if (!mkdirs.exists()) { // 若指定文件夹不存在,创建此文件夹
			mkdirs.mkdirs();
		} else {
			mkdirs.delete();
		}
		new File(FileUtil.WEBVIEW_IMAGE_SOURCE + "/image.jpg").delete();
		getImage(path);

		Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
		hints.put(DecodeHintType.CHARACTER_SET, "UTF8"); // 设置二维码内容的编码

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // 先获取原大小
		scanBitmap = BitmapFactory.decodeFile(FileUtil.WEBVIEW_IMAGE_SOURCE + "/image.jpg", options);
		options.inJustDecodeBounds = false; // 获取新的大小
		// Downsamples to about 100 pixels tall. Example: an outHeight of 1000 gives sample size
		// 10, and anything under 100 gives 0, which is raised to 1.
		int sampleSize = (int) (options.outHeight / (float) 100);
		if (sampleSize <= 0)
			sampleSize = 1;
		options.inSampleSize = sampleSize;
		scanBitmap = BitmapFactory.decodeFile(FileUtil.WEBVIEW_IMAGE_SOURCE + "/image.jpg", options);
		if (scanBitmap != null) {

			RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap);
			BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
			QRCodeReader reader = new QRCodeReader();

			try {
				// Not finding a code, a checksum failure and a format error are logged, and the
				// method returns null.
				return reader.decode(bitmap1, hints);
			} catch (NotFoundException e) {
				SeuLogUtil.error(e);
				e.printStackTrace();
			} catch (ChecksumException e) {
				SeuLogUtil.error(e);
				e.printStackTrace();
			} catch (FormatException e) {
				SeuLogUtil.error(e);
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * 根据图片的URL下载图片，保存为 WEBVIEW_IMAGE_SOURCE/image.jpg
	 * 
	 * @param url
	 */
	public static void getImage(final String url) {

		// Overwrites image.jpg in 4096-byte chunks. Only a connect timeout of 20 seconds is set.
		// Every exception is logged and swallowed, so callers can judge the result only by the
		// file.
		try {
			File mkdirs = new File(FileUtil.WEBVIEW_IMAGE_SOURCE);
			if (!mkdirs.exists()) { // 若指定文件夹不存在,创建此文件夹
				mkdirs.mkdirs();
			}
			File picture = new File(FileUtil.WEBVIEW_IMAGE_SOURCE + "/image.jpg");

			URL image_url = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) image_url.openConnection();
			// 设置超时间为20秒
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20 * 1000);

			InputStream inStream = null;

			if (conn.getResponseCode() == 200) {
				inStream = conn.getInputStream();

			}
			byte[] buf = new byte[4096];
			FileOutputStream fos = new FileOutputStream(picture);
			int len = 0;
			while ((len = inStream.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.close();
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		return;
	}

	/**
	 * 根据图片的URL下载图片，以URL的MD5命名保存到 BOTTOMBAR_PICTURE_SOURCE
	 * 
	 * @param url
	 */
	public static void downImage(final String url) {
		String headUrl = getMD5(url);
		try {
			File mkdirs = new File(FileUtil.BOTTOMBAR_PICTURE_SOURCE);
			if (!mkdirs.exists()) { // 若指定文件夹不存在,创建此文件夹
				mkdirs.mkdirs();
			}
			File picture = new File(FileUtil.BOTTOMBAR_PICTURE_SOURCE + "/" + headUrl + ".png");

			URL image_url = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) image_url.openConnection();
			// 设置超时间为20秒
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20 * 1000);

			InputStream inStream = null;

			if (conn.getResponseCode() == 200) {
				inStream = conn.getInputStream();

			}
			byte[] buf = new byte[4096];
			FileOutputStream fos = new FileOutputStream(picture);
			int len = 0;
			while ((len = inStream.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.close();
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		return;
	}

	/**
	 * 
	 * @Title: getMD5
	 * @Description: 根据url生成图片的前缀
	 * @param url
	 * @return String
	 */
	private static String getMD5(String url) {
		String headImgMd5 = "";
		// 获取到文件的MD5
		try {
			MessageDigest digest;
			digest = MessageDigest.getInstance("md5");
			digest.update(url.getBytes());
			byte[] md5Bytes = digest.digest();
			StringBuilder hexValue = new StringBuilder();
			for (byte md5Byte : md5Bytes) {
				int val = ((int) md5Byte) & 0xff;
				if (val < 16) {
					hexValue.append("0");
				}
				hexValue.append(Integer.toHexString(val));
			}
			headImgMd5 = hexValue.toString();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return headImgMd5;
	}

	/**
	 * 
	 * @Title: getDrawable
	 * @Description: 直接获取，不判断文件的存在性
	 * @param url
	 * @return Drawable
	 */
	public static Drawable getDrawable(String url) {
		// java.io.File joins the leading-slash child under the parent directory.
		// Drawable.createFromPath returns null when the file has not been downloaded.
		String headUrl = getMD5(url);
		return Drawable.createFromPath(
				new File(FileUtil.BOTTOMBAR_PICTURE_SOURCE, "/" + headUrl + ".png").getAbsolutePath());
	}

	/**
	 * Clears the static bitmap first, so a malformed URL or an IOException returns null.
	 * decodeStream also yields null for data that is not an image.
	 */
	public static Bitmap UrlToBitmap(String urlpic) {

		URL url = null;
		InputStream is = null;
		bitmap = null;

		try {
			url = new URL(urlpic);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
