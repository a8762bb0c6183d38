/*
 * Gives the whole app one Otto bus through getInstance. Its subclass changes two Otto behaviours:
 * posting from a worker thread queues delivery on the main looper, and register and unregister
 * keep an identity set so that a repeated register call is ignored.
 */
package com.minonix.iportal.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The one Otto bus of the app.
 */
public final class BusProvider {

    private static final Bus BUS = new AppBus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    /**
     * Events posted off the main thread (XMPP, uploads) are delivered on the main thread, where
     * the screens' handlers touch their views. Screens that register in onCreate, to catch events
     * posted while they start, and again in onResume, paired with onPause, stay registered once.
     */
    private static class AppBus extends Bus {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Identity set, so two different subscribers that are equal by equals are still tracked
         * apart.
         */
        private final Set<Object> registered =
                Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

        AppBus() {
            // ANY lets Otto accept calls from every thread; post decides which thread the handlers
            // run on.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void register(Object object) {
            synchronized (registered) {
                if (registered.contains(object)) {
                    return;
                }
                super.register(object);
                registered.add(object);
            }
        }

        @Override
        public void unregister(Object object) {
            synchronized (registered) {
                // Removed first, so if Otto's unregister throws, the object can still register
                // again.
                registered.remove(object);
                super.unregister(object);
            }
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // Delivery happens later on the main thread, after this post has already returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppBus.super.post(event);
                    }
                });
            }
        }
    }
}
