package com.minonix.iportal.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's part of the start: not a test (Start runs it). */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() {
    }
}
