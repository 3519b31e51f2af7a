package com.misalin.staahmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import appserver.AppServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the app's tests share: the server stand-in, waiting for the UI, screens, texts, dialogs, signing in. */
final class TestSupport {
    private TestSupport() {
    }

    /** The server stand-in on the app's address, with its data as the data file gives it. */
    static void freshServer() {
        // The server starts only once per JVM. reset then reloads the data file and drops every
        // token, so each test starts from the same data with no sessions.
        AppServer.start();
        AppServer.reset();
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    static void waitUntil(BooleanSupplier condition) {
        // Zero steps run only what is due now; the 10 ms of real sleep per round lets worker
        // threads progress.
        runMainLooperUntil(condition, Duration.ZERO, 10, Duration.ZERO);
    }

    /** Like waitUntil, but moves the clock on so that layouts and delayed posts run too. */
    static void waitUntilAdvancingTheClock(BooleanSupplier condition) {
        // Each round moves the clock 20 ms, and a final 100 ms runs layouts and posts that become
        // due once the condition holds.
        runMainLooperUntil(condition, Duration.ofMillis(20), 5, Duration.ofMillis(100));
    }

    /**
     * Runs the main looper, moving the clock on by clockStep each round (none: only what is due now),
     * until the condition holds; then once more, moving the clock on by clockAtTheEnd.
     */
    private static void runMainLooperUntil(BooleanSupplier condition, Duration clockStep, long pauseMillis,
            Duration clockAtTheEnd) {
        // 15 s of real time. Past that, the assert fails with "timed out".
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            runMainLooper(clockStep);
            try {
                // Real sleep, because worker threads run outside the main looper's paused clock.
                Thread.sleep(pauseMillis);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure.
                throw new AssertionError(e);
            }
        }
        // Runs once more so that work posted along with the result also runs.
        runMainLooper(clockAtTheEnd);
    }

    private static void runMainLooper(Duration clockStep) {
        // idle runs only tasks already due; idleFor moves the clock first.
        if (clockStep.isZero())
            shadowOf(Looper.getMainLooper()).idle();
        else
            shadowOf(Looper.getMainLooper()).idleFor(clockStep);
    }

    /** The text of the latest dialog's message, or null when no dialog shows one. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog without a standard message view also gives null.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for the activity to start another screen and answers that intent. */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each intent is answered once.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The latest popup window the app showed. */
    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Builds the screen the intent opens, once it is sure the intent opens that screen. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The text a row of a single-choice list (room types, countries, sources...) shows. */
    static String listRowLabel(View row) {
        // A row's first child is a group whose first child is the label.
        return ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** Taps a single-choice label and then the row with this text in the list it opens. */
    static void choose(Activity screen, int label, String choice) {
        screen.findViewById(label).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup rows = dialog.findViewById(R.id.tblRoomListItems);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The first row whose label matches is tapped. When no row matches, the test fails.
            if (listRowLabel(rows.getChildAt(i)).equals(choice)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + choice);
    }

    /** Taps the digits on a PIN pad (LoginFourDigit, CreatePin or ChangePin) as a user does. */
    static void enterPin(Activity pad, String digits) {
        // The keys are found by id name, as the prefix plus the digit, for example btnLoginPin7. A
        // name that does not exist cannot be found.
        String keys = pad instanceof CreatePin ? "btnNewPin" : pad instanceof ChangePin ? "btnChangePin" : "btnLoginPin";
        for (char digit : digits.toCharArray())
            pad.findViewById(pad.getResources().getIdentifier(keys + digit, "id", pad.getPackageName())).performClick();
    }

    /** Types the property id, email and password on the Login screen and taps Login. */
    static void submitLogin(Activity login, String propertyId, String email, String password) {
        type(login, R.id.edtLoginId, propertyId);
        type(login, R.id.edtLoginEmail, email);
        type(login, R.id.edtPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Signs in on the Login screen as a user does; answers the screen Login opened (CreatePin or LoginFourDigit). */
    static Intent signIn(String propertyId, String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        submitLogin(login, propertyId, email, password);
        Intent next = nextStarted(login);
        assertNotNull(next);
        return next;
    }

    /** Types the PIN on the PIN screen the intent opens; answers the screen it opened next. */
    static Intent enterPin(Intent pinScreen, String pin) {
        // open asserts the intent goes to LoginFourDigit. After a sign-in that opens CreatePin
        // instead, this fails.
        LoginFourDigit pad = open(LoginFourDigit.class, pinScreen);
        enterPin(pad, pin);
        return nextStarted(pad);
    }

    /** Signs in on the Login screen and types the PIN on the PIN screen; answers the screen the PIN opened. */
    static Intent signInWithPin(String propertyId, String email, String password, String pin) {
        return enterPin(signIn(propertyId, email, password), pin);
    }

    /** Signs in and unlocks with the PIN; answers the Dashboard that opens (on Manage Rooms). */
    static ActivityController<DashBoard> openDashBoard(String propertyId, String email, String password, String pin) {
        Intent next = signInWithPin(propertyId, email, password, pin);
        assertEquals(DashBoard.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DashBoard.class, next).setup();
    }

    /** Signs in on 5001, enters the PIN and picks Reservations in the Dashboard's menu. */
    static ActivityController<DashBoard> openReservations(String email, String password, String pin) {
        ActivityController<DashBoard> dash = openDashBoard("5001", email, password, pin);
        // The menu must be opened first, and each idle lets the tap's posted work run. Item 2 is
        // Reservations.
        dash.get().findViewById(R.id.btnDashBoardMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = dash.get().findViewById(R.id.lstViewDashBoard);
        shadowOf(menu).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        return dash;
    }
}
