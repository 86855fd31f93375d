/*
 * Builds a page video widget from JSON view-data: the constructor works out the video's file name
 * and source (bundled content or URL) from either a "filename" or a "video" segment, stores that
 * name as a page value, inflates a CustomVideoView and schedules autoplay. Event action lists read
 * from the "actions" segment run from the player's start, pause, completion and stop callbacks.
 * Playback position is kept in currentPosition so the full-screen activity and a later prepare can
 * resume at the same point. A static map and a static last-full-screen reference let other code
 * reach these players by video name.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.fullvideos.FullScreenMediaController;
import com.beldevio.android.appexe.fullvideos.VideoFullActivity;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.HashMap;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import app.state.PlaceholderResolver;
import properties.PropertyReader;
import app.sound.SoundManager;

public class MobVideoView extends FrameLayout {
    public CustomVideoView videoView;
    /**
     * fileName stays null when no source branch resolves a name, and the constructor then skips
     * setting a video source and autoplay.
     */
    private String fileName, fileExt, srcLocation;
    /**
     * Video views mapped by video name for future reference.
     */
    public static HashMap<String, VideoView> videoViews = new HashMap<>();
    /**
     * Key under which the page value, media type, static map entry and sound player are
     * registered; an empty string when view-data has no name.
     */
    private String videoName;
    private String viewTag;
    private JsonObject viewData;
    private BaseProperties baseProperties;
    private boolean isBundle = false;
    private boolean hasPendingFlag = false;
    private ActionList startAction = null;
    private ActionList finishAction = null;
    private ActionList pauseAction = null;
    private ActionList stopAction = null;
    /**
     * Position in milliseconds captured before going full screen and restored in onPrepared;
     * completion sets it to -1 so a later prepare starts from the beginning.
     */
    public int currentPosition;
    private Handler handler;

    public static MobVideoView lastFullScreenView;
    public FullScreenMediaController mediaController;
    private MediaPlayer mediaPlayer;

    /**
     * Constructs a {@link MobVideoView}.
     *
     * @param context The context of activity.
     * @param view    The view-data for video-view.
     * @param parent  The page containing this view.
     */
    public MobVideoView(Context context, JsonObject view, PageContext parent) {
        super(context);
        this.baseProperties = new BaseProperties(parent);
        viewData = view;
        // The form value is looked up twice: once for the null check and once for the value.
        videoName = PageUtils.getFormValue(view, "name") != null ? PageUtils.getFormValue(view, "name") : "";
        // Registers this name with the page as a video so the page can treat it as media.
        parent.addMediaType(videoName, "video");
        viewTag = PropertyReader.getName(view);
        this.setId(PageUtils.getViewId(viewTag));

        handler = new Handler();

        // A "filename" segment takes precedence; otherwise the code falls back to the "video"
        // segment below, which it casts without a null check.
        JsonObject videoDict = (JsonObject) view.get("filename");
        if (videoDict != null) {
            String filename = PageUtils.getFormValue(videoDict, "filename");
            filename = filename != null ? filename : "";
            // For a placeholder name such as "[startDate]", the brackets are stripped to
            // "startDate" and that key is read from page data; with empty page data fileName is
            // left unset.
            if (PageUtils.containsDatePlaceholder(filename)) {
                JsonObject pageData = parent.getPageData();
                if (pageData != null && pageData.size() > 0) {
                    filename = filename.replace("[", "");
                    String resolvedString = filename.replace("]", "");
                    filename = PageUtils.getFormValue(pageData, resolvedString);
                    fileName = filename != null ? filename : "";
                }
            } else {
                // Non-placeholder names are turned into a full file location by PageUtils from the
                // whole segment.
                filename = PageUtils.buildFileUrl(context, videoDict);
                fileName = filename;
            }

            // Exceptions from storing the page value are ignored so view construction continues.
            try {
                PageUtils.setPageValue(parent, videoName, new StringValue(fileName));
            } catch (Exception e) {
            }

            // srcLocation is read from this segment and later decides between a content URI and a
            // parsed URL.
            srcLocation = ((StringValue) videoDict.get("srcLocation")).toString();
            if ("bundle".equalsIgnoreCase(srcLocation)) {
                isBundle = true;
            }
        } else {
            JsonObject basicSegment = (JsonObject) view.get("video");
            srcLocation = ((StringValue) basicSegment.get("srcLocation")).toString();

            if (srcLocation.equalsIgnoreCase("bundle")) {
                // In the bundle case an explicit "fileext" is appended, e.g. filename "intro" with
                // fileext "mp4" gives "intro.mp4".
                if (basicSegment.containsKey("fileext")) {
                    fileExt = ((StringValue) basicSegment.get("fileext")).toString();
                }
                isBundle = true;

                if (fileExt != null) {
                    try {
                        fileName = ((StringValue) basicSegment.get("filename")).toString();
                        fileName = fileName + "." + fileExt;
                        PageUtils.setPageValue(parent, videoName, new StringValue(fileName));
                    } catch (Exception e) {
                        // If the filename is not a StringValue, the cast fails and the value is
                        // treated as a NumberValue, e.g. 42 with "mp4" becomes "42.mp4".
                        fileName = (NumberValue) basicSegment.get("filename") + "." + fileExt;
                        PageUtils.setPageValue(parent, videoName, new StringValue(fileName));
                    }
                } else {
                    String filename = PageUtils.getFormValue(basicSegment, "filename");
                    filename = filename != null ? filename : "";
                    if (PageUtils.containsDatePlaceholder(filename)) {
                        filename = PageUtils.resolveValue(parent.getPageData(), filename, null);
                    }
                    // Names without a dot default to MP4, e.g. "intro" becomes "intro.mp4".
                    if (!filename.contains("."))
                        filename = filename + ".mp4";

                    try {
                        PageUtils.setPageValue(parent, videoName, new StringValue(filename));
                    } catch (Exception e) {
                    }
                    fileName = filename;
                }
            } else if (srcLocation.equalsIgnoreCase("url")) {
                try {

                    fileName = ((StringValue) basicSegment.get("videoName")).toString();
                    // URL names may contain placeholders that PlaceholderResolver substitutes
                    // before the value is stored.
                    if (PlaceholderResolver.isSubstitutable(fileName)) {
                        fileName = PlaceholderResolver.resolve(fileName, null);
                    }
                    PageUtils.setPageValue(parent, videoName, new StringValue(fileName));

                    // A name still wrapped in brackets after resolution is not usable, so the
                    // "filename" key is used instead, with the same placeholder and ".mp4"
                    // defaults as the bundle branch.
                    if (fileName.startsWith("[") && fileName.endsWith("]")) {
                        String filename = PageUtils.getFormValue(basicSegment, "filename");
                        filename = filename != null ? filename : "";
                        if (PageUtils.containsDatePlaceholder(filename)) {
                            filename = PageUtils.resolveValue(parent.getPageData(), filename, null);
                        }
                        if (!filename.contains("."))
                            filename = filename + ".mp4";
                        try {
                            PageUtils.setPageValue(parent, videoName, new StringValue(filename));
                        } catch (Exception e) {
                        }

                        fileName = filename;
                    }
                } catch (Exception e) {
                }
            }
        }

        // Base properties are loaded before view properties and hidden state are applied.
        MobUIProperty.loadBaseProperties(baseProperties, view, 1);

        // Must run before anything touches videoView, since initPlayer creates it by inflating the
        // layout.
        initPlayer();

        MobUIProperty.applyViewProperties(this, view, parent);

        setActions(view);

        baseProperties.applyHiddenState(this, view);
        if (fileName != null) {
            // Bundled videos are addressed through a content URI built from the app package name
            // and file name; other sources are parsed as URIs directly.
            if (srcLocation.equalsIgnoreCase("bundle")) {
                videoView.setVideoPath("content://" + AppExeMain.getInstance().getPackageName() + "/" + fileName);
            } else {
                videoView.setVideoURI(Uri.parse(fileName));
            }

            setFileName(fileName);
            videoView.requestFocus();

            if (fileName != null && fileName.contains(".")) {
                // Takes the text before the first dot, e.g. "clip.mp4" gives "clip"; autoplay is
                // scheduled only when that part is non-blank, so ".mp4" would not autoplay.
                String extension = fileName.split("\\.")[0];
                extension = extension.trim();
                if (!extension.equalsIgnoreCase("")) {
                    // The start is delayed by 1000 ms through the handler rather than called
                    // directly.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoView.start();
                        }
                    }, 1000);
                }
            }
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Resetting to -1 makes the currentPosition > 0 check in onPrepared skip seeking
                // on the next prepare.
                currentPosition = -1;
                if (finishAction != null) {
                    ActionMgr.getInstance().runActions(finishAction, 1);
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.verbose("API123", "What " + what + " extra " + extra);
                // Returning true marks the error handled, so VideoView neither shows its default
                // error dialog nor calls the completion listener.
                return true;
            }
        });

        // A later view with the same name replaces this entry in the static map.
        videoViews.put(videoName, videoView);

        // onPrepared, when it fires, replaces this player with the one prepared by the VideoView.
        mediaPlayer = SoundManager.createSoundPlayer(videoName);

    }

    /**
     * Searches for the video-specific actions in the
     * <p>
     * <b>actions</b>
     * <p>
     * segment of the view-data. If found, updates corresponding
     * {@link ActionList}s accordingly.
     *
     * @param view The view-data containing action segment for video.
     */
    private void setActions(JsonObject view) {
        if (view.containsKey("actions")) {
            JsonObject actions = (JsonObject) view.get("actions");
            if (actions != null) {
                // Each recognised event key from the actions segment is copied into its ActionList
                // field, and the player callbacks run that list when the event occurs.
                if (actions.containsKey("didStartPlayMovie") && (actions.get("didStartPlayMovie") != null || ((ActionList) actions.get("didStartPlayMovie")).size() > 0)) {
                    startAction = (ActionList) actions.get("didStartPlayMovie");
                }

                if (actions.containsKey("didFinishPlayMovie") && (actions.get("didFinishPlayMovie") != null || ((ActionList) actions.get("didFinishPlayMovie")).size() > 0)) {
                    finishAction = (ActionList) actions.get("didFinishPlayMovie");
                }

                if (actions.containsKey("didPausePlayMovie") && (actions.get("didPausePlayMovie") != null || ((ActionList) actions.get("didPausePlayMovie")).size() > 0)) {
                    pauseAction = (ActionList) actions.get("didPausePlayMovie");
                }

                if (actions.containsKey("didStopPlayMovie") && (actions.get("didStopPlayMovie") != null || ((ActionList) actions.get("didStopPlayMovie")).size() > 0)) {
                    stopAction = (ActionList) actions.get("didStopPlayMovie");
                }
            }
        }
    }

    /**
     * Returns reference to {@link BaseProperties} for this view.
     */
    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Pauses video-player if it is playing currently. In case it is already
     * paused, this does nothing.
     *
     * @return True if it was actually paused, else false.
     */
    public boolean pauseIfPlaying() {
        boolean isPlaying = false;
        // Returns true only when a pause was actually issued, so callers can tell whether there is
        // playback to resume later.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            isPlaying = true;
        }
        return isPlaying;
    }

    public void play() {
        videoView.start();
    }

    /**
     * This resumes if video-was paused. Else does nothing.
     *
     * @return True if it was actually resumed, i.e. start was called in this.
     */
    public boolean resumeIfPaused() {
        boolean isWasPaused = false;
        // Any non-playing state, including never started, triggers start and returns true.
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
            isWasPaused = true;
        }
        return isWasPaused;
    }

    /**
     * Stops a playing video in this view.
     * <br> If player is already in pause/stopped state, then this does nothing.
     * <br> Also if found, triggers the
     * {@link ActionList} for {@code "didStopPlayMovie"} event.
     *
     * @return True if there was actually a video playback which was stopped,
     * else false.
     */
    public boolean stopPlayback() {
        boolean isPlaying = false;
        // The stop action runs only when something was playing; a paused or idle player returns
        // false without running it.
        if (videoView != null && videoView.isPlaying()) {
            // Stop is done as pause plus seek to 0 on the current MediaPlayer, so the view can be
            // started again without reloading the source.
            mediaPlayer.pause();
            videoView.seekTo(0);
            isPlaying = true;
            if (stopAction != null) {
                ActionMgr.getInstance().runActions(stopAction, 1);
            }
        }
        return isPlaying;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void initPlayer() {

        LayoutInflater layoutInflater = (LayoutInflater) AppMgr.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout inside the FrameLayout and returns
        // this view, so the lookup below searches the inflated children.
        View view = layoutInflater.inflate(R.layout.video_view, MobVideoView.this);
        // Find the VideoView in the inflated video_view layout
        videoView = (CustomVideoView) view.findViewById(R.id.videoView);

        // CustomVideoView reports start and pause through this listener, which maps them to the
        // didStartPlayMovie and didPausePlayMovie action lists.
        videoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onStart() {
                if (startAction != null) {
                    ActionMgr.getInstance().runActions(startAction, 1);
                }
            }

            @Override
            public void onPause() {
                if (pauseAction != null) {
                    ActionMgr.getInstance().runActions(pauseAction, 1);
                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;

                // Restores the position saved before going full screen; zero or -1 leaves playback
                // at the start.
                if (currentPosition > 0) {
                    videoView.seekTo(currentPosition);
                }
            }
        });

        mediaController = new FullScreenMediaController(AppExeMain.getInstance(),
                new FullScreenMediaController.FullScreenListener() {
                    @Override
                    public void onToggle(boolean fullScreenInd) {
                        // Records this view in the static field so it can be reached from
                        // elsewhere while the full-screen activity runs.
                        lastFullScreenView = MobVideoView.this;
                        Intent mIntent = new Intent(AppExeMain.getInstance(), VideoFullActivity.class);
                        // The current position, source type and file name are passed as extras so
                        // the full-screen activity can load the same video at the same point.
                        currentPosition = videoView.getCurrentPosition();
                        mIntent.putExtra("currentPosition", currentPosition);
                        mIntent.putExtra("srcLocation", srcLocation);
                        mIntent.putExtra("fileName", fileName);

                        // Started for result so the outcome of the full-screen activity is
                        // returned to AppExeMain.
                        AppExeMain.getInstance().startActivityForResult(mIntent, 19876);
                    }
                }, R.drawable.full_maximize);
        // The controller is anchored to the video view so its controls appear over it.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
    }


}
