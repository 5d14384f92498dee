/*
 * Keeps one process-wide set of services and creates the config, API clients and models only when
 * first asked, returning the same object after that. setupInstance must run before getInstance,
 * which returns null until then. Calling setupInstance again replaces the container and drops
 * every cached object. Getters build their dependencies through other getters, so the sync manager
 * shares the storage model and config, and both API clients share the config.
 */
package com.dratarel.conference.library;

import android.content.Context;

import com.dratarel.conference.library.api.ConferenceAPIClient;
import com.dratarel.conference.library.api.JoindInAPIClient;
import com.dratarel.conference.library.model.BeaconModel;
import com.dratarel.conference.library.model.CardsModel;
import com.dratarel.conference.library.model.JoindInModel;
import com.dratarel.conference.library.model.OAuthModel;
import com.dratarel.conference.library.model.StorageModel;
import com.dratarel.conference.library.model.SyncManager;

public class ServiceContainer {
    private static ServiceContainer _instance = null;

    /**
     * Handed to Config, BeaconModel and CardsModel when they are created.
     */
    private final Context _context;

    private Config _config;

    private JoindInAPIClient _joindInApiClient;
    private JoindInModel _joindInModel;

    private ConferenceAPIClient _conferenceApiClient;

    private StorageModel _storageModel;

    private OAuthModel _oauthModel;

    private SyncManager _syncManager;

    private BeaconModel _beaconModel;

    private CardsModel _cardsModel;

    protected ServiceContainer(Context context) {
        _context = context;
    }

    public static void setupInstance(Context context) {
        _instance = new ServiceContainer(context);
    }

    public static ServiceContainer getInstance() {
        return _instance;
    }

    public Context getContext() {
        return _context;
    }

    public Config getConfig() {
        // Created on first call and kept in the field, so every caller shares one Config.
        if (_config == null) {
            _config = new Config(getContext());
        }

        return _config;
    }

    public JoindInAPIClient getJoindInApiClient() {
        if (_joindInApiClient == null) {
            _joindInApiClient = new JoindInAPIClient(getConfig());
        }
        return _joindInApiClient;
    }

    public JoindInModel getJoindInModel() {
        if (_joindInModel == null) {
            // Asking for the model first creates the JoindIn client, which in turn creates the
            // config if needed.
            _joindInModel = new JoindInModel(getJoindInApiClient());
        }
        return _joindInModel;
    }

    public StorageModel getStorageModel() {
        if (_storageModel == null) {
            _storageModel = new StorageModel();
        }
        return _storageModel;
    }

    public OAuthModel getOAuthModel() {
        if (_oauthModel == null) {
            _oauthModel = new OAuthModel();
        }
        return _oauthModel;
    }

    public SyncManager getSyncManager() {
        if (_syncManager == null) {
            // Takes the shared storage model and config, so syncing works on the same data that
            // MainActivity loads and observes.
            _syncManager = new SyncManager(getStorageModel(), getConfig());
        }
        return _syncManager;
    }

    public ConferenceAPIClient getConferenceAPIClient() {
        if (_conferenceApiClient == null) {
            _conferenceApiClient = new ConferenceAPIClient(getConfig());
        }
        return _conferenceApiClient;
    }

    public BeaconModel getBeaconModel() {
        if (_beaconModel == null) {
            _beaconModel = new BeaconModel(getContext());
        }
        return _beaconModel;
    }

    public CardsModel getCardsModel() {
        if (_cardsModel == null) {
            _cardsModel = new CardsModel(getContext());
        }
        return _cardsModel;
    }
}
