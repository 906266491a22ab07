/*
 * Applies edits to one stored key record inside a KeyManager transaction, then reports the outcome
 * to an activity. Callers configure it through the package-private setters before run. A new
 * identity is written to the key and to every subkey of that master key. For public key rings, a
 * trust change on a key that is neither expired nor revoked also recalculates certifications using
 * the two thresholds. The outcome is sent through the broadcastIntent and target inherited from
 * Task, as a message id plus an extras bundle.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.util.List;

public class UpdateKeyPropertiesTask extends Task {

    private static final String TAG = UpdateKeyPropertiesTask.class.getName();

    // Management variables
    private int completeThreshhold;
    private boolean isSecretKeyRing;
    private ContentValues key;
    private int marginalThreshhold;

    // New values
    private String newIdentity;
    /**
     * A value of -1 skips the trust change; the field defaults to 0, so callers must set -1
     * explicitly to skip it.
     */
    private int newTrust;

    UpdateKeyPropertiesTask(KeyManager km) {
        super(km);
    }

    void setKey(ContentValues key) {
        this.key = key;
    }

    void setIsSecretKeyRing(boolean secret) {
        isSecretKeyRing = secret;
    }

    void setNewIdentity(String id) {
        newIdentity = id;
    }

    void setNewTrust(int level) {
        newTrust = level;
    }

    void setMarginalThreshhold(int value) {
        marginalThreshhold = value;
    }

    void setCompleteThreshhold(int value) {
        completeThreshhold = value;
    }

    @Override
    public void run() {
        Utils.v(TAG, "run()");
        // endTransaction in the finally block always closes this transaction, but
        // transactionSuccessful is reached only when every step below succeeds.
        keyManager.startTransaction();

        // Read before the identity is overwritten further down, so the old value is still
        // available for identityChanged.
        String oldIdentity = key.getAsString("identity");
        String keyId = key.getAsString("keyid");

        Bundle extras = new Bundle();
        extras.putString("keyid", keyId);
        int alertMsgId = R.string.edit_key_successful;
        
        try {
            // First, check to see if the user wishes to update the identity
            if ( newIdentity != null ) {
                Utils.d(TAG, "Identity needs to be updated to: " + newIdentity);
                keyManager.identityChanged(oldIdentity, keyId);
                extras.putString("new.identity", newIdentity);
                key.put("identity", newIdentity);

                // Update the identity of all subkeys
                Utils.d(TAG, "Updating identity on subkeys");
                List<ContentValues> subkeys = 
                    keyManager.getAllSubkeysOfMasterKey(
                        key.getAsString("keyid"));
                for ( ContentValues subkey : subkeys ) {
                    subkey.put("identity", newIdentity);
                    Utils.updateKey(keyManager, subkey, isSecretKeyRing);
                }
            }

            // Only modify certifications for public keys
            if ( !isSecretKeyRing && newTrust != -1 ) {
                long now = System.currentTimeMillis();
                // An expiry of 0 means the key never expires, so it never counts as expired; with
                // expires 1000 and now 2000 the key is expired. A missing column yields null, and
                // unboxing it throws, which lands in the catch block.
                long expires = key.getAsLong("expires");
                int revoked = key.getAsInteger("revoked");

                // Trust changes on expired or revoked keys are ignored
                if ( ( expires != 0 && expires < now ) || revoked == 1 ) {
                    Log.i(TAG, "This was an update of an inactive key; ignoring "
                        + "trust change");
                } else {
                    Utils.d(TAG, "Trust needs to be updated");
                    // When the new trust equals the stored level, nothing is recalculated and no
                    // new.trust extra is sent.
                    if ( newTrust != key.getAsInteger("trustLevel") ) {
                        key.put("trustLevel", newTrust);
                        keyManager.recalculateCertifications(
                            key.getAsString("keyid"),
                            newTrust, false, marginalThreshhold, completeThreshhold);
                        extras.putInt("new.trust", newTrust);
                    }
                }
            }

            Utils.d(TAG, "Updating portion of master key that I was given");
            // Written last, so a single save covers both the identity and the trust changes.
            Utils.updateKey(keyManager, key, isSecretKeyRing);

            // A record with no masterKeyId is treated as a master key.
            boolean isMaster =
                key.getAsString("masterKeyId") == null;
            keyManager.notifyChangePublicKeys(isMaster);

            keyManager.transactionSuccessful();
        } catch ( Exception e ) {
            // Any failure skips transactionSuccessful, and the finally block still ends the
            // transaction; the activity learns nothing changed.
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.operation_unsuccessful;
            // Dropped so the activity is not told about changes that were rolled back.
            extras.remove("new.identity");
            extras.remove("new.trust");
        } finally {
            keyManager.endTransaction();
        }

        // Runs after the transaction has ended, on both success and failure.
        keyManager.notifyActivity(broadcastIntent, target,
            alertMsgId, extras);
    }
}
