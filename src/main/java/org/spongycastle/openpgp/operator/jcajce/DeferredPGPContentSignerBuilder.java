/*
 * Hands out one shared deferred signer, which stays reachable after signing code has used it. The
 * first build creates it with that call's signature type. Later builds return the same instance
 * even for another type, and setDigestProvider only takes effect if called before that first
 * build.
 */
package org.spongycastle.openpgp.operator.jcajce;

import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.operator.PGPContentSigner;
import org.spongycastle.openpgp.operator.PGPContentSignerBuilder;

/**
 * Builds a single DeferredPGPContentSigner that only calculates the digest;
 * the signed hash is supplied later via setSignedHash.
 */
public class DeferredPGPContentSignerBuilder
    implements PGPContentSignerBuilder
{
    /**
     * Stays null until the first build, so getPGPContentSigner returns null before then.
     */
    private PGPContentSigner contentSigner;

    private int hashAlgorithm;
    private long keyId;
    private JcaPGPDigestCalculatorProviderBuilder digestCalculatorProviderBuilder;

    public DeferredPGPContentSignerBuilder(int hashAlgorithm, long keyId) {
        this.hashAlgorithm = hashAlgorithm;
        this.keyId = keyId;
        this.digestCalculatorProviderBuilder = new JcaPGPDigestCalculatorProviderBuilder();
    }

    /**
     * Returns this for chaining; the provider name is only read when build creates the signer.
     */
    public DeferredPGPContentSignerBuilder setDigestProvider(String name) {
        this.digestCalculatorProviderBuilder.setProvider(name);

        return this;
    }

    public PGPContentSigner getPGPContentSigner() {
        return this.contentSigner;
    }

    public PGPContentSigner build(int signatureType, PGPPrivateKey key) throws PGPException {
        if (this.contentSigner == null) {  // the key is ignored; the signer is created once and reused
            this.contentSigner = new DeferredPGPContentSigner(this.hashAlgorithm, this.keyId, signatureType, this.digestCalculatorProviderBuilder);
        }
        return this.contentSigner;
    }
}
