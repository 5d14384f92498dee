/*
 * Marks or unmarks the user as attending the stored event on joind.in. attendEvent checks the
 * event data on the caller's thread, then does the HTTP call in an AsyncTask, whose onPostExecute
 * runs on the main thread. There it updates the event's attending flag and tells the listener. The
 * listener is called in every outcome, so it must not be null.
 */
package com.dratarel.conference.library.model;

import android.os.AsyncTask;

import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.api.JoindInAPIClient;
import com.dratarel.conference.library.model.entity.EventData;

/**
 * The event as joind.in knows it. Requests run off the main thread, and listeners hear back on it.
 */
public class JoindInModel {

    public interface OnJoindInEventDataFetchListener {
        void onSuccess(EventData result);
        void onError(String message);
    }

    public interface OnJoindInEventAttendListener {
        void onSuccess();
        void onError(String message);
    }

    /**
     * Does the requests for attendEvent: post when attending, delete when leaving.
     */
    private final JoindInAPIClient _client;

    public JoindInModel(JoindInAPIClient client) {
        _client = client;
    }

    /**
     * POSTs (attend) or DELETEs (stop attending) the event's attending resource on joind.in, and on
     * success marks the event data.
     */
    public void attendEvent(final boolean attend, final OnJoindInEventAttendListener listener) {
        final EventData eventData = ServiceContainer.getInstance().getStorageModel().getEventData();
        // A joind.in id of -1 means the event has no entry there. The listener then hears onError
        // right away, on the caller's thread, and no request is sent.
        if (eventData == null || eventData.getJoindInId() == -1) {
            listener.onError("The event is not known to joind.in.");
            return;
        }
        // For joind.in id 7 this is "events/7/attending".
        final String path = "events/" + eventData.getJoindInId() + "/attending";
        final String endpoint = ServiceContainer.getInstance().getConfig().getJoindInApiEndpoint();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                if (attend) {
                    return _client.post(path, null) != null;
                }
                int status = _client.delete(endpoint + "/" + path);
                // Only a 2xx status counts: 204 succeeds, while 401 or 404 go to onError.
                return status >= 200 && status < 300;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The attending flag is set only after the request succeeds, on the EventData read
                // at the start of the call.
                if (success) {
                    eventData.setAttending(attend);
                    listener.onSuccess();
                } else {
                    listener.onError("joind.in did not take the request.");
                }
            }
        }.execute();
    }
}
