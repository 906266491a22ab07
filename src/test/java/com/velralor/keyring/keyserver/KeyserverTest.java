/*
 * Drives the app's keyserver screen through Robolectric against a local HKP server on the loopback
 * address. Each test opens KeyserverActivity, adds STAND_IN in the manage dialog and selects it in
 * the spinner so it becomes the preferred server, then searches, uploads, imports or verifies.
 * Strangers' key rings are built outside the app and posted straight to the server's /pks/add, so
 * the app meets keys it has never seen. One HkpKeyserver instance is shared through a static field
 * by all tests in the run. Results the app produces after a click are awaited with host.waitFor
 * polling a condition, never read right after the click.
 */
package com.velralor.keyring.keyserver;

import static com.velralor.keyring.AndroidHost.row;
import static com.velralor.keyring.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.velralor.keyring.AndroidHost;
import com.velralor.keyring.EncryptionActivity;
import com.velralor.keyring.R;
import com.velralor.keyring.ViewKeysActivity;
import com.velralor.keyring.crypto.remote.CryptoServiceImpl;
import com.velralor.keyring.remote.CryptoService;
import com.velralor.keyring.remote.DecryptResponse;

import hkp.HkpKeyserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.BCPGOutputStream;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

/**
 * The keyserver jobs against the HKP stand-in (stubs/hkp/HkpKeyserver.java) on 127.0.0.1, port 11371 (the port
 * HKPKeyserver uses); the app is pointed at it by adding 127.0.0.1 in the manage dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyserverTest {
    private static final String STAND_IN = "127.0.0.1";
    private static HkpKeyserver keyserver;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        try {
            // Only the first construction in the run binds the port; later ones throw
            // BindException before the assignment, so the static field keeps the server already
            // running.
            keyserver = new HkpKeyserver(HkpKeyserver.DEFAULT_PORT);
        } catch (BindException e) {
            // started by an earlier test of this run; it keeps serving
        }
        host = new AndroidHost();
    }

    @Test
    public void manageDialogAddsAndRemovesServersAndTheSpinnerPicksThePreferred() {
        KeyserverActivity screen = keyserverScreenAtStandIn();
        addServer(screen, "hkp://keys.example.org");
        // wwwkeys.pgp.net is never added by the test, so it comes from the app's own list; the two
        // added servers sort ahead of it in the spinner.
        assertEquals(List.of(STAND_IN, "hkp://keys.example.org", "wwwkeys.pgp.net"), servers(screen));

        ((Spinner) screen.findViewById(R.id.keyservers)).setSelection(2);
        // Picking an entry makes it the preferred server, read back from KeyserverManager;
        // position 2 then 1 checks that a bare host name and a value with a scheme and slashes are
        // both stored as typed.
        host.waitFor("preferred server", () -> "wwwkeys.pgp.net".equals(preferred()));
        ((Spinner) screen.findViewById(R.id.keyservers)).setSelection(1);
        host.waitFor("preferred server with slashes", () -> "hkp://keys.example.org".equals(preferred()));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_manage));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.keyservers_list);
        // Row 2, wwwkeys.pgp.net, offers no enabled remove box, so after rows 0 and 1 are removed
        // together it is the one entry left.
        assertFalse(row(list, 2).findViewById(R.id.should_remove).isEnabled());
        ((CheckBox) row(list, 0).findViewById(R.id.should_remove)).setChecked(true);
        ((CheckBox) row(list, 1).findViewById(R.id.should_remove)).setChecked(true);
        dialog.findViewById(R.id.remove).performClick();
        host.waitFor("server removed", () -> servers(screen).equals(List.of("wwwkeys.pgp.net")));
    }

    @Test
    public void keyUploadedFromItsKeyViewIsFoundBySearch() throws Exception {
        ContentValues me = host.createIdentity("Alice Uploader", "alice@example.org", "password");
        ActivityController<KeyserverActivity> keyservers = Robolectric.buildActivity(KeyserverActivity.class).setup();
        KeyserverActivity screen = keyservers.get();
        addStandIn(screen);

        ViewKeysActivity keyView = host.openMine();
        assertTrue(shadowOf(keyView).clickMenuItem(R.id.menu_export_keyserver));
        Intent[] export = new Intent[1];
        // The intent goes into an array element because the lambda may assign to that but not to a
        // local variable; polling is needed since the activity is started later.
        host.waitFor("export to keyserver", () -> (export[0] = shadowOf(keyView).getNextStartedActivity()) != null);
        keyservers.newIntent(export[0]); // REORDER_TO_FRONT brings the keyserver screen back
        // The upload counts as done only once the latest toast is the
        // certificate_exported_successfully text.
        host.waitFor("upload", () -> screen.getString(R.string.certificate_exported_successfully)
                .equals(ShadowToast.getTextOfLatestToast()));

        // The query is lower-case while the uploaded user id is capitalized, so the result is
        // expected regardless of case.
        View result = search(screen, "alice uploader").get(0);
        assertEquals("Alice Uploader", text(result, R.id.user_id).trim());
        String keyId = me.getAsString("keyid");
        // The row shows only a short key id, which must be the tail of the identity's full hex key
        // id; both sides are upper-cased so hex case cannot decide the match.
        assertTrue(keyId.toUpperCase().endsWith(text(result, R.id.short_keyid).toUpperCase()));
    }

    @Test
    public void searchShowsNoResultsOrTheStrangersKeyWhichATapImportsIntoThePublicKeys() throws Exception {
        Stranger bob = new Stranger("Bob Published <bob@example.org>");
        bob.publish();
        KeyserverActivity screen = keyserverScreenAtStandIn();

        // A query that matches nothing yields no rows, and the reason is the no_search_results
        // toast.
        assertTrue(search(screen, "nobody knows this").isEmpty());
        assertEquals(screen.getString(R.string.no_search_results), ShadowToast.getTextOfLatestToast());

        List<View> results = search(screen, "bob published");
        assertEquals(1, results.size());
        // The email column shows the address with its angle brackets, separate from the name.
        assertEquals("<bob@example.org>", text(results.get(0), R.id.email));
        tap(screen, 0);
        // The tap imports the key, which then shows up under its full user id among the master
        // keys.
        host.waitFor("import", () -> publicIdentities().contains("Bob Published <bob@example.org>"));
    }

    @Test
    public void searchOnAServerThatIsDownSaysServerError() {
        KeyserverActivity screen = keyserverScreenAtStandIn();
        keyserver.setDown(true); // answers 503 with no body
        // Restoring the server in finally keeps a failed assertion from leaving the shared server
        // answering 503 for the following tests.
        try {
            assertTrue(search(screen, "bob published").isEmpty());
        } finally {
            keyserver.setDown(false);
        }
        // Checked after the server is back up; the toast was already shown during the search.
        assertEquals(screen.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAResultImportsNothingOnceTheTrialsThreePublicKeysAreFull() throws Exception {
        for (int i = 1; i <= 4; i++) {
            new Stranger("Trial Contact " + i + " <trial" + i + "@example.org>").publish();
        }
        KeyserverActivity screen = keyserverScreenAtStandIn();
        // All four published keys are found, so the refusal below comes from the app, not the
        // server.
        assertEquals(4, search(screen, "trial contact").size());
        for (int i = 0; i < 3; i++) {
            // expected is copied per pass into a local because the lambda needs an effectively
            // final value; each tap waits until the count reaches 1, 2, then 3.
            int expected = i + 1;
            tap(screen, i);
            host.waitFor("import " + expected, () -> publicIdentities().size() == expected);
        }
        ListView keys = (ListView) screen.findViewById(R.id.keys_list);
        // After the third import the list loses its click listener, which is how the app refuses
        // further taps.
        host.waitFor("taps refused", () -> keys.getOnItemClickListener() == null);
        // With no listener, performItemClick returns false.
        assertFalse(tap(screen, 3));
        // Lets any pending work run so a late import would show up before the count is checked.
        host.idle();
        assertEquals(3, publicIdentities().size());
    }

    @Test
    public void verifyingTextOfAnUnknownSignerLooksUpItsKeyImportsItAndVerifies() throws Exception {
        Stranger carol = new Stranger("Carol Signer <carol@example.org>");
        carol.publish();
        // The screen is not used; the call only makes STAND_IN the preferred server the
        // verification looks the signer up on.
        keyserverScreenAtStandIn();

        EncryptionActivity screen = host.openEncryption(null);
        ((Spinner) screen.findViewById(R.id.action)).setSelection(1); // decrypt/verify text
        // Idling after each change lets the screen react, so go is enabled by the time the text is
        // in place.
        host.idle();
        ((EditText) screen.findViewById(R.id.msg)).setText(carol.sign("Meet me at noon."));
        host.idle();
        assertTrue(screen.findViewById(R.id.go).isEnabled());
        assertTrue(screen.findViewById(R.id.go).performClick());

        assertEquals("Carol Signer <carol@example.org>", host.verifiedSigner(screen));
        assertEquals(screen.getString(R.string.msg_verified_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(publicIdentities().contains("Carol Signer <carol@example.org>"));
    }

    @Test
    public void remoteServiceLooksUpAnUnknownSignerSynchronouslyAndVerifies() throws Exception {
        Stranger dave;
        do { // a key id whose first hex digit is 0, as 1 in 16 are: it is looked up with all 16 digits
            dave = new Stranger("Dave Remote <dave@example.org>");
        } while (dave.ring.getPublicKey().getKeyID() >>> 60 != 0);
        dave.publish();
        keyserverScreenAtStandIn();

        // Here the service's binder is used in-process: onBind gives the real binder and
        // Stub.asInterface wraps it for direct calls.
        CryptoService service = CryptoService.Stub.asInterface(
                host.service(CryptoServiceImpl.class).onBind(new Intent(host.app, CryptoServiceImpl.class)));
        DecryptResponse response = service.decrypt(dave.sign("Signed remotely."), null, true);
        // Result 1 is read straight from the returned response with no waiting, so the key lookup
        // finished inside the decrypt call.
        assertEquals(1, response.getVerificationResult());
        assertEquals("Dave Remote <dave@example.org>", response.getUserId());
    }

    /** Opens the keyserver screen and adds the stand-in in the manage dialog, as a user would. */
    private KeyserverActivity keyserverScreenAtStandIn() {
        KeyserverActivity screen = Robolectric.buildActivity(KeyserverActivity.class).setup().get();
        addStandIn(screen);
        return screen;
    }

    private void addStandIn(KeyserverActivity screen) {
        addServer(screen, STAND_IN);
        // picked in the spinner, it is the server searched and, as the last picked, the preferred one
        ((Spinner) screen.findViewById(R.id.keyservers)).setSelection(servers(screen).indexOf(STAND_IN));
        // Waits until KeyserverManager reports STAND_IN, so later searches and lookups use it.
        host.waitFor("stand-in preferred", () -> STAND_IN.equals(preferred()));
    }

    private void addServer(KeyserverActivity screen, String server) {
        // The spinner's cursor may still be empty; waiting first makes the contains check below
        // compare against the loaded list.
        host.waitFor("keyserver list", () -> !servers(screen).isEmpty());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_manage));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_keyserver)).setText(server);
        // add puts the typed server in the dialog's list; done closes the dialog, after which the
        // spinner shows it.
        dialog.findViewById(R.id.add).performClick();
        dialog.findViewById(R.id.done).performClick();
        host.waitFor(server + " listed", () -> servers(screen).contains(server));
    }

    private static List<String> servers(KeyserverActivity screen) {
        SpinnerAdapter adapter = ((Spinner) screen.findViewById(R.id.keyservers)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each spinner item is a cursor row, and the name is read from its "server" column.
            Cursor c = (Cursor) adapter.getItem(i);
            names.add(c.getString(c.getColumnIndex("server")));
        }
        return names;
    }

    private String preferred() {
        return host.service(KeyserverManager.class).getPreferredKeyserver().getAsString("server");
    }

    /** Types the query, presses Search and returns the result rows shown once the answer came. */
    private List<View> search(KeyserverActivity screen, String query) {
        ((EditText) screen.findViewById(R.id.search_string)).setText(query);
        // Toast count before the click, the base for telling the search toast from a following
        // one.
        int shown = ShadowToast.shownToastCount();
        assertTrue(screen.findViewById(R.id.search_button).performClick());
        ListView keys = (ListView) screen.findViewById(R.id.keys_list);
        // the search toast, then either results or a second toast telling why there are none
        host.waitFor("search answer", () -> keys.getAdapter().getCount() > 0 || ShadowToast.shownToastCount() > shown + 1);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < keys.getAdapter().getCount(); i++) {
            rows.add(row(keys, i));
        }
        return rows;
    }

    private static boolean tap(KeyserverActivity screen, int position) {
        ListView keys = (ListView) screen.findViewById(R.id.keys_list);
        // The position doubles as the row id; the return value is false when the list has no click
        // listener.
        return keys.performItemClick(row(keys, position), position, position);
    }

    private List<String> publicIdentities() {
        List<String> names = new ArrayList<String>();
        // getMasterKeys(true) returns content values whose "identity" holds the user id.
        for (ContentValues key : host.keyManager().getMasterKeys(true)) {
            names.add(key.getAsString("identity"));
        }
        return names;
    }

    /** Someone the app does not know: a key ring made outside the app (AndroidHost.keyRing), able to sign. */
    private static final class Stranger {
        /**
         * The generator is kept because sign() needs the secret key ring; ring is the public part
         * used for publishing and for the key id.
         */
        private final PGPKeyRingGenerator keys;
        private final PGPPublicKeyRing ring;

        Stranger(String userId) throws Exception {
            keys = AndroidHost.keyRing(userId);
            ring = keys.generatePublicKeyRing();
        }

        /** Sends the public key to the keyserver, as the stranger's own OpenPGP program would. */
        void publish() throws IOException {
            String armored = new String(AndroidHost.armoredBytes(ring), StandardCharsets.UTF_8);
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + STAND_IN + ":" + HkpKeyserver.DEFAULT_PORT
                    + "/pks/add").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // The armored key is URL-encoded into a keytext form field, the body an HKP add
                // request takes.
                out.write(("keytext=" + URLEncoder.encode(armored, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code sends the request; 200 means the server took the key.
            assertEquals(200, c.getResponseCode());
        }

        /** A clear-signed one-line text. */
        String sign(String line) throws Exception {
            PGPSignatureGenerator signer = new PGPSignatureGenerator(
                    new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256).setProvider("SC"));
            // The signature is over the line's bytes as canonical text, with no line ending.
            signer.init(PGPSignature.CANONICAL_TEXT_DOCUMENT,
                    AndroidHost.privateKey(keys.generateSecretKeyRing(), AndroidHost.KEY_RING_PASSWORD));
            signer.update(line.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            ArmoredOutputStream out = new ArmoredOutputStream(signed);
            out.beginClearText(HashAlgorithmTags.SHA256);
            // The cleartext body carries the line plus CRLF; the signature packet follows inside
            // the same armor before it is closed.
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.endClearText();
            signer.generate().encode(new BCPGOutputStream(out));
            out.close();
            return signed.toString("UTF-8");
        }
    }
}
