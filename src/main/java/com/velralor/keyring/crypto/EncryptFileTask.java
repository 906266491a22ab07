/*
 * Encrypts the file at a content URI, and signs it as well when a signing key is set, into an
 * output file chosen by the key manager, then reports the outcome. Callers fill the task through
 * its setters and then call run or xact. xact works out the base file name and opens the output
 * stream, wrapping it in ASCII armor when asked. It builds a signature generator when a signing
 * key is set, then hands everything to CryptoUtils.encrypt. Each outcome maps to one string
 * resource id, which goes with the addendums bundle to notifyActivity and into the returned
 * Result.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.velralor.keyring.PasswordCache;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

public class EncryptFileTask extends Task {

	public static final String TAG = EncryptFileTask.class.getName();
	
	EncryptFileTask(KeyManager keyManager) {
		super(keyManager);
	}

	private Uri sourceUri;
	private ContentValues[] encKeys;
	private boolean integrityCheck, armored;
	private boolean[] isSecretKeyRing;
	private int compression, encAlgorithm, sigAlgorithm;
	/**
	 * A password set here is used as given; only when it is null is the cache consulted, and the
	 * value found there is stored back into this field.
	 */
	private String password;
	private ContentValues signingKey;
	private PasswordCache passwordCache;
	private Context appContext;
	
	public void setSourceUri(Uri sourceUri) {
		this.sourceUri = sourceUri;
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

	public void setArmored(boolean ascii) {
		this.armored = ascii;
	}

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public void setEncAlgorithm(int encAlgorithm) {
		this.encAlgorithm = encAlgorithm;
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

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public void setPasswordCache(PasswordCache passwordCache) {
		this.passwordCache = passwordCache;
	}
	
	/**
	 * The Result from xact is dropped here, so a caller using run learns the outcome only through
	 * notifyActivity.
	 */
	@Override
	public void run() {
		
		Utils.v(TAG, "run()");
		xact();
		
	}

	public Result xact() {
		
		Utils.v(TAG, "xact()");
		
		int alertMsgId;
		
		Bundle addendums = new Bundle();
		File encFile = null;
		OutputStream os = null, fileStream = null;
		
		try {
			
			// The last path segment becomes the base name, e.g. "/docs/report.pdf" gives
			// "report.pdf"; a path without a slash is used whole, and percent escapes from the
			// encoded path stay in the name.
			String filename = sourceUri.getEncodedPath(), baseFilename = filename;
			int index = filename.lastIndexOf("/");
			if (index != -1)
				baseFilename = filename.substring(index + 1);
			Utils.d(TAG, "Base filename: " + baseFilename);
			encFile = keyManager.getOutputFile(baseFilename, "_enc", armored);

			if (armored) {
				Utils.d(TAG, "Using ASCII armor for output");
				// fileStream keeps a handle on the buffered file stream under the armor wrapper so
				// the finally block can close it too; in the plain branch it stays null.
				ArmoredOutputStream aos = new ArmoredOutputStream(fileStream = new BufferedOutputStream(new FileOutputStream(encFile)));
				aos.setHeader("Version", "PGPKeyRing/2.2.5");
				os = aos;
			} else {
				os = new BufferedOutputStream(new FileOutputStream(encFile));
			}
			
			// Stays null when no signing key is set, and is passed to the encrypt call as is.
			PGPSignatureGenerator sGen = null;
			if (signingKey != null) {
				
				String identity = signingKey.getAsString("identity");
				String keyId = signingKey.getAsString("keyid");
				String masterKeyId = signingKey.getAsString("masterKeyId");

				// Passwords are cached under the master key id, so a key with no masterKeyId entry
				// is treated as its own master.
				if (masterKeyId == null) {
					Utils.i(TAG, "Encrypting key is master key");
					masterKeyId = keyId;
				}

				if (passwordCache != null && password == null)
					password = passwordCache.getPassword(masterKeyId);
				if (password == null)
					throw new InvalidPasswordException();
				
				// The hex key id is parsed to a long keeping the low 64 bits, so
				// "89ABCDEF01234567" becomes a negative long with the same bit pattern.
				long signingKeyId = new BigInteger(keyId, 16).longValue();

				Utils.d(TAG, "Fetching signing private key: " + keyId);
				PGPSecretKey secSigKey = keyManager.getKeyFromPrivateCertificate(identity, masterKeyId, signingKeyId);
				PGPPrivateKey privSigKey = keyManager.getPrivateKey(secSigKey, password);
				// The password goes to the cache service only after getPrivateKey has returned.
				PasswordCache.startService(appContext, masterKeyId, password);

				Utils.d(TAG, "Creating and initializing signature generator; using hash algorithm: " + sigAlgorithm);
				try {
					// The signer pairs the key's public-key algorithm with the chosen hash id; a
					// PGPException from building or initialising it is reported as an unsupported
					// hash algorithm.
					sGen = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(secSigKey.getPublicKey().getAlgorithm(), sigAlgorithm).setProvider("SC"));
					sGen.init(PGPSignature.BINARY_DOCUMENT, privSigKey);
				} catch (PGPException e) {
					throw new UnsupportedHashAlgorithmException(e.getMessage());
				}

				PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
				// Both the issuer key id and the creation time go into the hashed area and are
				// flagged critical.
				spGen.setIssuerKeyID(true, secSigKey.getKeyID());
				spGen.setSignatureCreationTime(true, new Date());
	   		   	sGen.setHashedSubpackets(spGen.generate());
	   		   	
				addendums.putString("sig.algorithm", CryptoUtils.getSignatureAlgorithmString(sigAlgorithm));
				
			}

			CryptoUtils.encrypt(sourceUri, os, integrityCheck, encKeys, isSecretKeyRing, compression, encAlgorithm, null, sGen, keyManager);
			
			// The output path is added only when encryption returned normally.
			addendums.putString("filename", encFile.getAbsolutePath());
			alertMsgId = R.string.file_encryption_successful;

		} catch (FileNotFoundException e) {
			Utils.w(TAG, "File not found: " + e.getMessage());
			alertMsgId = R.string.file_not_found;
		} catch (InvalidPasswordException e) {
			Utils.w(TAG, "Password incorrect");
			alertMsgId = R.string.invalid_password;

			// The cached password for the master key, or the key itself if it has no master, is
			// dropped, and its id is put under keyid.password so the receiver can tell which key's
			// password failed.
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
		} finally {
			// Closing flushes the buffer and, when armored, writes the armor footer. It runs on
			// every path so the file handle is released; the armor wrapper leaves the file open.
			if (os != null) {
				try {
					os.close();
					if (fileStream != null)
						fileStream.close();
				} catch (IOException e) {
					Utils.e(TAG, e.getMessage(), e);
				}
			}
		}
		
		// A failure before any byte was written leaves an empty output file, which is removed; a
		// partly written file of nonzero length is kept.
		if ((encFile != null) && encFile.exists() && (encFile.length() == 0))
			encFile.delete();
		
		keyManager.notifyActivity(broadcastIntent, target, alertMsgId, addendums);
		
		return new Result(addendums, alertMsgId);
	}
	
}
