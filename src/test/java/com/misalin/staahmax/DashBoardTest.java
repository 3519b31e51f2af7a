package com.misalin.staahmax;

import static com.misalin.staahmax.SignInTest.confirm;
import static com.misalin.staahmax.SignInTest.pref;
import static com.misalin.staahmax.SignInTest.serverKnows;
import static com.misalin.staahmax.SignInTest.setNetwork;
import static com.misalin.staahmax.TestSupport.dialogMessage;
import static com.misalin.staahmax.TestSupport.enterPin;
import static com.misalin.staahmax.TestSupport.freshServer;
import static com.misalin.staahmax.TestSupport.latestPopup;
import static com.misalin.staahmax.TestSupport.nextStarted;
import static com.misalin.staahmax.TestSupport.open;
import static com.misalin.staahmax.TestSupport.openDashBoard;
import static com.misalin.staahmax.TestSupport.signIn;
import static com.misalin.staahmax.TestSupport.signInWithPin;
import static com.misalin.staahmax.TestSupport.text;
import static com.misalin.staahmax.TestSupport.type;
import static com.misalin.staahmax.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import appserver.AppServer;
import appserver.Store;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Dashboard, change PIN and password, logout and the Home-key lock; the password rules.
 * A phone-sized screen, so that the drawer shows every menu row as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DashBoardTest {

    /**
     * Each test starts from a fresh server, so a changed PIN or password or the extra properties
     * added below never carry into the next test.
     */
    @Before
    public void server() {
        freshServer();
    }

    /**
     * The fragment in the dashboard frame; tests compare instances with assertNotSame to show that
     * a refresh or switch built a new one.
     */
    private static Fragment shown(DashBoard board) {
        return board.getSupportFragmentManager().findFragmentById(R.id.frameDashBoard);
    }

    /** Lets the drawer and the fragment settle: runs the looper a little and waits out any blocking spinner. */
    private static void settle() {
        // Runs posted main-looper work such as the drawer animation, so rows and fragments are
        // laid out before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Waits out a progress dialog but stops at an alert with a message view, so a following
        // dialogMessage() reads that alert.
        waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
    }

    /** Opens the drawer and taps the menu row with that title. */
    private static void menu(DashBoard board, String title) {
        // The drawer must be open and settled before its rows exist as child views.
        board.findViewById(R.id.btnDashBoardMenu).performClick();
        settle();
        ListView rows = board.findViewById(R.id.lstViewDashBoard);
        // getChildAt(i) only returns row i while it is laid out, hence the phone-sized screen;
        // every row whose title matches is clicked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i).equals(title))
                rows.performItemClick(rows.getChildAt(i), i, i);
        settle();
    }

    @Test
    public void headerMenuRefreshAndGroupPropertySwitching() {
        // Signing in with "500" lands on property 5001, as the header checks below show.
        DashBoard board = openDashBoard("500", "priya@misalin.test", "Priya@123", "1234").get();
        settle();
        assertEquals("Misalin Hotels Group", text(board, R.id.lblDashBoardGrpPropName));
        assertEquals("Seaview Resort(5001)", text(board, R.id.lblDashBoardPropName));
        assertEquals("Priya Sharma", text(board, R.id.lblDashBoardUserName));
        assertEquals("Version 1.0", text(board, R.id.lblDashBoardVersionName));
        assertEquals("Manage Rooms", text(board, R.id.lblDashBoardTitleBar));
        assertTrue(shown(board) instanceof RoomAvailabilityFragment);

        menu(board, "Stay View");
        assertEquals("Stay View", text(board, R.id.lblDashBoardTitleBar));
        assertTrue(shown(board) instanceof StayViewFragment);
        menu(board, "Reservations");
        assertEquals("Reservations", text(board, R.id.lblDashBoardTitleBar));
        Fragment before = shown(board);
        assertTrue(before instanceof ReservationFragment);
        // A refresh keeps the section but replaces its fragment with a new instance.
        board.findViewById(R.id.btnDashBoardRefresh).performClick();
        settle();
        assertTrue(shown(board) instanceof ReservationFragment);
        assertNotSame(before, shown(board));

        board.findViewById(R.id.btnDashBoardMenu).performClick();
        board.findViewById(R.id.btnDashBoardSwitch).performClick();
        settle();
        ListView properties = board.findViewById(R.id.lstViewDashBoardProp);
        assertEquals(View.VISIBLE, properties.getVisibility());
        assertEquals(2, properties.getAdapter().getCount());
        before = shown(board);
        // Row 1 of the two properties is 5002; switching stores it as SinglePropID and rebuilds
        // the current section rather than going back to Manage Rooms.
        properties.performItemClick(properties.getChildAt(1), 1, 1);
        settle();
        assertEquals("City Centre Hotel(5002)", text(board, R.id.lblDashBoardPropName));
        assertEquals("5002", pref("SinglePropID"));
        assertTrue(shown(board) instanceof ReservationFragment);
        assertNotSame(before, shown(board));
    }

    @Test
    public void anOtherPasswordExpireValueOpensManageRoomsSoRefreshAndChangePinWork() {
        // With password_expire set to "no" the board still opens on Manage Rooms.
        Intent next = signInWithPin("5001", "priya@misalin.test", "Priya@123", "1234").putExtra("password_expire", "no");
        DashBoard board = Robolectric.buildActivity(DashBoard.class, next).setup().get();
        settle();
        assertTrue(shown(board) instanceof RoomAvailabilityFragment);
        board.findViewById(R.id.btnDashBoardRefresh).performClick();
        settle();
        assertTrue(shown(board) instanceof RoomAvailabilityFragment);
        menu(board, "Change PIN");
        // Cancelling Change PIN puts the drawer's checked row back to 0.
        shadowOf(board).receiveResult(nextStarted(board), Activity.RESULT_CANCELED, null);
        assertEquals(0, ((ListView) board.findViewById(R.id.lstViewDashBoard)).getCheckedItemPosition());
    }

    @Test
    public void aPropertyListLongerThanTheDrawerSwitchesToTheTappedProperty() throws Exception {
        Store store = AppServer.store();
        String mine = "5001,5002";
        // Thirty copies, ids 6010 to 6039, give 32 properties in all, more rows than the drawer
        // lays out at once.
        for (int i = 10; i < 40; i++) {
            // Round-tripping through a string makes each copy a separate object before its id and
            // name change.
            store.properties.add(new JSONObject(store.property("5003").toString()).put("id", "60" + i).put("name", "Annex " + i));
            mine += ",60" + i;
        }
        store.user("priya@misalin.test").put("properties", mine);
        DashBoard board = openDashBoard("500", "priya@misalin.test", "Priya@123", "1234").get();
        board.findViewById(R.id.btnDashBoardMenu).performClick();
        board.findViewById(R.id.btnDashBoardSwitch).performClick();
        settle();
        ListView properties = board.findViewById(R.id.lstViewDashBoardProp);
        // Fewer than 32 child views shows the list recycles rows; child 1 is still position 1,
        // property 5002.
        assertTrue(properties.getChildCount() < 32);
        properties.performItemClick(properties.getChildAt(1), 1, 1);
        settle();
        assertEquals("City Centre Hotel(5002)", text(board, R.id.lblDashBoardPropName));
    }

    @Test
    public void changePinChecksTheCurrentPinAndThenTheNewOneUnlocks() {
        DashBoard board = openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234").get();
        menu(board, "Change PIN");
        LoginFourDigit current = open(LoginFourDigit.class, nextStarted(board));
        // The current PIN is asked for before any new one.
        assertEquals("Enter Current PIN", text(current, R.id.lblLoginPin));
        enterPin(current, "1234");
        ChangePin first = open(ChangePin.class, nextStarted(current));
        enterPin(first, "1234");
        // Reusing the current PIN as the new one is refused with this dialog.
        assertEquals("New PIN must be diffferent than old PIN", dialogMessage());
        enterPin(first, "5678");
        ChangePin second = open(ChangePin.class, nextStarted(first));
        assertEquals("Confirm PIN", text(second, R.id.lblChangePin));
        // A failed save, offline or with the server down, leaves the local PinNo at 1234.
        setNetwork(false);
        enterPin(second, "5678");
        assertEquals(second.getString(R.string.nwError), dialogMessage());
        setNetwork(true);
        AppServer.stop();
        enterPin(second, "5678");
        // The request runs off the main thread, so the server error arrives later.
        waitUntil(() -> second.getString(R.string.serverError).equals(dialogMessage()));
        AppServer.start();
        assertEquals("1234", pref("PinNo"));
        enterPin(second, "5678");
        // Only a successful save finishes the screen and changes the PIN on the server.
        waitUntil(second::isFinishing);
        assertEquals("PIN updated successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", AppServer.store().user("priya@misalin.test").optString("pin"));

        // A fresh lock screen now takes the new PIN and goes on to DashBoard.
        LoginFourDigit lock = open(LoginFourDigit.class, new Intent(board, LoginFourDigit.class));
        enterPin(lock, "5678");
        assertEquals(DashBoard.class.getName(), nextStarted(lock).getComponent().getClassName());
    }

    /**
     * Fills old, new and confirm in that order, then taps Save.
     */
    private static void changePassword(DashBoard board, String old, String neu, String again) {
        type(board, R.id.edtChngPassOldPass, old);
        type(board, R.id.edtChngPassNewPass, neu);
        type(board, R.id.edtChngPassConfPass, again);
        board.findViewById(R.id.btnChngPassSave).performClick();
    }

    @Test
    public void changePasswordStoresTheNewPasswordAndReturnsToLoginWithTheServersMessage() {
        DashBoard board = openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234").get();
        menu(board, "Change Password");
        assertTrue(shown(board) instanceof ChangePasswordFragment);
        changePassword(board, "Priya@123", "Priya#2024", "Priya#2024");
        Intent next = nextStarted(board);
        open(Login.class, next);
        assertEquals("Your password has been changed. Please login with the new password.", dialogMessage());
        assertEquals(LoginFourDigit.class.getName(),
                signIn("5001", "priya@misalin.test", "Priya#2024").getComponent().getClassName());
    }

    @Test
    public void changePasswordChecksItsFieldsAndADroppedTokenEndsInLogin() {
        DashBoard board = openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234").get();
        menu(board, "Change Password");
        changePassword(board, "", "Priya#2024", "Priya#2024");
        assertEquals(board.getString(R.string.msgOldPass), dialogMessage());
        changePassword(board, "Priya@123", "Priya#2024", "");
        assertEquals(board.getString(R.string.msgConfPass), dialogMessage());
        // Each differs from the accepted "Priya#2024" in one way: no capital, no special
        // character, five characters, seventeen characters, a space.
        for (String weak : new String[] {"priya#2024", "Priya2024x", "Pr#24", "Priya#2024abcdefg", "Priya #2024"}) {
            changePassword(board, "Priya@123", weak, weak);
            // The failing candidate is the assertion message, so a failure names it.
            assertEquals(weak, board.getString(R.string.msgPassValidation), dialogMessage());
        }
        changePassword(board, "Priya@123", "Priya#2024", "Priya#2025");
        assertEquals(board.getString(R.string.passNotMatch), dialogMessage());
        changePassword(board, "Priya@123", "Priya@123", "Priya@123");
        assertEquals(board.getString(R.string.msgDiffPass), dialogMessage());
        // Rejecting a new password equal to the old one also clears the old-password field.
        assertEquals("", text(board, R.id.edtChngPassOldPass));
        changePassword(board, "Wrong@123", "Priya#2024", "Priya#2024");
        // The wrong old password is refused by the server, so the message comes asynchronously.
        waitUntil(() -> "Old password is incorrect.".equals(dialogMessage()));

        // After the reset the server no longer knows the session, so the save ends on Login with
        // the local token cleared and the password unchanged.
        AppServer.reset();
        changePassword(board, "Priya@123", "Priya#2024", "Priya#2024");
        Intent next = nextStarted(board);
        open(Login.class, next);
        assertEquals("", pref("TokenNo"));
        assertEquals("Priya@123", AppServer.store().user("priya@misalin.test").optString("password"));
    }

    @Test
    public void logoutAsksFirstThenEndsTheSessionOnTheServerAndHere() throws Exception {
        DashBoard board = openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234").get();
        String token = pref("TokenNo");
        board.findViewById(R.id.lblLogOut).performClick();
        View popup = latestPopup().getContentView();
        assertEquals(board.getString(R.string.logout), text(popup, R.id.alertConfLblTitle));
        // The right-hand button closes the prompt with the session still open: refresh still
        // rebuilds the fragment and no activity starts.
        popup.findViewById(R.id.alertConfBtnRight).performClick();
        Fragment before = shown(board);
        board.findViewById(R.id.btnDashBoardRefresh).performClick();
        settle();
        assertNotSame(before, shown(board));
        assertNull(shadowOf(board).getNextStartedActivity());

        board.findViewById(R.id.lblLogOut).performClick();
        // Confirming logs out on both sides: the token is cleared here and the server forgets it.
        confirm();
        open(Login.class, nextStarted(board));
        assertTrue(board.isFinishing());
        assertEquals("", pref("TokenNo"));
        assertFalse(serverKnows(token));
    }

    @Test
    public void afterHomeThePinScreenComesOnTopAndTheUnlockReturnsToTheScreen() {
        ActivityController<DashBoard> controller = openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234");
        DashBoard board = controller.get();
        // A close-system-dialogs broadcast with reason "homekey" is what marks HomeClick.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", pref("HomeClick"));
        // Coming back from the background while HomeClick is "true" puts the PIN screen on top.
        controller.pause().stop().restart().resume();
        LoginFourDigit lock = open(LoginFourDigit.class, nextStarted(board));
        enterPin(lock, "1234");
        // Unlocking only finishes the PIN screen, returning to the board, and clears HomeClick.
        waitUntil(lock::isFinishing);
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertEquals("", pref("HomeClick"));
        // With HomeClick cleared, an ordinary pause and resume no longer locks.
        controller.pause().resume();
        assertNull(shadowOf(board).getNextStartedActivity());
    }
}
