package com.sollario.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Downloads run on worker threads and answer on the main looper: run it until a condition holds. */
public final class Async {
  private Async() {}

  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out waiting");
  }
}
