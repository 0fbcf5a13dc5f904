/*
 * Encryption and decryption are paired through a fresh AES-GCM key and a 12-byte nonce. encrypt
 * streams the input into a temp file in the given directory and returns that file with the key and
 * nonce as Base64. decrypt decodes them to rebuild the same cipher. Both paths stream through copy
 * in 64 KiB chunks, so a file is never held in memory as a whole. The shared cipher helper fixes
 * the tag length, so both sides match.
 */
package com.torvevo.ahu;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a media file under a fresh AES-256-GCM key before upload, and decrypts a downloaded one
 * with the key and nonce that the end-to-end encrypted message carries (Base64, no wrap).
 */
public final class E2eeMediaStore {
    /**
     * The result of encrypt: the ciphertext file, the caller's MIME type, and the NO_WRAP Base64
     * of the 32-byte key and 12-byte nonce that the receiver needs.
     */
    public static final class EncryptedFile {
        public final File file;
        public final String mimeType;
        public final String mediaKey;
        public final String mediaNonce;

        EncryptedFile(File file, String mimeType, String mediaKey, String mediaNonce) {
            this.file = file;
            this.mimeType = mimeType;
            this.mediaKey = mediaKey;
            this.mediaNonce = mediaNonce;
        }
    }

    /**
     * One shared SecureRandom supplies the key and the nonce, and encrypt draws a new pair for
     * each file.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static EncryptedFile encrypt(InputStream input, String mimeType, File directory)
            throws IOException, GeneralSecurityException {
        // 32 bytes give an AES-256 key. 12 bytes is the nonce length that GCM uses directly.
        byte[] key = new byte[32];
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(nonce);
        File output = File.createTempFile("e2ee-", ".bin", directory);
        // The resources close the caller's input stream as well. Closing the CipherOutputStream
        // finishes GCM and appends the 16-byte tag, so the file is complete only after this block.
        try (InputStream in = input;
             OutputStream out = new CipherOutputStream(new FileOutputStream(output),
                     cipher(Cipher.ENCRYPT_MODE, key, nonce))) {
            copy(in, out);
        }
        return new EncryptedFile(output, mimeType, encode(key), encode(nonce));
    }

    /** Fails on a wrong key or altered data, leaving no output behind. */
    public static File decrypt(File encrypted, String mediaKey, String mediaNonce, File output)
            throws IOException, GeneralSecurityException {
        // Base64.DEFAULT decoding also accepts the single-line NO_WRAP text that encode produces.
        Cipher cipher = cipher(Cipher.DECRYPT_MODE,
                Base64.decode(mediaKey, Base64.DEFAULT), Base64.decode(mediaNonce, Base64.DEFAULT));
        try (InputStream in = new CipherInputStream(new FileInputStream(encrypted), cipher);
             OutputStream out = new FileOutputStream(output)) {
            copy(in, out);
        } catch (IOException error) {
            // Only an IOException from the streaming is cleaned up here. A
            // GeneralSecurityException from building the cipher is thrown before the output file
            // is ever opened.
            output.delete();
            throw error;
        }
        return output;
    }

    private static Cipher cipher(int mode, byte[] key, byte[] nonce) throws GeneralSecurityException {
        // NoPadding because GCM works as a stream mode. The 128 below is the tag length in bits,
        // and decryption needs the same key, nonce and tag length.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }

    /**
     * Package-visible so that MainActivity.copyToCache can reuse it. It neither flushes nor closes
     * either stream; the caller's try-with-resources does that.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }

    /**
     * NO_WRAP keeps the key and nonce on one line without line breaks, ready to be put into a JSON
     * message field.
     */
    private static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private E2eeMediaStore() {
    }
}
