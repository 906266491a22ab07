/*
 * Builds a secret subkey tied to a master key by a subkey-binding signature, and reads the
 * encrypted session key data straight from an encrypted-data object's keyData field.
 * generateSubkey signs first, then builds the public key with that signature attached, then wraps
 * it with the private key.
 */
package org.spongycastle.openpgp;

import java.security.SignatureException;
import java.util.ArrayList;

import org.spongycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.spongycastle.openpgp.operator.PGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;

/**
 * A collection of utility methods for building, parsing, etc. extended key structures
 */
public class PGPExpandedUtils {

    /**
     * hashedSubpackets must be non-null because it is always generated; the master private key
     * makes the signature that binds keyPair's public key to masterKey.
     */
    public static PGPSecretKey generateSubkey(PGPKeyPair keyPair, PGPPrivateKey masterPrivKey, PGPPublicKey masterKey,
            PGPSignatureSubpacketGenerator hashedSubpackets, PGPSignatureSubpacketGenerator unhashedSubpackets,
            PGPContentSignerBuilder keySignerBuilder, PGPDigestCalculator checksumCalculator, PBESecretKeyEncryptor keyEncryptor)
        throws PGPException, SignatureException {
        PGPSignatureGenerator sGen = new PGPSignatureGenerator(keySignerBuilder);

            sGen.init(PGPSignature.SUBKEY_BINDING, masterPrivKey);

            sGen.setHashedSubpackets(hashedSubpackets.generate());
            // A null unhashed generator is swapped for an empty one, so the signature still gets
            // an empty unhashed area.
            if (unhashedSubpackets != null) {
                sGen.setUnhashedSubpackets(unhashedSubpackets.generate());
            } else {
                sGen.setUnhashedSubpackets(new PGPSignatureSubpacketGenerator().generate());
            }

            ArrayList<PGPSignature> sigs = new ArrayList<PGPSignature>();
            sigs.add(sGen.generateCertification(masterKey, keyPair.getPublicKey()));

            // The public part is rebuilt carrying only the new binding signature, then paired with
            // the private key and protected using checksumCalculator and keyEncryptor.
            return new PGPSecretKey(keyPair.getPrivateKey(),
              new PGPPublicKey(keyPair.getPublicKey(), null, sigs), checksumCalculator, keyEncryptor);
    }

    public static byte[][] getEncryptedSessionKey(PGPPublicKeyEncryptedData encData) {
        // The session key parts are returned still encrypted.
        return encData.keyData.getEncSessionKey();
    }
}
