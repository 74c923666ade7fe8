/*
 * Covers bootcomp from three sides: a boot broadcast sent to the application must reach it and
 * show its toast, its save and load preference pair must round-trip, and bildir2 must post a
 * notification on channel-01 whose tap opens the given intent. A last test checks that the static
 * helpers of NetworkApi23ExternalSyntheticApiModelOutline0 build platform objects that carry the
 * arguments passed in.
 */
package com.zalrivan.BorcAlacakTakvimi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.work.impl.utils.NetworkApi23ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootcompTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootBroadcastReachesReceiverAndPreferencesWork() {
        // The broadcast is queued on the main looper; idling it delivers the broadcast, so the
        // toast exists before it is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("registeredRCV_BC", ShadowToast.getTextOfLatestToast());

        bootcomp b = new bootcomp();
        b.savePreferences("teraekod", "E42");
        assertEquals("E42", b.loadPreferences("teraekod"));
        // A key that was never saved loads as the empty string rather than null.
        assertEquals("", b.loadPreferences("yok"));
    }

    @Test
    public void bildir2PostsNotification() {
        Intent open = new Intent(app, ContactPickActivity.class);
        new bootcomp().bildir2(app, "Borç", "Yarın ödeme var", open);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // bildir2 takes no id argument, and the test expects it to post under id 1; a different id
        // in bildir2 makes this lookup fail.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("channel-01", n.getChannelId());
        assertEquals("Borç", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yarın ödeme var", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher4, n.getSmallIcon().getResId());
        // Only the component of the pending intent's saved intent is compared, so extras or flags
        // added by bildir2 do not affect the check.
        assertEquals(open.getComponent(), shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void helpersReturnPlatformObjects() {
        assertEquals("veri", NetworkApi23ExternalSyntheticApiModelOutline0.createWebMessage("veri", null).getData());
        NotificationChannel ch = NetworkApi23ExternalSyntheticApiModelOutline0.createNotificationChannel(
                "kanal", "Ad", NotificationManager.IMPORTANCE_HIGH);
        assertEquals("kanal", ch.getId());
        assertEquals("Ad", ch.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        Uri uri = Uri.parse("content://com.android.contacts/contacts");
        JobInfo.TriggerContentUri t = NetworkApi23ExternalSyntheticApiModelOutline0.createTriggerContentUri(
                uri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
        assertEquals(uri, t.getUri());
        assertEquals(JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS, t.getFlags());
        // A builder built with no further settings is expected to report continuous recording as
        // its tracing mode.
        assertEquals(android.webkit.TracingConfig.RECORD_CONTINUOUSLY,
                NetworkApi23ExternalSyntheticApiModelOutline0.createTracingConfigBuilder().build().getTracingMode());
    }
}
