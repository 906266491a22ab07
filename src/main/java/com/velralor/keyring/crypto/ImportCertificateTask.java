/*
 * Imports OpenPGP key rings into the local key store: the self-signatures, subkey bindings and
 * third-party certifications on a ring are checked before the master and subkey rows and the
 * ring's certificate file are written. A subclass's doImport reads the input and hands each ring
 * to handleKeyRing. xact wraps doImport, turns any exception into a message id, and broadcasts
 * that id with the master key ids found revoked. handleKeyRing runs inside one keyManager
 * transaction and calls validateSignatures, which runs validateMasterKey, then validateSubKey for
 * each subkey, then the validity calculation; it then stores rows and calls recalculate. The
 * setters must run before an import, because isSecretKeyRing and both thresholds are read by every
 * stage; handleKeyRing may flip isSecretKeyRing for one ring and restores it in its finally block.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.bluetooth.IncompatibleClientActionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.spongycastle.bcpg.BCPGInputStream;
import org.spongycastle.bcpg.BCPGOutputStream;
import org.spongycastle.bcpg.PacketTags;
import org.spongycastle.bcpg.SignatureSubpacket;
import org.spongycastle.bcpg.SignatureSubpacketTags;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.bcpg.sig.RevocationReason;
import org.spongycastle.bcpg.sig.RevocationReasonTags;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyRing;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureList;
import org.spongycastle.openpgp.PGPSignatureSubpacketVector;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

/**
 * Base for import tasks. A subclass supplies only doImport; both run and xact end in a broadcast
 * through keyManager.notifyActivity, so every import reports exactly one message id.
 */
public abstract class ImportCertificateTask extends Task {

    private static final String TAG = ImportCertificateTask.class.getName();

    /**
     * Passed with marginalThreshhold to keyManager.calculateValidity, both in validateSignatures
     * for a public ring and in recalculate; it stays 0 unless setCompleteThreshhold is called
     * before the run.
     */
    int completeThreshhold;
    /**
     * The marginal counterpart of completeThreshhold, used by the same two calculateValidity
     * calls; it also defaults to 0.
     */
    int marginalThreshhold;

    InvalidCertificateException importError;
    /**
     * xact reads this count after doImport returns normally: a value below 1 selects the
     * no_keyrings message instead of the success message.
     */
    int numKeyRingsImported;
    /**
     * Chooses between the private and public stores for lookups and updates, and whether a public
     * ring is rejected for lacking private data. handleKeyRing can switch it to true for one ring
     * and puts the saved value back in its finally block, so the setter's value holds again for
     * the next ring.
     */
    boolean isSecretKeyRing;

    /**
     * The keyManager given here reaches the superclass; every method below works through the
     * inherited keyManager field, which owns the database, the certificate files and the
     * transaction.
     */
    ImportCertificateTask(KeyManager keyManager) {
        super(keyManager);
    }

    /**
     * Must be set before run or xact, because handleKeyRing saves this value at its start and
     * restores it when it ends.
     */
    void setIsSecretKeyRing(boolean isSecretKeyRing) {
        this.isSecretKeyRing = isSecretKeyRing;
    }

    void setMarginalThreshhold(int marginalThreshhold) {
        this.marginalThreshhold = marginalThreshhold;
    }

    void setCompleteThreshhold(int completeThreshhold) {
        this.completeThreshhold = completeThreshhold;
    }

    /**
     * The Result that xact builds is discarded here. A caller that needs the message id or the
     * extras calls xact directly; the broadcast happens on both paths.
     */
    @Override
    public void run() {
        Utils.v(TAG, "run()");
        xact();
    }

    /**
     * Runs doImport once and always produces a message id: normal completion gives no_keyrings or
     * success, and each exception type maps to its own string resource. The catch order matters
     * because the last clause takes every Exception not matched earlier, including
     * KeyRingException and PGPException. The same id and extras go both to the broadcast and into
     * the returned Result.
     */
    public Result xact() {

        Utils.v(TAG, "xact()");

        // handleKeyRing appends the hex id of every revoked master it sees. When an exception
        // stops the import part way, ids added before the failure are still sent.
        ArrayList<String> masterKeysRevoked = new ArrayList<String>();
        Bundle extras = new Bundle();
        int alertMsgId;

        try {
            doImport(masterKeysRevoked);
            // Example: a doImport that returns without error and leaves numKeyRingsImported at 0
            // yields R.string.no_keyrings; any count of 1 or more yields the success message.
            alertMsgId = numKeyRingsImported < 1 ?
                    R.string.no_keyrings : R.string.certificate_imported_successfully;
        } catch (NoSlotsAvailableException e) {
            // handleKeyRing throws this when Utils.trialCheck fails. The import stops and only a
            // log line is written; the message id is the same success string used for a completed
            // import.
            Utils.i(TAG, "No more slots available in trial version; aborting import");
            alertMsgId = R.string.certificate_imported_successfully;
        } catch (InvalidCertificateException e) {
            // Each validation failure carries its own string resource chosen at the throw site, so
            // the user sees the specific reason, for example invcert_missing_subkeys.
            alertMsgId = e.getMsgId();
        } catch (InvalidDataException e) {
            alertMsgId = R.string.inappropriate_file_type;
        } catch (UnsupportedECCurveException e) {
            alertMsgId = R.string.unsupported_ec_curve;
        } catch (IOException e) {
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.data_corrupt;
        } catch (IncompatibleClientActionException e) {
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.incompatible_client_action;
        } catch (Exception e) {
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.operation_unsuccessful;
        }

        // The list is added even when empty, so a receiver can always read this key.
        extras.putSerializable("keys.master.revoked", masterKeysRevoked);
        // broadcastIntent and target are inherited fields. The broadcast goes out on every path,
        // success or failure, before the Result is returned.
        keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
        return new Result(extras, alertMsgId);
    }

    /**
     * Implementations read the input and pass each ring to handleKeyRing together with the shared
     * masterKeysRevoked list; any exception they throw is mapped to a message by xact.
     */
    abstract void doImport(List<String> masterKeysRevoked)
        throws InvalidCertificateException, KeyRingException, PGPException, IOException;

    /**
     * Imports one ring. First it checks the trial limit, version and creation time and finds any
     * stored version of the master. Inside a transaction it validates all signatures, stores or
     * updates the master row, then syncs each subkey. It rejects the ring if a stored subkey is
     * missing, writes the certificate for a new master, and finally re-verifies certifications the
     * master made on other keys. Any failure restores the backup of an existing certificate file
     * and is rethrown.
     */
    void handleKeyRing(PGPKeyRing kr, List<String> masterKeysRevoked)
        throws PGPException, KeyRingException, IOException {

        Utils.v(TAG, "handleKeyRing()");
        // Runs before any parsing or database work, so a ring over the limit changes nothing.
        if (!Utils.trialCheck(keyManager, isSecretKeyRing))
            throw new NoSlotsAvailableException();

        // Saved so the finally block can undo the switch to secret mode that happens further down
        // when a public ring belongs to one of our private identities.
        boolean hold = isSecretKeyRing;
        List<PGPPublicKey> subkeys = new ArrayList<PGPPublicKey>();
        // getAllPublicKeys fills subkeys as a side effect and returns the master, or null when the
        // ring has none; the same subkeys list is used by validation and by the subkey loop.
        PGPPublicKey master = keyManager.getAllPublicKeys(kr, subkeys);
        if (master == null) {
            Utils.i(TAG, "No master key found in this certificate");
            throw new InvalidCertificateException(R.string.invcert_no_master_key);
        }

        long masterKeyId = master.getKeyID();
        Utils.i(TAG, "Master key id: " + Long.toHexString(masterKeyId));

        int pgpVersion = master.getVersion();
        Utils.i(TAG, "PGP Version: " + pgpVersion);

        // Only versions 3 and above pass; for example, a version 2 master is rejected with
        // invcert_bad_pgp_version.
        if (pgpVersion < 3) {
            Utils.w(TAG, "This certificate (master key id: " + Long.toHexString(masterKeyId) +
                    ") uses PGP version: " + master.getVersion() + " but I only accept at least: 3");
            throw new InvalidCertificateException(R.string.invcert_bad_pgp_version);
        }

        Utils.i(TAG, "There are " + subkeys.size() + " subkeys in this keyring.");

        // getExpiration returns a two-element array: creation time at index 0 and expiration at
        // index 1. A creation of 0 means none could be found, and the ring is rejected just below.
        long[] times = keyManager.getExpiration(master);
        long creation = times[0];
        long expires = times[1];

        if (creation == 0l)
            throw new InvalidCertificateException(R.string.invcert_no_creation_master_key);

        // first, see whether this master key is already in my database
        ContentValues entry = keyManager.getKey(masterKeyId, !isSecretKeyRing);
        // a public key ring may only stand in for a secret one that is already known
        if (kr instanceof PGPPublicKeyRing) {
            // The entry just looked up comes from the private store when importing a secret ring,
            // and from the public store otherwise. A public ring offered as a secret import is
            // accepted only when that secret master is already stored, since a public ring cannot
            // supply new private key material.
            if (isSecretKeyRing && entry == null) {
                throw new InvalidCertificateException(R.string.invcert_public_for_private);
            }
            // A public ring whose master is already stored publicly and also has a private row is
            // handled as an update to our own identity. The import switches to secret mode and
            // works on the private row, and the finally block restores the flag afterwards.
            if (!isSecretKeyRing && entry != null) {
                ContentValues privateEntry = keyManager.getKey(masterKeyId, false);
                if (privateEntry != null) {
                    Utils.i(TAG, "This public certificate is for one of my private identities");
                    isSecretKeyRing = true;
                    entry = privateEntry;
                }
            }
        }

        // Stays null for a new master; it is compared with the newly validated primary only in the
        // existing-master branch.
        String originalPrimaryUserId = null; // valid as long as there was originally a master key
        // Every database change below belongs to this transaction. transactionSuccessful is
        // reached only at the end of the try block, and endTransaction runs in finally on every
        // path.
        keyManager.startTransaction();
        try {
            // A stored master that is already revoked can be overwritten only by a ring whose
            // master is also revoked; otherwise the import stops with invcert_master_revoked. The
            // stored certificate file is then backed up so that each catch block below can restore
            // it.
            if (entry != null) {
                // extra stuff for a known master key
                // If so, is it revoked? (our version)
                if (entry.getAsInteger("revoked") == 1) {
                    // our version is revoked, only a revocation key can change things
                    if (!master.isRevoked())
                        throw new InvalidCertificateException(R.string.invcert_master_revoked);
                }
                // The file name is built from the stored identity and the hex master id; the catch
                // blocks rebuild the same name with the same true flag for restore.
                keyManager.backup(keyManager.getKeyRingFileName(
                    entry.getAsString("identity"),
                    Long.toHexString(masterKeyId), true));
                // Read before validateSignatures, which deletes and reinserts the active user id
                // rows, so this value reflects the stored version and not the one being imported.
                originalPrimaryUserId = keyManager.getPrimaryUserId(
                    entry.getAsString("keyid"));
            }

            // validateSignatures either returns a filled response or throws. Along the way it may
            // already update entry, its key row, certifications and certificate files, so those
            // changes also depend on the transaction and on the backup taken above.
            ValidateSignatureResponse response = validateSignatures(kr, master, subkeys, entry);

            // validateMasterKey marks entry revoked in place when it processes a valid
            // self-revocation, so for such a ring the check below sees revoked equal to 1 and only
            // logs. The revokeMasterKey path runs when the library reports the master revoked but
            // entry was not marked during validation.
            if (master.isRevoked()) { // we have a revoked key
                if (entry != null) {
                    if (entry.getAsInteger("revoked") != 1) {
                        // A tie counts as predating. Example: stored created 1000 and ring
                        // creation 1000 means the ring is rejected with
                        // invcert_revocation_predates; creation 1001 proceeds to revoke.
                        if (creation <= entry.getAsLong("created")) {
                            Utils.w(TAG, "This revocation certificate (created: " +
                                    creation + ") is older than original (" +
                                    entry.getAsLong("created") + ")");
                            throw new InvalidCertificateException(
                                R.string.invcert_revocation_predates);
                        }
                        Utils.w(TAG, "Master key has been revoked: " + Long.toHexString(masterKeyId));
                        // revokeMasterKey marks the master and all key rows filed under it as
                        // revoked; then the whole ring is written as the certificate file.
                        revokeMasterKey(entry);
                        keyManager.writeCertificate(kr,
                            entry.getAsString("identity"),
                            Long.toHexString(masterKeyId));
                    } else Utils.d(TAG, "I've already seen this revocation certificate");
                } else Utils.i(TAG, "Master key has been revoked, but it is unknown to me. Ignoring.");
                // Reported for every revoked master, whether it was unknown, newly revoked or
                // already revoked.
                masterKeysRevoked.add(Long.toHexString(masterKeyId));
            }

            // Either complete for a secret ring, or the result of calculateValidity over the
            // certifications gathered during validation.
            int validity = response.getValidity();
            Utils.i(TAG, "Master key expiration: " + expires);

            // what can this key be used for?
            boolean canCertify = false, canSign = false, canEncrypt = false;
            // The master's flags are read together with the validated primary user id. Each
            // capability is a separate bit test, so a key can have any mix of the three.
            int keyFlags = keyManager.getKeyFlags(master, response.getPrimaryUserId());
            if ((keyFlags & KeyFlags.CERTIFY_OTHER) != 0) {
                Utils.i(TAG, "Master can certify");
                canCertify = true;
            }
            if ((keyFlags & KeyFlags.SIGN_DATA) != 0) {
                Utils.i(TAG, "Master can sign");
                canSign = true;
            }
            // Either encryption bit is enough. Example: flags holding only ENCRYPT_STORAGE give
            // canEncrypt true while canCertify and canSign stay false.
            if (((keyFlags & KeyFlags.ENCRYPT_COMMS) != 0) ||
                    ((keyFlags & KeyFlags.ENCRYPT_STORAGE) != 0)) {
                Utils.i(TAG, "Master can encrypt");
                canEncrypt = true;
            }

            // When getEcCurveInfo returns null, every insert below takes the bit strength from the
            // key itself and stores no curve name; otherwise both come from the curve.
            String fingerprint = Utils.formatFingerprint(master.getFingerprint());
            Utils.EcCurve curve = CryptoUtils.getEcCurveInfo(master);

            String identity;

            // A master not found in the selected store gets fresh rows named after its validated
            // primary user id. A public import gets one row with trust level 0, confidence 0 and
            // the computed validity.
            if (entry == null) {
                // nope... new master key ring it is!
                identity = response.getPrimaryUserId();
                // A new secret master goes through one of two paths, depending on whether the
                // public store already holds this key id.
                if (isSecretKeyRing) {
                    Utils.i(TAG, "I am importing a new secret key ring");
                    ContentValues publicEntry = keyManager.getKey(masterKeyId, true);
                    // With no public row, two rows are inserted that differ only in trust level, 1
                    // then 0; both carry confidence 3 and validity 2 instead of the computed
                    // validity.
                    if (publicEntry == null) {
                        keyManager.insertKey(
                            identity,        /* identity        */
                            Long.toHexString(masterKeyId), /* keyid           */
                            null,        /* masterkeyid     */
                            1,        /* trustlevel      */
                            master.getAlgorithm(), /* algorithm       */
                            curve == null
                                ? master.getBitStrength()
                                : curve.getBitSize(), /* bitStrength     */
                            3,        /* confidence      */
                            2,        /* validity        */
                            creation,    /* created         */
                            expires,    /* expires         */
                            keyFlags,    /* keyFlags        */
                            canCertify,    /* canCertify      */
                            canSign,    /* canSign         */
                            canEncrypt,    /* canEncrypt      */
                            fingerprint,    /* fingerprint     */
                            curve != null
                                ? curve.getCurveName()
                                : null,    /* curve           */
                            master.isRevoked()    /* revoked         */
                        );
                        // The trust-level-0 row of the pair; every other argument matches the
                        // insert above.
                        keyManager.insertKey(
                            identity,        /* identity        */
                            Long.toHexString(masterKeyId), /* keyid           */
                            null,        /* masterkeyid     */
                            0,        /* trustlevel      */
                            master.getAlgorithm(), /* algorithm       */
                            curve == null
                                ? master.getBitStrength()
                                : curve.getBitSize(), /* bitStrength     */
                            3,        /* confidence      */
                            2,        /* validity        */
                            creation,    /* created         */
                            expires,    /* expires         */
                            keyFlags,    /* keyFlags        */
                            canCertify,    /* canCertify      */
                            canSign,    /* canSign         */
                            canEncrypt,    /* canEncrypt      */
                            fingerprint,    /* fingerprint     */
                            curve != null
                                ? curve.getCurveName()
                                : null,    /* curve           */
                            master.isRevoked()    /* revoked         */
                        );
                    } else {
                        // The public row already exists, so only the trust-level-1 row is inserted
                        // and the public row is raised to owner trust and complete validity below.
                        Utils.i(TAG, "Importing the secret portion of a public key ring I already know (adding master key)");
                        keyManager.insertKey(
                            identity,        /* identity        */
                            Long.toHexString(masterKeyId), /* keyid           */
                            null,        /* masterkeyid     */
                            1,        /* trustlevel      */
                            master.getAlgorithm(), /* algorithm       */
                            curve == null
                                ? master.getBitStrength()
                                : curve.getBitSize(), /* bitStrength     */
                            3,        /* confidence      */
                            2,        /* validity        */
                            creation,    /* created         */
                            expires,    /* expires         */
                            keyFlags,    /* keyFlags        */
                            canCertify,    /* canCertify      */
                            canSign,    /* canSign         */
                            canEncrypt,    /* canEncrypt      */
                            fingerprint,    /* fingerprint     */
                            curve != null
                                ? curve.getCurveName()
                                : null,    /* curve           */
                            master.isRevoked()    /* revoked         */
                        );
                        // The public row's identity, creation and expiry stay as stored; only
                        // trust, validity, capability flags, fingerprint and, when present, curve
                        // are overwritten.
                        publicEntry.put("trustLevel", Utils.KEY_TRUST_OWNER);
                        publicEntry.put("validity", Utils.KEY_VALIDITY_COMPLETE);
                        publicEntry.put("keyFlags", keyFlags);
                        publicEntry.put("canCertify", canCertify ? 1 : 0);
                        publicEntry.put("canSign", canSign ? 1 : 0);
                        publicEntry.put("canEncrypt", canEncrypt ? 1 : 0);
                        publicEntry.put("fingerprint", fingerprint);
                        if (curve != null)
                            publicEntry.put("eccurve", curve.getCurveName());
                        keyManager.updateKey(publicEntry);
                    }
                } else keyManager.insertKey(
                    identity,        /* identity        */
                    Long.toHexString(masterKeyId), /* keyid           */
                    null,        /* masterkeyid     */
                    0,        /* trustlevel      */
                    master.getAlgorithm(), /* algorithm       */
                    curve == null
                        ? master.getBitStrength()
                        : curve.getBitSize(), /* bitStrength     */
                    0,        /* confidence      */
                    validity,    /* validity        */
                    creation,    /* created         */
                    expires,    /* expires         */
                    keyFlags,    /* keyFlags        */
                    canCertify,    /* canCertify      */
                    canSign,    /* canSign         */
                    canEncrypt,    /* canEncrypt      */
                    fingerprint,    /* fingerprint     */
                    curve != null
                        ? curve.getCurveName()
                        : null,    /* curve           */
                    master.isRevoked()    /* revoked         */
                );
            } else {
                // ok, we've got an existing master key

                if (!originalPrimaryUserId.equals(response.getPrimaryUserId()) && isSecretKeyRing && kr instanceof PGPPublicKeyRing) {
                    // a public key ring can't supply the private data for a changed primary user id
                    throw new InvalidCertificateException(R.string.invcert_missing_private_data);
                }

                // The stored identity is kept even when the primary user id changed, so the
                // certificate file name built from identity stays the same as the one backed up
                // above. Validity, flags, fingerprint and curve are refreshed, and Utils.updateKey
                // writes the row for the current store.
                identity = entry.getAsString("identity");
                entry.put("validity", validity);
                entry.put("keyFlags", keyFlags);
                entry.put("canCertify", canCertify ? 1 : 0);
                entry.put("canSign", canSign ? 1 : 0);
                entry.put("canEncrypt", canEncrypt ? 1 : 0);
                entry.put("fingerprint", fingerprint);
                if (curve != null) {
                    entry.put("eccurve", curve.getCurveName());
                }
                Utils.updateKey(keyManager, entry, isSecretKeyRing);
            }

            // Stored subkeys of this master, taken from the same store as entry. Each subkey found
            // in the ring is removed from this list, so whatever remains afterwards exists only
            // locally.
            List<ContentValues> storedSubs = keyManager.getSubkeys(masterKeyId, !isSecretKeyRing);
            for (PGPPublicKey pubkey : subkeys) {

                long keyId = pubkey.getKeyID();
                Utils.i(TAG, "I have a subkey with ID: " + Long.toHexString(keyId));
                // remove this subkey from the list of stored subkeys
                for (int i = 0; i < storedSubs.size(); ++i) {
                    // Stored key ids are compared as hex strings from Long.toHexString, the same
                    // format used when they are inserted; only the first match is removed.
                    ContentValues storedSub = storedSubs.get(i);
                    if (storedSub.getAsString("keyid").equals(Long.toHexString(keyId))) {
                        storedSubs.remove(i);
                        break;
                    }
                }
                // The master's times, flags, fingerprint and curve variables are reused here; once
                // the loop has started, they hold the current subkey's values.
                times = keyManager.getExpiration(pubkey);
                creation = times[0];
                expires = times[1];
                // Subkey flags come from the master together with this subkey, unlike the master's
                // own flags, which come from the primary user id.
                keyFlags = keyManager.getKeyFlags(master, pubkey);

                fingerprint = Utils.formatFingerprint(pubkey.getFingerprint());
                curve = CryptoUtils.getEcCurveInfo(pubkey);

                // A subkey with no creation time aborts the whole ring, including any subkeys
                // already handled in this loop, through the transaction.
                if (creation == 0l) throw new InvalidCertificateException(R.string.invcert_no_creation_subkey);

                ContentValues subEntry = keyManager.getKey(keyId, !isSecretKeyRing);
                // Reset for each subkey so that a capability of the master or of a previous subkey
                // does not carry over when this subkey's flag bit is clear.
                canCertify = false;
                canSign = false;
                canEncrypt = false;

                if ((keyFlags & KeyFlags.CERTIFY_OTHER) != 0) {
                    Utils.i(TAG, "Master can certify");
                    canCertify = true;
                }

                if ((keyFlags & KeyFlags.SIGN_DATA) != 0) {
                    Utils.i(TAG, "Master can sign");
                    canSign = true;
                }

                if (((keyFlags & KeyFlags.ENCRYPT_COMMS) != 0) ||
                        ((keyFlags & KeyFlags.ENCRYPT_STORAGE) != 0)) {
                    Utils.i(TAG, "Master can encrypt");
                    canEncrypt = true;
                }

                // A known subkey is never reinserted. Unless it was already revoked, its flags,
                // fingerprint and curve are refreshed; creation, expiry and trust stay as stored
                // apart from any expiry change made in validateSubKey.
                if (subEntry != null) {
                    // this subkey is already known. is it revoked (our version)?
                    Utils.d(TAG, "I know this subkey: " + Long.toHexString(keyId));
                    // A stored revocation can only be matched, never undone. A ring with the
                    // subkey unrevoked is rejected, while a ring that agrees it is revoked skips
                    // the update and moves to the next subkey.
                    if (subEntry.getAsInteger("revoked") == 1) {
                        // our version is revoked, only a revocation key can change things
                        if (!pubkey.isRevoked())
                            throw new InvalidCertificateException(R.string.invcert_subkey_revoked);
                        else {
                            // their version is revoked as well
                            Utils.i(TAG, "This subkey has been revoked and I already know about it; ignoring");
                            continue;
                        }
                    }
                    subEntry.put("keyFlags", keyFlags);
                    subEntry.put("canCertify", canCertify ? 1 : 0);
                    subEntry.put("canSign", canSign ? 1 : 0);
                    subEntry.put("canEncrypt", canEncrypt ? 1 : 0);
                    subEntry.put("fingerprint", fingerprint);
                    if (curve != null)
                        subEntry.put("eccurve", curve.getCurveName());
                    Utils.updateKey(keyManager, subEntry, isSecretKeyRing);
                } else {
                    // no, we don't know it
                    if (isSecretKeyRing && kr instanceof PGPPublicKeyRing) {
                        // A subkey that is not stored in the private store cannot gain private
                        // data from a public ring.
                        throw new InvalidCertificateException(R.string.invcert_missing_private_data);
                    }

                    // New secret subkeys follow the same pattern as a new secret master, but every
                    // subkey row gets confidence and validity -1 and carries the master's hex id
                    // as masterkeyid.
                    if (isSecretKeyRing) {
                        ContentValues publicEntry = keyManager.getKey(keyId, true);
                        if (publicEntry == null) {
                            // No public row for this subkey, so a trust-level-1 and a
                            // trust-level-0 row are both inserted with otherwise identical
                            // arguments.
                            keyManager.insertKey(
                                identity,        /* identity        */
                                Long.toHexString(keyId), /* keyid           */
                                Long.toHexString(masterKeyId), /* masterkeyid     */
                                1,        /* trustlevel      */
                                pubkey.getAlgorithm(), /* algorithm       */
                                curve == null
                                    ? pubkey.getBitStrength()
                                    : curve.getBitSize(), /* bitStrength     */
                                -1,        /* confidence      */
                                -1,        /* validity        */
                                creation,    /* created         */
                                expires,    /* expires         */
                                keyFlags,    /* keyFlags        */
                                canCertify,    /* canCertify      */
                                canSign,    /* canSign         */
                                canEncrypt,    /* canEncrypt      */
                                fingerprint,    /* fingerprint     */
                                curve != null
                                    ? curve.getCurveName()
                                    : null,    /* curve           */
                                pubkey.isRevoked()    /* revoked         */
                            );
                            keyManager.insertKey(
                                identity,        /* identity        */
                                Long.toHexString(keyId), /* keyid           */
                                Long.toHexString(masterKeyId), /* masterkeyid     */
                                0,        /* trustlevel      */
                                pubkey.getAlgorithm(), /* algorithm       */
                                curve == null
                                    ? pubkey.getBitStrength()
                                    : curve.getBitSize(), /* bitStrength     */
                                -1,        /* confidence      */
                                -1,        /* validity        */
                                creation,    /* created         */
                                expires,    /* expires         */
                                keyFlags,    /* keyFlags        */
                                canCertify,    /* canCertify      */
                                canSign,    /* canSign         */
                                canEncrypt,    /* canEncrypt      */
                                fingerprint,    /* fingerprint     */
                                curve != null
                                    ? curve.getCurveName()
                                    : null,    /* curve           */
                                pubkey.isRevoked()    /* revoked         */
                            );
                        } else {
                            // The subkey is already public, so only the trust-level-1 row is
                            // inserted and the existing public row is refreshed below.
                            Utils.i(TAG, "Importing the secret portion of a public key ring I already know (adding subkey)");
                            keyManager.insertKey(
                                identity,        /* identity        */
                                Long.toHexString(keyId), /* keyid           */
                                Long.toHexString(masterKeyId), /* masterkeyid     */
                                1,        /* trustlevel      */
                                pubkey.getAlgorithm(), /* algorithm       */
                                curve == null
                                    ? pubkey.getBitStrength()
                                    : curve.getBitSize(), /* bitStrength     */
                                -1,        /* confidence      */
                                -1,        /* validity        */
                                creation,    /* created         */
                                expires,    /* expires         */
                                keyFlags,    /* keyFlags        */
                                canCertify,    /* canCertify      */
                                canSign,    /* canSign         */
                                canEncrypt,    /* canEncrypt      */
                                fingerprint,    /* fingerprint     */
                                curve != null
                                    ? curve.getCurveName()
                                    : null,    /* curve           */
                                pubkey.isRevoked()    /* revoked         */
                            );
                            // Unlike the master path, the public subkey row keeps its trust level
                            // and validity; only flags, fingerprint and curve are written.
                            publicEntry.put("keyFlags", keyFlags);
                            publicEntry.put("canCertify", canCertify ? 1 : 0);
                            publicEntry.put("canSign", canSign ? 1 : 0);
                            publicEntry.put("canEncrypt", canEncrypt ? 1 : 0);
                            publicEntry.put("fingerprint", fingerprint);
                            if (curve != null)
                                publicEntry.put("eccurve", curve.getCurveName());
                            keyManager.updateKey(publicEntry);
                        }
                    } else {
                        // A new public subkey gets a single trust-level-0 row with confidence and
                        // validity -1.
                        keyManager.insertKey(
                            identity,        /* identity        */
                            Long.toHexString(keyId), /* keyid           */
                            Long.toHexString(masterKeyId), /* masterkeyid     */
                            0,        /* trustlevel      */
                            pubkey.getAlgorithm(), /* algorithm       */
                            curve == null
                                ? pubkey.getBitStrength()
                                : curve.getBitSize(), /* bitStrength     */
                            -1,        /* confidence      */
                            -1,        /* validity        */
                            creation,    /* created         */
                            expires,    /* expires         */
                            keyFlags,    /* keyFlags        */
                            canCertify,    /* canCertify      */
                            canSign,    /* canSign         */
                            canEncrypt,    /* canEncrypt      */
                            fingerprint,    /* fingerprint     */
                            curve != null
                                ? curve.getCurveName()
                                : null,    /* curve           */
                            pubkey.isRevoked()    /* revoked         */
                        );
                    }


                    // For a stored master the new subkey is added to the existing certificate
                    // file; for a new master the whole ring is written after the loop instead.
                    if (entry != null) keyManager.addSubkeyToCertificate(kr, keyId,
                        entry.getAsString("identity"),
                        Long.toHexString(masterKeyId), isSecretKeyRing);
                }
            }


            // Example: stored subkeys A and B with a ring carrying only A leaves B in the list,
            // and the ring is rejected with invcert_missing_subkeys; the transaction and backup
            // restore undo this ring's changes.
            if (storedSubs.size() > 0) {
                // we have remaining stored subkeys which are now unknown except to us
                throw new InvalidCertificateException(R.string.invcert_missing_subkeys);
            }

            // Only a new master's ring is written whole; an existing master's file was changed
            // piecewise by the updateCertificate and addSubkeyToCertificate calls.
            if (entry == null) {
                try {
                    // An IOException here is wrapped in KeyRingException, which the catch below
                    // passes on unchanged; with entry null there is no backup to restore.
                    keyManager.writeCertificate(kr, identity, Long.toHexString(masterKeyId));
                } catch (IOException e) {
                    throw new KeyRingException("Unable to write keyring file to storage: " + e.getMessage(), e);
                }
            }

            // recalculate runs before transactionSuccessful, so the certifications it verifies or
            // deletes commit or roll back together with this ring.
            keyManager.notifyChangePublicKeys(true);
            recalculate(master);
            keyManager.transactionSuccessful();

        } catch (PGPException e) {
            // For a stored master, the certificate file backed up at the start is put back before
            // rethrowing; a new master had no file to restore.
            if (entry != null)
                keyManager.restore(keyManager.getKeyRingFileName(
                    entry.getAsString("identity"),
                    Long.toHexString(masterKeyId), true));
            // rethrow
            throw e;
        } catch (KeyRingException e) {
            if (entry != null)
                keyManager.restore(keyManager.getKeyRingFileName(entry.getAsString("identity"), Long.toHexString(masterKeyId), true));
            // rethrow
            throw e;
        } catch (IOException e) {
            if (entry != null)
                keyManager.restore(keyManager.getKeyRingFileName(entry.getAsString("identity"), Long.toHexString(masterKeyId), true));
            // rethrow
            throw e;
        } catch (RuntimeException e) {
            if (entry != null)
                keyManager.restore(keyManager.getKeyRingFileName(
                    entry.getAsString("identity"),
                    Long.toHexString(masterKeyId), true));
            // rethrow
            throw e;
        } catch (Exception e) {
            // Checked exceptions not listed above are wrapped in KeyRingException, which fits this
            // method's throws clause; the file is restored first, as in the other catch blocks.
            if (entry != null)
                keyManager.restore(keyManager.getKeyRingFileName(entry.getAsString("identity"), Long.toHexString(masterKeyId), true));
            // rethrow
            throw new KeyRingException(e);
        } finally {
            // Runs on every exit. The flag is restored here, so a switch to secret mode for one
            // ring never reaches the next ring, even after an exception.
            keyManager.endTransaction();
            isSecretKeyRing = hold;
        }
    }

    /** Class used to hold the return value of validateSignatures */
    private class ValidateSignatureResponse {
        /**
         * Stays 0 until validateSignatures sets it after every master and subkey signature has
         * been processed.
         */
        private int validity;

        /**
         * Null until a self-certification validates a user id. validateMasterKey clears it when
         * the primary is revoked and fills it from the first secondary id when still null after
         * all self-signatures.
         */
        private String primaryUserId;
        /**
         * Creation time of the self-certification that set the current primary; a later primary
         * claim replaces the primary only if its signature is strictly newer.
         */
        private long primaryUserIdCreationTime;
        /**
         * The list a getter returns is this field itself, so callers that remove from it change
         * the response; for example, validateMasterKey removes the id it promotes to primary.
         */
        private ArrayList<String> secondaryUserIds = new ArrayList<String>();
        /**
         * Once an id is in this list, addSecondaryUserId refuses it. Example: revokedUserId("a")
         * followed by addSecondaryUserId("a") leaves "a" out of the secondary list.
         */
        private ArrayList<String> revokedUserIds = new ArrayList<String>();

        void setValidity(int validity) {
            this.validity = validity;
        }

        int getValidity() {
            return this.validity;
        }

        void setPrimaryUserId(String primaryUserId) {
            this.primaryUserId = primaryUserId;
        }

        String getPrimaryUserId() {
            return this.primaryUserId;
        }

        void setPrimaryUserIdCreationTime(long creation) {
            primaryUserIdCreationTime = creation;
        }

        long getPrimaryUserIdCreationTime() {
            return primaryUserIdCreationTime;
        }

        /**
         * Only the revoked list is checked, so the same id can be added twice if two paths add it.
         */
        void addSecondaryUserId(String secondaryUserId) {
            if (!this.revokedUserIds.contains(secondaryUserId))
                this.secondaryUserIds.add(secondaryUserId);
        }

        List<String> getSecondaryUserIds() {
            return this.secondaryUserIds;
        }

        /**
         * Moving an id here also drops it from the secondary list, which is why the revocation
         * loop in validateMasterKey iterates over a copy.
         */
        void revokedUserId(String userId) {
            this.revokedUserIds.add(userId);
            this.secondaryUserIds.remove(userId);
        }

        List<String> getRevokedUserIds() {
            return this.revokedUserIds;
        }
    }

    /**
     * Runs the whole validation: master self-signatures and third-party certifications first, then
     * each subkey, and finally the validity. Subkeys are checked only after the master, so any
     * rejection from the master stops the import before subkey signatures are read.
     */
    private ValidateSignatureResponse validateSignatures(
        PGPKeyRing kr, PGPPublicKey master,
        List<PGPPublicKey> subkeys, ContentValues entry)
        throws PGPException, KeyRingException, IOException {

        Utils.v(TAG, "validateSignatures()");
        // Map of certifications made on this master, keyed by the signer's hex key id.
        // analyzeCertification adds new entries to this same map, so the validity below counts
        // certifications found in the ring being imported.
        Map<String, ContentValues> certs = keyManager.getCertificationsOf(master.getKeyID());
        ValidateSignatureResponse response = validateMasterKey(kr, master, certs, entry, subkeys);
        if (response != null) {
            Utils.d(TAG, "Verified authenticity of master key");
            for (PGPPublicKey subkey : subkeys) {
                validateSubKey(subkey, master, entry, response);
                Utils.d(TAG, "Verified authenticity of sub key");
            }
            // at this point, all certifications, master and sub, are processed.
            // you can now calculate the key validity if it's a public key ring
            if (isSecretKeyRing) response.setValidity(Utils.KEY_VALIDITY_COMPLETE);
            else {
                // Only a public ring gets a computed validity; a secret ring is one of our own
                // identities and is set complete without counting certifications.
                response.setValidity(keyManager.calculateValidity(
                    certs, marginalThreshhold, completeThreshhold));
            }
        }
        return response;
    }

    /**
     * This method does as much as possible with the master key. At the conclusion, the
     * certifications of the master will be updated and their rows must be inserted or
     * updated in the database.
     *
     * Signatures made by the master key itself are processed first: certifications of
     * user ids, revocations of the key and revocations of user ids. The primary and
     * secondary user ids found are stored in the response object. Signatures made by
     * third parties are analyzed afterwards.
     *
     * @param kr PGPKeyRing being imported
     * @param masterKey The master key to be imported
     * @param certs All certifications made on this key
     * @param entry ContentValues storing our version
     * @return the response holding the validated user ids
     */
    private ValidateSignatureResponse validateMasterKey(
        PGPKeyRing kr, PGPPublicKey masterKey, Map<String, ContentValues> certs,
        ContentValues entry, List<PGPPublicKey> subkeys)
        throws PGPException, KeyRingException {
        // Works in three steps: collect the ring's user ids, process every signature made by the
        // master itself while setting the others aside, then rebuild the user id rows and analyze
        // the third-party signatures. Third-party signatures wait because analyzeCertification
        // matches them against the final primary and secondary user ids in the response.
        Utils.v(TAG, "validateMasterKey()");

        long masterKeyId = masterKey.getKeyID();
        ValidateSignatureResponse response = new ValidateSignatureResponse();
        ArrayList<PGPSignature> sigsToBeAnalyzed = new ArrayList<PGPSignature>();
        // Signer rows looked up while scanning, keyed by signer key id; signers that are not
        // stored have no entry, and analyzeCertification then gets null.
        HashMap<Long, ContentValues> cvsOfSigners = new HashMap<Long, ContentValues>();
        List<String> ourUserIds = null;
        String ourPrimaryUserId = null;

        if (entry != null) {
            // Only read inside the entry != null branches below, where they detect user ids and
            // primary ids that differ from the stored version.
            ourUserIds = keyManager.getAllUserIds(entry.getAsString("keyid"), true);
            ourPrimaryUserId = keyManager.getPrimaryUserId(entry.getAsString("keyid"));
        }

        // Step 0. put the user ids to be validated into userIds
        Iterator ids = masterKey.getUserIDs();
        // The user ids still unvalidated. validateSignatureOnUserId removes each id once a
        // self-certification verifies on it, so whatever remains after the loop had no valid
        // self-certification.
        List<String> userIds = new ArrayList<String>();
        while (ids.hasNext()) {
            String userId = (String) ids.next();
            Utils.d(TAG, "Pre-validated user id: " + userId);
            userIds.add(userId);
        }

        // Step 1. process the signatures made by the master key itself;
        // third party signatures are put aside for later
        Iterator sigs = masterKey.getSignatures();
        while (sigs.hasNext()) {
            PGPSignature sig = (PGPSignature) sigs.next();
            int sigType = sig.getSignatureType();
            Utils.d(TAG, "Signature on master key of type: " + sigType);

            long signerId = sig.getKeyID();
            // Any signature not made by the master is postponed to Step 2, whatever its type; its
            // signer's row is remembered when the signer is stored.
            if (signerId != masterKeyId) {
                Utils.d(TAG, "This is not a master key signature, so I will postpone processing it. Signer: " + Long.toHexString(signerId));
                ContentValues cv = keyManager.getKey(signerId);
                if (cv != null) cvsOfSigners.put(signerId, cv);
                sigsToBeAnalyzed.add(sig);
                continue;
            }

            if (sigType == PGPSignature.NO_CERTIFICATION || sigType == PGPSignature.DEFAULT_CERTIFICATION
                || sigType == PGPSignature.CASUAL_CERTIFICATION || sigType == PGPSignature.POSITIVE_CERTIFICATION) {
                // these are signatures of the master key on the user id[s]
                String userId = validateSignatureOnUserId(sig, userIds, masterKey, response);
                // Also null when the only matching id was already validated and removed by an
                // earlier self-certification. Example: two self-certifications on the same id mean
                // that the second finds no candidate and is skipped.
                if (userId == null) {
                    Utils.w(TAG, "Certification of master key on unknown user id; ignoring");
                    continue;
                }

                Utils.d(TAG, "Certification of master key on userid: " + userId);
                // Database and certificate updates for self-certifications happen only when the
                // master is already stored; for a new master the ring file is written whole later.
                if (entry != null) {
                    boolean newUserId = false;
                    // An id not in the stored user id list is new. The certificate row for it is
                    // written with verified false, and a public ring offered as secret cannot add
                    // it.
                    if (!ourUserIds.contains(userId)) {
                        if (isSecretKeyRing && kr instanceof PGPPublicKeyRing)
                            throw new InvalidCertificateException(R.string.invcert_missing_private_data);
                        // this certification is adding a user id to your master key
                        newUserId = true;
                        Utils.i(TAG, "This is a new user id: " + userId);
                    }

                    // The primary reflects the self-certifications processed so far, so a later
                    // primary claim with a newer signature can still change it.
                    String primary = response.getPrimaryUserId();
                    if (primary != null && primary.equals(userId)) {
                        Utils.d(TAG, "This is a certification of the primary user id");
                        if (!primary.equals(ourPrimaryUserId)) {
                            if (isSecretKeyRing && kr instanceof PGPPublicKeyRing)
                                throw new InvalidCertificateException(R.string.invcert_missing_private_data);
                            Utils.i(TAG, "Primary user id was: " + userId
                                + " but is now: " + response.getPrimaryUserId());
                        }

                        // check the expiration dates on our version against
                        // the imported versions
                        long keyCreationTime = masterKey.getCreationTime().getTime();
                        // Creation and expiry of this self-certification, measured against the
                        // master's creation time.
                        long[] times = keyManager.getExpiration(sig, keyCreationTime);
                        long creation = times[0];
                        long expires = times[1];
                        // Only a different expiry triggers the comparison below; equal values
                        // leave the stored row as is.
                        if (expires != entry.getAsLong("expires")) {
                            // different master key expiry dates;
                            // accept this one if its signature is newer
                            PGPPublicKey curPubKey;
                            // The current master is read back from the stored certificate file,
                            // private or public according to the import mode, to find the
                            // self-certification that set the stored expiry.
                            if (isSecretKeyRing)
                                curPubKey = keyManager.getMasterFromPrivateCertificate(
                                    entry.getAsString("identity"),
                                    entry.getAsString("keyid")).getPublicKey();
                            else {
                                curPubKey = keyManager.getMasterFromPublicCertificate(
                                    entry.getAsString("identity"),
                                    entry.getAsString("keyid"));
                            }
                            List<PGPSignature> curSigs = keyManager.getCertification(
                                curPubKey, masterKeyId, sigType);
                            PGPSignature curSig = curSigs.isEmpty() ? null : curSigs.get(0);
                            // A tie goes to the new signature. Example: stored signature created
                            // 500 and the imported one created 500 means the expiry is replaced;
                            // 499 would be ignored.
                            if (curSig != null) {
                                // old signature exists -- check to see whether
                                // this one is newer
                                if (creation >= keyManager.getExpiration(curSig, keyCreationTime)[0]) {
                                    // ok, replace entry
                                    Utils.i(TAG, "Master key expiry changed from: " +
                                        entry.getAsLong("expires") + " to: " + expires);
                                    // A NullPointerException from updateKey is logged and not
                                    // rethrown; entry still holds the new expiry, and
                                    // handleKeyRing writes entry again in its existing-master
                                    // branch.
                                    entry.put("expires", expires);
                                    try { Utils.updateKey(keyManager, entry, isSecretKeyRing); }
                                    catch (NullPointerException e) { Utils.i(TAG, "Is this a public key ring that is being made private?"); }
                                } else {
                                    Utils.d(TAG, "Master key expiration differs from what I currently have, but the signature is older; ignoring");
                                }
                            } else {
                                Utils.w(TAG, "Unable to find existing self-certification on master key of type: " + sigType + ": during expiry change");
                            }
                        }
                    } else
                        Utils.d(TAG, "This is a certification of a secondary user id");

                    // The signature is written into the stored certificate under this user id;
                    // verified is false only for an id that is new to the stored version.
                    keyManager.updateCertificate(
                        sig,                                                        /* signature       */
                        userId,                                                        /* userId          */
                        entry.getAsString("identity"),                            /* identity        */
                        Long.toHexString(masterKeyId),                                            /* issuingID       */
                        isSecretKeyRing,                                                /* isSecretKeyRing */
                        !newUserId                                                        /* verified        */
                    );
                }
            } else if (sigType == PGPSignature.KEY_REVOCATION) {
                // key revocation by the key itself (0x20)
                if (keyManager.validateSignature(sig, masterKey)) {
                    // A revocation must carry a hashed creation time; without one the ring is
                    // rejected, because its age cannot be compared with the key.
                    Utils.d(TAG, "Found the signature revoking master key");
                    PGPSignatureSubpacketVector subpkts = sig.getHashedSubPackets();
                    if (subpkts == null) {
                        throw new InvalidCertificateException(R.string.invcert_no_creation_sig_master_revocation);
                    }
                    Date creation = subpkts.getSignatureCreationTime();
                    if (creation == null) {
                        throw new InvalidCertificateException(R.string.invcert_no_creation_sig_master_revocation);
                    }

                    // only revoke if this sig was newer than that from our keyring
                    long ourCreation;
                    // A new master is compared with its own creation time. Example: key created
                    // 1000 and revocation created 1000 means the revocation is rejected as
                    // predating; 1001 is accepted.
                    if (entry != null) ourCreation = entry.getAsLong("created");
                    else ourCreation = masterKey.getCreationTime().getTime();
                    if (creation.getTime() > ourCreation) {
                        // Only a stored master is marked; for an unknown master, handleKeyRing
                        // still reports it revoked through master.isRevoked.
                        if (entry != null) {
                            if (entry.getAsInteger("revoked") != 1) {
                                // not already revoked
                                Utils.i(TAG, "Master key has been revoked");
                                // Setting the flag on entry in place is what makes handleKeyRing
                                // later treat this revocation as already seen instead of revoking
                                // again.
                                entry.put("revoked", 1);
                                try { Utils.updateKey(keyManager, entry, isSecretKeyRing); }
                                catch (NullPointerException e) { Utils.w(TAG, "Is this a public key ring that is being made private?"); }
                                subpkts = sig.getHashedSubPackets();
                                if (subpkts != null && subpkts.hasSubpacket(SignatureSubpacketTags.REVOCATION_REASON)) {
                                    SignatureSubpacket sp = subpkts.getSubpacket(SignatureSubpacketTags.REVOCATION_REASON);
                                    // The raw subpacket data is rebuilt into a RevocationReason to
                                    // read the reason code; only KEY_COMPROMISED leads to revoking
                                    // the certifications this master made.
                                    RevocationReason rr = new RevocationReason(sp.isCritical(), false, sp.getData());
                                    if (rr.getRevocationReason() == RevocationReasonTags.KEY_COMPROMISED) {
                                        // compromised key: revoke the certifications it made as well
                                        Utils.w(TAG, "This master key is being revoked because it was compromised");
                                        revokeKeySignatures(masterKey, entry);
                                    }
                                }
                            }
                            // The revocation signature is added to the stored certificate even if
                            // the master was already marked revoked.
                            keyManager.updateCertificate(
                                sig,                                    /* signature       */
                                entry.getAsString("identity"),        /* identity        */
                                Long.toHexString(masterKeyId),                        /* issuingID       */
                                isSecretKeyRing                            /* isSecretKeyRing */
                            );
                        }
                    } else {
                        Utils.w(TAG, "This revocation certificate for master key (created: " +
                            creation.getTime() + ") is older than the key it is revoking (" +
                            masterKey.getCreationTime().getTime() + ")");
                        throw new InvalidCertificateException(R.string.invcert_revocation_predates);
                    }
                } else {
                    throw new InvalidCertificateException(R.string.invcert_bad_sig_revocation_master);
                }
            } else if (sigType == PGPSignature.CERTIFICATION_REVOCATION) {
                // The primary is tested first. Only ids validated by earlier self-certifications
                // in this scan are in the response, so signature order within the ring affects
                // which ids this revocation can reach.
                String id = response.getPrimaryUserId();
                if (id != null && keyManager.validateSignature(sig, masterKey, id, masterKey)) {
                    // the primary user id has been revoked
                    Utils.i(TAG, "Revocation of primary user id certification for: " + id);
                    // The signer here is always the master itself. After the primary is cleared,
                    // the fallback below promotes the first remaining secondary id.
                    keyManager.revokeUserId(signerId, id, true);
                    if (entry != null) {
                        keyManager.updateCertificate(
                            sig,                                    /* signature       */
                            entry.getAsString("identity"),        /* identity        */
                            Long.toHexString(masterKeyId),                        /* issuingID       */
                            isSecretKeyRing                            /* isSecretKeyRing */
                        );
                    }
                    response.setPrimaryUserId(null);
                } else {
                    // iterate over a copy, as revoking removes the user id from the response
                    for (String userId : new ArrayList<String>(response.getSecondaryUserIds())) {
                        // Each validated secondary id this revocation verifies on is revoked in
                        // the database and moved to the response's revoked list.
                        if (keyManager.validateSignature(sig, masterKey, userId, masterKey)) {
                            // this user id has been revoked
                            Utils.i(TAG, "Revocation of one of my own userIds");
                            keyManager.revokeUserId(signerId, userId, false);
                            if (entry != null) {
                                keyManager.updateCertificate(
                                    sig,                                    /* signature       */
                                    entry.getAsString("identity"),        /* identity        */
                                    Long.toHexString(masterKeyId),                        /* issuingID       */
                                    isSecretKeyRing                            /* isSecretKeyRing */
                                );
                            }
                            response.revokedUserId(userId);
                        }
                    }
                    // also, check if there are any non authenticated user ids that
                    // may have been revoked by this cert
                    for (String userId : userIds) {
                        // These ids stay in userIds, so a later self-certification can still
                        // validate them; addSecondaryUserId then refuses them because they are in
                        // the revoked list.
                        if (keyManager.validateSignature(sig, masterKey, userId, masterKey)) {
                            Utils.i(TAG, "Revocation of an as yet unvalidated userId: " + userId);
                            keyManager.revokeUserId(signerId, userId, false);
                            if (entry != null) {
                                keyManager.updateCertificate(
                                    sig,                                    /* signature       */
                                    entry.getAsString("identity"),        /* identity        */
                                    Long.toHexString(masterKeyId),                        /* issuingID       */
                                    isSecretKeyRing                            /* isSecretKeyRing */
                                );
                            }
                            response.revokedUserId(userId);
                        }
                    }
                }
            } else {
                // Other self-signature types are kept in the stored certificate without being
                // checked.
                Utils.w(TAG, "Master signed itself, but certification was of type: " + sigType + " (not handling)");
                if (entry != null) {
                    keyManager.updateCertificate(
                        sig,                                    /* signature       */
                        entry.getAsString("identity"),        /* identity        */
                        Long.toHexString(masterKeyId),                        /* issuingID       */
                        isSecretKeyRing                            /* isSecretKeyRing */
                    );
                }
            }
        }

        // Leftover ids are only logged; they get no user id rows below.
        if (userIds.size() > 0) {
            Utils.w(TAG, "I still have unvalidated userIds and no more validation will occur");
            for (String userId : userIds)
                Utils.i(TAG, "Unvalidated user id: " + userId);
        }

        // Example: no primary and secondaries [a, b] means that a becomes primary and the live
        // secondary list becomes [b]; an empty list rejects the ring with invcert_no_userids.
        if (response.getPrimaryUserId() == null) {
            List<String> secondary = response.getSecondaryUserIds();
            if (secondary.size() == 0) {
                // there are no valid user ids left at all
                throw new InvalidCertificateException(R.string.invcert_no_userids);
            } else {
                // choose the first secondary user id as primary
                String primary = secondary.get(0);
                Utils.i(TAG, "No explicit primary user id given, so I will use: " + primary);
                response.setPrimaryUserId(primary);
                secondary.remove(primary);
            }
        }

        // Step 1.5: so the master key is valid so far. now go through the
        // list of remaining user ids and add them to the keyring

        keyManager.deleteAllActiveUserIds(masterKeyId); // en masse
        // Active user id rows are deleted for the master and every subkey. Any row getUserId still
        // finds afterwards is treated as a revoked id by the two checks below.
        for (PGPPublicKey subkey : subkeys) keyManager.deleteAllActiveUserIds(subkey.getKeyID());

        for (String userId : response.getSecondaryUserIds()) {
            // A secondary id is inserted only when no row survived the deletion, and each is
            // written for the master and for every subkey with the primary flag false.
            if (keyManager.getUserId(masterKeyId, userId) == null) {
                keyManager.insertUserId(masterKeyId, userId, false);
                for (PGPPublicKey subkey : subkeys) keyManager.insertUserId(subkey.getKeyID(), userId, false);
            }
        }
        // extra special case: user may have used a previously revoked
        // primary user id: don't let this happen
        if (keyManager.getUserId(masterKeyId, response.getPrimaryUserId()) != null) {
            Utils.w(TAG, "Primary user id has previously been revoked, so I can't use it: " + response.getPrimaryUserId());
            throw new InvalidCertificateException(R.string.invcert_no_userids);
        }
        // The primary is written last, with the primary flag true, for the master and for each
        // subkey.
        keyManager.insertUserId(masterKeyId, response.getPrimaryUserId(), true);
        for (PGPPublicKey subkey : subkeys) keyManager.insertUserId(subkey.getKeyID(), response.getPrimaryUserId(), true);

        // Step 2: analyze the third party signatures made on the master key,
        // now that the user ids are known

        for (PGPSignature sig : sigsToBeAnalyzed) {
            // Null when the signer is not stored; analyzeCertification then records the
            // certification without verifying its signature.
            ContentValues cvOfSigner = cvsOfSigners.get(sig.getKeyID());
            analyzeCertification(
                masterKey, cvOfSigner, sig,
                certs, entry, response);
        }

        return response;
    }

    private void validateSubKey(PGPPublicKey subKey, PGPPublicKey masterKey,
                                ContentValues masterEntry, ValidateSignatureResponse response)
        throws PGPException, KeyRingException, IOException {

        // Checks every signature on one subkey: revocations must be made by the master and be
        // newer than the key, direct-key signatures by a known signer must verify, and bindings
        // must verify, including any embedded primary-key binding. At least one valid binding is
        // required, otherwise the ring is rejected. Stored certificate copies are updated only
        // when both the master and this subkey are stored.
        Utils.v(TAG, "validateSubKey()");

        long masterKeyId = masterKey.getKeyID();
        boolean authenticationFound = false;
        // The stored row of this subkey, looked up without a store flag; null for a subkey new to
        // the database.
        ContentValues entry = keyManager.getKey(subKey.getKeyID());

        Iterator sigs = subKey.getSignatures();
        while (sigs.hasNext()) {
            PGPSignature sig = (PGPSignature) sigs.next();
            int sigType = sig.getSignatureType();

            long signingKeyId = sig.getKeyID();
            // Starts as the master. For a third-party signature it becomes the signer's key loaded
            // from its own certificate file, or null when the signer is not stored.
            PGPPublicKey signingKey = masterKey;

            Utils.d(TAG, "Signature on sub key of type: " + sigType + " by: " + Long.toHexString(signingKeyId));

            if (signingKeyId != masterKeyId) {
                // this is a third party signature made on one of our sub keys
                // get the issuer's public key (may not be available)
                Utils.d(TAG, "Third party certification");
                ContentValues cv = keyManager.getKey(signingKeyId);
                if (cv != null) {
                    Utils.d(TAG, "I know the signer");
                    // A signer with owner trust is one of our identities, so its key comes from
                    // the private certificate file; others come from the public file.
                    if (cv.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
                        Utils.i(TAG, "One of my private identities made this certification");
                        signingKey = keyManager.getKeyFromPrivateCertificate(
                            cv.getAsString("identity"),
                            cv.getAsString("keyid"),
                            signingKeyId).getPublicKey();
                    } else {
                        signingKey = keyManager.getKeyFromPublicCertificate(
                            cv.getAsString("identity"),
                            cv.getAsString("keyid"),
                            signingKeyId);
                    }
                    if (signingKey == null) {
                        throw new KeyRingException("I have a record for this key in the " +
                            "database, but unable to retrieve it from certificate file: " +
                            Long.toHexString(signingKeyId));
                    }
                } else signingKey = null;
            }

            // Subkey revocations are verified against the master regardless of the issuer id, so a
            // third-party revocation that does not verify rejects the ring.
            if (sigType == PGPSignature.SUBKEY_REVOCATION) {

                if (keyManager.validateSignature(sig, masterKey, subKey, true)) {
                    Utils.d(TAG, "Found the signature revoking subkey");
                    PGPSignatureSubpacketVector subpkts = sig.getHashedSubPackets();
                    if (subpkts == null) {
                        throw new InvalidCertificateException(R.string.invcert_no_creation_sig_subkey_revocation);
                    }
                    Date creation = subpkts.getSignatureCreationTime();
                    if (creation == null) {
                        throw new InvalidCertificateException(R.string.invcert_no_creation_sig_subkey_revocation);
                    }

                    // only revoke if this sig was newer than that from our keyring
                    long ourCreation;
                    // Example: stored subkey created 2000 and revocation created 2000 means the
                    // ring is rejected; 2001 marks the stored row revoked.
                    if (entry != null) ourCreation = entry.getAsLong("created");
                    else ourCreation = subKey.getCreationTime().getTime();
                    if (creation.getTime() > ourCreation) {
                        if (entry != null && entry.getAsInteger("revoked") != 1) {
                            // not already revoked
                            entry.put("revoked", 1);
                            try { Utils.updateKey(keyManager, entry, isSecretKeyRing); }
                            catch (NullPointerException e) { Utils.w(TAG, "Is this a public key ring that is being made private?"); }
                        }
                        // The revocation reaches the stored certificate only when both the master
                        // and the subkey are stored.
                        if (masterEntry != null && entry != null)
                            keyManager.updateCertificate(
                                sig, subKey,
                                masterEntry.getAsString("identity"),
                                Long.toHexString(masterKeyId),
                                isSecretKeyRing);
                    } else {
                        Utils.w(TAG, "This revocation certificate for subkey (created: " +
                            creation.getTime() + ") is older than the key it is revoking (" +
                            ourCreation + ")");
                        throw new InvalidCertificateException(R.string.invcert_revocation_predates);
                    }
                } else {
                    Utils.w(TAG, "Revocation of sub key not valid. Supposedly signed by: " + Long.toHexString(signingKeyId));
                    throw new InvalidCertificateException(R.string.invcert_bad_sig_revocation_subkey);
                }

            } else if (sigType == PGPSignature.DIRECT_KEY) {
                // Verified only when a signing key is available; a signature from an unknown
                // signer is still copied to the certificate if both rows exist.
                if (signingKey != null) {
                    if (!keyManager.validateSignature(sig, subKey, signingKey)) {
                        Utils.w(TAG, "Invalid signature of " + Long.toHexString(subKey.getKeyID()) + " by " + signingKeyId);
                        throw new InvalidCertificateException(R.string.invcert_bad_sig_direct);
                    }
                }
                if (masterEntry != null && entry != null)
                    keyManager.updateCertificate(
                        sig, subKey,
                        masterEntry.getAsString("identity"),
                        Long.toHexString(masterKeyId),
                        isSecretKeyRing);
            } else if (sigType == PGPSignature.SUBKEY_BINDING) {
                // the master key certifies the sub key
                if (keyManager.validateSignature(sig, masterKey, subKey, true)) {
                    // our key-subkey binding; it carries the expiry date and the
                    // key flags of the subkey
                    PGPSignatureSubpacketVector subpkts = sig.getHashedSubPackets();
                    // A binding with no embedded signature is accepted as is. When embedded
                    // signatures exist, the first PRIMARYKEY_BINDING among them decides: valid
                    // ends the scan, invalid rejects the ring; other embedded types are passed
                    // over.
                    if (subpkts != null && subpkts.hasSubpacket(SignatureSubpacketTags.EMBEDDED_SIGNATURE)) {
                        Utils.d(TAG, "Subkey binding has embedded signature(s)");
                        // we have back signed primary key subkey binding, we must verify it
                        SignatureSubpacket[] packets = subpkts.getSubpackets(SignatureSubpacketTags.EMBEDDED_SIGNATURE);
                        for (int idx = 0; idx < packets.length; idx++) {
                            byte[] pktData = packets[idx].getData();
                            // The subpacket holds only the body of a signature packet, so it is
                            // wrapped with a SIGNATURE packet header of its exact length before
                            // the library can parse it.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            BCPGOutputStream pOut = new BCPGOutputStream(
                                bos, PacketTags.SIGNATURE,
                                pktData.length);
                            pOut.write(pktData, 0, pktData.length);
                            pOut.finish();
                            pOut.flush();
                            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                            // The first object read is taken as a signature list, and its first
                            // signature is the one checked.
                            PGPObjectFactory fac = new PGPObjectFactory(new BCPGInputStream(bis), new JcaKeyFingerprintCalculator());
                            PGPSignature pSig = ((PGPSignatureList) fac.nextObject()).get(0);
                            if (pSig.getSignatureType() == PGPSignature.PRIMARYKEY_BINDING) {
                                if (keyManager.validateSignature(pSig, masterKey, subKey, false)) {
                                    Utils.i(TAG, "Found primary key binding on subkey: " + Long.toHexString(subKey.getKeyID()));
                                    break;
                                }
                                Utils.w(TAG, "Invalid primary key binding by subkey: " + Long.toHexString(subKey.getKeyID()));
                                throw new InvalidCertificateException(R.string.invcert_bad_sig_primary_binding);
                            }
                        }
                    }

                    // Expiry changes apply only to a stored subkey and follow the same rule as the
                    // master: the new expiry wins when its binding is at least as new as the
                    // stored one.
                    if (entry != null) {
                        // now, check the expiration dates on our version against
                        // the imported versions
                        long keyCreationTime = subKey.getCreationTime().getTime();
                        long[] times = keyManager.getExpiration(sig, keyCreationTime);
                        long creation = times[0];
                        long expires = times[1];
                        if (expires != entry.getAsLong("expires")) {
                            // different sub key expiry dates;
                            // accept this one if its signature is newer
                            PGPPublicKey curPubKey;
                            // The current subkey is loaded from the stored certificate file of the
                            // master, private or public according to the import mode.
                            if (isSecretKeyRing)
                                curPubKey = keyManager.getKeyFromPrivateCertificate(
                                    masterEntry.getAsString("identity"),
                                    masterEntry.getAsString("keyid"),
                                    subKey.getKeyID()).getPublicKey();
                            else {
                                curPubKey = keyManager.getKeyFromPublicCertificate(
                                    masterEntry.getAsString("identity"),
                                    masterEntry.getAsString("keyid"),
                                    subKey.getKeyID());
                            }
                            List<PGPSignature> curSigs = keyManager.getCertification(
                                curPubKey, masterKeyId, sigType);
                            PGPSignature curSig = curSigs.isEmpty() ? null : curSigs.get(0);
                            if (curSig != null) {
                                // old signature exists -- check to see whether
                                // this one is newer
                                if (creation >= keyManager.getExpiration(curSig, keyCreationTime)[0]) {
                                    // ok, replace entry
                                    Utils.i(TAG, "Subkey expiry changed from: " +
                                        entry.getAsLong("expires")
                                        + " to: " + expires);
                                    entry.put("expires", expires);
                                    try { Utils.updateKey(keyManager, entry, isSecretKeyRing); }
                                    catch (NullPointerException e) { Utils.w(TAG, "Is this a public key ring that is being made private?"); }
                                } else Utils.d(TAG, "Subkey expiration differs from what I currently have, but the signature is older; ignoring");
                            } else Utils.w(TAG, "Unable to find existing subkey binding during expiry change");
                            // The stored certificate copy of the binding is refreshed only when
                            // the expiry differs.
                            if (masterEntry != null)
                                keyManager.updateCertificate(
                                    sig, subKey,
                                    masterEntry.getAsString("identity"),
                                    Long.toHexString(masterKeyId),
                                    isSecretKeyRing);
                        }
                    }
                    // Any single valid binding satisfies the check after the loop.
                    authenticationFound = true;
                    Utils.d(TAG, "Subkey validated through binding signature");
                } else {
                    // Any binding that fails verification rejects the ring, whether or not another
                    // binding on the subkey verifies.
                    Utils.w(TAG, "Invalid sub key binding by master key: " + Long.toHexString(signingKeyId));
                    throw new InvalidCertificateException(R.string.invcert_bad_sig_subkey_binding);
                }
            } else {
                // Other signature types on the subkey are copied to the stored certificate
                // unchecked.
                Utils.d(TAG, "I am not validating this certification");
                if (masterEntry != null && entry != null)
                    keyManager.updateCertificate(
                        sig, subKey,
                        masterEntry.getAsString("identity"),
                        Long.toHexString(masterKeyId),
                        isSecretKeyRing);
            }
        }

        // A subkey whose signatures include no valid master binding rejects the whole ring.
        if (!authenticationFound)
            throw new InvalidCertificateException(R.string.invcert_no_subkey_binding);
    }

    /**
     * Analyze a third party certification that has been made on either a user
     * id of our master key or directly on the master key
     *
     * @param masterKey the master key that the certification refers to
     * @param cvOfSigner the ContentValues taken from the local key database
     *                   containing information about the signing key (may be null)
     * @param sig the third party signature that needs to be analyzed.
     * @param certs a Map representing the certification table in the database
     *              of certifications made on masterKey
     * @param masterEntry database info on masterKey
     * @param response response object from the master key callee
     * @throws PGPException
     * @throws KeyRingException
     */
    private void analyzeCertification(PGPPublicKey masterKey, ContentValues cvOfSigner, PGPSignature sig,
                                      Map<String, ContentValues> certs, ContentValues masterEntry,
                                      ValidateSignatureResponse response)
        throws PGPException, KeyRingException {

        // Handles one third-party signature on the master. Certifications are matched to a
        // validated user id, checked when the signer is stored, and recorded in the certifications
        // table and the certs map. Revocations of certifications mark the signer's certification
        // revoked unless the signer still certifies another user id. Other types are only copied
        // to the stored certificate.
        Utils.v(TAG, "analyzeCertification()");

        long masterKeyId = masterKey.getKeyID();
        int sigType = sig.getSignatureType();
        // The single-argument getExpiration form is used here, unlike the self-certification
        // paths, which pass the key's creation time.
        long[] times = keyManager.getExpiration(sig);
        long creation = times[0];
        long expires = times[1];
        long signingKeyId = sig.getKeyID();
        PGPPublicKey signingKey = null;
        // The in-memory map is consulted first so that rows inserted earlier in this import are
        // reused; otherwise the database is asked for this signer, master and type.
        ContentValues cert = certs.get(Long.toHexString(signingKeyId));
        if (cert == null) {
            cert = keyManager.getCertification(signingKeyId, masterKeyId, sigType);
        }
        Utils.d(TAG, "Analyzing signature by: " + Long.toHexString(signingKeyId) + " on master key of type: " + sigType);

        // Only a stored signer yields a key. An unknown signer leaves signingKey null, and every
        // branch below then skips verification.
        if (cvOfSigner != null) {
            Utils.d(TAG, "I know the signer");
            if (cvOfSigner.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
                Utils.i(TAG, "One of my private identities made this certification");
                signingKey = keyManager.getKeyFromPrivateCertificate(
                    cvOfSigner.getAsString("identity"),
                    cvOfSigner.getAsString("keyid"),
                    signingKeyId).getPublicKey();
            } else {
                signingKey = keyManager.getKeyFromPublicCertificate(
                    cvOfSigner.getAsString("identity"),
                    cvOfSigner.getAsString("keyid"),
                    signingKeyId);
            }
            if (signingKey == null) {
                throw new KeyRingException("I have a record for this key in the " +
                    "database, but unable to retrieve it from certificate file: " +
                    Long.toHexString(signingKeyId));
            }
        }


        if (sigType == PGPSignature.NO_CERTIFICATION || sigType == PGPSignature.DEFAULT_CERTIFICATION ||
            sigType == PGPSignature.CASUAL_CERTIFICATION || sigType == PGPSignature.POSITIVE_CERTIFICATION) {

            // Matched by comparing against the signatures attached to the primary and secondary
            // ids, so a certification on an unvalidated or revoked id gets null and is ignored.
            String userId = getUserIdForCertification(masterKey, sig, response);
            if (userId == null) {
                Utils.w(TAG, "This certification was not made on a user id, but it is of type: " + sigType + "; ignoring");
            } else {
                int wasVerified = 0;
                // With an unknown signer wasVerified stays 0. When that signer's ring is imported
                // later, recalculate checks these unverified certifications and marks them
                // verified.
                if (cvOfSigner != null) {
                    if (keyManager.validateSignature(sig, masterKey, userId, signingKey)) {
                        wasVerified = 1;
                    } else {
                        Utils.w(TAG, "Invalid signature of " + Long.toHexString(masterKeyId) + " by " + signingKeyId);
                        if (signingKey.getKeyID() == masterKey.getKeyID())
                            throw new InvalidCertificateException(R.string.invcert_bad_sig_master);
                        throw new InvalidCertificateException(R.string.invcert_bad_third_party_certification);
                    }
                }

                boolean needToUpdateCertification = false;

                // A first certification by this signer creates a row, copies the signer's trust
                // level, identity and revoked flag into it, and adds it to certs so the validity
                // calculation in validateSignatures counts it.
                if (signingKeyId != masterKeyId && cert == null) {
                    Utils.d(TAG, "I have not seen a certification of this type by this signer on this master key before");
                    cert = keyManager.insertCertification(
                        Long.toHexString(signingKeyId),
                        Long.toHexString(masterKeyId),
                        sigType, wasVerified, creation, expires);
                    if (cvOfSigner != null) {
                        int cvOfSignerTrustLevel = cvOfSigner.getAsInteger("trustLevel");
                        Utils.d(TAG, "Certification has trust: " + cvOfSignerTrustLevel);
                        cert.put("trustLevel", cvOfSignerTrustLevel);
                        cert.put("identity", cvOfSigner.getAsString("identity"));
                        cert.put("keyRevoked", cvOfSigner.getAsInteger("revoked"));
                    }
                    certs.put(Long.toHexString(signingKeyId), cert);
                    needToUpdateCertification = true;
                }

                // Example: stored created 100 and this signature created 200 means that, unless
                // the row is revoked, created becomes 200 and type and expiry are updated to this
                // signature's values. A revoked row is left unchanged, but the certificate is
                // still updated.
                if (creation > cert.getAsLong("created")) {
                    needToUpdateCertification = true;
                    if (cert.getAsInteger("revoked") == 0) {
                        Utils.v(TAG, "This sig creation: " + creation + ", previous sig creation: " + cert.getAsLong("created"));
                        Utils.d(TAG, "This certification is newer than one I've previously seen");
                        cert.put("created", creation);
                        int certType = cert.getAsInteger("type");
                        if (certType != sigType) {
                            Utils.i(TAG, "Updated certification type. Was: " + certType + " but is now: " + sigType);
                            cert.put("type", sigType);
                            keyManager.updateCertification(cert);
                        }
                        long oldExpiryDate = cert.getAsInteger("expires");
                        if (oldExpiryDate != expires) {
                            Utils.i(TAG, "Expiration on certification has changed. Was: " + oldExpiryDate + " and it's now: " + expires);
                            cert.put("expires", expires);
                        }
                        keyManager.updateCertification(cert);
                    }
                }

                // The signature is copied into the stored certificate only when its row is new or
                // the signature is newer.
                if (needToUpdateCertification && masterEntry != null)
                    keyManager.updateCertificate(
                        sig, userId,
                        masterEntry.getAsString("identity"),
                        Long.toHexString(masterKeyId),
                        isSecretKeyRing);
            }
        } else if (sigType == PGPSignature.CERTIFICATION_REVOCATION) { // 0x30
            Utils.i(TAG, "Third party is revoking its certification of master key");

            // A revocation whose user id cannot be matched is logged and ignored rather than
            // rejecting the ring.
            String userId = getUserIdForCertification(masterKey, sig, response);
            if (userId == null) {
                Utils.w(TAG, "Invalid revocation of certification signature of " + Long.toHexString(masterKeyId) + " by " + Long.toHexString(signingKeyId));
                return;
            }

            int wasVerified = 0;
            // Unlike a certification, a revocation that fails verification is dropped quietly, and
            // the ring is still accepted.
            if (cvOfSigner != null) {
                if (keyManager.validateSignature(sig, masterKey, userId, signingKey))
                    wasVerified = 1;
                else {
                    Utils.w(TAG, "Invalid signature (certification revocation by third party) of " + Long.toHexString(masterKeyId) + " by " + Long.toHexString(signingKeyId));
                    return;
                }
            }

            // The certification row tracks the signer as a whole, so it is revoked only when this
            // signer has no other valid certification on the master's other user ids.
            boolean otherValidCertifications = hasMoreValidCertifications(masterKey, signingKeyId, userId, response);
            Utils.d(TAG, "More Valid Certifications on userId: " + userId + ": " + otherValidCertifications);

            if (!otherValidCertifications && signingKeyId != masterKeyId) {
                // With no row yet, revokeCertification creates one already marked revoked, filled
                // from the signer's row when known, and it is added to certs.
                if (cert == null) {
                    Utils.d(TAG, "I have not seen a certification of this type by this signer on this master key before");
                    cert = keyManager.revokeCertification(
                        Long.toHexString(signingKeyId),
                        Long.toHexString(masterKeyId),
                        wasVerified, creation, expires);
                    if (cvOfSigner != null) {
                        int cvOfSignerTrustLevel = cvOfSigner.getAsInteger("trustLevel");
                        Utils.d(TAG, "Certification has trust: " + cvOfSignerTrustLevel);
                        cert.put("trustLevel", cvOfSignerTrustLevel);
                        cert.put("identity", cvOfSigner.getAsString("identity"));
                        cert.put("keyRevoked", cvOfSigner.getAsInteger("revoked"));
                    }
                    certs.put(Long.toHexString(signingKeyId), cert);
                } else {
                    // this certification already exists in our database. If it's
                    // not revoked, revoke it here.
                    if (cert.getAsInteger("revoked") == 0) {
                        Utils.d(TAG, "Updating certification because it has been revoked");
                        cert.put("revoked", 1);
                        keyManager.updateCertification(cert);
                    }
                }
            }

            // The revocation is copied into a stored master's certificate even when the row itself
            // was not changed.
            if (masterEntry != null)
                keyManager.updateCertificate(
                    sig, userId,
                    masterEntry.getAsString("identity"),
                    Long.toHexString(masterKeyId),
                    isSecretKeyRing);
        } else if (sigType == PGPSignature.DIRECT_KEY) { // 0x1F
            // Verified against the signer's key when the signer is stored; an invalid direct-key
            // signature rejects the ring.
            if (cvOfSigner != null) {
                if (keyManager.validateSignature(sig, masterKey, signingKey)) {
                    Utils.i(TAG, "Validated direct key signature of subkey by: " + Long.toHexString(signingKeyId));
                } else {
                    Utils.w(TAG, "Invalid signature (direct key) of " + Long.toHexString(masterKeyId) + " by " + signingKeyId);
                    throw new InvalidCertificateException(R.string.invcert_bad_sig_direct);
                }
            }
            if (masterEntry != null) {
                keyManager.updateCertificate(
                    sig,
                    masterEntry.getAsString("identity"),
                    Long.toHexString(masterKeyId),
                    isSecretKeyRing);
            }
        } else {
            // Remaining third-party signature types are stored in the certificate without checks.
            Utils.d(TAG, "I am not validating this certification");
            if (masterEntry != null)
                keyManager.updateCertificate(
                    sig,
                    masterEntry.getAsString("identity"),
                    Long.toHexString(masterKeyId),
                    isSecretKeyRing);
        }
    }

    /**
     * Asks whether the signer still certifies any user id other than the one being revoked. The
     * primary is tried first unless it is that id, then each secondary except it. Example: the
     * signer certified primary p and secondary s, and s is revoked; the check on p returns true.
     */
    private boolean hasMoreValidCertifications(PGPPublicKey masterKey, long signingKeyId, String userId,
                                               ValidateSignatureResponse response) {

        Utils.v(TAG, "hasMoreValidCertifications()");

        // considering that userId has been revoked, are there other valid certifications
        // made by signingKeyId on other user ids?

        if (!userId.equals(response.getPrimaryUserId()))
            if (hasValidCertificationOnUserId(masterKey, signingKeyId, response.getPrimaryUserId()))
                return true;
        for (String secondaryId : response.getSecondaryUserIds()) {
            if (!secondaryId.equals(userId))
                if (hasValidCertificationOnUserId(masterKey, signingKeyId, secondaryId))
                    return true;
        }
        return false;
    }

    /**
     * Looks at the signatures on userId issued by signingKeyId. A certification-revocation from
     * that signer anywhere in the list wins and gives false; otherwise any of the four
     * certification types gives true. Signatures are matched by issuer id and type only; none is
     * verified here.
     */
    private boolean hasValidCertificationOnUserId(PGPPublicKey masterKey, long signingKeyId, String userId) {

        Utils.v(TAG, "hasValidCertificationOnUserId()");
        boolean result = false;
        boolean feelingRevoked = false;
        Iterator sigs = masterKey.getSignaturesForID(userId);
        while (sigs.hasNext()) {
            PGPSignature sig = (PGPSignature) sigs.next();
            if (sig.getKeyID() != signingKeyId) continue;
            int sigType = sig.getSignatureType();
            if (sigType == PGPSignature.CERTIFICATION_REVOCATION) {
                feelingRevoked = true;
                break;
            } else if (sigType == PGPSignature.NO_CERTIFICATION ||
                sigType == PGPSignature.DEFAULT_CERTIFICATION ||
                sigType == PGPSignature.POSITIVE_CERTIFICATION ||
                sigType == PGPSignature.CASUAL_CERTIFICATION)
                result = true;
        }
        return result && !feelingRevoked;
    }

    /**
     * This methods tries to match up the user id associated with the certification signature
     *
     * @param masterKey master key being populated
     * @param sig certification signature
     * @param response Response from caller
     * @return null or the associated user id
     */
    private String getUserIdForCertification(PGPPublicKey masterKey,
                                             PGPSignature sig, ValidateSignatureResponse response) {

        Utils.v(TAG, "getUserIdForCertification()");

        // The primary is tried first; a signature attached to several ids resolves to the primary.
        // Signatures are compared with PGPSignature.equals against those the ring attaches to each
        // id.
        Iterator sigs = masterKey.getSignaturesForID(response.getPrimaryUserId());
        while (sigs.hasNext()) {
            if (((PGPSignature) sigs.next()).equals(sig)) {
                Utils.d(TAG, "Certification is for primary user id: " + response.getPrimaryUserId());
                return response.getPrimaryUserId();
            }
        }

        // Secondary ids are searched in list order, and the first id carrying an equal signature
        // is returned.
        for (String userId : response.getSecondaryUserIds()) {
            sigs = masterKey.getSignaturesForID(userId);
            while (sigs.hasNext()) {
                if (((PGPSignature) sigs.next()).equals(sig)) {
                    Utils.d(TAG, "Certification is for secondary user id: " + userId);
                    return userId;
                }
            }
        }

        return null;
    }

    /**
     * Used for a master revoked as compromised. Each certification row from
     * keyManager.getCertificationsFor(masterKeyId) names the certified key; the row is marked
     * revoked and this master's signature is removed from that key's certificate file, private or
     * public according to the key's trust level.
     */
    private void revokeKeySignatures(PGPPublicKey masterKey, ContentValues masterEntry)
        throws PGPException, KeyRingException {

        Utils.v(TAG, "revokeKeySignatures()");

        long masterKeyId = masterKey.getKeyID();
        Map<String, ContentValues> certs = keyManager.getCertificationsFor(masterKeyId);
        for (ContentValues cv : certs.values()) {
            String signedKeyId = cv.getAsString("certifiedKeyId");
            ContentValues cvOfSignedKeyId = keyManager.getKey(signedKeyId);
            boolean secretKeyRing = false;
            // Owner trust on the certified key means the signature sits in one of our private
            // certificates, so the removal below targets the private file.
            if (cvOfSignedKeyId.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
                Utils.i(TAG, "This is a revocation of a certification on one of my private identities");
                secretKeyRing = true;
            }
            cv.put("revoked", 1);
            keyManager.updateCertification(cv);
            String primaryId = keyManager.getPrimaryUserId(signedKeyId);
            keyManager.removeCertificationFromCertificate(
                cvOfSignedKeyId.getAsString("identity"),
                signedKeyId, masterKey, primaryId, secretKeyRing);
            Utils.i(TAG, "Revoked certification of " + cv.getAsString("certifiedKeyId"));
        }
    }

    /**
     * Looks for the user id in unvalidatedUserIds that the self certification was made on.
     * If found, records it in the response as the primary or as a secondary user id
     * and removes it from unvalidatedUserIds.
     *
     * @param sig  self certification of the master key
     * @param unvalidatedUserIds user ids that haven't been validated yet
     * @param masterKey the master key
     * @param response previously filled in by calling method
     * @return null or the user id found.
     * @throws KeyRingException
     */
    private String validateSignatureOnUserId(
        PGPSignature sig, List<String> unvalidatedUserIds,
        PGPPublicKey masterKey, ValidateSignatureResponse response)
        throws KeyRingException {

        // Tries each unvalidated id until the self-certification verifies on one. A hashed primary
        // flag makes it the primary candidate unless the stored row says that id was revoked.
        // Between two primary claims the strictly newer signature wins and the other id becomes
        // secondary. Example: a claim on a at time 100 makes a primary; b at 200 makes b primary
        // and a secondary; c at 150 makes c secondary.
        Utils.v(TAG, "validateSignatureOnUserId()");

        String validUserId = null;
        for (String userId : unvalidatedUserIds) {
            if (keyManager.validateSignature(sig, masterKey, userId, masterKey)) {
                validUserId = userId;
                // it's valid! Now test to see if it's the primary user id;
                // a previously revoked user id can't be primary
                ContentValues userIdValues = keyManager.getUserId(masterKey.getKeyID(), validUserId);
                PGPSignatureSubpacketVector subpkts = sig.getHashedSubPackets();
                if (subpkts != null && subpkts.isPrimaryUserID() &&
                    (userIdValues == null || userIdValues.getAsInteger(
                        "revoked") != 1)) {
                    long thisCreation = subpkts.getSignatureCreationTime().getTime();
                    String currentPrimary = response.getPrimaryUserId();
                    if (currentPrimary != null) {
                        Utils.d(TAG, "I have already seen a certification for a primary user id");
                        if (thisCreation > response.getPrimaryUserIdCreationTime()) {
                            Utils.d(TAG, "Replacing existing certification for a primary key: " +
                                currentPrimary + " with: " + validUserId);
                            response.addSecondaryUserId(currentPrimary);
                        } else {
                            Utils.d(TAG, "Existing certification is newer, so considering this a certification for a secondary user id");
                            response.addSecondaryUserId(validUserId);
                            // This leaves the primary unchanged and resumes the scan; the matched
                            // id is still removed from the unvalidated list below.
                            continue;
                        }
                    }
                    response.setPrimaryUserId(validUserId);
                    response.setPrimaryUserIdCreationTime(thisCreation);
                    Utils.i(TAG, "Explicit primary user id certification on: " + validUserId);
                } else {
                    Utils.d(TAG, "Validated secondary user id certification: " + validUserId);
                    response.addSecondaryUserId(validUserId);
                }
                break;
            }
        }
        if (validUserId != null) {
            // Removing the id ensures that any later self-certification on the same id finds no
            // candidate and is ignored by the caller.
            unvalidatedUserIds.remove(validUserId);
        }
        return validUserId;
    }

    /**
     * Tries to validate each user id passed as an argument with one of the list
     * of signatures. Checks primary user id first. If it checks out,
     * returns that one. Else it iterates, and the first user id with a valid signature
     * is used.
     *
     * @param sigs a list of certification signatures
     * @param primaryUserId our primary user id -- maybe null
     * @param secondaryUserIds other user ids to check
     * @param signingKey the key that made the signature
     * @param signedKey signing key's target
     * @return the user id with a valid certification, or null
     * @throws KeyRingException
     */
    private String validateSignatureOnUserId(
        List<PGPSignature> sigs, String primaryUserId,
        List<String> secondaryUserIds, PGPPublicKey signingKey, PGPPublicKey signedKey)
        throws KeyRingException {

        // Used by recalculate: every signature is tried on the primary first, then on each
        // secondary in order, and the first id any signature verifies on is returned; null when
        // none verifies.
        Utils.v(TAG, "validateSignatureOnUserId()");

        String result = null;
        if (primaryUserId != null) {
            // test the primary user id first
            Utils.d(TAG, "Checking for signature on primary user id: " + primaryUserId);
            for (PGPSignature sig : sigs) {
                if (keyManager.validateSignature(sig, signedKey, primaryUserId, signingKey)) {
                    result = primaryUserId;
                    Utils.d(TAG, "Verified certification of primary user id: " + primaryUserId);
                    break;
                }
            }
        }
        if (result == null) {
            // hmm. primary user id failed. Try others
            for (String userId : secondaryUserIds) {
                Utils.d(TAG, "Checking for signature on secondary user id: " + userId);
                for (PGPSignature sig : sigs) {
                    if (keyManager.validateSignature(sig, signedKey, userId, signingKey)) {
                        result = userId;
                        Utils.d(TAG, "Verified certification of secondary user id: " + result);
                        break;
                    }
                }
                if (result != null) break;
            }
        }
        return result;
    }

    /**
     * Rechecks certifications that the newly imported master made on other keys while it was still
     * unknown. A row with owner trust is marked verified without a check. Any other row is
     * verified against the certified key read from its public certificate: no signature found
     * skips the row, a failed check deletes it, and success marks it verified and may change that
     * key's validity.
     */
    private void recalculate(PGPPublicKey master)
        throws PGPException, KeyRingException {
        Utils.v(TAG, "recalculate()");
        long masterKeyId = master.getKeyID();
        Map<String, ContentValues> certs = keyManager.getUnverifiedCertifications(masterKeyId);
        for (ContentValues cv : certs.values()) {
            Utils.d(TAG, "I have an unverified certification of: " + cv.getAsString("certifiedKeyId"));
            if (cv.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
                // this is a certification made by one of your keys!
                Utils.i(TAG, "I just imported a key ring that had previously certified me. Activating the certification.");
                cv.put("verified", 1);
                keyManager.updateCertification(cv);
            } else {
                // does the signature check out? If so, update this certification
                PGPPublicKey signedKey = keyManager.getMasterFromPublicCertificate(
                    cv.getAsString("identity"),
                    cv.getAsString("certifiedKeyId"));
                String primaryUserId = keyManager.getPrimaryUserId(Long.toHexString(signedKey.getKeyID()));
                List<String> secondaryIds = keyManager.getSecondaryUserIds(Long.toHexString(signedKey.getKeyID()));
                // Only signatures by this master of the row's certification type are tried.
                List<PGPSignature> sigs = keyManager.getCertification(
                    signedKey, masterKeyId, cv.getAsInteger("type"));
                if (sigs.size() == 0) {
                    Utils.w(TAG, "I have an unverified certification of: " +
                        cv.getAsString("certifiedKeyId") + " by: " +
                        Long.toHexString(masterKeyId) +
                        ", but I couldn't find the signature in public certificate");
                    continue;
                }
                String primary = validateSignatureOnUserId(
                    sigs, primaryUserId, secondaryIds,
                    master, signedKey);
                // A certification whose signature fails on every user id is removed entirely
                // rather than kept unverified.
                if (primary == null) {
                    Utils.w(TAG, "Previously unverified certification on " +
                        cv.getAsString("identity") +
                        " not valid. Supposedly signed by: " + Long.toHexString(masterKeyId));
                    keyManager.deleteCertification(cv);
                    continue;
                } else if (!primary.equals(primaryUserId)) {
                    Utils.d(TAG, "Previously unverified certification of secondary " +
                        "user id (" + primary + ") of " + Long.toHexString(signedKey.getKeyID()) +
                        " by " + Long.toHexString(masterKeyId));
                }
                Utils.i(TAG, "Successfully verified a previously unverified certification");
                cv.put("verified", 1);
                keyManager.updateCertification(cv);

                // now recalculate the validity
                int currValidity = cv.getAsInteger("trustLevel");
                // currValidity holds the row's trustLevel; only values below 2 cause the certified
                // key's validity to be recomputed from all certifications made on it.
                if (currValidity < 2) {
                    Utils.d(TAG, "Recalculating validity");
                    long signedKeyId = signedKey.getKeyID();
                    Map<String, ContentValues> otherCerts = keyManager.getCertificationsOf(signedKeyId);
                    int newValidity = keyManager.calculateValidity(otherCerts, marginalThreshhold, completeThreshhold);
                    if (newValidity != currValidity) {
                        Utils.i(TAG, "Verification of a previously unverified certification has" +
                            " resulted in a change in key validity. Old validity: " + currValidity +
                            ", new validity: " + newValidity);
                        // The certified key's row is rewritten in the private or public store
                        // according to whether it has owner trust.
                        ContentValues stored = keyManager.getKey(signedKeyId);
                        stored.put("validity", newValidity);
                        boolean secretKeyRing = false;
                        if (stored.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER)
                            secretKeyRing = true;
                        Utils.updateKey(keyManager, stored, secretKeyRing);
                    }
                }
            }
        }
    }

    /**
     * Revoke the master key and all keys associated with it
     *
     * @param entry ContentValues holding the row data in the key table
     */
    private void revokeMasterKey(ContentValues entry)
        throws PGPException, KeyRingException, IOException {
        // This is called only from handleKeyRing for a stored master that was not revoked yet. The
        // master row is written back to its own table (and to its mirror for a secret ring), and
        // every key row filed under this master is marked revoked too.
        Utils.v(TAG, "revokeMasterKey()");
        entry.put("revoked", 1);
        Utils.updateKey(keyManager, entry, isSecretKeyRing);

        String masterKeyId = entry.getAsString("keyid");
        Utils.i(TAG, "Revoking all keys associated with master key: " + masterKeyId);
        // All key rows filed under this master id are loaded with the false flag and each is
        // marked revoked with keyManager.updateKey; entry itself was already written above through
        // Utils.updateKey.
        List<ContentValues> otherEntries = keyManager.getAllKeys(masterKeyId, false);
        for (ContentValues kv : otherEntries) {
            kv.put("revoked", 1);
            keyManager.updateKey(kv);
        }
    }
}
