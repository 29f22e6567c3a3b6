/*
 * Encrypts and decrypts short strings with one AES key per installation. The constructor loads
 * that key from a private preferences file or, on first use, generates a 128-bit key and commits
 * it there. encrypt outputs Base64 of a fresh 12-byte nonce followed by the GCM ciphertext and
 * tag, and decrypt splits that layout apart again. storeEncrypted builds a new instance on every
 * call, so each call reads the key file again.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps stored passwords unreadable: AES-GCM with a random key kept in the app's private preferences.
 */
public class Crypto {

    /** Whether stored passwords go through encrypt() first. */
    public static final boolean enabled = true;

    private static final String KEY_FILE = "crypto";
    private final SecretKeySpec key;

    public Crypto(Context context) {
        SharedPreferences store = context.getApplicationContext().getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
        String stored = store.getString("key", null);
        byte[] raw;
        if (stored == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                raw = generator.generateKey().getEncoded();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Uses commit, not apply, so the key is on disk before any value encrypted with it is
            // stored. A lost key would make every stored value fail decryption and come back
            // unchanged from decrypt.
            store.edit().putString("key", Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        } else {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        }
        key = new SecretKeySpec(raw, "AES");
    }

    public String encrypt(String text) {
        if (text == null) return null;
        try {
            // A new random nonce on every call, so encrypting the same text twice gives different
            // output; GCM needs a nonce never to repeat under one key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // doFinal appends the 16-byte tag (the 128 bits set above) to the ciphertext. A 5-byte
            // text therefore gives 21 bytes, and 33 bytes with the nonce, before Base64.
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored text back; a value that was stored in the clear is returned as it is. */
    public String decrypt(String stored) {
        if (stored == null) return null;
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Takes the first 12 bytes as the nonce and decrypts the rest. A value stored in the
            // clear that happens to be valid Base64 still fails the tag check and ends in the
            // catch.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure returns the input unchanged, including bad Base64, a tag mismatch, or
            // input too short to hold a nonce.
            return stored;
        }
    }

    public static void storeEncrypted(Context context, String value, String key, SharedPreferences.Editor editor) {
        // With enabled fixed at true, this always encrypts; a null value stays null through
        // encrypt. commit writes synchronously before returning.
        editor.putString(key, enabled ? new Crypto(context).encrypt(value) : value);
        editor.commit();
    }
}
