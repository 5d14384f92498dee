/*
 * Shows one talk: a toolbar screen that hands the launching intent's extras, such as the talk id
 * that CardsModel's Details action puts there, to TalkDetailFragment as its arguments. Up ends the
 * activity.
 */
package com.dratarel.conference.library;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dratarel.conference.library.fragment.TalkDetailFragment;

/**
 * Hosts TalkDetailFragment, which gets the intent's extras (the talk id) as its arguments. Up
 * closes the activity.
 */
public class TalkDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings layout is what this screen needs too: a toolbar over a content frame.
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar comes from the toolbar set just above, so the check only guards against a
        // theme that gives none.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            TalkDetailFragment fragment = new TalkDetailFragment();
            // If the intent carries no extras, the fragment gets null arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing, rather than navigating to a parent, goes back to whichever screen opened
            // this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
