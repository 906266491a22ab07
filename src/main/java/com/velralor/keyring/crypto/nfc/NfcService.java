/*
 * A bound Android service that starts NFC card operations. On creation it binds to KeyManager and
 * keeps the instance it receives, which several of its tasks are given for key access and file
 * output. Each public operation is synchronized. It builds its task and registers it with the base
 * service only when areActiveTasks() reports none, and then returns true. Otherwise it returns
 * false and does nothing, so callers must check the result before waiting for a broadcast.
 * In-process clients obtain the service object itself through LocalBinder.
 */
package com.velralor.keyring.crypto.nfc;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Binder;
import android.os.IBinder;

import com.velralor.keyring.BaseService;
import com.velralor.keyring.PasswordCache;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.KeyManager;

@TargetApi(14)
public class NfcService extends BaseService
{
	public static final String TAG = NfcService.class.getName();
	public static final String EXTRAS_DEC_FINGERPRINT = "nfc.fingerprint.dec";
	public static final String EXTRAS_SIG_FINGERPRINT = "nfc.fingerprint.sig";
	public static final String EXTRAS_TEXT_MESSAGE = "nfc.text.message";
	public static final String EXTRAS_USERID = "nfc.userid";
	public static final String EXTRAS_IS_OPENPGP_CARD = "nfc.is.openpgp.card";

	/**
	 * Set asynchronously in onServiceConnected and null before that callback or after a
	 * disconnect; each task keeps whatever value this field holds when the task is created.
	 */
	private KeyManager keyManager;
	private ServiceConnection keyManagerConn;
	private LocalBinder binder = new LocalBinder();

	@Override
	public void onCreate() {
		Utils.v(TAG, "onCreate()");
		super.onCreate();
		
		keyManagerConn = new ServiceConnection()
	    {
	    	// Binding completes after onCreate returns, so keyManager stays null until this
	    	// callback runs.
	    	@Override
	        public void onServiceConnected(ComponentName component, IBinder binder)
	        {
	    		Utils.d(TAG, "KeyManager (service) has been connected to");
	    		keyManager = ((KeyManager.LocalBinder)binder).getService();
	        }
	 
	        @Override
	        public void onServiceDisconnected(ComponentName componentName)
	        {
	        	Utils.d(TAG, "Key manager (service) has been disconnected from");
	        	keyManager = null;
	        }
	    };
	    
    	// BIND_AUTO_CREATE starts the KeyManager service if it is not already running.
    	bindService(new Intent(this, KeyManager.class), keyManagerConn, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		Utils.v(TAG, "onDestroy()");
		super.onDestroy();

		try
		{
			// keyManagerConn is only null if onCreate never ran; an unbind failure during teardown
			// is logged rather than propagated.
			if(keyManagerConn != null)
				unbindService(keyManagerConn);
		}
		catch(Exception e)
		{
			Utils.w(TAG, "Unable to unbind from KeyManager service: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the service instance directly, so it only serves clients in the same process.
	 */
	public class LocalBinder extends Binder
	{
		public NfcService getService()
		{
			return NfcService.this;
		}
	}
	
	public synchronized boolean verifyOpenPGPCard(Intent result, Tag tag)
	{
		Utils.v(TAG, "verifyOpenPGPCard()");
		boolean success = false;

		if(!areActiveTasks())
		{
			register(new VerifyOpenPGPCardTask(tag, result, this));
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Like every operation here, it refuses and returns false while another task is active.
	 */
	public synchronized boolean obtainKeyInfo(Intent result, Tag tag)
	{
		Utils.v(TAG, "obtainKeyInfo()");
		boolean success = false;

		if(!areActiveTasks())
		{
			register(new ObtainKeyInfoTask(tag, result, this));
			success = true;
		}
		
		return success;
	}
	
	public synchronized boolean challenge(Intent result, String keyId, String password, PasswordCache passwordCache, boolean signing, Context appContext)
	{
		Utils.v(TAG, "challenge()");
		boolean success = false;

		if(!areActiveTasks())
		{
			register(new ChallengeTask(keyId, password, passwordCache, signing, appContext, result, this));
			success = true;
		}
		
		return success;
	}

	/**
	 * The task receives the service's own keyManager field at the moment of the call.
	 */
	public synchronized boolean decryptMsg(Intent result, long encKeyId, String encryptedMsg, String originalCharset, boolean lookupPerformed)
	{
		Utils.v(TAG, "decryptMsg()");
		boolean success = false;

		if(!areActiveTasks())
		{
			register(new NfcDecryptMsgTask(encKeyId, encryptedMsg, originalCharset, keyManager, lookupPerformed, result, this));
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Unlike the other operations, this one uses the caller-supplied keyManager instead of the
	 * service field.
	 */
	public synchronized boolean decryptFile(Intent result, long encKeyId, Uri sourceUri, String destFilename, KeyManager keyManager, boolean lookupPerformed)
	{
		Utils.v(TAG, "decryptFile()");
		boolean success = false;

		if(!areActiveTasks())
		{
			register(new NfcDecryptFileTask(encKeyId, sourceUri, destFilename, keyManager, lookupPerformed, result, this));
			success = true;
		}
		
		return success;
	}
	
	public synchronized boolean signMsg(Intent result, String textMessage, int sigAlgorithm, long signingKeyId)
	{
		Utils.v(TAG, "signMsg()");
		boolean success = false;

		if(!areActiveTasks())
		{
			register(new NfcSignMsgTask(textMessage, sigAlgorithm, signingKeyId, result, this));
			success = true;
		}
		
		return success;
	}

	/**
	 * Signs and also encrypts the message, always with the integrity check turned on.
	 */
	public synchronized boolean signMsg(Intent result, String textMessage, int sigAlgorithm, int encAlgorithm, long signingKeyId, ContentValues[] encKeys, boolean[] isSecretKeyRing)
	{
		Utils.v(TAG, "signMsg()");
		boolean success = false;

		if(!areActiveTasks())
		{
			NfcSignMsgTask t = new NfcSignMsgTask(textMessage, sigAlgorithm, signingKeyId, result, this);
			t.alsoEncrypt(encKeys, isSecretKeyRing, true, encAlgorithm, keyManager);
			register(t);
			success = true;
		}
		
		return success;
	}
	
	/**
	 * wantData is false, so the signature is written to a signature file named from sigsSourceUri
	 * and sourceUri rather than returned as bytes.
	 */
	public synchronized boolean signFile(Intent result, Uri sourceUri, Uri sigsSourceUri, long keyId, int sigAlgorithm, boolean armored)
	{
		Utils.v(TAG, "signFile()");
		boolean success = false;

		if(!areActiveTasks())
		{
			register(new NfcSignFileTask(sigsSourceUri, sourceUri, false, armored, sigAlgorithm, keyId, keyManager, result, this));
			success = true;
		}
		
		return success;
	}

	/**
	 * With no signature source and wantData true, the encoded signature is returned as bytes under
	 * "sig".
	 */
	public synchronized boolean signFile(Intent result, Uri sourceUri, long keyId, int sigAlgorithm, boolean armored)
	{
		Utils.v(TAG, "signFile()");
		boolean success = false;

		if(!areActiveTasks())
		{
			register(new NfcSignFileTask(null, sourceUri, true, armored, sigAlgorithm, keyId, keyManager, result, this));
			success = true;
		}
		
		return success;
	}

	/**
	 * Signs and encrypts the file with the integrity check on; the encrypted file's path is
	 * returned under "filename".
	 */
	public synchronized boolean signFile(Intent result, Uri sourceUri, long keyId, int sigAlgorithm, int encAlgorithm, boolean armored, ContentValues[] encKeys, boolean[] isSecretKeyRing, int compression)
	{
		Utils.v(TAG, "signFile()");
		boolean success = false;

		if(!areActiveTasks())
		{
			NfcSignFileTask t = new NfcSignFileTask(null, sourceUri, true, armored, sigAlgorithm, keyId, keyManager, result, this);
			t.alsoEncrypt(encKeys, isSecretKeyRing, true, encAlgorithm, compression);
			register(t);
			success = true;
		}
		
		return success;
	}
}
