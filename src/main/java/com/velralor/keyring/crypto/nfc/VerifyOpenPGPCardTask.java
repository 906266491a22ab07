/*
 * Checks whether an NFC tag answers a fixed select command the way an OpenPGP card should, then
 * broadcasts the outcome. run connects, transceives the command, hex-encodes the reply and passes
 * it to responseOk. The resulting boolean goes into the extras under nfc.is.openpgp.card.
 */
package com.velralor.keyring.crypto.nfc;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import org.spongycastle.util.encoders.Hex;

public class VerifyOpenPGPCardTask extends BaseNfcTask {
    static final String TAG = VerifyOpenPGPCardTask.class.getName();
    private static final String SELECT_FILE = "00A4040006D2760001240100";
    private static final int TIMEOUT = 5000;

    public VerifyOpenPGPCardTask(Tag tag, Intent intent, NfcService context) {
        super(tag, intent, context);
        setTimeout(TIMEOUT);
    }

    public void run() {
        Utils.v(TAG, "run()");
        Bundle extras = null;
        int alertMsgId = R.string.nfc_operation_failure;

        try {
            connect();

            byte[] bytes = transceive(Hex.decode(SELECT_FILE));
            if (bytes != null) {
                String response = new String(Hex.encode(bytes));
                Utils.w(TAG, "Response: " + response);

                boolean isOpenPGPCard = responseOk(response);

                Utils.i(TAG, "Is OpenPGP card: " + isOpenPGPCard);
                extras = new Bundle();
                extras.putBoolean("nfc.is.openpgp.card", isOpenPGPCard);

                // Success here means only that the card answered, not that it is an OpenPGP card.
                // A null reply or any exception keeps nfc_operation_failure with null extras.
                alertMsgId = R.string.success;
            }
        } catch (Exception e) {
            Utils.e(TAG, e.getMessage(), e);
        }

        broadcastResult(extras, alertMsgId, nfcService);
    }
}
