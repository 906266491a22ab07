package com.velralor.keyring.remote;

import com.velralor.keyring.remote.DecryptResponse;
import com.velralor.keyring.remote.EncryptResponse;
import com.velralor.keyring.remote.ImportResponse;

/*
 * Remote crypto service other applications bind to. Implemented by
 * com.velralor.keyring.crypto.remote.CryptoServiceImpl.
 */
interface CryptoService {

	long[] getSecretKeyIdsFromEmail(String email);

	long[] getPublicKeyIdsFromEmail(String email);

	String getUserId(long keyId);

	ImportResponse importCertificate(String sourceFile);

	ImportResponse generateKeyring(String userIds, String masterAlgo, boolean masterSign,
			boolean masterEncrypt, long masterExpiry, String subkeyAlgo, boolean subSign,
			boolean subEncrypt, long subExpiry, String password);

	int addUserId(long keyId, String userId, String password);

	int addSubkey(long keyId, String subkeyAlgo, boolean subSign, boolean subEncrypt,
			long subExpiry, String password);

	int changeKeyExpiration(long keyId, long newExpiry, String password);

	int revokeKey(long keyId, boolean keyCompromised, String password);

	int certify(long certificationKeyId, long keyId, String password);

	int revokeCertification(long certificationKeyId, long keyId, String password);

	int exportToKeyserver(long keyId);

	long getOpenpgpSmartcardSigningKeyId();

	EncryptResponse sign(String payload, long signKeyId, String sigAlgo);

	EncryptResponse encrypt(String payload, in long[] encryptKeys, long signKey,
			String sigAlgo, String encAlgo);

	EncryptResponse encryptFile(String sourceFile, in long[] encryptKeys, long signKey,
			String sigAlgo, String encAlgo);

	DecryptResponse decryptFile(String encryptedFile, String decryptedFile);

	DecryptResponse decrypt(String payload, String origCharset, boolean signed);

	EncryptResponse signWithPassword(String payload, long key, String sigAlgo, String password);

	EncryptResponse encryptWithPassword(String payload, in long[] encryptKeys, long signKey,
			String sigAlgo, String encAlgo, String password);

	EncryptResponse encryptFileWithPassword(String payload, in long[] encryptKeys, long signKey,
			String sigAlgo, String encAlgo, String password);

	DecryptResponse decryptFileWithPassword(String encryptedFile, String decryptedFile,
			String password);

	DecryptResponse decryptWithPassword(String payload, String origCharset, String password);

	DecryptResponse verify(String payload, String signature);
}
