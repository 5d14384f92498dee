/*
 * Holds a venue's id, name, latitude and longitude and a map of its rooms keyed by string, all
 * fixed by the constructor.
 */
package com.dratarel.conference.library.model.entity;

import java.util.Map;

public class Location {

    private Map<String, Room> _rooms = null;
    private String _id;
    private String _name;
    private double _lat;
    private double _lon;

    public Location(String id, String name, Map<String, Room> locationRooms, double latitude, double longitude) {
        this._id = id;
        this._name = name;
        this._rooms = locationRooms;
        this._lat = latitude;
        this._lon = longitude;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    /**
     * Returns the same map passed to the constructor, so changes made through it are seen by every
     * holder of this Location.
     */
    public Map<String, Room> getRooms() {
        return _rooms;
    }

    public double getLatitude() {
        return _lat;
    }

    public double getLongitude() {
        return _lon;
    }
}
