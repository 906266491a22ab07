package com.velralor.keyring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.crypto.nfc.NfcService;
import com.velralor.keyring.crypto.remote.CryptoServiceImpl;
import com.velralor.keyring.keyserver.KeyserverManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part under Robolectric: creates the app's services, hands their real binders to
 * bindService, delivers startService intents to them and runs the main looper until a condition holds.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();

    public AndroidHost() {
        // Utils keeps the identity and the card in static fields, which outlive a test's application
        Utils.setMyIdentity(null);
        Utils.getAndSetMyIdentity(app.getContentResolver());
        // a service is registered before those that bind it in their onCreate
        for (Class<? extends Service> c : new Class[] {KeyManager.class, PasswordCache.class,
                KeyserverManager.class, NfcService.class, CryptoServiceImpl.class}) {
            Service s = Robolectric.buildService(c).create().get();
            Intent i = new Intent(app, c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), s.onBind(i));
            services.put(c.getName(), s);
        }
        idle();
    }

    /** A call into the app that may throw. */
    public interface Job {
        void run() throws Exception;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> c) {
        return (T) services.get(c.getName());
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric counts each bindService as a start too; the app's own starts carry extras
            if (i.getExtras() != null) {
                services.get(i.getComponent().getClassName()).onStartCommand(i, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after 60 seconds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public KeyManager keyManager() {
        return service(KeyManager.class);
    }

    /** Runs the job and returns the first broadcast it sends with the given action. */
    public Intent awaitBroadcast(String action, Job job) throws Exception {
        final List<Intent> got = new ArrayList<Intent>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        app.registerReceiver(receiver, new IntentFilter(action));
        try {
            job.run();
            waitFor(action, () -> !got.isEmpty());
        } finally {
            app.unregisterReceiver(receiver);
        }
        return got.get(0);
    }

    /** Makes a new key ring through KeyManager (1024-bit, for speed) and returns it as the current identity. */
    public ContentValues createIdentity(final String name, final String email, final String password) throws Exception {
        awaitBroadcast(Utils.ACTION_IDENTITY_CREATED, () -> keyManager().generateKeyRings(
                new Intent(Utils.ACTION_IDENTITY_CREATED), null, name, email, password, 1024));
        Utils.setMyIdentity(null);
        return Utils.getAndSetMyIdentity(app.getContentResolver());
    }

    /**
     * Writes a new contact's public key ring (1024-bit RSA: a master key that certifies and signs, a subkey
     * that encrypts) to a file, imports the file as the app does and returns the encrypting subkey's id.
     */
    public long importContact(String userId) throws Exception {
        java.security.KeyPairGenerator rsa = java.security.KeyPairGenerator.getInstance("RSA", "SC");
        rsa.initialize(1024);
        java.util.Date now = new java.util.Date();
        org.spongycastle.openpgp.PGPKeyPair master = new org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyPair(
                org.spongycastle.openpgp.PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), now);
        org.spongycastle.openpgp.PGPKeyPair sub = new org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyPair(
                org.spongycastle.openpgp.PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), now);
        org.spongycastle.openpgp.PGPSignatureSubpacketGenerator masterFlags = new org.spongycastle.openpgp.PGPSignatureSubpacketGenerator();
        masterFlags.setKeyFlags(true, org.spongycastle.bcpg.sig.KeyFlags.CERTIFY_OTHER | org.spongycastle.bcpg.sig.KeyFlags.SIGN_DATA);
        org.spongycastle.openpgp.PGPSignatureSubpacketGenerator subFlags = new org.spongycastle.openpgp.PGPSignatureSubpacketGenerator();
        subFlags.setKeyFlags(true, org.spongycastle.bcpg.sig.KeyFlags.ENCRYPT_COMMS | org.spongycastle.bcpg.sig.KeyFlags.ENCRYPT_STORAGE);
        org.spongycastle.openpgp.PGPKeyRingGenerator gen = new org.spongycastle.openpgp.PGPKeyRingGenerator(
                org.spongycastle.openpgp.PGPSignature.POSITIVE_CERTIFICATION, master, userId,
                new org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder().build()
                        .get(org.spongycastle.bcpg.HashAlgorithmTags.SHA1), masterFlags.generate(), null,
                new org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder(
                        org.spongycastle.openpgp.PGPPublicKey.RSA_GENERAL, org.spongycastle.bcpg.HashAlgorithmTags.SHA256), null);
        gen.addSubKey(sub, subFlags.generate(), null);
        java.io.File file = new java.io.File(app.getCacheDir(), "contact.asc");
        try (org.spongycastle.bcpg.ArmoredOutputStream out = new org.spongycastle.bcpg.ArmoredOutputStream(
                new java.io.FileOutputStream(file))) {
            gen.generatePublicKeyRing().encode(out);
        }
        keyManager().importCertificateFromFileSynchronous(file, false, 2, 1);
        return sub.getKeyID();
    }
}
