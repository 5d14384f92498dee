// Stand-in for ch.boye:httpclientandroidlib, which no registry serves here: a GET request.
package ch.boye.httpclientandroidlib.client.methods;

import java.net.URI;

public class HttpGet extends HttpRequestBase {
    public HttpGet(String uri) {
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
