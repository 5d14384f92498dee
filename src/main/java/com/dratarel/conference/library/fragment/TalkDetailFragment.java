/*
 * Shows the details of one talk, looked up by id in the storage model held by ServiceContainer.
 * onCreate takes the id from the arguments or the saved state, and onSaveInstanceState writes it
 * back so it survives recreation. onCreateView inflates the layout and fills in the title, date,
 * description and speakers. It colours the title when the talk is running now, adds one icon per
 * platform and wires up five rating images. The host activity must be a TalkDetailActivity, and a
 * click on a rating image only changes which images look selected.
 */
package com.dratarel.conference.library.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratarel.conference.library.R;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.TalkDetailActivity;
import com.dratarel.conference.library.Utils;
import com.dratarel.conference.library.model.entity.Talk;

import java.util.Calendar;
import java.util.Date;

public class TalkDetailFragment extends Fragment {

	/**
	 * The application-wide context from ServiceContainer, used to build the platform ImageViews
	 * and to load the rating drawables.
	 */
	private Context  _context;
	private String   _talkId;

	private static final String PROPERTY_TALK_ID = "talk_id";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments win over saved state. When neither holds the id, or neither exists, _talkId
		// stays null and onCreateView returns the layout unfilled.
		if(args != null && args.containsKey(PROPERTY_TALK_ID))
			_talkId = args.getString(PROPERTY_TALK_ID);
		else if (savedInstanceState != null && savedInstanceState.containsKey(PROPERTY_TALK_ID))
			_talkId = savedInstanceState.getString(PROPERTY_TALK_ID);
		else
			_talkId = null;


		_context = ServiceContainer.getInstance()
				.getContext();
	}

	@Override
	public void  onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A null id is stored as well; on restore containsKey is true and getString gives null, so
		// the fragment stays unfilled as before.
		outState.putString(PROPERTY_TALK_ID, _talkId);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_talk_detail, container, false);
		Talk talk = null;

		if (_talkId != null) {
			talk = ServiceContainer.getInstance()
					.getStorageModel()
					.getTalkById(_talkId);
		}


		// The cast throws ClassCastException if the fragment is hosted by any other activity type.
		final TalkDetailActivity activity = (TalkDetailActivity) getActivity();
		if (activity == null || talk == null)
			return view;

		//Set title
		if (activity.getSupportActionBar() != null)
			activity.getSupportActionBar().setTitle(talk.getTitle());
		TextView talkTitle = (TextView) view.findViewById(R.id.talk_title);
		talkTitle.setText(talk.getTitle());


		//Set date
		TextView talkDate = ((TextView) view.findViewById(R.id.talk_date));
		talkDate.setText(Utils.getTalkStartDateString(talk));

		//Set description
		TextView talkDescription = (TextView) view.findViewById(R.id.talk_description);
		talkDescription.setText(talk.getDescription());

		//Set speakers
		TextView talkSpeakers = (TextView) view.findViewById(R.id.talk_speakers);
		String speakers = talk.getSpeakersAsString();
		talkSpeakers.setText(speakers);

		//Check if talk is currently live
		boolean isTalkCurrent = false;
		// A talk counts as live only when both dates exist and now lies strictly between them.
		// With a start of 10:00 and an end of 10:45, 10:00 exactly is not live because after() is
		// strict.
		Date now = Calendar.getInstance().getTime();
		if (talk.getStartDate() != null && talk.getEndDate() != null
				&& now.after(talk.getStartDate()))
		{
			if (now.before(talk.getEndDate()))
			{
				isTalkCurrent = true;
			}
		}
		if (isTalkCurrent)
			talkTitle.setTextColor(ContextCompat.getColor(activity, R.color.talk_active));
		else
			talkTitle.setTextColor(ContextCompat.getColor(activity, R.color.talk_default));

		//Set up the platform icons
		_setupPlatforms(talk, view);

		//Set up the rating widget
		_setupRatings(view);

		return view;
	}

	private void _setupPlatforms(Talk talk, View view)
	{
		LinearLayout platformsView = (LinearLayout) view.findViewById(R.id.talk_platforms);
		// The container is made visible only when there is at least one platform; otherwise it
		// keeps the visibility set in the layout.
		if (talk.getPlatforms().size() > 0) platformsView.setVisibility(View.VISIBLE);

		for (int i = 0; i < talk.getPlatforms().size(); ++i)
		{
			Talk.MobilePlatform platform = talk.getPlatforms()
					.get(i);
			ImageView image = new ImageView(_context);
			// 8dp is converted to pixels and rounded, giving each icon a left gap that matches the
			// screen density.
			int px = Math.round(Utils.getPxFromDp(8));
			image.setPadding(px, 0, 0, 0);

			// A platform outside these four still adds an ImageView, but with no image set.
			if (platform == Talk.MobilePlatform.ANDROID)
			{
				image.setImageResource(R.drawable.platform_android);
			} else if (platform == Talk.MobilePlatform.GLASS)
			{
				image.setImageResource(R.drawable.platform_glass);
			} else if (platform == Talk.MobilePlatform.IOS)
			{
				image.setImageResource(R.drawable.platform_apple);
			} else if (platform == Talk.MobilePlatform.WINDOWS)
			{
				image.setImageResource(R.drawable.platform_windows);
			}
			platformsView.addView(image);
		}
	}


	private void _setupRatings(View view)
	{
		ImageView rating_1 = (ImageView) view.findViewById(R.id.rating_1);
		ImageView rating_2 = (ImageView) view.findViewById(R.id.rating_2);
		ImageView rating_3 = (ImageView) view.findViewById(R.id.rating_3);
		ImageView rating_4 = (ImageView) view.findViewById(R.id.rating_4);
		ImageView rating_5 = (ImageView) view.findViewById(R.id.rating_5);

		// The array order matches star position, so _setRatingsImages can fill the first n entries
		// by index.
		final ImageView[] ratings = {rating_1, rating_2, rating_3, rating_4, rating_5};

		// Each click repaints all five images from scratch, so choosing a lower rating after a
		// higher one clears the extra stars.
		rating_5.setOnClickListener(v -> _setRatingsImages(5, ratings));

		rating_4.setOnClickListener(v -> _setRatingsImages(4, ratings));

		rating_3.setOnClickListener(v -> _setRatingsImages(3, ratings));

		rating_2.setOnClickListener(v -> _setRatingsImages(2, ratings));

		rating_1.setOnClickListener(v -> _setRatingsImages(1, ratings));
	}

	private void _setRatingsImages(int rating, ImageView[] ratings)
	{
		// Both drawables are loaded on every click, and each one is shared by all the views it is
		// set on.
		Drawable rating_true = _context.getResources()
				.getDrawable(R.drawable.rating_true);
		Drawable rating_false = _context.getResources()
				.getDrawable(R.drawable.rating_false);
		// For example, rating 3 gives indices 0, 1 and 2 the selected drawable and indices 3 and 4
		// the unselected one.
		for (int i = 0; i < 5; ++i)
		{
			if (i < rating)
				ratings[i].setBackgroundDrawable(rating_true);
			else
				ratings[i].setBackgroundDrawable(rating_false);
		}
	}
}
