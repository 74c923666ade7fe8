package com.zalrivan.BorcAlacakTakvimi;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a ringing number to the server on the worker thread t. When the server answers "5" (the
 * call is recorded) the number's slot is marked "5", which ServiceReceiver reads when the call ends.
 */
public class inter {

    /** Preference in zalrivanTupSuMobil that replaces the scheme and host of url, e.g. "http://127.0.0.1:8080". */
    public static final String PREF_SUNUCU = "sunucu";

    public String isTelNO = "";
    public String url = "";
    public Thread t;

    private final Context context;

    public inter(Context context) {
        this.context = context;
    }

    public void execute() {
        final String number = isTelNO;
        final String sunucu = new ServiceReceiver().loadPreferences(context, PREF_SUNUCU);
        final Uri adres = Uri.parse(sunucu.isEmpty() ? url : sunucu + Uri.parse(url).getPath()).buildUpon()
                .appendQueryParameter("tel", number)
                .appendQueryParameter("ekod", global.ekod)
                .appendQueryParameter("tanim", global.tanim)
                .appendQueryParameter("sim", global.sim)
                .build();
        t = new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(adres.toString()).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                String cevap;
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    cevap = r.readLine();
                }
                if (cevap != null && cevap.trim().equals("5")) {
                    new ServiceReceiver().stateDegistir(number, "5");
                }
            } catch (Exception e) {
                Log.w("inter", "araekl5: " + number, e);
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
        });
        t.start();
    }
}
