/*
 * Runs the app against a local config server and records what it shows. The config file is read
 * once and used twice: as the body ConfigServer serves, and as the source of the welcome text the
 * test waits for, so editing the file changes both together. The activity's decor view is the one
 * root for both the printed texts and the screenshot.
 */
package com.dratarel.conference.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): serves stubs/config-server/config-1.0.json as the config server,
 * starts the app and MainActivity under Robolectric, lets the config refresh, cache load and sync
 * finish, then prints the texts on the screen and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        String config = new String(Files.readAllBytes(Paths.get("stubs/config-server/config-1.0.json")), StandardCharsets.UTF_8);
        try (ConfigServer server = new ConfigServer(config)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            // getString throws JSONException when the config has no welcomeText, so the run fails
            // before any waiting.
            String welcome = new JSONObject(config).getString("welcomeText");
            ConfigServer.waitFor(() -> ConfigServer.texts(screen).contains(welcome));
            // The sync that follows the cache load fetches the config once more.
            for (int i = 0; i < 50; i++) ConfigServer.waitFor(() -> true);

            System.out.println("Screen texts:");
            // Line breaks inside a view's text become " / " so each text prints on one line.
            for (String text : ConfigServer.texts(screen)) System.out.println("  " + text.replace("\n", " / "));
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // The drawing holds real pixels because the class runs in NATIVE graphics mode. The
            // bitmap takes the decor view's laid-out size, so a 360 by 640 dp window at xhdpi's
            // scale of 2 gives 720 by 1280 pixels.
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws when the
            // target folder does not exist.
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
    }
}
