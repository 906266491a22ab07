package com.velralor.keyring.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.velralor.keyring.Utils;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens one RFCOMM connection, either by listening for a peer or by connecting to one, and closes
 * it again in cleanup.
 */
public class BluetoothService {

	private static final String TAG = BluetoothService.class.getName();

	/**
	 * Set on the thread that connects and closed by cleanup, which may run on another thread.
	 */
	private volatile BluetoothServerSocket serverSocket;
	private volatile BluetoothSocket socket;

	/**
	 * Listens under the given service name and UUID and returns the first connection accepted.
	 * @param secure true to listen for an authenticated, encrypted connection, false to listen
	 * insecurely, so that unpaired devices can connect without pairing
	 * @param timeout milliseconds to wait for a connection; 0 or less waits until one arrives or
	 * cleanup closes the listening socket
	 * @throws IOException if listening fails, the timeout expires or cleanup closed the socket
	 */
	public BluetoothSocket getConnectionAsServer(String name, String uuid, boolean secure, int timeout) throws IOException {
		Utils.v(TAG, "getConnectionAsServer()");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (secure) {
			serverSocket = adapter.listenUsingRfcommWithServiceRecord(name, UUID.fromString(uuid));
		} else {
			serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(name, UUID.fromString(uuid));
		}
		Utils.d(TAG, "Listening for a connection as " + name);
		socket = timeout > 0 ? serverSocket.accept(timeout) : serverSocket.accept();
		Utils.d(TAG, "Accepted a connection");
		return socket;
	}

	/**
	 * Connects to the service with the given UUID on the device.
	 * @throws ClientUnreachableException if the connection cannot be made
	 * @throws IOException if the socket cannot be created
	 */
	public BluetoothSocket getConnectionAsClient(BluetoothDevice device, String uuid) throws ClientUnreachableException, IOException {
		Utils.v(TAG, "getConnectionAsClient()");
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
		try {
			socket.connect();
		} catch (IOException e) {
			throw new ClientUnreachableException("Cannot connect to " + device.getAddress(), e);
		}
		Utils.d(TAG, "Connected to " + device.getAddress());
		return socket;
	}

	/**
	 * Closes the connection and the listening socket, whichever were opened. Failures are only
	 * logged.
	 */
	public void cleanup() {
		Utils.v(TAG, "cleanup()");
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Utils.w(TAG, e.getMessage(), e);
			}
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				Utils.w(TAG, e.getMessage(), e);
			}
		}
	}
}
