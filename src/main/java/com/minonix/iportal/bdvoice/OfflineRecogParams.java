/*
 * Builds the parameter map that the com.baidu.speech.asr recognizer takes when it loads its
 * offline engine. Each call returns a new mutable HashMap that holds only the decoder setting.
 */
package com.minonix.iportal.bdvoice;

import com.baidu.speech.asr.SpeechConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters for loading the offline recognition engine.
 */
public class OfflineRecogParams {

    /** decoder 2: offline first, online when offline finds nothing. */
    public static Map<String, Object> fetchOfflineParams() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(SpeechConstant.DECODER, 2);
        return map;
    }
}
