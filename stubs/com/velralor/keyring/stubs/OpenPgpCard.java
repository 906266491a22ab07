package com.velralor.keyring.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.PublicKeyAlgorithmTags;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyPair;

/**
 * Stand-in for an OpenPGP smartcard (application version 2) held to the phone over NFC. It holds
 * real RSA keys in its signature and decryption slots, the cardholder's name and the user PIN
 * (PW1, three tries), and answers the APDUs the app's NFC tasks send: SELECT of the OpenPGP
 * application, GET DATA 6E (application data with the key fingerprints) and 65 (cardholder data),
 * VERIFY 81/82, PSO:COMPUTE DIGITAL SIGNATURE of a DigestInfo, PSO:DECIPHER (the padding
 * indicator 00 and a cryptogram as long as the modulus, command chaining allowed) and GET RESPONSE
 * for answers longer than Le. It signs and deciphers with its keys and
 * checks the PIN as a card does: a VERIFY 81 allows one signature, a VERIFY 82 deciphering until
 * the application is selected again. certificate() exports its public keys as an OpenPGP
 * certificate, self-signed with its signature key, as its owner would publish them.
 * tap() gives the Tag Android makes of the card; ShadowCardIsoDep hands IsoDep.transceive to it.
 */
public class OpenPgpCard
{
    private static final byte[] AID = {(byte)0xD2, 0x76, 0x00, 0x01, 0x24, 0x01};

    /** The card at the phone's antenna, if any. */
    private static OpenPgpCard held;

    private final KeyPair sigKeys;
    private final KeyPair decKeys;
    private final PGPKeyPair sigKey;
    private final PGPKeyPair decKey;
    private final byte[] name;
    private final byte[] pin;
    private int triesLeft = 3;
    private boolean selected;
    private boolean mayCompute;
    private boolean mayDecipher;
    private final ByteArrayOutputStream chain = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];

    /** name as stored on a card: surname, "<<", given names, with '<' for spaces. */
    public OpenPgpCard(KeyPair sigKeys, KeyPair decKeys, String name, String pin) throws Exception
    {
        this.sigKeys = sigKeys;
        this.decKeys = decKeys;
        Date created = new Date();
        this.sigKey = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, sigKeys, created);
        this.decKey = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, decKeys, created);
        this.name = name.getBytes("US-ASCII");
        this.pin = pin.getBytes("UTF-8");
    }

    /** Holds the card to the phone and returns the Tag Android hands to apps for it. */
    public Tag tap()
    {
        held = this;
        return Tag.createMockTag(new byte[] {0x04, 0x11, 0x22, 0x33}, new int[] {TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle()}, 0);
    }

    /** The fingerprint of the key in the signature slot, or else of the one in the decryption slot. */
    public byte[] fingerprint(boolean signature)
    {
        return (signature ? sigKey : decKey).getPublicKey().getFingerprint();
    }

    public int triesLeft()
    {
        return triesLeft;
    }

    /** The armored public key ring: the signature key as master, the decryption key as subkey. */
    public String certificate(String userId) throws Exception
    {
        PGPSignatureSubpacketGenerator master = new PGPSignatureSubpacketGenerator();
        master.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
        PGPSignatureSubpacketGenerator sub = new PGPSignatureSubpacketGenerator();
        sub.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
        PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, sigKey, userId,
                new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1), master.generate(), null,
                new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), null);
        gen.addSubKey(decKey, sub.generate(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArmoredOutputStream armor = new ArmoredOutputStream(out);
        gen.generatePublicKeyRing().encode(armor);
        armor.close();
        return out.toString("US-ASCII");
    }

    /** What IsoDep.transceive gives: the answer of the card held to the phone. */
    static byte[] transceive(byte[] apdu) throws TagLostException
    {
        OpenPgpCard card = held;
        if (card == null)
        {
            throw new TagLostException("No card at the antenna");
        }
        return card.process(apdu);
    }

    private synchronized byte[] process(byte[] apdu)
    {
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1p2 = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        // Short APDUs only: header, then Le alone, or Lc, data and an optional Le
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length > 5 && apdu.length != 5 + lc && apdu.length != 6 + lc)
        {
            return status(0x6700);
        }
        byte[] data = Arrays.copyOfRange(apdu, apdu.length > 5 ? 5 : apdu.length, 5 + lc);
        int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length == 6 + lc ? apdu[5 + lc] & 0xFF : 0;
        byte[] rest = pending;
        pending = new byte[0];

        if ((cla & 0x10) != 0)
        {
            // A chained command: keep its data for the last command of the chain
            if (ins != 0x2A || p1p2 != 0x8086)
            {
                return status(0x6884);
            }
            chain.write(data, 0, data.length);
            return status(0x9000);
        }
        if (chain.size() > 0)
        {
            chain.write(data, 0, data.length);
            data = chain.toByteArray();
            chain.reset();
        }

        if (ins == 0xA4)
        {
            selected = p1p2 == 0x0400 && data.length >= AID.length && Arrays.equals(Arrays.copyOf(data, AID.length), AID);
            mayCompute = false;
            mayDecipher = false;
            return status(selected ? 0x9000 : 0x6A82);
        }
        if (!selected)
        {
            return status(0x6985);
        }
        switch (ins)
        {
            case 0xCA:
                if (p1p2 == 0x006E)
                {
                    byte[] fingerprints = new byte[60];     // signature, decryption, authentication
                    System.arraycopy(fingerprint(true), 0, fingerprints, 0, 20);
                    System.arraycopy(fingerprint(false), 0, fingerprints, 20, 20);
                    return answer(tlv(0x6E, concat(tlv(0x4F, concat(AID, new byte[] {0x02, 0x00, 0, 0, 0, 0, 0, 1, 0, 0})), tlv(0x73, tlv(0xC5, fingerprints)))), le);
                }
                if (p1p2 == 0x0065)
                {
                    return answer(tlv(0x65, tlv(0x5B, name)), le);
                }
                return status(0x6A88);
            case 0x20:
                if (p1p2 != 0x0081 && p1p2 != 0x0082)
                {
                    return status(0x6B00);
                }
                if (triesLeft == 0)
                {
                    return status(0x6983);
                }
                boolean good = Arrays.equals(data, pin);
                triesLeft = good ? 3 : triesLeft - 1;
                mayCompute = good && p1p2 == 0x0081;
                mayDecipher = good && p1p2 == 0x0082;
                return status(good ? 0x9000 : 0x63C0 | triesLeft);
            case 0x2A:
                try
                {
                    if (p1p2 == 0x9E9A)
                    {
                        if (!mayCompute)
                        {
                            return status(0x6982);
                        }
                        mayCompute = false;
                        Signature rsa = Signature.getInstance("NONEwithRSA");
                        rsa.initSign(sigKeys.getPrivate());
                        rsa.update(data);
                        return answer(rsa.sign(), le);
                    }
                    if (p1p2 == 0x8086)
                    {
                        if (!mayDecipher)
                        {
                            return status(0x6982);
                        }
                        // The padding indicator 00, then the cryptogram at the modulus length, as on a real card
                        if (data.length != 1 + (((RSAPublicKey)decKeys.getPublic()).getModulus().bitLength() + 7) / 8 || data[0] != 0)
                        {
                            return status(0x6A80);
                        }
                        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        rsa.init(Cipher.DECRYPT_MODE, decKeys.getPrivate());
                        return answer(rsa.doFinal(data, 1, data.length - 1), le);
                    }
                }
                catch (GeneralSecurityException e)
                {
                    return status(0x6A80);
                }
                return status(0x6B00);
            case 0xC0:
                return rest.length == 0 ? status(0x6985) : answer(rest, le);
            default:
                return status(0x6D00);
        }
    }

    /** Up to Le bytes (00 means 256) and 9000, or 61xx when more waits for GET RESPONSE. */
    private byte[] answer(byte[] out, int le)
    {
        int n = Math.min(out.length, le == 0 ? 256 : le);
        pending = Arrays.copyOfRange(out, n, out.length);
        return concat(Arrays.copyOf(out, n), status(pending.length == 0 ? 0x9000 : 0x6100 | Math.min(pending.length, 0xFF)));
    }

    private static byte[] status(int sw)
    {
        return new byte[] {(byte)(sw >> 8), (byte)sw};
    }

    private static byte[] tlv(int tag, byte[] value)
    {
        byte[] length = value.length < 0x80 ? new byte[] {(byte)value.length} : new byte[] {(byte)0x81, (byte)value.length};
        return concat(new byte[] {(byte)tag}, concat(length, value));
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
