/*
 * Runs the login screen for property users: it checks the property id, email and password, posts
 * them as JSON through WebServiceHelper on a worker thread, and on success saves the session and
 * property details as preferences before moving to the PIN entry or PIN creation screen. Opening
 * the screen wipes the default shared preferences, the cached values held in AppClass and any
 * shown notifications, then stores a fresh random device id that each later request sends. A
 * forgot-password link opens a dialog whose form is checked the same way and posted with the
 * "forgotpassword" action. The button, the Enter key and a granted permission result all reach the
 * server through validateAndSubmit, which calls login only after every check passes.
 */
package com.misalin.staahmax;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends android.support.v7.app.AppCompatActivity {

    LinearLayout loginLayout;
    EditText loginIdInput;
    EditText emailInput;
    EditText passwordInput;
    ImageView showPasswordIcon;

    TextView forgotPasswordLabel;
    Button loginButton;

    /**
     * Tracks whether the password field shows plain text; the eye icon's click handler flips it
     * together with the field's transformation method and icon.
     */
    Boolean passwordVisible = false;

    /**
     * Built in onCreate and shared by every handler and worker thread here for preferences,
     * network checks, dialogs and the HTTP post.
     */
    WebServiceHelper helper;
    AppClass app;

    Boolean active = true;


    /**
     * Copies the JSON objects into a list, sorts them by their "priority" string and wraps them in
     * a new array; the input array is left in its original order.
     */
    private JSONArray sortByPriority(JSONArray jsonArr) {
        List<JSONObject> jsonList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                jsonList.add(jsonArr.getJSONObject(i));
            }

            Collections.sort(jsonList, new Comparator<JSONObject>() {
                public int compareJsonByPriority(JSONObject jsonObject1, JSONObject jsonObject2) {
                    try {
                        // Priorities are compared as text, not numbers, so "10" sorts before "9"
                        // and "2" sorts after "10".
                        String priority1 = jsonObject1.getString("priority");
                        String priority2 = jsonObject2.getString("priority");
                        return priority1.compareTo(priority2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // A pair where either object lacks "priority" counts as equal, so such entries
                    // keep their place relative to each other.
                    return 0;
                }

                @Override
                public int compare(JSONObject jsonObject1, JSONObject jsonObject2) {
                    return compareJsonByPriority(jsonObject1, jsonObject2);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If reading an element fails, the list built so far is returned, sorted or not, instead
        // of throwing.
        return new JSONArray(jsonList);
    }

    /**
     * Posts a forgot-password request for the given property and email while a non-cancelable
     * spinner is shown; resetDialog is the form dialog, and it is closed once the request ends.
     */
    private void sendForgotPassword(final String propertyId, final String email, final android.support.v7.app.AlertDialog resetDialog) {
        final ProgressDialog progressDialog = new ProgressDialog(Login.this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.customprogress);
        ProgressBar progress = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

        // The network call runs off the main thread, and each dialog it triggers is posted back
        // with runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("propertyId", propertyId);
                    jsonObj.put("email", email);
                    // Sends the id that saveDeviceId stored when the screen opened, or an empty
                    // string if none was stored.
                    jsonObj.put("deviceId", helper.getPreference(Login.this, "deviceId", ""));
                    jsonObj.put("deviceType", "ANDROID");
                    jsonObj.put("action", "forgotpassword");

                    String response = helper.postRequest(jsonObj.toString());

                    // An empty response is treated as a server failure, not parsed, so no
                    // JSONException is raised for it.
                    if (response.equals("")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    helper.showDialog(Login.this, getResources().getString(R.string.serverError), "Oops...");
                                } catch (Exception ex) {
                                    Log.e("HotelAppError", ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        final JSONObject jsonRes = new JSONObject(response);
                        String status = jsonRes.getString("status");
                        // Any status other than the exact text "false" counts as success, and the
                        // server's own message is shown under a "Success" title.
                        if (!status.equals("false")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        helper.showDialog(Login.this, jsonRes.getString("message"), "Success");
                                    } catch (Exception ex) {
                                        Log.e("HotelAppError", ex.getMessage());
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        helper.showDialog(Login.this, jsonRes.getString("message"), "Oops...");
                                    } catch (Exception ex) {
                                        Log.e("HotelAppError", ex.getMessage());
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Log.e("HotelAppError", ex.getMessage());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                helper.showDialog(Login.this, getResources().getString(R.string.serverError), "Oops...");
                            } catch (Exception ex) {
                                Log.e("HotelAppError", ex.getMessage());
                                ex.printStackTrace();
                            }
                        }
                    });
                } finally {
                    // Runs on every path, including failures, so the reset form and the spinner
                    // never stay open after a request.
                    resetDialog.dismiss();
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Order matters: the TLS provider is prepared first, then the fields are trimmed, then the
     * checks run so that the first failure shows one dialog and focuses its field; only input that
     * passes them all reaches login.
     */
    private void validateAndSubmit() {
        try {
            try {
                // Asks Google Play services to update the security provider and then builds a TLS
                // 1.2 context, so that connections can negotiate TLS 1.2 on devices whose default
                // provider lacks it.
                com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("HotelAppError", ex.getMessage());
            }

            // The trimmed text is written back into the fields, so the later checks and the
            // request body in login both see it; a password of only spaces becomes empty and is
            // rejected below.
            loginIdInput.setText(loginIdInput.getText().toString().trim());
            emailInput.setText(emailInput.getText().toString().trim());
            passwordInput.setText(passwordInput.getText().toString().trim());

            // The network check comes first, so with no connection the user sees that error even
            // if the fields are also empty.
            if (!helper.isNetworkConnected(getApplicationContext())) {
                helper.showDialog(Login.this, getResources().getString(R.string.nwError), "Oops...");
            } else if (loginIdInput.getText().toString().equals("")) {
                helper.showDialog(Login.this, getResources().getString(R.string.loginPropId), "Oops...");
                loginIdInput.requestFocus();
            } else if (emailInput.getText().toString().equals("")) {
                helper.showDialog(Login.this, getResources().getString(R.string.loginUserName), "Oops...");
                emailInput.requestFocus();
            } else if (!helper.isValidEmail(emailInput.getText().toString())) {
                helper.showDialog(Login.this, getResources().getString(R.string.loginValidEmail), "Oops...");
                emailInput.requestFocus();
            } else if (passwordInput.getText().toString().equals("")) {
                helper.showDialog(Login.this, getResources().getString(R.string.loginPass), "Oops...");
                passwordInput.requestFocus();
            } else {
                // The keyboard is hidden before the progress dialog opens.
                helper.hideKeyboard(Login.this);
                login();
            }
        } catch (Exception ex) {
            Log.e("HotelAppError", ex.getMessage());
        }
    }

    /**
     * Sends the login request on a worker thread; on success it saves the session data as
     * preferences, opens the next screen and finishes this activity, and on failure it shows a
     * dialog and keeps the screen open.
     */
    private void login() {
        final ProgressDialog progressDialog = new ProgressDialog(Login.this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        progressDialog.setContentView(R.layout.customprogress);
        ProgressBar progress = (ProgressBar) progressDialog.findViewById(R.id.progressBar1);
        progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("propertyId", loginIdInput.getText().toString());
                    jsonObj.put("email", emailInput.getText().toString());
                    jsonObj.put("password", passwordInput.getText().toString());
                    jsonObj.put("deviceId", helper.getPreference(Login.this, "deviceId", ""));
                    jsonObj.put("emailId", "");
                    jsonObj.put("key", "API_KEY_PLACEHOLDER");
                    // The push token lets the server link this device to the account for
                    // notifications.
                    jsonObj.put("pushtokenId", helper.getPushToken());
                    jsonObj.put("deviceType", "ANDROID");
                    jsonObj.put("action", "login");

                    String response = helper.postRequest(jsonObj.toString());

                    // An empty response is reported as a server error without parsing.
                    if (response.equals("")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    helper.showDialog(Login.this, getResources().getString(R.string.serverError), "Oops..");
                                } catch (Exception ex) {
                                    Log.e("HotelAppError", ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                        });
                        // Returning here still runs the finally block, so the spinner is
                        // dismissed.
                        return;
                    } else {
                        final JSONObject jsonRes = new JSONObject(response);

                        String status = jsonRes.getString("status");
                        // As in sendForgotPassword, only the exact status "false" is a failure;
                        // the data object must then hold the token, user type, group flag,
                        // properties and pin fields, or the catch below shows a server error.
                        if (!status.equals("false")) {

                            helper.setPreference(getApplicationContext(), "TokenNo", jsonRes.getJSONObject("data").getString("token"));
                            // Stored in lower case so the admin check below matches "Admin" or
                            // "ADMIN" as well.
                            helper.setPreference(getApplicationContext(), "UserType", jsonRes.getJSONObject("data").getString("user_type").toLowerCase());
                            helper.setPreference(getApplicationContext(), "IsGroupProperty", jsonRes.getJSONObject("data").getString("isGroupProperty"));

                            // The group id and name are read only when the flag stored just above
                            // is the text "true"; other accounts leave these keys as they were.
                            if (helper.getPreference(getApplicationContext(), "IsGroupProperty", "").equals("true")) {
                                helper.setPreference(getApplicationContext(), "GroupPropID", jsonRes.getJSONObject("data").getJSONObject("groupPropertyDetail").getString("group_property_id"));
                                helper.setPreference(getApplicationContext(), "GroupPropName", jsonRes.getJSONObject("data").getJSONObject("groupPropertyDetail").getString("group_property"));
                            }

                            // The property list is reordered by priority so that index 0 is the
                            // property chosen by default.
                            JSONArray arrProperties = jsonRes.getJSONObject("data").getJSONArray("arryProperties");
                            arrProperties = sortByPriority(arrProperties);

                            // An empty property list makes getJSONObject(0) throw, which sends
                            // control to the server-error dialog before any screen change.
                            helper.setPreference(getApplicationContext(), "SinglePropID", arrProperties.getJSONObject(0).getString("id"));
                            // Stored as name followed by the id in brackets, e.g. name "Sea View"
                            // with id "12" gives "Sea View(12)".
                            helper.setPreference(getApplicationContext(), "SinglePropName", arrProperties.getJSONObject(0).getString("name") + "(" + arrProperties.getJSONObject(0).getString("id") + ")");
                            helper.setPreference(getApplicationContext(), "UserEmailID", arrProperties.getJSONObject(0).getString("email"));

                            // Read again from the response, so the saved list keeps the server's
                            // order, not the sorted one.
                            helper.setPreference(getApplicationContext(), "PropertyList", jsonRes.getJSONObject("data").getJSONArray("arryProperties").toString());
                            // Blanked first so that admin users, who skip the block below, keep
                            // empty user id and name values.
                            helper.setPreference(getApplicationContext(), "UserID", "");
                            helper.setPreference(getApplicationContext(), "UserName", "");

                            // Non-admin users take id, name and email from user_details, and that
                            // email replaces the one taken from the first property.
                            if (!helper.getPreference(getApplicationContext(), "UserType", "").equals("admin")) {
                                JSONObject userDetails = new JSONObject(jsonRes.getJSONObject("data").getJSONObject("user_details").toString());
                                helper.setPreference(getApplicationContext(), "UserID", userDetails.getString("id"));
                                helper.setPreference(getApplicationContext(), "UserName", userDetails.getString("name"));
                                helper.setPreference(getApplicationContext(), "UserEmailID", userDetails.getString("email"));
                            }

                            Intent intent;
                            // A pin value of "true" means a PIN already exists, so the user goes
                            // to PIN entry; any other value opens PIN creation.
                            String pinSet = jsonRes.getJSONObject("data").getString("pin");
                            if (pinSet.equals("true")) {
                                intent = new Intent(getApplicationContext(), LoginFourDigit.class);
                                startActivity(intent);
                            } else {
                                intent = new Intent(getApplicationContext(), CreatePin.class);
                                startActivity(intent);
                            }

                            // The slide animation is set just after the new screen starts, and
                            // finish removes this screen from the back stack.
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            finish();
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        helper.showDialog(Login.this, jsonRes.getString("message"), "Oops...");
                                    } catch (Exception ex) {
                                        Log.e("HotelAppError", ex.getMessage());
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Log.e("HotelAppError", ex.getMessage());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                helper.showDialog(Login.this, getResources().getString(R.string.serverError), "Oops...");
                            } catch (Exception ex) {
                                Log.e("HotelAppError", ex.getMessage());
                                ex.printStackTrace();
                            }
                        }
                    });
                } finally {
                    // The spinner is dismissed on every path, including after the early return.
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Saves a new random UUID as the device id, replacing any earlier one; each later request
     * sends this value.
     */
    private void saveDeviceId() {
        try {
            helper.setPreference(getApplicationContext(), "deviceId", UUID.randomUUID().toString());
        } catch (Exception ex) {
            Log.e("HotelAppError", ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        //Set orientation to portrait for phones
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        loginLayout = (LinearLayout) findViewById(R.id.loginLayout);
        loginIdInput = (EditText) findViewById(R.id.edtLoginId);
        emailInput = (EditText) findViewById(R.id.edtLoginEmail);
        passwordInput = (EditText) findViewById(R.id.edtPassword);
        showPasswordIcon = (ImageView) findViewById(R.id.ivShowPassword);
        forgotPasswordLabel = (TextView) findViewById(R.id.lblLoginForgot);
        loginButton = (Button) findViewById(R.id.btnLogin);

        try {
            helper = new WebServiceHelper();

            // The password-change message is read before the preferences are cleared below, so it
            // can still be shown afterwards.
            String ispwd = "";
            if (!helper.getPreference(getApplicationContext(), "isPassChng", "").equals("")) {
                ispwd = helper.getPreference(getApplicationContext(), "isPassChng", "");
            }

            // Clear all shared preference data when its Login
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Every key in the default preferences is removed, so a new login starts with no saved
            // token or property data; the device id is written again afterwards by saveDeviceId.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.clear();
            editor.apply();

            //Reset the data from App class
            app = (AppClass) getApplicationContext();
            // Empties the cached strings held by the application object so no previous session's
            // data is reused.
            app.cachedData = "";
            app.cachedSelection = "";
            app.cachedFilter = "";
            app.cachedResult = "";

            //notification clear
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Removes every notification this app has shown.
            notificationManager.cancelAll();

            // The eye icon stays hidden until the password field has text, as the text watcher
            // below keeps it.
            showPasswordIcon.setVisibility(View.INVISIBLE);
            helper = new WebServiceHelper();

            // The saved message is shown only if it was present before the preferences were
            // cleared.
            if (!ispwd.equals("")) {
                helper.showDialog(Login.this, ispwd, "Success   ");
            }

            // Runs after the preferences are cleared, so the new device id survives that clear.
            saveDeviceId();

        } catch (Exception ex) {
            Log.e("HotelAppError", ex.getMessage());
            ex.printStackTrace();
        }

        // Tapping the background hides the keyboard.
        loginLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.hideKeyboard(Login.this);
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only a hardware Enter key event submits; an editor action without a key event,
                // where keyEvent is null, does nothing here.
                if (keyEvent != null) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        validateAndSubmit();
                    }
                }
                // Returning false leaves the default handling of the action in place.
                return false;
            }
        });

        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit();
            }
        });

        //Disable copy option
        loginIdInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {

            }

            // Returning false from onCreateActionMode cancels the selection menu, so cut, copy and
            // paste never appear for this field; the same callback follows for the email and
            // password fields.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        emailInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {

            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        passwordInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {

            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the eye icon only while the password field is non-empty; clearing the text
                // hides it again.
                if (passwordInput.getText().toString().length() == 0) {
                    showPasswordIcon.setVisibility(View.INVISIBLE);
                } else {
                    showPasswordIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        showPasswordIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap swaps between the masked and plain display, and the icon changes to
                // match the new state.
                if (passwordVisible) {
                    showPasswordIcon.setImageDrawable(getResources().getDrawable((R.mipmap.password_show)));
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible = false;
                } else {
                    showPasswordIcon.setImageDrawable(getResources().getDrawable((R.mipmap.password_hide)));
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = true;
                }
            }
        });

        forgotPasswordLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The reset dialog opens only with a network connection; otherwise just the
                    // network error is shown.
                    if (!helper.isNetworkConnected(getApplicationContext())) {
                        helper.showDialog(Login.this, getResources().getString(R.string.nwError), "Oops...");
                    } else {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Login.this);
                        View dialogView = getLayoutInflater().inflate(R.layout.forget_password, null);
                        builder.setView(dialogView);
                        final android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.show();

                        LinearLayout resetLayout = (LinearLayout) dialogView.findViewById(R.id.layoutResetPass);
                        final EditText propId = (EditText) dialogView.findViewById(R.id.edtResetPassId);
                        final EditText email = (EditText) dialogView.findViewById(R.id.edtResetPassEmail);
                        ImageView closePopup = (ImageView) dialogView.findViewById(R.id.ivResetPassClose);
                        Button resetPassword = (Button) dialogView.findViewById(R.id.btnResetPass);

                        // The form starts with whatever the user already typed on the login
                        // screen.
                        propId.setText(loginIdInput.getText().toString());
                        email.setText(emailInput.getText().toString());

                        resetLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                helper.hideKeyboard(Login.this);
                            }
                        });

                        closePopup.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        resetPassword.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The same order of checks as validateAndSubmit, without the
                                // password check, and without trimming, so leading or trailing
                                // spaces fail the email format check.
                                if (!helper.isNetworkConnected(getApplicationContext())) {
                                    helper.showDialog(Login.this, getResources().getString(R.string.nwError), "Oops...");
                                } else if (propId.getText().toString().equals("")) {
                                    helper.showDialog(Login.this, getResources().getString(R.string.loginPropId), "Oops...");
                                    propId.requestFocus();
                                } else if (email.getText().toString().equals("")) {
                                    helper.showDialog(Login.this, getResources().getString(R.string.loginUserName), "Oops...");
                                    email.requestFocus();
                                } else if (!helper.isValidEmail(email.getText().toString())) {
                                    helper.showDialog(Login.this, getResources().getString(R.string.loginValidEmail), "Oops...");
                                    email.requestFocus();
                                } else {
                                    // The reset dialog is passed along so the request can close it
                                    // when it finishes.
                                    sendForgotPassword(propId.getText().toString(), email.getText().toString(), dialog);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e("HotelAppError", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handles the result of the request with code 101; a grant stores a new device id and
        // retries the login checks and submit.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveDeviceId();
                validateAndSubmit();
            } else {
                // From Android 6 on, when no rationale may be shown any more, the user is sent to
                // this app's settings page to allow the permission by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Login.this);
                    builder.setTitle("Permission denied");
                    builder.setMessage("Without this permission the application won't work.\nTo grant permission again.\n Go to 'Permission' Tab.\nAllow 'Phone' permission.");
                    builder.setPositiveButton("Go", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                } else {
                    // Otherwise a short prompt explains that the permission is needed.
                    helper.showDialog(Login.this, getString(R.string.permissionPrompt), "Oops...");
                }
            }
        }
    }
}
