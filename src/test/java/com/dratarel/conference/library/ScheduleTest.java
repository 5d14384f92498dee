/*
 * Covers the schedule tabs, the talk details screen, the about screen's practical info and map
 * tiles, and the pager's lookup of pages by track name. startWith serves a config from a local
 * ConfigServer only while MainActivity starts and loads it, returning once the server's welcome
 * text shows. The tests then click bottom-navigation items and search the rendered views with two
 * helpers: page, which finds a schedule page by its "track_name" argument, and find, which walks
 * the view tree for a TextView with an exact text.
 */
package com.dratarel.conference.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratarel.conference.library.adapter.TrackPagerAdapter;
import com.dratarel.conference.library.fragment.PracticalInfoFragment;
import com.dratarel.conference.library.fragment.ScheduleFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Before
    public void setUp() {
        ConfigServer.setUpDevice();
    }

    @Test
    public void scheduleShowsTracksInSortOrderAndATabChoosesTheCurrentTrack() throws Exception {
        MainActivity activity = startWith(ConfigServer.sampleConfig());
        activity.findViewById(R.id.navigation_schedule).performClick();
        // Three tabs: "All tracks" plus the sample's two tracks.
        ConfigServer.waitFor(() -> activity.getTabLayout().getTabCount() == 3);

        TabLayout tabs = activity.getTabLayout();
        // Tabs follow the tracks' sort order: Web before Mobile.
        assertEquals("All tracks", tabs.getTabAt(0).getText());
        assertEquals("Web", tabs.getTabAt(1).getText());
        assertEquals("Mobile", tabs.getTabAt(2).getText());
        List<String> mobile = ConfigServer.texts(page(activity, "Mobile"));
        // On the Mobile page, the talk running now is listed above the one up next.
        assertTrue(mobile.toString(), mobile.indexOf("Running now") < mobile.indexOf("Up next"));

        // Selecting a tab is expected to make its track the beacon model's current track.
        tabs.getTabAt(1).select();
        ConfigServer.waitFor(() -> true);
        assertEquals("Web", ServiceContainer.getInstance().getBeaconModel().getCurrentTrack().getName());
    }

    @Test
    public void tappingATalkShowsItsDetailsAndTheThirdStarFillsThree() throws Exception {
        MainActivity activity = startWith(ConfigServer.sampleConfig());
        activity.findViewById(R.id.navigation_schedule).performClick();
        // page returns null until the schedule's pages exist, so that is checked before its texts
        // are read.
        ConfigServer.waitFor(() -> page(activity, "Mobile") != null && ConfigServer.texts(page(activity, "Mobile")).contains("Running now"));

        // The click goes to the title's parent, the row, not to the TextView itself.
        View talkTitle = find(page(activity, "Mobile"), "Running now");
        ((View) talkTitle.getParent()).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the details activity is built from it by
        // hand.
        TalkDetailActivity details = Robolectric.buildActivity(TalkDetailActivity.class, intent).setup().get();
        ConfigServer.waitFor(() -> true);

        assertEquals("Running now", details.getSupportActionBar().getTitle());
        assertEquals("Running now", ((TextView) details.findViewById(R.id.talk_title)).getText().toString());
        // A talk that has begun shows "Started at " followed by its time.
        assertTrue(((TextView) details.findViewById(R.id.talk_date)).getText().toString().startsWith("Started at "));
        assertEquals("Live talk", ((TextView) details.findViewById(R.id.talk_description)).getText().toString());
        assertEquals("Ada", ((TextView) details.findViewById(R.id.talk_speakers)).getText().toString());

        // Clicking the third star is expected to give stars 1 to 3 the rating_true background and
        // stars 4 and 5 rating_false; getCreatedFromResId tells which drawable each background
        // came from.
        details.findViewById(R.id.rating_3).performClick();
        int[] stars = {R.id.rating_1, R.id.rating_2, R.id.rating_3, R.id.rating_4, R.id.rating_5};
        for (int i = 0; i < stars.length; i++) {
            ImageView star = details.findViewById(stars[i]);
            assertEquals("star " + (i + 1), i < 3 ? R.drawable.rating_true : R.drawable.rating_false,
                    shadowOf(star.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void aTalkScreenWithoutATalkIdStaysEmpty() {
        // Started without extras, so there is no talk id; the screen must still set up and leave
        // the title empty.
        TalkDetailActivity details = Robolectric.buildActivity(TalkDetailActivity.class).setup().get();

        assertEquals("", ((TextView) details.findViewById(R.id.talk_title)).getText().toString());
    }

    @Test
    public void aboutShowsThePracticalInfoWithItsScheduleLinkAndAMapTileThatOpensTheLocation() throws Exception {
        MainActivity activity = startWith(ConfigServer.sampleConfig());
        activity.findViewById(R.id.navigation_about).performClick();
        ConfigServer.waitFor(() -> activity.findViewById(R.id.practical_info) != null);

        TextView info = activity.findViewById(R.id.practical_info);
        assertEquals("See the schedule or the venue.", info.getText().toString().trim());
        // A map tile's text is the event name and the location name on two lines.
        find(activity.findViewById(R.id.root_view), "Test Conf\nMain venue").performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI gives the coordinates with six decimals, then the same point unformatted
        // with the location name as the query.
        assertEquals("geo:52.370000,4.890000?q=52.37,4.89(Main venue)", map.getData().toString());

        Spanned text = (Spanned) info.getText();
        // The first ClickableSpan in the practical info is the schedule link; clicking it puts a
        // ScheduleFragment in the content frame.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(info);
        ConfigServer.waitFor(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ScheduleFragment);
    }

    @Test
    public void pagesAreFoundByTrackNameInAnyCase() throws Exception {
        MainActivity activity = startWith(ConfigServer.sampleConfig());
        // The adapter is built on the started activity's fragment manager after the sample config
        // has loaded.
        TrackPagerAdapter adapter = new TrackPagerAdapter(activity.getSupportFragmentManager());

        // Names match regardless of case: page 0 is "All tracks", page 2 is "Mobile", and an
        // unknown name gives null.
        assertEquals(Integer.valueOf(0), adapter.getPageByTrackName("ALL TRACKS"));
        assertEquals(Integer.valueOf(2), adapter.getPageByTrackName("mobile"));
        assertNull(adapter.getPageByTrackName("Backend"));
    }

    @Test
    public void aboutMapsTheLocationsOfTodaysAndLaterTracksOnlyWhileTheEventRuns() throws Exception {
        JSONObject config = ConfigServer.sampleConfig();
        JSONObject rooms = config.getJSONObject("locations").getJSONObject("venue").getJSONObject("rooms");
        // A second location, "Annex", is added with a room "red" copied from the venue's "green"
        // room.
        config.getJSONObject("locations").put("annex", new JSONObject().put("name", "Annex")
                .put("latitude", 1).put("longitude", 2).put("rooms", new JSONObject().put("red", rooms.get("green"))));
        JSONObject tracks = config.getJSONObject("tracks");
        // Web moves into the annex's room and is dated yesterday.
        tracks.getJSONObject("web").put("room", "red").put("date", day(-1));
        // Between the first and the last track's date: today's and later tracks count.
        assertEquals(Arrays.asList("Test Conf\nMain venue"), mapTiles(config));

        // With Mobile dated two days ago, Web, dated yesterday, becomes the last track.
        tracks.getJSONObject("mobile").put("date", day(-2));
        // After the last track's date: only the last track counts.
        assertEquals(Arrays.asList("Test Conf\nAnnex"), mapTiles(config));
    }

    /**
     * Starts a fresh activity on the given config, opens the about screen and keeps the texts of
     * map tiles, recognised by the event name on their first line.
     */
    private static List<String> mapTiles(JSONObject config) throws Exception {
        MainActivity activity = startWith(config);
        activity.findViewById(R.id.navigation_about).performClick();
        ConfigServer.waitFor(() -> activity.findViewById(R.id.root_view) != null);
        List<String> tiles = new ArrayList<>();
        for (String text : ConfigServer.texts(activity.findViewById(R.id.root_view))) {
            if (text.startsWith("Test Conf\n")) tiles.add(text);
        }
        return tiles;
    }

    /**
     * Formats today plus offset days as "yyyy-MM-dd" in the default time zone, so -1 gives
     * yesterday's date; the English locale keeps the digits ASCII whatever the default locale.
     */
    private static String day(int offset) throws Exception {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH)
                .format(new java.util.Date(System.currentTimeMillis() + offset * 86400000L));
    }

    private static MainActivity startWith(JSONObject config) throws Exception {
        // The server closes when startWith returns, so the activity must have fetched its config
        // by then; any later fetch would find no server.
        try (ConfigServer server = new ConfigServer(config.toString())) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The server's welcome text on screen marks the config as loaded.
            ConfigServer.waitFor(() -> ConfigServer.texts(activity.getWindow().getDecorView()).contains("Welcome from the server"));
            return activity;
        }
    }

    /**
     * Expects the content frame to hold the schedule fragment, whose child fragments are the track
     * pages; returns null while no page has the given "track_name".
     */
    private static View page(MainActivity activity, String trackName) {
        Fragment schedule = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : schedule.getChildFragmentManager().getFragments()) {
            if (trackName.equals(page.getArguments().getString("track_name"))) return page.getView();
        }
        return null;
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given one, or
     * null when none does.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
