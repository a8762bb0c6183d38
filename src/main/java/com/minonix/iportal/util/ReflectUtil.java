/*
 * Thin wrapper over fastjson's JSON.parseObject and JSON.toJSONString.
 */
package com.minonix.iportal.util;

import com.alibaba.fastjson.JSON;

/**
 * Maps JSON text to a bean (through its setters) and a bean to JSON text (through its getters),
 * as the chat contents, group albums and notices are kept in string columns and sent to the server.
 */
public class ReflectUtil {

    /** the object read from json, or null when json is empty or cannot be read as clazz */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            // Any parse failure is logged and becomes null instead of propagating.
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return null;
        }
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
