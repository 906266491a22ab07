package com.velralor.keyring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velralor.keyring.crypto.KeyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyPair;

/**
 * Deleting a key ring, as the user does it: a contact swiped off the public key list, and my own identity
 * from its key view. Either frees a slot the trial limit had closed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteKeyRingTest {

    @Test
    public void swipingAContactOffThePublicKeyListDeletesIt() throws Exception {
        AndroidHost host = new AndroidHost();
        host.createIdentity("Alice", "alice@example.com", "secret1");
        importContact(host, "Bob");
        String carol = importContact(host, "Carol");
        PublicKeysActivity list = Robolectric.buildActivity(PublicKeysActivity.class,
                new Intent(host.app, PublicKeysActivity.class)).setup().get();
        host.idle();
        final ListView contacts = (ListView) list.findViewById(R.id.contacts);
        host.waitFor("both contacts listed", () -> contacts.getChildCount() == 2);
        Menu menu = options(list);
        assertFalse("the trial limit closes import", menu.findItem(R.id.menu_import_file).isEnabled());

        View row = rowOf(contacts, "Carol");
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 170}, {MotionEvent.ACTION_UP, 170}}) {
            contacts.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], y, 0));
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        host.waitFor("one contact listed", () -> contacts.getChildCount() == 1);

        assertNull(rowOf(contacts, "Carol"));
        assertNull(host.keyManager().getKey(carol, true));
        assertFalse(keyRingFile(host, carol).exists());
        assertTrue("import comes back", menu.findItem(R.id.menu_import_file).isEnabled());
    }

    @Test
    public void deletingMyIdentityFromItsKeyViewDeletesItAndItsPassword() throws Exception {
        AndroidHost host = new AndroidHost();
        String me = host.createIdentity("Alice", "alice@example.com", "secret1").getAsString("keyid");
        // as a signing task does once the password has unlocked the key
        PasswordCache.startService(host.app, me, "secret1");
        SecretKeysActivity main = Robolectric.buildActivity(SecretKeysActivity.class,
                new Intent(host.app, SecretKeysActivity.class)).setup().get();
        host.idle();
        Menu menu = options(main);
        assertFalse("the trial limit allows one identity", menu.findItem(R.id.menu_new).isEnabled());
        assertNotNull(host.keyManager().getPassword(me));

        main.findViewById(R.id.greetings).performClick();
        ViewKeysActivity view = Robolectric.buildActivity(ViewKeysActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        host.idle();
        assertTrue(shadowOf(view).clickMenuItem(R.id.menu_delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        host.waitFor("key view closed", view::isFinishing);

        assertEquals(View.VISIBLE, main.findViewById(R.id.msg_box).getVisibility());
        assertEquals("", ((TextView) main.findViewById(R.id.greetings)).getText().toString());
        assertTrue(host.keyManager().getMasterKeys(true).isEmpty());
        assertTrue(host.keyManager().getMasterKeys(false).isEmpty());
        assertFalse(keyRingFile(host, me).exists());
        assertNull(host.keyManager().getPassword(me));
        assertTrue("new identity comes back", menu.findItem(R.id.menu_new).isEnabled());
        assertTrue(menu.findItem(R.id.menu_import_file).isEnabled());
    }

    /** The screen's options menu as it keeps it (Robolectric records it only when super is called). */
    private static Menu options(Activity a) throws Exception {
        Field f = a.getClass().getDeclaredField("options");
        f.setAccessible(true);
        return (Menu) f.get(a);
    }

    private static View rowOf(ListView list, String identity) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.identity)).getText().toString().startsWith(identity)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static File keyRingFile(AndroidHost host, String keyId) {
        return new File(host.app.getDir(KeyManager.KEY_DIR, Context.MODE_PRIVATE), keyId.toUpperCase() + ".gpg");
    }

    /** Imports a new public key ring of someone else, as a key file, and returns its key id. */
    private static String importContact(AndroidHost host, String name) throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        JcaPGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date());
        PGPKeyRingGenerator ring = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair,
                name + " <" + name.toLowerCase() + "@example.com>",
                new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1), null, null,
                new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), null);
        File file = new File(host.app.getCacheDir(), name + ".asc");
        try (ArmoredOutputStream out = new ArmoredOutputStream(new FileOutputStream(file))) {
            ring.generatePublicKeyRing().encode(out);
        }
        host.awaitBroadcast("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE", () -> host.keyManager().importCertificateFromFile(
                new Intent("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE"), file, false, 2, 1));
        return Long.toHexString(pair.getKeyID());
    }
}
