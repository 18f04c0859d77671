// Stand-in for the PDF viewer library's PDFView, which no registry serves: called members only, written from
// the app's callers. It is not that library's renderer: it shows one page (the default page), drawn with the
// platform's android.graphics.pdf.PdfRenderer into a bitmap. Double tap is accepted but not acted on, and so
// are the listeners (the app passes null for each). A document that cannot be rendered leaves the view empty.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PDFView extends ImageView {
    private static final String TAG = "PDFView";

    /**
     * These listener interfaces declare no methods, unlike the library's, whose listeners have
     * callbacks such as one for a page change and one for a finished load.
     */
    public interface OnDrawListener {
    }

    public interface OnPageChangeListener {
    }

    public interface OnLoadCompleteListener {
    }

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setScaleType(ScaleType.FIT_START);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(new ByteArrayInputStream(bytes));
    }

    /** Options of one load; load() renders the document with them. */
    public class Configurator {
        private final InputStream mStream;
        private int mDefaultPage = 0;
        private boolean mAnnotationRendering = false;

        private Configurator(InputStream stream) {
            mStream = stream;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            mAnnotationRendering = annotationRendering;
            return this;
        }

        public Configurator onDraw(OnDrawListener onDrawListener) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }

    /**
     * Copies and renders on the caller's thread before returning, whereas the library decodes the
     * document in a background task, so a load() called from the UI thread holds that thread for
     * the whole copy and render.
     */
    private void load(Configurator c) {
        setImageDrawable(null);
        File tmp = null;
        try {
            tmp = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = c.mStream.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
            } finally {
                out.close();
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            try {
                int page = Math.max(0, Math.min(c.mDefaultPage, renderer.getPageCount() - 1));
                PdfRenderer.Page pdfPage = renderer.openPage(page);
                try {
                    int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
                    int height = Math.max(1, width * pdfPage.getHeight() / Math.max(1, pdfPage.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    pdfPage.render(bitmap, null, null, c.mAnnotationRendering
                            ? PdfRenderer.Page.RENDER_MODE_FOR_PRINT : PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    setImageBitmap(bitmap);
                } finally {
                    pdfPage.close();
                }
            } finally {
                renderer.close();
                fd.close();
            }
        } catch (Throwable t) {
            // IOException for an unreadable document, errors where no platform renderer is present
            Log.e(TAG, "PDF not shown: " + t);
        } finally {
            if (tmp != null) tmp.delete();
        }
    }
}
