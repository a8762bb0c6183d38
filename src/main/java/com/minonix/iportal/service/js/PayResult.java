/*
 * Copies resultStatus and result out of Alipay's result map when constructed and exposes them
 * read-only. A key missing from the map gives null.
 */
package com.minonix.iportal.service.js;

import java.util.Map;

/**
 * The map Alipay returns from a payment: "resultStatus" ("9000" is paid) and "result".
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
