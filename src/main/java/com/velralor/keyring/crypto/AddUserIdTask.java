/*
 * Adds a new user ID to a stored secret key ring inside one key-manager transaction. The setters
 * supply the target identity, name, email and password; run then signs the ID with the master
 * private key, records it for the master key and its subkeys, and writes the ring back. The ring
 * file is backed up first and restored on failure.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.File;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;

public class AddUserIdTask extends Task {
	private static final String TAG = AddUserIdTask.class.getName();
	private ContentValues myIdentity;
	private String name;
	private String email;
	private String password;

	AddUserIdTask(KeyManager keyManager) {
		super(keyManager);
	}

	/**
	 * Must be set before run; its "identity" and "keyid" values locate the key ring file and the
	 * certificate to change.
	 */
	void setIdentity(ContentValues myIdentity) {
		this.myIdentity = myIdentity;
	}

	void setName(String name) {
		this.name = name;
	}

	void setEmail(String email) {
		this.email = email;
	}

	void setPassword(String password) {
		this.password = password;
	}

	public void run() {
		Utils.v(TAG, "run()");
		int alertMsgId;
		Bundle extras = new Bundle();
		keyManager.startTransaction();
		String identity = myIdentity.getAsString("identity");
		String keyid = myIdentity.getAsString("keyid");
		try {
			String userId = Utils.getUserId(name, email);
			Utils.d(TAG, "UserId to add: " + userId);
			File keyRingFile = keyManager.getKeyRingFileName(identity, keyid,
					true);
			// Backed up before any change, so either catch block can restore this same file if a
			// later step throws.
			keyManager.backup(keyRingFile);
			PGPSecretKeyRing secretKeyRing = keyManager.getPrivateCertificate(
					identity, keyid);
			PGPSecretKey masterSecretKey = secretKeyRing.getSecretKey();

			PGPPrivateKey masterPrivateKey = keyManager.getPrivateKey(
					masterSecretKey, password);
			PGPPublicKey masterPublicKey = masterSecretKey.getPublicKey();
			// Builds a copy of the master public key that carries a certification of the new user
			// ID; replacePublicKey and insertSecretKey then carry that copy into the secret key
			// ring.
			PGPPublicKey newMaster = keyManager.signKey(masterPrivateKey,
					masterPublicKey, userId, false, 0);

			masterSecretKey = PGPSecretKey.replacePublicKey(masterSecretKey,
					newMaster);
			secretKeyRing = PGPSecretKeyRing.insertSecretKey(secretKeyRing,
					masterSecretKey);

			ContentValues userIdRecord = keyManager.insertUserId(
					newMaster.getKeyID(), userId, false);

			// Also add the user id to each subkey
			List<ContentValues> subkeys = keyManager
					.getAllSubkeysOfMasterKey(newMaster.getKeyID());

			// Key IDs are hex strings. BigInteger then longValue keeps IDs with the top bit set,
			// e.g. "FFFFFFFFFFFFFFFF" becomes -1, where Long.parseLong would throw. The TreeSet
			// also drops duplicate IDs, so each subkey gets one record.
			Set<Long> subkeysIdInDatabase = new TreeSet<Long>();
			for (ContentValues subkey : subkeys) {
				subkeysIdInDatabase.add(new BigInteger(subkey
						.getAsString("keyid"), 16).longValue());
			}

			for (Long subId : subkeysIdInDatabase) {
				keyManager.insertUserId(subId, userId, false);
			}

			// Written only after every database insert has succeeded, and before the transaction
			// is marked successful.
			keyManager.writeCertificate(secretKeyRing, identity, keyid);
			keyManager.transactionSuccessful();
			alertMsgId = R.string.user_id_added_successfully;
			extras.putParcelable("userid", userIdRecord);

		} catch (InvalidPasswordException e) {
			Utils.w(TAG, "Password incorrect");
			alertMsgId = R.string.invalid_password;

			try {
				File keyRingFile = keyManager.getKeyRingFileName(identity,
						keyid, true);
				keyManager.restore(keyRingFile);
			} catch (Exception f) {
				Utils.e(TAG, f.getMessage(), f);
			}

		} catch (Exception e) {
			Utils.e(TAG, e.getMessage(), e);
			alertMsgId = R.string.operation_unsuccessful;

			try {
				File keyRingFile = keyManager.getKeyRingFileName(identity,
						keyid, true);
				keyManager.restore(keyRingFile);
			} catch (Exception f) {
				Utils.e(TAG, f.getMessage(), f);
			}

		} finally {
			keyManager.endTransaction();
		}

		// Runs on success and on both failure paths; only the message ID and, on success, the new
		// user ID record differ.
		keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
	}

}
