/*
 * Holds one account's HPKE X25519 keyset for decrypting history messages and keeps two encrypted
 * copies of it: one in private SharedPreferences, sealed by a per-account Android Keystore AES-GCM
 * key, and one for the server, sealed by a PBKDF2 key derived from the account password.
 * initialize must run first. It takes the local keyset if it matches the public keyset the server
 * advertises, otherwise unlocks the server vault, and when the server has no key it reuses or
 * generates one and returns a vault to upload. It sets the keys, publicKey and accountId fields
 * that every other public method reads, and all public methods lock on the instance. Both copies
 * use the account id as GCM associated data, so a blob only decrypts under the same account id.
 */
package com.torvevo.ahu;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.crypto.tink.HybridDecrypt;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.TinkJsonProtoKeysetFormat;
import com.google.crypto.tink.hybrid.HybridConfig;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 账号历史消息 DHKEM-X25519 密钥。
 * 密钥文件用 Android Keystore 的独立 AES 密钥加密保存在本机；上传到服务器的副本用账号密码派生的密钥加密。
 */
public final class AccountHistoryKey {
    /**
     * Tink template name resolved by KeyTemplates.get in initialize, which works only after
     * HybridConfig.register has run.
     */
    private static final String HPKE_TEMPLATE = "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM";
    /**
     * PBKDF2-HMAC-SHA256 iteration count for passwordKey; the count is not stored with the vault,
     * so changing it stops existing server vaults from decrypting.
     */
    private static final int PASSWORD_ITERATIONS = 210000;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Cleared at the start of each initialize call; publicKey is set only after the keyset checks
     * pass, so a failed call leaves isReady false.
     */
    private String accountId = "";
    private String publicKey = "";
    private KeysetHandle keys;

    public AccountHistoryKey(Context context) {
        // The application context is kept so the instance does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("dl_e2ee_history", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the server already has a usable key and there is nothing to upload;
     * otherwise returns a new server vault. Example: remote is null, nothing is stored locally and
     * a password is given, so a keyset is generated, saved locally and wrapped for upload.
     */
    public synchronized JSONObject initialize(String accountId, String accountPassword, JSONObject remote) throws Exception {
        // Registration has to come before any hybrid keyset is parsed, generated or turned into a
        // primitive.
        HybridConfig.register();
        keys = null;
        publicKey = "";
        this.accountId = accountId;
        KeysetHandle local = parse(loadLocal(accountId));
        // The server counts as ready only when ready is true and encryptionKey is non-empty;
        // otherwise this device seeds the server.
        if (remote != null && remote.optBoolean("ready") && !remote.optString("encryptionKey").isEmpty()) {
            String expected = remote.optString("encryptionKey");
            // Keys are compared as serialized public keyset JSON strings from publicOf, so both
            // sides must serialize the same way.
            if (local != null && publicOf(local).equals(expected)) {
                keys = local;
            } else {
                // A password is needed only when the local copy is missing or holds a different
                // keyset.
                if (accountPassword == null || accountPassword.isEmpty()) throw new PasswordRequiredException();
                keys = parse(decryptWithPassword(remote.optString("vault"), remote.optString("salt"), accountPassword, accountId));
                // parse returns null for an unreadable vault, and that case is rejected the same
                // way as a vault whose public key does not match.
                if (keys == null || !publicOf(keys).equals(expected)) throw new SecurityException("多端历史密钥校验失败");
                // Caching the unlocked keyset locally means later starts take the password-free
                // branch above.
                saveLocal(accountId, serialize(keys));
            }
            publicKey = publicOf(keys);
            return null;
        }
        // With no usable server key a password is always required, even if a local keyset exists,
        // because its vault is returned for upload.
        if (accountPassword == null || accountPassword.isEmpty()) throw new PasswordRequiredException();
        // Reusing the local keyset keeps the public key stable for messages already encrypted to
        // it.
        keys = local != null ? local : KeysetHandle.generateNew(KeyTemplates.get(HPKE_TEMPLATE));
        publicKey = publicOf(keys);
        saveLocal(accountId, serialize(keys));
        return wrapForServer(accountPassword);
    }

    /**
     * Wraps the current keyset under the given password with a fresh salt and IV; it requires an
     * initialize call that has set keys.
     */
    public synchronized JSONObject rewrapForPassword(String accountPassword) throws Exception {
        if (keys == null || accountId.isEmpty()) throw new IllegalStateException("多端历史密钥尚未准备完成");
        return wrapForServer(accountPassword);
    }

    public synchronized boolean isReady() { return keys != null && !publicKey.isEmpty(); }
    /**
     * Built only from accountId, so it is just the prefix until initialize sets the id.
     */
    public synchronized String deviceId() { return "history-" + accountId; }
    public synchronized String publicKey() { return publicKey; }
    /**
     * Uppercase hex SHA-256 of the serialized public keyset, 64 characters long.
     */
    public synchronized String fingerprint() { return sha256(publicKey).toUpperCase(); }

    /**
     * The field is read into a local once, so the null check and getPrimitive see the same handle.
     */
    public synchronized HybridDecrypt decryptor() throws Exception {
        KeysetHandle current = keys;
        if (current == null) throw new IllegalStateException("多端历史密钥尚未准备完成");
        return current.getPrimitive(HybridDecrypt.class);
    }

    /**
     * Each wrap draws a new 24-byte salt and sends it Base64-encoded beside the vault, so
     * decryptWithPassword can derive the same key. The vault holds the full private keyset.
     */
    private JSONObject wrapForServer(String accountPassword) throws Exception {
        byte[] salt = new byte[24];
        new SecureRandom().nextBytes(salt);
        String serialized = serialize(keys);
        String encodedSalt = Base64.encodeToString(salt, Base64.NO_WRAP);
        return new JSONObject()
                .put("encryptionKey", publicKey)
                .put("fingerprint", fingerprint())
                .put("salt", encodedSalt)
                .put("vault", encryptWithPassword(serialized, salt, accountPassword, accountId));
    }

    /**
     * commit writes synchronously, so the local copy is on disk before initialize returns.
     */
    private void saveLocal(String accountId, String serialized) throws Exception {
        // Stored layout is a 12-byte IV followed by the ciphertext with its 16-byte GCM tag. The
        // Keystore key takes no caller IV for encryption, so the cipher picks it.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, localKey(accountId));
        byte[] iv = cipher.getIV();
        // The same associated data must be given in loadLocal, or the GCM tag check fails.
        cipher.updateAAD(aad(accountId));
        byte[] encrypted = cipher.doFinal(serialized.getBytes(StandardCharsets.UTF_8));
        byte[] stored = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, stored, 0, iv.length);
        System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
        preferences.edit()
                .putString(localPreference(accountId), Base64.encodeToString(stored, Base64.NO_WRAP))
                .commit();
    }

    /**
     * Returns an empty string when nothing is stored, the blob is too short or decryption fails.
     * On any exception it also removes the stored entry, so a blob that cannot be read is dropped.
     * A missing entry decodes to zero bytes and returns early without removal.
     */
    private String loadLocal(String accountId) {
        try {
            byte[] stored = Base64.decode(preferences.getString(localPreference(accountId), ""), Base64.DEFAULT);
            // 29 bytes is the 12-byte IV plus the 16-byte tag plus at least one byte of
            // ciphertext.
            if (stored.length < 29) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, localKey(accountId), new GCMParameterSpec(128, Arrays.copyOfRange(stored, 0, 12)));
            cipher.updateAAD(aad(accountId));
            byte[] plain = cipher.doFinal(stored, 12, stored.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            preferences.edit().remove(localPreference(accountId)).apply();
            return "";
        }
    }

    /**
     * Each account gets its own Keystore alias from the first 24 hex characters of the SHA-256 of
     * its id. The key is created on first use as a 256-bit AES-GCM key with no padding. If the key
     * is replaced, older local blobs fail in loadLocal and are removed.
     */
    private SecretKey localKey(String accountId) throws Exception {
        String fingerprint = sha256(accountId).substring(0, 24);
        String alias = "dl_history_" + fingerprint;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before entries can be
        // read.
        store.load(null);
        KeyStore.Entry existing = store.getEntry(alias, null);
        if (existing instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Output is Base64 of the IV followed by the ciphertext and tag, the same layout as the local
     * copy, but with a random IV supplied here.
     */
    private static String encryptWithPassword(String clear, byte[] salt, String accountPassword, String accountId) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey(accountPassword, salt), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad(accountId));
        byte[] encrypted = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws SecurityException when the vault is under 29 bytes or the salt is under 16 bytes. A
     * wrong password or account id fails the GCM tag check in doFinal.
     */
    private static String decryptWithPassword(String encoded, String salt, String accountPassword, String accountId) throws Exception {
        byte[] raw = Base64.decode(encoded, Base64.DEFAULT);
        byte[] saltBytes = Base64.decode(salt, Base64.DEFAULT);
        if (raw.length < 29 || saltBytes.length < 16) throw new SecurityException("账号密码无法解锁多端历史");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, passwordKey(accountPassword, saltBytes), new GCMParameterSpec(128, raw, 0, 12));
        cipher.updateAAD(aad(accountId));
        return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
    }

    /**
     * Derives 256 bits with PBKDF2 and uses them directly as an AES key; the finally block clears
     * the spec's password even if derivation throws.
     */
    private static SecretKey passwordKey(String accountPassword, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(accountPassword.toCharArray(), salt, PASSWORD_ITERATIONS, 256);
        try {
            byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(encoded, "AES");
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Empty input and parse errors both return null, so callers treat a damaged keyset as missing.
     */
    private static KeysetHandle parse(String serialized) {
        if (serialized == null || serialized.isEmpty()) return null;
        try {
            return TinkJsonProtoKeysetFormat.parseKeyset(serialized, InsecureSecretKeyAccess.get());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The output includes the private key material. Trimming keeps stored strings consistent.
     */
    private static String serialize(KeysetHandle handle) throws Exception {
        return TinkJsonProtoKeysetFormat.serializeKeyset(handle, InsecureSecretKeyAccess.get()).trim();
    }

    /**
     * The public-only keyset JSON serves as the public key identity that is sent to and compared
     * with the server.
     */
    private static String publicOf(KeysetHandle handle) throws Exception {
        return TinkJsonProtoKeysetFormat.serializeKeysetWithoutSecret(handle.getPublicKeysetHandle()).trim();
    }

    /**
     * Preference key is "key_" plus the first 32 hex characters of the account id's SHA-256.
     */
    private static String localPreference(String accountId) { return "key_" + sha256(accountId).substring(0, 32); }
    private static byte[] aad(String accountId) { return ("DL-HISTORY-VAULT-V1|" + accountId).getBytes(StandardCharsets.UTF_8); }

    /**
     * Returns lowercase hex, two characters per digest byte, so 64 characters in all.
     */
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte item : digest) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return output.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /**
     * Thrown by initialize when a password is needed but is null or empty.
     */
    public static final class PasswordRequiredException extends Exception {}
}
