// Stand-in for the Baidu speech recognition SDK (com.baidu.speech); Baidu ASR is a service not rebuilt
// here: a started recognition ends at once with an error (no result), as the real SDK reports failures.
package com.baidu.speech;

import com.baidu.speech.asr.SpeechConstant;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
    private final List<EventListener> listeners = new ArrayList<EventListener>();

    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void send(String name, String params, byte[] data, int offset, int length) {
        if (SpeechConstant.ASR_START.equals(name)) {
            String error = "{\"error\":2,\"sub_error\":2000,\"desc\":\"speech recognition is not available\"}";
            for (EventListener l : new ArrayList<EventListener>(listeners)) {
                l.onEvent(SpeechConstant.CALLBACK_EVENT_ASR_FINISH, error, null, 0, 0);
                l.onEvent(SpeechConstant.CALLBACK_EVENT_ASR_EXIT, null, null, 0, 0);
            }
        }
    }
}
