/*
 * Checks device-dependent behaviour of MainActivity and NewEntryActivity under Robolectric. On an
 * older SDK level, a refused storage permission must be explained, stored in preferences and
 * reflected in the menu. On a TV, a visible menu button must open a popup menu and the entry
 * fields must get focusable backgrounds. Tests that lower SDK_INT rely on restoreSdk to raise it
 * again.
 */
package de.nornera.bloodpressure;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * SDK_INT is a static field shared by every test in the process, so it is set back to 35 after
     * each test.
     */
    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Answers the system's permission request as a user who refuses. */
    private static void refuse(MainActivity main) {
        // Runs the queued main-looper work first, so the permission request started by the
        // activity is recorded before it is fetched.
        Diary.idle();
        final ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Robolectric models the system permission prompt as an activity started for result with
        // this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        // Delivers a denied result for WRITE_EXTERNAL_STORAGE, as if the user had pressed deny in
        // the prompt.
        shadowOf(main).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void belowAndroid13StoragePermissionIsAskedAndARefusalIsExplainedAndRemembered() {
        // Level 30 is below Android 13, where the app still asks for storage permission when it
        // starts.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        final MainActivity main = Diary.startMain().get();
        refuse(main);

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.nostoragepermission), shadowOf(dialog).getMessage().toString());
        // The refusal is stored under PermStorageDeclined, which is what lets the next start skip
        // the prompt.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("PermStorageDeclined", false));
        final Menu menu = shadowOf(main).getOptionsMenu();
        // Import stays disabled while write permission is refused.
        assertFalse(menu.findItem(R.id.action_import).isEnabled());

        // The next start does not ask again, but the menu item does.
        final MainActivity next = Diary.startMain().get();
        Diary.idle();
        // Null shows that the second start sent no permission request of its own.
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.action_get_permissions).isVisible());
        // The permission menu item asks again even though the refusal was remembered.
        assertTrue(shadowOf(next).clickMenuItem(R.id.action_get_permissions));
        refuse(next);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The television qualifier sets the UI mode type to TV for this test only.
     */
    @Test
    @Config(qualifiers = "television")
    public void tvShowsTheMenuButtonWhoseMenuIsAPopupAndGivesEntryFieldsFocusableBackgrounds() {
        final MainActivity main = Diary.startMain().get();
        final View menuButton = main.findViewById(R.id.imgButtonMenu);
        // On TV the menu button must be visible.
        assertEquals(View.VISIBLE, menuButton.getVisibility());

        menuButton.performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        // Print and theme selection must be hidden in the TV popup.
        assertFalse(popup.getMenu().findItem(R.id.action_print).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.action_selecttheme).isVisible());
        // Calls the popup's listener directly, as a click on the legend item would, and expects
        // the legend dialog to open.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_legend));
        assertEquals(main.getString(R.string.legend), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        main.findViewById(R.id.imgButtonAdd).performClick();
        // Robolectric only records the started intent, so a fresh NewEntryActivity is built from
        // it.
        final NewEntryActivity entry = org.robolectric.Robolectric.buildActivity(NewEntryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // getCreatedFromResId tells which drawable the background was inflated from.
        assertEquals(R.drawable.button2, shadowOf(entry.findViewById(R.id.btnSaveEntryId).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.textbkg, shadowOf(entry.findViewById(R.id.txtDate).getBackground()).getCreatedFromResId());
        // The time field must take focus, so that it can be reached without touch.
        assertTrue(entry.findViewById(R.id.txtTime).isFocusable());
    }
}
