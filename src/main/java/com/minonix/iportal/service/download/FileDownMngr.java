/*
 * Tracks HTTP download and upload requests by a caller-chosen id in one map and passes download
 * events on to the registered progress listeners. downLoadTask starts a ranged file download
 * through the shared client and stores its RequestHandle. The handler's callbacks notify the
 * listeners, run the optional TaskHanlder on success, and remove the id when the request finishes.
 * stopTask cancels through the stored handle, and isDownLoading reports whether an id is still in
 * the map, so an id stays busy from the start call until onFinish or a successful cancel.
 */
package com.minonix.iportal.service.download;

import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件下载管理（这个类是供进度条的）
 * 将下载开始，监听，终端，文件下载等工作交给异步处理
 */

public class FileDownMngr {

    // 监听下载进度
    public interface ProgressChange {
        public void onSuccess(String id);

        public void onFailure(String id);

        public void onProgressChange(String id, int pro);
    }

    // 下载任务逻辑处理
    public interface TaskHanlder {
        public void onTaskOK(String id, String ulr, File file);
    }

    private static final FileDownMngr INSTANCE = new FileDownMngr();

    public static FileDownMngr getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads and uploads share this map, so isDownLoading also returns true for an id
     * registered through uploadTask.
     */
    private Map<String, RequestHandle> handles = new HashMap<>();

    // 下载进度监听器
    private List<ProgressChange> listeners = new ArrayList<>();

    private FileDownMngr() {
    }

    public boolean isDownLoading(String id) {
        return handles.containsKey(id);
    }

    /**
     * 添加下载进度监听器
     *
     * @param listenner 监听器
     */
    public void addListenner(ProgressChange listenner) {
        listeners.add(listenner);
    }

    /**
     * 移除下载进度监听器
     *
     * @param listenner 监听器
     */
    public void removeListenner(ProgressChange listenner) {
        listeners.remove(listenner);
    }

    /**
     * 开启一个下载任务
     *
     * @param id   id唯一识别码
     * @param url  服务器url
     * @param file 文件位置
     * @param handler 下载结束后的处理逻辑
     */
    public void downLoadTask(final String id, final String url, File file, final TaskHanlder handler) {
        // A second request for an id already in flight is silently ignored, so the first request's
        // file and handler are kept.
        if (handles.containsKey(id))
            return;

        final File f = file;
        // 下载
        RangeFileAsyncHttpResponseHandler fileTask = new RangeFileAsyncHttpResponseHandler(f) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                for (ProgressChange l : listeners) {
                    l.onSuccess(id);
                }

                if (handler != null) {
                    handler.onTaskOK(id, url, file);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e,
                                  File errorResponse) {

                try {
                    JSONObject jo=new JSONObject();

                    jo.put("RequestURI", getRequestURI()!=null?getRequestURI().toString():"NULL");
                    SeuLogUtil.error("", jo, e, headers, statusCode);
                } catch (JSONException error) {
                    error.printStackTrace();
                    SeuLogUtil.error(error);
                }

                for (ProgressChange l : listeners) {
                    l.onFailure(id);
                }
            }

            @Override
            public void onFinish() {
                // Removing the id here frees it for a new downLoadTask call and makes any later
                // onProgress calls return early.
                handles.remove(id);
            }

            @Override
            public void onProgress(int downLoad, int all) {
                if (!isDownLoading(id))
                    return;

                // For example, 512 of 2048 bytes gives 25; a zero total makes the double division
                // yield NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
                int pro = (int) ((double) downLoad / (double) all * 100);
                for (ProgressChange l : listeners) {
                    l.onProgressChange(id, pro);
                }
            }

        };

        RequestHandle rh = SeuHttpClient.getClient().get(url, new RequestParams(), fileTask);
        // The handle is stored only after the request has been started, and it is what stopTask
        // cancels.
        handles.put(id, rh);

    }

    /**
     * 开启一个上传任务
     *
     * @param id     id唯一识别码
     * @param handle 上传更新句柄
     */


    public void uploadTask(String id, RequestHandle handle) {
        if (handles.containsKey(id)) {
            handles.remove(id);
        }
        handles.put(id, handle);
    }


    /**
     * 重置掉一个下载任务
     *
     * @param id 下载任务
     * @return true 可以重置
     */
    public boolean stopTask(String id) {
        // An unknown id counts as already stopped and returns true; otherwise the id is dropped
        // only when cancel succeeds, so a failed cancel leaves it marked busy.
        RequestHandle rh = handles.get(id);
        if (rh == null)
            return true;

        boolean canStop = rh.cancel(true);
        if (canStop) {
            handles.remove(id);
        }
        return canStop;

    }

}
