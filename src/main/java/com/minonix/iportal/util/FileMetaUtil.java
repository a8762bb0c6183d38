/*
 * getFileMeta streams the whole file once through one MD5 digest. It then opens the file twice
 * more through partDigest to hash a prefix and a suffix, and hex-encodes all three into a
 * FileMeta. An unreadable file yields three empty strings rather than an exception.
 */
package com.minonix.iportal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The signature by which the message server recognises a file it already holds (second upload):
 * MD5 of the whole file, of its first PART_SIZE bytes and of its last PART_SIZE bytes (the whole
 * file for both when it is shorter), as lower-case hex.
 */
public class FileMetaUtil {

    public static final int PART_SIZE = 8 * 1024;

    public static class FileMeta {
        private final String md5;
        private final String header;
        private final String tail;

        FileMeta(String md5, String header, String tail) {
            this.md5 = md5;
            this.header = header;
            this.tail = tail;
        }

        public String getMd5() {
            return md5;
        }

        public String getHeader() {
            return header;
        }

        public String getTail() {
            return tail;
        }
    }

    public static FileMeta getFileMeta(File file) {
        try {
            MessageDigest full = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            FileInputStream in = new FileInputStream(file);
            try {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    full.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            long length = file.length();
            // The part size is capped at the file length so reads never pass the end. A 3000-byte
            // file gives part 3000 at offsets 0 and 0, so header and tail equal the full digest. A
            // 20000-byte file gives 8192 bytes read at 0 and at 11808.
            int part = (int) Math.min(PART_SIZE, length);
            return new FileMeta(hex(full.digest()), hex(partDigest(file, 0, part)),
                    hex(partDigest(file, length - part, part)));
        } catch (IOException e) {
            SeuLogUtil.error(e);
            // Callers get empty strings, never null, so they must treat "" as having no signature.
            return new FileMeta("", "", "");
        } catch (NoSuchAlgorithmException e) {
            // MD5 must be provided by every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * readFully throws EOFException when fewer than size bytes remain, so offset plus size must
     * not pass the file length; the cap in getFileMeta ensures that.
     */
    private static byte[] partDigest(File file, long offset, int size) throws IOException, NoSuchAlgorithmException {
        byte[] bytes = new byte[size];
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(offset);
            raf.readFully(bytes);
        } finally {
            raf.close();
        }
        return MessageDigest.getInstance("MD5").digest(bytes);
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Each byte gives two digits, high nibble first, and the masks stop negative bytes
            // from sign-extending. For example, 0x0a becomes "0a", so the output is always two
            // characters per byte.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
