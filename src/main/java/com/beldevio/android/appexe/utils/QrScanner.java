/*
 * The setters store values as extras on the integrator, which puts them on the intent that starts
 * Capture, and Capture reads them back when it builds its content. The setters therefore take
 * effect only if called before the scan is started. The extra keys are package-private, so only
 * this class and Capture share them.
 */
package com.beldevio.android.appexe.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;

import java.util.Collection;
import java.util.Collections;

/**
 * The app's QR scanner: zxing-android-embedded's IntentIntegrator plus the options the app sets that the
 * library lacks (a capture layout, a frame size, the QR-only format list). They travel as extras of the
 * scan intent, and the Capture activity below applies them. Results come back under REQUEST_CODE (49374).
 */
public class QrScanner extends IntentIntegrator {

    public static final Collection<String> QR_CODE_TYPES = Collections.singletonList(QR_CODE);

    static final String LAYOUT = "QR_LAYOUT";
    static final String FRAME_WIDTH = "QR_FRAME_WIDTH";
    static final String FRAME_HEIGHT = "QR_FRAME_HEIGHT";

    public QrScanner(Activity activity) {
        super(activity);
        // Without this, the library's own capture activity would start and the layout and frame
        // extras would be ignored.
        setCaptureActivity(Capture.class);
    }

    public void setCustomLayout(int layout) {
        addExtra(LAYOUT, layout);
    }

    public void setFrameSize(int width, int height) {
        addExtra(FRAME_WIDTH, width);
        addExtra(FRAME_HEIGHT, height);
    }

    public void setDesiredFormats(Collection<String> formats) {
        setDesiredBarcodeFormats(formats);
    }

    /**
     * The library's capture screen with the layout (it must hold a DecoratedBarcodeView with id
     * zxing_barcode_scanner) and the frame size of the scan intent; without them, the library's own.
     */
    public static class Capture extends CaptureActivity {
        @Override
        protected DecoratedBarcodeView initializeContent() {
            Intent intent = getIntent();
            // R.layout.zxing_capture is the library's default layout, used when no layout extra
            // was set.
            setContentView(intent.getIntExtra(LAYOUT, R.layout.zxing_capture));
            DecoratedBarcodeView view = findViewById(R.id.zxing_barcode_scanner);
            int width = intent.getIntExtra(FRAME_WIDTH, 0);
            // A width of 0 or no width extra keeps the library's framing; a missing height makes
            // the frame square, so width 600 alone gives 600 × 600.
            if (width > 0) {
                view.getBarcodeView().setFramingRectSize(new Size(width, intent.getIntExtra(FRAME_HEIGHT, width)));
            }
            return view;
        }
    }
}
