/*
 * Exercises the reservation search screen from the Dashboard's reservation list under Robolectric.
 * Each test begins on a fresh server with the first 20 rows listed, opens ReservationSearch from
 * the Dashboard's search button, fills one panel and taps its Search or Reset button. The test
 * then hands the result back to the Dashboard itself and checks the sorted booking ids the list
 * settles on. The helpers share the Dashboard controller and the intent that opened the search, so
 * openSearch must run before tapAndReturn. Two behaviours rest on timing: the search arriving
 * while a page is pending, and a panel's slide-out animation ending.
 */
package com.misalin.staahmax;

import static com.misalin.staahmax.TestSupport.choose;
import static com.misalin.staahmax.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import appserver.AppServer;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The reservation search screen's options and panels, Search narrowing the list, Reset restoring it, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ReservationSearchTest {
    /**
     * Read once when the class loads; every picked date and every expected date label is an offset
     * from it.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * Rebuilt before each test; openSearch pauses it while the search screen is in front, and
     * tapAndReturn resumes it.
     */
    private ActivityController<DashBoard> dash;
    /**
     * Holds the intent the search button last started; tapAndReturn delivers the result against it
     * so the Dashboard sees the reply to that request.
     */
    private Intent searchIntent;

    /**
     * Every test starts from a fresh server with Priya signed in and the list settled at its first
     * page of 20 rows.
     */
    @Before
    public void reservations() {
        TestSupport.freshServer();
        dash = TestSupport.openReservations("priya@misalin.test", "Priya@123", "1234");
        shown(20);
    }

    private RecyclerView list() {
        return dash.get().findViewById(R.id.viewReservation);
    }

    /** Waits for the list to settle at this many rows and answers their booking ids, sorted. */
    private List<String> shown(int rows) {
        // Waits on the adapter's count, the progress view and any dialog, so a count that matches
        // only for a moment during a load is not taken as settled.
        ReservationAdapter adapter = (ReservationAdapter) list().getAdapter();
        View progress = dash.get().findViewById(R.id.progressReservation);
        List<String> ids = new ArrayList<>();
        try {
            TestSupport.waitUntil(() -> adapter.getItemCount() == rows && progress.getVisibility() == View.GONE
                    && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        } catch (AssertionError e) {
            // On timeout, rethrows with the rows actually held, so a failure shows what the list
            // ended at.
            throw new AssertionError("rows: " + adapter.reservations, e);
        }
        try {
            // Each row is a JSON string; any parse failure or missing bookingsId becomes an
            // assertion failure.
            for (String booking : adapter.reservations) ids.add(new JSONObject(booking).getString("bookingsId"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Sorting makes the comparison independent of list order; rows MX1014 then MX1013 answer
        // [MX1013, MX1014].
        Collections.sort(ids);
        return ids;
    }

    /** Taps the Dashboard's search button and builds the search screen it opens, its options loaded. */
    private ReservationSearch openSearch() {
        dash.get().findViewById(R.id.btnDashBoardSearch).performClick();
        searchIntent = TestSupport.nextStarted(dash.get());
        // Pausing mimics the Dashboard being covered; tapAndReturn resumes it after the result is
        // delivered.
        dash.pause();
        ReservationSearch search = Robolectric.buildActivity(ReservationSearch.class, searchIntent).setup().get();
        // The latest dialog right after setup is the options load; waiting for it to close means
        // the panels hold their choices.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil(() -> !loading.isShowing());
        return search;
    }

    /** Taps a Search (or Reset) and hands the screen's result back to the Dashboard as Android does. */
    private void tapAndReturn(ReservationSearch search, int button) {
        search.findViewById(button).performClick();
        // Search and Reset must finish the screen; a refused search leaves it open and would fail
        // here.
        assertTrue(search.isFinishing());
        // Delivers the screen's result code and data to the Dashboard as its onActivityResult
        // would receive them.
        shadowOf(dash.get()).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        dash.resume();
    }

    private int searchIcon() {
        ImageButton button = dash.get().findViewById(R.id.btnDashBoardSearch);
        // Answers the resource the drawable was created from, so tests can tell search_active from
        // search_default.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void pick(ReservationSearch search, int id, LocalDate date) {
        search.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so October (month value 10) is passed as 9.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the picker's OK, such as filling the paired To label.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String date(LocalDate d) {
        // Builds the month from the enum name, which no locale changes: OCTOBER gives 'O' plus
        // "ct", so 30 October reads "30-Oct-" and the year.
        return String.format("%02d-%s-%d", d.getDayOfMonth(), d.getMonth().toString().charAt(0)
                + d.getMonth().toString().substring(1, 3).toLowerCase(), d.getYear());
    }

    /** Draws the screen as a frame at the clock's time, as the window would (Robolectric's draws none). */
    private static void drawFrame(View root, Canvas canvas) {
        // Sets the attach info's drawing time to the clock, so animations read during draw see the
        // current time.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(canvas);
    }

    @Test
    public void aSearchNarrowsTheListAndResetRestoresIt() {
        ReservationSearch search = openSearch();
        // Once the options load, the first panel's choice label counts three selections.
        assertEquals("3 Selected", text(search, R.id.lblSrchChoice1));
        // Opening the guest panel (5) shows its body and closes panel 1.
        search.findViewById(R.id.layoutSrch5).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.layoutSrch5Hide).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.layoutSrch1Hide).getVisibility());
        // Once the closed panel's slide-out has run it keeps no animation, so its parent draws it no more.
        View root = search.getWindow().getDecorView();
        // An off-screen bitmap the size of the decor view gives draw a real target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // The first frame starts the closed panel's slide-out; the clock then moves 600 ms on, and
        // later frames see it end.
        drawFrame(root, canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        drawFrame(root, canvas);
        drawFrame(root, canvas); // an ended animation asks for one frame more
        assertNull(search.findViewById(R.id.layoutSrch1Hide).getAnimation());
        TestSupport.type(search, R.id.edtGuestSrch5, "lee");
        // Searches by guest name "lee"; only two bookings match.
        tapAndReturn(search, R.id.btnRsrvSrch5);
        assertEquals(Arrays.asList("MX1013", "MX1014"), shown(2));
        // An active search switches the Dashboard's search icon.
        assertEquals(R.mipmap.search_active, searchIcon());

        // Reopened, the screen shows the search in force; Reset brings back the whole list.
        search = openSearch();
        assertEquals(View.VISIBLE, search.findViewById(R.id.layoutSrch5Hide).getVisibility());
        assertEquals("lee", text(search, R.id.edtGuestSrch5));
        tapAndReturn(search, R.id.lblRsrvReset);
        // Reset brings back the first page of 20 and the default icon.
        assertEquals(20, shown(20).size());
        assertEquals(R.mipmap.search_default, searchIcon());
        // Scrolling to the last row still loads the next page, so paging works again after a
        // reset.
        list().scrollToPosition(19);
        assertEquals(24, shown(24).size());
    }

    @Test
    public void aSearchComingBackWhileAPageLoadsShowsOnlyItsBookings() throws Exception {
        ReservationSearch search = openSearch();
        search.findViewById(R.id.layoutSrch5).performClick();
        TestSupport.type(search, R.id.edtGuestSrch5, "lee");
        // The next page is still on its way when the search comes back.
        synchronized (AppServer.class) { // the server answers nothing until the block ends
            // The scroll asks for the next page, and the request blocks on the server lock.
            list().scrollToPosition(19);
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the page request time to reach the server before the search returns.
            Thread.sleep(300);
            tapAndReturn(search, R.id.btnRsrvSrch5);
        }
        // After the lock is released, both answers arrive; the late page must not be added to the
        // search's two rows.
        Thread.sleep(1000);
        assertEquals(Arrays.asList("MX1013", "MX1014"), shown(2));
    }

    @Test
    public void aPickedDateReadsTheSameOnADeviceInAnotherLanguage() {
        Locale before = Locale.getDefault();
        // A German default locale would write month names in German; the labels must stay English.
        Locale.setDefault(Locale.GERMANY);
        try {
            ReservationSearch search = openSearch();
            // 30 October of this year, so the To date becomes 31 October.
            LocalDate from = LocalDate.of(TODAY.getYear(), 10, 30);
            pick(search, R.id.lblFromDateSrch1, from);
            assertEquals(date(from), text(search, R.id.lblFromDateSrch1));
            assertEquals(date(from.plusDays(1)), text(search, R.id.lblToDateSrch1));
        } finally {
            // Restores the locale so later tests run under the usual default.
            Locale.setDefault(before);
        }
    }

    @Test
    public void eachPanelNarrowsTheListToItsBookings() {
        ReservationSearch search = openSearch();
        // Panel 1 over a range from five days ago to three days ago.
        pick(search, R.id.lblFromDateSrch1, TODAY.minusDays(5));
        pick(search, R.id.lblToDateSrch1, TODAY.minusDays(3));
        tapAndReturn(search, R.id.btnRsrvSrch1);
        assertEquals(Arrays.asList("MX1006", "MX1010", "MX1013", "MX1014"), shown(4));

        search = openSearch();
        search.findViewById(R.id.layoutSrch2).performClick();
        // Panel 2 matches by booking number.
        TestSupport.type(search, R.id.edtBookNoSrch2, "MX1007");
        tapAndReturn(search, R.id.btnRsrvSrch2);
        assertEquals(Arrays.asList("MX1007"), shown(1));

        search = openSearch();
        search.findViewById(R.id.layoutSrch4).performClick();
        // Panel 4 over a range from eight to ten days ahead.
        pick(search, R.id.lblFromDateSrch4, TODAY.plusDays(8));
        pick(search, R.id.lblToDateSrch4, TODAY.plusDays(10));
        tapAndReturn(search, R.id.btnRsrvSrch4);
        assertEquals(Arrays.asList("MX1008", "MX1018", "MX1021"), shown(3));

        search = openSearch();
        search.findViewById(R.id.layoutSrch6).performClick();
        // Panel 6 filters by status.
        choose(search, R.id.lblSrchStatus6, "Cancelled");
        tapAndReturn(search, R.id.btnRsrvSrch6);
        assertEquals(Arrays.asList("MX1007", "MX1021"), shown(2));

        search = openSearch();
        search.findViewById(R.id.layoutSrch7).performClick();
        // Panel 7 is searched with nothing entered and still narrows the list to one booking.
        tapAndReturn(search, R.id.btnRsrvSrch7);
        assertEquals(Arrays.asList("MX1011"), shown(1));

        search = openSearch();
        search.findViewById(R.id.layoutSrch8).performClick();
        // Panel 8 filters by rate plan.
        choose(search, R.id.lblSrchStatus8, "EARLYBIRD (early booking)");
        tapAndReturn(search, R.id.btnRsrvSrch8);
        assertEquals(Arrays.asList("MX1003", "MX1013"), shown(2));

        // Arriving in 2 to 5 days, from Booking.com, Deluxe Room only (the source and the room
        // types go with every panel, so they come last).
        search = openSearch();
        search.findViewById(R.id.layoutSrch3).performClick();
        pick(search, R.id.lblFromDateSrch3, TODAY.plusDays(2));
        pick(search, R.id.lblToDateSrch3, TODAY.plusDays(5));
        choose(search, R.id.lblSrchSrc3, "Booking.com");
        search.findViewById(R.id.lblSrchChoice3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rooms = (AlertDialog) ShadowDialog.getLatestDialog();
        // After these two item clicks and OK, the label counts one room type.
        shadowOf(rooms.getListView()).performItemClick(1);
        shadowOf(rooms.getListView()).performItemClick(2);
        rooms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1 Selected", text(search, R.id.lblSrchChoice3));
        tapAndReturn(search, R.id.btnRsrvSrch3);
        assertEquals(Arrays.asList("MX1007"), shown(1));
    }

    @Test
    public void datePanelsCheckTheirRangeAndANoMatchSearchSaysNoRecord() {
        ReservationSearch search = openSearch();
        // Picking a start fills the end with the next day.
        pick(search, R.id.lblFromDateSrch1, TODAY);
        // Picking today as the start fills the To date with tomorrow.
        assertEquals(date(TODAY.plusDays(1)), text(search, R.id.lblToDateSrch1));
        // Each row lists a date panel's header, From label, To label and Search button.
        int[][] panels = {{R.id.layoutSrch1, R.id.lblFromDateSrch1, R.id.lblToDateSrch1, R.id.btnRsrvSrch1},
                {R.id.layoutSrch3, R.id.lblFromDateSrch3, R.id.lblToDateSrch3, R.id.btnRsrvSrch3},
                {R.id.layoutSrch4, R.id.lblFromDateSrch4, R.id.lblToDateSrch4, R.id.btnRsrvSrch4}};
        for (int[] p : panels) {
            search.findViewById(p[0]).performClick();
            ((TextView) search.findViewById(p[1])).setText(date(TODAY));
            ((TextView) search.findViewById(p[2])).setText(date(TODAY));
            search.findViewById(p[3]).performClick();
            // Equal dates are refused with datePeriodErr, and the screen stays open.
            assertEquals(search.getString(R.string.datePeriodErr), TestSupport.dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
            assertFalse(search.isFinishing());
        }

        search.findViewById(R.id.layoutSrch5).performClick();
        TestSupport.type(search, R.id.edtGuestSrch5, "nobody");
        tapAndReturn(search, R.id.btnRsrvSrch5);
        // The search for "nobody" leaves no rows, and the Dashboard shows its no-record label.
        shown(0);
        assertEquals(View.VISIBLE, dash.get().findViewById(R.id.lblRsrvNoRecord).getVisibility());
    }
}
