package com.torvotro.medicineAssistant;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
