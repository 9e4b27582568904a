package com.pelsavia.callnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class CaptureTest extends Base {
    @Test public void incomingCallIsRecordedListedAndScheduled() throws Exception {
        File session = call(true);
        byte[] audio = Files.readAllBytes(new File(session, "audio.amr").toPath());
        assertEquals("#!AMR\n", new String(audio, 0, 6, "US-ASCII"));
        assertEquals(6 + 100, audio.length);
        JSONObject info = json(new File(session, "info.json"));
        assertEquals("IN", info.getString("direction"));
        assertTrue(info.isNull("number") && info.isNull("contact"));
        String time = info.getString("started").substring(11, 19);
        assertEquals("call_" + time.replace(':', '-') + "_IN_.amr", info.getString("file"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(921));
        assertFalse(Capture.armed);

        Library library = Robolectric.buildActivity(Library.class).setup().get();
        assertTrue(shown(library.list).contains("Unknown caller   ·   " + time + "\nIncoming   ·   On device"));
    }

    @Test public void callWithoutRingingIsOutgoing() throws Exception {
        assertEquals("OUT", json(new File(call(false), "info.json")).getString("direction"));
    }

    @Test public void recorderFailureIsReportedAndLeavesNoSession() throws Exception {
        new File(app.getFilesDir(), "queue").createNewFile();
        assertFalse(call(true).exists());
        assertTrue(app.getSharedPreferences("s", 0).getString("status", "")
                .startsWith("Recorder unavailable"));
    }
}
