/*
 * Exercises the media parts of the sound definition through Robolectric's MediaPlayer,
 * MediaRecorder and VideoView shadows. The shadow player only prepares sources it has been told
 * about, so each test registers a media URL with addMediaInfo (a duration in ms and no preparation
 * delay) or addException before the tap that plays it. Taps go through AppScreen.tap, which
 * advances the main looper. The parts' private player and recorder fields are read by reflection,
 * and a static create listener on ShadowMediaPlayer watches every player the app makes. The video
 * test drives VideoFullActivity by hand and hands its result back to the page.
 */
package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.VideoProvider;
import com.beldevio.android.appexe.fullvideos.VideoFullActivity;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 22 and 23: the SoundBox with Play, Pause, StopPlay and Record, PlaySE, and the VideoBox's full-screen video. */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/media/sound")
public class SoundVideoTest {
    /**
     * These URLs must match the sources in the definition exactly, because the shadow looks media
     * info up by DataSource.
     */
    private static final String SONG = "http://127.0.0.1:8080/media/song.mp3";
    private static final String DING = "http://127.0.0.1:8080/media/ding.mp3";
    private static final String CHIME = "http://127.0.0.1:8080/media/chime.mp3";
    private CommServer server;
    private AppExeMain activity;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/media/sound");
        activity = AppScreen.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Looks the part up in the activity's window by the view id PageUtils derives from its name;
     * the cast to T is unchecked.
     */
    private <T extends View> T part(String name) {
        return activity.getWindow().getDecorView().findViewById(PageUtils.getViewId(name));
    }

    private String status() {
        return label("lblStatus");
    }

    /** The device's side of a sound effect: its player plays until the clip ends, which this thread stands for. */
    private AtomicReference<DataSource> finishSoundEffect() {
        // Stays null until a player reaches STARTED, so an assert on it fails when no player
        // started within the thread's wait.
        AtomicReference<DataSource> played = new AtomicReference<>();
        // The listener is static and replaces any earlier one, so it applies to every player
        // created after this call.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            Thread device = new Thread(() -> {
                // Busy-waits on wall-clock time for up to 10000 ms, then gives up without
                // recording a source.
                for (long end = System.currentTimeMillis() + 10000; shadow.getState() != State.STARTED; ) {
                    if (System.currentTimeMillis() > end) return;
                }
                played.set(shadow.getDataSource());
                // Records the source before marking the player as having finished its clip.
                shadow.setState(State.PLAYBACK_COMPLETED);
            });
            // A daemon thread, so a thread still waiting on a player that never starts cannot keep
            // the JVM alive.
            device.setDaemon(true);
            device.start();
        });
        return played;
    }

    @Test
    public void soundBoxPlaysPausesAndStops() {
        // A 60000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(60000, 0));
        tap("btnPlay");
        // The box keeps its player in a private field named mediaPlayer.
        MediaPlayer player = ReflectionHelpers.getField(part("snd1"), "mediaPlayer");
        assertEquals(DataSource.toDataSource(SONG), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());
        tap("btnPause");
        assertEquals("paused", status());
        assertEquals(State.PAUSED, shadowOf(player).getState());
        tap("btnPlay");
        assertEquals(State.STARTED, shadowOf(player).getState());
        tap("btnStop");
        assertEquals("stopped", status());
        // After Stop the player is paused at position 0, not in the STOPPED state, so Play can
        // start it again from the beginning.
        assertEquals(State.PAUSED, shadowOf(player).getState());
        assertEquals(0, player.getCurrentPosition());
        // Play's success actions run once the clip has had its full length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("played", status());
    }

    @Test
    public void recordStartsTheRecorderOnTheBoxFile() {
        // The permission is granted before the tap so the box already holds it when Record runs.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("btnRecord");
        assertEquals("recording", status());
        MediaRecorder recorder = ReflectionHelpers.getField(part("rec1"), "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        // The recorder writes memo.mp3 in the app's external DCIM files directory.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM) + "/memo.mp3", shadow.getOutputPath());
    }

    @Test
    public void soundEffectPlaysThenRunsItsSuccessActions() {
        // 2000 ms is within the 10 s limit, so PlaySE accepts this clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DING), new MediaInfo(2000, 0));
        AtomicReference<DataSource> played = finishSoundEffect();
        tap("btnSE");
        // The device thread recorded the source once the app started the effect's player.
        assertEquals(DataSource.toDataSource(DING), played.get());
        assertEquals("se", status());
    }

    /** Rules: a sound effect must be 10 s or shorter, PlaySE needs its filename, and Pause needs a playing box. */
    @Test
    public void mediaActionsRefuseWhatTheyCannotDo() {
        // 12000 ms exceeds the 10 s limit, so PlaySE refuses the clip and sets nose.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DING), new MediaInfo(12000, 0));
        tap("btnSE");
        assertEquals("nose", status());
        // Nothing is playing in this test, so Pause takes its refusal path.
        tap("btnPause");
        assertEquals("nopause", status());
        tap("btnNoSE");
        assertEquals("nose", status());
    }

    /** A sound effect whose source cannot be prepared runs its error actions, and the next sound effect still plays. */
    @Test
    public void soundEffectWhoseSourceFailsRunsItsErrorActionsAndTheNextOnePlays() {
        // Preparing CHIME throws this IOException, which sends the effect down its error actions.
        ShadowMediaPlayer.addException(DataSource.toDataSource(CHIME), new IOException("Prepare failed.: status=0x1"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DING), new MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player created from here on, including the chime's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        tap("btnChime");
        assertEquals("nochime", status());
        // As on a device, a player whose source failed is left in the Error state, where it refuses a new source.
        for (ShadowMediaPlayer shadow : players) {
            // Released players (END) are left alone. Live ones are forced into ERROR with EMULATE
            // behaviour, so calls made in that state are handled by the shadow's emulation instead
            // of failing an assertion.
            if (shadow.getState() != State.END) {
                shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
                shadow.setState(State.ERROR);
            }
        }
        // Replaces the collecting listener, so only players created for the next effect are
        // watched.
        AtomicReference<DataSource> played = finishSoundEffect();
        tap("btnSE");
        assertEquals(DataSource.toDataSource(DING), played.get());
        assertEquals("se", status());
    }

    /** The full-screen toggle a FullScreenMediaController adds to its controls. */
    private static View toggle(ViewGroup controller) {
        // The last ImageView child wins; with none, null is returned and the caller's click
        // throws.
        View toggle = null;
        for (int i = 0; i < controller.getChildCount(); i++) {
            if (controller.getChildAt(i) instanceof ImageView) toggle = controller.getChildAt(i);
        }
        return toggle;
    }

    /** Job 23: the VideoBox's full-screen control opens VideoFullActivity on the bundled file (VideoProvider's URI); its own toggle returns. */
    @Test
    public void fullScreenVideoPlaysTheBundledFileAndReturns() throws Exception {
        MobVideoView box = part("vid2");
        // The package name is used as the content authority; the check on the provider below
        // confirms that VideoProvider answers for it.
        String uri = "content://" + activity.getPackageName() + "/clip.mp4";
        assertEquals(uri, shadowOf(box.videoView).getVideoPath());
        toggle(box.mediaController).performClick();
        // Started for a result, so the page later gets the full-screen activity's result through
        // receiveResult.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoFullActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(VideoProvider.class.getName(), activity.getPackageManager().resolveContentProvider(activity.getPackageName(), 0).name);

        // Built from the captured intent, so the full-screen activity reads the same URI the page
        // passed.
        VideoFullActivity full = Robolectric.buildActivity(VideoFullActivity.class, started).setup().get();
        VideoView video = full.findViewById(com.beldevio.android.appexe.copperpayroll.R.id.videoView);
        assertEquals(uri, shadowOf(video).getVideoPath());
        // Registered with default info so the test's own player can take this URI as its source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo());
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(uri);
        // The test's player is handed to the view's prepared listener, as the system would do once
        // preparing finished.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // The seek-complete callback also fires before the test checks that the full-screen view
        // has started.
        shadowOf(player).invokeSeekCompleteListener();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Back from full screen, the page's video goes on (it had stopped while hidden).
        box.videoView.pause();
        // VideoView keeps its controller in the private field mMediaController; its toggle
        // finishes the full-screen activity.
        toggle(ReflectionHelpers.getField(video, "mMediaController")).performClick();
        assertTrue(full.isFinishing());
        // Returns the finished activity's result code and intent to the page, as the system would
        // after finish.
        shadowOf(activity).receiveResult(started, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        assertEquals(ShadowVideoView.START, shadowOf(box.videoView).getCurrentVideoState());
    }
}
