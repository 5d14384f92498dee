package com.dratarel.conference.library.model.entity;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;

/**
 * Class which contains all details and important data for a given Talk in the Conference.
 */
public class Talk {
    public enum MobilePlatform {
        ANDROID, WINDOWS, IOS, GLASS
    }

    // Unique id of the talk
    private String _id;
    // Title of Talk
    private String _title;
    // Description of the Talk
    private String _description;
    // Start date of talk
    private Date _startDate;
    // End date of talk
    private Date _endDate;
    // Speakers, e.g. First name, Last name
    private List<String> _speakers;
    // Duration of the talk
    private Integer _duration;
    // List of platforms that can be actively used during the talk, e.g. Android, Windows
	private List<MobilePlatform> _platforms;

    /**
     * All fields stay null. Calling getSpeakersAsString on such a talk throws, because
     * TextUtils.join needs a non-null list.
     */
    public Talk() {
    }

    /**
     * Constructor for a new Talk.
     *
     * @param id String : unique id of talk
     * @param title String : title of talk
     * @param description String : description of talk
     * @param startDate Date : start time of talk
     * @param duration Integer : duration of talk
     * @param speakers List<String> : speakers only
     * @param platforms List<MobilePlatform> : platform requirements for the session
     */
    public Talk(String id, String title, String description, Date startDate, Integer duration, List<String> speakers,
                List<MobilePlatform> platforms) {
        // The end date is not derived from duration here. It stays null until setEndDate is
        // called.
        this._id = id;
        this._title = title;
        this._description = description;
        this._startDate = startDate;
        this._speakers = speakers;
        this._duration = duration;
		this._platforms = platforms;
    }

    /**
     * Getter for ID
     *
     * @return String
     */
    public String getId() {
        return _id;
    }

    /**
     * Getter for title
     *
     * @return String
     */
	public String getTitle() {
		return _title;
	}

    /**
     * Getter for description
     *
     * @return String
     */
	public String getDescription() {
		return _description;
	}

    /**
     * Getter for Start Date
     *
     * @return Date
     */
    @Nullable
	public Date getStartDate() {
		return _startDate;
	}

    /**
     * Getter for End Date
     *
     * @return Date
     */
	public Date getEndDate() {
		return _endDate;
	}

    /**
     * Getter for Duration
     *
     * @return Integer
     */
	public Integer getDuration() {
		return _duration;
	}

    /**
     * Getter for list of Speakers
     *
     * @return List of speakers
     */
	public List<String> getSpeakers() {
		return _speakers;
	}

    /**
     * Get all speakers as a comma separated String
     *
     * @return String
     */
	public String getSpeakersAsString() {
		// For speakers [A, B] this gives "A, B". An empty list gives an empty string.
		return TextUtils.join(", ", _speakers);
	}

    /**
     * Getter for list of required mobile platforms
     *
     * @return List of Mobile platforms required
     */
	public List<MobilePlatform> getPlatforms() {
		return _platforms;
	}

    /**
     * Set the start date
     */
	public void setStartDate(Date date) {
		this._startDate = date;
	}

    /**
     * Set the end date
     */
	public void setEndDate(Date date) {
		this._endDate = date;
	}

    /**
     * A plain method, not Comparable, so sorting needs an explicit comparator that calls it. A
     * talk without a start date compares greater than a dated one, so it sorts last.
     */
    public int compareTo(Talk other) {
        // When this start date is null the result is 1 even if the other is also null.
        if (getStartDate() == null) {
            return 1;
        } else if (other.getStartDate() == null) {
            return -1;
        } else {
            return getStartDate().compareTo(other.getStartDate());
        }
    }
}
