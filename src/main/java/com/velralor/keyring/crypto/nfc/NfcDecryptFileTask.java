/*
 * Decrypts an OpenPGP file whose session key is encrypted to a key held on the card. xact reads
 * the source URI, finds the packet for encKeyId and has the card decrypt the session key through
 * deferToCard. It then decrypts the data into a file with CryptoUtils.decrypt. It puts signature
 * results, the output path and any keys to look up into the bundle. The bundle and alert id are
 * broadcast and returned on every path, and both streams are closed in the finally block.
 */
package com.velralor.keyring.crypto.nfc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.CryptoUtils;
import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.crypto.Result;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPExpandedUtils;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PublicKeyDataDecryptorFactory;
import org.spongycastle.openpgp.operator.jcajce.JceSessionKeyDataDecryptorFactory;

public class NfcDecryptFileTask extends BaseDecryptTask
{
    public static final String TAG = NfcDecryptFileTask.class.getName();

    private Uri sourceUri;
    private String destFilename;
    private KeyManager keyManager;
    /**
     * Used both to pick the encrypted packet and to fetch the stored key whose bit strength sets
     * the padded length sent to the card.
     */
    private long encKeyId;
    /**
     * Passed unchanged to CryptoUtils.decrypt.
     */
    private boolean lookupPerformed;

    public NfcDecryptFileTask(long encKeyId,
                              Uri sourceUri,
                              String destFilename,
                              KeyManager keyManager,
                              boolean lookupPerformed,
                              Intent result,
                              NfcService nfcService)
    {
        super(result, nfcService);

        this.encKeyId = encKeyId;
        this.sourceUri = sourceUri;
        this.destFilename = destFilename;
        this.keyManager = keyManager;
        this.lookupPerformed = lookupPerformed;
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

        // Stays nfc_operation_failure unless the card answers with a status or decryption
        // completes.
        int alertMsgId = R.string.nfc_operation_failure;
        Bundle data = new Bundle();
        OutputStream os = null;
        InputStream in = null;
        try
        {
            // Generate output file
            if (destFilename.startsWith("file:"))
            {
                // User-selected absolute destination name
                destFilename = Uri.parse(destFilename).getPath();
            }
            else
            {
                // Generated destination name. Make sure there is no path info
                if (destFilename.contains(File.separator))
                {
                    Utils.d(TAG, "Stripping off path info on user-supplied destination file name");
                    // Keeps only the last path part, so a/b/out.txt becomes out.txt.
                    int lastSlash = destFilename.lastIndexOf(File.separator);
                    destFilename = destFilename.substring(lastSlash + 1);
                }
                // Names not starting with file: always end up in Utils.MY_DIR; file: names keep
                // their own directory.
                destFilename = Utils.MY_DIR.getAbsolutePath() + File.separator + destFilename;
            }
            Utils.d(TAG, "Destination file name: " + destFilename);
            File decryptedFile = new File(destFilename);
            // Any existing file of that name is removed before decryption writes a new one.
            if (decryptedFile.exists())
            {
                decryptedFile.delete();
            }

            in = new BufferedInputStream(nfcService.getContentResolver().openInputStream(sourceUri));
            in = PGPUtil.getDecoderStream(in);      // Handle ascii armor if necessary
            // The input has already passed through PGPUtil.getDecoderStream, so both armored and
            // binary files are read.
            PGPEncryptedDataList encDataList = CryptoUtils.getEncryptedDataList(in);
            PGPPublicKeyEncryptedData encData = CryptoUtils.getEncryptedDataPacket(encDataList, encKeyId);
            // Only the first element is used. A null value means no session key for the card and
            // leaves the failure alert.
            byte[] encryptedSessionKey = PGPExpandedUtils.getEncryptedSessionKey(encData)[0];
            if (encryptedSessionKey == null)
            {
                Utils.w(TAG, "Could not find packet encrypted by NFC key");
            }
            else
            {
                // Send encrypted session key to card
                byte[] rsp = deferToCard(encryptedSessionKey, keyManager.getKey(encKeyId));
                byte[] decryptedSessionKey;
                // A two-byte reply is only a status word, and handleStatus turns it into the alert
                // (for example, 6982 gives nfc_operation_failure). Any longer reply is taken as
                // the session key followed by two status bytes.
                if (rsp.length == 2)
                {
                    // Something went wrong so return the status
                    alertMsgId = handleStatus(rsp);
                }
                else
                {
                    // Success. The bytes are the session key
                    ByteBuffer buf = ByteBuffer.allocate(rsp.length - 2);
                    // Example: a 35-byte reply yields a 33-byte session key.
                    buf.put(rsp, 0, rsp.length - 2);     // ignore SW1 SW2
                    decryptedSessionKey = buf.array();
                    Utils.d(TAG, "Decrypted session key length: " + decryptedSessionKey.length);

                    // Decrypt encrypted data
                    List<String> unverifiedSigs = new ArrayList<String>();
                    List<String> verifiedSigs = new ArrayList<String>();
                    List<String> invalidKeys = new ArrayList<String>();
                    // The TreeSet drops duplicate key ids and keeps them in ascending order, which
                    // is the order they go into keys.to.lookup.
                    Set<Long> keysToLookup = new TreeSet<Long>();
                    PublicKeyDataDecryptorFactory dataDecryptorFactory = new JceSessionKeyDataDecryptorFactory(decryptedSessionKey);
                    // Opening the output stream here means the file is only created once the card
                    // has returned a session key.
                    os = new BufferedOutputStream(new FileOutputStream(decryptedFile));
                    // Fills the three lists and keysToLookup, and also receives data. Each list is
                    // copied into the bundle only when it is non-empty.
                    CryptoUtils.decrypt(encData, dataDecryptorFactory, os, keyManager, verifiedSigs, unverifiedSigs, invalidKeys, keysToLookup, lookupPerformed, data);
                    if (verifiedSigs.size() > 0)
                    {
                        data.putStringArray("sigs", verifiedSigs.toArray(new String[verifiedSigs.size()]));
                    }
                    if (unverifiedSigs.size() > 0)
                    {
                        data.putStringArray("sigs.failed", unverifiedSigs.toArray(new String[unverifiedSigs.size()]));
                    }
                    if (invalidKeys.size() > 0)
                    {
                        data.putStringArray("sigs.invalid", invalidKeys.toArray(new String[invalidKeys.size()]));
                    }
                    data.putString("filename", decryptedFile.getAbsolutePath());
                    if (keysToLookup.size() > 0)
                    {
                        // Put the array in the intent data
                        Iterator<Long> keysIter = keysToLookup.iterator();
                        long[] lookupKeys = new long[keysToLookup.size()];
                        // The iterator walks the set in order, so lookupKeys[i] is the i-th
                        // smallest id.
                        for (int i = 0; i < keysToLookup.size(); i++)
                        {
                            lookupKeys[i] = keysIter.next();
                            Utils.d(TAG, "Need to lookup key: " + Long.toHexString(lookupKeys[i]));
                        }
                        data.putLongArray("keys.to.lookup", lookupKeys);
                    }

                    // Reached only when CryptoUtils.decrypt returns without throwing.
                    alertMsgId = R.string.file_decryption_successful;
                }
            }
        }
        catch (Exception e)
        {
            Utils.e(TAG, e.getMessage(), e);
        }
        finally
        {
            // Each stream is closed separately, so a failure closing one still lets the other
            // close; close errors are only logged.
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    Utils.e(TAG, e.getMessage(), e);
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    Utils.e(TAG, e.getMessage(), e);
                }
            }
        }

        // Broadcasts on every path, with the bundle as far as it was filled.
        broadcastResult(data, alertMsgId, nfcService);
        return new Result(data, alertMsgId);
    }
}
