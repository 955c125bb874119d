/*
 * Starts the app without a device. main runs this class through JUnit, and the Robolectric runner
 * supplies the Android framework. launch resolves the launcher activity by intent and drives it
 * through its setup lifecycle. It then prints the title, the entry count and one line per diary
 * row to standard output. rowText flattens a row view into that line, and the exit code tells
 * whether the run succeeded.
 */
package de.nornera.bloodpressure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start under Robolectric, Android's host here: plays the launcher's part by looking up the
 * app's MAIN/LAUNCHER activity and starting it, then prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Failures are printed with their stack traces and turn into exit code 1, so a calling
        // script can tell a failed start from a good one.
        final Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; if the app declares no launcher activity, get(0) throws and the
        // run fails.
        final ResolveInfo launcherEntry = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        // Makes the intent explicit, so the activity receives the same intent it was resolved
        // from.
        intent.setClassName(launcherEntry.activityInfo.packageName, launcherEntry.activityInfo.name);
        // setup drives create, start, post-create, resume and visible, so the views exist before
        // they are read.
        final Activity activity = Robolectric.buildActivity(Class.forName(launcherEntry.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();

        System.out.println(activity.getTitle());
        System.out.println(activity.getString(R.string.entries) + " " + ((TextView) activity.findViewById(R.id.txtEntryCnt)).getText());
        final ListView list = activity.findViewById(R.id.lstDiary);
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter inflate and bind each row afresh.
            System.out.println(rowText(list.getAdapter().getView(i, null, list)));
        }
    }

    private static String rowText(View view) {
        // Text views that are hidden or gone give an empty string and so add nothing to the line.
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        final StringBuilder text = new StringBuilder();
        // Every leaf view of a row must be a TextView, since any other view is cast to ViewGroup
        // here.
        final ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            final String part = rowText(group.getChildAt(i));
            if (!part.isEmpty()) {
                // Non-empty parts are joined by two spaces: the parts "11.02.26 07:30" and "125"
                // give "11.02.26 07:30  125".
                text.append(text.length() == 0 ? "" : "  ").append(part);
            }
        }
        return text.toString();
    }
}
