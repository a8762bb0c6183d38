/*
 * A mutable holder with no logic of its own; the builder fills both fields through the setters,
 * and readers must cope with a null params map.
 */
package com.minonix.iportal.util;

import java.util.Map;

/**
 * An app address split into its target (activity class or page) and its query parameters
 * (null when there are none); built by AppOperationUtil.getIntentPath.
 */
public class IntentPath {

    private String name;
    private Map<String, String> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
