/*
 * Callback pair for a confirm dialog: confirming must be handled, while cancelling has an empty
 * default.
 */
package com.minonix.iportal.util;

/**
 * Answer of a confirm dialog from AlertDialogUtil. Cancelling does nothing unless overridden.
 */
public abstract class AlertDialogConfirmListener {

    public abstract void onConfirm();

    public void onCancel() {
    }
}
