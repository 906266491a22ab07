/*
 * Reads a stored key ring file, binary or already armored, and rewrites it ASCII-armored into a
 * new temporary file in the external cache directory. A secret ring is exported whole only when
 * includePrivateKeys is set, and is otherwise reduced to its public rings; a public ring is
 * re-encoded as it is. On success the temp file path goes into extras under cert.contents.armored.
 * On failure extras stay empty, and either way notifyActivity reports the result.
 */
package com.velralor.keyring.crypto;

import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

public class GetArmoredCertificateTask extends Task {
    private static final String TAG = GetArmoredCertificateTask.class.getName();

    private String identity;
    private String keyId;
    private boolean isSecretKeyRing;
    private boolean includePrivateKeys;

    GetArmoredCertificateTask(KeyManager keyManager) {
        super(keyManager);
    }

    void setIdentity(String identity) {
        this.identity = identity;
    }

    void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    void setIsSecretKeyRing(boolean isSecretKeyRing) {
        this.isSecretKeyRing = isSecretKeyRing;
    }

    void setIncludePrivateKeys(boolean includePrivateKeys) {
        this.includePrivateKeys = includePrivateKeys;
    }

    @Override
    public void run() {
        Utils.v(TAG, "run()");

        int alertMsgId;
        InputStream is = null;
        Bundle extras = new Bundle();

        try {

            // Both ring types are looked up with the same true flag.
            File certificateFile = keyManager.getKeyRingFileName(identity, keyId, true);

            File temp;
            if (isSecretKeyRing) {
                Utils.d(TAG, "Exporting secret key ring");
                is = PGPUtil.getDecoderStream(new FileInputStream(certificateFile));
                // getDecoderStream accepts both armored and binary input, so either file form
                // parses here.
                PGPSecretKeyRingCollection secretKeyRings = new PGPSecretKeyRingCollection(is, new JcaKeyFingerprintCalculator());
                // The stream is closed and nulled right after parsing, so the finally closes it
                // only if parsing threw.
                is.close();
                is = null;
                if(includePrivateKeys) {
                    Utils.i(TAG, "Including private keys in export");
                    temp = armor(secretKeyRings.getEncoded());
                }
                else {
                    // Without private keys, only the public parts of each secret ring are encoded.
                    temp = armor(CryptoUtils.extractPublicKeyRings(secretKeyRings).getEncoded());
                }
            } else {
                is = PGPUtil.getDecoderStream(new FileInputStream(certificateFile));
                PGPPublicKeyRingCollection publicKeyRings = new PGPPublicKeyRingCollection(is, new JcaKeyFingerprintCalculator());
                is.close();
                is = null;
                temp = armor(publicKeyRings.getEncoded());
            }
            // Keep temporary files from accumulating in the cache
            temp.deleteOnExit();
            // The receiver gets the path of the armored file, not the text itself.
            extras.putString("cert.contents.armored", temp.getAbsolutePath());
            alertMsgId = R.string.success;
        } catch (Exception e) {
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.operation_unsuccessful;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Utils.e(TAG, e.getMessage(), e);
                }
            }
        }

        keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
    }

    /**
     * Writes the bytes through an ArmoredOutputStream into a new temp file and returns that file,
     * which the caller then owns.
     */
    private File armor(byte[] encoded) throws IOException {
        Utils.v(TAG, "armor()");

        // createTempFile picks a unique name with prefix cert and suffix .asc, so repeated exports
        // do not overwrite each other.
        File temp = File.createTempFile("cert", ".asc", Utils.getExternalCacheDir());
        FileOutputStream fos = new FileOutputStream(temp);
        ArmoredOutputStream os = new ArmoredOutputStream(fos);
        try {
            os.write(encoded);
            // Closing the armored stream writes the armor footer, so it must happen before fos is
            // closed.
            os.close();
        } finally {
            // the armored stream leaves the file open
            fos.close();
        }
        return temp;
    }
}
