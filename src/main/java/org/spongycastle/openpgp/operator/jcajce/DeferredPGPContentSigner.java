/*
 * Acts as a content signer that only hashes; the signature bytes come from outside. Bytes written
 * to the output stream feed the digest calculator. If getSignature is called before setSignedHash,
 * it throws an exception that carries the digest, so the caller can sign it elsewhere, call
 * setSignedHash, and generate again.
 */
package org.spongycastle.openpgp.operator.jcajce;

import java.io.OutputStream;

import org.spongycastle.bcpg.PublicKeyAlgorithmTags;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.operator.PGPContentSigner;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;

public class DeferredPGPContentSigner implements PGPContentSigner {
    private byte[] signedHash;
    private int hashAlgorithm;
    private long keyId;
    private int sigType;
    private PGPDigestCalculator digestCalculator;

    DeferredPGPContentSigner(int hashAlgorithm, long keyId, int sigType, JcaPGPDigestCalculatorProviderBuilder digestCalculatorProviderBuilder) throws PGPException {
        this.hashAlgorithm = hashAlgorithm;
        this.keyId = keyId;
        this.sigType = sigType;
        // The constructor fixes the digest calculator for hashAlgorithm and throws PGPException if
        // none can be built.
        this.digestCalculator = digestCalculatorProviderBuilder.build().get(hashAlgorithm);
    }

    /**
     * The key algorithm is always reported as RSA, whatever key produced the signed hash.
     */
    public int getKeyAlgorithm() {
        return PublicKeyAlgorithmTags.RSA_GENERAL;
    }

    public int getHashAlgorithm() {
        return this.hashAlgorithm;
    }

    public long getKeyID() {
        return this.keyId;
    }

    public int getType() {
        return this.sigType;
    }

    public OutputStream getOutputStream() {
        return this.digestCalculator.getOutputStream();
    }


    public byte[] getDigest() {
        return this.digestCalculator.getDigest();
    }

    /**
     * The value is returned unchanged by getSignature, so it must already be the complete
     * signature.
     */
    public void setSignedHash(byte[] signedHash) {
        this.signedHash = signedHash;
    }

    public byte[] getSignature() {
        // A null signed hash means nothing was supplied yet; the digest is handed out inside the
        // exception instead of a signature.
        if (this.signedHash == null) {
            throw new AbortSignAfterDigestCalculationException(getDigest());
        }
        return this.signedHash;
    }
}
