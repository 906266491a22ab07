/*
 * Signs and/or encrypts a text message held in memory and reports the resulting text. Setters
 * configure the task. xact signs first when a signing key is set, which replaces textMessage with
 * armored, inline-signed text. It then encrypts when encryption keys are set, which replaces the
 * text again with the encrypted output. The final text, or an error string id, goes to
 * notifyActivity and into the returned Result.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.PasswordCache;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SignatureException;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.BCPGOutputStream;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.operator.PGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

public class EncryptMsgTask extends Task {
	
	private static final String TAG = EncryptMsgTask.class.getName();

	EncryptMsgTask(KeyManager keyManager) {
		super(keyManager);
	}

	/**
	 * textMessage is both input and output: each step overwrites it, so running xact a second time
	 * would process the already transformed text.
	 */
	private String textMessage, password;
	private ContentValues[] encKeys;
	private boolean integrityCheck;
	private boolean[] isSecretKeyRing;
	private int encAlgorithm, sigAlgorithm;
	private ContentValues signingKey;
	private PasswordCache passwordCache;
	private Context appContext;

	public void setTextMessage(String payload) {
		this.textMessage = payload;
	}

	public void setEncKeys(ContentValues[] encKeys) {
		this.encKeys = encKeys;
	}

	public void setIntegrityCheck(boolean integrityCheck) {
		this.integrityCheck = integrityCheck;
	}

	public void setIsSecretKeyRing(boolean[] isSecretKeyRing) {
		this.isSecretKeyRing = isSecretKeyRing;
	}

	public void setSigningKey(ContentValues signingKey) {
		this.signingKey = signingKey;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSigAlgorithm(int sigAlgorithm) {
		this.sigAlgorithm = sigAlgorithm;
	}
	
	public void setEncAlgorithm(int encAlgorithm) {
		this.encAlgorithm = encAlgorithm;
	}
	
	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public void setPasswordCache(PasswordCache passwordCache) {
		this.passwordCache = passwordCache;
	}

	@Override
	public void run() {
		
		Utils.v(TAG, "run()");
		xact();
		
	}
	
	/**
	 * With neither a signing key nor encryption keys, the message is returned unchanged and still
	 * reported as a successful encryption.
	 */
	public Result xact() {

		Utils.v(TAG, "xact()");
		
		int alertMsgId;
		
		Bundle addendums = new Bundle();

		Utils.v(TAG, "Message: " + textMessage);

		try {
			
			// Signing comes first, so encryption covers the whole armored signed text, signature
			// included.
			if (signingKey != null) {
				Utils.i(TAG, "Message will be signed");
				signMessage(addendums);
			}
			
			if (encKeys != null) {
				Utils.i(TAG, "Message will be encrypted");
				textMessage = CryptoUtils.encrypt(textMessage, integrityCheck, encKeys, isSecretKeyRing, encAlgorithm, keyManager);
				Utils.d(TAG, textMessage);
			}
			
			addendums.putString("text.message", textMessage);
			alertMsgId = R.string.msg_encryption_successful;
			
		} catch (InvalidPasswordException e) {
			Utils.w(TAG, "Password incorrect");
			alertMsgId = R.string.invalid_password;
			
			// This catch drops the cached password for the signing key's master, or the key
			// itself, and reports that id under keyid.password.
			String keyId = signingKey.getAsString("keyid");
			String masterKeyId = signingKey.getAsString("masterKeyId");
			
			if (passwordCache != null)
				passwordCache.removePassword(masterKeyId != null ? masterKeyId : keyId);
			addendums.putString("keyid.password", masterKeyId != null ? masterKeyId : keyId);
		} catch (UnsupportedHashAlgorithmException e) {
			Utils.w(TAG, "Unsupported hash algorithm: " + e.getMessage());
			alertMsgId = R.string.unsupported_hash_algorithm;
		} catch (Exception e) {
			Utils.e(TAG, e.getMessage(), e);
			alertMsgId = R.string.operation_unsuccessful;
		}

		keyManager.notifyActivity(broadcastIntent, target, alertMsgId, addendums);
		
		return new Result(addendums, alertMsgId);
	}

	/**
	 * Unlocks the signing key, with a password found in the same way as the file task, and writes
	 * the inline signature into an armored buffer. The armored text then replaces textMessage. A
	 * missing password throws InvalidPasswordException before any key is fetched.
	 */
	private void signMessage(Bundle addendums) throws IOException, PGPException, SignatureException, KeyRingException {
		
		Utils.v(TAG, "signMessage()");

		String identity = signingKey.getAsString("identity");
		String keyId = signingKey.getAsString("keyid");
		String masterKeyId = signingKey.getAsString("masterKeyId");
		
		// Parsed from hex to the low 64 bits, e.g. "FFFFFFFFFFFFFFFF" gives -1.
		long id = new BigInteger(keyId, 16).longValue();

		if (masterKeyId == null) {
			Utils.i(TAG, "Encrypting key is master key");
			masterKeyId = keyId;
		}
		
		if (passwordCache != null && password == null)
			password = passwordCache.getPassword(masterKeyId);
		if (password == null)
			throw new InvalidPasswordException();
		
		Utils.d(TAG, "Fetching signing private key: " + keyId);
		PGPSecretKey secKey = keyManager.getKeyFromPrivateCertificate(identity, masterKeyId, id);
		PGPPrivateKey privSigKey = keyManager.getPrivateKey(secKey, password);
		PasswordCache.startService(appContext, masterKeyId, password);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ArmoredOutputStream aos = new ArmoredOutputStream(baos);
		
		PGPContentSignerBuilder contentSignerBuilder = new JcaPGPContentSignerBuilder(secKey.getPublicKey().getAlgorithm(), sigAlgorithm).setProvider("SC");
		PGPSignatureGenerator sGen = CryptoUtils.prepareInlineSig(contentSignerBuilder, privSigKey, privSigKey.getKeyID(), textMessage, sigAlgorithm, aos);

		// The signature packet is encoded onto the same armored stream, after whatever
		// prepareInlineSig has written to it.
		BCPGOutputStream bOut = new BCPGOutputStream(aos);
		sGen.generate().encode(bOut);

		// Closing writes the armor footer, so it must come before the buffer is read out or the
		// text would be cut short.
		aos.close();

		addendums.putString("sig.algorithm", CryptoUtils.getSignatureAlgorithmString(sigAlgorithm));

		textMessage = baos.toString();

		Utils.d(TAG, textMessage);

	}

}
