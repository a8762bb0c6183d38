/*
 * Reads the recognition settings stored in shared preferences and returns a parameter map for the
 * recogniser. Each key is converted by the type of the list it belongs to; keys in no list are
 * ignored.
 */
package com.minonix.iportal.bdvoice;

import android.app.Activity;
import android.content.SharedPreferences;

import com.baidu.speech.asr.SpeechConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the recognition settings kept in shared preferences into the parameters handed to the
 * recogniser. Each key is read as the type of the list it is in; subclasses add their keys.
 */
public class CommonRecogParams {

    /**
     * Protected so subclasses can add keys in their constructors before fetch runs.
     */
    protected List<String> stringParams = new ArrayList<String>();
    protected List<String> intParams = new ArrayList<String>();
    protected List<String> boolParams = new ArrayList<String>();

    /**
     * The activity argument is not read here.
     */
    public CommonRecogParams(Activity activity) {
        stringParams.addAll(Arrays.asList(SpeechConstant.VAD, SpeechConstant.IN_FILE, SpeechConstant.OUT_FILE));
        intParams.addAll(Arrays.asList(SpeechConstant.PID, SpeechConstant.VAD_ENDPOINT_TIMEOUT));
        boolParams.addAll(Arrays.asList(SpeechConstant.ACCEPT_AUDIO_VOLUME, SpeechConstant.ACCEPT_AUDIO_DATA));
    }

    /**
     * Only the keys that are set (and not empty) are passed on; an int that does not parse is left
     * out.
     */
    public Map<String, Object> fetch(SharedPreferences sp) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, ?> all = sp.getAll();
        for (String key : stringParams) {
            Object value = all.get(key);
            // An empty string is treated as unset and left out.
            if (value != null && value.toString().length() > 0) {
                map.put(key, value.toString());
            }
        }
        for (String key : intParams) {
            Object value = all.get(key);
            if (value == null || value.toString().length() == 0) {
                continue;
            }
            try {
                // Settings screens keep ints as text, often "value description".
                map.put(key, Integer.parseInt(value.toString().trim().split(" ")[0]));
            } catch (NumberFormatException e) {
                // left out
            }
        }
        for (String key : boolParams) {
            Object value = all.get(key);
            if (value != null) {
                // The value is converted through its text: a stored Boolean true or the text
                // "true" (any case) give true, and any other text, such as "yes", gives false.
                map.put(key, Boolean.parseBoolean(value.toString()));
            }
        }
        return map;
    }
}
