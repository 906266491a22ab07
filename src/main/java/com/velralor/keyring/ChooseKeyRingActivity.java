/*
 * Shows the keys found at the content URI in the launching intent and returns the user's choice as
 * the activity result. In single selection mode, a tap on a row returns all of that row's columns.
 * They go under the identity extra, or under the key extra when key ids are shown. In multi
 * selection mode, the list appears only after onStart binds the KeyManager service; the connection
 * callback gathers preselected ids from the intent and from email addresses, sets the checkbox
 * adapter, and the OK button returns every id in selectedKeyIds. The connection callback, the
 * checkbox adapter and the button listeners all share preselected and selectedKeyIds. A configured
 * smartcard signing key can skip all of this when the intent asks for it.
 */
package com.velralor.keyring;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velralor.keyring.crypto.KeyManager;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class ChooseKeyRingActivity extends Activity
{
    public static final String TAG = ChooseKeyRingActivity.class.getName();

    /**
     * Launch extras read here are SELECTION_MULTI, PRESELECTED, EMAIL_ADDRESSES, CHOOSE_KEYS,
     * SHOW_KEYID_IN_SINGLE_SELECTION and AUTO_CHOOSE_SMARTCARD_FOR_SIGNING; the three CHOSEN
     * extras carry the result back to the caller.
     */
    public static final String EXTRAS_SELECTION_MULTI = "selection.mode.multi";
    public static final String EXTRAS_CHOSEN_KEYIDS = "chosen.keyids";
    public static final String EXTRAS_CHOSEN_KEY = "chosen.key";
    public static final String EXTRAS_CHOSEN_IDENTITY = "chosen.identity";
    public static final String EXTRAS_EMAIL_ADDRESSES = "email.addresses";
    public static final String EXTRAS_PRESELECTED = "keys.preselected";
    public static final String EXTRAS_CHOOSE_KEYS = "choose.keys";
    public static final String EXTRAS_SHOW_KEYID_IN_SINGLE_SELECTION = "show.keyid.single.selection";
    public static final String EXTRAS_AUTO_CHOOSE_SMARTCARD_FOR_SIGNING = "auto.choose.smartcard";


    private ListView list;
    private Button okButton;
    private Button cancelButton;
    private ServiceConnection keyManagerConn;
    /**
     * Set once in onCreate from the intent; onStart binds the service only when it is true.
     */
    private boolean multiSelectionMode;
    /**
     * Selected key ids as signed 64-bit values; the TreeSet drops duplicates and keeps ascending
     * order, which is the order of the returned array.
     */
    private TreeSet<Long> selectedKeyIds;
    /**
     * Ids still to be checked on their first bind; checkPreselected removes each one as it is
     * applied, and a null list is treated as empty.
     */
    private List<Long> preselected;
    /**
     * Service reference; null before the first connection and again after a disconnect.
     */
    private KeyManager keyManager;
    
    private RelativeLayout buttonLine;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        Utils.v( TAG, "onCreate() " );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.choose_keyring_activity );

        final Intent i = getIntent();
        multiSelectionMode = i.getBooleanExtra( EXTRAS_SELECTION_MULTI, false );

        // The smartcard shortcut needs both a configured NFC signing key and the auto-choose
        // extra; if either is missing, the list is shown.
        String signingKey = Utils.getNfcSigningKeyId();
        if ( signingKey != null
                && i.getBooleanExtra( EXTRAS_AUTO_CHOOSE_SMARTCARD_FOR_SIGNING, false ) )
        {
            // A smartcard signing key is configured: choose it without asking
            Utils.i( TAG, "Default to NFC signing key" );

            // Only keyid and identity are put here, whereas the single selection listeners copy
            // every cursor column.
            ContentValues values = new ContentValues();
            values.put( "keyid", signingKey );
            values.put( "identity", getResources().getString( R.string.nfc_anonymous_user ) );
            setResult( RESULT_OK, new Intent().putExtra( EXTRAS_CHOSEN_KEY, values ) );
            // Returning here skips all view setup, so list, buttonLine and keyManagerConn stay
            // null.
            finish();
        }
        else
        {
            list = (ListView) findViewById( R.id.list );

            buttonLine = (RelativeLayout) findViewById(R.id.button_line);

            selectedKeyIds = new TreeSet<Long>();

            Uri uri = getIntent().getData();
            // All key columns are fetched because the single selection listeners copy the whole
            // row into the result.
            final Cursor c = managedQuery( uri, KeyRingProvider.Keys.ALL_COLUMNS, null, null, null );

            // An empty query ends the activity with a toast and no setResult call, so the caller
            // gets the default RESULT_CANCELED.
            if ( c.getCount() == 0 )
            {
                Utils.doToast( this, R.string.no_keys_available, Toast.LENGTH_SHORT );
                finish();
            }
            else
            {

                startManagingCursor( c );

                if ( multiSelectionMode )
                {
                    setTitle( R.string.choose_keys );

                    cancelButton = (Button) findViewById( R.id.cancel_button );
                    cancelButton.setOnClickListener( new CancelButtonOnClickListener() );

                    okButton = (Button) findViewById( R.id.ok_button );
                    // OK stays disabled until the service connects, because the preselected and
                    // email-derived ids are only added then.
                    okButton.setEnabled( false );

                    // Runs after every bind in onStart. Returning from onStop keeps preselected,
                    // the selection and the adapter with its checks.
                    keyManagerConn = new ServiceConnection()
                    {
                        public void onServiceConnected( ComponentName className, IBinder service )
                        {
                            Utils.d( TAG, "Key manager (service) has been connected to" );
                            // Only the first connection builds the selection and sets the adapter;
                            // any later one just stores the new service reference and re-enables
                            // OK.
                            if ( list.getAdapter() != null )
                            {
                                keyManager = ((KeyManager.LocalBinder) service).getService();
                                okButton.setEnabled( true );
                                return;
                            }
                            final Intent intent = getIntent();
                            final long[] keyids = intent.getLongArrayExtra( EXTRAS_PRESELECTED );
                            preselected = new ArrayList<Long>();

                            if ( keyids != null )
                            {
                                for ( int k = 0; k < keyids.length; ++k )
                                {
                                    preselected.add( keyids[k] );
                                    selectedKeyIds.add( keyids[k] );
                                }
                            }

                            // keyManager must be assigned before the email lookup on the next
                            // line, which calls into it.
                            keyManager = ((KeyManager.LocalBinder) service).getService();
                            addPreselectedKeysByEmailAddress( intent
                                    .getStringArrayExtra( EXTRAS_EMAIL_ADDRESSES ) );

                            okButton.setOnClickListener( new OkButtonOnClickListener() );

                            // With CHOOSE_KEYS false the list is never shown: OK is clicked at
                            // once and returns just the preselected and email-derived ids.
                            if ( !i.getBooleanExtra( EXTRAS_CHOOSE_KEYS, true ) )
                            {
                                // callOnClick exists from API level 15; older platforms use
                                // performClick, which also plays the click sound and sends an
                                // accessibility event.
                                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
                                    okButton.callOnClick();
                                } else {
                                    okButton.performClick();
                                }
                            }
                            else
                            {
                                okButton.setEnabled( true );
                                // The adapter is set only after the preselection is complete, so
                                // the first bind of each preselected row finds its id and checks
                                // it.
                                list.setAdapter( new KeyWithCheckboxListAdapter( ChooseKeyRingActivity.this, c ) );
                            }
                        }

                        public void onServiceDisconnected( ComponentName className )
                        {
                            Utils.d( TAG, "Key manager (service) has been disconnected from" );
                            // Both buttons are disabled while the service is gone; a later
                            // connection re-enables only OK.
                            okButton.setEnabled( false );
                            cancelButton.setEnabled( false );
                            keyManager = null;
                        }
                    };
                }
                else
                {
                    buttonLine.setVisibility(View.GONE);
                    // With this extra, rows show identity and key id and a tap returns the row
                    // under the key extra; otherwise rows show only the identity and a tap returns
                    // it under the identity extra.
                    if ( getIntent().getBooleanExtra( EXTRAS_SHOW_KEYID_IN_SINGLE_SELECTION, false ) )
                    {
                        list.setOnItemClickListener( new KeyOnItemClickListener() );
                        KeyListAdapter adapter = new KeyListAdapter( this, c );
                        list.setAdapter( adapter );
                    }
                    else
                    {
                        list.setOnItemClickListener( new IdentityOnItemClickListener() );
                        IdentityListAdapter adapter = new IdentityListAdapter( this, c );
                        list.setAdapter( adapter );
                    }
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binding on every start, paired with unbinding in onStop, makes onServiceConnected run
        // again each time the activity becomes visible.
        if ( multiSelectionMode )
        {
            bindService( new Intent( this, KeyManager.class ), keyManagerConn,
                    BIND_AUTO_CREATE );
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // keyManagerConn is non-null only when the multi selection branch created it.
        if ( keyManagerConn != null )
        {
            // An exception from unbinding is logged instead of propagating out of onStop.
            try
            {
                unbindService( keyManagerConn );
            }
            catch ( Exception e )
            {
                Utils.e( TAG, "Unable to unbind from KeyManager (service)", e );
            }
        }
    }

    /**
     * Adds each public encryption key that keyManager finds for each address to both preselected
     * and selectedKeyIds; a null array adds nothing. The hex key id is parsed by BigInteger and
     * cut to its low 64 bits, so "1A2B" becomes 6699, and a 16-digit id starting with 8 or higher
     * becomes negative, the same as the adapter's parse. An id already in preselected is skipped,
     * so a key found through two addresses is added once. keyManager and preselected must be set
     * before the call.
     */
    private void addPreselectedKeysByEmailAddress( String[] emailAddresses )
    {

        Utils.v( TAG, "addPreselectedKeysByEmailAddress()" );

        if ( emailAddresses != null )
        {
            for ( int i = 0; i < emailAddresses.length; ++i )
            {
                Utils.d( TAG, "Looking for subkeys associated with email address: "
                        + emailAddresses[i] );

                List<ContentValues> encKeys = keyManager
                        .getPublicEncKeysByEmail( emailAddresses[i] );

                int size = encKeys.size();
                Iterator<ContentValues> iter = encKeys.iterator();

                for ( int j = 0; j < size; ++j )
                {
                    String keyid = iter.next().getAsString( "keyid" );
                    Utils.d( TAG, "Got encrypting key: " + keyid );
                    Long keyId = new BigInteger( keyid, 16 ).longValue();

                    if ( !preselected.contains( keyId ) )
                    {
                        preselected.add( new BigInteger( keyid, 16 ).longValue() );
                        selectedKeyIds.add( keyId );
                    }
                }
            }
        }

    }

    /**
     * Ends the activity with RESULT_CANCELED and no result data.
     */
    private class CancelButtonOnClickListener implements Button.OnClickListener
    {
        public void onClick( View v )
        {
            Utils.v( this.getClass().getName(), "onClick()" );
            setResult( RESULT_CANCELED );
            finish();
        }
    }

    /**
     * Lists keys with one checkbox per row and records each row's state in checkedItems by hex key
     * id, so recycled row views show the right state when rebound.
     */
    private class KeyWithCheckboxListAdapter extends CursorAdapter
    {

        /**
         * Keyed by the hex key id string as read from the cursor; a missing entry counts as
         * unchecked.
         */
        private HashMap<String,Boolean> checkedItems;

        private KeyWithCheckboxListAdapter( Context context, Cursor c )
        {
            super( context, c );
            checkedItems = new HashMap<String, Boolean>();
        }

        @Override
        public View newView( Context context, Cursor c, ViewGroup parent )
        {
            Utils.v( this.getClass().getName(), "newView()" );
            LayoutInflater layoutInflator = LayoutInflater.from( ChooseKeyRingActivity.this );
            View v = layoutInflator.inflate( R.layout.choose_key_line_item_with_checkbox, null );
            return v;
        }

        @Override
        public void bindView( View v, Context context, Cursor c )
        {
            Utils.v( this.getClass().getName(), "bindView()" );

            TextView identityTextView = (TextView) v.findViewById( R.id.identity );
            TextView keyidTextView = (TextView) v.findViewById( R.id.keyId );
            CheckBox selected = (CheckBox) v.findViewById( R.id.selected );

            String identity = c.getString( c.getColumnIndex( "identity" ) );
            String keyid = c.getString( c.getColumnIndex( "keyid" ) );
            // checkPreselected consumes the id, so only the first bind of a preselected row forces
            // it checked; later binds read checkedItems, which keeps any uncheck the user made.
            boolean isPreselected = checkPreselected( identity, keyid );

            Utils.d( TAG, keyid + " preselected: " + isPreselected );

            // The listener is detached before setChecked; otherwise restoring a recycled view
            // would fire onCheckedChanged with the previous row's tag, because the new tag is set
            // below.
            selected.setOnCheckedChangeListener( null );
            
            if ( isPreselected )
            {
                selected.setChecked( true );
                selectedKeyIds.add( (new BigInteger( keyid, 16 ).longValue()) );
                checkedItems.put(keyid, true);
            }
            else
            {
                if (checkedItems.get(keyid) != null && checkedItems.get(keyid))
                    selected.setChecked( true );
                else
                    selected.setChecked( false );
            }
            // The tag is how the shared listener learns which key a checkbox belongs to.
            selected.setTag( keyid );

            selected.setOnCheckedChangeListener( listener );
        
            // Check validity of key and display revoked & expired keys in light
            // grey
            long now = (new Date()).getTime();

            int revoked = c.getInt( c.getColumnIndex( "revoked" ) );
            long expires = c.getLong( c.getColumnIndex( "expires" ) );

            // A key is valid when revoked is not 1 and expires is either 0 or not earlier than now
            // in milliseconds; for example, expires = now - 1 shows grey, while expires = 0 always
            // shows golden.
            if ( revoked != 1 && (expires == 0 || expires >= now) )
            {
                identityTextView.setTextColor( getResources().getColor( R.color.Golden ) );
                keyidTextView.setTextColor( getResources().getColor( R.color.Golden ) );
            }
            else
            {
                identityTextView.setTextColor( getResources().getColor( R.color.LightGrey ) );
                keyidTextView.setTextColor( getResources().getColor( R.color.LightGrey ) );
            }

            identityTextView.setText( identity );
            keyidTextView.setText( keyid );

        }

        /**
         * Returns whether the parsed id is still in preselected and removes it if so, so it
         * answers true at most once per id; a null list gives false and identity is not used.
         */
        private boolean checkPreselected( String identity, String keyid )
        {

            Utils.v( this.getClass().getName(), "checkPreselected: " + keyid );

            boolean retValue = false;
            Long id = (new BigInteger( keyid, 16 ).longValue());

            if ( preselected != null )
            {
                retValue = preselected.contains( id );
                if ( retValue )
                {
                    preselected.remove( id );
                }
            }

            return retValue;
        }

        /**
         * One listener serves every checkbox and keeps selectedKeyIds and checkedItems in step
         * with each user change; it parses the tag the same way as the preselection, so the ids
         * match.
         */
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
        {

            public synchronized void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {

                String keyid = (String) buttonView.getTag();
                long id = new BigInteger( keyid, 16 ).longValue();

                if ( isChecked )
                {
                    selectedKeyIds.add( id );
                    checkedItems.put(keyid, true);
                }
                else
                {
                    selectedKeyIds.remove( id );
                    checkedItems.put(keyid, false);
                }
            }
        };
    }

    /**
     * Shows identity and key id per row, coloured by the same validity rule as the checkbox
     * adapter.
     */
    private class KeyListAdapter extends CursorAdapter
    {

        private KeyListAdapter( Context context, Cursor c )
        {
            super( context, c );
        }

        @Override
        public View newView( Context context, Cursor c, ViewGroup parent )
        {
            Utils.v( this.getClass().getName(), "newView()" );
            LayoutInflater layoutInflator = LayoutInflater.from( ChooseKeyRingActivity.this );
            View v = layoutInflator.inflate( R.layout.choose_key_line_item, null );
            return v;
        }

        @Override
        public void bindView( View v, Context context, Cursor c )
        {
            Utils.v( this.getClass().getName(), "bindView()" );

            TextView identityTextView = (TextView) v.findViewById( R.id.identity );
            TextView keyidTextView = (TextView) v.findViewById( R.id.keyId );

            String identity = c.getString( c.getColumnIndex( "identity" ) );
            String keyid = c.getString( c.getColumnIndex( "keyid" ) );

            // Check validity of key and display revoked & expired keys in light
            // grey
            long now = (new Date()).getTime();

            int revoked = c.getInt( c.getColumnIndex( "revoked" ) );
            long expires = c.getLong( c.getColumnIndex( "expires" ) );

            if ( revoked != 1 && (expires == 0 || expires >= now) )
            {
                identityTextView.setTextColor( getResources().getColor( R.color.Golden ) );
                keyidTextView.setTextColor( getResources().getColor( R.color.Golden ) );
            }
            else
            {
                identityTextView.setTextColor( getResources().getColor( R.color.LightGrey ) );
                keyidTextView.setTextColor( getResources().getColor( R.color.LightGrey ) );
            }

            identityTextView.setText( identity );
            keyidTextView.setText( keyid );
        }
    }

    /**
     * Copies the TreeSet into a long array in ascending signed order; an empty selection gives an
     * empty array. OK is disabled first, so a further tap before the activity closes is not
     * dispatched.
     */
    private class OkButtonOnClickListener implements Button.OnClickListener
    {
        public void onClick( View v )
        {
            Utils.v( this.getClass().getName(), "onClick()" );
            okButton.setEnabled( false );
            // The iterator is advanced exactly size times, so the array is filled with no gaps.
            long[] ids = new long[selectedKeyIds.size()];
            Iterator<Long> iter = selectedKeyIds.iterator();
            for ( int i = 0; i < selectedKeyIds.size(); ++i )
            {
                ids[i] = iter.next();
            }
            setResult( RESULT_OK, new Intent().putExtra( EXTRAS_CHOSEN_KEYIDS, ids ) );
            finish();
        }
    }

    /**
     * Returns the tapped row from the identity list under the identity extra.
     */
    private class IdentityOnItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick( AdapterView<?> list, View view, int position, long id )
        {
            Utils.v( this.getClass().getName(), "onItemClick()" );
            IdentityListAdapter adapter = (IdentityListAdapter) list.getAdapter();
            Cursor c = adapter.getCursor();
            // The adapter's cursor is moved to the tapped row, and every column of that row is
            // copied, so the caller receives the full key row rather than just the identity.
            c.moveToPosition( position );
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues( c, values );
            Utils.d( this.getClass().getName(), "Key ring select with identity: "
                    + c.getString( c.getColumnIndex( "identity" ) ) + ", key: "
                    + c.getString( c.getColumnIndex( "keyid" ) ) );

            setResult( RESULT_OK, new Intent().putExtra( EXTRAS_CHOSEN_IDENTITY, values ) );
            finish();
        }
    }

    /**
     * Returns the tapped row from the key list under the key extra, copying every column the same
     * way as the identity listener.
     */
    private class KeyOnItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick( AdapterView<?> list, View view, int position, long id )
        {
            Utils.v( this.getClass().getName(), "onItemClick()" );
            KeyListAdapter adapter = (KeyListAdapter) list.getAdapter();
            Cursor c = adapter.getCursor();
            c.moveToPosition( position );
            Utils.d( this.getClass().getName(), "Key ring select with identity: "
                    + c.getString( c.getColumnIndex( "identity" ) ) + ", key: "
                    + c.getString( c.getColumnIndex( "keyid" ) ) );
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues( c, values );
            setResult( RESULT_OK, new Intent().putExtra( EXTRAS_CHOSEN_KEY, values ) );
            finish();
        }
    }

    /**
     * Shows only the identity column, coloured by the same revoked and expiry rule as the other
     * adapters.
     */
    private class IdentityListAdapter extends CursorAdapter
    {

        private IdentityListAdapter( Context context, Cursor c )
        {
            super( context, c );
        }

        @Override
        public View newView( Context context, Cursor c, ViewGroup parent )
        {
            Utils.v( this.getClass().getName(), "newView()" );
            LayoutInflater layoutInflator = LayoutInflater.from( ChooseKeyRingActivity.this );
            View v = layoutInflator.inflate( R.layout.simple_list_item_md, null );
            // setPadding takes pixels, so these 10s do not scale with screen density.
            v.setPadding( 10, 10, 10, 10 );
            return v;
        }

        @Override
        public void bindView( View v, Context context, Cursor c )
        {
            Utils.v( this.getClass().getName(), "bindView()" );

            TextView identityView = (TextView) v.findViewById( R.id.text );
            String identity = c.getString( c.getColumnIndex( "identity" ) );
            identityView.setText( identity );
            long now = (new Date()).getTime();
            int revoked = c.getInt( c.getColumnIndex( "revoked" ) );
            long expires = c.getLong( c.getColumnIndex( "expires" ) );

            if ( revoked != 1 && (expires == 0 || expires >= now) )
            {
                identityView.setTextColor( getResources().getColor( R.color.Golden ) );
            }
            else
            {
                identityView.setTextColor( getResources().getColor( R.color.LightGrey ) );
            }

        }
    }

}
