/*
 * Revokes a certification that one of the user's own private keys made on another key. Callers set
 * the signing identity, the certification row, the password and the two trust thresholds before
 * run(). run() then backs up a key ring file, unlocks the certifying private key and asks the key
 * manager to issue the revocation. It recalculates the certified key's validity when the result is
 * verified. All work sits inside one key manager transaction, and the activity gets a string
 * resource id plus the certified key id.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.util.List;

import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;

public class RevokeCertificationTask extends Task {
  private static final String TAG = RevokeCertificationTask.class.getName();

  /**
   * Row for the private identity whose master key made the certification; run() reads only its
   * "identity" and "keyid" values.
   */
  private ContentValues myIdentity;
  /**
   * Row describing the certification; only its "certifiedKeyId" value is read, naming the key that
   * was certified.
   */
  private ContentValues certification;
  private String password;
  /**
   * Both thresholds are passed unchanged to validity recalculation; this class does not check
   * their range.
   */
  private int marginalThreshhold;
  private int completeThreshhold;

  RevokeCertificationTask(KeyManager keyManager) {
    super(keyManager);
  }

  void setMyIdentity(ContentValues myIdentity) {
    this.myIdentity = myIdentity;
  }

  void setCertification(ContentValues certification) {
    this.certification = certification;
  }

  void setPassword(String password) {
    this.password = password;
  }

  void setMarginalThreshhold(int marginalThreshhold) {
    this.marginalThreshhold = marginalThreshhold;
  }

  void setCompleteThreshhold(int completeThreshhold) {
    this.completeThreshhold = completeThreshhold;
  }

  public void run() {
    Utils.v(TAG, "run()");
    Bundle extras = new Bundle();
    // Still false when getAllUserIds is called below; it is reassigned from the certified key's
    // trust level only after that call.
    boolean forPrivate = false;
    int alertMsgId;
    String identity = myIdentity.getAsString("identity");
    String keyId = myIdentity.getAsString("keyid");
    String certifiedKeyId = certification.getAsString("certifiedKeyId");
    // Put in before the transaction starts so the activity receives the key id on the failure
    // paths too.
    extras.putString("certification", certifiedKeyId);
    keyManager.startTransaction();
    try {
      java.io.File privateCertificateFileName = keyManager.getKeyRingFileName(identity, keyId, false);
      keyManager.backup(privateCertificateFileName);

      PGPSecretKeyRing secRing = keyManager.getPrivateCertificate(identity, keyId);
      PGPSecretKey secKey = secRing.getSecretKey();
      PGPPrivateKey certPrivateKey = keyManager.getPrivateKey(secKey, password);

      List<String> allUserIds = keyManager.getAllUserIds(certifiedKeyId, forPrivate);

      // Now revoke the certification.
      ContentValues cert;
      ContentValues signedPublicKey = keyManager.getKey(certifiedKeyId);
      // A certified key at KEY_TRUST_OWNER is one of the user's own identities, so the revocation
      // is made in private mode.
      forPrivate = signedPublicKey.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER;
      if (forPrivate) {
        Utils.i(TAG, "Revoking a certification of one of my other private identities");
      }
      long revocationTimestamp = System.currentTimeMillis();
      cert = keyManager.revokeCertification(certPrivateKey, secKey, allUserIds, signedPublicKey,
                                            forPrivate, revocationTimestamp, 0L);
      // Validity is recomputed only when the returned row has verified equal to 1; the null, -1
      // and false arguments are passed as shown.
      if (cert.getAsInteger("verified") == 1)
        keyManager.recalculateValidity(signedPublicKey, null, -1, false, cert, marginalThreshhold,
                                       completeThreshhold);

      // Mark the transaction as successful
      keyManager.transactionSuccessful();
      alertMsgId = R.string.certification_revoked_successfully;
      keyManager.notifyChangePublicKeys(true);
    }
    catch (InvalidPasswordException e) {
      Utils.w(TAG, "Password incorrect");
      alertMsgId = R.string.invalid_password;
      try {
        keyManager.restore(keyManager.getKeyRingFileName(identity, keyId, true));
      }
      catch (Exception f) {
        Utils.e(TAG, f.getMessage(), f);
      }
    }
    catch (Exception e) {
      Utils.e(TAG, e.getMessage(), e);
      alertMsgId = R.string.operation_unsuccessful;
      try {
        keyManager.restore(keyManager.getKeyRingFileName(identity, keyId, true));
      }
      catch (Exception f) {
        Utils.e(TAG, f.getMessage(), f);
      }
    }
    finally {
      keyManager.endTransaction();
    }
    // Every path through the try or a catch assigns alertMsgId, so it is always set by the time it
    // is sent.
    keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
  }

}
