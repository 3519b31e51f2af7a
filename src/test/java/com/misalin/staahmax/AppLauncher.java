package com.misalin.staahmax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as the launcher would: the server stand-in on the app's
 * address, then SplashScreen; each screen the app opens next is followed, named and drawn to
 * target/screens/N-Name.png. Not part of the test suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The server starts first so that the first screen's requests are answered.
        AppServer.start();
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        for (int n = 1; screen != null; n++) {
            // This runs the pending main-thread work, so the screen is laid out before it is
            // drawn.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Showing: " + screen.getClass().getSimpleName()
                    + "  (" + draw(screen, n + "-" + screen.getClass().getSimpleName()) + ")");
            // Advancing the clock by one second lets posts delayed up to that long run, which may
            // start the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // When no screen was started, next is null and the loop ends.
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static String draw(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        // This uses the decor view's laid-out size. A width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on the first run.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out.getPath();
    }
}
