/*
 * Builds a card-like vertical tile with a 200dp Google map above a centered caption. The map is
 * centered on a given location, and its marker is titled with the stored event's name. The caption
 * is rendered from HTML and is clickable only when a listener is given. Each getView call creates
 * fresh views. The map is set up asynchronously once it is ready, and the tile drives the MapView
 * itself by calling onCreate before use and onResume before returning.
 */
package com.dratarel.conference.library.widgets;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratarel.conference.library.Constants;
import com.dratarel.conference.library.R;
import com.dratarel.conference.library.ServiceContainer;
import com.dratarel.conference.library.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapTile {
	private static final boolean DEBUG = Constants.DEBUG;
	private static final String TAG = MapTile.class.getName();

	private Context _context;
	private String _text;
	private View.OnClickListener _listener;
	/**
	 * Android's location type, not the entity Location class; only its latitude and longitude are
	 * read, and only once the map is ready.
	 */
	private Location _location;


	public MapTile(Context context, String text, Location location, View.OnClickListener listener) {
		this._context = context;
        this._listener = listener;
        this._location = location;
        this._text = text;
	}
	
	public LinearLayout getView() {
		LinearLayout tile = new LinearLayout(_context);
		tile.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams vglp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							    LinearLayout.LayoutParams.WRAP_CONTENT);

		// 16dp in pixels; top and bottom get a quarter of it, so at density 2 the sides are 32px
		// and the top and bottom 8px.
		int layout_margin = Math.round(Utils.getPxFromDp(16));
		vglp.setMargins(layout_margin, layout_margin / 4, layout_margin, layout_margin / 4); // margin left, top, right and bottom
		tile.setLayoutParams(vglp);
		tile.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.toast_frame));

		MapView map = new MapView(_context);
		// MapView must receive onCreate before it is used; an empty Bundle means no saved map
		// state is restored.
		map.onCreate(new Bundle());
		map.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                MapsInitializer.initialize(_context);

                // Read inside the callback, so _location must still be non-null when the map
                // becomes ready.
                LatLng location = new LatLng(_location.getLatitude(), _location.getLongitude());

                final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(location, 15f);
                googleMap.animateCamera(cu);
                // Fetched from shared storage at the moment the map is ready, so the marker shows
                // whatever event data is stored then.
                String eventName = ServiceContainer.getInstance().getStorageModel().getEventData().getEventName();
                googleMap.addMarker(new MarkerOptions().position(location).title(eventName));
            }
        });

		int px200 = Math.round(Utils.getPxFromDp(200f));
		ViewGroup.MarginLayoutParams mapLayoutParams = new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px200);
		mapLayoutParams.setMargins(0, 0, 0, 0);
		map.setLayoutParams(mapLayoutParams);
		// Raw pixels, not converted from dp as the margins are.
		map.setPadding(10, 10, 10, 10);

		TextView textView = new TextView(_context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
																		LinearLayout.LayoutParams.WRAP_CONTENT);
		// A negative top margin of 8dp pulls the caption up over the bottom of the map, for
		// example by 16px at density 2; the other margins below are raw pixels.
		int px = Math.round(Utils.getPxFromDp(-8f));
		lp.setMargins(10, px, 10, 10); //  margin left,top,right,bottom
		textView.setLayoutParams(lp);
		px = Math.round(Utils.getPxFromDp(8f));
		textView.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.tile_white));
		textView.setPadding(px, px, px, px);
		textView.setText(Html.fromHtml(_text));
		textView.setGravity(Gravity.CENTER);

		// With no listener the caption stays non-clickable.
		if (_listener != null) {
			textView.setClickable(true);
			textView.setOnClickListener(_listener);
		}

		tile.addView(map);
		tile.addView(textView);
		tile.setPadding(0, 0, 0, 0);
        // Moves the MapView to its resumed state so it renders once the tile is on screen.
        map.onResume();
		return tile;
	}
}
