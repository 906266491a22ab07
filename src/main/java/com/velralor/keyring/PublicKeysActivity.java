package com.velralor.keyring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.keyserver.KeyserverActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class PublicKeysActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = PublicKeysActivity.class.getName();
	private KeyManager keyManager;
	private ServiceConnection keyManagerConn;
	private TextView msgBox;
	private ListView contactsList;
	private ContactsListCursorAdapter contactsListAdapter;
	private PublicKeyRingActivityBroadcastReceiver resultReceiver;
	private PreferencesOnChangeListener prefsListener;
	private Menu options;


	//dialogs
	public static final int DIALOG_DELETE_KEYRING = 1;
	
	//activity return codes
	public static final int ENABLE_BLUETOOTH = 1;
	public static final int CHOOSE_FILE = 2;
	


	
	@Override
	public synchronized boolean onCreateOptionsMenu(Menu menu) {
		Utils.v(TAG,"onCreateOptionsMenu()");
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.public_keys_options, menu);
		options = menu;
		
		//disable the import sub menu options if the trial period has expired
		menu.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
		if (keyManager != null && Utils.trialCheck(keyManager,false) ) {
			menu.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, true);
		}

		//disable the bluetooth option if there is no bluetooth available
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba == null) {
			Utils.d(TAG, "Bluetooth not supported on this device");
			menu.findItem(R.id.menu_import_bluetooth).setEnabled(false);
	    }

	    return true;
	}
	 	 
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Utils.v(TAG,"onOptionsItemSelected()");
		
		boolean handled = true;
		
		int itemId = item.getItemId();
		
		if (itemId == R.id.menu_import_file) {
			importCertificateFromFile();
		} else if (itemId == R.id.menu_import_bluetooth) {
			
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		    if (ba == null) {
		    	//this shouldn't happen... the menu option should be disabled
		    	Utils.w(TAG,"Option to import from bluetooth is available to the user, but bluetooth is not supported on this device!");
		        return true;
		    }
			
		    //make sure that bluetooth is enabled
		    if ( ! ba.isEnabled()) {
		        // This asks for discoverability, which also turns Bluetooth on. The outcome comes
		        // back in onActivityResult under ENABLE_BLUETOOTH.
		        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		        startActivityForResult(intent, ENABLE_BLUETOOTH);
		    } else {
		    	importCertificateFromBluetooth();
		    }
		} else if (itemId == R.id.menu_import_keyserver) {
			importCertificateFromKeyserver();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
		
	}
	


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Utils.v(TAG,"onCreateLoader()");
		ContentValues myIdentity = Utils.getMyIdentity();
		
		Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
		builder.appendEncodedPath("public");
		builder.appendEncodedPath("master");
		
		// With an identity set, its key id becomes the last path segment, as in
		// .../public/master/<keyid>. Without one the URI ends at "master". initLoader runs in
		// onCreate, before the service connects and setMyIdentity runs, so a later identity only
		// takes effect through restartLoader.
		if (myIdentity != null) {
			builder.appendEncodedPath(myIdentity.getAsString("keyid"));
		}
		Uri publicKeysUri = builder.build();
		
		CursorLoader cl = new  CursorLoader (this,
				publicKeysUri,
				KeyRingProvider.Keys.ALL_COLUMNS,
				null,
				null,
				null);
		
		return cl;
	}



	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		Utils.v(TAG,"onLoadFinished()");

		Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
		builder.appendEncodedPath("public");
		builder.appendEncodedPath("master");
		// The notification URI is the prefix without the key id. Any change notified on
		// .../public/master or below it reloads the list, whatever identity segment the query
		// used.
		c.setNotificationUri(getContentResolver(), builder.build());
		
		if (c.getCount() == 0) {
			msgBox.setVisibility(View.VISIBLE);
		} else {
			msgBox.setVisibility(View.GONE);
		}

		contactsListAdapter.swapCursor(c);
	}



	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Utils.v(TAG,"onLoaderReset()");
		contactsListAdapter.swapCursor(null);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_keys_activity);
		
		//we're going to be using a list view, with a custom adapter
		contactsList = (ListView)findViewById(R.id.contacts);
		
		//this is the text view that is shown when there are no public keys in the key ring
		msgBox = (TextView)findViewById(R.id.msg_box);
		// Hidden until the first load finishes; onLoadFinished shows it only when the cursor has
		// no rows.
		msgBox.setVisibility(View.GONE);
		
		contactsListAdapter = new ContactsListCursorAdapter(this);
		contactsList.setAdapter(contactsListAdapter);
		contactsList.setOnItemClickListener(new ContactsListOnItemClickListener());
		
		prefsListener = new PreferencesOnChangeListener();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
				
		//create the loader for the list adapter
		getSupportLoaderManager().initLoader(0, null, this);
		
		//bind to the key manager (service) so that we can make calls to it
		keyManagerConn = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Utils.d(TAG,"Key manager (service) has been connected to");
				
				// Shares the lock with onCreateOptionsMenu. Whichever of the two runs last leaves
				// the import group in its final state.
				synchronized (PublicKeysActivity.this) {
					keyManager = ((KeyManager.LocalBinder)service).getService();
					/*
					 * The options menu may have been created before the key manager was connected,
					 * so set the enabled/disabled state of the menu here after we've gotten a reference.
					 */
					if (options != null && Utils.trialCheck(keyManager,false)) {
						options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, true);
					}

				}
				
				
				setMyIdentity();
				/*
				 * We use a broadcast receiver to get the results from the service that actually does the work.
				 * It is only needed while we're in this activity, so we add it here and remove it in onDestroy().
				 * Only senders holding the app's signature-level RESULTS permission reach it, so other apps cannot.
				 */	
				resultReceiver = new PublicKeyRingActivityBroadcastReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.velralor.keyring.IDENTITY_CREATED");
				filter.addAction("com.velralor.keyring.IDENTITY_CHANGED");
				filter.addAction("com.velralor.keyring.DELETE_KEYRING");
				filter.addAction("com.velralor.keyring.IMPORT_PRIVATE_CERTIFICATE");
				filter.addAction("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE");
				registerReceiver(resultReceiver,filter,"com.velralor.keyring.permission.RESULTS",null);
				
				//check to see if this activity was called from another application			
				Intent intent = getIntent();
				Uri data = intent.getData();
				if (data!=null) {
					
					/*
					 * Content URIs are copied to a temporary file in the cache folder,
					 * and the certificate is then imported from that file.
					 */
					String fileToImport = null;
					// importCertificateFromFile takes a File, so content URIs are first copied
					// into a temp file in the external cache directory. If opening or copying
					// fails, fileToImport stays null, the error is only logged and nothing is
					// imported.
					if (data.getScheme().equals("content")) {
						Utils.i(TAG,"User selected content to import");
						InputStream input = null;
						FileOutputStream output = null;
						try {
							input = getContentResolver().openInputStream(data);
							
							File tempFile = File.createTempFile("cert", ".asc", Utils.getExternalCacheDir());
							output = new FileOutputStream(tempFile);
							IOUtils.copy(input, output);
							fileToImport = tempFile.getAbsolutePath();
						} catch (Exception e) {
							Utils.e(TAG,"Unable to read content: URI: " + data.toString(), e);
						} finally {
							try {
								if (output!=null) output.close();
								if (input!=null) input.close();
							} catch (Exception e) {
								Utils.w(TAG,"Unable to close streams", e);
							}
						}
					} else {
						Utils.i(TAG,"User selected a file to import");
						fileToImport = data.getPath();
					}
					
					if (fileToImport!=null) {
						doImportFromFile(fileToImport);
					}
					
					//clear the data so that the we don't try to import again if the orientation changes, etc.
					intent.setData(null);
				}
				
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Utils.d(TAG,"Key manager (service) has been disconnected from");
				keyManager = null;
				if (options != null) {
					options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
				}
			}
		};
		//inform the user if the application has been upgraded with respect to squeaky mail
		if ( ((PGPKeyRing)getApplication()).isSqueakyUpgradeRequired() ) {
			Utils.doToast(this, R.string.upgrade_squeaky_mail, Toast.LENGTH_LONG);
		}
		

		// onServiceConnected runs later, after this call returns. Nothing above may rely on
		// keyManager being set.
		bindService(new Intent(this,KeyManager.class), keyManagerConn, Context.BIND_AUTO_CREATE);
		
		Utils.d(TAG,"Certificate import directory: " + Utils.MY_DIR);
	}



	@Override
	protected void onDestroy() {
		Utils.v(TAG,"onDestroy()");
		super.onDestroy();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

		
		// unregisterReceiver throws if the receiver was never registered. resultReceiver is null
		// if the service never connected.
		try {
			if (resultReceiver!=null) {
				unregisterReceiver(resultReceiver);
			}
		} catch (Exception e) {
			Utils.w(TAG,"Receiver was not registered");
		}

		try {
			if (keyManagerConn!=null) {
				unbindService(keyManagerConn);
			}
		} catch (Exception e) {
			Utils.w(TAG,"Unable to unbind from KeyManager service: " + e.getMessage());
		}
		
		
	}
	
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Utils.v(TAG,"onActivityResult()");
	    switch (requestCode) {
	    case ENABLE_BLUETOOTH: {
	        handleEnableBluetoothResult(resultCode);
	        break;
	    }
	    
	    case CHOOSE_FILE: {
	    	// The intent is null when the chooser returns without a result, for example after
	    	// Back. Only file: URIs are accepted, because the import needs a file path.
	    	if (intent == null) {
    			Utils.d(TAG, "No result");
    			break;
    		}
    		Uri data = intent.getData();
    		if (data != null) {
    			if (data.toString().startsWith("file:")) {
    				String chosenFile = data.getPath();
    				doImportFromFile(chosenFile);
    			} else {
    				Utils.doToast(PublicKeysActivity.this,R.string.inappropriate_file_type,Toast.LENGTH_SHORT);
    			}
    		} else {
    			Utils.d(TAG,"Nothing selected");
    		}

	    	break;
	    }
	    
	    default: {
	    	Utils.w(TAG,"Unknown requestcode: " + requestCode);
	    	super.onActivityResult(requestCode, resultCode, intent);
	    	break;
	    }
	    }
	}
	
	
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Utils.v(TAG,"onCreateDialog()");

		Dialog dialog = null;
		
		switch (dialogId) {
		
		case DIALOG_DELETE_KEYRING: {
			dialog = createDialogDeleteKeyRing();
			break;
		}
		
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog, Bundle bundle) {
		Utils.v(TAG,"onPrepareDialog()");
		
		switch (dialogId) {
		
		case DIALOG_DELETE_KEYRING: {
			prepareDeleteKeyRingDialog(dialog,bundle);
			break;
		}
		
		}

	}
	
	

	/**
	 * Called with the result of an import. The import group is disabled while an import runs; this
	 * re-enables it only if the trial check still passes.
	 */
	private void handleImportCertificateResult(int resultCode) {
		Utils.v(TAG,"handleImportCertificateResult()");
		
		if (options != null) {
			if ( Utils.trialCheck(keyManager, false) ) {
				options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, true);
			} else {
				options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
			}
		}
		
		// The result code is a string resource id. The success string means the import worked; any
		// other id becomes the warning text.
		if (resultCode ==  R.string.certificate_imported_successfully) {
			msgBox.setVisibility(View.GONE);
			contactsListAdapter.notifyDataSetChanged();
			Utils.doToast(this, resultCode,Toast.LENGTH_LONG);
		} else {
			showWarningDialog(resultCode);
		}

	}
	
	
	
	private void handleEnableBluetoothResult(int resultCode) {
		Utils.v(TAG,"handleEnableBluetoothResult()");
		
	    // For a discoverable request the result code is the granted duration in seconds (for
	    // example 120), not RESULT_OK, so anything other than RESULT_CANCELED counts as enabled.
	    if (resultCode != Activity.RESULT_CANCELED) {
	    	Utils.d(TAG, "Bluetooth has been enabled");
	    	importCertificateFromBluetooth();
	    } else {
	    	Utils.d(TAG,"Bluetooth has not been enabled");
	    }
	}
	
	
	
	private Dialog createDialogDeleteKeyRing() {
		Utils.v(TAG,"createDialogDeleteKeyRing()");
		
		LayoutInflater layoutInflator = LayoutInflater.from(this);
		View v = layoutInflator.inflate(R.layout.delete_keyring_dialog, null);
		Button okButton = (Button)v.findViewById(R.id.ok_button);
		Button cancelButton = (Button)v.findViewById(R.id.cancel_button);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);

		Dialog dialog = builder.create();
		cancelButton.setOnClickListener(new CancelDialogListener(dialog));
		View.OnClickListener listener = new DeleteKeyRingDialogListener(dialog);
		okButton.setOnClickListener(listener);
	
		return dialog;
		
	}
	
	
	
	private void prepareDeleteKeyRingDialog(Dialog dialog, Bundle bundle) {
		Utils.v(TAG,"prepareDeleteKeyRingDialog()");
		// The bundle must carry "identity" and "keyid". They are stored as the tags of the confirm view
		// and the OK button so DeleteKeyRingDialogListener can read them back after the dialog is dismissed.
		String identity = bundle.getString("identity");
		TextView confirm = (TextView)dialog.findViewById(R.id.delete_confirm);
		confirm.setTag(identity);
		dialog.findViewById(R.id.ok_button).setTag(bundle.getString("keyid"));
		String msg = getResources().getString(R.string.delete_are_you_sure);
		// The identity fills the format placeholder in the resource string.
		msg = String.format(msg, identity);
		confirm.setText(msg);
	}
	
	

	private void importCertificateFromFile() {
		Utils.v(TAG,"importCertificateFromFile()");
		
		//start a file chooser activity so that the user can select a certificate to import
    	Intent intent = new Intent(this,FileChooserActivity.class);
    	startActivityForResult(intent,CHOOSE_FILE);
	}
	
	

	private void importCertificateFromBluetooth() {
		Utils.v(TAG,"importCertificateFromBluetooth()");
		/*
		 * Disable the menu for importing certificates.
		 * We don't allow for more than one import at a time.
		 */
		options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
		int marginalThreshhold = (Integer)getFromPreferences("pref.trust.marginal.threshhold");
		int completeThreshhold = (Integer)getFromPreferences("pref.trust.complete.threshhold");
		
		try {
			Intent result = new Intent();
			// This action is one of those in the receiver's filter.
			result.setAction("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE");
			keyManager.importCertificateByBluetooth(result,false,marginalThreshhold,completeThreshhold);
		} catch (KeyRingException e) {
			Utils.e(TAG,e.getMessage(),e);
			Utils.doToast(this,R.string.operation_unsuccessful, Toast.LENGTH_LONG);
			
			//re-enable the import menu
			if (Utils.trialCheck(keyManager, false)) {
				options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, true);
			}
		}
		
	}
	
	
	
	private void importCertificateFromKeyserver() {
		Utils.v(TAG,"importCertificateFromKeyserver()");


		Intent intent = new Intent(this,KeyserverActivity.class);

		//bring an existing instance to the front
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		startActivity(intent);
		
	}

	
	
	private void deleteKeyRing(String identity, String keyId) {
		Utils.v(TAG,"deleteKeyRing()");

		int marginalThreshhold = (Integer)getFromPreferences("pref.trust.marginal.threshhold");
		int completeThreshhold = (Integer)getFromPreferences("pref.trust.complete.threshhold");

		Intent result = new Intent();
		result.setAction("com.velralor.keyring.DELETE_KEYRING");
		
		try {
			keyManager.deleteKeyRing(result,identity,keyId,false,marginalThreshhold,completeThreshhold);
		} catch (KeyRingException e) {
			Utils.e(TAG,e.getMessage(),e);
			Utils.doToast(this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
		}
	}
	
	
	
	private void setMyIdentity() {
		Utils.v(TAG,"setMyIdentity()");
		
		if (Utils.getMyIdentity()==null) {
			ContentValues identity = new ContentValues();
			String[] projection = KeyRingProvider.Keys.ALL_COLUMNS;
			
			Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
			builder.appendEncodedPath("current/private");
			Uri uri = builder.build();
			Utils.d(TAG,"Querying with URI: " + uri.toString());
			Cursor c=null;
			try {
				c = getContentResolver().query(uri,projection,null,null,null);
				if (c.moveToFirst()) {
					identity = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, identity);
					Utils.d(TAG,"Using private identity: " + identity);
					Utils.setMyIdentity(identity);
				}
			} finally {
				if (c!=null) c.close();
			}
		}
	}
	
	/**
	 * Shared by the file chooser and by imports started through the launching intent's data.
	 */
	private void doImportFromFile(String chosenFile) {

		Utils.v(TAG,"doImportFromFile()");
		
		
		int marginalThreshhold = (Integer)getFromPreferences("pref.trust.marginal.threshhold");
		int completeThreshhold = (Integer)getFromPreferences("pref.trust.complete.threshhold");
		
		
		Intent result = new Intent();
		result.setAction("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE");
		
		try {
			keyManager.importCertificateFromFile(result, new File(chosenFile), false, marginalThreshhold, completeThreshhold);
		} catch (KeyRingException e) {
			Utils.e(TAG,e.getMessage(),e);
			Utils.doToast(PublicKeysActivity.this,R.string.operation_unsuccessful, Toast.LENGTH_LONG);
			// On failure the menu state is left as it was, because no import is running.
			return;
		}
		

		/*
		 * Set import to disabled until we get a result back from the import.
		 */
		if (options != null) {
			options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
		}
		
	}
	
	
	
	private void showWarningDialog(int warningDialogMsgId) {
		Utils.v(TAG,"showWarningDialog()");
		
		LayoutInflater layoutInflator = LayoutInflater.from(this);
		View v = layoutInflator.inflate(R.layout.warning_dialog, null);
		TextView reasonTextView = (TextView)v.findViewById(R.id.reason);
		String msg = getResources().getString(warningDialogMsgId);
		reasonTextView.setText(msg);
		
		Button okButton = (Button)v.findViewById(R.id.ok_button);
		
		Button cancelButton = (Button)v.findViewById(R.id.cancel_button);
		cancelButton.setVisibility(View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);

		Dialog d = builder.create();
		okButton.setOnClickListener(new CancelDialogListener(d));
		
		d.show();

	}
	
	
	
	private class PublicKeyRingActivityBroadcastReceiver extends  BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.v(getClass().getName(),"onReceive()");
			String action = intent.getAction();
			// A broadcast without "result.code" counts as R.string.success.
			int resultCode = intent.getIntExtra("result.code",R.string.success);
			Utils.d(TAG,"action: " + action);
			//an identity has been created (myself)
			if (action.equals("com.velralor.keyring.IDENTITY_CREATED")) {
				//reload the list adapter
				getSupportLoaderManager().restartLoader(0, null, PublicKeysActivity.this);
				if ( options != null && ! Utils.trialCheck(keyManager, false) ) {
					options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
				}

			} else if (action.equals("com.velralor.keyring.IDENTITY_CHANGED")) {
				//reload the list adapter
				getSupportLoaderManager().restartLoader(0, null, PublicKeysActivity.this);
				if ( options != null && ! Utils.trialCheck(keyManager, false) ) {
					options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
				}
			} else if (action.equals("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE")) {
				handleImportCertificateResult(resultCode);
			} else if (action.equals("com.velralor.keyring.IMPORT_PRIVATE_CERTIFICATE")) {
				//reload the list adapter
				getSupportLoaderManager().restartLoader(0, null, PublicKeysActivity.this);
				if ( options != null && ! Utils.trialCheck(keyManager, false) ) {
					options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
				}
			} else if (action.equals("com.velralor.keyring.DELETE_KEYRING")) {
				// After a delete the group is only re-enabled, and only when the trial check
				// passes.
				if ( options != null && Utils.trialCheck(keyManager, false) ) {
					options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, true);
				}
			} else {
				Utils.w(TAG,"I won't handle this action: " + action);
			}
		}
		
	}
	
	
	
	private final class ContactsOnTouchListener implements View.OnTouchListener {

		/**
		 * In raw pixels, and only for rightward swipes. Down at x=50 and up at x=170 gives 120 >
		 * 100, which opens the delete dialog. Up at x=120 gives 70, which just resets. Leftward
		 * swipes never delete, while the slop check uses the absolute distance in both directions.
		 */
		private static final int SWIPE_THRESHOLD = 100;
		private String identity;
		private String keyId;
		private float downX;
		private boolean wasMovement;
		
		private ContactsOnTouchListener(String identity, String keyId) {
			this.identity = identity;
			this.keyId = keyId;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Utils.v(getClass().getName(),"onTouch()");
			boolean handled = false;
			//get a view configuration so that we can access the touch slop
			ViewConfiguration vc = ViewConfiguration.get(v.getContext());
			    	
			//get the touch slop for the current view configuration (we'll need this later)
			int slop = vc.getScaledTouchSlop(); 
			Utils.v(TAG,"Was movement: " + wasMovement);
			int eventType = event.getAction();
			//user has put her finger on the device (screen)
			if (eventType == MotionEvent.ACTION_DOWN) {
				Utils.v(getClass().getName(),"Action down");
				downX = event.getRawX();
				wasMovement = false;
				// Returning true on ACTION_DOWN is what delivers the MOVE and UP events to this
				// listener. It also stops the list's own click handling, so clicks are
				// re-dispatched on ACTION_UP.
				handled = true; //we're down, wait until we know what the user is doing
			}
			//user has moved her finger
			else if (eventType == MotionEvent.ACTION_MOVE) {
				Utils.v(getClass().getName(),"Action move");
				float deltaX = event.getRawX() - downX;

				if (Math.abs(deltaX) > slop) {
				  // A movement has happened.
					wasMovement = true;
				}
			}
			//user has lifted her finger from the device (screen)
			else if (eventType == MotionEvent.ACTION_UP) {
				Utils.v(getClass().getName(),"Action up");
				if (! wasMovement) {
					/*
					 * If we clicked, rather than moved (swiped), click for real on the list item.
					 * 
					 * We need to iterate through the list items to get the
					 * position of the list item view.
					 */
					handled = false;
					// i is the index among the visible children; the click takes the adapter
					// position, as the list gives it for rows without this listener.
					int count = contactsList.getChildCount();
					for (int i=0;i<count;i++) {
						View childView = contactsList.getChildAt(i);
						if (childView == v) {
							int position = contactsList.getFirstVisiblePosition()+i;
							contactsList.performItemClick(v,position,contactsList.getItemIdAtPosition(position));
							return handled;
						}
					}
					return handled;
				} else if (event.getRawX() - downX > SWIPE_THRESHOLD) {
					Bundle bundle = new Bundle();
					bundle.putString("identity",identity);
					bundle.putString("keyid",keyId);
					showDialog(DIALOG_DELETE_KEYRING,bundle);
					handled = true;
				} else {
					// A move that passed the slop but not the swipe threshold is dropped, and
					// nothing is clicked.
					wasMovement = false;
					handled = true;
				}
			}
				
			return handled;
		}
		
	}
	
	
	
	private class PreferencesOnChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			Utils.v(getClass().getName(),"onSharedPreferencesChanged()");

			// Only these two keys change what the list shows. "pref.show.trust" is read in
			// bindView when icons are set.
			if (key.equals("pref.show.hidden")||key.equals("pref.show.trust")) {
				Utils.d(TAG,"Show hidden preference has changed; reloading contacts list");
		        getSupportLoaderManager().restartLoader(0, null, PublicKeysActivity.this);
			}
		}

		
	}
	

	
	private class DeleteKeyRingDialogListener implements  android.view.View.OnClickListener {

		private Dialog dialogView;
		
		private DeleteKeyRingDialogListener(Dialog d) {
			dialogView = d;
		}
		
		@Override
		public void onClick(View v) {
			Utils.v(getClass().getName(),"onClick()");
			dialogView.dismiss();
			
			TextView confirm = (TextView)dialogView.findViewById(R.id.delete_confirm);
			String identity = (String)confirm.getTag();
			//the swiped row's key id, as several identities can have the same user-id
			String keyId = (String)v.getTag();
			
			//remove the touch listener from the row that's about to be deleted
			int count = contactsList.getChildCount();
			for (int i=0;i<count;i++) {
				View listItemView = contactsList.getChildAt(i);
				TextView identityView = (TextView)listItemView.findViewById(R.id.identity);
				if (keyId.equals(identityView.getTag())) {
					Utils.v(getClass().getName(),"Removing touch listener on list view item that will be deleted");
					listItemView.setOnTouchListener(null);
				}
			}
			
			deleteKeyRing(identity, keyId);
		}
		
	}
	
	
	
	private class ContactsListCursorAdapter extends CursorAdapter {

		private ContactsListCursorAdapter(Context context) {
			// A null cursor with flags 0 means no auto-requery. The cursor is supplied by the
			// loader through swapCursor.
			super(context,null,0);
		}


	
		@Override
		public void bindView(View v, Context context, Cursor c) {
			Utils.v(ContactsListCursorAdapter.class.getName(),"bindView()");
			String identity = c.getString(c.getColumnIndex("identity"));
			String keyId = c.getString(c.getColumnIndex("keyid"));
			long expires = c.getLong(c.getColumnIndex("expires"));
			int trustLevel = c.getInt(c.getColumnIndex("trustLevel"));
			int validity = c.getInt(c.getColumnIndex("validity"));
			int revoked = c.getInt(c.getColumnIndex("revoked"));

			TextView identityView = (TextView)v.findViewById(R.id.identity);
			identityView.setText(identity);
			//we can get at the key id later
			identityView.setTag(keyId);
				
			boolean isRevoked=false;
			if (revoked == 1) {
				isRevoked = true;
			}
				
			// Row views are reused, so drawables from an earlier row are cleared before setIcons
			// adds the current ones.
			identityView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			boolean showTrust = (Boolean)getFromPreferences("pref.show.trust");
			Utils.setIcons(PublicKeysActivity.this,identityView,expires,isRevoked,trustLevel,validity,true,showTrust);
				
			//add a swipe listener for deleting items from the list (not for trust level 3)
			if (trustLevel!=Utils.KEY_TRUST_OWNER) {
				v.setOnTouchListener(new ContactsOnTouchListener(identity,keyId));
			} else {
				//a reused row may still carry the listener of the key ring it showed before
				v.setOnTouchListener(null);
			}
		}

	
		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			Utils.v(ContactsListCursorAdapter.class.getName(),"newView()");
			
			LayoutInflater layoutInflator = LayoutInflater.from(PublicKeysActivity.this);
			View v = layoutInflator.inflate(R.layout.identity_line_item, null);

			return v;
		}
		
		
	}
	
	
	
	private class ContactsListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View listItem, int position, long id) {
			Utils.v(ContactsListOnItemClickListener.class.getName(),"onItemClick()");
			//get the item at the selected list item's position
			Cursor c = (Cursor)contactsListAdapter.getItem(position);
			
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, values);
			String identity = values.getAsString("identity");
			Utils.d(ContactsListOnItemClickListener.class.getName(),"User has selected identity to view: " + identity);

			String userId = keyManager.getPrimaryUserId(values.getAsString("keyid"));
			
			Intent intent = new Intent(PublicKeysActivity.this,ViewKeysActivity.class);
			
			//bring an existing instance to the front
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
			//put the values so that they can be used by the called activity
			intent.putExtra("chosen.identity",values);
			intent.putExtra("chosen.userid",userId);
			
			startActivity(intent);
		}

	}

}
