/*
 * Drives the Dashboard's reservation list against a fresh server before each test. Signed-in users
 * get a first page of 20 rows and a second page of 4 on scrolling to the end. Tapping a row opens
 * BookingDetail, and on return a flagged booking has only its own row reloaded. Two tests hold the
 * AppServer class lock so that requests wait and answers land together or after the screen is
 * left. Another user lacks the right, which fades and disables search and leaves the list empty. A
 * last test strips fields from alternate rows to check that recycled row views show only their own
 * booking's values.
 */
package com.misalin.staahmax;

import static com.misalin.staahmax.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import appserver.AppServer;

import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The reservations list (pages on scroll, the row tap, the row refreshed on return) and the not-authorized branch. */
@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {

    @Before
    public void server() {
        TestSupport.freshServer();
    }

    @Test
    public void listPagesOnScrollOpensATappedBookingAndRefreshesItsRowOnReturn() throws Exception {
        // openReservations signs in and lands on the list; the first page then loads in the
        // background.
        ActivityController<DashBoard> dash = TestSupport.openReservations("priya@misalin.test", "Priya@123", "1234");
        RecyclerView list = dash.get().findViewById(R.id.viewReservation);
        ReservationAdapter rows = (ReservationAdapter) list.getAdapter();
        TestSupport.waitUntil(() -> rows.getItemCount() == 20);
        // Newest booking first: MX1024, made today, a pending one-room stay of Chloe Dubois.
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Chloe Dubois", text(first, R.id.lblRsrvFullName));
        assertEquals("MX1024", text(first, R.id.lblRsrvBookingId));
        assertEquals("Pending", text(first, R.id.lblRsrvStatus));
        assertEquals("1 Room", text(first, R.id.lblRsrvRooms));
        // With rows present, the no-record label stays hidden.
        assertEquals(View.GONE, dash.get().findViewById(R.id.lblRsrvNoRecord).getVisibility());

        // Reaching row 19, the last of the first page, asks for the next page.
        list.scrollToPosition(19);
        TestSupport.waitUntil(() -> rows.getItemCount() == 24);
        HashSet<String> ids = new HashSet<>();
        for (String booking : rows.reservations) ids.add(new JSONObject(booking).getString("bookingsId"));
        // A set of 24 distinct ids shows the second page added four new bookings and repeated
        // none.
        assertEquals(24, ids.size());

        // Tap MX1008 (second row): BookingDetail opens with its id.
        list.scrollToPosition(0);
        // After scrolling back, the test waits for row 1 to be laid out before tapping it.
        TestSupport.waitUntil(() -> list.getLayoutManager().findViewByPosition(1) != null);
        list.getLayoutManager().findViewByPosition(1).performClick();
        Intent detail = TestSupport.nextStarted(dash.get());
        assertEquals(BookingDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("MX1008", detail.getStringExtra("bookID"));
        dash.pause();
        // Builds the detail screen from the intent the tap started, as Android would.
        BookingDetail booking = Robolectric.buildActivity(BookingDetail.class, detail).setup().get();
        assertEquals("MX1008", text(booking, R.id.lblBkDtBkNo));

        // The booking changes while it is open (it is cancelled) and BookingDetail flags it; back on
        // the list only its row is reloaded, in place.
        AppServer.store().booking("MX1008").put("status", "D");
        // BookingDetail's flag, stored in preferences, is what the Dashboard checks on resume to
        // reload the row.
        new WebServiceHelper().setPreference(booking, "isBkUpdated", "true");
        booking.finish();
        dash.resume();
        // Row 1's JSON changes only once the reload has answered.
        TestSupport.waitUntil(() -> rows.reservations.get(1).contains("\"status\":\"D\""));
        // The row count is unchanged and row 2 is still MX1015, so the row was replaced in place
        // and no page was reloaded.
        assertEquals(24, rows.getItemCount());
        assertEquals("Cancelled", text(list.getLayoutManager().findViewByPosition(1), R.id.lblRsrvStatus));
        assertEquals("MX1015", new JSONObject(rows.reservations.get(2)).getString("bookingsId"));
    }

    @Test
    public void aRowRefreshAndTheNextPageAnsweredTogetherEachKeepTheirOwnBookings() throws Exception {
        ActivityController<DashBoard> dash = TestSupport.openReservations("priya@misalin.test", "Priya@123", "1234");
        RecyclerView list = dash.get().findViewById(R.id.viewReservation);
        ReservationAdapter rows = (ReservationAdapter) list.getAdapter();
        TestSupport.waitUntil(() -> rows.getItemCount() == 20);
        // MX1008 (second row) was cancelled while open; back on the list its row reloads while the
        // user scrolls on, and both answers are in before the screen handles either.
        AppServer.store().booking("MX1008").put("status", "D");
        WebServiceHelper prefs = new WebServiceHelper();
        // Sets the flags BookingDetail would leave: which row (1), which booking, and that it
        // changed.
        prefs.setPreference(dash.get(), "entryRow", "1");
        prefs.setPreference(dash.get(), "BkId", "MX1008");
        prefs.setPreference(dash.get(), "isBkUpdated", "true");
        // Pausing first makes the resume below run the Dashboard's resume handling.
        dash.pause();
        // Inside the lock, the row reload from resume and the page request from the scroll both
        // wait on the server.
        synchronized (AppServer.class) { // the server answers nothing until the block ends
            dash.resume();
            Thread.sleep(300);
            list.scrollToPosition(19);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(1000);
        // After release, both answers are handled; the page must add exactly 4 rows.
        TestSupport.waitUntil(() -> rows.getItemCount() > 20);
        assertEquals(24, rows.getItemCount());
        // Row 1 keeps MX1008 with its cancelled status, so the page answer did not overwrite the
        // refreshed row.
        assertEquals("MX1008", new JSONObject(rows.reservations.get(1)).getString("bookingsId"));
        assertTrue(rows.reservations.get(1).contains("\"status\":\"D\""));
    }

    @Test
    public void leavingTheListWhileAPageLoadsDoesNotCrashTheApp() throws Exception {
        ActivityController<DashBoard> dash = TestSupport.openReservations("priya@misalin.test", "Priya@123", "1234");
        RecyclerView list = dash.get().findViewById(R.id.viewReservation);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 20);
        // A one-slot array lets the handler lambda record the exception.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches any exception thrown uncaught on any thread while the page answer lands.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // The next page is on its way when the user picks Manage Rooms in the menu.
            synchronized (AppServer.class) {
                list.scrollToPosition(19);
                shadowOf(Looper.getMainLooper()).idle();
                dash.get().findViewById(R.id.btnDashBoardMenu).performClick();
                // Picks the first menu item, which the test's comment names Manage Rooms.
                shadowOf((ListView) dash.get().findViewById(R.id.lstViewDashBoard)).performItemClick(0);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The page answer arrives after the list has been left; idling runs whatever it posted
            // to the main thread.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restores the previous handler even when the block throws.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }

    @Test
    public void aUserWithoutTheRightIsToldSoAndTheSearchStaysShut() {
        ActivityController<DashBoard> dash = TestSupport.openReservations("tom@misalin.test", "Tom@1234", "4321");
        // Tom's sign-in reaches the list, but the server refuses him and a dialog says so.
        TestSupport.waitUntil(() -> TestSupport.dialogMessage() != null && TestSupport.dialogMessage().contains("not authorized"));
        assertEquals("You are not authorized to access reservations.", TestSupport.dialogMessage());
        View search = dash.get().findViewById(R.id.btnDashBoardSearch);
        // The search button is faded to 0.3 alpha.
        assertEquals(0.3f, search.getAlpha(), 0.001f);
        search.performClick();
        // Tapping the search button starts no activity.
        assertNull(shadowOf(dash.get()).getNextStartedActivity());
        assertEquals(0, ((RecyclerView) dash.get().findViewById(R.id.viewReservation)).getAdapter().getItemCount());
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnBookingsGroupSourceAndDate() throws Exception {
        ActivityController<DashBoard> dash = TestSupport.openReservations("priya@misalin.test", "Priya@123", "1234");
        RecyclerView list = dash.get().findViewById(R.id.viewReservation);
        ReservationAdapter rows = (ReservationAdapter) list.getAdapter();
        TestSupport.waitUntil(() -> rows.getItemCount() == 20);
        list.scrollToPosition(19);
        TestSupport.waitUntil(() -> rows.getItemCount() == 24);
        // Every other booking comes without its source and booking date.
        for (int i = 1; i < 24; i += 2) {
            JSONObject booking = new JSONObject(rows.reservations.get(i));
            booking.remove("channelName");
            booking.remove("createDate1");
            rows.reservations.set(i, booking.toString());
        }
        // Rebinds every row so the stripped JSON is what the adapter shows.
        rows.notifyDataSetChanged();
        // Walking all 24 positions makes the list reuse row views that already showed another
        // booking.
        for (int i = 0; i < 24; i++) {
            list.scrollToPosition(i);
            int position = i;
            TestSupport.waitUntil(() -> list.getLayoutManager().findViewByPosition(position) != null);
            JSONObject booking = new JSONObject(rows.reservations.get(i));
            // A null group id is expected as an empty label.
            String group = booking.isNull("groupBookingId") ? "" : booking.getString("groupBookingId");
            View row = list.getLayoutManager().findViewByPosition(i);
            // The booking id is the failure message, naming the row that showed stale text.
            assertEquals(booking.getString("bookingsId"), group, text(row, R.id.lblRsrvBookIti));
            assertEquals(booking.getString("bookingsId"), booking.optString("channelName"), text(row, R.id.lblRsrvSource));
            // The date label is non-empty exactly when the booking still has createDate1.
            assertEquals(booking.getString("bookingsId"), booking.has("createDate1"), !text(row, R.id.lblRsrvBookDate).isEmpty());
        }
    }
}
