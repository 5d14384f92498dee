/*
 * Checks the config layer against fixed JSON: a partial import over the sample config, a refresh
 * from a local server whose body has a wrongly typed value, the parsing of tracks into talks, and
 * the API client's failures. setUp calls ConfigServer.setUpDevice before reading Config and
 * StorageModel from the ServiceContainer singleton. Tests that need a server open a ConfigServer
 * in try-with-resources, so the server closes even when an assertion fails.
 */
package com.dratarel.conference.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dratarel.conference.library.model.StorageModel;
import com.dratarel.conference.library.model.entity.Talk;
import com.dratarel.conference.library.model.entity.Track;
import com.dratarel.utils.api.APIClient;
import com.dratarel.utils.api.APIException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the start-up config rests on: import, the tracks' parse, and a failed fetch. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private Config _config;
    private StorageModel _storage;

    @Before
    public void setUp() {
        ConfigServer.setUpDevice();
        // The container is read only after setUpDevice has run, the same order every test class
        // here keeps.
        _config = ServiceContainer.getInstance().getConfig();
        _storage = ServiceContainer.getInstance().getStorageModel();
    }

    @Test
    public void importKeepsAbsentKeysAndDropsAllLocationsWhenOneIsBroken() throws Exception {
        // The sample config goes in first so the second, partial import can be seen to keep what
        // it leaves out and to replace what it sends.
        assertTrue(_config._importConfig(ConfigServer.sampleConfig()));
        assertTrue(_storage.isLocationDataAvailable());

        // This config sends only a welcomeText with a trailing slash and one location that has no
        // coordinates.
        assertTrue(_config._importConfig(new JSONObject(
                "{\"welcomeText\":\"Hi/\",\"locations\":{\"venue\":{\"name\":\"No coordinates\",\"rooms\":{}}}}")));

        // The trailing slash of "Hi/" is expected to be stripped on import.
        assertEquals("Hi", _config.getWelcomeText());
        // Keys the second import does not send, such as the API endpoint and the tracks, keep the
        // sample's values.
        assertEquals("http://localhost:8765/api", _config.getAPIEndpoint());
        assertEquals(2, _storage.getTracks().size());
        // One location without coordinates makes location data unavailable as a whole, even though
        // the sample's locations were valid before.
        assertFalse(_storage.isLocationDataAvailable());
        // Event data without any of its keys gets the defaults.
        assertEquals("Dratarel event", _storage.getEventData().getEventName());
    }

    @Test
    public void refreshSavesNothingWhenAValueHasTheWrongType() throws Exception {
        // Stays null until refresh reports its result, which is what waitFor polls for.
        AtomicReference<Boolean> result = new AtomicReference<>();
        // "locations" is a string rather than an object, so the import must fail as a whole,
        // including the otherwise valid welcomeText.
        try (ConfigServer server = new ConfigServer("{\"welcomeText\":\"Changed\",\"locations\":\"not an object\"}")) {
            _config.refresh(result::set);
            // refresh reports asynchronously, so the test waits for the callback before the server
            // is closed.
            ConfigServer.waitFor(() -> result.get() != null);
        }
        assertFalse(result.get());
        Context context = ServiceContainer.getInstance().getContext();
        // Nothing reached the "config" shared preferences, and a Config newly built on the same
        // context falls back to the default welcome text, so the failed refresh saved nothing
        // partial.
        assertNull(context.getSharedPreferences("config", 0).getString("welcomeText", null));
        assertEquals("Welcome to the conference!", new Config(context).getWelcomeText());
    }

    @Test
    public void parseTracksGivesTalkIdsByUriThenTitleThenNumber() throws Exception {
        // All four sessions share this start date and empty speaker list, so only the id-related
        // keys differ between them.
        String start = "\"startDate\":\"2027-05-20T07:30:00Z\",\"speakers\":[]";
        JSONObject tracks = new JSONObject("{\"t\":{\"name\":\"T\",\"sort\":1,\"sessions\":["
                + "{\"uri\":\"https://example.org/talks/42/\",\"talkTitle\":\"A\"," + start + "},"
                + "{\"uri\":\"https://example.org/talks/43\",\"talkTitle\":\"B\"," + start + "},"
                + "{" + start + "},{" + start + ",\"platforms\":[\"Glass\"]}]}}");

        // Ids are expected in this order of choice: the last path segment of the uri, ignoring a
        // trailing slash (".../42/" gives "42"), else the talk title, else a running number from
        // 10000, so the two sessions with neither get "10000" and "10001".
        List<Track> parsed = Utils.parseTracksFromJson(tracks);

        List<Talk> talks = parsed.get(0).getTalks();
        assertEquals("42", talks.get(0).getId());
        assertEquals("B", talks.get(1).getId());
        assertEquals("10000", talks.get(2).getId());
        assertEquals("10001", talks.get(3).getId());
        // Platform strings match MobilePlatform regardless of case: "Glass" gives GLASS.
        assertEquals(Talk.MobilePlatform.GLASS, talks.get(3).getPlatforms().get(0));
        // The track JSON has no "room" key, so the room id is null.
        assertNull(parsed.get(0).getRoomId());
    }

    @Test
    public void parseTracksKeepsASessionWithoutAStartDateAndReadsPlatformsInATurkishLocale() throws Exception {
        // In a Turkish locale, upper-casing "windows" or "android" with the default locale yields
        // a dotted capital I, so the match would fail; this pins that platforms are read without
        // the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        List<Track> parsed = Utils.parseTracksFromJson(new JSONObject("{\"t\":{\"name\":\"T\",\"sort\":1,\"sessions\":["
                + "{\"talkTitle\":\"A\",\"speakers\":[],\"platforms\":[\"android\",\"windows\"]}]}}"));

        Talk talk = parsed.get(0).getTalks().get(0);
        // A session without a startDate is kept with a null date rather than dropped.
        assertNull(talk.getStartDate());
        assertEquals(Arrays.asList(Talk.MobilePlatform.ANDROID, Talk.MobilePlatform.WINDOWS), talk.getPlatforms());
    }

    @Test
    public void parseTracksGivesNullOnAnyFailure() throws Exception {
        // A complete, valid session; each call below breaks one thing around it.
        String session = "{\"talkTitle\":\"A\",\"startDate\":\"2027-05-20T07:30:00Z\",\"speakers\":[]}";
        // The second session names an unknown platform, "blackberry": one bad session makes the
        // whole parse return null rather than a list without it.
        assertNull(Utils.parseTracksFromJson(new JSONObject("{\"t\":{\"name\":\"T\",\"sort\":1,\"sessions\":["
                + session + ",{\"talkTitle\":\"B\",\"startDate\":\"2027-05-20T08:30:00Z\",\"speakers\":[],\"platforms\":[\"blackberry\"]}]}}")));
        // A session without a "speakers" array gives null.
        assertNull(Utils.parseTracksFromJson(new JSONObject("{\"t\":{\"name\":\"T\",\"sort\":1,\"sessions\":[{\"talkTitle\":\"A\",\"startDate\":\"2027-05-20T07:30:00Z\"}]}}")));
        // A track without "sort" gives null.
        assertNull(Utils.parseTracksFromJson(new JSONObject("{\"t\":{\"name\":\"T\",\"sessions\":[" + session + "]}}")));
    }

    @Test
    public void apiClientThrowsOnAnHttpErrorAndOnABodyThatIsNotJson() throws Exception {
        // The server answers its path with "not json", and the loop covers two kinds of failure in
        // one server run.
        try (ConfigServer server = new ConfigServer("not json")) {
            // "/missing.json" is expected to give an HTTP error status, while ConfigServer.PATH
            // returns a body that is not JSON.
            for (String path : new String[] {"/missing.json", ConfigServer.PATH}) {
                try {
                    new APIClient("http://localhost:" + ConfigServer.PORT + path).get(null);
                    // Reached only if get returns normally; the message names the path that did
                    // not throw.
                    fail("No APIException for " + path);
                } catch (APIException expected) {
                    // expected
                }
            }
        }
    }
}
