/*
 * Renders either the diary table or the on-screen statistics view into a PDF for the Android print
 * framework. In table mode (mode 1) the constructor opens the database, counts the entries and
 * keeps a newest-first cursor. onLayout turns that count into pages of 66 rows and creates a fresh
 * PDF document sized to the chosen paper. onWrite draws only the requested pages and streams the
 * result to the printer's file descriptor, and onFinish closes the cursor and database. Any other
 * mode prints one page holding the statistics view, scaled down if it does not fit.
 */
package de.nornera.bloodpressure;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import util.DeviceUtils;

/**
 * Print adapter for the diary table or the statistics view.
 */
public class DiaryPrintAdapter extends PrintDocumentAdapter {
    private Context context;
    /**
     * 1 selects the diary table; any other value prints the statistics view of the Activity passed
     * as context.
     */
    private int mode;
    private int pageCount;
    /**
     * Created anew in each onLayout and closed and nulled at the end of each onWrite, so every
     * onWrite needs an onLayout before it.
     */
    private PdfDocument pdfDocument;
    /**
     * Page size in PDF points, set in onLayout and used both for the page info and for the row
     * unit in drawPage.
     */
    private int pageHeight, pageWidth;
    private String personName;
    /**
     * Counted once in the constructor; the page count and the per-page row limit both depend on it
     * matching the cursor's rows.
     */
    private int recordCount;
    /**
     * Positioned by absolute row in drawPage, so pages can be drawn in any order or skipped.
     */
    private Cursor cursor;
    private SQLiteDatabase db;

    /**
     * In table mode the database stays open from here until onFinish. personName must not be null,
     * because drawPage calls equals on it.
     */
    DiaryPrintAdapter(Context ctx, int printMode, String personName) {
        context = ctx;
        mode = printMode;
        this.personName = personName;

        if (mode == 1) {
            DiaryDbHelper db_helper = new DiaryDbHelper(context);
            db = db_helper.getReadableDatabase();

            recordCount = DiaryDbHelper.countEntries(db);
            cursor = db.rawQuery("SELECT * FROM Diary ORDER BY Date DESC;", null);
        }
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {

        if (mode == 1) {
            // Must match the 66 rows per page used in drawPage. For example, 132 records give 131
            // / 66 + 1 = 2 pages, and 0 records give 1 page.
            this.pageCount = (recordCount - 1) / 66 + 1;
        } else {
            this.pageCount = 1;
        }
        this.pdfDocument = new PrintedPdfDocument(context, newAttributes);
        // Mils are thousandths of an inch and a PDF point is 1/72 inch; the integer division drops
        // the fraction of an inch first, so a height of 11690 mils gives 11 * 72 = 792 points.
        this.pageHeight = newAttributes.getMediaSize().getHeightMils() / 1000 * 72;
        this.pageWidth = newAttributes.getMediaSize().getWidthMils() / 1000 * 72;

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        if (pageCount > 0) {
            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder("blood.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pageCount)
                    .build();
            // Passing true reports the layout as changed, so the framework asks for fresh content
            // through onWrite.
            callback.onLayoutFinished(info, true);
        } else {
            callback.onLayoutFailed("Page count is zero.");
        }
    }

    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        // Page indices are zero-based, as in PageRange; pages that were not requested are never
        // added to the document.
        for (int i = 0; i < pageCount; i++) {
            if (containsPage(pageRanges, i)) {

                // The page number is the index in the full document, not in the written subset.
                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();

                PdfDocument.Page page = pdfDocument.startPage(newPage);

                // Checked after each startPage, so a cancel discards the partial document and
                // nothing is written.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }

                drawPage(page, i);
                pdfDocument.finishPage(page);
            }
        }

        try {
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            pdfDocument.close();
            pdfDocument = null;
        }
        // Reports the requested ranges as written, because exactly those pages were added above.
        callback.onWriteFinished(pageRanges);
    }

    @Override
    public void onFinish() {
        // The print job is done, so the cursor and database opened in the constructor are closed.
        if (mode == 1) {
            cursor.close();
            db.close();
        }
    }

    private void drawPage(PdfDocument.Page page, int page_num) {
        int unit;

        if (mode == 1) {
            // The page height is split into 70 units: title at 2, column header at 4 and data rows
            // at 5 through 70, which is 66 rows. For example, 792 points give a unit of 11.
            unit = pageHeight / 70;

            Canvas canvas = page.getCanvas();

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            paint.setTextSize((int) (1.5 * unit));

            String title = context.getString(R.string.app_name);
            if (!personName.equals("")) {
                title += " " + context.getString(R.string.fuer) + " " + personName;
            }
            canvas.drawText(title, 2 * unit, 2 * unit, paint);

            paint.setTextSize(unit);

            // print head line
            canvas.drawText(context.getString(R.string.date), 2 * unit, 4 * unit, paint);
            // Column x positions (2, 12, 15, 18, 22 and 26 units) are shared with the data rows
            // below, so they must change together.
            canvas.drawText("Sys", 12 * unit, 4 * unit, paint);
            canvas.drawText("Dia", 15 * unit, 4 * unit, paint);
            canvas.drawText(context.getString(R.string.pulse), 18 * unit, 4 * unit, paint);
            canvas.drawText(context.getString(R.string.weight), 22 * unit, 4 * unit, paint);
            canvas.drawText(context.getString(R.string.comment), 26 * unit, 4 * unit, paint);

            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            int skipped = page_num * 66; // rows of data per page will be 66
            // Moves to the first record of this page; page 1 starts at row 66.
            cursor.moveToPosition(skipped);

            // Stops after 66 rows or at the last record. For example, with 70 records page 1 draws
            // offsets 0 to 3, which are records 66 to 69.
            for (int line_offset = 0; line_offset <= 65 && skipped + line_offset + 1 <= recordCount; line_offset++) {
                String dateString = cursor.getString(1);
                String comment = cursor.getString(6);
                // Picks characters of the stored date text by fixed position and reorders them as
                // day.month.two-digit-year hour:minute, so the column must hold at least 16
                // characters laid out as year-month-day then time.
                String printString = dateString.substring(8, 10) + "." +
                        dateString.substring(5, 7) + "." +
                        dateString.substring(2, 4) + " " +
                        dateString.substring(11, 13) + ":" +
                        dateString.substring(14, 16);
                canvas.drawText(printString, 2 * unit, (5 + line_offset) * unit, paint);
                canvas.drawText(String.valueOf(cursor.getInt(2)), 12 * unit, (5 + line_offset) * unit, paint);
                canvas.drawText(String.valueOf(cursor.getInt(3)), 15 * unit, (5 + line_offset) * unit, paint);
                canvas.drawText(String.valueOf(cursor.getInt(4)), 18 * unit, (5 + line_offset) * unit, paint);
                // A weight of -1 is left blank.
                if (!DeviceUtils.doubleEquals(cursor.getDouble(5),-1)) {
                    // %.1f follows the default locale, which may use a decimal comma; the replace
                    // forces a dot.
                    canvas.drawText(String.format("%.1f", cursor.getDouble(5)).replace(",", "."), 22 * unit, (5 + line_offset) * unit, paint);
                }
                if (comment != null) {
                    canvas.drawText(comment, 26 * unit, (5 + line_offset) * unit, paint);
                }
                cursor.moveToNext();
            }
        } else {
        Canvas canvas = page.getCanvas();

        int canvasHeight = canvas.getHeight();
        int canvasWidth = canvas.getWidth();
        // Requires the context to be the Activity showing the statistics layout; the view is drawn
        // at its current on-screen size.
        View v = ((Activity) context).findViewById(R.id.llStatistics);
        int viewHeight = v.getHeight();
        int viewWidth = v.getWidth();

        // If the view fits, it is centred unscaled. If it is too tall or too wide, it is scaled to
        // 95% of the fitting ratio.
        if (canvasWidth >= viewWidth){
            if (canvasHeight >= viewHeight) {
                canvas.translate((canvasWidth - viewWidth)/2f, (canvasHeight - viewHeight)/2f);
            } else {
                // scale down to fit the height
                float factor = 0.95f * (canvasHeight / (float)viewHeight);
                canvas.scale(factor, factor);
                // translate runs after scale, so the offsets are given in scaled units and are
                // divided by the factor.
                canvas.translate((canvasWidth - viewWidth * factor) / 2f / factor, (canvasHeight - viewHeight * factor) / 2f / factor);
            }
        } else {
                // Too wide: the smaller of the two ratios keeps the whole view on the page even if
                // it is also too tall. For example, a 600 x 800 canvas and a 1200 x 800 view give
                // 0.95 * 0.5 = 0.475, a 570 x 380 drawing and page offsets of 15 and 210, which
                // are about 31.6 and 442 scaled units.
                float factor = 0.95f * Math.min(canvasWidth / (float)viewWidth, canvasHeight / (float)viewHeight);
                canvas.scale(factor, factor);
                canvas.translate((canvasWidth - viewWidth * factor) / 2f / factor, (canvasHeight - viewHeight * factor) / 2f / factor);
        }
        v.draw(canvas);
        }
    }

    private boolean containsPage(PageRange[] pageRanges, int page) {
        for (PageRange pageRange : pageRanges) {
            // Both ends of a PageRange are inclusive.
            if (page >= pageRange.getStart() && page <= pageRange.getEnd()) {
                return true;
            }
        }
        return false;
    }
}
