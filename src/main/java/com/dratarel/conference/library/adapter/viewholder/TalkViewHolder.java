/*
 * Holds the views of one talk row, resolved once by id in the constructor, so an adapter can fill
 * them without repeated lookups. The context is taken from the parent ViewGroup rather than from
 * the item view.
 */
package com.dratarel.conference.library.adapter.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratarel.conference.library.R;

public class TalkViewHolder extends RecyclerView.ViewHolder {
	public TextView titleView;
	public TextView descriptionView;
	public TextView speakersView;
	public ViewGroup platformsView;
	public TextView dateView;
	public ViewGroup clickableFrame;
	public Context context;

	public TalkViewHolder(ViewGroup parent, View itemView) {
		super(itemView);
		context = parent.getContext();
		titleView = (TextView) itemView.findViewById(R.id.talk_title);
		descriptionView = (TextView) itemView.findViewById(R.id.talk_description);
		speakersView = (TextView) itemView.findViewById(R.id.talk_speakers);
		dateView = (TextView) itemView.findViewById(R.id.talk_date);
		// These two ids are cast to ViewGroup, so the layout must use container views for them or
		// the constructor throws ClassCastException; an id missing from the layout leaves its
		// field null.
		clickableFrame = (ViewGroup) itemView.findViewById(R.id.clickable_frame);
		platformsView = (ViewGroup) itemView.findViewById(R.id.talk_platforms);
	}
}
