/*
 * Holds named parameters as ordered lists of values, parsed from and written back to a string of
 * name=value pairs joined by a separator, with values URL-decoded and URL-encoded in the chosen
 * charset. Names keep first-insertion order, and with the ignore-case flag on every put, append
 * and lookup lowercases the name.
 */
package com.minonix.iportal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterMap {
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String SPLIT_CHAR = "#";
    /**
     * Insertion-ordered, so toString writes names in the order first added; each list holds one
     * entry per occurrence of the name.
     */
    private Map<String, List<String>> parameterValues = new LinkedHashMap<String, List<String>>();
    private String charset;
    private String split;
    /**
     * Read at each call and never applied to stored keys: turning it on after entries exist leaves
     * their names as they were stored.
     */
    private boolean ignoreNameCace;

    public ParameterMap(String charset, String split) {
        this.charset = charset;
        this.split = split;
    }

    public ParameterMap() {
        this(DEFAULT_CHARSET, SPLIT_CHAR);
    }

    public ParameterMap(String split) {
        this(DEFAULT_CHARSET, split);
    }

    public boolean isIgnoreNameCace() {
        return ignoreNameCace;
    }

    public void setIgnoreNameCace(boolean ignoreNameCace) {
        this.ignoreNameCace = ignoreNameCace;
    }

    /**
     * Example with "#": "a=1#b=x%20y#a=2#c" gives a → [1, 2], b → [x y], c → [""]. Names before
     * "=" are trimmed but values are not, a value with a bad percent escape is kept undecoded, and
     * blank segments are dropped by appendParameter. String.split reads split as a regular
     * expression.
     */
    public void parseParameters(String params) {
        if (params == null) {
            return;
        }

        String[] pairs = params.split(split);
        String name;
        String value;
        for (String s : pairs) {
            int index = s.indexOf("=");
            if (index == -1) {
                appendParameter(s, null);
            } else {
                name = s.substring(0, index).trim();
                value = s.substring(index + 1, s.length());

                try {
                    appendParameter(name,
                            URLDecoder.decode(value, charset));
                } catch (UnsupportedEncodingException e) {
                    SeuLogUtil.error(e);
                } catch (IllegalArgumentException e) {
                    appendParameter(name, value);
                }
            }

        }
    }

    public String getParameterValue(String name) {
        name = ignoreNameCace ? name.toLowerCase() : name;
        List<String> list = parameterValues.get(name);
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Replaces every value under name with a single one, null becoming ""; appendParameter adds to
     * the list instead.
     */
    public void putParameter(String name, String value) {
        if (name == null || name.trim().length() == 0) {
            return;
        }
        value = value == null ? "" : value;
        name = ignoreNameCace ? name.toLowerCase() : name;
        List<String> list = new ArrayList<String>();
        list.add(value);
        parameterValues.put(name, list);
    }

    public String[] getParameterValues(String name) {
        name = ignoreNameCace ? name.toLowerCase() : name;
        List<String> list = parameterValues.get(name);
        if (list != null) {
            return list.toArray(new String[list.size()]);
        } else {
            return null;
        }
    }

    public void appendParameter(String name, String value) {
        if (name == null || name.trim().length() == 0) {
            return;
        }
        value = value == null ? "" : value;
        name = ignoreNameCace ? name.toLowerCase() : name;
        List<String> list = parameterValues.get(name);
        if (list == null) {
            list = new ArrayList<String>();
            parameterValues.put(name, list);
        }
        list.add(value);
    }

    public Set<String> getAllNames() {
        return parameterValues.keySet();
    }

    /**
     * Returns the backing map itself, so changes made through it change this object.
     */
    public Map<String, List<String>> getParameterMap() {
        return parameterValues;
    }

    @Override
    public String toString() {
        if (parameterValues.size() == 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        String key;

        // Example: a → [1, 2], b → [x y] gives "a=1#a=2#b=x+y", since URLEncoder writes a space as
        // "+".
        for (Map.Entry<String, List<String>> item : parameterValues.entrySet()) {
            key = item.getKey();
            for (String valueItem : item.getValue()) {
                buf.append(key).append("=");
                try {
                    buf.append(URLEncoder.encode(valueItem,
                            charset));
                } catch (UnsupportedEncodingException e) {
                    SeuLogUtil.error(e);
                }
                buf.append(split);
            }
        }
        String txt = buf.toString();
        // Cutting the last character drops the separator appended after the final pair.
        return txt.substring(0, txt.length() - 1);
    }
}
