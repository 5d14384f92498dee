/*
 * Configures the shared APIClient base for the conference API: both base constructor arguments are
 * the configured API endpoint, and request logging follows the debug flag. The request override
 * passes every call straight to the base implementation.
 */
package com.dratarel.conference.library.api;

import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;

import com.dratarel.conference.library.Config;
import com.dratarel.conference.library.Constants;
import com.dratarel.utils.api.APIClient;
import com.dratarel.utils.api.APIException;

public class ConferenceAPIClient extends APIClient {
	private static final boolean DEBUG = Constants.DEBUG;

	public ConferenceAPIClient(Config config) {
		super(config.getAPIEndpoint(), config.getAPIEndpoint());
		_setLoggingEnabled(DEBUG);
	}

	@Override
	@SuppressWarnings("UnusedDeclaration")
	protected Object _executeAPIRequest(final ResponseType responseType, final HttpRequestBase httpRequest) throws APIException {
		return super._executeAPIRequest(responseType, httpRequest);
	}
}
