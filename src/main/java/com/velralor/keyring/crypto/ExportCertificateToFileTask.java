package com.velralor.keyring.crypto;

import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * Writes the exported certificate to a file, ASCII-armored when setArmored(true) was called, and
 * reports the file's absolute path to the caller.
 */
public class ExportCertificateToFileTask extends ExportCertificateTask {
    private static final String TAG = ExportCertificateToFileTask.class.getName();

    private boolean armored;
    private String chosenDir;
    private File externalFile;
    private OutputStream fileStream;

    ExportCertificateToFileTask(KeyManager keyManager) {
        super(keyManager);
    }

    void setArmored(boolean armored) {
        this.armored = armored;
    }

    void setChosenFile(String fileName) {
        chosenDir = fileName;
    }

    @Override
    void init() throws KeyRingException, IOException {
        Utils.v(TAG, "init()");

        externalFile = keyManager.getKeyRingExternalFileName(identity, chosenDir, armored, true);

        os = fileStream = new BufferedOutputStream(new FileOutputStream(externalFile));
        if(armored) {
            // Wrap the stream already opened on the file instead of opening it a second time
            ArmoredOutputStream aos =
                    new ArmoredOutputStream(os);
            aos.setHeader("Version",
                    "PGPKeyRing/2.2.5");
            // From here on os is the armored wrapper, so closing it writes the armor footer after
            // the key data; the wrapper leaves the file stream open.
            os = aos;

        }
    }

    @Override
    void writePublicKeyRings(PGPPublicKeyRingCollection publicKeyRings) throws IOException {
        super.writePublicKeyRings(publicKeyRings);
        finish();
    }

    @Override
    void writeSecretKeyRings(PGPSecretKeyRingCollection secretKeyRings) throws IOException {
        super.writeSecretKeyRings(secretKeyRings);
        finish();
    }

    /** Writes out what is buffered (and the armor footer), so a failure is reported as one. */
    private void finish() throws IOException {
        os.close();
        fileStream.close();
        os = null;
    }

    @Override
    void cleanup() {
        Utils.v(TAG, "cleanup()");

        // os is null if init() failed before opening the file or the export finished; close errors
        // are only logged, so cleanup never throws.
        if(os != null) {
            try {
                os.flush();
                os.close();
                fileStream.close();
            } catch(Exception e) {
                Utils.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    void addExtras(Bundle extras) {
        Utils.v(TAG, "addExtras()");

        // externalFile is assigned only in init(), so this relies on init() having completed.
        extras.putString("cert.filename", externalFile.getAbsolutePath());
    }
}
