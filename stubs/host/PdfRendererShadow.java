/*
 * Stand-in for Android's PDF renderer (android.graphics.pdf.PdfDocument, which PrintedPdfDocument
 * extends): its native code does not exist under Robolectric. Each page gets a canvas of the page's
 * size; writeTo writes the finished document as plain text, one "Page N (W x H)" line a page, with
 * " scaled F" where the page's content was scaled by F, followed by the text drawn on it, a line
 * each. Robolectric's canvas keeps that text. It is not the app's code; the tests load it through
 * robolectric.properties.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(PdfDocument.class)
public class PdfRendererShadow {
    private final List<PdfDocument.Page> pages = new ArrayList<>();

    /**
     * Android's PdfDocument throws IllegalStateException when a page is still open or the document
     * is closed; this stub starts a page in any state.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        final Canvas canvas = new PageCanvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Android throws when the page is not the current one or is already finished; here any page is
     * appended, so finishing one twice lists it twice in writeTo's output.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        final StringBuilder text = new StringBuilder();
        for (PdfDocument.Page page : pages) {
            final PdfDocument.PageInfo info = page.getInfo();
            text.append("Page ").append(info.getPageNumber() + 1).append(" (").append(info.getPageWidth())
                    .append(" x ").append(info.getPageHeight()).append(")");
            final float scale = ((PageCanvas) page.getCanvas()).scale;
            text.append(scale == 1 ? "" : String.format(Locale.ROOT, " scaled %.2f", scale)).append('\n');
            final ShadowCanvas canvas = Shadow.extract(page.getCanvas());
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                text.append(canvas.getDrawnTextEvent(i).text).append('\n');
            }
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Implementation
    protected void close() {
        pages.clear();
    }

    /** A page's canvas, which keeps the scale that the page's content is drawn at. */
    private static final class PageCanvas extends Canvas {
        float scale = 1;

        PageCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void scale(float sx, float sy) {
            scale = sx;
            super.scale(sx, sy);
        }
    }
}
