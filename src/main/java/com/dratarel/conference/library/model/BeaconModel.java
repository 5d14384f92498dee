package com.dratarel.conference.library.model;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dratarel.conference.library.Constants;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.Utils;
import com.dratarel.conference.library.misc.Log;
import com.dratarel.conference.library.model.entity.BeaconData;
import com.dratarel.conference.library.model.entity.Location;
import com.dratarel.conference.library.model.entity.Room;
import com.dratarel.conference.library.model.entity.Track;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.requirements.SystemRequirementsHelper;
import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Class that uses the Android API of Estimote to monitor Estimote beacons and
 * uses the beacon information to determine whether the user moved rooms,
 * where the user currently is and what talk he/she might be listening to.
 */
public class BeaconModel {

	private final boolean DEBUG = Constants.DEBUG;
	private static final String TAG = BeaconModel.class.getName();

	//Time in millis of how long the scan should last
	private static final int SCAN_PERIOD = 1100;
	/**
	 * In the background, ranging scans for 1100 ms and then waits 10000 ms before the next scan.
	 */
	private static final long WAIT_BETWEEN_SCANS = 10000L;
	/**
	 * Region with null major and minor, so it covers every beacon carrying this proximity UUID.
	 */
	private static final UUID ESTIMOTE_PROXIMITY_UUID = UUID.fromString(
			"B9407F30-F5F8-466E-AFF9-25556B57FE6D");
	private static final BeaconRegion ALL_ESTIMOTE_BEACONS =
			new BeaconRegion("regionId", ESTIMOTE_PROXIMITY_UUID, null, null);

	private BroadcastReceiver 		_bluetoothChangeReceiver;
	private BeaconManager 			_beaconManager;
	private List<Beacon> 			_beacons = new ArrayList<Beacon>();
	private Track 				_currentTrack = null;
	private List<BeaconListener> 	_listeners = new ArrayList<BeaconListener>();
	private Context 				_context;

	/**
	 * Callback class to be used to communicate with other classes that want
	 * to listen to changes in the detected beacons.
	 */
	public interface BeaconListener {

		/**
		 * Notify the listener about the @newTrack the user is on.
		 * @param newTrack the new track
		 */
		void onTrackChanged(Track newTrack);
	}

	public BeaconModel(Context context) {
		_context = context;
		if (DEBUG) EstimoteSDK.enableDebugLogging(true);
	}

	/**
	 * Scanning is set up only when location data exists, because rooms and their beacons come from
	 * locations.
	 */
	public void setup() {
		if (ServiceContainer.getInstance()
				.getStorageModel()
				.isLocationDataAvailable()) _setupBeaconManager();
	}

	/**
	 * Set up beacon manager and start searching for beacons immediately
	 */
	protected void _setupBeaconManager() {
		// The manager is assigned before the Bluetooth checks, so it is non-null after any setup()
		// call, even when Bluetooth is missing or off.
		_beaconManager = new BeaconManager(_context);

		// If no bluetooth available, return
		if (!SystemRequirementsHelper.isBluetoothLeAvailable(_context)) {
			if (DEBUG) {
				Log.d(TAG, "Bluetooth Smart not available on this device.");
			}
			return;
		} else if (!SystemRequirementsHelper.isBluetoothEnabled(_context)) {
			if (DEBUG) {
				Log.d(TAG, "Bluetooth Smart available, but not enabled.");
			}
			return;
		}

		_beaconManager.setBackgroundScanPeriod(SCAN_PERIOD, WAIT_BETWEEN_SCANS);
		_beaconManager.setRangingListener((BeaconManager.BeaconRangingListener) (beaconRegion, beacons) -> {
			if (beacons.size() == 0 && DEBUG) {
				Log.d(TAG, "Beacons have been ranged, no beacons found.");
			} else if (DEBUG){
				Log.d(TAG, "Found beacons: " + beacons);
			}

			// Every ranging result replaces the previous list, including an empty one. An empty
			// scan leaves _currentTrack unchanged, because tracks are re-evaluated only when
			// beacons were found.
			_beacons = beacons;
			if (beacons.size() > 0) _onBeaconsDiscovered();
		});

		startDetection();
	}

	/**
	 * Enable or disable callbacks on changes to the bluetooth connection
	 * @param enabled whether to enable or disable
	 */
	public void setBluetoothCallbacksEnabled(boolean enabled) {
		if (enabled) {
			_bluetoothChangeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
						final int bluetoothState = intent.getIntExtra(
								BluetoothAdapter.EXTRA_STATE,
								-1);
						// STATE_ON reruns setup, which builds a new manager and starts ranging.
						// STATE_OFF stops ranging and disconnects a manager that setup made.
						// Intermediate states and a missing extra (-1) are ignored.
						switch (bluetoothState) {
							case BluetoothAdapter.STATE_ON:
								setup();
								break;
							case BluetoothAdapter.STATE_OFF:
								if (_beaconManager == null) break;
								stopDetection();
								disconnect();
								break;
						}
					}
				}
			};
			_context.registerReceiver(_bluetoothChangeReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED));
		} else {
			if (_bluetoothChangeReceiver == null) {
				Log.e(TAG, "Requested disabling of bluetooth callbacks, but there were none registered.");
				return;
			}
			_context.unregisterReceiver(_bluetoothChangeReceiver);
		}
	}

	/**
	 * Called internally when Beacons have been discovered to check
	 * whether the user is still on the same track.
	 */
	protected void _onBeaconsDiscovered() {
		Beacon nearestBeacon = getNearestBeacon();
		Track newTrack = findTrackByBeacon(nearestBeacon);
		// Listeners hear only about a track that differs from the current one. When no track
		// matches, the current track is kept.
		if (newTrack == null) {
			Log.d(TAG, "No track found.");
		} else if (!newTrack.equals(_currentTrack)) {
			_currentTrack = newTrack;
			Log.d(TAG, "You're now on track: " + _currentTrack.getName());
			notifyTrackChanged(_currentTrack);
		}

	}

	/**
	 * Check the list of beacons found and return the beacon
	 * that is closest to the user.
	 * @return the nearest beacon, or null if there are none.
	 */
	public Beacon getNearestBeacon() {
		if (_beacons == null || _beacons.size() == 0)
			return null;
		// A single beacon is returned without computing any distance.
		if (_beacons.size() == 1)
			return _beacons.get(0);

		// A negative accuracy means the distance is unknown. The first beacon then starts at 1000,
		// and later negative values are skipped. For example, accuracies [-1, 3.2, 0.8] pick index
		// 2, while all-negative accuracies keep index 0.
		double nearestDistance = RegionUtils.computeAccuracy(
				_beacons.get(0));
		if (nearestDistance < 0)
			nearestDistance = 1000;

		int nearestBeaconIndex = 0;
		for(int i = 1; i < _beacons.size(); ++i)
		{
			double distance = RegionUtils.computeAccuracy(
					_beacons.get(i));
			if (distance < nearestDistance && distance >= 0)
			{
				nearestDistance = distance;
				nearestBeaconIndex = i;
			}
		}
		return _beacons.get(nearestBeaconIndex);
	}

	/**
	 * Make the Beacon manager start detection of nearby beacons.
	 */
	public void startDetection() {
		// Ranging starts only after the connect callback fires, not when this method returns.
		_beaconManager.connect(() ->{
			_beaconManager.startRanging(ALL_ESTIMOTE_BEACONS);
		});
	}

	/**
	 * Make the beacon manager stop detecting nearby beacons
	 */
	public void stopDetection() {
		_beaconManager.stopRanging(ALL_ESTIMOTE_BEACONS);
	}

	/**
	 * Method to close the beacon manager, release related references, et cetera.
	 */
	public void disconnect() {
		_beaconManager.disconnect();
	}

	/**
	 * Find a room by its unique identifier.
	 * @param id the id of the room
	 * @param locations the list of the locations
	 * @return the room with the given id if found, null when not found.
	 */
	public static Room findRoomById(String id, Map<String, Location> locations) {
		Room result = null;
		for (Map.Entry<String, Location> entry : locations.entrySet()) {
			// The first location whose rooms contain the id wins, following the map's iteration
			// order.
			if (entry.getValue().getRooms().containsKey(id)) {
				result = entry.getValue().getRooms().get(id);
				break;
			}
		}
		return result;
	}

	/**
	 * Find a room based on a beacon.
	 * Loop through the locations, rooms and beacons to see which ones match.
	 * @param beacon to find a room for.
	 * @return the found room.
	 */
	public Room findRoomByBeacon(Beacon beacon) {
		Map<String, Location> locations = ServiceContainer.getInstance()
				.getStorageModel()
				.getLocations();
		for (Map.Entry<String, Location> locEntry : locations.entrySet()) {
			Location location = locEntry.getValue();
			Map<String, Room> rooms = location.getRooms();

			for (Map.Entry<String, Room> roomEntry : rooms.entrySet()) {
				Room room = roomEntry.getValue();

				for (BeaconData data : room.getBeacons()) {
					// The first room holding beacon data equal to the beacon is returned. The
					// result is null when no room matches.
					if (data.equals(beacon))
						return roomEntry.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Finds the Track that is associated with the beacon.
	 * @param beacon the beacon
	 * @return the track associated with the beacon
	 */
	public Track findTrackByBeacon(Beacon beacon) {
		Room room = findRoomByBeacon(beacon);

		if (room == null)
			return null;

		List<Track> tracks = ServiceContainer.getInstance()
				.getStorageModel()
				.getTracks();
		for (Track track : tracks) {
			// Only a track in this room dated today qualifies. When several do, the first one in
			// storage order wins.
			if (track.getRoomId() != null &&
					track.getRoomId()
					.equals(room.getId()) && track.getDate() != null &&
					Utils.isDateToday(track.getDate())) return track;
		}
		return null;
	}

	/**
	 * Add a beacon listener to the list.
	 * @param listener the listener to add
	 */
	public void register(BeaconListener listener) {
		// The Bluetooth receiver is registered on the first listener and unregistered when the
		// last one leaves.
		if (_listeners.isEmpty()) setBluetoothCallbacksEnabled(true);
		_listeners.add(listener);
	}

	/**
	 * Remove a beacon listener from the list.
	 * @param listener the listener to remove
	 */
	public void unregister(BeaconListener listener) {
		_listeners.remove(listener);
		if (_listeners.isEmpty()) setBluetoothCallbacksEnabled(false);
	}

	/**
	 * Notify all the beacon listeners about a changed track.
	 * @param newTrack the new track
	 */
	public void notifyTrackChanged(Track newTrack) {
		for (BeaconListener listener : _listeners)
			listener.onTrackChanged(newTrack);
	}

	public Track getCurrentTrack() {
		return _currentTrack;
	}

	public void setCurrentTrack(Track track) {
		_currentTrack = track;
	}
}
