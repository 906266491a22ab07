/*
 * Sends public key rings to a Bluetooth peer over a client socket that init opens and cleanup
 * tears down. Each payload is framed as two big-endian ints, the action code and then the byte
 * length, followed by the encoded rings. After sending, the task waits at most ten seconds for a
 * reader thread that returns once the peer sends a byte or the link fails. Secret key rings are
 * refused.
 */
package com.velralor.keyring.crypto;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.bluetooth.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;

public class ExportCertificateByBluetoothTask extends ExportCertificateTask {

	public static final String TAG = ExportCertificateByBluetoothTask.class.getName();
	
	ExportCertificateByBluetoothTask(KeyManager keyManager) {
		super(keyManager);
	}
	
	/**
	 * Upper bound in milliseconds on how long writePublicKeyRings waits for the peer after
	 * sending.
	 */
	private static final long READ_WAIT_TIME = 10000L;
	private BluetoothDevice device;
	private BluetoothService service;
	private InputStream is;

	void setDevice(BluetoothDevice device) {
		this.device = device;
	}
	
	/**
	 * Sets the inherited os field that the write hooks use, and keeps the socket's input stream
	 * for the reader thread.
	 */
	@Override
	void init() throws KeyRingException, IOException {

		Utils.v(TAG, "init()");
		
		service = new BluetoothService();
		BluetoothSocket socket = service.getConnectionAsClient(device, KeyManager.UUID);
		os = socket.getOutputStream();
		is = socket.getInputStream();

	}

	@Override
	void cleanup() {

		Utils.v(TAG, "cleanup()");
		service.cleanup();

	}
	
	@Override
	void writePublicKeyRings(PGPPublicKeyRingCollection publicKeyRings) throws IOException {
	
		Utils.v(TAG, "writePublicKeyRings()");

		// The rings are encoded into memory first, so the byte length is known for the header.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		publicKeyRings.encode(baos);
		byte[] payload = baos.toByteArray();

		Utils.i(TAG, "Payload in bytes: " + payload.length);
		StringBuilder builder = new StringBuilder();
		// Each byte is logged as two uppercase hex digits and a space, e.g. byte -1 gives "FF ".
		for (byte b : payload)
			builder.append(String.format("%02X ", b));
		Utils.v(TAG, builder.toString());

		// header: message type, then payload length
		DataOutputStream dos = new DataOutputStream(os);
		// For a 1234-byte payload the peer gets 8 header bytes, the action code and then 1234,
		// followed by the 1234 payload bytes.
		dos.writeInt(Utils.BLUETOOTH_ACTION_IMPORT_CERTIFICATE);
		dos.writeInt(payload.length);
		dos.flush();

		Utils.d(TAG, "Writing data to stream");
		dos.write(payload);
		dos.flush();

		ClientReadThread crt = new ClientReadThread();
		crt.setInputStream(is);
		
		// The thread is started while this monitor is held; its notify needs the same lock, which
		// wait releases, so the notify cannot arrive before the wait begins.
		synchronized (this) {
			crt.start();
			try {
				wait(READ_WAIT_TIME);
			} catch (InterruptedException e) {
				Utils.d(TAG, e.getMessage());
			}
		}

		Utils.d(TAG, "Sending keys completed");

	}

	@Override
	void writeSecretKeyRings(PGPSecretKeyRingCollection secretKeyRings) throws IOException {
		
		Utils.v(TAG, "writeSecretKeyRings()");
		
		// The base run catches this through its general Exception handler and reports
		// operation_unsuccessful.
		throw new UnsupportedOperationException();

	}

	@Override
	int getIOExceptionAlertMsgId() {
		return R.string.connection_broken;
	}

	/**
	 * Blocks on a single read so the connection stays open until the peer answers or closes it,
	 * then wakes the waiting task.
	 */
	private class ClientReadThread extends Thread {
		
		private InputStream is;
		
		private void setInputStream(InputStream is) {
			this.is = is;
		}
		
		@Override
		public void run() {
			
			Utils.v(getClass().getName(), "run()");
			
			Utils.d(TAG, "Holding connection open until client closes it");
			
			try {
				// Returns on one byte or at end of stream; an IOException is treated the same way.
				is.read();
			} catch (IOException e) {
				Utils.d(TAG, "Client must have closed the connection: " + e.getMessage());
			}
			
			synchronized (ExportCertificateByBluetoothTask.this) {
				ExportCertificateByBluetoothTask.this.notify();
			}
			
		}
		
	}

}
