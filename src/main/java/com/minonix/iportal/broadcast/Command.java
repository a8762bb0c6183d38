/*
 * Holds one command as a method name plus a parameter map, and renders it as JSON text with
 * fastjson. CommandFactory picks the executor for a command by its method.
 */
package com.minonix.iportal.broadcast;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * A command sent to or received from the IM server: a method name and its parameters. Its text
 * form is the JSON {"method":..,"params":{..}}.
 */
public class Command {

    private String method;
    private Map<String, Object> params;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The map is kept by reference, not copied, so later changes to it show up in the next
     * toString.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // fastjson leaves null values out by default, so a command without params prints as
        // {"method":..} only.
        JSONObject json = new JSONObject();
        json.put("method", method);
        json.put("params", params);
        return json.toJSONString();
    }
}
