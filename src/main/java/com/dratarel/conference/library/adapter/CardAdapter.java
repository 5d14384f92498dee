/*
 * Feeds a RecyclerView from a list of Card objects, showing HEADER cards with a header layout and
 * every other type with the card layout. getItemViewType decides the layout, onCreateViewHolder
 * inflates it, and onBindViewHolder fills the title, message and action button according to the
 * card type. Item ids come from each card's id, and removal lets the cards model adjust the
 * remaining list before the view refreshes.
 */
package com.dratarel.conference.library.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratarel.conference.library.R;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.adapter.viewholder.CardViewHolder;
import com.dratarel.conference.library.model.entity.Card;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {

    /**
     * View type codes handed to CardViewHolder; only HEADER cards map to VIEW_TYPE_HEADER.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_CARD = 1;

    /**
     * Held by reference, so removeItemWithPosition changes the very list passed to the constructor
     * or to setItems.
     */
    private List<Card> _items;

    public CardAdapter(List<Card> items) {
        // Stable ids let RecyclerView match rows across notifyDataSetChanged; RecyclerView rejects
        // this flag once an observer is attached, so it is set in the constructor.
        setHasStableIds(true);
        _items = items;
    }

    public void setItems(List<Card> items) {
        _items = items;
        notifyDataSetChanged();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_CARD:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_card, parent, false);
                break;
            case VIEW_TYPE_HEADER:
            // Unknown view types fall back to the header layout.
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_header, parent, false);
                break;
        }
        return new CardViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        Card card = _items.get(position);
        // TALK and JOIND_IN cards always show the action button, HOME hides it, HEADER sets only
        // the title, and DEBUG shows the button only when an action message exists; any other type
        // throws.
        switch (card.getType()) {
            case TALK:
            case JOIND_IN:
                holder.title.setText(card.getTitle());
                holder.message.setText(card.getMessage());
                holder.action.setText(card.getActionMessage());
                holder.action.setOnClickListener(card.getActionListener());
                holder.action.setVisibility(View.VISIBLE);
                break;
            case HOME:
                holder.title.setText(card.getTitle());
                holder.message.setText(card.getMessage());
                holder.action.setVisibility(View.GONE);
                break;
            case HEADER:
                holder.title.setText(card.getTitle());
                break;
            case DEBUG:
                holder.title.setText(card.getTitle());
                holder.message.setText(card.getMessage());
                if (card.getActionMessage() != null) {
                    holder.action.setText(card.getActionMessage());
                    holder.action.setOnClickListener(card.getActionListener());
                    holder.action.setVisibility(View.VISIBLE);
                } else {
                    holder.action.setVisibility(View.GONE);
                }
                break;
            default:
                throw new RuntimeException("Unimplemented view type!");
        }
        // Holders are recycled, so a card without its own title color must be reset to the default
        // color, or it would keep the color of the card bound there before; header rows skip this
        // step.
        if (getItemViewType(position) == VIEW_TYPE_CARD) {
            if (card.getTitle() != null && holder.title != null && card.getTitleTextColor() != null) {
                holder.title.setTextColor(card.getTitleTextColor());
            } else if (holder.title != null) {
                holder.title.setTextColor(ContextCompat.getColor(holder.title.getContext(), R.color.default_text_color));
            }
        }
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return _items.get(position).getType() == Card.Type.HEADER
                ? VIEW_TYPE_HEADER
                : VIEW_TYPE_CARD;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the hash of the card's id string, so distinct cards need ids whose hashes
        // differ for the stable ids to stay unique.
        return _items.get(position).getId().hashCode();
    }

    /**
     * Removes the card from the list, lets the cards model trim headers through
     * removeExtraHeaders, then refreshes every row with notifyDataSetChanged. Returns the removed
     * card; an out-of-range position throws from List.remove.
     */
    public Card removeItemWithPosition(int position) {
        Card card = _items.remove(position);
        ServiceContainer.getInstance().getCardsModel().removeExtraHeaders(_items);
        notifyDataSetChanged();
        return card;
    }
}
