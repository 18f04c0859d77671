// Stand-in for the PDF viewer library's PDFView, which no registry serves: called members only, written from
// the app's callers. It is not that library's renderer: it shows one page (the default page), drawn with the
// platform's android.graphics.pdf.PdfRenderer into a bitmap. Double tap is accepted but not acted on. A
// document that cannot be rendered leaves the view empty.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends ImageView {
    private static final String TAG = "PDFView";

    /** Called after the view is drawn while a page is shown. */
    public interface OnDrawListener {
        void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
    }

    /** Called when the shown page changes (once per load). */
    public interface OnPageChangeListener {
        void onPageChanged(int page, int pageCount);
    }

    /** Called when a document has been loaded. */
    public interface OnLoadCompleteListener {
        void loadComplete(int nbPages);
    }

    private OnDrawListener mOnDrawListener;
    private int mCurrentPage = -1;
    private float mPageWidth;
    private float mPageHeight;

    public PDFView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_START);
    }

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setScaleType(ScaleType.FIT_START);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream, null);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(null, bytes);
    }

    /** Options of one load; load() renders the document with them. */
    public class Configurator {
        private final InputStream mStream;
        private final byte[] mBytes;
        private int mDefaultPage = 0;
        private boolean mDoubletap = true;
        private boolean mAnnotationRendering = false;
        private OnDrawListener mDraw;
        private OnPageChangeListener mPageChange;
        private OnLoadCompleteListener mLoad;

        private Configurator(InputStream stream, byte[] bytes) {
            mStream = stream;
            mBytes = bytes;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            mDoubletap = enableDoubletap;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            mAnnotationRendering = annotationRendering;
            return this;
        }

        public Configurator onDraw(OnDrawListener onDrawListener) {
            mDraw = onDrawListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            mPageChange = onPageChangeListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            mLoad = onLoadCompleteListener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }

    private void load(Configurator c) {
        mOnDrawListener = c.mDraw;
        mCurrentPage = -1;
        setImageDrawable(null);
        File tmp = null;
        try {
            byte[] data = c.mBytes != null ? c.mBytes : readAll(c.mStream);
            tmp = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            int pageCount;
            int page;
            Bitmap bitmap;
            try {
                pageCount = renderer.getPageCount();
                page = Math.max(0, Math.min(c.mDefaultPage, pageCount - 1));
                PdfRenderer.Page pdfPage = renderer.openPage(page);
                try {
                    int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
                    int height = Math.max(1, width * pdfPage.getHeight() / Math.max(1, pdfPage.getWidth()));
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    pdfPage.render(bitmap, null, null, c.mAnnotationRendering
                            ? PdfRenderer.Page.RENDER_MODE_FOR_PRINT : PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } finally {
                    pdfPage.close();
                }
            } finally {
                renderer.close();
                fd.close();
            }
            mPageWidth = bitmap.getWidth();
            mPageHeight = bitmap.getHeight();
            mCurrentPage = page;
            setImageBitmap(bitmap);
            if (c.mPageChange != null) c.mPageChange.onPageChanged(page, pageCount);
            if (c.mLoad != null) c.mLoad.loadComplete(pageCount);
        } catch (Throwable t) {
            // IOException for an unreadable document, errors where no platform renderer is present
            Log.e(TAG, "PDF not shown: " + t);
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOnDrawListener != null && mCurrentPage >= 0) {
            mOnDrawListener.onLayerDrawn(canvas, mPageWidth, mPageHeight, mCurrentPage);
        }
    }
}
