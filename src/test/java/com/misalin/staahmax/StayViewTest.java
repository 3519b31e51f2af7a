/*
 * Exercises the Stay View calendar on DashBoard: one row per room unit, each row a ViewPager of
 * month grids whose cells draw booking bars in left, centre and right images. monthGrid finds a
 * row's filled grid for a page, cellOf maps a date to its index in a Sunday-first grid, and
 * todayCell scans rows for today's cell showing a booking, read from the JSON the app puts in an
 * image's content description. Layout and loading happen on later looper turns, so lookups go
 * through waitUntilAdvancingTheClock. The tall-screen qualifier lets all rows lay out at once.
 */
package com.misalin.staahmax;

import static com.misalin.staahmax.TestSupport.latestPopup;
import static com.misalin.staahmax.TestSupport.text;
import static com.misalin.staahmax.TestSupport.waitUntilAdvancingTheClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;

import appserver.AppServer;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The Stay View (rows per room unit, booking bars, opening a booking, the room-type picker). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class StayViewTest {

    /** The month grid a row's pager shows for the page (the grid's tag holds its page). */
    static GridView monthGrid(View row, int page) {
        // Child 1 of a row is its pager, and child 1 of each page is the grid. A page whose grid
        // has no cells yet is skipped, so the result stays null until the grid is filled.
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
        // Backs up from the 1st to the Sunday on or before it: getDayOfWeek gives Monday 1 to
        // Sunday 7, so % 7 makes Sunday 0. A month whose 1st is a Sunday has offset 0, so its 3rd
        // is cell 2; if the 1st is a Wednesday (3), the 1st is cell 3 and the 3rd is cell 5.
        return (int) (date.toEpochDay() - first.minusDays(first.getDayOfWeek().getValue() % 7).toEpochDay());
    }

    static void tap(GridView grid, int cell) {
        // Fires the grid's item listener as a tap would; idling the looper then lets what it
        // posts, such as a popup or a started activity, happen before the caller checks.
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the calendar's rows (Stay View's or Manage Rooms') show, the first with its month; answers them. */
    static GridView calendarRows(DashBoard dash, int rowsId) {
        // The grid must exist, have laid-out children, and its first row's current month grid must
        // have cells; only then is the view ready to read.
        waitUntilAdvancingTheClock(() -> dash.findViewById(rowsId) != null
                && ((GridView) dash.findViewById(rowsId)).getChildCount() > 0
                && monthGrid(((GridView) dash.findViewById(rowsId)).getChildAt(0), 0) != null);
        return dash.findViewById(rowsId);
    }

    private static GridView openStayView(DashBoard dash) {
        // Item 1 of the dashboard list opens the Stay View.
        shadowOf((ListView) dash.findViewById(R.id.lstViewDashBoard)).performItemClick(1);
        return calendarRows(dash, R.id.gridStayView);
    }

    private static String label(GridView rows, int row) {
        return text(rows.getChildAt(row), R.id.lblStayViewRowType);
    }

    private static String booking(View cell, int image) {
        CharSequence json = cell.findViewById(image).getContentDescription();
        // A regex pulls out the bookingsId value; an image with no description holds no booking
        // and gives null.
        return json == null ? null : json.toString().replaceAll(".*\"bookingsId\":\"(\\w+)\".*", "$1");
    }

    /** Today's cell of the first row whose today holds the booking in the given image. */
    private static View todayCell(GridView rows, int image, String bookingId) {
        LocalDate today = AppServer.store().today;
        // A one-element array carries the cell out of the lambda; it is set but never cleared, so
        // any round that finds a match ends the wait.
        View[] found = new View[1];
        waitUntilAdvancingTheClock(() -> {
            for (int r = 0; r < rows.getChildCount(); r++) {
                GridView month = monthGrid(rows.getChildAt(r), 0);
                // Only page 0 is searched; a row whose grid is not filled yet is skipped this
                // round.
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
        DashBoard dash = TestSupport.openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234").get();
        GridView rows = openStayView(dash);
        // The default room type has six units, labelled in order.
        assertEquals(6, rows.getAdapter().getCount());
        for (int r = 0; r < 6; r++) assertEquals("Deluxe Room - " + (r + 1), label(rows, r));
        LocalDate today = AppServer.store().today;
        // The first row's pager header shows today's month as a full English name, a dash and the
        // year.
        assertEquals(today.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " - " + today.getYear(),
                text((View) monthGrid(rows.getChildAt(0), 0).getParent(), R.id.lblPagerName));

        // MX1001 (checked in two days ago) fills the whole of today's cell in the checked-in colour.
        View stay = todayCell(rows, R.id.imgStayViewCellCenter, "MX1001");
        // The centre image's tag holds the colour resource the bar was drawn with.
        assertEquals("MX1001", booking(stay, R.id.imgStayViewCellLeft));
        assertEquals(R.color.chkIn, stay.findViewById(R.id.imgStayViewCellCenter).getTag());
        // MX1002 arrives today: only the right half of today's cell, in the arrival colour.
        View arrival = todayCell(rows, R.id.imgStayViewCellRight, "MX1002");
        assertNull(booking(arrival, R.id.imgStayViewCellCenter));
        assertEquals(R.color.newArr, arrival.findViewById(R.id.imgStayViewCellRight).getTag());

        GridView grid = (GridView) arrival.getParent();
        // A cell holding a single booking opens BookingDetail directly, with the id passed as
        // bookID.
        tap(grid, grid.indexOfChild(arrival));
        Intent open = TestSupport.nextStarted(dash);
        assertEquals(BookingDetail.class.getName(), open.getComponent().getClassName());
        assertEquals("MX1002", open.getStringExtra("bookID"));

        // On a phone-sized screen the last row is reached by scrolling, in a recycled row view; its ▶ pages it.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        // A new DashBoard is built from the same intent so that it lays out under the new
        // qualifiers.
        GridView phoneRows = openStayView(Robolectric.buildActivity(DashBoard.class, dash.getIntent()).setup().get());
        phoneRows.setSelection(5);
        View[] last = new View[1];
        waitUntilAdvancingTheClock(() -> (last[0] = row(phoneRows, "Deluxe Room - 6")) != null && monthGrid(last[0], 0) != null);
        ((View) monthGrid(last[0], 0).getParent()).findViewById(R.id.btnPagerNext).performClick();
        // The row is looked up again because the view showing that label can change after the tap.
        waitUntilAdvancingTheClock(() -> ((ViewPager) ((ViewGroup) row(phoneRows, "Deluxe Room - 6")).getChildAt(1)).getCurrentItem() == 1);
    }

    /** The row on screen with this label, or null. */
    private static View row(GridView rows, String label) {
        // Only rows currently laid out are searched, so a row scrolled off screen gives null.
        for (int r = 0; r < rows.getChildCount(); r++)
            if (label.equals(label(rows, r))) return rows.getChildAt(r);
        return null;
    }

    @Test
    public void theRoomTypePickerLoadsAnotherRoomAndASplitDayOffersBothBookings() {
        TestSupport.freshServer();
        DashBoard dash = TestSupport.openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234").get();
        GridView rows = openStayView(dash);
        // The row's link opens the room-type list in a dialog.
        rows.getChildAt(0).findViewById(R.id.layoutStayViewLink).performClick();
        TableLayout types = ShadowDialog.getLatestDialog().findViewById(R.id.tblRoomListItems);
        assertEquals(3, types.getChildCount()); // the linked package room is not offered
        assertEquals("Standard Room", TestSupport.listRowLabel(types.getChildAt(2)));
        // Picking a type reloads the rows for it and stores its id on the application object,
        // where Manage Rooms later reads it.
        types.getChildAt(2).performClick();
        waitUntilAdvancingTheClock(() -> label(rows, 0).equals("Standard Room - 1"));
        assertEquals(8, rows.getAdapter().getCount());
        assertEquals("103", ((AppClass) RuntimeEnvironment.getApplication()).selectedRoomId);

        // Today MX1005 leaves a unit and MX1003 arrives in it: the popup offers both, each opens its booking.
        View split = todayCell(rows, R.id.imgStayViewCellLeft, "MX1005");
        assertEquals("MX1003", booking(split, R.id.imgStayViewCellRight));
        GridView grid = (GridView) split.getParent();
        // A day shared by a leaving and an arriving booking shows a popup rather than opening a
        // booking: the leaving one at the top, the arriving one at the bottom, each with its own
        // button.
        tap(grid, grid.indexOfChild(split));
        View popup = latestPopup().getContentView();
        assertEquals("MX1005", text(popup, R.id.lblStVwBkTopId));
        assertEquals("Name : Noah Wilson", text(popup, R.id.lblStVwBkTopName));
        assertEquals("MX1003", text(popup, R.id.lblStVwBkBottomId));
        assertEquals("Name : Liam Chen", text(popup, R.id.lblStVwBkBottomName));
        assertEquals("Channel : Website", text(popup, R.id.lblStVwBkBottomChnl));
        popup.findViewById(R.id.btnStVwBkBottom).performClick();
        assertEquals("MX1003", TestSupport.nextStarted(dash).getStringExtra("bookID"));

        // The room picked here is the one Manage Rooms opens on.
        shadowOf((ListView) dash.findViewById(R.id.lstViewDashBoard)).performItemClick(0);
        waitUntilAdvancingTheClock(() -> dash.findViewById(R.id.gridManageRoom) != null
                && ((GridView) dash.findViewById(R.id.gridManageRoom)).getChildCount() > 0);
        assertEquals("Standard Room", text(dash, R.id.lblMngRoomRowType));
    }

    @Test
    public void aRefusedLoadShowsTheServersMessageAndNoRoomTypesShowNothing() {
        TestSupport.freshServer();
        // The server refuses reservations to this user, and the app shows the server's text as it
        // stands.
        DashBoard dash = TestSupport.openDashBoard("5001", "tom@misalin.test", "Tom@1234", "4321").get();
        shadowOf((ListView) dash.findViewById(R.id.lstViewDashBoard)).performItemClick(1);
        waitUntilAdvancingTheClock(
                () -> "You are not authorized to access reservations.".equals(TestSupport.dialogMessage()));

        // With the store's room types emptied, the Stay View finishes loading but sets no adapter
        // on its grid.
        AppServer.store().roomTypes.clear();
        dash = TestSupport.openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234").get();
        shadowOf((ListView) dash.findViewById(R.id.lstViewDashBoard)).performItemClick(1);
        // A final copy of dash so that the lambda can use it.
        DashBoard board = dash;
        waitUntilAdvancingTheClock(
                () -> board.findViewById(R.id.gridStayView) != null && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(((GridView) dash.findViewById(R.id.gridStayView)).getAdapter());
    }

    @Test
    public void aCellBoundAgainForADayWithoutTheBookingShowsNoBar() throws Exception {
        // Builds the cell adapter directly, without the server: three consecutive dates, the first
        // passed as today, and one pending booking that runs into the first date and checks out on
        // the second.
        List<String> dates = Arrays.asList("2026-03-01", "2026-03-02", "2026-03-03");
        JSONObject bookings = new JSONObject().put("0", new JSONObject().put("bookingsId", "MX1")
                .put("checkIn", "2026-02-28").put("checkOut", "2026-03-02").put("status", "P"));
        StayViewAdapter2 cells = new StayViewAdapter2(RuntimeEnvironment.getApplication(), bookings,
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dates.get(0)), dates, 2);
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        View today = cells.getView(0, null, grid); // today, inside MX1's stay
        assertEquals("MX1", booking(today, R.id.imgStayViewCellCenter));
        // Rebinding the same view for the third date, which no booking covers, must clear every
        // trace of MX1: background, descriptions, tags and drawables.
        View free = cells.getView(2, today, grid);
        assertNull(free.findViewById(R.id.lblStayViewCellValue).getBackground());
        for (int image : new int[] {R.id.imgStayViewCellLeft, R.id.imgStayViewCellCenter, R.id.imgStayViewCellRight}) {
            assertNull(booking(free, image));
            assertNull(free.findViewById(image).getTag());
            assertNull(((ImageView) free.findViewById(image)).getDrawable());
        }
    }
}
