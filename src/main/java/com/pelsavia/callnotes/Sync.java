/*
 * Moves queued recorded-call sessions out of app-private storage. Each is exported to Downloads,
 * optionally mirrored to a user-chosen folder, and, when Drive is on, uploaded, checked and then
 * deleted locally. schedule registers a periodic job (922) and can add a one-shot job (921). Both
 * run onStartJob, which walks every session directory under files/queue on a worker thread while
 * holding a static lock. process writes an enriched metadata.json once, exports both files, then
 * does the Drive steps. Progress and failures are written to the "status" preference through note.
 */
package com.pelsavia.callnotes;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Sync extends JobService {
  /**
   * Static, so runs of either job in this process take turns over the queue instead of exporting
   * the same session twice.
   */
  static final Object lock = new Object();
  /**
   * Id of the job the system stopped, or -1 for none; volatile because onStopJob writes it while
   * the worker thread reads it.
   */
  volatile int cancelled = -1;
  /**
   * Reads the whole file as UTF-8 text; used for JSON and for stored URI strings.
   */
  static String read(File file) throws Exception {
    return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
  }
  /**
   * Example: schedule(ctx, true) with nothing pending queues the 15-minute periodic job plus one
   * run 4 to 15 seconds later.
   */
  static void schedule(Context ctx, boolean immediate) {
    JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
    ComponentName component = new ComponentName(ctx, Sync.class);
    // Scheduling an existing id replaces it, so checking first keeps repeated calls from
    // restarting the periodic interval.
    if (scheduler.getPendingJob(922) == null) {
      scheduler.schedule(new JobInfo.Builder(922, component).setPeriodic(15L * 60 * 1000)
        .setPersisted(true).build());
    }
    // The one-shot job is scheduled on every call, replacing any one-shot still pending.
    if (immediate) {
      scheduler.schedule(new JobInfo.Builder(921, component)
        .setMinimumLatency(4000).setOverrideDeadline(15000).build());
    }
  }
  /**
   * Returning true keeps the job alive until the worker thread calls jobFinished.
   */
  @Override public boolean onStartJob(JobParameters params) {
    // Clears a stop left over from an earlier run of this instance.
    cancelled = -1;
    new Thread(() -> {
      boolean retry = false;
      synchronized (lock) {
        try {
          File queue = new File(getFilesDir(), "queue");
          // A missing or unreadable queue gives null, and the job then finishes with nothing to do
          // and no retry.
          File[] sessions = queue.listFiles(File::isDirectory);
          if (sessions != null) for (File session : sessions) {
            // Checked only between sessions; a session already in process runs to the end.
            if (cancelled == params.getJobId()) break;
            // A session without audio is skipped without a retry.
            if (!new File(session, "audio.amr").exists()) continue;
            // One failing session does not stop the rest; the status keeps only the last failure
            // text.
            try { process(session); }
            catch (Exception failed) {
              retry = true;
              note("Saved locally; retry pending. " + failed.getClass().getSimpleName() + ": " +
                failed.getMessage());
            }
          }
        } catch (Exception failed) {
          retry = true;
          note("Export error: " + failed.getMessage());
        }
      }
      // Only the one-shot job asks the scheduler to retry
      jobFinished(params, retry && params.getJobId() == 921);
    }, "CallNotesExport").start();
    return true;
  }
  /**
   * Returning true asks the system to reschedule; the worker stops before its next session.
   */
  @Override public boolean onStopJob(JobParameters params) {
    cancelled = params.getJobId();
    return true;
  }
  /**
   * Only the latest message is kept; apply saves it asynchronously.
   */
  void note(String text) {
    getSharedPreferences("s", MODE_PRIVATE).edit().putString("status", text).apply();
  }
  /**
   * Adds number and contact only when exactly one call-log row fits the recording; metadata_match
   * records which outcome was reached.
   */
  void enrich(JSONObject call) throws Exception {
    call.put("metadata_match", "unknown");
    if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) !=
      PackageManager.PERMISSION_GRANTED) return;

    long origin = call.getLong("start_ms");
    long end = call.getLong("end_ms");
    int type = call.getString("direction").equals("IN") ?
      CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE;
    String[] columns = {
      CallLog.Calls.NUMBER,
      CallLog.Calls.CACHED_NAME,
      CallLog.Calls.DATE,
      CallLog.Calls.DURATION,
      CallLog.Calls.TYPE
    };
    String selection = CallLog.Calls.DATE + " >= ? AND " +
      CallLog.Calls.DATE + " <= ? AND " + CallLog.Calls.TYPE + " = ?";
    // Window runs from 3 minutes before the recording start to 3 seconds after; for example,
    // start_ms 1,000,000 searches dates 820,000 to 1,003,000.
    String[] arguments = {
      String.valueOf(origin - 180_000),
      String.valueOf(origin + 3_000),
      String.valueOf(type)
    };
    int matches = 0;
    String number = null;
    String cachedName = null;
    try (Cursor rows = getContentResolver().query(CallLog.Calls.CONTENT_URI, columns,
      selection, arguments, CallLog.Calls.DATE + " DESC")) {
      while (rows != null && rows.moveToNext()) {
        // Indexes follow the order of the columns array.
        long date = rows.getLong(2);
        // The log stores seconds; converted to milliseconds to compare with the recorded interval.
        long duration = rows.getLong(3) * 1000L;
        // The logged duration must roughly fit the recorded interval
        long intervalDifference = Math.abs(duration - (end - origin));
        // Tolerance grows with how far the entry began before recording, with a 10-second minimum.
        // Example: entry 30 s early, recording 60 s, logged 95 s: difference 35,000, tolerance
        // 35,000, so it matches.
        long plausibleLag = Math.max(10_000L, origin - date + 5_000L);
        // Zero-length entries are never counted.
        if (duration <= 0 || intervalDifference > plausibleLag) continue;
        matches++;
        // Values from the last match are kept but used only if there was exactly one.
        number = rows.getString(0);
        cachedName = rows.getString(1);
      }
    }
    // No candidate, or several ambiguous ones, leaves metadata_match as "unknown".
    if (matches != 1) return;
    // Empty numbers and those starting with "-" are not stored.
    if (number != null && !number.isEmpty() && !number.startsWith("-")) {
      call.put("number", number);
      // Contacts are searched only when the log has no name and contacts permission is granted.
      if ((cachedName == null || cachedName.isEmpty()) &&
        checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED) {
        Uri lookup = Uri.withAppendedPath(
          ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
          Uri.encode(number));
        try (Cursor names = getContentResolver().query(
          lookup, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
          null, null, null)) {
          // A name is taken only when the lookup returns exactly one contact.
          if (names != null && names.getCount() == 1 && names.moveToFirst())
            cachedName = names.getString(0);
        }
      }
    }
    if (cachedName != null && !cachedName.isEmpty()) {
      call.put("contact", cachedName);
    }
    // Set even when the single match carried no usable number or name.
    call.put("metadata_match",
      "single compatible call-log entry; contact label is not speaker identification");
  }
  /**
   * Publishes source under Downloads/PelsaVia Call Notes/<day>/ and returns its URI. The URI is
   * kept in "<source name>.uri" in the session folder so later runs reuse that entry instead of
   * adding duplicates.
   */
  Uri export(File privateFolder, File source, String name, String day, String mime)
    throws Exception {
    ContentResolver resolver = getContentResolver();
    File recorded = new File(privateFolder, source.getName() + ".uri");
    Uri existing = recorded.exists() ? Uri.parse(read(recorded)) : null;
    // Identical content means an earlier run already wrote it; only the pending flag is cleared. A
    // deleted entry throws FileNotFoundException and falls through to writing.
    if (existing != null) try (InputStream input = resolver.openInputStream(existing)) {
      if (input != null && Drive.md5(input).equals(Drive.md5(new FileInputStream(source)))) {
        ContentValues settled = new ContentValues();
        settled.put(MediaStore.Downloads.IS_PENDING, 0);
        resolver.update(existing, settled, null, null);
        return existing;
      }
    } catch (FileNotFoundException ignored) {
    }
    // A published copy that differs from ours was changed by someone else
    if (existing != null) {
      try (Cursor owned = resolver.query(existing,
        new String[]{MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
        // Finished (not pending) but different means it was edited after publishing. The throw
        // leaves both copies and marks the session for retry.
        if (owned != null && owned.moveToFirst() && owned.getInt(0) == 0)
          throw new IOException("Export was edited; keeping all copies");
      }
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
      Environment.DIRECTORY_DOWNLOADS + "/PelsaVia Call Notes/" + day + "/");
    Uri destination;
    // A pending entry stays hidden from other apps until it is cleared after the checksum check.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    // A leftover pending entry is overwritten. Otherwise a new one is inserted and its URI
    // recorded before copying, so an interrupted copy is found again next run.
    if (existing != null && !missing(resolver, existing))
      destination = existing;
    else {
      destination = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (destination == null) throw new IOException("No Downloads destination");
      Capture.write(recorded, destination.toString());
    }
    // "wt" truncates, so a shorter rewrite leaves no trailing old bytes.
    try (OutputStream target = resolver.openOutputStream(destination, "wt");
      InputStream input = new FileInputStream(source)) {
      byte[] buffer = new byte[32768]; int count;
      while ((count = input.read(buffer)) != -1) target.write(buffer, 0, count);
    }
    // Reads the published bytes back before clearing pending.
    if (!Drive.md5(resolver.openInputStream(destination))
      .equals(Drive.md5(new FileInputStream(source))))
      throw new IOException("Export checksum mismatch");
    ContentValues settled = new ContentValues();
    settled.put(MediaStore.MediaColumns.IS_PENDING, 0);
    resolver.update(destination, settled, null, null);
    return destination;
  }
  static boolean missing(ContentResolver resolver, Uri item) {
    try (Cursor found = resolver.query(item, new String[]{MediaStore.MediaColumns._ID},
      null, null, null)) {
      // A null cursor or zero rows both count as missing.
      return found == null || !found.moveToFirst();
    }
  }

  /**
   * Steps run in a fixed order: metadata, Downloads export, optional mirror, Drive upload and
   * check, receipt, then deletion. Any throw leaves the session folder for the next run.
   */
  void process(File privateFolder) throws Exception {
    File audio = new File(privateFolder, "audio.amr");
    File infoFile = new File(privateFolder, "info.json");
    File metadataFile = new File(privateFolder, "metadata.json");
    JSONObject call = new JSONObject(read(infoFile));
    // Written once, so every retry exports and uploads the same metadata bytes.
    if (!metadataFile.exists()) {
      try { enrich(call); }
      catch (RuntimeException unavailable) {
        call.put("metadata_match", "call history unavailable");
      }
      call.put("amr_md5", Drive.md5(new FileInputStream(audio)));
      Capture.write(metadataFile, call.toString(2));
    }
    String day = call.getString("day");
    String recording = call.getString("file");
    // Drops the last four characters; for example "call_1.amr" becomes "call_1.json".
    String metadataName = recording.substring(0, recording.length() - 4) + ".json";
    Uri publicAudio = export(privateFolder, audio, recording, day, "audio/amr");
    Uri publicMetadata = export(privateFolder, metadataFile, metadataName, day, "application/json");
    // An empty "tree" means no mirror folder has been chosen.
    String tree = getSharedPreferences("s", MODE_PRIVATE).getString("tree", "");
    if (!tree.isEmpty()) Folder.mirror(this, Uri.parse(tree), day, recording, audio,
      metadataName, metadataFile);
    if (!getSharedPreferences("s", MODE_PRIVATE).getBoolean("drive", false)) {
      note("Saved in Downloads/PelsaVia Call Notes/" + day + ". Drive is off.");
      return;
    }
    // Blocks the worker for up to 45 seconds; a timeout or failure throws and the session is
    // retried.
    AuthorizationResult grant = Tasks.await(
      Identity.getAuthorizationClient(this).authorize(Main.request()),
      45, TimeUnit.SECONDS);
    // A resolution needs user interaction, which a background job cannot give.
    if (grant.hasResolution() || grant.getAccessToken() == null)
      throw new IOException("Open the app and connect Drive");
    Drive drive = new Drive(grant.getAccessToken());
    // The parent folder is the queue directory shared by all sessions.
    String drivePath = drive.day(privateFolder.getParentFile(), day,
      getSharedPreferences("s", MODE_PRIVATE).getString("root", ""));
    JSONObject audioDrive = drive.send(privateFolder, audio,
      drivePath, recording, "audio/amr");
    JSONObject metaDrive = drive.send(privateFolder, metadataFile,
      drivePath, metadataName, "application/json");
    String audioMd5 = Drive.md5(new FileInputStream(audio));
    String metaMd5 = Drive.md5(new FileInputStream(metadataFile));
    // Each uploaded file is fetched back and checked against folder, name, MD5 and size.
    Drive.verify(drive.get(audioDrive.getString("id")), drivePath, recording,
      audioMd5, audio.length());
    Drive.verify(drive.get(metaDrive.getString("id")), drivePath, metadataName,
      metaMd5, metadataFile.length());
    // The public copies are deleted below, so they must still match what Drive holds.
    if (!audioMd5.equals(Drive.md5(getContentResolver().openInputStream(publicAudio))) ||
      !metaMd5.equals(Drive.md5(getContentResolver().openInputStream(publicMetadata))))
      throw new IOException("Public copy changed; cleanup skipped");
    // The receipt outlives the session folder, keeping the call metadata, Drive responses and
    // verification time.
    File receiptFolder = new File(getFilesDir(), "receipts");
    receiptFolder.mkdirs();
    Capture.write(new File(receiptFolder, privateFolder.getName() + ".json"),
      new JSONObject().put("call", new JSONObject(read(metadataFile)))
        .put("audio", audioDrive).put("metadata", metaDrive)
        .put("verified_ms", System.currentTimeMillis()).toString());
    // Read again, so turning Drive off during an upload keeps the local copies.
    if (!getSharedPreferences("s", MODE_PRIVATE).getBoolean("drive", false)) return;
    getContentResolver().delete(publicAudio, null, null);
    getContentResolver().delete(publicMetadata, null, null);
    // If the audio stays, the session is picked up again on the next run.
    if (!audio.delete()) throw new IOException("Verified but private audio cleanup failed");
    // Removes the remaining files, such as info.json, metadata.json and the stored .uri files, so
    // the folder itself can be deleted.
    for (File leftover : privateFolder.listFiles())
      if (leftover.isFile()) leftover.delete();
    privateFolder.delete();
    note("Verified audio and metadata in Drive. Local copies released.");
  }
}
