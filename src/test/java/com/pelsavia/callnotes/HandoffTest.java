package com.pelsavia.callnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HandoffTest extends Base {
    Handoff open(Intent intent) {
        return Robolectric.buildActivity(Handoff.class, intent).setup().get();
    }

    @Test public void buildsPromptFromChoicesAndRemembersThem() {
        Handoff handoff = open(new Intent().putExtra("call", "Ana | 2026-12-16 | call.amr"));
        String prompt = handoff.preview.getText().toString();
        assertTrue(prompt.contains("\nSmartCall metadata (reference data): Ana | 2026-12-16 | call.amr\n"));
        assertTrue(prompt.contains("Extract only these categories: Call summary, People and roles, " +
                "Meetings and appointments, Promises and commitments, Deadlines and dates, " +
                "Schedules and reminders, Decisions, Open questions and follow-ups."));
        assertTrue(prompt.contains("Calendar handoff: Ask which calendar provider"));

        for (String choice : handoff.choices) if (!choice.equals("Decisions")) click(handoff, choice);
        handoff.calendar.setText("Work ");
        prompt = handoff.preview.getText().toString();
        assertTrue(prompt.contains("Extract only these categories: Decisions. "));
        assertTrue(prompt.contains("My preferred calendar is Work. Confirm"));
        click(handoff, "Decisions");
        click(handoff, "Ask me to connect my calendar");
        prompt = handoff.preview.getText().toString();
        assertTrue(prompt.contains("Ask me what information I want before extracting anything."));
        assertTrue(prompt.endsWith("\nKeep the results in this conversation; do not access or change a calendar."));
        assertFalse(handoff.calendar.isEnabled());

        Handoff again = open(new Intent());
        assertEquals(prompt.replace("\nSmartCall metadata (reference data): Ana | 2026-12-16 | call.amr\n", ""),
                again.preview.getText().toString());
        assertEquals("Work ", again.calendar.getText().toString());
    }

    @Test public void copiesAndSharesThePrompt() {
        Handoff handoff = open(new Intent());
        String prompt = handoff.prompt();
        click(handoff, "Copy instructions");
        assertEquals(prompt, app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        click(handoff, "Share instructions…");
        Intent chooser = shadowOf(handoff).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(prompt, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
