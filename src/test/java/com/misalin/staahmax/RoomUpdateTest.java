/*
 * Tests the per-date room editor (MngRoomUpdSing) and the range form (MngRoomUpdBulk), each opened
 * directly with the calendar's extras after a PIN sign-in. manage and bulk build the screen and
 * wait for its progress dialog to close. row scrolls the date list and answers a bound row, and
 * typeDone enters a stepper value the way the keyboard's Done would. Saved values are read back
 * from AppServer's store or by reopening the screen. The tests cover edits surviving row reuse, a
 * bulk range across a spring-forward day, each control's limits, and a user without edit rights.
 */
package com.misalin.staahmax;

import static com.misalin.staahmax.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import appserver.AppServer;

import com.misalin.staahmax.CustomControl.SegmentControl;
import com.misalin.staahmax.CustomControl.YesNoControl;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Room values over dates (MngRoomUpdSing) and the bulk update over a range (MngRoomUpdBulk). */
@RunWith(RobolectricTestRunner.class)
public class RoomUpdateTest {
    /**
     * Read once when the class loads; every range below is an offset from it.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /** The calendar's Manage button: room, linked flag and the selected dates. */
    private static MngRoomUpdSing manage(String roomId, String roomName, LocalDate from, LocalDate to) {
        // Dates travel as ISO strings (yyyy-MM-dd), which is what LocalDate.toString gives.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MngRoomUpdSing.class)
                .putExtra("RoomId", roomId).putExtra("RoomName", roomName).putExtra("isLinkedRoom", false)
                .putExtra("RoomFromDate", from.toString()).putExtra("RoomToDate", to.toString());
        MngRoomUpdSing screen = Robolectric.buildActivity(MngRoomUpdSing.class, intent).setup().get();
        loaded();
        return screen;
    }

    /** The calendar's Bulk button: the same extras plus the property's room types. */
    private static MngRoomUpdBulk bulk(String roomId, String roomName, LocalDate from, LocalDate to) {
        Bundle rooms = new Bundle();
        // Each row holds a room type's name and its id (101, 102, 103) followed by three more
        // fields.
        rooms.putSerializable("roomArr", new String[][] {{"Deluxe Room", "101", "3", "1", "0"},
                {"Superior Suite", "102", "4", "2", "0"}, {"Standard Room", "103", "2", "3", "0"}});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MngRoomUpdBulk.class)
                .putExtra("RoomId", roomId).putExtra("RoomName", roomName).putExtra("isLinkedRoom", false)
                .putExtra("RoomFromDate", from.toString()).putExtra("RoomToDate", to.toString()).putExtras(rooms);
        MngRoomUpdBulk screen = Robolectric.buildActivity(MngRoomUpdBulk.class, intent).setup().get();
        loaded();
        return screen;
    }

    /** Waits until the progress dialog of the latest load is gone (its results are on screen by then). */
    private static void loaded() {
        // Takes the dialog showing at this moment, so it must be called right after the action
        // that starts a load.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil(() -> !progress.isShowing());
    }

    /** Scrolls the date list to the row and answers its view. */
    private static View row(MngRoomUpdSing screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recViewSgUpdate);
        list.scrollToPosition(position);
        // Idling lets the scroll lay out the row; otherwise the view holder would be null.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static EditText box(View parent, int stepper) {
        // A stepper is a compound control; its text box is the inner customEdtBox.
        return parent.findViewById(stepper).findViewById(R.id.customEdtBox);
    }

    /** Types into a stepper's box and presses Done on the keyboard. */
    private static void typeDone(View parent, int stepper, String text) {
        box(parent, stepper).setText(text);
        // Done runs the control's editor-action handling, which is where a typed value is checked.
        box(parent, stepper).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String date(LocalDate day) {
        // Pinned to Locale.US so month names stay English, as in "05 Mar" and the year.
        return day.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US));
    }

    private static JSONObject stored(String roomId, LocalDate day) throws Exception {
        return AppServer.store().day(roomId, day.toString());
    }

    @Test
    public void valuesChangedOnDatesAreSavedAndShownOnTheNextLoad() throws Exception {
        TestSupport.freshServer();
        TestSupport.signInWithPin("5001", "priya@misalin.test", "Priya@123", "1234");
        // Six dates, from one to six days ahead, on rows 0 to 5; row 6 holds the Update button.
        LocalDate first = TODAY.plusDays(1), last = TODAY.plusDays(6);
        MngRoomUpdSing screen = manage("101", "Deluxe Room", first, last);
        assertEquals(date(first), text(screen, R.id.lblMngUpSFrom));
        assertEquals(date(last), text(screen, R.id.lblMngUpSTo));
        View firstRow = row(screen, 0);
        // The current availability is kept to compute the expected lowered value.
        String avail = box(firstRow, R.id.ctrlAvail).getText().toString();
        firstRow.findViewById(R.id.ctrlAvail).findViewById(R.id.customBtnMinus).performClick();
        firstRow.findViewById(R.id.ynSgSs).findViewById(R.id.btnSegmentYes).performClick();
        typeDone(row(screen, 2), R.id.ctrlRates, "175");

        // Down to the Update button and back to the top: the row bound again shows its own date and
        // the pending changes.
        for (int position : new int[] {1, 2, 3, 4, 5, 6})
            row(screen, position);
        firstRow = row(screen, 0);
        assertEquals(date(first), text(firstRow, R.id.lblSgDate));
        // One below the loaded value: an availability of 5 is expected to read 4.
        String lowered = String.valueOf(Integer.parseInt(avail) - 1);
        assertEquals(lowered, box(firstRow, R.id.ctrlAvail).getText().toString());
        assertEquals("Y", ((YesNoControl) firstRow.findViewById(R.id.ynSgSs)).getData());
        assertEquals("175", box(row(screen, 2), R.id.ctrlRates).getText().toString());

        row(screen, 6).findViewById(R.id.btnMngUpS).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        // Three edits fall on two dates, row 0 (availability and stop-sell) and row 2 (rate), and
        // the count is by date.
        assertEquals("Deluxe Room updated for 2 dates.", ShadowToast.getTextOfLatestToast());
        // The saved flag left in preferences for the caller to see.
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(screen).getString("isUpdated", ""));

        // Reopening loads from the server, so the values shown are the saved ones.
        MngRoomUpdSing again = manage("101", "Deluxe Room", first, last);
        assertEquals(lowered, box(row(again, 0), R.id.ctrlAvail).getText().toString());
        assertEquals("Y", ((YesNoControl) row(again, 0).findViewById(R.id.ynSgSs)).getData());
        assertEquals("175", box(row(again, 2), R.id.ctrlRates).getText().toString());
        // Row 1 was not edited and keeps its rate of 120.
        assertEquals("120", box(row(again, 1), R.id.ctrlRates).getText().toString());
    }

    @Test
    public void bulkChangeForAnotherRoomReachesEveryDateOfTheRange() throws Exception {
        // The range spans a spring-forward day of the device's zone (a 23-hour day).
        ZoneRules rules = ZoneId.of("America/New_York").getRules();
        // Starting from now, finds the next clock change in New York.
        ZoneOffsetTransition change = rules.nextTransition(Instant.now());
        // If it is a fall-back overlap, takes the one after, which is the spring-forward gap.
        if (!change.isGap())
            change = rules.nextTransition(change.getInstant());
        // From the day before the change to the day after: three dates with the 23-hour day in the
        // middle.
        LocalDate from = change.getDateTimeBefore().toLocalDate().minusDays(1), to = from.plusDays(2);
        TimeZone zone = TimeZone.getDefault();
        // The device zone is switched for this test only and restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            TestSupport.freshServer();
            TestSupport.signInWithPin("5001", "priya@misalin.test", "Priya@123", "1234");
            MngRoomUpdBulk screen = bulk("101", "Deluxe Room", from, to);
            // A snapshot of Deluxe Room's last date, to prove the update did not touch it.
            String deluxe = stored("101", to).toString();
            assertEquals(date(from), text(screen.getWindow().getDecorView(), R.id.lblMngUpBFrom));
            screen.findViewById(R.id.layoutMngUpBRoomType).performClick();
            ViewGroup rooms = ShadowDialog.getLatestDialog().findViewById(R.id.tblRoomListItems);
            // The second row of the room list is Superior Suite, and choosing it reloads the form.
            rooms.getChildAt(1).performClick();
            loaded();
            assertEquals("Superior Suite", text(screen.getWindow().getDecorView(), R.id.lblMngUpBType));

            typeDone(screen.getWindow().getDecorView(), R.id.ctrlBlkRates, "180");
            typeDone(screen.getWindow().getDecorView(), R.id.ctrlBlkMinStay, "2");
            // Sets close-for-arrival to Yes.
            screen.findViewById(R.id.ctrlBlkChkCta).findViewById(R.id.btnSegmentYes).performClick();
            screen.findViewById(R.id.btnMngUpBlk).performClick();
            TestSupport.waitUntil(screen::isFinishing);
            // All three dates are counted, the 23-hour one included.
            assertEquals("Superior Suite updated for 3 dates.", ShadowToast.getTextOfLatestToast());
            // Walks every date of the range, both ends included.
            for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
                assertEquals(day.toString(), 180, stored("102", day).getInt("rate"));
                assertEquals(2, stored("102", day).getInt("minStay"));
                assertEquals("Y", stored("102", day).getString("closeForArrival"));
            }
            assertEquals(deluxe, stored("101", to).toString());
            // The day after the range keeps its rate of 220, so the update did not spill past To.
            assertEquals(220, stored("102", to.plusDays(1)).getInt("rate"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void limitsOfTheControlsAndAPickedToDate() throws Exception {
        TestSupport.freshServer();
        TestSupport.signInWithPin("5001", "priya@misalin.test", "Priya@123", "1234");
        MngRoomUpdSing single = manage("101", "Deluxe Room", TODAY.plusDays(1), TODAY.plusDays(1));
        View dayRow = row(single, 0);
        String avail = box(dayRow, R.id.ctrlAvail).getText().toString();
        // Seven rooms exceed this room type's six; the dialog refuses it and the box goes back to
        // the loaded value.
        typeDone(dayRow, R.id.ctrlAvail, "7");
        assertEquals("More than 6 rooms are not allowed for Deluxe Room", TestSupport.dialogMessage());
        assertEquals(avail, box(dayRow, R.id.ctrlAvail).getText().toString());
        // A rate of 79 is below the minimum of 80 and reverts to 120.
        typeDone(dayRow, R.id.ctrlRates, "79");
        assertEquals("Minimum allowed Rate is 80", TestSupport.dialogMessage());
        assertEquals("120", box(dayRow, R.id.ctrlRates).getText().toString());
        // Both edits were refused, so nothing has changed; a toast says so and the screen stays
        // open.
        row(single, 1).findViewById(R.id.btnMngUpS).performClick();
        assertEquals("Changes Required to update RoomType.", ShadowToast.getTextOfLatestToast());
        assertFalse(single.isFinishing());
        // A later To date picked for a single day lists every date of the new range.
        single.findViewById(R.id.layoutMngUpSTo).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate to = TODAY.plusDays(3);
        // DatePicker months are zero-based, hence the minus one.
        picker.updateDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded();
        assertEquals(date(to), text(single.getWindow().getDecorView(), R.id.lblMngUpSTo));
        // The range now runs from one to three days ahead, so row 2 is the new To date.
        assertEquals(date(to), text(row(single, 2), R.id.lblSgDate));
        // A manual-rate Yes reported again for a date keeps the choice the add path stored ("M").
        String day = to.minusDays(1).toString();
        // The same Yes is recorded twice for one date; the stored choice must still read "M".
        single.adapter.recordChange("Y", "choice", day, "N", 0);
        single.adapter.recordChange("Y", "choice", day, "N", 0);
        assertEquals("M", single.adapter.findChange("choice", day, ""));

        MngRoomUpdBulk bulk = bulk("102", "Superior Suite", TODAY.plusDays(1), TODAY.plusDays(5));
        View form = bulk.getWindow().getDecorView();
        // Four is over Superior Suite's three; the form warns with a toast and clears the box
        // instead of restoring it.
        typeDone(form, R.id.ctrlBlkAvail, "4");
        assertEquals("More than 3 rooms are not allowed for Superior Suite", ShadowToast.getTextOfLatestToast());
        assertEquals("", box(form, R.id.ctrlBlkAvail).getText().toString());
        typeDone(form, R.id.ctrlBlkRack, "149");
        assertEquals("Minimum allowed Rate is 150", ShadowToast.getTextOfLatestToast());
        assertEquals("", box(form, R.id.ctrlBlkRack).getText().toString());
        // With every box empty there is nothing to save, and chngUpdate is shown.
        bulk.findViewById(R.id.btnMngUpBlk).performClick();
        assertEquals(bulk.getString(R.string.chngUpdate), TestSupport.dialogMessage());
        // Set without Done, so the field check never runs; the Update tap must catch the 4 itself.
        box(form, R.id.ctrlBlkSsl).setText("4");
        bulk.findViewById(R.id.btnMngUpBlk).performClick();
        assertEquals("More than 3 rooms are not allowed for Superior Suite", TestSupport.dialogMessage());
        assertFalse(bulk.isFinishing());
    }

    @Test
    public void withoutEditRightControlsAreLockedAndARefusedUpdateKeepsTheScreen() throws Exception {
        TestSupport.freshServer();
        // Tom can open the editors but not change values.
        TestSupport.signInWithPin("5001", "tom@misalin.test", "Tom@1234", "4321");
        View dayRow = row(manage("101", "Deluxe Room", TODAY, TODAY), 0);
        assertFalse(dayRow.findViewById(R.id.ctrlAvail).findViewById(R.id.customBtnPlus).isEnabled());
        assertFalse(box(dayRow, R.id.ctrlRates).isEnabled());
        assertFalse(dayRow.findViewById(R.id.ynSgSs).findViewById(R.id.btnSegmentYes).isEnabled());
        View form = bulk("101", "Deluxe Room", TODAY, TODAY.plusDays(2)).getWindow().getDecorView();
        assertFalse(box(form, R.id.ctrlBlkAvail).isEnabled());
        assertFalse(form.findViewById(R.id.ctrlBlkChkSs).findViewById(R.id.btnSegmentNo).isEnabled());
        // Enabled again, as a room switch does, the segment no longer looks faded.
        SegmentControl stopSell = form.findViewById(R.id.ctrlBlkChkSs);
        // enableControls is the call a room switch makes; after it the segment's alpha is back to
        // 1.
        stopSell.enableControls();
        assertEquals(1f, stopSell.findViewById(R.id.customLayout2).getAlpha(), 0f);

        // Two of Deluxe Room's six rooms are booked today (one tomorrow): five can't be sold today.
        TestSupport.freshServer();
        TestSupport.signInWithPin("5001", "priya@misalin.test", "Priya@123", "1234");
        MngRoomUpdBulk bulk = bulk("101", "Deluxe Room", TODAY, TODAY.plusDays(1));
        form = bulk.getWindow().getDecorView();
        // Five rooms fit under the six, but the server's check against today's bookings allows
        // only four.
        typeDone(form, R.id.ctrlBlkAvail, "5");
        typeDone(form, R.id.ctrlBlkRates, "130");
        bulk.findViewById(R.id.btnMngUpBlk).performClick();
        // The refusal arrives from the server, so the test waits for its dialog.
        TestSupport.waitUntil(() -> TestSupport.dialogMessage() != null);
        assertEquals("More than 4 rooms are not allowed for Deluxe Room on " + date(TODAY) + ".", TestSupport.dialogMessage());
        assertFalse(bulk.isFinishing());
        // Tomorrow's rate is still 120, so no date of the range received the 130.
        assertEquals(120, stored("101", TODAY.plusDays(1)).getInt("rate"));
    }
}
