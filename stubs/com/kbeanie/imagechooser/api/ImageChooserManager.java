// Stand-in for kbeanie image-chooser-library 1.5 (com.kbeanie.imagechooser.api), which no registry serves.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture from the gallery (type 291) or takes one with the camera (type 294), copies it
 * into the given folder and hands it, with two scaled-down copies, to the listener.
 */
public class ImageChooserManager {
    public static final int REQUEST_PICK_PICTURE = 291;
    public static final int REQUEST_CAPTURE_PICTURE = 294;

    private final Activity activity;
    private final int type;
    private final String foldername;
    private final boolean shouldCreateThumbnails;
    private ImageChooserListener listener;
    private String filePath;

    public ImageChooserManager(Activity activity, int type, String foldername, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.foldername = foldername;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /** Starts the picker or the camera; for the camera returns the path the photo will be written to. */
    public String choose() throws Exception {
        if (listener == null) {
            throw new IllegalArgumentException("ImageChooserListener not set");
        }
        if (type == REQUEST_PICK_PICTURE) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, type);
            return null;
        } else if (type == REQUEST_CAPTURE_PICTURE) {
            filePath = FileUtils.getDirectory(foldername) + File.separator + System.currentTimeMillis() + ".jpg";
            File file = new File(filePath);
            // On API 24 and above the photo's address is a content URI from a FileProvider whose
            // authority is the package name plus ".fileprovider", so getUriForFile fails unless
            // the manifest declares one; the library passes Uri.fromFile here on every Android
            // version.
            Uri uri = Build.VERSION.SDK_INT >= 24
                    ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, type);
            return filePath;
        }
        throw new IllegalArgumentException("Cannot choose for type " + type);
    }

    /** The camera path kept across a recreated activity. */
    public void reinitialize(String path) {
        filePath = path;
    }

    /** Handles the picker's or camera's result, in the background; the listener is called from there. */
    public void submit(final int requestCode, final Intent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String original;
                    // Any request code other than 294 is handled as a gallery result, and a code
                    // that differs from this manager's type is not refused, unlike the library,
                    // which reports such a result to onError.
                    if (requestCode == REQUEST_CAPTURE_PICTURE) {
                        original = filePath;
                    } else if (data != null && data.getData() != null) {
                        original = copyToFolder(data.getData());
                    } else {
                        listener.onError("No image chosen");
                        return;
                    }
                    if (original == null || !new File(original).exists()) {
                        listener.onError("Image file not found");
                        return;
                    }
                    String thumb = original;
                    String small = original;
                    if (shouldCreateThumbnails) {
                        thumb = scaled(original, 2, "_thumb");
                        small = scaled(original, 4, "_thumb_small");
                    }
                    listener.onImageChosen(new ChosenImage(original, thumb, small));
                } catch (IOException e) {
                    listener.onError(e.getMessage());
                }
            }
        }).start();
    }

    private String copyToFolder(Uri uri) throws IOException {
        String path = FileUtils.getDirectory(foldername) + File.separator + System.currentTimeMillis() + ".jpg";
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        OutputStream out = new FileOutputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return path;
    }

    private static String scaled(String original, int sampleSize, String suffix) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(original, options);
        if (bitmap == null) {
            return original;
        }
        int dot = original.lastIndexOf('.');
        String path = (dot > 0 ? original.substring(0, dot) : original) + suffix + ".jpg";
        OutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return path;
    }
}
