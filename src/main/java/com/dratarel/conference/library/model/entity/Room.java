package com.dratarel.conference.library.model.entity;

import java.util.List;

/**
 * Room is a model that contains data for a certain room and its beacons
 *
 */
public class Room {
	private List<BeaconData> _beacons = null;
	private String _id;
	private String _name;
	
	/**
	 * The beacon list is kept by reference and may be null.
	 */
	public Room (String id, String name, List<BeaconData> beacons){
		_id = id;
		_name = name;
		_beacons = beacons;
	}
	
	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}
	public List<BeaconData> getBeacons(){
		return _beacons;
	}

}
