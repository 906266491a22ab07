/*
 * Sends the user's password to the card in a command whose header is CHALLENGE_SIGN or
 * CHALLENGE_DECRYPT, picked by the signing flag. It keeps the password cache in step with the
 * card's answer: a success status caches the password under "Nfc User", and any other status
 * removes it. The outcome is broadcast with no extras and returned as a Result.
 */
package com.velralor.keyring.crypto.nfc;

import android.content.Context;
import android.content.Intent;

import com.velralor.keyring.PasswordCache;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.Result;

import java.nio.ByteBuffer;

import org.spongycastle.util.encoders.Hex;

public class ChallengeTask extends BaseNfcTask
{
    public static final String TAG = ChallengeTask.class.getName();

    private static final String CHALLENGE_SIGN = "00200081";
    private static final String CHALLENGE_DECRYPT = "00200082";

    private String keyId;
    private boolean signing;
    private PasswordCache passwordCache;
    private Context appContext;
    /**
     * Sent to the card as it is and cached on success.
     */
    private String password;

    public ChallengeTask(String keyId,
                         String password,
                         PasswordCache passwordCache,
                         boolean signing,
                         Context appContext,
                         Intent result,
                         NfcService nfcService)
    {
        super(result, nfcService);

        this.keyId = keyId;
        this.signing = signing;
        this.password = password;
        this.passwordCache = passwordCache;
        this.appContext = appContext;
    }

    @Override
    public void run()
    {
        Utils.v(TAG, "run()");
        xact();
    }

    public Result xact()
    {
        Utils.v(TAG, "xact()");

        // Stays a failure if an exception is thrown before the card answers, and the cache is then
        // left untouched.
        int alertMsgId = R.string.nfc_operation_failure;
        Utils.i(TAG, "Challenging for use of key: " + keyId + "; for signing: " + signing);
        try
        {
            // getBytes() uses the platform's default charset, so those are the bytes the card
            // receives.
            byte[] passwordBytes = password.getBytes();
            ByteBuffer buf = ByteBuffer.allocate(passwordBytes.length + 5);      // 5 => header + Lc values
            if (signing)
            {
                buf.put(Hex.decode(CHALLENGE_SIGN));
            }
            else
            {
                buf.put(Hex.decode(CHALLENGE_DECRYPT));
            }
            // Lc is the byte count written as two hex digits. Example: a six-byte password gives
            // 06 and a command of 4 + 1 + 6 = 11 bytes.
            buf.put(Hex.decode(String.format("%02x", passwordBytes.length)));
            buf.put(passwordBytes);
            byte[] rsp = transceive(buf.array());
            alertMsgId = handleStatus(rsp);
            if (alertMsgId == R.string.success)
            {
                Utils.d(TAG, "Caching password");
                PasswordCache.startService(appContext, "Nfc User", password);
            }
            else
            {
                passwordCache.removePassword("Nfc User");
            }
        }
        catch (Exception e)
        {
            Utils.e(TAG, e.getMessage(), e);
        }

        broadcastResult(null, alertMsgId, nfcService);
        return new Result(null, alertMsgId);
    }
}
