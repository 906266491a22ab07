package com.velralor.keyring.crypto;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.velralor.keyring.BaseService;
import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.KeyRingProvider;
import com.velralor.keyring.OperationInProgressException;
import com.velralor.keyring.PasswordCache;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Security;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.spongycastle.bcpg.sig.NotationData;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPKeyRing;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.PGPSignatureSubpacketVector;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PGPContentVerifier;
import org.spongycastle.openpgp.operator.PGPContentVerifierBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.util.Strings;

/**
 * Clients reach the instance through LocalBinder.getService after binding, so every method runs in
 * the caller's process; the operation methods return at once after registering a thread, while the
 * helper methods block on provider queries and file I/O on whatever thread calls them.
 */
public class KeyManager extends BaseService {
    /**
     * Provider name passed to every setProvider call in this class; it must match the name under
     * which the provider inserted by the static block registers, or builder lookups fail.
     */
    public static final String BOUNCY_CASTLE_PROVIDER = "SC";

    public static final String KEY_ALGORITHM = "RSA";

    public static final String UUID = "8c3a0bd7-d95d-4ebd-b225-9264fe9374bb";
    /**
     * Keys for Intent and Bundle extras exchanged with tasks and activities; receivers match on
     * the string values, not the constant names, so changing a value breaks any sender or reader
     * still using the old text.
     */
    public static final String EXTRAS_CERTIFIED_KEY_ID = "certification";
    public static final String EXTRAS_SUBKEY = "subkey";
    public static final String EXTRAS_PASSWORD = "key.num";
    public static final String EXTRAS_USERID = "userid";
    public static final String EXTRAS_CHOSEN_USERID = "chosen.userid";
    public static final String EXTRAS_NEW_IDENTITY = "new.identity";
    public static final String EXTRAS_NEW_TRUST = "new.trust";
    public static final String EXTRAS_ANCILLARY_DATA = "ancillary.data";
    public static final String EXTRAS_CHOSEN_IDENTITY = "chosen.identity";
    public static final String EXTRAS_IDENTITY = "identity";
    public static final String EXTRAS_KEY_EXPIRATION = "key.expiration";
    public static final String EXTRAS_FILENAME = "filename";
    public static final String EXTRAS_KEYID_PASSWORD = "keyid.password";
    public static final String EXTRAS_SIGNATURE = "sig";
    public static final String EXTRAS_SIGNATURES = "sigs";
    public static final String EXTRAS_KEYID = "keyid";
    public static final String EXTRAS_KEYS_TO_LOOKUP = "keys.to.lookup";
    public static final String EXTRAS_KEYIDS = "keyids";
    public static final String EXTRAS_TEXT_MESSAGE = "text.message";
    public static final String EXTRAS_MSG = "msg";
    public static final String EXTRAS_KEY_EXPIRED = "key.expired";
    public static final String EXTRAS_KEY_REVOKED = "key.revoked";
    public static final String EXTRAS_KEY_COMPROMISED = "key.compromised";
    public static final String EXTRAS_SIGNATURE_ALGORITHM = "sig.algorithm";
    public static final String EXTRAS_MASTER_KEYS_REVOKED = "keys.master.revoked";
    public static final String EXTRAS_SIGNATURES_FAILED = "sigs.failed";
    public static final String EXTRAS_SIGNATURES_INVALID = "sigs.invalid";
    public static final String EXTRAS_NO_INTEGRITY_CHECK = "no.integrity.check";
    public static final String EXTRAS_CERT_FILENAME = "cert.filename";
    public static final String EXTRAS_SIGNATURE_UNKNOWN = "sig.unknown";
    public static final String EXTRAS_NEW_CERTIFICATION = "new.certification";
    public static final String EXTRAS_ARMORED_CERTIFICATE = "cert.contents.armored";

    /**
     * Directory name passed to getDir, which resolves it to an app-private folder and creates it
     * if missing; getKeyRingFileName places every key-ring file there.
     */
    public static final String KEY_DIR = "keys";
    public static final String TAG = KeyManager.class.getName();

    static {
        // Runs once when the class loads, before any method here can use the provider; position 1
        // puts it first in the JCA preference list, so lookups made without a named provider also
        // resolve to it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Length cap for file names derived from an identity string in getKeyRingFileName and
     * getKeyRingExternalFileName; the cap is applied after the suffix is appended, so it counts
     * the suffix too.
     */
    public static final int MAX_FILENAME_LEN = 64;

    /**
     * Number of numbered alternatives getOutputFile tries after the plain name, so 26 candidate
     * names are tested in all before it gives up.
     */
    public static final int MAX_TRIES = 25;

    /**
     * Chunk size for the read and write loop in copy.
     */
    public static final int BUF_SIZE = 4096;
    /**
     * Source of task objects looked up by a string name; every caller casts the result to a
     * concrete task class, so a name that maps to a different class fails with ClassCastException
     * at the cast.
     */
    protected TaskFactory taskFactory = TaskFactory.getInstance();

    /**
     * Set in onCreate and cleared in onFinish; notifyActivity posts through it when a target class
     * is given, so such a notification must not be sent after onFinish.
     */
    private NotificationManager notificationManager = null;
    /**
     * Master key ids that have an expiration change running; every read and write synchronizes on
     * this list itself, since ids are added by changeKeyExpiration and removed by
     * keyExpirationCompleted, possibly from different threads.
     */
    private ArrayList<String> expiryChanges = new ArrayList<String>();
    @Override
    public void onCreate() {
        Utils.v(TAG, "onCreate()");

        super.onCreate();
        // Must run before notifyActivity or onFinish, both of which dereference this field.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }
    @Override
    public IBinder onBind(Intent intent) {
        Utils.v(TAG, "onBind()");
        // Each bind returns a new binder object, but every one of them hands back this same
        // service instance.
        return new LocalBinder();
    }
    @Override
    protected void onFinish() {
        Utils.v(TAG, "onFinish()");

        // Clears every notification this app has posted, including those from notifyActivity,
        // before the manager reference is dropped.
        notificationManager.cancelAll();
        notificationManager = null;
    }

    /**
     * Schedules generation of a new key ring: the task receives the key size, identity, email and
     * password, plus the Intent to broadcast and the activity class to open when it is done. The
     * thread is handed to register rather than started here; when it runs is up to BaseService.
     */
    public void generateKeyRings(Intent onResult, Class target, String identity, String email, String password, int keysize) throws KeyRingException {
        Utils.v(TAG, "generateKeyPair()");

        GenerateKeyRingsTask task = (GenerateKeyRingsTask) taskFactory.getTask("GenerateKeyRings", this);
        task.setKeysize(keysize);
        task.setIdentity(identity);
        task.setEmail(email);
        task.setPassword(password);
        task.setOnResultIntent(onResult);
        task.setTarget(target);
        register(new Thread(task));
    }
    /**
     * Hands the password change to a task; myIdentity is the stored key row of the master key, and
     * both passwords travel with the task, so nothing is checked on the calling thread and a wrong
     * old password only shows up in the task's result.
     */
    public void changePassword(Intent onResult, ContentValues myIdentity, String oldPassword, String newPassword) throws KeyRingException {
        Utils.v(TAG, "changePassword()");

        ChangePasswordTask task = (ChangePasswordTask) taskFactory.getTask("ChangePassword", this);
        task.setMyIdentity(myIdentity);
        task.setOldPassword(oldPassword);
        task.setNewPassword(newPassword);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Reuses the key-generation task rather than a separate one: setKeyId names the existing
     * master key and setAddSubkey(true) tells the task to extend that ring. No email or target
     * activity is set here, unlike generateKeyRings.
     */
    public void addSubkey(Intent onResult, String identity, String keyId, int keysize, String password) throws KeyRingException {
        Utils.v(TAG, "addSubkey()");

        GenerateKeyRingsTask task = (GenerateKeyRingsTask)taskFactory.getTask("GenerateKeyRings", this);
        task.setIdentity(identity);
        task.setKeyId(keyId);
        task.setKeysize(keysize);
        task.setPassword(password);
        task.setAddSubkey(true);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Adds a user ID built from name and email to the key ring described by myIdentity; the
     * password is carried to the task for signing the new ID.
     */
    public void addUserId(Intent onResult, ContentValues myIdentity, String name, String email, String password) throws KeyRingException {
        Utils.v(TAG, "addUserId()");

        AddUserIdTask task = (AddUserIdTask) taskFactory.getTask("AddUserId", this);
        task.setIdentity(myIdentity);
        task.setName(name);
        task.setEmail(email);
        task.setPassword(password);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Allows at most one expiration change per master key at a time: the master id is checked and
     * recorded inside one synchronized block, so two concurrent calls for the same key cannot both
     * pass. The second caller gets OperationInProgressException until keyExpirationCompleted
     * removes the id.
     */
    public void changeKeyExpiration(Intent onResult, ContentValues myIdentity, String keyId, long expiration, String password) throws KeyRingException {
        Utils.v(TAG, "changeKeyExpiration()");
        // The lock key is the master id from myIdentity's keyid entry, not the keyId argument, so
        // changing two different subkeys of one master also conflicts.
        String masterKeyId = myIdentity.getAsString("keyid");

        // Check if there's an ongoing expiry change on this master key already
        synchronized(expiryChanges) {
            if ( expiryChanges.contains(masterKeyId) ) {
                throw new OperationInProgressException();
            }
            ChangeKeyExpirationTask task = (ChangeKeyExpirationTask) taskFactory.getTask("ChangeKeyExpiration", this);
            task.setIdentity(myIdentity);
            task.setKeyId(keyId);
            task.setExpiration(expiration);
            task.setPassword(password);
            task.setOnResultIntent(onResult);
            // Recorded before register, so the id stays listed until keyExpirationCompleted is
            // called with the same string; if that call never comes, every later change on this
            // master key is refused.
            expiryChanges.add(masterKeyId);
            register(new Thread(task));
        }
    }
    /**
     * Moves the primary flag to userId within the key ring named by identity; both are passed as
     * stored rows, with the password for the new self-signature.
     */
    public void changePrimaryUserId(Intent onResult, ContentValues identity, ContentValues userId, String password) throws KeyRingException {
        Utils.v(TAG, "changePrimaryUserId()");

        ChangePrimaryUserIdTask task = (ChangePrimaryUserIdTask) taskFactory.getTask("ChangePrimaryUserId", this);
        task.setIdentity(identity);
        task.setUserId(userId);
        task.setPassword(password);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Every argument is copied onto the task unchanged. isSecretKeyRing is an array passed
     * alongside encKeys, and appContext and passwordCache are given to the task for its own use;
     * none of them is validated here.
     */
    public void encryptFile(Intent onResult, Uri sourceUri, ContentValues[] encKeys, int compression, ContentValues signingKey, int sigAlgorithm, int encAlgorithm, String password, boolean withIntegrityCheck, boolean armored, boolean[] isSecretKeyRing, Context appContext, PasswordCache passwordCache) throws KeyRingException {
        Utils.v(TAG, "encryptFile()");

        EncryptFileTask task = (EncryptFileTask)taskFactory.getTask("EncryptFile", this);
        task.setSourceUri(sourceUri);
        task.setEncKeys(encKeys);
        task.setCompression(compression);
        task.setSigningKey(signingKey);
        task.setSigAlgorithm(sigAlgorithm);
        task.setEncAlgorithm(encAlgorithm);
        task.setPassword(password);
        task.setIntegrityCheck(withIntegrityCheck);
        task.setArmored(armored);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setAppContext(appContext);
        task.setPasswordCache(passwordCache);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Same flow as encryptFile for an in-memory string; no compression or armor setting is passed,
     * so those are left to the task.
     */
    public void encryptMsg(Intent onResult, String textMsg, ContentValues[] encKeys, ContentValues signingKey, int sigAlgorithm, int encAlgorithm, String password, boolean withIntegrityCheck, boolean[] isSecretKeyRing, Context appContext, PasswordCache passwordCache) throws KeyRingException {
        Utils.v(TAG, "encryptMsg()");


        EncryptMsgTask task = (EncryptMsgTask)taskFactory.getTask("EncryptMsg", this);
        task.setTextMessage(textMsg);
        task.setEncKeys(encKeys);
        task.setSigningKey(signingKey);
        task.setSigAlgorithm(sigAlgorithm);
        task.setEncAlgorithm(encAlgorithm);
        task.setPassword(password);
        task.setIntegrityCheck(withIntegrityCheck);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setAppContext(appContext);
        task.setPasswordCache(passwordCache);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Decrypts the content at sourceUri into destFilename on a task thread; lookupPerformed, the
     * password and the password cache are passed through unchanged.
     */
    public void decryptFile(Intent onResult, Uri sourceUri, String destFilename, String password, boolean lookupPerformed, Context appContext, PasswordCache passwordCache) throws KeyRingException {

        Utils.v(TAG, "decryptFile()");

        DecryptFileTask task = (DecryptFileTask)taskFactory.getTask("DecryptFile", this);
        task.setSourceUri(sourceUri);
        task.setDestFilename(destFilename);
        task.setPassword(password);
        task.setLookupPerformed(lookupPerformed);
        task.setAppContext(appContext);
        task.setPasswordCache(passwordCache);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Passes the encrypted text with originalCharset so the task can turn decrypted bytes back
     * into text in that charset.
     */
    public void decryptMsg(Intent onResult, String encryptedMsg, String originalCharset, String password, boolean lookupPerformed, Context appContext, PasswordCache passwordCache) throws KeyRingException {
        Utils.v(TAG, "decryptMsg()");

        DecryptMsgTask task = (DecryptMsgTask)taskFactory.getTask("DecryptMsg", this);
        task.setEncryptedMsg(encryptedMsg);
        task.setPassword(password);
        task.setOriginalCharset(originalCharset);
        task.setLookupPerformed(lookupPerformed);
        task.setAppContext(appContext);
        task.setPasswordCache(passwordCache);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Signs the content at sourceUri; unlike sign, it also gives the task sigsSourceUri and leaves
     * wantData at the task's default.
     */
    public void signFile(Intent onResult, Uri sourceUri, Uri sigsSourceUri, ContentValues signingKey, int sigAlgorithm, String password, boolean armored, Context appContext, PasswordCache passwordCache) throws KeyRingException {
        Utils.v(TAG, "signFile()");

        SignTask task = (SignTask)taskFactory.getTask("Sign", this);
        task.setSourceUri(sourceUri);
        task.setSigsSourceUri(sigsSourceUri);
        task.setSigningKey(signingKey);
        task.setPassword(password);
        task.setArmored(armored);
        task.setSigAlgorithm(sigAlgorithm);
        task.setAppContext(appContext);
        task.setPasswordCache(passwordCache);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Differs from signFile in two ways: no signature source is set, and setWantData(true) asks
     * the task to hand back the signed data.
     */
    public void sign(Intent onResult, Uri sourceUri, ContentValues signingKey, int sigAlgorithm, String password, boolean armored, Context appContext, PasswordCache passwordCache) throws KeyRingException {
        Utils.v(TAG, "signFile()");

        SignTask task = (SignTask)taskFactory.getTask("Sign", this);
        task.setSourceUri(sourceUri);
        task.setWantData(true);
        task.setSigningKey(signingKey);
        task.setPassword(password);
        task.setArmored(armored);
        task.setSigAlgorithm(sigAlgorithm);
        task.setAppContext(appContext);
        task.setPasswordCache(passwordCache);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Checks the signatures at sigsSourceUri against the data at sourceUri; lookupPerformed is
     * passed through unchanged.
     */
    public void verify(Intent onResult, Uri sourceUri, Uri sigsSourceUri, boolean lookupPerformed) throws KeyRingException {
        Utils.v(TAG, "verifyFile()");

        VerifyTask task = (VerifyTask)taskFactory.getTask("Verify", this);
        task.setSourceUri(sourceUri);
        task.setSigsSourceUri(sigsSourceUri);
        task.setLookupPerformed(lookupPerformed);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Works on in-memory data. sig.getBytes() encodes with the platform default charset, and a
     * null sig throws NullPointerException here before any task is registered.
     */
    public void verify(Intent onResult, byte[] data, String sig, boolean lookupPerformed) throws KeyRingException {
        Utils.v(TAG, "verify()");

        VerifyTask task = (VerifyTask)taskFactory.getTask("Verify", this);
        task.setSourceData(data);
        task.setSigsSourceBytes(sig.getBytes());
        task.setLookupPerformed(lookupPerformed);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * The marginal and complete thresholds are handed to the import task; calculateValidity below
     * shows how such thresholds turn certification counts into a validity level.
     */
    public void importCertificateFromFile(Intent onResult, File certificateFile, boolean isSecretKeyRing, int marginalThreshhold, int completeThresshold) throws KeyRingException {
        Utils.v(TAG, "importCertificateFromFile()");

        ImportCertificateByFileTask task = (ImportCertificateByFileTask)taskFactory.getTask("ImportCertificateByFile", this);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setCertificateFile(certificateFile);
        task.setOnResultIntent(onResult);
        task.setMarginalThreshhold(marginalThreshhold);
        task.setCompleteThreshhold(completeThresshold);
        register(new Thread(task));
    }
    /**
     * Runs the same import task as importCertificateFromFile, but on the calling thread through
     * xact, and returns its Result directly; no onResult intent is set, so no broadcast follows.
     */
    public Result importCertificateFromFileSynchronous(File certificateFile, boolean isSecretKeyRing, int marginalThreshhold, int completeThresshold) throws KeyRingException {
        Utils.v(TAG, "importCertificateFromFileSynchronous()");

        ImportCertificateByFileTask task = (ImportCertificateByFileTask)taskFactory.getTask("ImportCertificateByFile", this);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setCertificateFile(certificateFile);
        task.setMarginalThreshhold(marginalThreshhold);
        task.setCompleteThreshhold(completeThresshold);
        return task.xact();
    }
    /**
     * Receives a certificate over Bluetooth in a task; the secret-ring flag and both thresholds
     * are passed as for a file import.
     */
    public void importCertificateByBluetooth(Intent onResult, boolean isSecretKeyRing, int marginalThreshhold, int completeThresshold) throws KeyRingException {
        Utils.v(TAG, "importCertificateByBluetooth()");

        ImportCertificateByBluetoothTask task = (ImportCertificateByBluetoothTask)taskFactory.getTask("ImportCertificateByBluetooth", this);
        task.setOnResultIntent(onResult);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setMarginalThreshhold(marginalThreshhold);
        task.setCompleteThreshhold(completeThresshold);
        register(new Thread(task));
    }
    /**
     * Writes the key ring of keyid to chosenFile; includePrivateKeys and armored choose the
     * content and encoding, and isSecretKeyRing tells the task which stored ring type to read.
     */
    public void exportCertificateToFile(Intent onResult, String identity, String keyid, String chosenFile, boolean isSecretKeyRing, boolean includePrivateKeys, boolean armored) throws KeyRingException {
        Utils.v(TAG, "exportCertificateToFile()");

        ExportCertificateToFileTask task = (ExportCertificateToFileTask)taskFactory.getTask("ExportCertificateToFile", this);
        task.setIdentity(identity);
        task.setKeyid(keyid);
        task.setChosenFile(chosenFile);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setIncludePrivateKeys(includePrivateKeys);
        task.setArmored(armored);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Sends the key ring of keyid to the given Bluetooth device from a task thread.
     */
    public void exportCertificateByBluetooth(Intent onResult, String identity, String keyid, BluetoothDevice device, boolean isSecretKeyRing) throws KeyRingException {
        Utils.v(TAG, "exportCertificateByBluetooth()");

        ExportCertificateByBluetoothTask task = (ExportCertificateByBluetoothTask)taskFactory.getTask("ExportCertificateByBluetooth", this);
        task.setIdentity(identity);
        task.setKeyid(keyid);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setDevice(device);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Asks a task for the armored text of a key ring, which it reports through onResult;
     * includePrivateKeys chooses whether secret material is included.
     */
    public void getArmoredCertificate(Intent onResult, String identity, String keyId, boolean isSecretKeyRing, boolean includePrivateKeys) throws KeyRingException {

        Utils.v(TAG, "getArmoredCertificate()");

        GetArmoredCertificateTask task = (GetArmoredCertificateTask)taskFactory.getTask("GetArmoredCertificate", this);
        task.setIdentity(identity);
        task.setKeyId(keyId);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setIncludePrivateKeys(includePrivateKeys);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Certifies another key ring with one of the caller's keys: identityToCertify is the target's
     * stored key row, and myIdentity with myKeyId pick the certifying key whose secret part the
     * password unlocks.
     */
    public void certifyKeyRing(Intent onResult, ContentValues identityToCertify, boolean isSecretKeyRing, String myIdentity, String myKeyId, String password) throws KeyRingException {
        Utils.v(TAG, "certifyKeyRing()");

        CertifyKeyRingTask task = (CertifyKeyRingTask)taskFactory.getTask("CertifyKeyRing", this);
        task.setIdentityToCertify(identityToCertify);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setMyIdentity(myIdentity);
        task.setMyKeyId(myKeyId);
        task.setPassword(password);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Revokes the whole key ring in myIdentity; isCompromised is passed to the task, and the
     * thresholds are there because revoking a key can change the computed validity of keys it
     * certified.
     */
    public void revokeKeyRing(Intent onResult, ContentValues myIdentity, boolean isCompromised, String password, int marginalThreshhold, int completeThreshhold) throws KeyRingException {
        Utils.v(TAG, "revokeContact()");

        RevokeKeyRingTask task = (RevokeKeyRingTask) taskFactory.getTask("RevokeKeyRing", this);
        task.setMyIdentity(myIdentity);
        task.setIsCompromised(isCompromised);
        task.setPassword(password);
        task.setMarginalThreshhold(marginalThreshhold);
        task.setCompleteThreshhold(completeThreshhold);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Revokes a single subkey of the ring in myIdentity, identified by its hex id.
     */
    public void revokeSubkey(Intent onResult, ContentValues myIdentity, String subkeyId, String password) throws KeyRingException {
        Utils.v(TAG, "revokeSubkey()");

        RevokeSubkeyTask task = (RevokeSubkeyTask)taskFactory.getTask("RevokeSubkey", this);
        task.setMyIdentity(myIdentity);
        task.setSubkeyId(subkeyId);
        task.setPassword(password);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Revokes a certification made by the caller's key; certification is the stored certification
     * row, and the thresholds let the task recompute the validity of the certified key.
     */
    public void revokeCertification(Intent onResult, ContentValues myIdentity, ContentValues certification, String password, int marginalThreshhold, int completeThreshhold) throws KeyRingException {
        Utils.v(TAG, "revokeSubkey()");

        RevokeCertificationTask task = (RevokeCertificationTask)taskFactory.getTask("RevokeCertification", this);
        task.setMyIdentity(myIdentity);
        task.setCertification(certification);
        task.setPassword(password);
        task.setMarginalThreshhold(marginalThreshhold);
        task.setCompleteThreshhold(completeThreshhold);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Deletes a key ring; the thresholds are passed because removing a key removes its
     * certifications from every validity count.
     */
    public void deleteKeyRing(Intent onResult, String identity, String keyId, boolean isSecretKeyRing, int marginalThreshhold, int completeThreshhold) throws KeyRingException {
        Utils.v(TAG, "deleteKeyRing()");

        DeleteKeyRingTask task = (DeleteKeyRingTask)taskFactory.getTask("DeleteKeyRing", this);
        task.setIdentity(identity);
        task.setKeyId(keyId);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setMarginalThreshhold(marginalThreshhold);
        task.setCompleteThreshhold(completeThreshhold);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Applies a new identity label and trust level to a stored key; trust feeds calculateValidity
     * for every key this one certified, so the thresholds go along.
     */
    public void updateProperties(Intent onResult, ContentValues key, String newIdentity, int newTrust, boolean isSecretKeyRing, int marginalThreshhold, int completeThreshhold) throws KeyRingException {
        Utils.v(TAG, "updateTrust()");

        UpdateKeyPropertiesTask task = (UpdateKeyPropertiesTask)taskFactory.getTask("UpdateKeyProperties", this);
        task.setKey(key);
        task.setNewIdentity(newIdentity);
        task.setNewTrust(newTrust);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setMarginalThreshhold(marginalThreshhold);
        task.setCompleteThreshhold(completeThreshhold);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Fetches extra data about a master key through a task and reports it through onResult.
     */
    public void getAncillaryData(Intent onResult, ContentValues masterKey, boolean isSecretKeyRing) throws KeyRingException {
        Utils.v(TAG, "getAncillaryData()");

        GetAncillaryDataTask task = (GetAncillaryDataTask)taskFactory.getTask("GetAncillaryData", this);
        task.setMasterKey(masterKey);
        task.setIsSecretKeyRing(isSecretKeyRing);
        task.setOnResultIntent(onResult);
        register(new Thread(task));
    }
    /**
     * Recomputes validity for all keys on a task thread; no onResult intent is set, so callers get
     * no completion broadcast.
     */
    public void recalculateValidity(int marginalThreshhold, int completeThreshhold) throws KeyRingException {
        Utils.v(TAG, "recalculateValidity()");

        RecalculateValidityTask task = (RecalculateValidityTask)taskFactory.getTask("RecalculateValidity", this);
        task.setMarginalThreshhold(marginalThreshhold);
        task.setCompleteThreshhold(completeThreshhold);
        register(new Thread(task));
    }
    /**
     * Runs the key-flag task over all keys with no result intent.
     */
    public void setAllKeyFlags() throws KeyRingException {
        Utils.v(TAG, "setAllKeyFlags()");

        SetAllKeyFlagsTask task = (SetAllKeyFlagsTask)taskFactory.getTask("SetAllKeyFlags", this);
        register(new Thread(task));
    }
    /**
     * Long.toHexString prints the id as unsigned lowercase hex without leading zeros: 0x00AB12
     * becomes ab12, and -1 becomes sixteen f characters.
     */
    public String getPrimaryUserId(long keyId) {

        return getPrimaryUserId(Long.toHexString(keyId));
    }
    /**
     * Queries userids/primary/keyid/<keyId> and returns the userid column of the first row. With
     * no row, or a null cursor, it returns the text No User: followed by the id rather than null,
     * so a caller cannot spot a missing user ID by a null check.
     */
    public String getPrimaryUserId(String keyId) {
        Utils.v(TAG, "getPrimaryUserId()");

        String[] projection = { "userid" };
        ContentValues values = null;
        Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("primary");
        builder.appendEncodedPath("keyid");
        // Appended without encoding, so the id text goes into the path as given.
        builder.appendEncodedPath(keyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            if ( c!= null && c.moveToFirst() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                StringBuilder sb = new StringBuilder();
                // dumpCursor only feeds the log; it saves and restores the cursor position, so the
                // row already copied into values is unaffected.
                DatabaseUtils.dumpCursor(c, sb);
                Utils.v(TAG, sb.toString());
            }
        } finally {
            // Closed in finally so the cursor is released even when the query or copy throws.
            if ( c != null ) c.close();
        }

        if ( values == null ) {
            return "No User: " + keyId;
        }

        return values.getAsString("userid");
    }
    /**
     * Writes values back to the key row named by its keyid entry, choosing the public path when
     * type is 0 and the private path for any other value. The whole map is sent, so every column
     * it holds is written; a map with no type entry throws NullPointerException at intValue.
     */
    public void updateKey(ContentValues values) {
        Utils.v(TAG, "updateKey()");

        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("keyid");
        if ( values.getAsInteger("type").intValue() == 0 ) {
            builder.appendEncodedPath("public");
        } else {
            builder.appendEncodedPath("private");
        }
        // appendPath percent-encodes the id, unlike the appendEncodedPath calls for fixed
        // segments; plain hex ids come out the same either way.
        builder.appendPath(values.getAsString("keyid"));
        Uri uri = builder.build();

        int num = getContentResolver().update(uri, values, null, null);
        // One row is expected per key id; any other count is only logged, never raised.
        if ( num != 1 ) {
            Utils.w(TAG, "I updated last accessed for this URI and expected only one updated entry, but got: " + num);
        }
    }
    /**
     * The one-argument overloads default to the public key row.
     */
    public ContentValues getKey(long keyId) {
        return getKey(keyId, true);
    }
    public ContentValues getKey(String keyId) {
        return getKey(keyId, true);
    }
    public ContentValues getKey(long keyId, boolean isPublic) {

        return getKey(Long.toHexString(keyId), isPublic);
    }
    /**
     * Returns every column of the first row at keys/keyid/public|private/<keyId>, or null when no
     * row matches; null is the only sign of a missing key, and callers that read a field of the
     * result need one to exist.
     */
    public ContentValues getKey(String keyId, boolean isPublic) {
        Utils.v(TAG, "getKey()");

        String[] projection = KeyRingProvider.Keys.ALL_COLUMNS;
        ContentValues values = null;
        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("keyid");
        if ( isPublic ) {
            builder.appendEncodedPath("public");
        } else {
            builder.appendEncodedPath("private");
        }
        builder.appendPath(keyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            if ( c!= null && c.moveToFirst() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                StringBuilder sb = new StringBuilder();
                DatabaseUtils.dumpCursor(c, sb);
                Utils.v(TAG, sb.toString());
            }
        } finally {
            if ( c != null ) c.close();
        }

        return values;
    }
    public List<ContentValues> getMasterKeys() {

        return getMasterKeys(true);
    }
    /**
     * Lists master keys of one kind from keys/public/master or keys/private/master, each row
     * copied into its own ContentValues; an empty result gives an empty list, never null.
     */
    public List<ContentValues> getMasterKeys(boolean isPublic) {
        Utils.v(TAG, "getMasterKeys()");

        ArrayList<ContentValues> masterKeys = new ArrayList<ContentValues>();
        String[] projection = KeyRingProvider.Keys.ALL_COLUMNS;
        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        if ( isPublic ) {
            builder.appendEncodedPath("public");
        } else {
            builder.appendEncodedPath("private");
        }
        builder.appendEncodedPath("master");
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            // dumpCursor puts the cursor back where it was, before the first row, so the
            // moveToNext loop below still starts at row 0; without that restore the dump would
            // consume every row.
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());
            ContentValues values = null;

            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                masterKeys.add(values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return masterKeys;
    }
    /**
     * Same as getMasterKeys, but the path carries only the master segment with no public or
     * private part, so which rows come back is decided by how the provider handles that path.
     */
    public List<ContentValues> getAllMasterKeys() {
        Utils.v(TAG, "getAllMasterKeys()");

        ArrayList<ContentValues> masterKeys = new ArrayList<ContentValues>();
        String[] projection = KeyRingProvider.Keys.ALL_COLUMNS;
        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("master");
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());
            ContentValues values = null;

            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                masterKeys.add(values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return masterKeys;
    }
    /**
     * Defaults to public subkeys.
     */
    public List<ContentValues> getSubkeys(String keyId) {

        return getSubkeys(keyId, true);
    }
    public List<ContentValues> getSubkeys(long keyId, boolean isPublic) {

        return getSubkeys(Long.toHexString(keyId), isPublic);
    }
    /**
     * Lists the subkeys of one master key from keys/public|private/subkey/<keyId>, then passes
     * each row through ensureDbV4Data before returning it.
     */
    public List<ContentValues> getSubkeys(String keyId, boolean isPublic) {
        Utils.v(TAG, "getSubkeys()");

        ArrayList<ContentValues> subkeys = new ArrayList<ContentValues>();
        String[] projection = KeyRingProvider.Keys.ALL_COLUMNS;
        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        if ( isPublic ) {
            builder.appendEncodedPath("public");
        } else {
            builder.appendEncodedPath("private");
        }
        builder.appendPath("subkey");
        builder.appendPath(keyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());
            ContentValues values = null;
            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                subkeys.add(values);
            }
        } finally {
            if ( c != null ) c.close();
        }


        // ensureDbV4Data may add fingerprint, eccurve and bitStrength to the very ContentValues
        // held in this list and write them to the provider; on any failure it logs and leaves the
        // row as read. Passing !isPublic turns the public/private choice into that method's
        // secret-ring flag.
        for ( ContentValues value : subkeys ) {

            ensureDbV4Data(value, !isPublic);

        }
        return subkeys;
    }
    /**
     * Lists keys of a master key from keys/public|private/sign/<masterKeyId>; which rows count as
     * signing keys is decided by the provider for that path.
     */
    public List<ContentValues> getSigningKeys(String masterKeyId, boolean isPublic) {
        Utils.v(TAG, "getSigningSubkeys()");


        ArrayList<ContentValues> signingKeys = new ArrayList<ContentValues>();
        String[] projection = KeyRingProvider.Keys.ALL_COLUMNS;
        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        if ( isPublic ) {
            builder.appendEncodedPath("public");
        } else {
            builder.appendEncodedPath("private");
        }
        builder.appendEncodedPath("sign");
        builder.appendPath(masterKeyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());
            ContentValues values = null;
            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                signingKeys.add(values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return signingKeys;
    }
    public List<ContentValues> getPublicEncKeysByEmail(String email) {
        Utils.v(TAG, "getPublicEncKeysByEmail()");

        // The projection is spelled out instead of ALL_COLUMNS and includes userid, so each row
        // also carries the matching user ID; every name here, including lastModifed, has to match
        // a provider column exactly.
        String[] projection = { "algorithm", "created", "expires", "identity", "keyid", "lastAccessed", "lastModifed", "masterKeyId", "revoked", "trustLevel", "type", "validity", "userid" };
        ArrayList<ContentValues> subkeys = new ArrayList<ContentValues>();
        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("public");
        builder.appendEncodedPath("email");
        builder.appendEncodedPath(email);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());
            ContentValues values = null;
            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                subkeys.add(values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return subkeys;
    }
    /**
     * Stores a password row for a master key at passwords/master/<id> and returns the map that was
     * inserted; it holds only keyid and password, not any row id the provider assigns.
     */
    public ContentValues insertPassword(String masterKeyId, String password) {
        Utils.v(TAG, "insertPassword()");

        ContentValues values = new ContentValues();
        values.put("keyid", masterKeyId);
        values.put("password", password);
        Uri.Builder builder = KeyRingProvider.Passwords.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("master");
        builder.appendPath(masterKeyId);
        Uri insertUri = builder.build();
        Utils.d(TAG, "URI for creating password: " + insertUri.toString());
        getContentResolver().insert(insertUri, values);
        return values;
    }
    /**
     * values must contain keyid, which picks the row; the whole map is sent as the update.
     */
    public void updatePassword(ContentValues values) {

        Utils.v(TAG, "updatePassword()");

        Uri.Builder builder = KeyRingProvider.Passwords.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("master");
        builder.appendPath(values.getAsString("keyid"));
        Uri uri = builder.build();

        Utils.d(TAG, "Updating: " + uri.toString());
        int num = getContentResolver().update(uri, values, null, null);
        // A count other than one is only logged.
        if ( num != 1 ) {
            Utils.w(TAG, "I updated last accessed for this URI and expected only one updated entry, but got: " + num);
        }
    }
    /**
     * Removes the stored password of one master key; a missing row is only logged, never raised.
     */
    public void deletePassword(String masterKeyId) {
        Utils.v(TAG, "deletePassword()");

        Uri.Builder builder = KeyRingProvider.Passwords.CONTENT_URI.buildUpon();
        builder.appendPath("master");
        builder.appendEncodedPath(masterKeyId);
        if ( getContentResolver().delete(builder.build(), null, null) != 1 ) {
            Utils.w(TAG, "Unable to delete password: " + masterKeyId);
        }
    }
    /**
     * Clears every stored password through the all path and logs how many rows went.
     */
    public void deleteAllPasswords() {
        Utils.v(TAG, "deleteAllPasswords()");

        Uri.Builder builder = KeyRingProvider.Passwords.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("all");
        int num = getContentResolver().delete(builder.build(), null, null);
        Utils.v(TAG, "I deleted " + num + " stored passwords");
    }
    /**
     * Returns the stored password row for the master key, or null when none is stored.
     */
    public ContentValues getPassword(String masterKeyId) {
        Utils.v(TAG, "getPassword()");

        String[] projection = KeyRingProvider.Passwords.ALL_COLUMNS;
        ContentValues values = null;
        Uri.Builder builder = KeyRingProvider.Passwords.CONTENT_URI.buildUpon();
        builder.appendPath("master");
        builder.appendEncodedPath(masterKeyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            if ( c!= null && c.moveToFirst() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
            }
        } finally {
            if ( c != null ) c.close();
        }

        return values;
    }
    /**
     * Returns every stored password row; an empty store gives an empty list.
     */
    public List<ContentValues> getAllPasswords() {
        Utils.v(TAG, "getAllPasswords()");

        ArrayList<ContentValues> allPasswords = new ArrayList<ContentValues>();
        String[] projection = KeyRingProvider.Passwords.ALL_COLUMNS;
        Uri.Builder builder = KeyRingProvider.Passwords.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("all");
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            ContentValues values = null;
            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                allPasswords.add(values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return allPasswords;
    }

    /**
     * The query result is discarded; any effect comes from how the provider handles the transstart
     * path.
     */
    public void startTransaction() {
        Utils.v(TAG, "startTransaction()");

        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("transstart");
        getContentResolver().query(builder.build(), null, null, null, null);
    }

    /**
     * Sends the transsuccess marker, also as a query whose result is discarded.
     */
    public void transactionSuccessful() {
        Utils.v(TAG, "transactionSuccessful()");

        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("transsuccess");
        getContentResolver().query(builder.build(), null, null, null, null);
    }

    /**
     * Sends the transend marker the same way; pairing it with startTransaction is the caller's
     * job.
     */
    public void endTransaction() {

        Utils.v(TAG, "endTransaction()");

        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("transend");
        getContentResolver().query(builder.build(), null, null, null, null);
    }


    /**
     * Fills in fingerprint and EC-curve columns that older rows lack, reading the key from its
     * ring file: identity and masterKeyId locate the file, and keyid, parsed as hex with
     * BigInteger so sixteen-digit ids above Long.MAX_VALUE still fit, picks the key. For example
     * ffffffffffffffff parses to -1. A row with no masterKeyId is read as a master key.
     */
    public boolean ensureDbV4Data(ContentValues key, boolean isSecretKeyRing) {

        Utils.v(TAG, "ensureFingerprint");
        boolean notUpdated = true;
        try {
            PGPPublicKey publicKey = null;
            if ( isSecretKeyRing ) {
                publicKey = getKeyFromPrivateCertificate(key.getAsString("identity"), key.getAsString("masterKeyId"), new BigInteger(key.getAsString("keyid"), 16).longValue()).getPublicKey();
            } else {
                publicKey = getKeyFromPublicCertificate(key.getAsString("identity"), key.getAsString("masterKeyId"), new BigInteger(key.getAsString("keyid"), 16).longValue());
            }
            // Only a missing fingerprint is filled; an existing value is left as it is.
            if (key.getAsString("fingerprint") == null) {
                key.put("fingerprint", Utils.formatFingerprint(publicKey.getFingerprint()));
                notUpdated = false;
            }
            // Curve columns are written only when CryptoUtils reports curve info and no curve is
            // stored yet; bitStrength is then replaced by the curve's bit size.
            Utils.EcCurve curve = CryptoUtils.getEcCurveInfo(publicKey);
            if (curve != null && key.getAsString("eccurve") == null) {
                key.put("eccurve", curve.getCurveName());
                key.put("bitStrength", curve.getBitSize());
                notUpdated = false;
            }
            // The provider is written only when at least one column was added, so rows that are
            // already complete cost no update.
            if (!notUpdated) {
                Utils.updateKey(this, key, isSecretKeyRing);
            }
        } catch ( Exception e ) {

            // Any failure, such as a missing ring file or a bad id, is logged and leaves the row
            // unchanged; the method then returns true as if nothing needed doing.
            Utils.w(TAG, "Unable to ensure key's fingerprint", e);

        }
        // true means nothing was written; false means at least one column was added and saved.
        return notUpdated;
    }
    /**
     * Picks a new, unused file in Utils.MY_DIR for output derived from filename: for report.txt,
     * syllable _enc and armored output it tries report_txt_enc.asc, then report_txt_enc_1.asc up
     * to report_txt_enc_25.asc, returning the first that does not exist.
     */
    public File getOutputFile(String filename, String syllable, boolean armored) throws KeyRingException {
        Utils.v(TAG, "getOutputFile()");

        File sourceFile = new File(filename);
        String baseName = sourceFile.getName();

        Utils.d(TAG, "Base filename: " + baseName);

        // Dots become underscores so the source extension stays part of the base name instead of
        // clashing with the new suffix.
        baseName = sourceFile.getName().replaceAll("\\.", "_");
        baseName = baseName + syllable;
        String suffix = ".gpg";
        if ( armored ) {
            suffix = ".asc";
        }
        int num = 0;
        File destFile = null;
        // Each pass builds one candidate; num 0 means no number in the name, and the loop
        // condition both advances num and stops after 25.
        do {
            if ( num == 0 ) {
                destFile = new File(Utils.MY_DIR.getAbsolutePath() + File.separator + baseName + suffix);
            } else {
                destFile = new File(Utils.MY_DIR.getAbsolutePath() + File.separator + baseName + "_" + num + suffix);
            }
            Utils.v(TAG, "Trying: " + destFile.getName());
            if ( !destFile.exists() ) {
                break;
            }
        } while ( ++num <= MAX_TRIES );
        // num passes MAX_TRIES only when all 26 candidates exist; a match on the last candidate
        // breaks with num at 25 and is returned.
        if ( num > MAX_TRIES ) {
            throw new KeyRingException("Unable to get a suitable filename: " + filename);
        }
        Utils.d(TAG, "Filename: " + destFile.getAbsolutePath());
        return destFile;
    }
    /**
     * Must be called with the exact master id string changeKeyExpiration recorded; removing an id
     * that is not listed is only logged.
     */
    void keyExpirationCompleted(String masterKeyId) {
        Utils.v(TAG, "keyExpirationCompleted()");

        synchronized(expiryChanges) {
            if ( expiryChanges.remove(masterKeyId) == false ) {
                Utils.w(TAG, "Master key was not found in list of ongoing key expiry changes: " + masterKeyId);
            }
        }
    }
    /**
     * Convenience form with no extras.
     */
    void notifyActivity(Intent broadcastIntent, Class<Activity> target, int alertMsgId) {
        notifyActivity(broadcastIntent, target, alertMsgId, null);
    }
    /**
     * Reports an outcome in up to two ways, both keyed by the message resource id: a status-bar
     * notification that opens target when target is set, and a broadcast of broadcastIntent when
     * that is set. Either, both or neither can happen, and the same extras go to both.
     */
    void notifyActivity(Intent broadcastIntent, Class<Activity> target, int alertMsgId, Bundle extras) {
        Utils.v(TAG, "notifyActivity()");

        if (target != null) {
            Utils.d(TAG, "sending notification");
            CharSequence msgText = getText(alertMsgId);

            Intent i = new Intent(this, target);
            // NEW_TASK is set because the activity is launched from a service context through the
            // PendingIntent.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if ( extras != null ) {
                i.putExtras(extras);
            }
            PendingIntent npi = PendingIntent.getActivity(this, 0, i, 0);

            Notification notification = new Notification(R.drawable.golden_key_tiny, msgText,
                    System.currentTimeMillis());
            notification.setLatestEventInfo(this, getResources().getString(R.string.app_name),
                    msgText, npi);
            // The message resource id doubles as the notification id, so a second notification
            // with the same message replaces the first instead of stacking.
            notificationManager.notify(alertMsgId, notification);
        }

        if ( broadcastIntent != null ) {
            Utils.d(TAG, "Sending broadcast");
            if ( extras != null ) {
                broadcastIntent.putExtras(extras);
            }
            // result.code is added after the extras, so it overwrites any result.code the extras
            // carried.
            broadcastIntent.putExtra("result.code", alertMsgId);
            sendBroadcast(broadcastIntent);
        }
    }
    /**
     * Collects the public master row, the private master row when isPublic is false, and then the
     * rows from keys/master/<keyId>; getKey returns null for a missing row, so the list can hold
     * null entries at the front.
     */
    List<ContentValues> getAllKeys(String keyId, boolean isPublic) {
        Utils.v(TAG, "getAllKeys()");

        ArrayList<ContentValues> allKeys = new ArrayList<ContentValues>();

        allKeys.add(getKey(keyId, true));

        if ( !isPublic ) {
            allKeys.add(getKey(keyId, false));
        }
        String[] projection = KeyRingProvider.Keys.ALL_COLUMNS;
        ContentValues values = null;
        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("master");
        builder.appendPath(keyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());

            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                allKeys.add(values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return allKeys;
    }
    List<ContentValues> getAllSubkeysOfMasterKey(long masterKeyId) {

        return getAllSubkeysOfMasterKey(Long.toHexString(masterKeyId));
    }
    /**
     * Lists rows under keys/master/<masterKeyId> with no public or private segment;
     * deleteAllUserIds uses this to find the subkey ids whose user IDs it removes.
     */
    List<ContentValues> getAllSubkeysOfMasterKey(String masterKeyId) {
        Utils.v(TAG, "getAllKeysOfMasterKey()");

        ArrayList<ContentValues> allKeys = new ArrayList<ContentValues>();
        String[] projection = KeyRingProvider.Keys.ALL_COLUMNS;
        ContentValues values = null;
        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("master");
        builder.appendPath(masterKeyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());

            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                allKeys.add(values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return allKeys;
    }
    /**
     * Public subkey rows are always deleted; private ones only when isPublic is false, and
     * differing counts are logged since each private subkey row is expected to have a public twin.
     */
    void deleteSubkeys(String masterKeyId, boolean isPublic) {

        Utils.v(TAG, "deleteSubkeys()");

        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("public");
        builder.appendEncodedPath("subkey");
        builder.appendPath(masterKeyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());

        // uri and builder.build() name the same path; uri is built for the log line.
        int publicNum = getContentResolver().delete(builder.build(), null, null);
        Utils.i(TAG, "Deleted " + publicNum + " public subkeys for: " + masterKeyId);
        if ( !isPublic ) {
            builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
            builder.appendEncodedPath("private");
            builder.appendEncodedPath("subkey");
            builder.appendPath(masterKeyId);
            uri = builder.build();

            Utils.d(TAG, "Querying with URI: " + uri.toString());
            int privateNum = getContentResolver().delete(builder.build(), null, null);
            Utils.i(TAG, "Deleted " + privateNum + " private subkeys for: " + masterKeyId);

            if ( privateNum != publicNum ) {
                Utils.w(TAG, "I deleted " + privateNum + " private subkeys and " + publicNum + " public ones; what's wrong here?");
            }
        }
    }
    /**
     * Deletes the public master row and, when isPublic is false, the private one too; a count
     * other than one for either is only logged.
     */
    void deleteMasterKey(String masterKeyId, boolean isPublic) {
        Utils.v(TAG, "deleteMasterKey()");

        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath("public");
        builder.appendPath(masterKeyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());

        int num = getContentResolver().delete(builder.build(), null, null);
        if ( num != 1 ) {
            Utils.w(TAG, "I deleted " + num + " public master keys with id: " + masterKeyId);
        }
        if ( !isPublic ) {
            builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
            builder.appendEncodedPath("keyid");
            builder.appendEncodedPath("private");
            builder.appendPath(masterKeyId);
            uri = builder.build();

            Utils.d(TAG, "Querying with URI: " + uri.toString());

            num = getContentResolver().delete(builder.build(), null, null);
            if ( num != 1 ) {
                Utils.w(TAG, "I deleted " + num + " private master keys with id: " + masterKeyId);
            }
        }
    }
    /**
     * Both certificate loaders ask getKeyRingFileName with shouldExist true, so an unknown master
     * key fails with KeyRingException before any parsing; the public and private loaders read the
     * same per-key file.
     */
    PGPSecretKeyRing getPrivateCertificate(String identity, String keyid) throws PGPException, KeyRingException, IOException {

        Utils.v(TAG, "getPrivateCertificate()");

        File keyringFile = getKeyRingFileName(identity, keyid, true);
        return getPrivateCertificate(keyringFile);
    }
    PGPPublicKeyRing getPublicCertificate(String identity, String keyid) throws PGPException, KeyRingException, IOException {

        Utils.v(TAG, "getPublicCertificate()");

        File keyringFile = getKeyRingFileName(identity, keyid, true);
        return getPublicCertificate(keyringFile);
    }
    /**
     * Returns the first key ring in the file; getDecoderStream accepts armored or binary input,
     * any later rings in the file are ignored, and a file with no ring throws
     * NoSuchElementException from next.
     */
    PGPSecretKeyRing getPrivateCertificate(File keyringFile) throws PGPException, KeyRingException, IOException {

        Utils.v(TAG, "getPrivateCertificate()");

        InputStream is = null;
        try {

            is = PGPUtil.getDecoderStream(new FileInputStream(keyringFile));

            PGPSecretKeyRingCollection secretKeyRings =
                    new PGPSecretKeyRingCollection(is, new JcaKeyFingerprintCalculator());
            // Closed and nulled on success so the finally block does not close it twice; on an
            // exception the finally block closes it and logs a close failure rather than hiding
            // the original exception.
            is.close();
            is = null;

            return secretKeyRings.getKeyRings().next();
        } finally {
            if ( is != null )  {
                try {
                    is.close();
                } catch ( Exception e ) { Utils.e(TAG, e.getMessage(), e); }
            }
        }
    }
    /**
     * Public twin of the file-based private loader, with the same first-ring rule and the same
     * close handling.
     */
    PGPPublicKeyRing getPublicCertificate(File keyringFile) throws PGPException, KeyRingException, IOException {

        Utils.v(TAG, "getPublicCertificate()");

        InputStream is = null;
        try {
            is = PGPUtil.getDecoderStream(new FileInputStream(keyringFile));

            PGPPublicKeyRingCollection publicKeyRings =
                    new PGPPublicKeyRingCollection(is, new JcaKeyFingerprintCalculator());
            is.close();
            is = null;

            return publicKeyRings.getKeyRings().next();
        } finally {
            if ( is != null )  {
                try {
                    is.close();
                } catch ( Exception e ) { Utils.e(TAG, e.getMessage(), e); }
            }
        }
    }
    /**
     * Returns the ring's master secret key; file and parse failures come back as KeyRingException
     * or PGPException.
     */
    PGPSecretKey getMasterFromPrivateCertificate(String identity, String keyid) throws PGPException, KeyRingException {
        Utils.v(TAG, "getMasterFromPrivateCertificate()");
        try {
            PGPSecretKeyRing keyring = getPrivateCertificate(identity, keyid);
            return keyring.getSecretKey();
        } catch ( IOException e ) {
            throw new KeyRingException("Unable to access certificate file: " + e.getMessage());
        }
    }
    /**
     * Public twin of getMasterFromPrivateCertificate; here the IOException is kept as the cause.
     */
    PGPPublicKey getMasterFromPublicCertificate(String identity, String keyid) throws PGPException, KeyRingException {
        Utils.v(TAG, "getMasterFromPublicCertificate()");
        try {
            PGPPublicKeyRing keyring = getPublicCertificate(identity, keyid);
            return keyring.getPublicKey();
        } catch ( IOException e ) {
            throw new KeyRingException("Unable to access certificate file: " + e.getMessage(), e);
        }
    }
    /**
     * Finds one secret key: a null masterKeyId means keyId is itself the master, so its hex form
     * names the ring file and the ring's master key is returned.
     */
    PGPSecretKey getKeyFromPrivateCertificate(String identity, String masterKeyId, long keyId) throws PGPException, KeyRingException {
        Utils.v(TAG, "getKeyFromPrivateCertificate()");

        boolean isMaster = false;

        try {
            if ( masterKeyId == null ) {
                isMaster = true;
                masterKeyId = Long.toHexString(keyId);
            }

            PGPSecretKeyRing keyring = getPrivateCertificate(identity, masterKeyId);
            PGPSecretKey key = null;
            // With a master id supplied this branch is taken, so the key is looked up by keyId
            // inside the ring and comes back null if the ring lacks that id; the else branch runs
            // when masterKeyId was null.
            if (!isMaster && !masterKeyId.equals(keyId)) {
                key = keyring.getSecretKey(keyId);
            } else {
                Utils.d(TAG, "Requested key was actually the master key");
                key = keyring.getSecretKey();
            }
            return key;
        } catch ( IOException e ) {
            throw new KeyRingException("Unable to access certificate file: " + e.getMessage(), e);
        }
    }
    /**
     * Public twin of getKeyFromPrivateCertificate, with the same null-master rule and lookup by
     * keyId.
     */
    PGPPublicKey getKeyFromPublicCertificate(String identity, String masterKeyId, long keyId) throws PGPException, KeyRingException {
        Utils.v(TAG, "getKeyFromPublicCertificate()");

        boolean isMaster = false;

        try {
            if ( masterKeyId == null ) {
                isMaster = true;
                masterKeyId = Long.toHexString(keyId);
            }

            PGPPublicKeyRing keyring = getPublicCertificate(identity, masterKeyId);
            PGPPublicKey key = null;
            if (!isMaster && !masterKeyId.equals(keyId)) {
                key = keyring.getPublicKey(keyId);
            } else {
                Utils.d(TAG, "Requested key was actually the master key");
                key = keyring.getPublicKey();
            }
            return key;
        } catch ( IOException e ) {
            throw new KeyRingException("Unable to access certificate file: " + e.getMessage(), e);
        }
    }
    /**
     * Splits a ring's public keys: subkeys are appended to the caller's list, which is changed in
     * place, and the key marked as master is returned, or null when none is.
     */
    PGPPublicKey getAllPublicKeys(PGPKeyRing keyRing, List<PGPPublicKey> subKeys) {
        Utils.v(TAG, "getAllPublicKeys()");


        PGPPublicKey master = null;
        Iterator iter = keyRing.getPublicKeys();
        while ( iter.hasNext() ) {
            PGPPublicKey key = (PGPPublicKey)iter.next();
            if ( key.isMasterKey() ) {
                master = key;
            } else  {
                subKeys.add(key);
            }
        }
        return master;
    }
    /**
     * Decrypts the secret part with the password; any PGPException during extraction is reported
     * as InvalidPasswordException, whatever its real cause.
     */
    PGPPrivateKey getPrivateKey(PGPSecretKey signingKey, String password) throws InvalidPasswordException {

        Utils.v(TAG, "getPrivateKey()");
        try {
            return signingKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().
                    setProvider(BOUNCY_CASTLE_PROVIDER).build(password.toCharArray()));
        } catch ( PGPException e ) {
            throw new InvalidPasswordException();
        }
    }
    /**
     * Certifies a user ID on a secret key: only its public part is signed, and replacePublicKey
     * puts the signed public part back beside the original secret material.
     */
    PGPSecretKey signKey(PGPSecretKey signingKey, PGPSecretKey signedKey, String certifiedId, int certificationType, String password) throws SignatureException, PGPException, KeyRingException, IOException {
        PGPPublicKey publicKey = signedKey.getPublicKey();
        publicKey = signKey(signingKey, publicKey, certifiedId, certificationType, password);
        return PGPSecretKey.replacePublicKey(signedKey, publicKey);

    }
    /**
     * Same as the overload above, for a caller who already holds the decrypted private key.
     */
    PGPSecretKey signKey(PGPPrivateKey privateKey, PGPSecretKey signingKey, PGPSecretKey signedKey, String certifiedId, int certificationType) throws SignatureException, PGPException, KeyRingException, IOException {
        PGPPublicKey publicKey = signedKey.getPublicKey();
        publicKey = signKey(privateKey, signingKey, publicKey, certifiedId, certificationType);
        return PGPSecretKey.replacePublicKey(signedKey, publicKey);
    }
    /**
     * Decrypts the signing key first, so a wrong password stops here with InvalidPasswordException
     * before anything is signed.
     */
    PGPPublicKey signKey(PGPSecretKey signingKey, PGPPublicKey signedKey, String certifiedId, int certificationType, String password) throws SignatureException, PGPException, KeyRingException, IOException {
        PGPPrivateKey privateKey = getPrivateKey(signingKey, password);
        return signKey(privateKey, signingKey, signedKey, certifiedId, certificationType);
    }
    /**
     * Makes a user-ID certification of certificationType, such as CERTIFICATION_REVOCATION in
     * addRevocationSignatures, with signingKey as issuer over certifiedId on signedKey, and
     * returns a new key object carrying it.
     */
    PGPPublicKey signKey(PGPPrivateKey privateKey, PGPSecretKey signingKey, PGPPublicKey signedKey, String certifiedId, int certificationType) throws SignatureException, PGPException, KeyRingException, IOException {

        Utils.v(TAG, "signKey()");

        // SHA-512 is fixed for every signature made here; the key algorithm comes from the signing
        // key's public part, so it must match the private key passed in.
        PGPSignatureGenerator sGen
                = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(
                        signingKey.getPublicKey().getAlgorithm(), PGPUtil.SHA512).setProvider(BOUNCY_CASTLE_PROVIDER));
        sGen.init(certificationType, privateKey);

        PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();

        // Only the issuer key id goes into the hashed area; no creation time or expiration is set
        // here.
        spGen.setIssuerKeyID(true, signingKey.getKeyID());
        PGPSignatureSubpacketVector packetVector = spGen.generate();
        sGen.setHashedSubpackets(packetVector);

        Utils.i(TAG, "UserId to certify: " + certifiedId);
        // generateCertification hashes the user ID together with the key, binding the signature to
        // that ID; addCertification attaches it under the same ID and returns a new key object,
        // leaving signedKey as it was.
        PGPSignature sig = sGen.generateCertification(certifiedId, signedKey);
        return PGPPublicKey.addCertification(signedKey, certifiedId, sig);
    }
    /**
     * Self-certification with default preferences, no explicit creation time and an expiration
     * value of 0.
     */
    PGPPublicKey signKey(PGPPrivateKey privateKey, PGPPublicKey master, String userId, boolean isPrimary, int keyFlags) throws SignatureException, PGPException, KeyRingException, IOException {
        return signKey(privateKey, master, userId, isPrimary, keyFlags, null, null, null, null, 0L);
    }
    /**
     * Builds a self-certification of master over userId that also carries the key's preferences,
     * flags and expiration in its hashed area, then attaches it to master under that ID.
     */
    PGPPublicKey signKey(PGPPrivateKey privateKey, PGPPublicKey master, String userId, boolean isPrimary, int keyFlags, int[] preferredComp, int[] preferredHash, int[] preferredSym, Date sigCreationTime, long expiration) throws SignatureException, PGPException, KeyRingException, IOException {

        Utils.v(TAG, "signKey()");

        PGPSignatureGenerator sGen
                = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(
                        master.getAlgorithm(), PGPUtil.SHA512).setProvider(BOUNCY_CASTLE_PROVIDER));
        // Always a positive certification signed with privateKey, which must belong to master
        // since the issuer id below is master's.
        sGen.init(PGPSignature.POSITIVE_CERTIFICATION, privateKey);

        PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();

        spGen.setIssuerKeyID(true, master.getKeyID());
        // A caller can back-date or pin the signature time; with null, no creation time is set
        // here.
        if ( sigCreationTime != null ) {
            Utils.d(TAG, "Using provided signature creation time: " + sigCreationTime.getTime());
            spGen.setSignatureCreationTime(true, sigCreationTime);
        }
        // A null array for any of the three preference lists falls back to the matching default in
        // Utils.
        if ( preferredComp == null ) {
            spGen.setPreferredCompressionAlgorithms(true, Utils.DEFAULT_PREF_COMPRESSION);
        } else {
            Utils.d(TAG, "Using provided preferred compression algs");
            spGen.setPreferredCompressionAlgorithms(true, preferredComp);
        }
        if ( preferredHash == null ) {
            spGen.setPreferredHashAlgorithms(true, Utils.DEFAULT_PREF_HASH_ALGS);
        } else {
            Utils.d(TAG, "Using provided preferred hash algs");
            spGen.setPreferredHashAlgorithms(true, preferredHash);
        }
        if ( preferredSym == null ) {
            spGen.setPreferredSymmetricAlgorithms(true, Utils.DEFAULT_PREF_SYM_ALGS);
        } else {
            Utils.d(TAG, "Using provided preferred symmetric algs");
            spGen.setPreferredSymmetricAlgorithms(true, preferredSym);
        }


        // Written in every case; the short overload passes 0.
        spGen.setKeyExpirationTime(true, expiration);

        // A keyFlags value of 0 is replaced by the fixed value 35 instead of writing an empty flag
        // set.
        if (keyFlags != 0) {
            spGen.setKeyFlags(true, keyFlags);
        } else {
            spGen.setKeyFlags(true, 35);
        }
        // The primary-user-ID mark is added only when isPrimary is true; a false value adds no
        // subpacket at all.
        if ( isPrimary ) {
            spGen.setPrimaryUserID(true, true);
        }

        PGPSignatureSubpacketVector packetVector = spGen.generate();
        sGen.setHashedSubpackets(packetVector);

        Utils.i(TAG, "Self-certification on: " + userId + ", isPrimary: " + isPrimary);
        PGPSignature sig = sGen.generateCertification(userId, master);
        return PGPPublicKey.addCertification(master, userId, sig);
    }
    /**
     * Decrypts signingKey with the password and makes a signature over signedKey as a whole, with
     * no user ID.
     */
    PGPPublicKey signKey(PGPSecretKey signingKey, PGPPublicKey signedKey, int certificationType, PGPSignatureSubpacketVector hashedSubpackets, String password) throws SignatureException, PGPException, KeyRingException, IOException {
        PGPPrivateKey privateKey = this.getPrivateKey(signingKey, password);
        return signKey(privateKey, signingKey, signedKey,
                certificationType, hashedSubpackets);
    }
    /**
     * Secret-key form of the overload above; the result keeps signedKey's secret material.
     */
    PGPSecretKey signKey(PGPSecretKey signingKey, PGPSecretKey signedKey, int certificationType, PGPSignatureSubpacketVector hashedSubpackets, String password) throws SignatureException, PGPException, KeyRingException, IOException {
        PGPPrivateKey privateKey = this.getPrivateKey(signingKey, password);
        return signKey(privateKey, signingKey, signedKey,
                certificationType, hashedSubpackets);
    }
    /**
     * Signs the public part of signedKey and puts it back beside its secret material.
     */
    PGPSecretKey signKey(PGPPrivateKey privateKey, PGPSecretKey signingKey, PGPSecretKey signedKey, int certificationType, PGPSignatureSubpacketVector hashedSubpackets) throws SignatureException, PGPException, KeyRingException, IOException {
        PGPPublicKey signedPublicKey = signKey(privateKey, signingKey, signedKey.getPublicKey(), certificationType, hashedSubpackets);
        return PGPSecretKey.replacePublicKey(signedKey, signedPublicKey);
    }
    /**
     * Makes a signature of certificationType over signedKey itself and attaches it;
     * hashedSubpackets, when given, replaces the generated issuer-only set.
     */
    PGPPublicKey signKey(PGPPrivateKey privateKey, PGPSecretKey signingKey, PGPPublicKey signedKey, int certificationType, PGPSignatureSubpacketVector hashedSubpackets) throws SignatureException, PGPException, KeyRingException, IOException {
        Utils.v(TAG, "signKey()");


        PGPSignatureGenerator sGen
                = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(
                        signingKey.getPublicKey().getAlgorithm(), PGPUtil.SHA512).setProvider(BOUNCY_CASTLE_PROVIDER));
        sGen.init(certificationType, privateKey);

        PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
        // A caller that supplies its own hashed subpackets must include the issuer itself, since
        // nothing is added to them here.
        if ( hashedSubpackets == null ) {
            Utils.v(TAG, "Generating generic hashed subpackets");

            spGen.setIssuerKeyID(true, signingKey.getKeyID());
            PGPSignatureSubpacketVector packetVector = spGen.generate();
            sGen.setHashedSubpackets(packetVector);
        } else {
            Utils.v(TAG, "Using provided hashed subpackets");
            sGen.setHashedSubpackets(hashedSubpackets);
        }
        // generateCertification with only the key hashes the key alone, giving a signature on the
        // key rather than on one of its user IDs.
        PGPSignature sig = sGen.generateCertification(signedKey);
        return PGPPublicKey.addCertification(signedKey, sig);
    }
    /**
     * Makes a binding-type signature between master and subkey with either of them as signer and
     * returns the signed key re-wrapped with its secret material; signedIsMaster chooses which key
     * receives the signature.
     */
    PGPSecretKey signKey(PGPPrivateKey privateKey, PGPSecretKey masterKey, PGPSecretKey subKey, boolean signedIsMaster, int certificationType, PGPSignatureSubpacketVector hashedSubpackets) throws SignatureException, PGPException, KeyRingException, IOException {
        int algorithm = 0;
        // The signer is found by key id: a match with the master uses the master's algorithm, a
        // match with the subkey uses the subkey's, and a private key belonging to neither is
        // refused.
        if ( privateKey.getKeyID() == masterKey.getKeyID() ) {
            algorithm = masterKey.getPublicKey().getAlgorithm();
        } else if ( privateKey.getKeyID() == subKey.getKeyID() ) {
            algorithm = subKey.getPublicKey().getAlgorithm();
        } else {
            throw new KeyRingException("Signer must be either the master or subkey, or supply the signing algorithm directly");
        }
        PGPPublicKey signedKey = signKey(privateKey, algorithm, masterKey.getPublicKey(), subKey.getPublicKey(), signedIsMaster,
                certificationType, hashedSubpackets);

        PGPSecretKey signedSecretKey = null;
        if ( signedIsMaster ) {
            signedSecretKey = PGPSecretKey.replacePublicKey(masterKey, signedKey);
        } else {
            signedSecretKey = PGPSecretKey.replacePublicKey(subKey, signedKey);
        }
        return signedSecretKey;
    }
    /**
     * Public-key core of the binding signature; the algorithm must be given, since only the
     * private key is known here.
     */
    PGPPublicKey signKey(PGPPrivateKey privateKey, int algorithm, PGPPublicKey masterKey, PGPPublicKey subKey, boolean signedIsMaster, int certificationType, PGPSignatureSubpacketVector hashedSubpackets) throws SignatureException, PGPException, KeyRingException, IOException {
        Utils.v(TAG, "signKey()");

        PGPPublicKey signedKey = masterKey;
        if ( !signedIsMaster) {
            signedKey = subKey;
        }

        PGPSignatureGenerator sGen
                = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(
                        algorithm, PGPUtil.SHA512).setProvider(BOUNCY_CASTLE_PROVIDER));
        sGen.init(certificationType, privateKey);

        PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
        if ( hashedSubpackets == null ) {
            Utils.v(TAG, "Generating generic hashed subpackets");


            // The issuer id comes from privateKey, since either side of the pair may be the
            // signer.
            spGen.setIssuerKeyID(true, privateKey.getKeyID());
            PGPSignatureSubpacketVector packetVector = spGen.generate();
            sGen.setHashedSubpackets(packetVector);
        } else {
            Utils.v(TAG, "Using provided hashed subpackets");
            sGen.setHashedSubpackets(hashedSubpackets);
        }


        // Both keys go into the hash, master first, so the signature covers the pair; it is
        // attached only to signedKey.
        PGPSignature sig = sGen.generateCertification(masterKey, subKey);
        return PGPPublicKey.addCertification(signedKey, sig);
    }
    /**
     * Uses the new key pair's private and public parts as the subkey side.
     */
    PGPSignature generatePrimaryKeyBinding(PGPKeyPair encKeyPair, PGPPublicKey masterKey) throws SignatureException, PGPException, KeyRingException, IOException {
        return generatePrimaryKeyBinding(encKeyPair.getPrivateKey(), encKeyPair.getPublicKey(), masterKey);
    }
    /**
     * Makes the subkey's signature over master and subkey, with the subkey as issuer and its own
     * algorithm; the signature is returned unattached, so the caller decides where it goes.
     */
    PGPSignature generatePrimaryKeyBinding(PGPPrivateKey privateKey, PGPPublicKey subKey, PGPPublicKey masterKey) throws SignatureException, PGPException, KeyRingException, IOException {

        int certificationType = PGPSignature.PRIMARYKEY_BINDING;

        PGPSignatureGenerator sGen
                = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(
                        subKey.getAlgorithm(), PGPUtil.SHA512).setProvider(BOUNCY_CASTLE_PROVIDER));
        sGen.init(certificationType, privateKey);

        PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();

        spGen.setIssuerKeyID(true, subKey.getKeyID());
        PGPSignatureSubpacketVector packetVector = spGen.generate();
        sGen.setHashedSubpackets(packetVector);


        return sGen.generateCertification(masterKey, subKey);
    }
    /**
     * Marks an already-fetched certification row as revoked, with verified set to 1, then adds
     * revocation signatures to the signed key's ring file for each listed user ID.
     */
    ContentValues revokeCertification(ContentValues certification, PGPPrivateKey privateKey, PGPSecretKey signingKey, List<String> userIds, ContentValues signedKeyValues, boolean isSecretKeyRing, long creation, long expires) throws SignatureException, PGPException, KeyRingException, IOException {
        Utils.v(TAG, "revokeCertification()");

        ContentValues revoked = revokeCertification(certification, Long.toHexString(signingKey.getKeyID()), signedKeyValues.getAsString("keyid"), 1, creation, expires);

        addRevocationSignatures(privateKey, signingKey, userIds, signedKeyValues, isSecretKeyRing);

        return revoked;
    }
    /**
     * Same as the overload above, but the certification row is looked up from the signing and
     * signed key ids.
     */
    ContentValues revokeCertification(PGPPrivateKey privateKey, PGPSecretKey signingKey, List<String> userIds, ContentValues signedKeyValues, boolean isSecretKeyRing, long creation, long expires) throws SignatureException, PGPException, KeyRingException, IOException {
        Utils.v(TAG, "revokeCertification()");

        ContentValues certification = revokeCertification(Long.toHexString(signingKey.getKeyID()), signedKeyValues.getAsString("keyid"), 1, creation, expires);

        addRevocationSignatures(privateKey, signingKey, userIds, signedKeyValues, isSecretKeyRing);

        return certification;
    }
    /**
     * getCertificationsFor(signingKeyId) returns rows keyed by certified key id, so
     * get(signedKeyId) finds the row from this signer for that key, or null.
     */
    ContentValues revokeCertification(String signingKeyId, String signedKeyId, int verified, long creation, long expires) throws PGPException, KeyRingException {
        Utils.v(TAG, "revokeCertification()");

        Map<String, ContentValues> certifications = getCertificationsFor(signingKeyId);
        ContentValues certification = certifications.get(signedKeyId);
        return revokeCertification(certification, signingKeyId, signedKeyId, verified, creation, expires);
    }
    /**
     * Three outcomes: a known certification row is flagged revoked; otherwise an unverified row
     * for the pair is flagged revoked; and if neither exists a new revoked row is inserted. In
     * every case the row involved is returned.
     */
    ContentValues revokeCertification(ContentValues certification, String signingKeyId, String signedKeyId, int verified, long creation, long expires) throws PGPException, KeyRingException {
        Utils.v(TAG, "revokeCertification()");
        ContentValues cert = null;
        if ( certification != null ) {

            // An already-revoked row is not written again.
            if ( certification.getAsInteger("revoked") != 1 ) {
                certification.put("revoked", 1);
                updateCertification(certification);
            } else {
                Utils.d(TAG, "I already know about this certification revocation");
            }
            cert = certification;
        } else {
            Utils.d(TAG, "Could not find a verified certification.");
            // getUnverifiedCertifications also keys its map by certified key id, so the same
            // lookup by signedKeyId applies.
            Map<String, ContentValues> unverifiedCertifications = getUnverifiedCertifications(signingKeyId);
            cert = unverifiedCertifications.get(signedKeyId);
            if ( cert == null ) {

                Utils.w(TAG, "I have never seen a certification by: " + signingKeyId + " for: " + signedKeyId);
                // Inserts a revoked DEFAULT_CERTIFICATION row with the given verified flag and
                // times, so the revocation is remembered even though no certification was recorded
                // before.
                cert = insertCertification(signingKeyId, signedKeyId, PGPSignature.DEFAULT_CERTIFICATION, verified, true, creation, expires);
            } else {
                Utils.d(TAG, "I have an unverified revocation certification");

                if ( cert.getAsInteger("revoked") != 1 ) {
                    Utils.d(TAG, "Updating unverified certification to revoked");
                    cert.put("revoked", 1);
                    updateCertification(cert);
                }
            }
        }
        return cert;
    }
    /**
     * Adds a CERTIFICATION_REVOCATION by signingKey for each of its certifications found on the
     * listed user IDs of the signed master key, writing the ring file after each one;
     * isSecretKeyRing picks which ring type is loaded and rewritten.
     */
    void addRevocationSignatures(PGPPrivateKey privateKey, PGPSecretKey signingKey, List<String> userIds, ContentValues signedKeyValues, boolean isSecretKeyRing) throws SignatureException, PGPException, KeyRingException, IOException {

        Utils.v(TAG, "addRevocationSignatures()");

        Utils.d(TAG,  "adding revocation signatures to certificate");
        String signedIdentity = signedKeyValues.getAsString("identity");
        String signedKeyId = signedKeyValues.getAsString("keyid");

        if ( isSecretKeyRing ) {

            PGPSecretKey signedKey = getMasterFromPrivateCertificate(signedIdentity, signedKeyId);
            PGPPublicKey signedPublicKey = signedKey.getPublicKey();

            for ( String userId : userIds ) {
                // The iterator walks the signatures of the key as loaded before the loop;
                // signedKey is replaced after each revocation, but the walk continues over the
                // original signatures, so each matching certification gets its own revocation.
                Iterator<PGPSignature> sigs = signedPublicKey.getSignaturesForID(userId);
                while ( sigs.hasNext() ) {
                    PGPSignature sig = sigs.next();
                    int sigType = sig.getSignatureType();
                    boolean revokingThis = false;
                    // Only the four user-ID certification types count, and only when issued by
                    // signingKey; earlier revocations and certifications by other keys are left
                    // alone.
                    if ( sigType == PGPSignature.NO_CERTIFICATION || sigType == PGPSignature.DEFAULT_CERTIFICATION || sigType == PGPSignature.POSITIVE_CERTIFICATION || sigType == PGPSignature.CASUAL_CERTIFICATION ) {
                        if ( sig.getKeyID() == signingKey.getKeyID() ) {
                            revokingThis = true;
                        }
                    }
                    if ( revokingThis ) {
                        signedKey = signKey(privateKey, signingKey, signedKey, userId, PGPSignature.CERTIFICATION_REVOCATION);
                        updateCertificate(signedKey, signedIdentity, signedKeyId);
                    }
                }
            }
        } else {

            // Public-ring branch; same matching rules as the secret branch, with the public key
            // loaded directly.
            PGPPublicKey signedKey = getMasterFromPublicCertificate(signedIdentity, signedKeyId);
            for ( String userId : userIds ) {
                Iterator<PGPSignature> sigs = signedKey.getSignaturesForID(userId);
                while ( sigs.hasNext() ) {
                    PGPSignature sig = sigs.next();
                    int sigType = sig.getSignatureType();
                    boolean revokingThis = false;
                    if ( sigType == PGPSignature.NO_CERTIFICATION || sigType == PGPSignature.DEFAULT_CERTIFICATION || sigType == PGPSignature.POSITIVE_CERTIFICATION || sigType == PGPSignature.CASUAL_CERTIFICATION ) {
                        if ( sig.getKeyID() == signingKey.getKeyID() ) {
                            revokingThis = true;
                        }
                    }
                    if ( revokingThis ) {
                        signedKey = signKey(privateKey, signingKey, signedKey, userId, PGPSignature.CERTIFICATION_REVOCATION);
                        updateCertificate(signedKey, signedIdentity, signedKeyId);
                    }
                }
            }
        }
    }
    /**
     * Returns every signature of signatureType on targetKey issued by the given key id; none gives
     * an empty list, never null.
     */
    List<PGPSignature> getCertification(PGPPublicKey targetKey, long signingKey, int signatureType) {

        Utils.v(TAG, "getCertification()");

        Utils.d(TAG, "Looking for a signature of type: " + signatureType + " by " + Long.toHexString(signingKey)
                + " on " +  Long.toHexString(targetKey.getKeyID()));
        List<PGPSignature> sigs = new ArrayList<PGPSignature>();
        Iterator iter = targetKey.getSignaturesOfType(signatureType);
        while ( iter.hasNext() ) {
            PGPSignature sig = (PGPSignature)iter.next();
            if ( sig.getKeyID() == signingKey ) {
                sigs.add(sig);
            }
        }
        Utils.d(TAG, "I found " + sigs.size() + " signatures");
        return sigs;
    }
    /**
     * Finds the newest valid certification by signingKey for userId on master: every signature on
     * the key issued by that key id is checked with validateSignature, which fails for signatures
     * not made over that user ID, and the one with the latest creation time wins. Null when none
     * validates.
     */
    PGPSignature getCertification(PGPPublicKey master, String userId, PGPPublicKey signingKey) throws KeyRingException {
        Utils.v(TAG, "getCertification()");

        Utils.d(TAG, "Looking for a signature on master key: " + Long.toHexString(master.getKeyID()) + ": and userId: " + userId
                + " by key: " + Long.toHexString(signingKey.getKeyID()));
        PGPSignature mostRecentSig = null;
        long mostRecentCreationTime = 0;
        Iterator iter = master.getSignatures();
        while ( iter.hasNext() ) {
            PGPSignature sig = (PGPSignature)iter.next();
            if ( sig.getKeyID() == signingKey.getKeyID() ) {

                if ( validateSignature(sig, master, userId, signingKey) ) {
                    // Strictly newer wins, so among equal creation times the first one found is
                    // kept.
                    if ( sig.getCreationTime().getTime() > mostRecentCreationTime ) {
                        mostRecentSig = sig;
                        mostRecentCreationTime = sig.getCreationTime().getTime();
                        Utils.d(TAG, "Found a signature with creation time: " + mostRecentCreationTime);
                    }
                }
            }
        }
        return mostRecentSig;
    }
    /**
     * Merges a new subkey into the stored ring file: a secret ring requires the new key as a
     * secret key and throws otherwise, a public ring takes the public key, and a secret key ring
     * arriving for a public entry is skipped with a log line.
     */
    void addSubkeyToCertificate(PGPKeyRing keyring, long keyId, String identity, String masterKeyId,  boolean isSecretKeyRing) throws PGPException, KeyRingException, IOException {
        Utils.v(TAG, "addSubkeyToCertificate()");

        if ( isSecretKeyRing ) {
            Utils.d(TAG, "This is a new subkey for a private identity of mine");
            if ( keyring instanceof PGPSecretKeyRing ) {
                addSubkeyToCertificate((PGPSecretKeyRing)keyring, keyId, identity, masterKeyId);
            } else {
                throw new KeyRingException("This is a secret key ring and there is a new subkey, but I only have the public portion");
            }
        } else {

            if ( keyring instanceof PGPPublicKeyRing ) {
                addSubkeyToCertificate((PGPPublicKeyRing)keyring, keyId, identity, masterKeyId);
            } else {
                Utils.d(TAG, "No need to manually add subkey to keyring, as this was a previously public key ring that is being made into a secret one");
            }
        }
    }
    /**
     * Reads the stored ring, copies in the subkey with that id from newKeyring, and rewrites the
     * file; insertPublicKey replaces a key with the same id or adds it.
     */
    void addSubkeyToCertificate(PGPPublicKeyRing newKeyring, long subKeyId, String identity, String masterKeyId) throws PGPException, KeyRingException, IOException {
        Utils.v(TAG, "addSubkeyToCertificate()");

        PGPPublicKeyRing oldKeyring = getPublicCertificate(getKeyRingFileName(identity, masterKeyId, true));
        PGPPublicKey subkey = newKeyring.getPublicKey(subKeyId);
        oldKeyring = PGPPublicKeyRing.insertPublicKey(oldKeyring, subkey);
        writeCertificate(oldKeyring, identity, masterKeyId);
    }
    /**
     * Secret-ring twin of the overload above, using insertSecretKey.
     */
    void addSubkeyToCertificate(PGPSecretKeyRing newKeyring, long subKeyId, String identity, String masterKeyId) throws PGPException, KeyRingException, IOException {
        Utils.v(TAG, "addSubkeyToCertificate()");

        PGPSecretKeyRing oldKeyring = getPrivateCertificate(getKeyRingFileName(identity, masterKeyId, true));
        PGPSecretKey subkey = newKeyring.getSecretKey(subKeyId);
        oldKeyring = PGPSecretKeyRing.insertSecretKey(oldKeyring, subkey);
        writeCertificate(oldKeyring, identity, masterKeyId);
    }
    /**
     * Removes one certification by signingKey on signedUserId, the newest valid one as chosen by
     * getCertification, from the master key and rewrites the ring file; if none is found it logs
     * and returns without writing.
     */
    void removeCertificationFromCertificate(String identity, String keyid, PGPPublicKey signingKey, String signedUserId, boolean isSecretKeyRing) throws PGPException, KeyRingException {
        Utils.v(TAG, "removeCertificationFromCertificate()");

        if ( isSecretKeyRing ) {
            PGPSecretKey secretKey = getMasterFromPrivateCertificate(identity, keyid);
            PGPPublicKey masterKey = secretKey.getPublicKey();
            PGPSignature sig = getCertification(masterKey, signedUserId, signingKey);
            if ( sig == null ) {
                Utils.w(TAG, "Unable to find any such certification for userId: " + signedUserId + " of identity: " + identity
                        + " signed by: " + Long.toHexString(signingKey.getKeyID()));
                return;
            }
            Utils.d(TAG, "Found signature; removing it from certificate");
            masterKey = PGPPublicKey.removeCertification(masterKey, sig);
            secretKey = PGPSecretKey.replacePublicKey(secretKey, masterKey);
            updateCertificate(secretKey, identity, keyid);
        } else {
            PGPPublicKey masterKey = getMasterFromPublicCertificate(identity, keyid);
            PGPSignature sig = getCertification(masterKey, signedUserId, signingKey);
            if ( sig == null ) {
                Utils.w(TAG, "Unable to find any such certification for userId: " + signedUserId + " of identity: " + identity
                        + " signed by: " + Long.toHexString(signingKey.getKeyID()));
                return;
            }
            Utils.d(TAG, "Found signature; removing it from certificate");
            masterKey = PGPPublicKey.removeCertification(masterKey, sig);
            updateCertificate(masterKey, identity, keyid);
        }
    }
    /**
     * Reads the stored secret ring, puts key in with insertSecretKey, which replaces a key with
     * the same id, and rewrites the file; IOException is reported as KeyRingException.
     */
    void updateCertificate(PGPSecretKey key, String identity, String masterKeyId) throws PGPException, KeyRingException {
        Utils.v(TAG, "updateCertificate()");

        try {
            File keyringFile = getKeyRingFileName(identity, masterKeyId, true);
            PGPSecretKeyRing keyring = getPrivateCertificate(keyringFile);
            keyring = PGPSecretKeyRing.insertSecretKey(keyring, key);
            writeCertificate(keyring, identity, masterKeyId);
        } catch ( IOException e ) {
            throw new KeyRingException("Unable to write certificate file: " + e.getMessage(), e);
        }

    }
    /**
     * Public-ring shortcut.
     */
    void updateCertificate(PGPPublicKey key, String identity, String keyid) throws PGPException, KeyRingException {
        updateCertificate(key, identity, keyid, false);
    }
    /**
     * Stores an updated public key: in a secret ring the secret key with the same id gets this
     * public part, while in a public ring the key is inserted directly, replacing one with the
     * same id.
     */
    void updateCertificate(PGPPublicKey key, String identity, String masterKeyId, boolean isSecretKeyRing) throws PGPException, KeyRingException {
        Utils.v(TAG, "updateCertificate()");

        try {
            File keyringFile = getKeyRingFileName(identity, masterKeyId, true);
            PGPKeyRing keyring;
            if ( isSecretKeyRing ) {
                PGPSecretKeyRing secretKeyRing = getPrivateCertificate(keyringFile);
                PGPSecretKey secretKey = secretKeyRing.getSecretKey(key.getKeyID());
                secretKey = PGPSecretKey.replacePublicKey(secretKey, key);
                keyring = PGPSecretKeyRing.insertSecretKey(secretKeyRing, secretKey);
            } else {
                PGPPublicKeyRing publicKeyRing = getPublicCertificate(keyringFile);
                keyring = PGPPublicKeyRing.insertPublicKey(publicKeyRing, key);
            }
            writeCertificate(keyring, identity, masterKeyId);
        } catch ( IOException e ) {
            throw new KeyRingException("Unable to write certificate file: " + e.getMessage(), e);
        }
    }
    void updateCertificate(PGPSignature sig, String identity, String keyid) throws PGPException, KeyRingException {
        updateCertificate(sig, identity, keyid, false);
    }
    /**
     * Replaces this signer's signatures of this type on the master key with sig: existing ones of
     * sig's type issued by the same key id are removed first, then sig is added and the ring file
     * rewritten.
     */
    void updateCertificate(PGPSignature sig, String identity, String keyid, boolean isSecretKeyRing) throws PGPException, KeyRingException {
        Utils.v(TAG, "updateCertificate()");

        long signingId = sig.getKeyID();
        PGPSecretKey secretKey = null;
        PGPPublicKey existingKey = null;
        if ( isSecretKeyRing ) {

            secretKey = getMasterFromPrivateCertificate(identity, keyid);
            existingKey = secretKey.getPublicKey();
        } else {
            existingKey = getMasterFromPublicCertificate(identity, keyid);
        }
        // A null master means the ring file held no master key, which is reported rather than
        // passed on.
        if ( existingKey == null ) {
            throw new KeyRingException("I am supposed to update a signature on a master key I cannot locate in certificate for identity: " + identity);
        }
        Iterator sigs = existingKey.getSignaturesOfType(sig.getSignatureType());
        if ( sigs != null ) {
            while ( sigs.hasNext() ) {
                PGPSignature existingSig = (PGPSignature)sigs.next();
                if ( existingSig.getKeyID() == signingId ) {
                    Utils.d(TAG, "Removing existing signature on key");
                    existingKey = PGPPublicKey.removeCertification(existingKey, existingSig);
                }
            }
        }
        Utils.d(TAG, "Adding updated signature to key");
        existingKey = PGPPublicKey.addCertification(existingKey, sig);
        if ( isSecretKeyRing ) {

            secretKey = PGPSecretKey.replacePublicKey(secretKey, existingKey);
            updateCertificate(secretKey, identity, keyid);
        } else {
            updateCertificate(existingKey, identity, keyid);
        }
    }
    void updateCertificate(PGPSignature sig, String userId, String identity, String keyid, boolean isSecretKeyRing) throws PGPException, KeyRingException {
        updateCertificate(sig, userId, identity, keyid, isSecretKeyRing, true);
    }
    /**
     * Adds sig under userId on the master key and rewrites the ring file; when delete is true,
     * older signatures on that ID from the same signer are removed first, as decided by the two
     * checks in the loop.
     */
    void updateCertificate(PGPSignature sig, String userId, String identity, String keyid, boolean isSecretKeyRing, boolean delete) throws PGPException, KeyRingException {
        Utils.v(TAG, "updateCertificate()");

        long signingId = sig.getKeyID();
        PGPSecretKey secretKey = null;
        PGPPublicKey existingKey = null;
        if ( isSecretKeyRing ) {

            secretKey = getMasterFromPrivateCertificate(identity, keyid);
            existingKey = secretKey.getPublicKey();
        } else {
            existingKey = getMasterFromPublicCertificate(identity, keyid);
        }
        if ( existingKey == null ) {
            throw new KeyRingException("I am supposed to update a signature on a master key I cannot locate in certificate for identity: " + identity);
        }
        if ( delete ) {
            Iterator<PGPSignature> sigs = existingKey.getSignaturesForID(userId);
            if ( sigs != null ) {
                while (sigs.hasNext()) {
                    PGPSignature existingSig = sigs.next();
                    if ( existingSig.getKeyID() == signingId ) {

                        // Together these two checks remove an old signature only when it and sig
                        // are of the same kind: both revocations, or both non-revocations. So a
                        // new certification never removes an existing revocation, and a new
                        // revocation never removes the certification it revokes.
                        if ( existingSig.getSignatureType() != PGPSignature.CERTIFICATION_REVOCATION || sig.getSignatureType() == PGPSignature.CERTIFICATION_REVOCATION ) {
                            if ( existingSig.getSignatureType() == PGPSignature.CERTIFICATION_REVOCATION || sig.getSignatureType() != PGPSignature.CERTIFICATION_REVOCATION ) {
                                Utils.d(TAG, "Removing existing signature on key");
                                existingKey = PGPPublicKey.removeCertification(existingKey, userId, existingSig);
                            }
                        }
                    }
                }
            }
        }

        Utils.d(TAG, "Adding updated signature to key");
        // Added after the removals, so the new signature is never among those deleted.
        existingKey = PGPPublicKey.addCertification(existingKey, userId, sig);
        if ( isSecretKeyRing ) {

            secretKey = PGPSecretKey.replacePublicKey(secretKey, existingKey);
            updateCertificate(secretKey, identity, keyid);
        } else {
            updateCertificate(existingKey, identity, keyid);
        }
    }
    /**
     * Like the master-key form, but works on the given key, which may be a subkey; in a secret
     * ring the matching secret key is looked up by that key's id before the public part is
     * replaced.
     */
    void updateCertificate(PGPSignature sig, PGPPublicKey existingKey, String identity, String keyid, boolean isSecretKeyRing) throws PGPException, KeyRingException {
        Utils.v(TAG, "updateCertificate()");

        long signingId = sig.getKeyID();

        Iterator sigs = existingKey.getSignaturesOfType(sig.getSignatureType());
        if ( sigs != null ) {
            while ( sigs.hasNext() ) {
                PGPSignature existingSig = (PGPSignature)sigs.next();
                if ( existingSig.getKeyID() == signingId ) {
                    Utils.d(TAG, "Removing existing signature on key");
                    existingKey = PGPPublicKey.removeCertification(existingKey, existingSig);
                }
            }
        }
        Utils.d(TAG, "Adding updated signature to key");
        existingKey = PGPPublicKey.addCertification(existingKey, sig);
        if ( isSecretKeyRing ) {

            PGPSecretKey secretKey = getKeyFromPrivateCertificate(identity, keyid, existingKey.getKeyID());
            secretKey = PGPSecretKey.replacePublicKey(secretKey, existingKey);
            updateCertificate(secretKey, identity, keyid);
        } else {
            updateCertificate(existingKey, identity, keyid);
        }
    }
    /**
     * Inserts a key row that is not marked revoked.
     */
    void insertKey(String identity, String keyId, String masterKeyId, int type, int algorithm, int bitStrength, int trust, int validity, long created, long expires, int keyFlags, boolean canCertify, boolean canSign, boolean canEncrypt, String fingerprint, String ecCurve) {
        insertKey(identity, keyId, masterKeyId, type, algorithm, bitStrength, trust, validity, created, expires, keyFlags, canCertify, canSign, canEncrypt, fingerprint, ecCurve, false);
    }
    /**
     * Builds a key row from the given fields and inserts it at keys/keyid/public|private/<keyId>,
     * choosing public when type is 0, the same test updateKey uses.
     */
    void insertKey(String identity, String keyId, String masterKeyId, int type, int algorithm, int bitStrength, int trust, int validity, long created, long expires, int keyFlags, boolean canCertify, boolean canSign, boolean canEncrypt, String fingerprint, String ecCurve, boolean isRevoked) {

        Utils.v(TAG, "insertKey()");

        ContentValues values = new ContentValues();
        values.put("identity", identity);
        values.put("keyid", keyId);
        values.put("type", type);
        values.put("algorithm", algorithm);
        values.put("bitStrength", bitStrength);
        values.put("trustLevel", trust);
        values.put("validity", validity);
        values.put("created", created);
        values.put("expires", expires);
        values.put("keyFlags", keyFlags);
        values.put("fingerprint", fingerprint);
        values.put("eccurve", ecCurve);
        // Booleans are stored as 1 or 0.
        if ( canCertify ) {
            values.put("canCertify", 1);
        } else {
            values.put("canCertify", 0);
        }
        if ( canSign ) {
            values.put("canSign", 1);
        } else {
            values.put("canSign", 0);
        }
        if ( canEncrypt ) {
            values.put("canEncrypt", 1);
        } else {
            values.put("canEncrypt", 0);
        }
        // revoked is written only when true; otherwise the column is left out of the insert
        // entirely.
        if ( isRevoked ) {
            values.put("revoked", 1);
        }
        // A null or empty masterKeyId leaves the column out, which is how master rows are stored;
        // ensureDbV4Data reads that missing value as meaning the row is a master key.
        if ( masterKeyId != null && masterKeyId.length() > 0 ) {
            values.put("masterKeyId", masterKeyId);
        }
        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("keyid");
        if ( type == 0 ) {
            builder.appendEncodedPath("public");
        } else {
            builder.appendEncodedPath("private");
        }
        // Unlike updateKey and getKey, the key id goes in without encoding here; for plain hex ids
        // both give the same URI.
        builder.appendEncodedPath(keyId);
        Uri insertUri = builder.build();
        Utils.d(TAG, "Uri for creating key: " + insertUri);
        getContentResolver().insert(insertUri, values);
    }
    /**
     * Looks up the certification row at certifications/keys/<certifier>/<certified>, with both ids
     * in hex, and returns the first row or null.
     */
    ContentValues getCertification(long certifierId, long certifiedId, int type) {

        Utils.v(TAG, "getCertification()");

        String[] projection = KeyRingProvider.Certifications.ALL_COLUMNS;
        ContentValues values = null;
        Uri.Builder builder = KeyRingProvider.Certifications.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("keys");
        builder.appendPath(Long.toHexString(certifierId));
        builder.appendPath(Long.toHexString(certifiedId));
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());

        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            if ( c != null && c.moveToFirst() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                StringBuilder sb = new StringBuilder();
                DatabaseUtils.dumpCursor(c, sb);
                Utils.v(TAG, sb.toString());
            }
        } finally {
            if ( c != null ) c.close();
        }
        return values;
    }

    Map<String, ContentValues> getCertificationsOf(long masterKeyId) {

        return getCertificationsOf(Long.toHexString(masterKeyId));
    }

    /**
     * Returns the certifications made on masterKeyId, keyed by certifier id, so each certifier
     * appears once; if the provider returns two rows from the same certifier, the later row
     * replaces the earlier one. calculateValidity reads each row's trustLevel as the weight of
     * that certification.
     */
    Map<String, ContentValues> getCertificationsOf(String masterKeyId) {
        Utils.v(TAG, "getCertificationsOf()");

        HashMap<String, ContentValues> certifications = new HashMap<String, ContentValues>();
        String[] projection = { "_id", "certifierKeyId", "certifiedKeyId", "type", "verified", "revoked", "created", "expires", "lastModifed", "revoked", "keyRevoked", "trustLevel", "identity" };
        Uri.Builder builder = KeyRingProvider.Certifications.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("ofkey");
        builder.appendPath(masterKeyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());
            ContentValues values = null;
            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                certifications.put(values.getAsString("certifierKeyId"), values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return certifications;
    }
    Map<String, ContentValues> getUnverifiedCertifications(long masterKeyId) {
        return getUnverifiedCertifications(Long.toHexString(masterKeyId));
    }
    /**
     * Returns unverified certification rows from certifications/unverified/<id>, keyed by
     * certified key id; revokeCertification passes the signing key id and looks results up by the
     * signed key id.
     */
    Map<String, ContentValues> getUnverifiedCertifications(String masterKeyId) {
        Utils.v(TAG, "getUnverifiedCertifications()");

        HashMap<String, ContentValues> certifications = new HashMap<String, ContentValues>();
        String[] projection = { "_id", "certifierKeyId", "certifiedKeyId", "type", "verified", "revoked", "created", "expires", "lastModifed", "revoked", "verified", "trustLevel", "identity" };
        Uri.Builder builder = KeyRingProvider.Certifications.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("unverified");
        builder.appendPath(masterKeyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());
            ContentValues values = null;
            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                certifications.put(values.getAsString("certifiedKeyId"), values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return certifications;
    }
    Map<String, ContentValues> getCertificationsFor(long masterKeyId) {
        return getCertificationsFor(Long.toHexString(masterKeyId));
    }
    /**
     * Returns the certifications made by masterKeyId, keyed by certified key id, so each certified
     * key appears once and a later row replaces an earlier one.
     */
    Map<String, ContentValues> getCertificationsFor(String masterKeyId) {
        Utils.v(TAG, "getCertificationsFor()");

        HashMap<String, ContentValues> certifications = new HashMap<String, ContentValues>();
        String[] projection = { "_id", "certifierKeyId", "certifiedKeyId", "type", "verified", "revoked", "created", "expires", "lastModifed", "revoked", "keyRevoked", "trustLevel", "identity" };
        Uri.Builder builder = KeyRingProvider.Certifications.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("forkey");
        builder.appendPath(masterKeyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());
            ContentValues values = null;
            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                certifications.put(values.getAsString("certifiedKeyId"), values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return certifications;
    }
    /**
     * Deletes, via the ofkey path, every certification row for this master key and logs the count.
     */
    void deleteCertificationsOf(String masterKeyId) {
        Utils.v(TAG, "deleteCertificationsOf()");

        Uri.Builder builder = KeyRingProvider.Certifications.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("ofkey");
        builder.appendPath(masterKeyId);
        Uri uri = builder.build();
        Utils.d(TAG, "Querying with URI: " + uri.toString());

        int num = getContentResolver().delete(builder.build(), null, null);
        Utils.i(TAG, "Deleted " + num + " certifications of: " + masterKeyId);
    }

    /**
     * Inserts a certification that is not revoked.
     */
    ContentValues insertCertification(String signingKeyId, String signedKeyId, int type, int verified, long creation, long expires) {
        return insertCertification(signingKeyId, signedKeyId, type, verified, false, creation, expires);
    }
    /**
     * Inserts a certification row at certifications/keys/<signing>/<signed> and returns the
     * inserted values; they contain no row id, so the result cannot be passed to
     * deleteCertification(ContentValues).
     */
    ContentValues insertCertification(String signingKeyId, String signedKeyId, int type, int verified, boolean revoked, long creation, long expires) {
        Utils.v(TAG, "insertCertification()");

        ContentValues values = new ContentValues();
        values.put("certifierKeyId", signingKeyId);
        values.put("certifiedKeyId", signedKeyId);
        values.put("type", type);
        values.put("verified", verified);
        values.put("expires", expires);
        values.put("created", creation);
        if ( revoked ) {
            values.put("revoked", 1);
        } else {
            values.put("revoked", 0);
        }
        Uri.Builder builder = KeyRingProvider.Certifications.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("keys");
        builder.appendPath(signingKeyId);
        builder.appendPath(signedKeyId);
        Uri insertUri = builder.build();
        Utils.d(TAG, "URI for creating certification: " + insertUri.toString());
        getContentResolver().insert(insertUri, values);
        return values;
    }
    /**
     * Writes a certification row back, keyed by its certifier and certified ids; when the map came
     * from a query with trustLevel or identity, those two and keyRevoked are dropped from a copy
     * before the update, and the caller's map is left as it was.
     */
    void updateCertification(ContentValues values) {
        Utils.v(TAG, "updateCertification()");

        ContentValues toUpdate = values;
        if ( values.containsKey("trustLevel") || values.containsKey("identity") ) {
            toUpdate = new ContentValues();
            toUpdate.putAll(values);
            toUpdate.remove("trustLevel");
            toUpdate.remove("identity");
            toUpdate.remove("keyRevoked");
        }
        Uri.Builder builder = KeyRingProvider.Certifications.CONTENT_URI.buildUpon();

        builder.appendEncodedPath("keys");
        // The path is built from the original map, so both id columns must be present whether or
        // not a copy was made.
        builder.appendPath(values.getAsString("certifierKeyId"));
        builder.appendPath(values.getAsString("certifiedKeyId"));
        Uri uri = builder.build();

        int num = getContentResolver().update(uri, toUpdate, null, null);
        if ( num != 1 ) {
            Utils.w(TAG, "I updated certification: certifier: " + values.getAsString("certifierKeyId") +
                    ", certified: " + values.getAsString("certifiedKeyId") + " and expected only one updated entry, but got: " + num);
        }
    }
    /**
     * Deletes by row id, so values must carry _id, as rows read back from the provider do.
     */
    void deleteCertification(ContentValues values) {
        Utils.v(TAG, "deleteCertification()");

        Uri.Builder builder = KeyRingProvider.Certifications.CONTENT_URI.buildUpon();
        builder.appendEncodedPath(values.getAsString("_id"));
        if ( getContentResolver().delete(builder.build(), null, null) != 1 ) {
            Utils.w(TAG, "Unable to delete certification: certifier: " + values.getAsString("certifierKeyId") +
                    ", certified: " + values.getAsString("certifiedKeyId"));
        }
    }
    /**
     * Deletes the certification for a certifier and certified pair; a count other than one is only
     * logged.
     */
    void deleteCertification(String certifier,  String certified) {
        Utils.v(TAG, "deleteCertification()");

        Uri.Builder builder = KeyRingProvider.Certifications.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("keys");
        builder.appendPath(certifier);
        builder.appendPath(certified);
        if ( getContentResolver().delete(builder.build(), null, null) != 1 ) {
            Utils.w(TAG, "Unable to delete certification: certifier: " + certifier +
                    ", certified: " + certified);
        }
    }
    /**
     * Looks up one user ID of a key at userids/<userId>/keyid/<hex id>; appendPath encodes the
     * user ID so spaces, slashes and other reserved characters stay inside one path segment.
     * Returns the first row or null.
     */
    ContentValues getUserId(long keyId, String userId) {

        Utils.v(TAG, "getUserId()");

        String[] projection = KeyRingProvider.UserIds.ALL_COLUMNS;
        ContentValues values = null;
        Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        builder.appendPath(userId);
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath(Long.toHexString(keyId));
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            if ( c != null && c.moveToFirst() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                StringBuilder sb = new StringBuilder();
                DatabaseUtils.dumpCursor(c, sb);
                Utils.v(TAG, sb.toString());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return values;
    }
    /**
     * Updates a user-ID row by its _id, so values must come from a query; the whole map is
     * written.
     */
    void updateUserId(ContentValues values) {

        Utils.v(TAG, "updateUserId()");

        Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        builder.appendPath(values.getAsString("_id"));
        Uri uri = builder.build();

        Utils.d(TAG, "Updating: " + uri.toString());
        int num = getContentResolver().update(uri, values, null, null);
        if ( num != 1 ) {
            Utils.w(TAG, "I updated last accessed for this URI and expected only one updated entry, but got: " + num);
        }
    }
    /**
     * Records a user ID as revoked: an unknown ID is inserted already revoked, a known one is
     * updated with revoked set to 1 and isprimary overwritten with the passed flag.
     */
    void revokeUserId(long keyId, String userId, boolean isPrimary) {

        Utils.v(TAG, "revokeUserId()");

        ContentValues values = getUserId(keyId, userId);
        if ( values == null ) {
            Utils.d(TAG, "I don't know this user id yet");
            insertUserId(keyId, userId, isPrimary, true);
        } else {
            ContentValues revokedValues = new ContentValues();
            revokedValues.put("keyid", Long.toHexString(keyId));
            revokedValues.put("revoked", 1);
            revokedValues.put("userid", userId);
            if ( isPrimary ) {
                revokedValues.put("isprimary", 1);
            } else {
                revokedValues.put("isprimary", 0);
            }
            Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
            builder.appendPath(userId);
            builder.appendEncodedPath("keyid");
            builder.appendEncodedPath(Long.toHexString(keyId));
            Uri uri = builder.build();

            Utils.d(TAG, "Updating: " + uri.toString());
            int num = getContentResolver().update(uri, revokedValues, null, null);
            if ( num != 1 ) {
                Utils.w(TAG, "I updated last accessed for this URI and expected only one updated entry, but got: " + num);
            }
        }
    }
    /**
     * Deletes one user ID of a key; unlike the other deletes, only a count of zero is logged.
     */
    void deleteUserId(long keyId, String userId) {

        Utils.v(TAG, "deleteSecondaryUserId()");

        Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        builder.appendPath(userId);
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath(Long.toHexString(keyId));
        int num = getContentResolver().delete(builder.build(), null, null);
        if ( num == 0 ) {
            Utils.w(TAG, "Unable to delete userid: " + userId + " for key: " + Long.toHexString(keyId));
        }
    }
    /**
     * Deletes the key's primary user ID, expecting exactly one row, then all of its secondary
     * ones, logging both counts.
     */
    void deleteAllActiveUserIds(long keyId) {
        Utils.v(TAG, "deleteAllActiveUserIds()");

        Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("primary");
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath(Long.toHexString(keyId));
        int num = getContentResolver().delete(builder.build(), null, null);
        if ( num != 1 ) {
            Utils.w(TAG, "Tried to delete primary user id for: " + Long.toHexString(keyId) + " and I deleted " + num + " rows");
        }
        builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("secondary");
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath(Long.toHexString(keyId));
        num = getContentResolver().delete(builder.build(), null, null);
        Utils.d(TAG, "Deleted primary user id and " + num + " secondary user ids for: " + Long.toHexString(keyId));

    }
    /**
     * Deletes the user IDs of the master key and then those of each subkey found by
     * getAllSubkeysOfMasterKey; the subkey rows must still exist when this runs, or their user IDs
     * are not found and stay behind.
     */
    void deleteAllUserIds(String masterKeyId) {
        Utils.v(TAG, "deleteAllUserIds()");

        Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("all");
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath(masterKeyId);
        int num = getContentResolver().delete(builder.build(), null, null);
        Utils.i(TAG, "Deleted " + num + " user ids for: " + masterKeyId);

        List<ContentValues> subkeys = getAllSubkeysOfMasterKey(masterKeyId);
        for (ContentValues values : subkeys) {
            String subkeyId = values.getAsString("keyid");
            builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
            builder.appendEncodedPath("all");
            builder.appendEncodedPath("keyid");
            builder.appendEncodedPath(subkeyId);
            num = getContentResolver().delete(builder.build(), null, null);
            Utils.i(TAG, "Deleted " + num + " user ids for: " + subkeyId);
        }

    }
    /**
     * Inserts a user ID that is not revoked.
     */
    ContentValues insertUserId(long keyId, String userId, boolean isPrimary) {
        return insertUserId(keyId, userId, isPrimary, false);
    }
    /**
     * Inserts a user-ID row with its primary and revoked flags as 1 or 0 and returns the inserted
     * values, which hold no row id.
     */
    ContentValues insertUserId(long keyId, String userId, boolean isPrimary, boolean revoked) {

        Utils.v(TAG, "insertUserId: " + userId);

        ContentValues values = new ContentValues();
        values.put("keyid", Long.toHexString(keyId));
        values.put("userid", userId);
        if ( isPrimary ) {
            values.put("isprimary", 1);
        } else {
            values.put("isprimary", 0);
        }
        if ( revoked ) {
            values.put("revoked", 1);
        } else {
            values.put("revoked", 0);
        }
        Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        builder.appendPath(userId);
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath(Long.toHexString(keyId));
        Uri insertUri = builder.build();
        Utils.d(TAG, "URI for creating userid: " + insertUri.toString());
        getContentResolver().insert(insertUri, values);
        return values;
    }
    List<String> getSecondaryUserIds(long keyId) {

        return getSecondaryUserIds(Long.toHexString(keyId));
    }
    /**
     * Returns only the userid text of each secondary user ID of the key, in provider order.
     */
    List<String> getSecondaryUserIds(String keyId) {
        Utils.v(TAG, "getSecondaryUserIds()");

        ArrayList<String> userIds = new ArrayList<String>();
        String[] projection = KeyRingProvider.UserIds.ALL_COLUMNS;
        ContentValues values = null;
        Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("secondary");
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath(keyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());

            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                userIds.add(values.getAsString("userid"));
            }
        } finally {
            if ( c != null ) c.close();
        }
        return userIds;
    }

    /**
     * Same query as getSecondaryUserIds, but returns whole rows, including _id for updateUserId.
     */
    List<ContentValues> getSecondaryUserIdValues(String keyId) {
        Utils.v(TAG, "getSecondaryUserIdValues()");

        ArrayList<ContentValues> userIds = new ArrayList<ContentValues>();
        String[] projection = KeyRingProvider.UserIds.ALL_COLUMNS;
        ContentValues values = null;
        Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("secondary");
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath(keyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());
            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                userIds.add(values);
            }
        } finally {
            if ( c != null ) c.close();
        }
        return userIds;
    }
    List<String> getAllUserIds(long keyId, boolean showRevoked) {
        return getAllUserIds(Long.toHexString(keyId), showRevoked);
    }
    /**
     * showRevoked false reads the nonrevoked path, true the all path; only the userid text of each
     * row is returned.
     */
    List<String> getAllUserIds(String keyId, boolean showRevoked) {
        Utils.v(TAG, "getAllUserIds()");

        List<String> userIds = new ArrayList<String>();
        String[] projection = KeyRingProvider.UserIds.ALL_COLUMNS;
        ContentValues values = null;
        Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
        if ( showRevoked == false ) {
            builder.appendEncodedPath("nonrevoked");
        } else {
            builder.appendEncodedPath("all");
        }
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath(keyId);
        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            StringBuilder sb = new StringBuilder();
            DatabaseUtils.dumpCursor(c, sb);
            Utils.v(TAG, sb.toString());

            while ( c.moveToNext() ) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                userIds.add(values.getAsString("userid"));
            }
        } finally {
            if ( c != null ) c.close();
        }
        return userIds;
    }
    /**
     * Recomputes validity from each public master key's certifications using that key's own trust
     * level; keys at trust level 3, the level calculateValidity treats as the app's own private
     * keys, are skipped.
     */
    void recalculateAll(int marginalThreshhold, int completeThreshhold) {
        Utils.v(TAG, "recalculateAll()");


        List<ContentValues> masterKeys = getMasterKeys();
        for ( ContentValues masterKey : masterKeys ) {
            if ( masterKey.getAsInteger("trustLevel") != 3 ) {
                recalculateCertifications(masterKey.getAsString("keyid"), masterKey.getAsInteger("trustLevel"), false, marginalThreshhold, completeThreshhold);
            }
        }
    }
    /**
     * Visits every key certified by signingKeyId and recomputes its validity, telling
     * calculateValidity to use signerUsesTrust for this signer's certification, or to drop it when
     * ignoreSigner is true.
     */
    void recalculateCertifications(String signingKeyId, int signerUsesTrust, boolean ignoreSigner, int marginalThreshhold, int completeThreshhold) {
        Utils.v(TAG, "recalculateCertifications()");


        Map<String, ContentValues> certifications = getCertificationsFor(signingKeyId);
        for ( ContentValues certification : certifications.values() ) {
            Utils.d(TAG, "I have a certification for: " + certification.getAsString("certifiedKeyId"));
            ContentValues keyValues = getKey(certification.getAsString("certifiedKeyId"));
            recalculateValidity(keyValues, signingKeyId, signerUsesTrust, ignoreSigner, null, marginalThreshhold, completeThreshhold);
        }
    }

    /**
     * Recomputes one key's validity from all certifications made on it and writes the row back
     * only when the value changed, so unchanged keys cost no update.
     */
    void recalculateValidity(ContentValues keyValues, String signingKeyId, int signerUsesTrust, boolean ignoreSigner, ContentValues revokedCertification, int marginalThreshhold, int completeThreshhold) {
        Utils.v(TAG, "recalculateValidity()");


        Map<String, ContentValues> certificationsOf = getCertificationsOf(keyValues.getAsString("keyid"));
        int currValidity = keyValues.getAsInteger("validity");
        int newValidity = calculateValidity(certificationsOf, marginalThreshhold, completeThreshhold, signingKeyId, signerUsesTrust, ignoreSigner, revokedCertification);
        if ( newValidity != currValidity ) {
            Utils.i(TAG, "Master key with id: " + keyValues.getAsString("keyid") + ": had updated key validity. Was: " + currValidity + ": and it's now: " + newValidity);
            keyValues.put("validity", newValidity);
            updateKey(keyValues);
        }
    }
    /**
     * Plain count with no signer override and no certification being revoked.
     */
    int calculateValidity(Map<String, ContentValues> certifications, int threshholdMarginal, int threshholdComplete) {
        return calculateValidity(certifications, threshholdMarginal, threshholdComplete, null, -1, false, null);
    }
    /**
     * Turns certifications into a validity of 0, 1 or 2: a verified, unrevoked certifier at trust
     * 3 gives 2 at once; otherwise reaching either positive threshold gives 2, and any counted
     * certification short of that gives 1. With thresholds marginal 3 and complete 1, two complete
     * certifiers give 2, while two marginal ones and no complete one give 1.
     */
    int calculateValidity(Map<String, ContentValues> certifications, int threshholdMarginal, int threshholdComplete, String signerKeyId, int signerUsesTrust, boolean ignoreSigner, ContentValues revokedCertification) {

        Utils.v(TAG, "calculateValidity()");

        int validity = 0;
        int numComplete = 0;
        int numMarginal = 0;
        boolean atLeastOneCertification = false;
        for ( ContentValues certification : certifications.values() ) {

            // Unverified certifications never count.
            if ( certification.getAsInteger("verified") != 1 ) {
                continue;
            }




            String certifier = certification.getAsString("certifierKeyId");
            // The certification being revoked is matched by certifier id alone, so every
            // certification from that certifier in the map is skipped.
            if ( revokedCertification != null && certifier.equals(revokedCertification.getAsString("certifierKeyId")) ) {
                Utils.d(TAG, "This certification is being revoked and so will not count towards validity calculation");
                continue;
            }

            if ( certification.getAsInteger("revoked") == 1 ) {

                Utils.d(TAG, "Revoked certification; ignoring");
                continue;
            }

            int trustLevel = certification.getAsInteger("trustLevel");

            // For the signer under recalculation the stored trust is swapped for signerUsesTrust,
            // or the certification is dropped when the signer is being revoked or deleted.
            if ( signerKeyId != null && certifier.equals(signerKeyId) ) {

                if ( ignoreSigner ) {
                    Utils.d(TAG, "Signer is being revoked or deleted; ignoring this certification");
                    continue;
                } else {
                    Utils.d(TAG, "Signer's trust is being changed.");
                    trustLevel = signerUsesTrust;
                }
            }

            Utils.d(TAG, "Certifier: " + certifier + " using trust: " + trustLevel);

            // Trust 2 counts as complete and 1 as marginal; any other level apart from 3 adds
            // nothing, not even toward validity 1.
            if ( trustLevel == 2 ) {

                ++numComplete;
                atLeastOneCertification = true;
            } else if ( trustLevel == 1 ) {

                ++numMarginal;
                atLeastOneCertification = true;
            } else if ( trustLevel == 3 ) {

                Utils.i(TAG, "This is one of my private keys, so I trust it beyond all doubt.");
                validity = 2;
                // No later certification can change a validity of 2, so the loop stops here.
                break;
            }
        }
        if ( validity == 2 ) {
            // Already fully valid through one of my private keys
        } else if ( threshholdComplete > 0 && numComplete >= threshholdComplete ) {

            Utils.i(TAG, "There are " + numComplete + " certifications of complete trust, so this key's validity is also complete");
            validity = 2;
        } else if ( threshholdMarginal > 0 && numMarginal >= threshholdMarginal ) {

            Utils.i(TAG, "There are " + numMarginal + " certifications of marginal trust, so this key's validity can be considered complete");
            validity = 2;
        } else if ( atLeastOneCertification ) {

            Utils.i(TAG, "There was at least a single certification of marginal or complete trust, so this key's validity is considered marginal");
            validity = 1;
        }
        return validity;
    }
    /**
     * Returns creation time and expiry time in milliseconds, expiry being creation plus the key's
     * valid seconds: created at 1,000,000 ms with 86,400 valid seconds gives 87,400,000. An expiry
     * of 0 means the key never expires, and both entries stay 0 when there is no creation time.
     */
    long[] getExpiration(PGPPublicKey key) {
        Utils.v(TAG, "getExpiration()");


        long[] times = {0,0};
        long keyID = key.getKeyID();
        Date created = key.getCreationTime();
        if ( created != null ) {
            Utils.v(TAG, "Key was created on: " + created.getTime());

            times[0] = created.getTime();

            long validSeconds = key.getValidSeconds();
            Utils.v(TAG, "Validity in seconds: " + validSeconds );
            if ( validSeconds == 0 ) {

                Utils.i(TAG, "This key never expires: " + Long.toHexString(keyID));
            } else {
                times[1] =  times[0] + 1000*validSeconds;
                Utils.d(TAG, "Expiration in millis: " + times[1]);
            }
        } else {
            Utils.w(TAG, "No creation time provided for key: " + Long.toHexString(keyID));
        }

        return times;
    }
    /**
     * Reads times from a self-signature: the first entry is the signature's creation time, and the
     * key-expiration subpacket counts from the key's creation, so with a key created at 1,000,000
     * ms and 3,600 valid seconds the expiry is 4,600,000 ms whatever the signature's own date.
     */
    long[] getExpiration(PGPSignature sig, long keyCreationTime) {
        Utils.v(TAG, "getExpiration()");

        long[] times = {0,0};
        if ( sig.hasSubpackets() ) {
            PGPSignatureSubpacketVector subpackets = sig.getHashedSubPackets();
            if ( subpackets == null ) {
                Utils.w(TAG, "Strange... could not get subpackets for signature");
            } else {

                Date date = subpackets.getSignatureCreationTime();
                if ( date == null ) {
                    Utils.i(TAG, "No creation time available on signature");
                } else {

                    times[0] =  date.getTime();

                    // 0 means no expiration, and times[1] is then left at 0.
                    long validSeconds = subpackets.getKeyExpirationTime();
                    if ( validSeconds != 0 ) {
                        times[1] =  1000 * validSeconds + keyCreationTime;
                    }
                    Utils.v(TAG, "Signature was created on (millis): " +
                            times[0] + " and validity after key creation in seconds: " + validSeconds);
                }
            }

        } else {

            Utils.d(TAG, "No subpackets on signature, so no expiration");
        }
        return times;
    }

    /**
     * Like the overload above, but measures the expiration from the signature's own creation: a
     * signature from 5,000,000 ms with 3,600 valid seconds expires at 8,600,000 ms.
     */
    long[] getExpiration(PGPSignature sig) {
        Utils.v(TAG, "getExpiration()");

        long[] times = {0,0};
        if ( sig.hasSubpackets() ) {
            PGPSignatureSubpacketVector subpackets = sig.getHashedSubPackets();
            if ( subpackets == null ) {
                Utils.w(TAG, "Strange... could not get subpackets for signature");
            } else {

                Date date = subpackets.getSignatureCreationTime();
                if ( date == null ) {
                    Utils.i(TAG, "No creation time available on signature");
                } else {

                    times[0] =  date.getTime();

                    long validSeconds = subpackets.getKeyExpirationTime();
                    if ( validSeconds != 0 ) {
                        times[1] =  times[0] + 1000 * validSeconds;
                    }

                    Utils.v(TAG, "Signature was created on (millis): " +
                            times[0] + " and its validity in seconds: " + validSeconds);
                }
            }

        } else {

            Utils.d(TAG, "No subpackets on signature, so no expiration");
        }
        return times;
    }
    /**
     * Checks a signature made by signingKey over signingKey itself, such as a direct-key
     * signature; version 4 goes through the library, other versions are hashed by hand below. Any
     * exception is logged and reported as false.
     */
    boolean validateSignature(PGPSignature sig, PGPPublicKey signingKey) throws KeyRingException {

        Utils.v(TAG, "validateSignature()");

        int sigVersion = sig.getVersion();
        Utils.d(TAG, "Signature version: " + sigVersion);

        boolean verified = false;
        try {
            if ( sigVersion == 4 ) {

                sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(BOUNCY_CASTLE_PROVIDER), signingKey);
                verified = sig.verifyCertification(signingKey);

            } else {

                // The key packet body is hashed behind a 0x99 byte and a two-byte big-endian
                // length: a 269-byte body gives the bytes 0x01 and 0x0D before the payload.
                byte[] payload = signingKey.getPublicKeyPacket().getEncodedContents();
                PGPContentVerifierBuilder verifierBuilder = new JcaPGPContentVerifierBuilderProvider().setProvider(BOUNCY_CASTLE_PROVIDER).get(sig.getKeyAlgorithm(), sig.getHashAlgorithm());
                PGPContentVerifier verifier = verifierBuilder.build(signingKey);

                OutputStream out = verifier.getOutputStream();

                out.write((byte)0x99);
                out.write((byte)(payload.length >> 8));
                out.write((byte)payload.length);
                out.write(payload);
                // The signature's trailer ends the hashed data, as the signature format requires,
                // so the digest covers the signed fields too.
                out.write(sig.getSignatureTrailer());

                out.close();

                verified = verifier.verify(sig.getSignature());
            }
        } catch ( Exception e ) {
            Utils.w(TAG, "Could not verify signature", e);
        }
        if ( verified ) {

            // On success, any notation data in the unhashed area is only logged; it plays no part
            // in the result.
            PGPSignatureSubpacketVector subpackets = sig.getUnhashedSubPackets();
            if ( subpackets != null ) {

                NotationData[] data = subpackets.getNotationDataOccurences();
                if ( data != null ) {
                    for (int i = 0; i < data.length; i++) {
                        Utils.i(TAG, "Found Notation on signature named '" +
                                data[i].getNotationName() + "' with content '" + data[i].getNotationValue() + "'.");
                    }
                }
            }
        }
        return verified;
    }

    /**
     * Checks a self-certification, where the master key both signs and carries the user ID.
     */
    boolean validateSignature(PGPSignature sig, String userId, PGPPublicKey masterKey) throws KeyRingException {
        return validateSignature(sig, masterKey, userId, masterKey);
    }

    /**
     * Checks a certification of signedUserId on signedKey made by signingKey; versions below 3 are
     * rejected with a warning, version 4 goes through the library, and other versions are hashed
     * by hand with the key packet followed by the user ID.
     */
    boolean validateSignature(PGPSignature sig, PGPPublicKey signedKey, String signedUserId, PGPPublicKey signingKey) throws KeyRingException {

        Utils.v(TAG, "validateSignature()");

        int sigVersion = sig.getVersion();
        Utils.d(TAG, "Signature version: " + sigVersion);

        boolean verified = false;
        if ( sigVersion < 3 ) {
            Utils.w(TAG, "Signature on userid " + signedUserId + " of type " + sig.getSignatureType() + " is of an unsupported PGP version: " + sigVersion);
        } else {
            try {
                if ( sigVersion == 4 ) {

                    sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(BOUNCY_CASTLE_PROVIDER), signingKey);
                    verified = sig.verifyCertification(signedUserId, signedKey);

                } else {

                    byte[] payload = signedKey.getPublicKeyPacket().getEncodedContents();
                    PGPContentVerifierBuilder verifierBuilder = new JcaPGPContentVerifierBuilderProvider().setProvider(BOUNCY_CASTLE_PROVIDER).get(sig.getKeyAlgorithm(), sig.getHashAlgorithm());
                    PGPContentVerifier verifier = verifierBuilder.build(signingKey);

                    OutputStream out = verifier.getOutputStream();
                    out.write((byte)0x99);
                    out.write((byte)(payload.length >> 8));
                    out.write((byte)payload.length);
                    out.write(payload);
                    // The user ID follows the key as UTF-8 bytes with no header of its own, the
                    // form used for these older signatures.
                    out.write(Strings.toUTF8ByteArray(signedUserId));
                    out.write(sig.getSignatureTrailer());
                    out.close();

                    verified = verifier.verify(sig.getSignature());

                }
            } catch ( Exception e ) {
                Utils.w(TAG, "Could not verify signature", e);
            }
        }
        if ( verified ) {

            PGPSignatureSubpacketVector subpackets = sig.getUnhashedSubPackets();
            if ( subpackets != null ) {
                NotationData[] data = subpackets.getNotationDataOccurences();
                if ( data != null ) {
                    for (int i = 0; i < data.length; i++) {
                        Utils.i(TAG, "Found Notation on signature named '" +
                                data[i].getNotationName() + "' with content '" + data[i].getNotationValue() + "'.");
                    }
                }
            }
        }
        return verified;
    }
    /**
     * Checks a signature made by signingKey over signedKey alone, with no user ID; unlike the
     * user-ID overload, no version is rejected up front.
     */
    boolean validateSignature(PGPSignature sig, PGPPublicKey signedKey, PGPPublicKey signingKey) throws KeyRingException {

        Utils.v(TAG, "validateSignature()");


        int sigVersion = sig.getVersion();
        Utils.d(TAG, "Signature version: " + sigVersion);

        boolean verified = false;
        try {
            if ( sigVersion == 4 ) {
                sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(BOUNCY_CASTLE_PROVIDER), signingKey);
                verified = sig.verifyCertification(signedKey);
            } else {

                byte[] payload = signedKey.getPublicKeyPacket().getEncodedContents();
                PGPContentVerifierBuilder verifierBuilder = new JcaPGPContentVerifierBuilderProvider().setProvider(BOUNCY_CASTLE_PROVIDER).get(sig.getKeyAlgorithm(), sig.getHashAlgorithm());
                PGPContentVerifier verifier = verifierBuilder.build(signingKey);

                OutputStream out = verifier.getOutputStream();
                out.write((byte)0x99);
                out.write((byte)(payload.length >> 8));
                out.write((byte)payload.length);
                out.write(payload);
                out.write(sig.getSignatureTrailer());
                out.close();

                verified = verifier.verify(sig.getSignature());
            }
        } catch ( Exception e ) {
            Utils.w(TAG, "Could not verify signature", e);
        }
        if ( verified ) {

            PGPSignatureSubpacketVector subpackets = sig.getUnhashedSubPackets();
            if ( subpackets != null ) {
                NotationData[] data = subpackets.getNotationDataOccurences();
                if ( data != null ) {
                    for (int i = 0; i < data.length; i++) {
                        Utils.i(TAG, "Found Notation on signature named '" +
                                data[i].getNotationName() + "' with content '" + data[i].getNotationValue() + "'.");
                    }
                }
            }
        }
        return verified;
    }
    /**
     * Checks a binding signature over a master and subkey pair, with either one as signer as
     * signerIsMaster chooses; both key packets enter the hash, master first.
     */
    boolean validateSignature(PGPSignature sig, PGPPublicKey masterKey, PGPPublicKey subKey, boolean signerIsMaster) throws KeyRingException {

        Utils.v(TAG, "validateSignature()");


        int sigVersion = sig.getVersion();
        Utils.d(TAG, "Signature version: " + sigVersion);

        PGPPublicKey signingKey = masterKey;
        if ( !signerIsMaster ) {
            signingKey = subKey;
        }

        boolean verified = false;
        try {
            if ( sigVersion == 4 ) {
                sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(BOUNCY_CASTLE_PROVIDER), signingKey);
                verified = sig.verifyCertification(masterKey, subKey);
            } else {


                // Each key packet gets its own 0x99 header and two-byte length, in the same layout
                // as the single-key case.
                byte[] master = masterKey.getPublicKeyPacket().getEncodedContents();
                byte[] sub = subKey.getPublicKeyPacket().getEncodedContents();
                PGPContentVerifierBuilder verifierBuilder = new JcaPGPContentVerifierBuilderProvider().setProvider(BOUNCY_CASTLE_PROVIDER).get(sig.getKeyAlgorithm(), sig.getHashAlgorithm());
                PGPContentVerifier verifier = verifierBuilder.build(signingKey);

                OutputStream out = verifier.getOutputStream();

                out.write((byte)0x99);
                out.write((byte)(master.length >> 8));
                out.write((byte)master.length);
                out.write(master);
                out.write((byte)0x99);
                out.write((byte)(sub.length >> 8));
                out.write((byte)sub.length);
                out.write(sub);
                out.write(sig.getSignatureTrailer());
                out.close();

                verified = verifier.verify(sig.getSignature());
            }
        } catch ( Exception e ) {
            Utils.w(TAG, "Could not verify signature", e);
        }
        if ( verified ) {

            PGPSignatureSubpacketVector subpackets = sig.getUnhashedSubPackets();
            if ( subpackets != null ) {
                NotationData[] data = subpackets.getNotationDataOccurences();
                if ( data != null ) {
                    for (int i = 0; i < data.length; i++) {
                        Utils.i(TAG, "Found Notation on signature named '" +
                                data[i].getNotationName() + "' with content '" + data[i].getNotationValue() + "'.");
                    }
                }
            }
        }
        return verified;
    }
    /**
     * Reads key flags from the hashed area of the relevant self-signature: for a master key the
     * newest valid self-certification on its stored primary user ID, for a subkey the first
     * SUBKEY_BINDING signature the master issued on it. No such signature throws, and a signature
     * with no hashed area gives 0.
     */
    int getKeyFlags(PGPPublicKey masterKey, PGPPublicKey subKey) throws KeyRingException {

        Utils.v(TAG, "getKeyFlags()");

        int keyFlags = 0;
        PGPSignature sig = null;
        String keyId = null;
        if ( subKey == null ) {

            // When no primary user ID is stored, this returns the No User: placeholder, which no
            // signature validates, so the lookup ends in the exception below.
            String primaryUserId = getPrimaryUserId(masterKey.getKeyID());
            sig = getCertification(masterKey, primaryUserId, masterKey);
            keyId = Long.toHexString(masterKey.getKeyID());
        } else {
            List<PGPSignature> bindings = getCertification(subKey,  masterKey.getKeyID(), PGPSignature.SUBKEY_BINDING);
            // Only the first binding in iteration order is used, and it is not validated here.
            sig = bindings.isEmpty() ? null : bindings.get(0);
            keyId = Long.toHexString(subKey.getKeyID());
        }
        if ( sig == null ) {
            throw new KeyRingException("Can't find certification with key flags on key: "+ keyId);
        }
        PGPSignatureSubpacketVector vector = sig.getHashedSubPackets();
        if ( vector == null ) {
            Utils.w(TAG, "Can't find any hashed subpackets on key: " + keyId);
        } else {
            keyFlags = vector.getKeyFlags();
        }
        return keyFlags;
    }
    /**
     * Same as the master-key branch above, but with the primary user ID supplied by the caller
     * instead of read from the provider.
     */
    int getKeyFlags(PGPPublicKey masterKey, String primaryUserId) throws KeyRingException {

        Utils.v(TAG, "getKeyFlags()");

        int keyFlags = 0;
        PGPSignature sig = null;
        String keyId = Long.toHexString(masterKey.getKeyID());
        sig = getCertification(masterKey, primaryUserId, masterKey);

        if ( sig == null ) {
            throw new KeyRingException("Can't find certification with key flags on master key: "+ keyId);
        }
        PGPSignatureSubpacketVector vector = sig.getHashedSubPackets();
        if ( vector == null ) {
            Utils.w(TAG, "Can't find any hashed subpackets on key: " + keyId);
        } else {
            keyFlags = vector.getKeyFlags();
        }
        return keyFlags;
    }
    /**
     * Tells content observers that public master or public subkey rows changed, so lists backed by
     * those URIs query again.
     */
    void notifyChangePublicKeys(boolean masterKeys) {
        Utils.v(TAG, "notifyChangePublicKeys()");

        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("public");
        if ( masterKeys ) {
            builder.appendEncodedPath("master");
        } else {
            builder.appendEncodedPath("subkey");
        }
        Uri uri = builder.build();
        Utils.d(TAG, "Notifying change to URI: " + uri);
        getContentResolver().notifyChange(uri, null);
    }
    /**
     * Puts a backup made by backup back in place: the original is deleted, then the .bak file is
     * renamed onto its name. A missing backup is only logged, and a failed rename throws.
     */
    void restore(File original) throws KeyRingException {

        Utils.v(TAG, "restore()");

        String filename = original.getAbsolutePath() + ".bak";
        File f = new File(filename);
        if ( !f.exists() ) {
            Utils.i(TAG, "Unable to find backup: " + filename);
        } else {
            if ( !original.delete() ) {
                Utils.i(TAG, "Unable to delete: " + filename);
            }
            if ( !f.renameTo(original) ) {
                throw new KeyRingException("Unable to restore: " + original);
            }
        }
    }
    /**
     * Copies original to original.bak, deleting any older backup first; restore reverses this.
     */
    void backup(File original) throws IOException {
        Utils.v(TAG, "backup()");

        String filename = original.getAbsolutePath() + ".bak";
        File f = new File(filename);
        if ( f.exists() ) {
            f.delete();
        }
        copy(original, f);
    }
    /**
     * Copies original to to in BUF_SIZE chunks; FileOutputStream truncates an existing target, so
     * its old content does not survive.
     */
    void copy(File original, File to) throws IOException {
        Utils.v(TAG, "copy()");

        if ( !to.exists() ) {
            to.createNewFile();
        }
        int read = -1;
        byte[] buf = new byte[BUF_SIZE];
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(to);
            fis = new FileInputStream(original);
            // read is the byte count of each chunk, so a short final chunk is written at its true
            // length.
            while ( (read = fis.read(buf, 0, BUF_SIZE)) != -1 ) {
                fos.write(buf, 0, read);
            }
        } finally {
            // Both streams are closed separately so a failed close on one still lets the other
            // close; close errors are logged, not thrown.
            if ( fos != null ) {
                try {
                    fos.close();
                } catch ( IOException e ) { Utils.e(TAG, e.getMessage(), e); }
            }
            if ( fis != null ) {
                try {
                    fis.close();
                } catch ( IOException e ) { Utils.e(TAG, e.getMessage(), e); }
            }
        }
    }
    /**
     * Encodes a key ring into its per-key file, deleting any existing file first; shouldExist is
     * false, so this also creates the file for a new key.
     */
    void writeCertificate(PGPKeyRing keyRing, String identity, String keyid) throws KeyRingException, IOException {

        Utils.v(TAG, "writeCertificate()");

        File keyRingFilename = getKeyRingFileName(identity, keyid, false);
        if ( keyRingFilename.exists() ) {

            Utils.w(TAG, "Deleting older version of keyring: " + identity);
            keyRingFilename.delete();
        }
        OutputStream out = new FileOutputStream(keyRingFilename);
        try {
            keyRing.encode(out);
            out.flush();
        } finally {
            out.close();
        }
    }
    /**
     * Only resolves the ring file name with shouldExist true: if an old identity-named file exists
     * for this key and the stored identity equals oldIdentity, it is renamed to the key-id name,
     * and if no file exists at all, KeyRingException is thrown.
     */
    void identityChanged(String oldIdentity, String keyId) throws KeyRingException {
        Utils.v(TAG, "identityChanged()");


        getKeyRingFileName(oldIdentity, keyId, true);



    }
    /**
     * Two-argument form that does not require the file to exist.
     */
    File getKeyRingFileName(String identity, String keyid) throws KeyRingException {
        return getKeyRingFileName(identity, keyid, false);
    }
    /**
     * Maps a master key id to its ring file, named by the uppercased id plus .gpg in the private
     * key directory. Along the way, an older file named after the identity is renamed to that name
     * when the id-named file is missing and the stored key row carries the same identity.
     */
    File getKeyRingFileName(String identity, String keyid, boolean shouldExist) throws KeyRingException {
        Utils.v(TAG, "getKeyRingFileName()");

        String keyFilename = keyid.toUpperCase() + ".gpg";
        File keyFile = new File(getDir(KEY_DIR, MODE_PRIVATE), keyFilename);

        // Spaces become underscores and every other non-word character is removed: Test User
        // (work) becomes Test_User_work.gpg.
        String identityFilename = identity.replace(' ', '_').replaceAll("\\W", "") + ".gpg";
        if ( identityFilename.length() > MAX_FILENAME_LEN ) {

            identityFilename = identityFilename.substring(0, MAX_FILENAME_LEN);
        }
        File identityFile = new File(getDir(KEY_DIR, MODE_PRIVATE), identityFilename);
        if ( !keyFile.exists() && identityFile.exists() ) {

            Utils.d(TAG, "Old identity file present");
            // Checked against the stored public key row, so the rename happens only when the old
            // file matches this key's identity; getKey must find a row for keyid.
            if ( getKey(keyid).getAsString("identity").equals(identity) ) {

                Utils.w(TAG, "Moving old identity file into new key file");
                identityFile.renameTo(keyFile);
            } else {
                Utils.d(TAG, "Old identity file stores a different key ring; ignoring");
            }
        }

        // With shouldExist false a missing file is returned as is, for callers that are about to
        // write it.
        if ( shouldExist && !keyFile.exists() ) {
            throw new KeyRingException("Unknown key ring with master key: " + keyid);
        }
        Utils.d(TAG, "Key ring filename: " + keyFile.getAbsolutePath());
        return keyFile;
    }
    /**
     * Builds an export file in chosenDir named from the identity in the same way as the internal
     * name, with .asc when armored and .gpg otherwise, capped at MAX_FILENAME_LEN. With overwrite
     * set an existing file is deleted first; otherwise createNewFile leaves it in place and the
     * same file is returned.
     */
    File getKeyRingExternalFileName(String identity, String chosenDir, boolean armored, boolean overwrite) throws KeyRingException, IOException {
        Utils.v(TAG, "getKeyRingExternalFileName()");

        String filename = null;

        if ( armored ) {

            filename = identity.replace(' ', '_').replaceAll("\\W", "") + ".asc";
        } else {

            filename = identity.replace(' ', '_').replaceAll("\\W", "") + ".gpg";
        }
        if ( filename.length() > MAX_FILENAME_LEN ) {

            filename = filename.substring(0, MAX_FILENAME_LEN);
        }
        File f = new File(chosenDir + File.separator + filename);
        Utils.d(TAG, "External filename: " + f.getAbsolutePath());
        if ( f.exists() && overwrite ) {

            Utils.d(TAG, "Overwriting existing file");
            f.delete();
        }



        f.createNewFile();
        return f;
    }
    /**
     * Handed out by onBind; getService returns the outer service, so clients in the same process
     * call its methods directly.
     */
    public class LocalBinder extends Binder {
        public KeyManager getService() {
            return KeyManager.this;
        }
    }
}
