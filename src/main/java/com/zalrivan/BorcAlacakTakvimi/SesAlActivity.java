/*
 * Collects spoken Turkish text or a saved voice recording. After the microphone permission is
 * granted, it either runs an in-process SpeechRecognizer that streams partial results, or launches
 * the system recognition activity. Either way, the top candidate lands in bestText, and sendKomut
 * returns it as the activity result. A separate recording mode writes AMR audio to the cache and,
 * on stop, copies it into an app-specific music subfolder; the list below shows those files with
 * play and delete buttons. The listening and recordingOnlyMode flags share one stop button and one
 * autoStopRunnable on mainHandler. Every exit path releases the recognizer, recorder, player and
 * cache file.
 */
package com.zalrivan.BorcAlacakTakvimi;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sesli giriş: Google konuşmadan metine (SpeechRecognizer), yoksa sistem Intent yedeği.
 */
public class SesAlActivity extends AppCompatActivity {

    /**
     * sendKomut stores ACTION_KOMUT under EXTRA_RESULT_ACTION and the trimmed text under
     * EXTRA_RESULT_TEXT in the RESULT_OK intent, so callers read both keys from that result.
     */
    public static final String ACTION_KOMUT = "komut";
    public static final String EXTRA_RESULT_ACTION = "result_action";
    public static final String EXTRA_RESULT_TEXT = "result_text";

    /**
     * Matched in onRequestPermissionsResult; results carrying any other request code are ignored
     * there.
     */
    private static final int REQ_AUDIO = 4401;
    /**
     * 120000 ms, so two minutes; both a recognizer session and a standalone recording stop
     * themselves after this through autoStopRunnable.
     */
    private static final long MAX_LISTEN_MS = 120_000L;
    /**
     * Gives a late onResults time to cancel the "no text detected" toast before it appears.
     */
    private static final long EMPTY_TEXT_TOAST_DELAY_MS = 900L;

    /**
     * Created only when SpeechRecognizer.isRecognitionAvailable is true; it stays null on the
     * system-intent path, which is why every stop and release step checks it.
     */
    private SpeechRecognizer speechRecognizer;
    private Intent recognizerIntent;
    /**
     * Registered in onCreate because the AndroidX result API requires registration before the
     * activity reaches the started state.
     */
    private ActivityResultLauncher<Intent> systemSpeechLauncher;

    private TextView textDinliyorum;
    private TextView textPartial;
    private Button btnDurdur;
    private LinearLayout panelActions;
    private Button btnKomutGonder;
    private Button btnSesKaydet;
    private LinearLayout kayitlarList;
    private TextView kayitlarEmpty;
    private Button btnKapat;

    /**
     * At most one player exists at a time. playingPath holds the absolute path it plays, or null,
     * and button tags are compared against it to choose labels.
     */
    private MediaPlayer mediaPlayer;
    private String playingPath;

    private ValueAnimator pulseAnimator;
    /** Son algılanan en iyi metin (kısmi veya nihai). */
    private String bestText = "";
    /**
     * Set true by startSpeechRecognizerPipeline and cleared by each stop or exit path; while true,
     * startStandaloneRecording refuses to start.
     */
    private boolean listening;
    /** Metin yoksa kısa gecikme sonrası uyarı (ilk anda tetiklenmesin). */
    private Runnable pendingEmptyTextToastRunnable;

    /**
     * Cache file of the recording in progress; null when none is running or preparing the recorder
     * failed. deleteCacheAudioQuietly deletes it and nulls it.
     */
    private File audioFile;
    private MediaRecorder mediaRecorder;

    /**
     * A single slot shared by both modes; each manual stop removes it so a stale callback cannot
     * cut off a later session.
     */
    private Runnable autoStopRunnable;
    /**
     * Bound to the main looper so recognizer callbacks, the completion listener and delayed tasks
     * all touch views on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Yalnızca ses dosyası yazmak için (Google oturumu yok). */
    private boolean recordingOnlyMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback hands the system activity's code and data to handleSystemSpeechResult,
        // which rebuilds the UI as stopListening does.
        systemSpeechLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleSystemSpeechResult(result.getResultCode(), result.getData()));

        setContentView(R.layout.activity_ses_al);

        textDinliyorum = findViewById(R.id.ses_al_dinliyorum);
        textPartial = findViewById(R.id.ses_al_partial);
        btnDurdur = findViewById(R.id.ses_al_durdur);
        panelActions = findViewById(R.id.ses_al_actions);
        btnKomutGonder = findViewById(R.id.ses_al_komut);
        btnSesKaydet = findViewById(R.id.ses_al_kaydet);
        kayitlarList = findViewById(R.id.ses_al_kayitlar_list);
        kayitlarEmpty = findViewById(R.id.ses_al_kayitlar_empty);
        btnKapat = findViewById(R.id.ses_al_kapat);

        btnKomutGonder.setOnClickListener(v -> sendKomut());
        btnSesKaydet.setOnClickListener(v -> startStandaloneRecording());

        btnKapat.setOnClickListener(v -> finishCancelled());
        // One button stops both modes; recordingOnlyMode decides whether the recorder or the
        // recognizer session is ended.
        btnDurdur.setOnClickListener(v -> {
            if (recordingOnlyMode) {
                stopStandaloneRecording();
            } else {
                stopListening();
            }
        });

        // Without the permission, startFlow waits; onRequestPermissionsResult resumes it or closes
        // the screen.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
        } else {
            startFlow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_AUDIO) {
            return;
        }
        // An empty grantResults array, which happens when the request is interrupted, counts as a
        // denial and finishes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startFlow();
        } else {
            Toast.makeText(this, "Mikrofon izni gerekli.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Nullable
    private File getRecordingsDir() {
        // getExternalFilesDir returns null when shared storage is unavailable. The subfolder is
        // not created here; stopStandaloneRecording creates it with mkdirs.
        File root = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (root == null) {
            return null;
        }
        return new File(root, "BorcAlacakTakvimi");
    }

    private static boolean isAudioFileName(String name) {
        if (name == null) {
            return false;
        }
        // The name is lower-cased before the suffix checks, so "kayit.M4A" becomes "kayit.m4a" and
        // matches.
        String lower = name.toLowerCase();
        return lower.endsWith(".amr")
                || lower.endsWith(".3gp")
                || lower.endsWith(".mp4")
                || lower.endsWith(".m4a")
                || lower.endsWith(".aac")
                || lower.endsWith(".wav")
                || lower.endsWith(".mp3");
    }

    private void refreshKayitlarList() {
        if (kayitlarList == null) {
            return;
        }
        // The list is rebuilt from scratch on every call, so rows for deleted or newly saved files
        // appear without tracking them one by one.
        kayitlarList.removeAllViews();
        File dir = getRecordingsDir();
        if (dir == null || !dir.isDirectory()) {
            setKayitlarEmptyVisible(true);
            return;
        }
        // Keeps only regular files with an audio suffix; listFiles returns null on an I/O error,
        // which the next check treats as empty.
        File[] files = dir.listFiles(pathname -> pathname.isFile() && isAudioFileName(pathname.getName()));
        if (files == null || files.length == 0) {
            setKayitlarEmptyVisible(true);
            return;
        }
        // Comparing b to a sorts newest first: files modified at 200 and 100 come out as 200, then
        // 100.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        setKayitlarEmptyVisible(false);
        // Converts 6 dp to pixels for the row padding; at display density 2.0 that gives 12 px.
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6f, getResources().getDisplayMetrics());
        for (File f : files) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, pad, 0, pad);

            TextView name = new TextView(this);
            name.setText(f.getName());
            name.setTextColor(0xFFCCE8CC);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            name.setMaxLines(2);
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            name.setLayoutParams(nameLp);
            row.addView(name);

            Button listen = new Button(this);
            listen.setText(R.string.ses_al_dinle);
            // The tag carries the absolute path so refreshPlayButtonLabels can find the button of
            // the file that is playing.
            listen.setTag(f.getAbsolutePath());
            listen.setBackgroundTintList(ColorStateList.valueOf(0xFF1565C0));
            LinearLayout.LayoutParams listenLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            listen.setLayoutParams(listenLp);
            listen.setOnClickListener(v -> togglePlayback(f.getAbsolutePath(), listen));
            row.addView(listen);

            Button del = new Button(this);
            del.setText(R.string.ses_al_sil);
            del.setBackgroundTintList(ColorStateList.valueOf(0xFF8B0000));
            del.setTextColor(0xFFFFCCCC);
            LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            del.setLayoutParams(delLp);
            del.setOnClickListener(v -> confirmDeleteSavedFile(f));
            // Rows keep the order name, listen, delete; refreshPlayButtonLabels reads the listen
            // button at child index 1.
            row.addView(del);

            kayitlarList.addView(row);
        }
    }

    private void confirmDeleteSavedFile(File f) {
        // If the file has already vanished, no dialog is shown and only the list is rebuilt.
        if (f == null || !f.exists()) {
            refreshKayitlarList();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.ses_al_sil_onay)
                .setPositiveButton(R.string.ses_al_sil, (d, w) -> {
                    // The player is stopped before its source file is deleted, and playingPath is
                    // cleared.
                    if (f.getAbsolutePath().equals(playingPath)) {
                        stopPlayback();
                    }
                    // noinspection ResultOfMethodCallIgnored
                    f.delete();
                    Toast.makeText(this, "Silindi.", Toast.LENGTH_SHORT).show();
                    refreshKayitlarList();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void setKayitlarEmptyVisible(boolean empty) {
        if (kayitlarEmpty != null) {
            kayitlarEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    private void togglePlayback(String path, @NonNull Button listen) {
        if (path == null) {
            return;
        }
        // A second tap on the button of the file now playing stops it instead of restarting it.
        if (path.equals(playingPath) && mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            listen.setText(R.string.ses_al_dinle);
            refreshPlayButtonLabels();
            return;
        }
        // Any other player is released first, so starting a new file stops the old one.
        stopPlayback();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            // On natural completion it clears playingPath and posts a relabel, so the stop label
            // reverts to listen.
            mediaPlayer.setOnCompletionListener(mp -> {
                playingPath = null;
                mainHandler.post(this::refreshPlayButtonLabels);
            });
            // prepare is the synchronous form and blocks until the local file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            playingPath = path;
            // Relabeling every row turns off the stop label on whichever row played before.
            refreshPlayButtonLabels();
            listen.setText(R.string.ses_al_durdur_oynatma);
        } catch (Exception e) {
            Log.w(TAG, "Oynatma", e);
            stopPlayback();
            Toast.makeText(this, "Ses açılamadı.", Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshPlayButtonLabels() {
        if (kayitlarList == null) {
            return;
        }
        for (int i = 0; i < kayitlarList.getChildCount(); i++) {
            View v = kayitlarList.getChildAt(i);
            if (!(v instanceof LinearLayout)) {
                continue;
            }
            LinearLayout row = (LinearLayout) v;
            // Rows without at least two children, or whose second child is not a Button, are
            // skipped.
            if (row.getChildCount() < 2) {
                continue;
            }
            View mid = row.getChildAt(1);
            if (!(mid instanceof Button)) {
                continue;
            }
            Button btn = (Button) mid;
            Object tag = btn.getTag();
            // Only the button whose tag equals playingPath gets the stop label, and only while the
            // player reports it is playing.
            if (tag instanceof String && tag.equals(playingPath) && mediaPlayer != null && mediaPlayer.isPlaying()) {
                btn.setText(R.string.ses_al_durdur_oynatma);
            } else {
                btn.setText(R.string.ses_al_dinle);
            }
        }
    }

    private void stopPlayback() {
        // playingPath is cleared first, so relabeling treats nothing as playing even if stop or
        // release throws.
        playingPath = null;
        if (mediaPlayer != null) {
            // stop can throw IllegalStateException when the player never reached a started state;
            // it is swallowed so release still runs.
            try {
                mediaPlayer.stop();
            } catch (Exception ignored) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }
    }

    private void cancelPendingEmptyTextToast() {
        if (pendingEmptyTextToastRunnable != null) {
            mainHandler.removeCallbacks(pendingEmptyTextToastRunnable);
            pendingEmptyTextToastRunnable = null;
        }
    }

    /** Kayıt/dinleme bittikten kısa süre sonra hâlâ metin yoksa uyar (ilk oturumda anlık toast olmasın). */
    private void scheduleEmptyTextToastIfStillEmpty() {
        // Any earlier pending toast is removed, so repeated stops schedule only one warning.
        cancelPendingEmptyTextToast();
        pendingEmptyTextToastRunnable = () -> {
            // Cleared on entry so a later cancelPendingEmptyTextToast does not try to remove a
            // task that already ran.
            pendingEmptyTextToastRunnable = null;
            // No toast once the activity is finishing, for example after sendKomut.
            if (isFinishing()) {
                return;
            }
            String t = bestText != null ? bestText.trim() : "";
            if (t.isEmpty()) {
                Toast.makeText(this, R.string.ses_al_metin_algilanmadi, Toast.LENGTH_LONG).show();
            }
        };
        mainHandler.postDelayed(pendingEmptyTextToastRunnable, EMPTY_TEXT_TOAST_DELAY_MS);
    }

    private void refreshKomutButtonFromText() {
        // Whitespace counts as empty: a bestText of "  " trims to "" and disables the send button.
        String t = bestText != null ? bestText.trim() : "";
        if (btnKomutGonder != null) {
            btnKomutGonder.setEnabled(!t.isEmpty());
        }
    }

    private static final String TAG = "SesAlActivity";

    @NonNull
    private Intent buildRecognizerIntent(boolean enablePartial) {
        // Free-form Turkish with up to five candidates; only the first candidate is ever used.
        // Partial results are requested only for the in-process recognizer, and startFlow builds
        // the system intent without them.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR");
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        if (enablePartial) {
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        }
        return i;
    }

    /**
     * System-activity path: ends the listening look and takes the top candidate. On cancel or with
     * no results, bestText keeps its earlier value.
     */
    private void handleSystemSpeechResult(int resultCode, @Nullable Intent data) {
        listening = false;
        if (autoStopRunnable != null) {
            mainHandler.removeCallbacks(autoStopRunnable);
            autoStopRunnable = null;
        }
        stopPulse();
        if (btnDurdur != null) {
            btnDurdur.setEnabled(true);
        }
        if (textDinliyorum != null) {
            textDinliyorum.setText(R.string.ses_al_dinliyorum);
        }
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (list != null && !list.isEmpty()) {
                bestText = list.get(0);
            }
        }
        updatePartialUi();
        refreshKomutButtonFromText();
        if (panelActions != null) {
            panelActions.setVisibility(View.VISIBLE);
        }
        if (btnSesKaydet != null) {
            btnSesKaydet.setEnabled(true);
        }
        // Unlike stopListening, no delayed empty-text toast is scheduled here; any pending one is
        // removed.
        cancelPendingEmptyTextToast();
        refreshKayitlarList();
    }

    private void startFlow() {
        // Prefers the in-process recognizer. Otherwise it launches the system activity if one
        // resolves, and otherwise it finishes with a toast.
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            startSpeechRecognizerPipeline();
        } else {
            Intent sysIntent = buildRecognizerIntent(false);
            if (sysIntent.resolveActivity(getPackageManager()) != null) {
                Toast.makeText(this, "Ses tanıma (Google) açılıyor…", Toast.LENGTH_SHORT).show();
                // This path records no audio, so any recorder and cache reference are dropped
                // before the launch.
                resetMediaRecorderQuietly();
                audioFile = null;
                panelActions.setVisibility(View.GONE);
                if (btnDurdur != null) {
                    // Stop stays disabled while the external activity owns the session;
                    // handleSystemSpeechResult re-enables it.
                    btnDurdur.setEnabled(false);
                }
                startPulse();
                systemSpeechLauncher.launch(sysIntent);
            } else {
                Toast.makeText(this, "Bu cihazda Google ses tanıma kullanılamıyor.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void startSpeechRecognizerPipeline() {
        if (textDinliyorum != null) {
            textDinliyorum.setText(R.string.ses_al_dinliyorum);
        }
        recognizerIntent = buildRecognizerIntent(true);
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }

            @Override
            public void onError(int error) {
                // Errors are only logged, and the usual no-match, timeout, client and permission
                // codes not even that. The listening state stays until the stop button or the
                // auto-stop runs.
                mainHandler.post(() -> {
                    if (error != SpeechRecognizer.ERROR_NO_MATCH
                            && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                            && error != SpeechRecognizer.ERROR_CLIENT
                            && error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        Log.w(TAG, "SpeechRecognizer error=" + error);
                    }
                });
            }

            @Override
            public void onResults(Bundle results) {
                // Index 0 is the recognizer's top candidate. An empty or missing list leaves
                // bestText unchanged.
                ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (list != null && !list.isEmpty()) {
                    bestText = list.get(0);
                }
                mainHandler.post(() -> {
                    // A final result always cancels the pending empty-text toast, even when it
                    // brought no new text.
                    cancelPendingEmptyTextToast();
                    updatePartialUi();
                    refreshKomutButtonFromText();
                });
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                ArrayList<String> list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Empty partial lists change nothing and post no UI update.
                if (list != null && !list.isEmpty()) {
                    bestText = list.get(0);
                    mainHandler.post(() -> {
                        // Only a non-blank partial cancels the pending toast; a blank one leaves
                        // it to fire.
                        if (bestText != null && !bestText.trim().isEmpty()) {
                            cancelPendingEmptyTextToast();
                        }
                        updatePartialUi();
                        refreshKomutButtonFromText();
                    });
                }
            }
        });

        // The flag and the disabled record button together keep a standalone recording from
        // starting during the session.
        listening = true;
        panelActions.setVisibility(View.GONE);
        btnDurdur.setEnabled(true);
        if (btnSesKaydet != null) {
            btnSesKaydet.setEnabled(false);
        }
        startPulse();
        speechRecognizer.startListening(recognizerIntent);

        // Caps the session at MAX_LISTEN_MS; stopListening removes this callback when stopped
        // earlier.
        autoStopRunnable = this::stopListening;
        mainHandler.postDelayed(autoStopRunnable, MAX_LISTEN_MS);
    }

    private void tryPrepareMediaRecorder() {
        // Önbelleğe yazılır; kayıt durdurulunca Müzik/BorcAlacakTakvimi altına kopyalanır.
        audioFile = new File(getCacheDir(), "ses_al_" + System.currentTimeMillis() + ".amr");
        mediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, output format, encoder, output file,
            // prepare, start. Changing it throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            Log.w(TAG, "MediaRecorder başlatılamadı", e);
            resetMediaRecorderQuietly();
            audioFile = null;
        }
    }

    /**
     * Discards the recorder without stop, so whatever was written is not finalized. Each call is
     * guarded so release runs even if reset throws.
     */
    private void resetMediaRecorderQuietly() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.reset();
        } catch (Exception ignored) {
        }
        try {
            mediaRecorder.release();
        } catch (Exception ignored) {
        }
        mediaRecorder = null;
    }

    /**
     * stop finalizes the file. It throws a RuntimeException when no valid audio was captured, for
     * example when stopped immediately after start. That exception is ignored, and the caller
     * checks the file length instead.
     */
    private void stopMediaRecorderKeepFile() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (Exception ignored) {
        }
        try {
            mediaRecorder.reset();
            mediaRecorder.release();
        } catch (Exception ignored) {
        }
        mediaRecorder = null;
    }

    private void startStandaloneRecording() {
        // Refuses while a recognizer session runs or a recording is already in progress.
        if (listening || recordingOnlyMode) {
            return;
        }
        stopPlayback();
        tryPrepareMediaRecorder();
        if (audioFile == null || mediaRecorder == null) {
            Toast.makeText(this, "Ses kaydı başlatılamadı.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The mode flag is set only after the recorder has actually started.
        recordingOnlyMode = true;
        if (panelActions != null) {
            panelActions.setVisibility(View.GONE);
        }
        if (textDinliyorum != null) {
            textDinliyorum.setText(R.string.ses_al_kayit_aliniyor);
        }
        btnDurdur.setEnabled(true);
        startPulse();
        autoStopRunnable = this::stopStandaloneRecording;
        mainHandler.postDelayed(autoStopRunnable, MAX_LISTEN_MS);
    }

    private void stopStandaloneRecording() {
        if (!recordingOnlyMode) {
            return;
        }
        // Cleared first, so when the button and the auto-stop both fire, the second call returns
        // at the guard above.
        recordingOnlyMode = false;
        if (autoStopRunnable != null) {
            mainHandler.removeCallbacks(autoStopRunnable);
            autoStopRunnable = null;
        }
        btnDurdur.setEnabled(false);
        stopPulse();
        if (textDinliyorum != null) {
            textDinliyorum.setText(R.string.ses_al_dinliyorum);
        }
        // The recorder must be stopped before the cache file is read, so the copied data is
        // complete.
        stopMediaRecorderKeepFile();

        boolean ok = false;
        boolean saved = false;
        File src = audioFile;
        // ok means a non-empty cache file exists; a zero-length file counts as nothing recorded.
        if (src != null && src.exists() && src.length() > 0) {
            ok = true;
        }
        File dir = getRecordingsDir();
        if (ok && dir != null) {
            if (!dir.exists()) {
                // noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            if (dir.exists()) {
                // The timestamp keeps saved names unique, for example kerrat_1700000000000.amr.
                String name = "kerrat_" + System.currentTimeMillis() + ".amr";
                File dest = new File(dir, name);
                try (FileChannel in = new FileInputStream(src).getChannel();
                     FileChannel out = new FileOutputStream(dest).getChannel()) {
                    // Copies the whole cache file into the recordings folder through file
                    // channels; both channels close through try-with-resources.
                    in.transferTo(0, in.size(), out);
                    saved = true;
                    Toast.makeText(this, getString(R.string.ses_al_kayit_kaydedildi, dest.getName()), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(this, "Ses dosyası kaydedilemedi.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Kayıt klasörü oluşturulamadı.", Toast.LENGTH_SHORT).show();
            }
        }
        // The cache copy is deleted whether or not the copy succeeded.
        deleteCacheAudioQuietly();

        // saved implies ok, so this fires exactly when no non-empty file existed; copy and folder
        // failures have their own toasts.
        if (!saved && !ok) {
            Toast.makeText(this, "Kayıt çok kısa veya boş.", Toast.LENGTH_SHORT).show();
        }

        if (panelActions != null) {
            panelActions.setVisibility(View.VISIBLE);
        }
        if (btnSesKaydet != null) {
            btnSesKaydet.setEnabled(true);
        }
        refreshKayitlarList();
    }

    /**
     * Dinliyorum yazısında nabız animasyonu.
     */
    private void startPulse() {
        if (textDinliyorum == null) {
            return;
        }
        // A previous animator is cancelled so two animations never drive the same alpha.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        // Fades from 1 to 0.35 over 650 ms and back, repeating forever, so one full pulse lasts
        // 1300 ms.
        pulseAnimator = ObjectAnimator.ofFloat(textDinliyorum, "alpha", 1f, 0.35f);
        pulseAnimator.setDuration(650);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.start();
    }

    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        if (textDinliyorum != null) {
            // Cancel leaves alpha wherever the fade was, so it is reset to fully opaque.
            textDinliyorum.setAlpha(1f);
        }
    }

    private void updatePartialUi() {
        if (textPartial != null) {
            textPartial.setText(bestText != null ? bestText : "");
        }
    }

    private void stopListening() {
        // Guards against a second call, for example the auto-stop firing just after a manual stop.
        if (!listening) {
            return;
        }
        listening = false;
        if (autoStopRunnable != null) {
            mainHandler.removeCallbacks(autoStopRunnable);
            autoStopRunnable = null;
        }
        if (btnDurdur != null) {
            btnDurdur.setEnabled(false);
        }
        stopPulse();
        if (textDinliyorum != null) {
            textDinliyorum.setText(R.string.ses_al_dinliyorum);
        }

        if (speechRecognizer != null) {
            try {
                // Asks the recognizer to finish; onResults may still arrive afterwards and update
                // bestText, the send button and the pending toast.
                speechRecognizer.stopListening();
            } catch (Exception e) {
                Log.w(TAG, "stopListening", e);
            }
        }

        if (panelActions != null) {
            panelActions.setVisibility(View.VISIBLE);
        }
        refreshKomutButtonFromText();
        if (btnSesKaydet != null) {
            btnSesKaydet.setEnabled(true);
        }
        refreshKayitlarList();
        // The toast fires only if bestText is still blank after EMPTY_TEXT_TOAST_DELAY_MS, so a
        // late final result can suppress it.
        scheduleEmptyTextToastIfStillEmpty();
    }

    private void deleteCacheAudioQuietly() {
        if (audioFile != null && audioFile.exists()) {
            // noinspection ResultOfMethodCallIgnored
            audioFile.delete();
        }
        audioFile = null;
    }

    private void sendKomut() {
        cancelPendingEmptyTextToast();
        // The trimmed text is what gets returned; blank text keeps the activity open with a toast.
        String t = bestText != null ? bestText.trim() : "";
        if (t.isEmpty()) {
            Toast.makeText(this, "Gönderilecek metin yok.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent out = new Intent();
        out.putExtra(EXTRA_RESULT_ACTION, ACTION_KOMUT);
        out.putExtra(EXTRA_RESULT_TEXT, t);
        setResult(RESULT_OK, out);
        // All resources are torn down before finish, so nothing keeps running after the result is
        // delivered.
        cancelAutoStopAndPulse();
        stopPlayback();
        resetMediaRecorderQuietly();
        deleteCacheAudioQuietly();
        releaseSpeechRecognizer();
        finish();
    }

    private void finishCancelled() {
        listening = false;
        recordingOnlyMode = false;
        cancelPendingEmptyTextToast();
        cancelAutoStopAndPulse();
        stopPlayback();
        if (speechRecognizer != null) {
            try {
                speechRecognizer.stopListening();
            } catch (Exception ignored) {
            }
        }
        // Stops and releases any running recorder, then the cache file is deleted, so a cancelled
        // recording is never copied.
        stopMediaRecorderKeepFile();
        resetMediaRecorderQuietly();
        deleteCacheAudioQuietly();
        releaseSpeechRecognizer();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void cancelAutoStopAndPulse() {
        if (autoStopRunnable != null) {
            mainHandler.removeCallbacks(autoStopRunnable);
            autoStopRunnable = null;
        }
        stopPulse();
    }

    private void releaseSpeechRecognizer() {
        if (speechRecognizer != null) {
            try {
                // cancel then destroy, each guarded separately so destroy runs even if cancel
                // throws.
                speechRecognizer.cancel();
            } catch (Exception ignored) {
            }
            try {
                speechRecognizer.destroy();
            } catch (Exception ignored) {
            }
            speechRecognizer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Same teardown as finishCancelled, for when the activity is destroyed by other routes.
        // Each helper null-checks, so running after an earlier teardown does nothing more.
        listening = false;
        recordingOnlyMode = false;
        cancelPendingEmptyTextToast();
        cancelAutoStopAndPulse();
        stopPlayback();
        resetMediaRecorderQuietly();
        deleteCacheAudioQuietly();
        releaseSpeechRecognizer();
        super.onDestroy();
    }
}
