/*
 * Parses assets/appsettings.xml once, in the constructor, and fills a PS_AppSettings by
 * reflection. It then copies a background tile asset into app storage when the settings ask for
 * one. Any failure, from a missing asset to malformed XML or a failed copy, is rethrown as
 * IllegalStateException.
 */
package com.sollario.android.reader.framework.xml.appsettings;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads assets/appsettings.xml. When useBackgroundImage is "yes", the asset named by
 * backgroundTileImage is written to files/resources/background_tile.png.
 */
public class PS_AppSettingsManager {

	private PS_AppSettings appSettings = new PS_AppSettings();

	public PS_AppSettingsManager(Context context) {
		try {
			InputStream in = context.getAssets().open("appsettings.xml");
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			// getFields returns the public fields, so each public field of PS_AppSettings is
			// matched to the first element of the same name, with its text trimmed. For example,
			// <reverseReader> yes </reverseReader> gives "yes". A field with no matching element
			// keeps its initial value.
			for (Field field : PS_AppSettings.class.getFields()) {
				NodeList nodes = doc.getElementsByTagName(field.getName());
				if (nodes.getLength() > 0) {
					field.set(appSettings, nodes.item(0).getTextContent().trim());
				}
			}
			// equalsIgnoreCase also accepts "YES" or "Yes". An empty tile name skips the copy.
			if (appSettings.useBackgroundImage.equalsIgnoreCase("yes") && !appSettings.backgroundTileImage.equals("")) {
				File folder = new File(context.getFilesDir(), "resources");
				folder.mkdirs();
				InputStream tile = context.getAssets().open(appSettings.backgroundTileImage);
				OutputStream out = new FileOutputStream(new File(folder, "background_tile.png"));
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1. Only the bytes read each time are
				// written, so a short last chunk is not padded.
				for (int read = tile.read(buffer); read != -1; read = tile.read(buffer)) {
					out.write(buffer, 0, read);
				}
				tile.close();
				out.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Could not read the app settings", e);
		}
	}

	public PS_AppSettings getAppSettings() {
		return appSettings;
	}
}
