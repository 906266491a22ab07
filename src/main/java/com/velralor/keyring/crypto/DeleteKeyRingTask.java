package com.velralor.keyring.crypto;

import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.File;

/**
 * Deletes a key ring: its rows in the database, its kept password and its ring file. The keys it
 * certified get their validity recalculated without its certifications.
 */
public class DeleteKeyRingTask extends Task {
  private static final String TAG = DeleteKeyRingTask.class.getName();

  private String identity;
  private String keyId;
  private boolean isSecretKeyRing;
  private int marginalThreshhold;
  private int completeThreshhold;

  DeleteKeyRingTask(KeyManager keyManager) {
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

  void setMarginalThreshhold(int marginalThreshhold) {
    this.marginalThreshhold = marginalThreshhold;
  }

  void setCompleteThreshhold(int completeThreshhold) {
    this.completeThreshhold = completeThreshhold;
  }

  public void run() {
    Utils.v(TAG, "run()");
    Bundle extras = new Bundle();
    // Receivers match the result to their key by this id, whatever the outcome.
    extras.putString("keyid", keyId);
    int alertMsgId;
    keyManager.startTransaction();
    try {
      // Looked up while the master key row still exists, since a legacy file name is resolved
      // through it.
      File keyRingFile = keyManager.getKeyRingFileName(identity, keyId, true);

      Utils.d(TAG, "Recalculating the validity of the keys certified by: " + keyId);
      keyManager.recalculateCertifications(keyId, -1, true, marginalThreshhold,
                                           completeThreshhold);

      // The user ids of the subkeys are found through the subkey rows, so they go first.
      keyManager.deleteCertificationsOf(keyId);
      keyManager.deleteAllUserIds(keyId);
      keyManager.deleteSubkeys(keyId, !isSecretKeyRing);
      keyManager.deleteMasterKey(keyId, !isSecretKeyRing);
      if (isSecretKeyRing) {
        keyManager.deletePassword(keyId);
      }

      // The file goes last, so a failure before it leaves the ring file as the database is
      // restored.
      Utils.d(TAG, "Deleting key ring file: " + keyRingFile);
      if (!keyRingFile.delete()) {
        throw new KeyRingException("Unable to delete: " + keyRingFile);
      }
      new File(keyRingFile.getAbsolutePath() + ".bak").delete();

      keyManager.transactionSuccessful();
      alertMsgId = R.string.keyring_deleted_successfully;
      // Send the broadcast notifying others that our contacts changed
      keyManager.notifyChangePublicKeys(true);
    }
    catch (Exception e) {
      Utils.e(TAG, e.getMessage(), e);
      alertMsgId = R.string.operation_unsuccessful;
    }
    finally {
      keyManager.endTransaction();
    }
    keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
  }

}
