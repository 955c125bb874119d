/*
 * Answers questions about the running device from its configuration and package manager, and
 * offers small shared helpers: a date stamp, opening a web page, an access-denied dialog,
 * text-field setup and a tolerant double comparison. requestPermission and the nested
 * PermissionFragment work as a pair. The fragment, which has no view, is added to the activity and
 * asks for external storage write access when it is created. It then reports a refusal to the
 * given PermissionCallback and removes itself once answered. The context given to
 * requestPermission must be an Activity, because it is cast to one.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import de.nornera.bloodpressure.R;

/**
 * Device checks and small helpers shared by the activities and tasks.
 */
public class DeviceUtils {

    /**
     * Address that showDeveloperPage opens in a viewer app.
     */
    private static final String DEVELOPER_PAGE = "https://www.nornera.de";

    /**
     * Masks uiMode down to its type bits, so night-mode bits do not disturb the TV and watch
     * comparisons below.
     */
    private static int uiModeType(Context context) {
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
    }

    public static boolean isTv(Context context) {
        return uiModeType(context) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isWatch(Context context) {
        return uiModeType(context) == Configuration.UI_MODE_TYPE_WATCH;
    }

    /**
     * True only when the configuration reports no touchscreen at all.
     */
    public static boolean isKeyboardOnly(Context context) {
        return context.getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
    }

    /**
     * Below KitKat Watch the first test fails, so this always returns false there; from that level
     * on it is true only when the system lacks the printing feature.
     */
    public static boolean isPrintUnavailable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PRINTING);
    }

    /**
     * Today's date as yyyy-MM-dd, for the names of the exported files.
     */
    public static String getDateString() {
        // A new formatter on every call, in the default time zone; for example 5 January 2026
        // gives 2026-01-05.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static void showDeveloperPage(Context context) {
        // Any failure to start a viewer, such as no app handling the link, shows the no_app toast
        // instead of crashing.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_PAGE)));
        } catch (Exception e) {
            Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the storage permission through a fragment without a view, which receives the
     * answer in place of the activity and tells callback when the user refuses.
     */
    public static void requestPermission(Context context, int permission, PermissionCallback callback) {
        // The number given as permission is used as the request code and is also the value handed
        // back to the callback.
        final PermissionFragment fragment = new PermissionFragment();
        fragment.permission = permission;
        fragment.callback = callback;
        ((Activity) context).getFragmentManager().beginTransaction().add(fragment, "permission").commit();
    }

    /**
     * Exists only from the request until the answer arrives, then takes itself out of the fragment
     * manager.
     */
    public static class PermissionFragment extends Fragment {
        int permission;
        PermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only WRITE_EXTERNAL_STORAGE is ever requested here; the permission field only
            // supplies the request code.
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result array, as when the request is cancelled, counts as a refusal.
            final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!granted && callback != null) {
                callback.onPermissionDenied(permission);
            }
            // Removes itself after every answer, granted or not, so a later request adds a fresh
            // fragment.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Sets up a free-text field: sentences capitalised, wrapping over several lines, and a Done
     * key that closes the keyboard.
     */
    public static void configureEditText(final EditText editText) {
        // The raw input type sets only the keyboard flags; with the two lines below, the field
        // still wraps its text while the keyboard offers Done.
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // No horizontal scrolling and no line limit let long text wrap over as many lines as it
        // needs.
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(Integer.MAX_VALUE);
        editText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                // Returning false leaves every other action to the default handling.
                return false;
            }
            final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
            // Returning true marks the Done action as handled after the keyboard is hidden and
            // focus is cleared.
            return true;
        });
    }

    public static void showAccessDenied(Context context, String path) {
        // The refused path goes on its own line under the message, so the user sees which location
        // was denied.
        new AlertDialog.Builder(context)
                .setTitle(R.string.access_denied)
                .setMessage(context.getString(R.string.access_denied_msg) + "\n" + path)
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * Two values count as equal when they differ by less than 0.00001: 80.5 and 80.500001 are
     * equal, but 80.5 and 80.5001 are not.
     */
    public static boolean doubleEquals(double a, double b) {
        return Math.abs(a - b) < 0.00001;
    }
}
