/*
 * Receives a broadcast only to keep its context and intent in static fields, showing a toast and a
 * log line, and offers preference helpers and a notification builder. The preference helpers go
 * through the stored context, so onReceive must have run once before they are called; they use the
 * same preferences file name as ServiceReceiver.
 */
package com.zalrivan.BorcAlacakTakvimi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class bootcomp extends BroadcastReceiver {
    public IntentFilter mIntentFilter;
    /**
     * Static, so the last received context stays reachable after onReceive returns and is shared
     * by every instance.
     */
    public static Context _context;
    public static Intent _intent;
    public ServiceReceiver mServiceReceiver;
    private ContentResolver resolver;
    private static final String queryString = "";
    public static final String MYPREFS = "zalrivanTupSuMobil";


    @Override
    public void onReceive(Context context, Intent intent) {
        _intent = intent;
        _context = context;
         Toast.makeText(_context,"registeredRCV_BC",Toast.LENGTH_SHORT).show();

                Log.println(Log.INFO,"appMAC:BC",  "registeredRCVcrea");

    }


    /**
     * Stores value as given, unlike ServiceReceiver.savePreferences, which puts it in front of the
     * LOGG text.
     */
    protected void savePreferences(String key, String value){

        SharedPreferences sharedPreferences= _context.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        editor.commit();
    }
    public String loadPreferences(String key){
        SharedPreferences sharedPreferences= _context.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key,"");
    }

    /**
     * Uses its own _context parameter, which hides the static field, so it doesn't depend on
     * onReceive having run.
     */
    public void bildir2(Context _context, String settitle, String despro, final Intent moveintent) {
        NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one with an existing id doesn't add a
        // second channel.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_context, "channel-01")
                .setSmallIcon(R.mipmap.ic_launcher4)
                .setContentTitle(settitle)
                .setContentText(despro);

        // The stack builder object will contain an artificial back stack for the started Activity.
        // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(_context);

        stackBuilder.addNextIntent(moveintent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each call.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(resultPendingIntent);
        // Fixed id 1, so each new notification replaces the one shown before.
        notificationManager.notify(1, notificationBuilder.build());
    }
}
