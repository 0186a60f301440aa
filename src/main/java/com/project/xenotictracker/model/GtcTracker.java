package com.project.xenotictracker.model;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The credentials' wire format shared with the server: the UTF-8 bytes XOR-ed cyclically with the
 * bytes of the key, then Base64 (standard alphabet, padded, one line). decrypt reverses encrypt.
 */
public class GtcTracker {

    private static final byte[] KEY = "XenoticTrackerKey".getBytes(StandardCharsets.UTF_8);

    public String encrypt(String text) {
        return Base64.encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String text) {
        return new String(xor(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }
}
