package com.velralor.keyring.crypto.nfc;

import android.content.Intent;

import com.velralor.keyring.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.spongycastle.util.encoders.Hex;

class BaseDecryptTask extends BaseNfcTask
{
    public static final String TAG = BaseDecryptTask.class.getName();

    private static final String SEND_ONE = "102A8086FE";
    private static final String SEND_TWO = "002A808603";

    protected BaseDecryptTask(Intent result, NfcService nfcService)
    {
        super(result, nfcService);
    }

    /**
     * Splits the key after its leading byte into a 254-byte chained block and a tail. Input
     * shorter than 255 bytes makes arraycopy throw. Example: 257 bytes give blocks of 254 and 2.
     */
    protected byte[] deferToCard(byte[] encryptedSessionKey) throws IOException
    {
        Utils.v(TAG, "deferToCard()");

        // Prep the encrypted data to get fed back to the card
        byte[] first = new byte[254];
        System.arraycopy(encryptedSessionKey,
                         1,  // Skip leading zero byte
                         first,
                         0,
                         first.length);
        byte[] second = new byte[encryptedSessionKey.length - 1 - first.length];
        for (int ih = 0; ih < second.length; ih++)
        {
            second[ih] = encryptedSessionKey[first.length + ih + 1];
        }

        // Send first block as a chained command, then the rest
        ByteBuffer buf = ByteBuffer.allocate(first.length + 5); // 5 => header + Lc values
        buf.put(Hex.decode(SEND_ONE));
        buf.put(first);
        transceive(buf.array()); // Required but status is unchecked
        // Six extra bytes: the five-byte SEND_TWO header plus the trailing zero Le byte.
        buf = ByteBuffer.allocate(second.length + 6);
        buf.put(Hex.decode(SEND_TWO));
        buf.put(second);
        buf.put((byte)0x00);
        return transceive(buf.array());
    }
}
