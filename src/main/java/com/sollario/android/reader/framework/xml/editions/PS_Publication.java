/*
 * Reads assets/editions.xml into a list of publications in document order, each holding its
 * editions in document order. Every value is read with getAttribute, which gives an empty string
 * rather than null for an absent attribute. Any failure to open or parse the asset becomes
 * IllegalStateException.
 */
package com.sollario.android.reader.framework.xml.editions;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A publication and its editions, read from assets/editions.xml.
 */
public class PS_Publication {
	public String guid;
	public ArrayList<PS_Edition> editions = new ArrayList<PS_Edition>();

	public static ArrayList<PS_Publication> load(Context context) {
		ArrayList<PS_Publication> publications = new ArrayList<PS_Publication>();
		try {
			InputStream in = context.getAssets().open("editions.xml");
			// getElementsByTagName searches every descendant, so a publication element is found at
			// any depth.
			NodeList pubNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("publication");
			// Closing here is possible because parse has already built the whole DOM in memory.
			in.close();
			for (int i = 0; i < pubNodes.getLength(); i++) {
				Element pubElement = (Element) pubNodes.item(i);
				PS_Publication publication = new PS_Publication();
				publication.guid = pubElement.getAttribute("guid");
				// Searches only the descendants of this publication element, so each edition is
				// grouped under the publication that contains it.
				NodeList editionNodes = pubElement.getElementsByTagName("edition");
				for (int j = 0; j < editionNodes.getLength(); j++) {
					Element editionElement = (Element) editionNodes.item(j);
					PS_Edition edition = new PS_Edition();
					edition.editionguid = editionElement.getAttribute("guid");
					edition.pages = editionElement.getAttribute("pages");
					edition.date = editionElement.getAttribute("date");
					edition.url = editionElement.getAttribute("url");
					publication.editions.add(edition);
				}
				publications.add(publication);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Could not read the editions", e);
		}
		return publications;
	}
}
