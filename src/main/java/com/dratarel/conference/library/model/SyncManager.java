/*
 * Runs one sync pass in a fixed order: fetch event data, refresh the Config, save the
 * StorageModel, then report completion. Each step is started from the previous step's callback, so
 * the steps run one after another. Neither a fetch error nor a failed config refresh stops the
 * chain. Because fetchEventData reports its error before returning, the config refresh starts
 * inside the call to sync.
 */
package com.dratarel.conference.library.model;

import com.dratarel.conference.library.Config;

public class SyncManager {
    public interface OnSyncCompleteListener {
        void onSyncComplete();
    }
    private StorageModel _storageModel;
    private Config _config;
    public SyncManager(StorageModel storageModel, Config config) {
        _storageModel = storageModel;
        _config = config;
    }

    public void sync(final OnSyncCompleteListener listener) {
        _fetchEvent(listener);
    }
    
    private void _fetchEvent(final OnSyncCompleteListener listener) {
        _storageModel.fetchEventData(new StorageModel.OnFetchedListener() {
            
            @Override
            public void onSuccess() {
                _syncConfig(listener);
            }
            
            @Override
            public void onError(String msg) {
                _syncConfig(listener);
            }
        
        });
    }
    
    private void _syncConfig(final OnSyncCompleteListener listener) {
        _config.refresh(new Config.OnConfigRefreshCompleteListener() {
            @Override
            public void onConfigRefreshComplete(boolean success) {
                // The success flag is ignored, so the model is saved either way.
                _save(listener);
            }
        });

    }
    
    private void _save(final OnSyncCompleteListener listener) {
        _storageModel.save(new StorageModel.OnSerializationDoneListener() {
            
            @Override
            public void onDone() {
               // Runs from save's onPostExecute, so completion is reported on the main thread.
               _onDone(listener); 
            }
        
        });
    }
    
    private void _onDone(final OnSyncCompleteListener listener) {
       if (listener != null) {
           listener.onSyncComplete();
       }
    }
}
