/*
 * Wraps a SQLite database with a users table and a results table, linked by the name column. A
 * caller constructs it with a Context, calls open() before any insert, query or update, and calls
 * close() afterwards, because mDb is set only in open. Updates, deletes and single fetches match
 * rows by name rather than by _id. The fetch methods return cursors that the caller must close.
 */
package horae.health.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseUtil {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_SEX = "sex";
	public static final String KEY_BIRTHDAY = "birthday";
	public static final String KEY_BLOODTYPE = "bloodType";

	public static final String KEY_MAKEDATE = "makeDate";
	public static final String KEY_RESULTTYPE = "resultType";
	public static final String KEY_RESULT = "result";

	private static final String TAG = "DatabaseUtil";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "YYFEHealthDB";
	private static final String TABLE_USERS = "tb_users";
	private static final String TABLE_RESULT = "tb_result";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Users hold four required text columns. Results store resultType and result as nullable text
	 * beside the required name and makeDate.
	 */
	private static final String CREATE_USERS_TABLE = "create table tb_users (_id integer primary key autoincrement, "
			+ "name text not null, sex text not null,"
			+ " birthday text not null, bloodType text not null);";

	private static final String CREATE_RESULT_TABLE = "create table tb_result (_id integer primary key autoincrement, "
			+ "name text not null, makeDate text not null,"
			+ " resultType text, result text);";

	private final Context mCtx;

	/**
	 * DATABASE_VERSION is 1, so the helper creates the schema in onCreate and has had no upgrade
	 * steps.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			Log.i(TAG, "Creating DataBase: " + CREATE_USERS_TABLE);
			// Both CREATE statements run in one transaction so they commit together.
			db.beginTransaction();
			try {
				db.execSQL(CREATE_USERS_TABLE);
				db.execSQL(CREATE_RESULT_TABLE);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				db.endTransaction();
				e.printStackTrace();
			}
			db.endTransaction();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only logs; the schema is left unchanged.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
		}
	}

	/**
	 * DatabaseUtil constructer
	 */
	public DatabaseUtil(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * open DataBase; if the tables do not exist, create them
	 */
	public DatabaseUtil open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		// The helper's own onCreate runs only for a new file. This check also builds the tables
		// when the file exists but they do not.
		if (!tableIsExist())
			mDbHelper.onCreate(mDb);
		return this;
	}

	/**
	 * close dataBase
	 */
	public void close() {
		// Closing the helper also closes the mDb it handed out, so mDb must not be used afterwards
		// until open() runs again.
		mDbHelper.close();
	}

	/************************** User Operate *****************************/
	/**
	 * create user by name& sex& birthday& bloodType
	 * 
	 * @param name
	 *            user name
	 * @param sex
	 *            user sex
	 * @param birthday
	 *            user birthday
	 * @param bloodType
	 *            user blood type
	 */
	public long createUser(String name, String sex, String birthday,
			String bloodType) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_SEX, sex);
		initialValues.put(KEY_BIRTHDAY, birthday);
		initialValues.put(KEY_BLOODTYPE, bloodType);

		// SQLiteDatabase.insert returns the new row id, or -1 if the row could not be inserted.
		return mDb.insert(TABLE_USERS, null, initialValues);
	}

	public long createResult(String name, String makeDate, String resultType,
			String result) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_MAKEDATE, makeDate);
		initialValues.put(KEY_RESULTTYPE, resultType);
		initialValues.put(KEY_RESULT, result);
		return mDb.insert(TABLE_RESULT, null, initialValues);

	}

	/**
	 * delete user and results by user name
	 * 
	 * @param name
	 *            user name
	 */
	public boolean deleteUser(String name) {
		// Both deletes share a transaction so that a user and their results are removed together.
		// The method returns true even when no row matched the name.
		mDb.beginTransaction();
		try {
			mDb.delete(TABLE_USERS, KEY_NAME + "=?", new String[] { name });
			mDb.delete(TABLE_RESULT, KEY_NAME + "=?", new String[] { name });
			mDb.setTransactionSuccessful();
		}

		catch (Exception e) {
			mDb.endTransaction();
			e.printStackTrace();
			return false;
		}
		mDb.endTransaction();
		return true;
	}

	/**
	 * query All user
	 */
	public Cursor fetchAllUsers() {
		return mDb.query(TABLE_USERS, new String[] { KEY_ROWID, KEY_NAME,
				KEY_SEX, KEY_BIRTHDAY, KEY_BLOODTYPE }, null, null, null, null,
				null);
	}

	/**
	 * fetch users whose name contains userName
	 */
	public Cursor fetchUsersByName(String userName) {

		// The name is wrapped in % on both sides, so "an" becomes "%an%" and matches any name
		// containing that text. SQLite's LIKE ignores ASCII case.
		return mDb.query(true, TABLE_USERS, new String[] { KEY_ROWID, KEY_NAME,
				KEY_SEX, KEY_BIRTHDAY, KEY_BLOODTYPE }, KEY_NAME + " like ?",
				new String[] { "%" + userName + "%" }, null, null, null, null);
	}

	/**
	 * fetch result by name and makeDate
	 */
	public Cursor fetchResultByNameAndMakeDate(String userName, String makeDate) {
		return mDb.query(true, TABLE_RESULT, new String[] { KEY_ROWID,
				KEY_NAME, KEY_MAKEDATE, KEY_RESULTTYPE, KEY_RESULT }, KEY_NAME
				+ " = ? and " + KEY_MAKEDATE + " =?", new String[] { userName,
				makeDate }, null, null, null, null);

	}

	public Cursor fetchHistoryByName(String userName) {
		// The ORDER BY is appended to the selection string, so newest makeDate values come first,
		// compared as text.
		return mDb.query(true, TABLE_RESULT, new String[] { KEY_ROWID,
				KEY_NAME, KEY_MAKEDATE, KEY_RESULTTYPE, KEY_RESULT },
				KEY_NAME + " = ? order by " + KEY_MAKEDATE + " desc",
				new String[] { userName }, null, null, null, null);
	}

	/**
	 * fetch user by user name
	 */
	public Cursor fetchUser(String name) throws SQLException {

		Cursor mCursor = mDb.query(true, TABLE_USERS, new String[] { KEY_ROWID,
				KEY_NAME, KEY_SEX, KEY_BIRTHDAY, KEY_BLOODTYPE }, KEY_NAME
				+ "=?", new String[] { name }, null, null, null, null);

		// Moving to the first row lets callers read columns right away. When no user matches, the
		// cursor is empty and the move fails.
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;

	}

	/**
	 * update User
	 */
	public boolean updateUser(String name, String sex, String birthday,
			String bloodType) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_SEX, sex);
		args.put(KEY_BIRTHDAY, birthday);
		args.put(KEY_BLOODTYPE, bloodType);

		// The WHERE clause uses the new name itself, so this rewrites sex, birthday and bloodType
		// for that name but cannot rename a user. It returns true when at least one row changed.
		return mDb.update(TABLE_USERS, args, KEY_NAME + "=?",
				new String[] { name }) > 0;
	}

	public boolean updateResult(String name, String makeDate,
			String resultType, String result) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_MAKEDATE, makeDate);
		args.put(KEY_RESULTTYPE, resultType);
		args.put(KEY_RESULT, result);

		// The row is found by the same name and makeDate it writes back, so only resultType and
		// result actually change.
		return mDb.update(TABLE_RESULT, args, KEY_NAME + "=? and "
				+ KEY_MAKEDATE + "=?", new String[] { name, makeDate }) > 0;

	}

	/**
	 * Counts matching entries in sqlite_master. Any count above zero counts as existing, and any
	 * exception yields false, which makes open() run the create step.
	 */
	private boolean tableIsExist() {
		boolean result = false;

		try {
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =? or name =?";
			Cursor cursor = mDb.rawQuery(sql,
					new String[] { TABLE_USERS, TABLE_RESULT });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
