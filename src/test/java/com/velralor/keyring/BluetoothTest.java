/*
 * Each test builds a fresh AndroidHost and enables a shadow Bluetooth adapter with exactly one
 * bonded device. The export test captures what the app writes to that device's socket, then
 * deletes Alice's ring and makes Bob the identity on the same host. It replays the captured bytes
 * into the socket the app listens on, so one host plays both phones. ListeningAdapter records that
 * server socket so sendToListening can connect to it. The other two tests feed a malformed message
 * and a refused connection.
 */
package com.velralor.keyring;

import static com.velralor.keyring.AndroidHost.row;
import static com.velralor.keyring.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Export by Bluetooth from one phone's key view and import by Bluetooth on another's public keys,
 * the phones joined only by the streams of Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.ListeningAdapter.class)
public class BluetoothTest {
    /**
     * The test opens a socket with this UUID and reads what the app wrote to it, so it must equal
     * the UUID the app connects with.
     */
    private static final UUID SERVICE = UUID.fromString("8c3a0bd7-d95d-4ebd-b225-9264fe9374bb");

    /** Robolectric's adapter, which also hands the test the socket the app listens on, as the peer needs it. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Declared volatile because the app may set it from another thread while waitFor polls it
         * on the test thread.
         */
        static volatile BluetoothServerSocket listening;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            return listening = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        }
    }

    private AndroidHost host;
    private BluetoothDevice peer;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // Static state outlives a test, so it is cleared here; otherwise a stale socket from an
        // earlier test would pass the listening wait.
        ListeningAdapter.listening = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setName("Bob's phone");
        // With this single bonded device, the export dialog's list has exactly one row.
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    }

    /** Picks the peer in the device dialog of the export menu item. */
    private void exportTo(ViewKeysActivity keys) {
        assertTrue(shadowOf(keys).clickMenuItem(R.id.menu_export_bluetooth));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView devices = dialog.getListView();
        // Row 0 is the only row and must show the name set in setUp.
        assertEquals("Bob's phone", ((TextView) row(devices, 0)).getText().toString());
        shadowOf(dialog).clickOnItem(0);
    }

    @Test
    public void exportedKeyRingIsImportedAndShownInPublicKeys() throws Exception {
        ContentValues alice = host.createIdentity("Alice", "alice@example.com", "secret");
        ViewKeysActivity keys = host.openMine();
        exportTo(keys);

        // The radio: what the exporter wrote, up to the end of its message, then the receiver hangs up
        BluetoothSocket out = peer.createRfcommSocketToServiceRecord(SERVICE);
        DataInputStream sent = new DataInputStream(shadowOf(out).getOutputStreamSink());
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream copy = new DataOutputStream(wire);
        // The message is an int, then a length int, then that many bytes. Each part is copied into
        // wire so the import half replays exactly what was exported.
        copy.writeInt(sent.readInt());
        byte[] rings = new byte[sent.readInt()];
        sent.readFully(rings);
        copy.writeInt(rings.length);
        copy.write(rings);
        shadowOf(out).getInputStreamFeeder().close();
        String exported = keys.getString(R.string.certificate_exported_successfully);
        host.waitFor("export", () -> exported.equals(ShadowToast.getTextOfLatestToast()));
        keys.finish();

        // The receiving phone: Alice's ring is gone, Bob is its identity
        host.awaitBroadcast(Utils.ACTION_DELETE_KEYRING, () -> host.keyManager().deleteKeyRing(
                new Intent(Utils.ACTION_DELETE_KEYRING), "Alice", alice.getAsString("keyid"), true, 1, 1));
        // On the same host this replaces the identity, so the replayed ring arrives as another
        // person's key.
        host.createIdentity("Bob", "bob@example.com", "secret");

        PublicKeysActivity contacts = host.start(PublicKeysActivity.class, null);
        assertTrue(shadowOf(contacts).clickMenuItem(R.id.menu_import_bluetooth));
        // The listening socket may appear only after the menu click has been handled, which is why
        // sendToListening waits for it.
        sendToListening(wire.toByteArray());
        String imported = contacts.getString(R.string.certificate_imported_successfully);
        host.waitFor("import", () -> imported.equals(ShadowToast.getTextOfLatestToast()));

        ListView list = (ListView) contacts.findViewById(R.id.contacts);
        // The list must settle at exactly one row, Alice's ring.
        host.waitFor("list", () -> list.getAdapter().getCount() == 1);
        assertEquals("Alice <alice@example.com>", text(row(list, 0), R.id.identity));
    }

    /** The peer connects to the socket the app listens on and sends the bytes. */
    private void sendToListening(byte[] bytes) throws IOException {
        host.waitFor("listening", () -> ListeningAdapter.listening != null);
        // deviceConnected hands back the app's side of the connection, and bytes written to its
        // input feeder are what the app reads.
        BluetoothSocket in = shadowOf(ListeningAdapter.listening).deviceConnected(peer);
        shadowOf(in).getInputStreamFeeder().write(bytes);
    }

    @Test
    public void secretKeysImportOfAnotherActionShowsDataCorrupt() throws Exception {
        SecretKeysActivity secret = host.start(SecretKeysActivity.class, null);
        assertTrue(shadowOf(secret).clickMenuItem(R.id.menu_import_bluetooth));
        // The first int is 2 and the length int is 0, so no key data follows; the secret keys
        // screen reports this as corrupt data.
        sendToListening(new byte[] {0, 0, 0, 2, 0, 0, 0, 0});
        host.waitFor("warning", () -> ShadowDialog.getLatestDialog() != null);
        TextView reason = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.reason);
        assertEquals(secret.getString(R.string.data_corrupt), reason.getText().toString());
    }

    @Test
    public void unreachableDeviceShowsClientUnreachable() throws Exception {
        host.createIdentity("Alice", "alice@example.com", "secret");
        ViewKeysActivity keys = host.openMine();
        BluetoothSocket out = peer.createRfcommSocketToServiceRecord(SERVICE);
        // Under the shadows a socket refuses to connect once closed, with the exception set
        shadowOf(out).setConnectException(new IOException("Host is down"));
        // The socket is closed before export, so the app's connect fails with the IOException set
        // above.
        out.close();
        exportTo(keys);
        String unreachable = keys.getString(R.string.client_unreachable);
        // Passes only if the failed connect surfaces as the client_unreachable toast.
        host.waitFor("client_unreachable", () -> unreachable.equals(ShadowToast.getTextOfLatestToast()));
    }
}
