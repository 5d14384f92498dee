/*
 * Lists the talks of one track, sorted with TalkComparator, in a RecyclerView. onCreate picks the
 * talk list from the track name passed in the arguments. onCreateView sorts that list and binds a
 * TalkAdapter to it, or shows a progress circle when track data is not yet available.
 */
package com.dratarel.conference.library.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dratarel.conference.library.R;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.adapter.TalkAdapter;
import com.dratarel.conference.library.misc.TalkComparator;
import com.dratarel.conference.library.model.entity.Talk;
import com.dratarel.conference.library.model.entity.Track;
import com.dratarel.conference.library.widgets.ProgressCircle;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TracksFragment extends Fragment {

    private List<Talk> _talks;

    private static final String PROPERTY_TRACK_NAME = "track_name";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle, otherwise this call throws
        // NullPointerException.
        String trackName = args.getString(PROPERTY_TRACK_NAME);

        // When no name is passed, _talks comes from this placeholder track; all talks are used
        // only when a named lookup returns null.
        Track track = new Track("All tracks", null, "", 0, new Date());
        if (trackName != null) {
            track = ServiceContainer.getInstance().getStorageModel().getTrackByName(trackName);
        }

        _talks = track == null ?
                ServiceContainer.getInstance().getStorageModel().getAllTalks() :
                track.getTalks();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_track, container, false);

        Context context = ServiceContainer.getInstance().getContext();

        boolean isTracksDataAvailable = ServiceContainer.getInstance()
                .getStorageModel()
                .isTracksDataAvailable();
        if (isTracksDataAvailable) {
            // The sort is done in place, reordering the list object chosen in onCreate.
            Collections.sort(_talks, new TalkComparator());
            RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            list.setLayoutManager(linearLayoutManager);

            TalkAdapter adapter = new TalkAdapter(_talks);
            list.setAdapter(adapter);
            // The list is made visible only in this branch.
            list.setVisibility(View.VISIBLE);
        } else {
            // Without track data the spinner is appended to the layout, and no adapter is set on
            // the list.
            ProgressCircle progressCircle = new ProgressCircle(context);
            view.addView(progressCircle.getView());
        }

        return view;
    }
}
