package com.minonix.iportal.service.js;

/**
 * The window id of a web page, written "protocol:path": "a" or "m" with an app id, "w" with a
 * component (widget) id.
 */
public class JSAddress {

    private String protocol;
    private String path;

    /**
     * Splits at the first ":"; without one the protocol is empty and the whole text is the path.
     */
    public JSAddress(String address) {
        int index = address == null ? -1 : address.indexOf(':');
        if (index < 0) {
            this.protocol = "";
            this.path = address;
        } else {
            this.protocol = address.substring(0, index);
            this.path = address.substring(index + 1);
        }
    }

    public JSAddress(String protocol, String path) {
        this.protocol = protocol;
        this.path = path;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return protocol + ":" + path;
    }
}
