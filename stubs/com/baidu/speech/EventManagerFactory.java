// Stand-in for the Baidu speech recognition SDK (com.baidu.speech); Baidu ASR is a service not rebuilt
// here: EventManager listens once started and hands in the words the user says.
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {
    /**
     * The name is ignored: every call gives a new recognizer, even where the SDK would give a
     * wake-up manager for its name.
     */
    public static EventManager create(Context context, String name) {
        return new EventManager();
    }
}
