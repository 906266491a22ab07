/*
 * Generates OpenPGP key material in one of two modes chosen by addSubkey: a new identity with an
 * RSA master key and an RSA subkey, or one new encrypting subkey added to an existing secret key
 * ring (RSA for an RSA master, ElGamal for a DSA master). The setters must be called before run().
 * run() generates the raw key pairs and passes them to createKeyRing, which builds and signs the
 * ring, writes it to the key ring file and records key and user id rows through KeyManager. All of
 * this runs inside one KeyManager transaction, and in subkey mode the ring file is backed up first
 * and restored on failure. The outcome goes out through notifyActivity as a message id plus, on
 * success, the new key's row.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Date;

import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.PublicKeyAlgorithmTags;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ElGamalParameterSpec;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPExpandedUtils;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public class GenerateKeyRingsTask extends Task {
    private static final String TAG = GenerateKeyRingsTask.class.getName();

    /**
     * Owner name of the key rings; it selects the ring file in both modes and is stored with every
     * inserted key row.
     */
    private String identity;
    /**
     * Read only when creating a new identity, where it is combined with identity into the primary
     * user id.
     */
    private String email;
    /**
     * Hex id of the existing master key; used only in subkey mode, to find the ring file, its
     * backup and its user ids.
     */
    private String keyId;
    /**
     * Protects the new secret keys in both modes and unlocks the existing master in subkey mode;
     * it must be non-null, since toCharArray() is called on it.
     */
    private String password;
    /**
     * Bit length for RSA generation; an ElGamal subkey accepts only 1024, 2048 or 4096. It is also
     * stored as the size of every inserted key row.
     */
    private int keysize;
    private boolean addSubkey;
    /**
     * Written by run() before createKeyRing reads it: true for an RSA subkey, false for an ElGamal
     * one.
     */
    private boolean isRSA;

    GenerateKeyRingsTask(KeyManager keyManager) {
        super(keyManager);
    }

    void setIdentity(String name) {
        identity = name;
    }

    void setEmail(String email) {
        this.email = email;
    }

    void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    void setPassword(String password) {
        this.password = password;
    }

    void setKeysize(int keySize) {
        this.keysize = keySize;
    }

    void setAddSubkey(boolean addEncryptingKey) {
        this.addSubkey = addEncryptingKey;
    }

    @Override
    public void run() {
        Utils.v(TAG, "run()");

        // Each path through the try and through every catch assigns this, so it is always set when
        // notifyActivity runs.
        int alertMsgId;
        Bundle extras = new Bundle();
        // Commit is signalled only by transactionSuccessful() at the end of the try, after every
        // step has succeeded.
        keyManager.startTransaction();
        try {
            // master stays null in subkey mode and secretKeyRing stays null for a new identity;
            // createKeyRing reads only the one its mode needs.
            KeyPair master = null;
            PGPSecretKeyRing secretKeyRing = null;
            KeyPairGenerator kpg;

            if (!addSubkey) {
                String algorithm = "RSA";
                if (!algorithm.equals("RSA")) {
                    throw new KeyRingException("PGP KeyRing only generates RSA keyrings");
                }

                isRSA = true;
                // A new BouncyCastleProvider instance is passed directly, so no registered
                // provider is looked up for RSA.
                kpg = KeyPairGenerator.getInstance("RSA", new BouncyCastleProvider());
                kpg.initialize(keysize, new SecureRandom());
                Utils.i(TAG, "Generating master key...");
                // The master pair is made here, before the shared generation below, so a new
                // identity gets two independent RSA pairs of the same keysize.
                master = kpg.generateKeyPair();
            } else {
                // Make a backup of the original key ring so that we can rollback if anything here fails
                keyManager.backup(keyManager.getKeyRingFileName(identity, keyId, true));

                // The master key in this ring decides which algorithm the new subkey uses.
                secretKeyRing = keyManager.getPrivateCertificate(identity, keyId);

                // check that master key's algorithm is RSA or DSA
                int masterKeyAlgorithm = secretKeyRing.getPublicKey().getAlgorithm();
                // Any of the three RSA algorithm tags counts as an RSA master.
                if ((masterKeyAlgorithm == PublicKeyAlgorithmTags.RSA_ENCRYPT) ||
                        (masterKeyAlgorithm == PublicKeyAlgorithmTags.RSA_GENERAL) ||
                        (masterKeyAlgorithm == PublicKeyAlgorithmTags.RSA_SIGN)) {
                    // RSA master => RSA encrypting key
                    isRSA = true;
                    kpg = KeyPairGenerator.getInstance("RSA", new BouncyCastleProvider());
                    kpg.initialize(keysize, new SecureRandom());
                } else if (masterKeyAlgorithm != PublicKeyAlgorithmTags.DSA) {
                    Utils.w(TAG, "Keyring has a master key using an unsupported algorithm: " +
                            masterKeyAlgorithm);
                    // A master that is neither RSA nor DSA stops here; the matching catch reports
                    // invalid_keyring and restores the backup.
                    throw new InvalidKeyRingException();
                } else {
                    // DSA master => ElGamal encrypting key
                    Utils.i(TAG, "Master key is a DSA key; generating an ElGamal subkey");
                    isRSA = false;
                    kpg = KeyPairGenerator.getInstance("ElGamal".toUpperCase(), "SC");
                    BigInteger p, g;
                    // ElGamal uses the fixed group parameters held in Utils for the chosen size
                    // instead of generating new ones; for example, keysize 3072 matches no branch
                    // and throws, which ends as operation_unsuccessful with the backup restored.
                    if (keysize == 1024) {
                        p = Utils.p1024;
                        g = Utils.g1024;
                    } else if (keysize == 2048) {
                        p = Utils.p2048;
                        g = Utils.g2048;
                    } else if (keysize == 4096) {
                        p = Utils.p4096;
                        g = Utils.g4096;
                    } else {
                        throw new KeyRingException("Invalid keysize for ElGamal key generation: " + keysize);
                    }
                    ElGamalParameterSpec elParams = new ElGamalParameterSpec(p, g);
                    kpg.initialize(elParams);
                }
            }
            Utils.i(TAG, "Generating encryption key...");
            // One call serves both modes, because the branch taken above has already set up kpg
            // for RSA or for ElGamal.
            KeyPair enc = kpg.generateKeyPair();

            // Returns the database row of the new master key, or of the new subkey in subkey mode.
            ContentValues values = createKeyRing(master, enc, secretKeyRing);

            // The row goes under a different extras key in each mode, so the receiver can tell
            // which result it got.
            if (addSubkey) {
                extras.putParcelable("subkey", values);
            } else {
                extras.putParcelable("identity", values);
            }

            // Reached only after the file write and all database inserts in createKeyRing have
            // succeeded.
            keyManager.transactionSuccessful();
            if (addSubkey) {
                alertMsgId = R.string.subkey_added_successfully;
            } else {
                alertMsgId = R.string.identity_created_successfully;
            }
        } catch (InvalidPasswordException e) {
            Utils.w(TAG, "Password incorrect");
            alertMsgId = R.string.invalid_password;
            // Only subkey mode made a backup, so only it restores; a failing restore is logged and
            // does not change the alert message.
            if (addSubkey) {
                try {
                    keyManager.restore(keyManager.getKeyRingFileName(identity, keyId, true));
                } catch (Exception f) {
                    Utils.e(TAG, f.getMessage(), f);
                }
            }
        } catch (InvalidKeyRingException e) {
            alertMsgId = R.string.invalid_keyring;
            if (addSubkey) {
                try {
                    keyManager.restore(keyManager.getKeyRingFileName(identity, keyId, true));
                } catch (Exception f) {
                    Utils.e(TAG, f.getMessage(), f);
                }
            }
        } catch (Exception e) {
            // Any other failure, including a bad ElGamal keysize, gets the generic message; this
            // catch must stay after the narrower ones.
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.operation_unsuccessful;
            if (addSubkey) {
                try {
                    keyManager.restore(keyManager.getKeyRingFileName(identity, keyId, true));
                } catch (Exception f) {
                    Utils.e(TAG, f.getMessage(), f);
                }
            }
        } finally {
            // Runs on success and on failure alike, so the startTransaction above is always
            // matched.
            keyManager.endTransaction();
        }
        // Sent after the transaction has ended; extras are empty when generation failed.
        keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
    }

    /**
     * Builds the secret key ring from the raw pairs, writes it to disk, inserts the key and user
     * id rows, and reads one row back to return. In subkey mode secretKeyRing must be the ring
     * loaded from the same file that is overwritten here.
     */
    private ContentValues createKeyRing(KeyPair master, KeyPair encrypting, PGPSecretKeyRing secretKeyRing)
            throws NoSuchProviderException, PGPException,
            SignatureException, KeyRingException, IOException {
        Utils.v(TAG, "createKeyRing()");

        File secretKeyRingFile = null;
        String primaryUserId;
        // A new identity builds its primary user id from name and email; subkey mode reuses the
        // master's stored primary user id and writes back to the existing ring file.
        if (!addSubkey) {
            primaryUserId = Utils.getUserId(identity, email);
        } else {
            secretKeyRingFile = keyManager.getKeyRingFileName(identity, keyId, true);
            primaryUserId = keyManager.getPrimaryUserId(keyId);
        }

        // Non-null only while the file is open, so the finally closes it only when writing failed
        // partway.
        OutputStream secretOut = null;
        try {

            // Create the certificate digesters
            PGPDigestCalculator sha1Calc = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
            // SHA-1 serves as the checksum calculator for the protected secret keys, and SHA-512
            // feeds the password-based key encryptor.
            PGPDigestCalculator sha512Calc = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA512);

            PGPKeyPair encryptingKey;
            int encryptingKeyFlags = -1;
            long encryptingKeyId;
            PGPSignatureSubpacketGenerator encryptingHashedGen = new PGPSignatureSubpacketGenerator();
            // This one empty unhashed generator is shared by every signature built here, so no
            // unsigned subpackets are added.
            PGPSignatureSubpacketGenerator unhashedGen = new PGPSignatureSubpacketGenerator();

            int tag;
            boolean canEncrypt;
            boolean canSign;

            // Flags and preferences are fixed for each algorithm: an RSA subkey may sign and
            // encrypt, while an ElGamal subkey only encrypts and carries no hash preference.
            if (isRSA) {
                tag = PublicKeyAlgorithmTags.RSA_GENERAL;
                // The creation time is now, and it is hashed into the key and so into its
                // fingerprint and key id.
                encryptingKey = new JcaPGPKeyPair(tag, encrypting, new Date());
                encryptingKeyFlags = KeyFlags.SIGN_DATA | KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE;
                encryptingKeyId = encryptingKey.getPrivateKey().getKeyID();
                canEncrypt= true;
                canSign = true;
                encryptingHashedGen
                        .setPreferredCompressionAlgorithms(true, Utils.DEFAULT_PREF_COMPRESSION);
                encryptingHashedGen
                        .setPreferredHashAlgorithms(true, Utils.DEFAULT_PREF_HASH_ALGS);
                encryptingHashedGen
                        .setPreferredSymmetricAlgorithms(true, Utils.DEFAULT_PREF_SYM_ALGS);
                encryptingHashedGen.setKeyFlags(true, encryptingKeyFlags);
                // In OpenPGP a key expiration time of zero means the key does not expire.
                encryptingHashedGen.setKeyExpirationTime(true, 0);
            } else {
                tag = PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT;
                encryptingKey = new JcaPGPKeyPair(tag, encrypting, new Date());
                encryptingKeyFlags = KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE;
                encryptingKeyId = encryptingKey.getPrivateKey().getKeyID();
                canEncrypt= true;
                // ElGamal cannot sign, so this subkey's database rows are marked as not signing.
                canSign = false;
                encryptingHashedGen
                        .setPreferredCompressionAlgorithms(true, Utils.DEFAULT_PREF_COMPRESSION);
                encryptingHashedGen
                        .setPreferredSymmetricAlgorithms(true, Utils.DEFAULT_PREF_SYM_ALGS);
                encryptingHashedGen.setKeyFlags(true, encryptingKeyFlags);
                encryptingHashedGen.setKeyExpirationTime(true, 0);
            }

            PGPSecretKeyRing output;
            PGPKeyPair masterKey;
            long masterId;
            int masterFlags = -1;
            // Computed only for a new identity; subkey mode inserts no master rows.
            String masterFingerprint = null;
            String encryptingFingerprint;

            if (!addSubkey) {
                Utils.d(TAG, "Preparing and adding keys to key ring generator");
                masterKey = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, master, new Date());
                masterId = masterKey.getPrivateKey().getKeyID();
                // The master may sign, certify and authenticate, and encryption is left to the
                // subkey.
                masterFlags = KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER | KeyFlags.AUTHENTICATION;

                // A signing-capable subkey needs a back signature made by the subkey over the
                // master; it is embedded, unhashed, in the subkey binding signature.
                PGPSignature primaryKeyBinding = keyManager.generatePrimaryKeyBinding(encryptingKey, masterKey.getPublicKey());
                encryptingHashedGen.setEmbeddedSignature(false, primaryKeyBinding);

                // Add a self-signature on the id
                PGPSignatureSubpacketGenerator masterHashedGen = new PGPSignatureSubpacketGenerator();
                masterHashedGen.setKeyFlags(true, masterFlags);
                // Marks the single user id written here as primary.
                masterHashedGen.setPrimaryUserID(true, true);
                masterHashedGen.setKeyExpirationTime(true, 0);
                masterHashedGen.setPreferredCompressionAlgorithms(true, Utils.DEFAULT_PREF_COMPRESSION);
                masterHashedGen.setPreferredHashAlgorithms(true, Utils.DEFAULT_PREF_HASH_ALGS);
                masterHashedGen.setPreferredSymmetricAlgorithms(true, Utils.DEFAULT_PREF_SYM_ALGS);

                // The generator self-signs the user id with the master using SHA-512, and it
                // protects every secret key with CAST5 under a key derived from the password.
                PGPKeyRingGenerator keyRingGenerator = new PGPKeyRingGenerator(PGPSignature.DEFAULT_CERTIFICATION,
                        masterKey,
                        primaryUserId,
                        sha1Calc,
                        masterHashedGen.generate(),
                        unhashedGen.generate(),
                        new JcaPGPContentSignerBuilder(masterKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA512),
                        new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, sha512Calc)
                                .setProvider("SC").build(password.toCharArray()));

                // The subkey binding signature carries the flags, preferences and embedded back
                // signature collected above.
                keyRingGenerator.addSubKey(encryptingKey, encryptingHashedGen.generate(), unhashedGen.generate());

                // Generate the keyrings
                Utils.i(TAG, "Creating key ring...");
                output = keyRingGenerator.generateSecretKeyRing();
                // getSecretKey() with no argument returns the master, and lookup by key id returns
                // the subkey, so both fingerprints come from the ring that is written. The new
                // file is named from the master's key id in hex.
                PGPSecretKey outputSecretKey = output.getSecretKey();
                masterFingerprint = Utils.formatFingerprint(outputSecretKey.getPublicKey().getFingerprint());
                PGPSecretKey extractedSubkey = output.getSecretKey(encryptingKey.getKeyID());
                encryptingFingerprint = Utils.formatFingerprint(extractedSubkey.getPublicKey().getFingerprint());

                // Generate the certificate filename to write to
                secretKeyRingFile = keyManager.getKeyRingFileName(identity, Long.toHexString(outputSecretKey.getKeyID()));
            } else {
                Utils.d(TAG, "Adding subkey to existing secret key ring");
                // If we are doing encryption-only, just add the keys to the existing ID

                // The master key is needed to sign the new encrypting key
                PGPSecretKey pgpMasterKey = secretKeyRing.getSecretKey();
                // Unlocking the master happens before the old file is deleted below, so a failure
                // here leaves that file untouched.
                PGPPrivateKey masterPrivateKey = keyManager.getPrivateKey(secretKeyRing.getSecretKey(), password);
                masterId = pgpMasterKey.getKeyID();

                // Only an RSA subkey can sign and so gets a back signature; an ElGamal subkey is
                // bound without one.
                if(isRSA) {
                    PGPSignature primaryKeyBinding = keyManager.generatePrimaryKeyBinding(encryptingKey.getPrivateKey(),
                            encryptingKey.getPublicKey(), pgpMasterKey.getPublicKey());
                    encryptingHashedGen.setEmbeddedSignature(false, primaryKeyBinding);
                }

                // Create the new encrypting key
                PGPSecretKey outputSecretKey = PGPExpandedUtils.generateSubkey(encryptingKey,
                        masterPrivateKey, secretKeyRing.getPublicKey(),
                        encryptingHashedGen, unhashedGen,
                        new JcaPGPContentSignerBuilder(pgpMasterKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA512),
                        sha1Calc,
                        new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, sha512Calc)
                                .setProvider("SC").build(password.toCharArray()));

                // Add it back to the keyring
                output = PGPSecretKeyRing.insertSecretKey(secretKeyRing, outputSecretKey);

                // The old key ring is going to be overwritten - with the backup firmly in hand,
                // delete the old key ring file so that we don't have 2 key rings with the same
                // id, and populate the fingerprint
                secretKeyRingFile.delete();
                encryptingFingerprint = Utils.formatFingerprint(outputSecretKey.getPublicKey().getFingerprint());
            }

            Utils.i(TAG, "Writing certificate file...");


            // Creates or truncates the target file and writes the whole ring in binary, unarmored
            // encoding.
            secretOut = new FileOutputStream(secretKeyRingFile);
            output.encode(secretOut);
            secretOut.close();
            secretOut = null;

            // One timestamp serves every row; it is taken after the write, so it is slightly later
            // than the creation time inside the keys.
            Date creation = new Date();
            // This stays null, so every row stores 0 as its expiry, which matches the zero key
            // expiration in the signatures.
            Date expiration = null;

            // Persist keys details to Database
            ContentValues values;
            if (!addSubkey) {
                Utils.i(TAG, "Master key id: " + Long.toHexString(masterId));
                // The private and public master rows differ only in key type; both have no parent
                // id, RSA_GENERAL, owner trust and complete validity.
                keyManager.insertKey(identity, Long.toHexString(masterId), null, Utils.KEY_TYPE_PRIVATE, PublicKeyAlgorithmTags.RSA_GENERAL, keysize,
                        Utils.KEY_TRUST_OWNER, Utils.KEY_VALIDITY_COMPLETE,
                        creation.getTime(),
                        expiration == null ? 0 : expiration.getTime(),
                        masterFlags,
                        true, true, false,
                        masterFingerprint, null);
                keyManager.insertKey(identity, Long.toHexString(masterId), null, Utils.KEY_TYPE_PUBLIC, PublicKeyAlgorithmTags.RSA_GENERAL, keysize,
                        Utils.KEY_TRUST_OWNER, Utils.KEY_VALIDITY_COMPLETE,
                        creation.getTime(),
                        expiration == null ? 0 : expiration.getTime(),
                        masterFlags,
                        true, true, false,
                        masterFingerprint, null);
                // The user id must match the id of the key for the relation in the database to be established
                keyManager.insertUserId(masterId, primaryUserId, true);

                // For a new identity the subkey is also linked to the primary user id.
                keyManager.insertUserId(encryptingKeyId, primaryUserId, true);
            } else {
                // This is a subkey => link the key to the existing userId
                keyManager.insertUserId(encryptingKeyId, primaryUserId, true);

                // Insert secondary uid's
                for (String secondaryUserId : keyManager.getSecondaryUserIds(masterId)) {

                    // Each secondary user id of the master is copied to the subkey with its
                    // revoked state; a stored value of 1 copies as revoked, and any other value
                    // copies as not revoked.
                    values = keyManager.getUserId(masterId, secondaryUserId);
                    keyManager.insertUserId(encryptingKeyId, secondaryUserId, false,
                            values.getAsInteger("revoked")==1 ? true : false);
                }
            }
            Utils.i(TAG, "Encrypting key id: " + Long.toHexString(encryptingKeyId));
            // The subkey rows record the algorithm actually used: RSA_GENERAL for RSA, otherwise
            // ELGAMAL_ENCRYPT.
            int subkeyType = PublicKeyAlgorithmTags.RSA_GENERAL;
            if(!isRSA) {
                subkeyType = PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT;
            }
            // Subkey rows carry the master id as parent and start with no trust and no validity,
            // unlike the master rows.
            keyManager.insertKey(identity, Long.toHexString(encryptingKeyId), Long.toHexString(masterId), Utils.KEY_TYPE_PRIVATE, subkeyType, keysize,
                    Utils.KEY_TRUST_NONE, Utils.KEY_VALIDITY_NONE,
                    creation.getTime(),
                    expiration == null ? 0 : expiration.getTime(),
                    encryptingKeyFlags,
                    false, canSign, canEncrypt,
                    encryptingFingerprint, null);
            keyManager.insertKey(identity, Long.toHexString(encryptingKeyId), Long.toHexString(masterId), Utils.KEY_TYPE_PUBLIC, subkeyType, keysize,
                    Utils.KEY_TRUST_NONE, Utils.KEY_VALIDITY_NONE,
                    creation.getTime(),
                    expiration == null ? 0 : expiration.getTime(),
                    encryptingKeyFlags,
                    false, canSign, canEncrypt,
                    encryptingFingerprint, null);

            Utils.d(TAG, "done!");
            // The returned row is read back from the database, by the subkey id in subkey mode and
            // by the master id otherwise.
            if (addSubkey) {
                values = keyManager.getKey(Long.toHexString(encryptingKeyId), false);
            } else {
                values = keyManager.getKey(Long.toHexString(masterId), false);

            }

            return values;

        } finally {
            // Non-null only when encoding or closing threw; a close error here is just logged, so
            // it cannot hide the original exception.
            if (secretOut != null) {
                try {
                    secretOut.close();
                } catch (Exception e) {
                    Utils.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
