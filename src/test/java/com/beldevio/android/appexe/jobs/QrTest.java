/*
 * Checks QR generation and scanning in the qr definition, with a fresh server and launched
 * activity for each test. Generation is verified by decoding the bitmap in the image part with
 * ZXing, so any rendering that decodes to the value passes. Scanning is simulated: scan() grants
 * the camera, taps, catches the activity the app starts, checks that it is QrScanner.Capture, and
 * answers it with a ZXing-shaped result intent. Without the camera permission a tap starts the
 * permission request instead, and the scan continues only after onRequestPermissionsResult.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;
import com.beldevio.android.appexe.utils.QrScanner;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;

import commserver.CommServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 24: QRGenerate draws a QR code of the value into an image view; QRScanner writes the scan into a part. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/media/qr")
public class QrTest {
    private CommServer server;
    private AppExeMain activity;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/media/qr");
        activity = AppScreen.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Finds a part in the whole window by the id PageUtils maps its name to. The cast to T is
     * unchecked, so a wrong type only fails at the caller's cast or assignment, and an unknown
     * name gives null.
     */
    private <T extends View> T part(String name) {
        return activity.getWindow().getDecorView().findViewById(PageUtils.getViewId(name));
    }

    @Test
    public void generatedQrDecodesBackToTheValue() throws Exception {
        tap("btnGen");
        MobImageView image = part("imgQr");
        // Assumes the generated image is a BitmapDrawable; an image view without a drawable would
        // throw here.
        Bitmap bmp = ((BitmapDrawable) image.imageView.getDrawable()).getBitmap();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        // Reads all ARGB pixels row by row with a stride equal to the width, so the array length
        // width*height is exactly filled.
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // RGBLuminanceSource turns the pixels into brightness values and HybridBinarizer turns
        // those into black and white, which is what MultiFormatReader decodes.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)));
        assertEquals("HELLO-QR", new MultiFormatReader().decode(binary).getText());
    }

    /** The scanner activity answers with a code: it lands in the field and the success list runs. */
    private Intent scan(String button, String code) {
        // The permission is granted before the tap so the app opens the scanner directly;
        // scanWaitsForTheCameraPermission covers the other branch.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(button);
        // getNextStartedActivity removes this entry from the queue, so callers that read the queue
        // afterwards see only later starts.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrScanner.Capture.class.getName(), started.getComponent().getClassName());
        // The reply carries the code under Intents.Scan.RESULT, which is how ZXing's scanner
        // answers, and it is matched to the request by the started intent.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, code));
        AppScreen.settle();
        // The scanner intent is returned so that callers can check the extras the app put on it.
        return started;
    }

    @Test
    public void scannedCodeIsWrittenIntoThePart() {
        scan("btnScan", "ORDER-42");
        assertEquals("ORDER-42", ((MobEditText) part("txtQr")).getText());
        assertEquals("scanned", label("lblStatus"));
        // Null shows that single-scan mode starts no second scanner after the result.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void continuousModeStartsTheNextScan() {
        Intent first = scan("btnScanMulti", "A-1");
        // Continuous mode passes the custom layout to the scanner in QR_LAYOUT; the default 0
        // would mean the extra is missing.
        assertEquals(R.layout.qrcustomlayout, first.getIntExtra("QR_LAYOUT", 0));
        assertEquals("A-1", ((MobEditText) part("txtQr")).getText());
        // A further start after the result is the next scan in continuous mode.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanWaitsForTheCameraPermission() {
        tap("btnScan");
        // Without the camera permission the tap starts the system permission request, with request
        // code 110, which the app must match in its result callback.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Both the shadow grant and the callback are needed: the grant makes the app's permission
        // check pass, and the callback with the same code resumes the scan.
        activity.onRequestPermissionsResult(110, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        AppScreen.settle();
        assertEquals(QrScanner.Capture.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyValueGeneratesNoCode() {
        // An empty value takes the error branch: the image gets no drawable and the status label
        // reads noqr.
        tap("btnGenEmpty");
        assertNull(((MobImageView) part("imgQr")).imageView.getDrawable());
        assertEquals("noqr", label("lblStatus"));
    }
}
