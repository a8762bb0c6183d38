/*
 * Serializable so that an instance can be put into a broadcast Intent as an extra; the sender sets
 * the public fields directly.
 */
package com.minonix.iportal.service.net;

import java.io.Serializable;

/**
 * State of the campus Wi-Fi auto login, sent with its status broadcasts: status is 1 while
 * logging in and 3 once stopped; nextTryTime is the time of the next attempt.
 */
public class WifiStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    public int status;
    public long nextTryTime;
}
