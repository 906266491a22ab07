package com.velralor.keyring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPKeyRing;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

/**
 * Issue 6, jobs 1-5: create, choose, import, view and export key rings, each from the screen that starts it,
 * on keys the app makes and on key rings a test makes with Spongy Castle (1024-bit RSA).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyRingStartJobsTest {
    private static final String PW = "secret";
    private AndroidHost host;
    private ActivityController<ViewKeysActivity> keyView;

    @Before
    public void setUp() {
        prefs().edit().putString("pref.keysize", "1024").commit();
        host = new AndroidHost();
    }

    @Test
    public void newKeyRingFromMenuIsGreeted() throws Exception {
        SecretKeysActivity a = start(SecretKeysActivity.class, null);
        fillCreateDialog(a, "Alice", "alice@example.com", PW, PW);
        host.waitFor("greeting", () -> text(a, R.id.greetings).equals("Hello, Alice"));
        assertEquals(View.GONE, a.findViewById(R.id.msg_box).getVisibility());
        assertEquals("Alice", host.keyManager().getMasterKeys(false).get(0).getAsString("identity"));
    }

    @Test
    public void createDialogRefusesMismatchedPasswordsAndBadEmail() throws Exception {
        SecretKeysActivity a = start(SecretKeysActivity.class, null);
        fillCreateDialog(a, "Alice", "alice@example.com", PW, "other");
        assertEquals(a.getString(R.string.passwords_dont_match), ShadowToast.getTextOfLatestToast());
        fillCreateDialog(a, "Alice", "alice at example.com", PW, PW);
        assertEquals(a.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.keyManager().getMasterKeys(false).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.msg_box).getVisibility());
    }

    @Test
    public void tapChoosesIdentityAndGreetsIt() throws Exception {
        // my only identity has expired, so the screen hides it until "show hidden" is on and I choose it
        long day = 86400000L;
        PGPKeyRingGenerator carol = ring("Carol <carol@example.com>", System.currentTimeMillis() - 2 * day, 86400);
        host.keyManager().importCertificateFromFileSynchronous(armored("carol-expired.asc", carol.generateSecretKeyRing()), true, 2, 1);
        SecretKeysActivity a = start(SecretKeysActivity.class, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.msg_box).getVisibility());
        prefs().edit().putBoolean("pref.show.hidden", true).commit();

        a.findViewById(R.id.keyring_activity_root).performClick();
        Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(ChooseKeyRingActivity.class.getName(),
                host.app.getPackageManager().resolveActivity(new Intent(pick).setDataAndType(pick.getData(),
                        pick.resolveType(host.app)), 0).activityInfo.name);
        ChooseKeyRingActivity chooser = start(ChooseKeyRingActivity.class, pick);
        ListView list = (ListView) chooser.findViewById(R.id.list);
        assertEquals("Carol <carol@example.com>", rowText(list, 0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.awaitBroadcast(Utils.ACTION_IDENTITY_CHANGED, () -> answer(a, chooser));
        host.idle();
        assertEquals("Hello, Carol <carol@example.com>", text(a, R.id.greetings));
        assertEquals(View.GONE, a.findViewById(R.id.msg_box).getVisibility());
    }

    @Test
    public void importsPublicFromFileAndViewIntentAndPrivateFromFile() throws Exception {
        armored("carol-secret.asc", ring("Carol <carol@example.com>", System.currentTimeMillis(), 0).generateSecretKeyRing());
        armored("bob.asc", ring("Bob <bob@example.com>", System.currentTimeMillis(), 0).generatePublicKeyRing());
        byte[] dave = armoredBytes(ring("Dave <dave@example.com>", System.currentTimeMillis(), 0).generatePublicKeyRing());

        SecretKeysActivity secret = start(SecretKeysActivity.class, null);
        importByChooser(secret, "carol-secret.asc", Utils.ACTION_IMPORT_PRIVATE_CERTIFICATE);
        assertEquals("Hello, Carol <carol@example.com>", text(secret, R.id.greetings));

        PublicKeysActivity contacts = start(PublicKeysActivity.class, null);
        importByChooser(contacts, "bob.asc", Utils.ACTION_IMPORT_PUBLIC_CERTIFICATE);
        assertEquals(contacts.getString(R.string.certificate_imported_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("[Bob <bob@example.com>]", rows(contacts));

        Uri sent = Uri.parse("content://com.example.mail/attachments/dave.asc");
        shadowOf(host.app.getContentResolver()).registerInputStream(sent, new ByteArrayInputStream(dave));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(sent, "application/pgp-keys");
        assertEquals(PublicKeysActivity.class.getName(), host.app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        PublicKeysActivity[] viewer = new PublicKeysActivity[1];
        host.awaitBroadcast(Utils.ACTION_IMPORT_PUBLIC_CERTIFICATE, () -> viewer[0] = start(PublicKeysActivity.class, view));
        host.idle();
        assertEquals("[Bob <bob@example.com>, Dave <dave@example.com>]", rows(viewer[0]));
    }

    @Test
    public void trialLimitRefusesFourthPublicAndSecondPrivateKeyRing() throws Exception {
        host.createIdentity("Alice", "alice@example.com", PW);
        for (String name : new String[] {"Bob", "Dave"}) {
            host.keyManager().importCertificateFromFileSynchronous(armored(name + ".asc",
                    ring(name, System.currentTimeMillis(), 0).generatePublicKeyRing()), false, 2, 1);
        }
        armored("carol-secret.asc", ring("Carol", System.currentTimeMillis(), 0).generateSecretKeyRing());
        Uri sent = Uri.parse("content://com.example.mail/attachments/eve.asc");
        shadowOf(host.app.getContentResolver()).registerInputStream(sent, new ByteArrayInputStream(
                armoredBytes(ring("Eve", System.currentTimeMillis(), 0).generatePublicKeyRing())));

        PublicKeysActivity[] viewer = new PublicKeysActivity[1];
        host.awaitBroadcast(Utils.ACTION_IMPORT_PUBLIC_CERTIFICATE, () -> viewer[0] = start(PublicKeysActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(sent, "application/pgp-keys")));
        host.idle();
        assertEquals("[Bob, Dave]", rows(viewer[0]));
        assertEquals(3, host.keyManager().getMasterKeys(true).size());
        assertFalse(menu(viewer[0]).findItem(R.id.menu_import_file).isEnabled());

        SecretKeysActivity secret = start(SecretKeysActivity.class, null);
        Menu menu = menu(secret);
        assertFalse(menu.findItem(R.id.menu_new).isEnabled() || menu.findItem(R.id.menu_import_file).isEnabled());
        // the import, asked for all the same
        importByChooser(secret, "carol-secret.asc", Utils.ACTION_IMPORT_PRIVATE_CERTIFICATE);
        assertEquals("Hello, Alice", text(secret, R.id.greetings));
        assertEquals(1, host.keyManager().getMasterKeys(false).size());
        assertEquals(3, host.keyManager().getMasterKeys(true).size());
    }

    @Test
    public void viewKeysShowsSubkeysUserIdsAndCertificationsOfAndFor() throws Exception {
        String aliceId = host.createIdentity("Alice", "alice@example.com", PW).getAsString("keyid");
        PGPKeyRingGenerator bobGen = ring("Bob <bob@example.com>", System.currentTimeMillis(), 0);
        PGPPublicKeyRing bob = certify(bobGen.generatePublicKeyRing(), "Bob (work) <bob@work.example>",
                privateKey(bobGen.generateSecretKeyRing()), PGPSignature.POSITIVE_CERTIFICATION, 0);
        // Alice's certification carries an expiry a year ahead
        bob = certify(bob, "Bob <bob@example.com>", privateKey(appKeyRing(aliceId)), PGPSignature.DEFAULT_CERTIFICATION, 31536000);
        host.keyManager().importCertificateFromFileSynchronous(armored("bob-certified.asc", bob), false, 2, 1);

        PublicKeysActivity contacts = start(PublicKeysActivity.class, null);
        ((ListView) contacts.findViewById(R.id.contacts)).performItemClick(null, 0, 0);
        ViewKeysActivity bobView = viewKeys(shadowOf(contacts).getNextStartedActivity());
        assertEquals("Bob <bob@example.com>", text(bobView, R.id.identity));
        assertEquals(Utils.formatFingerprint(bob.getPublicKey().getFingerprint()), text(bobView, R.id.master_fingerprint));
        assertTrue(texts(bobView.findViewById(R.id.subkeys_list)).startsWith(Utils.formatFingerprint(subkey(bob).getFingerprint())));
        assertEquals("Bob (work) <bob@work.example>\n", texts(bobView.findViewById(R.id.secondary_userids_list)));
        View certifiedByAlice = bobView.findViewById(R.id.certifications_of_list);
        assertEquals("Alice\n", texts(certifiedByAlice));
        assertFalse("not shown as expired", bobView.getResources().getColor(R.color.LightGrey)
                == ((TextView) certifiedByAlice.findViewById(R.id.identity)).getCurrentTextColor());

        SecretKeysActivity secret = start(SecretKeysActivity.class, null);
        secret.findViewById(R.id.greetings).performClick();
        ViewKeysActivity aliceView = viewKeys(shadowOf(secret).getNextStartedActivity());
        PGPSecretKeyRing alice = appKeyRing(aliceId);
        assertEquals(Utils.formatFingerprint(alice.getPublicKey().getFingerprint()), text(aliceView, R.id.master_fingerprint));
        assertTrue(texts(aliceView.findViewById(R.id.subkeys_list)).startsWith(Utils.formatFingerprint(subkey(alice).getFingerprint())));
        assertTrue(texts(aliceView.findViewById(R.id.certifications_for_list)).startsWith("Bob <bob@example.com>"));
    }

    @Test
    public void exportsToFileWithAndWithoutSecretKeysAndByMail() throws Exception {
        String aliceId = host.createIdentity("Alice", "alice@example.com", PW).getAsString("keyid");
        PGPPublicKeyRing bob = ring("Bob <bob@example.com>", System.currentTimeMillis(), 0).generatePublicKeyRing();
        host.keyManager().importCertificateFromFileSynchronous(armored("bob-export.asc", bob), false, 2, 1);

        SecretKeysActivity secret = start(SecretKeysActivity.class, null);
        secret.findViewById(R.id.greetings).performClick();
        ViewKeysActivity aliceView = viewKeys(shadowOf(secret).getNextStartedActivity());
        Object exported = firstObject(exportToFile(aliceView, R.id.menu_export_file));
        assertEquals(aliceId, Long.toHexString(((PGPPublicKeyRing) exported).getPublicKey().getKeyID()));
        exported = firstObject(exportToFile(aliceView, R.id.menu_export_file_with_secret_keys));
        assertEquals(aliceId, Long.toHexString(privateKey((PGPSecretKeyRing) exported).getKeyID()));

        PublicKeysActivity contacts = start(PublicKeysActivity.class, null);
        ((ListView) contacts.findViewById(R.id.contacts)).performItemClick(null, 0, 0);
        ViewKeysActivity bobView = viewKeys(shadowOf(contacts).getNextStartedActivity());
        host.awaitBroadcast(Utils.ACTION_GET_ARMORED_CERTIFICATE_FOR_MAIL,
                () -> assertTrue(shadowOf(bobView).clickMenuItem(R.id.menu_export_email)));
        host.idle();
        Intent chooser = shadowOf(bobView).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Certificate for: Bob <bob@example.com>", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(bob.getPublicKey().getKeyID(), ((PGPPublicKeyRing) firstObject(attached)).getPublicKey().getKeyID());
    }

    /** Export menu item, the file chooser in directory mode (opened on Utils.MY_DIR), OK; returns the file the toast names. */
    private File exportToFile(ViewKeysActivity v, int item) throws Exception {
        assertTrue(shadowOf(v).clickMenuItem(item));
        FileChooserActivity chooser = start(FileChooserActivity.class, shadowOf(v).peekNextStartedActivityForResult().intent);
        chooser.findViewById(R.id.ok_button).performClick();
        host.awaitBroadcast(Utils.ACTION_EXPORT_CERTIFICATE_TO_FILE, () -> answer(v, chooser));
        host.idle();
        String done = v.getString(R.string.certificate_exported_successfully) + ": ";
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(done));
        File f = new File(ShadowToast.getTextOfLatestToast().substring(done.length()));
        assertEquals(Utils.MY_DIR.getAbsoluteFile(), f.getParentFile());
        return f;
    }

    private static Object firstObject(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            return new JcaPGPObjectFactory(PGPUtil.getDecoderStream(in)).nextObject();
        }
    }

    /**
     * Opens the key view for the intent (after Back has closed the one shown before), waits for its ancillary
     * data and opens every section by its header.
     */
    private ViewKeysActivity viewKeys(Intent i) throws Exception {
        if (keyView != null) {
            keyView.pause().stop().destroy();
        }
        host.awaitBroadcast(Utils.ACTION_GET_ANCILLARY_DATA, () -> keyView = Robolectric.buildActivity(ViewKeysActivity.class, i).setup());
        host.idle();
        for (int header : new int[] {R.id.subkeys_header, R.id.secondary_userids_header, R.id.certificationsof_header,
                R.id.certificationsfor_header}) {
            keyView.get().findViewById(header).performClick();
        }
        return keyView.get();
    }

    /** Menu "import from file", the file chooser (opened on Utils.MY_DIR), a tap on the file, and the import's result. */
    private void importByChooser(Activity a, String file, String action) throws Exception {
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_import_file));
        FileChooserActivity chooser = start(FileChooserActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        ListView files = (ListView) chooser.findViewById(R.id.files_list);
        int position = 0;
        while (!rowText(files, position).equals(file)) {
            position++;
        }
        files.performItemClick(null, position, position);
        host.awaitBroadcast(action, () -> answer(a, chooser));
        host.idle();
    }

    /** The options menu as Android builds it for the screen as it is now. */
    private static Menu menu(Activity a) {
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(m);
        return m;
    }

    private static String rows(PublicKeysActivity a) {
        ListView list = (ListView) a.findViewById(R.id.contacts);
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int n = 0; n < list.getAdapter().getCount(); n++) {
            View row = list.getAdapter().getView(n, null, list);
            names.add(((TextView) row.findViewById(R.id.identity)).getText().toString());
        }
        java.util.Collections.sort(names);
        return names.toString();
    }

    private void fillCreateDialog(SecretKeysActivity a, String name, String email, String pw, String confirm) {
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_new));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.identity)).setText(name);
        ((EditText) d.findViewById(R.id.email)).setText(email);
        ((EditText) d.findViewById(R.id.password)).setText(pw);
        ((EditText) d.findViewById(R.id.confirm_password)).setText(confirm);
        d.findViewById(R.id.ok_button).performClick();
        host.idle();
    }

    /** Hands the finished screen's result back to the screen that started it for a result. */
    private void answer(Activity from, Activity to) {
        shadowOf(from).callOnActivityResult(shadowOf(from).getNextStartedActivityForResult().requestCode,
                shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private <T extends Activity> T start(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        host.idle();
        return a;
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** A key ring made with Spongy Castle: an RSA master key for the user id and an encrypting subkey. */
    private static PGPKeyRingGenerator ring(String uid, long created, long expirySecs) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SC");
        kpg.initialize(1024);
        JcaPGPKeyPair master = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, kpg.generateKeyPair(), new Date(created));
        JcaPGPKeyPair sub = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, kpg.generateKeyPair(), new Date(created));
        PGPSignatureSubpacketGenerator flags = new PGPSignatureSubpacketGenerator();
        flags.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
        flags.setKeyExpirationTime(false, expirySecs);
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
        PGPKeyRingGenerator g = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master, uid, sha1,
                flags.generate(), null, new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, sha1).setProvider("SC").build(PW.toCharArray()));
        PGPSignatureSubpacketGenerator subFlags = new PGPSignatureSubpacketGenerator();
        subFlags.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
        g.addSubKey(sub, subFlags.generate(), null);
        return g;
    }

    private PGPSecretKeyRing appKeyRing(String keyId) throws Exception {
        File f = new File(host.app.getDir("keys", Context.MODE_PRIVATE), keyId.toUpperCase() + ".gpg");
        try (FileInputStream in = new FileInputStream(f)) {
            return new PGPSecretKeyRing(in, new JcaKeyFingerprintCalculator());
        }
    }

    private static PGPPrivateKey privateKey(PGPSecretKeyRing ring) throws Exception {
        return ring.getSecretKey().extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("SC").build(PW.toCharArray()));
    }

    private static PGPPublicKey subkey(PGPKeyRing ring) {
        java.util.Iterator<PGPPublicKey> keys = ring.getPublicKeys();
        keys.next();
        return keys.next();
    }

    /** Adds a certification of the user id, made with the signer's key, to the ring's master key. */
    private static PGPPublicKeyRing certify(PGPPublicKeyRing ring, String uid, PGPPrivateKey signer, int type, long expirySecs)
            throws Exception {
        PGPSignatureGenerator g = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256).setProvider("SC"));
        g.init(type, signer);
        PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
        hashed.setKeyExpirationTime(false, expirySecs);
        g.setHashedSubpackets(hashed.generate());
        PGPPublicKey key = ring.getPublicKey();
        return PGPPublicKeyRing.insertPublicKey(ring, PGPPublicKey.addCertification(key, uid, g.generateCertification(uid, key)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The visible texts under the view, one a line. */
    private static String texts(View v) {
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

    private static byte[] armoredBytes(PGPKeyRing ring) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ArmoredOutputStream out = new ArmoredOutputStream(bytes)) {
            ring.encode(out);
        }
        return bytes.toByteArray();
    }

    /** Writes the key ring ASCII-armored into the directory the file chooser opens. */
    private static File armored(String name, PGPKeyRing ring) throws Exception {
        return Files.write(new File(Utils.MY_DIR, name).toPath(), armoredBytes(ring)).toFile();
    }
}
