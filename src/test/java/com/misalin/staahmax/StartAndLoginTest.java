/*
 * Checks where the splash screen sends the user and the Login form's local field checks.
 * routeFromSplash builds a fresh SplashScreen, checks its version label, moves the clock past the
 * splash delay and returns the intent it started; the route depends only on the FourDigitPin
 * preference. submit fills the form, runs the main looper, then reads and dismisses the latest
 * alert, so each field check yields its own message.
 */
package com.misalin.staahmax;

import static com.misalin.staahmax.TestSupport.submitLogin;
import static com.misalin.staahmax.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start (the splash routes to Login or to the PIN screen) and the Login form's own checks. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    private Intent routeFromSplash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("v 1.0", text(splash, R.id.version));
        // Without moving the clock on, the splash's delayed start never fires and no activity is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensLoginWithoutPinAndThePinScreenWithOne() {
        assertEquals(Login.class.getName(), routeFromSplash().getComponent().getClassName());
        // Preferences persist within the test, so writing the flag before the second build changes
        // the route.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("FourDigitPin", "found").commit();
        assertEquals(LoginFourDigit.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    private static String submit(Activity login, String propertyId, String email, String password) {
        submitLogin(login, propertyId, email, password);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = text(dialog, android.R.id.message);
        // Dismissed so that each submit starts with no dialog showing.
        dialog.dismiss();
        return message;
    }

    @Test
    public void eachEmptyOrInvalidFieldGivesItsOwnMessage() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Each call leaves exactly one field bad; a property id or password made only of spaces
        // counts as missing, just as an empty email does.
        assertEquals(login.getString(R.string.loginPropId), submit(login, "  ", "a@b.com", "x"));
        assertEquals(login.getString(R.string.loginUserName), submit(login, "101", "", "x"));
        assertEquals(login.getString(R.string.loginValidEmail), submit(login, "101", "not-an-email", "x"));
        assertEquals(login.getString(R.string.loginPass), submit(login, "101", "a@b.com", " "));
    }
}
