/*
 * Revokes one of the user's own master keys. When the key is marked compromised, it also revokes
 * the key's subkeys and every certification the master key made. run() backs up the key ring file,
 * unlocks the master private key with the set password, adds a self-signed key revocation to the
 * secret key ring and flags the identity row as revoked. In the compromised case it then walks the
 * ring's subkeys and the master key's certifications, updating the ring, the stored rows and the
 * certified keys' validity. The updated ring is written back once at the end, inside a single key
 * manager transaction.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.spongycastle.bcpg.sig.RevocationReasonTags;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;

public class RevokeKeyRingTask extends Task {
  public static final String TAG = RevokeKeyRingTask.class.getName();

  private ContentValues myIdentity;
  private String password;
  /**
   * When true, the revocation carries a key-compromised reason and the cascade over subkeys and
   * certifications runs; when false, only the master key is revoked.
   */
  private boolean isCompromised;
  private int marginalThreshhold;
  private int completeThreshhold;

  RevokeKeyRingTask(KeyManager keyManager) {
    super(keyManager);
  }

  void setMyIdentity(ContentValues myIdentity) {
    this.myIdentity = myIdentity;
  }

  void setPassword(String password) {
    this.password = password;
  }

  void setIsCompromised(boolean isCompromised) {
    this.isCompromised = isCompromised;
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
    int alertMsgId;
    String identity = myIdentity.getAsString("identity");
    String keyId = myIdentity.getAsString("keyid");
    keyManager.startTransaction();
    try {
      // Backs up the same key ring file that both catch blocks restore.
      java.io.File privateCertificateFileName = keyManager.getKeyRingFileName(identity, keyId, true);
      keyManager.backup(privateCertificateFileName);

      PGPSecretKeyRing secRing = keyManager.getPrivateCertificate(identity, keyId);
      PGPSecretKey secKey = secRing.getSecretKey();
      PGPPrivateKey certPrivateKey = keyManager.getPrivateKey(secKey, password);

      Utils.d(TAG, "Revoking master key");
      // Left empty when the key is not compromised, so the revocation signature then carries
      // neither a reason nor an issuer subpacket.
      PGPSignatureSubpacketGenerator ssGen = new PGPSignatureSubpacketGenerator();
      if (isCompromised) {
        Utils.d(TAG, "Adding revocation reason subpacket");
        // The true first argument marks the subpacket as critical, as it does for the issuer
        // subpacket on the next line.
        ssGen.setRevocationReason(true, RevocationReasonTags.KEY_COMPROMISED, "");
        ssGen.setIssuerKeyID(true, secKey.getKeyID());
      }
      // The master key signs itself with KEY_REVOCATION, and the returned key replaces the old one
      // in the ring.
      secKey =
          keyManager.signKey(certPrivateKey, secKey, secKey,
                             PGPSignature.KEY_REVOCATION,
                             ssGen.generate());
      // insertSecretKey returns a new ring, so secRing must be reassigned; the subkey revocations
      // below build on this updated ring.
      secRing = PGPSecretKeyRing.insertSecretKey(secRing, secKey);

      // The stored identity row is flagged here, before the ring itself is written near the end of
      // the try.
      myIdentity.put("revoked", 1);
      Utils.updateKey(keyManager, myIdentity, true);

      if (isCompromised) {
        Utils.d(TAG, "Revoking subkeys");
        Iterator<PGPSecretKey> iter = secRing.getSecretKeys();
        while (iter.hasNext()) {
          PGPSecretKey key = iter.next();
          // The master key was already revoked above with a different signature type, so only
          // subkeys are handled in this loop.
          if (key.isMasterKey())
            continue;
          ContentValues subkey = keyManager.getKey(key.getKeyID());
          // Subkeys whose stored row already says revoked are skipped, so no second revocation
          // signature is added.
          if (subkey.getAsInteger("revoked") == 1) {
            Utils.d(TAG, "Subkey has already been revoked: " + Long
                .toHexString(key.getKeyID()));
            continue;
          }
          // Each subkey gets a SUBKEY_REVOCATION from the master key, and the ring is rebuilt
          // after each one so the next insert starts from it.
          key = keyManager.signKey(certPrivateKey, secKey, key, false,
                                   PGPSignature.SUBKEY_REVOCATION,null);
          secRing = PGPSecretKeyRing.insertSecretKey(secRing, key);
          subkey.put("revoked", 1);
          Utils.updateKey(keyManager, subkey,true);
        }
        Utils.d(TAG, "Revoking certifications made by this master key");
        // Certifications are looked up by this identity's own key id; each entry's certifiedKeyId
        // names a key it certified.
        Map<String, ContentValues> certifications = keyManager.getCertificationsFor(myIdentity
                                                                                     .getAsString("keyid"));
        for (ContentValues cv : certifications.values()) {
          // Get the relevant user ids
          ContentValues signedPublicKey;
          String certifiedKeyId = cv.getAsString("certifiedKeyId");
          List<String> allUserIds = keyManager.getAllUserIds(certifiedKeyId,false);
          signedPublicKey = keyManager.getKey(certifiedKeyId);
          boolean isPrivate = false;
          // A certified key at KEY_TRUST_OWNER is another of the user's own identities, so that
          // certification is revoked in private mode.
          if (signedPublicKey.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
            Utils.d(TAG,
                    "Revoking a certification of one of my own private identities");
            isPrivate = true;
          }
          Utils.d(TAG,
                  "Found a certification by master key we are revoking. Key id: "
                      + certifiedKeyId);
          // Revoke the certification.
          ContentValues cert =
              keyManager.revokeCertification(cv, certPrivateKey,
                                             secKey, allUserIds, signedPublicKey,
                                             isPrivate, System.currentTimeMillis(), 0L);
          // And recalculate the validity of the key being certified if needed
          if (cert.getAsInteger("verified") == 1)
            keyManager.recalculateValidity(signedPublicKey, null, -1, false, cv, marginalThreshhold,
                                           completeThreshhold);
        }
        // Tells the receiving activity that the compromised-key cascade ran.
        extras.putBoolean("key.compromised", true);
      }
      // A single write stores the master revocation and any subkey revocations together, after
      // every step above has completed.
      keyManager.writeCertificate(secRing, identity, keyId);

      keyManager.transactionSuccessful();
      alertMsgId = R.string.contact_revoked_successfully;
      // Send the broadcast notifying others that our contacts changed
      keyManager.notifyChangePublicKeys(true);
    }
    catch (InvalidPasswordException e) {
      Utils.w(TAG, "Password incorrect");
      alertMsgId = R.string.invalid_password;
      // Restore from the backup we just made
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
      // Restore from the backup we just made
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
    keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
  }

}
