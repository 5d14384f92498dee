package com.dratarel.conference.library;

public class Constants {
    /**
     * The two literals differ, so DEBUG is always false.
     */
    public static final boolean DEBUG = "release".equals("debug");
    public static final int REFRESH_RATE_SECONDS = 120;
    public static final boolean JOIND_IN_INTEGRATION_ENABLED = false;
    public static final boolean FORCE_ACCEPTANCE = false;
}
