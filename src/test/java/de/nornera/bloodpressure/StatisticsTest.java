/*
 * Tests the figures StatisticsActivity computes from the diary: totals with minimum, maximum,
 * mean, population standard deviation and a range, groups by time of day and by weekday, and the
 * slope of Sys and Dia against weight. Each test seeds entries with Diary.add, builds the activity
 * through stats() or from the menu intent, and calls Diary.idle so the background calculation has
 * filled the views before text() reads them. The period spinner's choice is stored under "Period"
 * and restored on the next start. The print item appears only when the package manager reports
 * printing and a print service is bound.
 */
package de.nornera.bloodpressure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.print.IPrintManager;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import host.PrintSpoolerShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Joins the texts of the given views with single spaces, so several figures are compared in
     * one assertion.
     */
    private static String text(Activity a, int... ids) {
        final StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() == 0 ? "" : " ").append(((TextView) a.findViewById(id)).getText());
        }
        return s.toString();
    }

    /**
     * Only VISIBLE counts as shown; GONE and INVISIBLE both give false.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * setup() runs the activity to the resumed state; Diary.idle then lets the statistics work
     * finish and fill the views.
     */
    private static StatisticsActivity stats() {
        final StatisticsActivity a = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        Diary.idle();
        return a;
    }

    /** A date daysAgo days before today at 12:00, in the diary's layout. */
    private static String daysAgo(int days) {
        // Counts back from today's local date so period filters keep the entry in or out on any
        // run; the fixed 12:00 puts every such entry in the afternoon group.
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return String.format("%04d-%02d-%02dT%02d:%02d:00", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 12, 0);
    }

    @Test
    public void analysisMenuOpensAllValuesWithTotalsGroupsAndWeightEffect() {
        Diary.add("2026-03-01T22:30:00", 120, 90, 60, 70, "");   // Sunday, night
        Diary.add("2026-03-02T05:59:00", 130, 85, 62, 71, "");   // Monday, night
        Diary.add("2026-03-02T06:00:00", 140, 80, 64, 72, "");   // Monday, morning
        Diary.add("2026-03-07T16:59:00", 150, 75, 66, 73, "");   // Saturday, afternoon
        final MainActivity main = Diary.startMain().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_analysis));
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), intent.getComponent().getClassName());
        final StatisticsActivity a = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
        Diary.idle();

        assertEquals(0, ((Spinner) a.findViewById(R.id.spnTimeSelect)).getSelectedItemPosition());
        // Minimum Sys 120, maximum Dia 90 and minimum pulse 60 all come from different rows than
        // the maxima below.
        assertEquals("120 90 60", text(a, R.id.txtMinSys, R.id.txtMaxDia, R.id.txtMinPulse));
        assertEquals("150 75 66", text(a, R.id.txtMaxSys, R.id.txtMinDia, R.id.txtMaxPulse));
        // Means: (120 + 130 + 140 + 150) / 4 = 135.0, (90 + 85 + 80 + 75) / 4 = 82.5 and (60 + 62
        // + 64 + 66) / 4 = 63.0.
        assertEquals("135.0 82.5 63.0", text(a, R.id.txtAvgSys, R.id.txtAvgDia, R.id.txtAvgPulse));
        // Population deviations: sqrt(500/4), sqrt(125/4), sqrt(20/4).
        assertEquals("11.18 5.59 2.24", text(a, R.id.txtStddevSys, R.id.txtStddevDia, R.id.txtStddevPulse));
        // The range is the mean plus and minus one deviation, rounded: 135 ± 11.18 gives 124 to
        // 146 and 82.5 ± 5.59 gives 77 to 88.
        assertEquals("124 146 77 88", text(a, R.id.txtRangeSysLow, R.id.txtRangeSysHigh,
                R.id.txtRangeDiaLow, R.id.txtRangeDiaHigh));
        // The maximum Sys of 150 gets the stage-1 colour and the mean of 135 the high-normal one.
        assertEquals(app.getColor(R.color.stage1), ((ColorDrawable) a.findViewById(R.id.txtMaxSys).getBackground()).getColor());
        assertEquals(app.getColor(R.color.highnormal), ((ColorDrawable) a.findViewById(R.id.txtAvgSys).getBackground()).getColor());

        // Hours 5 and 22 are night, 6 is morning, 16 is afternoon; nobody measured in the evening.
        assertEquals("2 120 130 125.0 87.5 61.0", text(a, R.id.txtCountNight, R.id.txtMinSysNight,
                R.id.txtMaxSysNight, R.id.txtAvgSysNight, R.id.txtAvgDiaNight, R.id.txtAvgPulseNight));
        assertEquals("1 140.0", text(a, R.id.txtCountMorning, R.id.txtAvgSysMorning));
        assertEquals("1 150", text(a, R.id.txtCountAfternoon, R.id.txtMaxSysAfternoon));
        assertFalse(shown(a, R.id.llEvening));
        // 2026-03-02 is a Monday, so the entries at 05:59 and 06:00 fall in the same weekday group
        // but in different time-of-day groups.
        assertEquals("2 130 140 135.0", text(a, R.id.txtCountMonday, R.id.txtMinSysMonday,
                R.id.txtMaxSysMonday, R.id.txtAvgSysMonday));
        assertEquals("1 120 90", text(a, R.id.txtCountSunday, R.id.txtMaxSysSunday, R.id.txtMinDiaSunday));
        assertEquals("1 150 75", text(a, R.id.txtCountSaturday, R.id.txtMinSysSaturday, R.id.txtMaxDiaSaturday));
        // Weekdays without an entry are hidden rather than shown with empty figures.
        for (int day : new int[] {R.id.llTuesday, R.id.llWednesday, R.id.llThursday, R.id.llFriday}) {
            assertFalse(shown(a, day));
        }

        // Slopes against weight: +10 mmHg Sys and -5 mmHg Dia per unit.
        assertTrue(shown(a, R.id.llEffectWeight));
        assertEquals("Sys " + app.getString(R.string.rises) + " 10.0 mmHg.", text(a, R.id.txtEffectWeightSys));
        assertEquals("Dia " + app.getString(R.string.falls) + " 5.0 mmHg.", text(a, R.id.txtEffectWeightDia));
    }

    @Test
    public void weightEffectHiddenForMissingOrEqualWeights() {
        Diary.add("2026-03-01T08:00:00", 120, 80, 60, 70, "");
        // Weight -1 marks a missing weight.
        Diary.add("2026-03-02T08:00:00", 130, 85, 60, -1, "");
        Diary.add("2026-03-03T08:00:00", 124, 82, 60, 72, "");
        StatisticsActivity a = stats();
        assertTrue(shown(a, R.id.llTotal));
        // The totals still show, but the weight effect is hidden.
        assertFalse(shown(a, R.id.llEffectWeight));

        // Clears the Diary table directly through DiaryDbHelper so the second part starts from an
        // empty diary.
        new DiaryDbHelper(app).getWritableDatabase().delete("Diary", null, null);
        Diary.add("2026-03-01T08:00:00", 120, 80, 60, 70, "");
        // With both weights 70 there is no spread in weight to fit a slope, so the effect stays
        // hidden while the totals still include both entries.
        Diary.add("2026-03-02T08:00:00", 130, 85, 60, 70, "");
        a = stats();
        assertEquals("130", text(a, R.id.txtMaxSys));
        assertFalse(shown(a, R.id.llEffectWeight));
    }

    @Test
    public void lastWeekDropsOlderEntriesAndIsRemembered() {
        Diary.add(daysAgo(2), 120, 80, 60, 70, "");
        Diary.add(daysAgo(10), 160, 100, 70, 72, "");
        final StatisticsActivity a = stats();
        assertEquals("120 160", text(a, R.id.txtMinSys, R.id.txtMaxSys));

        ((Spinner) a.findViewById(R.id.spnTimeSelect)).setSelection(4);
        Diary.idle();
        assertEquals("120 120 1", text(a, R.id.txtMinSys, R.id.txtMaxSys, R.id.txtCountAfternoon));
        // The choice is stored at once, before any restart.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("Period", 0));

        // A fresh activity restores position 4 and applies it, so only the newer entry counts
        // again.
        final StatisticsActivity again = stats();
        assertEquals(4, ((Spinner) again.findViewById(R.id.spnTimeSelect)).getSelectedItemPosition());
        assertEquals("120", text(again, R.id.txtMaxSys));
    }

    @Test
    public void emptyPeriodHidesTotalsAndWeightEffect() {
        // Both entries are older than the period chosen below, so after the switch nothing is left
        // to show.
        Diary.add(daysAgo(10), 120, 80, 60, 70, "");
        Diary.add(daysAgo(20), 160, 100, 70, 72, "");
        final StatisticsActivity a = stats();
        assertTrue(shown(a, R.id.llEffectWeight));

        ((Spinner) a.findViewById(R.id.spnTimeSelect)).setSelection(4);
        Diary.idle();
        // An empty period hides the totals, the weight effect and the time groups instead of
        // showing zeros.
        assertFalse(shown(a, R.id.llTotal));
        assertFalse(shown(a, R.id.llEffectWeight));
        assertFalse(shown(a, R.id.llAfternoon));
    }

    @Test
    public void printItemOnlyWithPrintingAndPrintsTheStatisticsOnOnePage() throws Exception {
        Diary.add("2026-03-01T08:00:00", 137, 80, 60, 70, "");
        Diary.add("2026-03-02T08:00:00", 151, 85, 60, 72, "");
        Menu menu = shadowOf(stats()).getOptionsMenu();
        // Without the printing feature the print item stays hidden.
        assertFalse(menu.findItem(R.id.action_print).isVisible());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        // Robolectric has no "print" binder; with the feature on, getSystemService would give null.
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class,
                ReflectionHelpers.createNullProxy(IPrintManager.class));
        final StatisticsActivity a = stats();
        menu = shadowOf(a).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_print).isVisible());
        // performIdentifierAction runs the print handler; its result is true when an item with
        // that id handled the action.
        assertTrue(menu.performIdentifierAction(R.id.action_print, 0));

        assertNotNull(PrintSpoolerShadow.lastOutput);
        assertEquals(1, PrintSpoolerShadow.lastPageCount);
        final String out = new String(Files.readAllBytes(PrintSpoolerShadow.lastOutput.toPath()), "UTF-8");
        // Splitting on "Page 1 " counts its occurrences, so there is exactly one page marker.
        assertEquals(out, 1, out.split("Page 1 ", -1).length - 1);
        // Both Sys values appear on lines of their own and their mean (137 + 151) / 2 = 144.0
        // appears too.
        assertTrue(out, out.contains("\n137\n") && out.contains("\n151\n") && out.contains("144.0"));

        // Statistics wider than the page (576 x 792) but not taller are scaled down to its width.
        a.findViewById(R.id.llStatistics).layout(0, 0, 1000, 500);
        assertTrue(menu.performIdentifierAction(R.id.action_print, 0));
        final String page = Files.readAllLines(PrintSpoolerShadow.lastOutput.toPath()).get(0);
        // The expected scale is 0.95 × 576 / 1000 = 0.547, written with two decimals as 0.55.
        assertEquals(String.format(Locale.ROOT, "Page 1 (576 x 792) scaled %.2f", 0.95f * 576 / 1000), page);
    }
}
