/*
 * Runs a two-step four-digit PIN setup on a keypad screen. The first pass stores the digits in the
 * "GeneratePin" preference and relaunches this same activity, whose onCreate reads that preference
 * back into savedPin and switches the title to the confirm prompt. appendDigit drives the flow: it
 * lights the indicators and, at the fourth digit, decides whether to relaunch, report a mismatch
 * through the "PinError" preference, or call submitPin. submitPin posts the PIN with token and
 * property data from preferences on a background thread and hands its outcomes back to the UI
 * thread, where a successful reply opens DashBoard. The delete button's long-press listener is the
 * shared reset that failure paths trigger through performLongClick.
 */
package com.misalin.staahmax;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Each phase is a fresh instance, so only preferences carry the first PIN from one phase to the
 * next; the fields below live for one phase only.
 */
public class CreatePin extends AppCompatActivity {

    /**
     * Its text also tells onBackPressed which phase is showing, since the confirm-prompt string is
     * set only when savedPin is non-empty.
     */
    TextView titleLabel;

    LinearLayout pinLayout;

    /**
     * key1 is the size reference: onCreate sizes it first and squareButton copies its height to
     * the other keys, including keyPlaceholder, which gets no click listener.
     */
    Button pinIndicator1, pinIndicator2, pinIndicator3, pinIndicator4, key1, key2, key3, key4, key5, key6, key7, key8, key9, key0, keyPlaceholder;
    ImageButton deleteButton;

    /**
     * Single helper used for preferences, dialogs, network checks, sizing values and the POST
     * request.
     */
    WebServiceHelper helper;

    //number of entered digits
    int pinLength = 0;

    /**
     * Digits typed in this phase, in order. The long-press reset clears it, but the fourth-digit
     * reset of pinLength does not, so submitPin still reads all four digits.
     */
    String enteredPin = "";

    /**
     * Copy of the "GeneratePin" preference taken in onCreate; empty means the create phase,
     * otherwise it holds the first PIN to match. appendDigit clears the preference before
     * comparing, but this field keeps its value for the life of the instance.
     */
    String savedPin = "";

    /**
     * Gives a key key1's height as both width and height, so key1 must be sized before any call.
     */
    private void squareButton(Button button) {
        button.getLayoutParams().width = key1.getLayoutParams().height;
        button.getLayoutParams().height = key1.getLayoutParams().height;
    }

    /**
     * Adds one digit and lights the indicator at index pinLength. For example, with two digits
     * entered, pressing 7 lights pinIndicator3 and raises pinLength to 3. On the fourth digit
     * pinLength returns to 0 and the phase is settled: an empty savedPin stores the PIN and
     * relaunches for confirmation; a match submits when online; a mismatch sets "PinError" and
     * relaunches.
     */
    private void appendDigit(String digit) {

        enteredPin = enteredPin + digit;

        switch (pinLength) {
            case 0:
                pinIndicator1.setBackgroundResource(R.drawable.pin_active);
                break;
            case 1:
                pinIndicator2.setBackgroundResource(R.drawable.pin_active);
                break;
            case 2:
                pinIndicator3.setBackgroundResource(R.drawable.pin_active);
                break;
            case 3:
                pinIndicator4.setBackgroundResource(R.drawable.pin_active);
                break;
        }

        pinLength = pinLength + 1;

        if (pinLength == 4) {

            pinLength = 0;

            if (savedPin.equals("")) {

                helper.setPreference(getApplicationContext(),"GeneratePin",enteredPin);

                // finish() below removes this create-phase instance, leaving the confirm-phase
                // instance that reads the stored PIN.
                startActivity(new Intent(getApplicationContext(), CreatePin.class));

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                finish();

            } else {

                // Cleared before comparing, so any relaunch from here starts over in the create
                // phase.
                helper.setPreference(getApplicationContext(),"GeneratePin","");

                if (savedPin.equals(enteredPin)) {

                    if (helper.isNetworkConnected(getApplicationContext())) {

                        submitPin();

                    } else {

                        helper.showDialog(this, getResources().getString(R.string.nwError), "Oops...");

                        // After a failure the pad is cleared (as a long press on delete does), so
                        // the next entry is compared on its own.
                        deleteButton.performLongClick();

                    }

                } else {

                    // The relaunched instance sees this flag in onCreate, shows the mismatch
                    // dialog and clears the flag.
                    helper.setPreference(getApplicationContext(),"PinError","Error");

                    startActivity(new Intent(getApplicationContext(), CreatePin.class));

                    // Backward slide marks the return to the create step, unlike the forward slide
                    // used on the first pass.
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                    finish();

                }

            }

        } else {

            // Showing delete only while digits are pending keeps deleteDigit's precondition of at
            // least one digit.
            deleteButton.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Drops the last digit and dims its indicator; requires at least one digit. pinLength stays in
     * 1 to 3 here because appendDigit resets it at four, so the switch needs no case for 4. With
     * three digits, pinIndicator3 is dimmed and pinLength becomes 2.
     */
    private void deleteDigit() {

        enteredPin = enteredPin.substring(0, enteredPin.length() - 1);

        switch (pinLength) {
            case 1:
                pinIndicator1.setBackgroundResource(R.drawable.pin_deactive);
                break;
            case 2:
                pinIndicator2.setBackgroundResource(R.drawable.pin_deactive);
                break;
            case 3:
                pinIndicator3.setBackgroundResource(R.drawable.pin_deactive);
                break;
        }

        pinLength = pinLength - 1;

        // Delete is hidden once no digits remain and shown otherwise.
        if (pinLength == 0) {
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Saves the PIN as "PinNo", blocks the screen with a non-cancelable progress dialog, then
     * builds and posts the request off the UI thread. Every reply branch resets the pad except the
     * dashboard one, which finishes the activity.
     */
    private void submitPin() {

        helper.setPreference(getApplicationContext(),"PinNo",enteredPin);

        // Initializing Progress Dialog
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Set after show() so the dialog's own content setup, done when it is first shown, does
        // not replace the custom layout that findViewById below relies on.
        dialog.setContentView(R.layout.customprogress);

        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);

        // Tints the spinner by multiplying its drawable with a fixed color.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

        // The request runs on a worker thread, and every view change it causes goes through
        // runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {

                    //used to send request to server
                    JSONObject j = new JSONObject();

                    //adding token number to json object
                    j.put("token", helper.getPreference(getApplicationContext(),"TokenNo",""));

                    // adding entered PIN to json object
                    j.put("pin", enteredPin);

                    // adding SingleProperty property id to json object
                    j.put("propertyId", helper.getPreference(getApplicationContext(),"SinglePropID",""));

                    // adding Group property id to json object
                    if(helper.getPreference(getApplicationContext(),"IsGroupProperty","").equals("true")) {

                        // groupId is sent only when "IsGroupProperty" holds the exact string
                        // "true".
                        j.put("groupId", helper.getPreference(getApplicationContext(),"GroupPropID",""));

                    }
                    //adding logged user id to json object
                    if(!helper.getPreference(getApplicationContext(),"UserID","").equals("")){

                        // userId is left out of the request entirely when no user id is stored.
                        j.put("userId", helper.getPreference(getApplicationContext(),"UserID",""));

                    }

                    //setting operation
                    j.put("operation", "SET");

                    //adding version to json object
                    j.put("version",getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

                    //adding device type to json object
                    j.put("deviceType","ANDROID");

                    //adding action to json object
                    j.put("action", "pin");

                    // An empty reply is not parsed; it goes to the verification-failure branch at
                    // the end.
                    final String responseMessage = helper.postRequest(j.toString());
                    if (!responseMessage.equals("")) {

                        final JSONObject responseJson = new JSONObject(responseMessage);

                        // org.json's getString coerces a boolean status to "false" as well. A
                        // reply without a status key throws and lands in the outer catch with the
                        // server-error dialog.
                        if (responseJson.getString("status").equals("false")) {

                            // A message that mentions the Play Store is taken as a request to
                            // update the app.
                            if (responseJson.getString("message").contains("Play Store")) {

                                //Used to open the application in play store
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String appPackageName = getPackageName();
                                        try {
                                            deleteButton.performLongClick();
                                            helper.showDialog(CreatePin.this, responseJson.getString("message"), "Oops...");
                                            // The market: scheme opens the store app; if that
                                            // launch throws, the catch opens the store web page
                                            // instead.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (Exception ex) {
                                            Log.e("MisalinMaxError", ex.getMessage());
                                            ex.printStackTrace();
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                });

                            } else {
                                // Any other "false" status clears the pad and lets the helper try
                                // the message as a session error first.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            deleteButton.performLongClick();

                                            // handleSessionError returning false means the message
                                            // was not handled there, so it is shown as a toast
                                            // instead.
                                            if (!helper.handleSessionError(responseJson.getString("message"), getApplicationContext())) {
                                                Toast.makeText(getApplicationContext(), responseJson.getString("message"), Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception ex) {
                                            Log.e("MisalinMaxError", ex.getMessage());
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                                // Returning here keeps the dashboard step below from running for
                                // this error.
                                return;
                            }

                        }

                        // Stores the reply's propertyDate and marks "FourDigitPin" as "found"
                        // before opening DashBoard. A missing propertyDate throws and is only
                        // logged, so the activity then stays open with the pad unchanged.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    //saving the Property Date
                                    helper.setPreference(getApplicationContext(), "PropertyDate", responseJson.getString("propertyDate"));

                                    //setting the Value that is four digit pin was found
                                    helper.setPreference(getApplicationContext(),"FourDigitPin","found");

                                    //opening the Dash Board
                                    Intent dashBoard = new Intent(getApplicationContext(), DashBoard.class);

                                    // has() guards the lookup, so a reply without password_expire
                                    // simply opens DashBoard without the extra.
                                    if (responseJson.has("password_expire") && responseJson.getBoolean("password_expire")) {

                                        dashBoard.putExtra("password_expire", "password");

                                    }

                                    startActivity(dashBoard);
                                    finish();
                                    // Runs after finish() so this activity's exit uses the forward
                                    // slide.
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                                } catch (Exception ex) {
                                    Log.e("MisalinMaxError", ex.getMessage());
                                }
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // An empty reply only sets the "verifyError" flag and clears the
                                // pad; no dialog is shown here.
                                helper.setPreference(getApplicationContext(),"verifyError","ERROR");

                                deleteButton.performLongClick();

                            }
                        });
                    }
                } catch (Exception ex) {
                    // Catches failures in building, posting or parsing, such as a missing status
                    // or message key or a missing package name lookup.
                    Log.e("MisalinMaxError", ex.getMessage());
                    ex.printStackTrace();
                    // The pad reset and server-error dialog must run on the UI thread because this
                    // catch is on the worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                deleteButton.performLongClick();

                                helper.showDialog(CreatePin.this, getResources().getString(R.string.serverError), "Oops...");

                            } catch (Exception ex) {
                                Log.e("MisalinMaxError", ex.getMessage());
                                ex.printStackTrace();
                            }
                        }
                    });
                } finally {
                    // To dismiss the dialog
                    dialog.dismiss();
                }
            }
        });

        //starting thread
        thread.start();
    }

    /**
     * Finishes in both phases. In the confirm phase it also clears "GeneratePin" and relaunches,
     * so back returns to the create step instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {

        try {

            finish();

            if (titleLabel.getText().equals(getResources().getString(R.string.confPin))) {

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                helper.setPreference(getApplicationContext(),"GeneratePin","");

                startActivity(new Intent(getApplicationContext(), CreatePin.class));

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Binds views, sizes the keypad from the measured pin layout, then picks the phase from
     * "GeneratePin" and wires the keys.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_pin);

        titleLabel = (TextView) findViewById(R.id.lblNewPin);

        pinIndicator1 = (Button) findViewById(R.id.radioNewLogin1);
        pinIndicator2 = (Button) findViewById(R.id.radioNewLogin2);
        pinIndicator3 = (Button) findViewById(R.id.radioNewLogin3);
        pinIndicator4 = (Button) findViewById(R.id.radioNewLogin4);

        key0 = (Button) findViewById(R.id.btnNewPin0);
        key1 = (Button) findViewById(R.id.btnNewPin1);
        key2 = (Button) findViewById(R.id.btnNewPin2);
        key3 = (Button) findViewById(R.id.btnNewPin3);
        key4 = (Button) findViewById(R.id.btnNewPin4);
        key5 = (Button) findViewById(R.id.btnNewPin5);
        key6 = (Button) findViewById(R.id.btnNewPin6);
        key7 = (Button) findViewById(R.id.btnNewPin7);
        key8 = (Button) findViewById(R.id.btnNewPin8);
        key9 = (Button) findViewById(R.id.btnNewPin9);
        keyPlaceholder = (Button) findViewById(R.id.btnNewPin);
        deleteButton = (ImageButton) findViewById(R.id.btnNewPinDelete);
        pinLayout = (LinearLayout) findViewById(R.id.llNewPin);

        helper = new WebServiceHelper();

        // Measuring with UNSPECIFIED before any layout pass gives getMeasuredHeight a value during
        // onCreate.
        pinLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Key height is the layout's measured height divided by the helper's scale for this screen
        // height, truncated to int; for example, 600 over a scale of 4 gives 150.
        int height = (int) (pinLayout.getMeasuredHeight() / helper.getDisplayScale(metrics.heightPixels));

        key1.getLayoutParams().height = height;
        key1.getLayoutParams().width = key1.getLayoutParams().height;

        // Only key0's text size is set here from the helper's font size for the screen height.
        key0.setTextSize(TypedValue.COMPLEX_UNIT_SP, helper.getFontSize(metrics.heightPixels));

        // These calls copy key1's new height, so they must follow its sizing above.
        squareButton(key2);
        squareButton(key3);
        squareButton(key4);
        squareButton(key5);
        squareButton(key6);
        squareButton(key7);
        squareButton(key8);
        squareButton(key9);
        squareButton(keyPlaceholder);
        squareButton(key0);

        //saved pin number which is used to compare with confirm pin
        savedPin = helper.getPreference(getApplicationContext(),"GeneratePin","");

        /**
         * If savedPin is empty the title asks to create a pin, else to confirm it
         */
        titleLabel.setText(savedPin.equals("") ? getResources().getString(R.string.createPin) : getResources().getString(R.string.confPin));

        // A non-empty "PinError" means the previous instance saw a mismatch; the dialog is shown
        // once and the flag cleared.
        if(!helper.getPreference(getApplicationContext(),"PinError","").equals("")) {

            helper.showDialog(this, getResources().getString(R.string.pinNotMatch), "Oops...");

            helper.setPreference(getApplicationContext(),"PinError","");

        }

        // Each digit key passes its own digit to appendDigit; indicators and phase handling all
        // happen there.
        key0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                appendDigit("0");

            }
        });

        key1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                appendDigit("1");

            }
        });

        key2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                appendDigit("2");

            }
        });

        key3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                appendDigit("3");

            }
        });

        key4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                appendDigit("4");

            }
        });

        key5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                appendDigit("5");

            }
        });

        key6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                appendDigit("6");

            }
        });

        key7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                appendDigit("7");

            }
        });
        key8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                appendDigit("8");

            }
        });

        key9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                appendDigit("9");

            }
        });

        // A short press removes one digit.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteDigit();

            }
        });

        // A long press resets the whole entry. The failure paths in appendDigit and submitPin also
        // trigger it through performLongClick. Returning true consumes the press, so the click
        // listener does not also delete a digit.
        deleteButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                try {

                    pinLength = 0;

                    enteredPin = "";

                    pinIndicator1.setBackgroundResource(R.drawable.pin_deactive);

                    pinIndicator2.setBackgroundResource(R.drawable.pin_deactive);

                    pinIndicator3.setBackgroundResource(R.drawable.pin_deactive);

                    pinIndicator4.setBackgroundResource(R.drawable.pin_deactive);

                    deleteButton.setVisibility(View.INVISIBLE);

                    return true;

                } catch (Exception ex) {
                    Log.e("MisalinMaxError", ex.getMessage());
                    ex.printStackTrace();
                    // false leaves the press unconsumed when the reset fails.
                    return false;
                }
            }
        });

    }
}
