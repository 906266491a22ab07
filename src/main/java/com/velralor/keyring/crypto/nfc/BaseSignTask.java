/*
 * Base for card signing tasks. xact runs the subclass's calculateDigest, which fills the result
 * bundle and returns an alert id, then broadcasts and returns that outcome. Subclasses can call
 * deferToCard to have the card sign a digest. It prefixes the digest with the sign command header
 * and the DigestInfo prefix chosen by getDsiPrefix. While the card reports more data, it keeps
 * sending FETCH_NEXT and joins the chunks. Exceptions from calculateDigest become alert ids, so
 * xact still broadcasts and returns a Result.
 */
package com.velralor.keyring.crypto.nfc;

import android.content.Intent;
import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.Result;
import com.velralor.keyring.crypto.UnsupportedHashAlgorithmException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SignatureException;

import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.util.encoders.Hex;

abstract class BaseSignTask extends BaseNfcTask
{
    public static final String TAG = BaseSignTask.class.getName();

    /**
     * Set at construction; in this class it only appears in the log message when the hash is
     * unsupported.
     */
    protected int sigAlgorithm;

    private static final String SIGN  = "002A9E9A";
    private static final String FETCH_NEXT = "00C00000";    // ISO

    /**
     * First status byte meaning the card holds more response data; the second byte is then the
     * count to ask for with FETCH_NEXT.
     */
    private static final String CHAINED = "61";

    private static final String DSI_PREFIX_SHA1      = "233021300906052B0E03021A05000414"; // DigestInfo prefix for SHA-1
    private static final String DSI_PREFIX_RIPEMD160 = "233021300906052B2403020105000414"; // DigestInfo prefix for RIPEMD-160
    private static final String DSI_PREFIX_SHA256    = "333031300D060960864801650304020105000420"; // DigestInfo prefix for SHA-256
    private static final String DSI_PREFIX_SHA384    = "433041300D060960864801650304020205000430"; // DigestInfo prefix for SHA-384
    private static final String DSI_PREFIX_SHA512    = "533051300D060960864801650304020305000440"; // DigestInfo prefix for SHA-512
    private static final String DSI_PREFIX_SHA224    = "2F302D300D06096086480165030402040500041C"; // DigestInfo prefix for SHA-224

    protected BaseSignTask(int sigAlgorithm,
                           Intent result,
                           NfcService nfcService)
    {
        super(result, nfcService);

        this.sigAlgorithm = sigAlgorithm;
    }

    @Override
    public void run()
    {
        Utils.v(TAG, "run()");
        xact();
    }

    /**
     * Runs synchronously when called directly, or on this thread via run.
     * UnsupportedHashAlgorithmException maps to nfc_unsupported_hashalg and any other exception to
     * nfc_operation_failure. The bundle is broadcast with whatever calculateDigest put into it.
     */
    public Result xact()
    {
        Utils.v(TAG, "xact()");
        Bundle data = new Bundle();
        int alertMsgId;
        try
        {
            alertMsgId = calculateDigest(data);
        }
        catch (UnsupportedHashAlgorithmException e)
        {
            Utils.w(TAG, "Hash algorithm not supported: " + sigAlgorithm);
            alertMsgId = R.string.nfc_unsupported_hashalg;
        }
        catch (Exception e)
        {
            Utils.e(TAG, e.getMessage(), e);
            alertMsgId = R.string.nfc_operation_failure;
        }

        broadcastResult(data, alertMsgId, nfcService);
        return new Result(data, alertMsgId);
    }

    protected abstract int calculateDigest(Bundle data) throws IOException, SignatureException, PGPException, KeyRingException;

    /**
     * The first command is the dsi bytes (SIGN plus the prefix), the digest and LE, so its length
     * is dsi.length()/2 + digest.length + 1. Example: SHA-256 gives 4 + 20 + 32 + 1 = 57 bytes.
     */
    protected byte[] deferToCard(byte[] digest, int hashAlgorithm) throws IOException, UnsupportedHashAlgorithmException
    {
        Utils.v(TAG, "deferToCard()");
        // Prepend the sign command and the DigestInfo prefix for the hash algorithm
        String dsiPrefix = getDsiPrefix(hashAlgorithm);
        String dsi = SIGN + dsiPrefix;
        byte[] rsp = null;
        ByteArrayOutputStream sig = new ByteArrayOutputStream();

        // And send data to card
        ByteBuffer buf = ByteBuffer.allocate((dsi.length() / 2) + digest.length + 1);
        buf.put(Hex.decode(dsi));
        buf.put(digest);
        buf.put(LE);
        boolean chained;
        do
        {
            rsp = transceive(buf.array());
            // A bare status word is returned as it is, even in the middle of a chain, and any
            // chunks gathered so far are dropped. A two-byte result therefore means the card
            // returned no signature.
            if (rsp.length == 2)
            {
                // Only status bytes, no signature data
                return rsp;
            }

            // Handle response from card
            String rspHex = Hex.toHexString(rsp);
            // The last two bytes are the status word; everything before them is signature data.
            String sw = rspHex.substring(rspHex.length() - 4);
            String sigChunk = rspHex.substring(0, rspHex.length() - 4);
            sig.write(Hex.decode(sigChunk));
            if (sw.substring(0,2).equals(CHAINED))
            {
                // Need to send command to get next response
                Utils.d(TAG, "Need more data from card");
                chained = true;     // Get the rest
                // The next command is FETCH_NEXT followed by SW2 as its length byte. Example: 256
                // data bytes ending 6180 store 256 bytes and send 00C0000080; a final 128 bytes
                // ending 9000 stop the loop with a 384-byte signature.
                buf = ByteBuffer.allocate(5);
                buf.put(Hex.decode(FETCH_NEXT));
                buf.put(Hex.decode(sw.substring(2)));
            }
            else
            {
                // Any status other than 61xx ends the loop, and that status is not returned with
                // the signature.
                chained = false;    // Last response, done
            }
        }
        while (chained);

        Utils.d(TAG, "Signature len: " + sig.size());
        rsp = sig.toByteArray();

        return rsp;
    }

    /**
     * An unknown hash tag throws, which xact reports as nfc_unsupported_hashalg if calculateDigest
     * lets it through.
     */
    private String getDsiPrefix(int hashAlgorithm) throws UnsupportedHashAlgorithmException
    {
        Utils.v(TAG, "getDsiPrefix()");
        final String dsiPrefix;
        switch (hashAlgorithm)
        {
            case HashAlgorithmTags.SHA256:
            {
                Utils.d(TAG, "SHA-256");
                dsiPrefix = DSI_PREFIX_SHA256;
                break;
            }
            case HashAlgorithmTags.SHA384:
            {
                Utils.d(TAG, "SHA-384");
                dsiPrefix = DSI_PREFIX_SHA384;
                break;
            }
            case HashAlgorithmTags.SHA512:
            {
                Utils.d(TAG, "SHA-512");
                dsiPrefix = DSI_PREFIX_SHA512;
                break;
            }
            case HashAlgorithmTags.SHA224:
            {
                Utils.d(TAG, "SHA-224");
                dsiPrefix = DSI_PREFIX_SHA224;
                break;
            }
            case HashAlgorithmTags.SHA1:
            {
                Utils.d(TAG, "SHA-1");
                dsiPrefix = DSI_PREFIX_SHA1;
                break;
            }
            case HashAlgorithmTags.RIPEMD160:
            {
                Utils.d(TAG, "RIPEMD-160");
                dsiPrefix = DSI_PREFIX_RIPEMD160;
                break;
            }
            default:
            {
                throw new UnsupportedHashAlgorithmException();
            }
        }
        return dsiPrefix;
    }
}
