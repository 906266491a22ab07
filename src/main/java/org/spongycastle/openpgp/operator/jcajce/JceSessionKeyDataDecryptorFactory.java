/*
 * Decrypts PGP data with a session key known in advance instead of recovering it with a private
 * key. recoverSessionData ignores its arguments and returns the stored key. Data decryptors come
 * from an OperatorHelper bound to the JCA provider named "SC".
 */
package org.spongycastle.openpgp.operator.jcajce;

import org.spongycastle.jcajce.util.NamedJcaJceHelper;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.operator.PGPDataDecryptor;
import org.spongycastle.openpgp.operator.PublicKeyDataDecryptorFactory;

public class JceSessionKeyDataDecryptorFactory
    implements PublicKeyDataDecryptorFactory {
    private byte[] sessionKey;
    private OperatorHelper operatorHelper;

    public JceSessionKeyDataDecryptorFactory(byte[] sessionKey) {
        this.sessionKey = sessionKey;

        this.operatorHelper = new OperatorHelper(new NamedJcaJceHelper("SC"));
    }

    public byte[] recoverSessionData(int keyAlgorithm, byte[][] secKeyData) {
        return this.sessionKey;
    }

    public PGPDataDecryptor createDataDecryptor(boolean withIntegrityPacket, int encAlgorithm, byte[] key) throws PGPException {
        return this.operatorHelper.createDataDecryptor(withIntegrityPacket, encAlgorithm, key);
    }
}
