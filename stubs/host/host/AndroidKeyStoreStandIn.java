// Stand-in for Android's AndroidKeyStore provider, which Robolectric lacks: a JCA provider of that
// name whose KeyStore keeps AES keys in memory and whose AES KeyGenerator takes a
// KeyGenParameterSpec. As on Android, its keys export no material, so only its own AES/GCM Cipher
// takes them, and that Cipher picks the IV itself when the spec requires randomized encryption
// (the default). Installed by the host side (test setup, launcher), never by app code.
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers a JCA provider named AndroidKeyStore whose Store, Generator and GcmCipher share one
 * static alias-to-key map. Generator puts each new key in that map, Store reads it back, and
 * GcmCipher accepts only StoreKey objects. Unlike Android, the map does not outlive the process.
 * The purposes and block modes a KeyGenParameterSpec authorizes are not checked when a key is
 * used.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for Android's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/GCM/NoPadding", GcmCipher.class.getName());
    }

    /** A key that stays in the store: its material is not exported. */
    public static final class StoreKey implements SecretKey {
        final SecretKeySpec material;
        final boolean randomizedEncryption;

        StoreKey(byte[] material, boolean randomizedEncryption) {
            this.material = new SecretKeySpec(material, "AES");
            this.randomizedEncryption = randomizedEncryption;
        }

        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** AES/GCM over a StoreKey; an IV given for encryption is refused when the key wants random ones. */
    public static final class GcmCipher extends CipherSpi {
        private final Cipher inner;

        public GcmCipher() throws Exception { inner = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE"); }

        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof StoreKey)) throw new InvalidKeyException("not an AndroidKeyStore key");
            StoreKey storeKey = (StoreKey) key;
            if (mode == Cipher.ENCRYPT_MODE && params != null && storeKey.randomizedEncryption) {
                throw new InvalidAlgorithmParameterException("Caller-provided IV not permitted");
            }
            inner.init(mode, storeKey.material, params, random == null ? new SecureRandom() : random);
        }

        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                engineInit(mode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                engineInit(mode, key, params == null ? null : params.getParameterSpec(GCMParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int length) { return inner.getOutputSize(length); }
        @Override protected byte[] engineGetIV() { return inner.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return inner.getParameters(); }
        @Override protected void engineUpdateAAD(byte[] aad, int offset, int length) { inner.updateAAD(aad, offset, length); }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int length) { return inner.update(input, offset, length); }

        @Override protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException {
            return inner.update(input, offset, length, output, outputOffset);
        }

        @Override protected byte[] engineDoFinal(byte[] input, int offset, int length)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return inner.doFinal(input, offset, length);
        }

        @Override protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return inner.doFinal(input, offset, length, output, outputOffset);
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }

        /**
         * The key is cast to SecretKey, so a private key fails here with ClassCastException, while
         * Android's store also holds private keys with their certificate chains.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Both do nothing here, while Android's store throws on a store to a stream and rejects a
         * non-null stream on load.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { this.random = random; }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            // An unset key size becomes 256 bits here, while Android's AES generator defaults to
            // 128.
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(material);
            SecretKey key = new StoreKey(material, spec.isRandomizedEncryptionRequired());
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
