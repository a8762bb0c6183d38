/*
 * Integer codes for speech-recognition states, wake-up results, finished and stopped message
 * states, a waiting-ready state and one message "what" identifier.
 */
package com.minonix.iportal.bdvoice;

public interface IStatus {
    // 识别状态
    final static int STATUS_NONE = 2;
    final static int STATUS_READY = 3;
    final static int STATUS_SPEAKING = 4;
    final static int STATUS_RECOGNITION = 5;

    // 唤醒状态
    final static int STATUS_WAKEUP_SUCCESS = 7001;
    final static int STATUS_WAKEUP_EXIT = 7003;

    // 消息状态
    final static int STATUS_FINISHED = 6;
    final static int STATUS_STOPPED = 10;

    final static int STATUS_WAITING_READY = 8001;

    final static int WHAT_MESSAGE_STATUS = 9001;
}
