/*
 * An immutable holder bundling a recogniser, its status listener and its start parameters, so a
 * dialog can start recognition with all three.
 */
package com.minonix.iportal.bdvoice;

import java.util.Map;

/**
 * What a recognition dialog needs to start: the recogniser, its listener and the start
 * parameters. The application keeps the current one.
 */
public class DigitalDialogInput {

    private final MyRecognizer myRecognizer;
    private final CustomeMessageStatusRecogListener listener;
    /**
     * Held by reference, not copied; later changes the caller makes to the map show through
     * getStartParams.
     */
    private final Map<String, Object> startParams;

    public DigitalDialogInput(MyRecognizer myRecognizer, CustomeMessageStatusRecogListener listener,
                              Map<String, Object> startParams) {
        this.myRecognizer = myRecognizer;
        this.listener = listener;
        this.startParams = startParams;
    }

    public MyRecognizer getMyRecognizer() {
        return myRecognizer;
    }

    public CustomeMessageStatusRecogListener getListener() {
        return listener;
    }

    public Map<String, Object> getStartParams() {
        return startParams;
    }
}
