package com.telmevik.edward.phonetrafficmonitor.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the node table. Callers read its columns by position from select *, so the order below
 * is fixed.
 */
public class SQLiteHelper extends SQLiteOpenHelper
{
	public SQLiteHelper(Context context, String name, CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table node(_id integer primary key, nodeID integer, name text, type integer, "
				+ "parentID integer, InforID integer, state integer, isStart integer)");
	}

	/**
	 * Drops and recreates the table, so MyDataBaseAdapter.deleteDB resets the data through it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("drop table if exists node");
		onCreate(db);
	}
}
