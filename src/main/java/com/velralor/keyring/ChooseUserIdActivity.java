/*
 * Lists the user IDs found at the URI in the launching intent and returns the tapped row as the
 * activity result. onCreate sets the adapter with no cursor and starts loader 0; onCreateLoader
 * queries userIdsUri. onLoadFinished hands the cursor to the adapter and only then enables item
 * clicks, and onLoaderReset removes both again.
 */
package com.velralor.keyring;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class ChooseUserIdActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor>
{

    public final static String TAG = ChooseUserIdActivity.class.getName();
    public final static String EXTRAS_CHOSEN_USERID = "chosen.userid";
    public final static String EXTRAS_CHOSEN_IDENTITY = "chosen.identity";

    private ListView list;
    private SimpleCursorAdapter userIdListAdapter;
    /**
     * Read in onCreate before initLoader, because onCreateLoader builds its query from it.
     */
    private Uri userIdsUri;

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        Utils.v( TAG, "onCreateLoader()" );
        return new CursorLoader( this, userIdsUri, KeyRingProvider.UserIds.ALL_COLUMNS,
                null, null, null );
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor c )
    {
        Utils.v( TAG, "onLoadFinished()" );
        // update this cursor if underlying data changes
        c.setNotificationUri( getContentResolver(), userIdsUri );
        userIdListAdapter.swapCursor( c );
        // Clicks are enabled only once a cursor is in place, so getItem in the listener has a row
        // to read.
        list.setOnItemClickListener( new UserIdListOnItemClickListener() );
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
        Utils.v( TAG, "onLoaderReset()" );
        // The listener is removed before the cursor, so no tap reaches an adapter without data.
        list.setOnItemClickListener( null );
        userIdListAdapter.swapCursor( null );
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        Utils.v( TAG, "onCreate() " );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.choose_userid_activity );

        list = (ListView) findViewById( R.id.list );

        userIdsUri = getIntent().getData();

        // initialize with a cursor loader
        userIdListAdapter = new SimpleCursorAdapter( this,
                R.layout.simple_list_item_md, null, new String[] { "userid" },
                new int[] { R.id.text }, 0 );
        list.setAdapter( userIdListAdapter );
        getSupportLoaderManager().initLoader( 0, null, this );
    }

    private class UserIdListOnItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick( AdapterView<?> adapterView, View listItem, int position, long id )
        {
            Utils.v( UserIdListOnItemClickListener.class.getName(), "onItemClick()" );
            // getItem returns the adapter's cursor moved to the tapped position, so the whole row
            // is copied into the result; the text read from the view is only logged.
            Cursor c = (Cursor) userIdListAdapter.getItem( position );
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues( c, values );

            TextView userIdView = (TextView) listItem.findViewById( R.id.text );
            String userId = userIdView.getText().toString();

            Utils.d( TAG, "Selected userId: " + userId );

            setResult( RESULT_OK,
                    new Intent().putExtra( EXTRAS_CHOSEN_USERID, values ) );
            finish();
        }
    }
}
