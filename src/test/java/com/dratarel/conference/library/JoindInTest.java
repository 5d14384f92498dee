/*
 * Runs the joind.in login and event attendance against a local HTTPS server standing in for the
 * joind.in API. setUp builds one self-signed TLS context and installs it both as the default
 * client socket factory and as the server's configurator. It then starts the server on a free port
 * and imports the sample config with a joind.in id and an endpoint on that port. The server logs
 * every request to _requests and answers it with an empty JSON object; listener outcomes go to
 * _outcomes, which tests poll with ConfigServer.waitFor, and tearDown stops the server.
 */
package com.dratarel.conference.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.dratarel.conference.library.model.JoindInModel;
import com.dratarel.conference.library.model.OAuthModel;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The joind.in login and attendance, against a local HTTPS server with a certificate the test trusts. */
@RunWith(RobolectricTestRunner.class)
public class JoindInTest {
    private HttpsServer _joindIn;
    /**
     * One entry per request: method, path and Authorization header joined by spaces, e.g. "DELETE
     * /v2.1/events/77/attending null" when no header was sent.
     */
    private final List<String> _requests = new ArrayList<>();
    /**
     * "success" or "error", one per listener callback, in the order they arrive.
     */
    private final List<String> _outcomes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ConfigServer.setUpDevice();
        SSLContext ssl = selfSignedContext();
        // The default factory applies to every HttpsURLConnection opened afterwards in the JVM,
        // which makes the client trust the self-signed certificate; it must be set before any
        // connection opens.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 takes the default.
        _joindIn = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        _joindIn.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The handler runs on the server's threads, so adding to _requests is guarded by its lock.
        _joindIn.createContext("/", exchange -> {
            synchronized (_requests) {
                _requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("Authorization"));
            }
            // The content length of 2 matches the two bytes of "{}" written below.
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{}".getBytes());
            }
        });
        _joindIn.start();
        ServiceContainer.getInstance().getStorageModel();
        // joindInId 77 gives the "/events/77/attending" path, and the endpoint's "/v2.1" is the
        // prefix of every logged path.
        ServiceContainer.getInstance().getConfig()._importConfig(ConfigServer.sampleConfig().put("joindInId", 77)
                .put("joindInApiEndpoint", "https://localhost:" + _joindIn.getAddress().getPort() + "/v2.1"));
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        _joindIn.stop(0);
    }

    @Test
    public void loginKeepsTheTokenFromTheCallbackAndGoesOnToAttend() throws Exception {
        // "on_finish" tells LoginActivity what to do after a successful login, here to attend the
        // event.
        Intent intent = new Intent().putExtra("on_finish", OAuthModel.OnFinish.ATTEND_EVENT.name());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView webView = login.findViewById(R.id.web_view);
        OAuthModel oauth = ServiceContainer.getInstance().getOAuthModel();
        // The WebView is expected to load the authorization URL as soon as the activity starts.
        assertEquals(oauth.getAuthorizationUrl(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(oauth.getAuthorizationUrl().startsWith("https://joind.in/user/oauth_allow?api_key="));

        // Simulates joind.in redirecting to the callback URL with the token in the query string.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, oauth.getCallbackUrl() + "?access_token=t0k3n");

        assertTrue(login.isFinishing());
        // A new OAuthModel reads the token back, so it was stored and not only kept in the
        // instance.
        assertEquals("t0k3n", new OAuthModel().getAccessToken());
        // Attending runs asynchronously; waiting on isAttending ensures the server has seen the
        // request before _requests is read.
        ConfigServer.waitFor(() -> ServiceContainer.getInstance().getStorageModel().getEventData().isAttending());
        // The token is sent as "OAuth t0k3n" in the Authorization header.
        assertEquals("POST /v2.1/events/77/attending OAuth t0k3n", _requests.get(0));
    }

    @Test
    public void attendingStopsWithADeleteAndFailsWithoutAJoindInId() throws Exception {
        JoindInModel joindIn = ServiceContainer.getInstance().getJoindInModel();
        // Attending is set first so that attendEvent(false) has something to undo.
        ServiceContainer.getInstance().getStorageModel().getEventData().setAttending(true);

        // false means stop attending, sent as a DELETE; nobody is logged in here, so the
        // Authorization header is null.
        joindIn.attendEvent(false, listener());
        ConfigServer.waitFor(() -> !_outcomes.isEmpty());
        assertEquals("success", _outcomes.get(0));
        assertFalse(ServiceContainer.getInstance().getStorageModel().getEventData().isAttending());
        assertEquals("DELETE /v2.1/events/77/attending null", _requests.get(0));

        // The sample config has no joindInId, so after this import attendEvent has no event id.
        ServiceContainer.getInstance().getConfig()._importConfig(ConfigServer.sampleConfig());
        joindIn.attendEvent(true, listener());
        // Without an id the error arrives without any wait, and no second request reaches the
        // server.
        assertEquals("error", _outcomes.get(1));
        assertEquals(1, _requests.size());
    }

    @Test
    public void logOutForgetsTheToken() {
        OAuthModel oauth = ServiceContainer.getInstance().getOAuthModel();
        // Here the token follows "#" in the callback URL, a fragment rather than the query used in
        // the login test.
        oauth.provideAuthenticationInfo(oauth.getCallbackUrl() + "#access_token=abc");
        assertTrue(oauth.isLoggedIn());

        oauth.logOut();

        // A fresh OAuthModel is logged out too, so logOut cleared the stored token and not just
        // this instance's copy.
        assertFalse(new OAuthModel().isLoggedIn());
        assertNull(oauth.getAccessToken());
    }

    @Test
    public void settingsOfferALoggedInAttendeeToStopAttendingAndToLogOut() {
        OAuthModel oauth = ServiceContainer.getInstance().getOAuthModel();
        oauth.provideAuthenticationInfo(oauth.getCallbackUrl() + "#access_token=abc");
        // Both preferences depend on state: unattend needs attendance, log out needs a token.
        ServiceContainer.getInstance().getStorageModel().getEventData().setAttending(true);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference unattend = fragment.findPreference(Properties.PREFERENCE_KEY_UNATTEND);
        Preference logOut = fragment.findPreference(Properties.PREFERENCE_KEY_LOG_OUT);
        assertTrue(unattend.isEnabled());
        assertTrue(logOut.isEnabled());

        // Once logged out, the unattend preference is disabled as well.
        logOut.getOnPreferenceClickListener().onPreferenceClick(logOut);
        assertFalse(oauth.isLoggedIn());
        assertFalse(unattend.isEnabled());
    }

    /**
     * Each call makes a new listener, and all of them write to the same _outcomes list.
     */
    private JoindInModel.OnJoindInEventAttendListener listener() {
        return new JoindInModel.OnJoindInEventAttendListener() {
            @Override
            public void onSuccess() {
                _outcomes.add("success");
            }

            @Override
            public void onError(String message) {
                _outcomes.add("error");
            }
        };
    }

    /** A key and certificate for localhost, made by the JDK's keytool, that the client trusts. */
    private static SSLContext selfSignedContext() throws Exception {
        // A new temporary directory per call gives keytool an empty store, as it refuses an alias
        // that already exists.
        File store = new File(Files.createTempDirectory("joindin").toFile(), "localhost.p12");
        // The JDK's own keytool makes a 2048-bit RSA key pair and a certificate valid for two days
        // whose subject and DNS name are localhost, so hostname checks against "localhost" pass.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero exit means no keystore was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        // One keystore backs both sides: the key managers give the server its key and certificate,
        // and the trust managers trust that same certificate, so one context serves server and
        // client.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the default source of randomness.
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
