// Stands for the maker's changed copy of android-async-http's RequestParams (that copy is served
// nowhere). It shadows the served 1.4.6 class, adds setNeedLogin, setOvertime and the five-string
// put, and builds the same entities (url-encoded form, or the served SimpleMultipartEntity) for the
// served AsyncHttpClient, which calls only getEntity(...) and getParamString() on it.
package com.loopj.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams implements Serializable {

    public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    private static class StreamPart {
        final InputStream stream;
        final String name;
        final String contentType;

        StreamPart(InputStream stream, String name, String contentType) {
            this.stream = stream;
            this.name = name;
            this.contentType = contentType;
        }
    }

    private static class FilePart {
        final File file;
        final String contentType;

        FilePart(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }
    }

    /**
     * A LinkedHashMap, so parameters are sent in the order their keys were first put; the library
     * keeps them in a ConcurrentHashMap, whose order is not fixed.
     */
    private final Map<String, List<String>> urlParams = new LinkedHashMap<String, List<String>>();
    private final Map<String, StreamPart> streamParams = new LinkedHashMap<String, StreamPart>();
    private final Map<String, FilePart> fileParams = new LinkedHashMap<String, FilePart>();
    /**
     * Always UTF-8 here, since nothing sets it; the library offers setContentEncoding to change
     * it.
     */
    private String contentEncoding = "UTF-8";
    private boolean needLogin;
    private long overtime;

    public RequestParams() {
    }

    /** Whether the request needs the logged-in session (the maker's flag; read by the client). */
    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    /** Socket timeout of this one request in milliseconds (0: the client's own). */
    public void setOvertime(long overtime) {
        this.overtime = overtime;
    }

    public long getOvertime() {
        return overtime;
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            List<String> values = new ArrayList<String>();
            values.add(value);
            urlParams.put(key, values);
        }
    }

    /** Adds one more value under key; the key is sent once per value. */
    public void add(String key, String value) {
        // Values go into a list, so a repeated value is sent again; the library's add keeps a
        // key's values in a set, where a duplicate is dropped.
        if (key != null && value != null) {
            if (!urlParams.containsKey(key)) {
                urlParams.put(key, new ArrayList<String>());
            }
            urlParams.get(key).add(value);
        }
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, Object value) {
        // Any object, a map or list included, becomes one value through String.valueOf; the
        // library stores such objects and expands a map or collection into several parameters.
        if (value != null) {
            put(key, String.valueOf(value));
        }
    }

    public void put(String key, File file) throws FileNotFoundException {
        put(key, file, null);
    }

    public void put(String key, File file, String contentType) throws FileNotFoundException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException();
        }
        if (key != null) {
            fileParams.put(key, new FilePart(file, contentType));
        }
    }

    public void put(String key, InputStream stream) {
        put(key, stream, null);
    }

    public void put(String key, InputStream stream, String name) {
        put(key, stream, name, null);
    }

    public void put(String key, InputStream stream, String name, String contentType) {
        if (key != null && stream != null) {
            streamParams.put(key, new StreamPart(stream, name, contentType));
        }
    }

    /** The maker's five-string form: the last argument is not used by the upload. */
    public void put(String key, InputStream stream, String name, String contentType, String type) {
        put(key, stream, name, contentType);
    }

    public void remove(String key) {
        urlParams.remove(key);
        streamParams.remove(key);
        fileParams.remove(key);
    }

    public boolean has(String key) {
        return urlParams.containsKey(key) || streamParams.containsKey(key) || fileParams.containsKey(key);
    }

    public HttpEntity getEntity(ResponseHandlerInterface progressHandler) throws IOException {
        if (streamParams.isEmpty() && fileParams.isEmpty()) {
            return new UrlEncodedFormEntity(getParamsList(), contentEncoding);
        }
        SimpleMultipartEntity entity = new SimpleMultipartEntity(progressHandler);
        for (BasicNameValuePair pair : getParamsList()) {
            entity.addPartWithCharset(pair.getName(), pair.getValue(), contentEncoding);
        }
        for (Map.Entry<String, StreamPart> e : streamParams.entrySet()) {
            StreamPart part = e.getValue();
            entity.addPart(e.getKey(), part.name == null ? e.getKey() : part.name, part.stream,
                    part.contentType == null ? APPLICATION_OCTET_STREAM : part.contentType);
        }
        for (Map.Entry<String, FilePart> e : fileParams.entrySet()) {
            FilePart part = e.getValue();
            entity.addPart(e.getKey(), part.file, part.contentType == null ? APPLICATION_OCTET_STREAM : part.contentType);
        }
        return entity;
    }

    protected List<BasicNameValuePair> getParamsList() {
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        for (Map.Entry<String, List<String>> e : urlParams.entrySet()) {
            for (String value : e.getValue()) {
                list.add(new BasicNameValuePair(e.getKey(), value));
            }
        }
        return list;
    }

    protected String getParamString() {
        return URLEncodedUtils.format(getParamsList(), contentEncoding);
    }

    @Override
    public String toString() {
        // Starts from the URL-encoded form, so values show percent-escaped, whereas the library's
        // toString writes them unencoded.
        StringBuilder sb = new StringBuilder(getParamString());
        for (String key : streamParams.keySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(key).append("=STREAM");
        }
        for (String key : fileParams.keySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(key).append("=FILE");
        }
        return sb.toString();
    }
}
