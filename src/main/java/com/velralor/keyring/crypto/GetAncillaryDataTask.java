/*
 * Collects the data shown with one master key into a single AncillaryData object: the row itself,
 * its secondary user ids, the values of getCertificationsFor and getCertificationsOf, and its
 * subkeys. The object is then stored through Utils.setData. setMasterKey must be called before
 * run(), and any failure is logged and reported as operation_unsuccessful.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;

import com.velralor.keyring.AncillaryData;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

class GetAncillaryDataTask extends Task {

    public static final String TAG = GetAncillaryDataTask.class.getName();
    private ContentValues masterKey;
    private boolean isSecretKeyRing;

    void setMasterKey(ContentValues masterKey) {
        this.masterKey = masterKey;
    }


    void setIsSecretKeyRing(boolean isSecretKeyRing) {
        this.isSecretKeyRing = isSecretKeyRing;
    }

    GetAncillaryDataTask(KeyManager keyManager) {
        super(keyManager);
    }

    @Override
    public void run() {
        Utils.v(TAG, "run()");

        int alertMsgId;

        try {
            // The key id comes from the row's keyid column; a null row or a failing lookup lands
            // in the catch, so setData is not called then.
            String keyId = masterKey.getAsString("keyid");

            AncillaryData data = new AncillaryData();
            data.setMasterKey(masterKey);
            data.setSecondaryUserIds(keyManager.getSecondaryUserIdValues(keyId));
            data.setCertificationsFor(keyManager.getCertificationsFor(keyId).values());
            data.setCertificationsOf(keyManager.getCertificationsOf(keyId).values());
            data.setSubkeys(keyManager.getSubkeys(keyId, !isSecretKeyRing));

            Utils.setData(data);

            alertMsgId = R.string.success;
        } catch (Exception e) {
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.operation_unsuccessful;
        }

        keyManager.notifyActivity(broadcastIntent, target, alertMsgId);
    }
}
