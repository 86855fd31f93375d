/*
 * Plays one video described by a JSON form entry, drawing it on a tappable surface with a control
 * bar laid over it that holds a play/pause button and a seek bar. The constructor works out the
 * source path and autoplay flag from the form, the page data and the per-object overrides in
 * MobGadget, then builds the views and loads the action lists. Playback is set up lazily: play,
 * tryPlay or togglePlayback create or reset the MediaPlayer, set its data source from app assets
 * or a path/URL, and prepare it asynchronously. startPlayback runs only once both onPrepared and a
 * nonzero onVideoSizeChanged have arrived. A Handler-posted runnable refreshes the seek bar every
 * second and hides the controls after three idle seconds. surfaceDestroyed releases the player and
 * clears sourceSet, so the next play call rebuilds everything.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.IOException;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;
import app.sound.SoundManager;
import app.state.PlaceholderResolver;

public class MobVideoBox extends FrameLayout implements MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
		SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback {

	private static int PLAY_BUTTON_ID = 255;
	private RelativeLayout rootLayout;
	private TappableSurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private LinearLayout controlBar;
	private RelativeLayout.LayoutParams controlBarParams;
	private LinearLayout.LayoutParams controlParams;
	private SeekBar seekBar;
	private ImageButton playButton;
	/**
	 * True once a data source is set and prepareAsync has been issued; the three play methods skip
	 * setup while it holds, and stop and surfaceDestroyed clear it to force a fresh setup.
	 */
	private boolean sourceSet = false;
	/**
	 * sizeKnown comes from a nonzero video size and prepared from onPrepared; whichever of the two
	 * callbacks arrives second calls startPlayback.
	 */
	private boolean sizeKnown = false;
	private boolean prepared = false;
	/**
	 * Playback position in milliseconds, read by progressUpdater; startPlayback resets it to 0, so
	 * a video that ends before the first one-second tick leaves it at 0 and onCompletion skips the
	 * finish action.
	 */
	private int currentPosition;
	/**
	 * Buffer fill from 0 to 100 as reported by onBufferingUpdate, scaled onto the seek bar range
	 * in progressUpdater.
	 */
	private int bufferPercent;
	private int secondaryProgress;
	/**
	 * When true, the source is opened as an asset file descriptor from the app's assets instead of
	 * being passed to setDataSource as a string.
	 */
	private boolean fromBundle = false;
	private boolean autoPlay = false;
	/**
	 * Elapsed-realtime stamp of the last interaction; 0 means no idle countdown, so
	 * progressUpdater never hides the controls.
	 */
	private long lastInteractionTime = 0;

	/**
	 * Created in the constructor through SoundManager; it is null after surfaceDestroyed until one
	 * of the play methods creates a new one.
	 */
	private MediaPlayer mediaPlayer;
	private Handler handler;

	private JsonObject mainDictionary;
	private BaseProperties baseProperties;
	private String name;
	private String srcLocation;
	private String fileExt;
	private String sourceUrl;
	private String elementId;

	/**
	 * Action lists run through ActionMgr when playback starts, finishes, pauses or stops; each
	 * stays null when the form gives none.
	 */
	private ActionList didStartPlayAction = null;
	private ActionList didFinishPlayAction = null;
	private ActionList didPausePlayAction = null;
	private ActionList didStopPlayAction = null;

	/**
	 * Reads the name, source and autoplay settings from the form and registers the element with
	 * the page as a "video" media entry. The resolved source is also stored as a page value under
	 * the element's name.
	 */
	public MobVideoBox(Context context, JsonObject formDictionary, PageContext pageLayout) {
		super(context);

		baseProperties = new BaseProperties(pageLayout);
		mainDictionary = formDictionary;

		/*
		 * Use "" if name is null
		 */
		
		String name = PageUtils.getFormValue(formDictionary, "name");
		// A missing name becomes the empty string, so later equalsIgnoreCase checks and page-value
		// keys never receive null.
		if (name != null)
			this.name = PageUtils.getFormValue(formDictionary, "name");
		else
			this.name = "";
		
		elementId = PropertyReader.getName(formDictionary);
		setId(PageUtils.getViewId(elementId));
		pageLayout.addMediaType(this.name, "video");

		handler = new Handler();

		this.mediaPlayer = SoundManager.createSoundPlayer(this.name);

		// A "filename" object takes precedence; the "video" object is read only when "filename" is
		// absent.
		JsonObject fileNameJson = (JsonObject) formDictionary.get("filename");
		if (fileNameJson != null) {
			String videoName = PageUtils.getFormValue(fileNameJson, "filename");

			if(videoName == null){
				videoName = "";
			}
			
			// A bracketed name is looked up in page data with its brackets removed, e.g. "[clip]"
			// reads key "clip"; if page data is null or empty, sourceUrl is left unset.
			if (PageUtils.containsDatePlaceholder(videoName)) {
				JsonObject pageData = pageLayout.getPageData();
				if (pageData != null && pageData.size() > 0) {
					sourceUrl = PageUtils.getFormValue(pageData, videoName.replace("[", "").replace("]", ""));
					if (sourceUrl != null) {
						sourceUrl = sourceUrl;
					} else {
						sourceUrl = "";
					}
				}
			} else {
				sourceUrl = PageUtils.buildFileUrl(context, fileNameJson);

			}
			
			// Failing to store the page value does not stop construction; the widget still plays
			// from sourceUrl.
			try{
				PageUtils.setPageValue(pageLayout, this.name, new StringValue(sourceUrl));
			}catch(Exception ex){
				// Do Nothing
			}
			
			srcLocation = ((StringValue) fileNameJson.get("srcLocation")).toString();
			// Only a srcLocation of "bundle", in any letter case, switches to asset loading.
			if ("bundle".equalsIgnoreCase(srcLocation)) {
				fromBundle = true;
			}
		} else {
			JsonObject videoJson = (JsonObject) formDictionary.get("video");

			srcLocation = ((StringValue) videoJson.get("srcLocation")).toString();
			
			// Bundle source without "fileext": the filename has its placeholders resolved and gets
			// ".mp4" appended when it has no dot, so "intro" becomes "intro.mp4" while
			// "intro.webm" is kept.
			if (srcLocation.equalsIgnoreCase("bundle")) {
				if (videoJson.containsKey("fileext"))
					fileExt = ((StringValue) videoJson.get("fileext")).toString();

				fromBundle = true;

				if (fileExt == null) {
					String videoName = PageUtils.getFormValue(videoJson, "filename");

					if (videoName != null) {
						sourceUrl = videoName;
					} else {
						sourceUrl = "";
					}
					
					if(PageUtils.containsDatePlaceholder(sourceUrl)){
						sourceUrl = PageUtils.resolveValue(pageLayout.getPageData(),
								sourceUrl, null);
					}
					
					if (!sourceUrl.contains(".")) {
						sourceUrl += ".mp4";
					}
					
					try{
						PageUtils.setPageValue(pageLayout, this.name, new StringValue(sourceUrl));
					}catch(Exception ex){
						// Do Nothing
					}
					
				} else {
					// With an extension, filename and extension are joined with a dot; if the
					// filename is stored as a number the StringValue cast throws and the catch
					// joins the NumberValue's string form instead.
					try {
						sourceUrl = ((StringValue) videoJson.get("filename")).toString();
						sourceUrl = sourceUrl + "." + fileExt;
						PageUtils.setPageValue(pageLayout, this.name, new StringValue(sourceUrl));
					} catch (Exception e) {
						sourceUrl = (NumberValue) videoJson.get("filename") + "." + fileExt;
						PageUtils.setPageValue(pageLayout, this.name, new StringValue(sourceUrl));
					}

				}
			}
			// video from URL
			else if (srcLocation.equalsIgnoreCase("url")) {
				// URL source: "videoName" is run through PlaceholderResolver; if the result still
				// has the form "[...]", the filename key is used with the same placeholder and
				// ".mp4" rules as the bundle case. Any exception keeps whatever sourceUrl was
				// reached so far.
				try {
					sourceUrl = ((StringValue) videoJson.get("videoName")).toString();
					if(PlaceholderResolver.isSubstitutable(sourceUrl)){
						sourceUrl = PlaceholderResolver.resolve(sourceUrl, null);	
					}
					PageUtils.setPageValue(pageLayout, this.name, new StringValue(sourceUrl));
					
					if(sourceUrl.startsWith("[") && sourceUrl.endsWith("]")){
						String videoName = PageUtils.getFormValue(videoJson, "filename");

						if (videoName != null) {
							sourceUrl = videoName;
						} else {
							sourceUrl = "";
						}
						
						if(PageUtils.containsDatePlaceholder(sourceUrl)){
							sourceUrl = PageUtils.resolveValue(pageLayout.getPageData(),
									sourceUrl, null);
						}
						
						if (!sourceUrl.contains(".")) {
							sourceUrl += ".mp4";
						}
						
						try{
							PageUtils.setPageValue(pageLayout, this.name, new StringValue(sourceUrl));
						}catch(Exception ex){
							// Do Nothing
						}
						
					}
					
				} catch (Exception e) {
					// ignore
				}
			}
		}
		// check for existence of startPlay key
		if (formDictionary.containsKey("startPlay")) {
			// The numeric value's boolean form sets autoPlay, which surfaceCreated uses to start
			// playback once the surface exists.
			NumberValue startPlayBooleanValue = (NumberValue) formDictionary.get("startPlay");
			autoPlay = startPlayBooleanValue.boolValue();
		}

		// property overrides for this object
		if (MobGadget.objectNames != null) {
			// MobGadget holds parallel lists of object names, property names and values at
			// matching indexes. Entries whose resolved name equals this element's name, ignoring
			// case, override startPlay, the source location or the source URL, and a later
			// matching entry overwrites an earlier one.
			for (int index = 0; index < MobGadget.objectNames.size(); index++) {
				String actualMobuleName = MobGadget.objectNames.get(index);
				if (PageUtils.containsDatePlaceholder(actualMobuleName)) {
					actualMobuleName = PageUtils.resolveValue(pageLayout.getPageData(),
							actualMobuleName, null);
				}
				if (this.name.equalsIgnoreCase(actualMobuleName)) {
					if ("startPlay".equalsIgnoreCase(MobGadget.objectProperties.get(index))) {
						try{
							autoPlay = Boolean.parseBoolean(MobGadget.objectValues.get(index));
						}catch(Exception ex){
							// Do Nothing
						}
					}
					if ("video.srcLocation".equalsIgnoreCase(MobGadget.objectProperties.get(index))) {
						srcLocation = MobGadget.objectValues.get(index);
					}
					if ("video".equalsIgnoreCase(MobGadget.objectProperties.get(index))) {
						sourceUrl = MobGadget.objectValues.get(index);
					}
				}
			}
		}

		// Base properties are loaded before the views are built; startPlayback later sizes the
		// surface from their frame.
		MobUIProperty.loadBaseProperties(baseProperties, formDictionary, 1);

		initViews(); // create views with default values

		// load properties from json
		MobUIProperty.applyViewProperties(this, formDictionary, pageLayout);

		setActions(formDictionary);

		// Hidden state is applied last, after the view properties from the form.
		baseProperties.applyHiddenState(this, formDictionary);
	}

	/**
	 * Zeroing the interaction stamp stops the idle countdown until the next tap, seek or play
	 * call.
	 */
	private void hideControls() {
		lastInteractionTime = 0;
		controlBar.setVisibility(View.GONE);
	}

	/**
	 * Cleared before each new data source, so startPlayback waits for fresh prepare and size
	 * callbacks from the new source.
	 */
	private void resetPlaybackFlags() {
		this.sizeKnown = false;
		this.prepared = false;
	}

	/**
	 * Set actions
	 * 
	 * @param formDictionary
	 */
	private void setActions(JsonObject formDictionary) {
		if (formDictionary.containsKey("actions")) {
			JsonObject actionsJson = (JsonObject) formDictionary.get("actions");

			if (actionsJson != null) {
				if (actionsJson.containsKey("didStartPlayMovie")) {
					if (null != (actionsJson.get("didStartPlayMovie"))
							|| ((ActionList) actionsJson.get("didStartPlayMovie")).size() > 0) {
						didStartPlayAction = ((ActionList) actionsJson
								.get("didStartPlayMovie"));
					}
				}
				if (actionsJson.containsKey("didFinishPlayMovie")) {
					if (null != (actionsJson.get("didFinishPlayMovie"))
							|| ((ActionList) actionsJson.get("didFinishPlayMovie"))
									.size() > 0) {
						didFinishPlayAction = ((ActionList) actionsJson
								.get("didFinishPlayMovie"));
					}
				}
				if (actionsJson.containsKey("didPausePlayMovie")) {
					if (null != (actionsJson.get("didPausePlayMovie"))
							|| ((ActionList) actionsJson.get("didPausePlayMovie"))
									.size() > 0) {
						didPausePlayAction = ((ActionList) actionsJson
								.get("didPausePlayMovie"));
					}
				}
				if (actionsJson.containsKey("didStopPlayMovie")) {
					if (null != (actionsJson.get("didStopPlayMovie"))
							|| ((ActionList) actionsJson.get("didStopPlayMovie"))
									.size() > 0) {
						didStopPlayAction = ((ActionList) actionsJson
								.get("didStopPlayMovie"));
					}
				}
			}
		}
	}

	/**
	 * Called only from the prepare and size callbacks. It sizes the surface buffer to the
	 * element's frame, resets the seek bar, shows the controls, starts the player and schedules
	 * the first progress tick one second later.
	 */
	private void startPlayback() {
		surfaceHolder.setFixedSize(baseProperties.getFrame().width, baseProperties.getFrame().height);
		currentPosition = 0;
		bufferPercent = 0;
		secondaryProgress = 0;

		// The seek bar range is the duration in milliseconds, so progress values,
		// getCurrentPosition results and seekTo positions all share one unit.
		seekBar.setMax(mediaPlayer.getDuration());
		seekBar.setProgress(currentPosition);
		seekBar.setSecondaryProgress(secondaryProgress);
		seekBar.setOnSeekBarChangeListener(this);

		controlBar.setVisibility(View.VISIBLE);
		mediaPlayer.start();
		playButton.setBackgroundResource(android.R.drawable.ic_media_pause);

		// Starting the countdown here lets progressUpdater hide the controls about three seconds
		// into playback.
		lastInteractionTime = SystemClock.elapsedRealtime();
		handler.postDelayed(progressUpdater, 1000);
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public JsonObject getMainDictionary() {
		return mainDictionary;
	}

	public String getName() {
		return name;
	}

	/**
	 * The surface fills the whole frame, and a relative layout on top pins the control bar to its
	 * bottom edge. The play button is added at a fixed 60 by 60 size and the seek bar takes the
	 * remaining width.
	 */
	public void initViews() {

		surfaceView = new TappableSurfaceView(AppMgr.getInstance().getContext());
		surfaceView.addTapListener(tapListener);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		LayoutParams vidparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		vidparams.gravity = Gravity.CENTER;
		addView(surfaceView, vidparams);
		rootLayout = new MAMRelativeLayout(AppMgr.getInstance().getContext());
		controlBar = new LinearLayout(AppMgr.getInstance().getContext());
		controlBar.setOrientation(LinearLayout.HORIZONTAL);
		controlBar.setBackgroundColor(Color.argb(100, 100, 100, 100));
		seekBar = new SeekBar(AppMgr.getInstance().getContext());

		controlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		controlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		controlParams.weight = 1;
		controlParams.gravity = Gravity.CENTER;
		seekBar.setLayoutParams(controlParams);
		seekBar.setPadding(0, 0, 5, 0);
		playButton = new ImageButton(AppMgr.getInstance().getContext());
		playButton.setBackgroundResource(android.R.drawable.ic_media_play);
		playButton.setLayoutParams(controlParams);
		playButton.setId(PLAY_BUTTON_ID);
		playButton.setOnClickListener(playClickListener);
		controlParams.weight = 6;
		controlParams.gravity = Gravity.CENTER;
		controlBar.addView(playButton, 60, 60);
		controlBar.addView(seekBar);
		controlBar.setVisibility(View.VISIBLE);
		controlBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				PageUtils.floatToInt(60.0F));
		controlBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(controlBar, controlBarParams);
		addView(rootLayout);

	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int percentBuffered) {
		// Only stored here; progressUpdater turns it into the seek bar's secondary progress on its
		// next tick.
		bufferPercent = percentBuffered;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// The controls stay visible after the end because the countdown is cleared, and the play
		// icon returns for a replay.
		lastInteractionTime = 0;
		playButton.setBackgroundResource(android.R.drawable.ic_media_play);
		controlBar.setVisibility(View.VISIBLE);
		if (currentPosition > 0 && didFinishPlayAction != null) {
			ActionMgr.getInstance().runAction(didFinishPlayAction, 1);
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Keeps the player passed by the callback; playback starts here only if the video size is
		// already known, otherwise onVideoSizeChanged starts it.
		prepared = true;
		this.mediaPlayer = player;
		if (sizeKnown) {
			startPlayback();
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
		// Only user drags seek, so the setProgress calls made by progressUpdater do not feed back
		// into seekTo.
		if (mediaPlayer != null && fromUser) {
			mediaPlayer.seekTo(position);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		// Do Nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		if (mediaPlayer != null) {
			// Seeks once more to the thumb's final position and restarts the idle countdown so the
			// controls stay up after a drag.
			mediaPlayer.seekTo(bar.getProgress());
			lastInteractionTime = SystemClock.elapsedRealtime();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		// The platform reports a zero width or height when there is no video or its size is not
		// yet known, so such calls do not count as a known size.
		if (width != 0 && height != 0) {
			sizeKnown = true;
			if (prepared) {
				startPlayback();
			}
		}
	}

	/**
	 * Returns true only when the player was playing and is now paused, and only then runs the
	 * pause action; the countdown restarts either way.
	 */
	public boolean pause() {
		lastInteractionTime = SystemClock.elapsedRealtime();
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playButton.setBackgroundResource(android.R.drawable.ic_media_play);
			if (didPausePlayAction != null) {
				ActionMgr.getInstance().runAction(didPausePlayAction, 1);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only replaces the stored path; the new source is used the next time a play method sets up a
	 * source, which happens after stop or surfaceDestroyed has cleared sourceSet.
	 */
	public void updateSource(PageContext pageLayout, String mediaPath){
		sourceUrl = (mediaPath != null ? mediaPath : "");
		PageUtils.setPageValue(pageLayout, this.name, new StringValue(mediaPath));
	}

	public int play(String mediaPath) {
		// Setup path: flags are reset, the player is created or stopped and reset back to idle,
		// the source is opened, the surface is attached and preparation begins in the background.
		if (!sourceSet) {
			try {
				resetPlaybackFlags();
				if (null == mediaPlayer) {
					mediaPlayer = SoundManager.createSoundPlayer(this.name);
					mediaPlayer.setScreenOnWhilePlaying(true);
				} else {
					mediaPlayer.stop();
					mediaPlayer.reset();
				}

				if (fromBundle) {
					AssetFileDescriptor afd = AppMgr.getInstance().getContext().getAssets().openFd(sourceUrl);
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} else {
					mediaPlayer.setDataSource(sourceUrl);
				}

				// Attaching the holder makes decoded frames draw on this widget's surface view.
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				sourceSet = true;
			} catch (Exception e) {
				LogUtil.logException(e);
				// -1 means loading failed, or that the player is missing or already playing. 1
				// means start was called or will run once preparation completes.
				return -1;
			}
		}
		lastInteractionTime = SystemClock.elapsedRealtime();
		// A player that is still preparing is reported as success without calling start.
		if (mediaPlayer != null && !prepared) {
			// Playback starts from the prepare callbacks once the player is ready.
			return 1;
		}
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
			return 1;
		} else {
			return -1;
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Removing the listener before adding it keeps a recreated surface from registering the
		// same listener twice.
		surfaceView.removeTapListener(tapListener);
		surfaceView.addTapListener(tapListener);
		// Autoplay waits for the surface because the player needs a display before frames can be
		// shown.
		if (autoPlay) {
			try {
				togglePlayback();
			} catch (IllegalStateException e) {
				LogUtil.logException(e);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing the player frees its resources; clearing sourceSet makes the next play call
		// build a new player and data source.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			sourceSet = false;
		}
		// Stops pending progress ticks so they do not run after the player has been released.
		handler.removeCallbacks(progressUpdater);
		surfaceView.removeTapListener(tapListener);
	}

	/**
	 * Same setup as play, except the data source is skipped when sourceUrl is null and start is
	 * called without checking prepared; returns true only when start was called.
	 */
	public boolean tryPlay() {

		if (!sourceSet) {
			try {
				resetPlaybackFlags();
				if (null == mediaPlayer) {
					mediaPlayer = SoundManager.createSoundPlayer(this.name);
					mediaPlayer.setScreenOnWhilePlaying(true);
				} else {
					mediaPlayer.stop();
					mediaPlayer.reset();
				}

				if (null != sourceUrl) {
					if (fromBundle) {
						AssetFileDescriptor afd = AppMgr.getInstance().getContext().getAssets().openFd(sourceUrl);
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} else {
						mediaPlayer.setDataSource(sourceUrl);
					}
				}

				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				sourceSet = true;
			} catch (IOException | IllegalStateException | IllegalArgumentException e) {
				return false;
			}
		}

		lastInteractionTime = SystemClock.elapsedRealtime();

		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * stop followed by reset returns the player to its idle state, so sourceSet is cleared and the
	 * next play call sets the source and prepares again.
	 */
	public boolean stop() {
		lastInteractionTime = SystemClock.elapsedRealtime();

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();

			seekBar.setProgress(0);
			sourceSet = false;
			playButton.setBackgroundResource(android.R.drawable.ic_media_play);
			if (didStopPlayAction != null) {
				ActionMgr.getInstance().runAction(didStopPlayAction, 1);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets up a source if needed, then pauses a playing player, running the stop and then the
	 * pause actions. Otherwise it starts a prepared player, or, while preparation is still
	 * pending, only switches to the pause icon and runs the start action, leaving the actual start
	 * to startPlayback.
	 */
	public void togglePlayback() {
		if (!sourceSet) {
			try {
				resetPlaybackFlags();
				if (null == mediaPlayer) {
					mediaPlayer = SoundManager.createSoundPlayer(this.name);
					mediaPlayer.setScreenOnWhilePlaying(true);
				} else {
					mediaPlayer.stop();
					mediaPlayer.reset();
				}

				if (fromBundle) {
					AssetFileDescriptor afd = AppMgr.getInstance().getContext().getAssets().openFd(sourceUrl);
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

				} else {
					mediaPlayer.setDataSource(sourceUrl);
				}

				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				sourceSet = true;
			} catch (IOException e) {
				return;
			} catch (IllegalStateException e) {
				return;
			} catch (IllegalArgumentException e) {
				return;
			}
		}
		lastInteractionTime = SystemClock.elapsedRealtime();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playButton.setBackgroundResource(android.R.drawable.ic_media_play);
				if (didStopPlayAction != null) {
					ActionMgr.getInstance().runAction(didStopPlayAction, 1);
				}
				if (didPausePlayAction != null) {
					ActionMgr.getInstance().runAction(didPausePlayAction, 1);
				}
			} else {
				if (prepared) {
					// The tick is posted before start; each later tick reposts itself only while
					// the player is playing.
					handler.postDelayed(progressUpdater, 1000);
					mediaPlayer.start();
				}
				playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
				if (didStartPlayAction != null) {
					ActionMgr.getInstance().runAction(didStartPlayAction, 1);
				}
			}
		}
	}

	// hides the controls after 3 seconds without interaction and updates the seek bar every second
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// More than 3000 ms since the last interaction hides the controls. Secondary progress
			// scales the buffer percent onto the range, e.g. 40 percent of a 120000 ms video gives
			// 48000.
			if (lastInteractionTime > 0 && SystemClock.elapsedRealtime() - lastInteractionTime > 3000) {
				hideControls();
			}
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				secondaryProgress = bufferPercent * seekBar.getMax() / 100;
				seekBar.setSecondaryProgress(secondaryProgress);
				currentPosition = mediaPlayer.getCurrentPosition();
				seekBar.setProgress(currentPosition);
			}
			// Once the player stops playing, ticks end and the controls stay as they are until
			// playback restarts.
			if (mediaPlayer.isPlaying()) {
				handler.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Player state errors from a tap on the button are logged rather than passed up to
				// the view system.
				togglePlayback();
			} catch (IllegalStateException e) {
				LogUtil.logException(e);
			}
		}
	};

	private TappableSurfaceView.TapListener tapListener = new TappableSurfaceView.TapListener() {
		@Override
		public void onTap(MotionEvent event) {
			// A tap shows the controls and restarts the three-second countdown; the bar is hidden
			// again only by a later progressUpdater tick.
			lastInteractionTime = SystemClock.elapsedRealtime();
			controlBar.setVisibility(View.VISIBLE);
		}
	};

}
