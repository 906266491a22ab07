/*
 * Re-encrypts the secret keys of the identity's keyring under a new passphrase. run backs up the
 * keyring file, loads the ring, checks the old passphrase by unlocking the master key, builds a
 * decryptor for the old passphrase and a CAST5 encryptor for the new one, copies the ring with the
 * new protection and writes it back under the same address and key id. When an exception is
 * thrown, the backup is restored and an error message id is chosen. After the try block the
 * activity is notified with that id and the extras. The setters must be called before run.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.File;
import java.io.OutputStream;

import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.spongycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public class ChangePasswordTask extends Task {
    private static final String TAG = ChangePasswordTask.class.getName();
    // task input parameters
    private ContentValues myIdentity;
    private String oldPassword;
    private String newPassword;

    ChangePasswordTask(KeyManager keyManager) {
        super(keyManager);
    }

    public void setMyIdentity(ContentValues myIdentity) {
        this.myIdentity = myIdentity;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    @Override
    public void run() {
        Utils.v(TAG, "run()");
        Bundle extras = new Bundle();
        String address = myIdentity.getAsString("identity");
        String keyId = myIdentity.getAsString("keyid");
        int alertMsgId;
        OutputStream secretOut = null;
        try {
            // backup
            File secretKeyRingFile = keyManager.getKeyRingFileName(address, keyId, true);
            keyManager.backup(secretKeyRingFile);
            // Grab keyring from file
            PGPSecretKeyRing keyring = keyManager.getPrivateCertificate(address, keyId);
            PGPSecretKey masterKey = keyring.getSecretKey();
            // verifies the old password
            keyManager.getPrivateKey(masterKey, oldPassword);
            // SHA-512 digest calculator that the encryptor uses when deriving the key from the new
            // passphrase.
            PGPDigestCalculator calc = new JcaPGPDigestCalculatorProviderBuilder().build().get(PGPUtil.SHA512);
            PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder().setProvider("SC").build(oldPassword.toCharArray());
            PBESecretKeyEncryptor encryptor = new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, calc).setProvider("SC").build(newPassword.toCharArray());
            // copyWithNewPassword returns a new ring, so the result must be reassigned before it
            // is written.
            keyring = PGPSecretKeyRing.copyWithNewPassword(keyring, decryptor, encryptor);
            keyManager.writeCertificate(keyring, address, keyId);
            alertMsgId = R.string.password_changed_successfully;
            // Extras...
            extras.putString("keyid", keyId);
            // The new passphrase is handed back to the activity in extras under "key.num", next to
            // the key id.
            extras.putString("key.num", newPassword);
        } catch (InvalidPasswordException e) {
            Utils.w(TAG, "Password incorrect");
            alertMsgId = R.string.invalid_password;
            // A wrong old passphrase restores the backup taken at the start; a failed restore is
            // only logged.
            try {
                File secretKeyRingFile = keyManager.getKeyRingFileName(address, keyId, true);
                keyManager.restore(secretKeyRingFile);
            } catch (Exception e2) {
                Utils.e(TAG, e2.getMessage(), e2);
            }
        } catch (Exception e) {
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.operation_unsuccessful;
            try {
                File secretKeyRingFile = keyManager.getKeyRingFileName(address, keyId, true);
                keyManager.restore(secretKeyRingFile);
            } catch (Exception e2) {
                Utils.e(TAG, e2.getMessage(), e2);
            }
        } finally {
            if (secretOut != null) {
                try {
                    secretOut.close();
                } catch (Exception e) {
                    Utils.e(TAG, e.getMessage(), e);
                }
            }
        }
        keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
    }
}
