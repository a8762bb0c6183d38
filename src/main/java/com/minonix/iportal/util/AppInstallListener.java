/*
 * Callback for an install result; success must be handled, failure defaults to nothing.
 */
package com.minonix.iportal.util;

/**
 * Result of an app install started through AppOperationUtil. A failure does nothing unless
 * overridden.
 */
public abstract class AppInstallListener {

    public abstract void onInstallSuccess();

    public void onInstallFailure() {
    }
}
