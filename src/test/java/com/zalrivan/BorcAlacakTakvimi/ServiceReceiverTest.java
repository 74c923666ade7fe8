/*
 * Runs ServiceReceiver through ringing, answered and ended calls against an Araekl5Server on a
 * free loopback port. The server's address goes into the sunucu preference, so inter sends its
 * requests there. After each call the tests read what the server stored and the LOGG preference
 * written by the receiver. Static state (phoneListener, in and the global number slots) outlives a
 * single receiver, so it is reset or checked between steps.
 */
package com.zalrivan.BorcAlacakTakvimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import araekl5.Araekl5Server;

@RunWith(RobolectricTestRunner.class)
public class ServiceReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(ServiceReceiver.MYPREFS, Context.MODE_PRIVATE);
    private Araekl5Server server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which address() then reports.
        server = new Araekl5Server(0);
        // phoneListener is static, so it is cleared to keep a listener from an earlier test from
        // handling this test's states.
        ServiceReceiver.phoneListener = null;
        prefs.edit().putString("aktif", "AKTIF").putString("teraekod", "E42").putString("teratanim", "Dukkan")
                .putString(inter.PREF_SUNUCU, server.address()).commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Sends PHONE_STATE as the system does; the receiver then follows the call states. */
    private void receive() {
        // simId 1 is what the server later stores as the sim field.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("simId", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rings, answers and hangs up; as on a device, PHONE_STATE follows each state's callback. */
    private void call(String number) throws InterruptedException {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        receive();
        // in holds the inter of the ringing call. Joining its thread waits up to 10 seconds for
        // the server's answer, so the slot is marked before the hang-up is handled.
        if (ServiceReceiver.in != null) {
            ServiceReceiver.in.t.join(10000);
        }
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        receive();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        receive();
    }

    private String log() {
        return prefs.getString("LOGG", "");
    }

    @Test
    public void answeredCallIsSentAndRecorded() throws Exception {
        // A first broadcast before any call lets the receiver start following call states before
        // the first ring.
        receive();
        call("05551234567");
        assertEquals(1, server.calls.size());
        // The server stored tel as dialled, ekod and tanim from the preferences, and sim from
        // simId.
        assertEquals("05551234567 E42 Dukkan 1", String.join(" ", server.calls.get(0)));
        assertTrue(log(), log().contains("KAYDEDİLMİŞ:05551234567#"));
        // Once the call has ended, the number's slot is cleared and reads "--".
        assertEquals("--", new ServiceReceiver().stateVer("05551234567"));
        assertEquals("", global.ArListe1NO);
        call("05559876543");
        assertEquals(2, server.calls.size());
        assertEquals("", global.ArListe1NO);
    }

    @Test
    public void serverDownOrRefusingLogsHata() throws Exception {
        receive();
        // The server refuses a blank number with 400, so no "5" comes back and the call is logged
        // as not recorded.
        call(" ");
        assertTrue(server.calls.isEmpty());
        assertTrue(log(), log().contains("HATA:KaydeDİLEMEDİİİİİİİ: #"));
        // With the server stopped the connection fails, and the number is logged the same way.
        server.stop();
        call("05320000000");
        assertTrue(log(), log().contains("HATA:KaydeDİLEMEDİİİİİİİ:05320000000#"));
        assertEquals("", global.ArListe1NO);
    }

    @Test
    public void inactiveReceiverSendsNothing() throws Exception {
        prefs.edit().putString("aktif", "").commit();
        // in is cleared so that call() does not join a thread left over from another test.
        ServiceReceiver.in = null;
        receive();
        call("05551112233");
        assertTrue(log(), log().contains("aktifDEGIL:05551112233"));
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void fiveSlotsHoldStates() {
        ServiceReceiver r = new ServiceReceiver();
        String[] no = {"1", "2", "3", "4", "5", "6"};
        for (String n : no) {
            r.stateDegistir(n, "5");
        }
        assertEquals("5", r.stateVer("5"));
        assertEquals("--", r.stateVer("6"));
        r.stateYoket("3");
        assertEquals("--", r.stateVer("3"));
        assertEquals("5", r.stateVer(new String("5")));
        r.stateDegistir("4", "1");
        r.stateYoket(new String("4"));
        assertEquals("--", r.stateVer("4"));
        r.stateDegistir("6", "1");
        assertEquals("1", r.stateVer("6"));
        assertEquals("6", global.ArListe3NO);
        for (String n : no) {
            r.stateYoket(n);
        }
        assertEquals("--", r.stateVer("6"));
    }
}
