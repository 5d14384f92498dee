/*
 * Serves one config from a JDK HttpServer on localhost and also provides the helpers the
 * Robolectric tests share. The config is served for the server's lifetime; try-with-resources
 * stops it and frees the port. setUpDevice fixes touch mode and the time zone. sampleConfig builds
 * a config whose times are relative to now, using utc and today. waitFor runs the main looper
 * while background work continues, and texts collects what is on screen for assertions.
 */
package com.dratarel.conference.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conference's config server for tests and the start command: serves one config on this
 * machine at the URL that assets/config/config.properties names for versionName 1.0.
 */
public class ConfigServer implements AutoCloseable {
    public static final int PORT = 8765;
    public static final String PATH = "/config-1.0.json";
    private final HttpServer _server;

    public ConfigServer(String config) throws IOException {
        // Binding fails with IOException while another server holds this port, so each test must
        // close its server before the next one starts.
        _server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        _server.createContext("/", exchange -> {
            byte[] body = config.getBytes(StandardCharsets.UTF_8);
            // Every path gets the same body, but only PATH gets 200; any other path gets 404.
            exchange.sendResponseHeaders(PATH.equals(exchange.getRequestURI().getPath()) ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        _server.stop(0);
    }

    /**
     * Touch mode, as on a phone (else the first button takes focus and its list scrolls to it), and
     * the local clock near noon, so that talks an hour either side of now fall on today.
     */
    public static void setUpDevice() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The offset moves the local hour to 12. For example, at 20:xx UTC the offset is -8 and
        // the zone is "GMT-08:00", and at 03:xx UTC it is +9 and the zone is "GMT+09:00".
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = 12 - utcHour;
        // %+03d always writes a sign and two digits, for example -8 as "-08". Offsets from -11 to
        // +12 all form valid GMT zone ids. The JVM's default zone stays changed for the rest of
        // the run.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ENGLISH, "GMT%+03d:00", offset)));
    }

    /** A config like the real one, with today's event: "Mobile" (talks next and now), "Web" (later). */
    public static JSONObject sampleConfig() throws JSONException {
        // Both rooms share this UUID and major 1 and differ only by minor: blue is 1 and green is
        // 2.
        String beacons = "\"UUID\":\"B9407F30-F5F8-466E-AFF9-25556B57FE6D\",\"major\":1,";
        // Relative to now: the event started 60 minutes ago and ends in 480 minutes. "Running now"
        // began 10 minutes ago and runs 60 minutes, "Up next" starts in 30, and "Web later" starts
        // in 120. With local time near noon, all of these fall on today().
        return new JSONObject("{\"welcomeText\":\"Welcome from the server\",\"eventName\":\"Test Conf\","
                + "\"startDate\":\"" + utc(-60) + "\",\"endDate\":\"" + utc(480) + "\",\"description\":\"A day of talks\","
                + "\"practicalInfo\":\"<p>See the <a href=\\\"app://schedule\\\">schedule</a> or "
                + "<a href=\\\"https://example.org/venue\\\">the venue</a>.</p>\","
                + "\"locations\":{\"venue\":{\"name\":\"Main venue\",\"latitude\":52.37,\"longitude\":4.89,\"rooms\":{"
                + "\"blue\":{\"name\":\"Blue room\",\"beacons\":[{" + beacons + "\"minor\":1}]},"
                + "\"green\":{\"name\":\"Green room\",\"beacons\":[{" + beacons + "\"minor\":2}]}}}},"
                + "\"tracks\":{\"mobile\":{\"name\":\"Mobile\",\"room\":\"blue\",\"date\":\"" + today() + "\",\"sort\":2,\"sessions\":["
                + "{\"uri\":\"https://example.org/talks/2/\",\"talkTitle\":\"Up next\",\"talkDescription\":\"Soon\","
                + "\"startDate\":\"" + utc(30) + "\",\"duration\":30,\"speakers\":[{\"speakerName\":\"Bob\"},{\"speakerName\":\"Cy\"}]},"
                + "{\"uri\":\"https://example.org/talks/1/\",\"talkTitle\":\"Running now\",\"talkDescription\":\"Live talk\","
                + "\"startDate\":\"" + utc(-10) + "\",\"duration\":60,\"speakers\":[{\"speakerName\":\"Ada\"}],\"platforms\":[\"android\"]}]},"
                + "\"web\":{\"name\":\"Web\",\"room\":\"green\",\"date\":\"" + today() + "\",\"sort\":1,\"sessions\":["
                + "{\"talkTitle\":\"Web later\",\"talkDescription\":\"Later on\",\"startDate\":\"" + utc(120) + "\",\"speakers\":[]}]}}}");
    }

    /** Now plus the minutes, as the config's UTC timestamps. */
    public static String utc(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The L makes the multiplication use long, so large minute counts do not overflow int. For
        // example, -60 gives the time one hour ago.
        return format.format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    public static String today() {
        // Uses the default zone, so the date matches the local day only after setUpDevice has set
        // it.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    /** Runs the main looper until the condition holds, while background tasks go on; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            // Each pass advances the main looper by 20 ms and then really sleeps 20 ms, so
            // AsyncTasks and the server thread can finish. The deadline is measured in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Once the condition holds, the looper runs what is still queued, so views and callbacks
        // posted by that last step are in place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews (buttons included) under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE, and everything under it, is skipped. The rest is collected
        // depth-first, in child order.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
