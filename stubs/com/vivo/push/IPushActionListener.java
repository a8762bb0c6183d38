// Stand-in for the vivo push SDK (com.vivo.push); vivo push is a service not rebuilt here: it reports
// itself unsupported, so the app falls back to its other push path; nothing registers.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
