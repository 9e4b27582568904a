/*
 * Robolectric tests of what Sync does with a session recorded by Base.call. Sync copies audio.amr
 * and metadata.json into Downloads/PelsaVia Call Notes/<day>, fills number and contact from a
 * single compatible call-log row, mirrors into a picked documents folder, uploads to the Drive
 * server in Host.drive, and Library then plays the upload back. Each test seeds the call log,
 * preferences or Drive state, runs job 921 through sync, and reads the results back through
 * MediaStore, files, the "s" status string and Host.drive's maps.
 */
package com.pelsavia.callnotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Tree;

public class SyncTest extends Base {
    /**
     * DATE is in epoch milliseconds and DURATION in seconds, as CallLog defines them.
     */
    void log(long date, long seconds, int type, String number, String name) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.DATE, date);
        row.put(CallLog.Calls.DURATION, seconds);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.CACHED_NAME, name);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /** Downloads items as "relative path + name" to their bytes' URI. */
    List<String> downloads() {
        List<String> found = new ArrayList<>();
        try (Cursor rows = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            // Items come in the provider's query order, and the tests rely on the audio coming
            // before its JSON.
            while (rows.moveToNext()) found.add(rows.getString(1) + rows.getString(2) + "=" +
                    ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getLong(0)));
        }
        return found;
    }

    byte[] read(String item) throws Exception {
        // Takes the part after "=" in a downloads() item. The URIs built there carry no "=", so
        // index 1 is the whole URI.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(item.split("=")[1]))) {
            return in.readAllBytes();
        }
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    String status() {
        return app.getSharedPreferences("s", 0).getString("status", "");
    }

    @Test public void exportsCallWithItsCallLogMatchToDownloads() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS);
        File session = call(true);
        JSONObject info = json(new File(session, "info.json"));
        long start = info.getLong("start_ms");
        // A 32 s row that starts 30 s before start_ms overlaps the recording. Its empty cached
        // name means "Ana Ruiz" can only come from the contacts row inserted below.
        log(start - 30_000, 32, CallLog.Calls.INCOMING_TYPE, "5550101", "");
        ContentValues contact = new ContentValues();
        contact.put("number", "5550101");
        contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Ana Ruiz");
        app.getContentResolver().insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contact);
        sync(921);

        String day = info.getString("day"), name = info.getString("file");
        String folder = "Download/PelsaVia Call Notes/" + day + "/";
        List<String> items = downloads();
        // There are exactly two items: the audio first, then its JSON twin, whose name swaps .amr
        // for .json.
        assertEquals(2, items.size());
        assertTrue(items.get(0).startsWith(folder + name + "="));
        assertArrayEquals(bytes(new File(session, "audio.amr")), read(items.get(0)));
        assertTrue(items.get(1).startsWith(folder + name.replace(".amr", ".json") + "="));
        assertArrayEquals(bytes(new File(session, "metadata.json")), read(items.get(1)));
        JSONObject metadata = new JSONObject(new String(read(items.get(1)), "UTF-8"));
        assertEquals("5550101", metadata.getString("number"));
        assertEquals("Ana Ruiz", metadata.getString("contact"));
        assertTrue(metadata.getString("metadata_match").startsWith("single compatible"));
        assertEquals("Saved in Downloads/PelsaVia Call Notes/" + day + ". Drive is off.", status());
    }

    @Test public void callLogMatchNeedsThePermissionAndOneCompatibleRow() throws Exception {
        Sync sync = Robolectric.buildService(Sync.class).create().get();
        // An outgoing call from 1,000,000 to 1,060,000 ms, 60 s long. Only row 204 fits: 201 is
        // incoming, 202 starts 190 s early, and 203 lasts 300 s. Row 204 starts 5 s early and
        // lasts 62 s.
        String call = "{direction: 'OUT', start_ms: 1000000, end_ms: 1060000}";
        log(990_000, 60, CallLog.Calls.INCOMING_TYPE, "201", "In");
        log(810_000, 60, CallLog.Calls.OUTGOING_TYPE, "202", "Early");
        log(995_000, 300, CallLog.Calls.OUTGOING_TYPE, "203", "Longer");
        log(995_000, 62, CallLog.Calls.OUTGOING_TYPE, "204", "Bo");
        JSONObject result = new JSONObject(call);
        // Without READ_CALL_LOG no row is used, so the match stays unknown and no number is added.
        sync.enrich(result);
        assertEquals("unknown", result.getString("metadata_match"));
        assertFalse(result.has("number"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        result = new JSONObject(call);
        sync.enrich(result);
        assertEquals("204", result.getString("number"));
        assertEquals("Bo", result.getString("contact"));

        // Row 205 also fits, starting 1 s early and lasting 60 s. With two candidates the match is
        // ambiguous, so neither the number nor the contact is filled in.
        log(999_000, 60, CallLog.Calls.OUTGOING_TYPE, "205", "Cy");
        result = new JSONObject(call);
        sync.enrich(result);
        assertEquals("unknown", result.getString("metadata_match"));
        assertFalse(result.has("number") || result.has("contact"));
    }

    @Test public void retryReusesDownloadsItemsAndKeepsAnEditedCopy() throws Exception {
        File session = call(false);
        sync(921);
        List<String> first = downloads();
        sync(921);
        // A second sync leaves the same items and URIs, so a retry reuses what it exported and
        // adds no copies.
        assertEquals(first, downloads());
        // Mode "wt" truncates the first export and writes different bytes, as an edit by the user
        // would.
        try (OutputStream out = app.getContentResolver().openOutputStream(
                Uri.parse(first.get(0).split("=")[1]), "wt")) {
            out.write("edited".getBytes());
        }
        // The sync sees that the export no longer matches, asks to be rescheduled and leaves both
        // the edited item and the session's audio in place.
        assertTrue(shadowOf(sync(921)).getIsRescheduleNeeded());
        assertEquals("Saved locally; retry pending. IOException: Export was edited; keeping all copies",
                status());
        assertEquals(first, downloads());
        assertTrue(new File(session, "audio.amr").exists());
    }

    @Test public void mirrorsIntoTheSelectedFolderUntilStopped() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, "Select a shared sync folder");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Returning Tree.picked() as the tree result plays the user choosing the Calls folder.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Tree.picked()));
        assertTrue(main.status.getText().toString().contains("Additional folder: Calls\n"));

        File session = call(true);
        JSONObject info = json(new File(session, "info.json"));
        // Two syncs still leave exactly two files in the day folder, so mirroring does not
        // duplicate them.
        sync(921);
        sync(921);
        File day = new File(Tree.folder, info.getString("day"));
        String name = info.getString("file");
        assertEquals(2, day.list().length);
        assertArrayEquals(bytes(new File(session, "audio.amr")), bytes(new File(day, name)));
        assertArrayEquals(bytes(new File(session, "metadata.json")),
                bytes(new File(day, name.replace(".amr", ".json"))));

        click(main, "Stop additional folder exports");
        assertTrue(main.status.getText().toString().contains("Additional folder: none\n"));
        // Once exports are stopped, a new call's sync adds nothing to that folder, and the count
        // stays 2.
        call(false);
        sync(921);
        assertEquals(2, day.list().length);
    }

    /**
     * Sets root and the drive switch directly in the "s" preferences, without going through Main's
     * dialogs.
     */
    void driveOn(String root) {
        app.getSharedPreferences("s", 0).edit().putString("root", root).putBoolean("drive", true).apply();
    }

    @Test public void uploadsToDriveThenPlaysTheVerifiedDownload() throws Exception {
        driveOn(Host.drive.root);
        File session = call(true);
        JSONObject info = json(new File(session, "info.json"));
        byte[] audio = bytes(new File(session, "audio.amr"));
        sync(921);
        // A verified upload removes the session directory and leaves no item in Downloads.
        assertEquals("Verified audio and metadata in Drive. Local copies released.", status());
        assertFalse(session.exists());
        assertEquals(0, downloads().size());
        // The receipt holds the Drive file made for the audio. Its first parent is a folder named
        // after the call's day, and that folder sits under the chosen root.
        JSONObject receipt = json(new File(app.getFilesDir(), "receipts/" + session.getName() + ".json"));
        JSONObject uploaded = receipt.getJSONObject("audio");
        JSONObject day = Host.drive.files.get(uploaded.getJSONArray("parents").getString(0));
        assertEquals(info.getString("day"), day.getString("name"));
        assertEquals(Host.drive.root, day.getJSONArray("parents").getString(0));
        assertArrayEquals(audio, Host.drive.content.get(uploaded.getString("id")));
        assertEquals(info.getString("file"), uploaded.getString("name"));

        Library library = Robolectric.buildActivity(Library.class).setup().get();
        // The row label joins the caller, characters 11 to 18 of started, the direction and the
        // source, with spaced middle dots between them.
        click(library, "Unknown caller   ·   " + info.getString("started").substring(11, 19) +
                "\nIncoming   ·   Google Drive");
        // The Drive fetch ends asynchronously, so the test waits for the clock to read Ready
        // before comparing bytes.
        await(() -> "Ready".equals(library.clock.getText().toString()));
        assertArrayEquals(audio, bytes(library.current));

        library.current.delete();
        // Deleting the cached copy forces a new download. The server's bytes change, but the
        // md5Checksum stored at upload still describes the original, so the download fails its
        // check.
        Host.drive.content.put(uploaded.getString("id"), "other bytes".getBytes());
        library.select(library.selected);
        await(() -> library.clock.getText().toString().startsWith("Unavailable"));
        assertEquals("Unavailable: Checksum mismatch", library.clock.getText().toString());
    }

    @Test public void driveFailuresKeepLocalCopiesAndRetryReusesUploads() throws Exception {
        File session = call(false);
        // The server holds no MissingFolder42 and answers 404, so the job asks to be rescheduled.
        driveOn("MissingFolder42");
        assertTrue(shadowOf(sync(921)).getIsRescheduleNeeded());
        assertTrue(status().contains("IOException: Drive 404"));
        // Trashing the root gives its own message, while the session audio and both Downloads
        // items stay as the fallback.
        Host.drive.files.get(Host.drive.root).put("trashed", true);
        driveOn(Host.drive.root);
        sync(921);
        assertTrue(status().endsWith("The chosen Drive folder is missing or in the trash"));
        assertTrue(new File(session, "audio.amr").exists());
        assertEquals(2, downloads().size());

        Host.drive.files.get(Host.drive.root).put("trashed", false);
        File receipts = new File(app.getFilesDir(), "receipts");
        // A plain file named receipts blocks the receipts directory. The uploads succeed, but the
        // receipt cannot be written, so the run stays pending.
        receipts.createNewFile();
        sync(921);
        assertTrue(status().startsWith("Saved locally; retry pending."));
        Map<String, JSONObject> files = Host.drive.files;
        // Four Drive entries: the root, the day folder, the audio and its metadata.
        assertEquals(4, files.size());
        receipts.delete();
        sync(921);
        assertEquals("Verified audio and metadata in Drive. Local copies released.", status());
        // Still four after the successful retry, so the earlier uploads and the day folder were
        // reused, not created again.
        assertEquals(4, files.size());
    }
}
