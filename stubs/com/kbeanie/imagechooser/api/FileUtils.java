// Stand-in for kbeanie image-chooser-library 1.5 (com.kbeanie.imagechooser.api), which no registry serves.
package com.kbeanie.imagechooser.api;

import android.os.Environment;

import java.io.File;

public class FileUtils {
    /** The folder of that name on external storage, made if missing. */
    public static String getDirectory(String foldername) {
        File directory = new File(Environment.getExternalStorageDirectory(), foldername);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory.getAbsolutePath();
    }
}
