/*
 * Runs the README example under Robolectric. It prints the status and DEK hex of two calls and
 * whether the two keys match. It then prints the second payload after clearLastDekPayload and the
 * status for a null Context. Nothing is asserted; the output only shows the behaviour.
 */
package example;

import androidhost.AndroidKeyStoreProvider;

import android.content.Context;

import com.galnoza.peak.securestorage.PeakSecureStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: an app asking for its DEK, run under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class PeakSecureStorageExample {
    @Test
    public void run() {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();

        // Each call wipes the array that this thread's previous call returned, so keep its hex.
        byte[] first = PeakSecureStorage.copyOrCreateDek(context);
        String firstDek = dekHex(first);
        System.out.println("first call:  status " + first[0] + ", DEK " + firstDek);
        byte[] second = PeakSecureStorage.copyOrCreateDek(context);
        System.out.println("second call: status " + second[0] + ", DEK " + dekHex(second));
        System.out.println("same DEK: " + firstDek.equals(dekHex(second)));

        PeakSecureStorage.clearLastDekPayload();
        // The second array is the one cleared, so its 32 key bytes are expected to print as 64
        // zeros.
        System.out.println("after clearLastDekPayload: " + dekHex(second));

        // Index 0 is safe here because the failure payload is a single status byte.
        System.out.println("null Context: status " + PeakSecureStorage.copyOrCreateDek(null)[0]);
    }

    private static String dekHex(byte[] payload) {
        StringBuilder hex = new StringBuilder();
        // Starting at 1 skips the status byte; %02x on a Byte gives two unsigned hex digits, so
        // (byte) -1 prints as "ff".
        for (int i = 1; i < payload.length; i++) {
            hex.append(String.format("%02x", payload[i]));
        }
        return hex.toString();
    }
}
