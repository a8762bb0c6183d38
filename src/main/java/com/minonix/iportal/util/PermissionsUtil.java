/*
 * The two check methods find which permissions of their set are still missing through denied. They
 * then either call the listener at once or raise the system request. checkPermissionsIsAllGranted
 * only reports the missing ones of the start set and never requests. When a request is raised, no
 * listener is called here, and the activity must continue on its own.
 */
package com.minonix.iportal.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests (API 23+). The results come back to the activity's
 * onRequestPermissionsResult with REQUEST_DANGROUS_PERMISSIONS.
 */
public class PermissionsUtil {

    /**
     * Both sets use the same request code, so the activity's result handler cannot tell them apart
     * by code.
     */
    public static final int REQUEST_DANGROUS_PERMISSIONS = 1001;

    /** phone state and storage, which the start needs (device id, file store) */
    private static final String[] X_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] FILE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Called synchronously, and only when nothing is missing.
     */
    public interface NonePermissions2Apply {
        void onNonePermissions2Apply();
    }

    /**
     * Called synchronously, always with a list and never null.
     */
    public interface PermissionIsAllGranted {
        void onPermissionIsAllGranted(List<String> permission2ApplyList);
    }

    public static void checkXPermissions(Activity activity, NonePermissions2Apply listener) {
        check(activity, X_PERMISSIONS, listener);
    }

    public static void checkFilePermissions(Activity activity, NonePermissions2Apply listener) {
        check(activity, FILE_PERMISSIONS, listener);
    }

    /** hands the still-denied permissions of the start set to the listener (empty when all granted) */
    public static void checkPermissionsIsAllGranted(Activity activity, PermissionIsAllGranted listener) {
        listener.onPermissionIsAllGranted(denied(activity, X_PERMISSIONS));
    }

    private static void check(Activity activity, String[] permissions, NonePermissions2Apply listener) {
        List<String> toApply = denied(activity, permissions);
        if (toApply.isEmpty()) {
            listener.onNonePermissions2Apply();
        } else {
            // Only the missing permissions are passed, so the system dialog asks for nothing
            // already granted.
            ActivityCompat.requestPermissions(activity, toApply.toArray(new String[toApply.size()]),
                    REQUEST_DANGROUS_PERMISSIONS);
        }
    }

    private static List<String> denied(Activity activity, String[] permissions) {
        List<String> list = new ArrayList<String>();
        for (String p : permissions) {
            // from Android 13 the storage permissions are no longer granted to apps; skip them there
            if (Build.VERSION.SDK_INT >= 33 && p.endsWith("_EXTERNAL_STORAGE")) {
                continue;
            }
            // Before API 23 declared permissions are granted at install, so nothing is requested
            // there and the listener fires at once.
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                list.add(p);
            }
        }
        return list;
    }
}
