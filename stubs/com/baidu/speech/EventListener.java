// Stand-in for the Baidu speech recognition SDK (com.baidu.speech); Baidu ASR is a service not rebuilt
// here: EventManager listens once started and hands in the words the user says.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
