/*
 * Keeps the conference's event data, tracks and locations in memory, stores them as JSON in a
 * private SharedPreferences file, and derives talk lists from the tracks. Each setter replaces its
 * field and then starts an asynchronous save of all three fields. load reads them back on a worker
 * thread and then notifies refresh subscribers on the main thread. A Handler re-notifies
 * subscribers every REFRESH_RATE_SECONDS while any are registered, and subscribe restarts that
 * timer. getCurrentTalks and getUpcomingTalks filter getAllTalks against the current time; with
 * DEBUG on, they first move every talk's start to today.
 */
package com.dratarel.conference.library.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.dratarel.conference.library.Constants;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.Utils;
import com.dratarel.conference.library.misc.Log;
import com.dratarel.conference.library.model.entity.EventData;
import com.dratarel.conference.library.model.entity.Location;
import com.dratarel.conference.library.model.entity.Talk;
import com.dratarel.conference.library.model.entity.Track;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StorageModel {

    /**
     * Called by the periodic timer, after load finishes, and after a successful event-data
     * download.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnFetchedListener {
        void onSuccess();
        void onError(String message);
      
    }

    /**
     * Called from onPostExecute of save or load, so it runs on the main thread, even if the
     * background work threw.
     */
    public interface OnSerializationDoneListener {
        void onDone();

    }

    static boolean DEBUG = Constants.DEBUG;

    static String TAG = StorageModel.class.getName();

    protected static final String PROPERTY_STORAGE_EVENT_DATA = "event_data";
    protected static final String PROPERTY_STORAGE_EVENT_TRACKS = "event_tracks";
    protected static final String PROPERTY_STORAGE_EVENT_LOCATIONS = "event_locations";
    /**
     * Name of the SharedPreferences file; the three data keys above are stored inside it.
     */
    protected static final String PROPERTY_STORAGE_OBJECT = "storage_data";

    protected static final String PROPERTY_CACHE_LAST_FLUSH = "cache_flush_date";
    protected static final int FLUSH_AFTER_DAYS = 60;
    /**
     * Multiplied by 1000 for Handler delays, so subscribers are refreshed every 120000 ms.
     */
    protected static final int REFRESH_RATE_SECONDS = 120;


    private List<OnRefreshListener> _listeners = new ArrayList<StorageModel.OnRefreshListener>();

    private EventData _eventData = null;
    /**
     * Starts as an empty list, not null, so isTracksDataAvailable is true before any data is
     * loaded.
     */
    private List<Track> _tracks = new ArrayList<Track>();
    private Map<String, Location> _locations = null;


    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the model must be
     * built on a thread that has one, such as the main thread.
     */
    public StorageModel() {
        _startHandler();
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor calls _startHandler.
     */
    private Handler _handler = new Handler();


    /**
     * The first tick fires one full period after the call, not immediately.
     */
    private void _startHandler() {
        _handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                _notifyListeners();
                // The loop re-posts itself only while someone is subscribed; if the list is empty
                // at a tick, the timer stops until subscribe starts it again.
                if(_listeners != null && _listeners.size() > 0) {
                    _handler.postDelayed(this, REFRESH_RATE_SECONDS * 1000);
                }
            }
        }, REFRESH_RATE_SECONDS * 1000);
    }

    /* Fetching */
    public void fetchEventData(final OnFetchedListener listener) {

        Log.v(TAG, "Starting to fetch event data...");

        // A given listener always gets onError, synchronously, before this method returns. Callers
        // go on from onError, not onSuccess.
        if (listener != null) listener.onError("Joind.in integration is disabled!");
    }

    /**
     * Persists at once with no completion callback; the write finishes later on a worker thread.
     */
    public void setEventData(EventData eventData) {
        _eventData = eventData;

        save(null);
    }

    public EventData getEventData() {
        return _eventData;
    }

    public void setTracks(List<Track> tracks) {
        
        _tracks = tracks;
        // End dates are computed before saving, so the stored JSON already contains them.
        _calculateEndDates();
        save(null);
    }

    public void setLocations(Map<String, Location> locations) {
        _locations = locations;
        save(null);
    }
    
    public Map<String,Location> getLocations() {
        return _locations;
    }

    /**
     * Builds a new flat list in track order, joining each track's talks; it returns an empty list,
     * never null.
     */
    public List<Talk> getAllTalks() {
        List<Talk> result = new ArrayList<Talk>();

        if (_tracks != null) {
            for (int i = 0; i < _tracks.size(); i++) {
                result.addAll(_tracks.get(i).getTalks());
            }
        }

        return result;
    }

    /**
     * Linear search over all talks, returning the first whose id equals talkId, or null if none
     * does.
     */
    public Talk getTalkById(String talkId) {
        if (_tracks != null) {
            List<Talk> talks = getAllTalks();

            for (int i = 0; i < talks.size(); i++) {
                if (talks.get(i).getId().equals(talkId)) {
                    return talks.get(i);
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Sets each talk's end to its start plus its duration in minutes; a talk with no start gets a
     * null end.
     */
    private void _calculateEndDates() {
        if (_tracks != null) {
            for (Track track : _tracks) {
                for (Talk talk : track.getTalks()) {
                    Date startDate = talk.getStartDate();
                    if (startDate == null) {
                        talk.setEndDate(null);
                        continue;
                    }
                    Calendar endDate = Calendar.getInstance();
                    endDate.setTime(startDate);
                    Integer duration = talk.getDuration();
                    // A missing or zero duration counts as 60 minutes, so a 09:00 start with no
                    // duration ends at 10:00.
                    if (duration == null || duration == 0) {
                        duration = 60;
                    }
                    endDate.add(Calendar.MINUTE, duration);
                    talk.setEndDate(endDate.getTime());                    
                }
            }
        }
    }

    public List<Talk> getCurrentTalks() {

        List<Talk> talks = getAllTalks();

        // Debug mode keeps each talk's time of day but moves its date to today: a talk at 14:30 on
        // any day becomes 14:30 today. End dates are then recalculated from the tracks.
        if (DEBUG) {
            for (Talk talk : talks) {
                Date startDate = talk.getStartDate();
                
                if (startDate == null) {
                    continue;
                }

                Calendar calendarStart = Calendar.getInstance();
                Calendar today = Calendar.getInstance();
                calendarStart.setTime(startDate);
                calendarStart.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

                talk.setStartDate(calendarStart.getTime());
            }
            _calculateEndDates();
        }

        Iterator<Talk> iter = talks.iterator();

        while (iter.hasNext()) {
            Talk talk = iter.next();

            Date now = Calendar.getInstance().getTime();
            Date startDate = talk.getStartDate();
            // Talks without a start date are skipped by the loop and so stay in the result.
            if (startDate == null) {
                continue;
            }

            // Both bounds are strict: for a talk from 10:00 to 10:45 it is kept at 10:30, but
            // removed at exactly 10:00 or 10:45.
            if (now.after(talk.getStartDate()) && now.before(talk.getEndDate())) {
                // Current talk.
                continue;
            } else {
                iter.remove();
            }
        }

        return talks;
    }

    /**
     * Returns the talks not yet started that share the earliest start time, or null when there are
     * none or the earliest is not today.
     */
    public List<Talk> getUpcomingTalks() {
        List<Talk> talks = getAllTalks();

        if (talks == null) {
            return null;
        }

        if (DEBUG) {
            for (Talk talk : talks) {
                Date startDate = talk.getStartDate();

                if (startDate == null) {
                    continue;
                }
                
                Calendar calendarStart = Calendar.getInstance();
                Calendar today = Calendar.getInstance();
                calendarStart.setTime(startDate);
                calendarStart.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

                talk.setStartDate(calendarStart.getTime());
            }
            _calculateEndDates();
        }

        Iterator<Talk> iter = talks.iterator();

        while (iter.hasNext()) {
            Talk talk = iter.next();

            Date now = Calendar.getInstance().getTime();
            if (talk.getStartDate() == null) {
                continue;
            }
            // Any talk whose start has already passed is dropped, even if it is still running;
            // talks with no start date stay.
            if (now.after(talk.getStartDate())) {
                iter.remove();
            }
        }

        if (talks.size() <= 0) {
            return null;
        }

        // The comparator treats talks with no start date as equal to every talk, so where they end
        // up in the order is not defined.
        Collections.sort(talks, new TalkStartComparator());

        Date firstDate = talks.get(0).getStartDate();
        if (firstDate == null) {
            return null;
        }
        // Only today's schedule counts: if the next talk starts on a later day, the result is
        // null.
        if (!Utils.isDateToday(firstDate)) {
            return null;
        }

        // Lists of three talks or fewer are returned whole. Longer lists are cut to the leading
        // run that starts exactly at firstDate: with starts 11:00, 11:00, 11:30 and 12:00, the
        // scan stops at index 2 and two talks are returned.
        if (talks.size() > 3) {
            int i = 1;
            for (; i < talks.size(); i++) {
                Talk talk = talks.get(i);
                if (talk.getStartDate() == null) {
                    continue;
                }
                if (!talk.getStartDate().equals(firstDate)) {
                    break;
                }
            }

            // subList returns a view backed by the sorted list, not a separate copy.
            talks = talks.subList(0, i);
        }

        return talks;


    }

    public List<Track> getTracks() {
        // Returns the live list held by the model, not a copy.
        return _tracks;
    }

    public boolean isEventDataAvailable() {
        return _eventData != null;
    }

    public boolean isTracksDataAvailable() {
        // False only after setTracks(null), or after load reads a stored JSON null.
        return _tracks != null;
    }

    public boolean isLocationDataAvailable() {
        return _locations != null;
    }

    /* Subscribe, unsubscribe */
    public void subscribe(OnRefreshListener listener) {
        // A listener added twice is stored twice and is called twice per refresh.
        _listeners.add(listener);
        // Clears any pending tick before starting a new one, so only one timer loop runs and the
        // next refresh comes one full period after subscribing.
        _handler.removeCallbacksAndMessages(null);
        _startHandler();
    }

    public void unsubscribe(OnRefreshListener listener) {
        _listeners.remove(listener);
    }

    public void unsubscribeAll() {
        _listeners.clear();
    }

    /**
     * Notify all listeners of data update
     */
    final void _notifyListeners() {
        // onRefresh must not subscribe or unsubscribe, because the list is being walked by a
        // for-each loop while it is called.
        for (OnRefreshListener listener : _listeners) {
            listener.onRefresh();
        }
    }

    /* Serialization and deserialization */
    public synchronized void save(OnSerializationDoneListener listener) {
        // synchronized covers only creating and starting the task; the three fields are read
        // later, on the worker thread, at whatever values they hold then.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    SharedPreferences prefs = ServiceContainer
                            .getInstance()
                            .getContext()
                            .getSharedPreferences(PROPERTY_STORAGE_OBJECT, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    Gson gson = new Gson();
                    // Gson writes a null field as the JSON text null, so the key is always present
                    // after a save that gets this far.
                    String jsonEvent = gson.toJson(_eventData);

                    prefsEditor.putString(PROPERTY_STORAGE_EVENT_DATA, jsonEvent);


                    // Save tracks
                    String jsonTracks = gson.toJson(_tracks);
                    prefsEditor.putString(PROPERTY_STORAGE_EVENT_TRACKS, jsonTracks);

                    // Save locations
                    String jsonLocations = gson.toJson(_locations);
                    prefsEditor.putString(PROPERTY_STORAGE_EVENT_LOCATIONS, jsonLocations);

                    // apply updates the in-memory preferences at once and writes to disk
                    // asynchronously.
                    prefsEditor.apply();
                } catch (Exception e) {
                    if (DEBUG)
                        Log.e(TAG, "Error during saving: ", e);
                }
                // Any exception is logged only when DEBUG is on and is otherwise swallowed, so the
                // result is true even on failure.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DEBUG) Log.i(TAG, "Saved storage model to shared preferences");
                if (listener != null) listener.onDone();
            }
        };

        task.execute();
    }

    public synchronized void load(OnSerializationDoneListener listener) {
        // Each field is replaced only if its key exists; a missing key leaves the current
        // in-memory value untouched.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                try {
                    SharedPreferences prefs = ServiceContainer
                            .getInstance()
                            .getContext()
                            .getSharedPreferences(PROPERTY_STORAGE_OBJECT, Context.MODE_PRIVATE);

                    String jsonEvent = prefs.getString(PROPERTY_STORAGE_EVENT_DATA, null);

                    Gson gson = new Gson();

                    if (jsonEvent != null) {
                        _eventData = gson.fromJson(jsonEvent, EventData.class);
                        if (DEBUG)
                            Log.i(TAG, "Successfully loaded event data cache.");
                    }

                    // Tracks
                    String jsonTracks = prefs.getString(PROPERTY_STORAGE_EVENT_TRACKS, null);
                    if (jsonTracks != null) {
                        Type listType = new TypeToken<ArrayList<Track>>() {
                        }.getType();
                        // End dates are not recalculated here; talks keep the end dates that were
                        // stored in the JSON.
                        _tracks = gson.fromJson(jsonTracks, listType);

                        if (DEBUG) {
                            Log.i(TAG, "Successfully loaded tracks cache.");
                        }
                    }

                    // Locations
                    String jsonLocations = prefs.getString(PROPERTY_STORAGE_EVENT_LOCATIONS, null);
                    if (jsonLocations != null) {
                        Type listType = new TypeToken<Map<String, Location>>() {
                        }.getType();
                        _locations = gson.fromJson(jsonLocations, listType);

                        if (DEBUG)
                            Log.i(TAG, "Successfully loaded locations cache.");
                    }

                } catch (Exception e) {
                    if (DEBUG)
                        Log.e(TAG, "Error during loading: ", e);
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // Subscribers are refreshed, and the listener called, even when reading or parsing
                // failed.
                _notifyListeners();
                if (listener != null) listener.onDone();
            }
        };
        task.execute();

    }

    /* Sorters */
    public class TalkStartComparator implements Comparator<Talk> {

        @Override
        public int compare(Talk talk0, Talk talk1) {

            // If either start is null the talks compare as equal, so the comparison does not give
            // a consistent order.
            if (talk0.getStartDate() == null || talk1.getStartDate() == null) {
                return 0;
            }

            return talk0.getStartDate().compareTo(talk1.getStartDate());
        }

    }

    /**
     * Returns the first track whose name equals trackName ignoring case, or null if none matches.
     */
    public Track getTrackByName(String trackName) {
        if (_tracks != null) {
            for (int i = 0; i < _tracks.size(); i++) {
                if (_tracks.get(i).getName().equalsIgnoreCase(trackName)) {
                    return _tracks.get(i);
                }
            }
        } else {
            return null;
        }

        return null;
    }
}
