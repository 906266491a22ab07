/*
 * Serves a keyring SQLite database of keys, certifications, user ids, keyservers and passwords to
 * other components through Android's content-provider interface. A static UriMatcher turns each
 * incoming content URI into an integer code. query, insert, delete, update and getType each switch
 * on that code to pick a table, a projection map and a WHERE clause built from the URI's path
 * segments. Reads go through a strict SQLiteQueryBuilder and may hide revoked or expired rows
 * according to a shared preference; writes stamp a last-modified time and pass the values through
 * a validate method that fills defaults or throws SQLException. Three special key URIs, handled in
 * query, begin a transaction, mark it successful and end it, and must be used in that order; the
 * nested classes hold the column names, URI segments, MIME types and base URIs that callers build
 * requests from.
 */
package com.velralor.keyring;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 *	The KeyRing content provider.
 */
public class KeyRingProvider extends ContentProvider {
	
	// Tag for logging
	public static final String TAG = KeyRingProvider.class.getName();
	
	// KeyRing db
	private KeyRingDBHelper helper;
	
	// Database constants
	public static final String DB_NAME = "keyring.db";
	public static final int DB_VERSION = 6;
	/**
	 * Table names are used both in FROM clauses and as prefixes that qualify column names in the
	 * join queries, where both joined tables have columns of the same name.
	 */
	public static final String KEYS_TABLE_NAME = "keys";
	public static final String CERTIFICATIONS_TABLE_NAME = "certifications";
	public static final String USERIDS_TABLE_NAME = "userids";
	public static final String KEYSERVERS_TABLE_NAME = "keyservers";
	public static final String PASSWORDS_TABLE_NAME = "passwords";
	
	/* Uri matchers */
	
	// To single key
	private static final int KEY = 0;
	
	// Private/public subkeys for master key
	private static final int PRIVATE_SUBKEYS = 1;
	private static final int PUBLIC_SUBKEYS = 2;
	
	// To get last accessed private key
	private static final int PRIVATE_MASTERKEY_LAST_ACCESSED = 3;
	
	// To get one or set of master keys (all private master keys or all public master keys)
	private static final int PRIVATE_MASTERKEYS = 4;
	/**
	 * Shared by two patterns, one with and one without a trailing key id segment; the handlers
	 * tell them apart by counting path segments.
	 */
	private static final int PUBLIC_MASTERKEYS = 5;
	
	// To get single key by key id
	private static final int PUBLIC_KEYID = 6;
	/**
	 * The two key id codes are also the insert targets for new keys; insert() handles
	 * PRIVATE_KEYID and PUBLIC_KEYID in the same way.
	 */
	private static final int PRIVATE_KEYID = 7;
	
	// To get set of signing keys or encryption keys for a certain master key
	private static final int PUBLIC_SIGNING_KEYS = 8;
	private static final int PUBLIC_ENC_KEYS = 9;
	private static final int PRIVATE_SIGNING_KEYS = 10;
	private static final int PRIVATE_ENC_KEYS = 11;
	
	// To get by email (matched with a LIKE in the SQL query)
	private static final int PUBLIC_ENC_KEYS_BY_EMAIL = 12;
	/**
	 * The email codes look up keys by joining the userids table and matching the user id text with
	 * LIKE, not by any column of the keys table itself.
	 */
	private static final int PRIVATE_SIGNING_KEYS_BY_EMAIL = 13;
	
	// To get ALL subkeys for a master key
	private static final int ALL_SUBKEYS_OF_MASTERKEY = 14;
	
	// General (non-parameterized) queries for all of some important keys
	private static final int PRIVATE_SIGNING_KEYS_ALL = 15;
	private static final int PUBLIC_ENC_KEYS_ALL = 16;
	/**
	 * ALL_MASTERKEYS is read-only: delete and update throw UnsupportedOperationException for it.
	 */
	private static final int ALL_MASTERKEYS = 17;
	
	/* Matchers for transactions */
	private static final int TRANS_START = 1000;
	/**
	 * Transaction codes are acted on only in query(); insert, delete, update and getType have no
	 * case for them, so these URIs reach the default branch of those methods and throw
	 * IllegalArgumentException.
	 */
	private static final int TRANS_SUCCESS = 1001;
	private static final int TRANS_END = 1002;
		
	// Matchers for certifications
	private static final int CERTIFICATION = 100;
	/**
	 * Codes are grouped in separate numeric ranges per table (keys from 0, certifications from
	 * 100, user ids from 200, keyservers from 300, passwords from 400, transactions from 1000) so
	 * no two patterns share a value.
	 */
	private static final int CERTIFICATION_BY_KEYS = 102;
	private static final int CERTIFICATIONS_FOR_KEY = 103;
	private static final int CERTIFICATIONS_OF_KEY = 104;
	private static final int CERTIFICATIONS_UNVERIFIED = 105;
	
	// User id matchers
	private static final int USERID = 200;
	private static final int USERID_PRIMARY_OF_KEY = 201;
	private static final int USERID_SECONDARY_OF_KEY = 202;
	private static final int USERID_SPECIFIED = 203;
	private static final int USERIDS_OF_KEY_ALL = 204;
	private static final int USERIDS_OF_KEY_NON_REVOKED = 205;
	
	// KeyServer matchers
	private static final int KEYSERVER = 300;
	/**
	 * KEYSERVERS lists every row, KEYSERVER_PREFERRED yields the single most recently accessed one
	 * and KEYSERVER_BY_NAME selects by the server column.
	 */
	private static final int KEYSERVERS = 301;
	private static final int KEYSERVER_PREFERRED = 302;
	private static final int KEYSERVER_BY_NAME = 303;
	
	// Password matchers
	private static final int PASSWORD = 400;
	private static final int PASSWORD_BY_KEY = 401;
	private static final int PASSWORDS_ALL = 402;
	
	// URI matcher
	private static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	// Key column map
	private static HashMap<String, String> keyColMap;
	
	// Certification column map
	private static HashMap<String, String> certificationColMap;
	
	// Public key user id column map
	private static HashMap<String, String> useridColMap;
	
	// Keyservers column map
	private static HashMap<String, String> keyserverColMap;
	
	// Password column map
	private static HashMap<String, String> passwordColMap;

	static {
		//Subkeys
		matcher.addURI("com.velralor.trial.KeyRing", "keys" + "/#", KEY);
		
		// Pattern keys/private/subkey/<master key id>; segment 0 is keys, so the handlers read the
		// master key id as path segment 3.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_PRIVATE + 
				"/" + Keys.URI_SEGMENT_SUBKEY + 
				"/*", 
				PRIVATE_SUBKEYS);
		// Public counterpart of the pattern above, again with the master key id at segment 3.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_PUBLIC + 
				"/" + Keys.URI_SEGMENT_SUBKEY + 
				"/*", 
				PUBLIC_SUBKEYS);
		
		// Last private key accessed
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_LAST_ACCESSED, 
				PRIVATE_MASTERKEY_LAST_ACCESSED);
		
		// All master keys
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_PRIVATE + 
				"/" + Keys.URI_SEGMENT_MASTER, 
				PRIVATE_MASTERKEYS);
		// Public master keys, optionally excluding a given key id
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_PUBLIC + 
				"/" + Keys.URI_SEGMENT_MASTER + 
				"/*", 
				PUBLIC_MASTERKEYS);
		// Registered again without the trailing segment so keys/public/master also resolves to
		// PUBLIC_MASTERKEYS; the handlers add the key id exclusion only when a fourth segment is
		// present.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_PUBLIC + 
				"/" + Keys.URI_SEGMENT_MASTER, 
				PUBLIC_MASTERKEYS);
		
		// Public key by key id
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_KEYID + 
				"/" + Keys.URI_SEGMENT_PUBLIC + 
				"/*", 
				PUBLIC_KEYID);
		
		// Private key by key id
		matcher.addURI("com.velralor.trial.KeyRing", "keys" + 
				"/" + Keys.URI_SEGMENT_KEYID + 
				"/" + Keys.URI_SEGMENT_PRIVATE + 
				"/*", 
				PRIVATE_KEYID);
		
		// Get all subkeys of a master key
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_MASTER +
				"/*", 
				ALL_SUBKEYS_OF_MASTERKEY);
		
		// Public key by signing
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_PUBLIC + 
				"/" + Keys.URI_SEGMENT_SIGN + 
				"/*", 
				PUBLIC_SIGNING_KEYS);
		
		// Public key by encryption
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_PUBLIC + 
				"/" + Keys.URI_SEGMENT_ENCRYPT + 
				"/*", 
				PUBLIC_ENC_KEYS);
		
		// Private key by signing
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_PRIVATE + 
				"/" + Keys.URI_SEGMENT_SIGN + 
				"/*", 
				PRIVATE_SIGNING_KEYS);
		
		// Private key by encryption
		matcher.addURI("com.velralor.trial.KeyRing", "keys" + 
				"/" + Keys.URI_SEGMENT_PRIVATE + 
				"/" + Keys.URI_SEGMENT_ENCRYPT + 
				"/*", 
				PRIVATE_ENC_KEYS);
		
		// Public key encryption by email
		matcher.addURI("com.velralor.trial.KeyRing", "keys" + 
				"/" + Keys.URI_SEGMENT_PUBLIC + 
				"/" + Keys.URI_SEGMENT_EMAIL + 
				"/*", 
				PUBLIC_ENC_KEYS_BY_EMAIL);
		
		// Private signing key by email
		matcher.addURI("com.velralor.trial.KeyRing", "keys" + 
				"/" + Keys.URI_SEGMENT_PRIVATE + 
				"/" + Keys.URI_SEGMENT_EMAIL +
				"/*", 
				PRIVATE_SIGNING_KEYS_BY_EMAIL);
		
		// General queries
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_PRIVATE +
				"/" + Keys.URI_SEGMENT_SIGN, 
				PRIVATE_SIGNING_KEYS_ALL);
		// Without a trailing id, keys/public/encrypt lists every public encryption-capable key;
		// with one it becomes PUBLIC_ENC_KEYS, limited to one master key.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" +
				"/" + Keys.URI_SEGMENT_PUBLIC + 
				"/" + Keys.URI_SEGMENT_ENCRYPT, 
				PUBLIC_ENC_KEYS_ALL);
		// keys/master on its own gives ALL_MASTERKEYS, while keys/master/<id> gives
		// ALL_SUBKEYS_OF_MASTERKEY.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keys" + 
				"/" + Keys.URI_SEGMENT_MASTER, 
				ALL_MASTERKEYS);
		
		//Transactions
		matcher.addURI("com.velralor.trial.KeyRing", "keys" + "/transstart", TRANS_START);
		// These three fixed paths carry no data; query() maps them to beginTransaction,
		// setTransactionSuccessful and endTransaction on the database.
		matcher.addURI("com.velralor.trial.KeyRing", "keys" + "/transsuccess", TRANS_SUCCESS);
		matcher.addURI("com.velralor.trial.KeyRing", "keys" + "/transend", TRANS_END);
		
		// Certifications
		matcher.addURI("com.velralor.trial.KeyRing", "certification" + "/#", CERTIFICATION);
		// certification/keys/<certifier key id>/<certified key id>; the handlers read the two ids
		// as segments 2 and 3.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"certification" + 
				"/" + Certifications.URI_SEGMENT_KEYS + "/*/*", 
				CERTIFICATION_BY_KEYS);
		// certification/forkey/<key id> selects certifications whose certifier is that key.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"certification" + 
				"/" + Certifications.URI_SEGMENT_FOR_KEY + "/*", 
				CERTIFICATIONS_FOR_KEY);
		// certification/ofkey/<key id> selects certifications whose certified key is that key.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"certification" + 
				"/" + Certifications.URI_SEGMENT_OF_KEY + "/*", 
				CERTIFICATIONS_OF_KEY);
		// certification/unverified/<key id> selects unverified certifications whose certifier is
		// that key.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"certification" +	 
				"/" + Certifications.URI_SEGMENT_UNVERIFIED + "/*", 
				CERTIFICATIONS_UNVERIFIED);
		
		// User ids
		matcher.addURI("com.velralor.trial.KeyRing", "userid" + "/#", USERID);
		// userid/primary/keyid/<key id>; the key id is read as segment 3, as in the secondary, all
		// and nonrevoked patterns that follow.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"userid" +
				"/" + UserIds.URI_SEGMENT_PRIMARY +
				"/" + UserIds.URI_SEGMENT_KEYID +
				"/*", 
				USERID_PRIMARY_OF_KEY);
		matcher.addURI("com.velralor.trial.KeyRing", 
				"userid" + 
				"/" + UserIds.URI_SEGMENT_SECONDARY +
				"/" + UserIds.URI_SEGMENT_KEYID +
				"/*", 
				USERID_SECONDARY_OF_KEY);
		matcher.addURI("com.velralor.trial.KeyRing", 
				"userid" + 
				"/" + UserIds.URI_SEGMENT_ALL +
				"/" + UserIds.URI_SEGMENT_KEYID +
				"/*", 
				USERIDS_OF_KEY_ALL);
		matcher.addURI("com.velralor.trial.KeyRing", 
				"userid" + 
				"/" + UserIds.URI_SEGMENT_NON_REVOKED +
				"/" + UserIds.URI_SEGMENT_KEYID + 
				"/*", 
				USERIDS_OF_KEY_NON_REVOKED);
		// userid/<user id text>/keyid/<key id>: the user id itself is segment 1 and the key id is
		// segment 3. getPathSegments returns decoded segments, so a user id containing a slash
		// must be percent-encoded in the URI to stay a single segment.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"userid" + 
				"/*/" + 
				UserIds.URI_SEGMENT_KEYID + "/*", 
				USERID_SPECIFIED);
		
		// Keyservers
		matcher.addURI("com.velralor.trial.KeyRing", "keyserver" + "/#", KEYSERVER);
		// The # pattern above matches digits only, so the literal paths all and preferred do not
		// collide with a row id.
		matcher.addURI("com.velralor.trial.KeyRing", "keyserver" + "/all", KEYSERVERS);
		matcher.addURI("com.velralor.trial.KeyRing", "keyserver" + "/preferred", KEYSERVER_PREFERRED);
		// keyserver/name/<server>; the server name is read as segment 2.
		matcher.addURI("com.velralor.trial.KeyRing", 
				"keyserver" +
				"/" + Keyservers.URI_SEGMENT_NAME +
				"/*", 
				KEYSERVER_BY_NAME);
		
		// Passwords
		matcher.addURI("com.velralor.trial.KeyRing", "password" + "/#", PASSWORD);
		// password/master/<key id>; the key id is read as segment 2.
		matcher.addURI("com.velralor.trial.KeyRing",
				"password" + 
				"/" + Passwords.URI_SEGMENT_MASTER +
				"/*", 
				PASSWORD_BY_KEY);
		matcher.addURI("com.velralor.trial.KeyRing", 
				"password" +
				"/" + Passwords.URI_SEGMENT_ALL, 
				PASSWORDS_ALL);
		
		// Key column map
		keyColMap = new HashMap<String, String>();
		// Every entry maps a column to itself. With the builder in strict mode, a projection
		// naming a column absent from the map makes the query throw, so a column added to the keys
		// table must also be added here to be readable.
		keyColMap.put(Keys._ID, Keys._ID);
		keyColMap.put(Keys.IDENTITY, Keys.IDENTITY);
		keyColMap.put(Keys.KEYID, Keys.KEYID);
		keyColMap.put(Keys.MASTER_KEYID, Keys.MASTER_KEYID);
		keyColMap.put(Keys.TYPE, Keys.TYPE);
		keyColMap.put(Keys.ALGORITHM, Keys.ALGORITHM);
		keyColMap.put(Keys.BIT_STRENGTH, Keys.BIT_STRENGTH);
		keyColMap.put(Keys.TRUST_LEVEL, Keys.TRUST_LEVEL);
		keyColMap.put(Keys.VALIDITY, Keys.VALIDITY);
		keyColMap.put(Keys.REVOKED, Keys.REVOKED);
		keyColMap.put(Keys.EXPIRES, Keys.EXPIRES);
		keyColMap.put(Keys.CREATED, Keys.CREATED);
		keyColMap.put(Keys.LAST_MODIFIED, Keys.LAST_MODIFIED);
		keyColMap.put(Keys.LAST_ACCESSED, Keys.LAST_ACCESSED);
		keyColMap.put(Keys.CAN_CERTIFY, Keys.CAN_CERTIFY);
		keyColMap.put(Keys.CAN_SIGN, Keys.CAN_SIGN);
		keyColMap.put(Keys.CAN_ENCRYPT, Keys.CAN_ENCRYPT);
		keyColMap.put(Keys.KEY_FLAGS, Keys.KEY_FLAGS);
		keyColMap.put(Keys.FINGERPRINT, Keys.FINGERPRINT);
		keyColMap.put(Keys.EC_CURVE, Keys.EC_CURVE);
		
		// Certifications columns map
		certificationColMap = new HashMap<String, String>();
		// Identity map for the certifications table; the join queries clone it and add qualified
		// or aliased entries instead of changing it.
		certificationColMap.put(Certifications._ID, Certifications._ID);
		certificationColMap.put(Certifications.CERTIFIER_KEYID, Certifications.CERTIFIER_KEYID);
		certificationColMap.put(Certifications.CERTIFIED_KEYID, Certifications.CERTIFIED_KEYID);
		certificationColMap.put(Certifications.TYPE, Certifications.TYPE);
		certificationColMap.put(Certifications.VERIFIED, Certifications.VERIFIED);
		certificationColMap.put(Certifications.REVOKED, Certifications.REVOKED);
		certificationColMap.put(Certifications.EXPIRES, Certifications.EXPIRES);
		certificationColMap.put(Certifications.CREATED, Certifications.CREATED);
		certificationColMap.put(Certifications.LAST_MODIFIED, Certifications.LAST_MODIFIED);
		
		// User id column map
		useridColMap = new HashMap<String, String>();
		// Identity map for the userids table, used unchanged by every user id query.
		useridColMap.put(UserIds._ID, UserIds._ID);
		useridColMap.put(UserIds.USERID, UserIds.USERID);
		useridColMap.put(UserIds.KEYID, UserIds.KEYID);
		useridColMap.put(UserIds.IS_PRIMARY, UserIds.IS_PRIMARY);
		useridColMap.put(UserIds.REVOKED, UserIds.REVOKED);
		useridColMap.put(UserIds.LAST_MODIFIED, UserIds.LAST_MODIFIED);
				
		// Keyserver column map
		keyserverColMap = new HashMap<String, String>();
		// Identity map for the keyservers table.
		keyserverColMap.put(Keyservers._ID, Keyservers._ID);
		keyserverColMap.put(Keyservers.SERVER, Keyservers.SERVER);
		keyserverColMap.put(Keyservers.LAST_ACCESSED, Keyservers.LAST_ACCESSED);
		
		// Password column map
		passwordColMap = new HashMap<String, String>();
		// Identity map for the passwords table.
		passwordColMap.put(Passwords._ID, Passwords._ID);
		passwordColMap.put(Passwords.KEYID, Passwords.KEYID);
		passwordColMap.put(Passwords.PASSWORD, Passwords.PASSWORD);
		passwordColMap.put(Passwords.LAST_MODIFIED, Passwords.LAST_MODIFIED);
	}

	/**
	 * Called when content provider is first loaded
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		Utils.v(TAG, "onCreate()");

		// Load db helper
		helper = new KeyRingDBHelper(getContext());

		// Returning true reports a successful load; the helper is only constructed here, and each
		// operation obtains the database from it through getReadableDatabase or
		// getWritableDatabase.
		return true;
	}

	/**
	 * Get the type of a given URI
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		Utils.v(TAG, "getType()");
		
		Utils.d(TAG, "Getting type for uri: " + uri.toString());
		
		// Set URIs return the dir MIME type and URIs that name one row return the item type; codes
		// with no case, such as the transaction paths, fall to the default and throw.
		switch (matcher.match(uri)) {
		
		case PRIVATE_SUBKEYS:
			return Keys.CONTENT_TYPE_KEY;
			
		case PUBLIC_SUBKEYS:
			return Keys.CONTENT_TYPE_KEY;
			
		case PUBLIC_MASTERKEYS: // When requesting a set of public keys
			return Keys.CONTENT_TYPE_KEY;
			
		case PRIVATE_MASTERKEYS: // When requesting a set of private keys
			return Keys.CONTENT_TYPE_KEY;
			
		case ALL_SUBKEYS_OF_MASTERKEY: // When requesting a set of subkeys
			return Keys.CONTENT_TYPE_KEY;
			
		case PUBLIC_SIGNING_KEYS:
			return Keys.CONTENT_TYPE_KEY;
			
		case PUBLIC_ENC_KEYS:
			return Keys.CONTENT_TYPE_KEY;
			
		case PRIVATE_SIGNING_KEYS:
			return Keys.CONTENT_TYPE_KEY;
			
		case PRIVATE_ENC_KEYS:
			return Keys.CONTENT_TYPE_KEY;
			
		case PUBLIC_ENC_KEYS_BY_EMAIL:
			return Keys.CONTENT_TYPE_KEY;
			
		case PRIVATE_SIGNING_KEYS_BY_EMAIL:
			return Keys.CONTENT_TYPE_KEY;
			
		case PRIVATE_SIGNING_KEYS_ALL:
			return Keys.CONTENT_TYPE_KEY;
			
		case PUBLIC_ENC_KEYS_ALL:
			return Keys.CONTENT_TYPE_KEY;
			
		case ALL_MASTERKEYS:
			return Keys.CONTENT_TYPE_KEY;
			
		// Item type because query() caps this URI at one row with LIMIT 1.
		case PRIVATE_MASTERKEY_LAST_ACCESSED:
			return Keys.CONTENT_ITEM_TYPE_KEY;
			
		case KEY:
			return Keys.CONTENT_ITEM_TYPE_KEY;
			
		case PRIVATE_KEYID:
			return Keys.CONTENT_ITEM_TYPE_KEY;
			
		case PUBLIC_KEYID:
			return Keys.CONTENT_ITEM_TYPE_KEY;
			
		case CERTIFICATION:
			return Certifications.CONTENT_ITEM_TYPE_CERTIFICATION;
			
		case CERTIFICATIONS_OF_KEY:
			return Certifications.CONTENT_TYPE_CERTIFICATION;
			
		case CERTIFICATIONS_FOR_KEY:
			return Certifications.CONTENT_TYPE_CERTIFICATION;
			
		// A certifier key id and a certified key id together are treated as naming one
		// certification.
		case CERTIFICATION_BY_KEYS:
			return Certifications.CONTENT_ITEM_TYPE_CERTIFICATION;
			
		case CERTIFICATIONS_UNVERIFIED:
			return Certifications.CONTENT_TYPE_CERTIFICATION;
			
		// Item type: the primary user id of a key is handled as a single row, while secondary ids
		// form a set.
		case USERID_PRIMARY_OF_KEY:
			return UserIds.CONTENT_ITEM_TYPE_USERID;
			
		case USERID_SECONDARY_OF_KEY:
			return UserIds.CONTENT_TYPE_USERID;
			
		// The user id text together with the key id in the URI is treated as naming one row.
		case USERID_SPECIFIED:
			return UserIds.CONTENT_ITEM_TYPE_USERID;
			
		case USERID:
			return UserIds.CONTENT_ITEM_TYPE_USERID;
			
		case USERIDS_OF_KEY_ALL:
			return UserIds.CONTENT_TYPE_USERID;
			
		case USERIDS_OF_KEY_NON_REVOKED:
			return UserIds.CONTENT_TYPE_USERID;
			
		case KEYSERVERS:
			return Keyservers.CONTENT_TYPE_KEYSERVER;
			
		case KEYSERVER_PREFERRED:
			return Keyservers.CONTENT_TYPE_KEYSERVER;
			
		case KEYSERVER_BY_NAME:
			// A server name is treated as identifying a single keyserver row.
			return Keyservers.CONTENT_ITEM_TYPE_KEYSERVER;
			
		case KEYSERVER:
			return Keyservers.CONTENT_ITEM_TYPE_KEYSERVER;
			
		case PASSWORDS_ALL:
			return Passwords.CONTENT_TYPE_PASSWORD;
			
		// Item type, as one password row is addressed per key id.
		case PASSWORD_BY_KEY:
			return Passwords.CONTENT_ITEM_TYPE_PASSWORD;
			
		case PASSWORD:
			return Passwords.CONTENT_ITEM_TYPE_PASSWORD;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri.toString());
		}
		
	}

	/**
	 * Query the keyring database
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], 
	 * java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projectionIn, String selectionIn, 
			String[] selectionArgs, String sortOrder) {
		Utils.v(TAG, "query()");
		
		Utils.d(TAG, "Query Uri: " + uri);
		
		// Get whether we should show hidden objects (that are revoked and/or expired)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Read on every query, so a change to pref.show.hidden takes effect on the next query;
		// with the default false, the cases that check it drop revoked and expired rows.
		Boolean showHidden = prefs.getBoolean("pref.show.hidden", false);
		Utils.d(TAG, "Show hidden objects: " + showHidden);
		
		// Get the current date for later use below
		Long now = System.currentTimeMillis();
		
		// For where and order by clauses
		String where = null, orderBy = sortOrder, tables = null, limit = null;
		
		// Declare query builder
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Strict mode makes the builder reject projection columns not found in the projection map
		// that each case sets.
		qb.setStrict(true);
		
		// Get the database
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// Filter by Uri and perform any special pre-query stuff
		switch (matcher.match(uri)) {
		
		/**
		 * SUBKEYS
		 */
		// Private subkeys of a master key; filters hidden/revoked/expired keys
		case PRIVATE_SUBKEYS:
			// Selects private rows (type 1) whose master key id equals segment 3. Example:
			// keys/private/subkey/AB12 gives masterKeyId='AB12' and type=1; with hidden rows off
			// it adds revoked=0 and (expires = 0 or expires > now), so with now 5000 rows expiring
			// at 0 or 9000 stay and one expiring at 4000 is dropped.
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.MASTER_KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " + 
					Keys.TYPE + 
					"=1";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			break;
			
		// Public subkeys of a master key; filters hidden/revoked/expired keys
		case PUBLIC_SUBKEYS:
			// Same as the private case but with type 0, the value used for public rows throughout
			// this class.
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.MASTER_KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " + 
					Keys.TYPE + 
					"=0";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			break;
			
		// Most recently modified private master key
		case PRIVATE_MASTERKEY_LAST_ACCESSED:
			// Chooses one private master key (type 1, no master key id) by sorting newest
			// lastModifed first and limiting to one row; a caller-supplied sort order replaces
			// that ordering but the one-row limit still applies.
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.TYPE + 
					"=1" + 
					" and " +
					Keys.MASTER_KEYID +
					" is null";
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			if (orderBy == null) {
				orderBy = Keys.LAST_MODIFIED + " DESC";
			}
			limit = "1";
			break;
			
		/**
		 * MASTER KEYS
		 */
		case PRIVATE_MASTERKEYS:
			// Private master keys are type 1 rows with a null master key id; rows with a master
			// key id set are subkeys and are left out.
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.TYPE + 
					"=1" + 
					" and " + 
					Keys.MASTER_KEYID + 
					" is null";
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			// With no sort order from the caller, the list is ordered alphabetically by identity.
			if (orderBy == null) {
				orderBy = Keys.IDENTITY + " ASC";
			}
			break;
			
		// Public master keys, built like the private list but ordered by trust level before
		// identity.
		case PUBLIC_MASTERKEYS:
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.TYPE + 
					"=0" + 
					" and " + 
					Keys.MASTER_KEYID + 
					" is null";
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			// A fourth segment exists only for keys/public/master/<key id>, and that key is left
			// out of the results. Example: keys/public/master/AB12 adds keyid != 'AB12', while
			// keys/public/master has three segments and adds nothing.
			if (uri.getPathSegments().size() > 3) { // May have 4th segment with a key id to exclude
				where += (" and " +
					Keys.KEYID +
					" != " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)));
			}
			// Highest trust level first, then identity alphabetically within each level.
			if (orderBy == null) {
				orderBy = Keys.TRUST_LEVEL + " DESC, " + Keys.IDENTITY + " ASC";
			}
			break;
			
		// Every row whose master key id is segment 2, public and private alike, with no hidden-row
		// filter and no default order.
		case ALL_SUBKEYS_OF_MASTERKEY:
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.MASTER_KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
			
		/**
		 * SUBKEYS, PUBLIC
		 */
		case PUBLIC_SIGNING_KEYS: 
			// Matches the master key itself (its keyid equals segment 3) or any of its subkeys,
			// limited to public rows with canSign set and an algorithm code other than 20 or 16.
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = "(" +
					Keys.KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" or " +
					Keys.MASTER_KEYID +
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) +
					")" +
					" and " + 
					Keys.TYPE + 
					"=0" + 
					" and " +
					Keys.ALGORITHM +
					" != 20" +
					" and " +
					Keys.ALGORITHM +
					" != 16" +
					" and " +
					Keys.CAN_SIGN +
					" != 0";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			if (orderBy == null) {
				orderBy = Keys.IDENTITY + " ASC";
			}
			break;
			
		// Encryption counterpart of the case above: same master-or-subkey match on segment 3, but
		// excluding algorithm code 17 and requiring canEncrypt.
		case PUBLIC_ENC_KEYS:
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = "(" +
					Keys.KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" or " +
					Keys.MASTER_KEYID +
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) +
					")" +
					" and " + 
					Keys.TYPE + 
					"=0" +
					" and " +
					Keys.ALGORITHM +
					" != 17" +
					" and " +
					Keys.CAN_ENCRYPT +
					" != 0";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			if (orderBy == null) {
				orderBy = Keys.IDENTITY + " ASC";
			}
			break;
			
		/**
		 * SUBKEYS, PRIVATE
		 */
		case PRIVATE_SIGNING_KEYS:
			// Private signing keys of one master key, with the same filters as PUBLIC_SIGNING_KEYS
			// but type 1.
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = "(" +
					Keys.KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" or " +
					Keys.MASTER_KEYID +
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) +
					")" +
					" and " + 
					Keys.TYPE + 
					"=1" + 
					" and " +
					Keys.ALGORITHM +
					" != 20" +
					" and " +
					Keys.ALGORITHM +
					" != 16" +
					" and " +
					Keys.CAN_SIGN +
					" != 0";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			if (orderBy == null) {
				orderBy = Keys.IDENTITY + " ASC";
			}
			break;
			
		// Private encryption keys of one master key, with the same filters as PUBLIC_ENC_KEYS but
		// type 1.
		case PRIVATE_ENC_KEYS:
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = "(" +
					Keys.KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" or " +
					Keys.MASTER_KEYID +
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) +
					")" +
					" and " + 
					Keys.TYPE + 
					"=1" +
					" and " + 
					Keys.ALGORITHM +
					" != 17" + 
					" and " +
					Keys.CAN_ENCRYPT +
					" != 0";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			if (orderBy == null) {
				orderBy = Keys.IDENTITY + " ASC";
			}
			break;
			
		// Finds public encryption-capable keys by user id text; because keys and userids are
		// joined on keyid, a key appears once per matching user id.
		case PUBLIC_ENC_KEYS_BY_EMAIL:
			// The shared map is cloned so the table-qualified entries below do not change
			// keyColMap for later queries.
			HashMap<String, String> tempKeyColMap = (HashMap<String, String>) keyColMap.clone();
			// Columns present in both joined tables are mapped to keys.<column> AS <column>; an
			// unqualified name would be ambiguous in the join, and the alias keeps the cursor's
			// column name the same as in single-table queries.
			tempKeyColMap.put(Keys._ID, KEYS_TABLE_NAME + "." + Keys._ID + " AS " + Keys._ID);
			tempKeyColMap.put(Keys.KEYID, KEYS_TABLE_NAME + "." + Keys.KEYID + " AS " + Keys.KEYID);
			tempKeyColMap.put(Keys.REVOKED, KEYS_TABLE_NAME + "." + Keys.REVOKED + " AS " + Keys.REVOKED);
			tempKeyColMap.put(Keys.LAST_MODIFIED, KEYS_TABLE_NAME + "." + Keys.LAST_MODIFIED + " AS " + Keys.LAST_MODIFIED);
			// Adds the userid column so callers can project the matched user id text alongside the
			// key columns.
			tempKeyColMap.put(UserIds.USERID, UserIds.USERID);
			qb.setProjectionMap(tempKeyColMap);
			// Escape the search text and strip the surrounding quotes for use in LIKE
			String newId = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			// sqlEscapeString doubles single quotes and wraps the text in quotes; dropping the
			// first and last characters leaves the escaped body to place inside '%...%'. Example:
			// O'Hara becomes 'O''Hara', then O''Hara, giving userid LIKE '%O''Hara%'.
			newId = newId.substring(1, newId.length() - 1);
			// Inner join on keyid, so a key with no user id row never appears in this search.
			tables = KEYS_TABLE_NAME + " JOIN " + USERIDS_TABLE_NAME + " ON(" +
					" " + KEYS_TABLE_NAME + "." + Keys.KEYID + " = " + 
					USERIDS_TABLE_NAME + "." + UserIds.KEYID + ")";
			Utils.d(TAG, "Tables: " + tables);
			// With hidden rows off, both the user id row and the key row must be unrevoked, and
			// the unqualified expires test must pass.
			qb.setTables(tables);
			where = Keys.TYPE + 
					"=0" + 
					" and " +
					UserIds.USERID + 
					" LIKE '%" + 
					newId + 
					"%' and " +
					Keys.ALGORITHM +
					" != 17" +
					" and " +
					Keys.CAN_ENCRYPT +
					" != 0";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					USERIDS_TABLE_NAME + "." + UserIds.REVOKED + 
					"=0" + 
					" and " + 
					KEYS_TABLE_NAME + "." + Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			if (orderBy == null) {
				orderBy = Keys.IDENTITY + " ASC";
			}
			break;
			
		// Private signing keys by user id text; here only the key's revoked flag is checked when
		// hiding rows, so a revoked user id can still match.
		case PRIVATE_SIGNING_KEYS_BY_EMAIL:
			// tempKeyColMap and newId were declared in the previous case; all cases of a switch
			// share one scope, so they are reassigned here rather than redeclared.
			tempKeyColMap = (HashMap<String, String>) keyColMap.clone();
			tempKeyColMap.put(Keys._ID, KEYS_TABLE_NAME + "." + Keys._ID + " AS " + Keys._ID);
			tempKeyColMap.put(Keys.KEYID, KEYS_TABLE_NAME + "." + Keys.KEYID + " AS " + Keys.KEYID);
			tempKeyColMap.put(Keys.REVOKED, KEYS_TABLE_NAME + "." + Keys.REVOKED + " AS " + Keys.REVOKED);
			tempKeyColMap.put(Keys.LAST_MODIFIED, KEYS_TABLE_NAME + "." + Keys.LAST_MODIFIED + " AS " + Keys.LAST_MODIFIED);
			tempKeyColMap.put(UserIds.USERID, UserIds.USERID);
			qb.setProjectionMap(tempKeyColMap);
			// Escape the search text and strip the surrounding quotes for use in LIKE
			newId = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			// Same quote stripping as in the public search, so the escaped text sits inside the
			// LIKE pattern.
			newId = newId.substring(1, newId.length() - 1);
			tables = KEYS_TABLE_NAME + " JOIN " + USERIDS_TABLE_NAME + " ON(" +
					" " + KEYS_TABLE_NAME + "." + Keys.KEYID + " = " + 
					USERIDS_TABLE_NAME + "." + UserIds.KEYID + ")";
			Utils.d(TAG, "Tables: " + tables);
			qb.setTables(tables);
			where = Keys.TYPE + 
					"=1" + 
					" and " +
					UserIds.USERID + 
					" LIKE '%" + 
					newId + 
					"%' and " +
					Keys.ALGORITHM +
					" != 20" +
					" and " +
					Keys.ALGORITHM +
					" != 16" +
					" and " +
					Keys.CAN_SIGN +
					" != 0";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					KEYS_TABLE_NAME + "." + Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			// Default order is newest first by the keys table's lastModifed; the column is
			// qualified because the joined userids table has a column of the same name.
			if (orderBy == null) {
				orderBy = KEYS_TABLE_NAME + "." + Keys.LAST_MODIFIED + " DESC";
			}
			break;
						
		// Every private signing-capable key, master or subkey, across all master keys, filtered by
		// the same algorithm codes as the per-key signing cases.
		case PRIVATE_SIGNING_KEYS_ALL:
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.TYPE + 
					"=1" +
					" and " + 
					Keys.ALGORITHM +
					" != 20" + 
					" and " +
					Keys.ALGORITHM +
					" != 16" +
					" and " +
					Keys.CAN_SIGN +
					" != 0";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			if (orderBy == null) {
				orderBy = Keys.IDENTITY + " ASC";
			}
			break;
					
		// Every public encryption-capable key, master or subkey, across all master keys.
		case PUBLIC_ENC_KEYS_ALL:
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.TYPE + 
					"=0" + 
					" and " + 
					Keys.ALGORITHM +
					" != 17" + 
					" and " +
					Keys.CAN_ENCRYPT +
					" != 0";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")");
			}
			if (orderBy == null) {
				orderBy = Keys.IDENTITY + " ASC";
			}
			break;
			
		// Public master keys (type 0, no master key id) whatever their revocation or expiry; this
		// case does not consult the preference.
		case ALL_MASTERKEYS:
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.TYPE + 
					"=0" + 
					" and " +
					Keys.MASTER_KEYID +
					" is null";
			if (orderBy == null) {
				orderBy = Keys.TRUST_LEVEL + " DESC, " + Keys.IDENTITY + " ASC";
			}
			break;
			
		/**
		 * KEYS
		 */
		// For when you happen to have a row id
		case KEY:
			// The row id is placed without quoting; the # pattern guarantees segment 1 is all
			// digits.
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys._ID + "=" + uri.getPathSegments().get(1);
			break;
			
		/**
		 * KEYS, PUBLIC
		 */
		// For when you happen to have a key id
		case PUBLIC_KEYID:
			// keys/keyid/public/<key id>: a public row whose keyid equals segment 3, master or
			// subkey alike.
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " + 
					Keys.TYPE + 
					"=0";
			break;
			
		/**
		 * KEYS, PRIVATE
		 */
		// For when you happen to have a key id
		case PRIVATE_KEYID:
			// keys/keyid/private/<key id>: the private row with that keyid.
			qb.setProjectionMap(keyColMap);
			qb.setTables(KEYS_TABLE_NAME);
			where = Keys.KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " + 
					Keys.TYPE + 
					"=1";
			break;
			
		/* TRANSACTIONS */
		case TRANS_START:
			// Returns null instead of a cursor. A caller must follow with transsuccess to commit
			// and transend to finish, since endTransaction without a prior
			// setTransactionSuccessful rolls the changes back.
			db.beginTransaction();
			return null;
			
		case TRANS_SUCCESS:
			db.setTransactionSuccessful();
			return null;
			
		// Ends the transaction begun through transstart; SQLiteDatabase throws
		// IllegalStateException when no transaction is open.
		case TRANS_END:
			db.endTransaction();
			return null;
			
		/**
		 * CERTIFICATIONS
		 */
		case CERTIFICATION:
			// Single certification by row id; segment 1 is digits because of the # pattern.
			qb.setProjectionMap(certificationColMap);
			qb.setTables(CERTIFICATIONS_TABLE_NAME);
			where = Certifications._ID + "=" + uri.getPathSegments().get(1);
			break;
			
		/**
		 * CERTIFICATIONS, OF A KEY
		 * (verified ones only)
		 */
		case CERTIFICATIONS_OF_KEY:
			// Certifications made on the key in segment 2, joined to each certifier's public
			// master key row so the cursor can carry the certifier's identity and trust level.
			HashMap<String, String> tmpCertMap = (HashMap<String, String>) certificationColMap.clone();
			// The columns that both joined tables have are qualified with the certifications table
			// so they resolve to the certification's own values.
			tmpCertMap.put(Certifications._ID, 
					CERTIFICATIONS_TABLE_NAME + "." + Certifications._ID);
			tmpCertMap.put(Certifications.TYPE, 
					CERTIFICATIONS_TABLE_NAME + "." + Certifications.TYPE);
			tmpCertMap.put(Certifications.EXPIRES, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.EXPIRES + 
					" AS " + 
					Certifications.EXPIRES);
			tmpCertMap.put(Certifications.CREATED, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.CREATED + 
					" AS " + 
					Certifications.CREATED);
			tmpCertMap.put(Certifications.LAST_MODIFIED, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.LAST_MODIFIED + 
					" AS " + 
					Certifications.LAST_MODIFIED);
			tmpCertMap.put(Certifications.REVOKED, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.REVOKED + 
					" AS " + 
					Certifications.REVOKED);
			// keys.revoked is exposed as keyRevoked so the joined key's revocation state can be
			// read next to the certification's own revoked column.
			tmpCertMap.put(Certifications.KEY_REVOKED, 
					KEYS_TABLE_NAME + 
					"." + 
					Keys.REVOKED + 
					" AS " + 
					Certifications.KEY_REVOKED);
			// trustLevel and identity come from the joined keys row and are added so callers may
			// project them.
			tmpCertMap.put(Keys.TRUST_LEVEL, Keys.TRUST_LEVEL);
			tmpCertMap.put(Keys.IDENTITY, Keys.IDENTITY);
			qb.setProjectionMap(tmpCertMap);
			// The join keeps only public master key rows (type 0, no master key id) whose keyid is
			// the certifier; a certification whose certifier has no such row is dropped by the
			// inner join.
			tables = CERTIFICATIONS_TABLE_NAME + 
					" JOIN " + 
					KEYS_TABLE_NAME + 
					" ON(" + 
					" " + CERTIFICATIONS_TABLE_NAME + "." + Certifications.CERTIFIER_KEYID + "=" + 
					KEYS_TABLE_NAME + "." + Keys.KEYID + 
					" and " + KEYS_TABLE_NAME + "." + Keys.MASTER_KEYID + " is null" +
					" and " + KEYS_TABLE_NAME + "." + Keys.TYPE + "=0" +
					" )";
			Utils.d(TAG, "Tables: " + tables);
			// Only verified rows; with hidden rows off, a revoked value of 1 or an expiry at or
			// before now also excludes a certification.
			qb.setTables(tables);
			where = Certifications.CERTIFIED_KEYID + "= " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) + 
					" and " +
					"verified = 1";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					CERTIFICATIONS_TABLE_NAME +
					"." + 
					Certifications.REVOKED + 
					" != 1" + 
					" and ( " +
					CERTIFICATIONS_TABLE_NAME +
					"." + 
					Certifications.EXPIRES + 
					" = 0 or " +
					CERTIFICATIONS_TABLE_NAME +
					"." + 
					Certifications.EXPIRES + 
					" > " + 
					now +
					" )");
			}
			// Most trusted certifiers first, then by identity.
			if (orderBy == null) {
				orderBy = Keys.TRUST_LEVEL + " DESC, " + Keys.IDENTITY + " ASC";
			}
			break;
			
		/**
		 * CERTIFICATIONS, UNVERIFIED
		 */
		case CERTIFICATIONS_UNVERIFIED:
			// Unverified certifications issued by the key in segment 2, joined to the certified
			// key's public master row; the expiry test is always applied, whatever the preference,
			// and revoked rows are not filtered.
			tmpCertMap = (HashMap<String, String>) certificationColMap.clone();
			tmpCertMap.put(Certifications._ID, 
					CERTIFICATIONS_TABLE_NAME + "." + Certifications._ID);
			tmpCertMap.put(Certifications.TYPE, 
					CERTIFICATIONS_TABLE_NAME + "." + Certifications.TYPE);
			tmpCertMap.put(Certifications.EXPIRES, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.EXPIRES + 
					" AS " + 
					Certifications.EXPIRES);
			tmpCertMap.put(Certifications.CREATED, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.CREATED + 
					" AS " + 
					Certifications.CREATED);
			tmpCertMap.put(Certifications.LAST_MODIFIED, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.LAST_MODIFIED + 
					" AS " + 
					Certifications.LAST_MODIFIED);
			tmpCertMap.put(Certifications.REVOKED, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.REVOKED + 
					" AS " + 
					Certifications.REVOKED);
			tmpCertMap.put(Certifications.KEY_REVOKED, 
					KEYS_TABLE_NAME + 
					"." + 
					Keys.REVOKED + 
					" AS " + 
					Certifications.KEY_REVOKED);
			tmpCertMap.put(Keys.TRUST_LEVEL, Keys.TRUST_LEVEL);
			tmpCertMap.put(Keys.IDENTITY, Keys.IDENTITY);
			qb.setProjectionMap(tmpCertMap);
			tables = CERTIFICATIONS_TABLE_NAME + 
					" JOIN " + 
					KEYS_TABLE_NAME + 
					" ON(" + 
					" " + CERTIFICATIONS_TABLE_NAME + "." + Certifications.CERTIFIED_KEYID + "=" + 
					KEYS_TABLE_NAME + "." + Keys.KEYID + 
					" and " + KEYS_TABLE_NAME + "." + Keys.MASTER_KEYID + " is null" +
					" and " + KEYS_TABLE_NAME + "." + Keys.TYPE + "=0" +
					" )";
			Utils.d(TAG, "Tables: " + tables);
			qb.setTables(tables);
			where = Certifications.CERTIFIER_KEYID + "= " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) + 
					" and " +
					"verified = 0 and ( " + 
					CERTIFICATIONS_TABLE_NAME + "." + Certifications.EXPIRES + " = 0 or " +
					CERTIFICATIONS_TABLE_NAME + "." + Certifications.EXPIRES + " > " + now + " )";
			break;
			
		/**
		 * CERTIFICATIONS, BY A KEY
		 * (verified ones only)
		 */
		case CERTIFICATIONS_FOR_KEY:
			// Verified certifications issued by the key in segment 2; the join is on the certified
			// key, so identity and trust level describe the key that was certified.
			tmpCertMap = (HashMap<String, String>) certificationColMap.clone();
			tmpCertMap.put(Certifications._ID, 
					CERTIFICATIONS_TABLE_NAME + "." + Certifications._ID);
			tmpCertMap.put(Certifications.TYPE, 
					CERTIFICATIONS_TABLE_NAME + "." + Certifications.TYPE);
			tmpCertMap.put(Certifications.EXPIRES, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.EXPIRES + 
					" AS " + 
					Certifications.EXPIRES);
			tmpCertMap.put(Certifications.CREATED, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.CREATED + 
					" AS " + 
					Certifications.CREATED);
			tmpCertMap.put(Certifications.LAST_MODIFIED, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.LAST_MODIFIED + 
					" AS " + 
					Certifications.LAST_MODIFIED);
			tmpCertMap.put(Certifications.REVOKED, 
					CERTIFICATIONS_TABLE_NAME + 
					"." + 
					Certifications.REVOKED + 
					" AS " + 
					Certifications.REVOKED);
			tmpCertMap.put(Certifications.KEY_REVOKED, 
					KEYS_TABLE_NAME + 
					"." + 
					Keys.REVOKED + 
					" AS " + 
					Certifications.KEY_REVOKED);
			tmpCertMap.put(Keys.TRUST_LEVEL, Keys.TRUST_LEVEL);
			tmpCertMap.put(Keys.IDENTITY, Keys.IDENTITY);
			qb.setProjectionMap(tmpCertMap);
			tables = CERTIFICATIONS_TABLE_NAME + 
					" JOIN " + 
					KEYS_TABLE_NAME + 
					" ON(" + 
					" " + CERTIFICATIONS_TABLE_NAME + "." + Certifications.CERTIFIED_KEYID + "=" + 
					KEYS_TABLE_NAME + "." + Keys.KEYID + 
					" and " + KEYS_TABLE_NAME + "." + Keys.MASTER_KEYID + " is null" +
					" and " + KEYS_TABLE_NAME + "." + Keys.TYPE + "=0" +
					")";
			Utils.d(TAG, "Tables: " + tables);
			qb.setTables(tables);
			where = Certifications.CERTIFIER_KEYID + 
					"= " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) + 
					" and " +
					Certifications.VERIFIED +
					" = 1";
			// Show/hide hidden objects
			if (!showHidden) {
				where += (" and " + 
					CERTIFICATIONS_TABLE_NAME +
					"." + 
					Certifications.REVOKED + 
					" != 1" + 
					" and ( " +
					CERTIFICATIONS_TABLE_NAME +
					"." + 
					Certifications.EXPIRES + 
					" = 0 or " +
					CERTIFICATIONS_TABLE_NAME +
					"." + 
					Certifications.EXPIRES + 
					" > " + 
					now +
					" )");
			}
			if (orderBy == null) {
				orderBy = Keys.TRUST_LEVEL + " DESC, " + Keys.IDENTITY + " ASC";
			}
			break;
			
		/**
		 * CERTIFICATIONS, BY TWO KEYS
		 */
		case CERTIFICATION_BY_KEYS:
			// The certification issued by segment 2's key on segment 3's key, read from the
			// certifications table alone without a join.
			qb.setProjectionMap(certificationColMap);
			qb.setTables(CERTIFICATIONS_TABLE_NAME);
			where = Certifications.CERTIFIER_KEYID + 
					"= " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) + 
					" and " + 
					Certifications.CERTIFIED_KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			break;
			
		/**
		 * USER IDS
		 */
		case USERID:
			// Single user id by row id.
			qb.setProjectionMap(useridColMap);
			qb.setTables(USERIDS_TABLE_NAME);
			where = UserIds._ID + "=" + uri.getPathSegments().get(1);
			break;
			
		// The primary user id of the key in segment 3, always excluding revoked rows whatever the
		// preference.
		case USERID_PRIMARY_OF_KEY:
			qb.setProjectionMap(useridColMap);
			qb.setTables(USERIDS_TABLE_NAME);
			where = UserIds.KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " +
					UserIds.IS_PRIMARY + 
					" = 1 and " +
					UserIds.REVOKED +
					" = 0";
			break;
			
		// Non-primary user ids of the key; revoked ones are hidden only when the preference says
		// so.
		case USERID_SECONDARY_OF_KEY:
			qb.setProjectionMap(useridColMap);
			qb.setTables(USERIDS_TABLE_NAME);
			where = UserIds.KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " +
					UserIds.IS_PRIMARY + 
					" = 0";
			if (!showHidden) {
				where += " and " + 
					UserIds.REVOKED +
					" = 0";
			}
			break;
			
		// Every user id of the key, primary or not, revoked or not.
		case USERIDS_OF_KEY_ALL:
			qb.setProjectionMap(useridColMap);
			qb.setTables(USERIDS_TABLE_NAME);
			where = UserIds.KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			break;
			
		// Every unrevoked user id of the key, whatever the preference.
		case USERIDS_OF_KEY_NON_REVOKED:
			qb.setProjectionMap(useridColMap);
			qb.setTables(USERIDS_TABLE_NAME);
			where = UserIds.KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " +
					UserIds.REVOKED +
					" = 0";
			break;
			
		// The row whose key id is segment 3 and whose user id text equals segment 1.
		case USERID_SPECIFIED:
			qb.setProjectionMap(useridColMap);
			qb.setTables(USERIDS_TABLE_NAME);
			where = UserIds.KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) +
					" and " +
					UserIds.USERID +
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			break;
			
		/** 
		 * KEYSERVERS
		 */
		case KEYSERVER:
			qb.setProjectionMap(keyserverColMap);
			qb.setTables(KEYSERVERS_TABLE_NAME);
			where = Keyservers._ID + "=" + uri.getPathSegments().get(1);
			break;
			
		// No WHERE part is added, so every keyserver row is returned, further narrowed only by the
		// caller's selection.
		case KEYSERVERS:
			qb.setProjectionMap(keyserverColMap);
			qb.setTables(KEYSERVERS_TABLE_NAME);
			break;
			
		// Most recently accessed keyserver; LIMIT 1 keeps a single row even when the caller
		// supplies its own sort order.
		case KEYSERVER_PREFERRED:
			qb.setProjectionMap(keyserverColMap);
			qb.setTables(KEYSERVERS_TABLE_NAME);
			if (orderBy == null) {
				orderBy = Keyservers.LAST_ACCESSED + " DESC";
			}
			limit = "1";
			break;
			
		// Exact match on the server column against segment 2.
		case KEYSERVER_BY_NAME:
			qb.setProjectionMap(keyserverColMap);
			qb.setTables(KEYSERVERS_TABLE_NAME);
			where = Keyservers.SERVER + "= " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
			
		/**
		 * PASSWORDS
		 */
		case PASSWORD:
			qb.setProjectionMap(passwordColMap);
			qb.setTables(PASSWORDS_TABLE_NAME);
			where = Passwords._ID + 
					"=" + 
					uri.getPathSegments().get(1);
			break;
			
		// The password row whose keyid equals segment 2.
		case PASSWORD_BY_KEY:
			qb.setProjectionMap(passwordColMap);
			qb.setTables(PASSWORDS_TABLE_NAME);
			where = Passwords.KEYID + 
					"= " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
			
		// No WHERE part: every password row, narrowed only by the caller's selection.
		case PASSWORDS_ALL:
			qb.setProjectionMap(passwordColMap);
			qb.setTables(PASSWORDS_TABLE_NAME);
			break;
			
		// Any URI without a case here, including unknown paths, throws before the query runs.
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri.toString());
		}
		
		// Append extra part of WHERE clause if necessary
		if (where != null) { 
			Utils.d(TAG, "where clause (query): " + where);
			// The builder combines this text with the caller's selection using AND.
			qb.appendWhere(where);
		}
		
		Utils.d(TAG, "order by: " + orderBy);
		if (limit != null) {
			Utils.d(TAG, "Limit: " + limit);
		}
		
		// No GROUP BY or HAVING; limit is null except for the last-accessed private key and
		// preferred keyserver cases, where it is 1.
		Cursor c = qb.query(
				db, 
				projectionIn, 
				selectionIn, 
				selectionArgs, 
				null, 
				null, 
				orderBy, 
				limit);
		
		// Registers the cursor for change notifications on the request URI, so a later
		// notifyChange on a matching URI can make its observers reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Insert a new row into the db
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Utils.v(TAG, "insert()");
		
		Uri insertedKey = null;
		// Each case overwrites rowId with the insert result, and the default throws first, so the
		// -1 check below always sees a real result.
		long rowId = 0;
		
		// One timestamp per call, so lastModifed and lastAccessed get the same value for a new
		// key.
		Long now = System.currentTimeMillis();
		
		switch (matcher.match(uri)) {
		/**
		 * KEYS (private and public)
		 */
		case PRIVATE_KEYID:
		// Both key id URIs insert into the keys table; the key id and type segments are not used,
		// so the row's keyid and type come entirely from values.
		case PUBLIC_KEYID: // fall-through
			
			// Set now as last modified
			values.put(Keys.LAST_MODIFIED, now);
			// Also set last accessed for keys
			values.put(Keys.LAST_ACCESSED, now);
			
			// Validation runs after the timestamps are added, which is what lets the lastModifed
			// requirement in validateKey pass without the caller setting it.
			validateKey(values);
			
			// Add row and get row id
			rowId = 
				helper.getWritableDatabase().insert(KEYS_TABLE_NAME, null, values);
			
			// Builds keys/<rowId>, a URI the KEY pattern resolves for later reads, updates and
			// deletes.
			insertedKey = ContentUris.withAppendedId(Keys.CONTENT_URI, rowId);
			Utils.d(TAG, "Uri for inserted key: " + insertedKey);
			
			// Notify Keys.CONTENT_URI
			getContext().getContentResolver().notifyChange(Keys.CONTENT_URI, null);
			
			break;
			
			/**
			 * CERTIFICATIONS
			 */
		case CERTIFICATION_BY_KEYS:
			
			values.put(Certifications.LAST_MODIFIED, now);
			
			// As with keys, the certifier and certified ids must be in values; the two ids in the
			// URI are not copied into the row.
			validateCertification(values);
			
			// Add row and get row id
			rowId = helper.getWritableDatabase().insert(CERTIFICATIONS_TABLE_NAME, null, values);
			
			insertedKey = ContentUris.withAppendedId(Certifications.CONTENT_URI, rowId);
			Utils.d(TAG, "Uri for inserted certification: " + insertedKey);
			
			// Notify Certifications.CONTENT_URI
			getContext().getContentResolver().notifyChange(Certifications.CONTENT_URI, null);

			break;
			
			/**
			 * USER IDS (specified)
			 */
		case USERID_SPECIFIED:
			
			// The key id and user id segments of the URI are not used; validateUserId requires
			// values to carry both.
			values.put(UserIds.LAST_MODIFIED, now);
			
			validateUserId(values);
			
			// Add row and get row id
			rowId = helper.getWritableDatabase().insert(USERIDS_TABLE_NAME, null, values);
			
			insertedKey = ContentUris.withAppendedId(UserIds.CONTENT_URI, rowId);
			Utils.d(TAG, "Uri for inserted userid: " + insertedKey);
			
			// Notify UserIds.CONTENT_URI
			getContext().getContentResolver().notifyChange(UserIds.CONTENT_URI, null);

			break;
			
			/**
			 * KEYSERVERS (specified)
			 */
		case KEYSERVER_BY_NAME:
			
			// Keyservers get no timestamp, and only the server column is required; the name in the
			// URI is not copied into the row.
			validateKeyserver(values);
			
			// Add row and get row id
			rowId = helper.getWritableDatabase().insert(KEYSERVERS_TABLE_NAME, null, values);
			
			insertedKey = ContentUris.withAppendedId(Keyservers.CONTENT_URI, rowId);
			Utils.d(TAG, "Uri for inserted keyserver: " + insertedKey);
			
			// Notify the "all" keyservers Uri
			Uri.Builder builder = Keyservers.CONTENT_URI.buildUpon();
			// Observers of keyserver/all, the URI a KEYSERVERS query registers its cursor on, are
			// told about the new row.
			builder.appendEncodedPath(Keyservers.URI_SEGMENT_ALL);
			getContext().getContentResolver().notifyChange(builder.build(), null);

			break;
			
			/**
			 * PASSWORDS (specified)
			 */
		case PASSWORD_BY_KEY:
			
			// The key id segment is not used; validatePassword requires keyid in values.
			values.put(Passwords.LAST_MODIFIED, now);
			
			validatePassword(values);
			
			// Add row and get row id
			rowId = helper.getWritableDatabase().insert(PASSWORDS_TABLE_NAME, null, values);
			
			insertedKey = ContentUris.withAppendedId(Passwords.CONTENT_URI, rowId);
			Utils.d(TAG, "Uri for inserted password: " + insertedKey);

			break;
			
		default:
			// URIs that name derived views or sets, such as the master key lists, cannot be
			// inserted into.
			throw new IllegalArgumentException("Unable to insert anything with this Uri: " + uri);
		}
		
		// Return inserted item's uri; SQLiteDatabase.insert gives -1 for a row it did not insert
		if (rowId == -1) {
			// Reached after the row URI was built and, for most tables, after the change
			// notification went out; SQLiteDatabase.insert returns -1 when SQLite rejects the row,
			// for example on a constraint violation.
			throw new SQLException("Failed to insert row: " + uri);
		}
		
		return insertedKey;
	}

	/**
	 * Delete rows from the database
	 */
	@Override
	public int delete(Uri uri, String whereOrig, String[] whereArgs) {
		Utils.v(TAG, "delete()");
		
		String table = null;
		// Observers of the request URI are notified unless a keyserver case swaps in the
		// keyserver/all URI.
		Uri notifyUri = uri;
		// Add extra part of WHERE clause if necessary
		String where = whereOrig;
		
		// For keyservers notification
		Uri.Builder builder;
		
		// Cases that assign where outright replace the caller's selection; only the subkey and
		// master key cases validate it and AND it with their own conditions, and PASSWORDS_ALL
		// passes it through unchanged.
		switch (matcher.match(uri)) {
		
		/**
		 * KEYS
		 **/
		case KEY:
			// Single key row by row id; segment 1 is digits because of the # pattern.
			table = KEYS_TABLE_NAME;
			where = Keys._ID + "=" + uri.getPathSegments().get(1);
			break;
			
			/**
			 * KEYS, PRIVATE
			 */
		case PRIVATE_KEYID:
			// Deletes the private row with the keyid in segment 3; the caller's selection is not
			// used.
			table = KEYS_TABLE_NAME;
			where = Keys.KEYID +
					"=" +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " + 
					Keys.TYPE + 
					"=1";
			break;
			
		case PRIVATE_SUBKEYS:
			table = KEYS_TABLE_NAME;
			// A non-empty caller selection is checked, then parenthesised and joined with AND.
			// Example: selection keyid = 'X' on keys/private/subkey/M gives ( keyid = 'X' ) and
			// type=1 and masterKeyId= 'M'.
			if (whereOrig != null && whereOrig.length() > 0) {
				validateSelection(table, whereOrig);
				where = "( " + whereOrig + " ) and ";
			} else {
				where = "";
			}
			where += Keys.TYPE +
					"=1" + 
					" and " +
					Keys.MASTER_KEYID + 
					"= " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			break;
			
		// Private master keys; with a null or empty selection every private master key row is
		// deleted.
		case PRIVATE_MASTERKEYS:
			table = KEYS_TABLE_NAME;
			if (whereOrig != null && whereOrig.length() > 0) {
				validateSelection(table, whereOrig);
				where = "( " + whereOrig + " ) and ";
			} else {
				where = "";
			}
			where += Keys.TYPE + 
					"=1" +
					" and " +
					Keys.MASTER_KEYID + 
					" is null";
			break;
			
		// Derived views such as the last-accessed key and the signing or encryption lists cannot
		// be deleted through.
		case PRIVATE_MASTERKEY_LAST_ACCESSED:
			throw new UnsupportedOperationException();
			
		case PRIVATE_SIGNING_KEYS:
			throw new UnsupportedOperationException();
			
		case PRIVATE_ENC_KEYS:
			throw new UnsupportedOperationException();
			
		case PRIVATE_SIGNING_KEYS_BY_EMAIL:
			throw new UnsupportedOperationException();
			
		case PRIVATE_SIGNING_KEYS_ALL: 
			throw new UnsupportedOperationException();
			
		/**
		 * KEYS, PUBLIC
		 **/
		case PUBLIC_KEYID:
			// Deletes the public row with the keyid in segment 3.
			table = KEYS_TABLE_NAME;
			where = Keys.KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " +
					Keys.TYPE + 
					"=0";
			break;
			
		// Same selection handling as the private subkey case, with type 0.
		case PUBLIC_SUBKEYS:
			table = KEYS_TABLE_NAME;
			if (whereOrig != null && whereOrig.length() > 0) {
				validateSelection(table, whereOrig);
				where = "( " + whereOrig + " ) and ";
			} else {
				where = "";
			}
			where += Keys.TYPE + 
					"=0" +
					" and " +
					Keys.MASTER_KEYID + 
					"= " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			break;
			
		// Public master keys, optionally narrowed by the caller's selection, with the same key id
		// exclusion as in query when a fourth segment is present.
		case PUBLIC_MASTERKEYS:
			table = KEYS_TABLE_NAME;
			if (whereOrig != null && whereOrig.length() > 0) {
				validateSelection(table, whereOrig);
				where = "( " + whereOrig + " ) and ";
			} else {
				where = "";
			}
			where += Keys.TYPE + 
					"=0" +
					" and " +
					Keys.MASTER_KEYID + 
					" is null";
			// Example: keys/public/master/AB12 deletes every public master key except AB12 that
			// matches the selection.
			if (uri.getPathSegments().size() > 3) { // May have 4th segment with a key id to exclude
				where += (" and " +
					Keys.KEYID +
					" != " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)));
			}
			break;
			
		case PUBLIC_ENC_KEYS:
			throw new UnsupportedOperationException();
			
		case PUBLIC_ENC_KEYS_ALL:
			throw new UnsupportedOperationException();
			
		case PUBLIC_ENC_KEYS_BY_EMAIL:
			throw new UnsupportedOperationException();
			
		case PUBLIC_SIGNING_KEYS:
			throw new UnsupportedOperationException();
			
		case ALL_MASTERKEYS:
			throw new UnsupportedOperationException();
			
		// Deletes every row whose master key id is segment 2, public and private; a row whose own
		// keyid equals segment 2 is not matched unless its master key id also equals it.
		case ALL_SUBKEYS_OF_MASTERKEY:
			table = KEYS_TABLE_NAME;
			where = Keys.MASTER_KEYID + 
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
			
		/**
		 * CERTIFICATIONS
		 */
		// Certification id is known
		case CERTIFICATION:
			// Single certification by row id.
			table = CERTIFICATIONS_TABLE_NAME;
			where = Certifications._ID + 
					"=" + 
					uri.getPathSegments().get(1);
			break;
			
		// Certifier and subject key ids are known
		case CERTIFICATION_BY_KEYS:
			// The certification issued by segment 2's key on segment 3's key.
			table = CERTIFICATIONS_TABLE_NAME;
			where = Certifications.CERTIFIER_KEYID + 
					"= " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) +
					" and " +
					Certifications.CERTIFIED_KEYID +
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			break;
			
		// Certifier key id is known
		case CERTIFICATIONS_FOR_KEY:
			// Every certification issued by segment 2's key, verified or not.
			table = CERTIFICATIONS_TABLE_NAME;
			where = Certifications.CERTIFIER_KEYID + 
					"= " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
			
		case CERTIFICATIONS_UNVERIFIED:
			throw new UnsupportedOperationException();
			
		// Subject key id is known
		case CERTIFICATIONS_OF_KEY:
			// Every certification made on segment 2's key, verified or not.
			table = CERTIFICATIONS_TABLE_NAME;
			where = Certifications.CERTIFIED_KEYID + 
					"= " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
			
		/** USER IDS **/
		case USERID_PRIMARY_OF_KEY:
			// Deletes only the unrevoked primary user id of the key in segment 3.
			table = USERIDS_TABLE_NAME;
			where = UserIds.KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " +
					UserIds.IS_PRIMARY + 
					" = 1 and " +
					UserIds.REVOKED +
					" = 0";
			break;
			
		case USERID_SECONDARY_OF_KEY:
			table = USERIDS_TABLE_NAME;
			// Only non-primary, non-revoked ones
			where = UserIds.KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " +
					UserIds.IS_PRIMARY + 
					" = 0 and " +
					UserIds.REVOKED +
					" = 0";
			break;
			
		// Every user id of the key in segment 3.
		case USERIDS_OF_KEY_ALL:
			table = USERIDS_TABLE_NAME;
			where = UserIds.KEYID + 
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			break;
			
		// The one row whose key id is segment 3 and whose user id text is segment 1.
		case USERID_SPECIFIED:
			table = USERIDS_TABLE_NAME;
			where = UserIds.KEYID + 
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " +
					UserIds.USERID + 
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			break;
			
		// Single user id by row id.
		case USERID:
			table = USERIDS_TABLE_NAME;
			where = UserIds._ID + 
					"=" + 
					uri.getPathSegments().get(1);
			break;
			
		case USERIDS_OF_KEY_NON_REVOKED:
			throw new UnsupportedOperationException();
			
		/** KEYSERVERS **/
		case KEYSERVER:
			// The row id URI is not what KEYSERVERS cursors observe, so the notification goes to
			// keyserver/all instead.
			table = KEYSERVERS_TABLE_NAME;
			where = Keyservers._ID +
					"=" +
					uri.getPathSegments().get(1);
			
			// Notify the "all" keyservers Uri
			builder = Keyservers.CONTENT_URI.buildUpon();
			builder.appendEncodedPath(Keyservers.URI_SEGMENT_ALL);
			notifyUri = builder.build();
			
			break;
			
		case KEYSERVER_BY_NAME:
			// Deletes by exact server name from segment 2 and, like the row id case, notifies
			// keyserver/all.
			table = KEYSERVERS_TABLE_NAME;
			where = Keyservers.SERVER + 
					"= " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			
			// Notify the "all" keyservers Uri
			builder = Keyservers.CONTENT_URI.buildUpon();
			builder.appendEncodedPath(Keyservers.URI_SEGMENT_ALL);
			notifyUri = builder.build();

			break;
			
		case KEYSERVERS:
			throw new UnsupportedOperationException();
			
		case KEYSERVER_PREFERRED:
			throw new UnsupportedOperationException();
			
		/** PASSWORDS **/
		case PASSWORD_BY_KEY:
			// Deletes the password row for the key id in segment 2.
			table = PASSWORDS_TABLE_NAME;
			where = Passwords.KEYID +
					"=" +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
			
		case PASSWORD:
			table = PASSWORDS_TABLE_NAME;
			where = Passwords._ID + "=" + uri.getPathSegments().get(1);
			break;
			
		case PASSWORDS_ALL:
			// The caller's selection is used as is; a null selection removes every password row.
			table = PASSWORDS_TABLE_NAME;
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri.toString());
		}
		
		// Get database
		SQLiteDatabase db = helper.getWritableDatabase();
		
		Utils.d(TAG, "where clause (delete): " + where);
		
		// Returns the number of rows removed.
		int count = db.delete(table, where, whereArgs);
		
		// Notify changes
		getContext().getContentResolver().notifyChange(notifyUri, null);
		// Notification is sent even when count is 0.
		return count;
	}

	/**
	 * Update rows in the database
	 */
	@Override
	public int update(Uri uri, ContentValues values, String whereOrig, String[] whereArgs) {
		Utils.v(TAG, "update()");
		
		String table = null;
		// Add extra part of WHERE clause if necessary
		String where = whereOrig;
		
		// One timestamp serves both the lastModifed value and the expiry comparisons in the WHERE
		// clauses below.
		Long now = System.currentTimeMillis();
		
		// Most cases set lastModifed before building the WHERE clause; the single-row key,
		// certification, user id and password cases also validate values, which then must hold
		// every column those validators require.
		switch (matcher.match(uri)) {
		
		/** KEYS **/
		// Key by row id
		case KEY:
			// Because validateKey requires identity, keyid, created, type, validity and the
			// capability flags, an update through keys/<id> must resend those columns, not just
			// the changed ones.
			values.put(Keys.LAST_MODIFIED, now);
			validateKey(values);
			table = KEYS_TABLE_NAME;
			where = Keys._ID + "=" + uri.getPathSegments().get(1);
			break;
			
		// Private subkeys of master key
		case PRIVATE_SUBKEYS:
			// Bulk update of private subkeys of segment 3's master key; only rows unrevoked and
			// unexpired at this moment are touched, and the caller's selection is not used.
			values.put(Keys.LAST_MODIFIED, now);
			table = KEYS_TABLE_NAME;
			where = Keys.MASTER_KEYID +
					"=" +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) +
					" and " +
					Keys.TYPE +
					"=1" + 
					" and " +
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")";
			break;
			
		// Public subkeys of master key
		case PUBLIC_SUBKEYS:
			// Public counterpart of the case above, with type 0.
			values.put(Keys.LAST_MODIFIED, now);
			table = KEYS_TABLE_NAME;
			where = Keys.MASTER_KEYID +
					"=" +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) +
					" and " +
					Keys.TYPE +
					"=0" + 
					" and " +
					Keys.REVOKED + 
					"=0" + 
					" and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")";
			break;
			
		// Signing keys by master key id
		case PRIVATE_SIGNING_KEYS:
			throw new UnsupportedOperationException();
			
		// Encryption keys by master key id
		case PRIVATE_ENC_KEYS:
			throw new UnsupportedOperationException();
			
		// Signing keys by email
		case PRIVATE_SIGNING_KEYS_BY_EMAIL:
			throw new UnsupportedOperationException();

		case PRIVATE_SIGNING_KEYS_ALL:
			throw new UnsupportedOperationException();

		// All subkeys of a master key
		case ALL_SUBKEYS_OF_MASTERKEY:
			// Updates all subkeys of segment 2's master key with no revocation or expiry
			// condition.
			values.put(Keys.LAST_MODIFIED, now);
			table = KEYS_TABLE_NAME;
			where = Keys.MASTER_KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
			
		case ALL_MASTERKEYS:
			throw new UnsupportedOperationException();
			
		// Private key by key id
		case PRIVATE_KEYID:
			// Private key by key id; validation here also sets owner trust, so any trust level in
			// values is overwritten.
			values.put(Keys.LAST_MODIFIED, now);
			validateKey(values);
			table = KEYS_TABLE_NAME;
			where = Keys.KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) +
					" and " +
					Keys.TYPE + 
					"=1";
			break;

		// Public key by key id
		case PUBLIC_KEYID:
			// Public key by key id; validation keeps a supplied trust level or sets TRUST_DEFAULT.
			values.put(Keys.LAST_MODIFIED, now);
			validateKey(values);
			table = KEYS_TABLE_NAME;
			where = Keys.KEYID + 
					"=" + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) +
					" and " +
					Keys.TYPE + 
					"=0";
			break;
			
		// Public signing keys by master key id
		case PUBLIC_SIGNING_KEYS:
			throw new UnsupportedOperationException();
			
		// Public encryption keys by master key id
		case PUBLIC_ENC_KEYS:
			throw new UnsupportedOperationException();
			
		// All public encryption keys
		case PUBLIC_ENC_KEYS_ALL:
			throw new UnsupportedOperationException();

		// Public encryption keys by email
		case PUBLIC_ENC_KEYS_BY_EMAIL:
			throw new UnsupportedOperationException();
			
		// Last private key accessed
		case PRIVATE_MASTERKEY_LAST_ACCESSED:
			throw new UnsupportedOperationException("Unable to update last private key accessed in this way");
			
		// Private master keys
		case PRIVATE_MASTERKEYS:
			// Like the delete case, a non-empty selection is validated and ANDed in; only
			// unrevoked, unexpired private master keys can change.
			values.put(Keys.LAST_MODIFIED, now);
			table = KEYS_TABLE_NAME;
			if (whereOrig != null && whereOrig.length() > 0) {
				validateSelection(table, whereOrig);
				where = "( " + whereOrig + " ) and ";
			} else {
				where = "";
			}
			where += Keys.TYPE +
					"=1" + 
					" and " +
					Keys.REVOKED + 
					"=0" + 
					" and " +
					Keys.MASTER_KEYID +
					" is null and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")";
			break;
			
		// Public master keys
		case PUBLIC_MASTERKEYS:
			// Public master keys, with the same selection handling and the same unrevoked,
			// unexpired restriction.
			values.put(Keys.LAST_MODIFIED, now);
			table = KEYS_TABLE_NAME;
			if (whereOrig != null && whereOrig.length() > 0) {
				validateSelection(table, whereOrig);
				where = "( " + whereOrig + " ) and ";
			} else {
				where = "";
			}
			where += Keys.TYPE +
					"=0" + 
					" and " +
					Keys.REVOKED + 
					"=0" + 
					" and " +
					Keys.MASTER_KEYID +
					" is null and (" +
					Keys.EXPIRES +
					" = 0 or " +
					Keys.EXPIRES +
					" > " + 
					now +
					")";
			// Example: keys/public/master/AB12 updates every matching public master key except
			// AB12.
			if (uri.getPathSegments().size() > 3) { // May have 4th segment with a key id to exclude
				where += (" and " +
					Keys.KEYID +
					" != " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)));
			}
			break;
			
		/** CERTIFICATIONS **/
		// Certification by id
		case CERTIFICATION:
			// Single certification by row id; values must satisfy validateCertification.
			values.put(Certifications.LAST_MODIFIED, now);
			validateCertification(values);
			table = CERTIFICATIONS_TABLE_NAME;
			where = Certifications._ID + 
					"=" + 
					uri.getPathSegments().get(1);
			break;
			
		// Certification by certifier and subject key ids
		case CERTIFICATION_BY_KEYS:
			// Certification by certifier and certified key ids, validated like the row id case.
			values.put(Certifications.LAST_MODIFIED, now);
			validateCertification(values);
			table = CERTIFICATIONS_TABLE_NAME;
			where = Certifications.CERTIFIER_KEYID + 
					"= " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) +
					" and " +
					Certifications.CERTIFIED_KEYID +
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			break;
			
		case CERTIFICATIONS_FOR_KEY:
			values.put(Certifications.LAST_MODIFIED, now);
			// Only non-expired certifications can change
			table = CERTIFICATIONS_TABLE_NAME;
			where = Certifications.CERTIFIER_KEYID + 
					"= " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) +
					" and (" + 
					Certifications.EXPIRES +
					" = 0 or " +
					Certifications.EXPIRES +
					" > " +
					now +
					")";
			break;
			
		case CERTIFICATIONS_OF_KEY:
			// Unexpired certifications made on segment 2's key; values are not validated here.
			values.put(Certifications.LAST_MODIFIED, now);
			// Only non-expired certifications can change
			table = CERTIFICATIONS_TABLE_NAME;
			where = Certifications.CERTIFIED_KEYID + 
					"= " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) +
					" and (" +
					Certifications.EXPIRES +
					" = 0 or " +
					Certifications.EXPIRES +
					" > " +
					now +
					")";
			break;
			
		case CERTIFICATIONS_UNVERIFIED:
			throw new UnsupportedOperationException();
			
		/** USERIDS **/
		// Userid by id
		case USERID:
			// Single user id by row id; values must include keyid, userid and revoked for
			// validateUserId to pass.
			values.put(UserIds.LAST_MODIFIED, now);
			validateUserId(values);
			table = USERIDS_TABLE_NAME;
			where = UserIds._ID + 
					"=" + 
					uri.getPathSegments().get(1);
			break;
			
		// Primary userid of key
		case USERID_PRIMARY_OF_KEY:
			// Only the unrevoked primary user id of the key is updated, with full validation of
			// values.
			values.put(UserIds.LAST_MODIFIED, now);
			validateUserId(values);
			table = USERIDS_TABLE_NAME;
			where = UserIds.KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " +
					UserIds.IS_PRIMARY + 
					" = 1 and " +
					UserIds.REVOKED +
					" = 0";
			break;
			
			// Secondary userids of key
		case USERID_SECONDARY_OF_KEY:
			// Updates the unrevoked secondary user ids of the key in segment 3 without validation.
			values.put(UserIds.LAST_MODIFIED, now);
			table = USERIDS_TABLE_NAME;
			where = UserIds.KEYID + 
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " +
					UserIds.IS_PRIMARY + 
					" = 0 and " +
					UserIds.REVOKED +
					" = 0";
			break;
			
		// Specified user id of key
		case USERID_SPECIFIED:
			// Updates the row matching both the key id in segment 3 and the user id text in
			// segment 1, without validation.
			values.put(UserIds.LAST_MODIFIED, now);
			table = USERIDS_TABLE_NAME;
			where = UserIds.KEYID + 
					" = " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3)) + 
					" and " +
					UserIds.USERID + 
					" = " +
					DatabaseUtils.sqlEscapeString(
							uri.getPathSegments().get(1));
			break;
			
		// All non-revoked user ids of key
		case USERIDS_OF_KEY_NON_REVOKED:
			throw new UnsupportedOperationException();
			
		// All user ids of key, including revoked ones
		case USERIDS_OF_KEY_ALL:
			// Every user id of the key in segment 3, revoked ones included.
			values.put(UserIds.LAST_MODIFIED, now);
			table = USERIDS_TABLE_NAME;
			where = UserIds.KEYID + 
					" = " + 
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3));
			break;
			
		/** KEYSERVERS **/
		// Keyserver by id
		case KEYSERVER:
			// Keyserver updates add no timestamp and are not validated.
			table = KEYSERVERS_TABLE_NAME;
			where = Keyservers._ID +
					"=" +
					uri.getPathSegments().get(1);
			break;

		// Particular keyserver by name
		case KEYSERVER_BY_NAME:
			table = KEYSERVERS_TABLE_NAME;
			where = Keyservers.SERVER + 
					"= " +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
			
		// All keyservers
		case KEYSERVERS:
			// The caller's selection is used unchanged; a null selection updates every keyserver
			// row.
			table = KEYSERVERS_TABLE_NAME;
			break;

		case KEYSERVER_PREFERRED:
			throw new UnsupportedOperationException();

		/** PASSWORDS **/
		// Password by id
		case PASSWORD:
			// Single password by row id; values must include keyid.
			values.put(Passwords.LAST_MODIFIED, now);
			validatePassword(values);
			table = PASSWORDS_TABLE_NAME;
			where = Passwords._ID +
					"=" +
					uri.getPathSegments().get(1);
			break;

		// Password by key id
		case PASSWORD_BY_KEY:
			// Password by the key id in segment 2; values must include keyid.
			values.put(Passwords.LAST_MODIFIED, now);
			validatePassword(values);
			table = PASSWORDS_TABLE_NAME;
			where = Passwords.KEYID +
					"=" +
					DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
			
		// All passwords
		case PASSWORDS_ALL:
			throw new UnsupportedOperationException();
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri.toString());
		}
		
		// Get database
		SQLiteDatabase db = helper.getWritableDatabase();
		
		Utils.d(TAG, "where clause (update): " + where);
		// db.update returns the number of changed rows; the notification goes to the request URI
		// only.
		int count = db.update(table, values, where, whereArgs);
		
		// Notify changes for this Uri
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/**
	 * Check that a selection is a complete expression on its own, so that
	 * it can be combined with the conditions derived from the Uri.
	 */
	private void validateSelection(String table, String selection) {
		// Opens the readable database only to compile statements; nothing is executed.
		SQLiteDatabase db = helper.getReadableDatabase();
		// Compiling the selection bare and again inside parentheses rejects text that parses in
		// only one form. Example: 1) or (1 fails bare, while wrapped it becomes (1) or (1);
		// requiring both catches a selection that would break out of the parentheses the callers
		// add.
		db.compileStatement("SELECT 1 FROM " + table + " WHERE " + selection).close();
		// compileStatement throws SQLiteException on a syntax error, so an invalid selection
		// aborts the delete or update before any row changes; each compiled statement is closed at
		// once.
		db.compileStatement("SELECT 1 FROM " + table + " WHERE (" + selection + ")").close();
	}
	
	/**
	 * Validate a set of ContentValues for a key (used during inserts and
	 * updates).
	 */
	private void validateKey(ContentValues values) {
		Utils.v(TAG, "validateKey()" + " ");
		
		// Presence checks only test that the key exists in values; a column put with a null value
		// passes them.
		if (!values.containsKey(Keys.IDENTITY)) {
			throw new SQLException("identity required for a key");
		}
		String identity = values.getAsString(Keys.IDENTITY);
		
		if (!values.containsKey(Keys.KEYID)) {
			throw new SQLException("keyid required for a key");
		}
		
		if (!values.containsKey(Keys.CREATED)) {
			throw new SQLException("created required for a key");
		}
		
		// Every caller in this class puts lastModifed before validating, so this check holds for
		// them.
		if (!values.containsKey(Keys.LAST_MODIFIED)) {
			throw new SQLException("lastModifed required for a key");
		}
		
		if (!values.containsKey(Keys.TYPE)) {
			throw new SQLException("type required for a key");
		}
		// getAsInteger converts numbers and numeric strings; a null stored under type makes the
		// unboxing into int throw NullPointerException rather than SQLException.
		int type = values.getAsInteger(Keys.TYPE);
		if (type != Utils.KEY_TYPE_PRIVATE && type != Utils.KEY_TYPE_PUBLIC) {
			throw new SQLException("type does not have a valid value: " + type);
		}
		// Private keys have any supplied trust level overwritten with owner trust; public keys
		// keep theirs or receive TRUST_DEFAULT, which is 0.
		if (type == Utils.KEY_TYPE_PRIVATE) {
			Utils.i(TAG, "Private key (Identity: " + identity + ")");
			// Private keys always get the highest trust level
			values.put(Keys.TRUST_LEVEL, Utils.KEY_TRUST_OWNER);
		} else {
			Utils.i(TAG, "Public key (Identity: " + identity + ")");
			if (!values.containsKey(Keys.TRUST_LEVEL)) {
				Utils.i(TAG, "No trust level defined; using default");
				values.put(Keys.TRUST_LEVEL, Keys.TRUST_DEFAULT);
			}
		}
		// The resulting level must lie between KEY_TRUST_NONE and KEY_TRUST_OWNER inclusive.
		int trustLevel = values.getAsInteger(Keys.TRUST_LEVEL);
		if (trustLevel < Utils.KEY_TRUST_NONE || trustLevel > Utils.KEY_TRUST_OWNER) {
			throw new SQLException("trustLevel does not have a valid value: " + trustLevel);
		}
		
		// validity has no presence check or default, so values must carry it; when absent,
		// getAsInteger returns null and the unboxing throws.
		int validity = values.getAsInteger(Keys.VALIDITY);
		if (validity < Utils.KEY_VALIDITY_NONE || validity > Utils.KEY_VALIDITY_COMPLETE) {
			throw new SQLException("validity does not have a valid value: " + validity);
		}
		
		// A missing revoked flag is filled in as 0, meaning active, and stored that way.
		if (!values.containsKey(Keys.REVOKED)) {
			values.put(Keys.REVOKED, 0);
			Utils.d(TAG, "revoked was not set; assuming this key is still active.");
		}
		int revoked = values.getAsInteger(Keys.REVOKED);
		if (revoked != 0 && revoked != 1) {
			throw new SQLException("revoked does not have a valid value: " + revoked);
		}
		
		// canCertify, canSign and canEncrypt, like validity, must be supplied, and each must be
		// exactly 0 or 1.
		int canCertify = values.getAsInteger(Keys.CAN_CERTIFY);
		if (canCertify != 0 && canCertify != 1) {
			throw new SQLException("canCertify does not have a valid value: " + canCertify);
		}
		
		int canSign = values.getAsInteger(Keys.CAN_SIGN);
		if (canSign != 0 && canSign != 1) {
			throw new SQLException("canSign does not have a valid value: " + canSign);
		}
		
		int canEncrypt = values.getAsInteger(Keys.CAN_ENCRYPT);
		if (canEncrypt != 0 && canEncrypt != 1) {
			throw new SQLException("canEncrypt does not have a valid value: " + canEncrypt);
		}
		
	}
	
	/**
	 * Validate a set of ContentValues for a certification (used during
	 * inserts and updates).
	 */
	private void validateCertification(ContentValues values) {
		Utils.v(TAG, "validateCertification()");
		
		// certifierKeyId, certifiedKeyId, type and created must be present; their values are not
		// checked.
		if (!values.containsKey(Certifications.CERTIFIER_KEYID)) {
			throw new SQLException("certifierKeyId required for a certification");
		}

		if (!values.containsKey(Certifications.CERTIFIED_KEYID)) {
			throw new SQLException("certifiedKeyId required for a certification");
		}
		
		if (!values.containsKey(Certifications.TYPE)) {
			throw new SQLException("type required for a certification");
		}
		
		if (!values.containsKey(Certifications.CREATED)) {
			throw new SQLException("created required for a certification");
		}
		
		// Callers in this class put lastModifed before validating, so this check holds for them.
		if (!values.containsKey(Certifications.LAST_MODIFIED)) {
			throw new SQLException("lastModifed required for a key");
		}
		
		// A missing revoked flag defaults to 0 and is stored in values.
		if (!values.containsKey(Certifications.REVOKED)) {
			values.put(Certifications.REVOKED, 0);
			Utils.d(TAG, "revoked was not set. Assuming this certification is valid.");
		}
		int revoked = values.getAsInteger(Certifications.REVOKED);
		if (revoked != 0 && revoked != 1) {
			throw new SQLException("revoked does not have a valid value: " + revoked);
		}
		
		// A missing verified flag defaults to 1, so a certification counts as verified unless
		// stored with 0; CERTIFICATIONS_UNVERIFIED lists only rows stored with 0.
		if (!values.containsKey(Certifications.VERIFIED)) {
			values.put(Certifications.VERIFIED, 1);
			Utils.d(TAG, "verified was not set. Assuming this certification was verified.");
		}
		int verified = values.getAsInteger(Certifications.VERIFIED);
		if (verified != 0 && verified != 1) {
			throw new SQLException("verified does not have a valid value: " + verified);
		}
		
	}
	 
	/**
	 * Validate a set of ContentValues for a userid (used during inserts and
	 * updates).
	 */
	private void validateUserId(ContentValues values) {
		Utils.v(TAG, "validateUserId()");
		
		// keyid and userid must be present; their values are not checked.
		if (!values.containsKey(UserIds.KEYID)) {
			throw new SQLException("keyid required for a userid");
		}

		if (!values.containsKey(UserIds.USERID)) {
			throw new SQLException("userid required for a userid");
		}

		// A missing isprimary flag defaults to 0, a secondary user id.
		if (!values.containsKey(UserIds.IS_PRIMARY)) {
			values.put(UserIds.IS_PRIMARY, 0);
			Utils.i(TAG, "isprimary was not set. Assuming this is not a primary userid");
		}
		int isPrimary = values.getAsInteger(UserIds.IS_PRIMARY);
		if (
				isPrimary != 1 && 
				isPrimary != 0) {
			throw new SQLException("isprimary does not have a valid value: " + isPrimary);
		}
		
		// revoked has no default here, unlike keys and certifications, so values must carry it or
		// the unboxing throws.
		int revoked = values.getAsInteger(UserIds.REVOKED);
		if (revoked != 0 && revoked != 1) {
			throw new SQLException("revoked does not have a valid value: " + revoked);
		}
		
	}
	
	/**
	 * Validate keyservers.
	 */
	public void validateKeyserver(ContentValues values) {
		Utils.v(TAG, "validateKeyserver()");
		// Only the server column is required; lastAccessed may be absent.
		if (!values.containsKey(Keyservers.SERVER)) {
			throw new SQLException("server required for a keyserver");
		}
	}
	
	/**
	 * Validate a password.
	 */
	public void validatePassword(ContentValues values) {
		Utils.v(TAG, "validatePassword()");
		// Only keyid is required; a row without a password value passes.
		if (!values.containsKey(Passwords.KEYID)) {
			throw new SQLException("keyid required for a password");
		}
	}

	/**
	 * Certification columns and Uri segments.
	 */
	public static final class Certifications implements BaseColumns {
		/**
		 * Column of the key that was certified; CERTIFIER_KEYID names the key that issued the
		 * certification.
		 */
		public static final String CERTIFIED_KEYID = "certifiedKeyId";
		public static final String CERTIFIER_KEYID = "certifierKeyId";
		public static final String CONTENT_ITEM_TYPE_CERTIFICATION = "vnd.android.cursor.item/vnd.velralor.certification";
		public static final String CONTENT_TYPE_CERTIFICATION = "vnd.android.cursor.dir/vnd.velralor.certification";
		public static final String CREATED = "created";
		public static final String EXPIRES = "expires";
		/**
		 * Not a stored column: the alias the certification join queries give to the joined key's
		 * revoked flag.
		 */
		public static final String KEY_REVOKED = "keyRevoked";
		/**
		 * The same lastModifed column name is used by all five tables, which is why the join
		 * queries qualify it.
		 */
		public static final String LAST_MODIFIED = "lastModifed";
		public static final String REVOKED = "revoked";
		public static final String SORT_DEFAULT = "created ASC";
		public static final String TYPE = "type";
		public static final String URI_SEGMENT_FOR_KEY = "forkey";
		public static final String URI_SEGMENT_IDENTITY = "identity";
		public static final String URI_SEGMENT_KEYS = "keys";
		public static final String URI_SEGMENT_OF_KEY = "ofkey";
		public static final String URI_SEGMENT_UNVERIFIED = "unverified";
		public static final String VERIFIED = "verified";
		/**
		 * Lists the stored certification columns; keyRevoked, a join alias, is not among them.
		 */
		public static final String[] ALL_COLUMNS = {"_id", "certifierKeyId", "certifiedKeyId", "type", "verified",
				"revoked", "created", "expires", "lastModifed"};
		/**
		 * Base URI; its authority is the same text the matcher registers, so URIs built from it
		 * resolve there.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.velralor.trial.KeyRing/certification");

		/**
		 * Private constructor: the class only holds constants.
		 */
		private Certifications() {}
	}

	/**
	 * Key columns and Uri segments.
	 */
	public static final class Keys implements BaseColumns {
		public static final String ALGORITHM = "algorithm";
		public static final String BIT_STRENGTH = "bitStrength";
		public static final String CAN_CERTIFY = "canCertify";
		public static final String CAN_ENCRYPT = "canEncrypt";
		public static final String CAN_SIGN = "canSign";
		public static final String CONTENT_ITEM_TYPE_KEY = "vnd.android.cursor.item/vnd.velralor.key";
		public static final String CONTENT_TYPE_KEY = "vnd.android.cursor.dir/vnd.velralor.key";
		public static final String CREATED = "created";
		public static final String EC_CURVE = "eccurve";
		public static final String EXPIRES = "expires";
		public static final String FINGERPRINT = "fingerprint";
		public static final String IDENTITY = "identity";
		/**
		 * keyid is shared as a column name by the keys, userids and passwords tables, which the
		 * joins rely on.
		 */
		public static final String KEYID = "keyid";
		public static final String KEY_FLAGS = "keyFlags";
		public static final String LAST_ACCESSED = "lastAccessed";
		public static final String LAST_MODIFIED = "lastModifed";
		public static final String MASTER_KEYID = "masterKeyId";
		public static final String REVOKED = "revoked";
		public static final String SORT_DEFAULT = "identity ASC";
		/**
		 * Trust level that validateKey assigns to a public key stored without one.
		 */
		public static final int TRUST_DEFAULT = 0;
		public static final String TRUST_LEVEL = "trustLevel";
		public static final String TYPE = "type";
		public static final String URI_SEGMENT_EMAIL = "email";
		public static final String URI_SEGMENT_ENCRYPT = "encrypt";
		public static final String URI_SEGMENT_KEYID = "keyid";
		/**
		 * Contains a slash, so the last-accessed pattern spans two path segments:
		 * keys/current/private.
		 */
		public static final String URI_SEGMENT_LAST_ACCESSED = "current/private";
		public static final String URI_SEGMENT_MASTER = "master";
		public static final String URI_SEGMENT_PRIVATE = "private";
		public static final String URI_SEGMENT_PUBLIC = "public";
		public static final String URI_SEGMENT_SIGN = "sign";
		public static final String URI_SEGMENT_SUBKEY = "subkey";
		public static final String VALIDITY = "validity";
		/**
		 * The stored key columns, in the same set that keyColMap maps.
		 */
		public static final String[] ALL_COLUMNS = {"_id", "identity", "keyid", "masterKeyId", "type", "algorithm",
				"bitStrength", "trustLevel", "validity", "revoked", "created", "expires", "lastModifed", "lastAccessed",
				"canCertify", "canSign", "canEncrypt", "keyFlags", "fingerprint", "eccurve"};
		/**
		 * Base URI for keys; insert appends the new row id to it and notifies observers of it.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.velralor.trial.KeyRing/keys");

		/**
		 * Private constructor: the class only holds constants.
		 */
		private Keys() {}
	}

	/**
	 * Keyserver columns and Uri segments.
	 */
	public static final class Keyservers implements BaseColumns {
		public static final String CONTENT_ITEM_TYPE_KEYSERVER = "vnd.android.cursor.item/vnd.velralor.keyserver";
		public static final String CONTENT_TYPE_KEYSERVER = "vnd.android.cursor.dir/vnd.velralor.keyserver";
		public static final String LAST_ACCESSED = "lastAccessed";
		public static final String SERVER = "server";
		/**
		 * keyserver/all is both the list URI and the URI notified after keyserver inserts and
		 * deletes.
		 */
		public static final String URI_SEGMENT_ALL = "all";
		public static final String URI_SEGMENT_NAME = "name";
		public static final String URI_SEGMENT_PREFERRED = "preferred";
		public static final String[] ALL_COLUMNS = {"_id", "server", "lastAccessed"};
		/**
		 * Base URI for keyservers; the all segment is appended to it to build the notification
		 * URI.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.velralor.trial.KeyRing/keyserver");

		/**
		 * Private constructor: the class only holds constants.
		 */
		private Keyservers() {}
	}

	/**
	 * Password columns and Uri segments.
	 */
	public static final class Passwords implements BaseColumns {
		public static final String CONTENT_ITEM_TYPE_PASSWORD = "vnd.android.cursor.item/vnd.velralor.password";
		public static final String CONTENT_TYPE_PASSWORD = "vnd.android.cursor.dir/vnd.velralor.password";
		public static final String KEYID = "keyid";
		public static final String LAST_MODIFIED = "lastModifed";
		public static final String PASSWORD = "password";
		public static final String URI_SEGMENT_ALL = "all";
		/**
		 * password/master/<key id> addresses the password row stored for a key.
		 */
		public static final String URI_SEGMENT_MASTER = "master";
		public static final String[] ALL_COLUMNS = {"_id", "keyid", "password", "lastModifed"};
		/**
		 * Base URI for passwords; insert appends the new row id to it.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.velralor.trial.KeyRing/password");

		/**
		 * Private constructor: the class only holds constants.
		 */
		private Passwords() {}
	}

	/**
	 * User id columns and Uri segments.
	 */
	public static final class UserIds implements BaseColumns {
		public static final String CONTENT_ITEM_TYPE_USERID = "vnd.android.cursor.item/vnd.velralor.userid";
		public static final String CONTENT_TYPE_USERID = "vnd.android.cursor.dir/vnd.velralor.userid";
		public static final String IS_PRIMARY = "isprimary";
		public static final String KEYID = "keyid";
		public static final String LAST_MODIFIED = "lastModifed";
		public static final String REVOKED = "revoked";
		public static final String URI_SEGMENT_ALL = "all";
		/**
		 * keyid is both a column name and the literal segment before the key id in every user id
		 * pattern except the row id one.
		 */
		public static final String URI_SEGMENT_KEYID = "keyid";
		public static final String URI_SEGMENT_NON_REVOKED = "nonrevoked";
		public static final String URI_SEGMENT_PRIMARY = "primary";
		public static final String URI_SEGMENT_SECONDARY = "secondary";
		public static final String USERID = "userid";
		public static final String[] ALL_COLUMNS = {"_id", "userid", "keyid", "isprimary", "revoked", "lastModifed"};
		/**
		 * Base URI for user ids; insert appends the new row id to it and notifies observers of it.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.velralor.trial.KeyRing/userid");

		/**
		 * Private constructor: the class only holds constants.
		 */
		private UserIds() {}
	}

}
