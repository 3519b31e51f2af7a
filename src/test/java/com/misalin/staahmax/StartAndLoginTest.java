package com.misalin.staahmax;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J01 (the splash routes to Login or to the PIN screen) and the Login form's own checks (J02). */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    private Intent routeFromSplash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("v 1.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensLoginWithoutPinAndThePinScreenWithOne() {
        assertEquals(Login.class.getName(), routeFromSplash().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("FourDigitPin", "found").commit();
        assertEquals(LoginFourDigit.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    private static String submit(Activity login, String propertyId, String email, String password) {
        ((EditText) login.findViewById(R.id.edtLoginId)).setText(propertyId);
        ((EditText) login.findViewById(R.id.edtLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void eachEmptyOrInvalidFieldGivesItsOwnMessage() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(login.getString(R.string.loginPropId), submit(login, "  ", "a@b.com", "x"));
        assertEquals(login.getString(R.string.loginUserName), submit(login, "101", "", "x"));
        assertEquals(login.getString(R.string.loginValidEmail), submit(login, "101", "not-an-email", "x"));
        assertEquals(login.getString(R.string.loginPass), submit(login, "101", "a@b.com", " "));
    }
}
