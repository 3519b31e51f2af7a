/*
 * Drives sign-in end to end under Robolectric against the AppServer, which is restarted and reset
 * before each test. Each test builds real screens (Login, LoginFourDigit, CreatePin), types into
 * them and taps them, then follows the intent each screen starts with nextStarted and open; open
 * asserts the target class before building it. Outcomes are read from three places: the default
 * shared preferences the app writes (token, property names, PIN flag), the latest dialog or popup,
 * and the server's own store. setNetwork switches the shadow connectivity state so each offline
 * branch can be hit before the online one.
 */
package com.misalin.staahmax;

import static com.misalin.staahmax.TestSupport.dialogMessage;
import static com.misalin.staahmax.TestSupport.enterPin;
import static com.misalin.staahmax.TestSupport.freshServer;
import static com.misalin.staahmax.TestSupport.latestPopup;
import static com.misalin.staahmax.TestSupport.nextStarted;
import static com.misalin.staahmax.TestSupport.open;
import static com.misalin.staahmax.TestSupport.signIn;
import static com.misalin.staahmax.TestSupport.text;
import static com.misalin.staahmax.TestSupport.type;
import static com.misalin.staahmax.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import appserver.AppServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in, forgot password, create and unlock PIN, session expiry; the wrong-PIN count-down. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Every test starts from the server's initial data, so a PIN created or cleared in one test
     * does not carry into the next.
     */
    @Before
    public void server() {
        freshServer();
    }

    /**
     * Reads the app's default shared preferences; a missing key reads as the empty string, which
     * is how the tests check that a value was cleared.
     */
    static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    /** Taps Yes on the confirmation popup the screen just showed. */
    static void confirm() {
        PopupWindow popup = latestPopup();
        // Assumes the popup is already showing; its left button is taken as Yes.
        popup.getContentView().findViewById(R.id.alertConfBtnLeft).performClick();
    }

    /** Whether the server still knows the token (any request with a dropped one answers "token does not exist."). */
    static boolean serverKnows(String token) throws Exception {
        // Sends a PIN CHECK with a throwaway PIN through the app's own WebServiceHelper; whether
        // the PIN is right does not matter, only whether the reply calls the token unknown.
        String reply = new WebServiceHelper().postRequest(new JSONObject().put("action", "pin")
                .put("operation", "CHECK").put("token", token).put("pin", "0000").toString());
        return !reply.contains("token does not exist.");
    }

    static void setNetwork(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // On builds a connected Wi-Fi NetworkInfo; off leaves no active network at all, which the
        // tests below expect to produce nwError without a request.
        NetworkInfo info = on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    @Test
    public void loginShowsTheServersRefusalAndOpensThePinScreenOrCreatePin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.edtLoginId, "5001");
        type(login, R.id.edtLoginEmail, "priya@misalin.test");
        type(login, R.id.edtPassword, "Wrong@123");
        // The show-password eye must be visible; tapping it shows the password as plain text,
        // which is checked through the field's transformation method.
        View eye = login.findViewById(R.id.ivShowPassword);
        assertEquals(View.VISIBLE, eye.getVisibility());
        eye.performClick();
        assertTrue(((EditText) login.findViewById(R.id.edtPassword)).getTransformationMethod()
                instanceof HideReturnsTransformationMethod);
        // Offline, the Login tap gives nwError locally; the same tap online then gets the server's
        // refusal of the wrong password.
        setNetwork(false);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.nwError), dialogMessage());
        setNetwork(true);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> "Invalid email or password.".equals(dialogMessage()));

        // A user who already has a PIN lands on LoginFourDigit, with token, single property name
        // and user name stored; a user without one, signing in on group property 500, lands on
        // CreatePin with the group values stored.
        open(LoginFourDigit.class, signIn("5001", "priya@misalin.test", "Priya@123"));
        assertFalse(pref("TokenNo").isEmpty());
        assertEquals("Seaview Resort(5001)", pref("SinglePropName"));
        assertEquals("Priya Sharma", pref("UserName"));
        open(CreatePin.class, signIn("500", "admin@misalin.test", "Admin@123"));
        assertEquals("true", pref("IsGroupProperty"));
        assertEquals("Misalin Hotels Group", pref("GroupPropName"));
    }

    @Test
    public void forgotPasswordChecksTheFormAndShowsTheServersAnswer() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.edtLoginId, "5001");
        type(login, R.id.edtLoginEmail, "nobody@misalin.test");
        // The reset form is prefilled with the email already typed on Login.
        login.findViewById(R.id.lblLoginForgot).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        EditText email = form.findViewById(R.id.edtResetPassEmail);
        assertEquals("nobody@misalin.test", email.getText().toString());
        // An unknown email gets the server's message, and the form closes.
        form.findViewById(R.id.btnResetPass).performClick();
        waitUntil(() -> "Invalid Property ID or email.".equals(dialogMessage()));
        assertFalse(form.isShowing());

        login.findViewById(R.id.lblLoginForgot).performClick();
        form = ShadowDialog.getLatestDialog();
        email = form.findViewById(R.id.edtResetPassEmail);
        // An empty email is refused locally with loginUserName; the form stays open, so the same
        // button can be tapped again with a valid email.
        email.setText("");
        form.findViewById(R.id.btnResetPass).performClick();
        assertEquals(login.getString(R.string.loginUserName), dialogMessage());
        email.setText("priya@misalin.test");
        form.findViewById(R.id.btnResetPass).performClick();
        waitUntil(() -> "A link to reset your password has been sent to priya@misalin.test.".equals(dialogMessage()));
    }

    @Test
    public void createPinAsksTwiceSaysSoOnAMismatchAndThenOpensTheDashBoard() {
        CreatePin first = open(CreatePin.class, signIn("5001", "admin@misalin.test", "Admin@123"));
        // CreatePin starts a new CreatePin for each step, so each step is a fresh activity built
        // from the intent it started; lblNewPin tells which step is showing.
        enterPin(first, "1357");
        CreatePin second = open(CreatePin.class, nextStarted(first));
        assertEquals(first.getString(R.string.confPin), text(second, R.id.lblNewPin));
        enterPin(second, "1358");
        // A second PIN that differs sends the user back to the first step, with pinNotMatch shown.
        CreatePin again = open(CreatePin.class, nextStarted(second));
        assertEquals(again.getString(R.string.pinNotMatch), dialogMessage());
        assertEquals(again.getString(R.string.createPin), text(again, R.id.lblNewPin));

        enterPin(again, "1357");
        CreatePin confirm = open(CreatePin.class, nextStarted(again));
        // Offline, the confirming step shows nwError and stays on the same screen, so the PIN is
        // typed again once the network is back.
        setNetwork(false);
        enterPin(confirm, "1357");
        assertEquals(confirm.getString(R.string.nwError), dialogMessage());
        setNetwork(true);
        enterPin(confirm, "1357");
        open(DashBoard.class, nextStarted(confirm));
        // The PIN saved on the server and the FourDigitPin flag "found" are both set only after
        // the online confirmation.
        assertEquals("1357", AppServer.store().user("admin@misalin.test").optString("pin"));
        assertEquals("found", pref("FourDigitPin"));
    }

    @Test
    public void pinUnlocksAndForgotPinOrTheLogoutIconReturnToLogin() throws Exception {
        LoginFourDigit lock = open(LoginFourDigit.class, signIn("5001", "priya@misalin.test", "Priya@123"));
        assertEquals("Priya Sharma", text(lock, R.id.lblUserName));
        // The PIN screen finishes itself as it opens DashBoard.
        enterPin(lock, "1234");
        open(DashBoard.class, nextStarted(lock));
        assertTrue(lock.isFinishing());
        assertEquals("found", pref("FourDigitPin"));

        // Reopens the PIN screen from a plain intent, as on a later launch.
        lock = open(LoginFourDigit.class, new Intent(lock, LoginFourDigit.class));
        lock.findViewById(R.id.btnLoginPinForget).performClick();
        // Forgot PIN, once confirmed, clears the PIN on the server and the local token, then goes
        // back to Login.
        confirm();
        open(Login.class, nextStarted(lock));
        assertEquals("", AppServer.store().user("priya@misalin.test").optString("pin"));
        assertEquals("", pref("TokenNo"));

        lock = open(LoginFourDigit.class, signIn("5001", "tom@misalin.test", "Tom@1234"));
        // The logout icon, once confirmed, starts Login with CLEAR_TASK and clears the local PIN
        // flag.
        lock.findViewById(R.id.btnLoginClear).performClick();
        confirm();
        Intent next = nextStarted(lock);
        open(Login.class, next);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", pref("FourDigitPin"));
    }

    @Test
    public void aNotifiedBookingOfAnotherGroupPropertyOpensAfterThePin() {
        // The user signs in on group property 500, while the notification below names property
        // 5002.
        signIn("500", "priya@misalin.test", "Priya@123");
        ((AppClass) RuntimeEnvironment.getApplication()).foregroundState = "";
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), LoginFourDigit.class)
                .putExtra("notifyBookId", "MX2001").putExtra("notifyPropId", "5002");
        // Opening the PIN screen with notification extras switches the selected single property to
        // the notified one before the PIN is typed; after the PIN, BookingDetail opens with the
        // booking id passed on.
        LoginFourDigit lock = open(LoginFourDigit.class, tapped);
        assertEquals("5002", pref("SinglePropID"));
        assertEquals("City Centre Hotel(5002)", pref("SinglePropName"));
        enterPin(lock, "1234");
        Intent next = nextStarted(lock);
        assertEquals(BookingDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("MX2001", next.getStringExtra("notifyBookId"));
    }

    @Test
    public void wrongPinsCountDownAndTheFourthLogsOut() throws Exception {
        LoginFourDigit lock = open(LoginFourDigit.class, signIn("5001", "priya@misalin.test", "Priya@123"));
        String token = pref("TokenNo");
        // Three wrong PINs in a row each show the remaining-attempts text, and each dialog is
        // dismissed before the next try.
        for (String left : new String[] {"3 attempt remaning...", "2 attempt remaining...", "1 attempt remaining..."}) {
            enterPin(lock, "9999");
            waitUntil(() -> ("Invalid PIN. " + left).equals(dialogMessage()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The fourth wrong PIN signs out: Login opens, the stored token is cleared and the server
        // no longer knows the token.
        enterPin(lock, "9999");
        open(Login.class, nextStarted(lock));
        assertEquals("", pref("TokenNo"));
        assertFalse(serverKnows(token));
        // Keeps running the looper until the last count-down dialog is no longer showing.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aTokenTheServerDroppedEndsTheSessionInLogin() {
        LoginFourDigit lock = open(LoginFourDigit.class, signIn("5001", "priya@misalin.test", "Priya@123"));
        // Resetting the server drops the token issued at sign-in, so the correct PIN gets a
        // token-does-not-exist reply; the app then starts Login in a new task and clears the
        // stored token.
        AppServer.reset();
        enterPin(lock, "1234");
        Intent next = nextStarted(lock);
        open(Login.class, next);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("", pref("TokenNo"));
    }
}
