/*
 * Raised by APIClient for every failed request. The cause, when there is one, holds the underlying
 * IOException or JSONException.
 */
package com.dratarel.utils.api;

/**
 * A request that failed: no connection, an HTTP error status or a body that is not the JSON asked for.
 */
public class APIException extends Exception {
    public APIException(String message) {
        super(message);
    }

    public APIException(String message, Throwable cause) {
        super(message, cause);
    }
}
