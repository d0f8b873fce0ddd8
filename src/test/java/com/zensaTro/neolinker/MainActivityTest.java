/*
 * Drives MainActivity with intents and checks the chooser it starts after each one. Tests chain
 * steps: the inner intent taken from one chooser is fed back through run as the next input. The
 * RECURS extra marks which step comes next. The title field is shared state that run writes, so a
 * test reads it right after the run it belongs to.
 */
package com.zensaTro.neolinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String Q = "https://duckduckgo.com/?q=";
    /**
     * Holds the title of the latest chooser; a run that starts no chooser leaves it unchanged.
     */
    private String title;

    // Runs MainActivity as the phone would; returns the intent in the chooser it starts, or null.
    private Intent run(Intent in) {
        // Clears earlier toasts so that the latest-toast check only sees this run.
        ShadowToast.reset();
        Activity activity = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        assertTrue(activity.isFinishing());
        // Every run must show this exact toast last, even when no chooser is started.
        assertEquals("avoid: Open with ... \n\t\t<always>", ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) return null;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        title = chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString();
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped intent must resolve to an activity in this app, so the chain can continue.
        assertTrue(taken(inner));
        return inner;
    }

    private static boolean taken(Intent intent) {
        return !RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private static Intent send(String text, String subject) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    private static Intent view(String data, String recurs) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data)).putExtra("RECURS", recurs);
    }

    /**
     * Data is expected null for SEND steps, and recurs is compared as a plain string.
     */
    private static void assertStep(Intent step, String action, String data, String recurs) {
        assertEquals(action, step.getAction());
        assertEquals(data, step.getDataString());
        assertEquals(recurs, step.getStringExtra("RECURS"));
    }

    /**
     * The RECURS chain runs 1, 2, 4, 5 here; no step in this test carries 3.
     */
    @Test
    public void sharedLinkIsOpenedSearchedOnGibiruAndLookedUpOnVirusTotal() {
        Intent step = run(send("look https://example.com/a b", null));
        assertStep(step, Intent.ACTION_VIEW, "https://example.com/a", "1");
        assertEquals("text/plain", step.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NO_HISTORY, step.getFlags());
        assertEquals("look https://example.com/a b", title);
        assertStep(run(send("look https://example.com/a\n\tmore", null)), Intent.ACTION_VIEW, "https://example.com/a", "1");
        step = run(step);
        assertStep(step, Intent.ACTION_VIEW, Q + "https://example.com/a", "2");
        assertEquals("Search: https://example.com/a", title);
        step = run(step);
        assertStep(step, Intent.ACTION_VIEW, "https://gibiru.com/results.html?q=https://example.com/a", "4");
        step = run(step);
        // Only the host example.com reaches the VirusTotal URL; the path /a is dropped.
        assertStep(step, Intent.ACTION_VIEW, "https://www.virustotal.com/gui/domain/example.com/relations", "5");
        assertEquals("VIRUSTOTAL: example.com", title);
    }

    @Test
    public void openedLinkIsOfferedAgainThenSharedThenSearched() {
        // The title shows the decoded link ("a b"), while the data keeps %20.
        Intent step = run(view("https://example.com/a%20b", null));
        assertStep(step, Intent.ACTION_VIEW, "https://example.com/a%20b", "+");
        assertEquals("www: https://example.com/a b", title);
        step = run(step);
        assertStep(step, Intent.ACTION_SEND, null, "1");
        assertEquals("text/plain", step.getType());
        assertEquals("https://example.com/a%20b", step.getStringExtra(Intent.EXTRA_TEXT));
        // The search encodes the percent sign again, so %20 becomes %2520.
        assertStep(run(step), Intent.ACTION_VIEW, Q + "https://example.com/a%2520b", "2");
    }

    @Test
    public void sharedTextOrSubjectIsSearched() {
        // Quotes are dropped and the newline becomes a dot, while the title still shows the raw
        // text.
        assertStep(run(send("say \"hi\"\nto you", null)), Intent.ACTION_VIEW, Q + "say%20hi.to%20you", "2");
        assertEquals("Search: say \"hi\"\nto you", title);
        // Reserved characters survive a round trip through the q parameter unchanged.
        assertEquals("c++ & 50% #1?", run(send("c++ & 50% #1?", null)).getData().getQueryParameter("q"));
        // A subject takes precedence over the text when no link is present.
        assertStep(run(send("plain", "A title")), Intent.ACTION_VIEW, Q + "A%20title", "2");
        assertNull(run(send(null, null)));
        // The error toast is shown earlier in the run, since the fixed toast is asserted to be the
        // latest.
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.error)));
    }

    @Test
    public void subjectOfASharedLinkIsCarriedToTheSearch() {
        Intent step = run(send("https://example.com/a", "A title"));
        // The subject is carried in RECURS in place of "1", and the next step searches it with
        // RECURS 2.
        assertStep(step, Intent.ACTION_VIEW, "https://example.com/a", "A title");
        assertStep(run(step), Intent.ACTION_VIEW, Q + "A%20title", "2");
        assertEquals("Search: A title", title);
    }

    @Test
    public void selectedTextAndWebSearchesAreSearched() {
        Intent selected = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "some words");
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "cats");
        // Both intents must resolve within this app's manifest before their handling is tested.
        assertTrue(taken(selected) && taken(search));
        assertStep(run(selected), Intent.ACTION_VIEW, Q + "some%20words", "2");
        assertStep(run(search), Intent.ACTION_VIEW, Q + "cats", "2");
    }

    @Test
    public void stepsWithNothingToHandOnStartNothing() {
        // Neither the unknown marker "x" nor "4" on a plain link leads to a further chooser.
        assertNull(run(view("https://example.com/a", "x")));
        assertNull(run(view("https://example.com/a", "4")));
        assertNull(run(new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "a").putExtra("RECURS", "2")));
        assertNull(run(new Intent()));
    }
}
