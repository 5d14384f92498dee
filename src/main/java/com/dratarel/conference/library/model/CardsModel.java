/*
 * Builds the list of Home cards in a fixed order and keeps the ids of dismissed cards in private
 * shared preferences. getCards assembles the welcome, tip and event cards, then a Now header with
 * running talks and a Next header with upcoming ones. It drops every card whose id is in the
 * discarded set, and then removes the headers left empty. discardCard, hasDiscardedCards and
 * resetDiscards all read or write that one set, which is keyed by card id.
 */
package com.dratarel.conference.library.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import com.dratarel.conference.library.Properties;
import com.dratarel.conference.library.R;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.TalkDetailActivity;
import com.dratarel.conference.library.Utils;
import com.dratarel.conference.library.model.entity.Card;
import com.dratarel.conference.library.model.entity.EventData;
import com.dratarel.conference.library.model.entity.Talk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds the Home cards and remembers which ones the user dismissed, across restarts.
 */
public class CardsModel {
    /** How long after the start the event still counts as just started. */
    public static final int EVENT_START_GRACE_MINUTES = 15;

    /**
     * Discards are matched by id. Because these ids never change, a dismissed countdown card stays
     * hidden on every later build, while talk cards get the talk's own id after ID_TALK_PREFIX,
     * for example talk 42 becomes "id_talk_42".
     */
    private static final String ID_CARD_COUNTDOWN = "id_card_countdown";
    private static final String ID_CARD_STARTED = "id_card_started";
    private static final String ID_HEADER_NOW = "id_header_now";
    private static final String ID_HEADER_NEXT = "id_header_next";
    private static final String ID_TALK_PREFIX = "id_talk_";

    private final Context _context;

    public CardsModel(Context context) {
        _context = context;
    }

    /**
     * Welcome, tip, the event's countdown, then the talks now running and those up next, less the
     * dismissed cards and the headers left with nothing under them.
     */
    public List<Card> getCards() {
        List<Card> cards = new ArrayList<>();
        StorageModel storage = ServiceContainer.getInstance().getStorageModel();
        EventData eventData = storage.getEventData();

        // With no event data yet, the welcome card's title falls back to "Welcome".
        cards.add(_card(Card.Type.HOME, Properties.ID_CARD_WELCOME,
                eventData != null ? eventData.getEventName() : "Welcome",
                ServiceContainer.getInstance().getConfig().getWelcomeText()));
        cards.add(_card(Card.Type.HOME, Properties.ID_CARD_TIP, "Tip",
                "Swipe a card away to dismiss it. Settings brings dismissed cards back."));

        // At most one of the two event cards is added: the countdown before the start, or the
        // started card while Utils says the event began within EVENT_START_GRACE_MINUTES. After
        // that window, neither appears.
        if (eventData != null && eventData.getStartDate() != null) {
            if (!Utils.didEventStart(eventData)) {
                cards.add(_card(Card.Type.HOME, ID_CARD_COUNTDOWN, eventData.getEventName(),
                        "Starts in " + Utils.getRemainingTime(eventData.getStartDate())));
            } else if (Utils.eventJustStarted(eventData, EVENT_START_GRACE_MINUTES)) {
                cards.add(_card(Card.Type.HOME, ID_CARD_STARTED, eventData.getEventName(), "Has just started!"));
            }
        }

        // Headers go in unconditionally, and removeExtraHeaders takes out the ones with no talks
        // once dismissed talks are gone.
        cards.add(_card(Card.Type.HEADER, ID_HEADER_NOW, "Now", null));
        _addTalkCards(cards, storage.getCurrentTalks());
        cards.add(_card(Card.Type.HEADER, ID_HEADER_NEXT, "Next", null));
        _addTalkCards(cards, storage.getUpcomingTalks());

        // Filtering comes before header pruning, so a header whose talks were all dismissed is
        // removed too.
        Set<String> discarded = _getDiscardedIds();
        Iterator<Card> iter = cards.iterator();
        while (iter.hasNext()) {
            if (discarded.contains(iter.next().getId())) iter.remove();
        }
        removeExtraHeaders(cards);
        return cards;
    }

    private void _addTalkCards(List<Card> cards, List<Talk> talks) {
        if (talks == null) return;
        for (final Talk talk : talks) {
            Card card = _card(Card.Type.TALK, ID_TALK_PREFIX + talk.getId(), talk.getTitle(),
                    Utils.getTalkStartDateString(talk) + "\n" + talk.getSpeakersAsString());
            card.setTitleTextColor(ContextCompat.getColor(_context, R.color.talk_active));
            card.setActionMessage("Details");
            // The lambda captures this loop's talk, so each Details button opens its own talk
            // through TalkDetailActivity.
            card.setActionListener(view -> {
                Intent intent = new Intent(view.getContext(), TalkDetailActivity.class);
                intent.putExtra(Properties.PROPERTY_TALK_ID, talk.getId());
                view.getContext().startActivity(intent);
            });
            cards.add(card);
        }
    }

    private Card _card(Card.Type type, String id, String title, String message) {
        Card card = new Card();
        card.setType(type);
        card.setId(id);
        card.setTitle(title);
        card.setMessage(message);
        return card;
    }

    /**
     * Drops each header that no other card follows before the next header or the end.
     */
    public void removeExtraHeaders(List<Card> cards) {
        // The loop walks backwards so that a removal never shifts an index that is still to be
        // checked. For example, with [Tip, Now, Next, talk], Next is kept because talk follows it,
        // and Now is removed because Next follows it, giving [Tip, Next, talk].
        for (int i = cards.size() - 1; i >= 0; i--) {
            boolean isHeader = cards.get(i).getType() == Card.Type.HEADER;
            // A header in last place has nothing after it and is removed, and so is a header
            // directly followed by another header.
            boolean followedByCard = i + 1 < cards.size() && cards.get(i + 1).getType() != Card.Type.HEADER;
            if (isHeader && !followedByCard) cards.remove(i);
        }
    }

    public void discardCard(String id) {
        Set<String> discarded = _getDiscardedIds();
        discarded.add(id);
        // A newly built set is written each time; adding an id that is already there changes
        // nothing. apply updates the in-memory preferences at once, so the next getCards already
        // leaves the card out.
        _getPreferences().edit().putStringSet(Properties.PROPERTY_DISCARDED_CARDS_LIST, discarded).apply();
    }

    public boolean hasDiscardedCards() {
        return !_getDiscardedIds().isEmpty();
    }

    /**
     * Removing the key brings back every dismissed card on the next build, because a missing key
     * reads as an empty set.
     */
    public void resetDiscards() {
        _getPreferences().edit().remove(Properties.PROPERTY_DISCARDED_CARDS_LIST).apply();
    }

    private Set<String> _getDiscardedIds() {
        // A copy: the set that SharedPreferences returns must not be changed.
        return new HashSet<>(_getPreferences().getStringSet(Properties.PROPERTY_DISCARDED_CARDS_LIST, new HashSet<>()));
    }

    private SharedPreferences _getPreferences() {
        return _context.getSharedPreferences(Properties.CARDS_PREFERENCES, Context.MODE_PRIVATE);
    }
}
