// Stand-in for the Baidu TTS SDK (com.baidu.tts); Baidu speech synthesis is a service not rebuilt here:
// calls are accepted, authorisation fails and nothing is spoken (speak answers an error code).
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE, OFFLINE, MIX
}
