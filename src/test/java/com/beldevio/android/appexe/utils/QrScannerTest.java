/*
 * Sets formats, layout and frame size on a QrScanner and checks that the scan intent targets
 * QrScanner.Capture with the formats as an extra. It then starts Capture from that intent and
 * reads the frame size back from its barcode view.
 */
package com.beldevio.android.appexe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QrScannerTest {

    /** The options the app sets travel in the scan intent, and the capture screen applies them. */
    @Test
    public void scanIntentCarriesOptionsToTheCaptureScreen() {
        // setup() takes the host Activity through create, start and resume, so it is a running
        // activity when the scanner is made.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QrScanner scanner = new QrScanner(activity);
        scanner.setDesiredFormats(QrScanner.QR_CODE_TYPES);
        scanner.setCustomLayout(R.layout.zxing_capture);
        scanner.setFrameSize(600, 400);
        Intent intent = scanner.createScanIntent();

        assertEquals(QrScanner.Capture.class.getName(), intent.getComponent().getClassName());
        assertEquals("QR_CODE", intent.getStringExtra("SCAN_FORMATS"));

        // Only create() is run, and by then the layout and the intent's options are already
        // applied.
        QrScanner.Capture capture = Robolectric.buildActivity(QrScanner.Capture.class, intent).create().get();
        DecoratedBarcodeView view = capture.findViewById(R.id.zxing_barcode_scanner);
        assertNotNull(view);
        Size size = view.getBarcodeView().getFramingRectSize();
        // 600 and 400 arrive unchanged, width first, as passed to setFrameSize.
        assertEquals(600, size.width);
        assertEquals(400, size.height);
    }
}
