/*
 * Callback for a React Native package install; subclasses must handle success and may handle
 * failure.
 */
package com.minonix.iportal.util;

/**
 * Result of a React Native bundle install started through ReactNativeUtil. A failure does nothing
 * unless overridden.
 */
public abstract class ReactInstallListener {

    public abstract void onInstallSuccess();

    public void onInstallFailure() {
    }
}
