/*
 * Holds the app's file-storage helpers. It picks a base storage directory once at class load,
 * derives fixed per-category folders from it, and maps file extensions to categories using
 * string-array resources. Most category lookups read the array R.array.fileFormat, where each
 * entry names a further array of extensions. getFileTypeByFormat turns a match into a folder name,
 * and getFilePathByFormat and openFile build on that. fileTypeByPostFix instead reads joined
 * strings that initFileTypePostFixs must fill first. The remaining methods format sizes, parse
 * extensions, create directories, read and copy files, and launch viewers or the package
 * installer.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ImageView;

import com.minonix.iportal.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;

public class FileUtil {

    //存储空间
    public static String EXTERNALS_STORAGE = ExtraStore();

    /**
     * Each holds all extensions of one category joined with no separator. It stays null until
     * initFileTypePostFixs runs.
     */
    public static String OFFICE_POSTFIXS;
    public static String VEDIO_POSTFIXS;
    public static String PICTURE_POSTFIXS;
    public static String AUDIO_POSTFIXS;
    public static String OTHER_POSTFIXS;

    /**
     * Fixed per-category folders under the base directory. createFileStore creates the first five
     * of them.
     */
    public static final String OFFICE_FILEPATH_SOURCE = FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/office";
    public static final String VEDIO_FILEPATH_SOURCE = FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/video";
    public static final String PICTURE_FILEPATH_SOURCE = FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/pic";
    public static final String AUDIO_FILEPATH_SOURCE = FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/audio";
    public static final String OTHER_FILEPATH_SOURCE = FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/other";
    public static final String WEBVIEW_IMAGE_SOURCE = FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/webview";
    public static final String WEBVIEW_PICTURE_SOURCE = FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/picture";
    public static final String BOTTOMBAR_PICTURE_SOURCE = FileUtil.EXTERNALS_STORAGE + "/com.minonix.bottom/bottom";


    /**
     * Ends in a slash so a file name can be appended directly.
     */
    public static final String PERSONAL_PATH = FileUtil.EXTERNALS_STORAGE + "/" + SeuUtil.SUDY_TAG + "/";

    /**
     * These match entry names in the fileFormat array resource. The text after the underscore is
     * also the folder name used by getFilePathByFormat.
     */
    public static String OFFICE_FILE_TYPE = "fileFormat_office";
    public static String VEDIO_FILE_TYPE = "fileFormat_video";
    public static String PICTURE_FILE_TYPE = "fileFormat_pic";
    public static String AUDIO_FILE_TYPE = "fileFormat_audio";
    public static String OTHER_FILE_TYPE = "fileFormat_other";


    public static long allFilesSize = 0l;
    public static int allFilesCount = 0;

    public static int MSG_FILES_LIMIT = 20;

    /**
     * Each constant is the one before times 1024, starting from SIZE_BT = 1024.
     */
    public static final long SIZE_BT = 1024L;
    public static final long SIZE_KB = SIZE_BT * 1024;
    public static final long SIZE_MB = SIZE_KB * 1024;
    public static final long SIZE_GB = SIZE_MB * 1024;
    public static final long SIZE_TB = SIZE_GB * 1024;
    /**
     * Decimal places kept by the BigDecimal divisions in changeBtoKb.
     */
    public static final int SACLE = 2;

    /**
     * 创建文件空间存储
     */
    public static void createFileStore() {
        // createDir also creates any missing parent folders, so this works on a fresh storage
        // root.
        createDir(new File(OFFICE_FILEPATH_SOURCE));
        createDir(new File(VEDIO_FILEPATH_SOURCE));
        createDir(new File(PICTURE_FILEPATH_SOURCE));
        createDir(new File(AUDIO_FILEPATH_SOURCE));
        createDir(new File(OTHER_FILEPATH_SOURCE));
    }

    //判断sdk版本，更换存取路径
    private static String ExtraStore() {
        // From API 23 the app-specific external files directory is used. Older versions use the
        // shared external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This runs during class initialisation, so SeuMobileUtil.getContext() must already
            // return a context when FileUtil is first touched. The empty type argument asks for
            // the root of the app's external files directory.
            EXTERNALS_STORAGE = SeuMobileUtil.getContext().getExternalFilesDir("").getPath();
            Log.e("dev file >= 23", "ExtraStore: " + EXTERNALS_STORAGE);
        } else {
            EXTERNALS_STORAGE = Environment.getExternalStorageDirectory().getPath();
            Log.e("dev file <= 23", "ExtraStore: " + EXTERNALS_STORAGE);
        }
        return EXTERNALS_STORAGE;
    }

    /**
     * 初始化文件类型描述信息
     *
     * @param ctx
     */
    public static void initFileTypePostFixs(Context ctx) {
        // Each entry of this array is the name of another array resource that lists that
        // category's extensions.
        String[] format_array = ctx.getResources().getStringArray(R.array.fileFormat);
        for (String format : format_array) {
            // The named array is looked up by name in the package SeuUtil.SUDY_TAG. An entry whose
            // name matches none of the five type constants, compared ignoring case, is read but
            // not stored.
            int icon_arrays = ctx.getResources().getIdentifier(format, "array", SeuUtil.SUDY_TAG);
            String[] postfix_array = ctx.getResources().getStringArray(icon_arrays);
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < postfix_array.length; i++) {
                // Entries are joined without separators, e.g. doc, docx and pdf become docdocxpdf.
                // fileTypeByPostFix searches that joined text.
                result.append(postfix_array[i]);
            }
            if (format.equalsIgnoreCase(OFFICE_FILE_TYPE)) {
                OFFICE_POSTFIXS = result.toString();
            } else if (format.equalsIgnoreCase(VEDIO_FILE_TYPE)) {
                VEDIO_POSTFIXS = result.toString();
            } else if (format.equalsIgnoreCase(PICTURE_FILE_TYPE)) {
                PICTURE_POSTFIXS = result.toString();
            } else if (format.equalsIgnoreCase(AUDIO_FILE_TYPE)) {
                AUDIO_POSTFIXS = result.toString();
            } else if (format.equalsIgnoreCase(OTHER_FILE_TYPE)) {
                OTHER_POSTFIXS = result.toString();
            }
        }

    }

    /**
     * 判断文件类型
     *
     * @param postfix
     * @return
     */
    public static String fileTypeByPostFix(String postfix) {
        // Runs a substring search in the fixed order office, video, picture, audio, other, so the
        // first category whose joined text contains the lower-cased extension wins. It returns the
        // full type name such as fileFormat_pic, or null when nothing contains it.
        // initFileTypePostFixs must have run first, or the null fields make this throw
        // NullPointerException.
        if (OFFICE_POSTFIXS.contains(postfix.toLowerCase())) {
            return OFFICE_FILE_TYPE;
        } else if (VEDIO_POSTFIXS.contains(postfix.toLowerCase())) {
            return VEDIO_FILE_TYPE;
        } else if (PICTURE_POSTFIXS.contains(postfix.toLowerCase())) {
            return PICTURE_FILE_TYPE;
        } else if (AUDIO_POSTFIXS.contains(postfix.toLowerCase())) {
            return AUDIO_FILE_TYPE;
        } else if (OTHER_POSTFIXS.contains(postfix.toLowerCase())) {
            return OTHER_FILE_TYPE;
        } else {
            return null;
        }

    }

    /**
     * The folder is named after the part of the type name after "_", e.g. "fileFormat_pic" gives
     * ".../com.minonix.iportal/pic/".
     */
    public static String getFilePathByFormat(Context ctx, String format) {
        // An unknown extension resolves to the other folder.
        String fileFormatType = getFileTypeByFormat(ctx, format);
        return EXTERNALS_STORAGE + "/com.minonix.iportal/" + fileFormatType + "/";
    }

    /**
     * 根据后缀名获取文件类型
     *
     * @param ctx
     * @param format
     * @return
     */
    public static String getFileTypeByFormat(Context ctx, String format) {
        String[] format_array = ctx.getResources().getStringArray(R.array.fileFormat);
        String ret = "";
        // Compares exactly, so case matters. The break leaves only the inner loop, so when two
        // categories list the same extension the later one wins.
        for (String format_ : format_array) {
            int icon_arrays = ctx.getResources().getIdentifier(format_, "array", SeuUtil.SUDY_TAG);
            String[] postfix_array = ctx.getResources().getStringArray(icon_arrays);
            for (String postfix : postfix_array) {
                if (postfix.equals(format)) {
                    ret = format_;
                    break;
                }
            }
        }
        // No match, including a null format, gives other. A match keeps the text after the first
        // underscore, e.g. fileFormat_video becomes video.
        if (ret.equals("")) {
            ret = "other";
        } else {
            ret = ret.substring(ret.indexOf("_") + 1);
        }
        return ret;
    }

    /**
     * 打开文件
     *
     * @param ctx
     * @param path
     * @param postFix
     */
    public static void openFile(Context ctx, String path, String postFix) {


        // Lower-cases the extension so it matches the resource arrays whatever its case. A null
        // extension gives other.
        String fileType = getFileTypeByFormat(ctx, postFix == null ? null : postFix.toLowerCase());

        // Rebuilds the full type name so it can be compared with the type constants, e.g. video
        // becomes fileFormat_video.
        String format = "fileFormat_" + fileType;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri data;
        // From API 24 a file URI handed to another app throws FileUriExposedException, so a
        // FileProvider content URI is used instead. Its authority must match the provider declared
        // for this package, and the read grant lets the viewer open it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile(SeuMobileUtil.getContext(), SeuMobileUtil.getContext().getPackageName() + ".fileprovider", new File(path));
        } else {
            data = Uri.fromFile(new File(path));
        }
        if (format.equals(VEDIO_FILE_TYPE)) {
            intent.putExtra("oneshot", 0);
            intent.putExtra("configchange", 0);
            intent.setDataAndType(data, "video/*");
        } else if (format.equals(AUDIO_FILE_TYPE)) {
            intent.putExtra("oneshot", 0);
            intent.putExtra("configchange", 0);
            intent.setDataAndType(data, "audio/*");
        } else {
            // Only files that are neither video nor audio need the extension here. Without one, a
            // toast is shown and nothing is launched.
            if (postFix == null || postFix.equals("")) {
                ToastUtil.show("抱歉暂时想不到调用什么打开你");
                return;
            }
            postFix = postFix.toLowerCase();
            // Each test asks whether the list text contains the extension, so doc and docx both
            // match the first one. Anything unmatched is offered as text/html.
            if ("doc,docx".contains(postFix)) {
                intent.setDataAndType(data, "application/msword");
            } else if ("xls,xlsx".contains(postFix)) {
                intent.setDataAndType(data, "application/vnd.ms-excel");
            } else if ("ppt,pptx".contains(postFix)) {
                intent.setDataAndType(data, "application/vnd.ms-powerpoint");
            } else if ("pdf".contains(postFix)) {
                intent.setDataAndType(data, "application/pdf");
            } else if ("apk".contains(postFix)) {
                intent.setDataAndType(data, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(data, "text/html");
            }
        }
        // Throws ActivityNotFoundException when no installed app handles the chosen type.
        ctx.startActivity(intent);
    }

    /**
     * Shows the drawable named icon_ plus the extension when any category array lists it, matched
     * case-sensitively, and icon_unknown otherwise. The break leaves only the current category, so
     * a later category listing the same extension sets the image again.
     */
    public static void showFileImage(ImageView iv, String postfix, Context ctx) {
        String[] format_array = ctx.getResources().getStringArray(R.array.fileFormat);
        boolean isFind = false;
        for (String format : format_array) {
            int icon_arrays = ctx.getResources().getIdentifier(format, "array", SeuUtil.SUDY_TAG);
            String[] postfix_array = ctx.getResources().getStringArray(icon_arrays);
            for (String current_postfix : postfix_array) {
                if (current_postfix.equals(postfix)) {
                    isFind = true;
                    String resName = "icon_" + current_postfix;
                    int resID = ctx.getResources().getIdentifier(resName, "drawable", SeuUtil.SUDY_TAG);
                    iv.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), resID));
                    break;
                }
            }
        }
        if (!isFind) {
            int resID = R.drawable.icon_unknown;
            iv.setImageResource(resID);
        }
    }


    /**
     * 将long转为可读的kb、M之类的
     *
     * @param size 文件大小
     * @return
     */
    public static String changeBtoKb(long size) {
        // Local thresholds in bytes: 1024, then 1024 squared, and so on. The class-level SIZE_
        // constants are not used here.
        long sizekb = 1024;
        long MB = sizekb * 1024;
        long GB = MB * 1024;
        long TB = GB * 1024;
        // Under 1024 bytes the raw count is shown, e.g. 512 gives 512B.
        if (size >= 0 && size < sizekb) {
            return size + "B";
        } else if (size >= sizekb && size < MB) {
            // For example, 1536 / 1024 = 1.5 gives 1.50KB. String.format uses the default locale,
            // so the decimal separator can differ.
            double i = (size / (double) sizekb);
            return String.format("%.2f", i) + "KB";
        } else if (size >= MB && size < GB) {
            double i = (size / (double) MB);
            return String.format("%.2f", i) + "MB";
        } else if (size >= GB && size < TB) {
            // From 1 GB the value goes through BigDecimal, rounded half up to SACLE places. For
            // example, 1610612736 is parsed from 1.610612736E9, and dividing by 1073741824 gives
            // 1.50GB.
            BigDecimal p1 = new BigDecimal(Double.valueOf("" + size).toString());
            BigDecimal p2 = new BigDecimal(Double.valueOf("" + GB).toString());
            BigDecimal p3 = p1.divide(p2, SACLE, BigDecimal.ROUND_HALF_UP);
            return p3.toString() + "GB";
        } else {
            BigDecimal p1 = new BigDecimal(Double.valueOf("" + size).toString());
            BigDecimal p2 = new BigDecimal(Double.valueOf("" + TB).toString());
            BigDecimal p3 = p1.divide(p2, SACLE, BigDecimal.ROUND_HALF_UP);
            return p3.toString() + "TB";
        }

    }

    /**
     * 获得文件后缀
     *
     * @param file
     * @return
     */
    public static String getPostFix(File file) {
        // Returns the text after the last dot, e.g. report.final.pdf gives pdf. A name with no
        // dot, a name whose only dot is first such as .nomedia, and a name ending in a dot all
        // give an empty string.
        String fileName = file.getName();
        if (fileName.lastIndexOf(".") == -1 || fileName.lastIndexOf(".") == 0) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * 获得文件后缀
     *
     * @param fileName
     * @return
     */
    public static String getPostFix(String fileName) {
        // Same rule as the File overload, applied to a bare name.
        if (fileName.lastIndexOf(".") == -1 || fileName.lastIndexOf(".") == 0) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }


    /**
     * 创建存储路径
     *
     * @param file
     */
    public static void createDir(File file) {
        // Recurses up to the nearest existing ancestor, then creates each missing level on the way
        // back down. The mkdir result is not checked, so a failure goes unreported.
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                createDir(file.getParentFile());
            }
            file.mkdir();
        }
    }

    /**
     * 获取文档字符
     *
     * @param file
     * @return
     */
    public static String read(File file) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br;
        try {
            // Decodes the file as UTF-8 and re-adds a newline after every line, including the last
            // one.
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"));
            String tempLineString;
            while ((tempLineString = br.readLine()) != null) {
                sb.append(tempLineString + "\n");
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        } catch (IOException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // After a missing or unreadable file the error is logged, and whatever was read so far is
        // returned, possibly an empty string.
        return sb.toString();
    }

    /**
     * 复制文件
     *
     * @param from
     * @param to
     * @throws IOException
     */
    public static void copyFile(File from, File to) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            // Opening the output creates or truncates the target. The copy runs in 5 KB chunks,
            // and any IOException reaches the caller after the opened streams are closed.
            bis = new BufferedInputStream(new FileInputStream(from));
            bos = new BufferedOutputStream(new FileOutputStream(to));
            byte[] b = new byte[5 * 1024];
            int len = -1;
            while ((len = bis.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            bos.flush();
        } finally {
            if (bis != null)
                bis.close();
            if (bos != null)
                bos.close();
        }
    }


    /**
     * 打开apk文件
     *
     * @param ctx
     * @param file
     */
    public static void openApk(Context ctx, File file) {
        PreferenceUtil settingUtil = PreferenceUtil.getInstance(ctx);
        settingUtil.clearPersistUpdate();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // Same FileProvider rule as openFile from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(
                    SeuMobileUtil.getContext(), SeuMobileUtil.getContext().getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        ctx.startActivity(intent);
        // Runs as soon as the installer activity is requested, because startActivity returns
        // immediately rather than waiting for installation.
        AppCollectUtil.cancleDialogPress();
        AppCollectUtil.isOpening = false;
    }

}
