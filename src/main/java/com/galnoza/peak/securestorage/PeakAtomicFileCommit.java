/*
 * Replaces stored bytes all at once: they are written to a temp file, flushed, synced and closed,
 * then renamed into place and the directory synced. Operations and TempFile supply the file
 * actions. Any IOException stops the sequence, cleanup runs, and the error is rethrown as
 * TransientFailure.
 */
package com.galnoza.peak.securestorage;

import java.io.IOException;

final class PeakAtomicFileCommit {
    private PeakAtomicFileCommit() {
    }

    static void replace(Operations operations, byte[] bytes) throws PeakSecureStorageTransaction.TransientFailure {
        TempFile temp = null;
        IOException ioException = null;
        boolean closed = false;
        boolean renamed = false;
        try {
            temp = operations.createTemp();
            temp.write(bytes);
            temp.flush();
            temp.sync();
            // Marked before closing so a failed close is not attempted again.
            closed = true;
            temp.close();
            operations.rename(temp);
            // Set only after rename succeeds, so a later syncDirectory failure does not delete the
            // already-renamed file.
            renamed = true;
            operations.syncDirectory();
        } catch (IOException exception) {
            ioException = exception;
        } finally {
            // Closes quietly when a step before close threw, keeping the first IOException as the
            // cause.
            if (temp != null && !closed) {
                try {
                    temp.close();
                } catch (IOException ignored) {
                }
            }
            if (temp != null && !renamed) {
                operations.delete(temp);
            }
        }
        // Thrown only after cleanup, so no stray temp file remains.
        if (ioException != null) {
            throw new PeakSecureStorageTransaction.TransientFailure(
                    "The wrapped DEK could not be atomically persisted.",
                    ioException
            );
        }
    }

    interface Operations {
        TempFile createTemp() throws IOException;

        void rename(TempFile tempFile) throws IOException;

        void syncDirectory() throws IOException;

        void delete(TempFile tempFile);
    }

    interface TempFile {
        void write(byte[] bytes) throws IOException;

        void flush() throws IOException;

        void sync() throws IOException;

        void close() throws IOException;
    }
}
