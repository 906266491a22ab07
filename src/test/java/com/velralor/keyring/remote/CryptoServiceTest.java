/*
 * Exercises the app's remote crypto service as a separate app would use it. setUp creates an
 * identity with a password, finds the service through the manifest action, and registers a Binder
 * that forwards onTransact to the service's real binder while queryLocalInterface returns null, so
 * ExampleClient gets a proxy and every request and response crosses as a Parcel. The tests
 * encrypt, sign, verify and decrypt text and files, checking result codes; calls without a
 * password rely on one that worked earlier, with host.idle() run in between.
 */
package com.velralor.keyring.remote;

import static com.velralor.keyring.AndroidHost.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.velralor.keyring.AndroidHost;
import com.velralor.keyring.Utils;

import java.io.File;
import java.math.BigInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The remote crypto service as another app uses it: ExampleClient binds by the manifest's action and
 * calls through a binder proxy, so requests and responses cross as parcels.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoServiceTest {
    private static final String PASSWORD = "secret pass";

    private AndroidHost host;
    private ExampleClient client;
    private long signKeyId;
    private long encKeyId;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // the other app is told the key ids; here they are read from the key ring
        ContentValues identity = host.createIdentity("Alice", "alice@example.com", PASSWORD);
        // The key id is a hex string; BigInteger then longValue keeps all 64 bits even when the
        // top bit is set, where Long.parseLong with radix 16 would throw.
        signKeyId = new BigInteger(identity.getAsString("keyid"), 16).longValue();
        // Messages are encrypted to the subkey's id, while signing uses the master key id above.
        encKeyId = host.encryptingSubkeyId(identity.getAsString("keyid"));
        // Android finds the service by the action in the manifest and hands over its binder, which
        // in another app is a proxy: calls go through transact, responses through parcels
        Intent intent = ExampleClient.intent();
        ServiceInfo si = host.app.getPackageManager().resolveService(intent, 0).serviceInfo;
        // The service class named in the manifest is created through the host, and its onBind
        // gives the binder that the proxy forwards to.
        final IBinder binder = host.service(Class.forName(si.name).asSubclass(Service.class)).onBind(intent);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(si.packageName, si.name), new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        // Returning null makes Stub.asInterface build a proxy instead of using the
                        // service object directly.
                        return null;
                    }

                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                        return binder.transact(code, data, reply, flags);
                    }
                });
        client = new ExampleClient();
        // bindService must succeed; idling then delivers onServiceConnected, which sets
        // client.service.
        assertTrue(client.bind(host.app));
        host.idle();
    }

    @Test
    public void encryptsToIdentityAndDecryptsWithPassword() throws Exception {
        // read throws Failed with the code unless the result is 1, so each successful call yields
        // its payload directly.
        String message = client.read(client.service.encrypt("Meet at noon", new long[] {encKeyId}, 0, null, null));
        assertTrue(message, message.contains("BEGIN PGP MESSAGE"));
        assertEquals("Meet at noon", client.read(client.service.decryptWithPassword(message, null, PASSWORD)));

        // signed by the identity; the password that worked is cached, so decrypt needs none
        message = client.read(client.service.encryptWithPassword("Signed note", new long[] {encKeyId}, signKeyId,
                null, null, PASSWORD));
        // Lets pending main-looper work run before decrypt, which is given no password and depends
        // on the cached one.
        host.idle();
        DecryptResponse decrypted = client.service.decrypt(message, null, true);
        assertEquals("Signed note", client.read(decrypted).trim()); // signed text comes back with its line end
        // 1 means the signature by the identity checked out.
        assertEquals(1, decrypted.getVerificationResult());
        assertEquals("Alice <alice@example.com>", decrypted.getUserId());
    }

    @Test
    public void signsTextAndVerifiesIt() throws Exception {
        assertEquals(0, client.service.getOpenpgpSmartcardSigningKeyId()); // no card: sign with the identity's key
        File text = host.write("note.txt", "I owe Bob 10 euros".getBytes());
        String uri = Uri.fromFile(text).toString();
        // The service reads the file named by the URI string and returns an armored signature.
        String signature = client.read(client.service.signWithPassword(uri, signKeyId, null, PASSWORD));
        assertTrue(signature, signature.contains("BEGIN PGP SIGNATURE"));
        DecryptResponse verified = client.service.verify(uri, signature);
        // verify reports 1 in its decryption result as well as in its verification result when it
        // succeeds.
        assertEquals(1, verified.getDecryptionResult());
        assertEquals(1, verified.getVerificationResult());
        assertEquals("Alice <alice@example.com>", verified.getUserId());

        host.write("note.txt", "I owe Bob 100 euros".getBytes());
        // After the file changes, the old signature no longer matches and verification gives 3,
        // unsuccessful.
        assertEquals(3, client.service.verify(uri, signature).getVerificationResult());
        host.idle();
        signature = client.read(client.service.sign(uri, signKeyId, null)); // cached password
        assertEquals(1, client.service.verify(uri, signature).getVerificationResult());

        // a signature by a key ring revoked since is invalid
        host.awaitBroadcast("revoked", () -> host.keyManager().revokeKeyRing(new Intent("revoked"),
                Utils.getMyIdentity(), false, PASSWORD, 2, 1));
        assertEquals(3, client.service.verify(uri, signature).getVerificationResult());
    }

    @Test
    public void encryptsAndDecryptsFile() throws Exception {
        File plain = host.write("report.txt", "Quarterly figures".getBytes());
        // For files the payload is the path of the encrypted output, not its contents.
        File encrypted = new File(client.read(client.service.encryptFile(Uri.fromFile(plain).toString(),
                new long[] {encKeyId}, 0, null, null)));
        assertTrue(read(encrypted), read(encrypted).contains("BEGIN PGP MESSAGE"));
        File out = new File(host.app.getCacheDir(), "report.out");
        // The decrypted file is written to the given URI, and its path comes back as the payload.
        assertEquals(out.getPath(), client.read(client.service.decryptFileWithPassword(
                Uri.fromFile(encrypted).toString(), Uri.fromFile(out).toString(), PASSWORD)));
        assertEquals("Quarterly figures", read(out));

        // signed by the identity, then decrypted with the cached password
        encrypted = new File(client.read(client.service.encryptFileWithPassword(Uri.fromFile(plain).toString(),
                new long[] {encKeyId}, signKeyId, null, null, PASSWORD)));
        host.idle();
        // Deleting the first output makes the second decrypt recreate it, so the read below shows
        // that run's result.
        out.delete();
        DecryptResponse decrypted = client.service.decryptFile(Uri.fromFile(encrypted).toString(), Uri.fromFile(out).toString());
        assertEquals(out.getPath(), client.read(decrypted));
        assertEquals(1, decrypted.getVerificationResult());
        assertEquals("Quarterly figures", read(out));
    }

    @Test
    public void wrongPasswordComesBackAsResultCode2() throws Exception {
        String message = client.read(client.service.encrypt("Meet at noon", new long[] {encKeyId}, 0, null, null));
        File plain = host.write("report.txt", "Quarterly figures".getBytes());
        String uri = Uri.fromFile(plain).toString();
        File encrypted = new File(client.read(client.service.encryptFile(uri, new long[] {encKeyId}, 0, null, null)));
        String out = Uri.fromFile(new File(host.app.getCacheDir(), "report.out")).toString();

        assertEquals(2, client.service.decryptWithPassword(message, null, "wrong").getDecryptionResult());
        // No password is cached in this test because the right one was never used, so decrypt
        // without one also fails with 2.
        assertEquals(2, client.service.decrypt(message, null, false).getDecryptionResult()); // none cached
        assertEquals(2, client.service.decryptFileWithPassword(Uri.fromFile(encrypted).toString(), out, "wrong")
                .getDecryptionResult());
        // Signing, and encrypting with a signing key, report a wrong password through getResult
        // rather than getDecryptionResult.
        assertEquals(2, client.service.signWithPassword(uri, signKeyId, null, "wrong").getResult());
        assertEquals(2, client.service.encryptWithPassword("x", new long[] {encKeyId}, signKeyId, null, null, "wrong")
                .getResult());
        assertEquals(2, client.service.encryptFileWithPassword(uri, new long[] {encKeyId}, signKeyId, null, null, "wrong")
                .getResult());
    }
}
