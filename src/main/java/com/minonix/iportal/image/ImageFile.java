/*
 * Value object for a picked image whose identity is its path alone; the thumbnail path is extra
 * data that equality ignores, so sets and maps keyed by it treat files with the same path as one.
 */
package com.minonix.iportal.image;

import java.io.Serializable;

/**
 * An image on the device, chosen by path; two ImageFiles with the same path are equal.
 */
public class ImageFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String path;
    private String thumbPath;

    public ImageFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageFile)) {
            return false;
        }
        String otherPath = ((ImageFile) o).path;
        return path == null ? otherPath == null : path.equals(otherPath);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal paths give equal hashes, and a null path hashes to 0, like every
        // other file with a null path.
        return path == null ? 0 : path.hashCode();
    }
}
