/*
 * Reads the signing and decryption key fingerprints and the holder name from an NFC smartcard,
 * then broadcasts them. run sends two fixed commands through transceive, parses each reply with
 * TlvPacket.getSubpackets and searches the resulting trees with TlvPacket.find, first for tag 0xC5
 * and then for tag 0x5B. The name is only requested after fingerprints were found, and success
 * needs both packets. Any Exception is logged and counts as failure, and run then ends with one
 * broadcastResult call carrying the extras, or null when none were built.
 */
package com.velralor.keyring.crypto.nfc;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import org.spongycastle.util.encoders.Hex;

public class ObtainKeyInfoTask extends BaseNfcTask {
    static final String TAG = ObtainKeyInfoTask.class.getName();
    private static final String SELECT_APPDATA = "00CA006E00";
    private static final String SELECT_NAME = "00CA006500";
    /**
     * A 40-character fingerprint equal to this value is left out of the result bundle.
     */
    private static final String EMPTY_FINGERPRINT = "0000000000000000000000000000000000000000";
    private static final int TAG_FINGERPRINTS = 0xC5;
    private static final int TAG_NAME = 0x5B;
    private static final int TIMEOUT = 5000;

    public ObtainKeyInfoTask(Tag tag, Intent intent, NfcService context) {
        super(tag, intent, context);
        setTimeout(TIMEOUT);
    }

    public void run() {
        Utils.v(TAG, "run()");
        boolean success = false;
        Bundle extras = null;
        try {
            String fingerprints = null;
            String userid = null;
            byte[] bytes = null;
            TlvPacket fingerprintsPacket = null;
            TlvPacket namePacket = null;

            bytes = transceive(Hex.decode(SELECT_APPDATA));
            // A reply of just two bytes holds no TLV data. It goes to handleStatus and success
            // stays false, so the broadcast reports failure.
            if (bytes.length == 2) {
                handleStatus(bytes);
            } else {
                Utils.v(TAG, bytes.length + " bytes of raw data (app data) returned");

                // pull out the section demarcated with 0xC5
                for (TlvPacket tlv : TlvPacket.getSubpackets(bytes)) {
                    if ((fingerprintsPacket = TlvPacket.find(tlv, TAG_FINGERPRINTS)) != null) {
                        break;
                    }
                }

                if (fingerprintsPacket != null) {
                    // Hex gives two characters per byte, so the substrings taken below (characters
                    // 0–40 and 40–80) cover value bytes 0–19 and 20–39.
                    fingerprints = Hex.toHexString(fingerprintsPacket.getValue());
                } else {
                    Utils.w(TAG, "No fingerprints available");
                }

                // get the name info
                if (fingerprints != null) {
                    // This reply is parsed without the two-byte check used above. A reply that
                    // yields no 0x5B packet leaves success false.
                    bytes = transceive(Hex.decode(SELECT_NAME));
                    Utils.v(TAG, bytes.length + " bytes of raw data (name) returned");

                    // pull out the section demarcated with 0x5B
                    for (TlvPacket tlv : TlvPacket.getSubpackets(bytes)) {
                        if ((namePacket = TlvPacket.find(tlv, TAG_NAME)) != null) {
                            break;
                        }
                    }

                    if (namePacket != null) {
                        // Finding the 0x5B packet is enough for success, even if its value is
                        // empty and no user id is produced.
                        success = true;

                        // massage the user id data
                        byte[] name = namePacket.getValue();
                        if (name != null && name.length != 0) {
                            // Bytes decode with the platform default charset, and every '<'
                            // becomes a space.
                            userid = new String(name).replace('<', ' ');
                        }
                    }

                    if (userid == null || userid.length() == 0) {
                        Utils.i(TAG, "No name info in smartcard");
                    }
                }

                if (success) {
                    // If the hex string is shorter than 80 characters, substring throws and the
                    // catch reports failure.
                    String sigFingerprint = fingerprints.substring(0, 40);
                    String decFingerprint = fingerprints.substring(40, 80);

                    Utils.d(TAG, "UserId: " + userid + ", Sig fingerprint: " + sigFingerprint
                            + ", Dec fingerprint: " + decFingerprint);

                    extras = new Bundle();
                    // Fingerprints equal to EMPTY_FINGERPRINT are omitted, so a receiver may get a
                    // bundle holding only some of the three keys.
                    if (!sigFingerprint.equals(EMPTY_FINGERPRINT)) {
                        extras.putString("nfc.fingerprint.sig", sigFingerprint);
                    }
                    if (!decFingerprint.equals(EMPTY_FINGERPRINT)) {
                        extras.putString("nfc.fingerprint.dec", decFingerprint);
                    }
                    if (userid != null) {
                        extras.putString("nfc.userid", userid);
                    }

                }
            }

        } catch (Exception e) {
            Utils.e(TAG, e.getMessage(), e);
            success = false;
        }

        // The second argument is a string resource id, either success or nfc_operation_failure.
        broadcastResult(extras, success ? R.string.success
                : R.string.nfc_operation_failure, nfcService);
    }
}
