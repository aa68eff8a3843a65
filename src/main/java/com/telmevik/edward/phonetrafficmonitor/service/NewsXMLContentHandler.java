/*
 * SAX handler that stores each Node element as a row of the node table. Each row is inserted with
 * state -1. When the document ends, each type-2 row is checked through KaerNetclass.Online, and
 * its state becomes byte 2 of the reply, or 2 if the call fails. The database is opened and closed
 * around every insert and once around the update pass.
 */
package com.telmevik.edward.phonetrafficmonitor.service;

import android.content.Context;
import android.database.Cursor;

import com.telmevik.edward.phonetrafficmonitor.socket.KaerNetclass;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsXMLContentHandler extends DefaultHandler 
{
	private Context mContext;
	private MyDataBaseAdapter dbAdapter = null;
	public NewsXMLContentHandler(Context context)
	{
		mContext = context;
		dbAdapter = new MyDataBaseAdapter(mContext);
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
		
	}
	
	@Override
	public void endDocument() throws SAXException 
	{
		super.endDocument();
		
		dbAdapter.open();
		
		String sql = "select * from node where type=2";
		Cursor cursor = dbAdapter.select(sql);
		int isOnline;
		cursor.moveToFirst();
		while (true)
		{
			// The loop ends when the cursor has moved past the last row, where the position equals
			// the count.
			if (cursor.getPosition() == cursor.getCount())
			{
				break;
			}
			int [] iVid = new int[1];
			// The value in column 5 is the id passed to Online, and column 0 identifies the row in
			// the update.
			iVid[0] = Integer.parseInt(cursor.getString(5));
			byte[] iVidOnline = new byte[7];
			boolean IsOnline = KaerNetclass.GetInstance().Online(iVid, iVidOnline);
			if (IsOnline == true)
			{
				isOnline = iVidOnline[2];
				sql = "update node set state=" + isOnline + " where _id="+cursor.getString(0);
				dbAdapter.update(sql);
			}
			else
			{
				sql = "update node set state=2 where _id="+cursor.getString(0);
				dbAdapter.update(sql);
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		dbAdapter.close();
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException 
	{		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException 
	{
		// Matching on localName works because SAXRssService makes the parser namespace-aware.
		if ("Node".equals(localName)) 
		{
			// ID and NodeType are required, and a missing one makes parseInt throw and stops the
			// parse. ParentID, InforID and IsStart default to 0.
			int NodeID = Integer.parseInt(attributes.getValue("ID"));
			String Name = attributes.getValue("Name");
			int NodeType = Integer.parseInt(attributes.getValue("NodeType"));
			
			int ParentID = 0;
			if (attributes.getValue("ParentID") != null)
			{
				ParentID = Integer.parseInt(attributes.getValue("ParentID"));
			}
			
			int InforID = 0;
			if (attributes.getValue("InforID") != null)
			{
				InforID = Integer.parseInt(attributes.getValue("InforID"));
			}
			
			int IsStart = 0;
			if (attributes.getValue("IsStart") != null)
			{
				IsStart = Integer.parseInt(attributes.getValue("IsStart"));
			}
			dbAdapter.open();
			// single quotes are doubled so the name stays inside its SQL string literal
			String value = new StringBuilder(String.valueOf(NodeID)).append(",")
					   .append("'").append(Name == null ? null : Name.replace("'", "''")).append("'")
					   .append(",").append(NodeType)
					   .append(",").append(ParentID)
					   .append(",").append(InforID).append(",-1,")
					   .append(IsStart).toString();
			// For ID 5, Name O'Hare and NodeType 2 with no other attributes, the value is
			// 5,'O''Hare',2,0,0,-1,0. A missing Name is stored as the text 'null'.
			dbAdapter.insert(value);
			dbAdapter.close();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {		
	}

	// external entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		return new InputSource(new StringReader(""));
	}
}
