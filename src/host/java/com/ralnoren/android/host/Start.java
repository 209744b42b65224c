package com.ralnoren.android.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app under Robolectric as a phone would, against the API stand-in server: launches
 * the launcher activity, lets start-up run until the screen settles, prints the texts on screen
 * and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        int failures = 0;
        for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
            System.err.println(failure.getTrace());
            failures++;
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    @Test
    public void startApp() throws Exception {
        Host.launch();
        Activity screen = Host.run(Duration.ofSeconds(8));
        System.out.println("Screen of " + screen.getClass().getSimpleName() + ":");
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
        File picture = new File("target/screen.png");
        Host.screenshot(screen, picture);
        System.out.println("Picture: " + picture.getAbsolutePath());
    }
}
