/*
 * Builds Android progress dialogs in several styles and shows them at once. Every factory returns
 * the caller's dialog untouched while it is still showing; otherwise it builds, configures and
 * shows a new one. Callers must therefore store the returned value and pass it back on the next
 * call, or dialogs stack up. The variants differ in where the message comes from, spinner or
 * horizontal style, whether back or outside touches close the dialog, and whether cancelling
 * aborts a RequestHandle through the shared SeuHttpClient.
 */
package com.minonix.iportal.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.loopj.android.http.RequestHandle;
import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuHttpClient;

public class CommonProgressDialog {


    public static ProgressDialog createCommonProgressDialog(Activity activity,
                                                            ProgressDialog progressDialog) {
        // A null or hidden dialog is replaced by a fresh one and the old reference is dropped, so
        // a dismissed dialog is never shown again.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(activity.getResources().getString(
                    R.string.xlistview_header_hint_loading));
            progressDialog.setIndeterminate(false);
            // The back key closes this dialog, but no cancel listener is attached, so the caller
            // is not notified.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        return progressDialog;
    }


    /**
     * Uses the same loading text as the common dialog but stays up until code dismisses it.
     */
    public static ProgressDialog createLoginProgressDialog(Activity activity,
                                                           ProgressDialog progressDialog) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(activity.getResources().getString(
                    R.string.xlistview_header_hint_loading));
            progressDialog.setIndeterminate(false);
            // Neither the back key nor a touch outside closes this dialog, so the caller must
            // dismiss it itself.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        return progressDialog;
    }

    /**
     * Shows a caller-supplied message instead of the loading string resource.
     */
    public static ProgressDialog createCommonProgressDialog(Activity activity,
                                                            ProgressDialog progressDialog, String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            // Skips show() for a finishing activity, where attaching a window would fail; the
            // dialog is still returned unshown, so the next call builds another.
            if(!activity.isFinishing()) {
                progressDialog.show();
            }
        }

        return progressDialog;
    }

    /**
     * For callers that have only a Context; unlike the Activity overload, it shows the dialog
     * without checking whether the host is finishing.
     */
    public static ProgressDialog createCommonProgressDialog(Context context,
                                                            ProgressDialog progressDialog, String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        return progressDialog;
    }

    public static ProgressDialog createDownloadProgressDialog(
            Context context, ProgressDialog progressDialog,
            final RequestHandle handle) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            // The horizontal bar runs from 0 to 100, so callers pass progress as a percentage; for
            // example, 512 of 2048 bytes becomes setProgress(25).
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getResources().getString(
                    R.string.download_tips));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Cancelling with the back key asks the shared client to abort the given request; with
            // a null handle the dialog just closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (handle == null)
                        return;
                    // The listener captures the handle passed in at creation, so requests started
                    // later are not affected.
                    SeuHttpClient.getClient().cancel(handle);
                    Log.e("setOnCancelListener", "onCancel");
                }
            });
            progressDialog.show();
        }
        return progressDialog;
    }

    /**
     * Horizontal download bar without a cancel hook; cancelling only closes the dialog.
     */
    public static ProgressDialog createDownloadProgressDialog(
            Context context, ProgressDialog progressDialog, String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The caller's text is appended directly to the download tip resource, with no
            // separator.
            progressDialog.setMessage(context.getResources().getString(
                    R.string.download_tips) + message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        return progressDialog;
    }

    public static ProgressDialog createGetContactProgressDialog(
            Context context, ProgressDialog progressDialog, String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        return progressDialog;
    }

    public static ProgressDialog createDownloadProgressDialog(
            Context context, ProgressDialog progressDialog, String message,
            final RequestHandle handle) {
        // Uses the same cancel-aborts-request wiring as the horizontal variant, but with a spinner
        // and an appended message.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(
                    R.string.download_tips) + message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (handle == null)
                        return;
                    SeuHttpClient.getClient().cancel(handle);
                    Log.e("setOnCancelListener", "onCancel");
                }
            });
            progressDialog.show();
        }

        return progressDialog;
    }

    /**
     * Spinner with caller text whose back-key cancel aborts the handle's request; touches outside
     * the dialog are ignored.
     */
    public static ProgressDialog createCommonProgressDialog(Context context,
                                                            ProgressDialog progressDialog, String message, final RequestHandle handle) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (handle == null)
                        return;
                    SeuHttpClient.getClient().cancel(handle);
                    Log.e("setOnCancelListener", "onCancel");
                }
            });
            progressDialog.show();
        }

        return progressDialog;
    }

}
