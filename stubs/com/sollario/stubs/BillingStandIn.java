package com.sollario.stubs;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's billing service (not rebuilt here). Nothing is ever bought through it:
 * every edition is unpaid and a purchase never completes. Only a test's own call to
 * setPurchasedForTest marks an edition paid.
 */
public class BillingStandIn {

	private static final Set<String> paidForTest = new HashSet<String>();

	public BillingStandIn(String publicKey) {
	}

	public boolean isPurchased(String sku) {
		return paidForTest.contains(sku);
	}

	public boolean purchase(String sku) {
		return false;
	}

	public static void setPurchasedForTest(String sku, boolean paid) {
		if (paid) {
			paidForTest.add(sku);
		} else {
			paidForTest.remove(sku);
		}
	}
}
