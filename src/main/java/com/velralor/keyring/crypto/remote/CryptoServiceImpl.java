/*
 * Exposes signing, encryption, decryption and verification to other apps through a binder stub.
 * Each request becomes a task from the inherited task factory, and the task's alert-message
 * resource id is mapped onto numeric codes in an EncryptResponse or DecryptResponse. onCreate
 * binds three local services: the password cache, the keyserver manager and the NFC service. Their
 * callbacks fill the matching fields and clear them on disconnect, so until a binding completes
 * the field reads as null. When a signing or decryption key is not in the local database, the
 * flows fall back to a configured NFC key, running a password challenge before the NFC task and
 * broadcasting an NFC disconnect after failures. Decrypt and verify paths that report unknown
 * signer keys look them up on a keyserver and then run once more with the lookup-performed flag
 * set.
 */
package com.velralor.keyring.crypto.remote;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.velralor.keyring.PasswordCache;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.CryptoUtils;
import com.velralor.keyring.crypto.DecryptFileTask;
import com.velralor.keyring.crypto.DecryptMsgTask;
import com.velralor.keyring.crypto.EncryptFileTask;
import com.velralor.keyring.crypto.EncryptMsgTask;
import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.crypto.Result;
import com.velralor.keyring.crypto.SignTask;
import com.velralor.keyring.crypto.VerifyTask;
import com.velralor.keyring.crypto.nfc.ChallengeTask;
import com.velralor.keyring.crypto.nfc.NfcDecryptFileTask;
import com.velralor.keyring.crypto.nfc.NfcDecryptMsgTask;
import com.velralor.keyring.crypto.nfc.NfcService;
import com.velralor.keyring.crypto.nfc.NfcSignFileTask;
import com.velralor.keyring.crypto.nfc.NfcSignMsgTask;
import com.velralor.keyring.keyserver.KeyserverManager;
import com.velralor.keyring.keyserver.TooManyLookupsException;
import com.velralor.keyring.remote.CryptoService;
import com.velralor.keyring.remote.DecryptResponse;
import com.velralor.keyring.remote.EncryptResponse;
import com.velralor.keyring.remote.ImportResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.apache.commons.io.IOUtils;

/*
 * Remote crypto service. Result codes: encrypt results 1 = success, 2 = invalid password,
 * 3 = unsuccessful, 4 = NFC failure; decrypt results additionally use 5 = decryption key not present.
 */
public final class CryptoServiceImpl extends KeyManager {

	/**
	 * Log tag for every log call in the outer class; the stub's methods log under the stub's own
	 * class name instead.
	 */
	private final static String TAG = CryptoServiceImpl.class.getName();
	/**
	 * Filled by the connection callback in onCreate and nulled on disconnect. It is handed to
	 * every task, and the NFC paths read a cached password from it when the caller passed none.
	 */
	private PasswordCache passwordCache;
	private ServiceConnection passwordCacheConn;

	/**
	 * Read only by doKeyLookup. While it is null, lookups report false and the decrypt and verify
	 * flows keep whatever result the first task produced.
	 */
	private KeyserverManager keyserverManager;
	private ServiceConnection keyserverManagerConn;

	/**
	 * Passed to every NFC task and to ChallengeTask; it stays null until the NFC binding
	 * completes.
	 */
	private NfcService nfcService;
	private ServiceConnection nfcServiceConn;

	@Override
	public IBinder onBind(final Intent intent) 
	{
		// Each bind gets a fresh stub, but every stub delegates to this one service instance, so
		// all clients share the three bound-service fields.
		return new CryptoServiceStub();
	}

	@Override
	public void onCreate() 
	{
		Utils.v(TAG, "onCreate()");
		// The superclass is set up first. The bindings below complete asynchronously, so each
		// field stays null until its onServiceConnected runs.
		super.onCreate();

		// bind to the service for password caching
		passwordCacheConn = new ServiceConnection() 
		{
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) 
			{
				Utils.d(TAG, "Password cache (service) has been connected to");
				// The cast works only when the service runs in this process and hands back its
				// LocalBinder; any other binder type throws ClassCastException here.
				passwordCache = ((PasswordCache.LocalBinder) service).getService();
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				Utils.d(TAG, "PasswordCache (service) has been disconnected from");
				passwordCache = null;
			}
		};
		// BIND_AUTO_CREATE starts the service if it is not running. The connection object is kept
		// in a field so that onDestroy can unbind exactly this binding.
		this.bindService(new Intent(this, PasswordCache.class), 
				passwordCacheConn, Context.BIND_AUTO_CREATE);
		
		// bind service for keyserver management and service
		keyserverManagerConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) 
			{
				Utils.d(TAG, "Keyserver manager (service) has been connected to");
				keyserverManager = ((KeyserverManager.LocalBinder) service)
						.getService();
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				Utils.d(TAG, "Keyserver manager (service) has been disconnected from");
				keyserverManager = null;
			}
		};
		this.bindService(new Intent(this, KeyserverManager.class), 
				keyserverManagerConn, Context.BIND_AUTO_CREATE);
		
		// bind service for NFC management and service
		nfcServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) 
			{
				Utils.d(TAG, "NFC (service) has been connected to");
				nfcService = ((NfcService.LocalBinder) service).getService();
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				Utils.d(TAG, "NFC (service) has been disconnected from");
				nfcService = null;
			}
		};
		this.bindService(new Intent(this, NfcService.class), 
				nfcServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() 
	{
		Utils.v(TAG, "onDestroy()");
		// Each unbind sits in its own try block, so a failure for one service, such as
		// unbindService throwing IllegalArgumentException for a connection that is not registered,
		// does not stop the other two from being released.
		super.onDestroy();
		
		try 
		{
			if(passwordCacheConn != null) 
			{
				unbindService(passwordCacheConn);
			}
		} 
		catch (final Exception e) 
		{
			Utils.w(TAG, "Unable to unbind from PasswordCache service: " + e.getMessage());
		}
		
		try 
		{
			if(keyserverManagerConn != null) 
			{
				unbindService(keyserverManagerConn);
			}
		} 
		catch (final Exception e) 
		{
			Utils.w(TAG, "Unable to unbind from KeyserverManager service: " + e.getMessage());
		}
		
		try 
		{
			if(nfcServiceConn != null) 
			{
				unbindService(nfcServiceConn);
			}
		} 
		catch (final Exception e) 
		{
			Utils.w(TAG, "Unable to unbind from NFC service: " + e.getMessage());
		}
	}
	
	@SuppressWarnings("deprecation")
	private EncryptResponse signWithPassword(final String sourceFile,
			final long signingKey, final String sigAlgo, final String password) 
	{
		Utils.v(TAG, "signWithPassword()");
		final EncryptResponse result = new EncryptResponse();
		// The result starts at 3 (unsuccessful). Every early return and every caught exception
		// therefore reports failure unless a later branch overrides it.
		result.setResult(3);
		
		// #1 validate input
		if((sourceFile == null) || (sourceFile.length() == 0))
		{
			result.setError("Source file required");
			return result;
		}
		
		// These preference reads and the integer parse below run before the try block, so a
		// NumberFormatException from a non-numeric stored value is not turned into an error
		// response.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// An explicit algorithm name is mapped by CryptoUtils; with no name, the stored preference
		// string is parsed as an integer, using the default shown when it is unset.
		int sigAlg = (sigAlgo != null) ? CryptoUtils.getSignatureAlgorithm(sigAlgo)
				: Integer.valueOf(prefs.getString("pref.sig.algorithm", "8"));
		// The response echoes the caller's name unchanged when one was given, and otherwise the
		// name derived back from the numeric id, so the caller can see which algorithm was
		// applied.
		result.setSigAlg((sigAlgo != null) ? sigAlgo : CryptoUtils.getSignatureAlgorithmString(sigAlg));
		
		try 
		{
			// if signing key ID is an empty value
			if(signingKey == 0) 
			{
				result.setError("No signing key provided");
			} 
			else 
			{
				// In encryptWithPassword a hit with the flag false is marked as a secret key ring,
				// so this lookup searches only the secret keys that signing needs.
				final ContentValues signingKeyData = this.getKey(signingKey, false);
				
				// if signing key not in database
				if((signingKeyData == null)) 
				{
					// The requested id only serves to find that no local secret key exists; the
					// configured NFC id is then used as is. The call below passes encAlgo -1 and
					// cleartext true with no recipients, so it asks for a plain armored signature
					// returned as text.
					String nfcSigningKeyId = Utils.getNfcSigningKeyId();
					
					// if an NFC signing key is configured, sign with it
					if(nfcSigningKeyId != null) 
					{
						// sign operation via NFC, unencrypted
						nfcSignFile(sourceFile, sigAlg, -1, nfcSigningKeyId, password, true, null, null, result);
					}
					// otherwise denies request
					else 
					{
						result.setError("I don't have access to that signing key");
					}
				}
				// otherwise initiates standard flow
				else 
				{
					// The factory returns a generic task chosen by name, so this cast relies on
					// "Sign" producing a SignTask; a mismatch throws ClassCastException, which the
					// catch below reports.
					final SignTask task = (SignTask) this.taskFactory.getTask("Sign", this);
	
					task.setSourceUri(Uri.parse(sourceFile));
					task.setPassword(password);
					task.setSigAlgorithm(sigAlg);
					task.setSigningKey(signingKeyData);
					task.setWantData(true);
					// The success branch reads the signature bytes from the extras under "sig" and
					// decodes them as US-ASCII, which relies on the armored output requested here.
					task.setArmored(true);
					task.setAppContext(this.getApplicationContext());
					task.setPasswordCache(this.passwordCache);					
	
					// xact runs the task synchronously on the binder thread, so the calling app
					// waits for it. The outcome arrives only as an alert-message resource id plus
					// a Bundle of extras.
					final Result signResult = task.xact();
	
					final int alertMsgId = signResult.getAlertMsgId();
					final Bundle extras = signResult.getExtras();
	
					if(alertMsgId == R.string.signed_successfully) 
					{
						byte[] signedMessage = extras.getByteArray("sig");
						// US-ASCII is a charset that every Java platform must support, so the
						// declared UnsupportedEncodingException does not arise for this name.
						String signedText = new String(signedMessage, "US-ASCII");
						result.setPayload(signedText);
						result.setResult(1);
					} 
					else if(alertMsgId == R.string.invalid_password) 
					{
						result.setResult(2);
					} 
					else 
					{
						// Any other alert id becomes its localised string, so the error text
						// follows the device locale while the result code stays 3.
						result.setError(getResources().getString(alertMsgId));
					}
				}
			}
		} 
		catch (final Exception e) 
		{
			// The result stays 3 and the message gets a prefix; getMessage may be null, which
			// gives the text "Unable to process request: null".
			Utils.e(TAG, e.getMessage(), e);
			result.setError("Unable to process request: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Encrypts a text message to the given recipients and optionally signs it. A null encryptIds
	 * leaves both key arrays null for the task, and a signKeyId of 0 means no signature.
	 */
	private EncryptResponse encryptWithPassword(final String message,
			final long[] encryptIds, final long signKeyId, final String sigAlgo, final String encAlgo,
			final String password) {
		Utils.v(TAG, "encryptWithPassword()");
		final EncryptResponse result = new EncryptResponse();
		result.setResult(3);
		
		if((message == null) || (message.length() == 0))
		{
			result.setError("Message required");
			return result;
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int sigAlg = (sigAlgo != null) ? CryptoUtils.getSignatureAlgorithm(sigAlgo) 
				: Integer.valueOf(prefs.getString("pref.sig.algorithm", "8"));
		result.setSigAlg((sigAlgo != null) ? sigAlgo : CryptoUtils.getSignatureAlgorithmString(sigAlg));
		// The encryption algorithm resolves the same way as the signature algorithm: a given name
		// wins, otherwise the stored preference is parsed with its own default.
		int encAlg = (encAlgo != null) ? CryptoUtils.getEncryptingAlgorithm(encAlgo) 
				: Integer.valueOf(prefs.getString("pref.enc.algorithm", "3"));
		
		boolean[] isSecretKeyRing = null;
		ContentValues[] encryptKeysData = null;
		
		// Each recipient is looked up among secret keys first and public keys second, and
		// isSecretKeyRing records which kind was found. For ids {A, B}, where A has a secret key
		// and B only a public one, the flags become {true, false}.
		if(encryptIds != null) 
		{
			isSecretKeyRing = new boolean[encryptIds.length];
			encryptKeysData = new ContentValues[encryptIds.length];
			
			for(int i = 0; i < encryptIds.length; i++) 
			{
				encryptKeysData[i] = this.getKey(encryptIds[i], false);
	
				if(encryptKeysData[i] == null) 
				{
					encryptKeysData[i] = this.getKey(encryptIds[i], true);
	
					if(encryptKeysData[i] == null) 
					{
						// An unknown recipient ends the whole request. Long.toHexString adds no
						// padding and no prefix, so id 0x1f gives "Encrypting key unknown: 1f".
						result.setError("Encrypting key unknown: "
								+ Long.toHexString(encryptIds[i]));
						return result;
					}
	
					isSecretKeyRing[i] = false;					
	
				} 
				else 
				{
					isSecretKeyRing[i] = true;
				}
			}
		}

		ContentValues signKeyData = null;
		
		try 
		{
			// A signKeyId of 0 leaves signKeyData null, and the task is then built without a
			// signature.
			if(signKeyId != 0) 
			{
				signKeyData = this.getKey(signKeyId, false);
				
				if(signKeyData == null) 
				{
					// With an NFC key configured, the whole operation, including encryption to the
					// recipients resolved above, goes to nfcSign. Its result is returned directly
					// and EncryptMsgTask is bypassed.
					String nfcSigningKeyId = Utils.getNfcSigningKeyId();
					
					if(nfcSigningKeyId != null) 
					{
						nfcSign(message, sigAlg, encAlg, password, 
								encryptKeysData, isSecretKeyRing, result);
						return result;
					}
					else 
					{
						result.setError("I don't have access to that signing key");
						return result;
					}
				}
			}
	
			final EncryptMsgTask task = (EncryptMsgTask) this.taskFactory.getTask("EncryptMsg", this);
			task.setTextMessage(message);
			task.setEncKeys(encryptKeysData);
			task.setSigningKey(signKeyData);
			task.setSigAlgorithm(sigAlg);
			task.setEncAlgorithm(encAlg);
			task.setPassword(password);
			task.setIsSecretKeyRing(isSecretKeyRing);
			// An integrity check is requested on every message and file encryption built in this
			// class.
			task.setIntegrityCheck(true);
			task.setAppContext(this.getApplicationContext());
			task.setPasswordCache(this.passwordCache);
	
			final Result encResult = task.xact();
			final Bundle extras = encResult.getExtras();
			final int alertMsgId = encResult.getAlertMsgId();
	
			if(alertMsgId == R.string.msg_encryption_successful) 
			{
				// On success the payload is the encrypted text, read from the extras under
				// "text.message".
				final String encryptedMessage = extras.getString("text.message");
				result.setPayload(encryptedMessage);
				result.setResult(1);
			} 
			else if(alertMsgId == R.string.invalid_password) 
			{
				result.setResult(2);
			} 
			else 
			{
				result.setError(getResources().getString(alertMsgId));
			}
		} 
		catch (final Exception e) 
		{
			Utils.e(TAG, e.getMessage(), e);
			result.setError("Unable to process request: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Encrypts a file referenced by a Uri string, with the same recipient and signer resolution as
	 * encryptWithPassword. It also applies the stored compression preference.
	 */
	private EncryptResponse encryptFileWithPassword(final String sourceFile,
			final long[] encryptKeys, final long signKey,
			final String sigAlgo, final String encAlgo, final String password) 
	{
		Utils.v(TAG, "encryptFileWithPassword()");
		final EncryptResponse result = new EncryptResponse();
		result.setResult(3);
		
		// #1 validate inputs
		if((sourceFile == null) || (sourceFile.length() == 0))
		{
			result.setError("Source file required");
			return result;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int sigAlg = (sigAlgo != null) ? CryptoUtils.getSignatureAlgorithm(sigAlgo) 
				: Integer.valueOf(prefs.getString("pref.sig.algorithm", "8"));
		result.setSigAlg((sigAlgo != null) ? sigAlgo : CryptoUtils.getSignatureAlgorithmString(sigAlg));
		int encAlg = (encAlgo != null) ? CryptoUtils.getEncryptingAlgorithm(encAlgo)
				: Integer.valueOf(prefs.getString("pref.enc.algorithm", "3"));
		// The compression id is read from preferences only; callers cannot choose it.
		int compressionId = Integer.valueOf(prefs.getString("pref.compression", "0"));

		boolean[] isSecretKeyRing = null;
		ContentValues[] encryptKeysData = null;
		
		if(encryptKeys != null) 
		{
			isSecretKeyRing = new boolean[encryptKeys.length];
			encryptKeysData = new ContentValues[encryptKeys.length];
			
			for(int i = 0; i < encryptKeys.length; i++) 
			{
				encryptKeysData[i] = this.getKey(encryptKeys[i], false);
	
				if(encryptKeysData[i] == null)
				{
					encryptKeysData[i] = this.getKey(encryptKeys[i], true);
	
					if(encryptKeysData[i] == null) 
					{
						result.setError("Encrypting key unknown: "
								+ Long.toHexString(encryptKeys[i]));
						return result;
					}
	
					isSecretKeyRing[i] = false;
	
				} 
				else 
				{
					isSecretKeyRing[i] = true;
				}
			}
		}

		ContentValues signKeyData = null;
		
		try 
		{
			if(signKey != 0) 
			{			
				signKeyData = this.getKey(signKey, false);
				
				if(signKeyData == null)
				{
					String nfcSigningKeyId = Utils.getNfcSigningKeyId();
					
					if(nfcSigningKeyId != null) 
					{
						// isCleartextSig is false here, so on success nfcSignFile puts the output
						// filename from the extras in the payload rather than signature text.
						nfcSignFile(sourceFile, sigAlg, encAlg, nfcSigningKeyId, password, false, 
								encryptKeysData, isSecretKeyRing, result);
						return result;
					}
					else 
					{
						result.setError("I don't have access to that signing key");
						return result;
					}
				}
			}
	
			final EncryptFileTask task = (EncryptFileTask) this.taskFactory.getTask("EncryptFile", this);
	
			task.setSourceUri(Uri.parse(sourceFile));
			task.setEncKeys(encryptKeysData);
			task.setCompression(compressionId);
			task.setSigningKey(signKeyData);
			task.setSigAlgorithm(sigAlg);
			task.setEncAlgorithm(encAlg);
			task.setPassword(password);
			task.setIsSecretKeyRing(isSecretKeyRing);
			task.setIntegrityCheck(true);
			task.setArmored(true);
			task.setAppContext(this.getApplicationContext());
			task.setPasswordCache(this.passwordCache);
	
			final Result encResult = task.xact();
			final Bundle extras = encResult.getExtras();
			final int alertMsgId = encResult.getAlertMsgId();
	
			if(alertMsgId == R.string.file_encryption_successful) 
			{
				// The payload is the name of the encrypted output file, not its contents.
				final String encryptedFileName = extras.getString("filename");
				result.setPayload(encryptedFileName);
				result.setResult(1);
			} 
			else if(alertMsgId == R.string.invalid_password) 
			{
				result.setResult(2);
			} 
			else 
			{
				result.setError(getResources().getString(alertMsgId));
			}
		} 
		catch (final Exception e) 
		{
			Utils.e(TAG, e.getMessage(), e);
			result.setError("Unable to process request: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Decrypts a file into destFile. Callers pass hasUnknownKeys false, and the retry after a
	 * keyserver lookup passes true; the task receives that value as its lookup-performed flag.
	 */
	private DecryptResponse decryptFileWithPassword(final String sourceFile,
			final String destFile, final String password, final boolean hasUnknownKeys) 
	{
		Utils.v(TAG, "decryptFileWithPassword()");
		DecryptResponse result = new DecryptResponse();
		result.setDecryptionResult(3);
		
		// #1 validate inputs
		if((sourceFile == null) || (sourceFile.length() == 0))
		{
			result.setError("Source file required");
			return result;
		}
		
		if((destFile == null) || (destFile.length() == 0))
		{
			result.setError("Dest file required");
			return result;
		}
		
		try 
		{
			final DecryptFileTask task = 
					(DecryptFileTask) this.taskFactory.getTask("DecryptFile", this);
	
			task.setSourceUri(Uri.parse(sourceFile));
			task.setDestFilename(destFile);
			task.setPassword(password);
			// The flag tells the task whether a keyserver lookup has already been done for this
			// request.
			task.setLookupPerformed(hasUnknownKeys);
			task.setAppContext(this.getApplicationContext());
			task.setPasswordCache(this.passwordCache);
	
			final Result decResult = task.xact();
			final Bundle extras = decResult.getExtras();
			final int alertMsgId = decResult.getAlertMsgId();
	
			if(alertMsgId == R.string.file_decryption_successful) 
			{
				// Verification down here
				final long[] unknownIds = extras.getLongArray("keys.to.lookup");

				// if unknown keys have been encountered and the lookup succeeded,
				// call this method again with lookup performed indicator to not repeat process
				if((unknownIds != null) && (unknownIds.length > 0) && this.doKeyLookup(unknownIds)) 
				{
					// The retry's response replaces the one built so far, so nothing set on result
					// before this point survives.
					result = this.decryptFileWithPassword(sourceFile, destFile, 
							password, true);
				}
				else 
				{
					this.handleDecryptResult(alertMsgId, extras, "filename", result);
				}
			} 
			else if(alertMsgId == R.string.not_encrypting_key) 
			{
				// No local key can decrypt this file. The NFC fallback is tried only when an NFC
				// decryption key is configured and its id appears among the recipient ids the task
				// reported under "keyids".
				String nfcKeyId = Utils.getNfcDecryptKeyId();
				
				if(nfcKeyId != null) 
				{
					// The hex id goes through BigInteger and then longValue, so 16 hex digits with
					// the top bit set, such as "ffffffffffffffff", become -1. Long.parseLong with
					// radix 16 would throw NumberFormatException for that value.
					long keyIdLong = new BigInteger(nfcKeyId, 16).longValue();
					
					if(Utils.isPresent(extras.getLongArray("keyids"), keyIdLong)) 
					{
						result = nfcDecryptFile(keyIdLong, sourceFile, destFile, hasUnknownKeys, password, result);
					}
					else 
					{
						// An NFC key that is configured but not a recipient gives 3, while no NFC
						// key at all gives 5 (decryption key not present).
						result.setDecryptionResult(3);
						result.setError(getResources().getString(alertMsgId));
					}
				}
				else 
				{
					result.setDecryptionResult(5);
					result.setError(getResources().getString(alertMsgId));
				}				
			} 
			else if(alertMsgId == R.string.invalid_password) 
			{
				result.setDecryptionResult(2);
			} 
			else 
			{
				result.setDecryptionResult(3);
				result.setError(getResources().getString(alertMsgId));
			}
		} 
		catch (final Exception e) 
		{
			Utils.e(TAG, e.getMessage(), e);
			result.setError("Unable to process request: " + e.getMessage());
		}
		
		return result;
	}
    
    /**
     * Decrypts an armored text message; the original charset is passed through to the task so the
     * plaintext can be rebuilt as text.
     */
    private DecryptResponse decryptWithPassword(final String message, 
    		final String orignalCharset, final String password, final boolean hasUnknownKeys) 
    {
		Utils.v(TAG, "decryptWithPassword()");
		DecryptResponse result = new DecryptResponse();
		result.setDecryptionResult(3);
		
		// #1 validate inputs
		if((message == null) || (message.length() == 0))
		{
			result.setError("Message required");
			return result;
		}
		
		try 
		{
			final DecryptMsgTask task = 
					(DecryptMsgTask) this.taskFactory.getTask("DecryptMsg", this);
	
			task.setEncryptedMsg(message);
			task.setOriginalCharset(orignalCharset);
			task.setPassword(password);
			task.setLookupPerformed(hasUnknownKeys);
			task.setAppContext(this.getApplicationContext());
			task.setPasswordCache(this.passwordCache);

			final Result decResult = task.xact();
			final Bundle extras = decResult.getExtras();
			final int alertMsgId = decResult.getAlertMsgId();
			
			// Three alert ids count as success. Even when signature checks fail, the plaintext is
			// returned with decryption result 1, and handleDecryptResult reports the signature
			// outcome in the separate verification result.
			if((alertMsgId == R.string.msg_decryption_successful)
				|| (alertMsgId == R.string.msg_verified_successfully)
				|| (alertMsgId == R.string.signature_checks_failed)) 
			{
				// Verification down here
				final long[] unknownIds = extras.getLongArray("keys.to.lookup");

				if((unknownIds != null) && (unknownIds.length > 0) && this.doKeyLookup(unknownIds)) 
				{
					result = this.decryptWithPassword(message, orignalCharset, 
							password, true);
				}
				else 
				{
					this.handleDecryptResult(alertMsgId, extras, "text.message", result);
				}
			} 
			else if(alertMsgId == R.string.not_encrypting_key) 
			{
				String nfcKeyId = Utils.getNfcDecryptKeyId();
				
				if(nfcKeyId != null) 
				{
					long keyIdLong = new BigInteger(nfcKeyId, 16).longValue();
					
					if(Utils.isPresent(extras.getLongArray("keyids"), keyIdLong)) 
					{
						result = nfcDecrypt(keyIdLong, message, orignalCharset, 
								hasUnknownKeys, password, result);
					}
					else 
					{
						result.setDecryptionResult(3);
						result.setError(getResources().getString(alertMsgId));
					}
				}
				else 
				{
					result.setDecryptionResult(5);
					result.setError(getResources().getString(alertMsgId));
				}				
			} 
			else if(alertMsgId == R.string.invalid_password) 
			{
				result.setDecryptionResult(2);
			} 
			else 
			{
				result.setDecryptionResult(3);
				result.setError(getResources().getString(alertMsgId));
			}
		} 
		catch (final Exception e) 
		{
			Utils.e(TAG, e.getMessage(), e);
			result.setError("Unable to process request: " + e.getMessage());
		}
		
		return result;
    }
    
    /**
     * Verifies a detached signature, given as a string, against the contents of the file at
     * sourceFile. The same lookup-and-retry step runs when signer keys are unknown.
     */
    private DecryptResponse verify(final String sourceFile, final String signature, final boolean hasUnknownKeys) 
    {
		Utils.v(TAG, "verify()");
		DecryptResponse result = new DecryptResponse();
		result.setDecryptionResult(3);
		
		// #1 validate inputs
		if((sourceFile == null) || (sourceFile.length() == 0))
		{
			result.setError("Source file required");
			return result;
		}
		
		try {
			
			// The whole file is copied into memory with commons-io before verification, so memory
			// use grows with file size. The finally block closes the stream even when the copy
			// fails.
			InputStream is = this.getContentResolver().openInputStream(Uri.parse(sourceFile));
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try 
			{
				IOUtils.copy(is, baos);
			}
			finally 
			{
				is.close();
			}
			
			byte[] source = baos.toByteArray();

			VerifyTask vTask = (VerifyTask) this.taskFactory.getTask("Verify", this);
			vTask.setSourceData(source);
			// getBytes uses the platform default charset. A null signature throws
			// NullPointerException here, and the catch block below reports it with result 3.
			vTask.setSigsSourceBytes(signature.getBytes());
			// Unlike the decrypt tasks, this task gets neither the app context nor the password
			// cache, since verifying needs no secret key password.
			vTask.setLookupPerformed(hasUnknownKeys);
			final Result resultVerify = vTask.xact();
			final Bundle extrasVerify = resultVerify.getExtras();
			final int alertMsgId = resultVerify.getAlertMsgId();

			if(alertMsgId == R.string.file_verified_successfully) 
			{
				// verification down here
				final long[] unknownIds = extrasVerify.getLongArray("keys.to.lookup");

				// after a successful lookup, verify again without repeating the lookup
				if((unknownIds != null) && (unknownIds.length > 0) && this.doKeyLookup(unknownIds)) 
				{
					result = this.verify(sourceFile, signature, true);
				}
				else 
				{
					// A null payload key means verification returns no payload, only decryption
					// result 1 and the verification fields.
					this.handleDecryptResult(alertMsgId, extrasVerify, null, result);
				}
			} 
			else 
			{
				// Any alert other than verified success, including a failed signature, gives
				// result 3 with the localised message.
				result.setDecryptionResult(3);
				result.setError(getResources().getString(resultVerify.getAlertMsgId()));
			}
		} 
		catch (final Exception e) 
		{
			Utils.e(TAG, e.getMessage(), e);
			result.setError("Unable to process request: " + e.getMessage());
		}
		
		return result;
    }
    
    /**
     * Signs, and when recipients are given also encrypts, a text message with the configured NFC
     * signing key, writing the outcome into the caller's response object.
     */
    @SuppressWarnings("deprecation")
	private void nfcSign(String message, int sigAlgo, int encAlgo, String password,
    		ContentValues[] encryptKeysData, boolean[] isSecretKeyRing, EncryptResponse result) 
    {
    	Utils.v(TAG, "nfcSign()");
    	String nfcSigningKeyId = Utils.getNfcSigningKeyId();
    	
    	// A null password falls back to the cached entry stored under "Nfc User". If neither
    	// exists, the result is 2 and the card is never contacted.
    	if(password == null) 
    	{
    		password = passwordCache.getPassword("Nfc User");
    	}
    	
    	if(password == null) 
    	{
    		result.setResult(2);
    	}
    	else 
    	{
    		// The challenge checks the password against the card before any signing is attempted;
    		// sign is passed as true.
    		int nfcResult = nfcChallenge(password, nfcSigningKeyId, true);
    		
    		if(nfcResult == R.string.invalid_password) 
    		{
    			result.setResult(2);
    		}
    		else if(nfcResult == R.string.success)
    		{
    			NfcSignMsgTask nfcMsgTask = new NfcSignMsgTask(message, sigAlgo, 
        				new BigInteger(nfcSigningKeyId, 16).longValue(), null, nfcService);
    				
    				// Recipients are added only when they were resolved; a null array means the
    				// message is signed only.
    				if(encryptKeysData != null) 
    				{
    					nfcMsgTask.alsoEncrypt(encryptKeysData, isSecretKeyRing, true, 
    							encAlgo, this);
    				}
    				
    				Result nfcMsgResult = nfcMsgTask.xact();
    				nfcResult = nfcMsgResult.getAlertMsgId();
    				Bundle nfcExtras = nfcMsgResult.getExtras();
    				
    				if(nfcResult == R.string.msg_encryption_successful) 
    				{
    					final String encryptedMessage = nfcExtras.getString("text.message");
    					result.setPayload(encryptedMessage);
    					result.setResult(1);
    				}
    				else 
    				{
    					// A failure in the signing task gives result 4, and the disconnect is
    					// broadcast here because nfcChallenge broadcasts only for failed
    					// challenges.
    					result.setResult(4);
    					result.setError(getResources().getString(nfcResult));
    					this.broadcastNfcDisconnect();
    				}
    		}
    		else 
    		{
    			// For this branch nfcChallenge has already broadcast the disconnect, so only the
    			// generic NFC failure message is set.
    			result.setResult(4);
    			result.setError(this.getResources().getString(R.string.nfc_operation_failure));
    		}
    	}
    }
    
    /**
     * Signs a file with the configured NFC signing key, fetched again from Utils. The output is
     * either a cleartext signature returned as text or, when recipients are given, an encrypted
     * output file whose name is returned.
     */
    private void nfcSignFile(final String sourceFile, int sigAlgo, int encAlgo,
    		final String signingKeyId, String password, boolean isCleartextSig, 
    		ContentValues[] encryptKeysData, boolean[] isSecretKeyRing,
    		EncryptResponse result) throws UnsupportedEncodingException 
    {
    	Utils.v(TAG, "nfcSignFile()");
    	String nfcSigningKeyId = Utils.getNfcSigningKeyId();
    	
    	if(password == null) 
    	{
    		password = passwordCache.getPassword("Nfc User");
    	}
    	
    	if(password == null) 
    	{
    		result.setResult(2);
    	}
    	else 
    	{
    		int nfcResult = nfcChallenge(password, nfcSigningKeyId, true);
    		
    		if(nfcResult == R.string.invalid_password) 
    		{
    			result.setResult(2);
    		}
    		else if(nfcResult == R.string.success)
    		{
    			NfcSignFileTask task = new NfcSignFileTask(null, Uri.parse(sourceFile), 
            			isCleartextSig, true, sigAlgo,
            			new BigInteger(nfcSigningKeyId, 16).longValue(), this, null, 
    					nfcService);
        		
        		if(encryptKeysData != null) 
        		{
        			// Compression matters only when encrypting, so the preference is read only
        			// inside this branch, with the same default as encryptFileWithPassword.
        			SharedPreferences prefs = 
    						PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    				final int defaultCompression = Integer.valueOf(prefs.getString("pref.compression", "0"));
    				task.alsoEncrypt(encryptKeysData, isSecretKeyRing, true, encAlgo, defaultCompression);
        		}
        		
        		Result encResult = task.xact();
        		nfcResult = encResult.getAlertMsgId();
        		Bundle extras = encResult.getExtras();
        		
        		if(nfcResult == R.string.signed_successfully) 
        		{
        			String signaturePayload = null;
        			
        			// A cleartext signature comes back as armored bytes under "sig", while any
        			// other output is a file named under "filename".
        			if(isCleartextSig) 
        			{
        				byte[] verificationSig = extras.getByteArray("sig");
        				signaturePayload = new String(verificationSig, "US-ASCII");
        			}
        			else 
        			{
        				signaturePayload = extras.getString("filename");
        			}
    				
    				result.setPayload(signaturePayload);
    				result.setResult(1);
    			}
    			else 
    			{
    				result.setResult(4);
    				result.setError(this.getResources().getString(nfcResult));
    				this.broadcastNfcDisconnect();
    			}
    		}
    		else 
    		{
    			result.setResult(4);
    			result.setError(this.getResources().getString(R.string.nfc_operation_failure));
    		}    		
    	}
    }
    
    /**
     * Decrypts a file with the configured NFC decryption key after a password challenge with sign
     * set to false; the task's key id is parsed from that configured id.
     */
    private DecryptResponse nfcDecryptFile(long decryptKeyId, final String sourceFile, 
			final String destFile, final boolean lookupPerformed, String password, 
			DecryptResponse result) 
    {
    	Utils.v(TAG, "nfcDecryptFile()");
    	String nfcDecryptId = Utils.getNfcDecryptKeyId();
    	
    	if(password == null)
    	{
    		password = passwordCache.getPassword("Nfc User");
    	}
    	
    	if(password == null) 
    	{
    		// With no password given and none cached, the result is 2 before the card is touched,
    		// mirroring the NFC signing paths.
    		result.setDecryptionResult(2);
    	} 
    	else 
    	{
    		// verify password with key
    		int nfcResult = nfcChallenge(password, nfcDecryptId, false);
    		
    		if(nfcResult == R.string.invalid_password) 
    		{
    			result.setDecryptionResult(2);
    		}
    		else if(nfcResult == R.string.success)
    		{
        		NfcDecryptFileTask task = new NfcDecryptFileTask(new BigInteger(nfcDecryptId, 16).longValue(), 
        				Uri.parse(sourceFile), destFile, this, lookupPerformed, null, nfcService);
        		
        		Result decResult = task.xact();
        		Bundle extras = decResult.getExtras();
        		nfcResult = decResult.getAlertMsgId();
        		
        		if(nfcResult == R.string.file_decryption_successful)
    			{
        			final long[] unknownIds = extras.getLongArray("keys.to.lookup");

    				// if unknown keys were encountered and the lookup succeeded,
    				// decrypt again with the lookup-performed flag so it isn't repeated
    				if((unknownIds != null) && (unknownIds.length > 0) && this.doKeyLookup(unknownIds)) 
    				{
    					// After a lookup, the retry goes through decryptFileWithPassword with the
    					// same password. If that task again reports no local decryption key, its
    					// NFC branch routes back here with lookupPerformed true.
    					result = this.decryptFileWithPassword(sourceFile, destFile, password, true);
    				}
    				else 
    				{
    					// otherwise directly returns decryption result
    					this.handleDecryptResult(nfcResult, extras, "filename", result);
    				}
    			}
    			else 
    			{
    				// A failed NFC decryption gives result 4 plus a disconnect broadcast, which
    				// nfcChallenge did not send because the challenge itself succeeded.
    				result.setDecryptionResult(4);
    				result.setError(getResources().getString(nfcResult));
    				this.broadcastNfcDisconnect();
    			}
    		}
    		else 
    		{
    			result.setDecryptionResult(4);
    			result.setError(this.getResources().getString(R.string.nfc_operation_failure));
    		}
    	}
    	
    	
    	return result;
    }
    
    /**
     * Decrypts a text message on the card after a password challenge. decryptKeyId comes from the
     * caller, which derived it from the same configured id used for the challenge.
     */
    private DecryptResponse nfcDecrypt(long decryptKeyId, final String msg, 
			final String origCharset, final boolean lookupPerformed, String password, 
			DecryptResponse result) 
    {
    	Utils.v(TAG, "nfcDecrypt()");
    	String nfcDecryptId = Utils.getNfcDecryptKeyId();
    	
    	if(password == null) 
    	{
    		password = passwordCache.getPassword("Nfc User");
    	}
    	
    	if(password == null) 
    	{
    		result.setDecryptionResult(2);
    	}
    	else 
    	{
    		// verify password with key
    		int nfcResult = nfcChallenge(password, nfcDecryptId, false);
    		
    		if(nfcResult == R.string.invalid_password) 
    		{
    			result.setDecryptionResult(2);
    		}
    		else if(nfcResult == R.string.success)
    		{
    			NfcDecryptMsgTask task = new NfcDecryptMsgTask(decryptKeyId, msg, 
    					origCharset, this, lookupPerformed, null, nfcService);
    			
    			Result decResult = task.xact();
    			Bundle extras = decResult.getExtras();
    			nfcResult = decResult.getAlertMsgId();
    			
    			// Only these two ids count as success here; any other id from the NFC task,
    			// signature_checks_failed included, gives result 4.
    			if((nfcResult == R.string.msg_decryption_successful)
    				|| (nfcResult == R.string.msg_verified_successfully)) 
    			{
    				final long[] unknownIds = extras.getLongArray("keys.to.lookup");

    				// As in the file variant, the retry after a lookup goes through the
    				// password-based message flow with lookup-performed set to true.
    				if((unknownIds != null) && (unknownIds.length > 0) && this.doKeyLookup(unknownIds)) {
    					result = this.decryptWithPassword(msg, origCharset, 
    							password, true);
    				}
    				else 
    				{
    					this.handleDecryptResult(nfcResult, extras, "text.message", result);
    				}
    			}
    			else 
    			{
    				result.setDecryptionResult(4);
    				result.setError(getResources().getString(nfcResult));
    				this.broadcastNfcDisconnect();
    			}
    		}
    		else 
    		{
    			result.setDecryptionResult(4);
    			result.setError(this.getResources().getString(R.string.nfc_operation_failure));
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Runs a ChallengeTask for the given key and returns its alert id. Any outcome other than
     * success or invalid password also broadcasts the disconnect, which callers rely on instead of
     * sending it again.
     */
    private int nfcChallenge(String pw, String keyId, boolean sign) 
    {
    	Utils.v(TAG, "nfcChallenge()");
    	ChallengeTask ct = new ChallengeTask(
    			keyId, pw, passwordCache, sign, 
    			this.getApplicationContext(), null, nfcService);
    	
    	// The challenge runs synchronously, like the other tasks.
    	Result challResult = ct.xact();
		final int alertMsgId = challResult.getAlertMsgId();
		
		if((alertMsgId != R.string.success) && (alertMsgId != R.string.invalid_password)) 
		{
			this.broadcastNfcDisconnect();
		}
		
		return alertMsgId;
    }
    
    /**
     * Marks decryption as successful and fills the verification fields from the task extras. The
     * checks run in order: failed signatures, then invalid ones, then an unknown signer, and
     * otherwise verified. Only the first id of each array is reported; for example "sigs.failed"
     * {"a1"} with "sigs" {"b2"} gives verification 3 with key id 0xa1.
     */
    private void handleDecryptResult(final int alertMsgId, final Bundle extras, 
    		final String payloadKey, final DecryptResponse result) 
    {
    	Utils.v(TAG, "handleDecryptResult()");
    	final String[] sigKeyIds = extras.getStringArray("sigs");
		final String[] notVerifiedSigIds = extras.getStringArray("sigs.failed");
		final String[] invalidSigIds = extras.getStringArray("sigs.invalid");
		final boolean unknownSignaturePresent = extras.getBoolean("sig.unknown");
		final String unknownSignatureId = extras.getString("keyid");
		
		// Decryption result 1 is set before the payload and signature checks, so every branch
		// below ends with decryption reported as successful.
		result.setDecryptionResult(1);
		
		// Verify passes a null key and so gets no payload; the decrypt paths pass "filename" or
		// "text.message".
		if(payloadKey != null) 
		{
			result.setPayload(extras.getString(payloadKey));
		}
		
		// verification results: 1 = verified, 2 = unknown key, 3 = invalid
		if((notVerifiedSigIds != null) && (notVerifiedSigIds.length > 0)) 
		{
			// Hex ids are parsed through BigInteger, so ids with the top bit set map to negative
			// longs instead of failing.
			long sigKeyId = new BigInteger(notVerifiedSigIds[0], 16).longValue();
			result.setVerificationResult(3);
			result.setKeyId(sigKeyId);
			result.setUserId(this.getPrimaryUserId(sigKeyId));
		}
		// a signature by a revoked key is invalid, though it checks out
		else if((invalidSigIds != null) && (invalidSigIds.length > 0)) 
		{
			long sigKeyId = new BigInteger(invalidSigIds[0], 16).longValue();
			result.setVerificationResult(3);
			result.setKeyId(sigKeyId);
			result.setUserId(this.getPrimaryUserId(sigKeyId));
		}
		else if(unknownSignaturePresent) 
		{
			result.setVerificationResult(2);
			// For an unknown signer only the key id is set; no user id is looked up because the
			// key is not in the local database.
			result.setKeyId(new BigInteger(unknownSignatureId, 16).longValue());
		}
		else 
		{
			// This branch is also reached when the extras list no signatures at all, and keyId and
			// userId are then left unset.
			result.setVerificationResult(1);
			if((sigKeyIds != null) && (sigKeyIds.length > 0)) 
			{
				long sigKeyId = new BigInteger(sigKeyIds[0], 16).longValue();
				result.setKeyId(sigKeyId);
				result.setUserId(this.getPrimaryUserId(sigKeyId));
			}
		}

    }
    
    /**
     * Returns true only when a keyserver lookup ran without TooManyLookupsException. True means
     * the lookup was attempted, not that any key was found; without the keyserver binding it
     * returns false at once.
     */
    private boolean doKeyLookup(final long[] keysToLookup) 
    {
    	Utils.v(TAG, "doKeyLookup()");
		// if binding to keyserver service exists
		if(keyserverManager != null) 
		{
			// convert key ids to hex strings for the lookup
			final String[] keyIds = new String[keysToLookup.length];
			for(int i = 0; i < keysToLookup.length; i++) 
			{
				// Ids are zero-padded to 16 hex digits: 0x1f becomes "000000000000001f", and
				// negative ids appear in two's complement, so -1 becomes "ffffffffffffffff".
				keyIds[i] = String.format("%016x", keysToLookup[i]);
			}
	
			final SharedPreferences prefs = 
					PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			// The trust thresholds are read from preferences with defaults of 1 and 2; the
			// marginal value goes to the lookup call before the complete one.
			final int completeThreshold = Integer.parseInt(prefs.getString("pref.trust.complete.threshhold", "1"));
			final int marginalThreshold = Integer.parseInt(prefs.getString("pref.trust.marginal.threshhold", "2"));
			// retrieve preferred keyserver
			String keyserver = this.keyserverManager.getPreferredKeyserver().getAsString("server");
			
			try 
			{
				// The lookup is synchronous, so the binder call from the client also waits for
				// this network round trip.
				this.keyserverManager.lookupKeysSynchronous(keyIds, keyserver, 
						marginalThreshold, completeThreshold, this);
				return true;
			} 
			catch (TooManyLookupsException e) 
			{ 
				return false;  
			}
		}
		
		return false;
    }
    
    /**
     * Sends an implicit broadcast carrying only the action string, with no extras; the NFC failure
     * paths call it after a task or challenge fails.
     */
    private void broadcastNfcDisconnect() 
    {
    	Utils.v(TAG, "broadcastNfcDisconnect()");
    	final Intent i = new Intent();
		i.setAction("com.velralor.keyring.NFC_DISCONNECT");
		sendBroadcast(i);
    }
	
	/**
	 * Interface implementation exposed to client applications.
	 * 
	 * @see CryptoService
	 */
	public class CryptoServiceStub extends CryptoService.Stub 
	{

		@Override
		public long[] getSecretKeyIdsFromEmail(final String email)
				throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public long[] getPublicKeyIdsFromEmail(final String email)
				throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String getUserId(final long keyId) throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public ImportResponse importCertificate(final String sourceFile) 
				throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public ImportResponse generateKeyring(final String userIds,
				final String masterAlgo, final boolean masterSign,
				final boolean masterEncrypt, final long masterExpiry,
				final String subkeyAlgo, final boolean subSign,
				final boolean subEncrypt, final long subExpiry,
				final String password) throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int addUserId(final long keyId, final String userId,
				final String password) throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int addSubkey(final long keyId, final String subkeyAlgo,
				final boolean subSign, final boolean subEncrypt,
				final long subExpiry, final String password) 
						throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int changeKeyExpiration(final long keyId, final long newExpiry,
				final String password) throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int revokeKey(final long keyId, final boolean keyCompromised,
				final String password) throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int certify(final long certificationKeyId, final long keyId,
				final String password) throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int revokeCertification(final long certificationKeyId,
				final long keyId, final String password) 
						throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int exportToKeyserver(final long keyId) 
				throws RemoteException 
		{
			throw new UnsupportedOperationException();
		}
		
		@Override
		public long getOpenpgpSmartcardSigningKeyId() throws RemoteException 
		{
			Utils.v(CryptoServiceStub.class.getName(), "getOpenpgpSmartcardSigningKeyId()");
			// Zero is returned when no NFC signing key is configured, matching the "no key"
			// meaning that 0 has for signing key ids elsewhere in this class.
			long result = 0;
			String nfcSigningKeyId = Utils.getNfcSigningKeyId();
			
			if(nfcSigningKeyId != null) 
			{
				result = new BigInteger(nfcSigningKeyId, 16).longValue();
			}

			return result;
		}
		
		@Override
		public EncryptResponse sign(String payload, long signKeyId, String sigAlgo) throws RemoteException 
		{
			Utils.v(CryptoServiceStub.class.getName(), "sign()");
			// A null password lets the sign task or the NFC path take the password from the cache.
			return CryptoServiceImpl.this.signWithPassword(payload, signKeyId, sigAlgo, null);
		}

		@Override
		public EncryptResponse encrypt(final String payload, final long[] encryptKeys, 
				final long signKey, final String sigAlgo, final String encAlgo) 
		{
			Utils.v(CryptoServiceStub.class.getName(), "encrypt()");
			return CryptoServiceImpl.this.encryptWithPassword(payload, encryptKeys, 
					signKey, sigAlgo, encAlgo, null);
		}

		@Override
		public EncryptResponse encryptFile(String sourceFile, long[] encryptKeys, long signKey,
				String sigAlgo, String encAlgo) 
		{
			Utils.v(CryptoServiceStub.class.getName(), "encryptFile()");
			return CryptoServiceImpl.this.encryptFileWithPassword(sourceFile, encryptKeys, signKey, 
					sigAlgo, encAlgo, null);
		}

		@Override
		public DecryptResponse decryptFile(final String encryptedFile, 
				final String decryptedFile) 
		{
			Utils.v(CryptoServiceStub.class.getName(), "decryptFile()");
			// Starts with lookup-performed false, so one keyserver lookup can run if the
			// decryption reports unknown signers.
			return CryptoServiceImpl.this.decryptFileWithPassword(encryptedFile, decryptedFile, null, false);
		}

		@Override
		public DecryptResponse decrypt(String payload, String origCharset, boolean signed) 
		{
			Utils.v(CryptoServiceStub.class.getName(), "decrypt()");
			// The origCharset argument is passed through unchanged, and the password is null as in
			// the other non-password variants.
			return CryptoServiceImpl.this.decryptWithPassword(payload, origCharset, null, false);
		}
		
		@Override
		public EncryptResponse signWithPassword(final String payload,
				final long key, final String sigAlgo, final String password) 
		{
			return CryptoServiceImpl.this.signWithPassword(payload, key, sigAlgo, password);
		}

		@Override
		public EncryptResponse encryptWithPassword(String payload, long[] encryptKeys, 
				long signKey, String sigAlgo, String encAlgo, String password) 
		{
			return CryptoServiceImpl.this.encryptWithPassword(payload, encryptKeys, 
					signKey, sigAlgo, encAlgo, password);
		}

		@Override
		public EncryptResponse encryptFileWithPassword(final String payload,
				final long[] encryptKeys, final long signKey, final String sigAlgo, 
				final String encAlgo, final String password)
				throws RemoteException 
		{
			return CryptoServiceImpl.this.encryptFileWithPassword(payload, 
					encryptKeys, signKey, sigAlgo, encAlgo, password);
		}

		@Override
		public DecryptResponse decryptFileWithPassword(final String encryptedFile,
				final String decryptedFile, final String password) 
						throws RemoteException 
		{
			return CryptoServiceImpl.this.decryptFileWithPassword(encryptedFile, 
					decryptedFile, password, false);
		}

		@Override
		public DecryptResponse decryptWithPassword(String payload, 
				String origCharset, String password) throws RemoteException 
		{
			return CryptoServiceImpl.this.decryptWithPassword(payload, origCharset, 
					password, false);
		}
		
		@Override
		public DecryptResponse verify(final String payload, final String signature) 
		{
			// Here the payload is the Uri string of the signed data, and the signature is the
			// detached signature text.
			return CryptoServiceImpl.this.verify(payload, signature, false);
		}
	}
}
