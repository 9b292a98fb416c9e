/*
 * Keeps a user's favorite deals in one SQLite table named Favorite, with product_id as the primary
 * key, and converts each Deal field to a column and back. The open helper creates the table when
 * the database is first created and drops and recreates it on a version upgrade, which loses every
 * stored row. Each public data method is synchronized, opens the database through
 * getWritableDatabase, runs a single insert, delete or query, then closes the database before
 * returning. Reads rebuild Deal objects by column position, so they rely on the column order
 * declared in onCreate, and they mark every result as a favorite.
 */
package com.app.multideal_sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.multideal.Deal;

import java.util.ArrayList;
import java.util.List;

public class SqliteManager extends SQLiteOpenHelper {
	 
    /**
     * Mutable static shared by all instances; the constructor passes it to the helper, so changing
     * it affects only helpers built afterwards.
     */
    private static String DATABASE_NAME = "MultiDeal_DB.db";
    /**
     * Only recorded here; the open helper receives the name alone, and each constructor call
     * overwrites this shared value.
     */
    private static String DATABASE_PATH;
    /**
     * Raising this before constructing a helper makes the next open run onUpgrade, which deletes
     * all saved favorites.
     */
    private static int DATABASE_VERSION = 1;
 
    /**
     * Constructor
     * Opens the favorites database and stores the application files directory as the database path.
     * @param context context used to open the database and resolve the files directory
     */
    public SqliteManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Every new instance resets the shared static path to its context's files directory.
        setDATABASE_PATH(context.getFilesDir().toString());
    }
    
    /**
     * Column names are per-instance constants; their order in onCreate fixes the indices 0 to 22
     * that the read methods use.
     */
    public final String TABLE_FAVORITE = "Favorite";
    public final String PRODUCT_ID = "product_id";
	public final String PRODUCT_IMAGE_URL = "product_image_url";
	public final String PROGRAM_IMAGE_URL = "program_image_url";
	public final String PRICE_DISCOUNT = "price_discount";
	public final String PRODUCT_PRICE = "product_price";
	public final String PRODUCT_PRICE_OLD = "product_price_old";
	public final String PRODUCT_SHORT_DESCRIPTION = "product_short_description";
	public final String PRODUCT_NAME = "product_name";
	public final String VALID_TO_DATE = "valid_to_date";
	public final String EXPIRY_COUNTDOWN = "expiry_countdown";
	public final String LOCAL_DRAWABLE_PROGRAM_ICON = "local_drawable_program_icon";
	public final String CURRENCY = "price_currency";
	public final String PROGRAM_ID = "program_id";
	public final String PRODUCT_LONG_DESCRIPTION = "product_long_description";
	public final String LAT = "latitude";
	public final String LNG = "longitude";
	public final String ADDRESS = "address";
	public final String CITY = "city";
	public final String COUNTRY = "country";
	public final String PRODUCT_URL = "product_url";
	public final String MERCHANT_NAME = "merchant_name";
	public final String QUANTITY_AVAILABLE = "quantity_available";
	public final String PRODUCT_CATEGORY = "product_category";
    
    @Override
	public void onCreate(SQLiteDatabase db) 
    {
		// Latitude and longitude are DOUBLE and may hold NULL; the icon and quantity are INT;
		// product_id is the key, so at most one row exists per product id.
		String CREATE_FAVORITE_TABLE = "CREATE TABLE "+TABLE_FAVORITE+"("
				+PRODUCT_ID+" VARCHAR(255),"
				+PRODUCT_IMAGE_URL+" VARCHAR(255),"
				+PROGRAM_IMAGE_URL+" VARCHAR(255),"
				+PRICE_DISCOUNT+" VARCHAR(255),"
				+PRODUCT_PRICE+" VARCHAR(255),"
				+PRODUCT_PRICE_OLD+" VARCHAR(255),"
				+PRODUCT_SHORT_DESCRIPTION+" VARCHAR(255),"
				+PRODUCT_NAME+" VARCHAR(255),"
				+VALID_TO_DATE+" VARCHAR(255),"
				+EXPIRY_COUNTDOWN+" VARCHAR(255),"
				+LOCAL_DRAWABLE_PROGRAM_ICON+" INT,"
				+CURRENCY+" VARCHAR(255),"
				+PROGRAM_ID+" VARCHAR(255),"
				+PRODUCT_LONG_DESCRIPTION+" VARCHAR(1024),"
				+LAT+" DOUBLE,"
				+LNG+" DOUBLE,"
				+ADDRESS+" VARCHAR(255),"
				+CITY+" VARCHAR(255),"
				+COUNTRY+" VARCHAR(255),"
				+PRODUCT_URL+" VARCHAR(255),"
				+MERCHANT_NAME+" VARCHAR(255),"
				+QUANTITY_AVAILABLE+" INT,"
				+PRODUCT_CATEGORY+" VARCHAR(255), PRIMARY KEY ("+PRODUCT_ID+"))";

		// Runs only when the database file is created, not on later opens.
		db.execSQL(CREATE_FAVORITE_TABLE);
		
	}

	/**
	 * Ignores both version numbers: any upgrade discards every saved favorite and rebuilds an
	 * empty table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Drop older table if existed
	    db.execSQL("DROP TABLE IF EXISTS "+TABLE_FAVORITE);
 
	    // Create tables again
	    onCreate(db);
	}
	

	//Save under deal in favorites:
	public synchronized void SaveFavorite(Deal deal)
	{
		// The first call may create or upgrade the database, triggering onCreate or onUpgrade
		// before the insert.
		SQLiteDatabase sqlite_db = getWritableDatabase();
		ContentValues values = new ContentValues();
		
		// product_id is the primary key, so saving a deal whose id is already stored makes insert
		// fail and return -1, which is ignored; the existing row stays unchanged.
		values.put(PRODUCT_ID, deal.getProduct_id()); 
		values.put(PRODUCT_IMAGE_URL, deal.getProduct_image_url()); 
		values.put(PROGRAM_IMAGE_URL, deal.getProgram_image_url());
		values.put(PRICE_DISCOUNT, deal.getPrice_discount());
		values.put(PRODUCT_PRICE, deal.getProduct_price());
		values.put(PRODUCT_PRICE_OLD, deal.getProduct_price_old());
		values.put(PRODUCT_SHORT_DESCRIPTION, deal.getProduct_short_description());
		values.put(PRODUCT_NAME, deal.getProduct_name());
		values.put(VALID_TO_DATE, deal.getValid_to_date());
		values.put(EXPIRY_COUNTDOWN, deal.getExpiry_countdown());
		values.put(LOCAL_DRAWABLE_PROGRAM_ICON, deal.getLocal_drawable_program_icon());
		values.put(CURRENCY, deal.getPrice_currency());
		values.put(PROGRAM_ID, deal.getProgram_id()); 
		values.put(PRODUCT_LONG_DESCRIPTION, deal.getProduct_long_description()); 
		// A null coordinate is stored as NULL, and the readers check isNull so it comes back as
		// null rather than 0.0.
		values.put(LAT, deal.getLatitude()); 
		values.put(LNG, deal.getLongitude()); 
		values.put(ADDRESS, deal.getAddress());
		values.put(CITY, deal.getCity());
		values.put(COUNTRY, deal.getCountry());
		values.put(PRODUCT_URL, deal.getProduct_url()); 
		values.put(MERCHANT_NAME, deal.getMerchant_name());
		values.put(QUANTITY_AVAILABLE, deal.getQuantity_available());
		values.put(PRODUCT_CATEGORY, deal.getProduct_category());
		
		
		// 3. insert
		sqlite_db.insert(TABLE_FAVORITE, // table
		null, //nullColumnHack
		values); // key/value -> keys = column names/ values = column values
		// 4. close
		sqlite_db.close();
	}
	
	//Delete a deal from favorites:
	public synchronized void DeleteFavorite(String deal_id)
	{
		// The id is bound to the placeholder; if no row matches, nothing is removed and no error
		// is raised.
		SQLiteDatabase sqlite_db = getWritableDatabase();
		
		// 2. delete
		sqlite_db.delete(TABLE_FAVORITE,  //table name
							PRODUCT_ID+" = ?",  // selections
		                 	new String[] { deal_id }); //selections args
		
		// 3. close
		sqlite_db.close();
	}
	
	//Get all favorite deals:
	public synchronized List<Deal> getAllFavorites()
	{
		// The caller always gets a list, empty when the table has no rows.
		List<Deal> dealList = new ArrayList<Deal>();		
		// 1. build the query
		String selectQuery = "SELECT  * FROM " + TABLE_FAVORITE;
		SQLiteDatabase sqlite_db = getWritableDatabase();
		
		// 2. run the query
		Cursor cursor = sqlite_db.rawQuery(selectQuery, null);
		// 3. go over each row, build deal and add it to list
		Deal deal = null;
		// moveToFirst returns false on an empty result, which skips the loop entirely.
		if (cursor.moveToFirst())
		{
			do
			{
				deal = new Deal();
				// Positions follow the CREATE TABLE order, for example 11 is price_currency and 12
				// is program_id; reordering columns requires updating all three readers.
				deal.setProduct_id(cursor.getString(0));
				deal.setProduct_image_url(cursor.getString(1));
				deal.setProgram_image_url(cursor.getString(2));
				deal.setPrice_discount(cursor.getString(3));
				deal.setProduct_price(cursor.getString(4));
				deal.setProduct_price_old(cursor.getString(5));
				deal.setProduct_short_description(cursor.getString(6));
				deal.setProduct_name(cursor.getString(7));
				deal.setValid_to_date(cursor.getString(8));
				deal.setExpiry_countdown(cursor.getString(9));
				deal.setLocal_drawable_program_icon(cursor.getInt(10));
				deal.setPrice_currency(cursor.getString(11));
				// Every row in this table is a favorite, so the flag is set unconditionally.
				deal.setFavorite(true);
				deal.setProgram_id(cursor.getString(12));
				deal.setProduct_long_description(cursor.getString(13));
				// getDouble on a NULL column would yield 0.0, so isNull keeps a missing coordinate
				// as null.
				deal.setLatitude(cursor.isNull(14) ? null : cursor.getDouble(14));
				deal.setLongitude(cursor.isNull(15) ? null : cursor.getDouble(15));
				deal.setAddress(cursor.getString(16));
				deal.setCity(cursor.getString(17));
				deal.setCountry(cursor.getString(18));
				deal.setProduct_url(cursor.getString(19));
				deal.setMerchant_name(cursor.getString(20));
				deal.setQuantity_available(cursor.getInt(21));
				deal.setProduct_category(cursor.getString(22));
				dealList.add(deal);
			}while(cursor.moveToNext());
		}
		
		// 5. close
		cursor.close();
		// The database is closed after every call, so no connection is held between calls.
		sqlite_db.close();
		// 6.values
		return dealList;
	}
	
	//Get all favorite research:
		public synchronized List<Deal> getAllFavoritesResearch(String research)
		{
			List<Deal> dealList = new ArrayList<Deal>();		
			// 1. build the query
			String selectQuery = "SELECT  * FROM " + TABLE_FAVORITE + " WHERE "
					+PRODUCT_NAME+" LIKE ? OR "
					+PRODUCT_SHORT_DESCRIPTION+" LIKE ? OR "
					+PRODUCT_LONG_DESCRIPTION+" LIKE ?";
			// For research "pizza" the pattern is "%pizza%", bound to all three placeholders,
			// matching that substring in the name or either description; a null research becomes
			// "%null%", an empty one matches any non-null text, and % or _ typed by the user act
			// as wildcards.
			String pattern = "%"+research+"%";
			SQLiteDatabase sqlite_db = getWritableDatabase();
			
			// 2. run the query
			Cursor cursor = sqlite_db.rawQuery(selectQuery, new String[] { pattern, pattern, pattern });
			// 3. go over each row, build deal and add it to list
			Deal deal = null;
			// Uses the same positional mapping as getAllFavorites, so both must change together.
			if (cursor.moveToFirst())
			{
				do
				{
					deal = new Deal();
					deal.setProduct_id(cursor.getString(0));
					deal.setProduct_image_url(cursor.getString(1));
					deal.setProgram_image_url(cursor.getString(2));
					deal.setPrice_discount(cursor.getString(3));
					deal.setProduct_price(cursor.getString(4));
					deal.setProduct_price_old(cursor.getString(5));
					deal.setProduct_short_description(cursor.getString(6));
					deal.setProduct_name(cursor.getString(7));
					deal.setValid_to_date(cursor.getString(8));
					deal.setExpiry_countdown(cursor.getString(9));
					deal.setLocal_drawable_program_icon(cursor.getInt(10));
					deal.setPrice_currency(cursor.getString(11));
					deal.setFavorite(true);
					deal.setProgram_id(cursor.getString(12));
					deal.setProduct_long_description(cursor.getString(13));
					deal.setLatitude(cursor.isNull(14) ? null : cursor.getDouble(14));
					deal.setLongitude(cursor.isNull(15) ? null : cursor.getDouble(15));
					deal.setAddress(cursor.getString(16));
					deal.setCity(cursor.getString(17));
					deal.setCountry(cursor.getString(18));
					deal.setProduct_url(cursor.getString(19));
					deal.setMerchant_name(cursor.getString(20));
					deal.setQuantity_available(cursor.getInt(21));
					deal.setProduct_category(cursor.getString(22));
					dealList.add(deal);
				}while(cursor.moveToNext());
			}
			
			// 5. close
			cursor.close();
			sqlite_db.close();
			// 6.values
			return dealList;
		}
		
	//Get a specific favorite:
		public synchronized Deal getFavourite(String product_id) 
		{		
			// Allocated before the query but replaced by null when no row matches.
			Deal deal =  new Deal();
			
			// 1. get reference to DB
			SQLiteDatabase sqlite_db = getWritableDatabase();
			
			// 2. build query
			Cursor cursor = sqlite_db.query(TABLE_FAVORITE, // a. table
							null, // b. column names
							" "+PRODUCT_ID+" = ?", // c. selections 
							new String[] { product_id }, // d. selections args
							null, // e. group by
							null, // f. having
							null); // g. order by
			
			// 3. if we got results get the first one
			if (cursor.moveToFirst())
			{
				// 4. build deal object
				deal.setProduct_id(cursor.getString(0));
				// Same index mapping as the list readers; only the first matching row is used, and
				// the primary key allows at most one.
				deal.setProduct_image_url(cursor.getString(1));
				deal.setProgram_image_url(cursor.getString(2));
				deal.setPrice_discount(cursor.getString(3));
				deal.setProduct_price(cursor.getString(4));
				deal.setProduct_price_old(cursor.getString(5));
				deal.setProduct_short_description(cursor.getString(6));
				deal.setProduct_name(cursor.getString(7));
				deal.setValid_to_date(cursor.getString(8));
				deal.setExpiry_countdown(cursor.getString(9));
				deal.setLocal_drawable_program_icon(cursor.getInt(10));
				deal.setPrice_currency(cursor.getString(11));
				deal.setFavorite(true);
				deal.setProgram_id(cursor.getString(12));
				deal.setProduct_long_description(cursor.getString(13));
				deal.setLatitude(cursor.isNull(14) ? null : cursor.getDouble(14));
				deal.setLongitude(cursor.isNull(15) ? null : cursor.getDouble(15));
				deal.setAddress(cursor.getString(16));
				deal.setCity(cursor.getString(17));
				deal.setCountry(cursor.getString(18));
				deal.setProduct_url(cursor.getString(19));
				deal.setMerchant_name(cursor.getString(20));
				deal.setQuantity_available(cursor.getInt(21));
				deal.setProduct_category(cursor.getString(22));

			}
			else
			{
				// Callers must handle a null result for an id that is not saved.
				deal = null;
			}
			// 5. close
			cursor.close();
			sqlite_db.close();
			// 6.return deal
			return deal;
		}
		
		//Check if deal exists in favorites:
		public synchronized boolean CheckFavorite(String product_id)
		{
			boolean exists = false;
			
			// 1. get reference to DB
			SQLiteDatabase sqlite_db = getWritableDatabase();
			// Selects only the key column, since only the presence of a row matters.
			Cursor cursor = sqlite_db.query(TABLE_FAVORITE, new String[] { PRODUCT_ID }, 
											PRODUCT_ID+" = ?", new String[] {product_id}, null, null, null);
			
			// True when at least one row matches, which the primary key limits to exactly one.
			if (cursor.moveToFirst())
			{
				exists = true;
			}
			else
			{
				exists = false;
			}
			cursor.close();
			sqlite_db.close();
			return exists;
		}

	/**
	 * Static accessors act on values shared by every instance.
	 */
	public static String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

	/**
	 * Takes effect only for helpers constructed after the change, because the name is read in the
	 * constructor.
	 */
	public static void setDATABASE_NAME(String dATABASE_NAME) {
		DATABASE_NAME = dATABASE_NAME;
	}

	public static String getDATABASE_PATH() {
		return DATABASE_PATH;
	}

	/**
	 * The next constructor call overwrites whatever is set here.
	 */
	public static void setDATABASE_PATH(String dATABASE_PATH) {
		DATABASE_PATH = dATABASE_PATH;
	}

	public static int getDATABASE_VERSION() {
		return DATABASE_VERSION;
	}

	/**
	 * A higher value passed here reaches the helper at the next construction and causes onUpgrade
	 * to wipe the table.
	 */
	public static void setDATABASE_VERSION(int dATABASE_VERSION) {
		DATABASE_VERSION = dATABASE_VERSION;
	}
}
