/*
 * Provides static helpers for the conference screens: comparing dates with the current clock,
 * formatting them as labels, converting dp to pixels, and parsing the track JSON into Track and
 * Talk objects. Date labels are built in layers: getTalkStartDateString picks a format type,
 * dateToStringFormat turns that type into a pattern, and the SMART_DATE path asks getDateInterval
 * which calendar day the date falls on. UTC timestamp parsing in parseDate goes through one shared
 * formatter that the static block sets up. Every comparison with "now" reads the device clock and
 * default time zone at call time.
 */
package com.dratarel.conference.library;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dratarel.conference.library.misc.Log;
import com.dratarel.conference.library.model.entity.EventData;
import com.dratarel.conference.library.model.entity.Talk;
import com.dratarel.conference.library.model.entity.Track;
import com.dratarel.utils.api.APIUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Mirrors the app-wide debug flag; besides gating the warning and error logs, it changes
     * getRemainingTime so that past dates are measured as if they were in the future.
     */
    private static final boolean DEBUG = Constants.DEBUG;
    private static final String TAG = Utils.class.getName();

    /**
     * Chooses the pattern in dateToStringFormat: TIME gives HH:mm, SHORT_DATE adds month and day,
     * LONG_DATE adds the full year.month.day, and SMART_DATE gives relative wording from
     * _calculateSmartDate.
     */
    public enum DateFormatType {
        TIME, LONG_DATE, SHORT_DATE, SMART_DATE
    }

    /**
     * True once the event start lies strictly before the current instant, so an event starting
     * exactly now still counts as not started; getStartDate must not return null, since its
     * getTime is read directly.
     */
    public static boolean didEventStart(EventData eventData) {
        Date now = Calendar.getInstance().getTime();
        Date event = eventData.getStartDate();
        return (event.getTime() - now.getTime()) < 0;
    }

    /**
     * True only while now is after the start and less than minutesGraceTime minutes past it. With
     * a grace of 15 and a start 10 minutes ago, the difference is -600000 ms, which is above
     * -900000, so the result is true; at 20 minutes ago it is false. A grace of 0 never returns
     * true.
     */
    public static boolean eventJustStarted(EventData eventData, int minutesGraceTime) {
        Date now = Calendar.getInstance().getTime();
        Date event = eventData.getStartDate();
        long difference = (event.getTime() - now.getTime());
        return (difference < 0 && difference > -TimeUnit.MINUTES.toMillis(minutesGraceTime));
    }

    /**
     * Scales by the screen density taken from the context held in ServiceContainer, so that
     * context must be set before this runs; at density 2.0, 8 dp gives 16 px.
     */
    @SuppressWarnings("WeakerAccess")
    public static float getPxFromDp(float dp) {
        Context context = ServiceContainer.getInstance().getContext();
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The HH:mm formatter created first serves as the fallback for a null or TIME type and as the
     * time part that SMART_DATE wraps in relative words. Each call builds a new SimpleDateFormat
     * in the device locale.
     */
    public static String dateToStringFormat(@NonNull Date date, DateFormatType type) {

        DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        if (type == DateFormatType.TIME) {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else if (type == DateFormatType.SHORT_DATE) {
            dateFormat = new SimpleDateFormat("MMM dd HH:mm", Locale.getDefault());
        } else if (type == DateFormatType.LONG_DATE) {
            dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        } else if (type == DateFormatType.SMART_DATE) {
            return _calculateSmartDate(dateFormat, date);
        }
        return dateFormat.format(date);
    }

    /**
     * Maps the day offset from getDateInterval to a label: 0 gives "at 14:30", 1 gives "tomorrow
     * at 14:30", 2 gives "yesterday at 14:30", and any other value uses the locale's short date
     * and time style instead of the given formatter.
     */
    private static String _calculateSmartDate(DateFormat dateFormat, @NonNull Date date) {
        int difference = getDateInterval(date);
        return (difference == 0) ?
                "at " + dateFormat.format(date) :
                (difference == 1) ?
                        "tomorrow at " + dateFormat.format(date) :
                        (difference == 2) ?
                                "yesterday at " + dateFormat.format(date) :
                                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    /**
     * Returns 0 when the date falls on today's calendar day, 1 for the day after, 2 for the day
     * before and 3 for anything else, comparing day-of-year and year in the default time zone.
     */
    public static int getDateInterval(@NonNull Date date) {
        int dayNow = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int yearNow = Calendar.getInstance().get(Calendar.YEAR);
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        int dayThen = time.get(Calendar.DAY_OF_YEAR);
        int yearThen = time.get(Calendar.YEAR);

        // Starts at 3 so that any date outside the one-day window keeps that value.
        int interval = 3;
        if (yearNow == yearThen) {
            if (dayNow == dayThen) {
                interval = 0;
            } else if (dayNow == dayThen - 1) {
                interval = 1;
            } else if (dayNow == dayThen + 1) {
                interval = 2;
            }
        } else if (yearNow == yearThen - 1) {
            if (dayThen == 1 && dayNow == 365 && (yearNow % 4 != 0 || yearNow % 100 == 0) || dayThen == 1 && dayNow == 366) {
                interval = 1;
            }
        } else if (yearNow == yearThen + 1) {
            if (dayNow == 1 && dayThen == 365 && (yearThen % 4 != 0 || yearThen % 100 == 0) || dayNow == 1 && dayThen == 366) {
                interval = 2;
            }
        }
        return interval;
    }

    /**
     * Builds a readable duration until the date, checking isDateTomorrow first so that any date on
     * tomorrow's calendar day reads "1 day" whatever the hour count. For a date 90 minutes ahead,
     * minutes is 90, hours is 1 - 1 = 0 and days is 0 / 24 + 1 = 1, so neither the days branch nor
     * the hours branch applies and the result is "90 minutes".
     */
    public static String getRemainingTime(@NonNull Date date) {
        Date now = Calendar.getInstance().getTime();
        long difference = (date.getTime() - now.getTime());
        // With DEBUG off, a past date keeps a negative difference, every count falls below its
        // threshold, and the result ends as " a few minutes".
        if (difference < 0 && DEBUG) {
            difference *= -1;
        }
        long minutes = difference / (60 * 1000);
        long hours = (difference / (60 * 60 * 1000)) - 1;
        long days = (hours / 24) + 1;
        boolean isDateTomorrow = isDateTomorrow(date);
        return isDateTomorrow ? "1 day" :
                days > 1 ? days + " days" :
                days <= 1 && hours > 1 ? hours + " hours" :
                minutes > 5 ? minutes + " minutes" : " a few minutes";
    }

    /**
     * Turns an object keyed by track id into Track objects, each holding the talks read from its
     * "sessions" array. Every track must have "name" and "sort", and every session must have a
     * "speakers" array. A missing required key, a bad track date or an unknown platform name
     * throws inside the try, and the whole result becomes null rather than a partial list.
     */
    public static List<Track> parseTracksFromJson(JSONObject tracks) {
        List<Track> list;
        try {
            list = new ArrayList<>();
            // Track dates are day-only and are parsed in the default locale and time zone, unlike
            // the UTC timestamps of talks.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Iterator<String> trackIter = tracks.keys();
            while (trackIter.hasNext()) {
                String trackId = trackIter.next();
                String trackName = tracks.getJSONObject(trackId).getString("name");
                String roomId = null;
                if (tracks.getJSONObject(trackId).has("room")) {
                    roomId = tracks.getJSONObject(trackId).getString("room");
                }

                Date trackDate = null;
                if (tracks.getJSONObject(trackId).has("date")) {
                    trackDate = dateFormat.parse(tracks.getJSONObject(trackId).getString("date"));
                }
                int sort = tracks.getJSONObject(trackId).getInt("sort");

                List<Talk> talks = new ArrayList<>();
                // Fallback ids for sessions with neither a usable uri nor a title start at 10000
                // and restart at that value for each track.
                int assignedId = 10000;
                if (tracks.getJSONObject(trackId).has("sessions")) {
                    JSONArray jTalks = tracks.getJSONObject(trackId).getJSONArray("sessions");
                    for (int i = 0; i < jTalks.length(); i++) {
                        JSONObject jTalk = jTalks.getJSONObject(i);
                        String uri = APIUtils.getString(jTalk, "uri", null);
                        String title = APIUtils.getString(jTalk, "talkTitle", null);
                        String id;
                        // A uri ending in a slash yields its last path segment as the id:
                        // "/talks/intro/" loses the trailing slash, and the text after the last
                        // remaining slash, "intro", is kept. A uri without a trailing slash is
                        // ignored and the title is used instead.
                        if (uri != null && uri.endsWith("/")) {

                            uri = uri.substring(0, uri.length() - 1);
                            int lastSlash = uri.lastIndexOf("/") + 1;
                            id = uri.substring(lastSlash, uri.length());
                        } else if (title != null) {
                            id = title;
                        } else {
                            id = String.valueOf(assignedId);
                            assignedId++;
                        }

                        String description = APIUtils.getString(jTalk, "talkDescription", null);
                        String dateString = APIUtils.getString(jTalk, "startDate", null);
                        Integer duration = APIUtils.getInt(jTalk, "duration", null);

                        // A missing or malformed startDate yields a null date instead of aborting
                        // the whole parse.
                        Date startDate = parseDate(dateString);

                        // getJSONArray throws when "speakers" is absent, which aborts the whole
                        // parse.
                        JSONArray jSpeakers = jTalk.getJSONArray("speakers");
                        List<String> speakers = new ArrayList<>();
                        for (int j = 0; j < jSpeakers.length(); j++) {
                            JSONObject jSpeaker = jSpeakers.getJSONObject(j);
                            speakers.add(APIUtils.getString(jSpeaker, "speakerName", null));
                        }

                        List<Talk.MobilePlatform> platforms = new ArrayList<>();
                        if (jTalk.has("platforms")) {
                            JSONArray jPlatforms = jTalk.getJSONArray("platforms");
                            for (int j = 0; j < jPlatforms.length(); j++) {
                                // Platform names are upper-cased with a fixed English locale so
                                // that the enum lookup does not depend on the device language; a
                                // name that matches no MobilePlatform constant throws, and the
                                // parse returns null.
                                Talk.MobilePlatform platform =
                                        Talk.MobilePlatform.valueOf(jPlatforms.getString(j).toUpperCase(Locale.ENGLISH));
                                platforms.add(platform);
                            }
                        }

                        Talk talk = new Talk(id, title, description, startDate, duration, speakers, platforms);
                        talks.add(talk);
                    }
                }

                Track track = new Track(trackName, talks, roomId, sort, trackDate);
                list.add(track);
            }
        } catch (Exception e) {
            if (DEBUG) {
                Log.w(TAG, "Error parsing tracks!", e);
            }
            list = null;
        }
        return list;
    }

    /**
     * Expects a "yyyy-MM-ddTHH:mm:ssZ" UTC timestamp and returns null for null or when parsing fails.
     */
    public static Date parseDate(String dateString) {
        Date date;
        try {
            date = dateString == null ? null : _dateFormat.parse(dateString);
        } catch (ParseException pe) {
            if (DEBUG) {
                Log.e(TAG, "Can't parse date: " + dateString, pe);
            }
            date = null;
        }
        return date;
    }

    /**
     * Parses the same UTC pattern with its own formatter, but on any exception it returns the
     * current time rather than null, so an unparseable event date looks like one starting now.
     */
    public static Date parseEventDate(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date result = new Date();
        try {
            result = format.parse(dateString);
        } catch (Exception pe) {
            if (DEBUG) {
                Log.w(TAG, "Can't parse date: " + dateString, pe);
            }
        }
        return result;
    }

    /**
     * Shared by every parseDate call; the static block below sets its UTC time zone when the class
     * loads, before any method can use it.
     */
    private static final SimpleDateFormat _dateFormat;

    static {
        _dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        _dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Truncates both the date and now to midnight in the default time zone and compares the
     * instants, so any time on the current calendar day matches.
     */
    public static boolean isDateToday(@NonNull Date date) {
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        return today.getTime().equals(time.getTime());
    }

    /**
     * Returns an empty string for a null talk or a null start date. Dates on today or tomorrow use
     * the relative SMART_DATE wording, such as "Starts at 14:30" or "Starts tomorrow at 14:30",
     * and all other dates use LONG_DATE; the choice between "Starts" and "Started" depends on
     * whether the start is after the current instant.
     */
    public static String getTalkStartDateString(Talk talk) {
        if (talk == null || talk.getStartDate() == null) return "";

        boolean isStartDateEqualToday = isDateToday(talk.getStartDate());
        boolean isStartDateEqualTomorrow = isDateTomorrow(talk.getStartDate());

        if (!isStartDateEqualToday && !isStartDateEqualTomorrow) {
            if (talk.getStartDate().after(new Date())) {
                return "Starts " + dateToStringFormat(talk.getStartDate(), DateFormatType.LONG_DATE);
            } else {
                return "Started " + dateToStringFormat(talk.getStartDate(), DateFormatType.LONG_DATE);
            }
        }
        if (talk.getStartDate().after(new Date())) {
            return "Starts " + dateToStringFormat(talk.getStartDate(), DateFormatType.SMART_DATE);
        } else {
            return "Started " + dateToStringFormat(talk.getStartDate(), DateFormatType.SMART_DATE);
        }
    }

    /**
     * Uses the same midnight comparison as isDateToday, with the reference moved forward one day
     * first; Calendar.add rolls over month and year ends, so 31 December matches 1 January.
     */
    public static boolean isDateTomorrow(@NonNull Date date) {
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);

        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        return tomorrow.getTime().equals(time.getTime());
    }
}
