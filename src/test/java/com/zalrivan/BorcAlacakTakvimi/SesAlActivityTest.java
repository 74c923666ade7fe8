/*
 * Drives SesAlActivity with Robolectric shadows in place of the microphone, the speech service,
 * the media player and the recorder. Helpers grant the microphone and register a recognition
 * service, so that setup() reaches the listening state. Tests then feed recognizer results and
 * press buttons, checking texts, toasts, the result intent and the recordings folder. Other cases
 * cover a denied permission, no recognizer at all, and a system speech activity used when no
 * in-app recognizer exists.
 */
package com.zalrivan.BorcAlacakTakvimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SesAlActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void grantMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Registers a service for RecognitionService's interface so that a speech recognizer can be
     * found; without it the screen closes, as noRecognizerClosesScreen shows.
     */
    private void installRecognizer() {
        ComponentName c = new ComponentName("test.speech", "test.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForService(c, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private Activity open() {
        return Robolectric.buildActivity(SesAlActivity.class, new Intent(app, SesAlActivity.class)).setup().get();
    }

    /** Microphone granted and a recognizer installed: the screen starts listening. */
    private Activity openListening() {
        grantMicrophone();
        installRecognizer();
        return open();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a recognizer bundle with one candidate under RESULTS_RECOGNITION, the form both
     * partial and final results take.
     */
    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return b;
    }

    @Test
    public void spokenCommandIsReturnedTrimmed() {
        Activity a = openListening();
        idle();
        assertEquals("Dinliyorum…", text(a, R.id.ses_al_dinliyorum));
        // The screen creates its own recognizer; taking the latest one created lets the test
        // trigger callbacks on it.
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnPartialResults(results("borç"));
        idle();
        assertEquals("borç", text(a, R.id.ses_al_partial));
        recognizer.triggerOnResults(results("  borç ekle  "));
        idle();
        // The final result is shown untrimmed; trimming is expected only in the text sent back.
        assertEquals("  borç ekle  ", text(a, R.id.ses_al_partial));

        // Stopping is expected to disable the stop button, while the command button stays usable
        // because text exists.
        click(a, R.id.ses_al_durdur);
        assertFalse(a.findViewById(R.id.ses_al_durdur).isEnabled());
        click(a, R.id.ses_al_komut);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result names the chosen action "komut" and carries the text with its outer spaces
        // removed.
        assertEquals("komut", shadowOf(a).getResultIntent().getStringExtra(SesAlActivity.EXTRA_RESULT_ACTION));
        assertEquals("borç ekle", shadowOf(a).getResultIntent().getStringExtra(SesAlActivity.EXTRA_RESULT_TEXT));
    }

    @Test
    public void noSpeechSendsNothing() {
        Activity a = openListening();
        click(a, R.id.ses_al_durdur);
        assertFalse(a.findViewById(R.id.ses_al_komut).isEnabled());
        // Advancing the main looper by one second lets delayed callbacks run, after which the
        // no-text toast is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Metin algılanamadı.", ShadowToast.getTextOfLatestToast());
        // With no text, this click is expected to give a toast and leave the screen open.
        click(a, R.id.ses_al_komut);
        assertEquals("Gönderilecek metin yok.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        click(a, R.id.ses_al_kapat);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void deniedMicrophoneClosesScreen() {
        installRecognizer();
        Activity a = open();
        // The request code is taken from the screen's own permission request, so that the denial
        // reaches the matching branch.
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(code, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Mikrofon izni gerekli.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void systemSpeechScreenFillsText() {
        grantMicrophone();
        // Only an activity for ACTION_RECOGNIZE_SPEECH is registered, with no service, so the
        // screen is expected to start it for a result and fill its text from EXTRA_RESULTS.
        ComponentName c = new ComponentName("test.speech", "test.speech.SpeechActivity");
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
        Activity a = open();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("alacak yaz"))));
        idle();
        assertEquals("alacak yaz", text(a, R.id.ses_al_partial));
        assertTrue(a.findViewById(R.id.ses_al_komut).isEnabled());
    }

    @Test
    public void noRecognizerClosesScreen() {
        grantMicrophone();
        // With the microphone granted but neither a service nor an activity for speech, the screen
        // shows a toast and finishes.
        Activity a = open();
        assertEquals("Bu cihazda Google ses tanıma kullanılamıyor.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /**
     * Moves from listening to recording: stop listening, press save to start recording, put the
     * bytes into the activity's audioFile field, then stop to finish, which saves or rejects the
     * file.
     */
    private Activity record(byte[] audio) throws Exception {
        Activity a = openListening();
        click(a, R.id.ses_al_durdur);
        click(a, R.id.ses_al_kaydet);
        assertEquals("Ses kaydı alınıyor…", text(a, R.id.ses_al_dinliyorum));
        // The device's recorder would write the audio here.
        try (FileOutputStream out = new FileOutputStream((File) ReflectionHelpers.getField(a, "audioFile"))) {
            out.write(audio);
        }
        click(a, R.id.ses_al_durdur);
        return a;
    }

    private File recordingsDir() {
        // Recordings are expected in a BorcAlacakTakvimi folder under the app's external music
        // files.
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "BorcAlacakTakvimi");
    }

    @Test
    public void recordingIsSavedAndListed() throws Exception {
        // Eight bytes beginning with an AMR header; the saved copy must keep all 8 and be named
        // kerrat_ followed by digits and .amr.
        Activity a = record(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2});
        File[] saved = recordingsDir().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("kerrat_\\d+\\.amr"));
        assertEquals(8, saved[0].length());
        assertEquals("Kayıt kaydedildi: " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        // Each recording row holds the file name, then the listen button, then the delete button.
        LinearLayout row = (LinearLayout) ((LinearLayout) a.findViewById(R.id.ses_al_kayitlar_list)).getChildAt(0);
        assertEquals(saved[0].getName(), ((TextView) row.getChildAt(0)).getText().toString());
    }

    @Test
    public void emptyRecordingIsNotSaved() throws Exception {
        // Empty audio is rejected: no file stays in the folder and the empty-list label becomes
        // visible.
        Activity a = record(new byte[0]);
        assertEquals("Kayıt çok kısa veya boş.", ShadowToast.getTextOfLatestToast());
        assertFalse(recordingsDir().exists() && recordingsDir().list().length > 0);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.ses_al_kayitlar_empty).getVisibility());
    }

    @Test
    public void recordingsPlayAndDelete() throws Exception {
        File dir = recordingsDir();
        dir.mkdirs();
        File f = new File(dir, "kerrat_1.amr");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Registers a 5000 ms duration for the file so that the shadow player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Activity a = openListening();
        click(a, R.id.ses_al_durdur);
        LinearLayout row = (LinearLayout) ((LinearLayout) a.findViewById(R.id.ses_al_kayitlar_list)).getChildAt(0);
        Button listen = (Button) row.getChildAt(1);
        assertEquals("Dinle", listen.getText().toString());
        listen.performClick();
        // While playing, the listen button reads "Durdur".
        assertEquals("Durdur", listen.getText().toString());

        // The delete button only asks first; the file must still exist until the dialog's positive
        // button is pressed.
        row.getChildAt(2).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bu kayıt silinsin mi?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertTrue(f.exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(f.exists());
        assertEquals("Silindi.", ShadowToast.getTextOfLatestToast());
        // After deletion the row is removed from the list view.
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.ses_al_kayitlar_list)).getChildCount());
    }
}
