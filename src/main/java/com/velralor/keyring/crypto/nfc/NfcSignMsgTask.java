/*
 * Produces an inline-signed, ASCII-armored text message whose signature is made by an NFC card,
 * and can also encrypt the result. calculateDigest lets a deferred signer hash the text written
 * into an armored buffer and catches the abort that carries the digest. signDigest sends the
 * digest to the card and appends the resulting signature packet to the same armored stream. The
 * finished text, or the original text if the card step fails, is placed in the extras.
 */
package com.velralor.keyring.crypto.nfc;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.CryptoUtils;
import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.crypto.UnsupportedHashAlgorithmException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SignatureException;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.BCPGOutputStream;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.operator.PGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.AbortSignAfterDigestCalculationException;
import org.spongycastle.openpgp.operator.jcajce.DeferredPGPContentSigner;
import org.spongycastle.openpgp.operator.jcajce.DeferredPGPContentSignerBuilder;

public class NfcSignMsgTask extends BaseSignTask
{
	private String textMessage;
	private long signingKey;
	private boolean[] isSecretKeyRing;
	private ContentValues[] encKeys;
	private boolean integrityCheck;
	private int encAlgorithm;
	/**
	 * Set only through alsoEncrypt and used only for encryption.
	 */
	private KeyManager keyManager;
	
	public NfcSignMsgTask(String textMessage, int sigAlgorithm, long signingKey, Intent result, NfcService nfcService)
	{
		super(sigAlgorithm, result, nfcService);
		this.textMessage = textMessage;
		this.signingKey = signingKey;
	}

	/**
	 * Must be called before the task runs; leaving encKeys null keeps the output signed only.
	 */
	public void alsoEncrypt(ContentValues[] encKeys, boolean[] isSecretKeyRing, boolean integrityCheck, int encAlgorithm, KeyManager keyManager)
	{
		Utils.v(TAG, "alsoEncrypt()");
		this.integrityCheck = integrityCheck;
		this.isSecretKeyRing = isSecretKeyRing;
		this.encKeys = encKeys;
		this.encAlgorithm = encAlgorithm;
		this.keyManager = keyManager;
	}
	
	@Override
	protected int calculateDigest(Bundle extras) throws IOException, SignatureException, PGPException, KeyRingException
	{
		Utils.v(TAG, "calculateDigest()");
		int alertMsgId = R.string.nfc_operation_failure;
		ArmoredOutputStream aos = null;
		PGPContentSignerBuilder contentSignerBuilder = null;
		PGPSignatureGenerator sGen = null;
		ByteArrayOutputStream baos = null;

		try
		{
			baos = new ByteArrayOutputStream();
			aos = new ArmoredOutputStream(baos);
			contentSignerBuilder = new DeferredPGPContentSignerBuilder(sigAlgorithm, signingKey).setDigestProvider("SC");
			// The generator is tied to the armored stream, so the signed text and the later
			// signature packet share one armored block.
			sGen = CryptoUtils.prepareInlineSig(contentSignerBuilder, null, signingKey, textMessage, sigAlgorithm, aos);
			// The deferred signer aborts once the digest is computed so the card can sign it
			sGen.generate();
			// Reached only if generate returns without handing over the digest.
			throw new KeyRingException("Message digest not retrieved successfully");
		}
		catch(AbortSignAfterDigestCalculationException e)
		{
			alertMsgId = signDigest(aos, e.getDigest(), (DeferredPGPContentSignerBuilder) contentSignerBuilder, sGen);
			// signDigest signals card success with msg_encryption_successful; any other ID comes
			// from the card status, and the text stays as given.
			if(alertMsgId == R.string.msg_encryption_successful)
			{
				// Closing the armored stream writes its trailer, so it must happen before baos is
				// read.
				aos.close();
				textMessage = baos.toString();
				Utils.d(TAG, textMessage);

				if(encKeys != null)
				{
					Utils.i(TAG, "Message will also be encrypted");
					textMessage = CryptoUtils.encrypt(textMessage, integrityCheck, encKeys, isSecretKeyRing, encAlgorithm, keyManager);
					Utils.d(TAG, textMessage);
				}
			}
			// Always set; on card failure it holds the caller's original text.
			extras.putString("text.message", textMessage);
		}
		
		return alertMsgId;
	}
	
	/**
	 * Returns a message ID and writes to os only when the card returns a signature; a two-byte
	 * reply goes to handleStatus.
	 */
	protected int signDigest(OutputStream os, byte[] digest, DeferredPGPContentSignerBuilder contentSignerBuilder, PGPSignatureGenerator sGen) throws IOException, UnsupportedHashAlgorithmException, PGPException
	{
		Utils.v(TAG, "signDigest()");
		int alertMsgId;
		
		byte[] rsp = deferToCard(digest, sigAlgorithm);
		if(rsp.length == 2)
		{
			alertMsgId = handleStatus(rsp);
		}
		else
		{
			DeferredPGPContentSigner contentSigner = (DeferredPGPContentSigner) contentSignerBuilder.getPGPContentSigner();
			contentSigner.setSignedHash(rsp);
			// The signature packet is appended to the caller's stream without closing it, leaving
			// the caller to finish the armor.
			BCPGOutputStream bOut = new BCPGOutputStream(os);
			sGen.generate().encode(bOut);
			alertMsgId = R.string.msg_encryption_successful;
		}

		return alertMsgId;
	}
}
