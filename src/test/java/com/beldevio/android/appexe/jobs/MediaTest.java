/*
 * Checks gallery picks and video playback. Each pick test taps a button and answers the picker
 * activity the tap started with a chosen result, then reads the labels and image parts the page's
 * actions filled. pick holds the order these steps need: click, settle, take the next started
 * intent from the Robolectric shadow, return it as RESULT_OK, and settle again. Test files are
 * written into the cache directory by file, so their names and sizes are known in advance. The
 * last test uses no picker and checks the video part's playback state instead.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;
import com.zhihu.matisse.ui.MatisseActivity;

import commserver.CommServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 21 and 23: OpenGallery picks of an image, several images (the Matisse picker) and a video, shown with name and size. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/media/gallery")
public class MediaTest {
    private CommServer server;
    private AppExeMain activity;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/media/gallery");
        activity = AppScreen.launch();
        // Granted after launch but before any tap, which is when the picks read images.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private <T extends View> T part(String name) {
        // Generic so callers can assign the result straight to the part's own type; a name missing
        // from the screen gives null.
        return activity.getWindow().getDecorView().findViewById(PageUtils.getViewId(name));
    }

    /** Taps the button and answers the picker it starts with the given result. */
    private Intent pick(String button, Intent result) {
        part(button).performClick();
        AppScreen.settle();
        // The intent the tap started is answered as if the user chose in the picker. The first
        // settle lets the click's actions start it, and the second lets the result's actions
        // finish before the asserts.
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        AppScreen.settle();
        return started;
    }

    private File file(String name, int bytes) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG names get a real 40 x 30 PNG first, so image parts can decode them. The zero
            // bytes are added after it and only raise the size: photo.png with 3 * 1024 is the PNG
            // plus 3072 bytes.
            if (name.endsWith(".png")) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void pickedImageIsShownWithItsNameAndSize() throws Exception {
        File photo = file("photo.png", 3 * 1024);
        Intent picker = pick("btnPick", new Intent().setData(Uri.fromFile(photo)));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("picked", label("lblStatus"));
        assertEquals("photo.png", label("lblFile"));
        // Compared against the file's own length in whole kilobytes, so the PNG's own bytes are
        // counted too, rounded down by integer division.
        assertEquals(String.valueOf(photo.length() / 1024), label("lblSize"));
        assertNotNull(((MobImageView) part("imgPick")).imageView.getBackground());
    }

    @Test
    public void severalPickedImagesFillTheirImageViews() throws Exception {
        ArrayList<String> paths = new ArrayList<>(List.of(file("a.png", 0).getPath(), file("b.png", 0).getPath()));
        // Matisse returns its choices as a list of paths under EXTRA_RESULT_SELECTION_PATH, not as
        // a data uri. Two files fill two image parts, imgPick and img2.
        Intent picker = pick("btnPickMany", new Intent().putStringArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION_PATH, paths));
        assertEquals(MatisseActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("pickedmany", label("lblStatus"));
        assertNotNull(((MobImageView) part("imgPick")).imageView.getBackground());
        assertNotNull(((MobImageView) part("img2")).imageView.getBackground());
    }

    @Test
    public void pickedVideoPathNameAndSizeAreWritten() throws Exception {
        File video = file("clip.mp4", 2048);
        pick("btnPickVideo", new Intent().setData(Uri.fromFile(video)));
        assertEquals("video", label("lblStatus"));
        assertEquals(video.getPath(), label("lblPath"));
        assertEquals("clip.mp4", label("lblFile"));
        // 2048 / 1024 = 2: a .mp4 name gets no PNG, so the size is exactly the written bytes.
        assertEquals("2", label("lblSize"));
    }

    @Test
    public void onlyPngAndJpegImagesAreTaken() throws Exception {
        // A .gif is refused: both labels stay empty, so the pick's actions never wrote them.
        pick("btnPick", new Intent().setData(Uri.fromFile(file("anim.gif", 10))));
        assertEquals("", label("lblStatus"));
        assertEquals("", label("lblFile"));
    }

    /** Job 23: the VideoBox starts its video; Pause and Play pause and resume it. */
    @Test
    public void videoBoxPlaysPausesAndResumes() {
        VideoView video = ((MobVideoView) part("vid1")).videoView;
        // The VideoBox has its uri and is already started at launch, before any tap.
        assertEquals("http://127.0.0.1:8080/media/clip.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Pause and Play are each checked twice: on the label the actions write and on the
        // shadow's video state.
        part("btnPause").performClick();
        AppScreen.settle();
        assertEquals("paused", label("lblStatus"));
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        part("btnPlay").performClick();
        AppScreen.settle();
        assertEquals("playing", label("lblStatus"));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
