/*
 * Binds a list of Talk objects to rows of the item_talk layout and opens a talk's detail screen
 * when its row is tapped. Each bind works out whether the talk is running right now to pick the
 * title color, formats the start with Utils.getTalkStartDateString, and rebuilds a strip of
 * platform icons. A tap starts TalkDetailActivity with the talk id as an extra.
 */
package com.dratarel.conference.library.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dratarel.conference.library.R;
import com.dratarel.conference.library.TalkDetailActivity;
import com.dratarel.conference.library.Utils;
import com.dratarel.conference.library.adapter.viewholder.TalkViewHolder;
import com.dratarel.conference.library.model.entity.Talk;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TalkAdapter extends RecyclerView.Adapter<TalkViewHolder> {

    /**
     * Extra key under which the detail screen receives the talk id.
     */
    private static final String PROPERTY_TALK_ID = "talk_id";

    private List<Talk> _talks;

    public TalkAdapter(List<Talk> talks) {
        _talks = talks;
    }

    @Override
    public TalkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_talk, parent, false);
        return new TalkViewHolder(parent, view);
    }

    @Override
    public void onBindViewHolder(final TalkViewHolder holder, int position) {

        final Talk talk = _talks.get(position);

        // A talk counts as current only when both dates are present and now lies strictly between
        // start and end; a talk missing either date is always drawn in the default color.
        Date now = Calendar.getInstance().getTime();
        boolean isTalkCurrent = false;
        if (talk.getStartDate() != null && talk.getEndDate() != null) {
            if (now.after(talk.getStartDate()) &&
                    now.before(talk.getEndDate())) {
                isTalkCurrent = true;
            }
        }

        holder.titleView.setText(talk.getTitle());
        // Both branches set a color because the holder may have shown a current talk before it was
        // recycled.
        if (isTalkCurrent) {
            holder.titleView.setTextColor(holder.context.getResources().getColor(R.color.talk_active));
        } else {
            holder.titleView.setTextColor(holder.context.getResources().getColor(R.color.talk_default));
        }

        holder.descriptionView.setText(talk.getDescription());

        holder.dateView.setText(Utils.getTalkStartDateString(talk));

        String talkSpeakers = talk.getSpeakersAsString();

        holder.speakersView.setText(talkSpeakers);

        // The icon container is hidden when the talk lists no platforms.
        if (talk.getPlatforms().size() > 0) {
            holder.platformsView.setVisibility(View.VISIBLE);
        } else {
            holder.platformsView.setVisibility(View.GONE);
        }
        // Clears the icons left from the previous talk bound to this recycled holder, so icons
        // never pile up across binds.
        holder.platformsView.removeAllViews();
        for (int i = 0; i < talk.getPlatforms().size(); i++) {
            Talk.MobilePlatform platform = talk.getPlatforms().get(i);
            ImageView image = new ImageView(holder.context);
            // A left padding of 8 dp separates consecutive icons; Utils.getPxFromDp converts it
            // using the screen density.
            int px = Math.round(Utils.getPxFromDp(8));
            image.setPadding(px, 0, 0, 0);
            if (platform == Talk.MobilePlatform.ANDROID) {
                image.setImageResource(R.drawable.platform_android);
            } else if (platform == Talk.MobilePlatform.GLASS) {
                image.setImageResource(R.drawable.platform_glass);
            } else if (platform == Talk.MobilePlatform.IOS) {
                image.setImageResource(R.drawable.platform_apple);
            } else if (platform == Talk.MobilePlatform.WINDOWS) {
                image.setImageResource(R.drawable.platform_windows);
            }
            holder.platformsView.addView(image);
        }

        // A new listener on each bind captures this talk, so a recycled row opens the talk it
        // currently shows.
        holder.clickableFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _openTalkDetails(holder.context, talk);
            }
        });

    }

    @Override
    public long getItemId(int position) {
        // Derived from the hash of the talk's id string.
        return _talks.get(position).getId().hashCode();
    }

    @Override
    public int getItemCount() {
        return _talks.size();
    }

    /**
     * Does nothing when no context is given. A freshly built Intent has no extras, so a new Bundle
     * is created, filled with the talk id and attached before the activity starts.
     */
    protected void _openTalkDetails(Context context, Talk talk) {
        if (context != null) {
            Intent intent = new Intent(context, TalkDetailActivity.class);
            Bundle bundle = intent.getExtras();
            if (bundle == null) bundle = new Bundle();
            bundle.putString(PROPERTY_TALK_ID, talk.getId());
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }
}
