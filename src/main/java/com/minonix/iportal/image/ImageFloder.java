/*
 * Data holder filled by an image-folder scan; setDir also derives the display name.
 */
package com.minonix.iportal.image;

/**
 * A folder of images: its directory, the cover image and how many images it holds.
 */
public class ImageFloder {

    private String dir;
    private String firstImagePath;
    private String name;
    /**
     * Zero until setCount is called.
     */
    private int count;

    public String getDir() {
        return dir;
    }

    /**
     * The name is the last part of the directory with its leading "/", e.g. "/Camera".
     */
    public void setDir(String dir) {
        this.dir = dir;
        // dir must be non-null and contain a "/": in "/sdcard/DCIM/Camera" the last slash is at
        // index 12, which gives "/Camera"; with no slash, substring(-1) throws.
        this.name = dir.substring(dir.lastIndexOf("/"));
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
