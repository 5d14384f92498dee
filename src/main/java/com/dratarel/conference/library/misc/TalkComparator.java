/*
 * Orders talks by Talk's own compareTo, for use in Collections.sort.
 */
package com.dratarel.conference.library.misc;

import com.dratarel.conference.library.model.entity.Talk;

import java.util.Comparator;

public class TalkComparator implements Comparator<Talk>
{
	@Override
	public int compare(Talk t1, Talk t2)
	{
		return t1.compareTo(t2);
	}
}
