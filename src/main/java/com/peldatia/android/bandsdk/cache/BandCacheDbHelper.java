/*
 * Opens the local SQLite cache database through SQLiteOpenHelper and defines three tables: bands
 * keyed by band_key, band_members keyed by the pair of band_key and user_key, and members keyed by
 * user_key. The framework calls onCreate the first time the file is opened and onUpgrade when the
 * stored schema version is lower than DATABASE_VERSION. Both callbacks run the same CREATE
 * statements, so each pair of copies must be edited together. Exceptions in either callback are
 * logged and not rethrown.
 */
package com.peldatia.android.bandsdk.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class BandCacheDbHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already hold the
	 * file, which discards all cached rows.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "band.db";

	public BandCacheDbHelper(CacheDAO dao, Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		try {
			// expired_at takes 0 when an insert leaves it out.
			String createBandTableQuery = "CREATE TABLE bands ( \tband_key STRING PRIMARY KEY,\tband_name STRING,   is_school_band INT,   is_guild_band INT,\tmember_count INT,\tband_id STRING,\tupdated_at DATETIME,\texpired_at DATETIME DEFAULT 0,\tjson STRING);";

			CacheDAO.logger.d("onCreate query : %s", createBandTableQuery);
			db.execSQL(createBandTableQuery);

			// The composite key allows one row per user in each band, while the members table
			// below holds one row per user overall.
			String createBandMemberTableQuery = "CREATE TABLE band_members ( \tband_key STRING,\tuser_key STRING,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(band_key, user_key));";
			CacheDAO.logger.d("onCreate query : %s", createBandMemberTableQuery);
			db.execSQL(createBandMemberTableQuery);

			String createMemberTableQuery = "CREATE TABLE members ( \tuser_key STRING,\tuser_name STRING,\tis_app_member INT,\tmessage_allowed INT,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(user_key));";

			CacheDAO.logger.d("onCreate query : %s", createMemberTableQuery);
			db.execSQL(createMemberTableQuery);
		} catch (Exception e) {
			CacheDAO.logger.e(e);
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			String dropBandTableQuery = "DROP TABLE IF EXISTS bands;";
			CacheDAO.logger.d("onUpgrade query : %s", dropBandTableQuery);
			db.execSQL(dropBandTableQuery);

			String dropBandMemberTableQuery = "DROP TABLE IF EXISTS band_members;";
			CacheDAO.logger.d("onUpgrade query : %s", dropBandMemberTableQuery);
			db.execSQL(dropBandMemberTableQuery);

			String dropMemberTableQuery = "DROP TABLE IF EXISTS members;";
			CacheDAO.logger.d("onUpgrade query : %s", dropMemberTableQuery);
			db.execSQL(dropMemberTableQuery);

			String createBandTableQuery = "CREATE TABLE bands ( \tband_key STRING PRIMARY KEY,\tband_name STRING,   is_school_band INT,   is_guild_band INT,\tmember_count INT,\tband_id STRING,\tupdated_at DATETIME,\texpired_at DATETIME DEFAULT 0,\tjson STRING);";

			CacheDAO.logger.d("onCreate query : %s", createBandTableQuery);
			db.execSQL(createBandTableQuery);

			String createBandMemberTableQuery = "CREATE TABLE band_members ( \tband_key STRING,\tuser_key STRING,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(band_key, user_key));";
			CacheDAO.logger.d("onCreate query : %s", createBandMemberTableQuery);
			db.execSQL(createBandMemberTableQuery);

			String createMemberTableQuery = "CREATE TABLE members ( \tuser_key STRING,\tuser_name STRING,\tis_app_member INT,\tmessage_allowed INT,\tupdated_at DATETIME,\tjson STRING,\tPRIMARY KEY(user_key));";

			CacheDAO.logger.d("onCreate query : %s", createMemberTableQuery);
			db.execSQL(createMemberTableQuery);
		} catch (Exception e) {
			CacheDAO.logger.e(e);
		}
	}
}
