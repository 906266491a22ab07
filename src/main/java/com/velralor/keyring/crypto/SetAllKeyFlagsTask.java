/*
 * Recomputes the stored key flag columns for every master key and subkey from the flags in their
 * signatures. run() walks all master keys, loading each from the private ring when the row's trust
 * level marks it as the user's own and from the public ring otherwise. It then updates the master
 * row and each of its subkey rows through updateKey. updateKey reads the hashed key flags from a
 * self-certification or subkey binding, derives the certify, sign and encrypt columns and, for
 * subkeys, copies the master's user ids to the subkey. Everything runs in one transaction, and any
 * exception ends the pass with a log entry.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.Utils;

import java.math.BigInteger;
import java.util.List;

import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureSubpacketVector;

public class SetAllKeyFlagsTask extends Task {
  public static final String TAG = SetAllKeyFlagsTask.class.getName();

  SetAllKeyFlagsTask(KeyManager keyManager) {
    super(keyManager);
  }

  public void run() {
    Utils.v(TAG, "run()");
    keyManager.startTransaction();
    try {
      List<ContentValues> masterKeys = keyManager.getAllMasterKeys();
      for (ContentValues masterKey : masterKeys) {
        boolean isSecretKeyRing = false;
        String identity = masterKey.getAsString("identity");
        String keyId = masterKey.getAsString("keyid");
        PGPPublicKey pubKey = null;
        // Owner trust means the user holds the secret key, so its private ring is read and every
        // subkey below is looked up there too.
        if (masterKey.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
          isSecretKeyRing = true;
          pubKey = keyManager.getMasterFromPrivateCertificate(identity, keyId).getPublicKey();
        }
        else {
          pubKey = keyManager.getMasterFromPublicCertificate(identity, keyId);
        }
        // A null subkey and a null user id list select the master-key branch in updateKey.
        updateKey(pubKey, null, masterKey, keyId, null, isSecretKeyRing);
        List<ContentValues> subkeys = keyManager.getAllSubkeysOfMasterKey(keyId);
        PGPPublicKey subkey;
        for (ContentValues subkeyContent : subkeys) {
          String subkeyId = subkeyContent.getAsString("keyid");
          if (isSecretKeyRing) {
            subkey =
                keyManager.getKeyFromPrivateCertificate(identity, keyId, new BigInteger(subkeyId,
                                                                                        16).longValue())
                    .getPublicKey();
          }
          else {
            subkey =
                keyManager.getKeyFromPublicCertificate(identity, keyId, new BigInteger(subkeyId,
                                                                                       16).longValue());
          }
          // User ids are fetched by the master key's id, so each subkey is given the master's user
          // ids.
          List<String> allUserIds = keyManager.getAllUserIds(pubKey.getKeyID(), true);
          updateKey(pubKey, subkey, subkeyContent, subkeyId, allUserIds, isSecretKeyRing);
        }
      }
      // Reached only if every key updated; an exception on any key skips this, and no activity is
      // notified either way.
      keyManager.transactionSuccessful();
    }
    catch (Exception e) {
      Utils.e(TAG, e.getMessage(), e);
    }
    finally {
      keyManager.endTransaction();
    }
  }

  /**
   * With subKey null, flags come from the master key's self-certification of its primary user id;
   * otherwise they come from the first SUBKEY_BINDING signature on subKey by the master key.
   * allUserIds is read only in the subkey case.
   */
  public void updateKey(PGPPublicKey masterKey, PGPPublicKey subKey,
                        ContentValues key, String keyId, List<String> allUserIds,
                        boolean isSecretKeyRing) throws KeyRingException {
    Utils.v(TAG, "updateKey()");
    PGPSignature sig = null;
    if (subKey == null) {
      String primaryUserId = keyManager.getPrimaryUserId(keyId);
      sig = keyManager.getCertification(masterKey, primaryUserId, masterKey);
    }
    else {
      sig =
          keyManager.getCertification(subKey, masterKey.getKeyID(),
                                      PGPSignature.SUBKEY_BINDING).get(0);
    }
    // A missing signature leaves the row untouched and returns without error, as does a signature
    // with no hashed subpackets below.
    if (sig == null) {
      Utils.w(TAG, "Can't find certification with key flags on key: "
          + keyId + "; ignoring ");
      return;
    }
    PGPSignatureSubpacketVector pv = sig.getHashedSubPackets();
    if (pv == null) {
      Utils.w(TAG, "Can't find any hashed subpackets on key: "
          + keyId + "");
      return;
    }
    // Example: flags 0x03 (CERTIFY_OTHER plus SIGN_DATA) set canCertify and canSign to 1 and
    // canEncrypt to 0.
    int keyFlags = pv.getKeyFlags();
    Utils.i(TAG, "Key: " + keyId
        + ": flags: " + keyFlags);
    boolean canCertify = false;
    boolean canSign = false;
    boolean canEncrypt = false;
    if ((keyFlags & KeyFlags.CERTIFY_OTHER) != 0) {
      Utils.i(TAG, "Key: " + keyId
          + " can certify");
      canCertify = true;
    }
    if ((keyFlags & KeyFlags.SIGN_DATA) != 0) {
      Utils.i(TAG, "Key: " + keyId
          + " can sign");
      canSign = true;
    }
    // Either of the two encryption flags is enough to set canEncrypt.
    if ((keyFlags & KeyFlags.ENCRYPT_COMMS) != 0
        || (keyFlags & KeyFlags.ENCRYPT_STORAGE) != 0) {
      Utils
          .i(TAG, "Key: " + keyId
              + " can encrypt");
      canEncrypt = true;
    }

    // The raw flag value is stored alongside the three derived columns, which are written as 1 or
    // 0.
    key.put("keyFlags", keyFlags);
    key.put("canCertify", canCertify ? 1 : 0);
    key.put("canSign", canSign ? 1 : 0);
    key.put("canEncrypt", canEncrypt ? 1 : 0);
    Utils.updateKey(keyManager, key,isSecretKeyRing);
    if (subKey != null) {
      // Each master user id row is re-read so its primary and revoked state carry over to the
      // subkey's entry.
      for (String userId : allUserIds) {
        Utils.d(TAG, "Adding an entry in user id table for subkey: " + keyId + ": user id: " + userId);
        ContentValues cv = keyManager.getUserId(masterKey.getKeyID(), userId);
        keyManager.insertUserId(subKey.getKeyID(), cv.getAsString("userid"), cv
            .getAsInteger("isprimary").intValue() == 1, cv.getAsInteger("revoked")
            .intValue() == 1);
      }
    }
  }

}
