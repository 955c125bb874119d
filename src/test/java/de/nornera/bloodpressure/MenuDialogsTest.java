/*
 * Exercises MainActivity's menu dialogs: settings, theme choice, the colour legend and the link to
 * the developer page. openDialog clicks a menu item and returns the content view of the newest
 * AlertDialog; save presses its neutral button, which stores the choice, then idles the looper.
 * Results are read back from the default SharedPreferences and from a second MainActivity start,
 * because the list reads these settings when it starts.
 */
package de.nornera.bloodpressure;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuDialogsTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * clickMenuItem returns whether the item was handled; the assertion fails early if the item no
     * longer exists or is ignored.
     */
    private static ViewGroup openDialog(MainActivity main, int item) {
        assertTrue(shadowOf(main).clickMenuItem(item));
        return (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void save() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Diary.idle();
    }

    @Test
    public void settingsAreSavedAndShownOnTheNextStart() {
        final MainActivity main = Diary.startMain().get();
        // The settings view is addressed by child position: the weight group at 1, the column
        // group at 4 and the name field at 6, so a reordered layout breaks these casts.
        final ViewGroup layout = (ViewGroup) openDialog(main, R.id.action_settings).getChildAt(0);
        final RadioGroup weight = (RadioGroup) layout.getChildAt(1);
        final RadioGroup column = (RadioGroup) layout.getChildAt(4);
        // The first button of each group is checked by default.
        assertTrue(((RadioButton) weight.getChildAt(0)).isChecked());
        assertTrue(((RadioButton) column.getChildAt(0)).isChecked());

        ((RadioButton) weight.getChildAt(1)).setChecked(true);
        ((RadioButton) column.getChildAt(1)).setChecked(true);
        ((EditText) layout.getChildAt(6)).setText("Anna");
        save();

        // Choosing the second button of a group stores the value 2.
        assertEquals(2, prefs.getInt("Unit", 0));
        assertEquals(2, prefs.getInt("PrefCol", 0));
        assertEquals("Anna", prefs.getString("UserName", ""));
        final MainActivity next = Diary.startMain().get();
        // The stored column choice shows as the pulse-pressure header on the next start.
        assertEquals(next.getString(R.string.pp), ((TextView) next.findViewById(R.id.txtColWeight)).getText().toString());
        // The next start reads the weight setting back: weight is optional now.
        assertEquals(2, MainActivity.unit);
    }

    @Test
    public void themeChangeIsStoredWithItsHintAndColoursTheNextStartDark() {
        Diary.add("2026-03-01T08:00:00", 185, 70, 60, 70, "");
        final MainActivity main = Diary.startMain().get();
        final RadioGroup group = (RadioGroup) openDialog(main, R.id.action_selecttheme).getChildAt(0);
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());

        // Saving with the default light theme still selected stores nothing new and shows no
        // toast.
        save();
        assertNull(ShadowToast.getLatestToast());
        openDialog(main, R.id.action_selecttheme);
        // The reopened dialog has a fresh view, so its radio group is read again rather than
        // reused.
        final RadioGroup again = (RadioGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        ((RadioButton) again.getChildAt(1)).setChecked(true);
        save();

        // Switching to the dark theme shows a hint toast and stores DarkTheme as true.
        assertEquals(main.getString(R.string.themehint), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("DarkTheme", false));
        final View row = Diary.rows(Diary.startMain().get()).get(0);
        // On the next start the list uses the dark palette: Sys 185 gets the dark stage-3 colour.
        assertEquals(main.getColor(R.color.stage3_d), ((ColorDrawable) row.findViewById(R.id.txtSys).getBackground()).getColor());
    }

    @Test
    public void legendShowsTheBandsInTheirColours() {
        final MainActivity main = Diary.startMain().get();
        final ViewGroup legend = openDialog(main, R.id.action_legend);

        // The legend fills its text and background colours in code, so the test reads them from
        // the shown view.
        assertEquals("45-64", ((TextView) legend.findViewById(R.id.txtPPNormal)).getText().toString());
        assertEquals("90 \u25B2", ((TextView) legend.findViewById(R.id.txtPPElevated3)).getText().toString());
        assertEquals(main.getColor(R.color.optimal), ((ColorDrawable) legend.findViewById(R.id.llLegend2).getBackground()).getColor());
        assertEquals(main.getColor(R.color.highnormal), ((ColorDrawable) legend.findViewById(R.id.llLegend4).getBackground()).getColor());
        assertEquals(main.getColor(R.color.stage1), ((ColorDrawable) legend.findViewById(R.id.llLegend10).getBackground()).getColor());
    }

    @Test
    public void developerPageOpensInABrowser() {
        final MainActivity main = Diary.startMain().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_nornera));

        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the scheme and a non-empty host are checked, not the page address itself.
        assertEquals("https", intent.getData().getScheme());
        assertFalse(intent.getData().getHost().isEmpty());
    }
}
