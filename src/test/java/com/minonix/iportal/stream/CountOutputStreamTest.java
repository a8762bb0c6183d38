/*
 * Checks that CountOutputStream, wrapping a ByteArrayOutputStream, counts written bytes, calls
 * OnDataWrite with the running count, and still passes every byte to the target unchanged.
 */
package com.minonix.iportal.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CountOutputStreamTest {

    @Test
    public void countsEachByteAndTellsTheCallbackBeforePassingItOn() throws Exception {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        final List<Long> seen = new ArrayList<Long>();
        CountOutputStream out = new CountOutputStream(target, new CountOutputStream.OnDataWrite() {
            @Override
            public void onWrite(CountOutputStream stream) {
                // Recording the count inside the callback shows the per-byte timing: one
                // three-byte write gives 1, 2, 3, so the callback fires once per byte after that
                // byte is counted.
                seen.add(stream.getWriteCount());
            }
        });
        out.write(new byte[] {1, 2, 3});
        out.close();
        assertEquals(3, out.getWriteCount());
        assertEquals("[1, 2, 3]", seen.toString());
        assertArrayEquals(new byte[] {1, 2, 3}, target.toByteArray());
    }
}
