package com.pelsavia.callnotes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.os.Looper;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    Application app;

    @Before public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Capture.armed = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on the app's threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    static List<String> shown(View view) {
        List<String> lines = new ArrayList<>();
        for (TextView t : texts(view, new ArrayList<>())) lines.add(t.getText().toString());
        return lines;
    }

    static TextView find(Activity a, String text) {
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>()))
            if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("No view shows " + text);
    }

    static void click(Activity a, String text) {
        find(a, text).performClick();
        idle();
    }

    /** A call through Capture as the phone reports it: queue/<session> with audio and info.json. */
    File call(boolean incoming) {
        ServiceController<Capture> capture = Robolectric.buildService(Capture.class).create()
                .startCommand(0, 1);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        if (incoming) shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550101");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        capture.destroy();
        return capture.get().session;
    }

    static JSONObject json(File file) throws Exception {
        return new JSONObject(Sync.read(file));
    }

    /** Runs Sync as the scheduler would and waits for jobFinished. */
    Sync sync(int id) throws InterruptedException {
        Sync sync = Robolectric.buildService(Sync.class).create().get();
        sync.onStartJob(new JobParameters(null, null, id, new PersistableBundle(), null, null, 0,
                false, false, false, null, null, null));
        await(() -> shadowOf(sync).getIsJobFinished());
        return sync;
    }
}
