/*
 * Decrypts an ASCII-armored message, or verifies a clear-signed one, and reports the outcome both
 * as a Result and through keyManager.notifyActivity. The caller fills the fields through the
 * setters and then calls run or xact. xact walks the encrypted packets and stops at the first one
 * whose key is known and whose password unlocks its private key; the password is either the given
 * one or one from the password cache. It then decrypts that packet with CryptoUtils and, if the
 * plain text is itself signed, verifies it. Signature results and keys still to look up are
 * gathered in lists passed to CryptoUtils and copied into the extras. Each failure type maps to
 * its own alert string.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.velralor.keyring.PasswordCache;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.spongycastle.bcpg.ArmoredInputStream;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;

/**
 * This class contains the logic to decrypt an ASCII-armored text message, or to verify a
 * clear-signed one.
 *
 */
public class DecryptMsgTask extends Task {

    public static final String TAG = DecryptMsgTask.class.getName();

    /**
     * The armored text; it also supplies the charset header and is what text.message shows when
     * nothing could be decrypted.
     */
    private String encryptedMsg;
    /**
     * Used only when verifying a signed text, passed through to CryptoUtils.verify.
     */
    private String originalCharset;
    /**
     * When null, each known key's master key id is looked up in the cache; a cached password found
     * once stays in this field, so later packets are tried with it.
     */
    private String password;
    /**
     * Passed unchanged to CryptoUtils.decrypt and verify.
     */
    private boolean lookupPerformed;
    /**
     * Needed to start PasswordCache once a password has unlocked a key.
     */
    private Context appContext;
    /**
     * May be null; then only the given password is tried and nothing is removed from the cache on
     * failure.
     */
    private PasswordCache passwordCache;

    /**
     * This task is created by the KeyManager class.
     * @param keyManager The key manager which started this task
     */
    DecryptMsgTask(KeyManager keyManager) {
        super(keyManager);
    }

    public void setEncryptedMsg(String encryptedMsg) {
        this.encryptedMsg = encryptedMsg;
    }

    public void setOriginalCharset(String originalCharset) {
        this.originalCharset = originalCharset;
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
     * Runs the task to decrypt the message
     */
    @Override
    public void run() {
        Utils.v(TAG, "run()");
        // The Result is dropped here; callers of run get the outcome only through the
        // notifyActivity broadcast that xact sends.
        xact();
    }

    /**
     * Defines the code to decrypt or verify the message.
     * @return The result of the decryption, the text being under "text.message"
     */
    public Result xact() {
        Utils.v(TAG, "xact()");

        Bundle extras = new Bundle();
        // Stays if the text is neither an encrypted nor a clear-signed message
        int alertMsgId = R.string.msg_not_encrypted;

        // The activity shows text.message unless decryption failed; until there is a result,
        // that is the message as given
        extras.putString("text.message", encryptedMsg);

        try {
            final List<String> unverifiedSignatures = new ArrayList<String>();
            final List<String> verifiedSignatures = new ArrayList<String>();
            final List<String> invalidSignatures = new ArrayList<String>();
            // A TreeSet keeps each id once and in ascending order, so keys.to.lookup holds no
            // duplicates however many signatures name the same key.
            final Set<Long> keysToLookup = new TreeSet<Long>();

            if (Utils.isEncryptedTextMsg(encryptedMsg)) {
                Utils.d(TAG, "Fetching and parsing the encrypted message");
                // Non-breaking spaces become plain spaces before the armor is parsed
                final PGPEncryptedDataList encDataList = CryptoUtils.getEncryptedDataList(
                        new ArmoredInputStream(new ByteArrayInputStream(encryptedMsg.replaceAll("\\xa0", " ").getBytes())));

                // These hold the state of the last packet tried; after the break they all belong
                // to the packet that unlocked, which the code after the loop relies on.
                PGPPublicKeyEncryptedData encData = null;
                // Set when a known key had no password or a wrong one, and it wins over unknown
                // keys. For example, one packet for an unknown key and one for a known key with no
                // password ends in InvalidPasswordException for the known key.
                boolean invalidPassword = false;
                PGPPrivateKey privateKey = null;
                ContentValues subkey = null;
                String masterKeyIdFromPassword = null;
                String identity = null;
                String keyIdStr = null;
                // Each object is cast to PGPPublicKeyEncryptedData; any other type throws
                // ClassCastException, which the generic catch turns into operation_unsuccessful.
                final Iterator iter = encDataList.getEncryptedDataObjects();
                List<Long> unknownEncryptingKeys = new ArrayList<Long>();
                while(iter.hasNext()) {
                    PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) iter.next();

                    long keyId = data.getKeyID();
                    Utils.i(TAG, "Packet encrypted by key: " + Long.toHexString(keyId));

                    subkey = keyManager.getKey(keyId, false);
                    // No key with this id is stored, so the id is kept for the keyids extra.
                    if (subkey == null) {
                        Utils.i(TAG, "Encountered data packet encrypted by unknown key");
                        unknownEncryptingKeys.add(keyId);
                        continue;
                    }

                    identity = subkey.getAsString("identity");
                    keyIdStr = subkey.getAsString("keyid");
                    String masterKeyId = subkey.getAsString("masterKeyId");
                    // A row without masterKeyId is the master key itself, so its own keyid selects
                    // the password and the certificate.
                    if (masterKeyId == null) {
                        Utils.i(TAG, "This message was encrypted using the master key");
                        masterKeyId = subkey.getAsString("keyid");
                    }

                    // try to use the password cache to try to get the password for this key
                    if (passwordCache != null && password == null) {
                        password = passwordCache.getPassword(masterKeyId);
                    }

                    // There is no password to try, so this key is recorded as needing one and the
                    // next packet is tried.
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

                if (encData != null) {
                    Utils.d(TAG, "Encrypted data can be decrypted using key: " + keyIdStr + " of identity: " + identity);

                    final long now = System.currentTimeMillis();
                    // An expires value of 0 means no expiry. With expires 1000 and now 2000,
                    // key.expired is set, yet decryption still goes ahead.
                    long expiresDate = subkey.getAsLong("expires");
                    if (expiresDate != 0 && expiresDate < now) {
                        Utils.w(TAG, "Encrypting subkey has expired");
                        extras.putBoolean("key.expired", true);
                    }

                    // Revocation only adds key.revoked; it does not stop decryption.
                    int revokedStatus = subkey.getAsInteger("revoked");
                    if (revokedStatus == 1) {
                        Utils.w(TAG, "Encrypting subkey has been revoked");
                        extras.putBoolean("key.revoked", true);
                    }

                    // now decrypt the message
                    extras.putString("identity", identity);
                    // Uses the crypto provider registered under the name SC.
                    final PublicKeyDataDecryptorFactory dataDecryptorFactory =
                            new JcePublicKeyDataDecryptorFactoryBuilder()
                                .setProvider("SC")
                                .build(privateKey);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    CryptoUtils.decrypt(encData, dataDecryptorFactory, baos,
                            keyManager, verifiedSignatures, unverifiedSignatures,
                            invalidSignatures, keysToLookup, lookupPerformed, extras);

                    // the plain text is in the charset named in the armor, if any
                    String decryptedMsg;
                    // Without a charset header in the armor, baos.toString uses the platform
                    // default charset.
                    String charset = Utils.getCharset(encryptedMsg);
                    if (charset != null) {
                        Utils.i(TAG, "Using charset: " + charset);
                        decryptedMsg = baos.toString(charset);
                    }
                    else {
                        decryptedMsg = baos.toString();
                    }
                    extras.putString("text.message", decryptedMsg);
                    alertMsgId = R.string.msg_decryption_successful;

                    // A signed plain text is verified, and its result replaces text.message and
                    // the alert set just above.
                    if (Utils.isSignedTextMsg(decryptedMsg)) {
                        Utils.i(TAG, "This message is also signed");
                        decryptedMsg = CryptoUtils.verify(decryptedMsg, originalCharset, keyManager,
                                verifiedSignatures, unverifiedSignatures, invalidSignatures,
                                keysToLookup, lookupPerformed, extras);
                        extras.putString("text.message", decryptedMsg);
                        alertMsgId = R.string.msg_verified_successfully;
                    }
                }
                else if (invalidPassword) {
                    // The catch below reads the master key id back through getMessage.
                    throw new InvalidPasswordException(masterKeyIdFromPassword);
                }
                else if (unknownEncryptingKeys.size() > 0) {
                    // Bundle takes a long array, so the list is copied in packet order.
                    final long[] keys = new long[unknownEncryptingKeys.size()];
                    final Iterator<Long> iterator = unknownEncryptingKeys.iterator();
                    for (int i = 0; i < unknownEncryptingKeys.size(); ++ i) {
                        keys[i] = iterator.next();
                    }
                    extras.putLongArray("keyids", keys);
                    alertMsgId = R.string.not_encrypting_key;
                }
                else {
                    // The list held no packets at all, so no keyids extra is sent.
                    alertMsgId = R.string.not_encrypting_key;
                }
            }
            else if (Utils.isSignedTextMsg(encryptedMsg)) {
                Utils.i(TAG, "This message is clear-signed");
                String signedMsg = CryptoUtils.verify(encryptedMsg, originalCharset, keyManager,
                        verifiedSignatures, unverifiedSignatures, invalidSignatures,
                        keysToLookup, lookupPerformed, extras);
                extras.putString("text.message", signedMsg);
                alertMsgId = R.string.msg_verified_successfully;
            }
            else {
                // alertMsgId stays msg_not_encrypted, and text.message stays the text as given.
                Utils.w(TAG, "This is not a PGP encrypted or signed message");
            }

            // Only non-empty lists become extras, so a receiver must read a missing key as no
            // signatures of that kind.
            if (verifiedSignatures.size() > 0) {
                extras.putStringArray("sigs", verifiedSignatures.toArray(new String[verifiedSignatures.size()]));
            }
            if (unverifiedSignatures.size() > 0) {
                extras.putStringArray("sigs.failed", unverifiedSignatures.toArray(new String[unverifiedSignatures.size()]));
            }
            if (invalidSignatures.size() > 0) {
                extras.putStringArray("sigs.invalid", invalidSignatures.toArray(new String[invalidSignatures.size()]));
            }

            if (keysToLookup.size() > 0) {
                final Iterator<Long> keys = keysToLookup.iterator();
                final long[] lookupArray = new long[keysToLookup.size()];
                for (int i = 0; i < keysToLookup.size(); ++i) {
                    lookupArray[i] = keys.next();
                    Utils.d(TAG, "Need to lookup key: " + Long.toHexString(lookupArray[i]));
                }
                extras.putLongArray("keys.to.lookup", lookupArray);
            }
        }
        catch (SignatureAlteredException e) {
            // text.message keeps the text that was signed, or the message as given
            Utils.w(TAG, "The signed message has been altered");
            // Results gathered before the exception are not copied into extras, because the
            // copying steps above are skipped.
            alertMsgId = R.string.signature_checks_failed;
        }
        catch (FailedIntegrityCheckException e) {
            alertMsgId = R.string.failed_integrity_check;
        }
        catch (InvalidPasswordException e) {
            Utils.w(TAG, "Password incorrect");
            // Reached both when the password was wrong and when no password was found at all.
            alertMsgId = R.string.invalid_password;
            final String keyIdStr = e.getMessage();
            if (passwordCache != null) {
                // Drops the cached entry for the key even when the failing password came from the
                // caller rather than from the cache.
                passwordCache.removePassword(keyIdStr);
            }
            // Tells the activity which key to ask the user's password for.
            extras.putString("keyid.password", keyIdStr);
        }
        catch (InvalidDataException e) {
            alertMsgId = R.string.invalid_data;
        }
        catch (Exception e) {
            // Any other failure, including parsing and IO errors, gets the generic alert.
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.operation_unsuccessful;
        }

        // The broadcast and the returned Result share the same extras and alert id.
        keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
        return new Result(extras, alertMsgId);
    }
}
