/*
 * Runs inserts, updates, deletes and queries on the node table of nodes.db through a SQLiteHelper.
 * open() must come first, because every other method uses the helper it creates.
 */
package com.telmevik.edward.phonetrafficmonitor.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyDataBaseAdapter
{
	private static final String DB_NAME = "nodes.db";
	private static final int DB_VERSION = 1;
	
	private Context mContext = null;
	private SQLiteDatabase db = null;
	private SQLiteHelper dh = null;
	
	public MyDataBaseAdapter(Context context)
	{
		mContext = context;
	}
	
	public void open()
	{
		dh = new SQLiteHelper(mContext, DB_NAME, null, DB_VERSION);
	}
	
	public void close()
	{
		dh.close();
	}
	
	public void insert(String args)
	{
		db = dh.getWritableDatabase();
		
		if (db != null)
		{
			// args must hold the seven values as SQL literals, comma-separated, in the listed
			// column order.
			String sql = "insert into node(nodeID, name, type, parentID, InforID, state, isStart) " + "values(" + args + ")";
			db.execSQL(sql);
		}
	}
	
	public void update(String sql)
	{
		db = dh.getWritableDatabase();
		db.execSQL(sql);
	}
	
	public int delete(int nId)
	{
		db = dh.getWritableDatabase();
		
		String where = "_id=?";
		String[] whereValue = {Integer.toString(nId)};
		
		// Returns the number of rows removed, which is zero when no row has that _id.
		return db.delete("node", where, whereValue);
	}
	
	public Cursor select(String sql)
	{
		db = dh.getReadableDatabase();
		// The caller owns the returned cursor and must close it.
		return db.rawQuery(sql, null);
	}
		
	public void deleteDB()
	{
		db = dh.getWritableDatabase();
		// This delegates to the helper's onUpgrade with old and new version both 1.
		dh.onUpgrade(db, 1, 1);
	}
}
