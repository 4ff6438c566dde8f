/*
 * Tests PeakWrappedDekFormat. Encoding then decoding must return the IV and ciphertext unchanged.
 * Records that are one byte short, one byte long, carry an altered magic byte or a version of 2
 * must all be rejected with CorruptWrappedDekFailure.
 */
package com.galnoza.peak.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class PeakWrappedDekFormatTest {
    /**
     * Distinct fill values mean a swapped IV and ciphertext would fail the comparison.
     */
    private static final byte[] IV = filled(12, 7);
    private static final byte[] WRAPPED = filled(48, 9);

    @Test
    public void decodeRejectsWrongLengthMagicAndVersion() {
        byte[] blob = PeakWrappedDekFormat.encode(IV, WRAPPED);
        byte[] badMagic = blob.clone();
        // Byte 7 is the last magic byte, the trailing zero of the eight bytes "PEAKDEK\0".
        badMagic[7] = '!';
        byte[] badVersion = blob.clone();
        // Byte 8 holds the version, which is 1 in a freshly encoded record.
        badVersion[8] = 2;
        for (byte[] bad : new byte[][] {Arrays.copyOf(blob, 68), Arrays.copyOf(blob, 70), badMagic,
                badVersion}) {
            try {
                PeakWrappedDekFormat.decode(bad);
                fail("decoded a bad record of " + bad.length + " bytes");
            } catch (PeakSecureStorageTransaction.CorruptWrappedDekFailure expected) {
            }
        }
    }

    @Test
    public void encodeThenDecodeGivesBackIvAndCiphertext() throws Exception {
        PeakWrappedDekFormat.Record record =
                PeakWrappedDekFormat.decode(PeakWrappedDekFormat.encode(IV, WRAPPED));
        assertArrayEquals(IV, record.iv);
        assertArrayEquals(WRAPPED, record.wrappedDek);
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }
}
