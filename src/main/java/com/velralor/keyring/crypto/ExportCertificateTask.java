/*
 * Exports one stored key ring. run calls init, reads the ring file found by identity and key id,
 * writes it through the write hooks, and calls cleanup before sending the result string id to the
 * activity. Subclasses supply init and cleanup, and must set os in init because the default write
 * hooks encode straight into it. A secret ring is written whole only when includePrivateKeys is
 * set; otherwise only its public rings are written.
 */
package com.velralor.keyring.crypto;

import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.bluetooth.ClientUnreachableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

public abstract class ExportCertificateTask extends Task {

	private static final String TAG = ExportCertificateTask.class.getName();
	
	ExportCertificateTask(KeyManager keyManager) {
		super(keyManager);
	}

	/**
	 * Destination of the default write hooks; left for subclasses to assign in init.
	 */
	OutputStream os;
	String identity, keyId;
	boolean isSecretKeyRing, includePrivateKeys;

	void setIdentity(String identity) {
		this.identity = identity;
	}

	void setKeyid(String keyId) {
		this.keyId = keyId;
	}

	void setIsSecretKeyRing(boolean isSecretKeyRing) {
		this.isSecretKeyRing = isSecretKeyRing;
	}

	void setIncludePrivateKeys(boolean includePrivateKeys) {
		this.includePrivateKeys = includePrivateKeys;
	}

	/**
	 * Hook for subclasses to add result data; it runs only after a successful write.
	 */
	void addExtras(Bundle addendums) {
	}

	abstract void init() throws KeyRingException, IOException;

	abstract void cleanup();

	@Override
	public void run() {

		Utils.v(TAG, "run()");
		
		int alertMsgId;
		Bundle addendums = new Bundle();
		InputStream is = null;

		try {

			init();

			File certificateFile = keyManager.getKeyRingFileName(identity, keyId, true);

			PGPPublicKeyRingCollection publicKeyRings = null;
			PGPSecretKeyRingCollection secretKeyRings = null;

			// if this is a secret key ring, export either the private keys or only the public part
			if (isSecretKeyRing) {

				Utils.d(TAG, "Exporting secret key ring");

				is = PGPUtil.getDecoderStream(new FileInputStream(certificateFile));
				// PGPUtil.getDecoderStream lets the ring file be either armored or binary.
				secretKeyRings = new PGPSecretKeyRingCollection(is, new JcaKeyFingerprintCalculator());

				// The stream is nulled after closing so the finally block does not close it again.
				is.close();
				is = null;

				if (includePrivateKeys) {
					Utils.i(TAG, "Exporting private keys, too");
					writeSecretKeyRings(secretKeyRings);
				} else {
					// Without includePrivateKeys, a secret ring is reduced to its public rings and
					// sent through the public path.
					writePublicKeyRings(CryptoUtils.extractPublicKeyRings(secretKeyRings));
				}

			} else {

				is = PGPUtil.getDecoderStream(new FileInputStream(certificateFile));
				publicKeyRings = new PGPPublicKeyRingCollection(is, new JcaKeyFingerprintCalculator());

				is.close();
				is = null;

				writePublicKeyRings(publicKeyRings);

			}

			addExtras(addendums);
			alertMsgId = R.string.certificate_exported_successfully;

		} catch (IOException e) {
			Utils.e(TAG, e.getMessage(), e);
			alertMsgId = getIOExceptionAlertMsgId();
		} catch (ClientUnreachableException e) {
			Utils.e(TAG, "Client is not reachable", e);
			alertMsgId = R.string.client_unreachable;
		} catch (Exception e) {
			Utils.e(TAG, e.getMessage(), e);
			alertMsgId = R.string.operation_unsuccessful;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					Utils.e(TAG, e.getMessage(), e);
				}
			}
			// Runs on every path, even when init threw, so a subclass's cleanup must cope with a
			// partly done init.
			cleanup();
		}

		keyManager.notifyActivity(broadcastIntent, target, alertMsgId, addendums);

	}

	void writePublicKeyRings(PGPPublicKeyRingCollection publicKeyRings) throws IOException {

		Utils.v(TAG, "writePublicKeyRings()");

		publicKeyRings.encode(os);

	}

	void writeSecretKeyRings(PGPSecretKeyRingCollection secretKeyRings) throws IOException {

		Utils.v(TAG, "writeSecretKeyRings()");

		secretKeyRings.encode(os);

	}

	/**
	 * Subclasses override this to report IO failures with their own message.
	 */
	int getIOExceptionAlertMsgId() {
		return R.string.operation_unsuccessful;
	}

}
