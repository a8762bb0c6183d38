/*
 * Converts the Baidu recogniser's callback events into handler messages, with an IStatus code as
 * what and a text as obj. Ready, begin, end, finish and exit each map to one status and a fixed
 * word, while partial events carry the recognised text. Any other event, such as volume or audio
 * data, sends nothing.
 */
package com.minonix.iportal.bdvoice;

import android.os.Handler;
import android.os.Message;

import com.baidu.speech.EventListener;
import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the recogniser's events into handler messages: what is the IStatus state and obj a
 * String, either a state word ("readied", "speaking", "stoped", "current_over", "error", "free"),
 * "message" + the partial text, or the final text. With no handler nothing is sent.
 */
public class CustomeMessageStatusRecogListener implements EventListener, IStatus {

    private final Handler handler;

    public CustomeMessageStatusRecogListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if (SpeechConstant.CALLBACK_EVENT_ASR_READY.equals(name)) {
            send(STATUS_READY, "readied");
        } else if (SpeechConstant.CALLBACK_EVENT_ASR_BEGIN.equals(name)) {
            send(STATUS_SPEAKING, "speaking");
        } else if (SpeechConstant.CALLBACK_EVENT_ASR_END.equals(name)) {
            send(STATUS_RECOGNITION, "stoped");
        } else if (SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL.equals(name)) {
            onPartial(params);
        } else if (SpeechConstant.CALLBACK_EVENT_ASR_FINISH.equals(name)) {
            JSONObject json = parse(params);
            // A finish with a non-zero "error" reports "error"; a finish whose params are missing
            // or not JSON counts as success.
            if (json != null && json.optInt("error", 0) != 0) {
                send(STATUS_FINISHED, "error");
            } else {
                send(STATUS_FINISHED, "current_over");
            }
        } else if (SpeechConstant.CALLBACK_EVENT_ASR_EXIT.equals(name)) {
            send(STATUS_NONE, "free");
        }
    }

    private void onPartial(String params) {
        JSONObject json = parse(params);
        if (json == null) {
            return;
        }
        // Only the first candidate text is sent; an empty or missing candidate list sends nothing.
        JSONArray results = json.optJSONArray("results_recognition");
        if (results == null || results.length() == 0) {
            return;
        }
        String text = results.optString(0);
        String type = json.optString("result_type");
        if ("partial_result".equals(type)) {
            // The "message" prefix lets the receiver tell interim text from state words that share
            // a status code.
            send(STATUS_SPEAKING, "message" + text);
        } else if ("final_result".equals(type)) {
            // Final text uses the same STATUS_FINISHED as the "current_over" and "error" words, so
            // the receiver has to tell them apart by the text.
            send(STATUS_FINISHED, text);
        }
    }

    /**
     * Returns null for null, empty or malformed params instead of throwing.
     */
    private JSONObject parse(String params) {
        if (params == null || params.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(params);
        } catch (Exception e) {
            return null;
        }
    }

    private void send(int status, String text) {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, status, text));
        }
    }
}
