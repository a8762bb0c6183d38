/*
 * Adds no behaviour to Address: both constructors pass their arguments straight on, so Address
 * does all parsing and formatting.
 */
package com.minonix.iportal.service.js;

import com.minonix.iportal.service.xmpp.Address;

/**
 * The window id of a web page, written "protocol:path" as an IM address is: "a" or "m" with an
 * app id, "w" with a component (widget) id.
 */
public class JSAddress extends Address {

    public JSAddress(String address) {
        super(address);
    }

    public JSAddress(String protocol, String path) {
        super(protocol, path);
    }
}
