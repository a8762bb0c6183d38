/*
 * A single no-argument callback for a tapped URL; the callee receives no details about the link.
 */
package com.minonix.iportal.util;

public interface OnUrlClickListener {

    void onClickUrl();
}
