/*
 * Drives key-ring deletion through the screens with Robolectric. Each test builds an AndroidHost,
 * adds key rings through it, and starts the list or key screen. It then sends a swipe or a menu
 * click, confirms the dialog, waits for the screen to settle, and checks both the UI and the
 * host's key manager and files. The swipeRight helper feeds a rightward drag straight into the
 * ListView's touch dispatch. The trial-limit checks read a Menu built before the deletion, so they
 * pass only if the screen updates those same items afterwards.
 */
package com.velralor.keyring;

import static com.velralor.keyring.AndroidHost.menu;
import static com.velralor.keyring.AndroidHost.row;
import static com.velralor.keyring.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
        host.importContact("Bob <bob@example.com>");
        // Carol's master key id in hex, the form that getKey and keyRingFile take here; it is kept
        // so her deletion can still be checked after her row has gone.
        String carol = Long.toHexString(host.importContact("Carol <carol@example.com>").getPublicKey().getKeyID());
        PublicKeysActivity list = host.start(PublicKeysActivity.class, null);
        final ListView contacts = (ListView) list.findViewById(R.id.contacts);
        host.waitFor("both contacts listed", () -> contacts.getChildCount() == 2);
        Menu menu = menu(list);
        // With Alice and two contacts the import item is expected to be disabled; the same Menu
        // object is checked again after the delete.
        assertFalse("the trial limit closes import", menu.findItem(R.id.menu_import_file).isEnabled());

        swipeRight(contacts, contacts.getChildAt(row(contacts, "Carol")));
        // The swipe alone deletes nothing; clicking OK in the confirmation dialog is what the test
        // expects to start the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        host.waitFor("one contact listed", () -> contacts.getChildCount() == 1);

        // An answer of -1 from row means that no shown row holds the text.
        assertEquals(-1, row(contacts, "Carol"));
        assertNull(host.keyManager().getKey(carol, true));
        assertFalse(host.keyRingFile(carol).exists());
        assertTrue("import comes back", menu.findItem(R.id.menu_import_file).isEnabled());
    }

    @Test
    public void swipingOneOfTwoContactsWithTheSameUserIdDeletesTheSwipedOne() throws Exception {
        AndroidHost host = new AndroidHost();
        host.importContact("Carol <carol@example.com>");
        host.importContact("Carol <carol@example.com>");
        PublicKeysActivity list = host.start(PublicKeysActivity.class, null);
        final ListView contacts = (ListView) list.findViewById(R.id.contacts);
        host.waitFor("both contacts listed", () -> contacts.getChildCount() == 2);
        // Both rows show the same user id, so the key ids held as tags on their identity views are
        // what tell them apart.
        String swiped = (String) contacts.getChildAt(0).findViewById(R.id.identity).getTag();
        String other = (String) contacts.getChildAt(1).findViewById(R.id.identity).getTag();

        swipeRight(contacts, contacts.getChildAt(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        host.waitFor("one contact listed", () -> contacts.getChildCount() == 1);

        assertNull(host.keyManager().getKey(swiped, true));
        assertNotNull(host.keyManager().getKey(other, true));
    }

    @Test
    @Config(qualifiers = "h100dp")
    public void swipingMyKeyRingAfterTheListWasScrolledDeletesNothing() throws Exception {
        AndroidHost host = new AndroidHost();
        host.importContact("Bob <bob@example.com>");
        host.importContact("Carol <carol@example.com>");
        PublicKeysActivity list = host.start(PublicKeysActivity.class, null);
        final ListView contacts = (ListView) list.findViewById(R.id.contacts);
        host.waitFor("contacts listed", () -> contacts.getChildCount() > 0);
        // my new key ring is listed first; the small screen shows one row and a half, so a scroll
        // down and back gives my row the view that showed Carol
        host.createIdentity("Alice", "alice@example.com", "secret1");
        host.waitFor("my key ring listed", () -> row(contacts, "Alice") == 0);
        // One row's height plus the divider, so the first scroll moves the list down exactly one
        // row and the second one moves it back to the top.
        int step = contacts.getChildAt(0).getHeight() + contacts.getDividerHeight();
        contacts.scrollListBy(step);
        host.idle();
        contacts.scrollListBy(-step);
        host.idle();

        swipeRight(contacts, contacts.getChildAt(0));
        // No dialog holding the delete_confirm view may be showing after the swipe.
        assertNull("my key ring is not offered for deletion", AndroidHost.showing(R.id.delete_confirm));
    }

    @Test
    public void deletingMyIdentityFromItsKeyViewDeletesItAndItsPassword() throws Exception {
        AndroidHost host = new AndroidHost();
        String me = host.createIdentity("Alice", "alice@example.com", "secret1").getAsString("keyid");
        // as a signing task does once the password has unlocked the key
        PasswordCache.startService(host.app, me, "secret1");
        SecretKeysActivity main = host.start(SecretKeysActivity.class, null);
        Menu menu = menu(main);
        assertFalse("the trial limit allows one identity", menu.findItem(R.id.menu_new).isEnabled());
        // The cached password must be present before the delete, so the null check at the end
        // shows that the deletion removed it.
        assertNotNull(host.keyManager().getPassword(me));

        main.findViewById(R.id.greetings).performClick();
        ViewKeysActivity view = host.start(ViewKeysActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(shadowOf(view).clickMenuItem(R.id.menu_delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        host.waitFor("key view closed", view::isFinishing);

        // Once the only identity is gone, the screen shows its message box and an empty greeting.
        assertEquals(View.VISIBLE, main.findViewById(R.id.msg_box).getVisibility());
        assertEquals("", text(main, R.id.greetings));
        assertTrue(host.keyManager().getMasterKeys(true).isEmpty());
        assertTrue(host.keyManager().getMasterKeys(false).isEmpty());
        assertFalse(host.keyRingFile(me).exists());
        assertNull(host.keyManager().getPassword(me));
        assertTrue("new identity comes back", menu.findItem(R.id.menu_new).isEnabled());
        assertTrue(menu.findItem(R.id.menu_import_file).isEnabled());
    }

    /** A finger drawn right across the row, as the user deletes a contact. */
    private static void swipeRight(ListView list, View row) {
        // The down time and the event time are both t for every event, so only the x position
        // changes across the drag.
        long t = SystemClock.uptimeMillis();
        // The vertical centre of the row in list coordinates; for example, top 0 and height 48
        // give y = 24.
        float y = row.getTop() + row.getHeight() / 2f;
        // Each pair is an action and an x: down at 50, move to 170, up at 170. That makes a
        // 120-pixel drag to the right at a fixed y.
        for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 170}, {MotionEvent.ACTION_UP, 170}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], y, 0));
        }
    }
}
