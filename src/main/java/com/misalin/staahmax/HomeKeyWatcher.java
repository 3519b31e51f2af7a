/*
 * Watches for the system broadcast that closes system dialogs and reacts when its reason is the
 * Home key. setListener must run before register, because register is a no-op until setListener
 * has created the receiver. When the receiver gets a Home-key reason and a listener is set, it
 * stores the "HomeClick" preference as "true" and empties foregroundState on the AppClass
 * application object. unregister undoes register.
 */
package com.misalin.staahmax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyWatcher
{
    private Context context;
    private IntentFilter filter;
    private CloseDialogReceiver receiver;
    private OnHomePressedListener listener;
    WebServiceHelper sessionStore;

    public HomeKeyWatcher(Context context)
    {
        this.context = context;
        // The filter matches only ACTION_CLOSE_SYSTEM_DIALOGS. The receiver tells Home apart from
        // other causes by the "reason" extra.
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sessionStore = new WebServiceHelper();
    }

    public void register()
    {
        // Does nothing while no receiver exists, which means setListener has not been called yet.
        if(receiver != null)
            context.registerReceiver(receiver, filter);
    }

    public void setListener(OnHomePressedListener listener)
    {
        this.listener = listener;
        // Every call creates a new receiver instance, and register and unregister then act on that
        // newest one.
        receiver = new CloseDialogReceiver();
    }

    public void unregister()
    {
        // Should pair with an earlier register of the same receiver.
        if(receiver != null)
            context.unregisterReceiver(receiver);
    }

    class CloseDialogReceiver extends BroadcastReceiver
    {
        final String reasonExtra = "reason";
        final String recentAppsValue = "recentapps";
        final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts with any other action are ignored.
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra(reasonExtra);
                if(reason != null)
                {
                    // Logs every reason received, including ones that cause no action.
                    Log.e("hg", "action:" + action + ",reason:" + reason);
                    // With no listener set, nothing is stored even for the Home key.
                    if(listener == null)
                        return;

                    if(reason.equals(homeKeyValue))
                    {
                        // On Home, a flag is stored and the app-wide foregroundState is cleared; the
                        // context's application object must be an AppClass.
                        sessionStore.setPreference(HomeKeyWatcher.this.context, "HomeClick", "true");
                        AppClass appInstance = ((AppClass)HomeKeyWatcher.this.context.getApplicationContext());
                        appInstance.foregroundState = "";
                    }
                    else if(reason.equals(recentAppsValue))
                    {
                        // nothing is done for the recent apps key
                    }
                }
            }
        }
    }
}
