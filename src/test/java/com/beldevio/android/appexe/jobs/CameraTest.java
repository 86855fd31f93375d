/*
 * Drives the camera definition's media actions by tapping its buttons while the test plays the
 * camera's part by hand. Three Robolectric shadows take over camera2. CapturingSession keeps the
 * pending capture request and callback in static fields. Device makes sessions created without a
 * handler report on the current looper. JpegReader returns the JPEG bytes that setup encoded.
 * Setup registers two cameras, launches the app, grants permissions and gives the preview a ready
 * surface. Photo tests tap, then call deliverPhoto and settle. Uploads and deletes are checked
 * against the server's comm_media table through stored.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static com.beldevio.android.appexe.jobs.RemoteTablesTest.tapUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 20: the Camera part (camera2) and MediaAction TakePhoto, SaveMedia, UploadMedia, UploadFile, DownloadMedia,
 * DeleteMedia, Record/StopRecord and SwitchCamera. The camera is Robolectric's camera2 shadows; the test plays the
 * device: it makes the preview surface ready and delivers each capture's result and JPEG frame.
 */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(CameraTest.DEFINITION)
@Config(shadows = {CameraTest.CapturingSession.class, CameraTest.JpegReader.class, CameraTest.Device.class})
public class CameraTest {
    // The same folder is named in the runner annotation and passed to the server in start, so the
    // app and the server load one definition.
    static final String DEFINITION = "src/test/resources/definitions/media/camera";
    private CommServer server;
    private AppExeMain activity;
    private String vmName;

    /** The device's capture session: remembers each capture so the test can answer it. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class CapturingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * These fields are static so deliverPhoto can reach them. Each capture overwrites both, so
         * only the latest capture can be answered.
         */
        static CaptureRequest request;
        static CameraCaptureSession.CaptureCallback callback;

        @Implementation
        @Override
        protected int capture(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler handler) {
            request = r;
            callback = cb;
            // The capture is only recorded here, not run. Its result arrives when deliverPhoto
            // calls the saved callback.
            return 1;
        }
    }

    /** The camera device: as on a device, a session made without a handler reports on the caller's looper. */
    @Implements(CameraDeviceImpl.class)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            // A null handler is replaced by one on the calling thread's looper. The session
            // callbacks then run when that looper is settled.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The JPEG image reader: the frame the device delivers is the JPEG the test made. */
    @Implements(ImageReader.class)
    public static class JpegReader extends ShadowImageReader {
        /**
         * The bytes are set in start, before any capture. Every call to acquireLatestImage wraps
         * these same bytes, so each photo has identical content.
         */
        static byte[] jpeg;

        @Implementation
        protected Image acquireLatestImage() {
            // There is a single plane whose buffer is the whole JPEG. The strides are zero because
            // compressed JPEG data has no row layout.
            Image.Plane plane = new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            };
            return new Image() {
                @Override public int getFormat() { return ImageFormat.JPEG; }
                // The 64x48 size matches both the JPEG output size declared in the stream map and
                // the bitmap encoded in start.
                @Override public int getWidth() { return 64; }
                @Override public int getHeight() { return 48; }
                @Override public long getTimestamp() { return 0; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
                @Override public void close() { }
            };
        }
    }

    @Before
    public void start() throws Exception {
        // As on a device, Retrofit hands its replies to the main thread (it looks for Android's VM by this name).
        vmName = System.setProperty("java.vm.name", "Dalvik");
        server = AppScreen.startServer(DEFINITION);
        // DeleteMedia calls https on the definition's port: the stand-in serves it and the device trusts its certificate.
        AppScreen.trustHttps(server, 8443);
        // One characteristics object serves both cameras. It has a 64x48 JPEG output, a 320x240
        // size for the other outputs, and a sensor orientation of 90.
        CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(rear).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* JPEG's internal BLOB format */, new Size(64, 48)).addOutputSize(new Size(320, 240)).build());
        shadowOf(rear).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Two camera ids, 0 and 1, give SwitchCamera somewhere to go. The record test expects id 1
        // after switching.
        shadowOf(cameras).addCamera("0", rear);
        shadowOf(cameras).addCamera("1", rear);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        activity = AppScreen.launch();
        // Permissions are granted after launch. The permission test later denies CAMERA again to
        // make TakePhoto fail.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // The device: a 64x48 JPEG frame, and the preview surface ready.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The bitmap is filled with a solid colour and compressed once. The resulting byte length
        // is what the saved photo file is later checked against.
        frame.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        JpegReader.jpeg = out.toByteArray();
        // The camera part's first child is its TextureView preview.
        TextureView preview = (TextureView) ((MobCamera) part("cam1")).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The test tells the preview's own listener that a 320x160 surface is ready, as a device
        // does once the view is laid out. Settle then lets the camera callbacks that follow run.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 160);
        AppScreen.settle();
    }

    @After
    public void stopServer() {
        server.stop();
        // Puts back the VM name that setProperty returned in start.
        System.setProperty("java.vm.name", vmName);
    }

    // Looks a page part up by its definition name. The return type is inferred at the call, so a
    // wrong type shows up as a ClassCastException there.
    private <T extends View> T part(String name) {
        return activity.getWindow().getDecorView().findViewById(PageUtils.getViewId(name));
    }

    /** The device answers the pending capture: focus locks, then the still capture's JPEG reaches its reader. */
    private void deliverPhoto() {
        // This answers the request CapturingSession recorded. A photo must have been requested
        // first, or request and callback are still null.
        CapturingSession.callback.onCaptureCompleted(null, CapturingSession.request, TotalCaptureResultBuilder.newBuilder().build());
        for (Surface target : CapturingSession.request.getTargets()) {
            // Posting a canvas to each target surface delivers a frame to it. For the reader's
            // surface, the app then reads the bytes JpegReader supplies.
            target.unlockCanvasAndPost(target.lockCanvas(null));
        }
        AppScreen.settle();
    }

    private String takePhoto() {
        tap("btnPhoto");
        deliverPhoto();
        // The cam1 entry in the page data holds the saved photo's path. String.valueOf turns a
        // missing entry into the text null.
        return String.valueOf(PageUtils.getCurrentPage().getPageData().get("cam1"));
    }

    // Reads a stored file's bytes as hex, or null when no row has that file name; the delete
    // checks rely on the null.
    private String stored(String filename) throws Exception {
        return server.query("SELECT RAWTOHEX(data) AS hex FROM comm_media WHERE filename=?", filename).stream()
                .map(r -> r.get("hex")).findFirst().orElse(null);
    }

    // Reaches the camera part's cameraController by reflection and then one of its fields, so a
    // renamed field breaks only these lookups.
    private Object camera(String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(part("cam1"), "cameraController"), field);
    }

    @Test
    public void takePhotoSavesTheImageShowsItAndSaveMediaStoresItInTheGallery() {
        String path = takePhoto();
        assertEquals("photo", label("lblStatus"));
        // The file name is IMG_ followed by an eight-digit date and a six-digit time, and the file
        // sits under Pictures/Demo.
        assertTrue(path, path.matches(".*/Pictures/Demo/IMG_\\d{8}_\\d{6}\\.jpg"));
        // The file length must equal the encoded JPEG's length exactly, so the frame's bytes are
        // written without re-encoding.
        assertEquals(JpegReader.jpeg.length, new File(path).length());
        assertNotNull(((MobImageView) part("img1")).imageView.getDrawable());

        tap("btnSave");
        assertEquals("saved", label("lblStatus"));
        ContentResolver resolver = activity.getContentResolver();
        // The first insert the resolver's shadow recorded is the gallery entry that SaveMedia
        // made.
        ShadowContentResolver.InsertStatement saved = shadowOf(resolver).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
        assertEquals("Pictures", saved.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void uploadedPhotoReachesTheServerThenIsDownloadedAndDeleted() throws Exception {
        File photo = new File(takePhoto());
        View root = activity.getWindow().getDecorView();
        // The upload reply comes after the tap, so the wait ends only when the status has moved on
        // from photo.
        tapUntil(root, "btnUpload", () -> !"photo".equals(label("lblStatus")));
        assertEquals("uploaded", label("lblStatus"));
        // lblId receives the file name the server stored the upload under.
        assertEquals(photo.getName(), label("lblId"));
        // The server row must hold exactly the photo file's bytes, compared as hex.
        assertEquals(HexFormat.of().formatHex(Files.readAllBytes(photo.toPath())), stored(photo.getName()));

        tap("btnDownload");
        assertEquals("downloading", label("lblStatus"));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download goes through DownloadManager. Its URI is the images path on the server
        // followed by the uploaded file name.
        assertEquals(Uri.parse("https://127.0.0.1/images/" + photo.getName()), shadowOf(shadowOf(dm).getRequest(0)).getUri());
        // The test sends the completion broadcast itself, and the app's receiver then names the
        // downloaded file.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppScreen.settle();
        // The downloaded name is a date and time stamp plus .jpg, unlike the photo's IMG_ name.
        assertTrue(label("lblFile"), label("lblFile").matches("\\d{8}_\\d{6}\\.jpg"));

        tapUntil(root, "btnDelete", () -> !"downloading".equals(label("lblStatus")));
        assertEquals("deleted", label("lblStatus"));
        // A null result here means the server row is gone.
        assertEquals(null, stored(photo.getName()));
    }

    @Test
    public void uploadFileSendsTheBundledPdfToTheServer() throws Exception {
        // This page starts with an empty status, so any status text at all means the upload has
        // answered.
        tapUntil(activity.getWindow().getDecorView(), "btnUploadFile", () -> !label("lblStatus").isEmpty());
        assertEquals("fileuploaded", label("lblStatus"));
        assertEquals("doc.pdf", label("lblId"));
        // The expected bytes come from the app's bundled doc.pdf asset.
        try (InputStream pdf = activity.getAssets().open("doc.pdf")) {
            assertEquals(HexFormat.of().formatHex(pdf.readAllBytes()), stored("doc.pdf"));
        }
    }

    @Test
    public void recordStopRecordAndSwitchCameraDriveTheCamera() {
        tap("btnRecord");
        assertEquals("recording", label("lblStatus"));
        // The recorder is read from the controller so that its shadow state can be checked.
        MediaRecorder recorder = (MediaRecorder) camera("mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The output path is /sdcard/Demo followed by a twelve-digit stamp and .mp4.
        assertTrue(shadowOf(recorder).getOutputPath(), shadowOf(recorder).getOutputPath().matches("/sdcard/Demo\\d{12}\\.mp4"));
        tap("btnStop");
        assertEquals("stopped", label("lblStatus"));
        // After StopRecord the recorder must be released, not just stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        tap("btnSwitch");
        assertEquals("switched", label("lblStatus"));
        // The open device moves from id 0 to id 1, the second camera registered in start.
        assertEquals("1", ((CameraDevice) camera("cameraDevice")).getId());
    }

    /** A picked video goes up to the server (UploadMedia, mediatype video) and is deleted by the address it got. */
    @Test
    public void pickedVideoIsUploadedThenDeleted() throws Exception {
        File video = new File(activity.getCacheDir(), "clip.mp4");
        // Any small content works here; the same bytes are compared later with what the server
        // stores.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', -1, 13, 10});
        tap("btnPickVideo");
        // The picker's pending request is answered with a file URI for the clip.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        AppScreen.settle();
        View root = activity.getWindow().getDecorView();
        tapUntil(root, "btnUploadVideo", () -> !"videopicked".equals(label("lblStatus")));
        assertEquals("videouploaded", label("lblStatus"));
        // For video, lblId holds the address the server returned rather than a bare file name, and
        // DeleteVideo uses it.
        assertEquals("http://127.0.0.1:8080/videos/clip.mp4", label("lblId"));
        assertEquals(HexFormat.of().formatHex(Files.readAllBytes(video.toPath())), stored("clip.mp4"));

        tapUntil(root, "btnDeleteVideo", () -> !"videouploaded".equals(label("lblStatus")));
        assertEquals("videodeleted", label("lblStatus"));
        // A null result means the server row for the clip has been removed.
        assertEquals(null, stored("clip.mp4"));
    }

    /** TakePhoto without the camera permission runs its error actions and takes nothing. */
    @Test
    public void takePhotoWithoutCameraPermissionFails() {
        // CAMERA is denied again after start had granted it, so TakePhoto now fails its permission
        // check.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tap("btnPhoto");
        assertEquals("photofail", label("lblStatus"));
        // The cam1 value must be empty text, not missing, since a missing value would read as
        // null.
        assertEquals("", String.valueOf(PageUtils.getCurrentPage().getPageData().get("cam1")));
    }
}
