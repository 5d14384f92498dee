/*
 * Runs a real app start under Robolectric against a local ConfigServer. It launches MainActivity,
 * waits until the served welcome text is on screen, and then checks that the config, the event
 * data, the tracks and the locations all reached the models, and that the event name is displayed.
 */
package com.dratarel.conference.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratarel.conference.library.model.StorageModel;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        // Puts the device in touch mode and sets the clock to about noon, so the sample's talks
        // fall on today.
        ConfigServer.setUpDevice();
    }

    @Test
    public void startFetchesTheServedConfigAndHomeShowsIt() throws Exception {
        try (ConfigServer server = new ConfigServer(ConfigServer.sampleConfig().toString())) {
            // The activity has to start while the server is open, because it fetches the config on
            // start.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StorageModel storage = ServiceContainer.getInstance().getStorageModel();
            ConfigServer.waitFor(() -> ConfigServer.texts(activity.getWindow().getDecorView()).contains("Welcome from the server"));

            assertEquals("Welcome from the server", ServiceContainer.getInstance().getConfig().getWelcomeText());
            assertEquals("Test Conf", storage.getEventData().getEventName());
            // The sample config defines two tracks, Mobile and Web.
            assertEquals(2, storage.getTracks().size());
            assertEquals("Blue room", storage.getLocations().get("venue").getRooms().get("blue").getName());
            List<String> texts = ConfigServer.texts(activity.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains("Test Conf"));
        }
    }
}
