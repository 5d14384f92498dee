/*
 * Holds the app's server settings (API endpoint, joind.in API endpoint and welcome text) and
 * refreshes them from a remote JSON document. The constructor loads them from bundled asset
 * properties chosen by environment, and any values saved in the "config" shared preferences take
 * precedence over those. refresh() fetches the document on a background task. _importConfig then
 * copies the three settings into fields and hands parsed event data, locations and tracks to the
 * storage model from ServiceContainer. Only a successful import writes the settings back to shared
 * preferences, so the next constructor call starts from them.
 */
package com.dratarel.conference.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.dratarel.conference.library.misc.Log;
import com.dratarel.conference.library.model.entity.BeaconData;
import com.dratarel.conference.library.model.entity.EventData;
import com.dratarel.conference.library.model.entity.Location;
import com.dratarel.conference.library.model.entity.Room;
import com.dratarel.conference.library.model.entity.Track;
import com.dratarel.utils.api.APIClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    private static final boolean DEBUG = Constants.DEBUG;
    private static final String TAG = Config.class.getName();
    private Context _context;
    private String _apiEndpoint;
    private String _joindInApiEndpoint;
    private String _welcomeText;
    /**
     * Read only from the asset properties, never from shared preferences or the fetched JSON;
     * refresh formats it with the app's version name.
     */
    private String _configURL;

    /**
     * Called on the main thread with true only when the fetch, the import and the save all got
     * through; it is not called at all for a cancelled refresh.
     */
    public interface OnConfigRefreshCompleteListener {
        void onConfigRefreshComplete(boolean success);
    }

    /**
     * Loads synchronously, touching assets and shared preferences on the calling thread, and
     * throws RuntimeException when config/config.properties can't be opened or read.
     */
    public Config(Context context) {
        this._context = context;
        _loadConfigurationFromDisk();
    }

    public String getJoindInApiEndpoint() {
        return this._joindInApiEndpoint;
    }

    public String getAPIEndpoint() {
        return this._apiEndpoint;
    }

    public String getWelcomeText() {
        return this._welcomeText;
    }

    /**
     * Each of the three settings is replaced only when its key is present, with one trailing slash
     * removed, so an absent key keeps the current value. Event data is always stored, locations
     * and tracks only when their keys exist, and tracks only when Utils returns a non-null list.
     * Returns false only for a JSONException raised here; _parseEventData and _parseLocations
     * catch their own and return null, which is still passed to the storage model.
     */
    protected boolean _importConfig(JSONObject jsonConfig) {
        try {
            if (jsonConfig.has("apiEndpoint")) {
                this._apiEndpoint = _trimSlashes(jsonConfig.getString("apiEndpoint"));
            }
            if (jsonConfig.has("joindInApiEndpoint")) {
                this._joindInApiEndpoint = _trimSlashes(jsonConfig.getString("joindInApiEndpoint"));
            }
            if (jsonConfig.has("welcomeText")) {
                this._welcomeText = _trimSlashes(jsonConfig.getString("welcomeText"));
            }
            EventData eventData = _parseEventData(jsonConfig);
            ServiceContainer.getInstance().getStorageModel().setEventData(eventData);
            if (jsonConfig.has("locations")) {
                Map<String, Location> locations = _parseLocations(jsonConfig.getJSONObject("locations"));
                ServiceContainer.getInstance().getStorageModel().setLocations(locations);
            }
            if (jsonConfig.has("tracks")) {
                List<Track> tracks = Utils.parseTracksFromJson(jsonConfig.getJSONObject("tracks"));
                if (tracks != null) {
                    ServiceContainer.getInstance().getStorageModel().setTracks(tracks);
                }
            }
            return true;
        } catch (JSONException e) {
            Log.w(TAG, "Exception occurred while importing configuration.", e);
            return false;
        }
    }

    /**
     * Starts from defaults, with start and end both at the current time and a generic name, then
     * overrides each field whose key exists; the participation URL and participating flag are
     * never read from JSON. For example, JSON with only an eventName yields that name with start
     * and end both at now. Any JSONException, such as a joindInId that can't be read as an int,
     * returns null rather than partial data.
     */
    private EventData _parseEventData(JSONObject jsonObject) {
        Date startDate = Calendar.getInstance().getTime();
        // A separate Date object with the same time, so the two defaults don't share one mutable
        // instance.
        Date endDate = new Date(startDate.getTime());
        String eventName = "Dratarel event";
        String eventDescription = "";
        String participationUrl = null;
        String practicalInfo = null;
        String pictureUrl = null;
        int joindInId = -1;
        boolean participating = false;
        try {
            if (jsonObject.has("startDate")) {
                String time = jsonObject.getString("startDate");
                startDate = Utils.parseEventDate(time);
            }
            if (jsonObject.has("endDate")) {
                String time = jsonObject.getString("endDate");
                endDate = Utils.parseEventDate(time);
            }
            if (jsonObject.has("eventName")) {
                eventName = jsonObject.getString("eventName");
            }
            if (jsonObject.has("description")) {
                eventDescription = jsonObject.getString("description");
            }
            if (jsonObject.has("joindInId")) {
                joindInId = jsonObject.getInt("joindInId");
            }
            if (jsonObject.has("practicalInfo")) {
                practicalInfo = jsonObject.getString("practicalInfo");
            }
            if (jsonObject.has("pictureUrl")) {
                pictureUrl = jsonObject.getString("pictureUrl");
            }
            return new EventData(eventName, eventDescription, startDate, endDate, 0, participationUrl, participating, joindInId, practicalInfo, pictureUrl);
        } catch (JSONException e) {
            if (DEBUG) {
                Log.e(TAG, "Unable to parse event info.", e);
            }
            return null;
        }
    }

    /**
     * Builds a map keyed by location key, each Location holding Rooms keyed by room key. Every
     * location needs name, latitude, longitude and rooms, every room a name, and every beacon
     * UUID, major and minor; only beacons may be absent, which gives an empty list. For example
     * {"hall":{"name":"Hall","latitude":1,"longitude":2,"rooms":{"r1":{"name":"Room 1"}}}} gives
     * location "hall" with one room "r1" and no beacons. One missing field makes the whole result
     * null, not a partial map.
     */
    private Map<String, Location> _parseLocations(JSONObject locationsObject) {
        Map<String, Location> locations = new HashMap<>();
        try {
            Iterator<String> iter = locationsObject.keys();
            while (iter.hasNext()) {
                String locKey = iter.next();
                String locationName = locationsObject.getJSONObject(locKey).getString("name");
                double locLat = locationsObject.getJSONObject(locKey).getDouble("latitude");
                double locLong = locationsObject.getJSONObject(locKey).getDouble("longitude");
                JSONObject roomsObject = locationsObject.getJSONObject(locKey).getJSONObject("rooms");
                Map<String, Room> rooms = new HashMap<>();
                Iterator<String> it = roomsObject.keys();
                while (it.hasNext()) {
                    String roomKey = it.next();
                    String roomName = roomsObject.getJSONObject(roomKey).getString("name");
                    JSONArray beaconsArray = null;
                    if (roomsObject.getJSONObject(roomKey).has("beacons")) {
                        beaconsArray = roomsObject.getJSONObject(roomKey).getJSONArray("beacons");
                    }
                    List<BeaconData> roomBeacons = new ArrayList<>();
                    if (beaconsArray != null) {
                        for (int k = 0; k < beaconsArray.length(); k++) {
                            JSONObject beaconObject = beaconsArray.getJSONObject(k);
                            String uuid = beaconObject.getString("UUID");
                            int majorVersion = beaconObject.getInt("major");
                            int minorVersion = beaconObject.getInt("minor");
                            roomBeacons.add(new BeaconData(uuid, majorVersion, minorVersion));
                        }
                    }
                    Room room = new Room(roomKey, roomName, roomBeacons);
                    rooms.put(roomKey, room);
                }
                Location location = new Location(locKey, locationName, rooms, locLat, locLong);
                locations.put(locKey, location);
            }
            return locations;
        } catch (JSONException e) {
            Log.w(TAG, "Can't parse locations", e);
            return null;
        }
    }

    /**
     * config.properties is read first, then local.properties is loaded into the same Properties,
     * so its keys override matching ones. Keys carry the environment as a prefix, e.g.
     * production.apiEndpoint. For the three settings a value saved in shared preferences wins over
     * the asset value.
     */
    private void _loadConfigurationFromDisk() {
        Properties properties = new Properties();
        try {
            InputStream input = this._context.getAssets().open("config/config.properties");
            properties.load(input);
            input.close();
            try {
                InputStream localInput = this._context.getAssets().open("config/local.properties");
                properties.load(localInput);
                localInput.close();
            } catch (IOException e) {
                // local overrides are optional
            }
            String env = _getEnvironment() + ".";
            this._configURL = properties.getProperty(env + "configURL");
            this._apiEndpoint = _getSharedPreferences().getString("apiEndpoint", properties.getProperty(env + "apiEndpoint"));
            this._joindInApiEndpoint = _getSharedPreferences().getString("joindInApiEndpoint", properties.getProperty(env + "joindInApiEndpoint"));
            this._welcomeText = _getSharedPreferences().getString("welcomeText", properties.getProperty(env + "welcomeText"));
            if (DEBUG) {
                Log.d(TAG, "Current config is: ENV: " + env + "; API: " + this._apiEndpoint + "; JoindIn: " + this._joindInApiEndpoint);
                Log.d(TAG, "Welcome text: " + this._welcomeText);
            }
        } catch (IOException e) {
            // A base file that fails to open or load ends construction with an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes at most one trailing slash: "a/b/" becomes "a/b", but "a//" becomes "a/". It is
     * applied to welcomeText too.
     */
    private String _trimSlashes(String url) {
        if (url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Looked up on each call; the same "config" file is read at load time and written by
     * _writeConfigurationToDisk.
     */
    private SharedPreferences _getSharedPreferences() {
        return this._context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory preferences at once and writes the file asynchronously. A null
     * field is stored as a removal of that key, so the next load falls back to the asset value.
     */
    private void _writeConfigurationToDisk() {
        SharedPreferences.Editor editor = _getSharedPreferences().edit();
        editor.putString("apiEndpoint", this._apiEndpoint);
        editor.putString("joindInApiEndpoint", this._joindInApiEndpoint);
        editor.putString("welcomeText", this._welcomeText);
        editor.apply();
    }

    /**
     * Read again on every construction; the "environment" value chooses the key prefix used by
     * _loadConfigurationFromDisk.
     */
    private String _getEnvironment() {
        Properties properties = new Properties();
        try {
            InputStream input = this._context.getAssets().open("config/env.properties");
            properties.load(input);
            input.close();
        } catch (IOException e) {
            // without env.properties the production environment is used
        }
        return properties.getProperty("environment", "production");
    }

    /**
     * Returns the started task so the caller can cancel it. It must be called on the main thread,
     * as AsyncTask.execute requires. If the task is cancelled, AsyncTask skips onPostExecute, so
     * the listener is not told.
     */
    public AsyncTask<?, ?, ?> refresh(final OnConfigRefreshCompleteListener onConfigRefreshCompleteListener) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    PackageInfo pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
                    String version = pInfo.versionName;
                    // configURL is used as a format pattern with the version name as its only
                    // argument; a null configURL throws here and the catch below reports false.
                    String url = String.format(_configURL, version);
                    Log.d(TAG, "Retrieving config from: " + url);
                    APIClient client = new APIClient(url);
                    JSONObject response = client.get(null);
                    // Checked after the fetch, so a refresh cancelled in the meantime changes
                    // neither the settings nor the storage model.
                    if (isCancelled()) {
                        return false;
                    }
                    // Only a fully successful import is persisted to shared preferences, and a
                    // failed one is reported as a failed refresh.
                    if (!_importConfig(response)) {
                        return false;
                    }
                    _writeConfigurationToDisk();
                    Log.d(TAG, "Successfully synced configuration");
                    Log.d(TAG, "Synced config is: " + _apiEndpoint + "; " + _joindInApiEndpoint);
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, "Exception occured while syncing configuration", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread; the listener passed to refresh must not be null.
                onConfigRefreshCompleteListener.onConfigRefreshComplete(result);
            }
        };
        task.execute();
        return task;
    }
}
