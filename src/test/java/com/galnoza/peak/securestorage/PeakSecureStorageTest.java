/*
 * Robolectric tests of PeakSecureStorage.copyOrCreateDek, run against the host keystore provider
 * and the app's no-backup directory. They expect the first call to create one record file and
 * later calls to return the same DEK. A damaged or truncated record should be replaced by a new,
 * well-formed one, and failures should come back as a one-byte status. Success payloads are 33
 * bytes: a status byte followed by 32 DEK bytes.
 */
package com.galnoza.peak.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidhost.AndroidKeyStoreProvider;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeakSecureStorageTest {
    private Context context;
    private File record;

    @Before
    public void setUp() {
        // The keystore provider must be registered before any keystore use; install adds it only
        // when no provider of that name exists yet.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        record = new File(context.getNoBackupFilesDir(), PeakSecureStorage.WRAPPED_DEK_FILE_NAME);
    }

    @Test
    public void dekIsMadeOnFirstUseAndKept() throws Exception {
        byte[] dek = dekOf(PeakSecureStorage.copyOrCreateDek(context));

        // Exactly one entry is allowed in the directory, so a temp file left behind would fail
        // here.
        assertArrayEquals(new String[] {record.getName()}, context.getNoBackupFilesDir().list());
        byte[] stored = Files.readAllBytes(record.toPath());
        // The length 69 is 9 header bytes (8 of magic, 1 of version) plus 60, consistent with the
        // 12-byte IV and 48-byte wrapped key used with PeakWrappedDekFormat.encode elsewhere.
        assertEquals(69, stored.length);
        assertArrayEquals("PEAKDEK\0".getBytes("US-ASCII"), Arrays.copyOf(stored, 8));
        assertEquals(1, stored[8]);
        // The second call must read back the stored record and yield the same key rather than make
        // a new one.
        assertArrayEquals(dek, dekOf(PeakSecureStorage.copyOrCreateDek(context)));
    }

    @Test
    public void unrecoverableRecordIsReplaced() throws Exception {
        byte[] dek = dekOf(PeakSecureStorage.copyOrCreateDek(context));
        byte[] stored = Files.readAllBytes(record.toPath());
        // Flipping one bit at offset 40 leaves length, magic and version intact, so the record
        // still decodes and the damage shows only when it is unwrapped.
        stored[40] ^= 1;
        Files.write(record.toPath(), stored);

        byte[] replaced = dekOf(PeakSecureStorage.copyOrCreateDek(context));
        assertFalse(Arrays.equals(dek, replaced));
        // A decode that does not throw proves the replacement record is well-formed.
        PeakWrappedDekFormat.decode(Files.readAllBytes(record.toPath()));

        // 68 bytes is one short of a valid record, which covers the decode-failure path rather
        // than the unwrap-failure path.
        Files.write(record.toPath(), new byte[68]);
        dekOf(PeakSecureStorage.copyOrCreateDek(context));
        PeakWrappedDekFormat.decode(Files.readAllBytes(record.toPath()));
    }

    @Test
    public void failuresComeBackAsOneStatusByte() throws Exception {
        // A null Context yields status 1 with no DEK bytes.
        assertArrayEquals(new byte[] {1}, PeakSecureStorage.copyOrCreateDek(null));

        File noBackup = context.getNoBackupFilesDir();
        // Replacing the no-backup directory with a plain file makes the record unwritable, which
        // must also come back as status 1.
        noBackup.delete();
        noBackup.createNewFile();
        assertArrayEquals(new byte[] {1}, PeakSecureStorage.copyOrCreateDek(context));
    }

    @Test
    public void clearLastDekPayloadZeroesTheLastPayload() {
        byte[] payload = PeakSecureStorage.copyOrCreateDek(context);
        PeakSecureStorage.clearLastDekPayload();
        // The array the caller already holds is expected to be zeroed in place, all 33 bytes
        // including the status.
        assertArrayEquals(new byte[33], payload);
    }

    /** Checks a software-backed success payload and returns a copy of its DEK. */
    private static byte[] dekOf(byte[] payload) {
        // Status 3 is what this test treats as a software-backed success.
        assertEquals(33, payload.length);
        assertEquals(3, payload[0]);
        return Arrays.copyOfRange(payload, 1, 33);
    }
}
