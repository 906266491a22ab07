package com.velralor.keyring.crypto.nfc;

import android.content.ContentValues;
import android.content.Intent;

import com.velralor.keyring.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.spongycastle.util.encoders.Hex;

class BaseDecryptTask extends BaseNfcTask
{
    public static final String TAG = BaseDecryptTask.class.getName();

    private static final String SEND_ONE = "102A8086";
    private static final String SEND_TWO = "002A8086";

    protected BaseDecryptTask(Intent result, NfcService nfcService)
    {
        super(result, nfcService);
    }

    /**
     * Takes the key as an MPI (two length bytes, then the value) and sends the card the padding
     * indicator byte 00 and the value: a chained block of at most 254 bytes, then the rest.
     * Example: a 258-byte MPI gives blocks of 254 and 3, a 130-byte MPI blocks of 128 and 1.
     * cardKey is the card's decryption key as stored (null if unknown).
     */
    protected byte[] deferToCard(byte[] encryptedSessionKey, ContentValues cardKey) throws IOException
    {
        Utils.v(TAG, "deferToCard()");

        // The card takes the value at its key's modulus length, but an MPI drops leading zero
        // bytes (1 session key in 256): put them back
        int length = cardKey == null ? 0 : (cardKey.getAsInteger("bitStrength") + 7) / 8;
        byte[] mpi = new byte[2 + Math.max(length, encryptedSessionKey.length - 2)];
        System.arraycopy(encryptedSessionKey, 2, mpi, mpi.length - (encryptedSessionKey.length - 2), encryptedSessionKey.length - 2);
        encryptedSessionKey = mpi;

        // Prep the encrypted data to get fed back to the card
        byte[] first = new byte[Math.min(254, encryptedSessionKey.length - 2)];
        System.arraycopy(encryptedSessionKey,
                         1,  // Skip the MPI's first length byte
                         first,
                         0,
                         first.length);
        first[0] = 0;   // The padding indicator takes the place of the MPI's second length byte
        byte[] second = new byte[encryptedSessionKey.length - 1 - first.length];
        for (int i = 0; i < second.length; i++)
        {
            second[i] = encryptedSessionKey[first.length + i + 1];
        }

        // Send first block as a chained command, then the rest
        ByteBuffer buf = ByteBuffer.allocate(first.length + 5); // 5 => header + Lc values
        buf.put(Hex.decode(SEND_ONE));
        buf.put((byte)first.length);
        buf.put(first);
        transceive(buf.array()); // Required but status is unchecked
        // Six extra bytes: the four of SEND_TWO, the Lc byte and the trailing zero Le byte.
        buf = ByteBuffer.allocate(second.length + 6);
        buf.put(Hex.decode(SEND_TWO));
        buf.put((byte)second.length);
        buf.put(second);
        buf.put(LE);
        return transceive(buf.array());
    }
}
