/*
 * Serializes a wrapped DEK into a fixed-size binary record and parses it back. The layout is an
 * 8-byte magic value, one version byte, a 12-byte IV and 48 bytes of wrapped key. encode rejects
 * wrong-sized inputs with IllegalArgumentException. decode reports any other length, magic or
 * version as CorruptWrappedDekFailure, which the transaction answers by regenerating the key.
 */
package com.galnoza.peak.securestorage;

import java.util.Arrays;

final class PeakWrappedDekFormat {
    private static final byte[] MAGIC = {'P', 'E', 'A', 'K', 'D', 'E', 'K', '\0'};
    private static final byte VERSION = 1;

    static final int IV_SIZE_BYTES = 12;
    static final int WRAPPED_DEK_SIZE_BYTES = 48;
    static final int MAGIC_SIZE_BYTES = MAGIC.length;

    private static final int VERSION_OFFSET = MAGIC_SIZE_BYTES;
    private static final int IV_OFFSET = VERSION_OFFSET + 1;
    private static final int WRAPPED_DEK_OFFSET = IV_OFFSET + IV_SIZE_BYTES;
    /**
     * Offsets follow from the field sizes: the magic value is 8 bytes including the trailing zero,
     * so the version is at 8, the IV at 9, the wrapped key at 21, and the total length is 69.
     */
    private static final int RECORD_SIZE_BYTES = WRAPPED_DEK_OFFSET + WRAPPED_DEK_SIZE_BYTES;

    private PeakWrappedDekFormat() {
    }

    static byte[] encode(byte[] iv, byte[] wrappedDek) {
        if (iv == null || iv.length != IV_SIZE_BYTES) {
            throw new IllegalArgumentException("The wrapped DEK IV must be 12 bytes.");
        }
        if (wrappedDek == null || wrappedDek.length != WRAPPED_DEK_SIZE_BYTES) {
            throw new IllegalArgumentException("The wrapped DEK ciphertext must be 48 bytes.");
        }

        byte[] blob = new byte[RECORD_SIZE_BYTES];
        System.arraycopy(MAGIC, 0, blob, 0, MAGIC.length);
        blob[VERSION_OFFSET] = VERSION;
        System.arraycopy(iv, 0, blob, IV_OFFSET, iv.length);
        System.arraycopy(wrappedDek, 0, blob, WRAPPED_DEK_OFFSET, wrappedDek.length);
        return blob;
    }

    /**
     * Checks run in order: length, then each magic byte, then version. A 69-byte blob with a
     * different version byte is therefore rejected only after its magic value matches.
     */
    static Record decode(byte[] blob) throws PeakSecureStorageTransaction.CorruptWrappedDekFailure {
        if (blob == null || blob.length != RECORD_SIZE_BYTES) {
            throw new PeakSecureStorageTransaction.CorruptWrappedDekFailure(
                    "The wrapped DEK record has an invalid length.");
        }

        for (int i = 0; i < MAGIC.length; i++) {
            if (blob[i] != MAGIC[i]) {
                throw new PeakSecureStorageTransaction.CorruptWrappedDekFailure(
                        "The wrapped DEK record has an invalid magic value.");
            }
        }

        if (blob[VERSION_OFFSET] != VERSION) {
            throw new PeakSecureStorageTransaction.CorruptWrappedDekFailure(
                    "The wrapped DEK record version is unsupported.");
        }

        // copyOfRange returns fresh arrays, so the Record shares no storage with the blob.
        return new Record(
                Arrays.copyOfRange(blob, IV_OFFSET, WRAPPED_DEK_OFFSET),
                Arrays.copyOfRange(blob, WRAPPED_DEK_OFFSET, RECORD_SIZE_BYTES));
    }

    /**
     * Keeps the given arrays without copying them. decode always passes it freshly copied ones.
     */
    static final class Record {
        final byte[] iv;
        final byte[] wrappedDek;

        Record(byte[] iv, byte[] wrappedDek) {
            this.iv = iv;
            this.wrappedDek = wrappedDek;
        }
    }
}
