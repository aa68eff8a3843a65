/*
 * Parses an XML string with a namespace-aware SAX parser, which feeds NewsXMLContentHandler so
 * that the nodes are written to the database.
 */
package com.telmevik.edward.phonetrafficmonitor.service;

import android.content.Context;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SAXRssService 
{
	private Context mContext;
	
	public SAXRssService(Context context)
	{
		mContext = context;
	}
	
	public void readRssXml(String newsXml) throws Exception
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser saxParser = spf.newSAXParser();
		NewsXMLContentHandler handler = new NewsXMLContentHandler(mContext);
		
		InputSource is = null;
		try 
		{
			StringReader read = new StringReader(newsXml);
			is = new InputSource(read);
			// Parse and handler errors are printed and swallowed, so only failures in creating the
			// parser reach the caller.
			saxParser.parse(is, handler);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
