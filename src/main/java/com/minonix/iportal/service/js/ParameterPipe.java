/*
 * Passes objects between components through one process-wide map keyed by random UUID strings.
 * putParam stores an object and returns its key, and takeParam removes it, so each key yields its
 * object at most once.
 */
package com.minonix.iportal.service.js;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hands an object that cannot go into an Intent (a callback) to the activity being started: the
 * caller puts it and passes the key as an extra; the activity takes it out once.
 */
public class ParameterPipe {

    /**
     * synchronizedMap makes each put and remove atomic. An entry stays in the map until takeParam
     * removes it.
     */
    private static final Map<String, Object> params = Collections.synchronizedMap(new HashMap<String, Object>());

    public static String putParam(Object param) {
        String key = UUID.randomUUID().toString();
        params.put(key, param);
        return key;
    }

    /**
     * Removes and returns the object, or null when the key is unknown or already taken.
     */
    public static Object takeParam(String key) {
        return params.remove(key);
    }
}
