// Stand-in for the Baidu speech recognition SDK (com.baidu.speech); Baidu ASR is a service not rebuilt
// here: a started recognition ends at once with an error (no result), as the real SDK reports failures.
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {
    public static EventManager create(Context context, String name) {
        return new EventManager();
    }
}
