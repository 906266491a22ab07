package com.velralor.keyring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The password cache as the encryption screen uses it: a signed encryption asks for the password once,
 * then takes it from the cache until it lapses, is found wrong or is changed.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordCacheTest {

    private AndroidHost host;
    private EncryptionActivity screen;
    private String keyId;

    @Test
    public void passwordIsAskedOnceThenTakenFromTheCacheUntilItLapses() throws Exception {
        start();
        assertTrue("password asked", encrypt("first"));
        typePassword("secret1");
        assertFalse("no password asked", encrypt("second"));

        // the default retention is 15 minutes, counted from the stored lastModifed
        new KeyRingDBHelper(host.app).getWritableDatabase().execSQL(
                "update passwords set lastModifed = lastModifed - ?", new Object[] {16 * 60 * 1000L});
        assertTrue("password asked after 15 minutes", encrypt("third"));
        assertNull(host.keyManager().getPassword(keyId));
    }

    @Test
    public void aChangedPasswordIsKeptAndAWrongOneDropped() throws Exception {
        start();
        encrypt("first");
        typePassword("secret1");

        ViewKeysActivity keys = host.openMine();
        assertTrue(shadowOf(keys).clickMenuItem(R.id.menu_change_password));
        AndroidHost.fill(R.id.old_password, "secret1", R.id.new_password, "secret2", R.id.confirm_password, "secret2").performClick();
        host.waitFor("password changed", () -> keys.getString(R.string.password_changed_successfully)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("the new password is taken from the cache", encrypt("second"));

        // a change the cache does not hear of leaves it holding a wrong password
        host.awaitBroadcast("elsewhere", () -> host.keyManager().changePassword(new Intent("elsewhere"),
                Utils.getMyIdentity(), "secret2", "secret3"));
        assertTrue("password asked", encrypt("third"));
        assertNull(host.keyManager().getPassword(keyId));
        typePassword("secret3");
        assertEquals("secret3", host.keyManager().getPassword(keyId).getAsString(KeyRingProvider.Passwords.PASSWORD));
    }

    /** Makes my identity and opens the encryption screen, to sign a text encrypted to myself. */
    private void start() throws Exception {
        host = new AndroidHost();
        ContentValues me = host.createIdentity("Alice", "alice@example.com", "secret1");
        keyId = me.getAsString("keyid");
        screen = host.openEncryption(new Intent(host.app, EncryptionActivity.class));
        ((CheckBox) screen.findViewById(R.id.should_sign)).setChecked(true);
    }

    /** Types the text and taps go; returns whether the password dialog came up instead of the result. */
    private boolean encrypt(final String text) {
        ((EditText) screen.findViewById(R.id.msg)).setText(text);
        host.waitFor("go enabled", () -> screen.findViewById(R.id.go).isEnabled());
        screen.findViewById(R.id.go).performClick();
        host.waitFor("result or password dialog", () -> encrypted() || dialogShowing());
        return dialogShowing();
    }

    private void typePassword(String password) {
        host.enterPassword(password);
        host.waitFor("encrypted text", this::encrypted);
    }

    private boolean encrypted() {
        return ((EditText) screen.findViewById(R.id.msg)).getText().toString().startsWith("-----BEGIN PGP MESSAGE");
    }

    private static boolean dialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }
}
