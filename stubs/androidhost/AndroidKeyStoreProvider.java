/*
 * Emulates the Android Keystore provider inside the JVM for host tests: a key store, an AES key
 * generator, KeyInfo and AES-GCM encryption over keys whose bytes never leave the provider.
 */
package androidhost;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Host stand-in for the device's "AndroidKeyStore" security provider, which Robolectric lacks.
 * Only what the library calls: a KeyStore, an AES KeyGenerator taking a KeyGenParameterSpec, an AES
 * SecretKeyFactory giving KeyInfo, and an AES/GCM/NoPadding Cipher. Keys are software-backed, not
 * exportable, and last as long as the JVM.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Keys live only in this static map, so unlike the device keystore they are never written to
     * disk and are gone when the JVM exits.
     */
    private static final Map<String, HiddenKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Host stand-in for the Android Keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("SecretKeyFactory.AES", Factory.class.getName());
        put("Cipher.AES/GCM/NoPadding", GcmCipher.class.getName());
        // Only its own keys reach this Cipher, and no other provider's Cipher takes them.
        put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", HiddenKey.class.getName());
    }

    /** Installs the provider as Android does at process start. */
    public static void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** A keystore key: its material stays inside the provider. */
    static final class HiddenKey implements SecretKey {
        private static final long serialVersionUID = 1L;
        final transient KeyGenParameterSpec spec;
        final transient byte[] material;

        HiddenKey(KeyGenParameterSpec spec, byte[] material) {
            this.spec = spec;
            this.material = material;
        }

        @Override
        public String getAlgorithm() {
            return KeyProperties.KEY_ALGORITHM_AES;
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // This stub returns null, whereas the device keystore reports the key's creation date.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.");
            }
            spec = (KeyGenParameterSpec) params;
            this.random = random == null ? new SecureRandom() : random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required.");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required.");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized.");
            }
            byte[] material = new byte[(spec.getKeySize() < 0 ? 128 : spec.getKeySize()) / 8];
            random.nextBytes(material);
            HiddenKey key = new HiddenKey(spec, material);
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Factory extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec)
                throws InvalidKeySpecException {
            if (!(key instanceof HiddenKey) || !KeyInfo.class.equals(keySpec)) {
                throw new InvalidKeySpecException("Only KeyInfo of this provider's keys.");
            }
            KeyGenParameterSpec spec = ((HiddenKey) key).spec;
            // This stub always reports software security level, not inside secure hardware, no
            // hardware-enforced user authentication and unlimited use, whatever the spec asks,
            // while a device may report TEE or StrongBox backing.
            return new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                    ((HiddenKey) key).material.length * 8, spec.getKeyValidityStart(),
                    spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(),
                    spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                    spec.isDigestsSpecified() ? spec.getDigests() : new String[0],
                    spec.getBlockModes(), spec.isUserAuthenticationRequired(),
                    spec.getUserAuthenticationValidityDurationSeconds(),
                    spec.getUserAuthenticationType(), false,
                    spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                    spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                    spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE,
                    KeyProperties.UNRESTRICTED_USAGE_COUNT);
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made by the KeyGenerator.");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            throw new InvalidKeyException("Keys are not translated.");
        }
    }

    /** Real AES-GCM with the key's hidden material, through the JDK's own cipher. */
    public static final class GcmCipher extends CipherSpi {
        private static final int IV_SIZE_BYTES = 12;
        private static final int TAG_SIZE_BITS = 128;
        private Cipher delegate;
        private byte[] iv;

        /**
         * This stub never checks the key's purposes, block modes or paddings from its spec, so any
         * operation works with any key here, whereas the device keystore rejects operations the
         * key was not authorized for.
         */
        private void init(int mode, Key key, GCMParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof HiddenKey)) {
                throw new InvalidKeyException("Only AndroidKeyStore keys are accepted.");
            }
            if (params == null) {
                if (mode != Cipher.ENCRYPT_MODE) {
                    throw new InvalidKeyException("Decryption needs the IV.");
                }
                // A fresh random IV on every encryption, as the device's randomized encryption.
                byte[] fresh = new byte[IV_SIZE_BYTES];
                (random == null ? new SecureRandom() : random).nextBytes(fresh);
                params = new GCMParameterSpec(TAG_SIZE_BITS, fresh);
            }
            // A caller-supplied IV is accepted for encryption in this stub, while the device
            // keystore rejects one for keys that require randomized encryption, which is the
            // default.
            try {
                delegate = Cipher.getInstance("AES/GCM/NoPadding");
            } catch (GeneralSecurityException error) {
                throw new InvalidKeyException(error);
            }
            delegate.init(mode, new SecretKeySpec(((HiddenKey) key).material, "AES"), params);
            iv = params.getIV();
        }

        @Override
        protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                init(mode, key, null, random);
            } catch (InvalidAlgorithmParameterException error) {
                throw new InvalidKeyException(error);
            }
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameterSpec params,
                SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (params != null && !(params instanceof GCMParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A GCMParameterSpec is required.");
            }
            init(mode, key, (GCMParameterSpec) params, random);
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameters params,
                SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                init(mode, key, params == null ? null
                        : params.getParameterSpec(GCMParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException error) {
                throw new InvalidAlgorithmParameterException(error);
            }
        }

        @Override
        protected void engineUpdateAAD(byte[] src, int offset, int len) {
            delegate.updateAAD(src, offset, len);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return delegate.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output,
                int outputOffset) throws ShortBufferException {
            return delegate.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return delegate.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output,
                int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return delegate.doFinal(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineGetIV() {
            return iv == null ? null : iv.clone();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return delegate.getOutputSize(inputLen);
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return delegate == null ? null : delegate.getParameters();
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }
    }
}
