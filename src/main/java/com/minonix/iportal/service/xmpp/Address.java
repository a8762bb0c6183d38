/*
 * A two-part address that is parsed from, or printed as, text with ":" between the protocol and
 * the path.
 */
package com.minonix.iportal.service.xmpp;

/**
 * An IM address written "protocol:path", e.g. "u:12" for a user, "b:0" for a message box.
 */
public class Address {

    private String protocol;
    private String path;

    /**
     * Splits at the first ":"; without one the protocol is empty and the whole text is the path.
     */
    public Address(String address) {
        // Splitting at the first colon keeps any later colons in the path, e.g. "u:a:b" gives
        // protocol "u" and path "a:b". A null address gives an empty protocol and a null path.
        int index = address == null ? -1 : address.indexOf(':');
        if (index < 0) {
            this.protocol = "";
            this.path = address;
        } else {
            this.protocol = address.substring(0, index);
            this.path = address.substring(index + 1);
        }
    }

    public Address(String protocol, String path) {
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
        // The colon is always printed, so an address parsed without one prints with a leading ":".
        return protocol + ":" + path;
    }
}
