/*
 * Validates an old, new and confirmation password and then sends a change-password request for the
 * stored session. Each field uses a character filter. On submit the three values are trimmed, then
 * checked in a fixed order, and the first failure shows a dialog and stops. If all checks pass, a
 * worker thread posts a JSON request through WebServiceHelper, which also reads and writes
 * preferences and shows the dialogs. Any response handling that touches views is posted back to
 * the UI thread. On success every default shared preference is cleared and the app restarts at
 * Login in a new task.
 */
package com.misalin.staahmax;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangePasswordFragment extends android.support.v4.app.Fragment
{
    LinearLayout passLayout;
    EditText oldPasswordField;
    EditText newPasswordField;
    EditText confirmPasswordField;
    Button saveButton;
    WebServiceHelper sessionStore;

    private void clearFields()
    {
        oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
    }

    /**
     * One filter instance is shared by all three fields. It keeps no state of its own, so sharing
     * it works.
     */
    InputFilter passwordFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Once the existing text is longer than 16 characters, every insertion is replaced
            // with nothing, which blocks further typing.
            if (dest.length() > 16)
                return "";
            // Deletions arrive with an empty source. Returning it unchanged lets them go through.
            if (source.equals(""))      // for backspace
                return source;
            // Input is accepted only if every character is a letter, digit, space or one of the
            // listed symbols. Anything else, such as an accented letter, drops the whole inserted
            // chunk.
            if (source.toString().matches("[-0-9a-zA-Z `~!@#$%^&*()_+=|,./'\";:?]+"))
                return source;
            return "";
        }
    };

    private Boolean isStrongPassword (String inpPass)
    {
        // Requires 8 to 16 characters with no whitespace, and at least one digit, one lowercase
        // letter, one uppercase letter and one of @#$%^&+=. For example, "Abcdef1@" matches, while
        // "Abcdefg1" fails because it has none of those symbols.
        Pattern pswNamePtrn = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,16}$");
        return (pswNamePtrn.matcher(inpPass).matches());
    }

    private void submitPassword()
    {
        // The trimmed text is written back into the fields. The emptiness checks, the comparisons
        // and the request body on the worker thread all read the fields again, so they all see the
        // trimmed values.
        oldPasswordField.setText(oldPasswordField.getText().toString().trim());
        newPasswordField.setText(newPasswordField.getText().toString().trim());
        confirmPasswordField.setText(confirmPasswordField.getText().toString().trim());

        try
        {
            // Check network
            if (!sessionStore.isNetworkConnected(getActivity()))
            {
                // Connectivity is checked before any field, so with no network the user is not
                // told about empty fields.
                sessionStore.showDialog( getActivity(),  getResources().getString(R.string.nwError), "Oops..." );
                return;
            }

            // Check for empty fields
            if (oldPasswordField.getText().toString().equals(""))
            {
                // Each empty-field check focuses the field it names. The checks run old, new, then
                // confirm, so only the first empty field is reported.
                sessionStore.showDialog( getActivity(),  getResources().getString(R.string.msgOldPass), "Oops..." );
                oldPasswordField.requestFocus();
                return;
            }

            if (newPasswordField.getText().toString().equals(""))
            {
                sessionStore.showDialog( getActivity(),  getResources().getString(R.string.msgNewPass), "Oops..." );
                newPasswordField.requestFocus();
                return;
            }

            if (confirmPasswordField.getText().toString().equals(""))
            {
                sessionStore.showDialog( getActivity(),  getResources().getString(R.string.msgConfPass), "Oops..." );
                confirmPasswordField.requestFocus();
                return;
            }

            // Check new password strength
            if (!isStrongPassword(newPasswordField.getText().toString()))
            {
                // Strength is checked before the confirmation match, so a weak new password is
                // reported even when the confirmation differs.
                sessionStore.showDialog( getActivity(),  getResources().getString(R.string.msgPassValidation), "Oops..." );
                newPasswordField.requestFocus();
                return;
            }

            // Check that password and confirmation password match
            if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()))
            {
                // Matching is an exact, case-sensitive comparison of the trimmed strings.
                sessionStore.showDialog( getActivity(),  getResources().getString(R.string.passNotMatch), "Oops..." );
                confirmPasswordField.requestFocus();
                return;
            }

            // Check that old and new password are different
            if (oldPasswordField.getText().toString().equals(newPasswordField.getText().toString()))
            {
                // Unlike the other failures, this one clears all three fields instead of moving
                // focus.
                sessionStore.showDialog( getActivity(),  getResources().getString(R.string.msgDiffPass), "Oops..." );
                clearFields();
                return;
            }

            // Hide the keyboard
            sessionStore.hideKeyboard(getActivity());

            // Initialize a ProgressDialog
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            // The user cannot cancel the dialog. It goes away only through the dismiss in the
            // worker's finally block.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.getWindow().setBackgroundDrawable (new ColorDrawable(Color. TRANSPARENT));
            dialog.show();
            // The custom layout is set after show(). The lookup below finds progressBar1 inside
            // that layout.
            dialog.setContentView(R.layout.customprogress);
            ProgressBar progressBar1 = (ProgressBar) dialog.findViewById(R.id.progressBar1);
            Drawable progressBar1Drawable = progressBar1.getIndeterminateDrawable();
            // Multiplies the spinner's drawable with the given color to tint it.
            progressBar1Drawable.setColorFilter(Color.parseColor("#5575AD"), PorterDuff.Mode.MULTIPLY);

            // Request the service on a separate thread
            new Thread (new Runnable()
            {
                // The network call blocks, so it runs here rather than on the UI thread. The
                // password values are read from the fields on this thread.
                public void run()
                {
                    try
                    {
                        // Besides the three passwords, the body carries the email, token and
                        // property id from stored preferences. Each of these defaults to an empty
                        // string when it is absent.
                        JSONObject userData = new JSONObject();                                                 // pass passwords and session details in JSON object
                        userData.put( "oldpassword" , oldPasswordField.getText().toString() );
                        userData.put( "newpassword" , newPasswordField.getText().toString() );
                        userData.put( "confirmpassword" , confirmPasswordField.getText().toString() );
                        userData.put( "email" , sessionStore.getPreference(getActivity(),"UserEmailID","") );
                        userData.put( "token" , sessionStore.getPreference(getActivity(),"TokenNo","") );
                        userData.put( "propertyId" , sessionStore.getPreference(getActivity(),"SinglePropID","") );
                        // userId is sent for every user type except "admin".
                        if (!sessionStore.getPreference(getActivity(),"UserType","").equals("admin"))
                            userData.put( "userId" , sessionStore.getPreference(getActivity(),"UserID","") );
                        userData.put( "deviceType", "ANDROID" );
                        userData.put( "action", "changepassword" );

                        // post the request and get response
                        String responseString = sessionStore.postRequest(userData.toString());
                        if (responseString.equals(""))
                        {
                            // Dialogs have to be shown on the UI thread, so every result path
                            // posts a Runnable to it.
                            getActivity().runOnUiThread (new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        sessionStore.showDialog( getActivity(),  getResources().getString(R.string.serverError), "Oops..." );
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.e("MisalinMaxError",ex.getMessage());
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        else
                        {
                            // Convert our response string to JSON object
                            final JSONObject responseObject = new JSONObject(responseString);

                            // Any status other than the string "false" counts as success. A
                            // response with no "status" key throws a JSONException instead. The
                            // outer catch logs it, and the user sees only the progress dialog
                            // close.
                            if (!responseObject.getString("status").equals("false"))
                            {
                                // Logout user and redirect to login activity
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            clearFields();

                                            // clear() removes every key in the default shared
                                            // preferences, not just the session keys.
                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                            editor.clear();
                                            editor.apply();

                                            Intent loginIntent = new Intent(getActivity(), Login.class);
                                            // CLEAR_TASK together with NEW_TASK finishes the
                                            // activities in the current task, so Back from Login
                                            // does not come back here.
                                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            // The server message is stored after the clear and
                                            // apply above, so the clear does not remove it.
                                            sessionStore.setPreference( getActivity(), "isPassChng", responseObject.getString("message"));
                                            getActivity().startActivity(loginIntent);
                                        }
                                        catch (Exception ex)
                                        {
                                            Log.e("MisalinMaxError",ex.getMessage());
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // Show error message received in response
                                getActivity().runOnUiThread (new Runnable()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            // If handleSessionError returns true, it has handled
                                            // the message, and no dialog is shown. Otherwise the
                                            // server message itself is shown.
                                            if (!sessionStore.handleSessionError(responseObject.getString("message"), getActivity()))
                                                sessionStore.showDialog( getActivity(),  responseObject.getString("message"), "Oops..." );
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e("MisalinMaxError",ex.getMessage());
                        ex.printStackTrace();
                    }
                    finally
                    {
                        // The dismiss runs on every path, including exceptions. Runnables already
                        // posted to the UI thread may still run after it.
                        dialog.dismiss();
                    }
                }
            }).start();
        }
        catch (Exception ex)
        {
            // Catches failures while setting up the validation or the dialog. Once start() has
            // returned, worker-thread failures are caught inside run().
            Log.e("MisalinMaxError",ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent view.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.change_password, null);

        // Initialize our fields
        passLayout = (LinearLayout) rootView.findViewById(R.id.chngPassLayout);
        oldPasswordField = (EditText) rootView.findViewById(R.id.edtChngPassOldPass);
        newPasswordField = (EditText) rootView.findViewById(R.id.edtChngPassNewPass);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.edtChngPassConfPass);
        saveButton = (Button) rootView.findViewById(R.id.btnChngPassSave);

        // Initialize our webservice helper
        sessionStore = new WebServiceHelper();

        // Apply our filters to the fields
        oldPasswordField.setFilters (new InputFilter[]{passwordFilter});
        // The same filter goes on all three fields, so each field has the same character set and
        // length stop.
        newPasswordField.setFilters (new InputFilter[]{passwordFilter});
        confirmPasswordField.setFilters (new InputFilter[]{passwordFilter});

        // Set event for empty space click to close keyboard
        passLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping empty space in the layout closes the soft keyboard.
                sessionStore.hideKeyboard(getActivity());
            }
        });

        // Set event for pressing enter key
        confirmPasswordField.setOnEditorActionListener (new TextView.OnEditorActionListener ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                // Only a non-null key event with KEYCODE_ENTER submits. An editor action that
                // arrives without a key event does nothing here. Returning false leaves the
                // default handling of the action in place.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    submitPassword();
                return false;
            }
        });

        // Set event for save button
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pressing the button more than once while a request is running can start another
                // request.
                submitPassword();
            }
        });

        return rootView;
    }
}
