/*
 * Checks that the manifest lets the system resolve the contact picker and voice screens and sends
 * the phone-state and boot broadcasts to ServiceReceiver and bootcomp. It then builds each screen
 * through its lifecycle and checks that its layout holds every view the other tests rely on.
 * Receivers are looked up by action within this package only.
 */
package com.zalrivan.BorcAlacakTakvimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Starts the app's screens and receivers as Android does, through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resolves the receivers declared for the action in this package and returns the class name of
     * the single match; a missing declaration and a duplicate one both fail the size check.
     */
    private String receiverFor(String action) {
        List<ResolveInfo> found = context.getPackageManager()
                .queryBroadcastReceivers(new Intent(action).setPackage(context.getPackageName()), 0);
        assertEquals(1, found.size());
        return found.get(0).activityInfo.name;
    }

    @Test
    public void manifestStartsScreensAndReceivers() {
        PackageManager pm = context.getPackageManager();
        // resolveActivity returns null when the manifest does not declare the screen, so these
        // checks fail before any activity is built.
        assertNotNull(pm.resolveActivity(new Intent(context, ContactPickActivity.class), 0));
        assertNotNull(pm.resolveActivity(new Intent(context, SesAlActivity.class), 0));
        assertEquals(ServiceReceiver.class.getName(), receiverFor(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertEquals(bootcomp.class.getName(), receiverFor(Intent.ACTION_BOOT_COMPLETED));

        // setup() runs create, start, resume and visible, so the title and views checked below are
        // the ones shown after launch.
        AppCompatActivity picker = Robolectric.buildActivity(ContactPickActivity.class,
                new Intent(context, ContactPickActivity.class)).setup().get();
        assertEquals("Rehberdeki Numara(lar)ı aktar", picker.getSupportActionBar().getTitle().toString());
        // Each id is looked up on the running picker, so a layout change that drops one of them
        // fails here rather than in the behaviour tests.
        for (int id : new int[] {R.id.contact_list, R.id.contact_loading, R.id.btn_select_all, R.id.btn_select_none,
                R.id.btn_ok, R.id.btn_cancel, R.id.contact_filter_edit, R.id.contact_filter_listele}) {
            assertNotNull(picker.findViewById(id));
        }

        AppCompatActivity voice = Robolectric.buildActivity(SesAlActivity.class,
                new Intent(context, SesAlActivity.class)).setup().get();
        for (int id : new int[] {R.id.ses_al_dinliyorum, R.id.ses_al_partial, R.id.ses_al_durdur, R.id.ses_al_actions,
                R.id.ses_al_komut, R.id.ses_al_kaydet, R.id.ses_al_kayitlar_list, R.id.ses_al_kayitlar_empty,
                R.id.ses_al_kapat}) {
            assertNotNull(voice.findViewById(id));
        }
    }
}
