/*
 * Replaces the self-signature that carries a key's expiration time and saves the result to the
 * keyring file and the database. For the master key this is its certification of the primary user
 * ID, and for a subkey it is the subkey's binding signature. run backs up the keyring file, picks
 * the newest matching signature through getSigFromMaster or getSigFromSubkey, and copies a fixed
 * set of subpackets from it into a new generator through setAll and setSubpacket. It then signs
 * with the master private key, swaps the old signature for the new one and writes the keyring and
 * database row. Any exception in that sequence restores the backup, the finally block ends the
 * transaction, and the activity is then notified with a message id. The setters must be called
 * before run, because run reads myIdentity, keyId, expiration and password straight from the
 * fields.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.File;
import java.math.BigInteger;
import java.util.Date;
import java.util.Iterator;

import org.spongycastle.bcpg.PublicKeyAlgorithmTags;
import org.spongycastle.bcpg.SignatureSubpacket;
import org.spongycastle.bcpg.SignatureSubpacketTags;
import org.spongycastle.bcpg.sig.IssuerKeyID;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.bcpg.sig.NotationData;
import org.spongycastle.bcpg.sig.PrimaryUserID;
import org.spongycastle.bcpg.sig.Revocable;
import org.spongycastle.bcpg.sig.RevocationKey;
import org.spongycastle.bcpg.sig.SignatureCreationTime;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.PGPSignatureSubpacketVector;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

/**
 * Task subclass whose inputs are set through package-private setters; keyManager, broadcastIntent
 * and target are inherited from Task.
 */
public class ChangeKeyExpirationTask extends Task {
    private static final String TAG = ChangeKeyExpirationTask.class.getName();
    /**
     * The minimum OpenPGP key version that the master key of a keyring must
     * have for its key expiration time to be changed.
     */
    public static final int MIN_PGP_VERSION = 4;
    // task input parameters
    private ContentValues myIdentity;
    /**
     * Hex key id of the key to change; it is compared as a string with the identity's "keyid", so
     * both must use the same hex spelling for the master case to be taken.
     */
    private String keyId;
    /**
     * Seconds after key creation as handed to setKeyExpirationTime, with 0 meaning no expiry;
     * after the keyring is written, run overwrites it with an absolute time in milliseconds, which
     * is what is stored and reported.
     */
    private long expiration;
    /**
     * Passphrase used to unlock the master secret key, and for a signing subkey the subkey's
     * secret key as well.
     */
    private String password;

    void setIdentity(ContentValues myIdentity) {
        this.myIdentity = myIdentity;
    }

    void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    void setPassword(String password) {
        this.password = password;
    }

    ChangeKeyExpirationTask(KeyManager keyManager) {
        super(keyManager);
    }

    @Override
    public void run() {
        Utils.v(TAG, "run()");
        Bundle extras = new Bundle();
        Utils.i(TAG, "Changing expiration of key: " + keyId + " to: " + expiration);
        // Paired with endTransaction in the finally block; transactionSuccessful is reached only
        // after the keyring and database row have both been written.
        keyManager.startTransaction();
        int alertMsgId = 0;
        String address = myIdentity.getAsString("identity");
        String masterKeyId = myIdentity.getAsString("keyid");
        try {
            // Backup
            File filename = keyManager.getKeyRingFileName(address, masterKeyId, true);
            keyManager.backup(filename);
            // Grab keyring from file
            PGPSecretKeyRing secring = keyManager.getPrivateCertificate(address, masterKeyId);
            PGPSecretKey masterKey = secring.getSecretKey();
            PGPPublicKey masterPublicKey = masterKey.getPublicKey();
            Utils.v(TAG, "Master version: " + masterPublicKey.getVersion());
            // Only keys of version 4 or later are handled; the UnsupportedOperationException
            // thrown here selects the older-format message in its catch block and restores the
            // backup.
            if (masterPublicKey.getVersion() < MIN_PGP_VERSION) {
                throw new UnsupportedOperationException();
            }
            // Find signature to be replaced
            long numericKeyId = new BigInteger(keyId, 16).longValue();
            PGPSignature certificateToReplace = null;
            String userId = null;
            boolean masterOfKeyring = false;
            PGPPublicKey key = null;
            PGPSecretKey secretKey = null;
            // For the master key, the expiration lives in the self-certification of the primary
            // user ID; for a subkey, it lives in the binding signature stored on the subkey.
            if (keyId.equals(masterKeyId)) {
                masterOfKeyring = true;
                userId = keyManager.getPrimaryUserId(keyId);
                certificateToReplace = getSigFromMaster(masterPublicKey, userId);
            } else {
                secretKey = secring.getSecretKey(numericKeyId);
                key = secretKey.getPublicKey();
                if (key == null) {
                    throw new KeyRingException("No such subkey: " + keyId);
                }
                certificateToReplace = getSigFromSubkey(key, numericKeyId);
            }
            // Get critical value from old packet
            PGPSignatureSubpacketGenerator sGen = new PGPSignatureSubpacketGenerator();
            // Records which area the old expiration came from, so that the regenerated subpackets
            // go back into the same hashed or unhashed area when signing.
            boolean isHashedSubpacket = true;
            PGPSignatureSubpacketVector subpackets = certificateToReplace.getHashedSubPackets();
            SignatureSubpacket[] sspArray = getSubpackets(subpackets, SignatureSubpacketTags.KEY_EXPIRE_TIME);
            // The hashed area is searched first; the unhashed area is used only when the hashed
            // one has no expiration subpacket.
            if (sspArray == null) {
                PGPSignatureSubpacketVector unhashed = certificateToReplace.getUnhashedSubPackets();
                sspArray = getSubpackets(unhashed, SignatureSubpacketTags.KEY_EXPIRE_TIME);
                if (sspArray != null) {
                    Utils.w(TAG, "Key expiration time found in unhashed packets");
                    subpackets = unhashed;
                    isHashedSubpacket = false;
                } else {
                    Utils.d(TAG, "No key existing expiration time found");
                }
            }
            // Criticality defaults to true when the old signature had no expiration subpacket;
            // otherwise the first existing subpacket's flag is kept.
            boolean isCritical = true;
            if (sspArray != null && sspArray.length > 0) {
                isCritical = sspArray[0].isCritical();
                Utils.d(TAG, "Using critical value from existing packet: " + isCritical);
            }
            Utils.v(TAG, "Replacing key expiration time: " + subpackets.getKeyExpirationTime());
            // Both branches pass the same value; 0 writes an expiration of zero, which marks the
            // key as never expiring.
            if (expiration != 0) {

                sGen.setKeyExpirationTime(isCritical, expiration);
            } else {
                sGen.setKeyExpirationTime(isCritical, 0);
            }
            //
            // all subpackets belonging to the same type are handled
            // in the following method
            //
            setAll(sGen, subpackets, SignatureSubpacketTags.ISSUER_KEY_ID);
            setAll(sGen, subpackets, SignatureSubpacketTags.KEY_FLAGS);
            setAll(sGen, subpackets, SignatureSubpacketTags.NOTATION_DATA);
            setAll(sGen, subpackets, SignatureSubpacketTags.REVOCABLE);
            setAll(sGen, subpackets, SignatureSubpacketTags.REVOCATION_KEY);
            setAll(sGen, subpackets, SignatureSubpacketTags.PREFERRED_COMP_ALGS);
            setAll(sGen, subpackets, SignatureSubpacketTags.PREFERRED_KEY_SERV);
            setAll(sGen, subpackets, SignatureSubpacketTags.PREFERRED_SYM_ALGS);
            // Copying the creation time subpacket makes the new signature carry the old
            // signature's creation time whenever the old one had it.
            setAll(sGen, subpackets, SignatureSubpacketTags.CREATION_TIME);
            // subpackets that depend on whether this is the master key
            // or a subkey
            //
            if (masterOfKeyring) {
                setAll(sGen, subpackets, SignatureSubpacketTags.PRIMARY_USER_ID);
                setAll(sGen, subpackets, SignatureSubpacketTags.PREFERRED_HASH_ALGS);
            } else {
                // Hash preferences are skipped for ElGamal encryption-only subkeys and copied for
                // every other subkey algorithm.
                if (key.getAlgorithm() != PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT) {
                    setAll(sGen, subpackets, SignatureSubpacketTags.PREFERRED_HASH_ALGS);
                }
            }
            // Both the master key unlock here and the subkey unlock below report a wrong
            // passphrase as InvalidPasswordException, which is caught below to select the invalid
            // password message and restore the backup.
            PGPPrivateKey privateKey = keyManager.getPrivateKey(masterKey, password);
            // Key flags are read from the same area as the expiration; a subkey whose flags
            // include SIGN_DATA needs a back-signature from the subkey.
            if (!masterOfKeyring && (subpackets.getKeyFlags() & KeyFlags.SIGN_DATA) != 0) {
                // Signing subkey; generate mandatory embedded primary key binding
                // signature
                Utils.d(TAG, "This is a signing subkey");
                // The embedded primary key binding is made with the subkey's own private key over
                // the master public key, so the same passphrase must also unlock the subkey.
                PGPSignature primaryKeyBindingSig = keyManager.generatePrimaryKeyBinding(keyManager.getPrivateKey(secretKey, password), secretKey.getPublicKey(), masterPublicKey);
                sGen.setEmbeddedSignature(false, primaryKeyBindingSig);
            }
            Utils.d(TAG, "Generating new certification");
            // The new signature uses the master key's algorithm with SHA-512; "SC" names the
            // SpongyCastle provider, which must be registered for the signer to build.
            JcaPGPContentSignerBuilder contentSignerBuilder = new JcaPGPContentSignerBuilder(masterPublicKey.getAlgorithm(), PGPUtil.SHA512);
            contentSignerBuilder.setProvider("SC");
            PGPSignatureGenerator signGen = new PGPSignatureGenerator(contentSignerBuilder);
            // put the new subpackets in the right place
            if (isHashedSubpacket) {
                signGen.setHashedSubpackets(sGen.generate());
                signGen.setUnhashedSubpackets(certificateToReplace.getUnhashedSubPackets());
            } else {
                signGen.setHashedSubpackets(certificateToReplace.getHashedSubPackets());
                signGen.setUnhashedSubpackets(sGen.generate());
            }
            // replace the old certification with the new one
            PGPSignature newSignature;
            // The old signature is kept in sig so it can be removed after the new one has been
            // generated.
            PGPSignature sig = certificateToReplace;
            if (masterOfKeyring) {
                // The new certification is always DEFAULT_CERTIFICATION, whatever certification
                // type the old self-signature had.
                signGen.init(PGPSignature.DEFAULT_CERTIFICATION, privateKey);
                newSignature = signGen.generateCertification(userId, masterPublicKey);
                // Removing and then adding leaves exactly the new certification for this user ID;
                // replacePublicKey and insertSecretKey then put the updated key back into the
                // ring, replacing the entry with the same id.
                masterPublicKey = PGPPublicKey.removeCertification(masterPublicKey, userId, sig);
                masterPublicKey = PGPPublicKey.addCertification(masterPublicKey, userId, newSignature);
                masterKey = PGPSecretKey.replacePublicKey(masterKey, masterPublicKey);
                secring = PGPSecretKeyRing.insertSecretKey(secring, masterKey);
            } else {
                // A subkey binding is signed by the master key over the subkey; the old binding is
                // removed before the new one is added.
                signGen.init(PGPSignature.SUBKEY_BINDING, privateKey);
                newSignature = signGen.generateCertification(masterPublicKey, key);
                key = PGPPublicKey.removeCertification(key, sig);
                key = PGPPublicKey.addCertification(key, newSignature);
                secretKey = PGPSecretKey.replacePublicKey(secretKey, key);
                secring = PGPSecretKeyRing.insertSecretKey(secring, secretKey);
            }
            // The file name uses the master key id as lowercase hex without leading zeros,
            // produced by Long.toHexString.
            keyManager.writeCertificate(secring, address, Long.toHexString(masterPublicKey.getKeyID()));
            Utils.d(TAG, "Updating database");
            ContentValues keyValues = keyManager.getKey(keyId);
            long created = keyValues.getAsLong("created");
            // Converts seconds after creation into an absolute time in milliseconds, e.g.
            // expiration 86400 and created 1000000 give 86400000 + 1000000 = 87400000; 0 stays 0.
            if (expiration != 0) {
                expiration = (expiration * 1000) + created;
            }
            keyValues.put("expires", expiration);
            Utils.updateKey(keyManager, keyValues, true);
            alertMsgId = R.string.key_expiration_changed_successfully;
            extras.putLong("key.expiration", expiration);
            extras.putString("keyid", keyId);
            keyManager.transactionSuccessful();
        } catch (InvalidPasswordException e) {
            Utils.w(TAG, "Password incorrect");
            alertMsgId = R.string.invalid_password;
            try {
                File filename = keyManager.getKeyRingFileName(address, masterKeyId, true);
                keyManager.restore(filename);
            } catch (Exception e2) {
                Utils.e(TAG, e2.getMessage(), e2);
            }
        } catch (UnsupportedOperationException e) {
            Utils.w(TAG, "Keyring is not version " + MIN_PGP_VERSION);
            alertMsgId = R.string.keyring_older_format;
            try {
                File filename = keyManager.getKeyRingFileName(address, masterKeyId, true);
                keyManager.restore(filename);
            } catch (Exception e2) {
                Utils.e(TAG, e2.getMessage(), e2);
            }
        } catch (Exception e) {
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.operation_unsuccessful;
            try {
                File filename = keyManager.getKeyRingFileName(address, masterKeyId, true);
                keyManager.restore(filename);
            } catch (Exception e2) {
                Utils.e(TAG, e2.getMessage(), e2);
            }
        } finally {
            // The transaction is ended and keyExpirationCompleted is called for the master key id
            // on success and on failure alike.
            keyManager.endTransaction();
            keyManager.keyExpirationCompleted(masterKeyId);
        }
        // The activity receives the chosen message id, plus the new expiration and key id in
        // extras on success.
        keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
    }

    /**
     * Scans all signatures on the master key, keeps those issued by the master key itself with a
     * user ID certification type that keyManager validates for userId, and returns the one with
     * the latest creation time; throws KeyRingException when none qualifies.
     */
    private PGPSignature getSigFromMaster(PGPPublicKey key, String userId) throws KeyRingException {
        Utils.v(TAG, "getSigFromMaster()");
        Iterator iSigs = key.getSignatures();
        PGPSignature sigToReplace = null;
        long latestCreationTime = 0;
        while (iSigs.hasNext()) {
            boolean eligibleSig = false;
            PGPSignature sig = (PGPSignature) iSigs.next();
            if (sig.getKeyID() == key.getKeyID()) {
                // The four certification types set eligibleSig and fall through to the default
                // break; every other type, such as revocations, stays ineligible.
                switch(sig.getSignatureType()) {
                    case PGPSignature.POSITIVE_CERTIFICATION:
                    case PGPSignature.CASUAL_CERTIFICATION:
                    case PGPSignature.NO_CERTIFICATION:
                    case PGPSignature.DEFAULT_CERTIFICATION:
                        eligibleSig = true;
                    default:
                        break;
                }
                if (eligibleSig) {
                    if (keyManager.validateSignature(sig, userId, key)) {
                        Utils.d(TAG, "Found a self-signature for primary user id");
                        long when = sig.getCreationTime().getTime();
                        // Because the comparison is strict, the first signature seen wins when
                        // creation times tie, and a creation time of zero or earlier is never
                        // chosen.
                        if (when > latestCreationTime) {
                            latestCreationTime = when;
                            sigToReplace = sig;
                            Utils.d(TAG, "Found a sig with creation time: " + latestCreationTime);
                        }
                    }
                }
            }
        }
        if (sigToReplace == null) {
            throw new KeyRingException("Cannot find master's self-certification of primary user id on key: " + keyId);
        }
        return sigToReplace;
    }

    /**
     * Picks the subkey binding signature with the latest creation time, by type and time alone,
     * and throws KeyRingException when the subkey has no binding signature.
     */
    private PGPSignature getSigFromSubkey(PGPPublicKey key, long keyId) throws KeyRingException {
        Utils.v(TAG, "getSigFromSubkey()");
        Iterator iSigs;
        PGPSignature sigToReplace = null;
        long latestCreationTime = 0;
        iSigs = key.getSignaturesOfType(PGPSignature.SUBKEY_BINDING);
        while (iSigs.hasNext()) {
            Utils.d(TAG, "Found a subkey binding for: " + Long.toHexString(keyId));
            PGPSignature sig = (PGPSignature) iSigs.next();
            long when = sig.getCreationTime().getTime();
            if (when > latestCreationTime) {
                latestCreationTime = when;
                sigToReplace = sig;
                Utils.d(TAG, "Found a sig with creation time: " + latestCreationTime);
            }
        }
        // no subkey binding exists
        if (sigToReplace == null) {
            throw new KeyRingException("No subkey binding on subkey: " + Long.toHexString(keyId));
        }
        return sigToReplace;
    }

    /**
     * Fetches every subpacket with the tag from the vector and hands each to setSubpacket, so
     * repeatable types such as notation data keep one entry per original; when the tag is absent,
     * nothing is added.
     */
    private void setAll(PGPSignatureSubpacketGenerator sGen, PGPSignatureSubpacketVector subpackets, int tag) {
        Utils.v(TAG, "set()");
        SignatureSubpacket[] list = getSubpackets(subpackets, tag);
        if (list != null) {
            for (SignatureSubpacket p : list) {
                setSubpacket(sGen, subpackets, p, tag);
            }
        }
        return;
    }

    /**
     * Handles the given subpacket, based on the tag passed in. If this
     * method does not know what to do with the subpacket, the method will
     * silently return.
     *
     * @param sGen       the generator
     * @param subpackets the vector the subpacket was taken from
     * @param p          the subpacket to handle
     * @param tag        the tag of the subpacket
     */
    private void setSubpacket(PGPSignatureSubpacketGenerator sGen, PGPSignatureSubpacketVector subpackets, SignatureSubpacket p, int tag) {
        Utils.v(TAG, "setSubpacket()");
        Utils.d(TAG, "Handling subpacket: " + p.getClass().getName());
        switch(tag) {
            case SignatureSubpacketTags.ISSUER_KEY_ID:
                IssuerKeyID ikid = (IssuerKeyID) p;
                long issuer = ikid.getKeyID();
                boolean issuerCritical = ikid.isCritical();
                sGen.setIssuerKeyID(issuerCritical, issuer);
                break;
            case SignatureSubpacketTags.REVOCABLE:
                Revocable r = (Revocable) p;
                boolean isRevocable = r.isRevocable();
                boolean revocableCritical = r.isCritical();
                sGen.setRevocable(revocableCritical, isRevocable);
                break;
            case SignatureSubpacketTags.KEY_FLAGS:
                KeyFlags kf = (KeyFlags) p;
                int flags = kf.getFlags();
                boolean keyFlagsCritical = kf.isCritical();
                sGen.setKeyFlags(keyFlagsCritical, flags);
                break;
            case SignatureSubpacketTags.PREFERRED_SYM_ALGS:
                // The preference list is read from the whole vector rather than from p, so p
                // supplies only the critical flag.
                int[] prefs = subpackets.getPreferredSymmetricAlgorithms();
                boolean symAlgsCritical = p.isCritical();
                sGen.setPreferredSymmetricAlgorithms(symAlgsCritical, prefs);
                break;
            case SignatureSubpacketTags.PREFERRED_HASH_ALGS:
                prefs = subpackets.getPreferredHashAlgorithms();
                boolean hashAlgsCritical = p.isCritical();
                sGen.setPreferredHashAlgorithms(hashAlgsCritical, prefs);
                break;
            case SignatureSubpacketTags.PREFERRED_COMP_ALGS:
                prefs = subpackets.getPreferredCompressionAlgorithms();
                boolean compAlgsCritical = p.isCritical();
                sGen.setPreferredCompressionAlgorithms(compAlgsCritical, prefs);
                break;
            case SignatureSubpacketTags.CREATION_TIME:
                SignatureCreationTime sct = (SignatureCreationTime) p;
                Date d = sct.getTime();
                boolean creationTimeCritical = sct.isCritical();
                sGen.setSignatureCreationTime(creationTimeCritical, d);
                break;
            case SignatureSubpacketTags.REVOCATION_KEY:
                RevocationKey rk = (RevocationKey) p;
                int algorithm = rk.getAlgorithm();
                byte[] fingerprint = rk.getFingerprint();
                boolean revocationKeyCritical = rk.isCritical();
                sGen.setRevocationKey(revocationKeyCritical, algorithm, fingerprint);
                break;
            case SignatureSubpacketTags.NOTATION_DATA:
                NotationData nd = (NotationData) p;
                String notationName = nd.getNotationName();
                String notationValue = nd.getNotationValue();
                boolean isHumanReadable = nd.isHumanReadable();
                boolean notationCritical = nd.isCritical();
                sGen.setNotationData(notationCritical, isHumanReadable, notationName, notationValue);
                break;
            case SignatureSubpacketTags.PRIMARY_USER_ID:
                PrimaryUserID puid = (PrimaryUserID) p;
                boolean isPrimaryUserId = puid.isPrimaryUserID();
                boolean primaryUserIdCritical = puid.isCritical();
                sGen.setPrimaryUserID(primaryUserIdCritical, isPrimaryUserId);
                break;
            // Tags without a case here, such as PREFERRED_KEY_SERV requested by run, produce
            // nothing in the generator.
            default:
                Utils.d(TAG, "Not passing this subpacket on to new certification");
                break;
        }
    }

    /**
     * Returns the subpackets of the given type, or null if the vector has
     * none.
     *
     * @param subpackets the vector
     * @param tag        the subpacket type to look for
     */
    private SignatureSubpacket[] getSubpackets(PGPSignatureSubpacketVector subpackets, int tag) {
        Utils.v(TAG, "isCritical()");
        SignatureSubpacket[] subpacket = null;
        // Returns null rather than an empty array when the tag is absent, which is what run and
        // setAll test for.
        if (subpackets.hasSubpacket(tag)) {
            Utils.d(TAG, "Signature has subpacket type: " + tag);
            subpacket = subpackets.getSubpackets(tag);
        }
        return subpacket;
    }
}
