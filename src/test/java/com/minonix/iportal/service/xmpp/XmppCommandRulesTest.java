/*
 * Checks two pieces of the live-message path without starting the app. MessageParser turns a
 * Command's toString form back into a Command. IQResolver, a singleton that holds handlers by id,
 * expires handlers whose time has passed. Because the resolver outlives each test, every handler
 * registered here is removed again, either by the timeout or by the unregister at the end.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Application;
import android.os.Looper;

import com.minonix.iportal.broadcast.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules the live-message job rests on: a server command (xmpptype 2) body parses back into its
 * method and params, and a command whose answer never comes fails with the timeout code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmppCommandRulesTest {

    @Test
    public void commandBodyParsesBackToMethodAndParams() {
        Command sent = new Command();
        sent.setMethod("forceOffline");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("date", "2026-12-14 10:00");
        params.put("fromDeviceName", "Pixel");
        sent.setParams(params);

        // A round trip: whatever toString writes, parseCommand must read back, with params
        // returned as a map keyed by name.
        Command parsed = MessageParser.getInstance().parseCommand(sent.toString());
        assertEquals("forceOffline", parsed.getMethod());
        assertEquals("2026-12-14 10:00", parsed.getParams().get("date"));
        assertEquals("Pixel", parsed.getParams().get("fromDeviceName"));

        // Text that is not JSON, and JSON without a method, both give null rather than a Command.
        assertNull(MessageParser.getInstance().parseCommand("hello"));
        assertNull(MessageParser.getInstance().parseCommand("{\"params\":{}}"));
    }

    @Test
    public void unansweredCommandFailsWithTimeoutCodeAndAnsweredOneIsKept() {
        final int[] failure = {-1};
        // Built with 0, this handler is expired by a check at now plus 1 ms; the no-argument
        // handler below is not.
        IQResponseHandler late = new IQResponseHandler(0) {
            @Override
            protected void success(String data) {
            }

            @Override
            protected void failure(int errorType, String msg) {
                failure[0] = errorType;
            }
        };
        IQResponseHandler waiting = new IQResponseHandler() {
            @Override
            protected void success(String data) {
            }

            @Override
            protected void failure(int errorType, String msg) {
            }
        };
        IQResolver.getInstance().register("late", late);
        IQResolver.getInstance().register("waiting", waiting);

        // A check time 1 ms after now expires the first handler; idling the main looper lets any
        // posted callback run before failure[0] is read.
        IQResolver.getInstance().checkOverTime(System.currentTimeMillis() + 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(IQResponseHandler.ERROR_101_TIMEOVER, failure[0]);
        // The expired handler is removed and the waiting one kept; the unregister below stops it
        // leaking into later tests that share the singleton.
        assertNull(IQResolver.getInstance().getIQResponseHandler("late"));
        assertNotNull(IQResolver.getInstance().getIQResponseHandler("waiting"));
        IQResolver.getInstance().unregister("waiting");
    }
}
