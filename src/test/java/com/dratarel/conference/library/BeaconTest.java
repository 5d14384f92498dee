/*
 * Tests BeaconModel: choosing the nearest beacon, mapping a beacon to today's track in its room,
 * matching BeaconData, and staying silent when Bluetooth is off. BeaconManager.beaconsSeen
 * supplies the sightings, and Bluetooth state changes arrive through the system broadcast that
 * setBluetooth sends. The sample config gives the blue room minor 1 and the Mobile track, and the
 * green room minor 2 and the Web track. Most tests import that config directly, while the first
 * one loads it through a running ConfigServer and reads the results from the screen.
 */
package com.dratarel.conference.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dratarel.conference.library.model.BeaconModel;
import com.dratarel.conference.library.model.entity.BeaconData;
import com.dratarel.conference.library.model.entity.Track;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final UUID ESTIMOTE = UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
    private Context _context;

    @Before
    public void setUp() throws InterruptedException {
        ConfigServer.setUpDevice();
        _context = ServiceContainer.getInstance().getContext();
        // Robolectric reports Bluetooth LE as supported and the adapter as on, so the model will
        // range unless a test turns Bluetooth off.
        shadowOf(_context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        setBluetooth(BluetoothAdapter.STATE_ON);
    }

    /** The stand-in's managers outlive a test: stop the one this test ranged with. */
    @After
    public void tearDown() {
        if (ServiceContainer.getInstance().getStorageModel().isLocationDataAvailable()) {
            ServiceContainer.getInstance().getBeaconModel().disconnect();
        }
    }

    @Test
    public void beaconsOfARoomWithATrackTodayOfferThatTracksSchedule() throws Exception {
        MainActivity activity;
        // The server is needed only until the config and locations have loaded; everything after
        // that is local.
        try (ConfigServer server = new ConfigServer(ConfigServer.sampleConfig().toString())) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ConfigServer.waitFor(() -> ServiceContainer.getInstance().getStorageModel().isLocationDataAvailable()
                    && ConfigServer.texts(activity.getWindow().getDecorView()).contains("Welcome from the server"));
        }
        View screen = activity.getWindow().getDecorView();

        // Minor 1 is the blue room, whose track today is Mobile, so a snackbar naming Mobile
        // should appear.
        BeaconManager.beaconsSeen(Collections.singletonList(beacon(1, -60)));
        ConfigServer.waitFor(() -> ConfigServer.texts(screen).contains("You are at Mobile"));

        // A condition that is already true just runs the pending main-looper work once, here so
        // that the snackbar is fully shown.
        ConfigServer.waitFor(() -> true);
        // The snackbar's action should open the schedule with the pager on page index 2.
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ConfigServer.waitFor(() -> activity.findViewById(R.id.pager) != null);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // With Bluetooth off, a sighting of minor 2 in the green room, Web's room, must not
        // produce a snackbar.
        setBluetooth(BluetoothAdapter.STATE_OFF);
        BeaconManager.beaconsSeen(Collections.singletonList(beacon(2, -60)));
        ConfigServer.waitFor(() -> true);
        assertFalse(ConfigServer.texts(screen).contains("You are at Web"));

        // Once Bluetooth is back on, the same sighting produces the Web snackbar.
        setBluetooth(BluetoothAdapter.STATE_ON);
        BeaconManager.beaconsSeen(Collections.singletonList(beacon(2, -60)));
        ConfigServer.waitFor(() -> ConfigServer.texts(screen).contains("You are at Web"));
    }

    @Test
    public void bluetoothGoingOffBeforeAnyLocationsAreKnownIsIgnored() throws Exception {
        // No config is imported here, so the model has no locations. The test passes if the off
        // broadcast throws nothing, and tearDown skips disconnect because no location data exists.
        BeaconModel model = ServiceContainer.getInstance().getBeaconModel();
        model.setup();
        model.register(track -> { });

        setBluetooth(BluetoothAdapter.STATE_OFF);
    }

    @Test
    public void theNearestBeaconSkipsUnknownDistancesAndASingleOneIsTaken() throws Exception {
        BeaconModel model = setUpModel(ConfigServer.sampleConfig());
        // An RSSI of 0 counts as an unknown distance. Against the -59 dBm reference, -62 is closer
        // than -90.
        Beacon unknown = beacon(2, 0);
        Beacon far = beacon(2, -90);
        Beacon near = beacon(1, -62);

        BeaconManager.beaconsSeen(Arrays.asList(unknown, far, near));
        // The unknown sighting is skipped and the nearer of the two known ones is chosen.
        assertSame(near, model.getNearestBeacon());

        BeaconManager.beaconsSeen(Collections.singletonList(unknown));
        // When the only sighting has an unknown distance, it is still returned.
        assertSame(unknown, model.getNearestBeacon());
    }

    @Test
    public void aBeaconLeadsOnlyToTodaysTrackInItsRoom() throws Exception {
        JSONObject config = ConfigServer.sampleConfig();
        // Moving Web's date to a past day leaves the green room with no track today.
        config.getJSONObject("tracks").getJSONObject("web").put("date", "2020-01-01");
        BeaconModel model = setUpModel(config);

        assertEquals("Mobile", model.findTrackByBeacon(beacon(1, -60)).getName());
        // Minor 2 gives null because its room's track is not for today.
        assertNull(model.findTrackByBeacon(beacon(2, -60)));
        // Minor 3 matches no room in the config, so there is no track.
        assertNull(model.findTrackByBeacon(beacon(3, -60)));
    }

    @Test
    public void beaconDataMatchesTheUuidInAnyCaseAndMajorAndMinorExactly() {
        // The lowercase UUID string must still match the Beacon built from the same UUID.
        BeaconData data = new BeaconData(ESTIMOTE.toString().toLowerCase(), 1, 2);

        assertTrue(data.equals(new Beacon(ESTIMOTE, 1, 2, -59, -60)));
        // Major and minor must match in position: 2 and 1 swapped does not equal 1 and 2.
        assertFalse(data.equals(new Beacon(ESTIMOTE, 2, 1, -59, -60)));
        assertFalse(data.equals(new Beacon(UUID.randomUUID(), 1, 2, -59, -60)));
    }

    @Test
    public void noTrackChangeIsToldWhenTheNearestBeaconsTrackIsAlreadyCurrent() throws Exception {
        BeaconModel model = setUpModel(ConfigServer.sampleConfig());
        List<String> told = new ArrayList<>();
        // The listener records the name of each track it is told about.
        model.register(track -> told.add(track.getName()));

        BeaconManager.beaconsSeen(Collections.singletonList(beacon(1, -60)));
        // The same beacon seen again further away keeps Mobile as the track, so the listener is
        // not told again.
        BeaconManager.beaconsSeen(Collections.singletonList(beacon(1, -70)));
        // Making Web current by hand means the following sighting of Web's room is no change
        // either.
        model.setCurrentTrack(new Track("Web", null, "green", 1, null));
        BeaconManager.beaconsSeen(Collections.singletonList(beacon(2, -60)));

        // Only the first sighting produced a notice.
        assertEquals(Collections.singletonList("Mobile"), told);
    }

    private static BeaconModel setUpModel(JSONObject config) {
        // The storage model is obtained before the config is imported, and the config is imported
        // directly without any server.
        ServiceContainer.getInstance().getStorageModel();
        ServiceContainer.getInstance().getConfig()._importConfig(config);
        BeaconModel model = ServiceContainer.getInstance().getBeaconModel();
        model.setup();
        return model;
    }

    /** A beacon of the sample's rooms (minor 1 blue, 2 green), sending -59 dBm at one metre. */
    private static Beacon beacon(int minor, int rssi) {
        return new Beacon(ESTIMOTE, 1, minor, -59, rssi);
    }

    private void setBluetooth(int state) throws InterruptedException {
        BluetoothAdapter adapter = ((BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Robolectric's adapter state is set first, so when the broadcast's receivers query the
        // adapter it already agrees with the extra.
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        _context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Running the main looper delivers the broadcast before the caller continues.
        ConfigServer.waitFor(() -> true);
    }
}
