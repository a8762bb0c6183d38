// Stand-in for the Baidu speech recognition SDK (com.baidu.speech); Baidu ASR is a service not rebuilt
// here: a started recognition is ready and listens; the words the user says come in through hear()
// (the service's part) and reach the registered listeners as the SDK reports them: begin, partial
// and final result, end, finish, exit. Stopped with nothing heard, it finishes with the no-speech error.
package com.baidu.speech;

import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
    /** The recognitions started and not yet ended. */
    private static final List<EventManager> LISTENING = new ArrayList<EventManager>();

    private final List<EventListener> listeners = new ArrayList<EventListener>();

    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The params, data, offset and length are ignored, so options such as accept-audio-volume or
     * infile change nothing. No volume or audio events are ever sent, and wake-up engine load and
     * unload commands are dropped.
     */
    public void send(String name, String params, byte[] data, int offset, int length) {
        if (SpeechConstant.ASR_START.equals(name)) {
            LISTENING.remove(this);
            LISTENING.add(this);
            report(SpeechConstant.CALLBACK_EVENT_ASR_READY, null);
        } else if (SpeechConstant.ASR_STOP.equals(name) && LISTENING.remove(this)) {
            report(SpeechConstant.CALLBACK_EVENT_ASR_FINISH, "{\"error\":3,\"sub_error\":3101,\"desc\":\"No speech\"}");
            report(SpeechConstant.CALLBACK_EVENT_ASR_EXIT, null);
        } else if (SpeechConstant.ASR_CANCEL.equals(name) && LISTENING.remove(this)) {
            report(SpeechConstant.CALLBACK_EVENT_ASR_EXIT, null);
        }
    }

    /** The user says the words: each listening recognition reports them and ends. */
    public static void hear(String words) throws JSONException {
        for (EventManager asr : new ArrayList<EventManager>(LISTENING)) {
            LISTENING.remove(asr);
            asr.report(SpeechConstant.CALLBACK_EVENT_ASR_BEGIN, null);
            asr.report(SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL, result(words, "partial_result"));
            asr.report(SpeechConstant.CALLBACK_EVENT_ASR_END, null);
            asr.report(SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL, result(words, "final_result"));
            asr.report(SpeechConstant.CALLBACK_EVENT_ASR_FINISH, "{\"error\":0,\"desc\":\"Speech Recognize success.\"}");
            asr.report(SpeechConstant.CALLBACK_EVENT_ASR_EXIT, null);
        }
    }

    private static String result(String words, String type) throws JSONException {
        return new JSONObject().put("results_recognition", new JSONArray().put(words)).put("result_type", type).toString();
    }

    private void report(String event, String params) {
        for (EventListener l : new ArrayList<EventListener>(listeners)) {
            l.onEvent(event, params, null, 0, 0);
        }
    }
}
