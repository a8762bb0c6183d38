// Stand-in for the vivo push SDK (com.vivo.push); vivo push is a service not rebuilt here: it reports
// itself unsupported, so the app falls back to its other push path; nothing registers.
package com.vivo.push.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UPSNotificationMessage implements Serializable {
    private final HashMap<String, String> params = new HashMap<String, String>();
    private int skipType;
    private String skipContent;

    public Map<String, String> getParams() {
        return params;
    }

    public int getSkipType() {
        return skipType;
    }

    public void setSkipType(int skipType) {
        this.skipType = skipType;
    }

    public String getSkipContent() {
        return skipContent;
    }

    public void setSkipContent(String skipContent) {
        this.skipContent = skipContent;
    }
}
