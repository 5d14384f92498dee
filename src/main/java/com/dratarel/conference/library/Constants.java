package com.dratarel.conference.library;

public class Constants {
    /**
     * The two literals differ, so DEBUG is always false.
     */
    public static final boolean DEBUG = "release".equals("debug");
    public static final int REFRESH_RATE_SECONDS = 120;
    public static final boolean JOIND_IN_INTEGRATION_ENABLED = false;
    public static final boolean FORCE_ACCEPTANCE = false;
    /**
     * joind.in OAuth settings. The API key is the deployer's to fill in: joind.in issues it for the
     * app. The callback URL is never loaded; LoginActivity stops at it and reads the token off it.
     */
    public static final String JOIND_IN_AUTHORIZE_URL = "https://joind.in/user/oauth_allow";
    public static final String JOIND_IN_API_KEY = "";
    public static final String JOIND_IN_CALLBACK_URL = "https://localhost/joindin-callback";
}
