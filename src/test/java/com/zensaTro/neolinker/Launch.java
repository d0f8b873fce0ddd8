/*
 * Runs MainActivity under Robolectric as a manual harness and prints what it did rather than
 * asserting anything. System properties become an Intent. The activity is built and taken through
 * setup, then the queue of activities it started is drained and each one is printed as a chooser.
 * The toasts it showed are printed last.
 */
package com.zensaTro.neolinker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

// The start: Robolectric stands for the phone. Builds the intent a phone would deliver from
// -Daction -Dtext -Dsubject -Dselected -Dquery -Drecurs -Ddata -Dtype, runs MainActivity with it
// and prints each chooser it starts, the toasts, and whether it finished.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Intent intent = new Intent();
        // Only the suffix is given on the command line, so -Daction=SEND becomes
        // android.intent.action.SEND. With no property the intent keeps no action.
        if (System.getProperty("action") != null)
            intent.setAction("android.intent.action." + System.getProperty("action"));
        put(intent, Intent.EXTRA_TEXT, "text");
        put(intent, Intent.EXTRA_SUBJECT, "subject");
        put(intent, Intent.EXTRA_PROCESS_TEXT, "selected");
        put(intent, "query", "query");
        put(intent, "RECURS", "recurs");
        String data = System.getProperty("data");
        // A missing -Ddata passes a null Uri instead of parsing, and a missing -Dtype leaves the
        // type null.
        intent.setDataAndType(data == null ? null : Uri.parse(data), System.getProperty("type"));

        // setup() runs the lifecycle through create, start and resume, so whatever the activity
        // does on launch has already happened here.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent it returns, so the loop ends once the queue is
        // empty.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Each started intent is expected to be a chooser that wraps the real intent in
            // EXTRA_INTENT.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("chooser: " + started.getCharSequenceExtra(Intent.EXTRA_TITLE));
            System.out.println("  " + inner.getAction() + " data=" + inner.getDataString() + " type=" + inner.getType()
                    + " RECURS=" + inner.getStringExtra("RECURS") + " text=" + inner.getStringExtra(Intent.EXTRA_TEXT)
                    + " taken by this app: " + !app.getPackageManager().queryIntentActivities(inner, 0).isEmpty());
        }
        for (Toast toast : shadowOf(app).getShownToasts())
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        System.out.println("finished: " + activity.isFinishing());
    }

    /**
     * Adds the extra only when the property is set, so an absent property leaves the extra absent
     * rather than null.
     */
    private static void put(Intent intent, String name, String property) {
        if (System.getProperty(property) != null)
            intent.putExtra(name, System.getProperty(property));
    }
}
