// Stand-in for ch.boye:httpclientandroidlib, which no registry serves here: only what APIClient and
// ConferenceAPIClient use. A request is its method and its URI; APIClient sends it.
package ch.boye.httpclientandroidlib.client.methods;

import java.net.URI;

public abstract class HttpRequestBase {
    private URI _uri;

    public abstract String getMethod();

    public URI getURI() {
        return _uri;
    }

    public void setURI(URI uri) {
        _uri = uri;
    }
}
