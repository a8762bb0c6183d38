/*
 * Unit checks of helpers in the util package; each test stands alone. AESOperator output is
 * decrypted by hand with the JDK Cipher. SignuatureUtil's query string is compared with a
 * hand-built one. FileMetaUtil's hashes are compared with MessageDigest results, and StringUtil
 * and ReflectUtil are tried on edge inputs. Only the AES test needs the Application, passed in
 * through SeuMobileUtil.setContext before the first encrypt.
 */
package com.minonix.iportal.util;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules the login, Wi-Fi and file-send jobs rest on: stored credentials decrypt back, the Wi-Fi
 * query is signed over its sorted parameters, the second-upload signature, and empty-text checks.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreUtilRulesTest {

    @Test
    public void aesEncryptionDecryptsBackWithTheKeptKeyAndAFreshIv() throws Exception {
        SeuMobileUtil.setContext(RuntimeEnvironment.getApplication());
        String a = AESOperator.getInstance().encrypt("张三 pass1");
        String b = AESOperator.getInstance().encrypt("张三 pass1");
        // Two encryptions of the same text differ because each carries a fresh IV; the loop splits
        // the decoded Base64 into that 16-byte IV and the ciphertext after it.
        assertNotEquals(a, b);
        for (String text : new String[]{a, b}) {
            byte[] all = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(AESOperator.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, AESOperator.getInstance().key(), new IvParameterSpec(Arrays.copyOf(all, 16)));
            assertEquals("张三 pass1", new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8"));
        }
    }

    @Test
    public void wifiQueryIsSignedOverSortedPlainParameters() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", "a b");
        params.put("password", "x=1");
        params.put("timestamp", "42");
        // The signature is the MD5 of the parameters sorted by key with raw values, while the
        // returned query URL-encodes them: x=1 becomes x%3D1 and a b becomes a+b, with sign
        // appended last.
        String plain = "password=x=1&timestamp=42&username=a b";
        assertEquals("password=x%3D1&timestamp=42&username=a+b&sign=" + MdUtil.MD5(plain), SignuatureUtil.sign(params));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MdUtil.MD5("abc"));
        // A null input gives the empty string, not an exception.
        assertEquals("", MdUtil.MD5_key(null));
    }

    @Test
    public void fileSignatureHashesWholeFileHeadAndTail() throws Exception {
        // Three parts' worth of bytes, so the head (the first PART_SIZE bytes) and the tail (the
        // last PART_SIZE bytes) each differ from the whole-file hash.
        byte[] data = new byte[FileMetaUtil.PART_SIZE * 3];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        File big = File.createTempFile("meta", ".bin");
        FileOutputStream out = new FileOutputStream(big);
        out.write(data);
        out.close();
        FileMetaUtil.FileMeta meta = FileMetaUtil.getFileMeta(big);
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
        assertEquals(hex(md.digest(data)), meta.getMd5());
        assertEquals(hex(md.digest(Arrays.copyOf(data, FileMetaUtil.PART_SIZE))), meta.getHeader());
        assertEquals(hex(md.digest(Arrays.copyOfRange(data, data.length - FileMetaUtil.PART_SIZE, data.length))), meta.getTail());

        File small = File.createTempFile("meta", ".txt");
        out = new FileOutputStream(small);
        out.write("hi".getBytes("UTF-8"));
        out.close();
        meta = FileMetaUtil.getFileMeta(small);
        // A two-byte file is shorter than one part, so its header and tail both equal the
        // whole-file MD5.
        assertEquals(meta.getMd5(), meta.getHeader());
        assertEquals(meta.getMd5(), meta.getTail());
    }

    @Test
    public void emptyTextAndUnreadableJson() {
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(" "));
        // isEmpty treats null and whitespace-only text as empty, but not 0null.
        assertFalse(StringUtil.isEmpty("0null"));
        // Unparsable JSON gives null instead of throwing, and a map survives the round trip
        // through toJsonString.
        assertNull(ReflectUtil.fromJsonString("not json", Map.class));
        Map<String, String> map = new HashMap<String, String>();
        map.put("app1", "token");
        assertEquals(map, ReflectUtil.fromJsonString(ReflectUtil.toJsonString(map), Map.class));
    }

    /**
     * Lowercase two-digit hex per byte, the form the FileMeta getters are compared against.
     */
    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
