/*
 * Signs a file's content with a key held on an NFC card, and can also encrypt it. calculateDigest
 * lets a deferred signer hash the file and catches the abort that carries the digest. It sends the
 * digest to the card, then feeds the card's signature back into the same generator to build the
 * PGP signature. If alsoEncrypt was called, the signature goes into an encrypted output file.
 * Otherwise the signature alone is returned as bytes or as a signature file. The extras Bundle
 * carries the output, and the method returns a message ID.
 */
package com.velralor.keyring.crypto.nfc;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.CryptoUtils;
import com.velralor.keyring.crypto.InvalidDataException;
import com.velralor.keyring.crypto.KeyManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SignatureException;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.operator.jcajce.AbortSignAfterDigestCalculationException;
import org.spongycastle.openpgp.operator.jcajce.DeferredPGPContentSigner;
import org.spongycastle.openpgp.operator.jcajce.DeferredPGPContentSignerBuilder;

public class NfcSignFileTask extends BaseSignTask
{
	private Uri sigsSourceUri;
	private Uri sourceUri;
	/**
	 * Only matters when sigsSourceUri is null; it then chooses between returning signature bytes
	 * and writing a signature file.
	 */
	private boolean wantData;
	private boolean armored;
	private long keyId;
	private boolean[] isSecretKeyRing;
	/**
	 * Stays null unless alsoEncrypt is called, and that null is what selects the sign-only branch.
	 */
	private ContentValues[] encKeys;
	private boolean integrityCheck;
	private int encAlgorithm;
	private int compression;
	private KeyManager keyManager;
	
	public NfcSignFileTask(Uri sigsSourceUri, Uri sourceUri, boolean wantData, boolean armored, int sigAlgorithm, long keyId, KeyManager keyManager, Intent result, NfcService nfcService)
	{
		super(sigAlgorithm, result, nfcService);
		this.sigsSourceUri = sigsSourceUri;
		this.sourceUri = sourceUri;
		this.wantData = wantData;
		this.armored = armored;
		this.keyId = keyId;
		this.keyManager = keyManager;
	}
	
	/**
	 * Must be called before the task runs to have any effect, because calculateDigest reads these
	 * fields only once.
	 */
	public void alsoEncrypt(ContentValues[] encKeys, boolean[] isSecretKeyRing, boolean integrityCheck, int encAlgorithm, int compression)
	{
		Utils.v(TAG, "alsoEncrypt()");
		this.encKeys = encKeys;
		this.isSecretKeyRing = isSecretKeyRing;
		this.integrityCheck = integrityCheck;
		this.compression = compression;
		this.encAlgorithm = encAlgorithm;
	}

	@Override
	protected int calculateDigest(Bundle extras) throws IOException, SignatureException, PGPException, KeyRingException
	{
		Utils.v(TAG, "calculateDigest()");
		int alertMsgId = R.string.nfc_operation_failure;
		InputStream is = null;
		DeferredPGPContentSignerBuilder contentSignerBuilder = null;
		PGPSignatureGenerator sGen = null;

		try
		{
			is = keyManager.getContentResolver().openInputStream(sourceUri);
			// The file is opened through KeyManager's content resolver, and its digest is computed
			// by the "SC" provider before any card contact.
			contentSignerBuilder = new DeferredPGPContentSignerBuilder(sigAlgorithm, keyId).setDigestProvider("SC");
			sGen = CryptoUtils.prepareBinarySig(contentSignerBuilder, null, keyId, is, sigAlgorithm);
			// The deferred signer aborts once the digest is computed so the card can sign it
			sGen.generate();
			// Reached only if generate returns normally, which means the digest was never handed
			// over.
			throw new KeyRingException("Message digest not retrieved successfully");
		}
		catch(AbortSignAfterDigestCalculationException e)
		{
			byte[] digest = e.getDigest();
			byte[] rsp = deferToCard(digest, sigAlgorithm);
			// A two-byte reply is a status word alone, so no signature is built.
			if(rsp.length == 2)
			{
				alertMsgId = handleStatus(rsp);
			}
			else
			{
				// The card's signed hash is stored in the same signer before the second generate,
				// so the generator emits a full signature carrying the card's bytes.
				DeferredPGPContentSigner contentSigner = (DeferredPGPContentSigner) contentSignerBuilder.getPGPContentSigner();
				contentSigner.setSignedHash(rsp);
				PGPSignature sig = sGen.generate();
				Object signed;
				
				if(encKeys != null)
				{
					String encFile = encrypt(sGen, sig);
					extras.putString("filename", encFile);
				}
				else
				{
					signed = encodeSignature(sig);
					if(signed != null)
					{
						if(signed != null)
						{
				    		// Bytes are put when encodeSignature gave bytes (wantData and no signature
				    		// file); otherwise the result is the path of a signature file.
				    		if(signed instanceof byte[])
				    			extras.putByteArray("sig", (byte[]) signed);
				    		else
					    		extras.putString("filename", (String) signed);
						}
					}
				}
				
				// Set only after the signature or encrypted file has been written without an
				// exception.
				alertMsgId = R.string.signed_successfully;
			}
		}
		catch(InvalidDataException e)
		{
			// These catches cover only the try block; exceptions thrown while handling the card
			// reply above pass out of this method.
			alertMsgId = R.string.invalid_data;
		}
		catch(FileNotFoundException e)
		{
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass.
			Utils.w(TAG, "File not found: " + e.getMessage(), e);
			alertMsgId = R.string.file_not_found;
		}
		catch(IOException e)
		{
			// Any other read failure during hashing is reported as an inappropriate file type.
			Utils.w(TAG, e.getMessage(), e);
			alertMsgId = R.string.inappropriate_file_type;
		}
		finally
		{
			// The source stream is closed on every path; a close failure is only logged.
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(IOException e)
				{
					Utils.e(TAG, e.getMessage(), e);
				}
			}
		}

		return alertMsgId;
	}
	
	private Object encodeSignature(PGPSignature sig) throws IOException, PGPException, KeyRingException
	{
		Utils.v(TAG, "encodeSignature()");
		Object signed;
		
		// Bytes are produced only when there is no separate signature source and data was
		// requested; every other combination goes to a signature file.
		if(sigsSourceUri == null && wantData)
		{
			signed = CryptoUtils.encodeToByteArray(sig, armored);
		}
		else
		{
			signed = CryptoUtils.encodeToSignatureFile(sig, sigsSourceUri, sourceUri, armored, keyManager);
		}

		return signed;
	}
	
	private String encrypt(PGPSignatureGenerator sGen, PGPSignature sig) throws IOException, PGPException, KeyRingException
	{
		Utils.v(TAG, "encrypt()");
		OutputStream os = null;
		OutputStream fileOs = null;
		// The output name comes from the last segment of the encoded path, so "/docs/report.pdf"
		// gives "report.pdf".
		String path = sourceUri.getEncodedPath();
		String baseFilename = path;
		int index = path.lastIndexOf("/");
		if(index != -1)
			baseFilename = path.substring(index + 1);
		Utils.d(TAG, "Base filename: " + baseFilename);

		File encFile = keyManager.getOutputFile(baseFilename, "_enc", armored);
		
		try 
		{
			if(armored)
			{
				Utils.d(TAG, "Using ASCII armor for output");
				fileOs = new BufferedOutputStream(new FileOutputStream(encFile));
				ArmoredOutputStream aos = new ArmoredOutputStream(fileOs);
				// The armor header is written at the start of the output file.
				aos.setHeader("Version", "PGPKeyRing/2.2.5");
	
				os = aos;
			}			
			else
				os = new BufferedOutputStream(new FileOutputStream(encFile));
			
        	// The card-made signature and its generator are passed in so the encrypted output
        	// carries the signature.
        	CryptoUtils.encrypt(sourceUri, os, integrityCheck, encKeys, isSecretKeyRing, compression, encAlgorithm, sig, sGen, keyManager);
		}
		finally
		{
			if(os != null)
			{
				try
				{
					os.close();
					// The armored stream's close leaves the file stream under it open
					if(fileOs != null)
						fileOs.close();
				}
				catch(IOException e)
				{
					Utils.e(TAG, e.getMessage(), e);
				}
			}
		}
		
		// An empty output file left by the encryption is removed, but its path is still returned.
		if(encFile != null && encFile.exists() && encFile.length() == 0)
			encFile.delete();
		
		return encFile.getAbsolutePath();
	}
}
