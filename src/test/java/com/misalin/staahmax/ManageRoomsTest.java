/*
 * Robolectric tests drive the Manage Rooms calendar on the dashboard against the in-process
 * AppServer. Each test seeds the Store after freshServer and before the dashboard opens, so the
 * calendar loads the seeded values. The helpers find the room rows, work out where next month's
 * Sunday-first grid starts, page the first row forward and fetch the latest popup bar. Tests then
 * tap cells by index from that grid start and check the intents started, the dialogs and the
 * toasts. The last test builds RateCalendarAdapter directly to check what a reused cell shows.
 */
package com.misalin.staahmax;

import static com.misalin.staahmax.StayViewTest.calendarRows;
import static com.misalin.staahmax.StayViewTest.cellOf;
import static com.misalin.staahmax.StayViewTest.monthGrid;
import static com.misalin.staahmax.StayViewTest.tap;
import static com.misalin.staahmax.TestSupport.latestPopup;
import static com.misalin.staahmax.TestSupport.text;
import static com.misalin.staahmax.TestSupport.waitUntilAdvancingTheClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import appserver.AppServer;
import appserver.Store;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Manage Rooms calendar (data types, month pager, day or range selection, Book / Manage / Bulk). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class ManageRoomsTest {

    /** Manage Rooms is what the dashboard opens on; answers its room rows once they show. */
    private static GridView rooms(DashBoard dash) {
        // The dashboard opens on Manage Rooms, so the room grid is read with no navigation first.
        return calendarRows(dash, R.id.gridManageRoom);
    }

    /** The first day of the Sunday-first grid of the month after today's. */
    private static LocalDate nextGridStart() {
        LocalDate first = AppServer.store().today.plusMonths(1).withDayOfMonth(1);
        // getValue runs from 1 for Monday to 7 for Sunday, so % 7 gives 0 for Sunday and the first
        // stays put; any other weekday steps back to the Sunday before it. For example, a
        // Wednesday first (3) starts the grid 3 days earlier. Cell index i of that grid is
        // therefore start.plusDays(i), which the tests rely on.
        return first.minusDays(first.getDayOfWeek().getValue() % 7);
    }

    /** Taps ▶ on the first row and waits until the next month's values are loaded; answers its grid. */
    private static GridView nextMonth(GridView rows) {
        ((View) monthGrid(rows.getChildAt(0), 0).getParent()).findViewById(R.id.btnPagerNext).performClick();
        // Page 1 may exist before its values are bound, so the wait also needs a non-empty content
        // description on cell 34, a fifth-week cell, as the sign that the month's values are in.
        waitUntilAdvancingTheClock(() -> monthGrid(rows.getChildAt(0), 1) != null
                && !"".equals(monthGrid(rows.getChildAt(0), 1).getChildAt(34).getContentDescription()));
        return monthGrid(rows.getChildAt(0), 1);
    }

    /**
     * Answers the content of the latest popup, which is the bottom action bar a selection raises,
     * and fails if it is not showing.
     */
    private static View bar() {
        PopupWindow bar = latestPopup();
        assertTrue(bar.isShowing());
        return bar.getContentView();
    }

    @Test
    public void eachDataTypeButtonShowsThatValueOfTheDay() throws Exception {
        TestSupport.freshServer();
        Store store = AppServer.store();
        String today = store.today.toString();
        // Gives today's room 101 a distinct value for each data type, so each button can be told
        // apart by what the cell shows.
        store.day("101", today).put("rate", 133).put("dripfeed", 2).put("minStay", 3).put("maxStay", 9)
                .put("stopsellLimit", 1).put("closeForArrival", "Y");
        DashBoard dash = TestSupport.openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234").get();
        GridView rows = rooms(dash);
        // Two rows: the plain room, with no link icon, and its linked package row, which shows the
        // icon.
        assertEquals(2, rows.getChildCount());
        assertEquals("Deluxe Room", text(rows.getChildAt(0), R.id.lblMngRoomRowType));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.imgMngRoomLink).getVisibility());
        assertEquals("Deluxe Room - Breakfast Package", text(rows.getChildAt(1), R.id.lblMngRoomRowType));
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.imgMngRoomLink).getVisibility());

        int cell = cellOf(store.today, store.today);
        String avail = String.valueOf(store.avail("101", today));
        // Before any button is pressed, the cell's second value shows availability.
        assertEquals(avail, text(monthGrid(rows.getChildAt(0), 0).getChildAt(cell), R.id.lblMngCellValue2));
        // Each pair is a data type button and the text expected in the cell's second value.
        // Restrictions expects an empty value because it shows its details in separate views.
        Object[][] types = {{R.id.btnManageRates, "133"}, {R.id.btnManageDripFeed, "2"}, {R.id.btnManageMinStay, "3"},
                {R.id.btnManageMaxStay, "9"}, {R.id.btnManageStopSell, "1"}, {R.id.btnManageRestrictions, ""},
                {R.id.btnManageAvail, avail}};
        for (Object[] type : types) {
            Button button = dash.findViewById((Integer) type[0]);
            button.performClick();
            // The cell may be bound again after the click, so the wait needs both the selected
            // (white) button and the new cell text.
            waitUntilAdvancingTheClock(() -> button.getCurrentTextColor() == Color.WHITE
                    && type[1].equals(text(monthGrid(rows.getChildAt(0), 0).getChildAt(cell), R.id.lblMngCellValue2)));
            if (type[1].equals("")) { // Restrictions: the stop sell limit, a min stay above 1 and the CTA mark
                View day = monthGrid(rows.getChildAt(0), 0).getChildAt(cell);
                assertEquals("-1", text(day, R.id.lblMngCellStopSell));
                assertEquals(View.VISIBLE, day.findViewById(R.id.lblMngCellStopSell).getVisibility());
                assertEquals("3", text(day, R.id.lblMngCellMinStay));
                assertEquals(View.VISIBLE, day.findViewById(R.id.imgMngCellCta).getVisibility());
            }
        }
        // Availability was pressed last, so Rates has gone back to the theme colour of an
        // unselected button.
        assertEquals(dash.getResources().getColor(R.color.themeColor),
                ((Button) dash.findViewById(R.id.btnManageRates)).getCurrentTextColor());
    }

    @Test
    public void aRangeOffersBookManageAndBulkAndASingleDayBookAndManage() throws Exception {
        TestSupport.freshServer();
        LocalDate start = nextGridStart();
        for (int i = 8; i <= 10; i++) // free of the data file's restrictions, whatever today is
            AppServer.store().day("101", start.plusDays(i).toString()).put("stopSell", "N").put("closeForArrival", "N");
        DashBoard dash = TestSupport.openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234").get();
        GridView rows = rooms(dash);
        GridView grid = nextMonth(rows);
        // Cells 8 and 10 of the grid are start + 8 and start + 10 days.
        String from = start.plusDays(8).toString(), to = start.plusDays(10).toString();

        // Two taps on different cells select a range, which raises a bar offering all three
        // actions.
        tap(grid, 8);
        tap(grid, 10);
        View bar = bar();
        for (int id : new int[] {R.id.btnMngRoomBottomBook, R.id.btnMngRoomBottomManage, R.id.btnMngRoomBottomBulk})
            assertEquals(View.VISIBLE, bar.findViewById(id).getVisibility());
        bar.findViewById(R.id.btnMngRoomBottomManage).performClick();
        Intent manage = TestSupport.nextStarted(dash);
        assertEquals(MngRoomUpdSing.class.getName(), manage.getComponent().getClassName());
        assertEquals("101", manage.getStringExtra("RoomId"));
        assertEquals("Deluxe Room", manage.getStringExtra("RoomName"));
        // The default passed is true, so a false result shows the extra was really set.
        assertEquals(false, manage.getBooleanExtra("isLinkedRoom", true));
        assertEquals(from, manage.getStringExtra("RoomFromDate"));
        assertEquals(to, manage.getStringExtra("RoomToDate"));

        tap(grid, 10); // the ends may come in either order
        tap(grid, 8);
        bar().findViewById(R.id.btnMngRoomBottomBulk).performClick();
        Intent bulk = TestSupport.nextStarted(dash);
        assertEquals(MngRoomUpdBulk.class.getName(), bulk.getComponent().getClassName());
        assertEquals(from, bulk.getStringExtra("RoomFromDate"));
        assertEquals(to, bulk.getStringExtra("RoomToDate"));
        // One row for each of the four room types.
        assertEquals(4, ((String[][]) bulk.getSerializableExtra("roomArr")).length);

        // Two taps on the same cell select a single day, and Bulk is hidden.
        tap(grid, 8);
        tap(grid, 8);
        bar = bar();
        assertEquals(View.GONE, bar.findViewById(R.id.btnMngRoomBottomBulk).getVisibility());
        bar.findViewById(R.id.btnMngRoomBottomBook).performClick();
        Intent book = TestSupport.nextStarted(dash);
        assertEquals(NewBookingStep1.class.getName(), book.getComponent().getClassName());
        assertEquals(from, book.getStringExtra("RoomFromDate"));
        // For a single day, Book's to date is the next day, start + 9, as a check-out date.
        assertEquals(start.plusDays(9).toString(), book.getStringExtra("RoomToDate"));

        GridView linked = monthGrid(rows.getChildAt(1), 1);
        tap(linked, 8);
        tap(linked, 8);
        bar = bar();
        // On the linked row, Book is hidden and only Manage is offered.
        assertEquals(View.GONE, bar.findViewById(R.id.btnMngRoomBottomBook).getVisibility());
        bar.findViewById(R.id.btnMngRoomBottomManage).performClick();
        manage = TestSupport.nextStarted(dash);
        assertEquals("1011", manage.getStringExtra("RoomId"));
        assertEquals(true, manage.getBooleanExtra("isLinkedRoom", false));
        // Unlike Book, Manage's single day uses the same date as its to date.
        assertEquals(from, manage.getStringExtra("RoomToDate"));
    }

    @Test
    public void selectionRulesBlockLongRangesFullOrClosedDaysAndUsersWithoutTheEditRight() throws Exception {
        TestSupport.freshServer();
        Store store = AppServer.store();
        LocalDate start = nextGridStart();
        for (int i = 8; i <= 13; i++)
            store.day("101", start.plusDays(i).toString()).put("stopSell", "N").put("closeForArrival", "N");
        // Day 8 is sold out, day 12 is closed by stop sell and day 10 is closed to arrival.
        store.day("101", start.plusDays(8).toString()).put("avail", 0);
        store.day("101", start.plusDays(12).toString()).put("stopSell", "Y");
        store.day("101", start.plusDays(10).toString()).put("closeForArrival", "Y");
        DashBoard dash = TestSupport.openDashBoard("5001", "priya@misalin.test", "Priya@123", "1234").get();
        GridView grid = nextMonth(rooms(dash));
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US);

        // Each row holds the first tap, the second tap and the day named in the message. 8–8 is
        // sold out. 11–13 contains the stop sell on 12. 10–11 arrives on the CTA day 10.
        int[][] blocked = {{8, 8, 8}, {11, 13, 12}, {10, 11, 10}};
        String[] messages = {"Room not available on ", "Stop Sell on ", "CTA on "};
        for (int i = 0; i < blocked.length; i++) {
            tap(grid, blocked[i][0]);
            tap(grid, blocked[i][1]);
            bar().findViewById(R.id.btnMngRoomBottomBook).performClick();
            assertEquals(messages[i] + start.plusDays(blocked[i][2]).format(shown), TestSupport.dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
        }

        // Kept so the test can tell whether a rejected selection raised a new bar.
        PopupWindow last = latestPopup();
        tap(grid, 0);
        // Cells 0 to 30 span 31 days inclusive, so the selection is refused with a toast and no
        // new bar.
        tap(grid, 30);
        assertEquals("You can't select more than 30 days", ShadowToast.getTextOfLatestToast());
        assertSame(last, latestPopup());
        // Cells 29 to 0 span 30 days and are accepted, even with the later end tapped first.
        tap(grid, 29);
        tap(grid, 0);
        assertNotSame(last, latestPopup());
        bar();

        TestSupport.freshServer();
        // A user without the edit right. Tapping any day shows the notAuthorize dialog instead of
        // selecting it.
        DashBoard readOnly = TestSupport.openDashBoard("5001", "tom@misalin.test", "Tom@1234", "4321").get();
        GridView today = monthGrid(rooms(readOnly).getChildAt(0), 0);
        tap(today, cellOf(store.today, store.today));
        assertEquals(readOnly.getString(R.string.notAuthorize), TestSupport.dialogMessage());
    }

    @Test
    public void aCellBoundAgainForAnotherDateShowsOnlyThatDate() throws Exception {
        // Only the first two dates carry data; the third has none.
        ArrayList<String> dates = new ArrayList<>(Arrays.asList("2026-03-01", "2026-03-02", "2026-03-03"));
        JSONObject days = new JSONObject().put(dates.get(0), new JSONObject().put("avail", 3).put("minStay", 3)
                .put("stopsellLimit", 2).put("stopSell", "Y").put("closeForArrival", "Y").put("closeForDeparture", "Y"))
                .put(dates.get(1), new JSONObject().put("avail", 5).put("minStay", 1).put("stopsellLimit", 0)
                        .put("stopSell", "N").put("closeForArrival", "N").put("closeForDeparture", "N"));
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        for (String type : new String[] {"Restrictions", "Availability"}) {
            // The adapter is built once for each data type, from the data, the first date and the
            // date list.
            RateCalendarAdapter cells = new RateCalendarAdapter(RuntimeEnvironment.getApplication(), days, type,
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dates.get(0)), dates, 2);
            for (int next = 1; next <= 2; next++) { // the cell that showed today's stop sell, for an open day and a day without data
                // Cell 0 is bound with every indicator on (stop sell, min stay 3, CTA, CTD) and
                // then passed back as convertView for another position, so the reuse must clear
                // each of them.
                View cell = cells.getView(next, cells.getView(0, null, grid), grid);
                assertEquals(next, cell.getId());
                assertNull(cell.findViewById(R.id.lblMngCellValue1).getBackground());
                assertEquals(Color.WHITE, ((ColorDrawable) cell.getBackground()).getColor());
                // Only Availability on the day with data shows a value, 5. Restrictions never
                // fills this value.
                assertEquals(type.equals("Availability") && next == 1 ? "5" : "", text(cell, R.id.lblMngCellValue2));
                assertEquals(View.GONE, cell.findViewById(R.id.lblMngCellStopSell).getVisibility());
                assertEquals(View.GONE, cell.findViewById(R.id.lblMngCellMinStay).getVisibility());
                assertEquals(View.INVISIBLE, cell.findViewById(R.id.imgMngCellCta).getVisibility());
                assertEquals(View.INVISIBLE, cell.findViewById(R.id.imgMngCellCtd).getVisibility());
            }
        }
    }
}
