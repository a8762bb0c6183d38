/*
 * Static file helpers: zipFiles walks a file or folder tree into a ZipOutputStream the caller
 * owns, UnZipFolder writes each entry of an archive under an output folder, and renameFile moves
 * files, falling back to a byte copy. All three share the private copy loop, which leaves closing
 * its streams to the caller. zipFiles and move log IOExceptions and carry on, while UnZipFolder
 * throws them.
 */
package com.minonix.iportal.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip packing (feedback pictures), unpacking (downloaded app packages) and file moves.
 */
public class ZipUtil {

    /**
     * Adds a file, or a folder with everything in it, to zos under base; a file is stored as
     * entryName when one is given.
     */
    public static void zipFiles(File file, ZipOutputStream zos, String base, String entryName) {
        try {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                // Entries inside a folder are named base + folder name + "/", so base "" and a
                // folder pics holding a.jpg give "pics/a.jpg"; entryName is passed as null below,
                // so only the top-level file can be renamed.
                String dir = base + file.getName() + "/";
                if (children != null) {
                    for (File child : children) {
                        zipFiles(child, zos, dir, null);
                    }
                }
                // A folder gets no entry of its own, so an empty folder is left out of the
                // archive.
                return;
            }
            zos.putNextEntry(new ZipEntry(base + (entryName != null && entryName.length() > 0 ? entryName : file.getName())));
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                copy(in, zos);
            } finally {
                in.close();
            }
            // zos itself stays open; the caller must finish and close it after the last file.
            zos.closeEntry();
        } catch (IOException e) {
            SeuLogUtil.error(e);
        }
    }

    /** unpacks the zip file into the folder outPath */
    public static void UnZipFolder(File zipFile, String outPath) throws Exception {
        File outDir = new File(outPath);
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(outDir, entry.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
                // outDir and stops the whole unpack with an IOException; files already written
                // stay.
                String outDirPath = outDir.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(outDirPath) && !targetPath.startsWith(outDirPath + File.separator)) {
                    throw new IOException("Zip entry lies outside the output folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made here because an archive need not list folder entries
                // before the files in them.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    // copy reads in only up to the end of the current entry, then the loop moves
                    // on to the next one.
                    copy(in, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    /** moves the file at from to the path to and returns the file at its new place */
    public static File renameFile(String from, String to) {
        return move(new File(from), new File(to));
    }

    /** renames the file within its folder */
    public static File renameFile(File from, String newName) {
        return move(from, new File(from.getParentFile(), newName));
    }

    private static File move(File from, File to) {
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        // renameTo fails across file systems; if from still exists, its bytes are copied and from
        // is deleted. The path to is returned in every case.
        if (!from.renameTo(to) && from.exists()) {
            // another file system: copy instead
            try {
                InputStream in = new FileInputStream(from);
                OutputStream out = new FileOutputStream(to);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
                from.delete();
            } catch (IOException e) {
                SeuLogUtil.error(e);
            }
        }
        return to;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
