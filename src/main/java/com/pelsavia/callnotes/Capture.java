package com.pelsavia.callnotes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The armed recorder. While it runs it follows the call state: a call that rang before going
 * off-hook is "IN", else "OUT". Off-hook records the microphone as AMR into queue/<session>, and
 * back to idle info.json is written beside the audio and Sync is scheduled.
 */
public class Capture extends Service {
    static volatile boolean armed;
    TelephonyManager phone;
    MediaRecorder recorder;
    File session;
    String direction;
    long start;
    boolean rang;
    final PhoneStateListener listener = new PhoneStateListener() {
        @Override public void onCallStateChanged(int state, String number) {
            if (state == TelephonyManager.CALL_STATE_RINGING) rang = true;
            else if (state == TelephonyManager.CALL_STATE_OFFHOOK) record(rang ? "IN" : "OUT");
            else { finish(); rang = false; }
        }
    };

    static void write(File file, String text) throws Exception {
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static String format(String pattern, long ms) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("capture", "Call recorder",
                NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "capture")
                .setSmallIcon(R.mipmap.smartcall)
                .setContentTitle("Call recorder armed")
                .setContentText("Cellular calls are recorded as AMR audio.")
                .setOngoing(true).build());
        if (phone == null) {
            phone = getSystemService(TelephonyManager.class);
            phone.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        armed = true;
        return START_STICKY;
    }

    void record(String way) {
        if (recorder != null) return;
        start = System.currentTimeMillis();
        direction = way;
        session = new File(new File(getFilesDir(), "queue"), format("yyyyMMdd-HHmmss-SSS", start));
        try {
            session.mkdirs();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(new File(session, "audio.amr").getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            if (recorder != null) recorder.release();
            recorder = null;
            File[] left = session.listFiles();
            if (left != null) for (File f : left) f.delete();
            session.delete();
            getSharedPreferences("s", MODE_PRIVATE).edit()
                    .putString("status", "Recorder unavailable: " + e.getMessage()).apply();
        }
    }

    void finish() {
        if (recorder == null) return;
        long end = System.currentTimeMillis();
        try {
            recorder.stop();
            String time = format("HH-mm-ss", start);
            write(new File(session, "info.json"), new JSONObject()
                    .put("file", "call_" + time + "_" + direction + "_.amr")
                    .put("day", format("yyyy-MM-dd", start))
                    .put("started", format("yyyy-MM-dd'T'HH:mm:ss", start))
                    .put("direction", direction)
                    .put("start_ms", start).put("end_ms", end)
                    .put("contact", JSONObject.NULL).put("number", JSONObject.NULL).toString(2));
            Sync.schedule(this, true);
        } catch (Exception e) {
            getSharedPreferences("s", MODE_PRIVATE).edit()
                    .putString("status", "Recording failed: " + e.getMessage()).apply();
        } finally {
            recorder.release();
            recorder = null;
        }
    }

    @Override public void onDestroy() {
        if (phone != null) phone.listen(listener, PhoneStateListener.LISTEN_NONE);
        finish();
        armed = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
