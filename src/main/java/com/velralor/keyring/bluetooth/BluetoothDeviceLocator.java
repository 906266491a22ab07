package com.velralor.keyring.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velralor.keyring.Utils;

/**
 * Lists the paired devices and the ones found by discovery for a dialog of the activity. The
 * activity forwards its onResume, onPause and onDestroy.
 */
public class BluetoothDeviceLocator {

	private static final String TAG = BluetoothDeviceLocator.class.getName();

	private final Activity activity;
	private final BluetoothAdapter bluetoothAdapter;
	private final ArrayAdapter<BluetoothDevice> devices;

	/**
	 * Adds each device that discovery finds, once.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Utils.d(TAG, "Found device " + device.getAddress());
			if (devices.getPosition(device) < 0) {
				devices.add(device);
			}
		}
	};

	public BluetoothDeviceLocator(Activity activity) {
		this.activity = activity;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A row shows the device name, or its address when the name is unknown
		devices = new ArrayAdapter<BluetoothDevice>(activity, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				BluetoothDevice device = getItem(position);
				view.setText(device.getName() != null ? device.getName() : device.getAddress());
				return view;
			}
		};
	}

	public void onResume() {
		Utils.v(TAG, "onResume()");
		activity.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	}

	public void onPause() {
		Utils.v(TAG, "onPause()");
		activity.unregisterReceiver(receiver);
	}

	/**
	 * The activity creates this even on a device without Bluetooth, so there may be no adapter.
	 */
	public void onDestroy() {
		Utils.v(TAG, "onDestroy()");
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	/**
	 * Fills the list with the paired devices, starts discovery for more and shows the dialog.
	 */
	public void showDeviceDialog(int dialogId) {
		Utils.v(TAG, "showDeviceDialog()");
		devices.clear();
		devices.addAll(bluetoothAdapter.getBondedDevices());
		bluetoothAdapter.startDiscovery();
		activity.showDialog(dialogId);
	}

	public void cancelDiscovery() {
		Utils.v(TAG, "cancelDiscovery()");
		bluetoothAdapter.cancelDiscovery();
	}

	public BluetoothDevice getItem(int position) {
		return devices.getItem(position);
	}

	public ListAdapter getAdapter() {
		return devices;
	}
}
