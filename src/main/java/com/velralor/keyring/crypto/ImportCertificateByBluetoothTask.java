/*
 * Receives OpenPGP public key rings over Bluetooth and imports them. doImport starts a
 * ClientReadThread that listens as a server, reads an int action code, an int byte count and then
 * that many payload bytes. Meanwhile the calling thread waits on this task's monitor for up to 25
 * seconds until the reader calls notify. The payload is then parsed into a key ring collection,
 * and each ring goes to handleKeyRing. Invalid certificates are remembered in importError and
 * rethrown only after every ring has been tried and the Bluetooth service has been cleaned up.
 */
package com.velralor.keyring.crypto;

import android.bluetooth.BluetoothSocket;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.bluetooth.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

/**
 * A task that imports a certificate by Bluetooth.
 */
public class ImportCertificateByBluetoothTask extends ImportCertificateTask {
	private static final String TAG = ImportCertificateByBluetoothTask.class.getName();
	
	/**
	 * getInputStream's counter starts at 1 and rethrows once it exceeds this value, so a socket
	 * gets six attempts with five WAIT_TIME pauses between them, about 10 seconds in all.
	 */
	private static final int MAX_RETRIES = 5;
	private static final long WAIT_TIME = 2000L;
	/**
	 * Pause taken before every chunk read in the reader loop, including the first one.
	 */
	private static final long READ_WAIT_TIME = 350L;

	ImportCertificateByBluetoothTask(KeyManager keyManager) {
		super(keyManager);
	}

	/**
	 * Imports the certificate received by Bluetooth.
	 * @throws InvalidCertificateException if a certificate is invalid
	 * @throws KeyRingException
	 * @throws PGPException
	 * @throws IOException
	 */
	public void doImport(List<String> masterKeysRevoked) throws InvalidCertificateException, KeyRingException, PGPException, IOException {
		Utils.v(TAG, "doImport()");
		BluetoothService service = new BluetoothService();
		try {
			ClientReadThread crt = new ClientReadThread();
			crt.setBluetoothService(service);
			// Allow a maximum of 25 seconds for the caller to provide a 
			// request; if exceeded, an exception is thrown
			synchronized(this) {
				crt.start();
				try {
					// If 25 seconds pass without a notify, wait simply returns, and getPayload
					// then reports the timeout because completed is still false.
					wait(25000L);
				} catch(InterruptedException ex) {
					Utils.d(TAG, ex.getMessage());
				}
			}
			// Rethrows the reader's IOException if it recorded one, otherwise throws a timeout
			// IOException if the read never completed.
			byte[] payload = crt.getPayload();
			// Print payload
			StringBuilder sb = new StringBuilder();
			for(byte b: payload) {
				sb.append(String.format("%02X ", b));
			}
			Utils.v(TAG, sb.toString());
			Utils.d(TAG, "Creating keyring");
			final PGPPublicKeyRingCollection publicKeyRings = getPublicKeyRingCollection(payload);
			final Iterator<PGPPublicKeyRing> iter = publicKeyRings.getKeyRings();
			// Set to the full collection size before any ring is handled, so the count also
			// includes rings whose handleKeyRing call throws InvalidCertificateException.
			numKeyRingsImported = publicKeyRings.size();
			Utils.i(TAG, "Importing public keys from bluetooth with " + numKeyRingsImported + " keyrings");
			for(int i=0; i<numKeyRingsImported; i++) {
				final PGPPublicKeyRing publicKeyRing = iter.next();
				Utils.d(TAG, "Got a public key ring");
				try {
					this.handleKeyRing(publicKeyRing, masterKeysRevoked);
				} catch(InvalidCertificateException ex) {
					// Keep importing certificates, just remember there was an import error
					importError = ex;
					Utils.e(TAG, keyManager.getResources().getString(ex.getMsgId()));
				}
			}

		} finally {
			if(service != null) {
				try {
					service.cleanup();
				} catch(Exception ex) {
					Utils.e(TAG, ex.getMessage(), ex);
				}
			}
		}
		// Only the last InvalidCertificateException is kept, and it is raised only after the
		// finally block has run cleanup.
		if(importError != null) {
			throw importError;
		}
	}
	
	int getIOExceptionAlertMsgId() {
		return R.string.connection_broken;
	}

	/**
	 * Reads PGP objects until nextObject returns null and keeps only PGPPublicKeyRing instances;
	 * other objects are skipped silently. An IOException part-way through ends parsing, and the
	 * rings found so far are kept, so a damaged or empty payload yields a smaller or empty
	 * collection instead of an error.
	 */
	private PGPPublicKeyRingCollection getPublicKeyRingCollection(byte[] payload) throws PGPException, IOException {
		final ArrayList<PGPPublicKeyRing> publicKeyRings = new ArrayList<PGPPublicKeyRing>();
		try {
			final PGPObjectFactory factory = new PGPObjectFactory(payload, new JcaKeyFingerprintCalculator());
			while(true) {
				final Object o = factory.nextObject();
				if(o == null) {
					break;
				}
				if(o instanceof PGPPublicKeyRing) {
					publicKeyRings.add((PGPPublicKeyRing) o);
				}
			}
		} catch(IOException ex) {
			Utils.w(TAG, ex.getClass().getName() + ": " + ex.getMessage());
		}
		Utils.i(TAG, "Found " + publicKeyRings.size() + " public key rings");
		return new PGPPublicKeyRingCollection(publicKeyRings);
	}

	/**
	 * The reader thread stores its outcome in payload, e and completed, which the importing thread
	 * reads through getPayload after waking.
	 */
	private class ClientReadThread extends Thread {
		private BluetoothService service;
		private IOException e;
		private byte[] payload;
		private boolean completed;
		
		private void setBluetoothService(BluetoothService service) {
			this.service = service;
		}
		
		/**
		 * The recorded error takes priority over the completion check, so a failed read reports
		 * its own cause, not a timeout.
		 */
		private byte[] getPayload() throws IOException {
			if(e != null) {
				throw e;
			}
			if(!completed) {
				throw new IOException("Timeout on client read");
			}
			return payload; 
		}
		
		public void run() {
			Utils.v(getClass().getName(), "run()");
			try {
				final BluetoothSocket socket = service.getConnectionAsServer("KeyRing (Trial)", KeyManager.UUID, false, 0);
				Utils.d(TAG, "Set up server side");
				final InputStream is = getInputStream(socket);
				final DataInputStream dis = new DataInputStream(is);
				Utils.d(getClass().getName(), "Got input stream from socket");
				// What is the client trying to do?
				final int action = dis.readInt();
				if(action != Utils.BLUETOOTH_ACTION_IMPORT_CERTIFICATE) {
					throw new IOException("Client is engaged in: " + action + " and I am expecting 1");
				}
				final int bytesToRead = dis.readInt();
				Utils.i(getClass().getName(), "Payload in bytes: " + bytesToRead);
				// A negative length is rejected. A length of zero skips the read loop and gives an
				// empty payload.
				if(bytesToRead < 0) {
					throw new IOException("Invalid payload size: " + bytesToRead);
				}
				final byte[] chunk = new byte[16384];
				// Initial capacity is capped at the chunk size, so a large declared length does
				// not pre-allocate it all: 40000 gives 16384, while 100 gives 100.
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(bytesToRead, chunk.length));
				Utils.d(getClass().getName(), "Attempting to read keyring data....");
				int totalRead = 0;
				int leftToRead = bytesToRead;
				while(totalRead < bytesToRead) {
					try {
						Thread.sleep(READ_WAIT_TIME);
					} catch(Exception ex) {
						Utils.d(TAG, ex.getMessage());
					}
					// Reading at most leftToRead keeps bytes beyond the declared payload in the
					// stream. For 40000 bytes the requests are 16384, 16384 and then 7232 at most,
					// and each read may return fewer bytes.
					final int bytesRead = is.read(chunk, 0, Math.min(chunk.length, leftToRead));
					// A result of -1 means the peer closed the stream before the declared length
					// arrived.
					if(bytesRead < 0) {
						throw new IOException("Connection closed with " + leftToRead + " bytes left to read");
					}
					buffer.write(chunk, 0, bytesRead);
					totalRead += bytesRead;
					leftToRead -= bytesRead;
					Utils.v(TAG, "Bytes read: " + bytesRead + " and left to read: " + leftToRead);
				}
				payload = buffer.toByteArray();
				Utils.d(TAG, "Read data successfully");
				completed = true;
			} catch(IOException ex) {
				Utils.w(TAG, ex.getMessage(), ex);
				this.e = ex;
			}
			// Reached after success or after an IOException, so the waiting importer wakes early
			// in either case.
			synchronized(ImportCertificateByBluetoothTask.this) {
				ImportCertificateByBluetoothTask.this.notify();
			}
		}
		
		/**
		 * Retries socket.getInputStream on IOException, sleeping WAIT_TIME between attempts, and
		 * rethrows the last exception once MAX_RETRIES is exceeded.
		 */
		private InputStream getInputStream(BluetoothSocket socket) throws IOException {
			Utils.v(TAG, "getInputStream()");
			InputStream is = null;
			int numTries = 1;
			while(is == null) {
				try {
					is = socket.getInputStream();
				} catch(IOException ex) {
					if(numTries > MAX_RETRIES) {
						throw ex;
					}
					numTries++;
					Utils.w(TAG, ex.getMessage());
					try {
						Thread.sleep(WAIT_TIME);
					} catch(InterruptedException ex2) {
						Utils.d(TAG, ex2.getMessage());
					}
				}
			}
			return is;
		}
	}
}
