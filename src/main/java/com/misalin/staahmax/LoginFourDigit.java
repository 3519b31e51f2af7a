/*
 * Runs a four-digit PIN pad that checks the PIN with the server and then routes the user onward.
 * Key taps go through appendDigit, which lights one dot per digit and calls verifyPin on the
 * fourth; removeDigit and resetPin undo that state. verifyPin, deletePinOnServer and logout each
 * build a JSON body from stored preferences, post it on a worker thread behind a progress dialog,
 * and pass results back with runOnUiThread. Preference flags such as callChngPin, HomeClick and
 * pinWrongCnt are shared with other screens and decide both the labels shown and where an accepted
 * PIN leads. Notification extras carrying a booking and property id let an accepted PIN open that
 * booking directly.
 */
package com.misalin.staahmax;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key handlers write pinValue and pinLength on the UI thread, and the worker thread started by
 * verifyPin reads pinValue while the request runs.
 */
public class LoginFourDigit extends AppCompatActivity {
    TextView pinLabel, userNameLabel, pinBackLabel;
    /**
     * Indicator dots, one per PIN position, switched between pin_active and pin_deactive as digits
     * are added or removed.
     */
    Button pinDot1, pinDot2, pinDot3, pinDot4;
    Button key1, key2, key3, key4, key5, key6, key7, key8, key9, key0;
    /**
     * Sized like the digit keys; starts the confirm-and-delete PIN flow.
     */
    Button forgetButton;
    ImageButton deleteButton;
    /**
     * Opens the logout confirmation popup.
     */
    ImageView clearButton;
    LinearLayout rootLayout;
    /**
     * Helper for preferences, HTTP posts and dialogs; created in onCreate, and every handler and
     * onResume depend on it.
     */
    WebServiceHelper util;
    /**
     * Digits typed in the current entry, 0 to 3 between taps; it goes back to 0 as soon as the
     * fourth digit starts verification.
     */
    int pinLength = 0;
    /**
     * The typed digits as a string; removeDigit shortens it and resetPin clears it, and the
     * verification thread sends it as the pin field.
     */
    String pinValue = "";
    /**
     * Application object, read for currentScreen and foregroundState when extras arrive.
     */
    AppClass appState;
    /**
     * Ids taken from notification extras; an empty bookingId means there is no booking to open
     * after the PIN check.
     */
    String bookingId = "", propertyId = "";

    /**
     * Copies key1's height into both dimensions of b so it becomes the same square; key1 has to be
     * sized first, which onCreate does before calling this.
     */
    private void sizeButton(Button b) {
        b.getLayoutParams().width = key1.getLayoutParams().height;
        b.getLayoutParams().height = key1.getLayoutParams().height;
    }

    /**
     * Adds one digit and lights the dot for its position, chosen from the count before the
     * increment. Example: with two digits typed, pinLength is 2, so pinDot3 lights, the count
     * becomes 3 and the delete key stays shown.
     */
    private void appendDigit(String d) {
        pinValue = pinValue + d;

        switch (pinLength) {
            case 0:
                pinDot1.setBackgroundResource(R.drawable.pin_active);
                break;
            case 1:
                pinDot2.setBackgroundResource(R.drawable.pin_active);
                break;
            case 2:
                pinDot3.setBackgroundResource(R.drawable.pin_active);
                break;
            case 3:
                pinDot4.setBackgroundResource(R.drawable.pin_active);
                break;
        }
        pinLength++;
        // The count resets before verifyPin so the next tap starts a new entry instead of going
        // past 4; pinValue keeps its four digits for the request.
        if (pinLength == 4) {
            pinLength = 0;
            verifyPin();
        } else deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the last digit and dims the dot of the position being removed, chosen from the count
     * before the decrement: with pinLength 3, pinDot3 dims and the count becomes 2.
     */
    private void removeDigit() {
        pinValue = pinValue.substring(0, pinValue.length() - 1);
        switch (pinLength) {
            case 1:
                pinDot1.setBackgroundResource(R.drawable.pin_deactive);
                break;
            case 2:
                pinDot2.setBackgroundResource(R.drawable.pin_deactive);
                break;
            case 3:
                pinDot3.setBackgroundResource(R.drawable.pin_deactive);
                break;
        }
        pinLength--;
        // The delete key hides once nothing is left to remove, and shows while digits remain.
        if (pinLength == 0)
            deleteButton.setVisibility(View.INVISIBLE);
        else deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the entered PIN with operation CHECK and acts on the reply on the UI thread: success
     * saves session data and navigates away, a message mentioning Play Store opens the store
     * listing, an invalid PIN counts down attempts, and any other failure shows the server
     * message.
     */
    private void verifyPin() {
        // Prepares the platform security provider and a TLS 1.2 context before the request; a
        // failure here is only logged and the request still goes ahead.
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HotelAppError", e.getMessage());
        }

        // The entered PIN is saved under PinNo before the server answers; the success path writes
        // it again.
        util.setPreference(getApplicationContext(), "PinNo", pinValue);
        // A non-cancelable spinner covers the pad while the request runs; the worker's finally
        // block dismisses it after every outcome, exceptions included.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        // setContentView comes after show, swapping the default dialog body for the customprogress
        // layout whose bar is then tinted with a fixed color.
        progressDialog.setContentView(R.layout.customprogress);
        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Request body: session token, PIN and property id, plus groupId only for
                    // group properties and userId only when a user id is stored.
                    JSONObject jObj = new JSONObject();
                    jObj.put("token", util.getPreference(getApplicationContext(), "TokenNo", ""));
                    jObj.put("pin", pinValue);
                    jObj.put("propertyId", util.getPreference(getApplicationContext(), "SinglePropID", ""));
                    if (util.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
                        jObj.put("groupId", util.getPreference(getApplicationContext(), "GroupPropID", ""));
                    if (!util.getPreference(getApplicationContext(), "UserID", "").equals(""))
                        jObj.put("userId", util.getPreference(getApplicationContext(), "UserID", ""));
                    jObj.put("operation", "CHECK");
                    // The installed app's version name goes with every request.
                    jObj.put("version", getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    jObj.put("deviceType", "ANDROID");
                    jObj.put("action", "pin");
                    // postRequest blocks this worker thread; an empty string is handled as no
                    // reply and shows the generic server error.
                    final String result = util.postRequest(jObj.toString());
                    if (result.equals("")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    resetPin();
                                    util.showDialog(LoginFourDigit.this, getResources().getString(R.string.serverError), "Oops...");
                                } catch (Exception ex) {
                                    Log.e("HotelAppError", ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        final JSONObject objResult = new JSONObject(result);
                        // Any status other than the exact string false counts as success.
                        if (!objResult.getString("status").equals("false")) {
                            // Non-admin users get their display name refreshed from
                            // userdetails.Name when the reply carries it; admins keep the property
                            // name shown in the label instead.
                            if (!util.getPreference(getApplicationContext(), "UserType", "").equals("admin") && objResult.has("userdetails") && objResult.getJSONObject("userdetails").has("Name"))
                                util.setPreference(getApplicationContext(), "UserName", objResult.getJSONObject("userdetails").getString("Name"));
                            // An accepted PIN clears the wrong-attempt counter, so the next
                            // mistake starts the countdown from the beginning.
                            util.setPreference(LoginFourDigit.this, "pinWrongCnt", "");
                            // propertyDate has to be present in a successful reply; if it is
                            // missing getString throws and the outer catch shows the server error
                            // instead of navigating.
                            util.setPreference(LoginFourDigit.this.getApplicationContext(), "PropertyDate", objResult.getString("propertyDate"));
                            // Group properties also need arryProperties, whose JSON text is saved
                            // as PropertyList for onCreate to look up property names by id.
                            if(util.getPreference(LoginFourDigit.this.getApplicationContext(), "IsGroupProperty", "").equals("true"))
                                util.setPreference(LoginFourDigit.this.getApplicationContext(), "PropertyList", objResult.getJSONArray("arryProperties").toString());
                            // Routing on success: with HomeClick set, only a pending booking is
                            // opened and HomeClick is cleared; otherwise a pending PIN change goes
                            // to ChangePin, a booking to BookingDetail and anything else to
                            // DashBoard.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    util.setPreference(getApplicationContext(), "PinNo", pinValue);
                                    // FourDigitPin is set to found after every accepted PIN.
                                    util.setPreference(getApplicationContext(), "FourDigitPin", "found");
                                    if (util.getPreference(getApplicationContext(), "HomeClick", "").equals("true")) {
                                        if (!bookingId.equals("")) {
                                            Intent intent = new Intent(getApplicationContext(), BookingDetail.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("notifyBookId", bookingId);
                                            intent.putExtra("notifyPropId", propertyId);
                                            startActivity(intent);
                                        }
                                        util.setPreference(getApplicationContext(), "HomeClick", "");
                                    } else {
                                        Intent intent;
                                        // callChngPin is consumed here, so the following login
                                        // takes the normal route.
                                        if (!util.getPreference(getApplicationContext(), "callChngPin", "").equals("")) {
                                            util.setPreference(getApplicationContext(), "callChngPin", "");
                                            intent = new Intent(getApplicationContext(), ChangePin.class);
                                        } else if (!bookingId.equals("")) {
                                            intent = new Intent(getApplicationContext(), BookingDetail.class);
                                            intent.putExtra("notifyBookId", bookingId);
                                            intent.putExtra("notifyPropId", propertyId);
                                        } else {
                                            intent = new Intent(getApplicationContext(), DashBoard.class);
                                            // password_expire is optional; only a true value adds
                                            // the extra for DashBoard, and a value getBoolean
                                            // cannot read is printed and ignored.
                                            if (objResult.has("password_expire")) {
                                                try {
                                                    if (objResult.getBoolean("password_expire")) {
                                                        intent.putExtra("password_expire", "password");
                                                    }
                                                } catch(JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        startActivity(intent);
                                    }
                                    // finish runs in both branches; when HomeClick is set and no
                                    // booking is pending, nothing new is started and the activity
                                    // simply closes before the slide animation is applied.
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            });
                        } else {
                            // A failure message containing Play Store is shown as a toast and the
                            // app's store listing is opened through the market URI; if starting
                            // that throws, the web listing is opened instead.
                            if (objResult.getString("message").contains("Play Store")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        final String appPackageName = getPackageName();
                                        try {
                                            resetPin();
                                            util.showToast(LoginFourDigit.this, objResult.getString("message"));
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                });
                            } else {
                                // Other failures go first to handleSessionError; the local
                                // handling below runs only when it returns false.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            resetPin();
                                            if (!util.handleSessionError(objResult.getString("message"), getApplicationContext())) {
                                                // Lowercases the whole message and compares it
                                                // exactly, so only the text invalid pin. in any
                                                // letter case starts the countdown; any other
                                                // message is shown as is.
                                                if (objResult.getString("message").toLowerCase().equals("invalid pin.")) {
                                                    // Countdown kept in pinWrongCnt. Example: an empty
                                                    // counter reads as 0, so the first wrong PIN shows 3
                                                    // remaining and stores 3; the next ones store 2 and
                                                    // then 1; a wrong PIN with 1 stored logs the user
                                                    // out, so four wrong entries in a row end the
                                                    // session.
                                                    String cntWrong = util.getPreference(LoginFourDigit.this, "pinWrongCnt", "");
                                                    int iCntWrong = 0;
                                                    if(!cntWrong.equals(""))
                                                        iCntWrong = Integer.parseInt(cntWrong);
                                                    if (iCntWrong == 0) {
                                                        util.showDialog(LoginFourDigit.this, "Invalid PIN. 3 attempt remaning...", "Oops...");
                                                        util.setPreference(LoginFourDigit.this, "pinWrongCnt", String.valueOf(3));
                                                    } else if(iCntWrong == 1) {
                                                        Toast.makeText(LoginFourDigit.this.getApplicationContext(), "Please Login Again.", Toast.LENGTH_LONG).show();
                                                        logout();
                                                    } else {
                                                        iCntWrong -= 1;
                                                        util.showDialog(LoginFourDigit.this, "Invalid PIN. " + String.valueOf(iCntWrong) + " attempt remaining...", "Oops...");
                                                        util.setPreference(LoginFourDigit.this, "pinWrongCnt", String.valueOf(iCntWrong));
                                                    }
                                                } else
                                                    util.showDialog(LoginFourDigit.this, objResult.getString("message"), "Oops...");
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A JSON error, a missing key or a failed request lands here. A generic server
                    // error is shown and the pad is reset for the next entry.
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            resetPin();
                            util.showDialog(LoginFourDigit.this, getResources().getString(R.string.serverError), "Oops...");
                        }
                    });
                } finally {
                    // Dismisses the spinner after success, failure or an exception alike.
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Asks the server to DELETE the stored PIN for this user and property. On success it wipes the
     * default shared preferences, cancels the app's notifications and starts Login in a fresh
     * task; on failure the message goes through handleSessionError and is shown if that returns
     * false.
     */
    private void deletePinOnServer() {
        try {
            // The Play Services availability result is not kept; provider install and TLS 1.2
            // setup follow as in verifyPin, with failures only logged.
            com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext());
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HotelAppError", e.getMessage());
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.customprogress);
        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Same body as the PIN check without the pin field, and with operation DELETE.
                    JSONObject jObj = new JSONObject();
                    jObj.put("token", util.getPreference(getApplicationContext(), "TokenNo", ""));
                    jObj.put("propertyId", util.getPreference(getApplicationContext(), "SinglePropID", ""));
                    if (util.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
                        jObj.put("groupId", util.getPreference(getApplicationContext(), "GroupPropID", ""));
                    if (!util.getPreference(getApplicationContext(), "UserID", "").equals(""))
                        jObj.put("userId", util.getPreference(getApplicationContext(), "UserID", ""));
                    jObj.put("operation", "DELETE");
                    jObj.put("version", getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    jObj.put("deviceType", "ANDROID");
                    jObj.put("action", "pin");
                    final String result = util.postRequest(jObj.toString());
                    if (result.equals("")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    util.showDialog(LoginFourDigit.this, getResources().getString(R.string.serverError), "Oops...");
                                } catch (Exception ex) {
                                    Log.e("HotelAppError", ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        final JSONObject objResult = new JSONObject(result);
                        if (!objResult.getString("status").equals("false")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // clear removes every key in the default shared
                                        // preferences file, not just the PIN; apply writes the
                                        // change in the background.
                                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginFourDigit.this.getApplicationContext());
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.clear();
                                        editor.apply();
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                        notificationManager.cancelAll();
                                        Intent intent = new Intent(getApplicationContext(), Login.class);
                                        // NEW_TASK with CLEAR_TASK discards every activity in the
                                        // current task, so Back cannot return to earlier screens
                                        // from Login.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                        finish();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        if (!util.handleSessionError(objResult.getString("message"), getApplicationContext())) {
                                            util.showDialog(LoginFourDigit.this, objResult.getString("message"), "Oops...");
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    // Request and parse failures show only the generic server error; the pad's
                    // digits and dots are left as they were.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            util.showDialog(LoginFourDigit.this, getResources().getString(R.string.serverError), "Oops...");
                        }
                    });
                } finally {
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Returns the pad to its empty state: count and digits cleared, all four dots dimmed, delete
     * key hidden. Runs on the UI thread after each failed check and on a long press of delete.
     */
    private void resetPin() {
        pinLength = 0;
        pinValue = "";
        pinDot1.setBackgroundResource(R.drawable.pin_deactive);
        pinDot2.setBackgroundResource(R.drawable.pin_deactive);
        pinDot3.setBackgroundResource(R.drawable.pin_deactive);
        pinDot4.setBackgroundResource(R.drawable.pin_deactive);
        deleteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Posts a logout action and then, without reading the reply, clears the default preferences,
     * starts Login in a new task and cancels notifications. Only an exception while building or
     * posting the request skips that local cleanup. Reached when the invalid-PIN countdown runs
     * out.
     */
    private void logout() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.customprogress);
        ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject jObj = new JSONObject();
                    jObj.put("token", util.getPreference(getApplicationContext(), "TokenNo", ""));
                    jObj.put("propertyId", util.getPreference(getApplicationContext(), "SinglePropID", ""));
                    if (util.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true"))
                        jObj.put("groupId", util.getPreference(getApplicationContext(), "GroupPropID", ""));
                    if (!util.getPreference(getApplicationContext(), "UserID", "").equals(""))
                        jObj.put("userId", util.getPreference(getApplicationContext(), "UserID", ""));
                    jObj.put("deviceType", "ANDROID");
                    jObj.put("action", "logout");
                    util.postRequest(jObj.toString());
                    try {
                        // These cleanup steps run on the worker thread itself, not through
                        // runOnUiThread.
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginFourDigit.this.getApplicationContext());
                        SharedPreferences.Editor editor = pref.edit();
                        editor.clear();
                        editor.apply();
                        Intent intent = new Intent(getApplicationContext(), Login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        finish();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    Log.e("HotelAppError", ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Binds the pad views, applies one-time preference flags and notification extras, sizes the
     * keys from the measured layout, fills the user label and wires every button. Errors in the
     * setup block are logged and the listeners below are still attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_four_digit);

        pinLabel = (TextView) findViewById(R.id.lblLoginPin);
        userNameLabel = (TextView) findViewById(R.id.lblUserName);
        pinBackLabel = (TextView) findViewById(R.id.lblLoginPinBack);
        clearButton = (ImageView) findViewById(R.id.btnLoginClear);
        pinDot1 = (Button) findViewById(R.id.radioLoginPin1);
        pinDot2 = (Button) findViewById(R.id.radioLoginPin2);
        pinDot3 = (Button) findViewById(R.id.radioLoginPin3);
        pinDot4 = (Button) findViewById(R.id.radioLoginPin4);
        key0 = (Button) findViewById(R.id.btnLoginPin0);
        key1 = (Button) findViewById(R.id.btnLoginPin1);
        key2 = (Button) findViewById(R.id.btnLoginPin2);
        key3 = (Button) findViewById(R.id.btnLoginPin3);
        key4 = (Button) findViewById(R.id.btnLoginPin4);
        key5 = (Button) findViewById(R.id.btnLoginPin5);
        key6 = (Button) findViewById(R.id.btnLoginPin6);
        key7 = (Button) findViewById(R.id.btnLoginPin7);
        key8 = (Button) findViewById(R.id.btnLoginPin8);
        key9 = (Button) findViewById(R.id.btnLoginPin9);
        forgetButton = (Button) findViewById(R.id.btnLoginPinForget);
        deleteButton = (ImageButton) findViewById(R.id.btnLoginPinDelete);
        rootLayout = (LinearLayout) findViewById(R.id.llNewLogin);

        try {
            util = new WebServiceHelper();
            // A PinExist value of ERROR is reported once as a dialog and then cleared, so it does
            // not appear again on the next visit.
            if (util.getPreference(getApplicationContext(), "PinExist", "").equals("ERROR")) {
                util.showDialog(this, getResources().getString(R.string.pinAlready), "Oops...");
                util.setPreference(getApplicationContext(), "PinExist", "");
            }

            try {
                // In change-PIN mode the label asks for the current PIN and the back label appears
                // so the user can leave without changing it.
                if (!util.getPreference(getApplicationContext(), "callChngPin", "").equals("")) {
                    pinLabel.setText("Enter Current PIN");
                    pinBackLabel.setVisibility(View.VISIBLE);
                }
                Intent intent = getIntent();
                appState = ((AppClass) getApplicationContext());
                // If extras exist but lack either key, get returns null, toString throws and the
                // inner catch logs it, skipping the rest of this block.
                if (intent.getExtras() != null) {
                    bookingId = intent.getExtras().get("notifyBookId").toString();
                    propertyId = intent.getExtras().get("notifyPropId").toString();

                    // For a group property, when foregroundState is empty and HomeClick is not
                    // set, the notification's property becomes the active one and its display name
                    // is looked up in PropertyList and stored as name(id).
                    if (util.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true") && appState.foregroundState.equals("") && util.getPreference(getApplicationContext(), "HomeClick", "").equals("")) {
                        util.setPreference(getApplicationContext(), "SinglePropID", propertyId);
                        JSONArray arryProperties = new JSONArray(util.getPreference(getApplicationContext(), "PropertyList", ""));
                        // Linear search by id; the first match wins, and an id missing from the
                        // list leaves SinglePropName unchanged.
                        for(int i = 0; i < arryProperties.length(); i++) {
                            if(arryProperties.getJSONObject(i).getString("id").equals(propertyId)) {
                                util.setPreference(getApplicationContext(), "SinglePropName", arryProperties.getJSONObject(i).getString("name") + "(" + propertyId + ")");
                                break;
                            }
                        }
                    }

                    // When foregroundState is set and the current screen is not this one, the
                    // booking opens directly with CLEAR_TOP and this activity finishes without a
                    // PIN; return skips the sizing and listener setup below.
                    if (!appState.currentScreen.equals("LoginFourDigit") && !appState.foregroundState.equals("")) {
                        Intent bookingIntent = new Intent(getApplicationContext(), BookingDetail.class);
                        bookingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        bookingIntent.putExtra("notifyBookId", bookingId);
                        bookingIntent.putExtra("notifyPropId", propertyId);
                        startActivity(bookingIntent);
                        finish();
                        return;
                    }
                }
            } catch (Exception ex) {
                Log.e("HotelAppError", ex.getMessage());
                ex.printStackTrace();
            }
            // Measured with no constraints so the root's natural height is known before layout
            // runs.
            rootLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Key size is that height divided by util.getDisplayScale for the screen height, cast
            // to int. Example: a measured height of 1200 and a divisor of 6 make key1 200 by 200
            // pixels, which sizeButton then copies to the other keys.
            key1.getLayoutParams().height = (int) (rootLayout.getMeasuredHeight() / util.getDisplayScale(metrics.heightPixels));
            key1.getLayoutParams().width = key1.getLayoutParams().height;

            sizeButton(key2);
            sizeButton(key3);
            sizeButton(key4);
            sizeButton(key5);
            sizeButton(key6);
            sizeButton(key7);
            sizeButton(key8);
            sizeButton(key9);
            sizeButton(forgetButton);
            sizeButton(key0);

            // Admins see the property name without its id suffix: SinglePropName Sea View(42)
            // shows Sea View. The value needs an opening parenthesis; without one indexOf gives
            // -1, substring throws and the outer catch logs it.
            if (util.getPreference(getApplicationContext(), "UserType", "").equals("admin")) {
                String propName = util.getPreference(getApplicationContext(), "SinglePropName", "");
                userNameLabel.setText(propName.substring(0, propName.indexOf("(")));
            }  else {
                // Other users see the stored UserName with a user icon at its start.
                userNameLabel.setText(util.getPreference(getApplicationContext(), "UserName", ""));
                userNameLabel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.loginuser1), null, null, null);
            }
        } catch (Exception ex) {
            Log.e("HotelAppError", ex.getMessage());
            ex.printStackTrace();
        }

        // Leaves change-PIN mode: clears callChngPin and closes this screen with a slide back.
        pinBackLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.setPreference(getApplicationContext(), "callChngPin", "");
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // Logout confirmation: a full-screen background popup with a Yes/No alert on top;
        // dismissing the alert also dismisses the background.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A 3-second fade-in on the tapped view acts as touch feedback.
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(3000);
                view.startAnimation(animation);
                try {
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.popup_background, null);
                    final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    popup.setOutsideTouchable(true);
                    popup.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            popup.dismiss();
                        }
                    });

                    LayoutInflater inflaterConf = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layoutConf = inflaterConf.inflate(R.layout.alert_confirmation, null);
                    TextView lblTitle = (TextView) layoutConf.findViewById(R.id.alertConfLblTitle);
                    TextView lblAlert = (TextView) layoutConf.findViewById(R.id.alertConfLblDesc);
                    final Button btnYes = (Button) layoutConf.findViewById(R.id.alertConfBtnLeft);
                    final Button btnNo = (Button) layoutConf.findViewById(R.id.alertConfBtnRight);

                    btnYes.setText("Yes");
                    btnNo.setText("No");
                    btnYes.setTextColor(Color.RED);
                    btnNo.setTextColor(getResources().getColor(R.color.themeColor));
                    lblTitle.setText(getResources().getString(R.string.logout));

                    String dispDesc = "Note : " + getResources().getString(R.string.logoutDesc);
                    SpannableString str=new SpannableString(dispDesc);
                    // Bolds the first six characters, which is exactly the Note : prefix.
                    str.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);

                    lblAlert.setText(str);
                    final PopupWindow alertWindow = new PopupWindow(layoutConf, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    alertWindow.setOutsideTouchable(true);
                    // A background drawable is set so that touches outside can dismiss the alert,
                    // which in turn dismisses the background popup.
                    alertWindow.setBackgroundDrawable(new BitmapDrawable());
                    alertWindow.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);
                    alertWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            alertWindow.dismiss();
                            popup.dismiss();
                        }
                    });

                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Animation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setInterpolator(new DecelerateInterpolator());
                            animation.setDuration(3000);
                            view.startAnimation(animation);
                            alertWindow.dismiss();
                            popup.dismiss();
                            // Yes hands the message token does not exist. to the session-error
                            // handler rather than calling logout directly.
                            util.handleSessionError("token does not exist.", getApplicationContext());
                        }
                    });

                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Animation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setInterpolator(new DecelerateInterpolator());
                            animation.setDuration(3000);
                            view.startAnimation(animation);
                            alertWindow.dismiss();
                            popup.dismiss();
                        }
                    });
                } catch (Exception ex) {
                    Log.e("HotelAppError", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });

        // Each digit key passes its own digit to appendDigit, which handles dots, counting and
        // verification.
        key0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("0");
            }
        });

        key1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("1");
            }
        });

        key2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("2");
            }
        });

        key3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("3");
            }
        });

        key4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("4");
            }
        });

        key5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("5");
            }
        });

        key6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("6");
            }
        });

        key7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("7");
            }
        });

        key8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("8");
            }
        });

        key9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendDigit("9");
            }
        });

        // Forgot PIN: with no network connection only an error dialog appears; otherwise a
        // confirmation is shown, and Yes calls deletePinOnServer.
        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(3000);
                view.startAnimation(animation);
                if (!util.isNetworkConnected(LoginFourDigit.this.getApplicationContext()))
                    util.showDialog(LoginFourDigit.this, getResources().getString(R.string.nwError), "Oops...");
                else {
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.popup_background, null);
                    final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    popup.setOutsideTouchable(true);
                    popup.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            popup.dismiss();
                        }
                    });

                    LayoutInflater inflaterConf = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layoutConf = inflaterConf.inflate(R.layout.alert_confirmation, null);
                    TextView lblTitle = (TextView) layoutConf.findViewById(R.id.alertConfLblTitle);
                    TextView lblAlert = (TextView) layoutConf.findViewById(R.id.alertConfLblDesc);
                    final Button btnYes = (Button) layoutConf.findViewById(R.id.alertConfBtnLeft);
                    final Button btnNo = (Button) layoutConf.findViewById(R.id.alertConfBtnRight);

                    btnYes.setText("Yes");
                    btnNo.setText("No");
                    btnYes.setTextColor(Color.RED);
                    btnNo.setTextColor(getResources().getColor(R.color.themeColor));
                    lblTitle.setText("Confirmation");
                    lblAlert.setText("Are you sure? You will have to create new PIN on next login.");

                    final PopupWindow alertWindow = new PopupWindow(layoutConf, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    alertWindow.setOutsideTouchable(true);
                    alertWindow.setBackgroundDrawable(new BitmapDrawable());
                    alertWindow.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);
                    alertWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            alertWindow.dismiss();
                            popup.dismiss();
                        }
                    });

                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Animation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setInterpolator(new DecelerateInterpolator());
                            animation.setDuration(3000);
                            view.startAnimation(animation);
                            alertWindow.dismiss();
                            popup.dismiss();
                            deletePinOnServer();
                        }
                    });

                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Animation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setInterpolator(new DecelerateInterpolator());
                            animation.setDuration(3000);
                            view.startAnimation(animation);
                            alertWindow.dismiss();
                            popup.dismiss();
                        }
                    });
                }
            }
        });

        // A tap removes only the last digit through removeDigit.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDigit();
            }
        });

        // Returning true consumes the long press, so the tap handler does not also fire; the whole
        // entry is cleared at once.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.setDuration(3000);
                    v.startAnimation(animation);
                    resetPin();
                    return true;
                } catch (Exception ex) {
                    Log.e("HotelAppError", ex.getMessage());
                    ex.printStackTrace();
                    return false;
                }
            }
        });
    }

    /**
     * Back while HomeClick is set records isLoginBack before the default back handling closes this
     * screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(util.getPreference(getApplicationContext(), "HomeClick", "").equals("true"))
                util.setPreference(getApplicationContext(), "isLoginBack", "true");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When change-PIN mode and HomeClick are both set, the screen returns to the normal login
     * label, hides the back label and clears callChngPin, so the pad asks for the usual PIN again.
     */
    @Override
    protected void onResume() {
        if(!util.getPreference(getApplicationContext(), "callChngPin", "").equals("")) {
            if(util.getPreference(getApplicationContext(), "HomeClick", "").equals("true")) {
                pinLabel.setText(getResources().getString(R.string.lblLoginPin));
                pinBackLabel.setVisibility(View.INVISIBLE);
                util.setPreference(getApplicationContext(), "callChngPin", "");
            }
        }
        super.onResume();
    }
}
