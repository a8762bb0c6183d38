/*
 * Thin wrapper over the SDK event manager: each method serialises its parameters to JSON and sends
 * them as one named event. The listener is registered at construction and removed by release,
 * which also unloads the offline engine if it was loaded.
 */
package com.minonix.iportal.bdvoice;

import android.content.Context;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONObject;

import java.util.Map;

/**
 * Drives the speech recogniser: each call becomes one event sent to the SDK's event manager, and
 * the SDK's callbacks go to the listener given here.
 */
public class MyRecognizer {

    private final EventListener eventListener;
    private EventManager asr;
    /**
     * Set by loadOfflineEngine so that release knows whether it must send an unload.
     */
    private boolean offlineLoaded = false;

    public MyRecognizer(Context context, EventListener eventListener) {
        this.eventListener = eventListener;
        asr = EventManagerFactory.create(context, "asr");
        asr.registerListener(eventListener);
    }

    public void loadOfflineEngine(Map<String, Object> params) {
        // The map is converted with JSONObject, so its values must be types JSONObject can write.
        asr.send(SpeechConstant.ASR_KWS_LOAD_ENGINE, new JSONObject(params).toString(), null, 0, 0);
        offlineLoaded = true;
    }

    public void start(Map<String, Object> params) {
        asr.send(SpeechConstant.ASR_START, new JSONObject(params).toString(), null, 0, 0);
    }

    /** Stops recording; what was said so far is still recognised. */
    public void stop() {
        asr.send(SpeechConstant.ASR_STOP, "{}", null, 0, 0);
    }

    /** Stops recording and drops the recognition. */
    public void cancel() {
        asr.send(SpeechConstant.ASR_CANCEL, "{}", null, 0, 0);
    }

    /**
     * Safe to repeat, since asr is null after the first call; after that, a new MyRecognizer is
     * needed for start, stop or cancel.
     */
    public void release() {
        if (asr == null) {
            return;
        }
        // Cancels first, so no recognition still running sends callbacks after the listener is
        // unregistered.
        cancel();
        if (offlineLoaded) {
            asr.send(SpeechConstant.ASR_KWS_UNLOAD_ENGINE, null, null, 0, 0);
            offlineLoaded = false;
        }
        asr.unregisterListener(eventListener);
        asr = null;
    }
}
