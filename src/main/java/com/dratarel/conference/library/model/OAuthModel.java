/*
 * Handles the joind.in login. getAuthorizationUrl builds the page the user opens, with the API key
 * and the callback URL. provideAuthenticationInfo takes the URL that joind.in redirects to and
 * stores its access token. isLoggedIn and getAccessToken read that stored value, and logOut
 * removes it. startOnFinish then carries on with the step that required the login. Preferences
 * come from the ServiceContainer's context, so setupInstance must have run first.
 */
package com.dratarel.conference.library.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dratarel.conference.library.Constants;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.misc.Log;

/**
 * The joind.in login: the page where the user allows the app, and the access token that joind.in
 * hands back on the callback URL, kept in shared preferences.
 */
public class OAuthModel {
    private static final String TAG = OAuthModel.class.getName();
    /**
     * The name of the shared-preferences file that holds only the access token.
     */
    private static final String PREFERENCES = "oauth";
    private static final String PROPERTY_ACCESS_TOKEN = "access_token";

    /**
     * What a finished login goes on to do. LoginActivity gets its name in the "on_finish" extra.
     */
    public enum OnFinish {
        ATTEND_EVENT
    }

    public String getAuthorizationUrl() {
        // Uri.Builder encodes the key and the callback as query parameters, so the callback's own
        // ":" and "/" stay intact in the final URL.
        return Uri.parse(Constants.JOIND_IN_AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("api_key", Constants.JOIND_IN_API_KEY)
                .appendQueryParameter("callback", getCallbackUrl())
                .build().toString();
    }

    public String getCallbackUrl() {
        return Constants.JOIND_IN_CALLBACK_URL;
    }

    /**
     * Keeps the access_token that the callback URL carries in its query or its fragment.
     */
    public void provideAuthenticationInfo(String url) {
        Uri uri = Uri.parse(url);
        String token = uri.getQueryParameter(PROPERTY_ACCESS_TOKEN);
        if (token == null && uri.getFragment() != null) {
            // A fragment such as "access_token=abc&x=1" becomes "?access_token=abc&x=1", which Uri
            // parses as a query, so the token found is "abc".
            token = Uri.parse("?" + uri.getFragment()).getQueryParameter(PROPERTY_ACCESS_TOKEN);
        }
        // When no token is found, the earlier token, if there was one, is kept and the login
        // counts as it did before.
        if (token == null) {
            Log.w(TAG, "No access token in the callback URL.");
            return;
        }
        _getPreferences().edit().putString(PROPERTY_ACCESS_TOKEN, token).apply();
    }

    public void startOnFinish(OnFinish onFinish) {
        // Only ATTEND_EVENT does anything; null or any other value returns quietly. The result is
        // only logged, so no screen hears whether attending worked.
        if (onFinish == OnFinish.ATTEND_EVENT) {
            ServiceContainer.getInstance().getJoindInModel().attendEvent(true, new JoindInModel.OnJoindInEventAttendListener() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Attending the event.");
                }

                @Override
                public void onError(String message) {
                    Log.w(TAG, "Could not attend the event: " + message);
                }
            });
        }
    }

    /**
     * Being logged in means a token is stored; the token is not checked with joind.in.
     */
    public boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    public String getAccessToken() {
        return _getPreferences().getString(PROPERTY_ACCESS_TOKEN, null);
    }

    public void logOut() {
        _getPreferences().edit().remove(PROPERTY_ACCESS_TOKEN).apply();
    }

    private SharedPreferences _getPreferences() {
        return ServiceContainer.getInstance().getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
