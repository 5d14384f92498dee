/*
 * Hosts the main screen, where a bottom navigation bar swaps home, schedule and practical-info
 * fragments into one content frame and shows a progress bar on each switch. On creation it
 * subscribes to storage refreshes, then chains callbacks in order: config refresh, beacon setup,
 * cache load, then sync. The running flag, true between onResume and onPause, decides whether a
 * storage refresh redraws the home fragment at once or waits for the next resume. While resumed it
 * also listens for beacon track changes and offers a snackbar that opens that track's schedule.
 */
package com.dratarel.conference.library;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.dratarel.conference.library.fragment.HomeFragment;
import com.dratarel.conference.library.fragment.PracticalInfoFragment;
import com.dratarel.conference.library.fragment.ScheduleFragment;
import com.dratarel.conference.library.misc.Log;
import com.dratarel.conference.library.model.BeaconModel;
import com.dratarel.conference.library.model.StorageModel;
import com.dratarel.conference.library.model.entity.Track;
import com.dratarel.conference.library.widgets.BottomNavigationViewHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MainActivity extends AppCompatActivity
        implements StorageModel.OnRefreshListener, BeaconModel.BeaconListener {
    /**
     * Request code handed to the Play Services error dialog so the result of its recovery activity
     * can be told apart.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    /**
     * Ten seconds in milliseconds, passed to Snackbar as a custom duration instead of one of its
     * LENGTH_ constants.
     */
    private final static int SNACKBAR_SHOW_DURATION = 10 * 1000;
    private static final String TAG = MainActivity.class.getName();
    protected boolean running;
    private TabLayout _tabLayout;
    private BottomNavigationView _bottomNavigationView;
    /**
     * Set by onRefresh while paused and cleared in onResume before the deferred redraw, so that
     * redraw runs once.
     */
    private boolean _refreshOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before any view is inflated, so this comes before
        // super.onCreate and setContentView.
        setTheme(R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        _bottomNavigationView = findViewById(R.id.bottom_navigation);
        BottomNavigationViewHelper.disableShiftMode(_bottomNavigationView);
        // Each selection builds a new fragment instance, so switching tabs never reuses an earlier
        // fragment, and an unknown item id falls back to home.
        _bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            setLoadingState(true);
            Fragment frag = null;
            int id = item.getItemId();
            if (id == R.id.navigation_home) {
                frag = new HomeFragment();
            } else if (id == R.id.navigation_schedule) {
                frag = new ScheduleFragment();
            } else if (id == R.id.navigation_about) {
                frag = new PracticalInfoFragment();
            } else {
                frag = new HomeFragment();
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, frag)
                    .commit();
            // Returning true lets the bar mark the tapped item as selected.
            return true;
        });
        // Selecting home here fires the listener above, which commits the first fragment, so the
        // listener must be set before this call.
        _bottomNavigationView.setSelectedItemId(R.id.navigation_home);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        _tabLayout = findViewById(R.id.tabs);

        // From here on onRefresh can arrive while the activity is paused, which the running flag
        // handles.
        ServiceContainer.getInstance().getStorageModel().subscribe(this);

        // Beacon setup waits until the config refresh reports back and runs whatever the success
        // value is.
        _refreshConfig(success -> {
            ServiceContainer.getInstance().getBeaconModel().setup();
        });
    }

    /**
     * Goes through the navigation bar, so its listener swaps the fragment and the highlighted item
     * stays in step with the content.
     */
    protected void _selectFragment(@IdRes int item) {
        _bottomNavigationView.setSelectedItemId(item);
    }

    /**
     * ContentLoadingProgressBar delays showing and keeps a shown bar up for a minimum time, so
     * quick show and hide pairs may never flash.
     */
    public void setLoadingState(boolean shouldLoad) {
        ContentLoadingProgressBar progressBar = findViewById(R.id.progress);
        if (shouldLoad) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
    }

    public TabLayout getTabLayout() {
        return _tabLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onRefresh only redraws while this flag is true. It is set true here, before a refresh
        // flagged while paused is drawn, and false in onPause.
        running = true;

        if (_refreshOnResume) {
            _refreshOnResume = false;
            onRefresh();
        }

        // The returned result is not used here; the method acts through its toasts, dialog or
        // finish.
        _checkPlayServices();

        // Registered on every resume and removed in onPause, so track changes arrive only while
        // the screen is in front.
        ServiceContainer.getInstance().getBeaconModel().register(this);
    }

    /**
     * Returns true only on SUCCESS. A user-recoverable error shows a toast in debug builds or the
     * Play Services dialog otherwise. Any other error shows a toast and finishes the activity.
     */
    private boolean _checkPlayServices() {
        boolean success = true;
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                if (Constants.DEBUG) {
                    Toast.makeText(this, "No Play Services. Maps might not work.", Toast.LENGTH_LONG).show();
                } else {
                    _showErrorDialog(status);
                }
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            success = false;
        }

        return success;
    }

    private void _showErrorDialog(int code) {
        // Cancelling the dialog finishes the activity, so the user cannot carry on without
        // resolving the error.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES, dialogInterface -> finish());
        dialog.show();
    }

    @Override
    protected void onPause() {
        // Beacon callbacks are removed before running is cleared, so onTrackChanged is not called
        // after this pause begins.
        ServiceContainer.getInstance().getBeaconModel().unregister(this);
        running = false;
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // While paused only the flag is recorded, so several refreshes in a row become one redraw
        // at resume.
        if (!running) {
            _refreshOnResume = true;
            return;
        }

        Log.d(TAG, "Refreshing screen...");

        // Only the home fragment redraws; any other fragment in the frame ignores the refresh.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (frag != null && frag instanceof HomeFragment) {
            ((HomeFragment)frag).refreshData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            _openSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void _openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onTrackChanged(Track newTrack) {
        // The action button opens the schedule for the track the beacons reported.
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.content_frame),
                        getString(R.string.track_changed, newTrack.getName()),
                        SNACKBAR_SHOW_DURATION)
                .setAction(R.string.snackbar_action_open_schedule, view -> openTrackSchedule(newTrack))
                .setActionTextColor(getResources().getColor(R.color.snackbar_action));
        // The bottom margin becomes the navigation bar's height so the snackbar sits above the bar
        // rather than over it.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
        params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                _bottomNavigationView.getHeight()); // Little high but because it overflows bottomNavigation
        snackbar.getView().setLayoutParams(params);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_background));

        // snackbar_text is the design library's own id for the message view inside the snackbar.
        TextView snackbarText = snackbar.getView()
                .findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(getResources().getColor(R.color.snackbar_text));

        snackbar.show();
    }

    public void openTrackSchedule(Track track) {
        // Selecting schedule fires the listener, which commits a plain ScheduleFragment. The
        // transaction below then replaces it with the track's fragment, so this order must stay.
        _bottomNavigationView.setSelectedItemId(R.id.navigation_schedule);

        ScheduleFragment fragment = Track.getFragmentForSchedule(track);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }


    /**
     * The listener may be null. The cache load always follows it, whatever the refresh result.
     */
    private void _refreshConfig(Config.OnConfigRefreshCompleteListener listener) {
        Log.i(TAG, "Requesting configuration...");
        ServiceContainer.getInstance().getConfig().refresh(success -> {
            Log.i(TAG, "Configuration refreshed with result: " + success);
            if (listener != null) {
                listener.onConfigRefreshComplete(success);
            }

            _loadDataFromCache();
        });
    }

    protected void _loadDataFromCache() {
        // Syncing starts only after the storage model reports the cached data loaded.
        ServiceContainer.getInstance().getStorageModel().load(this::_syncData);
    }

    private void _syncData() {
        Log.v(TAG, "Starting to sync...");
        ServiceContainer.getInstance().getSyncManager().sync(() ->
                Log.i(TAG, "Syncing complete."));
    }

    /**
     * Unlike a tab switch, this changes neither the highlighted item nor the progress bar.
     */
    public void openFragment(Fragment frag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, frag)
                .commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Back from home leaves by the default behaviour, and back from any other fragment returns
        // to home.
        if (fragment != null && fragment instanceof HomeFragment) {
            super.onBackPressed();
        } else {
            _selectFragment(R.id.navigation_home);
        }
    }
}
