/*
 * Drives BookingDetail through Robolectric against AppServer, whose store each test both reads and
 * changes. Before each test, freshServer and signInWithPin set up a signed-in user with a PIN.
 * open then launches the screen with a bookID extra and waits through TestSupport.waitUntil until
 * loaded reports the page settled. The tests act with clicks, typed passwords and dispatched touch
 * events, then compare screen text, toasts and message boxes with the store's booking status, unit
 * flags and room availability. The static helpers walk the view tree and the shown dialogs, so
 * they find views the screen builds at run time.
 */
package com.misalin.staahmax;

import static com.misalin.staahmax.TestSupport.latestPopup;
import static com.misalin.staahmax.TestSupport.text;
import static com.misalin.staahmax.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import appserver.AppServer;

import com.misalin.staahmax.firebase.MessageReceive;
import com.misalin.staahmax.firebase.TokenGenerate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A booking's details, cancelling it, a room or a night, checking guests in and out. */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailTest {

    @Before
    public void signIn() {
        // The server is reset before signing in, so every test starts from the same bookings and
        // availability.
        TestSupport.freshServer();
        TestSupport.signInWithPin("5001", "priya@misalin.test", "Priya@123", "1234");
    }

    /** Opens the booking as the reservation list does and waits until it has loaded. */
    static BookingDetail open(String bookingId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetail.class).putExtra("bookID", bookingId);
        BookingDetail detail = Robolectric.buildActivity(BookingDetail.class, intent).setup().get();
        waitUntil(() -> loaded(detail));
        return detail;
    }

    static boolean loaded(BookingDetail detail) {
        // The cancel button holds the wait back only while INVISIBLE. VISIBLE and GONE both count
        // as loaded, so bookings that hide their own Cancel still finish loading.
        return detail.findViewById(R.id.layoutBookDetailMaster).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.btnBkDtCancel).getVisibility() != View.INVISIBLE;
    }

    static List<View> views(View root, Predicate<View> which) {
        // Depth-first with the parent before its children, so matches come in layout order and
        // get(0) is the first in the tree.
        List<View> found = new ArrayList<>();
        if (which.test(root)) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), which));
        return found;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Buttons are TextViews too, so their labels are included.
        for (View v : views(root, v -> v instanceof TextView)) out.add(((TextView) v).getText().toString());
        return out;
    }

    @Test
    public void showsTheBookingItsRatesAndAddOnsAndRefreshes() throws Exception {
        BookingDetail detail = open("MX1006");
        assertEquals("CRS,Olivia Taylor", text(detail, R.id.lblBkDtTop));
        assertEquals("MX1006", text(detail, R.id.lblBkDtBkNo));
        assertEquals("olivia.taylor@example.com", text(detail, R.id.lblBkDtEMail));
        assertEquals("Confirmed", text(detail, R.id.lblBkDtStatus));
        assertEquals("MSL-1006", text(detail, R.id.lblBkDtMisalinRef));
        assertTrue(text(detail, R.id.lblBkDtComm).contains("guest notes"));
        TableLayout rooms = detail.findViewById(R.id.tblBkDet);
        // Two rows, one card per room; the first card lists five nights.
        assertEquals(2, rooms.getChildCount());
        List<String> card = texts(rooms.getChildAt(1));
        assertTrue(card.toString(), card.contains("Deluxe Room - Breakfast Package - 2"));
        assertTrue(card.contains("James Taylor"));
        assertEquals(5, nightsOf(rooms.getChildAt(0)).getAdapter().getItemCount());

        detail.findViewById(1).performClick();
        List<String> rates = texts(latestPopup().getContentView());
        assertTrue(rates.toString(), rates.contains("Deluxe Room - Room Only - 1"));
        // The first night's rate is read back from the store for the day three days from today and
        // must appear in the popup as USD with two decimals.
        double firstNight = unit("MX1006").getJSONObject("stay").getDouble(AppServer.store().today.plusDays(3).toString());
        assertTrue(rates.contains(String.format(Locale.US, "USD %.2f", firstNight)));

        // The add-on title inside the second room card opens the add-on popup.
        views(rooms.getChildAt(1), v -> v.getId() == R.id.layoutBkDtAddOnTitle).get(0).performClick();
        List<String> addOns = texts(latestPopup().getContentView());
        assertTrue(addOns.toString(), addOns.contains("Late Checkout"));
        latestPopup().dismiss();

        // The phone is changed in the store only, so the new number can reach the screen only
        // through Refresh reloading the booking.
        AppServer.store().booking("MX1006").put("phone", "+61 400 000 000");
        detail.findViewById(R.id.btnBkDtRefresh).performClick();
        waitUntil(() -> loaded(detail) && text(detail, R.id.lblBkDtMobNo).equals("+61 400 000 000"));

        detail.findViewById(R.id.btnBkDtBack).performClick();
        assertTrue(detail.isFinishing());
    }

    static View button(View root, String label) {
        // get(0) throws when no visible button has the label, which fails the test with an index
        // error rather than an assertion.
        return views(root, v -> v instanceof Button && v.getVisibility() == View.VISIBLE
                && ((Button) v).getText().toString().equals(label)).get(0);
    }

    /** Types the password into the open password dialog and submits it. */
    static void submitPassword(String password) {
        Dialog dialog = null;
        // The last showing dialog with the password field wins; if there is none, dialog stays
        // null and the next line throws.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.isShowing() && shown.findViewById(R.id.edtDel) != null) dialog = shown;
        ((EditText) dialog.findViewById(R.id.edtDel)).setText(password);
        dialog.findViewById(R.id.btndelSubmit).performClick();
    }

    static int roomsLeft(String room) throws Exception {
        // Availability of that room type for today only.
        return AppServer.store().avail(room, AppServer.store().today.toString());
    }

    @Test
    public void cancelsARoomThenTheWholeBooking() throws Exception {
        BookingDetail detail = open("MX1003");
        TableLayout rooms = detail.findViewById(R.id.tblBkDet);
        // Each cancellation gives back one room of type 103 for today: first the second card's
        // room, then the rest of the booking, giving free + 1 and then free + 2.
        int free = roomsLeft("103");
        button(rooms.getChildAt(1), "Cancel").performClick();
        submitPassword("Priya@123");
        // The table shrinking to one card confirms the reload after the room was cancelled.
        waitUntil(() -> loaded(detail) && rooms.getChildCount() == 1);
        assertEquals("Room Standard Room - Room Only has been cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals(free + 1, roomsLeft("103"));

        detail.findViewById(R.id.btnBkDtCancel).performClick();
        submitPassword("Priya@123");
        // Cancelling the whole booking closes the screen and sets the store's status to "D".
        waitUntil(detail::isFinishing);
        assertEquals("Booking MX1003 has been cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals("D", AppServer.store().booking("MX1003").getString("status"));
        assertEquals(free + 2, roomsLeft("103"));
    }

    /** Drags the list's row from its right edge to its left as a finger does, then lets it settle. */
    static void swipeLeft(RecyclerView list, int row) {
        View cell = list.getChildAt(row);
        // y is the row's middle; x starts 5 px inside the right edge and falls to 0 in ten 20 ms
        // steps. A 1000 px list goes from 995 in steps of 99.5 px, and the UP at 220 ms lands at x
        // 0.
        float y = cell.getTop() + cell.getHeight() / 2f, x = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 0, y, 0));
        // Two seconds of idle time let the swipe and any dialog it opens settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static RecyclerView nightsOf(View card) {
        return (RecyclerView) views(card, v -> v instanceof RecyclerView).get(0);
    }

    @Test
    public void cancelsOneNightBySwipingIt() throws Exception {
        BookingDetail detail = open("MX1006");
        TableLayout rooms = detail.findViewById(R.id.tblBkDet);
        String night = AppServer.store().today.plusDays(4).toString();
        int free = AppServer.store().avail("101", night);
        // Swiping the fifth night (row 4) opens no password dialog, while swiping the second (row
        // 1) does; row 1 is the night four days from today, whose availability is checked at the
        // end.
        swipeLeft(nightsOf(rooms.getChildAt(0)), 4);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.edtDel) != null));
        swipeLeft(nightsOf(rooms.getChildAt(0)), 1);
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.lblDel).startsWith("Cancel Day "));
        submitPassword("Priya@123");
        // Once the night is cancelled, the reloaded card lists four nights and that day's
        // availability of room 101 rises by one.
        waitUntil(() -> loaded(detail) && nightsOf(rooms.getChildAt(0)).getAdapter().getItemCount() == 4);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The night of "));
        assertEquals(free + 1, AppServer.store().avail("101", night));
    }

    /** Taps the room's button, confirms in the popup, and waits for the reloaded booking to show the new label. */
    static void checkGuest(BookingDetail detail, String label, String after) {
        TableLayout rooms = detail.findViewById(R.id.tblBkDet);
        button(rooms, label).performClick();
        PopupWindow confirm = latestPopup();
        // The popup's right-hand button carries the same label as the room's button, and clicking
        // it confirms.
        assertEquals(label, text(confirm.getContentView(), R.id.alertConfBtnRight));
        confirm.getContentView().findViewById(R.id.alertConfBtnRight).performClick();
        // Waits for a reload that shows the after label on a visible button.
        waitUntil(() -> loaded(detail) && !views(rooms, v -> v instanceof Button && v.getVisibility() == View.VISIBLE
                && ((Button) v).getText().toString().equals(after)).isEmpty());
    }

    /** The message of the latest message box (a progress dialog may have been shown after it). */
    static String alertMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks newest first; only a showing dialog with the platform message view counts, and the
        // answer is null when none does.
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView message = shown.get(i).findViewById(android.R.id.message);
            if (message != null && shown.get(i).isShowing()) return message.getText().toString();
        }
        return null;
    }

    static JSONObject unit(String bookingId) throws Exception {
        // Reads only the first unit of the booking.
        return AppServer.store().booking(bookingId).getJSONArray("units").getJSONObject(0);
    }

    @Test
    public void checksInChecksOutAndChecksInAndOut() throws Exception {
        checkGuest(open("MX1002"), "Check In", "Checked In");
        assertEquals("Guest checked in successfully.", alertMessage());
        assertTrue(unit("MX1002").getBoolean("in"));

        checkGuest(open("MX1004"), "Check Out", "Checked Out");
        assertEquals("Guest checked out successfully.", alertMessage());
        assertTrue(unit("MX1004").getBoolean("out"));

        // Check In - Out ends on Checked Out and reports by toast, whereas the other two actions
        // report in a message box.
        checkGuest(open("MX1005"), "Check In - Out", "Checked Out");
        assertEquals("Guest checked out successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(unit("MX1005").getBoolean("in") && unit("MX1005").getBoolean("out"));
    }

    /** Starts the app's push service with a booking message, as the push service delivers one. */
    static void push(String bookingId, String propertyId) {
        // The JSON is built by concatenation, so the ids must not hold quotes or backslashes.
        String data = "{\"Title\":\"New Booking\",\"GuestName\":\"Olivia Taylor\",\"alert\":\"Booking " + bookingId
                + " received.\",\"bookingsId\":\"" + bookingId + "\",\"propertyId\":\"" + propertyId + "\"}";
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("data", data);
        // The service is created and given one start command, as on a delivery.
        Robolectric.buildService(MessageReceive.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aBookingPushOpensItsBookingAfterThePin() {
        open("MX1001");
        // Sends the broadcast the platform sends for a Home press before the pushes arrive.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        push("MX1006", "5003");
        // Only the push whose propertyId matches the 5001 used at sign-in produces a notification.
        assertEquals(0, shadowOf(notifications).size());
        push("MX1006", "5001");
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New Booking", shown.extras.getString(Notification.EXTRA_TITLE));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The notification's intent passes through the PIN screen, whose next intent opens the
        // booking.
        Intent next = TestSupport.enterPin(tap, "1234");
        BookingDetail detail = TestSupport.open(BookingDetail.class, next);
        waitUntil(() -> loaded(detail));
        assertEquals("MX1006", text(detail, R.id.lblBkDtBkNo));
        assertEquals("CRS,Olivia Taylor", text(detail, R.id.lblBkDtTop));

        Robolectric.buildService(TokenGenerate.class).create().startCommand(0, 1);
        // TokenGenerate logs under the tag "FireBase Token"; its first entry must end with the
        // token the helper reports.
        assertTrue(ShadowLog.getLogsForTag("FireBase Token").get(0).msg.endsWith(new WebServiceHelper().getPushToken()));
    }

    /** The room buttons the booking shows ("(off)" when disabled), then whether the booking's own Cancel shows. */
    static String buttons(String bookingId) {
        BookingDetail detail = open(bookingId);
        StringBuilder out = new StringBuilder();
        // Each visible button's label, with "(off)" when disabled, followed by ", "; the last part
        // is "booking" when the booking's own Cancel is visible and "-" otherwise, for example
        // "Check In, Cancel(off), -".
        for (View b : views(detail.findViewById(R.id.tblBkDet), v -> v instanceof Button && v.getVisibility() == View.VISIBLE))
            out.append(((Button) b).getText()).append(b.isEnabled() ? "" : "(off)").append(", ");
        return out.append(detail.findViewById(R.id.btnBkDtCancel).getVisibility() == View.VISIBLE ? "booking" : "-").toString();
    }

    @Test
    public void aPasswordIsNeededAndEachStateShowsItsButtons() throws Exception {
        BookingDetail detail = open("MX1006");
        button(detail.findViewById(R.id.tblBkDet), "Cancel").performClick();
        // The empty password is answered at once, with no wait. The wrong one needs the server's
        // answer and leaves the status "C" and both rooms in place.
        submitPassword("");
        assertEquals("Enter Password.", alertMessage());
        submitPassword("Wrong@123");
        waitUntil(() -> "Invalid password.".equals(alertMessage()));
        assertEquals("C", AppServer.store().booking("MX1006").getString("status"));
        TableLayout rooms = detail.findViewById(R.id.tblBkDet);
        assertEquals(2, rooms.getChildCount());
        views(rooms.getChildAt(1), v -> v.getId() == R.id.layoutBkDtAddOnTitle).get(0).performClick();
        assertTrue(texts(latestPopup().getContentView()).contains("Late Checkout"));
        latestPopup().dismiss();

        // One booking per state; each expected string lists the room buttons in layout order, then
        // whether the booking's own Cancel shows.
        assertEquals("Cancel, booking", buttons("MX1008"));
        assertEquals("Cancel, booking", buttons("MX1010"));
        assertEquals("Cancel(off), -", buttons("MX1007"));
        assertEquals("Check In, Cancel(off), -", buttons("MX1002"));
        assertEquals("Checked In(off), -", buttons("MX1001"));
        assertEquals("Checked In(off), Check Out, -", buttons("MX1004"));
        assertEquals("Check In - Out, Cancel, booking", buttons("MX1005"));
        assertEquals("Checked Out(off), -", buttons("MX1016"));
        // A direct (CRS) stay past its check-out that never checked in: the room can't be cancelled.
        unit("MX1016").put("in", false).put("out", false);
        // The store edit needs no reload call, because buttons opens the booking again.
        assertTrue(buttons("MX1016").startsWith("Cancel(off), "));
    }

    @Test
    public void aMissingBookingClosesAndAnUnreachableServerIsReported() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetail.class).putExtra("bookID", "MX2001");
        BookingDetail missing = Robolectric.buildActivity(BookingDetail.class, intent).setup().get();
        // MX2001 gets the bookNotAvail message, and its OK closes the screen.
        waitUntil(() -> missing.getString(R.string.bookNotAvail).equals(alertMessage()));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(missing::isFinishing);

        BookingDetail detail = open("MX1006");
        // serviceUrl is static, so every later request in this process goes to this address. The
        // test expects no answer there and the server-error message to show.
        WebServiceHelper.serviceUrl = "http://127.0.0.1:9/api";
        button(detail.findViewById(R.id.tblBkDet), "Cancel").performClick();
        submitPassword("Priya@123");
        waitUntil(() -> detail.getString(R.string.serverError).equals(alertMessage()));
    }
}
