/*
 * Unit tests of PeakSecureStorageTransaction.getOrCreateDek, using an in-memory store and a KEK
 * repository that can be scripted with results and failures. The random source fills each array it
 * is given with the next counter value, so the Nth fill is all N; dek(n) checks which fill the
 * returned key came from. FakeKek's default wrap pads the plain DEK with 16 zero bytes to 48, and
 * its default unwrap truncates back to 32, so a freshly written record reads back as the same key.
 * The tests pin the exact order of KEK calls, a single reset per call, zeroing of bad plaintext,
 * and the validation of wrap output and readback.
 */
package com.galnoza.peak.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galnoza.peak.securestorage.PeakSecureStorageTransaction.KekRepository;
import com.galnoza.peak.securestorage.PeakSecureStorageTransaction.PermanentKeyFailure;
import com.galnoza.peak.securestorage.PeakSecureStorageTransaction.ReplaceableKekFailure;
import com.galnoza.peak.securestorage.PeakSecureStorageTransaction.TransientFailure;
import com.galnoza.peak.securestorage.PeakSecureStorageTransaction.WrapResult;
import com.galnoza.peak.securestorage.PeakSecureStorageTransaction.WrappedDekStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;

public class PeakSecureStorageTransactionTest {
    private final FakeStore store = new FakeStore();
    private final FakeKek kek = new FakeKek();
    private int randomFills;
    /**
     * Pre-increment makes the first fill all ones and the second all twos, so a key of all zeros
     * never comes from this source.
     */
    private final PeakSecureStorageTransaction transaction = new PeakSecureStorageTransaction(
            store, kek, target -> Arrays.fill(target, (byte) ++randomFills));

    @Test
    public void replaceableFailureOnUnwrapResetsOnceBeforeCreating() throws Exception {
        // With a 12-byte zero IV and 48 zero bytes, the stored record decodes, so the scripted
        // unwrap failure is what gets exercised.
        store.blob = PeakWrappedDekFormat.encode(new byte[12], new byte[48]);
        kek.unwraps.add(new ReplaceableKekFailure("invalidated"));
        assertArrayEquals(dek(1), transaction.getOrCreateDek());
        // The trailing unwrap is the readback of the freshly wrapped record, and dek(1) shows the
        // first random fill was kept.
        assertEquals(Arrays.asList("unwrap", "reset", "wrap", "unwrap"), kek.calls);

        kek.calls.clear();
        // The record written in the first round is now in the store; with a second failure queued
        // on wrap after the reset, the failure must surface with no second reset.
        kek.unwraps.add(new ReplaceableKekFailure("invalidated"));
        kek.wraps.add(new ReplaceableKekFailure("invalidated again"));
        expectFailure(ReplaceableKekFailure.class);
        assertEquals(Arrays.asList("unwrap", "reset", "wrap"), kek.calls);
    }

    @Test
    public void replaceableFailureOnFirstWrapResetsAndRetriesOnce() throws Exception {
        kek.wraps.add(new ReplaceableKekFailure("invalidated"));
        // dek(2) shows the returned key is the second random fill, drawn after the reset rather
        // than reusing the first.
        assertArrayEquals(dek(2), transaction.getOrCreateDek());
        assertEquals(Arrays.asList("wrap", "reset", "wrap", "unwrap"), kek.calls);

        // Clearing the blob forces the create path again, because the first round stored a record.
        store.blob = null;
        kek.calls.clear();
        kek.wraps.add(new ReplaceableKekFailure("invalidated"));
        kek.wraps.add(new ReplaceableKekFailure("invalidated again"));
        expectFailure(ReplaceableKekFailure.class);
        assertEquals(Arrays.asList("wrap", "reset", "wrap"), kek.calls);
    }

    @Test
    public void wrongLengthPlaintextIsZeroedAndReplaced() throws Exception {
        store.blob = PeakWrappedDekFormat.encode(new byte[12], new byte[48]);
        byte[] shortDek = new byte[31];
        Arrays.fill(shortDek, (byte) 5);
        // A 31-byte plaintext is the wrong length; the test expects it to be zeroed in place (all
        // fives become zeros) and replaced by exactly one new record.
        kek.unwraps.add(shortDek);
        assertArrayEquals(dek(1), transaction.getOrCreateDek());
        assertArrayEquals(new byte[31], shortDek);
        assertEquals(1, store.writes);
    }

    @Test
    public void badWrapResultOrReadbackIsTransient() throws Exception {
        // An 11-byte IV must be rejected before anything is written.
        kek.wraps.add(new WrapResult(new byte[11], new byte[48]));
        expectFailure(TransientFailure.class);
        assertEquals(0, store.writes);

        // With the wrap queue now empty, default wraps succeed, and these hooks corrupt what the
        // store keeps: null models an empty readback, and 68 bytes models a truncated one.
        store.onWrite = bytes -> null;
        expectFailure(TransientFailure.class);
        store.onWrite = bytes -> Arrays.copyOf(bytes, 68);
        expectFailure(TransientFailure.class);
    }

    @Test
    public void plainPermanentFailurePropagatesUnchanged() throws Exception {
        store.blob = PeakWrappedDekFormat.encode(new byte[12], new byte[48]);
        PermanentKeyFailure failure = new PermanentKeyFailure("policy");
        kek.unwraps.add(failure);
        // The same instance must come back with no reset and no write, so only a
        // ReplaceableKekFailure triggers the reset path.
        assertSame(failure, expectFailure(PermanentKeyFailure.class));
        assertEquals(Arrays.asList("unwrap"), kek.calls);
        assertEquals(0, store.writes);
    }

    /**
     * fail throws an AssertionError, which the catch for Exception does not catch, so the final
     * return is never reached.
     */
    private Exception expectFailure(Class<? extends Exception> type) {
        try {
            transaction.getOrCreateDek();
        } catch (Exception failure) {
            // An exact class match keeps a ReplaceableKekFailure from passing where a plain
            // PermanentKeyFailure is expected, and the reverse.
            assertSame(type, failure.getClass());
            return failure;
        }
        fail("expected " + type.getSimpleName());
        return null;
    }

    private static byte[] dek(int fill) {
        byte[] dek = new byte[32];
        Arrays.fill(dek, (byte) fill);
        return dek;
    }

    private static final class FakeStore implements WrappedDekStore {
        byte[] blob;
        int writes;
        /**
         * Identity stores exactly what was written; tests swap in other operators to simulate a
         * bad readback.
         */
        UnaryOperator<byte[]> onWrite = UnaryOperator.identity();

        @Override
        public byte[] read() {
            return blob;
        }

        @Override
        public void writeAtomically(byte[] bytes) {
            writes++;
            blob = onWrite.apply(bytes);
        }
    }

    /** Wraps by appending a zero tag; scripted results and failures are taken first. */
    private static final class FakeKek implements KekRepository {
        /**
         * Queues take Objects so that results and failures can be mixed; poll yields null once a
         * queue is empty, which selects the default behaviour.
         */
        final Deque<Object> wraps = new ArrayDeque<>();
        final Deque<Object> unwraps = new ArrayDeque<>();
        final List<String> calls = new ArrayList<>();

        @Override
        public WrapResult wrap(byte[] plainDek) throws PermanentKeyFailure {
            calls.add("wrap");
            // A queued PermanentKeyFailure, including the ReplaceableKekFailure entries the tests
            // queue, is thrown; any other queued entry is cast to WrapResult.
            Object next = wraps.poll();
            if (next instanceof PermanentKeyFailure) {
                throw (PermanentKeyFailure) next;
            }
            return next != null ? (WrapResult) next
                    : new WrapResult(new byte[12], Arrays.copyOf(plainDek, 48));
        }

        @Override
        public byte[] unwrap(byte[] wrappedDek, byte[] iv) throws PermanentKeyFailure {
            calls.add("unwrap");
            Object next = unwraps.poll();
            if (next instanceof PermanentKeyFailure) {
                throw (PermanentKeyFailure) next;
            }
            // Truncating to 32 undoes the default wrap, for example 32 bytes of ones padded to 48
            // come back as the same 32 ones.
            return next != null ? (byte[]) next : Arrays.copyOf(wrappedDek, 32);
        }

        @Override
        public void reset() {
            // Records the call only; no key state changes.
            calls.add("reset");
        }
    }
}
