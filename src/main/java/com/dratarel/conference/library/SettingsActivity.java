/*
 * Shows the settings screen, where the activity hosts a preference fragment built from the
 * settings XML and the up button finishes the activity. In onCreate the fragment removes user-only
 * options when nobody is logged in. In onViewCreated it wires click handlers for unattending the
 * event, logging out and restoring discarded cards. It enables each one only when the service
 * container's models report it applies. Each handler disables its preference once it has done its
 * work, and the unattend and logout handlers re-fetch event data through the storage model.
 */
package com.dratarel.conference.library;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dratarel.conference.library.model.JoindInModel;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // PreferenceFragment is a platform fragment, so it goes through getFragmentManager rather
        // than the support manager.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, new SettingsPreferenceFragment())
                .commit();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_settings));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, and the item is still passed to super, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public static class SettingsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            // The logout and event options are removed while nobody is logged in. Removed
            // preferences are no longer found by findPreference. This is why the lookups in
            // onViewCreated check for null.
            Preference logoutPreference = findPreference(Properties.PREFERENCE_KEY_LOG_OUT);
            PreferenceCategory userCategory = (PreferenceCategory)findPreference(Properties.PREFERENCE_KEY_GROUP_USER);
            PreferenceCategory eventCategory = (PreferenceCategory)findPreference(Properties.PREFERENCE_KEY_GROUP_EVENT);
            // isLoggedIn is read once here, so logging in while this screen is open does not bring
            // the removed options back.
            if (!ServiceContainer.getInstance().getOAuthModel().isLoggedIn()) {
                getPreferenceScreen().removePreference(eventCategory);
                userCategory.removePreference(logoutPreference);
            }
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            boolean loggedIn = ServiceContainer.getInstance().getOAuthModel().isLoggedIn();
            boolean evtAvailable = ServiceContainer.getInstance().getStorageModel().isEventDataAvailable();
            // Short-circuits, so getEventData is read only when event data is available.
            boolean userAttending = evtAvailable &&
                    ServiceContainer.getInstance().getStorageModel().getEventData().isAttending();
            Preference unattendPreference = findPreference(Properties.PREFERENCE_KEY_UNATTEND);
            if (unattendPreference != null) {
                // The attend call is made with false, which asks JoindIn to remove the user's
                // attendance.
                unattendPreference.setOnPreferenceClickListener(preference -> {
                    ServiceContainer.getInstance().getJoindInModel().attendEvent(false, new JoindInModel.OnJoindInEventAttendListener() {
                        @Override
                        public void onSuccess() {
                            // After success the option is disabled and event data is fetched again
                            // with no callback. getActivity is checked because the fragment may be
                            // detached by the time the call returns.
                            unattendPreference.setEnabled(false);
                            ServiceContainer.getInstance().getStorageModel().fetchEventData(null);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Succesfully unattended event", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Something went wrong, please try again later", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    return true;
                });
                // Enabled only when all three hold. It is never disabled here, so otherwise it
                // keeps the state set in the XML.
                if (evtAvailable && loggedIn && userAttending) {
                    unattendPreference.setEnabled(true);
                }
            }

            Preference logoutPreference = findPreference(Properties.PREFERENCE_KEY_LOG_OUT);
            if (logoutPreference != null) {
                logoutPreference.setOnPreferenceClickListener(preference -> {
                    // Both user options are disabled at once, and event data is re-fetched before
                    // the OAuth logout runs.
                    logoutPreference.setEnabled(false);
                    if (unattendPreference != null) {
                        unattendPreference.setEnabled(false);
                    }
                    ServiceContainer.getInstance().getStorageModel().fetchEventData(null);
                    ServiceContainer.getInstance().getOAuthModel().logOut();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Successfully logged out", Toast.LENGTH_SHORT).show();
                    }

                    return true;
                });
                if (loggedIn) {
                    logoutPreference.setEnabled(true);
                }
            }

            Preference discards = findPreference(Properties.PREFERENCE_KEY_DISCARDS);
            // Enabled only while CardsModel reports discarded cards. A click resets them and
            // disables the option until the screen is rebuilt.
            discards.setEnabled(ServiceContainer.getInstance().getCardsModel().hasDiscardedCards());
            discards.setOnPreferenceClickListener(preference -> {
                discards.setEnabled(false);
                ServiceContainer.getInstance().getCardsModel().resetDiscards();
                return true;
            });
        }
    }

}
