/*
 * Stores a downloaded JoindInModel event-data result in a StorageModel through setEventData, which
 * also starts a save, then calls the optional OnFetchedListener. On error it only logs, when DEBUG
 * is on, and forwards the message.
 */
package com.dratarel.conference.library.model;

import com.dratarel.conference.library.misc.Log;
import com.dratarel.conference.library.model.entity.EventData;

class FetchEventDataCallback implements JoindInModel.OnJoindInEventDataFetchListener {

    final StorageModel storageModel;
    final StorageModel.OnFetchedListener listener;

    FetchEventDataCallback(StorageModel storageModel, StorageModel.OnFetchedListener listener) {
        this.storageModel = storageModel;
        this.listener = listener;
    }

    @Override
    public void onSuccess(EventData result) {
        Log.v(StorageModel.TAG, "Event data successfully downloaded!");

        storageModel.setEventData(result);

        if (listener != null) {
            listener.onSuccess();
        }

        // Subscribers are refreshed after the caller's listener has run, and they see the new
        // event data because it was set first.
        storageModel._notifyListeners();
    }

    @Override
    public void onError(String message) {
        if (StorageModel.DEBUG) Log.e(StorageModel.TAG, "Could not download event data! " + message);

        if (listener != null) {
            listener.onError(message);
        }
    }
}
