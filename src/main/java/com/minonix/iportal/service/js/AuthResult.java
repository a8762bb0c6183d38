/*
 * Reads the status and the result code out of an authorisation result map. The constructor copies
 * resultStatus as it is and scans the "result" string pair by pair for result_code, ignoring all
 * other keys.
 */
package com.minonix.iportal.service.js;

import java.util.Map;

/**
 * The map Alipay returns from an authorisation: "resultStatus" and "result", the latter written
 * key="value"&amp;key="value"; its "result_code" is "200" on success.
 */
public class AuthResult {

    private String resultStatus;
    private String resultCode;

    /**
     * With removeBrackets the quotes around each value of "result" are dropped.
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        // Without a "result" entry, resultCode stays null.
        if (result == null) {
            return;
        }
        // Example: success="true"&result_code="200" gives resultCode 200 with removeBrackets, and
        // "200" with its quotes without it. Pairs with no '=' or with '=' first are skipped, and
        // if result_code appears twice the last one wins.
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("result_code")) {
                String value = pair.substring(eq + 1);
                if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                resultCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }
}
