package org.spongycastle.openpgp.operator.jcajce;

/**
 * Provides access to content signer digest values after a sign() operation has been attempted.
 */
@SuppressWarnings("serial")
public class AbortSignAfterDigestCalculationException
    extends RuntimeException
{
    private byte[] digest;

    /**
     * The array is stored as given, not copied.
     */
    public AbortSignAfterDigestCalculationException(byte[] digest) {
        super();
        this.digest = digest;
    }

    /**
     * Return the digest of data that has been hashed.
     */
    public byte[] getDigest() {
        return this.digest;
    }
}
