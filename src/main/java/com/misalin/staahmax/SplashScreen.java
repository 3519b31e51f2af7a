/*
 * Shows a short splash with the app version, resets a few navigation and notification preferences
 * and creates the booking notification channel, then after a short delay opens either the full
 * login or the four-digit PIN screen. The choice depends on whether a PIN is saved in preferences.
 * If the user leaves during the delay, onPause drops the pending route and closes the screen.
 */
package com.misalin.staahmax;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

public class SplashScreen extends android.support.v7.app.AppCompatActivity {

    String fourDigitPin;
    Intent nextIntent;
    WebServiceHelper helper;
    Handler handler = new Handler();

    /**
     * Delay in milliseconds before the next screen opens.
     */
    private static int splashDelay = 300; //If you want to set time 1 sec then write here 1000

    private void createNotificationChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                CharSequence name = getResources().getString(R.string.chnlIdBook);
                String description = "Booking Notification";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(String.valueOf(name), "Booking", importance);
                mChannel.setDescription(description);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception ex) {
            Log.e("HotelAppError", ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        try {
            helper = new WebServiceHelper();

            // These keys are set to empty on every launch so that no state from the last session
            // carries over.
            helper.setPreference(getApplicationContext(), "isLoginBack", "");
            helper.setPreference(getApplicationContext(), "HomeClick", "");
            helper.setPreference(getApplicationContext(), "callChngPin", "");
            helper.setPreference(getApplicationContext(), "notifyBookId", "");
            helper.setPreference(getApplicationContext(), "notifyPropId", "");


            //Clearing the app class objects
            AppClass app = (AppClass) getApplicationContext();
            // Empties the launch data held by the application object.
            app.launchData = "";

            //notification creation
            createNotificationChannel();

            TextView mBuildNumber = (TextView) findViewById(R.id.version);
            mBuildNumber.setText("v " + helper.getVersionName(getApplicationContext()));

            // Read once here, and the delayed task below uses this value.
            fourDigitPin = helper.getPreference(getApplicationContext(), "FourDigitPin", "");

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // An empty saved PIN opens the full login; a saved PIN, or a null value, opens
                    // the PIN screen.
                    if (fourDigitPin != null && fourDigitPin.equals("")) {
                        nextIntent = new Intent(SplashScreen.this, Login.class);

                    } else {
                        nextIntent = new Intent(SplashScreen.this, LoginFourDigit.class);
                    }

                    startActivity(nextIntent);
                    // Finishing keeps the splash out of the back stack.
                    finish();
                }
            }, splashDelay);
        } catch (Exception ex) {
            Log.e("HotelAppError", ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means leaving during the delay closes the splash. The pending route
        // is removed with it, so it does not start the next screen after the user has left.
        handler.removeCallbacksAndMessages(null);
        finish();
    }
}
