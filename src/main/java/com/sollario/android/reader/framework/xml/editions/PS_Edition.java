package com.sollario.android.reader.framework.xml.editions;

/**
 * One edition of a publication, read from assets/editions.xml.
 */
public class PS_Edition {
	public String editionguid;
	public String pages;
	public String date;
	public String url;
}
