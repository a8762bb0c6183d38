// Stand-in for the OPPO (heytap) push SDK (com.heytap.mcssdk); OPPO push is a service not rebuilt here:
// it reports itself unsupported, so the app falls back to its other push path; nothing registers.
package com.heytap.mcssdk.mode;

public class AppMessage {
    private String content;

    public AppMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
