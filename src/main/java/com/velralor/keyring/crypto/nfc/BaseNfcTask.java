/*
 * Base thread for tasks that talk to a smartcard over NFC through Android's IsoDep. It holds the
 * tag, the response timeout and the intent that carries the outcome back. A subclass calls
 * connect, sends command APDUs with transceive, turns a two-byte status word into a string
 * resource id with handleStatus, and reports with broadcastResult, which also deregisters the task
 * from the NfcService. connect is where the timeout field is applied, so setTimeout has to come
 * before it.
 */
package com.velralor.keyring.crypto.nfc;

import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.IOException;

import org.spongycastle.util.encoders.Hex;

class BaseNfcTask extends Thread
{
    public static final String TAG = BaseNfcTask.class.getName();

    protected static final byte LE = (byte)0x00;   // Use max response
    /**
     * Compared as exactly four hex digits of the status word, with no data bytes in front.
     */
    protected static final String RSP_OK = "9000";

    /**
     * Response timeout in milliseconds, the unit IsoDep.setTimeout takes.
     */
    protected static final int TIMEOUT_DEFAULT = 5000;

    /**
     * Tag the card was found on; a null tag makes connect fail with an IOException.
     */
    protected Tag tag;
    protected NfcService nfcService;

    protected int timeout = TIMEOUT_DEFAULT;

    /**
     * Intent to broadcast when the task ends; when it is null, broadcastResult does nothing.
     */
    private Intent result;

    protected BaseNfcTask(Intent result,
                          NfcService nfcService)
    {
        this.result = result;
        this.nfcService = nfcService;

        // This constructor looks the tag up once here instead of being given it.
        tag = Utils.getNfcTag();
    }

    protected BaseNfcTask(Tag tag,
                          Intent result,
                          NfcService nfcService)
    {
        this.result = result;
        this.tag = tag;
        this.nfcService = nfcService;
    }

    /**
     * Only takes effect if called before connect, which is where the value is passed to the card.
     */
    protected void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Closes any open link first, so connect can be called again on the same tag. Returns false
     * rather than throwing when IsoDep.get gives null because the tag does not support IsoDep,
     * throws when the tag is null, and lets an IOException from card.connect propagate.
     */
    boolean connect() throws IOException
    {
        Utils.v(TAG, "connect()");
        boolean connected = false;
        if (tag == null)
        {
            throw new IOException("Smartcard has been removed");
        }

        Utils.w(TAG, "Using timeout: " + timeout);
        IsoDep card = IsoDep.get(tag);
        if (card != null)
        {
            disconnect();
            card.connect();
            card.setTimeout(timeout);
            connected = true;
        }
        return connected;
    }

    /**
     * Close errors are only logged, so callers need no try block of their own.
     */
    void disconnect()
    {
        Utils.v(TAG, "close()");
        IsoDep card = IsoDep.get(tag);
        if (card != null)
        {
            try
            {
                card.close();
            }
            catch (IOException e)
            {
                Utils.w(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the card's raw response, data bytes followed by the two status bytes, or null when
     * the tag does not support IsoDep.
     */
    byte[] transceive(byte[] dataOut) throws IOException
    {
        Utils.v(TAG, "transceive()");
        byte[] retVal = null;
        IsoDep card = IsoDep.get(tag);
        if (card != null)
        {
            retVal = card.transceive(dataOut);
        }

        return retVal;
    }

    /**
     * The comparison is exact, so the caller must pass just the four hex digits of the status
     * word.
     */
    boolean responseOk(String rsp)
    {
        return rsp.equals(RSP_OK);
    }

    /**
     * Adds the extras, if any, and the alert id under "result.code" to the result intent. It
     * deregisters this task from the service before broadcasting.
     */
    void broadcastResult(Bundle extras,
                         int alertMsgId,
                         NfcService nfcService)
    {
        if (result != null)
        {
            Utils.v(TAG, "broadcastResult()");
            if (extras != null)
            {
                result.putExtras(extras);
            }
            result.putExtra("result.code", alertMsgId);
            nfcService.deregister(this);
            nfcService.sendBroadcast(result);
        }
    }

    /**
     * Maps a two-byte status word to a string resource id. 9000 gives success, any 63Cx such as
     * 63C2 gives invalid_password, and 6983 gives nfc_authentication_blocked. Every other value,
     * listed or not, gives nfc_operation_failure. Returns -1 when rsp is null or is not exactly
     * two bytes, so a response that carries data is not classified here.
     */
    int handleStatus(byte[] rsp)
    {
        Utils.v(TAG, "handleStatus()");

        int alertMsgId = -1;
        if ((rsp != null) &&
            (rsp.length == 2))
        {
            // Upper-casing makes the comparisons below independent of the letter case the hex
            // encoder produces.
            String status = Hex.toHexString(rsp).toUpperCase();
            Utils.i(TAG, "status returned from card: " + status);
            if (status.equals(RSP_OK))
            {
                Utils.d(TAG, "NFC operation a success");
                alertMsgId = R.string.success;
            }
            else if (status.startsWith("63C"))
            {
                Utils.i(TAG, "Invalid pin");
                alertMsgId = R.string.invalid_password;
            }
            else if (status.equals("6285"))
            {
                Utils.e(TAG, "Selected file in termination state");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6581"))
            {
                Utils.e(TAG, "Memory failure");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6700"))
            {
                Utils.e(TAG, "Wrong length");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6882"))
            {
                Utils.e(TAG, "Secure messaging not supported");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6883"))
            {
                Utils.e(TAG, "Last command of the chain expected");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6884"))
            {
                Utils.e(TAG, "Command chaining not supported");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6982"))
            {
                Utils.e(TAG, "Security status not satisfied");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6983"))
            {
                Utils.e(TAG, "Authentication method blocked");
                alertMsgId = R.string.nfc_authentication_blocked;
            }
            else if (status.equals("6985"))
            {
                Utils.e(TAG, "Condition of use not satisfied");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6987"))
            {
                Utils.e(TAG, "Expected SM data objects missing");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6988"))
            {
                Utils.e(TAG, "SM data objects incorrect");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6A80"))
            {
                Utils.e(TAG, "Incorrect parameters in the data field");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6A88"))
            {
                Utils.e(TAG, "Referenced data not found");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6B00"))
            {
                Utils.e(TAG, "Wrong parameters P1-P2");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6D00"))
            {
                Utils.e(TAG, "Instruction not supported");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else if (status.equals("6E00"))
            {
                Utils.e(TAG, "Class not supported");
                alertMsgId = R.string.nfc_operation_failure;
            }
            else
            {
                Utils.w(TAG, "Unknown status code");
                alertMsgId = R.string.nfc_operation_failure;
            }
        }
        else
        {
            Utils.i(TAG, "No status bytes available");
        }

        return alertMsgId;
    }
}
