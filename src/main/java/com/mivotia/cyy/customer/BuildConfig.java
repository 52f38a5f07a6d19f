package com.mivotia.cyy.customer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
