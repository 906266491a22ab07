/*
 * Imports OpenPGP key rings from a file. The file is read through FromNetASCIIInputStream and
 * PGPUtil's decoder stream, which accepts armored or binary data. If the inherited isSecretKeyRing
 * flag is set, getKeyRings groups the file into public and secret collections, merging a secret
 * ring with a public ring that shares its master key ID. Otherwise getPublicKeyRings produces
 * public rings only, reducing any secret ring to its public part. Each ring goes to handleKeyRing,
 * numKeyRingsImported counts the successes, and the last InvalidCertificateException is rethrown
 * after every ring has been tried. setCertificateFile must be called first, because a null file
 * makes the FileInputStream constructor throw NullPointerException.
 */
package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.io.FromNetASCIIInputStream;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

/**
 * A task that imports a certificate from a file.
 */
public class ImportCertificateByFileTask extends ImportCertificateTask {
	private static final String TAG = ImportCertificateByFileTask.class.getName();
	
	private File certificateFile;
	
	ImportCertificateByFileTask(KeyManager keyManager) {
		super(keyManager);
	}
	
	void setCertificateFile(File certificateFile) {
		this.certificateFile = certificateFile;
	}
	
	/**
	 * Imports the certificates in the file.
	 * @throws InvalidCertificateException if a certificate is found to be invalid
	 * @throws KeyRingException
	 * @throws PGPException
	 * @throws IOException
	 */
	public void doImport(List<String> masterKeysRevoked) throws InvalidCertificateException, KeyRingException, PGPException, IOException {
		Utils.v(TAG, "doImport()");
		
		InputStream is = null;
		try {
			if(this.isSecretKeyRing) {
				is = PGPUtil.getDecoderStream(new FromNetASCIIInputStream(new FileInputStream(certificateFile)));
				final List<?> keyRings = getKeyRings(is);
				// The stream is closed and nulled right after parsing, so key rings are handled
				// with the file already closed, and the finally block does not close it a second
				// time.
				is.close();
				is = null;
				Utils.i(TAG, "Importing secret key rings from file: " + certificateFile.getName() + " and it has " + keyRings.size() + " keyrings");
				for(int i=0; i<keyRings.size(); i++) {
					final Object o = keyRings.get(i);
					// getKeyRings returns at most two collections, the public one before the
					// secret one. Anything that is not a secret collection is cast to a public
					// collection here.
					if(o instanceof PGPSecretKeyRingCollection) {
						final PGPSecretKeyRingCollection secretKeyRings = (PGPSecretKeyRingCollection) o;
						final int size = secretKeyRings.size();
						Utils.d(TAG, "Processing " + size + " secret key rings");
						final Iterator<PGPSecretKeyRing> iter = secretKeyRings.getKeyRings();
						for(int j=0; j<size; j++) {
							final PGPSecretKeyRing secretKeyRing = iter.next();
							try {
								this.handleKeyRing(secretKeyRing, masterKeysRevoked);
								// Counts only rings that handleKeyRing accepted; a ring that
								// throws InvalidCertificateException is not counted.
								numKeyRingsImported++;
							} catch(InvalidCertificateException ex) {
								// Keep importing certificates, just remember there was an import error
								importError = ex;
								Utils.e(TAG, keyManager.getResources().getString(ex.getMsgId()));
							}
						}
					} else { // Public key rings
						final PGPPublicKeyRingCollection publicKeyRings = (PGPPublicKeyRingCollection) o;
						final int size = publicKeyRings.size();
						Utils.d(TAG, "Processing " + size + " public key rings");
						final Iterator<PGPPublicKeyRing> iter = publicKeyRings.getKeyRings();
						for(int j=0; j<size; j++) {
							final PGPPublicKeyRing publicKeyRing = iter.next();
							try {
								this.handleKeyRing(publicKeyRing, masterKeysRevoked);
								numKeyRingsImported++;
							} catch(InvalidCertificateException ex) {
								// Keep importing certificates, just remember there was an import error
								importError = ex;
								Utils.e(TAG, keyManager.getResources().getString(ex.getMsgId()));
							}
						}
					}
				}
			} else {
				is = PGPUtil.getDecoderStream(new FromNetASCIIInputStream(new FileInputStream(certificateFile)));
				// Secret rings found in the file arrive here already reduced to their public key
				// rings.
				final PGPPublicKeyRingCollection publicKeyRings = getPublicKeyRings(is);
				is.close();
				is = null;
				final Iterator<PGPPublicKeyRing> iter = publicKeyRings.getKeyRings();
				final int size = publicKeyRings.size();
				Utils.i(TAG, "Importing public keys from file: " + certificateFile.getName() + " and it has " + size + " keyrings");
				for(int i=0; i<size; i++) {
					final PGPPublicKeyRing publicKeyRing = iter.next();
					try {
						this.handleKeyRing(publicKeyRing, masterKeysRevoked);
						numKeyRingsImported++;
					} catch(InvalidCertificateException ex) {
						// Keep importing certificates, just remember there was an import error
						importError = ex;
						Utils.e(TAG, keyManager.getResources().getString(ex.getMsgId()));
					}
				}

			}
		} finally {
			try {
				if(is != null) {
					is.close();
				}
			} catch(Exception ex) {
				Utils.e(TAG, ex.getMessage(), ex);
			}
		}
		// Only the last recorded error is thrown, after the stream has been released.
		if(importError != null) {
			throw importError;
		}
	}

	/**
	 * Key rings are keyed by master key ID so that duplicates and secret/public pairs can be
	 * detected. Whichever of a secret ring and a public ring with the same ID comes first, the
	 * result is a single secret ring whose public keys are replaced by those from the public ring.
	 * A repeated secret ring is ignored. A repeated public ring is ignored unless a secret ring
	 * with that ID exists, in which case it replaces that ring's public keys again. Example:
	 * public A, secret A, public B gives a public collection with B and a secret collection with
	 * A, carrying A's public-ring keys.
	 */
	private List<Object> getKeyRings(InputStream is) throws KeyRingException, PGPException, IOException {
		Utils.v(TAG, "getKeyRings()");
		final HashMap<Long, PGPSecretKeyRing> secretKeyRings = new HashMap<Long, PGPSecretKeyRing>();
		final HashMap<Long, PGPPublicKeyRing> publicKeyRings = new HashMap<Long, PGPPublicKeyRing>();
		final ArrayList<Object> keyRingCollections = new ArrayList<Object>();
		PGPObjectFactory factory = new PGPObjectFactory(new BufferedInputStream(is), new JcaKeyFingerprintCalculator());
		try {
			while(true) {
				final Object o = factory.nextObject();
				if(o == null) {
					break;
				} else if(o instanceof PGPSecretKeyRing) {
					Utils.d(TAG, "Found a secret key ring");
					PGPSecretKeyRing keyRing = (PGPSecretKeyRing) o;
					// The master key ID is taken from the ring's first public key and is the map
					// key for all duplicate checks.
					long keyId = keyRing.getPublicKey().getKeyID();
					if(publicKeyRings.get(keyId) != null) {
						Utils.d(TAG, "There are both public and private key rings in this file with master key: " + Long.toHexString(keyId) + "; ignoring public key ring");
						Utils.i(TAG, "Substituting secret key ring's version of its public keys with the ones in the public key ring");
						// The public ring is removed from its map so that the key appears only
						// once, inside the secret collection.
						keyRing = PGPSecretKeyRing.replacePublicKeys(keyRing, publicKeyRings.get(keyId));
						publicKeyRings.remove(keyId);
					} else if(secretKeyRings.get(keyId) != null) {
						Utils.d(TAG, "I already have a secret key ring with master key: " + Long.toHexString(keyId) + "; ignoring this one");
						continue;
					}
					secretKeyRings.put(keyId, keyRing);
				} else if(o instanceof PGPPublicKeyRing) {
					Utils.d(TAG, "Found a public key ring");
					PGPPublicKeyRing keyRing = (PGPPublicKeyRing) o;
					long keyId = keyRing.getPublicKey().getKeyID();
					if(secretKeyRings.get(keyId) != null) {
						Utils.d(TAG, "There are both public and private key rings in this file with master key: " + Long.toHexString(keyId) + "; ignoring public key ring");
						Utils.i(TAG, "Substituting secret key ring's version of its public keys with the ones in the public key ring");
						PGPSecretKeyRing secretKeyRing = secretKeyRings.get(keyId);
						secretKeyRing = PGPSecretKeyRing.replacePublicKeys(secretKeyRing, keyRing);
						secretKeyRings.put(keyId, secretKeyRing);
					} else if(publicKeyRings.get(keyId) != null) {
						Utils.d(TAG, "I already have a public key ring with master key: " + Long.toHexString(keyId) + "; ignoring this one");
						continue;
					} else {
						publicKeyRings.put(keyId, keyRing);
					}
				} else {
					Utils.i(TAG, "Certificate contains an unwanted object, namely: " + o.getClass().getName());
					// Any object other than a key ring aborts the whole parse instead of being
					// skipped.
					throw new InvalidDataException();
				}
			}
		} catch(IOException ex) {
			Utils.w(TAG, ex.getClass().getName() + ": " + ex.getMessage());
		}
		// Empty maps produce no collection, so the returned list may hold zero, one or two
		// entries.
		if(publicKeyRings.size() > 0) {
			keyRingCollections.add(new PGPPublicKeyRingCollection(publicKeyRings.values()));
		}
		if(secretKeyRings.size() > 0) {
			keyRingCollections.add(new PGPSecretKeyRingCollection(secretKeyRings.values()));
		}
		return keyRingCollections;
	}

	/**
	 * Builds one public ring per master key ID, and the first ring seen for an ID wins. A secret
	 * ring is stored as the public ring CryptoUtils.extractPublicKeyRing derives from it. Example:
	 * secret A followed by public A keeps the ring extracted from secret A and ignores public A.
	 */
	private PGPPublicKeyRingCollection getPublicKeyRings(InputStream is) throws KeyRingException, PGPException, IOException {
		Utils.v(TAG, "getPublicKeyRings()");
		final HashMap<Long, PGPPublicKeyRing> publicKeyRings = new HashMap<Long, PGPPublicKeyRing>();
		final PGPObjectFactory factory = new PGPObjectFactory(new BufferedInputStream(is), new JcaKeyFingerprintCalculator());
		try {
			while(true) {
				final Object o = factory.nextObject();
				if(o == null) {
					break;
				} else if(o instanceof PGPPublicKeyRing) {
					Utils.d(TAG, "Found a public key ring");
					PGPPublicKeyRing keyRing = (PGPPublicKeyRing) o;
					long keyId = keyRing.getPublicKey().getKeyID();
					if(publicKeyRings.get(keyId) != null) {
						Utils.d(TAG, "I already have seen a public key ring with master key: " + Long.toHexString(keyId) + "; ignoring this one");
					} else {
						publicKeyRings.put(keyId, keyRing);
					}
				} else if(o instanceof PGPSecretKeyRing) {
					Utils.d(TAG, "Found a secret key ring");
					PGPSecretKeyRing keyRing = (PGPSecretKeyRing) o;
					long keyId = keyRing.getPublicKey().getKeyID();
					if(publicKeyRings.get(keyId) != null) {
						Utils.d(TAG, "I already have seen a secret key ring (extracted public key ring) with master key: " + Long.toHexString(keyId) + "; ignoring this one");
					} else {
						publicKeyRings.put(keyId, CryptoUtils.extractPublicKeyRing(keyRing));
					}
				} else {
					Utils.i(TAG, "Certificate contains an unwanted object, namely: " + o.getClass().getName());
					// As in getKeyRings, an unexpected object type rejects the file with
					// InvalidDataException.
					throw new InvalidDataException();
				}
			}
		} catch(IOException ex) {
			// Read errors end parsing without propagating, so a truncated file imports whatever
			// rings came before the fault.
			Utils.w(TAG, ex.getMessage(), ex);
		}
		return new PGPPublicKeyRingCollection(publicKeyRings.values());
	}
}
