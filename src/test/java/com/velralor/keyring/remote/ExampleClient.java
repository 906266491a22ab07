package com.velralor.keyring.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The other app's part: binds to the key ring's crypto service by its action, turns the binder into a
 * CryptoService and reads the responses. Result codes: 1 = success, 2 = invalid password,
 * 3 = unsuccessful, 4 = NFC failure, 5 = decryption key not present.
 *
 * <pre>
 * ExampleClient client = new ExampleClient();
 * client.bind(context);                 // connected in onServiceConnected
 * EncryptResponse e = client.service.encrypt("Hello", new long[] {encKeyId}, 0, null, null);
 * DecryptResponse d = client.service.decryptWithPassword(e.getPayload(), null, password);
 * String text = client.read(d);         // "Hello"
 * </pre>
 */
public class ExampleClient implements ServiceConnection {

    public static final String ACTION = "com.velralor.keyring.remote.CryptoService";
    public static final String PACKAGE = "com.velralor.keyring";

    public CryptoService service;

    /** The intent another app binds with. */
    public static Intent intent() {
        return new Intent(ACTION).setPackage(PACKAGE);
    }

    public boolean bind(Context context) {
        return context.bindService(intent(), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = CryptoService.Stub.asInterface(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /** Returns the text, signature or file name of a successful encrypt or sign; otherwise throws with the result code. */
    public String read(EncryptResponse response) throws Failed {
        if (response.getResult() != 1) {
            throw new Failed(response.getResult(), response.getError());
        }
        return response.getPayload();
    }

    /** Returns the text or file name of a successful decrypt or verify; otherwise throws with the result code. */
    public String read(DecryptResponse response) throws Failed {
        if (response.getDecryptionResult() != 1) {
            throw new Failed(response.getDecryptionResult(), response.getError());
        }
        return response.getPayload();
    }

    /** A request the service did not carry out. */
    public static class Failed extends Exception {
        public final int code;

        Failed(int code, String error) {
            super(code + ": " + error);
            this.code = code;
        }
    }
}
