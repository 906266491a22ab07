/*
 * Certifies another key ring's primary user ID with one of my own master keys, inside a
 * key-manager transaction. The setters name the ring to certify, my signing identity and key, its
 * password, and whether the target is a secret ring. run signs the target master key, stores the
 * updated certificate and a certification record, marks the target fully valid and notifies the
 * activity. The target's ring file is backed up first and restored on failure.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.util.Date;

import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;

public class CertifyKeyRingTask extends Task {
	private static final String TAG = CertifyKeyRingTask.class.getName();
	private ContentValues identityToCertify;
	private String myIdentity;
	private String myKeyId;
	private String password;
	private boolean isSecretKeyRing;

	CertifyKeyRingTask(KeyManager keyManager) {
		super(keyManager);
	}

	void setIdentityToCertify(ContentValues identityToCertify) {
		this.identityToCertify = identityToCertify;
	}

	void setMyIdentity(String myIdentity) {
		this.myIdentity = myIdentity;
	}

	void setMyKeyId(String myKeyId) {
		this.myKeyId = myKeyId;
	}

	void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Chooses whether run loads and updates the target as a private or a public certificate; the
	 * value is also passed on to Utils.updateKey.
	 */
	void setIsSecretKeyRing(boolean isSecretKeyRing) {
		this.isSecretKeyRing = isSecretKeyRing;
	}

	public void run() {
		Utils.v(TAG, "run()");
		// Only the target's primary user ID is certified, not any other user IDs it has.
		String userIdToCertify = keyManager.getPrimaryUserId(identityToCertify
				.getAsString("keyid"));

		Utils.d(TAG, "User id to certify: " + userIdToCertify);

		int alertMsgId;
		Bundle extras = new Bundle();
		keyManager.startTransaction();
		String identity = identityToCertify.getAsString("identity");
		String keyid = identityToCertify.getAsString("keyid");
		try {
			PGPSecretKey myPrivateKey = keyManager
					.getMasterFromPrivateCertificate(myIdentity, myKeyId);

			// Compares my master key ID, as uppercase hex, with the target's keyid; e.g.
			// 0x1A2B3C4D5E6F7081 gives "1A2B3C4D5E6F7081". On a match, the return still runs the
			// finally block, so the transaction ends without being marked successful and no
			// notification is sent.
			if (Long.toHexString(myPrivateKey.getKeyID()).toUpperCase()
					.equals(keyid.toUpperCase())) {
				Utils.w(TAG, "I have already certified myself");
				return;
			}

			keyManager.backup(keyManager.getKeyRingFileName(identity, keyid,
					true));

			ContentValues cert;
			if (isSecretKeyRing) {
				Utils.d(TAG, "Certifying one of my own identities");
				PGPSecretKey key = keyManager.getMasterFromPrivateCertificate(
						identity, keyid);
				key = keyManager.signKey(myPrivateKey, key, userIdToCertify,
						PGPSignature.DEFAULT_CERTIFICATION, password);
				keyManager.updateCertificate(key, identity, keyid);
				// Records my key as signer and the target key as signed, with the current time in
				// milliseconds; the inserted row is returned and later sent in the extras.
				cert = (keyManager.insertCertification(
						Long.toHexString(myPrivateKey.getKeyID()),
						Long.toHexString(key.getKeyID()),
						PGPSignature.DEFAULT_CERTIFICATION,
						1, new Date()
								.getTime(), 0));
			} else {
				PGPPublicKey key = keyManager.getMasterFromPublicCertificate(
						identity, keyid);
				key = keyManager.signKey(myPrivateKey, key, userIdToCertify,
						PGPSignature.DEFAULT_CERTIFICATION, password);
				keyManager.updateCertificate(key, identity, keyid);
				cert = (keyManager.insertCertification(
						Long.toHexString(myPrivateKey.getKeyID()),
						Long.toHexString(key.getKeyID()),
						PGPSignature.DEFAULT_CERTIFICATION,
						1, new Date()
								.getTime(), 0));

			}
			// These fields go only into the record placed in the broadcast extras; it is not
			// written again here after the puts.
			cert.put("trustLevel", Utils.KEY_TRUST_OWNER);
			cert.put("identity", myIdentity);
			cert.put("keyRevoked", 0);
			// Certifying the target makes its validity complete; this is saved through
			// Utils.updateKey before the transaction is marked successful.
			identityToCertify.put("validity", Utils.KEY_VALIDITY_COMPLETE);
			Utils.updateKey(keyManager, identityToCertify, isSecretKeyRing);

			keyManager.transactionSuccessful();
			alertMsgId = R.string.contact_certified_successfully;
			keyManager.notifyChangePublicKeys(true);
			extras.putParcelable("new.certification", cert);
		} catch (InvalidPasswordException e) {
			Utils.w(TAG, "Password incorrect");
			alertMsgId = R.string.invalid_password;
			try {
				keyManager.restore(keyManager
						.getKeyRingFileName(identity, keyid, true));
			} catch (Exception f) {
				Utils.e(TAG, f.getMessage(), f);
			}
		} catch (Exception e) {
			Utils.e(TAG, e.getMessage(), e);
			alertMsgId = R.string.operation_unsuccessful;
			try {
				keyManager.restore(keyManager
						.getKeyRingFileName(identity, keyid, true));
			} catch (Exception f) {
				Utils.e(TAG, f.getMessage(), f);
			}
		} finally {
			keyManager.endTransaction();
		}

		keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
	}
}
