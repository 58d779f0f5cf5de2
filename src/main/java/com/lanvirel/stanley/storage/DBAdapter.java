package com.lanvirel.stanley.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Used to handle the database required by this app.
 */
public class DBAdapter
{
	// DB variables
	private static final String TAG = DBAdapter.class.getSimpleName();
	/**
	 * Name of the database file that SQLiteOpenHelper opens. Changing it starts the app on a new,
	 * empty database.
	 */
	private static final String DATABASE_NAME = "eVideoDatabase";
	private static final String ACCOUNTS_TABLE = "Accounts";
	private static final String PROVIDER_TABLE = "Providers";
	private static final String MY_PROVIDER_TABLE = "MyProviders";
	/**
	 * Raising this number makes the next open call onUpgrade, which drops every table and all of
	 * its rows.
	 */
	private static final int DATABASE_VERSION = 1;

	// Context of application who uses us.
	private final Context mContext;

	private DatabaseHelper mDBHelper;
	/**
	 * This stays null until open() is called. Every insert, update, delete and query uses it, so
	 * open() must come first.
	 */
	private SQLiteDatabase mDb;

	// The 'Accounts' column names.
	public static final String KEY_ACCOUNT_NAME = "AccountName";
	public static final String KEY_USER_NAME = "UserName";
	public static final String KEY_PASSWORD = "Password";
	public static final String KEY_AVHS_PROVIDER = "AvhsProvider";
	
	// The 'Providers' column names.
	public static final String KEY_PROVIDER_NAME = "Name";
	public static final String KEY_PROVIDER_HOST = "Host";
	/**
	 * Port, Secure and Supported are TEXT columns, so callers pass and read strings, such as
	 * "8080" for a port.
	 */
	public static final String KEY_PROVIDER_PORT = "Port";
	public static final String KEY_PROVIDER_SECURE = "Secure";
	public static final String KEY_PROVIDER_PATH = "Path";
	public static final String KEY_PROVIDER_SUPPORTED = "Supported";
	
	// The 'MyProviders' column names.
	public static final String KEY_MY_PROVIDER_NAME = "Name";
	public static final String KEY_MY_PROVIDER_SERVER = "Server";
	public static final String KEY_MY_PROVIDER_SECURE = "Secure";

	// 'Accounts' table creation sql statement
	private static final String CREATE_TABLE_ACCOUNTS = 
			"CREATE TABLE " + ACCOUNTS_TABLE +
			" (" + 
			DBAdapter.KEY_ACCOUNT_NAME + " TEXT NOT NULL PRIMARY KEY," +
			DBAdapter.KEY_USER_NAME + " TEXT NOT NULL," +
			DBAdapter.KEY_PASSWORD + " TEXT NOT NULL," +
			DBAdapter.KEY_AVHS_PROVIDER + " TEXT NOT NULL" +
			")";

	// 'Provider' table creation sql statement
	private static final String CREATE_TABLE_PROVIDERS = 
			"CREATE TABLE " + PROVIDER_TABLE +
			" (" + 
			DBAdapter.KEY_PROVIDER_NAME + " TEXT NOT NULL PRIMARY KEY," +
			DBAdapter.KEY_PROVIDER_HOST + " TEXT NOT NULL," +
			DBAdapter.KEY_PROVIDER_PORT + " TEXT NOT NULL," +
			DBAdapter.KEY_PROVIDER_SECURE + " TEXT NOT NULL," +
			DBAdapter.KEY_PROVIDER_PATH + " TEXT," +
			DBAdapter.KEY_PROVIDER_SUPPORTED + " TEXT NOT NULL" + 
			")";
	
	// 'MyProvider' table creation sql statement
	private static final String CREATE_TABLE_MY_PROVIDERS = 
			"CREATE TABLE " + MY_PROVIDER_TABLE +
			" (" + 
			DBAdapter.KEY_MY_PROVIDER_NAME + " TEXT NOT NULL PRIMARY KEY," +
			DBAdapter.KEY_MY_PROVIDER_SERVER + " TEXT NOT NULL," +
			DBAdapter.KEY_MY_PROVIDER_SECURE + " TEXT" +
			")";

	/**
	 * A private internal Helper class for the DBAdapter.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Constructor that takes the context of the application using us.
		 * 
		 * @param context
		 */
		DatabaseHelper(Context context)
		{
			// A null CursorFactory means queries return the default cursor type.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// This runs only when the database file does not exist yet, and it creates all three
			// tables together.
			db.execSQL(CREATE_TABLE_ACCOUNTS);
			db.execSQL(CREATE_TABLE_PROVIDERS);
			db.execSQL(CREATE_TABLE_MY_PROVIDERS);
		}

		/**
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("DBAdapter: ", "Upgrading database from version " + oldVersion + " to " + newVersion +
					", which will destroy all old data");
			// Upgrades do not migrate anything. All three tables are dropped and then recreated
			// empty by onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PROVIDER_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MY_PROVIDER_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public DBAdapter(Context ctx)
	{
		mContext = ctx;
		mDBHelper = new DatabaseHelper(mContext);
	}

	/**
	 * Open the database.
	 * 
	 * If it cannot be opened, try to create a new instance of the database. If it cannot be created, throw an exception to signal the failure.
	 * 
	 * @return this (self reference, allowing this to be chained in an initialisation call)
	 * 
	 * @throws SQLException if the database could be neither opened or created.
	 */
	public DBAdapter open() throws SQLException
	{
		Log.d(TAG, "open");
		// On the first call this creates the file and runs onCreate or onUpgrade. It throws if the
		// database cannot be opened for writing.
		mDb = mDBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the database.
	 */
	public void close()
	{
		Log.d(TAG, "close");
		// Closing the helper also closes mDb. Calls made after this use a closed database until
		// open() is called again.
		mDBHelper.close();
	}

	/**
	 * Inserts an account into the DB.
	 * 
	 * @param accountName The name of the account (the username without the avhs server name).
	 * @param userName The user name to use for the account.
	 * @param password The password to use for the account.
	 * @param avhsProvider The avhs provider that this account is associated with.
	 * 
	 * @return A boolean saying whether inserting was successfull.
	 */
	public boolean insertAccount(String accountName, String userName, String password, String avhsProvider) 
	{
		Log.d(TAG, "insertAccount");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ACCOUNT_NAME, accountName);
		initialValues.put(KEY_USER_NAME, userName);
		initialValues.put(KEY_PASSWORD, password);
		initialValues.put(KEY_AVHS_PROVIDER, avhsProvider);
		// insert returns -1 instead of throwing when it fails, for example on a duplicate
		// AccountName (the primary key) or a null in a NOT NULL column.
		return mDb.insert(ACCOUNTS_TABLE, null, initialValues) != -1;
	}

	/**
	 * Updates an account in the DB.
	 * 
	 * @param accountToUpdate The name of the account (the username without the avhs server name) to update.
	 * @param newAccountName The new name of the account.
	 * @param userName The new user name to use for the account.
	 * @param password The new password to use for the account.
	 * @param avhsProvider The new avhs provider that this account is associated with.
	 * 
	 * @return A boolean saying whether updating was successfull.
	 */
	public boolean updateAccount(String accountToUpdate, String newAccountName, String userName, String password, 
			String avhsProvider)
	{
		Log.d(TAG, "updateAccount");
		boolean retVal = true;
		// A rename sets the key column itself. If newAccountName already belongs to another row,
		// the primary key makes the statement fail and false is returned.
		String sql = "UPDATE " + ACCOUNTS_TABLE + " SET " + KEY_ACCOUNT_NAME + "=?, " + KEY_USER_NAME + "=?, " + 
				KEY_PASSWORD + "=?, " + KEY_AVHS_PROVIDER + "=? " + " WHERE " + KEY_ACCOUNT_NAME + "=?";
		try
		{
			// execSQL does not report how many rows changed, so true is also returned when no row
			// matches accountToUpdate.
			mDb.execSQL(sql, new Object[] {newAccountName, userName, password, avhsProvider, accountToUpdate});
		}
		catch(SQLException e)
		{
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Delete the account with the given name.
	 * 
	 * @param accountName The account name of the account to be deleted.
	 */
	public void deleteAccount(String accountName)
	{
		Log.d(TAG, "deleteAccount");
		String sql = "DELETE FROM " + ACCOUNTS_TABLE + " WHERE " + KEY_ACCOUNT_NAME + "=?";
		try
		{
			// A name with no matching row deletes nothing and raises no error. Other errors are
			// only printed.
			mDb.execSQL(sql, new Object[] {accountName});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Return a Cursor over the list of all accounts in the database.
	 * 
	 * @return Cursor over all accounts, or null if the query failed.
	 */
	public Cursor getAllAccounts()
	{
		Log.d(TAG, "getAllAccounts");
		Cursor returnValue = null;
		try
		{
			// The caller must close the returned cursor. It is null if the query threw.
			returnValue = mDb.query(ACCOUNTS_TABLE, new String[] {KEY_ACCOUNT_NAME, KEY_USER_NAME, 
					KEY_PASSWORD, KEY_AVHS_PROVIDER}, null, null, null, null, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return returnValue;
	}
	
	/**
	 * Get all the providers from the db.
	 * 
	 * @return - a cursor over all providers in the DB.
	 */
	public Cursor getAllProviders()
	{
		Log.d(TAG, "getAllProviders");
		Cursor returnValue  = null;
		try {
			// Any failure is swallowed here and the caller receives null.
			returnValue = mDb.query(PROVIDER_TABLE, new String[] {KEY_PROVIDER_NAME, 
					KEY_PROVIDER_HOST, KEY_PROVIDER_PORT, KEY_PROVIDER_SECURE, KEY_PROVIDER_PATH, 
					KEY_PROVIDER_SUPPORTED}, null, null, null, null, null);
		}
		catch(Exception e)
		{

		}
		return returnValue;
	}

	/**
	 * Add the given provider to the provider table.
	 * 
	 * @param name The name of the new provider.
	 * @param server The host of the new provider.
	 * @param port The port of the new provider.
	 * @param secure Whether the new provider is using TLS/SSL.
	 * @param path The path to the RTSP video stream.
	 * @param supported Whether the new provider has been tested to work with this app.
	 * 
	 * @return A boolean saying if the insertion was successfull.
	 */
	public boolean insertProvider(String name, String server, String port, String secure, String path, String supported)
	{
		Log.d(TAG, "insertProvider");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PROVIDER_NAME, name);
		initialValues.put(KEY_PROVIDER_HOST, server);
		initialValues.put(KEY_PROVIDER_PORT, port);
		initialValues.put(KEY_PROVIDER_SECURE, secure);
		initialValues.put(KEY_PROVIDER_PATH, path);
		initialValues.put(KEY_PROVIDER_SUPPORTED, supported);
		// Path is the only nullable column in Providers, so only path may be null. A null in any
		// other value makes this return false.
		return mDb.insert(PROVIDER_TABLE, null, initialValues) != -1;
	}

	/**
	 * Update a provider entry in the provider table.
	 * 
	 * @param providerToUpdate The name of the provider to update.
	 * @param newName The new name of the provider.
	 * @param server The new host of the provider.
	 * @param port The new port to use for the provider.
	 * @param secure Whether the provider uses TLS/SSL.
	 * @param path The path to the RTSP stream.
	 * @param supported Whether the provider has been tested to work with this app.
	 * 
	 * @return A boolean saying if the update was done correctly.
	 */
	public boolean updateProvider(String providerToUpdate, String newName, String server, String port, 
			String secure, String path, String supported)
	{
		Log.d(TAG, "updateProvider");
		boolean retVal = true;
		String sql = "UPDATE " + PROVIDER_TABLE + " SET " + KEY_PROVIDER_NAME + "=?, " + 
				KEY_PROVIDER_HOST + "=?, " + KEY_PROVIDER_PORT + "=?, " + 
				KEY_PROVIDER_SECURE + "=?, " + KEY_PROVIDER_PATH + "=?, " + 
				KEY_PROVIDER_SUPPORTED + "=? " + " WHERE " + KEY_PROVIDER_NAME + "=?";
		try
		{
			// The arguments follow the placeholders in order: six SET values, then the old name
			// for WHERE.
			mDb.execSQL(sql, new Object[] {newName, server, port, secure, path, supported, providerToUpdate});
		}
		catch(SQLException e)
		{
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Removes a provider from the provider table.
	 * 
	 * @param name The name of the provider to remove.
	 */
	public void deleteProvider(String name)
	{
		Log.d(TAG, "deleteProvider");
		String sql = "DELETE FROM " + PROVIDER_TABLE + " WHERE " + KEY_PROVIDER_NAME + "=?";
		// Unlike deleteAccount, this does not catch errors, so an SQLException reaches the caller.
		mDb.execSQL(sql, new Object[] {name});
	}

	/**
	 * Deletes all providers from the DB.
	 */
	public void deleteAllProviders()
	{
		Log.d(TAG, "deleteAllProviders");
		String sql = "DELETE FROM " + PROVIDER_TABLE;
		// This removes every row but keeps the table and its schema.
		mDb.execSQL(sql);
	}
	
	/**
	 * Inserts a provider of our own into the db.
	 * 
	 * @param name - the name of our own provider to insert.
	 * @param server - the server of our own provider we are adding to the db.
	 * @param secure - the security level of the provider we are inserting.
	 * 
	 * @return - a boolean telling us whether or not our insert was successful.
	 */
	public boolean insertMyProvider(String name, String server, String secure)
	{
		Log.d(TAG, "insertMyProvider");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MY_PROVIDER_NAME, name);
		initialValues.put(KEY_MY_PROVIDER_SERVER, server);
		initialValues.put(KEY_MY_PROVIDER_SECURE, secure);
		// Secure is nullable in MyProviders, but a null name or server makes this return false.
		return mDb.insert(MY_PROVIDER_TABLE, null, initialValues) != -1;
	}

	/**
	 * Update a provider in our db that we added.
	 * 
	 * @param providerToUpdate - the name of our provider that we need to update.
	 * @param newName- the new name that we are going to give our provider.
	 * @param server- the new server that we are going to give our provider.
	 * @param secure - the security of the new provider.
	 * 
	 * @return - a boolean telling us whether or not our update was successful.
	 */
	public boolean updateMyProvider(String providerToUpdate, String newName, String server, String secure)
	{
		Log.d(TAG, "updateMyProvider");
		boolean retVal = true;
		String sql = "UPDATE " + MY_PROVIDER_TABLE + " SET " + KEY_MY_PROVIDER_NAME + "=?, " + 
				KEY_MY_PROVIDER_SERVER + "=?, " + KEY_MY_PROVIDER_SECURE + "=? " + 
				" WHERE " + KEY_MY_PROVIDER_NAME + "=?";
		try
		{
			// The order is newName, server and secure for SET, then the old name for WHERE.
			mDb.execSQL(sql, new Object[] {newName, server, secure, providerToUpdate});
		}
		catch(SQLException e)
		{
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Removes one of our providers from the db.
	 * 
	 * @param name - the name of our provider we are going to remove.
	 */
	public void deleteMyProvider(String name)
	{
		Log.d(TAG, "deleteMyProvider");
		String sql = "DELETE FROM " + MY_PROVIDER_TABLE + " WHERE " + KEY_MY_PROVIDER_NAME + "=?";
		mDb.execSQL(sql, new Object[] {name});
	}
	
	/**
	 * Returns a list of all custom providers we have added to the DB.
	 * 
	 * @return - a cursor to the list of all our providers in the DB.
	 */
	public Cursor getAllMyProviders()
	{
		Log.d(TAG, "getAllMyProviders");
		Cursor returnValue  = null;
		try {
			returnValue = mDb.query(MY_PROVIDER_TABLE, new String[] {KEY_MY_PROVIDER_NAME, 
					KEY_MY_PROVIDER_SERVER, KEY_MY_PROVIDER_SECURE},null, null, null, null, null);
		}
		catch(Exception e)
		{

		}
		return returnValue;
	}

	/**
	 * Get the DB version associated with this DB.
	 * 
	 * @return int The DB version.
	 */
	public int getDbVersion() {
		Log.d(TAG, "getDbVersion");
		// This returns the compile-time constant. It is not read from the opened file.
		return DATABASE_VERSION;
	}

	/**
	 * Checks to see if the provider table has any records in it.
	 * 
	 * @return True if the provider table has records, false otherwise.
	 */
	public boolean providerHasRecords()
	{
		Log.d(TAG, "providerHasRecords");
		boolean retVal = true;
		// A single row is enough to make this true. An empty table gives a count of 0.
		Cursor cursor = mDb.query(PROVIDER_TABLE, null, null, null, null, null, null, null);
		if(cursor == null || cursor.getCount() == 0)
		{
			retVal = false;
		}
		if(cursor != null)
		{
			cursor.close();
		}
		return retVal;
	}
	
	/**
	 * Method is used to check if a certain table exists.
	 * 
	 * @param tableName
	 * 
	 * @return boolean
	 */
	public boolean isTableExist(String tableName)
	{
		Log.d(TAG, "isTableExist");
		boolean retVal = true;
		// The result depends only on the column count, so an existing table with no rows still
		// returns true. A table that does not exist makes the query throw, which gives false.
		Cursor cursor;
		try
		{
			cursor = mDb.query(tableName, null, null, null, null, null, null, null);
		}
		catch(SQLException e)
		{
			return false;
		}
		if(cursor == null || cursor.getColumnCount() == 0)
		{
			retVal = false;
		}
		if(cursor != null)
		{
			cursor.close();
		}
		return retVal;
	}
}
