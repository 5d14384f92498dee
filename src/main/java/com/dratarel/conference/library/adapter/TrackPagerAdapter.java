/*
 * Supplies one TracksFragment page for an "All tracks" tab followed by one tab per stored track,
 * in the tracks' natural sort order. The title list is built once in the constructor from the
 * storage model, and getItem passes each page's title to its fragment as the track_name argument.
 */
package com.dratarel.conference.library.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.fragment.TracksFragment;
import com.dratarel.conference.library.model.entity.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackPagerAdapter extends FragmentPagerAdapter {

    private static final String PROPERTY_TRACK_NAME = "track_name";

    // Tab Titles
    private List<String> _pages;

    public TrackPagerAdapter(FragmentManager fm) {
        super(fm);
        _pages = new ArrayList<>();
        _pages.add("All tracks");
        // A null track list leaves only the "All tracks" page; Collections.sort reorders the list
        // returned by getTracks in place.
        List<Track> tracks = ServiceContainer.getInstance().getStorageModel().getTracks();
        if (tracks != null) {
            Collections.sort(tracks);
            for (Track track : tracks) {
                _pages.add(track.getName());
            }
        }
    }

    @Override
    public Fragment getItem(int i) {
        // Index 0 passes "All tracks" as its track name.
        Fragment frag = new TracksFragment();
        Bundle b = new Bundle();
        b.putString(PROPERTY_TRACK_NAME, _pages.get(i));
        frag.setArguments(b);
        return frag;
    }

    @Override
    public int getCount() {
        return _pages.size();
    }

    /**
     * Looks up a tab title ignoring case and returns the first matching index, or null when none
     * matches, so callers must check the result before unboxing it.
     */
    public Integer getPageByTrackName(String trackName) {
        for (int i = 0; i < _pages.size(); i++) {
            String page = _pages.get(i);
            if (page.equalsIgnoreCase(trackName)) return i;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return _pages.get(position);
    }
}
