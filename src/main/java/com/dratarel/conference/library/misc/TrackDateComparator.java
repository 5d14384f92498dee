/*
 * Orders tracks by ascending date; a null first argument always returns -1.
 */
package com.dratarel.conference.library.misc;

import com.dratarel.conference.library.model.entity.Track;

import java.util.Comparator;

public class TrackDateComparator implements Comparator<Track>
{
	@Override
	public int compare(Track t1, Track t2)
	{
		if (t1 == null)
			return -1;
		return t1.getDate()
				.compareTo(t2.getDate());
	}
}
