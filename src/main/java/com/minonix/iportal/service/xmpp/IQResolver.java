/*
 * Tracks response handlers that await replies, keyed by packet id, in a concurrent map. register
 * adds a handler and starts a daemon timer that runs checkOverTime every five seconds. The reply
 * path looks handlers up with getIQResponseHandler and removes them with unregister. Handlers past
 * their deadline are removed and failed, and the timer is cancelled once the map is empty; the
 * next register creates a new one.
 */
package com.minonix.iportal.service.xmpp;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 类功能描述：按packetId登记等待回执的命令/消息，收到回执时取出对应的回调；超过回调的超时时间仍未收到回执的以101失败。
 * </p>
 */
public class IQResolver {

    private static final IQResolver INSTANCE = new IQResolver();

    /** 超时检查间隔 */
    private static final long CHECK_INTERVAL = 5000;

    /**
     * A concurrent map, so the reply path can look up and remove handlers without a lock while the
     * timer iterates over them.
     */
    private final Map<String, IQResponseHandler> handlers = new ConcurrentHashMap<String, IQResponseHandler>();

    private Timer timer;

    public static IQResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized with checkOverTime so that the timer cannot be cancelled between the put and
     * the null check, which would leave a handler with no timer.
     */
    public synchronized void register(String packetId, IQResponseHandler handler) {
        handlers.put(packetId, handler);
        if (timer == null) {
            // A daemon thread, so the timer never keeps the process alive.
            timer = new Timer("IQResolverTimer", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkOverTime(System.currentTimeMillis());
                }
            }, CHECK_INTERVAL, CHECK_INTERVAL);
        }
    }

    public void unregister(String packetId) {
        handlers.remove(packetId);
    }

    public IQResponseHandler getIQResponseHandler(String packetId) {
        return handlers.get(packetId);
    }

    /**
     * Removes every handler whose deadline (IQResponseHandler.getOverTime) lies before now and
     * fails it with code 101; the check timer stops once nothing is waiting.
     */
    synchronized void checkOverTime(long now) {
        Iterator<Map.Entry<String, IQResponseHandler>> it = handlers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IQResponseHandler> entry = it.next();
            IQResponseHandler handler = entry.getValue();
            // Removing by both key and handler succeeds only if that same handler is still
            // registered, so a handler already taken by a reply, or replaced under the same id, is
            // not failed. Example: a deadline of 10000 checked at 15000 fails with 101, while at
            // exactly 10000 it is kept.
            if (now > handler.getOverTime() && handlers.remove(entry.getKey(), handler)) {
                handler.doFailure(IQResponseHandler.ERROR_101_TIMEOVER, "请求超时");
            }
        }
        if (handlers.isEmpty() && timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
