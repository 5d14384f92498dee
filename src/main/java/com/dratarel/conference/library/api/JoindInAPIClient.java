/*
 * Sends HTTPS GET, POST and DELETE requests to the joind.in API through HttpsURLConnection, adding
 * an OAuth Authorization header whenever the user is logged in. get and post resolve relative
 * paths against the configured endpoint and parse the body as one JSON object, while delete takes
 * a full URL and returns the HTTP status. Every method catches any exception, logs it only in
 * debug builds, and reports failure as null or 0 instead of throwing.
 */
package com.dratarel.conference.library.api;

import android.util.Pair;

import com.dratarel.conference.library.Config;
import com.dratarel.conference.library.Constants;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.misc.Log;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class JoindInAPIClient {
	private static final boolean DEBUG = Constants.DEBUG;
	private static final String TAG = JoindInAPIClient.class.getName();
	/**
	 * Read once at construction, so a later change in Config is not seen by this instance.
	 */
	private String _joindInApiEndpoint;

	public JoindInAPIClient(Config config) {
		_joindInApiEndpoint = config.getJoindInApiEndpoint();
	}

	/**
	 * Returns null on any failure: a malformed URL, a non-HTTPS URL (the HttpsURLConnection cast
	 * fails), a timeout, an error status (getInputStream throws for those), or a body that is not
	 * a JSON object.
	 */
	public JSONObject get(String url) {
		String urlString;
		JSONObject result = null;
		
		try {
			// Prepend the joind.in API endpoint if the URL doesn't contain it yet
			if (!url.startsWith(_joindInApiEndpoint)) {
				// With endpoint E, "talks/7" becomes E + "/talks/7"; a URL already starting with E
				// is used unchanged, so full URLs taken from earlier responses can be passed back
				// in.
				urlString = _joindInApiEndpoint + "/" + url;
			} else {
				urlString = url;
			}
			URL getUrl = new URL(urlString);
			HttpsURLConnection urlConnection = (HttpsURLConnection) getUrl.openConnection();
			_addHeaders(urlConnection);
			urlConnection.setRequestMethod("GET");
			// The 5000 ms limit applies only to connecting, not to reading the response.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			InputStream in = urlConnection.getInputStream();
			String response = IOUtils.toString(in);
			in.close();
			if (DEBUG) Log.v(TAG, response);
			result = new JSONObject(response);
		} catch (Exception e) {
			if (DEBUG) Log.e(TAG, "Error in GET method: ", e);
		}
		
		return result;
	}

	public JSONObject post(String url, List<Pair<String, String>> params) {
		String urlString;
		JSONObject result = null;
		
		try {
			// Prepend the joind.in API endpoint if the URL doesn't contain it yet
			if (!url.startsWith(_joindInApiEndpoint)) {
				urlString = _joindInApiEndpoint + "/" + url;
			} else {
				urlString = url;
			}
			URL postUrl = new URL(urlString);
			HttpsURLConnection urlConnection = (HttpsURLConnection) postUrl.openConnection();
			_addHeaders(urlConnection);
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(5000);
			urlConnection.setDoInput(true);
			// With null params no body is written; with params, getOutputStream opens the
			// connection itself, so the later connect() call does nothing.
			if (params != null) {
				urlConnection.setDoOutput(true);

				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				// For [("rating","5"), ("comment","a b")] the body is "rating=5&comment=a+b".
				writer.write(_getQuery(params));
				writer.flush();
				writer.close();
				os.close();
			}
			urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            String response = IOUtils.toString(in);
            if (DEBUG) Log.v(TAG, response);
			result = new JSONObject(response);
        } catch (Exception e) {

			if (DEBUG) Log.e(TAG, "Error in POST method: ", e);
		}

		return result;
	}

	/**
	 * Unlike get and post, the URL is not prefixed with the endpoint. Returns 0 on any exception,
	 * which includes error statuses, because getInputStream throws before the code is read.
	 */
	public int delete(String url) {
		try {
			URL postUrl = new URL(url);
			HttpsURLConnection urlConnection = (HttpsURLConnection) postUrl.openConnection();
			_addHeaders(urlConnection);
			urlConnection.setRequestMethod("DELETE");
			urlConnection.setConnectTimeout(5000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);
			urlConnection.connect();

			InputStream in = urlConnection.getInputStream();
			String response = IOUtils.toString(in);
			if (DEBUG) {
				Log.v(TAG, urlConnection.getResponseCode() + " ");
				Log.v(TAG, response);
			}

			return urlConnection.getResponseCode();

		} catch (Exception e) {
			if (DEBUG) Log.e(TAG, "Error in POST method: ", e);
		}

		return 0;
	}

	/**
	 * The token is read from the shared OAuth model on each request, so logging in or out affects
	 * the very next call.
	 */
	private void _addHeaders(HttpsURLConnection urlConnection) {
		if (ServiceContainer.getInstance().getOAuthModel().isLoggedIn()) {
			String accessToken = ServiceContainer.getInstance().getOAuthModel().getAccessToken();
			urlConnection.addRequestProperty("Authorization", "OAuth " + accessToken);
		}
	}

	/**
	 * An empty list gives an empty string. A null key or value makes URLEncoder throw, which post
	 * catches and reports as null.
	 */
	private String _getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (Pair<String, String> pair : params) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.first, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.second, "UTF-8"));
		}

		return result.toString();
	}
}
