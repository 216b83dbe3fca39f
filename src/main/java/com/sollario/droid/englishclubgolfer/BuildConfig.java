package com.sollario.droid.englishclubgolfer;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
