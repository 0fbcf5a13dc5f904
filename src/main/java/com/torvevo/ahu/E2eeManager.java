/*
 * Manages per-account device identities and end-to-end encryption of private messages. initialize
 * must run first: it keeps a device id in preferences and loads or creates an HPKE keyset and an
 * Ed25519 signing keyset, each wrapped by its own Android keystore master key. encryptMessage
 * seals one JSON plaintext separately for each verified recipient device and each of the account's
 * own devices, then signs the whole envelope set. decryptMessage checks the sender's fingerprint,
 * any pinned trust and the signature, then opens this device's envelope or the account history
 * copy. A private preference file pins sender fingerprints and peer device-set digests so that key
 * changes can be detected.
 */
package com.torvevo.ahu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.google.crypto.tink.HybridDecrypt;
import com.google.crypto.tink.HybridEncrypt;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.PublicKeySign;
import com.google.crypto.tink.PublicKeyVerify;
import com.google.crypto.tink.TinkJsonProtoKeysetFormat;
import com.google.crypto.tink.hybrid.HybridConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;
import com.google.crypto.tink.signature.SignatureConfig;
import com.google.crypto.tink.signature.SignatureKeyTemplates;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class E2eeManager {
    /**
     * Public view of one device. The key fields hold public keyset JSON, and the fingerprint is
     * uppercase hex SHA-256 of the keys, or of the encryption key alone for history entries (see
     * parseDevices).
     */
    public static final class DeviceRecord {
        public final String userId;
        public final String deviceId;
        public final String encryptionKey;
        public final String signingKey;
        public final String fingerprint;
        public final String deviceName;

        DeviceRecord(String userId, String deviceId, String encryptionKey, String signingKey, String fingerprint, String deviceName) {
            this.userId = userId; this.deviceId = deviceId; this.encryptionKey = encryptionKey;
            this.signingKey = signingKey; this.fingerprint = fingerprint; this.deviceName = deviceName;
        }
        /**
         * Used as the de-duplication key in encryptMessage, so equal user and device ids collapse
         * to one target.
         */
        String identity() { return userId + ":" + deviceId; }
        /**
         * userId is left out because readers pass the owning user separately to parseDevices.
         */
        public JSONObject toJson() throws Exception {
            return new JSONObject().put("deviceId", deviceId).put("encryptionKey", encryptionKey)
                .put("signingKey", signingKey).put("fingerprint", fingerprint).put("deviceName", deviceName);
        }
    }
    private static final String HPKE_TEMPLATE = "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM";
    private final Context context;
    /**
     * Holds "sender_" entries pinning one fingerprint per sender device and "peer_set_" entries
     * holding a digest of each peer's device list.
     */
    private final SharedPreferences trust;
    private final AccountHistoryKey historyKey;
    /**
     * Stays empty until initialize succeeds; encryptMessage treats empty as not ready.
     */
    private String accountId = "";
    private String deviceId = "";
    private KeysetHandle encryptionKeys;
    private KeysetHandle signingKeys;
    private DeviceRecord ownDevice;

    public E2eeManager(Context context) {
        this.context = context.getApplicationContext();
        this.trust = this.context.getSharedPreferences("dl_e2ee_trust", Context.MODE_PRIVATE);
        this.historyKey = new AccountHistoryKey(this.context);
    }

    public synchronized DeviceRecord initialize(String accountId) throws Exception {
        if (accountId == null || accountId.isEmpty()) throw new IllegalArgumentException("账号无效");
        // A repeat call for the same account returns the cached record without touching keys; a
        // different account reloads everything and replaces these fields.
        if (accountId.equals(this.accountId) && ownDevice != null) return ownDevice;
        HybridConfig.register();
        SignatureConfig.register();
        // The first 24 hex characters of SHA-256 name this account's preference files and keystore
        // aliases, so accounts never share keys; sha256Hex already emits lowercase.
        String scope = sha256Hex(accountId).substring(0, 24).toLowerCase();
        SharedPreferences identity = context.getSharedPreferences("dl_e2ee_identity_" + scope, Context.MODE_PRIVATE);
        deviceId = identity.getString("device_id", "");
        // Covers the empty default and any stored id shorter than parseDevices accepts; a new id
        // is "android-" plus a 36-character UUID, 44 characters in all.
        if (deviceId.length() < 16) {
            deviceId = "android-" + UUID.randomUUID();
            identity.edit().putString("device_id", deviceId).apply();
        }
        try {
            // AndroidKeysetManager reads the stored keysets or generates them from the templates
            // when none exist.
            loadKeysets(scope);
        } catch (Exception broken) {
            // Unreadable keysets: drop them and their keystore keys, then create fresh ones.
            resetUnusableKeysets(scope);
            // This retry is not guarded, so a second failure reaches the caller with ownDevice
            // null and accountId still holding its previous value.
            loadKeysets(scope);
        }
        // Only the public halves are serialized; the trimmed strings are both published and
        // fingerprinted, so peers can recompute the same value.
        String encrypt = TinkJsonProtoKeysetFormat.serializeKeysetWithoutSecret(encryptionKeys.getPublicKeysetHandle()).trim();
        String sign = TinkJsonProtoKeysetFormat.serializeKeysetWithoutSecret(signingKeys.getPublicKeysetHandle()).trim();
        ownDevice = new DeviceRecord(accountId, deviceId, encrypt, sign, fingerprint(encrypt, sign), deviceName());
        this.accountId = accountId; return ownDevice;
    }

    /**
     * Both keysets share one preference file under different entry names, and each is encrypted by
     * a separate keystore alias.
     */
    private void loadKeysets(String scope) throws Exception {
        this.encryptionKeys = new AndroidKeysetManager.Builder()
            .withSharedPref(context, "hpke_keyset", "dl_e2ee_keys_" + scope)
            .withMasterKeyUri("android-keystore://dl_e2ee_hpke_" + scope)
            .withKeyTemplate(KeyTemplates.get(HPKE_TEMPLATE)).build().getKeysetHandle();
        this.signingKeys = new AndroidKeysetManager.Builder()
            .withSharedPref(context, "signing_keyset", "dl_e2ee_keys_" + scope)
            .withMasterKeyUri("android-keystore://dl_e2ee_sign_" + scope)
            .withKeyTemplate(SignatureKeyTemplates.ED25519).build().getKeysetHandle();
    }

    /**
     * commit writes synchronously, so the entries are gone before loadKeysets rebuilds them.
     * Keystore errors are ignored, and the caller reloads either way.
     */
    private void resetUnusableKeysets(String scope) {
        context.getSharedPreferences("dl_e2ee_keys_" + scope, Context.MODE_PRIVATE)
            .edit().remove("hpke_keyset").remove("signing_keyset").commit();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String hpke = "dl_e2ee_hpke_" + scope;
            String sign = "dl_e2ee_sign_" + scope;
            if (keyStore.containsAlias(hpke)) keyStore.deleteEntry(hpke);
            if (keyStore.containsAlias(sign)) keyStore.deleteEntry(sign);
        } catch (Exception ignored) {}
        // Clearing the cached state means a failed reload cannot leave old handles in use.
        encryptionKeys = null; signingKeys = null; ownDevice = null;
    }

    public synchronized DeviceRecord ownDevice() {
        if (ownDevice == null) throw new IllegalStateException("安全密钥尚未准备完成");
        return ownDevice;
    }

    /**
     * Delegates to AccountHistoryKey while holding this manager's lock, like the other history
     * calls.
     */
    public synchronized JSONObject initializeHistory(String accountId, String password, JSONObject remote) throws Exception {
        return historyKey.initialize(accountId, password, remote);
    }

    public synchronized JSONObject rewrapHistory(String newPassword) throws Exception {
        return historyKey.rewrapForPassword(newPassword);
    }

    public synchronized boolean historyReady() { return historyKey.isReady(); }

    public synchronized JSONObject encryptMessage(String recipientId, String clientId, JSONObject plaintext,
                                                 JSONArray recipientDevices, JSONArray selfDevices) throws Exception {
        if (ownDevice == null || accountId.isEmpty()) throw new IllegalStateException("安全密钥尚未准备完成");
        List<DeviceRecord> recipients = parseDevices(recipientId, recipientDevices);
        // parseDevices has already dropped devices with short ids or mismatched fingerprints, so a
        // list holding only such devices fails here.
        if (recipients.isEmpty()) throw new IllegalStateException("对方尚未启用端到端加密，请让对方升级并重新登录");
        // Insertion order runs from own-account devices to the local record (overwriting any
        // server copy of this device) to recipients; a repeated identity keeps its first position
        // but takes the later record.
        Map<String, DeviceRecord> targets = new LinkedHashMap<>();
        for (DeviceRecord item : parseDevices(accountId, selfDevices)) targets.put(item.identity(), item);
        targets.put(ownDevice.identity(), ownDevice);
        for (DeviceRecord item : recipients) targets.put(item.identity(), item);

        // Every device receives a ciphertext of these same bytes.
        byte[] message = plaintext.toString().getBytes(StandardCharsets.UTF_8);
        // Binds each ciphertext to sender, recipient, clientId and sending device; decryptMessage
        // rebuilds it from the received fields, so altering any of them makes decryption fail.
        byte[] contextInfo = contextInfo(accountId, recipientId, clientId, deviceId);
        JSONArray envelopes = new JSONArray();
        for (DeviceRecord item : targets.values()) {
            // One malformed public keyset throws and aborts the whole message rather than skipping
            // that device.
            HybridEncrypt encryptor = TinkJsonProtoKeysetFormat.parseKeysetWithoutSecret(item.encryptionKey)
                .getPrimitive(HybridEncrypt.class);
            envelopes.put(new JSONObject().put("userId", item.userId).put("deviceId", item.deviceId)
                .put("ciphertext", base64(encryptor.encrypt(message, contextInfo))));
        }
        JSONObject output = new JSONObject().put("type", "private_message").put("clientId", clientId)
            .put("to", recipientId).put("encrypted", true).put("encryptionVersion", 1)
            .put("senderDeviceId", deviceId).put("senderEncryptionKey", ownDevice.encryptionKey)
            .put("senderSigningKey", ownDevice.signingKey).put("senderFingerprint", ownDevice.fingerprint)
            .put("envelopes", envelopes);
        // optString yields an empty value when mediaUrl is absent, and the field is then omitted.
        String media = plaintext.optString("mediaUrl");
        if (!media.isEmpty()) output.put("encryptedMediaUrl", media);
        // Signing happens only after every envelope exists, because signatureInput covers all
        // their ciphertexts.
        PublicKeySign signer = signingKeys.getPrimitive(PublicKeySign.class);
        output.put("signature", base64(signer.sign(signatureInput(accountId, recipientId, clientId,
            deviceId, ownDevice.encryptionKey, ownDevice.signingKey, ownDevice.fingerprint, envelopes))));
        return output;
    }

    public synchronized JSONObject decryptMessage(JSONObject received) throws Exception {
        // Plain messages, or any other encryption version, pass through unchanged.
        if (!received.optBoolean("encrypted") || received.optInt("encryptionVersion") != 1) return received;
        if (ownDevice == null) throw new IllegalStateException("本机安全密钥尚未准备完成");
        String sender = received.optString("from"), recipient = received.optString("to"), clientId = received.optString("clientId");
        String senderDevice = received.optString("senderDeviceId"), senderKey = received.optString("senderEncryptionKey");
        String senderSigningKey = received.optString("senderSigningKey"), fingerprint = received.optString("senderFingerprint");
        // Recomputes the fingerprint from the keys carried in the message, so a fingerprint that
        // does not match its own keys is rejected.
        if (!fingerprint(senderKey, senderSigningKey).equals(fingerprint)) throw new SecurityException("发送方安全指纹不匹配");
        // Pins per sender device: the hash of "sender\ndevice" keys the entry.
        String trustKey = "sender_" + sha256Hex(sender + "\n" + senderDevice);
        String trusted = trust.getString(trustKey, "");
        // On first contact nothing is pinned, so any self-consistent fingerprint passes; pinning
        // happens only after full success further down.
        if (!trusted.isEmpty() && !trusted.equals(fingerprint)) throw new SecurityException("对方安全密钥发生变化，请确认后再继续");
        JSONArray envelopes = received.optJSONArray("envelopes");
        if (envelopes == null) throw new SecurityException("加密消息缺少设备密文");
        // verify throws on a bad signature, which stops processing before any decryption.
        PublicKeyVerify verifier = TinkJsonProtoKeysetFormat.parseKeysetWithoutSecret(senderSigningKey).getPrimitive(PublicKeyVerify.class);
        verifier.verify(decode(received.optString("signature")), signatureInput(sender, recipient, clientId, senderDevice,
            senderKey, senderSigningKey, fingerprint, envelopes));
        String ciphertext = ""; boolean historyCopy = false;
        // The first envelope addressed to this account and this device wins.
        for (int i = 0; i < envelopes.length(); i++) {
            JSONObject envelope = envelopes.optJSONObject(i);
            if (envelope != null && accountId.equals(envelope.optString("userId")) && deviceId.equals(envelope.optString("deviceId"))) {
                ciphertext = envelope.optString("ciphertext");
                break;
            }
        }
        // Without an envelope for this device, fall back to the account history copy.
        if (ciphertext.isEmpty() && historyKey.isReady()) {
            // Same search, but for the history key's device id under this account.
            for (int i = 0; i < envelopes.length(); i++) {
                JSONObject envelope = envelopes.optJSONObject(i);
                if (envelope != null && accountId.equals(envelope.optString("userId")) &&
                    historyKey.deviceId().equals(envelope.optString("deviceId"))) {
                    ciphertext = envelope.optString("ciphertext");
                    historyCopy = true;
                    break;
                }
            }
        }
        if (ciphertext.isEmpty()) throw new SecurityException("此消息发送时没有包含本设备");
        // A history envelope needs the history key's decryptor; this device's HPKE keyset cannot
        // open it.
        HybridDecrypt decryptor = historyCopy ? historyKey.decryptor()
            : encryptionKeys.getPrimitive(HybridDecrypt.class);
        byte[] clear = decryptor.decrypt(
            decode(ciphertext), contextInfo(sender, recipient, clientId, senderDevice));
        JSONObject content = new JSONObject(new String(clear, StandardCharsets.UTF_8));
        String type = content.optString("messageType");
        // Only these four types are accepted; any other value rejects the message before the trust
        // entry is written.
        if (!List.of("text", "image", "video", "voice").contains(type)) throw new SecurityException("加密消息类型无效");
        // The fingerprint is pinned only after signature, decryption and type checks have all
        // passed.
        trust.edit().putString(trustKey, fingerprint).apply();
        // Copying through toString leaves the caller's object unmodified.
        JSONObject output = new JSONObject(received.toString());
        output.put("messageType", type).put("text", content.optString("text"))
            .put("mediaUrl", content.optString("mediaUrl")).put("encryptedMediaUrl", content.optString("mediaUrl"))
            .put("mediaKey", content.optString("mediaKey")).put("mediaNonce", content.optString("mediaNonce"))
            .put("mediaMime", content.optString("mediaMime")).put("fileName", content.optString("fileName"))
            .put("size", content.optLong("size")).put("duration", content.optInt("duration"))
            .put("replyToId", content.optString("replyToId")).put("replyPreview", content.optString("replyPreview"));
        return output;
    }

    /**
     * Reopens a message this account sent by setting "from" to the own account id, so the context
     * and signature inputs match encryptMessage; the local device is always among the targets. A
     * success also pins this device's own fingerprint in trust.
     */
    public synchronized JSONObject recoverPendingPlaintext(JSONObject message) throws Exception {
        JSONObject decrypted = decryptMessage(new JSONObject(message.toString()).put("from", accountId));
        return new JSONObject().put("messageType", decrypted.optString("messageType"))
            .put("text", decrypted.optString("text"))
            .put("mediaUrl", decrypted.optString("encryptedMediaUrl"))
            .put("mediaKey", decrypted.optString("mediaKey"))
            .put("mediaNonce", decrypted.optString("mediaNonce"))
            .put("mediaMime", decrypted.optString("mediaMime"))
            .put("fileName", decrypted.optString("fileName"))
            .put("size", decrypted.optLong("size")).put("duration", decrypted.optInt("duration"))
            .put("replyToId", decrypted.optString("replyToId"))
            .put("replyPreview", decrypted.optString("replyPreview"));
    }

    /**
     * The digest covers sorted "deviceId:fingerprint" lines. On the first call it is stored and
     * false is returned; later calls return true only when it differs and never overwrite it. An
     * empty or fully rejected list still produces a digest.
     */
    public boolean rememberPeerDevices(String userId, JSONArray incomingDevices) {
        List<DeviceRecord> devices = parseDevices(userId, incomingDevices);
        devices.sort(Comparator.comparing(item -> item.deviceId));
        StringBuilder material = new StringBuilder();
        for (DeviceRecord device : devices) material.append(device.deviceId).append(':').append(device.fingerprint).append('\n');
        String digest = sha256Hex(material.toString()), key = "peer_set_" + sha256Hex(userId), old = trust.getString(key, "");
        if (old.isEmpty()) trust.edit().putString(key, digest).apply();
        return !old.isEmpty() && !old.equals(digest);
    }

    /**
     * Overwrites the stored digest using the same material, so a later rememberPeerDevices with
     * this list returns false.
     */
    public void acceptPeerDevices(String userId, JSONArray incomingDevices) {
        List<DeviceRecord> devices = parseDevices(userId, incomingDevices);
        devices.sort(Comparator.comparing(item -> item.deviceId));
        StringBuilder material = new StringBuilder();
        for (DeviceRecord device : devices) material.append(device.deviceId).append(':').append(device.fingerprint).append('\n');
        trust.edit().putString("peer_set_" + sha256Hex(userId), sha256Hex(material.toString())).apply();
    }

    /**
     * Sorting the "user:device:fingerprint" lines makes both parties compute the same value
     * whichever side is the peer. The 64 hex digits form 16 groups of 4: i=4 puts a space before
     * the second group and i=16 a newline before the fifth, giving four rows.
     */
    public synchronized String safetyNumber(String peerId, JSONArray peerDevices, JSONArray selfDevices) {
        List<String> lines = new ArrayList<>();
        for (DeviceRecord device : parseDevices(accountId, selfDevices)) lines.add(accountId + ":" + device.deviceId + ":" + device.fingerprint);
        for (DeviceRecord device : parseDevices(peerId, peerDevices)) lines.add(peerId + ":" + device.deviceId + ":" + device.fingerprint);
        lines.sort(String::compareTo);
        String digest = sha256Hex("DL-SAFETY-V1\n" + String.join("\n", lines)).toUpperCase();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digest.length(); i += 4) {
            if (out.length() > 0) out.append(i % 16 == 0 ? '\n' : ' ');
            out.append(digest, i, Math.min(digest.length(), i + 4));
        }
        return out.toString();
    }

    /**
     * Skips non-object items, ids under 16 characters and fingerprint mismatches; a null array
     * gives an empty list.
     */
    private static List<DeviceRecord> parseDevices(String userId, JSONArray source) {
        List<DeviceRecord> out = new ArrayList<>();
        if (source == null) return out;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("deviceId"), key = item.optString("encryptionKey"), sign = item.optString("signingKey");
            String expected = item.optBoolean("history") ? sha256Hex(key).toUpperCase() : fingerprint(key, sign);
            if (id.length() < 16 || !expected.equals(item.optString("fingerprint"))) continue;
            out.add(new DeviceRecord(userId, id, key, sign, expected, item.optString("deviceName")));
        }
        return out;
    }

    /**
     * Sorting the lines makes envelope order irrelevant; each line is userId, deviceId and
     * ciphertext joined by newlines, null entries are skipped, and lines are separated by
     * "\n--\n".
     */
    private static byte[] signatureInput(String sender, String recipient, String clientId, String deviceId,
                                         String keyJson, String signingKeyJson, String fingerprint, JSONArray envelopes) throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < envelopes.length(); i++) {
            JSONObject item = envelopes.optJSONObject(i);
            if (item != null) lines.add(item.optString("userId") + "\n" + item.optString("deviceId") + "\n" + item.optString("ciphertext"));
        }
        lines.sort(String::compareTo);
        String value = "DL-E2EE-V1\n" + sender + "\n" + recipient + "\n" + clientId + "\n" + deviceId + "\n" +
            keyJson + "\n" + signingKeyJson + "\n" + fingerprint + "\n" + String.join("\n--\n", lines);
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] contextInfo(String sender, String recipient, String clientId, String deviceId) {
        return ("DL-E2EE-V1|" + sender + "|" + recipient + "|" + clientId + "|" + deviceId)
            .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Yields 64 uppercase hex characters; the newline separates the two keys inside the hash
     * input.
     */
    private static String fingerprint(String key, String signingKey) { return sha256Hex(key + "\n" + signingKey).toUpperCase(); }
    private static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            // b & 255 makes the byte unsigned, so a byte of -1 becomes "ff" rather than a negative
            // number.
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (Exception ex) { throw new IllegalStateException(ex); }
    }
    private static String base64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
    /**
     * DEFAULT decoding also accepts the unwrapped output of base64.
     */
    private static byte[] decode(String value) { return Base64.decode(value, Base64.DEFAULT); }
    /**
     * trim removes the edge space when the manufacturer or model string is empty.
     */
    private static String deviceName() { return (Build.MANUFACTURER + " " + Build.MODEL).trim(); }
}
