/*
 * Encrypts text with AES-CBC under one app-wide key. key() loads the key once from persisted
 * settings, or creates 16 random bytes and saves them as Base64 when none is stored, then caches
 * the SecretKeySpec. encrypt draws a new 16-byte IV per call, so equal texts give different
 * output, and puts the IV in front of the cipher text.
 */
package com.minonix.iportal.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 encryption of the login name and password kept on the device. The key is
 * made at random on first use and kept in the app's private settings; each text gets a fresh IV,
 * which leads the cipher text. Output: Base64 (NO_WRAP) of IV + cipher text.
 */
public class AESOperator {

    static final String KEY_PREF = "aes_operator_key";
    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Created on first use under the class lock in getInstance.
     */
    private static AESOperator instance;
    private final SecureRandom random = new SecureRandom();
    private SecretKeySpec key;

    private AESOperator() {
    }

    public static synchronized AESOperator getInstance() {
        if (instance == null) {
            instance = new AESOperator();
        }
        return instance;
    }

    /**
     * Synchronized, so two threads on first use cannot each generate and save a different key.
     */
    synchronized SecretKeySpec key() {
        if (key == null) {
            PreferenceUtil pref = PreferenceUtil.getInstance(SeuMobileUtil.getContext());
            String stored = pref.queryPersistSysString(KEY_PREF);
            byte[] raw;
            // An empty stored value counts as no key.
            if (stored == null || stored.length() == 0) {
                raw = new byte[16];
                random.nextBytes(raw);
                pref.savePersistSys(KEY_PREF, Base64.encodeToString(raw, Base64.NO_WRAP));
            } else {
                raw = Base64.decode(stored, Base64.NO_WRAP);
            }
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            // PKCS5 pads to the next multiple of 16 bytes. For example, 5 UTF-8 bytes become 16,
            // plus the 16-byte IV gives 32 bytes, which is 44 Base64 characters.
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
