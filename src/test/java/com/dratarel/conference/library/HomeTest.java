/*
 * Drives the home screen through MainActivity against a local config server, and checks the models
 * behind it directly. The activity tests serve the sample config, start MainActivity with
 * Robolectric, then poll the decor view's texts with ConfigServer.waitFor because the config
 * arrives asynchronously. The model tests fill StorageModel with talks whose start times are
 * relative to now, through the talk and tracks helpers, and read back current talks, upcoming
 * talks and cards. swipe fakes a finger dragging a card to the right, and the settings screen
 * brings discarded cards back.
 */
package com.dratarel.conference.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.dratarel.conference.library.model.StorageModel;
import com.dratarel.conference.library.model.entity.Card;
import com.dratarel.conference.library.model.entity.EventData;
import com.dratarel.conference.library.model.entity.Talk;
import com.dratarel.conference.library.model.entity.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        ConfigServer.setUpDevice();
    }

    @Test
    public void homeShowsTheWelcomeCardAndTheTalksNowAndNext() throws Exception {
        try (ConfigServer server = new ConfigServer(ConfigServer.sampleConfig().toString())) {
            // setup() takes the activity through create, start and resume, so the config fetch has
            // begun by the time waitFor polls.
            View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
            // Waits for a talk title from the sample config, which shows that the config has been
            // fetched and rendered.
            ConfigServer.waitFor(() -> ConfigServer.texts(screen).contains("Running now"));

            List<String> texts = ConfigServer.texts(screen);
            // Relies on the screen's text order: the event name at index 1, then the welcome text;
            // the whole list is the failure message so a layout change shows what moved.
            assertEquals(texts.toString(), "Test Conf", texts.get(1));
            assertEquals("Welcome from the server", texts.get(2));
            // The "Now" header comes before the talk that is running.
            assertTrue(texts.indexOf("Now") < texts.indexOf("Running now"));
            // The text after the talk title ends with a newline and the speaker's name.
            assertTrue(texts.get(texts.indexOf("Running now") + 1).endsWith("\nAda"));
        }
    }

    @Test
    public void aSwipedCardStaysAwayAfterARestartAndSettingsBringsItBack() throws Exception {
        try (ConfigServer server = new ConfigServer(ConfigServer.sampleConfig().toString())) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            View screen = controller.get().getWindow().getDecorView();
            // Waiting for the welcome card ensures the list is filled before the swipe targets
            // position 0.
            ConfigServer.waitFor(() -> ConfigServer.texts(screen).contains("Welcome from the server"));

            // Position 0 is the welcome card, as the next wait shows.
            swipe(controller.get().findViewById(R.id.list), 0);
            ConfigServer.waitFor(() -> !ConfigServer.texts(screen).contains("Welcome from the server"));

            // The first activity is torn down and the container is rebuilt from the same context,
            // so whatever survives must have been persisted, not held in memory.
            controller.pause().stop().destroy();
            ServiceContainer.setupInstance(ServiceContainer.getInstance().getContext());
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            View restarted = controller.get().getWindow().getDecorView();
            // Once talks show, the welcome card's absence means it stayed discarded rather than
            // that the screen is still loading.
            ConfigServer.waitFor(() -> ConfigServer.texts(restarted).contains("Running now"));
            assertFalse(ConfigServer.texts(restarted).contains("Welcome from the server"));
            assertTrue(ConfigServer.texts(restarted).contains("Tip"));

            // The menu click only records an intent; the settings activity is built by hand from
            // it, with the main activity paused meanwhile.
            shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            controller.pause();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
            Preference discards = fragment.findPreference(Properties.PREFERENCE_KEY_DISCARDS);
            // The discards preference is enabled because a card was discarded; clicking it
            // restores the cards and disables it.
            assertTrue(discards.isEnabled());
            discards.getOnPreferenceClickListener().onPreferenceClick(discards);
            assertFalse(discards.isEnabled());

            // Resuming the main activity is expected to show the welcome card again.
            controller.resume();
            ConfigServer.waitFor(() -> ConfigServer.texts(restarted).contains("Welcome from the server"));
        }
    }

    @Test
    public void removeExtraHeadersDropsHeadersWithNoCardUnderThem() {
        // Four cards with ids "0" to "3" by position: HEADER, HEADER, TALK, HEADER.
        List<Card> cards = new ArrayList<>();
        for (Card.Type type : new Card.Type[] {Card.Type.HEADER, Card.Type.HEADER, Card.Type.TALK, Card.Type.HEADER}) {
            Card card = new Card();
            card.setType(type);
            card.setId(String.valueOf(cards.size()));
            cards.add(card);
        }

        ServiceContainer.getInstance().getCardsModel().removeExtraHeaders(cards);

        // A header with no card before the next header is dropped: header "0" is followed straight
        // by header "1", and header "3" has nothing after it, leaving "1" and "2".
        assertEquals(2, cards.size());
        assertEquals("1", cards.get(0).getId());
        assertEquals("2", cards.get(1).getId());
    }

    @Test
    public void currentTalksAreThoseRunningNow() {
        StorageModel storage = ServiceContainer.getInstance().getStorageModel();
        // With 60-minute talks, "ended" ran from -70 to -10 minutes, "running" from -10 to +50,
        // "coming" starts at +10, and "undated" has no start.
        storage.setTracks(tracks(talk("ended", -70, 60), talk("running", -10, 60), talk("coming", 10, 60), talk("undated", null, 60)));

        List<String> current = titles(storage.getCurrentTalks());

        // The undated talk counts as current alongside the one in progress.
        assertEquals(Arrays.asList("running", "undated"), current);
    }

    @Test
    public void upcomingTalksAreTodaysNextOnesAndOnlyTheFirstStartTimeWhenMoreThanThree() {
        StorageModel storage = ServiceContainer.getInstance().getStorageModel();
        // The started talk is left out, and the rest come in start order, a (+30), b (+60), c
        // (+90), whatever the input order.
        storage.setTracks(tracks(talk("c", 90, 30), talk("a", 30, 30), talk("b", 60, 30), talk("started", -5, 30)));
        assertEquals(Arrays.asList("a", "b", "c"), titles(storage.getUpcomingTalks()));

        storage.setTracks(tracks(talk("c", 90, 30), talk("a1", 30, 30), talk("b", 60, 30), talk("a2", 30, 30)));
        // Four talks are upcoming here, more than three, so only those at the earliest start, +30
        // minutes, are kept.
        assertEquals(Arrays.asList("a1", "a2"), titles(storage.getUpcomingTalks()));

        // A talk 24 hours ahead is not today's, and with nothing else upcoming the result is null
        // rather than an empty list.
        storage.setTracks(tracks(talk("tomorrow", 24 * 60, 30)));
        assertNull(storage.getUpcomingTalks());
    }

    @Test
    public void theEventCardCountsDownThenSaysItJustStartedDuringTheGraceTime() {
        StorageModel storage = ServiceContainer.getInstance().getStorageModel();
        String[] messages = new String[3];
        // Starts 240 minutes ahead, 10 minutes ago and 20 minutes ago; the event's start and end
        // are the same instant.
        int[] startMinutes = {240, -10, -20};
        for (int i = 0; i < 3; i++) {
            Date start = new Date(System.currentTimeMillis() + startMinutes[i] * 60000L);
            storage.setEventData(new EventData("Conf", "", start, start, 0, null, false, -1, "", null));
            List<Card> cards = ServiceContainer.getInstance().getCardsModel().getCards();
            // The event card is read as the third card; with fewer cards the message is recorded
            // as null.
            messages[i] = cards.size() > 2 ? cards.get(2).getMessage() : null;
        }

        assertEquals("Starts in 2 hours", messages[0]);
        // Ten minutes after the start is still within the grace time; at twenty minutes no message
        // is found at index 2.
        assertEquals("Has just started!", messages[1]);
        assertNull(messages[2]);
    }

    private static Talk talk(String title, Integer startMinutes, int duration) {
        // startMinutes is an Integer so that null builds a talk with no start date; otherwise the
        // start is now plus those minutes.
        Date start = startMinutes == null ? null : new Date(System.currentTimeMillis() + startMinutes * 60000L);
        return new Talk(title, title, "", start, duration, new ArrayList<>(), new ArrayList<>());
    }

    private static List<Track> tracks(Talk... talks) {
        // All talks go into one track, so the model's ordering and filtering act across talks, not
        // tracks.
        return new ArrayList<>(Collections.singletonList(new Track("T", new ArrayList<>(Arrays.asList(talks)), "blue", 1, new Date())));
    }

    private static List<String> titles(List<Talk> talks) {
        List<String> titles = new ArrayList<>();
        for (Talk talk : talks) titles.add(talk.getTitle());
        return titles;
    }

    /** A finger moving the list's item at the position to the right, as a user swipes. */
    private static void swipe(RecyclerView list, int position) throws InterruptedException {
        // The item must already be laid out, or there is no view holder and this throws a
        // NullPointerException.
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        // The touch starts 10 px from the left, at the item's vertical centre.
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves 10 ms apart, each a tenth of the width further right, then an up at the right
        // edge at 110 ms; for a width of 480 the moves go to x = 58, 106 and so on up to 490.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
    }
}
