/*
 * Returns a 32-byte data-encryption key (DEK) by reading the stored wrapped record, decoding it
 * and unwrapping it with the key-encryption key (KEK) repository. When that fails, it generates,
 * wraps, writes and re-reads a fresh key. getOrCreateDek runs every call under one static lock
 * shared by all instances. Missing, malformed or unauthenticated records lead to regeneration, and
 * a replaceable KEK failure resets the KEK first. Transient and other permanent failures
 * propagate. Every returned key has just been unwrapped from the stored bytes.
 */
package com.galnoza.peak.securestorage;

import java.util.Arrays;

final class PeakSecureStorageTransaction {
    static final int DEK_SIZE_BYTES = 32;
    /**
     * Static, so separate instances in one process never run the read-or-create sequence at the
     * same time and cannot overwrite each other's freshly written record.
     */
    private static final Object PROCESS_LOCK = new Object();

    /**
     * A null from read is treated as "no record yet" and leads straight to key creation.
     */
    interface WrappedDekStore {
        byte[] read() throws TransientFailure;

        void writeAtomically(byte[] bytes) throws TransientFailure;
    }

    /**
     * reset is only called after a ReplaceableKekFailure, so that a new key can be wrapped under a
     * replacement KEK.
     */
    interface KekRepository {
        WrapResult wrap(byte[] plainDek) throws TransientFailure, PermanentKeyFailure;

        byte[] unwrap(byte[] wrappedDek, byte[] iv)
                throws TransientFailure, PermanentKeyFailure, CorruptWrappedDekFailure;

        void reset() throws TransientFailure;
    }

    interface RandomBytes {
        void fill(byte[] target);
    }

    private final WrappedDekStore store;
    private final KekRepository kekRepository;
    private final RandomBytes randomBytes;

    PeakSecureStorageTransaction(
            WrappedDekStore store,
            KekRepository kekRepository,
            RandomBytes randomBytes) {
        if (store == null) {
            throw new NullPointerException("store");
        }
        if (kekRepository == null) {
            throw new NullPointerException("kekRepository");
        }
        if (randomBytes == null) {
            throw new NullPointerException("randomBytes");
        }
        this.store = store;
        this.kekRepository = kekRepository;
        this.randomBytes = randomBytes;
    }

    byte[] getOrCreateDek() throws TransientFailure, PermanentKeyFailure {
        synchronized (PROCESS_LOCK) {
            return getOrCreateDekLocked();
        }
    }

    private byte[] getOrCreateDekLocked() throws TransientFailure, PermanentKeyFailure {
        byte[] blob = store.read();
        if (blob == null) {
            return createPersistAndReadBack(false);
        }

        PeakWrappedDekFormat.Record record;
        try {
            record = PeakWrappedDekFormat.decode(blob);
        } catch (CorruptWrappedDekFailure ignored) {
            return createPersistAndReadBack(false);
        }

        try {
            byte[] dek = kekRepository.unwrap(record.wrappedDek, record.iv);
            // A plaintext of the wrong length is zeroed before being discarded, then treated like
            // a corrupt record.
            if (dek == null || dek.length != DEK_SIZE_BYTES) {
                if (dek != null) {
                    Arrays.fill(dek, (byte) 0);
                }
                return createPersistAndReadBack(false);
            }
            return dek;
        } catch (CorruptWrappedDekFailure ignored) {
            return createPersistAndReadBack(false);
        } catch (ReplaceableKekFailure ignored) {
            return createPersistAndReadBack(true);
        }
    }

    /**
     * Makes at most two creation attempts. With resetKekFirst false, a ReplaceableKekFailure
     * triggers one reset and one retry. With true, the reset has already happened, so the failure
     * is rethrown instead of looping.
     */
    private byte[] createPersistAndReadBack(boolean resetKekFirst)
            throws TransientFailure, PermanentKeyFailure {
        if (resetKekFirst) {
            kekRepository.reset();
        }

        try {
            return createPersistAndReadBackOnce();
        } catch (ReplaceableKekFailure replaceableKekFailure) {
            if (resetKekFirst) {
                throw replaceableKekFailure;
            }
            kekRepository.reset();
            return createPersistAndReadBackOnce();
        }
    }

    private byte[] createPersistAndReadBackOnce() throws TransientFailure, PermanentKeyFailure {
        // The generated key is zeroed in the finally block even if fill or wrap throws. The caller
        // receives the copy unwrapped from the readback instead.
        byte[] plainDek = new byte[DEK_SIZE_BYTES];
        WrapResult wrapResult;
        try {
            randomBytes.fill(plainDek);
            wrapResult = kekRepository.wrap(plainDek);
        } finally {
            Arrays.fill(plainDek, (byte) 0);
        }

        // The checks require a 12-byte IV and 48 bytes of ciphertext (the 32-byte key plus a
        // 16-byte GCM tag). This turns bad wrap output into a TransientFailure before encode would
        // throw IllegalArgumentException.
        if (wrapResult == null
                || wrapResult.iv == null
                || wrapResult.iv.length != PeakWrappedDekFormat.IV_SIZE_BYTES
                || wrapResult.wrappedDek == null
                || wrapResult.wrappedDek.length
                != PeakWrappedDekFormat.WRAPPED_DEK_SIZE_BYTES) {
            throw new TransientFailure("AES-GCM returned invalid wrapped DEK material.");
        }

        store.writeAtomically(PeakWrappedDekFormat.encode(wrapResult.iv, wrapResult.wrappedDek));

        // Reading back, decoding and unwrapping proves the written bytes can be opened. Failures
        // here are reported as transient rather than triggering another regeneration.
        byte[] readback = store.read();
        if (readback == null) {
            throw new TransientFailure("The wrapped DEK disappeared before readback.");
        }

        PeakWrappedDekFormat.Record record;
        try {
            record = PeakWrappedDekFormat.decode(readback);
        } catch (CorruptWrappedDekFailure e) {
            throw new TransientFailure("The wrapped DEK readback was malformed.", e);
        }

        byte[] verifiedDek;
        try {
            verifiedDek = kekRepository.unwrap(record.wrappedDek, record.iv);
        } catch (CorruptWrappedDekFailure e) {
            throw new TransientFailure("The wrapped DEK readback could not be authenticated.", e);
        }
        if (verifiedDek == null || verifiedDek.length != DEK_SIZE_BYTES) {
            if (verifiedDek != null) {
                Arrays.fill(verifiedDek, (byte) 0);
            }
            throw new TransientFailure("The wrapped DEK readback had an invalid plaintext length.");
        }
        return verifiedDek;
    }

    static final class WrapResult {
        final byte[] iv;
        final byte[] wrappedDek;

        WrapResult(byte[] iv, byte[] wrappedDek) {
            // Inputs are cloned, so later changes to the caller's arrays do not alter the result.
            this.iv = iv == null ? null : iv.clone();
            this.wrappedDek = wrappedDek == null ? null : wrappedDek.clone();
        }
    }

    static class TransientFailure extends Exception {
        private static final long serialVersionUID = 1L;

        TransientFailure(String message) {
            super(message);
        }

        TransientFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    static class PermanentKeyFailure extends Exception {
        private static final long serialVersionUID = 1L;

        PermanentKeyFailure(String message) {
            super(message);
        }

        PermanentKeyFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    static class CorruptWrappedDekFailure extends Exception {
        private static final long serialVersionUID = 1L;

        CorruptWrappedDekFailure(String message) {
            super(message);
        }

        CorruptWrappedDekFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Signals a KEK that may be discarded and recreated via reset, unlike its parent, which always
     * aborts the operation.
     */
    static class ReplaceableKekFailure extends PermanentKeyFailure {
        private static final long serialVersionUID = 1L;

        ReplaceableKekFailure(String message) {
            super(message);
        }

        ReplaceableKekFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
