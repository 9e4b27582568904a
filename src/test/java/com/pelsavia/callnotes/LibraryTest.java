package com.pelsavia.callnotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import host.Tree;

public class LibraryTest extends Base {
    static final byte[] AMR = "#!AMR\n||||||||||".getBytes();
    static final String ANA = "Ana   ·   10:00:00\nOutgoing   ·   On device";

    /** A finished call in the queue, as Capture leaves it. */
    File session(String id, String direction, String day, String time, long start, String contact,
            String number) throws Exception {
        File folder = new File(app.getFilesDir(), "queue/" + id);
        folder.mkdirs();
        Files.write(new File(folder, "audio.amr").toPath(), AMR);
        Capture.write(new File(folder, "info.json"), new JSONObject()
                .put("file", "call_" + time.replace(':', '-') + "_" + direction + "_.amr")
                .put("day", day).put("started", day + "T" + time).put("direction", direction)
                .put("start_ms", start).put("end_ms", start + 1000)
                .put("contact", contact == null ? JSONObject.NULL : contact)
                .put("number", number == null ? JSONObject.NULL : number).toString());
        return folder;
    }

    Library open() {
        return Robolectric.buildActivity(Library.class).setup().get();
    }

    Library playing() throws Exception {
        session("b", "OUT", "2026-12-16", "10:00:00", 200, "Ana", null);
        Library library = open();
        click(library, ANA);
        await(() -> "Ready".equals(library.clock.getText().toString()));
        return library;
    }

    @Test public void listsNewestFirstWithSearchAndFilters() throws Exception {
        Library library = open();
        assertEquals(List.of("Your finished calls appear here. Use Settings & sync to arm " +
                "recording, or open an existing AMR."), shown(library.list));
        session("a", "IN", "2026-12-15", "09:00:00", 100, null, "5550101");
        session("b", "OUT", "2026-12-16", "10:00:00", 200, "Ana", null);
        new File(app.getFilesDir(), "receipts").mkdirs();
        Capture.write(new File(app.getFilesDir(), "receipts/c.json"), new JSONObject()
                .put("call", new JSONObject("{file: 'call_08-00-00_IN_.amr', day: '2026-12-14', " +
                        "started: '2026-12-14T08:00:00', direction: 'IN', start_ms: 50, number: '5550177'}"))
                .put("audio", new JSONObject("{id: 'x1', name: 'call_08-00-00_IN_.amr'}")).toString());
        click(library, "Refresh");
        assertEquals(List.of("2026-12-16", ANA, "2026-12-15",
                "5550101   ·   09:00:00\nIncoming   ·   On device", "2026-12-14",
                "5550177   ·   08:00:00\nIncoming   ·   Google Drive"), shown(library.list));
        assertEquals("   3 recordings", library.count.getText().toString());

        for (String term : new String[]{"0101", "2026-12-15", "CALL_09"}) {
            library.search.setText(term);
            assertEquals(term, "2026-12-15", shown(library.list).get(0));
            assertEquals(term, 2, shown(library.list).size());
        }
        library.search.setText("nobody");
        assertEquals(List.of("No matching calls."), shown(library.list));
        library.search.setText("");

        app.getSharedPreferences("stars", 0).edit().putBoolean("b", true).apply();
        click(library, "All calls");
        assertEquals(List.of("2026-12-16", "★  " + ANA), shown(library.list));
        click(library, "Starred");
        assertEquals(4, shown(library.list).size());
        click(library, "Incoming");
        assertEquals(List.of("2026-12-16", "★  " + ANA), shown(library.list));
        click(library, "Outgoing");
        assertEquals(6, shown(library.list).size());
    }

    @Test public void playsWithSkipsOptionsAndStar() throws Exception {
        Library library = playing();
        click(library, "Play / pause");
        assertTrue(library.player.isPlaying());
        click(library, "Play / pause");
        click(library, "−10s");
        assertEquals(0, library.player.getCurrentPosition());
        click(library, "+10s");
        assertEquals(10000, library.player.getCurrentPosition());
        library.player.seekTo(55000);
        idle();
        click(library, "+10s");
        assertEquals(60000, library.player.getCurrentPosition());

        click(library, "Star");
        click(library, "Unstar");
        assertEquals(ANA, shown(library.list).get(1));
        click(library, "Star");
        assertTrue(shown(library.list).contains("★  " + ANA));
        await(() -> library.player != null);

        option(library, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

        assertEquals(1.5f, library.player.getPlaybackParams().getSpeed(), 0);
        assertTrue(!library.player.isPlaying());
        option(library, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(6, library.gain);
        option(library, 2);
        assertTrue(library.player.isLooping());
        assertEquals("Repeat on", ShadowToast.getTextOfLatestToast());
        option(library, 3);
        assertNull(library.player);
        assertEquals(0, library.panel.getChildCount());
    }

    static void option(Library library, int item) {
        click(library, "⋯");
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(item);
        idle();
    }

    @Test public void sendsAndSavesTheSelectedCall() throws Exception {
        Library library = playing();
        click(library, "Send AMR");
        await(() -> shadowOf(library).peekNextStartedActivity() != null);
        Intent send = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelsavia.callnotes.share", shared.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(AMR, in.readAllBytes());
        }

        click(library, "Save as…");
        Intent create = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("call_10-00-00_OUT_.amr", create.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(Tree.folder, "copy.amr");
        Files.write(chosen.toPath(), "older and longer content".getBytes());
        shadowOf(library).receiveResult(create, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(Tree.AUTHORITY, "Calls/copy.amr")));
        await(() -> "AMR exported".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(AMR, Files.readAllBytes(chosen.toPath()));
    }

    Uri download(String name, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/");
        Uri item = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(item)) {
            out.write(bytes);
        }
        return item;
    }

    @Test public void importsAnAmrFileAndRefusesOthers() throws Exception {
        Library library = open();
        click(library, "Open AMR");
        Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(download("notes.amr", "plain text".getBytes())));
        assertEquals("Select an AMR audio file", ShadowToast.getTextOfLatestToast());
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(download("call_14-05-09_IN_.amr", AMR)));
        assertEquals(Arrays.asList("Date unknown",
                "Unknown caller   ·   14:05:09\nIncoming   ·   On device"), shown(library.list));
        await(() -> "Ready".equals(library.clock.getText().toString()));
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(download("call_09-30-00_out_.amr", AMR)));
        assertTrue(shown(library.list).contains(
                "Unknown caller   ·   09:30:00\nOutgoing   ·   On device"));
        await(() -> "Ready".equals(library.clock.getText().toString()));
    }

    @Test public void opensSettingsAndHandoffWithTheSelectedCall() throws Exception {
        Library library = playing();
        click(library, "Settings & sync");
        assertEquals(Main.class.getName(),
                shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        click(library, "AI handoff");
        Intent handoff = shadowOf(library).getNextStartedActivity();
        assertEquals(Handoff.class.getName(), handoff.getComponent().getClassName());
        assertEquals("Ana | 2026-12-16  ·  10:00:00  ·  Outgoing | call_10-00-00_OUT_.amr",
                handoff.getStringExtra("call"));
    }
}
