/*
 * Decrypts an OpenPGP-encrypted content URI into a local file and reports what happened. xact()
 * resolves the destination path and opens the source through the content resolver. It then walks
 * the public-key-encrypted packets to find one whose key is known locally and whose private key
 * unlocks with the given or cached password, and that password is cached. CryptoUtils.decrypt then
 * writes the plaintext and fills signature lists and keys to look up, which are copied into a
 * result Bundle along with expiry and revocation flags. Every outcome, failures included, becomes
 * a message id plus extras that is both sent through notifyActivity and returned as a Result;
 * run() only calls xact().
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.velralor.keyring.PasswordCache;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;

/**
 * This class contains the logic to decrypt a given file.
 *
 */
public class DecryptFileTask extends Task {

    public static final String TAG = DecryptFileTask.class.getName();

    public static final int BUF_SIZE = 4096;
    private String destFilename;
    private Uri sourceUri;
    private String password;
    private boolean lookupPerformed;
    private Context appContext;
    private PasswordCache passwordCache;

    /**
     * This task is created by the KeyManager class.
     * @param keyManager The key manager which started this task
     */
    DecryptFileTask(KeyManager keyManager) {
        super(keyManager);
    }

    public void setDestFilename(String destFilename) {
        this.destFilename = destFilename;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLookupPerformed(boolean lookupPerformed) {
        this.lookupPerformed = lookupPerformed;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setPasswordCache(PasswordCache passwordCache) {
        this.passwordCache = passwordCache;
    }

    /**
     * Runs the task to decrypt the file
     */
    @Override
    public void run() {
        Utils.v(TAG, "run()");
        xact();
    }

    /**
     * Defines the code to decrypt the specified file.
     * @return The result of the decryption
     */
    public Result xact() {
        Utils.v(TAG, "xact()");

        Bundle extras = new Bundle();
        int alertMsgId;
        OutputStream os = null;
        InputStream is = null;
        long keyId = 0L; // the id of the decryption key
        File decFile = null;

        try {
            // A "file:" URI is used as the path it names. Any other name keeps only its last path
            // segment and is placed under Utils.MY_DIR, so with "/" as separator, "a/b/out.txt"
            // becomes MY_DIR + "/out.txt". The field itself is overwritten with the result.
            if (destFilename.startsWith("file:")) {
                destFilename = Uri.parse(destFilename).getPath();
            }
            else {
                // Only the file name is kept; the file is placed in the app directory
                if (destFilename.contains(File.separator)) {
                    Utils.d(TAG, "Stripping off path info on user-supplied destination file name");
                    int index = destFilename.lastIndexOf(File.separator);
                    destFilename = destFilename.substring(index + 1);
                }
                destFilename = Utils.MY_DIR.getAbsolutePath() + File.separator + destFilename;
            }
            Utils.d(TAG, "Destination file name: " + destFilename);

            decFile = new File(destFilename);
            // An existing file at the destination is deleted before the output stream is opened on
            // it.
            if (decFile.exists()) {
                decFile.delete();
            }

            Utils.d(TAG, "Fetching and parsing input stream");
            // is is assigned inside the expression so that the finally block can close it.
            // getDecoderStream accepts either armored or binary input.
            final PGPEncryptedDataList encDataList = CryptoUtils.getEncryptedDataList(
                        PGPUtil.getDecoderStream(new BufferedInputStream(is = keyManager.getContentResolver().openInputStream(sourceUri))));

            // The output file is created before any key is found, so it exists even when no packet
            // turns out to be decryptable.
            os = new BufferedOutputStream(new FileOutputStream(decFile));

            PGPPublicKeyEncryptedData encData = null;
            boolean invalidPassword = false;
            PGPPrivateKey privateKey = null;
            ContentValues subkey = null;
            String masterKeyIdFromPassword = null;
            String identity = null;
            String keyIdStr = null;
            // Each entry is cast to PGPPublicKeyEncryptedData. Any other kind of entry throws
            // ClassCastException, which ends up in the generic handler as operation_unsuccessful.
            final Iterator iter = encDataList.getEncryptedDataObjects();
            List<Long> unknownEncryptingKeys = new ArrayList<Long>();
            while(iter.hasNext()) {
                PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) iter.next();

                keyId = data.getKeyID();
                Utils.i(TAG, "Packet encrypted by key: " + Long.toHexString(keyId));

                // Packets for keys not in the local store are collected and reported only if no
                // other packet leads anywhere.
                subkey = keyManager.getKey(keyId, false);
                if (subkey == null) {
                    Utils.i(TAG, "Encountered data packet encrypted by unknown key");
                    unknownEncryptingKeys.add(keyId);
                    continue;
                }

                identity = subkey.getAsString("identity");
                keyIdStr = subkey.getAsString("keyid");
                String masterKeyId = subkey.getAsString("masterKeyId");
                // A null masterKeyId means the packet was encrypted to a master key, so its own
                // keyid serves for both the cache lookup and the certificate lookup.
                if (masterKeyId == null) {
                    Utils.i(TAG, "This message was encrypted using the master key");
                    masterKeyId = subkey.getAsString("keyid");
                }

                // try to use the password cache to try to get the password for this key
                if (passwordCache != null && password == null) {
                    password = passwordCache.getPassword(masterKeyId);
                }

                // With no password available, the packet is skipped but its master key id is
                // remembered, so the caller can be asked for that key's password.
                if (password == null) {
                    invalidPassword = true;
                    masterKeyIdFromPassword = masterKeyId;
                    continue;
                }

                Utils.d(TAG, "Fetching encrypting private key: " + keyIdStr);
                PGPSecretKey secKey = keyManager.getKeyFromPrivateCertificate(identity, masterKeyId, keyId);

                // try to extract the private key from the certificate w/ the given password
                try {
                    privateKey = keyManager.getPrivateKey(secKey, password);
                }
                catch (InvalidPasswordException e) {
                    // try to get another key from this data
                    invalidPassword = true;
                    masterKeyIdFromPassword = masterKeyId;
                    continue;
                }
                // usable key found: cache the password and stop searching
                PasswordCache.startService(appContext, masterKeyId, password);
                encData = data;
                break;
            }

            // Outcomes are ranked: a decryptable packet wins, then a missing or wrong password,
            // then packets for unknown keys, and last the case where there were no packets at all.
            if (encData != null) {
                Utils.d(TAG, "Encrypted data can be decrypted using key: " + keyIdStr + " of identity: " + identity);

                final long now = System.currentTimeMillis();
                // An expires value of 0 means the key never expires; an expired or revoked key
                // only adds a warning flag and decryption still proceeds.
                long expiresDate = subkey.getAsLong("expires");
                if (expiresDate != 0 && expiresDate < now) {
                    Utils.w(TAG, "Encrypting subkey has expired");
                    extras.putBoolean("key.expired", true);
                }

                int revokedStatus = subkey.getAsInteger("revoked");
                if (revokedStatus == 1) {
                    Utils.w(TAG, "Encrypting subkey has been revoked");
                    extras.putBoolean("key.revoked", true);
                }
                
                final List<String> unverifiedSignatures = new ArrayList<String>();
                final List<String> verifiedSignatures = new ArrayList<String>();
                final List<String> invalidSignatures = new ArrayList<String>();
                final Set<Long> keysToLookup = new TreeSet<Long>();

                // now decrypt the file
                extras.putString("identity", identity);
                // "SC" is the provider name under which SpongyCastle registers with JCE.
                final PublicKeyDataDecryptorFactory dataDecryptorFactory =
                        new JcePublicKeyDataDecryptorFactoryBuilder()
                            .setProvider("SC")
                            .build(privateKey);

                // decrypt writes the plaintext to os and sorts the signatures it finds into the
                // three lists. It also adds ids of unknown signing keys to keysToLookup, using
                // lookupPerformed.
                CryptoUtils.decrypt(encData, dataDecryptorFactory, os,
                        keyManager, verifiedSignatures, unverifiedSignatures,
                        invalidSignatures, keysToLookup, lookupPerformed, extras);

                if (verifiedSignatures.size() > 0) {
                    extras.putStringArray("sigs", verifiedSignatures.toArray(new String[verifiedSignatures.size()]));
                }
                if (unverifiedSignatures.size() > 0) {
                    extras.putStringArray("sigs.failed", unverifiedSignatures.toArray(new String[unverifiedSignatures.size()]));
                }
                if (invalidSignatures.size() > 0) {
                    extras.putStringArray("sigs.invalid", invalidSignatures.toArray(new String[invalidSignatures.size()]));
                }

                extras.putString("filename", decFile.getAbsolutePath());
                if (keysToLookup.size() > 0) {
                    final Iterator<Long> keys = keysToLookup.iterator();
                    // The set is copied into a long[] because a Bundle stores primitive long
                    // arrays; TreeSet iteration gives the ids in ascending order.
                    final long[] lookupArray = new long[keysToLookup.size()];
                    for (int i = 0; i < keysToLookup.size(); ++i) {
                        lookupArray[i] = keys.next();
                        Utils.d(TAG, "Need to lookup key: " + Long.toHexString(lookupArray[i]));
                    }
                    extras.putLongArray("keys.to.lookup", lookupArray);
                }

                alertMsgId = R.string.file_decryption_successful;
            }
            else if (invalidPassword) {
                // Throwing here routes the failure into the InvalidPasswordException handler,
                // which treats the exception message as the master key id.
                throw new InvalidPasswordException(masterKeyIdFromPassword);
            }
            else if (unknownEncryptingKeys.size() > 0) {
                final long[] keys = new long[unknownEncryptingKeys.size()];
                final Iterator<Long> iterator = unknownEncryptingKeys.iterator();
                for (int i = 0; i < unknownEncryptingKeys.size(); ++ i) {
                    keys[i] = iterator.next();
                }
                extras.putLongArray("keyids", keys);
                alertMsgId = R.string.not_encrypting_key;
            }
            else {
                // Reached only when the list had no packets at all, since every skipped packet
                // either set invalidPassword or added an unknown key.
                alertMsgId = R.string.not_encrypting_key;
            }
        }
        catch (FailedIntegrityCheckException e) {
            alertMsgId = R.string.failed_integrity_check;
            // the plaintext written so far is unauthenticated and must not stay behind
            decFile.delete();
        }
        catch (FileNotFoundException e) {
            Utils.w(TAG, "File not found: " + e.getMessage(), e);
            alertMsgId = R.string.file_not_found;
        }
        catch (InvalidPasswordException e) {
            Utils.w(TAG, "Password incorrect");
            alertMsgId = R.string.invalid_password;
            final String keyIdStr = e.getMessage();
            // The cached password is dropped so that a retry does not reuse it, and
            // "keyid.password" tells the caller which key needs one.
            if (passwordCache != null) {
                passwordCache.removePassword(keyIdStr);
            }
            extras.putString("keyid.password", keyIdStr);
        }
        catch (InvalidDataException e) {
            alertMsgId = R.string.invalid_data;
        }
        catch (IOException e) {
            // This handler must follow the FileNotFoundException handler, which is its subclass;
            // any other I/O failure is reported as an inappropriate file type.
            Utils.w(TAG, e.getMessage(), e);
            alertMsgId = R.string.inappropriate_file_type;
        }
        catch (Exception e) {
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.operation_unsuccessful;
        }
        finally {
            if (os != null) {
                try {
                    // Closing the buffered stream flushes it, so the length check below sees
                    // everything that was written.
                    os.close();
                }
                catch (IOException e) {
                    Utils.e(TAG, e.getMessage(), e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    Utils.e(TAG, e.getMessage(), e);
                }
            }
        }

        // warn if the decrypted file turned out empty
        if (decFile != null && decFile.exists() && decFile.length() == 0) {
            Utils.w(TAG, "File contained decrypted contents is empty!");
        }
        // The same message id and extras are both broadcast to the activity and returned, so
        // callers of xact() get the result directly.
        keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
        return new Result(extras, alertMsgId);
    }
}
