/*
 * Revokes a single subkey of one of the user's own key rings. run() backs up the key ring file and
 * unlocks the master private key with the given password. The master key then signs a
 * SUBKEY_REVOCATION for the chosen subkey. run() puts the result back in the ring, flags the
 * subkey's stored row as revoked and writes the ring out, all inside one key manager transaction.
 * The activity gets a message id with the subkey id in the extras.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.math.BigInteger;

import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;

public class RevokeSubkeyTask extends Task {
  public static final String TAG = RevokeSubkeyTask.class.getName();

  private ContentValues myIdentity;
  /**
   * Subkey id as a hexadecimal string; run() parses it into a long for the ring lookup and passes
   * it unchanged to getKey.
   */
  private String subkeyId;
  private String password;

  RevokeSubkeyTask(KeyManager keyManager) {
    super(keyManager);
  }

  void setMyIdentity(ContentValues myIdentity) {
    this.myIdentity = myIdentity;
  }

  void setSubkeyId(String subkeyId) {
    this.subkeyId = subkeyId;
  }

  void setPassword(String password) {
    this.password = password;
  }

  public void run() {
    Utils.v(TAG, "run()");
    Bundle extras = new Bundle();
    // Added before any work so the activity learns which subkey was meant, even on failure.
    extras.putString("subkey", subkeyId);
    int alertMsgId;
    String identity = myIdentity.getAsString("identity");
    String keyId = myIdentity.getAsString("keyid");
    keyManager.startTransaction();
    try {
      java.io.File privateCertificateFileName = keyManager.getKeyRingFileName(identity, keyId, true);
      keyManager.backup(privateCertificateFileName);

      PGPSecretKeyRing secRing = keyManager.getPrivateCertificate(identity, keyId);
      PGPSecretKey secKey = secRing.getSecretKey();
      PGPPrivateKey masterKey = keyManager.getPrivateKey(secKey, password);

      // BigInteger parses base 16 and longValue keeps the low 64 bits, so "FFFFFFFFFFFFFFFF"
      // becomes -1, matching signed PGP key ids; input that is not hex throws and ends in the
      // general catch.
      long subkey_id = new BigInteger(subkeyId, 16).longValue();
      PGPSecretKey subKey = secRing.getSecretKey(subkey_id);
      subKey = keyManager.signKey(masterKey, secKey, subKey, false,
                                  PGPSignature.SUBKEY_REVOCATION, null);
      // insertSecretKey returns a new ring, so secRing is reassigned before it is written below.
      secRing = PGPSecretKeyRing.insertSecretKey(secRing, subKey);
      ContentValues subkey = keyManager.getKey(subkeyId);
      subkey.put("revoked", 1);
      Utils.updateKey(keyManager, subkey, true);
      // The ring file is written only after the stored subkey row has been flagged.
      keyManager.writeCertificate(secRing, identity, keyId);

      keyManager.transactionSuccessful();
      alertMsgId = R.string.subkey_revoked_successfully;
    }
    catch (InvalidPasswordException e) {
      Utils.w(TAG, "Password incorrect");
      alertMsgId = R.string.invalid_password;
      // Restore from the backup we just made
      try {
        keyManager.restore(keyManager.getKeyRingFileName(identity,keyId,true));
      }
      catch (Exception f) {
        Utils.e(TAG, f.getMessage(), f);
      }
    }
    catch (Exception e) {
      Utils.e(TAG, e.getMessage(), e);
      alertMsgId = R.string.operation_unsuccessful;
      // Restore from the backup we just made
      try {
        keyManager.restore(keyManager.getKeyRingFileName(identity,keyId,true));
      }
      catch (Exception f) {
        Utils.e(TAG, f.getMessage(), f);
      }
    }
    finally {
      keyManager.endTransaction();
    }
    keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
  }

}
