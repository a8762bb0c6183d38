/*
 * Parses and builds strings of name=value pairs joined by a separator, which defaults to "#" with
 * UTF-8. Values are URL-decoded when parsed and URL-encoded by toString. Each name maps to a list
 * of values, kept in insertion order: append adds to the list, while put replaces it. When the
 * ignore-case flag is on, names are lowercased on every store and lookup, so it should be set
 * before any parameters are added.
 */
package com.minonix.iportal.service.xmpp;

import com.minonix.iportal.util.SeuLogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterMap {
	private Map<String, List<String>> parameterValues;

	private String charset;

	private static final String DEFAULT_CHARSET = "UTF-8";

	private static final String SPLIT_CHAR = "#";

	private String split;

	/**
	 * The flag applies only at the moment a name is stored or looked up; names already stored keep
	 * their original case.
	 */
	private boolean ignoreNameCace;

	public ParameterMap(String charset, String split) {
		parameterValues = new LinkedHashMap<String, List<String>>();
		this.charset = charset;
		this.split = split;
	}

	public ParameterMap() {
		this(DEFAULT_CHARSET, SPLIT_CHAR);
	}

	public ParameterMap(String spilt) {
		this(DEFAULT_CHARSET, spilt);
	}

	public boolean isIgnoreNameCace() {
		return ignoreNameCace;
	}

	public void setIgnoreNameCace(boolean ignoreNameCace) {
		this.ignoreNameCace = ignoreNameCace;
	}

	public void parseParameters(String str) {
		if (str == null) {
			return;
		}
		// The separator is passed to String.split, so it is read as a regular expression. For
		// example, "a=1#b#a=%202" gives a:["1"," 2"] and b:[""].
		String[] parmArray = str.split(this.split);
		for (String parm : parmArray) {
			int index = parm.indexOf("=");
			if (index == -1) {
				this.appendParameter(parm, null);
			} else {
				String key = parm.substring(0, index).trim();
				// Only the name is trimmed, so the value keeps any surrounding spaces. If the
				// charset is not supported, that one pair is logged and skipped.
				String value = parm.substring(index + 1, parm.length());
				try {
					value = URLDecoder.decode(value, this.charset);
					this.appendParameter(key, value);
				} catch (UnsupportedEncodingException e) {
					SeuLogUtil.error(e);
				}
			}
		}
	}

	public String getParameterValue(String key) {
		String skey;
		if (ignoreNameCace) {
			skey = key.toLowerCase();
		} else {
			skey = key;
		}
		List<String> l = this.parameterValues.get(skey);
		if (l != null && l.size() > 0) {
			return l.get(0);
		}
		return null;
	}

	/**
	 * Blank names are ignored and a null value is stored as "", the same as in appendParameter.
	 */
	public void putParameter(String key, String value) {
		if (key == null || key.trim().length() == 0) {
			return;
		}
		if (value == null) {
			value = "";
		}
		String skey;
		if (ignoreNameCace) {
			skey = key.toLowerCase();
		} else {
			skey = key;
		}

		List<String> list = new ArrayList<String>();
		list.add(value);
		this.parameterValues.put(skey, list);
	}

	public String[] getParameterValues(String key) {
		String skey;
		if (ignoreNameCace) {
			skey = key.toLowerCase();
		} else {
			skey = key;
		}
		List<String> l = this.parameterValues.get(skey);
		if (l != null) {
			return l.toArray(new String[l.size()]);
		}
		return null;
	}

	public void appendParameter(String key, String value) {
		if (key == null || key.trim().length() == 0) {
			return;
		}
		if (value == null) {
			value = "";
		}
		String skey;
		if (ignoreNameCace) {
			skey = key.toLowerCase();
		} else {
			skey = key;
		}

		List<String> list = this.parameterValues.get(skey);
		if (list == null) {
			list = new ArrayList<String>();
			this.parameterValues.put(skey, list);
		}
		list.add(value);
	}

	public Set<String> getAllNames() {
		return this.parameterValues.keySet();
	}

	/**
	 * This returns the internal map itself, so changes made through it also change this object.
	 */
	public Map<String, List<String>> getParameterMap() {
		return this.parameterValues;
	}

	@Override
	public String toString() {
		if (this.parameterValues.size() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : this.parameterValues.entrySet()) {
			String key = entry.getKey();
			for (String value : entry.getValue()) {
				sb.append(key).append("=");
				try {
					String encodeValue = URLEncoder.encode(value, this.charset);
					sb.append(encodeValue);
				} catch (UnsupportedEncodingException e) {
					SeuLogUtil.error(e);
				}
				sb.append(this.split);
			}
		}
		String temp = sb.toString();
		// This removes one character, the separator left after the last pair. For example, a:["1"]
		// and b:["x y"] give "a=1#b=x+y".
		return temp.substring(0, temp.length() - 1);
	}
}
