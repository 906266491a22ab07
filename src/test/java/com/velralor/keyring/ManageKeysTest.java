/*
 * Drives the app's key screens under Robolectric and checks the results: each test builds an
 * AndroidHost, creates an identity or imports contacts, opens screens as the app would, taps menu
 * items, fills dialogs and then asserts on toasts, list rows, validity icons and the stored key
 * ring. The static helpers at the end are shared by every test. tap opens a dialog from an enabled
 * menu item, okDialog fills the fields of that dialog and clicks its OK button inside
 * host.awaitBroadcast, and texts or rows expand a list of the key view through its header before
 * reading it. A dialog must be opened before its fields are given to fill.
 */
package com.velralor.keyring;

import static com.velralor.keyring.AndroidHost.fill;
import static com.velralor.keyring.AndroidHost.find;
import static com.velralor.keyring.AndroidHost.menu;
import static com.velralor.keyring.AndroidHost.row;
import static com.velralor.keyring.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.bcpg.SignatureSubpacketTags;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureSubpacketVector;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

/**
 * Certify, revoke and change keys on the key view (ViewKeysActivity) and the preferences that change
 * it. The key view opens as in the app: my key from the greeting of SecretKeysActivity, a contact from
 * the list of PublicKeysActivity. Contacts are made with AndroidHost.keyRing and imported through
 * KeyManager. Run alone with: mvn test -Dtest=ManageKeysTest
 */
@RunWith(RobolectricTestRunner.class)
public class ManageKeysTest {

    /**
     * Password of the identity made by createIdentity; once a test changes the password, its later
     * dialogs use "new" instead.
     */
    static final String PW = "secret";
    /**
     * Prefix joined to names such as CERTIFY_CONTACT to form the action string given to
     * awaitBroadcast; the "trust" action in one test does not use it.
     */
    static final String A = "com.velralor.keyring.";
    /**
     * Seconds in a day. ring multiplies it by 1000 to get a millisecond time and also passes it
     * bare as a later argument, so the two uses are in different units.
     */
    static final long DAY = 86400;

    /**
     * One flow on screens that stay open: Alice certifies Carol, then from her own key view
     * revokes that certification, her only subkey and finally her key ring. The contacts list
     * stays open the whole time, so its icon changes are checked on the live list.
     */
    @Test
    public void certifyContactThenRevokeCertificationSubkeyAndKeyRing() throws Exception {
        AndroidHost host = new AndroidHost();
        host.createIdentity("Alice", "alice@example.com", PW);
        host.importKeyRing(ring("Carol <carol@example.com>").generatePublicKeyRing());

        // Captured before Carol is opened, so the later waitFor conditions read the same ListView
        // that the screen keeps updating.
        PublicKeysActivity contacts = contacts();
        ListView list = (ListView) contacts.findViewById(R.id.contacts);
        ViewKeysActivity carol = openContact(host, contacts, "Carol");
        passwordDialog(host, carol, R.id.menu_certify, PW, A + "CERTIFY_CONTACT");
        assertToast(R.string.contact_certified_successfully);
        // The golden key at the end of the row marks a valid contact; the icon may change later,
        // so the condition is polled rather than asserted once.
        host.waitFor("Carol valid on the open list", () -> icon(list, "Carol") == R.drawable.golden_key_sm);
        assertEquals("Alice", texts(carol, R.id.certificationsof_header, R.id.certifications_of_list));
        // Once Carol is certified the item is disabled, so tap would fail its enabled check if it
        // were tried again.
        assertFalse(menu(carol).findItem(R.id.menu_certify).isEnabled());

        ViewKeysActivity me = host.openMine();
        assertEquals("Carol <carol@example.com>", texts(me, R.id.certificationsfor_header, R.id.certifications_for_list));
        me.findViewById(R.id.certification_revoke).performClick();
        okDialog(host, A + "REVOKE_CERTIFICATION", R.id.entered_password, PW);
        assertToast(R.string.certification_revoked_successfully);
        // An empty string means the list has no rows even after its header was clicked.
        assertEquals("", texts(me, R.id.certificationsfor_header, R.id.certifications_for_list));
        host.waitFor("Carol no longer valid on the open list", () -> icon(list, "Carol") != R.drawable.golden_key_sm);

        // Before the revocation the subkeys list holds exactly one row.
        assertEquals(1, rows(me, R.id.subkeys_header, R.id.subkeys_list));
        me.findViewById(R.id.subkey_revoke).performClick();
        okDialog(host, A + "REVOKE_SUBKEY", R.id.entered_password, PW);
        assertToast(R.string.subkey_revoked_successfully);
        assertEquals(0, rows(me, R.id.subkeys_header, R.id.subkeys_list));

        passwordDialog(host, me, R.id.menu_revoke, PW, A + "REVOKE_CONTACT");
        assertEquals(View.VISIBLE, me.findViewById(R.id.master_revoked).getVisibility());
        assertFalse(menu(me).findItem(R.id.menu_revoke).isEnabled());
        assertFalse(menu(me).findItem(R.id.menu_add_subkey).isEnabled());
        // revoked keys are hidden, so the app asks for another identity
        Intent choose = shadowOf(me).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, choose.getAction());
        assertTrue(choose.getData().getPath().endsWith("/private/master"));
    }

    /**
     * Chains changes on one identity in a fixed order. After the password change, every later
     * dialog in this test must give "new".
     */
    @Test
    public void changePasswordUserIdsExpirationSubkeyNameAndTrust() throws Exception {
        AndroidHost host = new AndroidHost();
        // Stored as a string and written with commit() before createIdentity, so it is in place
        // when the identity is made.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref.keysize", "1024").commit();
        host.createIdentity("Alice", "alice@example.com", PW);
        ViewKeysActivity me = host.openMine();

        tap(me, R.id.menu_change_password);
        okDialog(host, A + "CHANGE_PASSWORD", R.id.old_password, PW, R.id.new_password, "new", R.id.confirm_password, "new");
        assertToast(R.string.password_changed_successfully);

        tap(me, R.id.menu_add_userid);
        okDialog(host, A + "ADD_USERID", R.id.identity, "Ali", R.id.email, "ali@example.com", R.id.password, "new");
        assertToast(R.string.user_id_added_successfully);
        assertEquals("Ali <ali@example.com>", texts(me, R.id.secondary_userids_header, R.id.secondary_userids_list));
        // The added user id's positive self-certification must carry exactly one key-flags
        // subpacket.
        assertEquals(1, selfCertification(host, "Ali <ali@example.com>", PGPSignature.POSITIVE_CERTIFICATION)
                .getSubpackets(SignatureSubpacketTags.KEY_FLAGS).length);

        tap(me, R.id.menu_change_primary);
        // Robolectric only records the started activity, so the chooser is built by hand and its
        // result is handed back with receiveResult.
        IntentForResult pick = shadowOf(me).getNextStartedActivityForResult();
        // The chooser gets a copy, which leaves pick.intent unchanged for receiveResult to find
        // the pending request.
        ChooseUserIdActivity chooser = Robolectric.buildActivity(ChooseUserIdActivity.class, new Intent(pick.intent)).setup().get();
        host.tapRow((ListView) chooser.findViewById(R.id.list), "Ali <");
        shadowOf(me).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        okDialog(host, A + "CHANGE_PRIMARY_USERID", R.id.entered_password, "new");
        assertToast(R.string.primary_userid_changed_successfully);
        assertEquals("Ali <ali@example.com>", text(me, R.id.primary_user_id));
        assertEquals("Alice <alice@example.com>", texts(me, R.id.secondary_userids_header, R.id.secondary_userids_list));

        // January 15 of the year after the current one, which is always later than today.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);
        next.set(Calendar.MONTH, Calendar.JANUARY);
        next.set(Calendar.DAY_OF_MONTH, 15);
        host.awaitBroadcast(A + "CHANGE_KEY_EXPIRATION", () -> changeExpiration(me, next, "new"));
        assertToast(R.string.key_expiration_changed_successfully);
        // The expected text joins the expires label, ": ", the month name and the day, then the
        // year of the chosen date.
        assertEquals(me.getString(R.string.expires) + ": January 15, " + next.get(Calendar.YEAR), text(me, R.id.master_expires));
        // the new self-certification keeps the hash preferences
        assertNotNull(selfCertification(host, "Ali <ali@example.com>", PGPSignature.DEFAULT_CERTIFICATION).getPreferredHashAlgorithms());
        // The expiration change must not undo the earlier change of the primary user id.
        assertEquals("Ali <ali@example.com>", text(me, R.id.primary_user_id));

        passwordDialog(host, me, R.id.menu_add_subkey, "new", A + "ADD_SUBKEY");
        assertToast(R.string.subkey_added_successfully);
        // Two rows: the original subkey and the one just added.
        assertEquals(2, rows(me, R.id.subkeys_header, R.id.subkeys_list));

        host.importKeyRing(ring("Carol <carol@example.com>").generatePublicKeyRing());
        ViewKeysActivity carol = openContact(host, contacts(), "Carol");
        carol.findViewById(R.id.identity).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.trust_marginal)).setChecked(true);
        okDialog(host, A + "EDIT_KEY_PROPERTIES", R.id.identity, "Caroline");
        assertEquals("Caroline", text(carol, R.id.identity));
        // Marginal trust shows as the MediumGolden text color.
        assertEquals(carol.getResources().getColor(R.color.MediumGolden),
                ((TextView) carol.findViewById(R.id.identity)).getCurrentTextColor());
    }

    /**
     * Dave is trusted through KeyManager.updateProperties directly, and Erin is certified by
     * Dave's private key. The marginal-trust threshold is then changed through the preference
     * screen, and the test checks that Erin's validity and the certifier display follow it.
     */
    @Test
    public void trustThresholdRecalculatesValidityShowTrustAndHiddenChangeLists() throws Exception {
        AndroidHost host = new AndroidHost();
        PGPKeyRingGenerator dave = ring("Dave <dave@example.com>");
        host.importKeyRing(dave.generatePublicKeyRing());
        // Dave is the only key imported so far, so he is the first master key.
        ContentValues daveKey = host.keyManager().getMasterKeys().get(0);
        // The same plain "trust" string is used for the intent given to updateProperties and for
        // the action awaited.
        host.awaitBroadcast("trust", () -> host.keyManager().updateProperties(new Intent("trust"), daveKey, null, 1, false, 2, 1));
        // Erin's public ring is certified with Dave's secret key, unlocked with the password
        // AndroidHost uses for generated rings, using a default certification.
        host.importKeyRing(AndroidHost.certify(ring("Erin <erin@example.com>").generatePublicKeyRing(), "Erin <erin@example.com>",
                AndroidHost.privateKey(dave.generateSecretKeyRing(), AndroidHost.KEY_RING_PASSWORD), PGPSignature.DEFAULT_CERTIFICATION, 0));

        // one certification by a marginally trusted key: marginal validity, until one is enough
        PublicKeysActivity contacts = contacts();
        ListView list = (ListView) contacts.findViewById(R.id.contacts);
        // The row is waited for before its icon is read, since the list can fill after the screen
        // is set up.
        host.waitFor("contacts", () -> row(list, "Erin") >= 0);
        // Copper key: marginal validity from a single certification by a marginally trusted key.
        assertEquals(R.drawable.copper_key_sm, icon(list, "Erin"));
        tap(contacts, R.id.menu_prefs);
        // The preference screen is started from the intent the contacts screen launched for the
        // menu item.
        KeyRingPreferenceActivity prefs = host.start(KeyRingPreferenceActivity.class, shadowOf(contacts).getNextStartedActivity());
        choose(prefs, "pref.trust.marginal.threshhold", 0);
        host.waitFor("new validity", () -> icon(list, "Erin") == R.drawable.golden_key_sm);

        ViewKeysActivity erin = openContact(host, contacts, "Erin");
        assertEquals("Dave <dave@example.com>", texts(erin, R.id.certificationsof_header, R.id.certifications_of_list));
        // With the default show-trust setting the certifier is drawn in MediumGolden. Toggling
        // pref.show.trust (entry -1: no list dialog) changes it to Golden after host.idle.
        assertEquals(erin.getResources().getColor(R.color.MediumGolden), certifierColor(erin));
        choose(prefs, "pref.show.trust", -1);
        host.idle();
        assertEquals("Dave <dave@example.com>", texts(erin, R.id.certificationsof_header, R.id.certifications_of_list));
        assertEquals(erin.getResources().getColor(R.color.Golden), certifierColor(erin));

        // the expired subkey shows only with hidden things
        assertEquals(0, rows(erin, R.id.subkeys_header, R.id.subkeys_list));
        // Showing hidden things makes the key view fetch more data, so the toggle runs inside
        // awaitBroadcast for GET_ANCILLARY_DATA.
        host.awaitBroadcast(A + "GET_ANCILLARY_DATA", () -> choose(prefs, "pref.show.hidden", -1));
        assertEquals(1, rows(erin, R.id.subkeys_header, R.id.subkeys_list));
    }

    /**
     * One key view object is reused for a second key ring, and its dialogs must follow the new
     * key.
     */
    @Test
    public void keyViewBroughtForwardPreparesItsDialogsForTheNewKeyRing() throws Exception {
        AndroidHost host = new AndroidHost();
        String me = host.createIdentity("Alice", "alice@example.com", PW).getAsString("keyid");
        // Carol's key id in hex, the form later given to getKey.
        String carol = Long.toHexString(host.importContact("Carol <carol@example.com>").getPublicKey().getKeyID());
        ViewKeysActivity view = host.openMine();
        // my own key has no trust to choose
        view.findViewById(R.id.identity).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.choose_trust_section).getVisibility());
        // Each dialog is cancelled so that the next getLatestDialog lookup finds the dialog opened
        // afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        tap(view, R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();

        // a contact tapped on the list brings the open key view forward (REORDER_TO_FRONT)
        PublicKeysActivity contacts = contacts();
        host.tapRow((ListView) contacts.findViewById(R.id.contacts), "Carol");
        Intent tapped = shadowOf(contacts).getNextStartedActivity();
        // The key view is not recreated: bringKeysForward returns the very instance opened for
        // Alice.
        assertSame(view, host.bringKeysForward(tapped));
        view.findViewById(R.id.identity).performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.choose_trust_section).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        tap(view, R.id.menu_delete);
        // The delete confirmation must name Carol, the key now shown, not Alice.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.delete_confirm)).getText().toString().contains("Carol"));
        host.awaitBroadcast(A + "DELETE_KEYRING", () -> ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick());
        // Only Carol's ring is gone; Alice's own key remains.
        assertNull(host.keyManager().getKey(carol, true));
        assertNotNull(host.keyManager().getKey(me, false));
    }

    @Test
    public void keyViewBroughtForwardReloadsTheNewKeyRing() throws Exception {
        AndroidHost host = new AndroidHost();
        host.createIdentity("Alice", "alice@example.com", PW);
        String carol = Long.toHexString(host.importContact("Carol <carol@example.com>").getPublicKey().getKeyID());
        // a key ring kept from before the database had fingerprints: the key view fills it in and reloads the key
        ContentValues old = host.keyManager().getKey(carol, true);
        // The fingerprint is cleared and written back before the key view sees the ring.
        old.putNull("fingerprint");
        host.keyManager().updateKey(old);
        ViewKeysActivity view = host.openMine();
        PublicKeysActivity contacts = contacts();
        host.tapRow((ListView) contacts.findViewById(R.id.contacts), "Carol");
        host.bringKeysForward(shadowOf(contacts).getNextStartedActivity());
        assertEquals("Carol <carol@example.com>", text(view, R.id.identity));
    }

    /**
     * Steps the key view's lifecycle by hand, so the new intent arrives between pause and resume,
     * before visible() has let the screen make its menu.
     */
    @Test
    public void keyViewBroughtForwardBeforeItHasItsMenu() throws Exception {
        AndroidHost host = new AndroidHost();
        host.createIdentity("Alice", "alice@example.com", PW);
        host.importContact("Carol <carol@example.com>");
        SecretKeysActivity home = host.start(SecretKeysActivity.class, null);
        home.findViewById(R.id.greetings).performClick();
        Intent mine = shadowOf(home).getNextStartedActivity();
        PublicKeysActivity contacts = contacts();
        host.tapRow((ListView) contacts.findViewById(R.id.contacts), "Carol");
        Intent tapped = shadowOf(contacts).getNextStartedActivity();
        // the tap on Carol reaches my key view before the screen has made its menu
        ActivityController<ViewKeysActivity> view = Robolectric.buildActivity(ViewKeysActivity.class, mine).create().start().resume();
        view.pause().newIntent(tapped).resume().visible();
        // The certify item appears only once the menu exists for Carol's key, so its presence is
        // polled.
        host.waitFor("Carol's certify item", () -> menu(view.get()).findItem(R.id.menu_certify) != null);
        assertEquals("Carol <carol@example.com>", text(view.get(), R.id.identity));
    }

    /**
     * Each failed attempt must leave the key, its menu and its buttons as they were.
     */
    @Test
    public void wrongPasswordChangesNothing() throws Exception {
        AndroidHost host = new AndroidHost();
        host.createIdentity("Alice", "alice@example.com", PW);
        ViewKeysActivity me = host.openMine();

        tap(me, R.id.menu_change_password);
        okDialog(host, A + "CHANGE_PASSWORD", R.id.old_password, "wrong", R.id.new_password, "new", R.id.confirm_password, "new");
        assertToast(R.string.invalid_password);

        passwordDialog(host, me, R.id.menu_revoke, "wrong", A + "REVOKE_CONTACT");
        assertToast(R.string.invalid_password);
        assertEquals(View.INVISIBLE, me.findViewById(R.id.master_revoked).getVisibility());
        assertTrue(menu(me).findItem(R.id.menu_revoke).isEnabled());

        // Expands the subkeys list before its revoke button is clicked, as in the first test; the
        // count itself is not used.
        rows(me, R.id.subkeys_header, R.id.subkeys_list);
        me.findViewById(R.id.subkey_revoke).performClick();
        okDialog(host, A + "REVOKE_SUBKEY", R.id.entered_password, "wrong");
        assertToast(R.string.invalid_password);
        // The subkey's revoke button is still shown, so the subkey was not revoked.
        assertEquals(View.VISIBLE, me.findViewById(R.id.subkey_revoke).getVisibility());

        // the password is still the first one
        passwordDialog(host, me, R.id.menu_revoke, PW, A + "REVOKE_CONTACT");
        assertEquals(View.VISIBLE, me.findViewById(R.id.master_revoked).getVisibility());
    }

    /**
     * Bad input is refused with a toast. OK is clicked directly and no broadcast is awaited, since
     * no key operation is expected.
     */
    @Test
    public void dialogsRefuseBadInput() throws Exception {
        AndroidHost host = new AndroidHost();
        host.createIdentity("Alice", "alice@example.com", PW);
        ViewKeysActivity me = host.openMine();

        tap(me, R.id.menu_change_password);
        fill(R.id.old_password, PW, R.id.new_password, "new", R.id.confirm_password, "other").performClick();
        assertToast(R.string.passwords_dont_match);

        tap(me, R.id.menu_add_userid);
        fill(R.id.identity, "Ali", R.id.email, "ali at example", R.id.password, PW).performClick();
        assertToast(R.string.invalid_email);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The identity was created moments ago, so yesterday falls before its creation.
        changeExpiration(me, yesterday, PW);
        assertToast(R.string.key_expiration_before_creation);
    }

    // ---- the app's screens ----

    static PublicKeysActivity contacts() {
        // Each call builds a new contacts screen. Tests keep the returned screen when they need to
        // read its list again later.
        return Robolectric.buildActivity(PublicKeysActivity.class).setup().get();
    }

    static ViewKeysActivity openContact(AndroidHost host, PublicKeysActivity contacts, String name) throws Exception {
        host.tapRow((ListView) contacts.findViewById(R.id.contacts), name);
        // host.openKeys receives the intent the contacts screen started for the tapped row.
        return host.openKeys(shadowOf(contacts).getNextStartedActivity());
    }

    /** Taps the key's expiry, picks the day in ChangeExpirationActivity and hands its result back. */
    static void changeExpiration(ViewKeysActivity me, Calendar day, String password) {
        me.findViewById(R.id.master_expires).performClick();
        // The expiry screen is started for a result, so it is built from a copy of that intent and
        // its result code and data are passed back by hand.
        IntentForResult change = shadowOf(me).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(ChangeExpirationActivity.class, new Intent(change.intent)).setup().get();
        ((CheckBox) screen.findViewById(R.id.key_expires)).setChecked(true);
        ((DatePicker) screen.findViewById(R.id.key_expiration)).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((EditText) screen.findViewById(R.id.entered_password)).setText(password);
        // Clicking OK sets the screen's result, which the next line hands back to the key view.
        screen.findViewById(R.id.ok_button).performClick();
        shadowOf(me).receiveResult(change.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps the preference and, for a list, the entry at the position in the dialog it opens. */
    static void choose(KeyRingPreferenceActivity prefs, String key, int entry) {
        ListView list = prefs.getListView();
        // Every item of the preference list is scanned, and any whose key matches is clicked
        // through the view at its position.
        for (int n = 0; n < list.getAdapter().getCount(); n++) {
            if (key.equals(((Preference) list.getAdapter().getItem(n)).getKey())) {
                list.performItemClick(row(list, n), n, n);
            }
        }
        // A negative entry is for a preference that opens no list dialog, such as a checkbox.
        if (entry >= 0) {
            AlertDialog entries = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(entries).clickOnItem(entry);
            // ListPreference posts the dismissal to the dialog's window, which Robolectric never draws
            entries.dismiss();
        }
    }

    /** Taps a menu item; only an enabled one can be tapped. */
    static void tap(Activity activity, int itemId) {
        MenuItem item = menu(activity).findItem(itemId);
        // The failure message names the item's title, so a disabled item is easy to spot.
        assertTrue(item.getTitle() + " is enabled", item.isEnabled());
        // The activity must report that it handled the item.
        assertTrue(activity.onOptionsItemSelected(item));
    }

    static Intent passwordDialog(AndroidHost host, Activity activity, int itemId, String password, String action) throws Exception {
        tap(activity, itemId);
        return okDialog(host, action, R.id.entered_password, password);
    }

    static Intent okDialog(AndroidHost host, String action, Object... fields) throws Exception {
        // fill returns the OK view, and the click runs inside awaitBroadcast; the resulting intent
        // is returned to the caller.
        View ok = fill(fields);
        return host.awaitBroadcast(action, () -> ok.performClick());
    }

    static void assertToast(int message) {
        // Only the latest toast is compared, so each expected message is asserted right after the
        // step that shows it.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** Opens a list of the key view by its header and returns the first text of each row. */
    static String texts(Activity activity, int header, int list) {
        ViewGroup rows = (ViewGroup) activity.findViewById(list);
        // The header is clicked only while the list is empty, so a list that is already filled is
        // read as it is.
        if (rows.getChildCount() == 0) {
            activity.findViewById(header).performClick();
        }
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < rows.getChildCount(); n++) {
            // Rows are joined with "|": rows whose first texts are "A" and "B" give "A|B", and no
            // rows give "".
            sb.append(n > 0 ? "|" : "").append(find(rows.getChildAt(n), TextView.class).getText());
        }
        return sb.toString();
    }

    static int rows(Activity activity, int header, int list) {
        texts(activity, header, list);
        // Counts the rows after texts has expanded the list.
        return ((ViewGroup) activity.findViewById(list)).getChildCount();
    }

    static int certifierColor(Activity activity) {
        // The color of the first text in the certifications list, which is the first certifier
        // shown.
        return find(activity.findViewById(R.id.certifications_of_list), TextView.class).getCurrentTextColor();
    }

    /** The hashed subpackets of the last self-certification of the type on my key ring's user id. */
    static PGPSignatureSubpacketVector selfCertification(AndroidHost host, String userId, int type) throws Exception {
        // Reads the secret key ring file kept for my identity's key id.
        try (FileInputStream in = new FileInputStream(host.keyRingFile(Utils.getMyIdentity().getAsString("keyid")))) {
            PGPSignatureSubpacketVector found = null;
            for (Iterator<?> sigs = new PGPSecretKeyRing(in, new JcaKeyFingerprintCalculator()).getPublicKey()
                    .getSignaturesForID(userId); sigs.hasNext(); ) {
                PGPSignature sig = (PGPSignature) sigs.next();
                // A later signature of the matching type replaces an earlier one, so the last one
                // found wins; the result is null if none matches.
                found = sig.getSignatureType() == type ? sig.getHashedSubPackets() : found;
            }
            return found;
        }
    }

    /** The validity key drawn at the end of the row. */
    static int icon(ListView list, String name) {
        // The row's position is found by name and then its view; index 2 of the compound drawables
        // is the right one.
        Drawable d = find(row(list, row(list, name)), TextView.class).getCompoundDrawables()[2];
        // 0 when no drawable is drawn at the end of the row.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** A 1024-bit RSA key ring made two days ago, whose encryption subkey expired a day later. */
    static PGPKeyRingGenerator ring(String userId) throws Exception {
        // The creation time is now minus 2 × 86400 × 1000 = 172,800,000 ms.
        return AndroidHost.keyRing(userId, System.currentTimeMillis() - 2 * DAY * 1000, 0, DAY);
    }
}
