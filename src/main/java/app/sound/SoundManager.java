/*
 * Keeps app-wide static media state: one current player for short sound effects, sound players
 * keyed by id, and video players keyed by page and then by id. init must run before any method
 * that touches the maps, because they stay null until it does. playSound prepares mCurrentPlayer
 * from a URL or a bundled asset; its prepared listener then plays the sound and runs the success
 * or error actions read from ActionMgr.paramsOne. The page-switching methods walk these maps
 * together with the views of a PageContext to restart or hide audio boxes, stop sounds and rebuild
 * video boxes. All the instance methods shown work on the shared static state.
 */
package app.sound;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;

import com.microsoft.intune.mam.client.media.MAMMediaPlayer;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobAudioBox;
import com.beldevio.android.appexe.UIParts.MobVideoBox;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import model.ActionList;
import model.JsonObject;
import model.StringValue;

public class SoundManager
{
    /**
     * Holds one player per page; because it is a HashMap, a later player for the same page
     * replaces the earlier one.
     */
    private static HashMap<PageContext,MediaPlayer> page_Players;
    private static HashMap<String,HashMap<PageContext, MediaPlayer>> nested_Players; // Videos
    private static HashMap<String,MediaPlayer> sounds_Players; // Sounds
    /**
     * Player used by playSound; it is created on demand and set back to null after a sound
     * finishes, is rejected or fails to load.
     */
    private static MediaPlayer mCurrentPlayer;
    private static boolean muted;
    private static boolean isActivated;

    private static ArrayList<String> page_Names;

    /**
     * Static accessors that the prepared listener in playSound uses to release and clear the
     * current player.
     */
    static MediaPlayer getCurrentPlayer(){return mCurrentPlayer;}
    static void setCurrentPlayer(MediaPlayer player){mCurrentPlayer = player;}

    public static MediaPlayer createVideoPlayer(String id, PageContext pageName)
    {
        MediaPlayer player = new MAMMediaPlayer();
        page_Players.put(pageName,player);
        // Each id is mapped to this same page_Players object rather than a copy, so the inner map
        // under any id holds the players of every page.
        nested_Players.put(id,page_Players);
        return player;
    }

    private boolean isPrepared = false;

    /**
     * Eager singleton; the instance methods shown read and write only static fields, so the state
     * is shared whichever reference is used.
     */
    private static final SoundManager instance = new SoundManager();

    /**
     * @return the shared instance.
     */
    public static SoundManager getInstance()
    {
        return instance;
    }

    public static MediaPlayer createSoundPlayer (String id)
    {
        MediaPlayer player = new MAMMediaPlayer();
        // An existing player with the same id is replaced in the map; nothing here stops or
        // releases the old one.
        sounds_Players.put(id,player);
        return player;
    }

    /**
     * Replaces every map with an empty one and clears both flags, dropping references to existing
     * players without releasing them.
     */
    public static void init()
    {
        isActivated = false;
        muted = false;
        page_Players = new HashMap<>();
        page_Names = new ArrayList<>();
        sounds_Players = new HashMap<>();
        nested_Players = new HashMap<>();

    }

    public static boolean isMuted()
    {
        return muted;
    }

    public static void setMuted(boolean bool)
    {
        muted = bool;
    }

    public void pauseAudioBoxes()
    {
        // Returns early when no video player has been registered; it throws NullPointerException
        // if init has not run yet.
        if(page_Players.size()<=0)
            return;

        for (String s : nested_Players.keySet()) {
            // For each id, this inner loop picks the entries whose key equals it ignoring case,
            // which always includes the id's own entry.
            for(Map.Entry<String,HashMap<PageContext, MediaPlayer>> map : nested_Players.entrySet())
            {
                if(map.getKey().equalsIgnoreCase(s))
                {
                    for(Map.Entry<PageContext, MediaPlayer> entry : map.getValue().entrySet())
                    {

                        PageContext layout = entry.getKey();
                        // Only pages whose name matches the current page's name, ignoring case,
                        // are touched.
                        if (layout != null && layout.getPageName().equalsIgnoreCase(PageUtils.getCurrentPage().getPageName()))
                        {
                            View view = layout.findViewById(PageUtils.getViewId(s));
                            // getClass().equals requires exactly MobAudioBox, so subclasses of it
                            // are skipped.
                            if (view != null && view.getClass().equals(MobAudioBox.class))
                            {
                                MobAudioBox audioBox = (MobAudioBox) view;
                                    audioBox.autoStartIfEnabled();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the same id and page entries as pauseAudioBoxes, but without the current-page filter,
     * turning off the playback button of every matching audio box.
     */
    public void hidePlayBackButtons()
    {
        if(page_Players.size()<=0)
            return;

        for (String s : nested_Players.keySet()) {
            for(Map.Entry<String,HashMap<PageContext, MediaPlayer>> map : nested_Players.entrySet())
            {
                if(map.getKey().equalsIgnoreCase(s))
                {
                    for(Map.Entry<PageContext, MediaPlayer> entry : map.getValue().entrySet())
                    {

                        PageContext layout = entry.getKey();
                        if (layout != null)
                        {
                            View view = layout.findViewById(PageUtils.getViewId(s));
                            if (view != null && view.getClass().equals(MobAudioBox.class))
                            {
                                MobAudioBox audioBox = (MobAudioBox) view;
                                    audioBox.setPlayBackButton(false);
                            }
                        }
                    }
                }
            }
        }
    }

    public void releaseAll()
    {
        // Buttons are hidden before sounds are stopped; neither step releases a player.
        hidePlayBackButtons();
        stopSounds();
    }

    public void stopSounds()
    {
        for(String key : sounds_Players.keySet())
        {
            try
            {
                // An IllegalStateException thrown by a player in an invalid state is swallowed, so
                // the remaining players are still checked.
                if (sounds_Players.get(key).isPlaying())
                {
                    sounds_Players.get(key).stop();
                }
            }
            catch(IllegalStateException e)
            {
            }
        }
    }

    public void stopSoundsFor(Set<String> sounds)
    {
        for(String key : sounds)
        {
            try
            {
                // Ids with no registered sound player are skipped.
                if (sounds_Players.containsKey(key) && sounds_Players.get(key).isPlaying())
                {
                    sounds_Players.get(key).stop();
                }
            }
            catch(IllegalStateException e)
            {
            }
        }
    }

    /**
     * Returns -1 when a non-url source resolves to "file not found!" or the source cannot be
     * set or prepared, and 3 otherwise. Playback
     * itself happens later, in the prepared listener.
     */
    public int playSound(JsonObject paramsOne)
    {

            // Placeholders are resolved in a fixed order: date placeholders against the current
            // page's data first, then PlaceholderResolver on what remains.
            String singleAudio = PageUtils.buildFileName(AppMgr.getInstance().getContext(),paramsOne);

            if (PageUtils.containsDatePlaceholder(singleAudio)) {
                singleAudio = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), singleAudio, null);
            }

            if(PlaceholderResolver.isSubstitutable(singleAudio)){
                singleAudio = PlaceholderResolver.resolve(singleAudio, null);
            }


            // srcLocation must hold a StringValue; any other type throws ClassCastException here.
            String source = ((StringValue) paramsOne.get("srcLocation")).toString();

            // Handler() binds to the calling thread's Looper, so this must be called on a thread
            // that has one; the handler later runs the success actions.
            final Handler handler = new Handler();


            // Example: with srcLocation "asset" and a built name of "file not found!", the method
            // returns -1 before any player is created.
            if(!source.equalsIgnoreCase("url") && singleAudio.equalsIgnoreCase("file not found!"))
                return -1;

            // An existing current player is reused rather than replaced.
            if(mCurrentPlayer==null) mCurrentPlayer = new MAMMediaPlayer();

                    try
                    {
                        // The URL branch is taken when srcLocation contains the lowercase text
                        // url, for example "url".
                        if (source.contains("url"))
                        {
                            String singleAudio1 = ((StringValue) paramsOne.get("soundURL")).toString();
                            if (PageUtils.containsDatePlaceholder(singleAudio1)) {
                                singleAudio1 = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), singleAudio1, null);
                            }

                            if(PlaceholderResolver.isSubstitutable(singleAudio1)) {
                                singleAudio1 = PlaceholderResolver.resolve(singleAudio1, null);
                            }
                            mCurrentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mCurrentPlayer.setDataSource(singleAudio1);

                            // prepare is synchronous: it blocks until the source is ready or
                            // throws into the catch below.
                            mCurrentPlayer.prepare();
                        } else
                        {
                            // Only root-level asset names are searched, compared ignoring case;
                            // when none matches, no source is set and prepare is not called, yet
                            // the method still returns 3.
                            for (String path : Arrays.asList(AppMgr.getInstance().getContext().getAssets().list("")))
                                if (path.equalsIgnoreCase(singleAudio))
                                {
                                    // The asset is opened by singleAudio itself, not by the
                                    // matched path.
                                    AssetFileDescriptor afd = AppMgr.getInstance().getContext().getAssets().openFd(singleAudio);
                                    mCurrentPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                    mCurrentPlayer.prepare();

                                }

                        }
                    } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e)
                    {
                        // Any failure while setting the source or preparing releases and clears
                        // the player, so the next call starts with a new one.
                        LogUtil.logException(e);
                        mCurrentPlayer.release();
                        mCurrentPlayer = null;
                        return -1;
                    }

                    mCurrentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            // Integer division truncates: 10999 ms gives 10 and is accepted, while
                            // 11000 ms gives 11 and takes the error branch.
                            int duration = mp.getDuration()/1000;

                            if(duration<=10) {
                                mp.start();
                                int timeOut = mp.getDuration();

                                // The success actions run after a delay equal to the full duration
                                // in milliseconds, for example 4500 ms for a 4.5-second clip.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Actions are read from ActionMgr.paramsOne when the
                                        // callback runs, not from the parameters passed to
                                        // playSound.
                                        ActionList actionList = (ActionList)((JsonObject) ActionMgr.paramsOne.get("actions")).get("success");

                                        ActionExecutor actionExecutor = new ActionExecutor(actionList);
                                        actionExecutor.execute();

                                    }
                                }, timeOut);

                            // Spins on the listener's thread until playback stops, so the release
                            // below happens only after the sound has finished.
                            while(mp.isPlaying()){

                            }

                                // Releases and clears the static current player, so the next
                                // playSound creates a new one.
                                getCurrentPlayer().release();
                                setCurrentPlayer(null);
                            }
                            else {
                                // The alert reports the truncated duration in seconds computed
                                // above.
                                MobAlertDialog  alert= new MobAlertDialog(AppMgr.getInstance().getContext(),"AppexeBuilder Error","Duration of sound effect must be less than or equal to 10 seconds. Your file  duration : "+duration+" seconds");
                                alert.show();

                                getCurrentPlayer().release();
                                setCurrentPlayer(null);

                                // The error actions are read from ActionMgr.paramsOne, just like
                                // the success actions.
                                ActionList actionList = (ActionList)((JsonObject) ActionMgr.paramsOne.get("actions")).get("error");

                                ActionExecutor actionExecutor = new ActionExecutor(actionList);
                                actionExecutor.execute();

                            }
                        }
                    });


        return 3;

    }


    /**
     * Rebuilds the current page's video boxes only when a page is shown, it has video players, and
     * at least one sound player is registered; any exception is logged and swallowed.
     */
    public void restoreVideos()
    {
        try
        {
            PageContext currentPage = PageUtils.getCurrentPage();
            if(currentPage==null)
                return;

            if(currentPage.getVideoPlayers().size()<=0)
                return;

            HashMap<String,String> videos = currentPage.getVideoPlayers();

            if(sounds_Players!=null && sounds_Players.size()>0)
                rebuildVideoBoxes(currentPage,videos.keySet());
        }
        catch(Exception e)
        {
            LogUtil.logException(e);
        }
    }

    public void reloadVideos( PageContext newPage)
    {
        // The page's video ids are used as sound ids to stop before rebuilding; newPage must not
        // be null.
        HashMap<String,String> videos = newPage.getVideoPlayers();
        if(sounds_Players!=null && sounds_Players.size()>0)
        {
            stopSoundsFor(videos.keySet());
            rebuildVideoBoxes(newPage, videos.keySet());
        }
    }

    public void pauseVideos(PageContext pageLayout)
    {
        // Pause playing videos and detach the media controllers of all videos on the page

        HashMap<String,String> videos = pageLayout.getVideoPlayers();
        if(videos!=null && videos.size()>0)
        {
            // A missing entry in MobVideoView.videoViews throws NullPointerException, which is
            // swallowed so the remaining videos are still handled.
            for(Map.Entry<String, String> entry: videos.entrySet()) {
                try {
                    if (MobVideoView.videoViews.get(entry.getKey()).isPlaying()) {
                        MobVideoView.videoViews.get(entry.getKey()).pause();
                        MobVideoView.videoViews.get(entry.getKey()).setMediaController(null);
                    } else
                        MobVideoView.videoViews.get(entry.getKey()).setMediaController(null);
                } catch(Exception e) {}
            }
        }
    }

    /**
     * Unlike init, this keeps the maps and their players and clears only the two flags.
     */
    public void reset()
    {
        isActivated = false;
        muted = false;
    }


    public void rebuildVideoBoxes(PageContext newPage, Set<String> videos)
    {
        // The method is gated on registered sound players, not video players.
        if(sounds_Players.size()>0)
        {
            ArrayList<Object> videoToRebuild = new ArrayList<>();
            boolean recycleNeeded = false;
            for (String key : videos)
            {
                View element = newPage.findViewById(PageUtils.getViewId(key));
                if (element != null && element.getClass().equals(MobVideoBox.class))
                {
                    MobVideoBox videoBox = (MobVideoBox) element;
                    // The replacement box is built from the old box's main dictionary and the same
                    // page; only boxes of exactly the MobVideoBox class qualify.
                    MobVideoBox newVideoBox = new MobVideoBox(AppMgr.getInstance().getContext(), videoBox.getMainDictionary(), newPage);
                    recycleNeeded=true;
                    videoToRebuild.add(newVideoBox);
                }
            }

            // recycleNeeded is true exactly when at least one replacement was collected, and the
            // list and page are then passed to PageUtils.removeVideoBoxes.
            if(recycleNeeded)
                PageUtils.removeVideoBoxes(videoToRebuild, newPage);
        }
    }
}
