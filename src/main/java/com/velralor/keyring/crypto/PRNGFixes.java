/*
 * Only on API levels 16 to 18 does apply() register a provider at the head of the list whose
 * SHA1PRNG service is LinuxPRNGSecureRandom, then confirm that a no-argument SecureRandom resolves
 * to it. Every random byte is read straight from /dev/urandom, and any seed handed in is written
 * back into it. A single static lock serializes those reads and writes across all instances.
 * SecureRandom objects made before apply() keep whatever provider they were bound to.
 */
package com.velralor.keyring.crypto;

import android.os.Build;

import com.velralor.keyring.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Fixes the weak seeding of SecureRandom on Android 4.1 to 4.3 (API 16 to 18) by installing, ahead
 * of every other provider, a SHA1PRNG that reads the kernel's /dev/urandom. Newer versions need
 * nothing.
 */
public final class PRNGFixes {
    private static final String TAG = PRNGFixes.class.getName();
    private static final File URANDOM = new File("/dev/urandom");

    private PRNGFixes() {
    }

    public static void apply() {
        Utils.v(TAG, "apply()");
        // The bounds are inclusive: SDK 16, 17 and 18 go on, while SDK 15 or 19 returns at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        // Insertion happens only when this provider is not already first for SHA1PRNG, so a second
        // apply() call does not register it again.
        if (providers == null || providers.length < 1 || !(providers[0] instanceof LinuxPRNGProvider)) {
            Security.insertProviderAt(new LinuxPRNGProvider(), 1);
        }
        // Throwing here stops the app rather than letting it run on a default generator from
        // another provider.
        if (!(new SecureRandom().getProvider() instanceof LinuxPRNGProvider)) {
            throw new SecurityException("new SecureRandom() is not backed by " + LinuxPRNGProvider.class.getName());
        }
    }

    private static class LinuxPRNGProvider extends Provider {
        LinuxPRNGProvider() {
            super("LinuxPRNG", 1.0, "A SHA1PRNG backed by /dev/urandom");
            // JCA creates the SPI by reflection from this class name, so that class must stay
            // public, static and constructible with no arguments.
            put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementationType", "Software");
        }
    }

    public static class LinuxPRNGSecureRandom extends SecureRandomSpi {
        /**
         * Static, so one lock covers every instance and every thread.
         */
        private static final Object LOCK = new Object();

        @Override
        protected void engineSetSeed(byte[] bytes) {
            synchronized (LOCK) {
                // A failed write is only logged and the seed is dropped; output keeps coming from
                // the kernel pool.
                try (FileOutputStream out = new FileOutputStream(URANDOM)) {
                    out.write(bytes);
                } catch (IOException e) {
                    Utils.w(TAG, "Failed to mix seed into " + URANDOM, e);
                }
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            synchronized (LOCK) {
                // readFully either fills the whole array or throws, so a caller never gets a
                // partly filled buffer.
                try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM))) {
                    in.readFully(bytes);
                } catch (IOException e) {
                    throw new SecurityException("Failed to read from " + URANDOM, e);
                }
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            // A size of 0 gives an empty array, and a negative size throws
            // NegativeArraySizeException.
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }
    }
}
