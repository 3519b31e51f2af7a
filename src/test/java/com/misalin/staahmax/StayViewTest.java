package com.misalin.staahmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import appserver.AppServer;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J19: the Stay View (rows per room unit, booking bars, opening a booking, the room-type picker). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class StayViewTest {
    private static final int[] KEYS = {R.id.btnLoginPin0, R.id.btnLoginPin1, R.id.btnLoginPin2, R.id.btnLoginPin3,
            R.id.btnLoginPin4, R.id.btnLoginPin5, R.id.btnLoginPin6, R.id.btnLoginPin7, R.id.btnLoginPin8, R.id.btnLoginPin9};

    /** Signs in on property 5001, types the PIN and answers the dashboard that opens (on Manage Rooms). */
    static DashBoard dashBoard(String email, String password, String pin) {
        LoginFourDigit pad = Robolectric.buildActivity(LoginFourDigit.class, TestSupport.signIn("5001", email, password))
                .setup().get();
        for (char c : pin.toCharArray()) pad.findViewById(KEYS[c - '0']).performClick();
        return Robolectric.buildActivity(DashBoard.class, TestSupport.nextStarted(pad)).setup().get();
    }

    /** Like TestSupport.waitUntil, but moves the clock on so that layouts and delayed posts run too. */
    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The month grid a row's pager shows for the page (the grid's tag holds its page). */
    static GridView monthGrid(View row, int page) {
        ViewGroup pager = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) ((ViewGroup) pager.getChildAt(i)).getChildAt(1);
            if (String.valueOf(page).equals(grid.getTag()) && grid.getChildCount() > 0) return grid;
        }
        return null;
    }

    /** Where a date sits in the Sunday-first grid of the month holding "month". */
    static int cellOf(LocalDate month, LocalDate date) {
        LocalDate first = month.withDayOfMonth(1);
        return (int) (date.toEpochDay() - first.minusDays(first.getDayOfWeek().getValue() % 7).toEpochDay());
    }

    static void tap(GridView grid, int cell) {
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GridView openStayView(DashBoard dash) {
        shadowOf((ListView) dash.findViewById(R.id.lstViewDashBoard)).performItemClick(1);
        until(() -> dash.findViewById(R.id.gridStayView) != null
                && ((GridView) dash.findViewById(R.id.gridStayView)).getChildCount() > 0
                && monthGrid(((GridView) dash.findViewById(R.id.gridStayView)).getChildAt(0), 0) != null);
        return dash.findViewById(R.id.gridStayView);
    }

    private static String label(GridView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.lblStayViewRowType)).getText().toString();
    }

    private static String booking(View cell, int image) {
        CharSequence json = cell.findViewById(image).getContentDescription();
        return json == null ? null : json.toString().replaceAll(".*\"bookingsId\":\"(\\w+)\".*", "$1");
    }

    /** Today's cell of the first row whose today holds the booking in the given image. */
    private static View todayCell(GridView rows, int image, String bookingId) {
        LocalDate today = AppServer.store().today;
        View[] found = new View[1];
        until(() -> {
            for (int r = 0; r < rows.getChildCount(); r++) {
                GridView month = monthGrid(rows.getChildAt(r), 0);
                View cell = month == null ? null : month.getChildAt(cellOf(today, today));
                if (cell != null && bookingId.equals(booking(cell, image))) found[0] = cell;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void rowsShowEachUnitsBookingsAndATapOpensTheBooking() {
        TestSupport.freshServer();
        DashBoard dash = dashBoard("priya@misalin.test", "Priya@123", "1234");
        GridView rows = openStayView(dash);
        assertEquals(6, rows.getAdapter().getCount());
        for (int r = 0; r < 6; r++) assertEquals("Deluxe Room - " + (r + 1), label(rows, r));
        LocalDate today = AppServer.store().today;
        assertEquals(today.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " - " + today.getYear(),
                ((TextView) ((View) monthGrid(rows.getChildAt(0), 0).getParent()).findViewById(R.id.lblPagerName)).getText().toString());

        // MX1001 (checked in two days ago) fills the whole of today's cell in the checked-in colour.
        View stay = todayCell(rows, R.id.imgStayViewCellCenter, "MX1001");
        assertEquals("MX1001", booking(stay, R.id.imgStayViewCellLeft));
        assertEquals(R.color.chkIn, stay.findViewById(R.id.imgStayViewCellCenter).getTag());
        // MX1002 arrives today: only the right half of today's cell, in the arrival colour.
        View arrival = todayCell(rows, R.id.imgStayViewCellRight, "MX1002");
        assertNull(booking(arrival, R.id.imgStayViewCellCenter));
        assertEquals(R.color.newArr, arrival.findViewById(R.id.imgStayViewCellRight).getTag());

        GridView grid = (GridView) arrival.getParent();
        tap(grid, grid.indexOfChild(arrival));
        Intent open = TestSupport.nextStarted(dash);
        assertEquals(BookingDetail.class.getName(), open.getComponent().getClassName());
        assertEquals("MX1002", open.getStringExtra("bookID"));
    }

    @Test
    public void theRoomTypePickerLoadsAnotherRoomAndASplitDayOffersBothBookings() {
        TestSupport.freshServer();
        DashBoard dash = dashBoard("priya@misalin.test", "Priya@123", "1234");
        GridView rows = openStayView(dash);
        rows.getChildAt(0).findViewById(R.id.layoutStayViewLink).performClick();
        TableLayout types = ShadowDialog.getLatestDialog().findViewById(R.id.tblRoomListItems);
        assertEquals(3, types.getChildCount()); // the linked package room is not offered
        assertEquals("Standard Room", ((TextView) ((ViewGroup) ((ViewGroup) types.getChildAt(2)).getChildAt(0)).getChildAt(0))
                .getText().toString());
        types.getChildAt(2).performClick();
        until(() -> label(rows, 0).equals("Standard Room - 1"));
        assertEquals(8, rows.getAdapter().getCount());
        assertEquals("103", ((AppClass) RuntimeEnvironment.getApplication()).selectedRoomId);

        // Today MX1005 leaves a unit and MX1003 arrives in it: the popup offers both, each opens its booking.
        View split = todayCell(rows, R.id.imgStayViewCellLeft, "MX1005");
        assertEquals("MX1003", booking(split, R.id.imgStayViewCellRight));
        GridView grid = (GridView) split.getParent();
        tap(grid, grid.indexOfChild(split));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("MX1005", ((TextView) popup.findViewById(R.id.lblStVwBkTopId)).getText().toString());
        assertEquals("Name : Noah Wilson", ((TextView) popup.findViewById(R.id.lblStVwBkTopName)).getText().toString());
        assertEquals("MX1003", ((TextView) popup.findViewById(R.id.lblStVwBkBottomId)).getText().toString());
        assertEquals("Name : Liam Chen", ((TextView) popup.findViewById(R.id.lblStVwBkBottomName)).getText().toString());
        assertEquals("Channel : Website", ((TextView) popup.findViewById(R.id.lblStVwBkBottomChnl)).getText().toString());
        popup.findViewById(R.id.btnStVwBkBottom).performClick();
        assertEquals("MX1003", TestSupport.nextStarted(dash).getStringExtra("bookID"));

        // The room picked here is the one Manage Rooms opens on.
        shadowOf((ListView) dash.findViewById(R.id.lstViewDashBoard)).performItemClick(0);
        until(() -> dash.findViewById(R.id.gridManageRoom) != null
                && ((GridView) dash.findViewById(R.id.gridManageRoom)).getChildCount() > 0);
        assertEquals("Standard Room", ((TextView) dash.findViewById(R.id.lblMngRoomRowType)).getText().toString());
    }

    @Test
    public void aRefusedLoadShowsTheServersMessageAndNoRoomTypesShowNothing() {
        TestSupport.freshServer();
        DashBoard dash = dashBoard("tom@misalin.test", "Tom@1234", "4321");
        shadowOf((ListView) dash.findViewById(R.id.lstViewDashBoard)).performItemClick(1);
        until(() -> "You are not authorized to access reservations.".equals(TestSupport.dialogMessage()));

        AppServer.store().roomTypes.clear();
        dash = dashBoard("priya@misalin.test", "Priya@123", "1234");
        shadowOf((ListView) dash.findViewById(R.id.lstViewDashBoard)).performItemClick(1);
        DashBoard board = dash;
        until(() -> board.findViewById(R.id.gridStayView) != null && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(((GridView) dash.findViewById(R.id.gridStayView)).getAdapter());
    }
}
