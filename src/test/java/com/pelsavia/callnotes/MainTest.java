/*
 * Robolectric tests that drive the Main activity through its labelled buttons with Base's click
 * and idle, then check what the screen asked Android for: permission requests and their request
 * codes, started or stopped services, launched settings screens, dialogs, the "root" entry in the
 * "s" preferences and the status text. Each test builds a new activity through main(). status()
 * reads the status view, so every assertion sees the text left by the last click.
 */
package com.pelsavia.callnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

public class MainTest extends Base {
    /**
     * setup() runs create, start and resume, so the buttons exist before the first click.
     */
    Main main() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    String status(Main main) {
        return main.status.getText().toString();
    }

    /**
     * The trace: the click asks for permissions under code 10, and nothing starts. A code-10 reply
     * with one denial starts nothing. A code-11 reply starts nothing either. Only a code-10 reply
     * with both grants in place starts Capture, which then shows an ongoing notification and makes
     * the status read armed.
     */
    @Test public void armsOnlyOnceBothPermissionsAreGranted() {
        Main main = main();
        ShadowActivity screen = shadowOf(main);
        click(main, "Arm automatic recording");
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        assertNull(screen.getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // In the results array 0 is granted and -1 denied, and at this point only RECORD_AUDIO is
        // really granted, so the recorder must stay unstarted.
        main.onRequestPermissionsResult(10, asked.requestedPermissions, new int[]{0, -1});
        assertNull(screen.getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Both permissions are now granted, but the reply carries code 11, the optional-permission
        // code, so it must not arm the recorder.
        main.onRequestPermissionsResult(11, asked.requestedPermissions, new int[]{0, 0});
        assertNull(screen.getNextStartedService());
        main.onRequestPermissionsResult(10, asked.requestedPermissions, new int[]{0, 0});
        Intent started = screen.getNextStartedService();
        assertEquals(Capture.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the started intent, so the test builds Capture from it to
        // inspect its foreground notification.
        Capture capture = Robolectric.buildService(Capture.class, started).create()
                .startCommand(0, 1).get();
        Notification ongoing = shadowOf(capture).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        click(main, "Refresh status");
        assertTrue(status(main).startsWith("Recorder: armed\n"));

        click(main, "Stop recording and disarm");
        assertEquals(Capture.class.getName(),
                screen.getNextStoppedService().getComponent().getClassName());
        // Robolectric only records stopService, so onDestroy is called by hand to let the
        // refreshed status see the service gone.
        capture.onDestroy();
        click(main, "Refresh status");
        assertTrue(status(main).startsWith("Recorder: disarmed\n"));
    }

    @Test public void asksForOptionalPermissions() {
        Main main = main();
        click(main, "Allow optional contact and call history");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(11, asked.requestCode);
        // Index 1 is checked, so READ_CONTACTS is the second permission in the code-11 request.
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[1]);
        click(main, "Allow notification display");
        asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(12, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    }

    @Test public void accessibilityServiceIsListedWithItsDescription() throws Exception {
        Main main = main();
        click(main, "Optional accessibility settings");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
        ServiceInfo service = app.getPackageManager().getServiceInfo(
                new ComponentName(app, Access.class), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, service.permission);
        int config = service.metaData.getInt("android.accessibilityservice");
        assertEquals(R.xml.access, config);
        XmlResourceParser xml = app.getResources().getXml(config);
        // Skips the document start and any other events up to the root tag.
        while (xml.next() != XmlResourceParser.START_TAG) {}
        assertEquals("accessibility-service", xml.getName());
        // The default 0 comes back when the attribute is not a resource reference, so a literal
        // description text would fail this check.
        assertEquals(R.string.desc, xml.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "description", 0));
        assertTrue(app.getString(R.string.desc).length() > 20);
    }

    @Test public void showsFolderSyncInstructions() {
        click(main(), "Sync folder instructions");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString()
                .startsWith("Every call is exported to Downloads/PelsaVia Call Notes"));
    }

    /**
     * Assumes the dialog's view is a bare EditText, or the cast fails. idle() lets the work posted
     * by the OK button finish before the caller reads preferences or status.
     */
    void chooseRoot(Main main, String value) {
        click(main, "Choose Google Drive folder");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test public void choosesDriveFolderFromLinkOrId() {
        Main main = main();
        String id = "AbCdEfGhIj12";
        for (String link : new String[]{"https://drive.google.com/drive/folders/" + id,
                "https://drive.google.com/drive/u/0/folders/" + id + "?usp=sharing",
                "https://drive.google.com/folders/" + id + "/", " " + id + " "}) {
            app.getSharedPreferences("s", 0).edit().remove("root").apply();
            chooseRoot(main, link);
            // root was removed before each pass, so a match proves this link's own parse and not a
            // value left from the pass before. The link is the failure message.
            assertEquals(link, id, app.getSharedPreferences("s", 0).getString("root", ""));
        }
        assertTrue(status(main).endsWith("Folder saved. Connect Google Drive to enable uploads.\n"));
        // A folders path on another host is rejected, so root keeps the id from the loop and the
        // status asks for a link again.
        chooseRoot(main, "https://example.com/folders/" + id);
        assertEquals(id, app.getSharedPreferences("s", 0).getString("root", ""));
        assertTrue(status(main).endsWith("Enter a Google Drive folder link or ID.\n"));
    }

    @Test public void connectsAndPausesDrive() {
        Main main = main();
        click(main, "Connect Google Drive");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming Connect before any folder is chosen ends in the folder dialog rather than in
        // enabled uploads.
        assertEquals("Your Google Drive folder",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        chooseRoot(main, Host.drive.root);
        click(main, "Connect Google Drive");
        // AuthorizationClient.authorize returns a granted result with no resolution, so one
        // confirmation enables uploads here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(status(main).contains("Drive uploads: enabled\n"));
        assertTrue(status(main).endsWith("Drive authorized. Destination is checked before upload.\n"));
        click(main, "Pause Drive uploads");
        assertTrue(status(main).contains("Drive uploads: off\n"));
    }

    @Test public void retrySchedulesBothJobs() {
        Main main = main();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // No 921 job is pending before the click, so the later assertion proves the click
        // scheduled it.
        assertNull(jobs.getPendingJob(921));
        click(main, "Retry exports and uploads");
        assertNotNull(jobs.getPendingJob(921));
        // Job 922 must also be scheduled, and it must survive a reboot, which isPersisted shows.
        assertTrue(jobs.getPendingJob(922).isPersisted());
        // This is an exact match. With nothing armed, connected, picked or recorded, the status is
        // these four lines and nothing else.
        assertEquals("Recorder: disarmed\nDrive uploads: off\nAdditional folder: none\n" +
                "No recordings yet.\n", status(main));
    }
}
