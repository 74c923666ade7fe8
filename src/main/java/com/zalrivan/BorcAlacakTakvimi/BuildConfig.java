package com.zalrivan.BorcAlacakTakvimi;

public final class BuildConfig {
  /**
   * The version code of the application.
   * May be used to determine whether a given APK package corresponds to an
   * update or downgrade of the current install.
   */
  public static final int VERSION_CODE = 45;
  /**
   * The version name of the application.
   * May be displayed to the user in the UI.
   */
  public static final String VERSION_NAME = "iAlp2026_45";
  /** The package name of the application. */
  public static final String APPLICATION_ID = "com.zalrivan.BorcAlacakTakvimi";
  /** The build type of the application. */
  public static final String BUILD_TYPE = "release";
  /** Whether or not the current build is a debug build. */
  public static final boolean DEBUG = false;
}
