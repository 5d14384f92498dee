/*
 * Sends HTTP requests to one base URL over HttpURLConnection and parses each reply body as a
 * JSONObject. The httpclient request object supplies only the method and the URI. get builds the
 * URL with its query string and then passes the request to _executeAPIRequest. Any network error,
 * a status of 400 or more, or a body that is not JSON reaches the caller as an APIException.
 */
package com.dratarel.utils.api;

import android.util.Log;
import android.util.Pair;

import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to a base URL and reads the answers as JSON. Any failure is an APIException.
 */
public class APIClient {
    private static final String TAG = APIClient.class.getName();
    private static final int TIMEOUT_MILLIS = 10000;

    public enum ResponseType {
        JSON_OBJECT
    }

    private final String _baseUrl;
    /**
     * Off by default. When it is on, each request line and each reply body are written to the
     * debug and verbose logs.
     */
    private boolean _loggingEnabled = false;

    public APIClient(String baseUrl) {
        _baseUrl = baseUrl;
    }

    /**
     * Every request here goes to the base URL; the only subclass gives the same URL for both.
     */
    public APIClient(String baseUrl, String secureBaseUrl) {
        this(baseUrl);
    }

    protected void _setLoggingEnabled(boolean enabled) {
        _loggingEnabled = enabled;
    }

    /**
     * GETs the base URL, with the params, if any, as its query string.
     */
    public JSONObject get(List<Pair<String, String>> params) throws APIException {
        String url = _baseUrl;
        if (params != null && params.size() > 0) {
            url += (url.contains("?") ? "&" : "?") + _getQuery(params);
        }
        return (JSONObject) _executeAPIRequest(ResponseType.JSON_OBJECT, new HttpGet(url));
    }

    protected Object _executeAPIRequest(final ResponseType responseType, final HttpRequestBase httpRequest) throws APIException {
        HttpURLConnection connection = null;
        try {
            if (_loggingEnabled) Log.d(TAG, httpRequest.getMethod() + " " + httpRequest.getURI());
            // Only the method and the URI are taken from the request object; its headers and body
            // are not sent.
            connection = (HttpURLConnection) httpRequest.getURI().toURL().openConnection();
            connection.setRequestMethod(httpRequest.getMethod());
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            // This APIException is not caught by the catch clause below, which takes only
            // IOException and JSONException. It therefore reaches the caller directly, and finally
            // still disconnects.
            if (status >= 400) {
                throw new APIException("HTTP " + status + " from " + httpRequest.getURI());
            }
            InputStream in = connection.getInputStream();
            String body = IOUtils.toString(in, "UTF-8");
            in.close();
            if (_loggingEnabled) Log.v(TAG, body);
            // The body is always parsed as a JSONObject, whatever responseType says, so a JSON
            // array or plain text fails with JSONException.
            return new JSONObject(body);
        } catch (IOException | JSONException e) {
            throw new APIException("Request to " + httpRequest.getURI() + " failed", e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private String _getQuery(List<Pair<String, String>> params) throws APIException {
        StringBuilder query = new StringBuilder();
        try {
            for (Pair<String, String> pair : params) {
                if (query.length() > 0) query.append("&");
                // Keys and values are URL-encoded separately, so "=" or "&" inside a value cannot
                // break the query.
                query.append(URLEncoder.encode(pair.first, "UTF-8")).append("=").append(URLEncoder.encode(pair.second, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so in practice this branch does
            // not run.
            throw new APIException("Can't encode query", e);
        }
        return query.toString();
    }
}
