package com.misalin.staahmax;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the app's tests share: the server stand-in, waiting for the UI, dialogs, signing in. */
final class TestSupport {
    private TestSupport() {
    }

    /** The server stand-in on the app's address, with its data as the data file gives it. */
    static void freshServer() {
        AppServer.start();
        AppServer.reset();
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest dialog's message, or null when no dialog shows one. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for the activity to start another screen and answers that intent. */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the digits on a PIN pad (LoginFourDigit, CreatePin or ChangePin) as a user does. */
    static void enterPin(Activity pad, String digits) {
        String keys = pad instanceof CreatePin ? "btnNewPin" : pad instanceof ChangePin ? "btnChangePin" : "btnLoginPin";
        for (char digit : digits.toCharArray())
            pad.findViewById(pad.getResources().getIdentifier(keys + digit, "id", pad.getPackageName())).performClick();
    }

    /** Signs in on the Login screen as a user does; answers the screen Login opened (CreatePin or LoginFourDigit). */
    static Intent signIn(String propertyId, String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.edtLoginId, propertyId);
        type(login, R.id.edtLoginEmail, email);
        type(login, R.id.edtPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = nextStarted(login);
        assertNotNull(next);
        return next;
    }

    /** Types the PIN on the PIN screen the intent opens; answers the screen it opened next. */
    static Intent enterPin(Intent pinScreen, String pin) {
        LoginFourDigit pad = Robolectric.buildActivity(LoginFourDigit.class, pinScreen).setup().get();
        enterPin(pad, pin);
        return nextStarted(pad);
    }

    /** Signs in on 5001, enters the PIN and picks Reservations in the Dashboard's menu. */
    static ActivityController<DashBoard> openReservations(String email, String password, String pin) {
        ActivityController<DashBoard> dash =
                Robolectric.buildActivity(DashBoard.class, enterPin(signIn("5001", email, password), pin)).setup();
        dash.get().findViewById(R.id.btnDashBoardMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = dash.get().findViewById(R.id.lstViewDashBoard);
        shadowOf(menu).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        return dash;
    }
}
