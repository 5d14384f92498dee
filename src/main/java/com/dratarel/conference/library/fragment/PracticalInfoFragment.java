/*
 * Shows the event's practical information as HTML with clickable links, followed by one map tile
 * for each venue relevant to the rest of the schedule. If event data is not stored yet, it is
 * fetched first and the view is filled in from the callback, or an error dialog is shown. Venues
 * are chosen by dropping undated tracks, sorting the rest by date, keeping those not yet past and
 * mapping their room ids to locations. A link to the in-app schedule URL opens the schedule screen
 * instead of an outside app.
 */
package com.dratarel.conference.library.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratarel.conference.library.Constants;
import com.dratarel.conference.library.MainActivity;
import com.dratarel.conference.library.R;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.Utils;
import com.dratarel.conference.library.misc.Log;
import com.dratarel.conference.library.misc.TrackDateComparator;
import com.dratarel.conference.library.model.StorageModel;
import com.dratarel.conference.library.model.entity.EventData;
import com.dratarel.conference.library.model.entity.Location;
import com.dratarel.conference.library.model.entity.Track;
import com.dratarel.conference.library.widgets.MapTile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PracticalInfoFragment extends Fragment {
	private static final String TAG = PracticalInfoFragment.class.getName();
	private static final boolean DEBUG = Constants.DEBUG;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_practical_info, container, false);
		// The fresh view is passed in directly here, but the callback must use getView(), which is
		// null before onCreateView returns and after the view is destroyed; _refreshView checks
		// for that.
		if (ServiceContainer.getInstance().getStorageModel().isEventDataAvailable()) {
			_refreshView(view);
		} else {
			ServiceContainer.getInstance().getStorageModel().fetchEventData(
				new StorageModel.OnFetchedListener() {
					@Override
					public void onSuccess() {
						_refreshView(getView());
					}

					@Override
					public void onError(String msg) {
						_displayErrorDialog();
					}
				});
		}
		return view;
	}

	private void _refreshView(View view) {
		if (view == null) {
			if (DEBUG) {
				Log.e(TAG, "View is null when setting up view!");
			}
		} else {
			EventData eventData = ServiceContainer.getInstance().getStorageModel().getEventData();

			TextView practicalInfo = (TextView) view.findViewById(R.id.practical_info);
			// Without LinkMovementMethod, taps would never reach the ClickableSpans set in
			// makeLinksClickable.
			practicalInfo.setMovementMethod(LinkMovementMethod.getInstance());
			String infoString = eventData.getPracticalInfo();

			_setTextViewLinks(practicalInfo, infoString);
			// Tiles are appended to root_view, which _addMapToLayout casts to LinearLayout.
			_addMapToLayout(view.findViewById(R.id.root_view));
		}
	}

	private void _displayErrorDialog() {
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).
				setMessage(getString(R.string.error_no_connection)).
				setCancelable(true).
				setTitle("Error").
				setPositiveButton("OK", null).
				create();
		dialog.show();
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cast assumes the host is MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.setLoadingState(false);
			activity.setTitle(R.string.nav_practical);
		}
	}

	private void _addMapToLayout(View rootView) {
		List<Location> locations = _getRelevantLocations();
		if (locations.size() == 0) {
			return;
		}
		for (final Location location : locations) {
			String eventName = ServiceContainer.getInstance().getStorageModel().getEventData().getEventName();
			String mapText = getString(R.string.map_text, eventName, location.getName());
			final android.location.Location coordinates = new android.location.Location(location.getName());
			coordinates.setLatitude(location.getLatitude());
			coordinates.setLongitude(location.getLongitude());
			MapTile mapTile = new MapTile(getActivity(), mapText, coordinates, view -> {

				// Latitude 52.5, longitude 13.4 and name "Hall A" give
				// "geo:52.500000,13.400000?q=52.5,13.4(Hall A)"; Locale.ENGLISH keeps a dot as the
				// decimal separator in the first part.
				String url = String.format(Locale.ENGLISH, "geo:%f,%f", coordinates.getLatitude(), coordinates.getLongitude());
				url += "?q=" + coordinates.getLatitude() + "," + coordinates.getLongitude() + "(" + location.getName() + ")";

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The tile can be tapped after the fragment has detached, when getActivity()
				// returns null.
				if (getActivity() != null) {
					getActivity().startActivity(intent);
				}
			});
			((LinearLayout)rootView).addView(mapTile.getView());
		}
	}

	private List<Location> _getRelevantLocations() {
		List<Location> result = new ArrayList<>();

		if (!ServiceContainer.getInstance().getStorageModel().isTracksDataAvailable()) {
			return result;
		}

		// A copy, so removing undated tracks below leaves the stored list untouched.
		List<Track> tracks = new ArrayList<>(ServiceContainer.getInstance().getStorageModel().getTracks());

		if (tracks.size() <= 0) {
			if (DEBUG) {
				Log.w(TAG, "No tracks available.");
			}
			return result;
		}

		// Remove tracks without date
		Iterator<Track> iter = tracks.iterator();
		while (iter.hasNext()) {
			Track track = iter.next();
			if (track.getDate() == null) {
				iter.remove();
			}
		}

		if (tracks.size() <= 0) {
			return result;
		}

		// The branches below take the first element as the earliest track and the last as the
		// latest, relying on this comparator's order.
		Collections.sort(tracks, new TrackDateComparator());

		Date now = Calendar.getInstance().getTime();
		List<Track> relevantTracks = new ArrayList<>();

		// For tracks on days 1, 2 and 3: on day 1 or before, all three are kept; on day 3 or
		// later, only the last; on day 2, the tracks of days 2 and 3. A track dated today counts
		// even if its time has passed.
		if (now.before(tracks.get(0).getDate()) || Utils.isDateToday(tracks.get(0).getDate())) {
			relevantTracks.addAll(tracks);
		} else if (now.after(tracks.get(tracks.size() - 1).getDate()) || Utils.isDateToday(tracks.get(tracks.size() - 1).getDate())) {
			relevantTracks.add(tracks.get(tracks.size() - 1));
		} else {
			for (Track track : tracks) {
				if (Utils.isDateToday(track.getDate()) || now.before(track.getDate())) {
					relevantTracks.add(track);
				}
			}
		}

		if (relevantTracks.size() == 0) {
			if (DEBUG) {
				Log.w(TAG, "No relevant track found, map can't be displayed!");
			}
			return result;
		}

		// A set, so several tracks in the same venue give one tile; its iteration order sets the
		// tile order.
		Set<Location> relevantLocations = new HashSet<>();

		for(Track relevantTrack:relevantTracks) {
			String roomId = relevantTrack.getRoomId();
			Map<String, Location> locations = ServiceContainer.getInstance().getStorageModel().getLocations();
			// An empty location map ends the whole search with an empty result, even if some
			// tracks were already matched.
			if (locations == null || locations.size() <= 0) {
				if (DEBUG) {
					Log.w(TAG, "Locations are empty");
				}
				return result;
			}

			for (Map.Entry<String, Location> entry : locations.entrySet()) {
				Location location = entry.getValue();
				// The first location whose rooms contain the room id wins; a room id found in no
				// location adds nothing.
				if (location.getRooms().containsKey(roomId)) {
					relevantLocations.add(location);
					break;
				}
			}
		}

		result.addAll(relevantLocations);

		return result;
	}

	private void _setTextViewLinks(TextView textView, String text) {
		// Html.fromHtml turns anchors into URLSpans, and each one is swapped for a ClickableSpan
		// over the same range with the same flags.
		CharSequence sequence = Html.fromHtml(text);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (final URLSpan span : urls) {
			makeLinksClickable(strBuilder, span);
		}
		textView.setText(strBuilder);
	}

	protected void makeLinksClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				// The special URL is matched ignoring case; any other URL goes to whichever app
				// handles ACTION_VIEW for it.
				if (span.getURL().equalsIgnoreCase("app://schedule")) {
					// Change to schedule page
					((MainActivity)getActivity()).openFragment(new ScheduleFragment());
				} else {
					// Have the system open the url
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
					getActivity().startActivity(intent);
				}
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		// The URLSpan is removed only after the replacement is set, so the range keeps a single
		// clickable span.
		strBuilder.removeSpan(span);
	}

}
