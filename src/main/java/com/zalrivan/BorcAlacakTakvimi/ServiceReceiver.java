/*
 * Follows incoming calls. Each broadcast copies the sim id and three saved settings into global,
 * and the first one registers a call-state listener that is kept in a static field. On the first
 * RINGING of a call the listener records the number and, when the saved aktif setting is AKTIF,
 * passes it to onIncomingCallStarted, which starts an inter for numbers whose slot state isn't 5.
 * On IDLE it checks and clears that number's slot after an answered call and readies the gate for
 * the next call, appending log lines to the LOGG preference along the way.
 */
package com.zalrivan.BorcAlacakTakvimi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Receives a broadcast, stores the sim id and saved settings in global, and on the first one
 * registers the call-state listener that follows one call at a time through shared static fields.
 */
public class ServiceReceiver extends BroadcastReceiver {

    public static inter in;
    /**
     * Static, so it outlives each receiver instance; once it is non-null, later broadcasts return
     * before creating a second listener.
     */
    static PhoneStateListener phoneListener;
     public String callingSim = "";
    /**
     * Name of the preferences file read and written here; bootcomp uses the same name, so both
     * classes share one file.
     */
    public static final String MYPREFS = "zalrivanTupSuMobil";
    /**
     * Number of the call being followed: set on RINGING, read and then cleared to "" on IDLE, so
     * an empty value means no call has been taken since the last IDLE.
     */
    public static String sonGelenNo = "";

    @Override
     public void onReceive(final Context context, Intent intent) {
        // Resetting both fields lets the next RINGING be accepted as a new call. Once the listener
        // is registered it follows every state itself, so lastState is left to it.
        if (phoneListener == null) global.lastState = TelephonyManager.CALL_STATE_IDLE;
        global.sonGelenAramaBitti = 1;

        Bundle extras = intent.getExtras();
        // getInt falls back to -1 when the intent has no simId, and global.sim then holds "-1".
        int simId = extras.getInt("simId", -1);

        global.sim = "" + simId;

         // Settings are reread on every broadcast, so a changed aktif value takes effect at the
         // next one; a missing key loads as "", which the listener treats as not AKTIF.
         global.Aktif = loadPreferences(context,"aktif");
        global.ekod = loadPreferences(context,"teraekod");
        global.tanim = loadPreferences(context,"teratanim");

        // This getInt has no default, so a missing simId logs 0 here while global.sim holds "-1".
        Log.println(Log.INFO,"appLOOGUSR:",  "onRCV:" + extras.getInt("simId") + "--"); // hangi simden oldugu


        TelephonyManager TelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only the first broadcast creates and registers the listener.
        if (phoneListener != null) return;
        phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                // Overwritten on every state change, OFFHOOK and IDLE included, so savedNumber
                // holds the latest event's number rather than that of the followed call.
                global.savedNumber = incomingNumber;

                 switch (state){
                     case TelephonyManager.CALL_STATE_RINGING:

                         LOGEK(context,"inc_CALLch","ringgg:" + incomingNumber);
                         // Works as a gate: it is set to 0 here and back to 1 only on IDLE or by a
                         // new broadcast, so repeated RINGING events of one call don't restart the
                         // handling.
                         if(global.sonGelenAramaBitti==1){
                             global.sonGelenAramaBitti=0;
                             global.isIncoming = true;
                             global.savedNumber = incomingNumber;
                             global.arayan = incomingNumber;
                             sonGelenNo = incomingNumber;
                             Log.println(Log.INFO,"appLOOGUSR:","rin533g"+incomingNumber);
                             // equalsIgnoreCase lets "aktif" or "Aktif" count too; the empty
                             // default does not.
                             if (global.Aktif.equalsIgnoreCase("AKTIF")) {
                                 LOGEK(context, "inc_CALLch", "NewCallAktar" + incomingNumber);
                                 onIncomingCallStarted(context, incomingNumber);

                             }
                             else {
                                 Log.println(Log.INFO,"appLOOGUSR:",  "AKTIF degil:"+incomingNumber);
                                 LOGEK(context,"inc_CALLch", "aktifDEGIL:"+incomingNumber);
                             }
                         }


                         break;
                     case TelephonyManager.CALL_STATE_OFFHOOK: // ACILDI
                         // OFFHOOK right after RINGING is an answered incoming call; coming from
                         // any other state it is an outgoing call, so isIncoming is cleared.
                         if (global.lastState != TelephonyManager.CALL_STATE_RINGING) {
                             global.isIncoming = false;
                             Toast.makeText(context,"incFALSE",Toast.LENGTH_SHORT).show();
                         }
                         break;
                         case TelephonyManager.CALL_STATE_IDLE: // KAPANDI
                         // Empty when no RINGING was taken since the last IDLE, such as an IDLE
                         // with no call before it.
                         if("".equals(sonGelenNo))
                         {LOGEK(context,"---", "sonGelenBOşgecildiBittiler:"+incomingNumber + "#");}

                         else {
                             // Stops the worker of the inter started in onIncomingCallStarted; in
                             // is still null when none was started, as when not AKTIF.
                             if (in != null) in.t.interrupt();
                             global.sonGelenAramaBitti = 1;
                             Toast.makeText(context,"BitenArama" ,Toast.LENGTH_SHORT).show();
                             // Trace: an answered call goes RINGING, OFFHOOK, IDLE, so lastState
                             // is OFFHOOK here and isIncoming is true; a missed call goes RINGING
                             // then IDLE, so lastState is RINGING and the check is skipped,
                             // leaving its slot as it is; an outgoing call cleared isIncoming at
                             // OFFHOOK.
                             if (global.lastState != TelephonyManager.CALL_STATE_RINGING && global.isIncoming )
                             {
                                 Log.println(Log.INFO,"appLOOGUSR:",  "aramaBitti"+global.arayan+"");

                                 LOGEK(context, "inc_CALLch", "AramaBitti:" + sonGelenNo + "#");
                                 // stateVer gives "--" for a number in no slot, so an unlisted
                                 // number takes the error branch.
                                 if (stateVer(sonGelenNo).trim().equalsIgnoreCase("5")) // 5 dedilse kayit tamdir yani kaydedilmistir
                                 {
                                     LOGEK(context, "inc_CALLch", "KAYDEDİLMİŞ:" + sonGelenNo + "#");

                                 }

                                 else {
                                     LOGEK(context, "inc_CALLch", "---------HATA:KaydeDİLEMEDİİİİİİİ:" + sonGelenNo + "#");


                                 }
                                 LOGEK(context," ", " ");
                                 stateYoket(sonGelenNo);// stadan dusurelim

                                 global.sonGelenAramaBitti=1;
                                 global.tost ="";
                             }
                             // Cleared whether or not the call was answered, so an IDLE without a
                             // new RINGING takes the empty branch above.
                             sonGelenNo="";

                         }
                         break;
                 }


                // Stored after the switch, so every case above compares against the previous state
                // rather than the current one.
                global.lastState = state;
            }
        };

        TelephonyMgr.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE );
    }

    /**
     * Called by the listener on the first RINGING of a call, and only when aktif is AKTIF.
     */
    public void onIncomingCallStarted(final Context context, final String number) {
        Log.println(Log.INFO,"appLOOGUSR:",  "YeniNO:"+global.savedNumber+"");
       LOGEK(context, "inc_sta", "ringYeniNO:"+ number);
       // sonArayanNUM is not cleared between calls, so the same number calling twice in a row logs
       // this marker only the first time.
       if(!number.equalsIgnoreCase(global.sonArayanNUM)){
           LOGEK(context,"::::::::::::GELEN_NUM" + "onCminCall",  "1kezOlacak:"+number);
       }
        global.sonArayanNUM = number;
           // Anything other than "5" starts a new inter, including "--" for a number in no slot;
           // the field in is overwritten each time, and IDLE acts on the latest one.
           if (!stateVer(number).trim().equalsIgnoreCase("5")) {
               LOGEK(context, "inc_sta", "songelen5degil_interbasladi:" + number);
               in = new inter(context);
               in.isTelNO = number;
               in.url = "https://www.app-server.example/verdef/araekl5.php";
               in.execute(); //inter

               Log.println(Log.INFO,"appLOOGUSR:",  "kayıt>>:" + sonGelenNo + "-" + number + "");
               // On the listener's path this is the number already stored on RINGING, so the value
               // doesn't change.
               sonGelenNo = number;
           }
           else{
               LOGEK(context, "inc_sta", "songelen5_PASS:" + number);
               Log.println(Log.INFO,"appLOOGUSR:",  "5pass:" + sonGelenNo + "-" + number + "");
           }
    }


     /**
      * A number already listed gets the new state in its slot; else it goes into the first empty
      * slot, and with all five slots taken nothing is stored.
      */
     public void stateDegistir(String number, String drm)
     {
         // Example: with slots 1 and 2 holding numbers A and B, stateDegistir(C, "5") matches no
         // slot, passes the full slots 1 and 2 and writes C and "5" into slot 3.
         if(global.ArListe1NO.equals(number)){global.ArListe1DRM=drm;}
         else if(global.ArListe2NO.equals(number)){global.ArListe2DRM=drm;}
         else if(global.ArListe3NO.equals(number)){global.ArListe3DRM=drm;}
        else if(global.ArListe4NO.equals(number)){global.ArListe4DRM=drm;}
         else if(global.ArListe5NO.equals(number)){global.ArListe5DRM=drm;}

         else if(global.ArListe1NO.isEmpty()){ global.ArListe1NO = number ; global.ArListe1DRM=drm;}
         else if(global.ArListe2NO.isEmpty()){global.ArListe2NO = number ; global.ArListe2DRM=drm;}
         else if(global.ArListe3NO.isEmpty()){global.ArListe3NO = number ; global.ArListe3DRM=drm;}
         else if(global.ArListe4NO.isEmpty()){global.ArListe4NO = number ; global.ArListe4DRM=drm;}
         else if(global.ArListe5NO.isEmpty()){global.ArListe5NO = number ; global.ArListe5DRM=drm;}

     }
     public void stateYoket(String number) { // numara listede varsa numarayi ve durumunu siler
         // Only the first matching slot is cleared, since the chain stops there; an unlisted
         // number changes nothing.
         if(global.ArListe1NO.equals(number)){global.ArListe1DRM = ""; global.ArListe1NO = ""; }
        else if(global.ArListe2NO.equals(number)){global.ArListe2DRM = ""; global.ArListe2NO = ""; }
         else if(global.ArListe3NO.equals(number)){global.ArListe3DRM = ""; global.ArListe3NO= ""; }
         else if(global.ArListe4NO.equals(number)){global.ArListe4DRM = ""; global.ArListe4NO= ""; }
         else if(global.ArListe5NO.equals(number)){global.ArListe5DRM = ""; global.ArListe5NO= ""; }

     }
    /**
     * Returns the state beside the first slot holding number, or "--" when no slot holds it; a
     * listed number whose state is empty returns "".
     */
    public String stateVer(String number)
    {
        String donen="--";
        if(global.ArListe1NO.equals(number)){donen=global.ArListe1DRM;}
        else if(global.ArListe2NO.equals(number)){donen=global.ArListe2DRM;}
        else if(global.ArListe3NO.equals(number)){donen=global.ArListe3DRM;}
        else if(global.ArListe4NO.equals(number)){donen=global.ArListe4DRM;}
        else if(global.ArListe5NO.equals(number)){donen=global.ArListe5DRM;}
        return donen;
    }
    /**
     * Returns "" rather than null for a missing key.
     */
    public String loadPreferences(Context context,String key){
        SharedPreferences sharedPreferences= context.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key,"");
    }

    /**
     * Whatever the key, the current LOGG text is appended after the new value, so entries run
     * newest first: with LOGG "srec:a:x\n", LOGEK(ctx,"b","y") stores "srec:b:y\nsrec:a:x\n";
     * commit writes synchronously on the calling thread.
     */
    protected void savePreferences(Context context, String key, String value){
        String oldvalue = loadPreferences(context,"LOGG");
        SharedPreferences sharedPreferences= context.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value+oldvalue);
        editor.commit();
    }




    /**
     * Each entry has the form srec:sta:metin and ends with a newline.
     */
    private void LOGEK(Context context,String sta,String metin){
        savePreferences(context,"LOGG","srec:" + sta + ":"+metin+"\n");
    }

}
