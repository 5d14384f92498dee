/*
 * Shows the Home cards from CardsModel in a vertical list and lets the user swipe cards away. Each
 * swipe takes the card out of the adapter and then records its id as discarded, so later builds of
 * the list leave it out. onResume rebuilds the list from the model, which brings back cards that
 * Settings restored while this screen was hidden. The fragment must be hosted by MainActivity,
 * since onViewCreated casts its activity to that class.
 */
package com.dratarel.conference.library.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratarel.conference.library.MainActivity;
import com.dratarel.conference.library.R;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.adapter.CardAdapter;
import com.dratarel.conference.library.model.entity.Card;

/**
 * The Home cards. A card, not a header, can be swiped away, and stays dismissed until Settings
 * brings the dismissed cards back.
 */
public class HomeFragment extends Fragment {

    /**
     * Null until onCreateView runs, which is why refreshData checks it.
     */
    private CardAdapter _adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        _adapter = new CardAdapter(ServiceContainer.getInstance().getCardsModel().getCards());
        list.setAdapter(_adapter);

        // A drag mask of 0 turns off reordering, and left or right swipes dismiss a card.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder) {
                // A swipe mask of 0 for header rows means headers never move, so only cards reach
                // onSwiped.
                return holder.getItemViewType() == CardAdapter.VIEW_TYPE_HEADER ? 0 : super.getSwipeDirs(recyclerView, holder);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder,
                                  @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
                // The card is taken from the adapter first so the row leaves at once, and then its
                // id is stored, so it stays away after the next rebuild.
                Card card = _adapter.removeItemWithPosition(holder.getAdapterPosition());
                ServiceContainer.getInstance().getCardsModel().discardCard(card.getId());
            }
        }).attachToRecyclerView(list);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A cast to any other host activity throws ClassCastException, while a detached fragment
        // gets null and skips the update.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setLoadingState(false);
            activity.setTitle(R.string.nav_home);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cards brought back in Settings show on return.
        refreshData();
    }

    /**
     * Replaces the adapter's items with a freshly built list. Before onCreateView, or after the
     * view is gone, there is no adapter and nothing happens.
     */
    public void refreshData() {
        if (_adapter != null) {
            _adapter.setItems(ServiceContainer.getInstance().getCardsModel().getCards());
        }
    }
}
