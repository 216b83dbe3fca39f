package com.sollario.golfermagazine;

/**
 * The store's public key for this app. The key is not part of the source, so it is left empty.
 */
public class Golfer_PublicKey {
	public static final String GOOGLE_PUBLIC_KEY = "";
}
