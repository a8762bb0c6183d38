/*
 * Downloads a file that page script names by URL into device storage, shows a progress dialog,
 * then offers the saved file to any app that can view it. call passes the "download" action to a
 * DownloadTask. startDownload checks the storage root, builds an AsyncTask and a cancellable
 * dialog, and runs the task with that path. The background step sends a GET with the WebView's
 * cookies, takes the mime type and file name from the response headers, and streams the body to
 * disk while publishing progress. onPostExecute dismisses the dialog, then opens the file or
 * deletes it.
 */
package com.minonix.iportal.service.js;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.WebView;

import com.minonix.iportal.stream.CountOutputStream;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.ParameterMap;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class DownloadServiceCall implements JsCall {


    @Override
    public Result call(WebView webView, String action, Map<String, String> blocks, Callback callback) {
        if ("download".equals(action)) {
            String downloadUrl = blocks.get("downloadUrl");
            new DownloadTask(downloadUrl, "application/octet-stream").startDownload(DownloadTask.OPTION_DOWN, webView);
        }

        return null;
    }

    /**
     * Holds one download's URL, mime type and dialog. The background task rewrites url and
     * mimetype in place, so one instance serves one download.
     */
    class DownloadTask {
        /**
         * OPTION_OPEN stores the file under a name built from an MD5 of the URL and reuses it if
         * it exists. OPTION_DOWN keeps the server's name under Download and never overwrites an
         * existing file.
         */
        static final int OPTION_OPEN = 0;
        static final int OPTION_DOWN = 1;
        String url;
        String mimetype;
        ProgressDialog progressDialog;

        public DownloadTask(String url, String mimetype) {
            this.url = url;
            this.mimetype = mimetype;
        }

        public void startDownload(final int option, final WebView webView) {
            // The path is passed to the task as params[0] and becomes the root under which the
            // Download folders are made. With no path nothing starts and only a toast is shown.
            final String sdPath = SeuMobileUtil.getSDPath();
            if (sdPath == null) {
                ToastUtil.show("找不到sd卡目录，下载失败");
                return;
            }
            // Results travel as a two-element array of response and exception, so onPostExecute
            // can tell a cached open, a non-200 reply and a thrown error apart.
            final AsyncTask task = new AsyncTask<Object, Long, Object[]>() {
                HttpGet get;

                File file;

                @Override
                protected Object[] doInBackground(Object... params) {
                    HttpResponse response = null;
                    try {
                        String name = (String) params[0];
                        // In open mode an existing file is reused without a request. The {null,
                        // null} result is what onPostExecute reads as "open the cached file".
                        if (option == OPTION_OPEN && file.exists()) {
                            return new Object[]{null, null};
                        }
                        HttpClient client = new DefaultHttpClient();
                        // Square brackets are percent-encoded before HttpGet parses the URL. The
                        // encoded form is written back to url, so the MD5 name and the URL-path
                        // fallback in createFile see it too.
                        String fileUrl = url.replace("[", "%5B")
                                .replace("]", "%5D");
                        url = fileUrl;
                        get = new HttpGet(url);
                        // Reusing the WebView's cookies for this URL makes the download carry the
                        // same session as the page.
                        String cookie = SeuMobileUtil.getCookieManager().getCookie(url);
                        get.setHeader(new BasicHeader("Cookie", cookie));
                        response = client.execute(get);

                        // Only a 200 response writes a file. Any other status still returns the
                        // response with no error, and onPostExecute then treats it as a failure.
                        if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                            Header[] headers = response.getAllHeaders();
                            // Header names are compared case-sensitively. When the header appears
                            // more than once, the last non-null value wins.
                            for (Header header : headers) {
                                if (header.getName().equals("Content-Type")) {
                                    String value = header.getValue();
                                    if (value != null) {
                                        mimetype = value;
                                    }
                                }
                            }
                            String fileName = getFileName(response);
                            // createFile parses a "name; filename=value" string, so the name is
                            // wrapped in that form before the call.
                            fileName = "attachment; filename=" + fileName;
                            HttpEntity entity = response.getEntity();
                            file = createFile(name, option, fileName);
                            writeToSDCard(file, entity);
                        }
                        return new Object[]{response, null};
                    } catch (Exception e) {
                        SeuLogUtil.error(e);
                        return new Object[]{response, e};
                    }
                }

                // Streams the entity into the file through a counting wrapper whose callback turns
                // write notifications into progress updates. The stream is closed in finally even
                // when writeTo fails, and a close error is only logged, so the original exception
                // still reaches doInBackground.
                private void writeToSDCard(File file, HttpEntity entity)
                        throws IOException {
                    final long length = entity.getContentLength();
                    CountOutputStream.OnDataWrite onDataWrite = new CountOutputStream.OnDataWrite() {
                        int bufer = 8192;
                        int sum = 0;

                        @Override
                        public void onWrite(CountOutputStream count) {
                            sum++;
                            long writeCount = count.getWriteCount();
                            // Progress is published once per 8192 write callbacks, plus once when
                            // the count equals the content length. This keeps the UI thread from
                            // being flooded while still sending the final full value.
                            if (sum >= bufer || writeCount == length) {
                                sum = 0;
                                publishProgress(length, writeCount);
                            }
                        }
                    };
                    CountOutputStream out = null;
                    try {
                        out = new CountOutputStream(
                                new BufferedOutputStream(new FileOutputStream(file)),
                                onDataWrite);
                        entity.writeTo(out);
                        out.flush();
                    } finally {
                        if (out != null)
                            try {
                                out.close();
                            } catch (IOException e) {
                                SeuLogUtil.error(e);
                            }
                    }

                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    if (get != null && !get.isAborted()) {
                        get.abort();
                    }
                }

                @Override
                protected void onPostExecute(Object[] objects) {
                    super.onPostExecute(objects);
                    HttpResponse response = (HttpResponse) objects[0];
                    Throwable e = (Throwable) objects[1];
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (e == null) {
                        if (option == OPTION_OPEN && response == null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri data;
                            if(Build.VERSION.SDK_INT >= 24){
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                data = FileProvider.getUriForFile(SeuMobileUtil.getContext(), SeuMobileUtil.getContext().getPackageName()+".fileprovider", file);
                            }else{
                                data = Uri.parse(file.toURI().toString());
                            }
                            intent.setDataAndType(data, mimetype == null ? "*/*" : mimetype);
                            Log.e("mimetype","mimetype:"+mimetype);
                            if (SeuMobileUtil.isIntentAvailable(webView.getContext(), intent)) {
                                webView.getContext().startActivity(intent);
                            }
                            return;
                        }
                        // Reached in download mode, or in open mode when a request was made. A 200
                        // here means the file was written, so its path is shown and a viewer is
                        // offered.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            ToastUtil.show("文件保存在:" + file.getAbsolutePath());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri data ;
                            if(Build.VERSION.SDK_INT >= 24){
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                data = FileProvider.getUriForFile(SeuMobileUtil.getContext(), SeuMobileUtil.getContext().getPackageName()+".fileprovider", file);
                            }else{
                                data = Uri.parse(file.toURI().toString());
                            }
                            intent.setDataAndType(data,
                                    mimetype == null ? "*/*" : mimetype);
                            if (SeuMobileUtil.isIntentAvailable(webView.getContext(), intent)) {
                                webView.getContext().startActivity(intent);
                            }
                            return;
                        }
                    }
                    SeuLogUtil.error("DOWNLOAD", "DOWNLOAD FAILED" + (e != null ? e.getMessage() : ""));
                    ToastUtil.show("下载失败");
                    if(file != null && file.exists()){
                        file.delete();
                    }
                }


                @Override
                protected void onProgressUpdate(Long... values) {
                    super.onProgressUpdate(values);
                    long length = values[0];
                    long current = values[1];
                    if (length == 0) {
                        progressDialog.setProgress(990);
                        return;
                    }
                    if(length == current){
                        progressDialog.setProgress(1000);
                    } else {
                        int progress = (int) (current * 1000d / length);
                        progressDialog.setProgress(progress);
                    }
                }
            };
            // The dialog is created before execute, so onProgressUpdate always finds it.
            // Cancelling the dialog cancels the task with interruption.
            progressDialog = CommonProgressDialog.createDownloadProgressDialog(
                    webView.getContext(), null, "");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    task.cancel(true);
                }
            });
            progressDialog.setMax(1000);
            progressDialog.show();
            task.execute(sdPath);
        }

        private String getExtension(File file) {
            String name = file.getName();
            int index = name.lastIndexOf(".");
            String extension = index > 0 ? name.substring(index + 1) : "";
            return extension;
        }


        /**
         * Gets the file name from the Content-Disposition header of a HTTP
         * Response
         *
         * @param response
         * @return a default attachment name if the header or file name is not
         * specified in the header. Otherwise returns the file name re-decoded
         * from "ISO-8859-1" bytes as UTF-8.
         */
        private String getFileName(HttpResponse response) {
            String filename = null;
            final Header contentHeader = response
                    .getFirstHeader("Content-Disposition");
            if (contentHeader != null) {
                final HeaderElement[] values = contentHeader.getElements();
                // Only a header with exactly one element is read. Several comma-separated elements
                // fall through to the default.
                if (values.length == 1) {
                    final NameValuePair param = values[0]
                            .getParameterByName("filename");
                    if (param != null) {
                        try {
                            // The header value arrives as ISO-8859-1 characters. Re-reading those
                            // bytes as UTF-8 restores names the server sent as raw UTF-8 bytes. On
                            // failure filename stays null.
                            filename = new String(param.getValue().toString()
                                    .getBytes("ISO-8859-1"), "utf-8");

                        } catch (final Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                }
            }
            if (filename == null)
                filename = "attachment; filename=附件.docx";
            return filename;
        }

        /**
         * Keeps only the text after the last slash or backslash, so the name carries no directory
         * part; for example, "a/b\\c.txt" gives "c.txt". The names "." and ".." give null, so the
         * caller falls back to another name.
         */
        private String lastSegment(String fileName) {
            if (fileName == null) {
                return null;
            }
            String segment = fileName.substring(Math.max(fileName.lastIndexOf('/'),
                    fileName.lastIndexOf('\\')) + 1);
            return ".".equals(segment) || "..".equals(segment) ? null : segment;
        }

        /**
         * Picks a name in three steps: the filename parameter with surrounding quotes removed,
         * then the last URL path segment percent-decoded as UTF-8, then the current time in
         * milliseconds. The first non-empty result is split at its last dot.
         */
        private File createFile(String name, int option, String fileName) {
            String realFileName = null;
            String extension = null;
            int sum = 1;
            // The text is parsed as ";"-separated parameters with case-insensitive names, so
            // "Filename=" matches too.
            if (fileName != null && fileName.indexOf(";") != -1) {
                ParameterMap map = new ParameterMap(";");
                map.setIgnoreNameCace(true);
                map.parseParameters(fileName);
                realFileName = map.getParameterValue("filename");
                if (realFileName != null && realFileName.startsWith("\"")) {
                    realFileName = realFileName.substring(1);
                }

                if (realFileName != null && realFileName.endsWith("\"")) {
                    realFileName = realFileName.substring(0,
                            realFileName.length() - 1);
                }
                realFileName = lastSegment(realFileName);

            }
            if (realFileName == null || realFileName.length() == 0) {
                URL type = null;
                try {
                    type = new URL(url);
                } catch (MalformedURLException e) {
                    SeuLogUtil.error(e);
                }
                int index = type.getPath().lastIndexOf("/");
                realFileName = type.getPath().substring(index + 1);
                try {
                    realFileName = URLDecoder.decode(realFileName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                realFileName = lastSegment(realFileName);
            }

            if (realFileName == null || realFileName.length() == 0) {
                realFileName = "" + System.currentTimeMillis();
            }
            // split into base name and extension
            int end = realFileName.lastIndexOf(".");
            // For example, "report.tar.gz" becomes base "report.tar" and extension "gz". A name
            // with no dot keeps no extension.
            if (end != -1) {
                extension = realFileName.substring(end + 1);
                realFileName = realFileName.substring(0, end);
            }
            File file;
            // Open-mode files are named by the URL's MD5, so the same URL always maps to the same
            // path. This is what lets doInBackground reuse the file.
            if (option == OPTION_OPEN) {
                file = new File(name + "/Download/temp/" + MdUtil.MD5(url)
                        + (extension == null ? "" : "." + extension));
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                return file;
            } else {
                file = new File(name + "/Download/" + realFileName
                        + (extension == null ? "" : "." + extension));
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                // Existing files are kept by adding a counter: if Download/report.pdf exists,
                // report_1.pdf is tried, then report_2.pdf, and so on until one is free.
                while (file.exists()) {
                    file = new File(name + "/Download/" + realFileName + "_"
                            + (sum++) + (extension == null ? "" : "." + extension));
                }
            }
            return file;
        }
    }

}
