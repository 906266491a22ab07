/*
 * Covers creating, choosing, importing, viewing and exporting key rings from the screens a user
 * starts them on, under Robolectric. setUp stores a small key size preference and makes a fresh
 * AndroidHost. Each test then builds key rings either through the app or with Spongy Castle via
 * AndroidHost.keyRing and certify. It drives the screens with shadow menu clicks, item clicks and
 * button clicks. A screen that another screen starts for a result is started by hand from the
 * peeked intent, and answer() hands its result back, often inside awaitBroadcast so the test waits
 * for the broadcast that follows. Assertions read shown text, toasts, menus and the host's key
 * manager.
 */
package com.velralor.keyring;

import static com.velralor.keyring.AndroidHost.armoredBytes;
import static com.velralor.keyring.AndroidHost.certify;
import static com.velralor.keyring.AndroidHost.fill;
import static com.velralor.keyring.AndroidHost.keyRing;
import static com.velralor.keyring.AndroidHost.privateKey;
import static com.velralor.keyring.AndroidHost.row;
import static com.velralor.keyring.AndroidHost.subkey;
import static com.velralor.keyring.AndroidHost.text;
import static com.velralor.keyring.AndroidHost.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.openpgp.PGPKeyRing;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

/**
 * Issue 6, jobs 1-5: create, choose, import, view and export key rings, each from the screen that starts it,
 * on keys the app makes and on key rings made with AndroidHost.keyRing (Spongy Castle, 1024-bit RSA).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyRingStartJobsTest {
    /**
     * Password for identities the app creates; key rings from AndroidHost.keyRing use
     * AndroidHost.KEY_RING_PASSWORD instead.
     */
    private static final String PW = "secret";
    private AndroidHost host;

    @Before
    public void setUp() {
        // Written with commit before the host is made, so the setting is already stored when the
        // test makes its first key ring.
        prefs().edit().putString("pref.keysize", "1024").commit();
        host = new AndroidHost();
    }

    @Test
    public void newKeyRingFromMenuIsGreeted() throws Exception {
        SecretKeysActivity a = host.start(SecretKeysActivity.class, null);
        fillCreateDialog(a, "Alice", "alice@example.com", PW, PW);
        // The wait is needed because the greeting only changes once creation finishes, after the
        // click has returned.
        host.waitFor("greeting", () -> text(a, R.id.greetings).equals("Hello, Alice"));
        assertEquals(View.GONE, a.findViewById(R.id.msg_box).getVisibility());
        // getMasterKeys(false) is read here as the list of own identities; its first entry must be
        // the new Alice.
        assertEquals("Alice", host.keyManager().getMasterKeys(false).get(0).getAsString("identity"));
    }

    @Test
    public void createDialogRefusesMismatchedPasswordsAndBadEmail() throws Exception {
        SecretKeysActivity a = host.start(SecretKeysActivity.class, null);
        fillCreateDialog(a, "Alice", "alice@example.com", PW, "other");
        // After the mismatched pair the toast must be the mismatch message; the second fill uses
        // an address without an @.
        assertEquals(a.getString(R.string.passwords_dont_match), ShadowToast.getTextOfLatestToast());
        fillCreateDialog(a, "Alice", "alice at example.com", PW, PW);
        assertEquals(a.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        // Neither refused dialog may leave a key ring behind, and the screen keeps showing its
        // message box.
        assertEquals(0, host.keyManager().getMasterKeys(false).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.msg_box).getVisibility());
    }

    @Test
    public void tapChoosesIdentityAndGreetsIt() throws Exception {
        // my only identity has expired, so the screen hides it until "show hidden" is on and I choose it
        long day = 86400000L;
        // Created two days back with these lifetime arguments so that, as the comment above says,
        // it has expired by now.
        host.importKeyRing(keyRing("Carol <carol@example.com>", System.currentTimeMillis() - 2 * day, 86400, 0).generateSecretKeyRing());
        SecretKeysActivity a = host.start(SecretKeysActivity.class, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.msg_box).getVisibility());
        // Turned on after the screen has started, so the chooser opened next is the one that sees
        // the hidden ring.
        prefs().edit().putBoolean("pref.show.hidden", true).commit();

        a.findViewById(R.id.keyring_activity_root).performClick();
        // peek leaves the request in place, so answer() can still take its request code later.
        Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
        // Resolves the pick intent with its data and resolved MIME type, which shows the system
        // would route it to ChooseKeyRingActivity.
        assertEquals(ChooseKeyRingActivity.class.getName(),
                host.app.getPackageManager().resolveActivity(new Intent(pick).setDataAndType(pick.getData(),
                        pick.resolveType(host.app)), 0).activityInfo.name);
        ChooseKeyRingActivity chooser = host.start(ChooseKeyRingActivity.class, pick);
        ListView list = (ListView) chooser.findViewById(R.id.list);
        assertEquals("Carol <carol@example.com>", text(row(list, 0), R.id.text));
        // Taps the only row; the test expects this to end the chooser with its result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Delivers the chooser's result to the first screen and waits for the identity-changed
        // broadcast that the choice is expected to send.
        host.awaitBroadcast(Utils.ACTION_IDENTITY_CHANGED, () -> answer(a, chooser));
        host.idle();
        assertEquals("Hello, Carol <carol@example.com>", text(a, R.id.greetings));
        assertEquals(View.GONE, a.findViewById(R.id.msg_box).getVisibility());
    }

    @Test
    public void multiSelectionKeepsTheUsersTicksWhenTheChooserComesBack() throws Exception {
        long bob = host.importContact("Bob <bob@example.com>").getPublicKey().getKeyID();
        long carol = host.importContact("Carol <carol@example.com>").getPublicKey().getKeyID();
        // A pick over the public master key URI in multi-selection mode, with Bob ticked in
        // advance.
        Intent pick = new Intent(Intent.ACTION_PICK, KeyRingProvider.Keys.CONTENT_URI.buildUpon().appendEncodedPath("public/master").build())
                .putExtra(ChooseKeyRingActivity.EXTRAS_SELECTION_MULTI, true)
                .putExtra(ChooseKeyRingActivity.EXTRAS_PRESELECTED, new long[] {bob});
        ActivityController<ChooseKeyRingActivity> chooser = Robolectric.buildActivity(ChooseKeyRingActivity.class, pick).setup();
        host.idle();
        ListView list = (ListView) chooser.get().findViewById(R.id.list);
        assertTrue(box(list, "Bob").isChecked());

        // the user unticks Bob, ticks Carol, looks at another app and comes back
        box(list, "Bob").performClick();
        box(list, "Carol").performClick();
        // Runs the activity through a stop and a restart, so the user's ticks must survive the
        // screen being hidden and shown again.
        chooser.pause().stop().restart().resume();
        host.idle();

        assertFalse(box(list, "Bob").isChecked());
        assertTrue(box(list, "Carol").isChecked());
        chooser.get().findViewById(R.id.ok_button).performClick();
        // Only Carol's key id may come back, so Bob's preselection must not be restored over the
        // user's untick.
        assertArrayEquals(new long[] {carol},
                shadowOf(chooser.get()).getResultIntent().getLongArrayExtra(ChooseKeyRingActivity.EXTRAS_CHOSEN_KEYIDS));
    }

    @Test
    public void importsPublicFromFileAndViewIntentAndPrivateFromFile() throws Exception {
        // Both files go into Utils.MY_DIR, where the file chooser opens; Dave's ring stays in
        // memory and is served through a content URI.
        armored("carol-secret.asc", keyRing("Carol <carol@example.com>").generateSecretKeyRing());
        armored("bob.asc", keyRing("Bob <bob@example.com>").generatePublicKeyRing());
        byte[] dave = armoredBytes(keyRing("Dave <dave@example.com>").generatePublicKeyRing());

        SecretKeysActivity secret = host.start(SecretKeysActivity.class, null);
        importByChooser(secret, "carol-secret.asc", Utils.ACTION_IMPORT_PRIVATE_CERTIFICATE);
        assertEquals("Hello, Carol <carol@example.com>", text(secret, R.id.greetings));

        PublicKeysActivity contacts = host.start(PublicKeysActivity.class, null);
        importByChooser(contacts, "bob.asc", Utils.ACTION_IMPORT_PUBLIC_CERTIFICATE);
        assertEquals(contacts.getString(R.string.certificate_imported_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("[Bob <bob@example.com>]", rows(contacts));

        Uri sent = Uri.parse("content://com.example.mail/attachments/dave.asc");
        // The shadow content resolver serves Dave's armored bytes for the mail URI, as if another
        // app had shared it.
        shadowOf(host.app.getContentResolver()).registerInputStream(sent, new ByteArrayInputStream(dave));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(sent, "application/pgp-keys");
        // An ACTION_VIEW intent of type application/pgp-keys must resolve to the public key list.
        assertEquals(PublicKeysActivity.class.getName(), host.app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // A one-slot array, so the lambda can hand back the screen it starts.
        PublicKeysActivity[] viewer = new PublicKeysActivity[1];
        host.awaitBroadcast(Utils.ACTION_IMPORT_PUBLIC_CERTIFICATE, () -> viewer[0] = host.start(PublicKeysActivity.class, view));
        host.idle();
        // rows sorts the names, so the check does not depend on the list's order.
        assertEquals("[Bob <bob@example.com>, Dave <dave@example.com>]", rows(viewer[0]));
    }

    @Test
    public void contactReissuedWithAGenericPrimarySelfCertificationAndAnExpiryImports() throws Exception {
        PGPKeyRingGenerator carol = keyRing("Carol");
        host.importKeyRing(carol.generatePublicKeyRing());
        // her program re-issues the self-certification (positive before) as a generic one with an expiry
        PGPSignatureSubpacketGenerator hashed = new PGPSignatureSubpacketGenerator();
        // The primary flag, the key flags and the expiry of 31536000 seconds (365 days) all go
        // into the hashed area of the new signature.
        hashed.setPrimaryUserID(false, true);
        hashed.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
        hashed.setKeyExpirationTime(false, 31536000);
        PGPSignatureGenerator g = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256).setProvider("SC"));
        // Signed with Carol's own private key, unlocked with the password that AndroidHost.keyRing
        // uses.
        g.init(PGPSignature.DEFAULT_CERTIFICATION, privateKey(carol.generateSecretKeyRing(), AndroidHost.KEY_RING_PASSWORD));
        g.setHashedSubpackets(hashed.generate());
        PGPPublicKeyRing ring = carol.generatePublicKeyRing();
        // Carol's old self-certification is removed, and the generic one is added in its place.
        PGPPublicKey key = PGPPublicKey.removeCertification(ring.getPublicKey(), "Carol");
        key = PGPPublicKey.addCertification(key, "Carol", g.generateCertification("Carol", key));
        // insertPublicKey swaps the changed master key into the ring, which is then armored and
        // written through the host.
        File file = host.write("carol.asc", armoredBytes(PGPPublicKeyRing.insertPublicKey(ring, key)));
        // The import must report success rather than refusing the reissued certification.
        assertEquals(R.string.certificate_imported_successfully,
                host.keyManager().importCertificateFromFileSynchronous(file, false, 2, 1).getAlertMsgId());
    }

    @Test
    public void trialLimitRefusesFourthPublicAndSecondPrivateKeyRing() throws Exception {
        host.createIdentity("Alice", "alice@example.com", PW);
        for (String name : new String[] {"Bob", "Dave"}) {
            // Together with Alice's identity, Bob and Dave bring the public master keys to three.
            host.importKeyRing(keyRing(name).generatePublicKeyRing());
        }
        armored("carol-secret.asc", keyRing("Carol").generateSecretKeyRing());
        // Eve arrives as a shared content URI and would be the fourth public ring.
        Uri sent = Uri.parse("content://com.example.mail/attachments/eve.asc");
        shadowOf(host.app.getContentResolver()).registerInputStream(sent, new ByteArrayInputStream(
                armoredBytes(keyRing("Eve").generatePublicKeyRing())));

        PublicKeysActivity[] viewer = new PublicKeysActivity[1];
        host.awaitBroadcast(Utils.ACTION_IMPORT_PUBLIC_CERTIFICATE, () -> viewer[0] = host.start(PublicKeysActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(sent, "application/pgp-keys")));
        host.idle();
        // Eve is not listed and the count stays at three, so the fourth ring was refused.
        assertEquals("[Bob, Dave]", rows(viewer[0]));
        assertEquals(3, host.keyManager().getMasterKeys(true).size());
        assertFalse(menu(viewer[0]).findItem(R.id.menu_import_file).isEnabled());

        SecretKeysActivity secret = host.start(SecretKeysActivity.class, null);
        Menu menu = menu(secret);
        // Once the limit is reached, both the create item and the import item must be disabled.
        assertFalse(menu.findItem(R.id.menu_new).isEnabled() || menu.findItem(R.id.menu_import_file).isEnabled());
        // the import, asked for all the same
        importByChooser(secret, "carol-secret.asc", Utils.ACTION_IMPORT_PRIVATE_CERTIFICATE);
        // The greeting still reads Alice and there is still one private identity, so Carol's
        // secret ring was refused.
        assertEquals("Hello, Alice", text(secret, R.id.greetings));
        assertEquals(1, host.keyManager().getMasterKeys(false).size());
        assertEquals(3, host.keyManager().getMasterKeys(true).size());
    }

    @Test
    public void viewKeysShowsSubkeysUserIdsAndCertificationsOfAndFor() throws Exception {
        String aliceId = host.createIdentity("Alice", "alice@example.com", PW).getAsString("keyid");
        PGPKeyRingGenerator bobGen = keyRing("Bob <bob@example.com>");
        // Gives Bob a second user id, self-certified as positive with an expiry of 0.
        PGPPublicKeyRing bob = certify(bobGen.generatePublicKeyRing(), "Bob (work) <bob@work.example>",
                privateKey(bobGen.generateSecretKeyRing(), AndroidHost.KEY_RING_PASSWORD), PGPSignature.POSITIVE_CERTIFICATION, 0);
        // Alice's certification carries an expiry a year ahead
        bob = certify(bob, "Bob <bob@example.com>", privateKey(appKeyRing(aliceId), PW), PGPSignature.DEFAULT_CERTIFICATION, 31536000);
        host.importKeyRing(bob);

        PublicKeysActivity contacts = host.start(PublicKeysActivity.class, null);
        ((ListView) contacts.findViewById(R.id.contacts)).performItemClick(null, 0, 0);
        // Opens the key view from the intent the list started, then expands every section.
        ViewKeysActivity bobView = openSections(host.openKeys(shadowOf(contacts).getNextStartedActivity()));
        assertEquals("Bob <bob@example.com>", text(bobView, R.id.identity));
        assertEquals(Utils.formatFingerprint(bob.getPublicKey().getFingerprint()), text(bobView, R.id.master_fingerprint));
        // The subkeys list must begin with the fingerprint of Bob's subkey as Utils formats it.
        assertTrue(texts(bobView.findViewById(R.id.subkeys_list)).startsWith(Utils.formatFingerprint(subkey(bob).getFingerprint())));
        assertEquals("Bob (work) <bob@work.example>\n", texts(bobView.findViewById(R.id.secondary_userids_list)));
        View certifiedByAlice = bobView.findViewById(R.id.certifications_of_list);
        assertEquals("Alice\n", texts(certifiedByAlice));
        // Alice's certification expires a year ahead, so its identity text must not be drawn in
        // the LightGrey colour.
        assertFalse("not shown as expired", bobView.getResources().getColor(R.color.LightGrey)
                == ((TextView) certifiedByAlice.findViewById(R.id.identity)).getCurrentTextColor());

        ViewKeysActivity aliceView = openSections(host.openMine());
        PGPSecretKeyRing alice = appKeyRing(aliceId);
        assertEquals(Utils.formatFingerprint(alice.getPublicKey().getFingerprint()), text(aliceView, R.id.master_fingerprint));
        assertTrue(texts(aliceView.findViewById(R.id.subkeys_list)).startsWith(Utils.formatFingerprint(subkey(alice).getFingerprint())));
        // The certifications Alice has made must begin with Bob's user id.
        assertTrue(texts(aliceView.findViewById(R.id.certifications_for_list)).startsWith("Bob <bob@example.com>"));
    }

    @Test
    public void exportsToFileWithAndWithoutSecretKeysAndByMail() throws Exception {
        String aliceId = host.createIdentity("Alice", "alice@example.com", PW).getAsString("keyid");
        PGPPublicKeyRing bob = host.importContact("Bob <bob@example.com>");

        ViewKeysActivity aliceView = openSections(host.openMine());
        // Public export: the first object in the file must be a public ring with Alice's id.
        Object exported = firstObject(exportToFile(aliceView, R.id.menu_export_file));
        assertEquals(aliceId, Long.toHexString(((PGPPublicKeyRing) exported).getPublicKey().getKeyID()));
        exported = firstObject(exportToFile(aliceView, R.id.menu_export_file_with_secret_keys));
        // Export with secret keys must yield a secret ring whose key unlocks with PW and carries
        // Alice's id.
        assertEquals(aliceId, Long.toHexString(privateKey((PGPSecretKeyRing) exported, PW).getKeyID()));

        PublicKeysActivity contacts = host.start(PublicKeysActivity.class, null);
        ((ListView) contacts.findViewById(R.id.contacts)).performItemClick(null, 0, 0);
        ViewKeysActivity bobView = openSections(host.openKeys(shadowOf(contacts).getNextStartedActivity()));
        // The mail export click is wrapped so the test waits for the armored-certificate broadcast
        // before reading the started intent.
        host.awaitBroadcast(Utils.ACTION_GET_ARMORED_CERTIFICATE_FOR_MAIL,
                () -> assertTrue(shadowOf(bobView).clickMenuItem(R.id.menu_export_email)));
        host.idle();
        Intent chooser = shadowOf(bobView).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Certificate for: Bob <bob@example.com>", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attached file's path comes from the EXTRA_STREAM URI of the send intent.
        File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(bob.getPublicKey().getKeyID(), ((PGPPublicKeyRing) firstObject(attached)).getPublicKey().getKeyID());
    }

    /** Export menu item, the file chooser in directory mode (opened on Utils.MY_DIR), OK; returns the file the toast names. */
    private File exportToFile(ViewKeysActivity v, int item) throws Exception {
        assertTrue(shadowOf(v).clickMenuItem(item));
        // The chooser is started from the intent the key view asked for; peek leaves that request
        // for answer() to take.
        FileChooserActivity chooser = host.start(FileChooserActivity.class, shadowOf(v).peekNextStartedActivityForResult().intent);
        chooser.findViewById(R.id.ok_button).performClick();
        // Hands the chooser's OK result back and waits for the export broadcast.
        host.awaitBroadcast(Utils.ACTION_EXPORT_CERTIFICATE_TO_FILE, () -> answer(v, chooser));
        host.idle();
        String done = v.getString(R.string.certificate_exported_successfully) + ": ";
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(done));
        File f = new File(ShadowToast.getTextOfLatestToast().substring(done.length()));
        // The export must be written straight into MY_DIR, where the chooser opened.
        assertEquals(Utils.MY_DIR.getAbsoluteFile(), f.getParentFile());
        return f;
    }

    private static Object firstObject(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            // getDecoderStream accepts armored or binary input, so one helper reads every export;
            // only the first object is returned.
            return new JcaPGPObjectFactory(PGPUtil.getDecoderStream(in)).nextObject();
        }
    }

    /** Opens every section of the key view by its header. */
    private static ViewKeysActivity openSections(ViewKeysActivity view) {
        for (int header : new int[] {R.id.subkeys_header, R.id.secondary_userids_header, R.id.certificationsof_header,
                R.id.certificationsfor_header}) {
            view.findViewById(header).performClick();
        }
        return view;
    }

    /** Menu "import from file", the file chooser (opened on Utils.MY_DIR), a tap on the file, and the import's result. */
    private void importByChooser(Activity a, String file, String action) throws Exception {
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_import_file));
        FileChooserActivity chooser = host.start(FileChooserActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        ListView files = (ListView) chooser.findViewById(R.id.files_list);
        int position = 0;
        // Steps through the rows until one's text equals the file name; the file must be listed
        // for the loop to end.
        while (!text(row(files, position), R.id.text).equals(file)) {
            position++;
        }
        // The test expects clicking a file to end the chooser with that file as its result.
        files.performItemClick(null, position, position);
        host.awaitBroadcast(action, () -> answer(a, chooser));
        host.idle();
    }

    /** The options menu as Android builds it for the screen as it is now. */
    private static Menu menu(Activity a) {
        // The PopupMenu only supplies an empty Menu, which onCreateOptionsMenu fills with the
        // items as they stand now.
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(m);
        return m;
    }

    private static String rows(PublicKeysActivity a) {
        ListView list = (ListView) a.findViewById(R.id.contacts);
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int n = 0; n < list.getAdapter().getCount(); n++) {
            names.add(text(row(list, n), R.id.identity));
        }
        // Sorted so that callers can compare against a fixed string.
        java.util.Collections.sort(names);
        return names.toString();
    }

    private void fillCreateDialog(SecretKeysActivity a, String name, String email, String pw, String confirm) {
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_new));
        // fill sets the four fields of the create dialog and returns its button, which is then
        // clicked.
        fill(R.id.identity, name, R.id.email, email, R.id.password, pw, R.id.confirm_password, confirm).performClick();
        host.idle();
    }

    /** The tick box of the multi-selection chooser's shown row for the user id. */
    private static CheckBox box(ListView list, String userId) {
        for (int n = 0; n < list.getChildCount(); n++) {
            // startsWith lets a user id match a row that shows more text after it; the first
            // matching row wins.
            if (text(list.getChildAt(n), R.id.identity).startsWith(userId)) {
                return (CheckBox) list.getChildAt(n).findViewById(R.id.selected);
            }
        }
        throw new AssertionError(userId + " is not shown");
    }

    /** Hands the finished screen's result back to the screen that started it for a result. */
    private void answer(Activity from, Activity to) {
        // getNextStartedActivityForResult takes the request off the queue, so each answer pairs
        // with one start.
        shadowOf(from).callOnActivityResult(shadowOf(from).getNextStartedActivityForResult().requestCode,
                shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private PGPSecretKeyRing appKeyRing(String keyId) throws Exception {
        try (FileInputStream in = new FileInputStream(host.keyRingFile(keyId))) {
            // Reads the secret ring the app stored for the key id directly from its file.
            return new PGPSecretKeyRing(in, new JcaKeyFingerprintCalculator());
        }
    }

    /** Writes the key ring ASCII-armored into the directory the file chooser opens. */
    private static File armored(String name, PGPKeyRing ring) throws Exception {
        return Files.write(new File(Utils.MY_DIR, name).toPath(), armoredBytes(ring)).toFile();
    }
}
