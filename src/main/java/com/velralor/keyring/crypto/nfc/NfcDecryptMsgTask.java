/*
 * Decrypts an ASCII-armored PGP text message whose session key was encrypted to a key held on an
 * NFC card. xact parses the armor and picks the encrypted-data packet for encKeyId. It sends that
 * packet's encrypted session key to the card through deferToCard, then uses the plaintext session
 * key the card returns to decrypt the message locally with CryptoUtils. The decrypted text, the
 * signature results and any key IDs still to be fetched are gathered into a Bundle. Whatever the
 * outcome, that Bundle is both broadcast and returned.
 */
package com.velralor.keyring.crypto.nfc;

import android.content.Intent;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.CryptoUtils;
import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.crypto.Result;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.spongycastle.bcpg.ArmoredInputStream;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPExpandedUtils;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.spongycastle.openpgp.operator.jcajce.JceSessionKeyDataDecryptorFactory;

public class NfcDecryptMsgTask extends BaseDecryptTask
{
	private static final String TAG = NfcDecryptMsgTask.class.getName();
	/**
	 * Selects which encrypted-data packet is used, and picks the key record sent to the card along
	 * with the session key.
	 */
	private long encKeyId;
	private String encryptedMsg;
	/**
	 * Used only when the decrypted text is itself clear-signed, as the charset handed to signature
	 * verification.
	 */
	private String originalCharset;
	private KeyManager keyManager;
	/**
	 * Forwarded unchanged to both decrypt and verify, which decide how the key-lookup results are
	 * filled.
	 */
	private boolean lookupPerformed;
	
	public NfcDecryptMsgTask(long encKeyId, String encryptedMsg, String originalCharset, KeyManager keyManager, boolean lookupPerformed, Intent result, NfcService nfcService)
	{
		super(result, nfcService);
		this.encKeyId = encKeyId;
		this.encryptedMsg = encryptedMsg;
		this.originalCharset = originalCharset;
		this.keyManager = keyManager;
		this.lookupPerformed = lookupPerformed;
	}

	@Override
	public void run()
	{
		Utils.v(TAG, "run()");
		xact();
	}

	/**
	 * Runs the whole operation synchronously. run ignores the returned Result, but a direct caller
	 * gets the same extras and message ID that are broadcast.
	 */
	@SuppressWarnings("resource")
	public Result xact()
	{
		Utils.v(TAG, "xact()");
		Bundle extras = new Bundle();
		// Kept only when the text is not recognized as a PGP encrypted message; every other path
		// overwrites it.
		int alertMsgId = R.string.msg_not_encrypted;
		
		try
		{
			if(Utils.isEncryptedTextMsg(encryptedMsg))
			{
				String charset = Utils.getCharset(encryptedMsg);
				// Non-breaking spaces are turned into plain spaces before the armor is parsed, and
				// getBytes uses the platform default charset.
				byte[] encryptedBytes = encryptedMsg.replaceAll("\\xa0", " ").getBytes();
				ByteArrayInputStream bais = new ByteArrayInputStream(encryptedBytes);
				PGPEncryptedDataList encDataList = CryptoUtils.getEncryptedDataList(new ArmoredInputStream(bais));
				PGPPublicKeyEncryptedData encData = CryptoUtils.getEncryptedDataPacket(encDataList, encKeyId);
				// Only the first element of the session-key data is sent to the card; null means
				// no usable packet was found for the card key.
				byte[] encryptedSessionKey = PGPExpandedUtils.getEncryptedSessionKey(encData)[0];
				if(encryptedSessionKey == null)
				{
					alertMsgId = R.string.nfc_operation_failure;
					Utils.w(TAG, "Could not find packet encrypted by NFC key");
				}
				else
				{
					byte[] rsp = deferToCard(encryptedSessionKey, keyManager.getKey(encKeyId));
					// A two-byte reply holds only the card's status word, so handleStatus maps it
					// to an error message instead of treating it as a key.
					if(rsp.length == 2)
					{
						alertMsgId = handleStatus(rsp);
					}
					else
					{
						// Drop the trailing two-byte card status word
						ByteBuffer buf = ByteBuffer.allocate(rsp.length - 2);
						// For example, a 19-byte reply yields a 17-byte session key.
						buf.put(rsp, 0, rsp.length - 2);
						byte[] decryptedSessionKey = buf.array();
						Utils.d(TAG, "Decrypted session key obtained from card");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						List<String> unverifiedSigs = new ArrayList<String>();
						List<String> verifiedSigs = new ArrayList<String>();
						List<String> invalidKeys = new ArrayList<String>();
						// A TreeSet removes duplicate key IDs and keeps them sorted, so the array
						// built below is in ascending order with no repeats.
						Set<Long> keysToLookup = new TreeSet<Long>();
						PublicKeyDataDecryptorFactory dataDecryptorFactory = new JceSessionKeyDataDecryptorFactory(decryptedSessionKey);
						// decrypt writes the plaintext into baos and fills the four collections,
						// which are then copied into extras below.
						CryptoUtils.decrypt(encData, dataDecryptorFactory, baos, keyManager, verifiedSigs, unverifiedSigs, invalidKeys, keysToLookup, lookupPerformed, extras);
						String decryptedMsg;
						// The charset comes from the armored message itself; when none is found,
						// the platform default decodes the plaintext.
						if(charset != null)
						{
							Utils.i(TAG, "Using charset: " + charset);
							decryptedMsg = baos.toString(charset);
						}
						else
							decryptedMsg = baos.toString();
						
				        extras.putString("text.message", decryptedMsg);
						alertMsgId = R.string.msg_decryption_successful;

						// A clear-signed inner message is verified, and the verified text and
						// message ID replace the plain decryption results.
						if(Utils.isSignedTextMsg(decryptedMsg))
						{
							Utils.i(TAG, "This message is also signed");
							decryptedMsg = CryptoUtils.verify(decryptedMsg, originalCharset, keyManager, verifiedSigs, unverifiedSigs, invalidKeys, keysToLookup, lookupPerformed, extras);
					        extras.putString("text.message", decryptedMsg);
							alertMsgId = R.string.msg_verified_successfully;
						}
						// The signatures found inside the encryption or in a clear-signed text
						if(verifiedSigs.size() > 0)
							extras.putStringArray("sigs", verifiedSigs.toArray(new String[verifiedSigs.size()]));
						if(unverifiedSigs.size() > 0)
							extras.putStringArray("sigs.failed", unverifiedSigs.toArray(new String[unverifiedSigs.size()]));
						if(invalidKeys.size() > 0)
							extras.putStringArray("sigs.invalid", invalidKeys.toArray(new String[invalidKeys.size()]));
				        
				        // For example, a set of {0x1A, 0x2B} becomes the array [0x1A, 0x2B] under
				        // "keys.to.lookup".
				        if(keysToLookup.size() > 0)
				        {
				        	Iterator<Long> keysIter = keysToLookup.iterator();
				        	long[] lookupKeys = new long[keysToLookup.size()];
				        	for(int i=0; i < keysToLookup.size(); i++)
				        	{
				        		lookupKeys[i] = keysIter.next();
				        		Utils.d(TAG, "Need to lookup key: " + Long.toHexString(lookupKeys[i]));
				        	}
				        	extras.putLongArray("keys.to.lookup", lookupKeys);
				        }
					}
				}
			}
			else
			{
				Utils.e(TAG, "This is not a PGP inline encrypted message");
			}

		}
		catch(Exception e)
		{
			// Any exception, including a bad charset name or unparseable armor, ends as
			// nfc_operation_failure; extras filled before the failure are still broadcast.
			Utils.e(TAG, e.getMessage(), e);
			alertMsgId = R.string.nfc_operation_failure;
		}
		
		broadcastResult(extras, alertMsgId, nfcService);
		
		return new Result(extras, alertMsgId);			
	}
}
