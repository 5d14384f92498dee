package com.dratarel.conference.library.model.entity;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dratarel.conference.library.fragment.ScheduleFragment;

import java.util.Date;
import java.util.List;

/**
 * Ordering uses the sort value, but equality uses the name only. Two tracks with equal sort and
 * different names therefore compare as 0 while not being equal.
 */
public class Track implements Comparable<Track> {
    /**
     * Argument key for the track name passed to a ScheduleFragment.
     */
    private static final String STARTING_TRACK = "starting_track";

    private String _name;
    private List<Talk> _talks;
    private String _roomId;
    private int _sort;
    private Date _date;

    /**
     * Constructor for a Track entity that can be used to create
     *    new ScheduleFragment objects.
     *
     * @param name String : The Name of the Track
     * @param talks List<Talk> : The talks to be presented in this Track
     * @param roomId String : The roomId that corresponds to the Track
     * @param sort int : The sort decision value that allows ordening
     * @param date Date: the date of the current track
     */
	public Track(String name, List<Talk> talks, String roomId, int sort, Date date) {
		this._name = name;
		this._talks = talks;
		this._roomId = roomId;
		this._sort = sort;
		this._date = date;
	}

    public String getName() {
        return _name;
    }

    public List<Talk> getTalks() {
        return _talks;
    }

    public int getSort() {
        return _sort;
    }

    public String getRoomId() {
        return _roomId;
    }

    public Date getDate() {
        return _date;
    }

    @Override
    public int compareTo(@NonNull Track o) {
        // For sorts 1 and 3 this gives a negative result, so lower sort values come first.
        return Integer.valueOf(this._sort).compareTo(o.getSort());
    }

    @Override
    public boolean equals(Object o){
        if (o != null && o instanceof Track) {
            // tracks are compared by name only
            return this._name.equals(((Track) o).getName());
        }
        return false;
    }

    /**
     * Only the track name goes into the arguments. The fragment receives no talks, room or date
     * from here.
     */
    public static ScheduleFragment getFragmentForSchedule(Track track) {
        ScheduleFragment scheduleFragment = new ScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putString(STARTING_TRACK, track.getName());
        scheduleFragment.setArguments(bundle);

        return scheduleFragment;
    }

}
