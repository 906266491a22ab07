package com.velralor.keyring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.crypto.nfc.NfcService;
import com.velralor.keyring.crypto.remote.CryptoServiceImpl;
import com.velralor.keyring.keyserver.KeyserverManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPKeyRing;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

/**
 * Plays Android's part under Robolectric: creates the app's services, hands their real binders to
 * bindService, delivers startService intents to them and runs the main looper until a condition holds.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private ActivityController<ViewKeysActivity> keyView;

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

    /** Opens the screen as Android does and runs the main looper. */
    public <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the encryption screen for the intent and waits until it has its key manager (its action is enabled then). */
    public EncryptionActivity openEncryption(Intent intent) {
        EncryptionActivity screen = Robolectric.buildActivity(EncryptionActivity.class, intent).setup().get();
        waitFor("the encryption screen's key manager", () -> screen.findViewById(R.id.action).isEnabled());
        return screen;
    }

    /** Waits for the first signer the encryption screen shows as verified and returns its name. */
    public String verifiedSigner(EncryptionActivity screen) {
        LinearLayout signers = (LinearLayout) screen.findViewById(R.id.verified_sigs_list);
        waitFor("the verified signer", () -> signers.getChildCount() > 0);
        return text(signers.getChildAt(0), R.id.text);
    }

    /** Opens my identity's key view as the user does: a tap on the greeting of SecretKeysActivity. */
    public ViewKeysActivity openMine() throws Exception {
        SecretKeysActivity home = start(SecretKeysActivity.class, null);
        home.findViewById(R.id.greetings).performClick();
        return openKeys(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Shows the key view for the intent once its ancillary data came; the one shown before is closed, as
     * REORDER_TO_FRONT keeps one.
     */
    public ViewKeysActivity openKeys(Intent intent) throws Exception {
        if (keyView != null) {
            keyView.pause().stop().destroy();
        }
        awaitBroadcast(Utils.ACTION_GET_ANCILLARY_DATA, () -> keyView = Robolectric.buildActivity(ViewKeysActivity.class, intent).setup());
        idle();
        return keyView.get();
    }

    /** Brings the open key view forward for the intent, as REORDER_TO_FRONT does, once its ancillary data came. */
    public ViewKeysActivity bringKeysForward(Intent intent) throws Exception {
        awaitBroadcast(Utils.ACTION_GET_ANCILLARY_DATA, () -> keyView.pause().newIntent(intent).resume());
        idle();
        return keyView.get();
    }

    /** Waits for the password (or PIN) dialog, types the password and presses OK; returns the dialog. */
    public Dialog enterPassword(String password) {
        waitFor("password dialog", () -> showing(R.id.entered_password) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(R.id.entered_password, password).performClick();
        idle();
        return dialog;
    }

    /** Taps the file field, as the user does, and picks the file in the FileChooserActivity it starts. */
    public void chooseFile(Activity screen, int field, File file) {
        screen.findViewById(field).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** The latest dialog, if it is showing and has the view. */
    public static Dialog showing(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
    }

    /** Types into the fields of the latest dialog (id, text, id, text, ...) and returns its OK button. */
    public static View fill(Object... fields) {
        Dialog d = ShadowDialog.getLatestDialog();
        for (int n = 0; n < fields.length; n += 2) {
            ((EditText) d.findViewById((Integer) fields[n])).setText((String) fields[n + 1]);
        }
        return d.findViewById(R.id.ok_button);
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The visible texts under the view, one a line. */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collectTexts(v, out);
        return out.toString();
    }

    private static void collectTexts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
                collectTexts(((ViewGroup) v).getChildAt(n), out);
            }
        }
    }

    /** The options menu as the action bar holds it: the one the screen keeps and changes. */
    public static Menu menu(Activity screen) {
        return find(screen.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /** The first view of the class under v, v itself included. */
    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
            T found = find(((ViewGroup) v).getChildAt(n), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list's row at the position, as its adapter makes it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The position of the first row whose first text starts with the given text, or -1. */
    public static int row(ListView list, String start) {
        for (int n = 0; list.getAdapter() != null && n < list.getAdapter().getCount(); n++) {
            if (find(row(list, n), TextView.class).getText().toString().startsWith(start)) {
                return n;
            }
        }
        return -1;
    }

    /** Waits for the row that starts with the given text and taps it. */
    public void tapRow(ListView list, String start) {
        waitFor(start, () -> row(list, start) >= 0);
        int n = row(list, start);
        list.performItemClick(row(list, n), n, n);
    }

    /** Writes the bytes to a file of that name in the cache directory. */
    public File write(String name, byte[] content) throws IOException {
        return Files.write(new File(app.getCacheDir(), name).toPath(), content).toFile();
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The file in which KeyManager keeps the key ring. */
    public File keyRingFile(String keyId) {
        return new File(app.getDir(KeyManager.KEY_DIR, Context.MODE_PRIVATE), keyId.toUpperCase() + ".gpg");
    }

    /** The id of the key ring's subkey that encrypts, as KeyManager lists it. */
    public long encryptingSubkeyId(String keyId) {
        for (ContentValues key : keyManager().getSubkeys(keyId, false)) {
            if (key.getAsInteger("canEncrypt") == 1) {
                return new BigInteger(key.getAsString("keyid"), 16).longValue();
            }
        }
        throw new AssertionError(keyId + " has no encrypting subkey");
    }

    /** The password that locks the secret keys of the key rings keyRing makes. */
    public static final String KEY_RING_PASSWORD = "secret";

    /** A key ring of keyRing(userId, now, 0, 0). */
    public static PGPKeyRingGenerator keyRing(String userId) throws Exception {
        return keyRing(userId, System.currentTimeMillis(), 0, 0);
    }

    /**
     * A key ring as another OpenPGP program makes it, with Spongy Castle: a 1024-bit RSA master key for the user id
     * that certifies and signs and a subkey that encrypts, both made at the time given (ms), the master key valid
     * for masterExpirySecs and the subkey for subkeyExpirySecs (0: no expiry). KEY_RING_PASSWORD locks the secret keys.
     */
    public static PGPKeyRingGenerator keyRing(String userId, long created, long masterExpirySecs, long subkeyExpirySecs)
            throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SC");
        rsa.initialize(1024);
        Date made = new Date(created);
        return keyRing(userId, new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), made),
                new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), made), masterExpirySecs, subkeyExpirySecs);
    }

    /** The key ring of the master key and the subkey given, made as above. */
    public static PGPKeyRingGenerator keyRing(String userId, PGPKeyPair master, PGPKeyPair subkey, long masterExpirySecs,
            long subkeyExpirySecs) throws Exception {
        PGPSignatureSubpacketGenerator masterFlags = new PGPSignatureSubpacketGenerator();
        masterFlags.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
        masterFlags.setKeyExpirationTime(false, masterExpirySecs);
        PGPSignatureSubpacketGenerator subkeyFlags = new PGPSignatureSubpacketGenerator();
        subkeyFlags.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
        subkeyFlags.setKeyExpirationTime(false, subkeyExpirySecs);
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
        PGPKeyRingGenerator ring = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master, userId, sha1,
                masterFlags.generate(), null, new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, sha1).setProvider("SC").build(KEY_RING_PASSWORD.toCharArray()));
        ring.addSubKey(subkey, subkeyFlags.generate(), null);
        return ring;
    }

    /** Adds a certification of the user id, made with the signer's key and valid for expirySecs (0: no expiry), to the ring's master key. */
    public static PGPPublicKeyRing certify(PGPPublicKeyRing ring, String userId, PGPPrivateKey signer, int type, long expirySecs)
            throws Exception {
        PGPSignatureGenerator g = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256).setProvider("SC"));
        g.init(type, signer);
        PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
        hashed.setKeyExpirationTime(false, expirySecs);
        g.setHashedSubpackets(hashed.generate());
        PGPPublicKey key = ring.getPublicKey();
        return PGPPublicKeyRing.insertPublicKey(ring, PGPPublicKey.addCertification(key, userId, g.generateCertification(userId, key)));
    }

    /** The ring's master key, unlocked with the password. */
    public static PGPPrivateKey privateKey(PGPSecretKeyRing ring, String password) throws Exception {
        return ring.getSecretKey().extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("SC").build(password.toCharArray()));
    }

    /** The ring's first subkey. */
    public static PGPPublicKey subkey(PGPKeyRing ring) {
        Iterator<PGPPublicKey> keys = ring.getPublicKeys();
        keys.next();
        return keys.next();
    }

    public static byte[] armoredBytes(PGPKeyRing ring) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ArmoredOutputStream out = new ArmoredOutputStream(bytes)) {
            ring.encode(out);
        }
        return bytes.toByteArray();
    }

    /** Writes the key ring to a file and imports the file through KeyManager, a secret key ring as private. */
    public void importKeyRing(PGPKeyRing ring) throws Exception {
        File file = write(Long.toHexString(ring.getPublicKey().getKeyID()) + ".asc", armoredBytes(ring));
        keyManager().importCertificateFromFileSynchronous(file, ring instanceof PGPSecretKeyRing, 2, 1);
    }

    /** Imports a new contact's public key ring, made by keyRing(userId), and returns it. */
    public PGPPublicKeyRing importContact(String userId) throws Exception {
        PGPPublicKeyRing ring = keyRing(userId).generatePublicKeyRing();
        importKeyRing(ring);
        return ring;
    }
}
