package com.dratarel.conference.library.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dratarel.conference.library.R;
import com.dratarel.conference.library.adapter.CardAdapter;

public class CardViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView message;
    public Button action;

    /**
     * The header view type is a row with only a title. For it, message and action stay null, so
     * callers must check the type before using them.
     */
    public CardViewHolder(View itemView, int cardType) {
        super(itemView);
        switch (cardType) {
            case CardAdapter.VIEW_TYPE_HEADER: {
                title = (TextView) itemView.findViewById(R.id.header_title);
            } break;
            default: {
                title = (TextView) itemView.findViewById(R.id.card_title);
                message = (TextView) itemView.findViewById(R.id.card_message);
                action = (Button) itemView.findViewById(R.id.card_action);
            }
        }
    }
}
