/*
 * Shows one page per track in a ViewPager bound to the host activity's shared TabLayout, and keeps
 * the beacon model's current track in step with the selected page. The starting page comes from a
 * track name in the fragment arguments when arguments exist, or else from the beacon model's
 * current track. Tabs are shown once the view exists and are cleared and hidden when it is
 * destroyed, because the TabLayout belongs to the activity and outlives this fragment.
 */
package com.dratarel.conference.library.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratarel.conference.library.MainActivity;
import com.dratarel.conference.library.R;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.adapter.TrackPagerAdapter;
import com.dratarel.conference.library.misc.Log;
import com.dratarel.conference.library.model.entity.Track;

import java.util.List;

public class ScheduleFragment extends Fragment implements ViewPager.OnPageChangeListener {
	private static final String TAG = ScheduleFragment.class.getName();
	private static final String STARTING_TRACK = "starting_track";
	ViewPager _viewPager;
	TrackPagerAdapter _pagerAdapter;
	TabLayout _tabLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_schedule, container, false);
		_viewPager = (ViewPager) view.findViewById(R.id.pager);
		_pagerAdapter = new TrackPagerAdapter(getChildFragmentManager());
		_tabLayout = ((MainActivity) getActivity()).getTabLayout();
		// The true argument makes the tabs follow adapter changes, so setting the adapter
		// afterwards still fills them.
		_tabLayout.setupWithViewPager(_viewPager, true);
		_viewPager.setAdapter(_pagerAdapter);
		_viewPager.addOnPageChangeListener(this);
		// Keeps up to ten pages on each side of the current one alive instead of recreating them
		// on swipe.
		_viewPager.setOffscreenPageLimit(10);

		Bundle b = getArguments();
		Track currentTrack = ServiceContainer.getInstance().getBeaconModel().getCurrentTrack();
		// When any arguments exist, the beacon track is ignored even if no starting track is set.
		// A name with no matching page gives null and leaves the pager on its first page.
		if (b != null) {
			String startingTrack = b.getString(STARTING_TRACK);
			if (startingTrack != null && startingTrack.length() > 0) {
				Integer pageNumber = _pagerAdapter.getPageByTrackName(startingTrack);
				if (pageNumber != null) {
					// The listener is already registered, so moving to any page other than the
					// first fires onPageSelected, which stores that page's track as current.
					_viewPager.setCurrentItem(pageNumber);
				}
			}
		} else if (currentTrack != null) {
			String trackName = currentTrack.getName();
			if (trackName != null && trackName.length() > 0) {
				Integer pageNumber = _pagerAdapter.getPageByTrackName(trackName);
				if (pageNumber != null) {
					_viewPager.setCurrentItem(pageNumber);
				}
			}
		}

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.setLoadingState(false);
			activity.setTitle(R.string.nav_schedule);
		}
		if (_tabLayout != null) {
			_tabLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (_tabLayout != null) {
			// Tabs are removed here because the activity's TabLayout would otherwise keep this
			// fragment's tabs after it is gone.
			_tabLayout.removeAllTabs();
			_tabLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		List<Track> trackList = ServiceContainer.getInstance().getStorageModel().getTracks();
		// Page titles are compared with track names ignoring case. If no track matches, only a
		// warning is logged and the current track is left unchanged.
		String currentTrackName = _pagerAdapter.getPageTitle(position).toString();
		boolean found = false;
		// The first track whose name matches wins.
		for (Track track : trackList) {
			if (track.getName().equalsIgnoreCase(currentTrackName)) {
				ServiceContainer.getInstance().getBeaconModel().setCurrentTrack(track);
				found = true;
				break;
			}
		}
		if (!found) {
			Log.w(TAG, "Couldn't find current track!");
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
