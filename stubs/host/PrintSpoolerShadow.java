/*
 * Stand-in for Android's print spooler, a host part that Robolectric does not have: there
 * PrintManager.print() returns null and never calls the adapter. This shadow runs the adapter
 * handed to print() as a spooler does: onStart, onLayout with an A4 page, onWrite of all pages
 * into a file, onFinish. It is not the app's code; the tests load it through robolectric.properties.
 */
package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class PrintSpoolerShadow {
    /** The file that the last print job wrote, or null when its layout or write failed. */
    public static File lastOutput;
    /** The page count that the last layout reported. */
    public static int lastPageCount;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        lastOutput = null;
        // The attributes passed to print() are ignored: every job is laid out on this fixed A4,
        // 300 dpi, margin-free page, where Android's spooler starts from the caller's attributes.
        final PrintAttributes page = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        final PrintDocumentInfo[] layout = new PrintDocumentInfo[1];
        final boolean[] written = new boolean[1];
        // All adapter callbacks run synchronously inside print(), before it returns, while
        // Android's spooler calls them later, after print() has returned.
        adapter.onStart();
        adapter.onLayout(null, page, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                layout[0] = info;
            }
        }, new Bundle());
        final File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), printJobName + ".pdf");
        if (layout[0] != null) {
            lastPageCount = layout[0].getPageCount();
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                written[0] = true;
                            }
                        });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        adapter.onFinish();
        lastOutput = written[0] ? out : null;
        // Android returns a PrintJob for the queued job; this stub always gives null.
        return null;
    }
}
