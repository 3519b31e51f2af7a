/*
 * Robolectric tests walk a new booking from the intent the calendar's Book sends, through
 * NewBookingStep1, NewBookingStep2 and the payment dialog, against a fresh AppServer with a
 * signed-in user before each test. step1 builds that intent with ROOMS as roomArr and waits until
 * the rates load. toStep2 taps Next and opens step 2 from the started intent, keeping that intent
 * so a test can later hand step 1 its result. next and pay press buttons and read the resulting
 * dialog. The tests then check the booking and the availability the Store holds.
 */
package com.misalin.staahmax;

import static com.misalin.staahmax.TestSupport.choose;
import static com.misalin.staahmax.TestSupport.dialogMessage;
import static com.misalin.staahmax.TestSupport.open;
import static com.misalin.staahmax.TestSupport.text;
import static com.misalin.staahmax.TestSupport.type;
import static com.misalin.staahmax.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import appserver.AppServer;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new booking from the calendar's Book, through step 1, step 2 and the payment dialog. */
@RunWith(RobolectricTestRunner.class)
public class NewBookingTest {
    /** The room types as the calendar holds them: name, roomId, maxGuest, priority, packageId. */
    static final String[][] ROOMS = {{"Deluxe Room", "101", "3", "1", "0"}, {"Superior Suite", "102", "4", "2", "0"},
            {"Standard Room", "103", "2", "3", "0"}, {"Deluxe Room - Breakfast Package", "1011", "3", "4", "11"}};

    @Before
    public void signIn() {
        TestSupport.freshServer();
        TestSupport.signIn("5001", "priya@misalin.test", "Priya@123");
    }

    /**
     * Offsets count from the system clock's today and come out as yyyy-MM-dd, the form the date
     * extras carry.
     */
    static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    /** Step 1 built from the intent the calendar's Book starts, once its rates are in. */
    static NewBookingStep1 step1(int room, int from, int to) {
        Intent book = new Intent(RuntimeEnvironment.getApplication(), NewBookingStep1.class);
        book.putExtra("RoomId", ROOMS[room][1]);
        book.putExtra("RoomName", ROOMS[room][0]);
        book.putExtra("RoomFromDate", day(from));
        book.putExtra("RoomToDate", day(to));
        Bundle bundle = new Bundle();
        bundle.putSerializable("roomArr", ROOMS);
        book.putExtras(bundle);
        // setup runs the activity through create, start and resume. The rates load afterwards, so
        // step1 polls ratesLoaded before answering.
        NewBookingStep1 step1 = Robolectric.buildActivity(NewBookingStep1.class, book).setup().get();
        waitUntil(() -> step1.ratesLoaded);
        return step1;
    }

    /** Taps Next on step 1 and builds step 2 from the intent it starts. */
    static NewBookingStep2 toStep2(NewBookingStep1 step1, Intent[] started) {
        step1.findViewById(R.id.lblBookNext1).performClick();
        // The intent is written to started[0] so the caller can later pass it to receiveResult on
        // step 1.
        started[0] = shadowOf(step1).getNextStartedActivity();
        return open(NewBookingStep2.class, started[0]);
    }

    /**
     * Answers the message of the dialog the click raised, for example a validation error.
     */
    static String next(Activity screen, int nextId) {
        screen.findViewById(nextId).performClick();
        return dialogMessage();
    }

    /** Next on step 2 opens the payment dialog; picks "pay" and types the deposit, then taps Book. */
    static Dialog pay(NewBookingStep2 step2, String deposit) {
        step2.findViewById(R.id.lblBookNext2).performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        // The checkbox selects paying a deposit, which makes the amount field count.
        payment.findViewById(R.id.chkBook3Pay).performClick();
        ((EditText) payment.findViewById(R.id.edtBook3Amt)).setText(deposit);
        payment.findViewById(R.id.btnBook3).performClick();
        return payment;
    }

    @Test
    public void bookFromTheCalendarThroughBothStepsAndPayment() throws Exception {
        // Free rooms on the arrival day before booking, to measure what the booking takes.
        int freeBefore = AppServer.store().avail("101", day(20));
        NewBookingStep1 step1 = step1(0, 20, 22);
        assertEquals("Deluxe Room", text(step1, R.id.lblBook1Room));
        assertEquals("300.00", text(step1, R.id.lblBook1Rate));
        type(step1, R.id.edtBook1Rooms, "2");
        type(step1, R.id.edtBook1Adults, "2");
        type(step1, R.id.edtBook1Children, "1");
        type(step1, R.id.edtBook1Fname, "Jane");
        type(step1, R.id.edtBook1Lname, "Doe");
        type(step1, R.id.edtBook1Comments, "Quiet room please.");
        assertEquals("USD", text(step1, R.id.lblBook1Curr));
        // With 2 rooms typed, the shown total doubles from 300.00 to 600.00.
        assertEquals("600.00", text(step1, R.id.lblBook1Rate));

        Intent[] started = new Intent[1];
        NewBookingStep2 step2 = toStep2(step1, started);
        assertEquals("600.00", text(step2, R.id.lblBook2Rate));
        assertEquals("Jane", text(step2, R.id.edtBook2Fname));
        type(step2, R.id.edtBook2Number, "+1 555 0199");
        type(step2, R.id.edtBook2Email, "jane.doe@example.com");
        choose(step2, R.id.lblBook2Country, "India");
        assertEquals("India", text(step2, R.id.lblBook2Country));

        Dialog payment = pay(step2, "0150.50");
        // After Book, the typed leading zero is gone from the amount.
        assertEquals("150.50", ((EditText) payment.findViewById(R.id.edtBook3Amt)).getText().toString());
        waitUntil(step2::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("has been created."));

        JSONObject made = AppServer.store().bookings.get(AppServer.store().bookings.size() - 1);
        // The Store holds the country as IN, the payment flag as Y and the deposit as 150.5.
        assertEquals("Jane Doe IN Y 150.5", made.getString("first") + " " + made.getString("last") + " "
                + made.getString("country") + " " + made.getString("payment") + " " + made.getDouble("deposit"));
        // One unit for each booked room.
        assertEquals(2, made.getJSONArray("units").length());
        assertEquals(freeBefore - 2, AppServer.store().avail("101", day(20)));
        // Only the nights are taken: the check-out day 22 keeps its availability.
        assertEquals(freeBefore, AppServer.store().avail("101", day(22)));

        // Hands step 1 the result of step 2. Step 1 then finishes with RESULT_OK and stores
        // isUpdated as "true".
        shadowOf(step1).receiveResult(started[0], Activity.RESULT_OK, new Intent());
        assertTrue(step1.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(step1).getResultCode());
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(step1).getString("isUpdated", ""));
    }

    @Test
    public void stepTwoChecksItsFieldsAndTheDeposit() {
        NewBookingStep1 step1 = step1(0, 20, 21);
        type(step1, R.id.edtBook1Fname, "Jane");
        type(step1, R.id.edtBook1Lname, "Doe");
        NewBookingStep2 step2 = toStep2(step1, new Intent[1]);
        // Counted so the test can show that the refused deposit stores no booking.
        int bookings = AppServer.store().bookings.size();

        // A first name of only a space counts as missing.
        type(step2, R.id.edtBook2Fname, " ");
        assertEquals(step2.getString(R.string.msgGuestFname), next(step2, R.id.lblBookNext2));
        type(step2, R.id.edtBook2Fname, "Jane");
        type(step2, R.id.edtBook2Lname, "");
        assertEquals(step2.getString(R.string.msgGuestLname), next(step2, R.id.lblBookNext2));
        type(step2, R.id.edtBook2Lname, "Doe");
        assertEquals(step2.getString(R.string.msgMobNo), next(step2, R.id.lblBookNext2));
        // The padded five digits are refused, while 123456 next passes the mobile check.
        type(step2, R.id.edtBook2Number, " 12345 ");
        assertEquals(step2.getString(R.string.msgValidMob), next(step2, R.id.lblBookNext2));
        type(step2, R.id.edtBook2Number, "123456");
        assertEquals(step2.getString(R.string.msgEmail), next(step2, R.id.lblBookNext2));
        type(step2, R.id.edtBook2Email, "jane@");
        assertEquals(step2.getString(R.string.msgValidEmail), next(step2, R.id.lblBookNext2));

        type(step2, R.id.edtBook2Email, "jane@example.com");
        // A deposit of 150.01 is refused as too large: step 2 stays open and no booking is added.
        pay(step2, "150.01");
        assertEquals(step2.getString(R.string.depAmtLarge), dialogMessage());
        assertFalse(step2.isFinishing());
        assertEquals(bookings, AppServer.store().bookings.size());
    }

    @Test
    public void noRoomFreeAndStepOneRules() throws Exception {
        // The seed data leaves room 102 with no rooms free on these days, so Next refuses at once.
        NewBookingStep1 soldOut = step1(1, 18, 20);
        assertEquals(soldOut.getString(R.string.bk1NoRoom), next(soldOut, R.id.lblBookNext1));

        NewBookingStep1 step1 = step1(0, 20, 21);
        type(step1, R.id.edtBook1Rooms, "7");
        // Seven rooms are refused, and the message gives the 6 that are free.
        assertEquals(step1.getString(R.string.bk1RoomsFree, 6), next(step1, R.id.lblBookNext1));
        type(step1, R.id.edtBook1Rooms, "1");
        type(step1, R.id.edtBook1Adults, "0");
        assertEquals(step1.getString(R.string.bk1Adults), next(step1, R.id.lblBookNext1));
        type(step1, R.id.edtBook1Adults, "3");
        type(step1, R.id.edtBook1Children, "1");
        // 3 adults and 1 child exceed the Deluxe Room's maxGuest of 3.
        assertEquals(step1.getString(R.string.bk1MaxGuest, 3), next(step1, R.id.lblBookNext1));
        type(step1, R.id.edtBook1Children, "0");
        assertEquals(step1.getString(R.string.msgGuestFname), next(step1, R.id.lblBookNext1));

        // the last rooms go while the guest's details are typed: the server refuses, step 2 stays
        type(step1, R.id.edtBook1Fname, "Jane");
        type(step1, R.id.edtBook1Lname, "Doe");
        NewBookingStep2 step2 = toStep2(step1, new Intent[1]);
        type(step2, R.id.edtBook2Number, "123456");
        type(step2, R.id.edtBook2Email, "jane@example.com");
        // Availability is zeroed only after step 2 has opened, so step 1's checks have already
        // passed and only the server can refuse.
        AppServer.store().day("101", day(20)).put("avail", 0);
        Dialog payment = pay(step2, "50");
        // Waits for a dialog other than the payment dialog that carries a message, which is the
        // server's refusal.
        waitUntil(() -> ShadowDialog.getLatestDialog() != payment && dialogMessage() != null);
        assertNotNull(dialogMessage());
        assertTrue(dialogMessage(), dialogMessage().startsWith("Room not available on "));
        assertFalse(step2.isFinishing());
    }
}
