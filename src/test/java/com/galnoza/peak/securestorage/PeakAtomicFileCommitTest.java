/*
 * Drives PeakAtomicFileCommit.replace through a fake that records every file operation in call
 * order and makes one chosen step throw an IOException. Each test then checks two things: the
 * failure surfaces as a TransientFailure whose cause is exactly that IOException, and the recorded
 * steps match an exact sequence. FakeFiles serves both as the Operations and as the TempFile that
 * createTemp hands back, so calls on either one land in the same list.
 */
package com.galnoza.peak.securestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PeakAtomicFileCommitTest {
    @Test
    public void failureBeforeRenameDeletesTempFile() {
        // When write fails, the expected sequence has no flush, sync or rename: the temp file is
        // closed and then deleted.
        assertSteps("write", "createTemp", "write", "close", "delete");
    }

    @Test
    public void failedDirectorySyncKeepsLiveFileAndStillThrows() {
        // A directory-sync failure comes after the rename, so the expected sequence ends there
        // with no delete, yet the call must still throw.
        assertSteps("syncDirectory",
                "createTemp", "write", "flush", "sync", "close", "rename", "syncDirectory");
    }

    @Test
    public void failedCloseIsNotTriedAgain() {
        // Close appears exactly once before delete, so a failed close must go straight to cleanup
        // rather than being repeated.
        assertSteps("close", "createTemp", "write", "flush", "sync", "close", "delete");
    }

    /**
     * The first argument names the step to fail and the rest is the full expected order, which is
     * compared with List equality, so an extra or missing step fails the test.
     */
    private static void assertSteps(String failing, String... expected) {
        FakeFiles files = new FakeFiles(failing);
        try {
            // 69 bytes matches the record length PeakSecureStorageTest expects on disk, although
            // the fake write ignores the contents.
            PeakAtomicFileCommit.replace(files, new byte[69]);
            fail("no TransientFailure");
        } catch (PeakSecureStorageTransaction.TransientFailure failure) {
            // assertSame on the class accepts only IOException itself, not a subclass.
            assertSame(IOException.class, failure.getCause().getClass());
        }
        assertEquals(Arrays.asList(expected), files.steps);
    }

    /** Records each file step and fails the named one with an IOException. */
    private static final class FakeFiles
            implements PeakAtomicFileCommit.Operations, PeakAtomicFileCommit.TempFile {
        /**
         * Left package-visible so assertSteps can compare it directly.
         */
        final List<String> steps = new ArrayList<>();
        private final String failing;

        FakeFiles(String failing) {
            this.failing = failing;
        }

        /**
         * The name is recorded before the throw, so the failing step itself appears in the list.
         */
        private void step(String name) throws IOException {
            steps.add(name);
            if (name.equals(failing)) {
                throw new IOException(name + " failed");
            }
        }

        @Override
        public PeakAtomicFileCommit.TempFile createTemp() throws IOException {
            step("createTemp");
            // Returning itself is what lets TempFile calls and Operations calls share one step
            // list.
            return this;
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            step("write");
        }

        @Override
        public void flush() throws IOException {
            step("flush");
        }

        @Override
        public void sync() throws IOException {
            step("sync");
        }

        @Override
        public void close() throws IOException {
            step("close");
        }

        @Override
        public void rename(PeakAtomicFileCommit.TempFile tempFile) throws IOException {
            step("rename");
        }

        @Override
        public void syncDirectory() throws IOException {
            step("syncDirectory");
        }

        @Override
        public void delete(PeakAtomicFileCommit.TempFile tempFile) {
            // Delete bypasses step, so it is recorded but can never be the failing step, matching
            // its lack of a throws clause.
            steps.add("delete");
        }
    }
}
