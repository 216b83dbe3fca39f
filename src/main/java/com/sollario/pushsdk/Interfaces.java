/*
 * Callback types for the push calls: a plain success signal, or a result string or cancellation.
 */
package com.sollario.pushsdk;

public class Interfaces {

	public interface SuccessListener {
		void success();
	}

	public interface FinishedListener {
		void finished(String results);

		void cancelled();
	}
}
