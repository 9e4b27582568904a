/*
 * Settings screen that arms and disarms the Capture recording service, requests permissions, and
 * manages two export targets: a user-picked folder tree and a Google Drive folder. All persistent
 * state lives in the "s" preferences: "tree" holds the folder URI, "root" holds the Drive folder
 * ID, "drive" is the upload switch, and "status" is the last message. note writes that message and
 * refresh renders all of it. Request codes tie the flows together: 10 is recording permissions, 71
 * is Drive consent and 72 is the folder picker, handled in onRequestPermissionsResult and
 * onActivityResult. While the screen is resumed, a main-thread poll refreshes the status every
 * second.
 */
package com.pelsavia.callnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;

public class Main extends Activity {
    LinearLayout l;
    TextView status;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second on the main looper; onResume starts the loop and onPause removes
     * it, so it only runs while the screen is visible.
     */
    final Runnable poll = new Runnable() {
        public void run() {
            if (status != null) refresh();
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Builds an authorization request for the single Drive scope; it is used when connecting.
     */
    static AuthorizationRequest request() {
        return AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(
                        new Scope("https://www.googleapis.com/auth/drive")))
                .build();
    }

    void add(String text, Runnable action) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(v -> action.run());
        l.addView(b);
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView s = new ScrollView(this);
        l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        // Raw pixel values, not dp, so the visible spacing changes with screen density.
        l.setPadding(32, 72, 32, 80);
        s.addView(l);
        setContentView(s);
        TextView title = new TextView(this);
        title.setText("SmartCall settings");
        title.setTextSize(26);
        l.addView(title);
        TextView notice = new TextView(this);
        notice.setText("Personal call archive\n\nArming starts an ongoing notification. During cellular calls, the app requests the microphone and saves AMR audio and a JSON note in Downloads/PelsaVia Call Notes. Let participants know before recording. Bluetooth may omit the other voice. Two active recorders may interfere.\n");
        l.addView(notice);
        status = new TextView(this);
        l.addView(status);
        // If either permission is missing, both are requested with code 10 and arming waits for
        // the result callback; otherwise the service starts at once.
        add("Arm automatic recording", () -> {
            String[] p = {android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.READ_PHONE_STATE};
            for (String x : p)
                if (checkSelfPermission(x) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(p, 10);
                    return;
                }
            arm();
        });
        add("Stop recording and disarm", () -> stopService(new Intent(this, Capture.class)));
        // Results for codes 11 and 12 only trigger a status refresh; nothing else depends on them
        // here.
        add("Allow optional contact and call history", () -> requestPermissions(
                new String[]{android.Manifest.permission.READ_CALL_LOG,
                        android.Manifest.permission.READ_CONTACTS}, 11));
        // POST_NOTIFICATIONS became a runtime permission in API 33, so the button is only offered
        // there.
        if (Build.VERSION.SDK_INT >= 33)
            add("Allow notification display", () -> requestPermissions(
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 12));
        add("Optional accessibility settings", () -> startActivity(
                new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        // Result code 72; the persistable flag lets onActivityResult keep access to the tree
        // across restarts.
        add("Select a shared sync folder", () -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 72));
        add("Sync folder instructions", () -> new AlertDialog.Builder(this)
                .setTitle("Folder sync")
                .setMessage("Every call is exported to Downloads/PelsaVia Call Notes in a dated folder. In your folder-sync app, map that folder for one-way upload to Drive, OneDrive or Dropbox. Or select a writable subfolder using the system picker to export an additional verified copy. A cloud app must support folder selection or local-folder sync. External tools control their own upload status.")
                .setPositiveButton("OK", null).show());
        add("Stop additional folder exports", () -> {
            // The URI is read before the key is removed so its grant can still be released; a
            // failed release is ignored and the preference stays cleared.
            String t = getSharedPreferences("s", MODE_PRIVATE).getString("tree", "");
            getSharedPreferences("s", MODE_PRIVATE).edit().remove("tree").apply();
            if (!t.isEmpty()) try {
                getContentResolver().releasePersistableUriPermission(Uri.parse(t),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {}
            refresh();
        });
        add("Choose Google Drive folder", this::chooseRoot);
        add("Connect Google Drive", () -> new AlertDialog.Builder(this)
                .setTitle("Authorize Google Drive?")
                .setMessage("Use the account with access to your chosen Drive folder. Google requests Drive access to read the existing folder and write verified audio and contact metadata into it. Local saving works without this.")
                .setPositiveButton("Continue", (d, w) -> connect())
                .setNegativeButton("Cancel", null).show());
        add("Retry exports and uploads", () -> {
            Sync.schedule(this, true); refresh();
        });
        // Only clears the switch; the saved root is kept, and connecting again sets it back on.
        add("Pause Drive uploads", () -> {
            getSharedPreferences("s", MODE_PRIVATE).edit().putBoolean("drive", false).apply();
            refresh();
        });
        add("Refresh status", this::refresh);
        refresh();
    }

    void arm() {
        // A failure to start the service is shown as the status message instead of crashing.
        try { startForegroundService(new Intent(this, Capture.class)); }
        catch (Exception e) { note(e.toString()); }
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // For code 10, permission state is re-queried rather than read from r; arming happens only
        // if both are granted.
        if (code == 10 && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) arm();
        refresh();
    }

    void chooseRoot() {
        EditText e = new EditText(this);
        e.setSingleLine();
        e.setHint("Drive folder link or ID");
        e.setText(getSharedPreferences("s", MODE_PRIVATE).getString("root", ""));
        new AlertDialog.Builder(this)
                .setTitle("Your Google Drive folder")
                .setView(e)
                .setPositiveButton("Save", (d, w) -> {
                    // Accepts a full link or a bare ID: a link with the folders/ path, with or
                    // without the drive/u/N/ part, loses that prefix, and anything after the first
                    // '/', '?' or '#' is cut off; a bare ID is only affected by that cut.
                    String id = e.getText().toString().trim()
                            .replaceFirst("^https://drive[.]google[.]com/(?:drive/(?:u/[0-9]+/)?)?folders/", "")
                            .split("[/?#]", 2)[0];
                    String message;
                    // Valid IDs are 10 to 200 letters, digits, '_' or '-'; anything else leaves
                    // the saved root untouched.
                    if (!id.matches("[A-Za-z0-9_-]{10,200}"))
                        message = "Enter a Google Drive folder link or ID.";
                    else {
                        // A new folder turns uploads off, so Drive must be authorized again before
                        // anything uploads to it.
                        getSharedPreferences("s", MODE_PRIVATE).edit()
                                .putString("root", id)
                                .putBoolean("drive", false).apply();
                        message = "Folder saved. Connect Google Drive to enable uploads.";
                    }
                    note(message);
                })
                .setNegativeButton("Cancel", null).show();
    }

    void connect() {
        // "root" is written only after a valid ID is saved, so without one the user is sent to the
        // folder dialog first.
        if (!getSharedPreferences("s", MODE_PRIVATE).contains("root")) { chooseRoot(); return; }
        Identity.getAuthorizationClient(this).authorize(request())
                .addOnFailureListener(e -> note("Drive authorization: " + e.getMessage()))
                .addOnSuccessListener(r -> {
                    // With a resolution, consent UI is launched and the outcome arrives in
                    // onActivityResult with code 71; without one, access is already granted.
                    if (r.hasResolution()) {
                        try { startIntentSenderForResult(
                                r.getPendingIntent().getIntentSender(), 71, null, 0, 0, 0); }
                        catch (Exception e) { note(e.toString()); }
                    } else connected();
                });
    }

    @Override public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        String message = null;
        // Folder-picker results are handled here; any other result except a successful code 71
        // returns silently, so a cancelled dialog leaves the status unchanged.
        if (code == 72 && result == RESULT_OK && data != null && data.getData() != null) {
            try {
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getSharedPreferences("s", MODE_PRIVATE).edit()
                        .putString("tree", data.getData().toString()).apply();
                Sync.schedule(this, true);
                message = "Shared folder selected.";
            } catch (Exception e) {
                message = "Folder permission unavailable: " + e.getMessage();
            }
        } else if (code != 71 || result != RESULT_OK) return;
        else try {
            // Throws when the intent does not carry a valid authorization, which sends the
            // exception text to the status instead of enabling uploads.
            Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data);
            connected();
            return;
        } catch (Exception e) { message = e.toString(); }
        note(message);
    }

    /**
     * Shared end point of both authorization paths: enables uploads, records the message and
     * schedules a sync.
     */
    void connected() {
        getSharedPreferences("s", MODE_PRIVATE).edit().putBoolean("drive", true).apply();
        note("Drive authorized. Destination is checked before upload.");
        Sync.schedule(this, true);
    }

    /**
     * The message is saved, so it survives restarts; until one exists, refresh shows "No
     * recordings yet.".
     */
    void note(String m) {
        getSharedPreferences("s", MODE_PRIVATE).edit().putString("status", m).apply();
        refresh();
    }

    /**
     * For the extra folder only the decoded last path segment of the tree URI is shown, e.g.
     * "primary%3AMusic%2FCalls" displays as "primary:Music/Calls".
     */
    void refresh() {
        SharedPreferences p = getSharedPreferences("s", MODE_PRIVATE);
        status.setText("Recorder: " + (Capture.armed ? "armed" : "disarmed") + "\nDrive uploads: " +
                (p.getBoolean("drive", false) ? "enabled" : "off") + "\nAdditional folder: " +
                (p.contains("tree") ? Uri.decode(Uri.parse(p.getString("tree", "")).getLastPathSegment())
                        : "none") + "\n" + p.getString("status", "No recordings yet.") + "\n");
    }

    @Override protected void onPause() { ui.removeCallbacks(poll); super.onPause(); }
    /**
     * Running poll immediately refreshes the status and schedules the next tick a second later.
     */
    @Override protected void onResume() { super.onResume(); poll.run(); }
}
