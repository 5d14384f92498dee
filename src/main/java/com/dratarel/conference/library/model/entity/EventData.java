/*
 * Holds the details of one conference event: name, description, start and end dates, attendee
 * count, attendance link and flag, a joind-in id, practical info and an about-picture URL. The
 * full constructor sets every field at once. Afterwards only the attendee count, the attending
 * flag and the attending URL can change, through their setters.
 */
package com.dratarel.conference.library.model.entity;

import android.support.annotation.Nullable;

import java.util.Date;

public class EventData {
    private String _name;
    private String _description;
    private Date _startDate;
    private Date _endDate;
    /**
     * Boxed Integer, unlike the int id, so it can be null and callers that unbox it must check
     * first.
     */
    private Integer _attendeeCount;
    private String _attendingUrl;
    private boolean _isAttending;
    private int _joindInId;
    private String _practicalInfo;
    private String _aboutPictureUrl;

    /**
     * Leaves every object field null, the id at 0 and the attending flag false.
     */
    public EventData() {
    }

    @SuppressWarnings("checkstyle:parameternumber")
    public EventData(String name, String description, Date startDate, Date endDate, Integer attendeeCount,
                     String attendingUrl, boolean isAttending, int joindInId, String practicalInfo,
                     String aboutPictureUrl) {
        this._name = name;
        this._description = description;
        this._startDate = startDate;
        this._endDate = endDate;
        this._attendeeCount = attendeeCount;
        this._attendingUrl = attendingUrl;
        this._isAttending = isAttending;
        this._joindInId = joindInId;
        this._practicalInfo = practicalInfo;
        this._aboutPictureUrl = aboutPictureUrl;
    }

    public String getEventName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    /**
     * Can return null when the object came from the no-arg constructor or was built with a null
     * start date.
     */
    @Nullable
    public Date getStartDate() {
        return _startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public Integer getAttendeeCount() {
        return _attendeeCount;
    }

    public void setAttendeeCount(Integer attendeeCount) {
        _attendeeCount = attendeeCount;
    }

    public String getAttendingUrl() {
        return _attendingUrl;
    }

    public boolean isAttending() {
        return _isAttending;
    }

    public void setAttending(boolean newValue) {
        _isAttending = newValue;
    }

    public void setAttendingUrl(String attendingUrl) {
        _attendingUrl = attendingUrl;
    }

    public int getJoindInId() {
        return _joindInId;
    }

    public String getPracticalInfo() {
        return _practicalInfo;
    }

    public String getAboutPictureUrl() {
        return _aboutPictureUrl;
    }
}
