package com.galnoza.peak.securestorage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Static facade for the Android secure DEK storage component.
 *
 * The returned success payload is also kept per thread until
 * clearLastDekPayload() or the next call wipes it.
 */
public final class PeakSecureStorage {
    static final String KEK_ALIAS = "com.galnoza.peak.sdk.dek.kek.v1";
    static final String WRAPPED_DEK_FILE_NAME = "peak.sdk.dek.wrapped.v1";

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_TRANSIENT_FAILURE = 1;
    private static final int STATUS_PERMANENT_FAILURE = 2;
    private static final int STATUS_SUCCESS_SOFTWARE_BACKED = 3;
    /** Status byte followed by a 32-byte DEK; no length prefix. */
    private static final int SUCCESS_PAYLOAD_SIZE = 33;
    private static final ThreadLocal<byte[]> LAST_DEK_PAYLOAD = new ThreadLocal<byte[]>();

    private PeakSecureStorage() {}

    /** Removes and best-effort wipes this thread's transient DEK payload. */
    public static void clearLastDekPayload() {
        wipeLastDekPayload();
    }

    private static void wipeLastDekPayload() {
        byte[] previous = LAST_DEK_PAYLOAD.get();
        if (previous != null) {
            Arrays.fill(previous, (byte) 0);
            LAST_DEK_PAYLOAD.remove();
        }
    }

    /**
     * Returns {status, DEK[0..31]} on success, or a one-byte failure status.
     */
    public static byte[] copyOrCreateDek(Context context) {
        wipeLastDekPayload();
        try {
            if (context == null) {
                throw new PeakSecureStorageTransaction.TransientFailure(
                    "The Android Context is unavailable."
                );
            }
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                throw new PeakSecureStorageTransaction.TransientFailure(
                    "The Android application Context is unavailable."
                );
            }
            File noBackupDirectory = applicationContext.getNoBackupFilesDir();
            if (noBackupDirectory == null || !noBackupDirectory.isDirectory()) {
                throw new PeakSecureStorageTransaction.TransientFailure(
                    "The Android no-backup directory is unavailable."
                );
            }

            PeakSecureStorageTransaction transaction =
                new PeakSecureStorageTransaction(
                    new AndroidWrappedDekStore(noBackupDirectory),
                    new AndroidKekRepository(),
                    new SecureRandomBytes()
                );

            byte[] dek = transaction.getOrCreateDek();
            byte[] payload;
            try {
                payload = new byte[SUCCESS_PAYLOAD_SIZE];
                payload[0] = (byte) (AndroidKekRepository
                        .lastKeyWasHardwareBacked()
                    ? STATUS_SUCCESS
                    : STATUS_SUCCESS_SOFTWARE_BACKED);
                System.arraycopy(dek, 0, payload, 1, dek.length);
                wipeLastDekPayload();
                LAST_DEK_PAYLOAD.set(payload);
            } finally {
                // Only the payload keeps the DEK; clear this temporary copy.
                Arrays.fill(dek, (byte) 0);
            }
            return payload;
        } catch (PeakSecureStorageTransaction.TransientFailure error) {
            return failurePayload(STATUS_TRANSIENT_FAILURE);
        } catch (PeakSecureStorageTransaction.PermanentKeyFailure error) {
            return failurePayload(STATUS_PERMANENT_FAILURE);
        } catch (RuntimeException error) {
            return failurePayload(STATUS_TRANSIENT_FAILURE);
        }
    }

    private static byte[] failurePayload(int status) {
        return new byte[] { (byte) status };
    }

    private static final class SecureRandomBytes
        implements PeakSecureStorageTransaction.RandomBytes
    {
        private final SecureRandom random = new SecureRandom();
        public void fill(byte[] destination) {
            random.nextBytes(destination);
        }
    }

    /** Persists the wrapped DEK record in the no-backup directory. */
    private static final class AndroidWrappedDekStore
        implements PeakSecureStorageTransaction.WrappedDekStore
    {
        private static final int MAX_RECORD_BYTES = 4096;
        private final File directory;
        private final File target;

        AndroidWrappedDekStore(File directory) {
            this.directory = directory;
            this.target = new File(directory, WRAPPED_DEK_FILE_NAME);
        }

        public byte[] read() throws
            PeakSecureStorageTransaction.TransientFailure
        {
            if (!target.exists()) return null;
            if (!target.isFile()) return new byte[0];
            long size = target.length();
            if (size < 0L || size > MAX_RECORD_BYTES) return new byte[0];
            try (FileInputStream in = new FileInputStream(target)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1) break;
                    if (out.size() + read > MAX_RECORD_BYTES) {
                        return new byte[0];
                    }
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            } catch (IOException error) {
                throw new PeakSecureStorageTransaction.TransientFailure(
                    "The wrapped DEK could not be read.", error);
            } catch (SecurityException error) {
                throw new PeakSecureStorageTransaction.TransientFailure(
                    "The wrapped DEK is temporarily inaccessible.", error);
            }
        }

        public void writeAtomically(byte[] recordBytes) throws
            PeakSecureStorageTransaction.TransientFailure
        {
            try {
                PeakAtomicFileCommit.replace(
                    new AndroidAtomicFileOperations(directory, target),
                    recordBytes
                );
            } catch (SecurityException error) {
                throw new PeakSecureStorageTransaction.TransientFailure(
                    "The wrapped DEK could not be atomically persisted.", error);
            }
        }
    }

    private static final class AndroidAtomicFileOperations
        implements PeakAtomicFileCommit.Operations
    {
        private final File directory;
        private final File target;

        AndroidAtomicFileOperations(File directory, File target) {
            this.directory = directory;
            this.target = target;
        }

        public PeakAtomicFileCommit.TempFile createTemp() throws IOException {
            File temp = File.createTempFile(
                WRAPPED_DEK_FILE_NAME + ".", ".tmp", directory);
            try {
                return new AndroidTempFile(temp);
            } catch (IOException | RuntimeException error) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                throw error;
            }
        }

        public void rename(PeakAtomicFileCommit.TempFile tempFile)
            throws IOException
        {
            AndroidTempFile temp = (AndroidTempFile) tempFile;
            try {
                Os.rename(temp.file.getAbsolutePath(), target.getAbsolutePath());
            } catch (ErrnoException error) {
                throw new IOException("Atomic rename failed.", error);
            }
        }

        public void syncDirectory() throws IOException {
            FileDescriptor directoryDescriptor;
            try {
                directoryDescriptor = Os.open(
                    directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            } catch (ErrnoException error) {
                throw new IOException(
                    "The wrapped DEK directory could not be opened.", error);
            }
            try {
                Os.fsync(directoryDescriptor);
            } catch (ErrnoException error) {
                throw new IOException(
                    "The wrapped DEK directory entry could not be persisted.",
                    error);
            } finally {
                try {
                    Os.close(directoryDescriptor);
                } catch (ErrnoException ignored) {
                    // The original synchronization result is authoritative.
                }
            }
        }

        public void delete(PeakAtomicFileCommit.TempFile tempFile) {
            //noinspection ResultOfMethodCallIgnored
            ((AndroidTempFile) tempFile).file.delete();
        }
    }

    private static final class AndroidTempFile
        implements PeakAtomicFileCommit.TempFile
    {
        final File file;
        private final FileOutputStream output;
        private boolean closed;

        AndroidTempFile(File file) throws IOException {
            this.file = file;
            this.output = new FileOutputStream(file);
        }

        public void write(byte[] bytes) throws IOException {
            output.write(bytes);
        }

        public void flush() throws IOException {
            output.flush();
        }

        public void sync() throws IOException {
            output.getFD().sync();
        }

        public void close() throws IOException {
            if (closed) return;
            closed = true;
            output.close();
        }
    }

    /** AES-256/GCM envelope wrapping through a non-exportable Keystore key. */
    @SuppressWarnings("unused")
    private static final class AndroidKekRepository
        implements PeakSecureStorageTransaction.KekRepository
    {
        private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
        private static final String CIPHER_TRANSFORMATION =
            "AES/GCM/NoPadding";
        private static final int GCM_TAG_SIZE_BITS = 128;
        private static final int REQUIRED_PURPOSES =
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
        private static final byte[] AAD =
            (WRAPPED_DEK_FILE_NAME + '\u0000' + KEK_ALIAS)
                .getBytes(StandardCharsets.UTF_8);
        private static volatile Boolean lastHardwareBacked;

        public PeakSecureStorageTransaction.WrapResult wrap(byte[] dek)
            throws PeakSecureStorageTransaction.TransientFailure,
                PeakSecureStorageTransaction.PermanentKeyFailure
        {
            SecretKey key = getOrCreateValidatedKey();
            try {
                Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                cipher.updateAAD(AAD);
                byte[] ciphertext = cipher.doFinal(dek);
                byte[] nonce = cipher.getIV();
                if (nonce == null
                    || nonce.length != PeakWrappedDekFormat.IV_SIZE_BYTES
                    || ciphertext == null
                    || ciphertext.length != PeakWrappedDekFormat.WRAPPED_DEK_SIZE_BYTES)
                {
                    throw new PeakSecureStorageTransaction.TransientFailure(
                        "Android Keystore returned invalid AES-GCM wrap material."
                    );
                }
                return new PeakSecureStorageTransaction.WrapResult(nonce, ciphertext);
            } catch (KeyPermanentlyInvalidatedException error) {
                throw new PeakSecureStorageTransaction.ReplaceableKekFailure(
                    "The Android Keystore key was permanently invalidated.", error
                );
            } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | IllegalBlockSizeException
                | BadPaddingException | ProviderException error)
            {
                throw transientCryptoFailure(error);
            }
        }

        public byte[] unwrap(byte[] ciphertext, byte[] nonce)
            throws PeakSecureStorageTransaction.TransientFailure,
                PeakSecureStorageTransaction.PermanentKeyFailure,
                PeakSecureStorageTransaction.CorruptWrappedDekFailure
        {
            SecretKey key = getOrCreateValidatedKey();
            try {
                Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    new GCMParameterSpec(GCM_TAG_SIZE_BITS, nonce)
                );
                cipher.updateAAD(AAD);
                return cipher.doFinal(ciphertext);
            } catch (AEADBadTagException error) {
                throw new PeakSecureStorageTransaction.CorruptWrappedDekFailure(
                    "The wrapped DEK authentication tag is invalid.", error
                );
            } catch (KeyPermanentlyInvalidatedException error) {
                throw new PeakSecureStorageTransaction.ReplaceableKekFailure(
                    "The Android Keystore key was permanently invalidated.", error
                );
            } catch (BadPaddingException error) {
                if (hasKeystoreRestrictionCause(error)) {
                    throw transientCryptoFailure(error);
                }
                throw new PeakSecureStorageTransaction.CorruptWrappedDekFailure(
                    "The wrapped DEK is corrupt.", error
                );
            } catch (IllegalBlockSizeException error) {
                if (hasKeystoreRestrictionCause(error)) {
                    throw transientCryptoFailure(error);
                }
                throw new PeakSecureStorageTransaction.CorruptWrappedDekFailure(
                    "The wrapped DEK has an invalid block size.", error
                );
            } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException
                | ProviderException error)
            {
                throw transientCryptoFailure(error);
            }
        }

        public void reset() throws
            PeakSecureStorageTransaction.TransientFailure
        {
            try {
                KeyStore keyStore = loadKeyStore();
                if (keyStore.containsAlias(KEK_ALIAS)) {
                    keyStore.deleteEntry(KEK_ALIAS);
                }
            } catch (KeyStoreException error) {
                throw new PeakSecureStorageTransaction.TransientFailure(
                    "The invalid Android Keystore alias could not be removed.",
                    error
                );
            }
        }

        private SecretKey getOrCreateValidatedKey() throws
            PeakSecureStorageTransaction.TransientFailure,
            PeakSecureStorageTransaction.PermanentKeyFailure
        {
            SecretKey key = loadOrCreateKey();
            validatePolicy(key);
            return key;
        }

        private static SecretKey loadOrCreateKey() throws
            PeakSecureStorageTransaction.TransientFailure,
            PeakSecureStorageTransaction.PermanentKeyFailure
        {
            KeyStore keyStore = loadKeyStore();
            try {
                Key key = keyStore.getKey(KEK_ALIAS, null);
                if (key == null) return generateKey();
                if (!(key instanceof SecretKey)) {
                    throw new PeakSecureStorageTransaction.ReplaceableKekFailure(
                        "The Android Keystore alias is not an AES secret key."
                    );
                }
                return (SecretKey) key;
            } catch (UnrecoverableKeyException error) {
                // Only a definitely absent alias may be replaced.
                if (!aliasIsProvablyAbsent(keyStore)) {
                    throw transientKeystoreFailure(error);
                }
                return generateKey();
            } catch (KeyStoreException error) {
                throw transientKeystoreFailure(error);
            } catch (NoSuchAlgorithmException error) {
                throw transientKeystoreFailure(error);
            }
        }

        private static boolean aliasIsProvablyAbsent(KeyStore keyStore) {
            try {
                return !keyStore.containsAlias(KEK_ALIAS);
            } catch (KeyStoreException ignored) {
                return false;
            }
        }

        private static KeyStore loadKeyStore() throws
            PeakSecureStorageTransaction.TransientFailure
        {
            try {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                keyStore.load(null);
                return keyStore;
            } catch (KeyStoreException | CertificateException
                | NoSuchAlgorithmException | IOException error)
            {
                throw transientKeystoreFailure(error);
            }
        }

        private static SecretKey generateKey() throws
            PeakSecureStorageTransaction.TransientFailure,
            PeakSecureStorageTransaction.PermanentKeyFailure
        {
            try {
                KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER
                );
                KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(
                        KEK_ALIAS,
                        REQUIRED_PURPOSES
                    )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setUserAuthenticationRequired(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setUnlockedDeviceRequired(true);
                }
                generator.init(builder.build());
                return generator.generateKey();
            } catch (NoSuchAlgorithmException | NoSuchProviderException
                | ProviderException error)
            {
                throw transientKeystoreFailure(error);
            } catch (InvalidAlgorithmParameterException error) {
                throw new PeakSecureStorageTransaction.PermanentKeyFailure(
                    "The required Android Keystore key policy is unsupported.", error
                );
            }
        }

        static boolean lastKeyWasHardwareBacked() {
            Boolean hardwareBacked = lastHardwareBacked;
            return hardwareBacked != null && hardwareBacked.booleanValue();
        }

        private static void validatePolicy(SecretKey key) throws
            PeakSecureStorageTransaction.TransientFailure,
            PeakSecureStorageTransaction.PermanentKeyFailure
        {
            byte[] exported = key.getEncoded();
            if (exported != null) {
                Arrays.fill(exported, (byte) 0);
                throw new PeakSecureStorageTransaction.ReplaceableKekFailure(
                    "The Android Keystore key is unexpectedly exportable."
                );
            }
            if (!KeyProperties.KEY_ALGORITHM_AES.equalsIgnoreCase(key.getAlgorithm())) {
                throw new PeakSecureStorageTransaction.ReplaceableKekFailure(
                    "The Android Keystore alias does not contain an AES key."
                );
            }
            try {
                SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    key.getAlgorithm(), KEYSTORE_PROVIDER
                );
                KeyInfo info = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
                boolean compatible = info.getKeySize() == 256
                    && info.getPurposes() == REQUIRED_PURPOSES
                    && hasOnly(info.getBlockModes(), KeyProperties.BLOCK_MODE_GCM)
                    && hasOnly(
                        info.getEncryptionPaddings(),
                        KeyProperties.ENCRYPTION_PADDING_NONE
                    )
                    && !info.isUserAuthenticationRequired();
                if (!compatible) {
                    throw new PeakSecureStorageTransaction.PermanentKeyFailure(
                        "The Android Keystore alias has an incompatible security policy."
                    );
                }
                lastHardwareBacked = readSecurityLevel(info);
            } catch (NoSuchAlgorithmException | NoSuchProviderException error) {
                throw transientKeystoreFailure(error);
            } catch (InvalidKeySpecException error) {
                throw transientKeystoreFailure(error);
            }
        }

        private static boolean hasKeystoreRestrictionCause(Throwable error) {
            Throwable current = error;
            for (int depth = 0;
                 current != null && depth < 32;
                 depth++, current = current.getCause())
            {
                String type = current.getClass().getName();
                if ("android.security.KeyStoreException".equals(type)
                    || "android.security.keystore.UserNotAuthenticatedException"
                            .equals(type))
                {
                    return true;
                }
            }
            // A cause chain deeper than the limit is treated as restricted.
            return current != null;
        }

        private static boolean hasOnly(String[] values, String expected) {
            return values != null && values.length == 1
                && expected.equals(values[0]);
        }

        @TargetApi(Build.VERSION_CODES.S)
        private static Boolean readSecurityLevel(KeyInfo info) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return info.getSecurityLevel() != KeyProperties.SECURITY_LEVEL_SOFTWARE;
                }
                return info.isInsideSecureHardware();
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        private static PeakSecureStorageTransaction.TransientFailure
            transientKeystoreFailure(Throwable cause)
        {
            return new PeakSecureStorageTransaction.TransientFailure(
                "Android Keystore is temporarily unavailable.", cause
            );
        }

        private static PeakSecureStorageTransaction.TransientFailure
            transientCryptoFailure(Throwable cause)
        {
            return new PeakSecureStorageTransaction.TransientFailure(
                "Android Keystore cryptography is temporarily unavailable.", cause
            );
        }
    }
}
