/*
 * Holds static state shared by the receivers, which read and write these fields directly; all of
 * it starts over at its initial values when the process restarts.
 */
package com.zalrivan.BorcAlacakTakvimi;

import android.telephony.TelephonyManager;

public class global {
     public static int webv_hedef=0;
     public static String hedefurl="";
     public static String param_url="";
     public static String rehberYontem="GET";

     public static int MAXaramaAdedi = 16;

     public static int giris_icin=0;
     public static  Integer basariligiris=0;
     public static  String sirketID="";

     public static int yenidenyetki=0;

     public static String log="";
     /**
      * The sim id from the latest broadcast as text, "-1" when it had none.
      */
     public static String sim="";
     /**
      * Reloaded from preferences on each broadcast; "AKTIF" in any case turns on the incoming-call
      * handling.
      */
     public static String Aktif="";
     public static int version=0;

     public static String tupsumobilkul="";
     public static String tupsumobilsif="";

     public static String cps="";

     public static int ekodDegisti=0;
     public static String ekod="";
     public static String Eskiekod="";
     public static String arayan="";

     public static Integer sonEkran = 0;
     /**
      * Last number passed to onIncomingCallStarted, kept from one call to the next.
      */
     public static String sonArayanNUM = "";

     public static String aramaTuru = "1";

     public  static  String paramadi = "met";

     public static String tost="";

     public static String tanim="";

    /////////ozgun numara ve dırumu listesi////////
    public static String ArListe1NO="";public static String ArListe1DRM = "";
    public static String ArListe2NO="";public static String ArListe2DRM="";
    public static String ArListe3NO="";public static String ArListe3DRM="";
    public static String ArListe4NO="";public static String ArListe4DRM="";
    public static String ArListe5NO="";public static String ArListe5DRM="";



    ///////////////////////////////////////

    public static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set on the first RINGING and cleared by an OFFHOOK that doesn't follow RINGING; with
     * lastState it tells an answered call from a missed or outgoing one at IDLE.
     */
    public static boolean isIncoming =false;
    public static String savedNumber="";
    /**
     * 1 lets the next RINGING start a call; ServiceReceiver sets it to 0 when it takes one.
     */
    public static int sonGelenAramaBitti = 1;
}
