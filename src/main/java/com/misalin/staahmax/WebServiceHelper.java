package com.misalin.staahmax;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * Preferences, server requests and the small screen helpers every screen shares.
 */
public class WebServiceHelper
{
    /** The server's address, read from R.string.serverUrl when the application starts. */
    static String serviceUrl = "";

    /**
     * English month names are used whatever the device locale, so getMonthName and getMonthIndex
     * always agree.
     */
    private static final String[] MONTHS = new DateFormatSymbols(Locale.ENGLISH).getMonths();

    public String getPreference(Context context, String key, String defValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    /** A null value removes the key, so that getPreference gives back its default. */
    public void setPreference(Context context, String key, String value)
    {
        // apply writes to disk in the background, but later getPreference calls see the new value
        // at once.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value == null)
            editor.remove(key);
        else
            editor.putString(key, value);
        editor.apply();
    }

    /** Posts the JSON request to the server; answers its reply, or "" when it can't be had. */
    public String postRequest(String json)
    {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
            connection.setRequestMethod("POST");
            // The connect timeout is 15 seconds and the read timeout is 30 seconds. A timeout ends
            // in the catch block and gives "".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Any status other than 200 gives "", and the error body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int read; (read = in.read(chunk)) > 0; )
                buffer.write(chunk, 0, read);
            in.close();
            return buffer.toString("UTF-8");
        } catch (Exception ex) {
            Log.e("WebServiceHelper", "request failed: " + ex);
            return "";
        } finally {
            // The connection is released on every path, including the early return and the catch
            // block.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A message box with an OK button; without an activity to show it in, a toast. When the screen
     * marked itself for closing (pref isClose), OK closes it.
     */
    public void showDialog(final Context context, String message, String title)
    {
        // Only an activity can host an AlertDialog, so any other context gets a toast instead.
        if (!(context instanceof Activity)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // isClose is cleared before finishing, so the next message box does not
                        // close its screen too.
                        if (getPreference(context, "isClose", "").equals("true")) {
                            setPreference(context, "isClose", "");
                            ((Activity) context).finish();
                        }
                    }
                })
                .show();
    }

    public void showToast(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public boolean isNetworkConnected(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // There is no active network when getActiveNetworkInfo gives null.
        return network != null && network.isConnected();
    }

    public boolean isValidEmail(CharSequence email)
    {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void hideKeyboard(Activity activity)
    {
        View focus = activity.getCurrentFocus();
        if (focus != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public String getPushToken()
    {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public String getVersionName(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Month name for Calendar.MONTH (0-11), e.g. "March". */
    public String getMonthName(int month)
    {
        // A month outside 0-11 throws ArrayIndexOutOfBoundsException.
        return MONTHS[month];
    }

    /** The inverse of getMonthName: 0-11, or -1 for an unknown name. */
    public int getMonthIndex(String monthName)
    {
        // Matching is exact and case-sensitive, so "march" gives -1.
        return Arrays.asList(MONTHS).indexOf(monthName);
    }

    /** Divides the keypad's measured height into one key's side; smaller screens get smaller keys. */
    public float getDisplayScale(int screenHeight)
    {
        // For example, a 900-pixel-high screen gets 8 and a 1200-pixel-high screen gets 6.
        return screenHeight < 1000 ? 8f : 6f;
    }

    /** Key text size (sp) for the screen height. */
    public float getFontSize(int screenHeight)
    {
        return screenHeight < 1000 ? 22f : 28f;
    }

    /**
     * When the server no longer knows the session, ends it here too: preferences and notifications
     * are cleared and Login opens on a new task. Answers whether the message was such a one.
     */
    public boolean handleSessionError(String message, Context context)
    {
        // The match is a case-insensitive substring search, so surrounding text in the message
        // still counts.
        if (message == null || !message.toLowerCase(Locale.ENGLISH).contains("token does not exist"))
            return false;
        // commit writes synchronously, so Login starts with the preferences already empty.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Toast.makeText(context, "Your session has ended. Please login again.", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(context, Login.class);
        // NEW_TASK is needed because the context may be the application. CLEAR_TASK drops the
        // app's open screens, so Back cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * Called from onPause: once the pause has settled, if no screen of the app is showing any
     * more, the app went to the background, and HomeClick makes the next resume ask for the PIN.
     */
    public void recordHomeClick(Context context, final WebServiceHelper helper)
    {
        // This cast requires the application to be AppClass.
        final AppClass app = (AppClass) context.getApplicationContext();
        // The one-second delay lets the next screen's onStart run when moving between screens, so
        // only a real move to the background leaves foregroundState "".
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (app.foregroundState.equals(""))
                    helper.setPreference(app, "HomeClick", "true");
            }
        }, 1000);
    }
}
