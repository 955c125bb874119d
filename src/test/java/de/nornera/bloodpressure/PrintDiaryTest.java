/*
 * Prints the diary from MainActivity's menu and reads the text that host.PrintSpoolerShadow
 * records for the job: the page count and output file, a "Page n (w x h)" line per page, the title
 * with the stored user name, the column header, then one line per field of each entry. The second
 * test shows the print item is disabled while the diary is empty.
 */
package de.nornera.bloodpressure;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import host.PrintSpoolerShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintDiaryTest {

    @Test
    public void diaryPrintsNewestFirstOn66RowPagesWithTheNameInTheTitle() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("UserName", "Anna").commit();
        for (int day = 1; day <= 70; day++) {
            // For day d the month is 1 + (d - 1) / 28 and the day 1 + (d - 1) % 28, so day 70
            // falls on 2026-03-14 and day 69 on 2026-03-13; Sys is 120 + d % 10, giving 120 for
            // day 70 and 129 for day 69.
            Diary.add(String.format("2026-%02d-%02dT08:00:00", 1 + (day - 1) / 28, 1 + (day - 1) % 28), 120 + day % 10, 80, 60,
                    day == 70 ? -1 : 70.25, day == 70 ? "last" : "");
        }
        final MainActivity main = Diary.startMain().get();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_print).isEnabled());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_print));

        assertEquals(2, PrintSpoolerShadow.lastPageCount);
        final List<String> lines = Files.readAllLines(PrintSpoolerShadow.lastOutput.toPath());
        assertEquals("Page 1 (576 x 792)", lines.get(0));
        assertEquals(main.getString(R.string.app_name) + " for Anna", lines.get(1));
        assertEquals(Arrays.asList("Date", "Sys", "Dia", "Pulse", "Weight", "Comment"), lines.subList(2, 8));
        // The newest entry (day 70, 14.03.26) first, its weight blank and its comment last.
        assertEquals(Arrays.asList("14.03.26 08:00", "120", "80", "60", "last"), lines.subList(8, 13));
        // The weight 70.25 prints with one decimal as 70.3, and an empty comment adds no line, so
        // every entry takes five lines.
        assertEquals(Arrays.asList("13.03.26 08:00", "129", "80", "60", "70.3"), lines.subList(13, 18));
        final int page2 = lines.indexOf("Page 2 (576 x 792)");
        // Page 1 has its page line, the title and six header lines, 8 in all, followed by 66
        // entries of five lines each: 8 + 330 = 338.
        assertEquals(8 + 66 * 5, page2);
        // Page 2 holds the 4 oldest entries after its title and header.
        assertEquals(page2 + 1 + 7 + 4 * 5, lines.size());
        assertEquals("01.01.26 08:00", lines.get(lines.size() - 5));
    }

    @Test
    public void printIsDisabledWithoutEntries() {
        final MainActivity main = Diary.startMain().get();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_print).isEnabled());
    }
}
