/*
 * Two outcomes an opener reports: opening failed, or the app was deleted.
 */
package com.minonix.iportal.util;

/**
 * Outcome of opening an app that could not be opened: it failed, or it has been deleted.
 */
public interface AppOpenListener {

    void onOpenFailure();

    void onDelete();
}
