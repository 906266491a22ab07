/*
 * Verifies OpenPGP signatures over a piece of data and reports the outcome to the key manager's
 * activity as a string resource id plus a Bundle of key ids. Callers set the data (bytes or Uri)
 * and the signature material (bytes or Uri) through the setters, then call run or xact. xact reads
 * the signature packets and resolves each signer through the KeyManager. It then feeds the data
 * through one of the two update overloads and checks each signature. One-pass signatures are
 * initialised first and matched later, by hex key id, to the signature list that follows them.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignature;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureList;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * Holds its inputs in fields that xact reads but never changes, so running the same instance again
 * repeats the same verification.
 */
public class VerifyTask extends Task {
    public static final String TAG = VerifyTask.class.getName();
    /**
     * Chunk size in bytes for streaming the signed data into a signature; a 5000-byte source is
     * fed as 2048, 2048 and 904 bytes.
     */
    private static final int BUF_SIZE = 2048;
    
    /**
     * Signed data as a content Uri; used only when sourceData is null.
     */
    private Uri sourceUri;
    /**
     * Signed data held in memory; when set it takes precedence over sourceUri in both update
     * overloads.
     */
    private byte[] sourceData;
    /**
     * Signature material as a content Uri; opened only when sigsSourceBytes is null.
     */
    private Uri sigsSourceUri;
    /**
     * Signature material in memory; preferred over sigsSourceUri when both are set.
     */
    private byte[] sigsSourceBytes;
    /**
     * When true, unknown signer ids are no longer added to keys.to.lookup, so a lookup is not
     * requested again.
     */
    private boolean lookupPerformed;
    
    VerifyTask(KeyManager keyManager) {
        super(keyManager);
    }
    
    public void setSourceUri(Uri uri) {
        this.sourceUri = uri;
    }
    
    public void setSourceData(byte[] data) {
        this.sourceData = data;
    }
    
    public void setSigsSourceUri(Uri uri) {
        this.sigsSourceUri = uri;
    }
    
    public void setSigsSourceBytes(byte[] bytes) {
        this.sigsSourceBytes = bytes;
    }
    
    public void setLookupPerformed(boolean performed) {
        this.lookupPerformed = performed;
    }
    
    /**
     * Runs the verification and discards the Result; callers of run get the outcome only through
     * notifyActivity.
     */
    public void run() {
        Utils.v(TAG, "run()");
        xact();
    }
    
    /**
     * Returns the same bundle and message id that were sent to notifyActivity. The message starts
     * as success and only a catch block replaces it, so a run whose signers were all unknown still
     * reports file_verified_successfully. Callers must read the bundle keys sigs, sigs.failed,
     * sigs.invalid, sig.unknown and keys.to.lookup for the per-signature outcome.
     */
    public Result xact() {
        Utils.v(TAG, "xact()");
        
        Bundle bundle = new Bundle();
        InputStream is = null;
        // userIds and opss are keyed by the signer's key id as lowercase hex without leading
        // zeros, so key 0x0A1B becomes "a1b"; the signature loop must build its lookup key the
        // same way.
        Map<String, String> userIds = new HashMap<String, String>();
        Map<String, PGPOnePassSignature> opss = new HashMap<String, PGPOnePassSignature>();
        List<String> validSignatures = new ArrayList<String>();
        List<String> invalidSignatures = new ArrayList<String>();
        // Key ids of signers whose stored key row has revoked == 1; such a signer is never
        // reported in sigs, even when its signature checks out.
        List<String> invalidSigningKeyIds = new ArrayList<String>();
        // The TreeSet keeps ids sorted and unique, so an id met more than once is requested only
        // once.
        Set<Long> keysToLookup = new TreeSet<Long>();
        int alertMsg = R.string.file_verified_successfully;
        
        try {
            // PGPUtil.getDecoderStream accepts both ASCII-armoured and binary input, so either
            // form works for bytes and for a Uri.
            if(this.sigsSourceBytes != null)
                is = PGPUtil.getDecoderStream(new ByteArrayInputStream(this.sigsSourceBytes));
            else
                is = PGPUtil.getDecoderStream(keyManager.getContentResolver().openInputStream(this.sigsSourceUri));
            
            PGPObjectFactory pgpF = new PGPObjectFactory(is, new JcaKeyFingerprintCalculator());
            // The first packet decides the mode: a one-pass signature list is handled first and
            // then the next object is read; anything else must already be the signature list.
            Object obj = pgpF.nextObject();

            PGPOnePassSignature ops = null;
            // Check for one pass signatures
            boolean hasOnePassSigs = false;
            if(obj instanceof PGPOnePassSignatureList) {
                hasOnePassSigs = true;
                
                PGPOnePassSignatureList signatureList = (PGPOnePassSignatureList)obj;
                int numSigsFound = signatureList.size();                
                
                Utils.d(TAG, "There are "+numSigsFound+" signatures");
                for(int i=0;i<numSigsFound;i++) {
                    ops = signatureList.get(i);
                    
                    long signingKeyId = ops.getKeyID();
                    boolean signedWithPrivate = false;
                    
                    // Can we find the key?
                    ContentValues originalSigner = this.keyManager.getKey(signingKeyId, false);
                    // A hit from getKey(id, false) marks the signer as a private identity, whose
                    // public key is then taken from the private certificate; otherwise the general
                    // getKey lookup is tried.
                    if(originalSigner != null) {
                        Utils.d(TAG, "This is one of my private identities");
                        signedWithPrivate = true;
                        
                    } else {
                        originalSigner = this.keyManager.getKey(signingKeyId);
                        
                    }
                    
                    if(originalSigner != null) {
                        Utils.i(TAG, "I know this signer: "+Long.toHexString(signingKeyId));
                        
                        String identity = originalSigner.getAsString("identity");
                        String keyIdMaster = originalSigner.getAsString("masterKeyId");
                        // With no masterKeyId the signing key is itself the master, so its own
                        // keyid is used to locate the certificate.
                        if(keyIdMaster == null) {
                            Utils.i(TAG, "This message was signed using the master key");
                            keyIdMaster = originalSigner.getAsString("keyid");
                        }
                        
                        PGPPublicKey pgpSigner = null;
                        
                        if(signedWithPrivate) {
                            pgpSigner = this.keyManager.getKeyFromPrivateCertificate(
                                identity, keyIdMaster, signingKeyId).getPublicKey();
                            
                        } else {
                            pgpSigner = this.keyManager.getKeyFromPublicCertificate(identity, keyIdMaster, signingKeyId);
                        }
                        
                        Utils.d(TAG, "Initializing signature");
                        // Binds the verifier for this signer through the SC (Spongy Castle) JCA
                        // provider; the one-pass signature must be initialised before update feeds
                        // it data.
                        ops.init(
                            new JcaPGPContentVerifierBuilderProvider().setProvider("SC"), pgpSigner);
                        
                        // Only initialised one-pass signatures are stored, so a later signature
                        // with no entry here belongs to an unknown signer and is skipped.
                        opss.put(Long.toHexString(signingKeyId), ops);
                        userIds.put(Long.toHexString(signingKeyId), identity);
                        
                        // Flag signatures made with a revoked key
                        int revoked = originalSigner.getAsInteger("revoked");
                        // getAsInteger returns an Integer, and unboxing it into int throws if the
                        // row has no revoked value, which ends the run in the generic Exception
                        // handler with operation_unsuccessful.
                        if(revoked == 1) {
                            Utils.i(TAG, "Signing key has been revoked");
                            invalidSigningKeyIds.add(Long.toHexString(signingKeyId));
                        }
                        
                    } else {
                        Utils.d(TAG, "I don't know the signer: "+Long.toHexString(signingKeyId));
                        // Each unknown signer overwrites keyid, so the bundle keeps only the last
                        // one, while keys.to.lookup holds all of them.
                        bundle.putString("keyid", Long.toHexString(signingKeyId));
                        bundle.putBoolean("sig.unknown", true);
                        
                        if(!this.lookupPerformed) {
                            Utils.d(TAG, "Marking key for lookup");
                            keysToLookup.add(signingKeyId);
                        }
                    }
                    
                }
                
                // Reads the packet after the one-pass list; this code requires it to be the
                // signature list itself, and anything else, such as literal data, leads to
                // invalid_data.
                obj = pgpF.nextObject();
            }
            
            // Regular signatures
            if(obj instanceof PGPSignatureList) {
                PGPSignatureList sigList = (PGPSignatureList)obj;
                // verified is assigned on every path that reaches the outcome check, because each
                // path that skips the assignment ends in continue.
                boolean verified = false;
                for(int i=0;i<sigList.size();i++) {
                    PGPSignature sig = sigList.get(i);
                    
                    String keyId = Long.toHexString(sig.getKeyID());
                    
                    // First check if there are any one pass signatures
                    if(hasOnePassSigs) {
                        // The hex key id must be built exactly as it was when opss was filled, or
                        // the lookup misses.
                        ops = opss.get(keyId);
                        
                        // If there isn't a corresponding one pass signature skip to the next signature
                        if(ops == null) {
                            Utils.d(TAG, "Won't verify signature by: "+keyId);
                            continue;
                        }
                        
                        Utils.d(TAG, "verifying signature by: "+keyId);
                        
                        String identity = userIds.get(keyId);
                        // Removing the entry means a second signature from the same key id finds
                        // no one-pass signature and is skipped rather than checked against an
                        // already used verifier.
                        opss.remove(keyId);
                        
                        // update re-reads the whole signed data from the start for each signature,
                        // so n checked signatures read the source n times.
                        update(ops);
                        verified = ops.verify(sig);
                        // identity is overwritten for each checked signature, so the bundle names
                        // the last signer checked, whether or not its signature verified.
                        bundle.putString("identity", identity);
                        
                    } else {
                        // Can we find the key?
                        ContentValues originalSigner = this.keyManager.getKey(keyId, false);
                        boolean signedWithPrivate = false;
                        // Without one-pass packets each signature resolves its own signer here,
                        // with the same private-then-general lookup as above, but called with the
                        // hex string.
                        if(originalSigner != null) {
                            Utils.d(TAG, "This is one of my private identities");
                            signedWithPrivate = true;
                            
                        } else {
                            originalSigner = this.keyManager.getKey(keyId);
                            
                        }
                        
                        // Unknown signers leave the loop before init or verify, so they appear
                        // only under keyid, sig.unknown and possibly keys.to.lookup.
                        if(originalSigner == null) {
                            Utils.d(TAG, "I don't know the signer: "+keyId);
                            bundle.putString("keyid", keyId);
                            bundle.putBoolean("sig.unknown", true);
                            
                            if(!this.lookupPerformed) {
                                Utils.d(TAG, "Marking key for lookup");
                                keysToLookup.add(sig.getKeyID());
                            }
                            
                            continue;
                        }
                        
                        Utils.i(TAG, "I know this signer: "+keyId);
                        
                        String identity = originalSigner.getAsString("identity");
                        String keyIdMaster = originalSigner.getAsString("masterKeyId");
                        if(keyIdMaster == null) {
                            Utils.i(TAG, "This message was signed using the master key");
                            keyIdMaster = originalSigner.getAsString("keyid");
                        }
                        
                        PGPPublicKey pgpSigner = null;
                        
                        if(signedWithPrivate) {
                            pgpSigner = this.keyManager.getKeyFromPrivateCertificate(
                                identity, keyIdMaster, sig.getKeyID()).getPublicKey();
                            
                        } else {
                            pgpSigner = this.keyManager.getKeyFromPublicCertificate(identity, keyIdMaster, sig.getKeyID());
                        }
                        
                        Utils.d(TAG, "Initializing signature");
                        sig.init(
                            new JcaPGPContentVerifierBuilderProvider().setProvider("SC"), pgpSigner);
                        
                        update(sig);
                        verified = sig.verify();
                        // Here the revoked check runs after verify, but it fills the same outcome
                        // lists as in the one-pass path.
                        bundle.putString("identity", identity);
                        
                        // Flag signatures made with a revoked key, as for one pass signatures
                        if(originalSigner.getAsInteger("revoked") == 1) {
                            Utils.i(TAG, "Signing key has been revoked");
                            invalidSigningKeyIds.add(keyId);
                        }
                    }
                    
                    // Outcomes: a failed verify goes to sigs.failed and drops any revoked mark; a
                    // good signature from a key that is not revoked goes to sigs; a good signature
                    // from a revoked key stays only in sigs.invalid. For example, revoked key a1b
                    // with a good signature ends up in sigs.invalid alone.
                    if(!verified) {
                        Utils.w(TAG, "Signature was not verified correctly: "+keyId);
                        
                        invalidSignatures.add(keyId);
                        
                        if(invalidSigningKeyIds.contains(keyId))
                            invalidSigningKeyIds.remove(keyId);
                        
                    } else {
                        Utils.i(TAG, "Signature verified: "+keyId);
                        
                        if(!invalidSigningKeyIds.contains(keyId))
                            validSignatures.add(keyId);
                        
                    }
                }
            } else {
                throw new InvalidDataException();
            }
            
            // Empty lists are left out of the bundle, so readers must treat a missing key as an
            // empty list.
            if(validSignatures.size() > 0)
                bundle.putStringArray("sigs", validSignatures.toArray(new String[validSignatures.size()]));
            
            if(invalidSignatures.size() > 0)
                bundle.putStringArray("sigs.failed", invalidSignatures.toArray(new String[invalidSignatures.size()]));
            
            if(invalidSigningKeyIds.size() > 0)
                bundle.putStringArray("sigs.invalid", invalidSigningKeyIds.toArray(new String[invalidSigningKeyIds.size()]));
            
            if(keysToLookup.size() > 0) {
                Iterator<Long> iter = keysToLookup.iterator();
                // Copies the sorted set into a primitive array; ids 0x20, 0x10, 0x20 become [0x10,
                // 0x20].
                long[] keysToLookupArr = new long[keysToLookup.size()];
                for(int i=0;i<keysToLookup.size();i++) {
                    keysToLookupArr[i] = iter.next();
                    Utils.d(TAG, "Need to lookup key: "+Long.toHexString(keysToLookupArr[i]));
                }
                
                bundle.putLongArray("keys.to.lookup", keysToLookupArr);
            }
            
        } catch(InvalidDataException e) {
            // Thrown above when no signature list follows.
            alertMsg = R.string.invalid_data;
            
        } catch (FileNotFoundException e) {
            // This handler must come before the IOException one because FileNotFoundException is
            // its subclass; it covers a Uri that cannot be opened.
            Utils.w(TAG, "File not found: "+e.getMessage(), e);
            alertMsg = R.string.file_not_found;
            
        } catch (IOException e) {
            Utils.w(TAG, e.getMessage(), e);
            // Any other IOException, from either stream, is reported as inappropriate_file_type.
            alertMsg = R.string.inappropriate_file_type;
            
        } catch(Exception e) {
            Utils.e(TAG, e.getMessage(), e);
            // Remaining failures, such as PGPException, SignatureException or a runtime error from
            // a missing column, end here.
            alertMsg = R.string.operation_unsuccessful;
            
        } finally {
            // Closes only the signature stream; each update call closes its own data stream.
            if(is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    Utils.e(TAG, e.getMessage(), e);
                }
        }
        
        // Reached whatever happened in the try, so the activity always gets a message; after a
        // failure the bundle carries only what was filled before the exception.
        keyManager.notifyActivity(this.broadcastIntent, this.target, alertMsg, bundle);
        
        return new Result(bundle, alertMsg);
    }
    
    /**
     * Streams the signed data into a one-pass signature, opening and closing its own stream on
     * each call so it can be called once per signature.
     */
    private void update(PGPOnePassSignature ops)
            throws SignatureException, PGPException, IOException {
        Utils.v(TAG, "update()");
        
        InputStream is = null;
        try {
            if(this.sourceData != null)
                is = new ByteArrayInputStream(this.sourceData);
            else
                is = keyManager.getContentResolver().openInputStream(this.sourceUri);
            
            byte[] buf = new byte[BUF_SIZE];
            int n = -1;
            // read returns -1 at end of stream and returns 0 only for a zero-length buffer, which
            // BUF_SIZE rules out, so the loop stops only at the end.
            while((n = is.read(buf)) > 0) {
                Utils.v(TAG, "I read "+n+" bytes of data");
                ops.update(buf, 0, n);
            }
        } finally {
            if(is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    Utils.e(TAG, e.getMessage(), e);
                }
        }
    }
    
    /**
     * Same as the one-pass overload but for a plain PGPSignature; any change to how the data is
     * read must be made in both.
     */
    private void update(PGPSignature sig)
            throws SignatureException, PGPException, IOException {
        Utils.v(TAG, "update()");
        
        InputStream is = null;
        try {
            if(this.sourceData != null)
                is = new ByteArrayInputStream(this.sourceData);
            else
                is = keyManager.getContentResolver().openInputStream(this.sourceUri);
            
            byte[] buf = new byte[BUF_SIZE];
            int n = -1;
            while((n = is.read(buf)) > 0) {
                Utils.v(TAG, "I read "+n+" bytes of data");
                sig.update(buf, 0, n);
            }
        } finally {
            if(is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    Utils.e(TAG, e.getMessage(), e);
                }
        }
    }
}
