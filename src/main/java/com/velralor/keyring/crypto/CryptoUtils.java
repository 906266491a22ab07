package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.spongycastle.asn1.sec.SECObjectIdentifiers;
import org.spongycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.bcpg.ArmoredInputStream;
import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.BCPGOutputStream;
import org.spongycastle.bcpg.ECDHPublicBCPGKey;
import org.spongycastle.bcpg.ECDSAPublicBCPGKey;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignature;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPSignatureList;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * This class contains generic PGP helper methods that are needed at different activities or classes.
 */
public class CryptoUtils
{
	public static final String TAG = CryptoUtils.class.getName();

	private static final int BUF_SIZE = 8192;
	

	/*
	 * Message of the IOException thrown when the CRC check of an armored
	 * message fails.
	 */
	private static final String CRC_CHECK_FAILED 					= "crc check failed in armored message";


	/**
	 * Returns the key's algorithm as a String
	 * 
	 * @param securityType the OpenPGP public key algorithm of the key
	 * @return the algorithm as a String
	 */
	public static String getKeyAlgorithmString(int securityType)
	{
		Utils.v(TAG, "getAlgorithmString()");
		String ret = "";

		if (securityType == PGPPublicKey.DSA || securityType == PGPPublicKey.ECDSA)
			ret = "DSA";
		else if (securityType == PGPPublicKey.ELGAMAL_ENCRYPT || securityType == PGPPublicKey.ELGAMAL_GENERAL)
			ret = "ElGamal";
		else if (securityType == PGPPublicKey.RSA_GENERAL || securityType == PGPPublicKey.RSA_ENCRYPT
				|| securityType == PGPPublicKey.RSA_SIGN)
			ret = "RSA";
		else if (securityType == PGPPublicKey.ECDH)
		{
			ret = "Elliptic";
		}
		else
			Utils.w(TAG, "Unknown key algorithm: " + securityType);

		return ret;
	}


	/**
	 * Helper method to see if key's algorithm is DSA.
	 * 
	 * @param algo The key's algorithm as returned by {@link org.spongycastle.openpgp.PGPPublicKey}
	 * @return <code>true</code> if key's algorithm is DSA; <code>false</code> otherwise
	 */
	public static boolean isDSA(int algo)
	{
		Utils.v(TAG, "isDSA()");
		return algo == PGPPublicKey.DSA;
	}


	/**
	 * Helper method to see if key's algorithm is ElGamal.
	 * 
	 * @param algo The key's algorithm as returned by {@link org.spongycastle.openpgp.PGPPublicKey}
	 * @return <code>true</code> if key's algorithm is ElGamal; <code>false</code> otherwise
	 */
	public static boolean isElGamal(int algo)
	{
		Utils.v(TAG, "isElGamal()");
		return algo == PGPPublicKey.ELGAMAL_ENCRYPT || algo == PGPPublicKey.ELGAMAL_GENERAL;
	}


	/**
	 * Helper method to get information on the curve used as well as bit strength of the key.
	 * 
	 * @param key the key whose curve we're requesting
	 * @return a {@link Utils.EcCurve} object containing all of the above information, or <code>null</code>
	 * 		if the key is not an elliptic curve key
	 * @throws KeyRingException if the curve is not supported
	 * @throws IOException
	 */
	public static Utils.EcCurve getEcCurveInfo(PGPPublicKey key) throws KeyRingException, IOException
	{
		// The curve name and bit size are looked up from the OID of the key's curve.
		Utils.v(TAG, "getBitStrength()");
		Utils.EcCurve ret = null;

		int algo = key.getAlgorithm();
		if (algo == PGPPublicKey.ECDSA || algo == PGPPublicKey.ECDH)
		{
			ASN1ObjectIdentifier OID;
			ret = new Utils.EcCurve();

			if (algo == PGPPublicKey.ECDSA)
			{
				ECDSAPublicBCPGKey ecKey = (ECDSAPublicBCPGKey) key.getPublicKeyPacket().getKey();
				OID = ecKey.getCurveOID();
			}
			else
			{
				ECDHPublicBCPGKey ecKey = (ECDHPublicBCPGKey) key.getPublicKeyPacket().getKey();
				OID = ecKey.getCurveOID();
			}

			// X9.62 curves
			if (OID.equals(X9ObjectIdentifiers.prime192v1))
			{
				ret.setBitSize(192);
				ret.setCurveName("prime192v1");
			}
			else if (OID.equals(X9ObjectIdentifiers.prime192v2))
			{
				ret.setBitSize(192);
				ret.setCurveName("prime192v2");
			}
			else if (OID.equals(X9ObjectIdentifiers.prime192v3))
			{
				ret.setBitSize(192);
				ret.setCurveName("prime192v3");
			}
			else if (OID.equals(X9ObjectIdentifiers.prime239v1))
			{
				ret.setBitSize(239);
				ret.setCurveName("prime239v1");
			}
			else if (OID.equals(X9ObjectIdentifiers.prime239v2))
			{
				ret.setBitSize(239);
				ret.setCurveName("prime239v2");
			}
			else if (OID.equals(X9ObjectIdentifiers.prime239v3))
			{
				ret.setBitSize(239);
				ret.setCurveName("prime239v3");
			}
			else if (OID.equals(X9ObjectIdentifiers.prime256v1))
			{
				ret.setBitSize(256);
				ret.setCurveName("prime256v1");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2pnb163v1))
			{
				ret.setBitSize(163);
				ret.setCurveName("c2pnb163v1");
			}

			else if (OID.equals(X9ObjectIdentifiers.c2pnb163v2))
			{
				ret.setBitSize(163);
				ret.setCurveName("c2pnb163v2");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2pnb163v3))
			{
				ret.setBitSize(163);
				ret.setCurveName("c2pnb163v3");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2pnb176w1))
			{
				ret.setBitSize(176);
				ret.setCurveName("c2pnb176w1");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2tnb191v1))
			{
				ret.setBitSize(191);
				ret.setCurveName("c2tnb191v1");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2tnb191v2))
			{
				ret.setBitSize(191);
				ret.setCurveName("c2tnb191v2");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2tnb191v3))
			{
				ret.setBitSize(191);
				ret.setCurveName("c2tnb191v3");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2pnb208w1))
			{
				ret.setBitSize(208);
				ret.setCurveName("c2pnb208w1");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2tnb239v1))
			{
				ret.setBitSize(239);
				ret.setCurveName("c2tnb239v1");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2tnb239v2))
			{
				ret.setBitSize(239);
				ret.setCurveName("c2tnb239v2");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2tnb239v3))
			{
				ret.setBitSize(239);
				ret.setCurveName("c2tnb239v3");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2pnb272w1))
			{
				ret.setBitSize(272);
				ret.setCurveName("c2pnb272w1");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2pnb304w1))
			{
				ret.setBitSize(304);
				ret.setCurveName("c2pnb304w1");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2tnb359v1))
			{
				ret.setBitSize(359);
				ret.setCurveName("c2tnb359v1");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2pnb368w1))
			{
				ret.setBitSize(368);
				ret.setCurveName("c2pnb368w1");
			}
			else if (OID.equals(X9ObjectIdentifiers.c2tnb431r1))
			{
				ret.setBitSize(431);
				ret.setCurveName("c2tnb431r1");
			}

			// SEC2 curves
			else if (OID.equals(SECObjectIdentifiers.secp224r1))
			{
				ret.setBitSize(224);
				ret.setCurveName("secp224r1");
			}
			else if (OID.equals(SECObjectIdentifiers.secp256r1))
			{
				ret.setBitSize(256);
				ret.setCurveName("secp256r1");
			}
			else if (OID.equals(SECObjectIdentifiers.secp384r1))
			{
				ret.setBitSize(384);
				ret.setCurveName("secp384r1");
			}
			else if (OID.equals(SECObjectIdentifiers.secp521r1))
			{
				ret.setBitSize(521);
				ret.setCurveName("secp521r1");
			}
			else if (OID.equals(SECObjectIdentifiers.sect163r2))
			{
				ret.setBitSize(163);
				ret.setCurveName("sect163r2");
			}
			else if (OID.equals(SECObjectIdentifiers.sect233r1))
			{
				ret.setBitSize(233);
				ret.setCurveName("sect233r1");
			}
			else if (OID.equals(SECObjectIdentifiers.sect283r1))
			{
				ret.setBitSize(283);
				ret.setCurveName("sect283r1");
			}
			else if (OID.equals(SECObjectIdentifiers.sect409r1))
			{
				ret.setBitSize(409);
				ret.setCurveName("sect409r1");
			}
			else if (OID.equals(SECObjectIdentifiers.sect571r1))
			{
				ret.setBitSize(571);
				ret.setCurveName("sect571r1");
			}

			// TeleTrusT curves
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP160r1))
			{
				ret.setBitSize(160);
				ret.setCurveName("brainpoolP160r1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP160t1))
			{
				ret.setBitSize(160);
				ret.setCurveName("brainpoolP160t1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP192r1))
			{
				ret.setBitSize(192);
				ret.setCurveName("brainpoolP192r1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP192t1))
			{
				ret.setBitSize(192);
				ret.setCurveName("brainpoolP192t1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP224r1))
			{
				ret.setBitSize(224);
				ret.setCurveName("brainpoolP224r1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP224t1))
			{
				ret.setBitSize(224);
				ret.setCurveName("brainpoolP224t1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP256r1))
			{
				ret.setBitSize(256);
				ret.setCurveName("brainpoolP256r1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP256t1))
			{
				ret.setBitSize(256);
				ret.setCurveName("brainpoolP256t1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP320r1))
			{
				ret.setBitSize(320);
				ret.setCurveName("brainpoolP320r1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP320t1))
			{
				ret.setBitSize(320);
				ret.setCurveName("brainpoolP320t1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP384r1))
			{
				ret.setBitSize(384);
				ret.setCurveName("brainpoolP384r1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP384t1))
			{
				ret.setBitSize(384);
				ret.setCurveName("brainpoolP384t1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP512r1))
			{
				ret.setBitSize(512);
				ret.setCurveName("brainpoolP512r1");
			}
			else if (OID.equals(TeleTrusTObjectIdentifiers.brainpoolP512t1))
			{
				ret.setBitSize(512);
				ret.setCurveName("brainpoolP512t1");
			}

			// CryptoPro curves
			else if (OID.equals(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A))
			{
				ret.setBitSize(256);
				ret.setCurveName("gostR3410_2001_CryptoPro_A");
			}
			else if (OID.equals(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_B))
			{
				ret.setBitSize(256);
				ret.setCurveName("gostR3410_2001_CryptoPro_B");
			}
			else if (OID.equals(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_C))
			{
				ret.setBitSize(256);
				ret.setCurveName("gostR3410_2001_CryptoPro_C");
			}
			else if (OID.equals(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_XchA))
			{
				ret.setBitSize(256);
				ret.setCurveName("gostR3410_2001_CryptoPro_XchA");
			}
			else if (OID.equals(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_XchB))
			{
				ret.setBitSize(256);
				ret.setCurveName("gostR3410_2001_CryptoPro_XchB");
			}
			else
			{
				Utils.w(TAG, "I don't support this Elliptic Curve: "
						+ OID.getId());

				throw new UnsupportedECCurveException();
			}
		}

		return ret;
	}


	/**
	 * Extracts the public key rings from a {@link PGPSecretKeyRingCollection}.
	 * 
	 * @param secretKeyRings
	 * @return the public keyrings
	 * @throws PGPException
	 * @throws IOException
	 */
	public static PGPPublicKeyRingCollection extractPublicKeyRings(PGPSecretKeyRingCollection secretKeyRings)
			throws PGPException, IOException
			{
		Utils.v(TAG, "extractPublicKeyRings()");
		int cnt = 0;
		ByteArrayOutputStream pkrsBytes = new ByteArrayOutputStream();
		Iterator<PGPSecretKeyRing> iter = secretKeyRings.getKeyRings();
		while (iter.hasNext())
		{
			Utils.d(TAG, "Got a secret key ring");
			PGPSecretKeyRing secretKeyRing = iter.next();
			PGPPublicKeyRing publicKeyRing = extractPublicKeyRing(secretKeyRing);

			Utils.d(TAG, "Encoding its corresponding public key ring");
			publicKeyRing.encode(pkrsBytes);
			cnt++;
		}

		Utils.i(TAG, "I extracted " + cnt + " public keyrings from secret key ring collection");
		return new PGPPublicKeyRingCollection(pkrsBytes.toByteArray(), new JcaKeyFingerprintCalculator());
			}


	/**
	 * Extracts the public key ring from a {@link PGPSecretKeyRing}.
	 * 
	 * @param secretKeyRing
	 * @return the public key ring
	 * @throws PGPException
	 * @throws IOException
	 */
	public static PGPPublicKeyRing extractPublicKeyRing(PGPSecretKeyRing secretKeyRing)
			throws PGPException, IOException
			{
		Utils.d(TAG, "extractPublicKeyRing()");
		ByteArrayOutputStream pkrBytes = new ByteArrayOutputStream();
		Iterator<PGPPublicKey> pubKeys = secretKeyRing.getPublicKeys();
		while (pubKeys.hasNext())
		{
			PGPPublicKey pubKey = pubKeys.next();
			pubKey.encode(pkrBytes);
			Utils.d(TAG, "Extracted a public key");
		}
		pubKeys = secretKeyRing.getExtraPublicKeys();
		while (pubKeys.hasNext())
		{
			PGPPublicKey pubKey = pubKeys.next();
			pubKey.encode(pkrBytes);
			Utils.d(TAG, "Extracted an extra public key");
		}
		return new PGPPublicKeyRing(pkrBytes.toByteArray(), new JcaKeyFingerprintCalculator());
			}


	/**
	 * Returns the algorithm that a PGP program requests the signer use on the
	 * input.
	 * 
	 * @param sigAlg the String representation of the algorithm 
	 * @return the integer representation of the algorithm, or -1 if unknown
	 */
	public static final int getSignatureAlgorithm(String sigAlg)
	{
		Utils.v(TAG, "getSignatureAlgorithm()");
		int sigAlgorithm = -1;

		if (sigAlg.equals("md5"))
			sigAlgorithm = PGPUtil.MD5;
		else if (sigAlg.equals("sha1"))
			sigAlgorithm = PGPUtil.SHA1;
		else if (sigAlg.equals("sha256"))
			sigAlgorithm = PGPUtil.SHA256;
		else if (sigAlg.equals("doublesha"))
			sigAlgorithm = PGPUtil.DOUBLE_SHA;
		else if (sigAlg.equals("haval-5-160"))
			sigAlgorithm = PGPUtil.HAVAL_5_160;
		else if (sigAlg.equals("md2"))
			sigAlgorithm = PGPUtil.MD2;
		else if (sigAlg.equals("ripemd160"))
			sigAlgorithm = PGPUtil.RIPEMD160;
		else if (sigAlg.equals("sha224"))
			sigAlgorithm = PGPUtil.SHA224;
		else if (sigAlg.equals("sha384"))
			sigAlgorithm = PGPUtil.SHA384;
		else if (sigAlg.equals("sha512"))
			sigAlgorithm = PGPUtil.SHA512;
		else if (sigAlg.equals("tiger192"))
			sigAlgorithm = PGPUtil.TIGER_192;
		else
		{
			Utils.w(TAG, "Unknown signature algorithm requested: " + sigAlg);
		}

		return sigAlgorithm;
	}


	/**
	 * Returns the String representation of the algorithm used on the input.
	 * 
	 * @param sigAlg the integer representation of the algorithm 
	 * @return the String representation of the algorithm
	 */
	public static final String getSignatureAlgorithmString(int sigAlg)
	{
		Utils.v(TAG, "getSignatureAlgorithmString()");

		return sigAlg == PGPUtil.DOUBLE_SHA ? "doublesha" :
			sigAlg == PGPUtil.HAVAL_5_160 ? "haval-5-160" :
				sigAlg == PGPUtil.MD2 ? "md2" :
					sigAlg == PGPUtil.MD5 ? "md5" :
						sigAlg == PGPUtil.RIPEMD160 ? "ripemd160" :
							sigAlg == PGPUtil.SHA1 ? "sha1" :
								sigAlg == PGPUtil.SHA224 ? "sha224" :
									sigAlg == PGPUtil.SHA256 ? "sha256" :
										sigAlg == PGPUtil.SHA384 ? "sha384" :
											sigAlg == PGPUtil.SHA512 ? "sha512" :
												sigAlg == PGPUtil.TIGER_192 ? "tiger192" : "";
	}


	/**
	 * Returns the algorithm that a PGP program requests the signer use when
	 * encrypting the input.
	 * 
	 * @param encAlg the String representation of the algorithm 
	 * @return the integer representation of the algorithm, or -1 if unknown
	 */
	public static final int getEncryptingAlgorithm(String encAlg)
	{
		Utils.v(TAG, "getEncryptingAlgorithm()");
		int encAlgorithm = -1;

		if (encAlg.equals("aes128"))
			encAlgorithm = PGPEncryptedData.AES_128;
		else if (encAlg.equals("aes192"))
			encAlgorithm = PGPEncryptedData.AES_192;
		else if (encAlg.equals("aes256"))
			encAlgorithm = PGPEncryptedData.AES_256;
		else if (encAlg.equals("blowfish"))
			encAlgorithm = PGPEncryptedData.BLOWFISH;
		else if (encAlg.equals("camellia128"))
			encAlgorithm = PGPEncryptedData.CAMELLIA_128;
		else if (encAlg.equals("camellia192"))
			encAlgorithm = PGPEncryptedData.CAMELLIA_192;
		else if (encAlg.equals("camellia256"))
			encAlgorithm = PGPEncryptedData.CAMELLIA_256;
		else if (encAlg.equals("cast5"))
			encAlgorithm = PGPEncryptedData.CAST5;
		else if (encAlg.equals("des"))
			encAlgorithm = PGPEncryptedData.DES;
		else if (encAlg.equals("idea"))
			encAlgorithm = PGPEncryptedData.IDEA;
		else if (encAlg.equals("safer"))
			encAlgorithm = PGPEncryptedData.SAFER;
		else if (encAlg.equals("3des"))
			encAlgorithm = PGPEncryptedData.TRIPLE_DES;
		else if (encAlg.equals("twofish"))
			encAlgorithm = PGPEncryptedData.TWOFISH;
		else
		{
			Utils.w(TAG, "Unknown signature encrypting requested: " + encAlg);
		}

		return encAlgorithm;
	}


	/**
	 * Helper method that gets the list of encrypted data from an input stream.
	 * 
	 * @param is the InputStream to retrieve encrypted data from 
	 * @return the resulting {@link PGPEncryptedDataList}
	 * @throws IOException
	 * @throws PGPException
	 * @throws KeyRingException 
	 */
	public static PGPEncryptedDataList getEncryptedDataList(InputStream is)
			throws IOException, PGPException, KeyRingException
			{
		Utils.v(TAG, "getEncryptedDataList()");
		PGPEncryptedDataList encDataList;
		Utils.d(TAG, "Fetching and parsing input stream");
		InputStream in = PGPUtil.getDecoderStream(is);
		PGPObjectFactory pgpF = new PGPObjectFactory(in, new JcaKeyFingerprintCalculator());

		Object object = pgpF.nextObject();
		if (object == null)
		{
			throw new InvalidDataException();
		}

		if (object instanceof PGPEncryptedDataList)
		{
			encDataList = (PGPEncryptedDataList) object;
		}
		else
		{
			Utils.d(TAG, "Encrypted data preceded by: "
					+ object.getClass().getName());
			object = pgpF.nextObject();
			if (object == null || !(object instanceof PGPEncryptedDataList))
			{
				throw new InvalidDataException();
			}

			encDataList = (PGPEncryptedDataList) object;
		}

		return encDataList;
			}


	/**
	 * Helper method that retrieves the {@link PGPPublicKeyEncryptedData} packet
	 * encrypted by the key specified by encKeyId. It is possible for a complete
	 * PGP message to be encrypted with multiple public keys. In this case, the
	 * object stream will contain the same number of
	 * {@link PGPPublicKeyEncryptedData} packets.
	 * 
	 * @param encDataList the list of encrypted data object to retrieve the specified packet from
	 * @param encKeyId the ID of the public key you're interested in.
	 * @return the specified {@link PGPPublicKeyEncryptedData} packet, or <code>null</code> if not found
	 * @throws IOException
	 * @throws PGPException
	 * @throws KeyRingException 
	 */
	public static PGPPublicKeyEncryptedData getEncryptedDataPacket(PGPEncryptedDataList encDataList, long encKeyId)
			throws IOException, PGPException, KeyRingException
			{
		Utils.v(TAG, "getEncryptedDataPacket()");
		PGPPublicKeyEncryptedData data = null;
		Iterator<?> iter = encDataList.getEncryptedDataObjects();
		while (iter.hasNext())
		{
			PGPPublicKeyEncryptedData packet = (PGPPublicKeyEncryptedData) iter.next();
			long keyId = packet.getKeyID();
			if (keyId == encKeyId)
			{
				Utils.d(TAG, "Found packet encrypted by key: " + Long.toHexString(encKeyId));
				data = packet;
				break;
			}
		}

		return data;
			}


	/**
	 * Helper method that decrypts data.
	 * 
	 * @param encData the packet to decrypt
	 * @param dataDecryptorFactory a {@link PublicKeyDataDecryptorFactory} to use for decryption
	 * @param os The OutputStream on which to write the decrypted data
	 * @param keyManager the key manager object which allows access to the database
	 * @param verifiedSigs A list to contain verified signatures
	 * @param unverifiedSigs A list to contain unverified signatures
	 * @param invalidKeys a list to contain all invalid (revoked) keys
	 * @param keysToLookup a set to contain keys that should be looked up
	 * @param lookupPerformed Whether or not a lookup has been performed
	 * @param extras Extra things to be fed to the activity for presentation
	 * @throws IOException for any problems reading or writing data
	 * @throws PGPException for any error reading or decoding the PGP data
	 * @throws KeyRingException if the data is invalid or fails its integrity check
	 */
	public static void decrypt(PGPPublicKeyEncryptedData encData,
			PublicKeyDataDecryptorFactory dataDecryptorFactory, OutputStream os,
			KeyManager keyManager, List<String> verifiedSigs, List<String> unverifiedSigs,
			List<String> invalidKeys, Set<Long> keysToLookup, boolean lookupPerformed,
			Bundle extras)
					throws IOException, PGPException, KeyRingException
					{
		Utils.v(TAG, "decrypt()");

		Utils.d(TAG, "Decrypting data packet");
		InputStream decrypted = encData.getDataStream(dataDecryptorFactory);
		/*
		 * This decrypts the data, but the result needs to be passed through
		 * for processing the object stream. The object stream can either be
		 * a PGPCompressedData object, a one pass signature list, a signature
		 * list, or a PGPLiteralData object.
		 */
		Utils.d(TAG, "Handling decrypted data");
		PGPObjectFactory decryptedFactory = new PGPObjectFactory(decrypted, new JcaKeyFingerprintCalculator());
		PGPObjectFactory compressedFactory = null;
		Object object = decryptedFactory.nextObject();
		if (object instanceof PGPCompressedData)
		{
			Utils.d(TAG, "This is compressed data; decompressing");

			PGPCompressedData compressedData = (PGPCompressedData) object;
			compressedFactory = new PGPObjectFactory(compressedData.getDataStream(), new JcaKeyFingerprintCalculator());
			object = compressedFactory.nextObject();
		}

		PGPSignatureListAdapter sigListAdapter = null;
		Map<String, PGPSignatureAdapter> sigsToVerify = new HashMap<String, PGPSignatureAdapter>();
		if (object instanceof PGPOnePassSignatureList
				|| object instanceof PGPSignatureList)
		{
			Utils.i(TAG, "There are signatures afixed to this encrypted data");
			sigListAdapter = new PGPSignatureListAdapter(object);

			int sigCnt = sigListAdapter.size();
			Utils.d(TAG, "There are " + sigCnt + " signatures");
			for (int i = 0; i < sigCnt; i++)
			{
				PGPSignatureAdapter sigAdapter = sigListAdapter.get(i);

				long signingKeyId = sigAdapter.getKeyID();
				boolean isSecretKeyRing = false;
				ContentValues signingKeyValues = keyManager.getKey(signingKeyId, false);
				if (signingKeyValues != null)
				{
					Utils.d(TAG, "This is one of my private identities");
					isSecretKeyRing = true;
				}
				else
				{
					signingKeyValues = keyManager.getKey(signingKeyId);
				}
				if (signingKeyValues != null)
				{
					Utils.i(TAG, "I know this signer: " + Long.toHexString(signingKeyId));
					String userId = signingKeyValues.getAsString("identity");
					String signingMasterKeyId = signingKeyValues.getAsString("masterKeyId");
					if (signingMasterKeyId == null)
					{
						Utils.i(TAG, "This message was signed using the master key");
						signingMasterKeyId = signingKeyValues.getAsString("keyid");
					}
					PGPPublicKey signingKey = null;
					if (isSecretKeyRing)
					{
						signingKey = keyManager.getKeyFromPrivateCertificate(userId, signingMasterKeyId, signingKeyId).getPublicKey();
					}
					else
					{
						signingKey = keyManager.getKeyFromPublicCertificate(userId, signingMasterKeyId, signingKeyId);
					}

					Utils.d(TAG, "Initializing signature");
					JcaPGPContentVerifierBuilderProvider provider = new JcaPGPContentVerifierBuilderProvider().setProvider("SC");
					sigAdapter.init(provider, signingKey);

					sigsToVerify.put(Long.toHexString(signingKeyId), sigAdapter);

					// We need to check if signing key has been revoked
					int revoked = signingKeyValues.getAsInteger("revoked");
					if (revoked == 1)
					{
						Utils.i(TAG, "Signing key has been revoked");
						invalidKeys.add(Long.toHexString(signingKeyId));
					}
				}
				else
				{
					Utils.d(TAG, "I don't know the signer: " + Long.toHexString(signingKeyId));
					extras.putString("keyid", Long.toHexString(signingKeyId));
					extras.putBoolean("sig.unknown", true);
					if (!lookupPerformed)
					{
						Utils.d(TAG, "Marking key for lookup");
						keysToLookup.add(signingKeyId);
					}
				}
			}

			Utils.d(TAG, "Getting next object");
			if (compressedFactory != null)
			{
				object = compressedFactory.nextObject();
			}
			else
			{
				object = decryptedFactory.nextObject();
			}
		}

		if (object instanceof PGPLiteralData)
		{
			// We have literal data. We read it from the stream, write it to os
			// and feed it to the signatures to verify.
			Utils.d(TAG, "I have literal data");
			PGPLiteralData data = (PGPLiteralData) object;
			byte[] buf = new byte[BUF_SIZE];
			InputStream is = data.getInputStream();
			int numSigsToVerify = sigsToVerify.size();
			for (;;)
			{
				int n = is.read(buf, 0, buf.length);
				if (n <= 0)
				{
					break;
				}
				Utils.v(TAG, "I read " + n + " bytes of literal data");
				os.write(buf, 0, n);

				Iterator<PGPSignatureAdapter> iter = sigsToVerify.values().iterator();
				for (int i = 0; i < numSigsToVerify; i++)
				{
					PGPSignatureAdapter sig = iter.next();
					Utils.v(TAG, "Updating signature: " + Long.toHexString(sig.getKeyID()));
					sig.update(buf, 0, n);
				}
			}

			// Now we check our signatures (if any)
			if (sigListAdapter != null)
			{
				PGPSignatureList sigList = null;
				if (sigListAdapter.isOnePass())
				{
					Utils.d(TAG, "Signatures are present; looking for signature list");
					Object nextObject;
					if (compressedFactory != null)
					{
						nextObject = compressedFactory.nextObject();
					}
					else
					{
						nextObject = decryptedFactory.nextObject();
					}

					if (nextObject != null && nextObject instanceof PGPSignatureList)
					{
						sigList = (PGPSignatureList) nextObject;
					}
					else
					{
						Utils.e(TAG, "I have one pass signatures, but no signatures after literal data");
						throw new InvalidDataException();
					}
				}
				else // signature list is present and not one pass signatures
				{
					sigList = (PGPSignatureList) sigListAdapter.get();
				}
				if (sigsToVerify.size() > 0)
				{
					Utils.d(TAG, "verifying signatures");
					for (int i = 0; i < sigList.size(); i++)
					{
						PGPSignature sig = sigList.get(i);
						String signingKeyId = Long.toHexString(sig.getKeyID());

						if (sigsToVerify.get(signingKeyId) == null)
						{
							Utils.d(TAG, "Won't verify signature by: " + signingKeyId);
							continue;
						}

						Utils.d(TAG, "verifying signature by: "
								+ signingKeyId);

						boolean verified;
						if (sigListAdapter.isOnePass())
						{
							PGPOnePassSignature onePassSig = (PGPOnePassSignature) sigsToVerify.get(signingKeyId).get();
							verified = onePassSig.verify(sig);
						}
						else
						{
							verified = sig.verify();
						}
						sigsToVerify.remove(signingKeyId);
						if (!verified)
						{
							Utils.w(TAG, "Signature was not verified correctly: "
									+ signingKeyId);
							unverifiedSigs.add(signingKeyId);

							if (invalidKeys.contains(signingKeyId))
							{
								invalidKeys.remove(signingKeyId);
							}
						}
						else
						{
							Utils.i(TAG, "Signature verified: " + signingKeyId);
							if (!invalidKeys.contains(signingKeyId))
							{
								verifiedSigs.add(signingKeyId);
							}
						}
					}
				}
				else
				{
					Utils.d(TAG, "I have no signatures to verify");
				}
			}

			if (encData.isIntegrityProtected())
			{
				if (!encData.verify())
				{
					throw new FailedIntegrityCheckException();
				}
				Utils.d(TAG, "Passed integrity check");
			}
			else
			{
				Utils.w(TAG, "No integrity protection on encrypted data");
				extras.putBoolean("no.integrity.check", true);
			}

			if (sigsToVerify.size() > 0)
			{
				Utils.w(TAG, "I have one pass signatures that could not be verified because there was no corresponding signature after literal data");
			}
		}
		else
		{
			Utils.w(TAG, "This object stream contains more than simple encrypted data: "
					+ object.getClass().getName());
			throw new InvalidDataException();
		}
					}


	/**
	 * This method verifies a clear-signed, ASCII-armored message.
	 * 
	 * @param msg The message to verify
	 * @param charset The charset to verify the message in; if <code>null</code>, the system's default charset is used
	 * @param keyManager the key manager object which allows access to the database
	 * @param verifiedSigs A list to contain verified signatures
	 * @param unverifiedSigs A list to contain unverified signatures
	 * @param invalidKeys a list to contain all invalid (revoked) keys
	 * @param keysToLookup a set to contain keys that should be looked up
	 * @param lookupPerformed Whether or not a lookup has been performed
	 * @param extras Extra things to be fed to the activity for presentation
	 * @return The signed text of the message, with trailing whitespace removed from each line
	 * @throws IOException for any problems reading or writing data
	 * @throws SignatureException if the signature on the data cannot be verified
	 * @throws PGPException for any error reading or decoding the PGP data
	 * @throws KeyRingException if the data is invalid or the signature was altered
	 */
	public static String verify(String msg, String charset,
			KeyManager keyManager, List<String> verifiedSigs,
			List<String> unverifiedSigs, List<String> invalidKeys,
			Set<Long> keysToLookup, boolean lookupPerformed, Bundle extras)
					throws IOException, SignatureException, PGPException, KeyRingException
					{
		Utils.v(TAG, "verify()");
		String base = msg;

		// Non-breaking spaces are replaced by ordinary spaces
		ByteArrayInputStream bais = new ByteArrayInputStream(base.replaceAll("\\xa0", " ").getBytes());
		ArmoredInputStream ais = new ArmoredInputStream(bais);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayOutputStream lineOut = new ByteArrayOutputStream();
		int lookAhead = EncUtils.readInputLine(lineOut, ais);
		byte[] lineSep = EncUtils.getLineSeparator();

		byte[] line = lineOut.toByteArray();
		baos.write(line, 0, EncUtils.getLengthWithoutSeparatorOrTrailingWhitespace(line));
		baos.write(lineSep);

		while (lookAhead != -1 && ais.isClearText())
		{
			lookAhead = EncUtils.readInputLine(lineOut, lookAhead, ais);

			line = lineOut.toByteArray();
			baos.write(line, 0, EncUtils.getLengthWithoutSeparatorOrTrailingWhitespace(line));
			baos.write(lineSep);
		}

		base = baos.toString();
		Utils.v(TAG, "Rewritten encrypted Msg:\n" + base);

		PGPObjectFactory pgpFact = new PGPObjectFactory(ais, new JcaKeyFingerprintCalculator());
		PGPSignatureList sigList;
		try
		{
			sigList = (PGPSignatureList) pgpFact.nextObject();
		}
		catch (IOException e)
		{
			if (e.getMessage() != null && e.getMessage().contains(CRC_CHECK_FAILED))
			{
				throw new SignatureAlteredException();
			}
			else
			{
				throw e;
			}
		}
		if (sigList == null || sigList.isEmpty())
		{
			Utils.w(TAG, "I have a signed message, but cannot obtain the signature");

			throw new InvalidDataException();
		}
		PGPSignature sig = sigList.get(0);
		long signingKeyId = sig.getKeyID();
		Utils.d(TAG, "Signing key id: " + Long.toHexString(signingKeyId));

		boolean isSecretKeyRing = false;
		ContentValues signingKeyValues = keyManager.getKey(signingKeyId, false);
		if (signingKeyValues != null)
		{
			Utils.d(TAG, "This is one of my private identities");
			isSecretKeyRing = true;
		}
		else
		{
			signingKeyValues = keyManager.getKey(signingKeyId);
		}
		if (signingKeyValues != null)
		{
			Utils.i(TAG, "I know this signer: " + Long.toHexString(signingKeyId));
			String userId = signingKeyValues.getAsString("identity");
			String masterKeyId = signingKeyValues.getAsString("masterKeyId");

			extras.putString("identity", signingKeyValues.getAsString("identity"));
			if (masterKeyId == null)
			{
				Utils.i(TAG, "This message was signed using the master key");
				masterKeyId = signingKeyValues.getAsString("keyid");
			}

			PGPPublicKey signingKey = null;
			if (isSecretKeyRing)
			{
				signingKey = keyManager.getKeyFromPrivateCertificate(userId, masterKeyId, signingKeyId).getPublicKey();
			}
			else
			{
				signingKey = keyManager.getKeyFromPublicCertificate(userId, masterKeyId, signingKeyId);
			}

			// We need to check if signing key has been revoked
			int revoked = signingKeyValues.getAsInteger("revoked");
			if (revoked == 1)
			{
				Utils.i(TAG, "Signing key has been revoked");
				invalidKeys.add(Long.toHexString(signingKeyId));
			}


			JcaPGPContentVerifierBuilderProvider sigProvider = new JcaPGPContentVerifierBuilderProvider().setProvider("SC");
			sig.init(sigProvider, signingKey);

			ByteArrayInputStream normalizedIn = null;
			if (charset != null)
			{
				Utils.i(TAG, "Using charset: " + charset);
				normalizedIn = new ByteArrayInputStream(base.getBytes(charset));
			}
			else
			{
				normalizedIn = new ByteArrayInputStream(base.getBytes());
			}

			lookAhead = EncUtils.readInputLine(lineOut, normalizedIn);

			EncUtils.processLine(sig, lineOut.toByteArray());

			if (lookAhead != -1)
			{
				do
				{
					lookAhead = EncUtils.readInputLine(lineOut, lookAhead, normalizedIn);

					sig.update((byte) '\r');
					sig.update((byte) '\n');

					EncUtils.processLine(sig, lineOut.toByteArray());
				}
				while (lookAhead != -1);
			}


			if (!sig.verify())
			{
				Utils.w(TAG, "Signature was not verified correctly: " + Long.toHexString(signingKeyId));
				unverifiedSigs.add(signingKeyValues.getAsString("keyid"));

				if (invalidKeys.contains(signingKeyValues.getAsString("keyid")))
				{
					invalidKeys.remove(signingKeyValues.getAsString("keyid"));
				}
			}
			else
			{
				Utils.i(TAG, "Signature verified: " + signingKeyValues.getAsString("keyid"));
				if (!invalidKeys.contains(signingKeyValues.getAsString("keyid")))
				{
					verifiedSigs.add(signingKeyValues.getAsString("keyid"));
				}
			}
		}
		else
		{
			Utils.d(TAG, "I don't know the signer: " + Long.toHexString(signingKeyId));
			extras.putString("keyid", Long.toHexString(signingKeyId));
			extras.putBoolean("sig.unknown", true);
			if (!lookupPerformed)
			{
				keysToLookup.add(signingKeyId);
				Utils.d(TAG, "Marking key for lookup");
			}
		}

		return base;
					}


	/**
	 * A helper method for encrypting data.
	 * 
	 * @param sourceUri a Uri containing the source data
	 * @param os the output stream to write the encrypted data to
	 * @param integrityCheck if true, we will write a SymmetricEncryptedDataWithIntegrityPacket; otherwise, we will write a SymmetricEncryptedDataPacket
	 * @param encKeys an array of {@link ContentValues} objects pertaining to the keys that this data should be encrypted for
	 * @param isSecretKeyRing if from secret keyring
	 * @param compression if 0, do not compress, otherwise the compression algorithm to use
	 * @param encAlgorithm value specifying encryption algorithm to use
	 * @param sig an optional, already generated {@link PGPSignature} to write after the literal data
	 * @param sGen an optional {@link PGPSignatureGenerator} used to sign the data
	 * @param keyManager the key manager object which allows access to the database
	 * @throws IOException for any problems reading or writing data
	 * @throws PGPException for any error that occurs when reading or writing PGP data
	 * @throws KeyRingException if the key ring is invalid
	 */
	public static void encrypt(Uri sourceUri, OutputStream os,
			boolean integrityCheck, ContentValues[] encKeys,
			boolean[] isSecretKeyRing, int compression, int encAlgorithm,
			PGPSignature sig, PGPSignatureGenerator sGen, KeyManager keyManager)
					throws IOException, PGPException, KeyRingException
					{
		Utils.v(TAG, "encrypt()");

		if (integrityCheck)
			Utils.i(TAG, "Encrypting with integrity check");

		Utils.d(TAG, "Generating encryption builder; using encryption algorithm: " + encAlgorithm);
		JcePGPDataEncryptorBuilder builder = new JcePGPDataEncryptorBuilder(encAlgorithm);
		builder.setWithIntegrityPacket(integrityCheck);
		builder.setSecureRandom(new SecureRandom());
		builder.setProvider("SC");

		PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(builder);

		// Let's add the encrypting keys
		for (int i = 0; i < encKeys.length; i++)
		{
			String identity = encKeys[i].getAsString("identity");
			String keyId = encKeys[i].getAsString("keyid");
			String masterKeyId = encKeys[i].getAsString("masterKeyId");

			long encKeyId = new BigInteger(keyId, 16).longValue();
			Utils.d(TAG, "Fetching encrypting public key: " + keyId);

			PGPPublicKey encKey = null;
			if (isSecretKeyRing[i])
			{
				encKey = keyManager.getKeyFromPrivateCertificate(identity, masterKeyId, encKeyId).getPublicKey();
			}
			else
			{
				encKey = keyManager.getKeyFromPublicCertificate(identity, masterKeyId, encKeyId);
			}

			encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(encKey).setProvider("SC"));
		}

		Utils.d(TAG, "Encoding and writing output");
		OutputStream encOut = encGen.open(os, new byte[BUF_SIZE * 8]);

		PGPCompressedDataGenerator compressGen = null;
		BCPGOutputStream bcpgOut;
		if (compression == PGPCompressedData.UNCOMPRESSED)
		{
			bcpgOut = new BCPGOutputStream(encOut);
		}
		else
		{
			compressGen = new PGPCompressedDataGenerator(compression);
			bcpgOut = new BCPGOutputStream(compressGen.open(encOut));
		}

		if (sGen != null)
		{
			sGen.generateOnePassVersion(false).encode(bcpgOut);
		}

		PGPLiteralDataGenerator litGen = new PGPLiteralDataGenerator();
		OutputStream litOut = litGen.open(bcpgOut, PGPLiteralData.BINARY, "", new Date(), new byte[BUF_SIZE * 8]);

		InputStream is = null;
		try
		{
			is = keyManager.getContentResolver().openInputStream(sourceUri);
			byte[] buf = new byte[BUF_SIZE];
			for (;;)
			{
				int n = is.read(buf);
				if (n <= 0)
				{
					break;
				}
				Utils.v(TAG, "I read " + n + " bytes of data");
				litOut.write(buf, 0, n);
				if (sGen != null && sig == null)
				{
					sGen.update(buf, 0, n);
				}
			}
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					Utils.e(TAG, e.getMessage(), e);
				}
			}
		}
		litGen.close();

		if (sGen != null && sig == null) {
			sGen.generate().encode(litOut);
		}
		else if (sig != null)
		{
			sig.encode(litOut);
		}

		if (compressGen != null)
		{
			compressGen.close();
		}

		encGen.close();
					}


	/**
	 * Encrypts data for the given public keys.
	 * 
	 * @param msg The message to encrypt
	 * @param integrityCheck if true, we will write a SymmetricEncryptedDataWithIntegrityPacket; otherwise, we will write a SymmetricEncryptedDataPacket
	 * @param encKeys an array of {@link ContentValues} objects pertaining to the keys that this data should be encrypted for
	 * @param isSecretKeyRing if from secret keyring
	 * @param encAlgorithm value specifying encryption algorithm to use
	 * @param keyManager the key manager object which allows access to the database
	 * @return an ASCII-armored String containing the encrypted message
	 * @throws IOException for any problems reading or writing data
	 * @throws PGPException for any error reading or decoding the PGP data
	 * @throws KeyRingException if the key ring is invalid
	 */
	public static String encrypt(String msg, boolean integrityCheck,
			ContentValues[] encKeys, boolean[] isSecretKeyRing, int encAlgorithm,
			KeyManager keyManager)
					throws IOException, PGPException, KeyRingException
					{
		Utils.v(TAG, "encrypt()");
		if (integrityCheck)
		{
			Utils.i(TAG, "Encrypting with integrity check");
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(msg.getBytes());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ArmoredOutputStream aos = new ArmoredOutputStream(baos);
		aos.setHeader("Version", "PGPKeyRing/2.2.5");

		Utils.d(TAG, "Generating encryption builder; using encryption algorithm: " + encAlgorithm);
		JcePGPDataEncryptorBuilder builder = new JcePGPDataEncryptorBuilder(encAlgorithm);
		builder.setWithIntegrityPacket(integrityCheck);
		builder.setSecureRandom(new SecureRandom());
		builder.setProvider("SC");

		PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(builder);

		// Let's add the encrypting keys
		for (int i = 0; i < encKeys.length; i++)
		{
			final String identity = encKeys[i].getAsString("identity");
			final String keyId = encKeys[i].getAsString("keyid");
			final String masterKeyId = encKeys[i].getAsString("masterKeyId");

			long encKeyId = new BigInteger(keyId, 16).longValue();
			Utils.d(TAG, "Fetching encrypting public key: identity: " + identity + ", subkeyId: " + keyId + ", masterKeyId: " + masterKeyId);

			PGPPublicKey encKey = null;
			if (isSecretKeyRing[i])
			{
				encKey = keyManager.getKeyFromPrivateCertificate(identity, masterKeyId, encKeyId).getPublicKey();
			}
			else
			{
				encKey = keyManager.getKeyFromPublicCertificate(identity, masterKeyId, encKeyId);
			}

			if (encKey == null)
				Utils.w(TAG, "No encryption key found: identity: " + identity + ", subkeyId: " + keyId + ", masterKeyId: " + masterKeyId);
			else {
				encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(encKey).setProvider("SC"));
			}
		}

		Utils.d(TAG, "Encoding and writing output");
		OutputStream encOut = encGen.open(aos, new byte[BUF_SIZE * 8]);

		// Now let's do the actual encryption
		BCPGOutputStream bcpgOut = new BCPGOutputStream(encOut);
		PGPLiteralDataGenerator litGen = new PGPLiteralDataGenerator();
		OutputStream litOut = litGen.open(bcpgOut, PGPLiteralData.TEXT, "", new Date(), new byte[BUF_SIZE * 8]);

		byte[] buf = new byte[BUF_SIZE];
		for (;;)
		{
			int n = bais.read(buf);
			if (n <= 0)
			{
				break;
			}
			Utils.v(TAG, "I read " + n + " bytes of data");
			litOut.write(buf, 0, n);
		}
		litGen.close();
		encGen.close();

		bais.close();
		aos.close();

		return baos.toString();
					}


	/**
	 * A helper method for preparing a binary PGP signature. The signature
	 * generator returned has been fed with all data from the input stream
	 * and can be used to generate the signature.
	 * 
	 * @param contentSignerBuilder
	 * @param encKey the PGP private key to sign with
	 * @param keyId the id of the signing key
	 * @param is the {@link InputStream} pointing to the content to sign
	 * @param sigAlg hash algorithm in use
	 * @return the PGPSignatureGenerator if succesful 
	 * @throws IOException
	 * @throws KeyRingException if the hash algorithm is not supported
	 */
	public static PGPSignatureGenerator prepareBinarySig(
			PGPContentSignerBuilder contentSignerBuilder, PGPPrivateKey encKey,
			long keyId, InputStream is, int sigAlg) throws IOException, PGPException,
			SignatureException, KeyRingException
			{
		Utils.v(TAG, "prepareBinarySig()");

		PGPSignatureGenerator sigGen;
		Utils.d(TAG, "Creating and initializing signature generator; using hash algorithm: " + sigAlg);
		try {
			sigGen = new PGPSignatureGenerator(contentSignerBuilder);
			sigGen.init(PGPSignature.BINARY_DOCUMENT, encKey);
		}
		catch (PGPException e) {
			throw new UnsupportedHashAlgorithmException(e.getMessage());
		}

		PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
		spGen.setIssuerKeyID(true, keyId);
		spGen.setSignatureCreationTime(true, new Date());

		sigGen.setHashedSubpackets(spGen.generate());

		generateSignature(sigGen, is);

		return sigGen;
			}


	/**
	 * A helper method for creating an inline signature. The clear text is
	 * written to the armored output stream; the signature generator returned
	 * can be used to generate the signature.
	 * 
	 * @param contentSignerBuilder
	 * @param encKey the PGP private key to sign with
	 * @param keyId the id of the signing key
	 * @param textMessage the text to sign
	 * @param sigAlg hash algorithm in use
	 * @param aos the armored output stream to write the clear text to
	 * @return the PGPSignatureGenerator if succesful 
	 * @throws IOException
	 * @throws KeyRingException if the hash algorithm is not supported
	 */
	public static PGPSignatureGenerator prepareInlineSig(
			PGPContentSignerBuilder contentSignerBuilder, PGPPrivateKey encKey,
			long keyId, String textMessage, int sigAlg, ArmoredOutputStream aos)
					throws IOException, PGPException, SignatureException, KeyRingException
					{
		Utils.v(TAG, "signInline()");

		PGPSignatureGenerator sGen;

		Utils.d(TAG, "Creating and initializing signature generator; using hash algorithm: " + sigAlg);
		try
		{
			sGen = new PGPSignatureGenerator(contentSignerBuilder);
			sGen.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, encKey);
		}
		catch (PGPException e)
		{
			throw new UnsupportedHashAlgorithmException(e.getMessage());
		}

		PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
		spGen.setIssuerKeyID(true, keyId);
		spGen.setSignatureCreationTime(true, new Date());
		sGen.setHashedSubpackets(spGen.generate());

		if (!textMessage.endsWith(System.getProperty("line.separator")))
		{
			textMessage += System.getProperty("line.separator");
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(textMessage.getBytes());

		// Initialize our ASCII-armored output stream so that we can
		// start writing to it.
		aos.setHeader("Version", "PGPKeyRing/2.2.5");
		aos.beginClearText(sigAlg);

		// We need to process the first line a bit differently
		BufferedReader reader = new BufferedReader(new InputStreamReader(bais));

		String nextLine = reader.readLine();

		EncUtils.processLine(aos, sGen, nextLine.getBytes());

		String line = null;
		while ((line = reader.readLine()) != null)
		{
			nextLine = line;
			sGen.update((byte) '\r');
			sGen.update((byte) '\n');

			aos.write('\r');
			aos.write('\n');
			EncUtils.processLine(aos, sGen, nextLine.getBytes());
		}

		aos.write('\r');
		aos.write('\n');
		aos.endClearText();

		return sGen;
					}


	/**
	 * Helper method for generating a signature. The signature generator is fed from the passed-in InputStream,
	 * which is closed afterwards.
	 * 
	 * @param sGen a {@link PGPSignatureGenerator} object with which we will generate the signature
	 * @param is the {@link InputStream} pointing to the content to sign
	 * @throws SignatureException
	 * @throws PGPException
	 * @throws IOException
	 */
	public static void generateSignature(PGPSignatureGenerator sGen, InputStream is)
			throws SignatureException, PGPException, IOException
			{
		Utils.v(TAG, "generateSignature()");
		Utils.d(TAG, "Building signature data");

		InputStream sigIn = null;
		try
		{
			sigIn = is;
			byte[] buf = new byte[BUF_SIZE];
			for (;;)
			{
				int n = sigIn.read(buf);
				if (n <= 0)
				{
					break;
				}
				Utils.v(TAG, "I read " + n + " bytes of data");
				if (sGen != null)
				{
					sGen.update(buf, 0, n);
				}
			}
		}
		finally
		{
			if (sigIn != null)
			{
				try
				{
					sigIn.close();
				}
				catch (IOException e)
				{
					Utils.e(TAG, e.getMessage(), e);
				}
			}
		}
			}


	/**
	 * Helper method for encoding a signature into a byte array and optionally ASCII-armoring it
	 * 
	 * @param sig
	 * @param armored
	 * @return the encoded signature
	 * @throws IOException
	 */
	public static final byte[] encodeToByteArray(PGPSignature sig, boolean armored)
			throws IOException
			{
		Utils.v(TAG, "encodeToByteArray()");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		OutputStream os = baos;
		if (armored)
		{
			Utils.d(TAG, "Using armored output");
			os = new ArmoredOutputStream(os);
		}

		OutputStream bcpgOs = new BCPGOutputStream(os);
		sig.encode(bcpgOs);
		bcpgOs.close();
		return baos.toByteArray();
			}


	/**
	 * Helper method for encoding a signature to a file and optionally ASCII-armoring it
	 * 
	 * @param sig the signature to be added to the file
	 * @param sigsSourceUri the URI where the signature file is located; if not present, the file will be created
	 * @param sourceUri the URI of the file being signed
	 * @param armored
	 * @param keyManager the key manager object which allows access to the database
	 * @return the path to the signature file
	 * @throws IOException
	 * @throws KeyRingException if the existing signature file is invalid
	 */
	public static final String encodeToSignatureFile(PGPSignature sig, Uri sigsSourceUri, Uri sourceUri, boolean armored, KeyManager keyManager)
			throws IOException, KeyRingException
			{
		Utils.v(TAG, "encodeToSignatureFile()");

		String signed = null;

		InputStream is = null;

		OutputStream os = null;
		File sigsFile = null;
		File tempFile = null;
		try
		{
			if (sigsSourceUri == null)
			{
				sigsFile = keyManager.getOutputFile(sourceUri.getLastPathSegment(), "_sig", armored);

				Utils.d(TAG, "New signatures file: "
						+ sigsFile.getAbsolutePath());
				os = new FileOutputStream(sigsFile);
				if (armored)
				{
					Utils.d(TAG, "Using armored output");
					os = new ArmoredOutputStream(os);
				}
				os = new BCPGOutputStream(os);
				sig.encode(os);

				os.close();
				os = null;
			}
			else
			{
				sigsFile = new File(sigsSourceUri.getPath());

				tempFile = File.createTempFile("sig", "tmp", Utils.getExternalCacheDir());
				tempFile.deleteOnExit();
				os = new FileOutputStream(tempFile);

				is = PGPUtil.getDecoderStream(keyManager.getContentResolver().openInputStream(sigsSourceUri));
				appendSignature(is, os, sig);

				sigsFile.delete();
				tempFile.renameTo(sigsFile);
			}

			signed = sigsFile.getAbsolutePath();
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					Utils.e(TAG, e.getMessage(), e);
				}
			}

			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					Utils.e(TAG, e.getMessage(), e);
				}
			}

			if (tempFile != null && tempFile.exists())
			{
				tempFile.delete();
			}

			if (sigsFile != null && sigsFile.exists() && sigsFile.length() == 0)
			{
				sigsFile.delete();
			}
		}

		return signed;
			}


	/**
	 * Helper method for appending a signature to an existing list
	 * 
	 * @param is
	 * @param os
	 * @param sig
	 * @throws IOException
	 * @throws KeyRingException if the input does not start with a signature list
	 */
	public static final void appendSignature(InputStream is, OutputStream os,
			PGPSignature sig) throws IOException, KeyRingException
			{
		Utils.v(TAG, "appendSignature()");
		ArmoredOutputStream aos = null;
		if (is instanceof ArmoredInputStream)
		{
			Utils.d(TAG, "Using armoring of existing file");
			aos = new ArmoredOutputStream(os);
			aos.setHeader("Version", "PGPKeyRing/2.2.5");

			os = aos;
		}

		OutputStream bcpgOs = new BCPGOutputStream(os);
		PGPObjectFactory factory = new PGPObjectFactory(is, new JcaKeyFingerprintCalculator());
		Object object = factory.nextObject();

		PGPSignatureList sList;
		if (object instanceof PGPSignatureList)
		{
			Utils.d(TAG, "Found signature list");
			sList = (PGPSignatureList) object;
		}
		else
		{
			throw new InvalidDataException();
		}

		PGPSignature existing;
		int num = sList.size();
		for (int i = 0; i < num; i++)
		{
			existing = sList.get(i);
			Utils.d(TAG, "Existing signature by: "
					+ Long.toHexString(existing.getKeyID()));
			existing.encode(bcpgOs);
		}

		Utils.d(TAG, "Adding my signature to the list");
		sig.encode(bcpgOs);

		if (aos != null)
			aos.close();

			}


	/**
	 * An adapter class, wrapping either a PGPSignature or a PGPOnePassSignature
	 */
	private static class PGPSignatureAdapter
	{
		private Object adaptee;

		private PGPSignatureAdapter(Object o)
		{
			if (!(o instanceof PGPSignature) && !(o instanceof PGPOnePassSignature)) throw new IllegalStateException();

			this.adaptee = o;
		}

		private long getKeyID()
		{
			return adaptee instanceof PGPSignature
					? ((PGPSignature)adaptee).getKeyID()
							: ((PGPOnePassSignature) adaptee).getKeyID();
		}

		private void init(JcaPGPContentVerifierBuilderProvider provider, PGPPublicKey pubKey) throws PGPException
		{
			if(adaptee instanceof PGPSignature) {
				((PGPSignature) adaptee).init(provider, pubKey);
			}
			else {
				((PGPOnePassSignature) adaptee).init(provider, pubKey);
			}
		}

		private void update(byte[] bytes, int off, int length)
		{
			if(adaptee instanceof PGPSignature) {
				((PGPSignature) adaptee).update(bytes, off, length);
			}
			else {
				((PGPOnePassSignature) adaptee).update(bytes, off, length);
			}
		}

		private Object get() {
			return adaptee;
		}
	}


	/**
	 * An adapter class, wrapping either a PGPSignatureList or a PGPOnePassSignatureList
	 */
	private static class PGPSignatureListAdapter {
		private Object adaptee;

		private PGPSignatureListAdapter(Object o) {
			if(!(o instanceof PGPSignatureList) && !(o instanceof PGPOnePassSignatureList)) {
				throw new IllegalStateException();
			}

			this.adaptee = o;
		}

		private boolean isOnePass() {
			return adaptee instanceof PGPOnePassSignatureList;
		}

		private int size() {
			return adaptee instanceof PGPSignatureList
					? ((PGPSignatureList)adaptee).size() : ((PGPOnePassSignatureList)adaptee).size();
		}

		private PGPSignatureAdapter get(int i) {
			return adaptee instanceof PGPSignatureList
					? new PGPSignatureAdapter(((PGPSignatureList)adaptee).get(i))
					: new PGPSignatureAdapter(((PGPOnePassSignatureList)adaptee).get(i));
		}

		private Object get() {
			return adaptee;
		}
	}

}
