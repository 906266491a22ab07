/*
 * Makes a different user id of a stored secret key ring the primary one. Inside a key manager
 * transaction, run() backs up the key ring file and removes the self-certifications of both the
 * current and the chosen user id. It then re-signs both with the master private key, marking only
 * the new one as primary, and writes the rebuilt ring back. Next it swaps the isprimary flags in
 * the user id rows of the master key and each of its subkeys, and renames the identity rows if the
 * identity was the old primary user id. identity and userId must be set before run(); on any
 * exception the backup is restored, and every outcome is reported through notifyActivity as a
 * message id plus extras.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureSubpacketVector;

/**
 * This class contains the code to change the primary userId for a Certificate.
 * Note that this is different than renaming a certificate.  This is merely switching
 * one userId to be primary.
 *
 */
public class ChangePrimaryUserIdTask extends Task {

    public static final String TAG = ChangePrimaryUserIdTask.class.getName();

    private ContentValues identity;
    private ContentValues userId;
    private String password;

    /**
     * This task is created by a KeyManager.
     * @param keyManager The key manager which started this task
     */
    ChangePrimaryUserIdTask(KeyManager keyManager) {
        super(keyManager);
    }

    /**
     * Sets the identity associated with the userId to be changed
     * @param identity The identity containing the key to use to make
     * the modification
     */
    public void setIdentity(ContentValues identity) {
        this.identity = identity;
    }

    /**
     * Sets the userId to be made the primary userId
     * @param userId The userId to become primary
     */
    public void setUserId(ContentValues userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Runs the task to make the specified userId the primary
     */
    @Override
    public void run() {
        Utils.v(ChangePrimaryUserIdTask.TAG, "run()");
        
        // The transaction is opened before the try so that the finally block can always pair it
        // with endTransaction, whether the work succeeds or throws.
        keyManager.startTransaction();

        Bundle extras = new Bundle();
        final String keyid = identity.getAsString("keyid");
        final String myIdentity = identity.getAsString("identity");

        int alertMsgId = 0;
        try {
            // The key ring file is backed up before anything is changed, so that both catch blocks
            // can restore it from this same file name.
            keyManager.backup(keyManager.getKeyRingFileName(myIdentity, keyid, true));

            final String oldPrimaryUserId = keyManager.getPrimaryUserId(keyid);
            final String newPrimaryUserId = userId.getAsString("userid");
            Utils.i(TAG, "Keyring for: " + myIdentity + ": has primary userid: " + oldPrimaryUserId +
                    ": and is being changed to: " + newPrimaryUserId);

            PGPSecretKeyRing secretKeyRing = keyManager.getPrivateCertificate(myIdentity, keyid);
            PGPSecretKey masterSecretKey = secretKeyRing.getSecretKey();

            PGPPrivateKey privateKey = keyManager.getPrivateKey(masterSecretKey, password);

            PGPPublicKey masterPublicKey = masterSecretKey.getPublicKey();

            // Passing the master public key as both the key and the signer selects the
            // self-certification of the user id. A missing one aborts the task and restores the
            // backup.
            PGPSignature sig = keyManager.getCertification(masterPublicKey, oldPrimaryUserId, masterPublicKey);
            if (sig == null) {
                throw new KeyRingException("Unable to locate self-certification for: " + oldPrimaryUserId);
            }

            // The hashed subpackets are kept before the certification is removed, because the
            // replacement signatures copy their key flags, algorithm preferences and timing from
            // them.
            PGPSignatureSubpacketVector oldVector = sig.getHashedSubPackets();
            Utils.d(TAG, "Removing existing self-certification for: " + oldPrimaryUserId);
            // removeCertification returns a new key object rather than changing this one, so the
            // result must be reassigned; the lookup below then searches the already-modified key.
            masterPublicKey = PGPPublicKey.removeCertification(masterPublicKey, oldPrimaryUserId, sig);

            sig = keyManager.getCertification(masterPublicKey, newPrimaryUserId, masterPublicKey);
            if (sig == null) {
                throw new KeyRingException("Unable to locate self-certification for: " + newPrimaryUserId);
            }

            PGPSignatureSubpacketVector newVector = sig.getHashedSubPackets();
            Utils.d(TAG, "Removing existing self-certification for: " + newPrimaryUserId);
            masterPublicKey = PGPPublicKey.removeCertification(masterPublicKey, newPrimaryUserId, sig);

            // Creation time and expiration come only from the old primary's subpackets and are
            // applied to both new signatures. If there are no subpackets, creationTime stays null
            // and deltaTime stays 0.
            Date creationTime = null;
            if (oldVector != null) {
                creationTime = oldVector.getSignatureCreationTime();
            }
            long deltaTime = 0L;
            if (oldVector != null) {
                deltaTime = oldVector.getKeyExpirationTime();
            }

            // The chosen user id is re-signed with the primary flag set, keeping its own former
            // flags and preferences. Each of these is passed as null when its old certification
            // had no hashed subpackets.
            masterPublicKey = keyManager.signKey(privateKey, masterPublicKey, newPrimaryUserId, true,
                    newVector != null ? Integer.valueOf(newVector.getKeyFlags()) : null,
                    newVector != null ? newVector.getPreferredCompressionAlgorithms() : null,
                    newVector != null ? newVector.getPreferredHashAlgorithms() : null,
                    newVector != null ? newVector.getPreferredSymmetricAlgorithms() : null,
                    creationTime,
                    deltaTime);
            // The old primary is re-signed with the primary flag cleared, so that exactly these
            // two self-certifications change.
            masterPublicKey = keyManager.signKey(privateKey, masterPublicKey, oldPrimaryUserId, false,
                    oldVector != null ? Integer.valueOf(oldVector.getKeyFlags()) : null,
                    oldVector != null ? oldVector.getPreferredCompressionAlgorithms() : null,
                    oldVector != null ? oldVector.getPreferredHashAlgorithms() : null,
                    oldVector != null ? oldVector.getPreferredSymmetricAlgorithms() : null,
                    creationTime,
                    deltaTime);

            // The re-certified public key goes into the secret key, and the secret key goes back
            // into the ring; both calls return new objects, so the written ring holds the new
            // signatures.
            masterSecretKey = PGPSecretKey.replacePublicKey(masterSecretKey, masterPublicKey);
            secretKeyRing = PGPSecretKeyRing.insertSecretKey(secretKeyRing, masterSecretKey);

            keyManager.writeCertificate(secretKeyRing, myIdentity, keyid);

            // update database:
            final List<ContentValues> subkeys = keyManager.getAllSubkeysOfMasterKey(masterPublicKey.getKeyID());
            // A TreeSet drops duplicate subkey ids. The hex strings go through BigInteger because
            // ids with the top bit set do not fit Long.parseLong; longValue keeps the low 64 bits,
            // so "FFFFFFFFFFFFFFFF" becomes -1L.
            final Set<Long> subkeyIds = new TreeSet<Long>();
            for (ContentValues subkey : subkeys) {
                subkeyIds.add(new BigInteger(subkey.getAsString("keyid"), 16).longValue());
            }

            // remove "primary" from old userid
            ContentValues oldPrimaryUserIdValues = keyManager.getUserId(masterPublicKey.getKeyID(), oldPrimaryUserId);
            // User id rows exist per key id, so the flag is cleared on the master key's row and
            // then on each subkey's row. A missing row throws here and triggers the restore.
            oldPrimaryUserIdValues.put("isprimary", 0);
            keyManager.updateUserId(oldPrimaryUserIdValues);
            for (Long subkeyId : subkeyIds) {
                ContentValues subkeyValues = keyManager.getUserId(subkeyId, oldPrimaryUserId);
                subkeyValues.put("isprimary", 0);
                keyManager.updateUserId(subkeyValues);
            }
            // add "primary" to new userid
            ContentValues values = keyManager.getUserId(masterPublicKey.getKeyID(), newPrimaryUserId);
            values.put("isprimary", 1);
            keyManager.updateUserId(values);
            for (Long subkeyId : subkeyIds) {
                values = keyManager.getUserId(subkeyId, newPrimaryUserId);
                values.put("isprimary", 1);
                keyManager.updateUserId(values);
            }
            // The identity name is rewritten only when it matched the old primary user id, so
            // identities named independently keep their name.
            if (oldPrimaryUserId.equals(myIdentity)) {
                identity.put("identity", newPrimaryUserId);
                Utils.updateKey(keyManager, identity, true);
                // rename the subkey identities as well
                for (ContentValues subkey : subkeys) {
                    subkey.put("identity", newPrimaryUserId);
                    keyManager.updateKey(subkey);
                }
            }

            // The transaction is marked successful only after the file write and every row update
            // have completed.
            keyManager.transactionSuccessful();

            alertMsgId = R.string.primary_userid_changed_successfully;
            // The caller receives the old primary's row, which now carries isprimary 0.
            extras.putParcelable("userid", oldPrimaryUserIdValues);
        } catch (InvalidPasswordException e) {
            Utils.w(ChangePrimaryUserIdTask.TAG, "Password incorrect");
            alertMsgId = R.string.invalid_password;
            try {
                keyManager.restore(keyManager.getKeyRingFileName(myIdentity, keyid, true));
            } catch (Exception e1) {
                Utils.e(ChangePrimaryUserIdTask.TAG, e1.getMessage(), e1);
            }
        } catch (Exception e) {
            Utils.e(ChangePrimaryUserIdTask.TAG, e.getMessage(), e);
            alertMsgId = R.string.operation_unsuccessful;
            try {
                keyManager.restore(keyManager.getKeyRingFileName(myIdentity, keyid, true));
            } catch (Exception e1) {
                Utils.e(ChangePrimaryUserIdTask.TAG, e1.getMessage(), e1);
            }
        } finally {
            // endTransaction runs on every path, which closes the transaction before the activity
            // is notified below.
            keyManager.endTransaction();
        }

        keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
    }
}
