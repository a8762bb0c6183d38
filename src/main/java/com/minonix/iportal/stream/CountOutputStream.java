/*
 * Wraps another stream, counting single-byte writes and notifying an optional callback before each
 * byte is passed on; flush and close go straight through to the wrapped stream.
 */
package com.minonix.iportal.stream;

import java.io.IOException;
import java.io.OutputStream;

public class CountOutputStream extends OutputStream {
    private OutputStream out;
    private long writeCount;
    private OnDataWrite onDataWrite;

    public CountOutputStream(OutputStream out) {
        this.out = out;
    }

    public CountOutputStream(OutputStream out, OnDataWrite callback) {
        this.out = out;
        onDataWrite = callback;
    }

    @Override
    public void write(int i) throws IOException {
        // The count rises before the callback runs, so getWriteCount called inside onWrite already
        // includes the byte about to be written.
        writeCount++;
        if (onDataWrite != null) {
            onDataWrite.onWrite(this);
        }
        out.write(i);
    }

    public long getWriteCount() {
        return writeCount;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    public interface OnDataWrite {
        void onWrite(CountOutputStream outputStream);
    }

}
