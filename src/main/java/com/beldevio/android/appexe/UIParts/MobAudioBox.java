/*
 * Shows an audio control that plays one sound from app assets, from the app's external files, or
 * from a URL, and can record microphone audio to a file. The constructor reads the component's
 * JSON parameters and any matching gadget overrides, works out the file name, stores it as the
 * page value under the component name, loads the action lists and then builds the views. Playback
 * builds and prepares a MediaPlayer only while `prepared` is false. While playing, a one-second
 * Handler ticker refreshes the remaining-time text and the seek bar; completion clears `prepared`,
 * so the next play rebuilds the player. Recording writes to the DCIM external files folder under
 * `fileName`, and a second ticker counts elapsed seconds and can stop at `timeout`.
 * `recordingEnabled` and `recording` are static and shared by every box, and the static
 * `uploadAudio` posts a recorded file and then runs the component's success or error actions.
 */
package com.beldevio.android.appexe.UIParts;

import com.android.volley.toolbox.Volley;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.microsoft.intune.mam.client.media.MAMMediaPlayer;
import com.microsoft.intune.mam.client.media.MAMMediaRecorder;
import com.beldevio.android.appexe.MyApplication;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.sound.SoundManager;
import app.state.PlaceholderResolver;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;

import properties.PropertyReader;

/**
 * Implements the player and seek-bar callbacks itself, so the same instance is registered as
 * listener on every newly built MediaPlayer and on the seek bar.
 */
public class MobAudioBox extends FrameLayout  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, SeekBar.OnSeekBarChangeListener{
	//###################################################
	private RelativeLayout rootLayout;
	/**
	 * These views are looked up in buildLayout from the inflated soundbox layout and stay null
	 * until the constructor calls it, so anything that touches them must run after that point.
	 */
	private ToggleButton playButton;
	private TextView timerView;
	private SeekBar seekBar;
	private TextView fileNameView;
	private ToggleButton recordButton;
	//###################################################	
	
	private MediaRecorder recorder;

	/**
	 * Built from the "filename" parameters, then possibly replaced by gadget values, setSource or
	 * placeholder resolution. Playback prefers it unless it is null or contains "not found".
	 */
	private String soundUrl;
	/**
	 * Set from srcLocation "bundle" or "local"; the play paths check bundleSource first.
	 * startRecording clears it and sets localSource so later plays read the recorded file.
	 */
	private boolean bundleSource=false;
	/**
	 * True once a player has a data source and prepare() returned. It is cleared on completion and
	 * when recording starts, so the next play builds a new player on the current file.
	 */
	private boolean prepared = false; 
	private boolean localSource = false; 
	private String soundName;
	/**
	 * Position in milliseconds, because the seek bar's max is set to the duration in milliseconds.
	 */
	private int playPosition;
	/**
	 * A failed prepare in the play click sets this. The same click then sees it, clears it and
	 * shows the play icon instead of starting.
	 */
	private boolean resumePending = false;
	/**
	 * elapsedRealtime stamp of the last play, pause or stop. Only the progress ticker reads it,
	 * and it zeroes the stamp once more than 3000 ms have passed.
	 */
	private long lastTickTime = 0;
	/**
	 * Buffer fill from onBufferingUpdate, 0 to 100. The ticker scales it to the seek bar's range.
	 */
	private int bufferPercent;
	private int secondaryProgress;
	private String fileName;
	private Handler playHandler;
	private boolean autoPlay;
	/**
	 * Static, so the value is shared by every box. The value in effect when buildLayout runs
	 * decides whether that box's record button is visible.
	 */
	private static boolean recordingEnabled;
	/**
	 * Static: a recording started in one box makes this true for all boxes and their record
	 * clicks.
	 */
	private static boolean recording;
	private MediaPlayer mediaPlayer;
	/**
	 * Its frame width drives every size and margin in buildLayout.
	 */
	private BaseProperties baseProperties;
	private PageContext page;
	private Context hostContext;
	private String componentName;
	private boolean silverStyle;
	private boolean autoNamed;
	/**
	 * Recording limit in whole seconds, kept as the raw string from the parameters.
	 */
	private String timeout;
	/**
	 * Each list stays null when its key is absent, and the fire methods skip null lists.
	 */
	private ActionList pausePlayActions = null;
	private ActionList startPlayActions = null;
	private ActionList stopPlayActions = null;
	private ActionList finishPlayActions = null;
	private ActionList pauseRecordActions = null;
	private ActionList finishRecordActions = null;
	private ActionList stopRecordActions = null;
	private ActionList startRecordActions = null;
	
	/**
	 * Reposts itself every 1000 ms through playHandler only while the player is playing, so it
	 * stops once playback pauses or ends.
	 */
	private Runnable progressTicker = new Runnable(){
		@Override
		public void run() {
			//If resuming playback, reset counter after 3 seconds
			if (lastTickTime > 0)
			{
				if (SystemClock.elapsedRealtime() - lastTickTime > 3000)
				{
					lastTickTime = 0;
				}
			}
			// An IllegalStateException from a player in the wrong state is swallowed, which simply
			// ends the ticking.
			try
			{
				if (mediaPlayer != null)
				{	
					// Remaining time is duration minus position, in whole seconds. Example: 754000
					// ms duration, 4000 ms position gives 750 s, so minutes 12 and seconds 30,
					// shown as "12:30".
					int minutes = ((mediaPlayer.getDuration()- mediaPlayer.getCurrentPosition()) / 1000)/60;
					int seconds = ((mediaPlayer.getDuration()- mediaPlayer.getCurrentPosition()) / 1000)%60;
					// Seconds under 10 always get a leading zero, and minutes under 10 do as well.
					// Example: 65 s remaining shows "01:05".
					if (minutes >=10)
					{
						if (seconds < 10)
						{
							timerView.setText(minutes+":0"+seconds);
						}
						else
						{
							timerView.setText(minutes+":"+seconds);
						}
					}
					else
					{
						if (seconds < 10)
						{
							timerView.setText("0"+minutes+":0"+seconds);
						}
						else
						{
							timerView.setText("0"+minutes+":"+seconds);
						}
					}
					
				}
				if (mediaPlayer!=null && mediaPlayer.isPlaying()){
					// Example: 40 percent buffered with a max of 200000 ms gives a secondary
					// progress of 80000.
					secondaryProgress =( bufferPercent * seekBar.getMax())/100;
					seekBar.setSecondaryProgress(secondaryProgress);
					playPosition = mediaPlayer.getCurrentPosition();
					seekBar.setProgress(playPosition);
				}
				if (mediaPlayer.isPlaying())
				{
					playHandler.postDelayed(progressTicker, 1000L);
				}
			}catch(IllegalStateException ise)
			{
			}
		}
	};
	
//	***********************************************************************************

	

	private OnClickListener playClickListener = new OnClickListener(){
		// Builds a fresh player when none is prepared, then toggles between pause and start on the
		// same press.
		@Override
		public void onClick(View v) {
			if ( ! prepared){
				FileInputStream fis = null;
				try{
					 // The old player is released before a new one is made, so a rebuilt source
					 // never shares state with the previous file.
					 if (mediaPlayer != null) {
	                        mediaPlayer.release();
	                    }           
					mediaPlayer = null;
					if(mediaPlayer == null)
					{
						mediaPlayer = new MAMMediaPlayer();
					}
					// Source order: bundle asset, then local DCIM file, then the resolved
					// soundUrl, then an http fileName, and last an asset named by fileName.
					if (bundleSource) {
						// The ".mp3" suffix is written back into fileName, so it is added only
						// once.
						if (! fileName.endsWith(".mp3")){
							fileName = fileName + ".mp3";
						}
	            		AssetFileDescriptor afd = hostContext.getAssets().openFd(fileName);
	            		mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	            	}else if (localSource) {
	                        // Local files are read from the app's external DCIM folder, the same
	                        // folder prepareRecorder writes to.
	                        File filepath = AppExeMain.getInstance().getExternalFilesDir(
	                                Environment.DIRECTORY_DCIM);
	                        File file = new File(filepath, fileName);
	                        // setDataSource(FileDescriptor) lets the caller close the descriptor
	                        // once the call returns, so the finally block closes the stream.
	                        fis = new FileInputStream(file);
	                        mediaPlayer.setDataSource(fis.getFD());
	                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	                }
					else
					{
						// The resolved value is written back, so placeholders are substituted only
						// the first time.
						if (PlaceholderResolver.isSubstitutable(soundUrl)) {
	                        soundUrl = PlaceholderResolver.resolve(soundUrl, null);
	                    }
						
						// A URL that contains "not found" is never used as a source; the code
						// falls through to fileName instead.
						if(soundUrl!=null && !soundUrl.contains("not found"))
						{
							mediaPlayer.setDataSource(soundUrl);
						}
						
						else if (fileName.startsWith("http"))
						{
							mediaPlayer.setDataSource(fileName);
						}
						
						else{
							if (!fileName.endsWith(".mp3")){
								fileName = fileName + ".mp3";
							}
							AssetFileDescriptor afd = hostContext.getAssets().openFd(fileName);
	 		        		mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						}
					}
					// prepare() blocks until the source is ready or throws, which sends control to
					// the catch blocks with prepared still false.
					mediaPlayer.prepare();
					mediaPlayer.setOnCompletionListener(MobAudioBox.this);
					mediaPlayer.setOnPreparedListener(MobAudioBox.this);
					mediaPlayer.setOnBufferingUpdateListener(MobAudioBox.this);
					
					prepared = true;
				}catch(FileNotFoundException notfounde){
					// A missing file is flagged without logging; every other failure is logged and
					// flagged too.
					resumePending=true;
				}
				catch (Exception e){
					LogUtil.logException(e);
					resumePending=true;
				}
				finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
			}
			lastTickTime = SystemClock.elapsedRealtime();
			if (mediaPlayer != null)
			{
				// While playing, a press pauses, fires the pause and stop actions in that order,
				// and shows the play icon.
				if (mediaPlayer.isPlaying() )
				{
					mediaPlayer.pause();
					firePausePlayActions();
					fireStopPlayActions();
					if(silverStyle)
					{
						playButton.setBackgroundResource(R.drawable.sboxplaysilver);
					}
					else
					{
						playButton.setBackgroundResource(R.drawable.sboxplayblack);
					}
				}
				else
				{
					// Starting schedules the ticker first, so the first refresh comes one second
					// after start().
					if ( ! resumePending){
						playHandler.postDelayed(progressTicker, 1000L);
						mediaPlayer.start();
						if(silverStyle)
						{
							playButton.setBackgroundResource(R.drawable.sboxpausesilver);
						}
						else
						{
							playButton.setBackgroundResource(R.drawable.sboxpauseblack);
						}
						fireStartPlayActions();
					}
					else
					{
						// This press only clears the failure flag and restores the play icon. The
						// next press tries to prepare again, since prepared is still false.
						resumePending = false;
						if(silverStyle)
						{
							playButton.setBackgroundResource(R.drawable.sboxplaysilver);
						}
						else
						{
							playButton.setBackgroundResource(R.drawable.sboxplayblack);
						}
					}
				}
			}
		}
	};
	
	private OnClickListener recordClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				// Waits on the action manager before toggling; any exception here or below is
				// logged and leaves the views unchanged.
				ActionMgr.getInstance().waitUntilReady(4);
				lastTickTime = SystemClock.elapsedRealtime();
				if(recording)
				{
					// After stopping, the seek bar and name label come back. The play button
					// returns to its play icon, having shown pause while recording.
					stopRecording();
					seekBar.setVisibility(View.VISIBLE);
					fileNameView.setVisibility(View.VISIBLE);
					
					if(silverStyle)
					{
						playButton.setBackgroundResource(R.drawable.sboxplaysilver);
					}
					else
					{
						playButton.setBackgroundResource(R.drawable.sboxplayblack);
					}
				}
				else
				{
					// While recording, the seek bar and name label are hidden and the play button
					// shows the pause icon as an indicator.
					startRecording();
					seekBar.setVisibility(View.GONE);
					fileNameView.setVisibility(View.GONE);
					
					if(silverStyle)
					{
						playButton.setBackgroundResource(R.drawable.sboxpausesilver);
					}
					else
					{
						playButton.setBackgroundResource(R.drawable.sboxpauseblack);
					}
					// Forces the next play to rebuild the player, so it reads the newly recorded
					// file instead of the old one.
					prepared = false;
				}
				
				// Runs after either branch, because startRecording may have given an auto-named
				// box a new timestamped name.
				PageUtils.setPageValue(PageUtils.getCurrentPage(), componentName, new StringValue(fileName));
			}catch(Exception e)
			{
				LogUtil.logException(e);
			}
		}
	};
	
	/**
	 * Used only for the delayed success actions posted in togglePlayback.
	 */
	final Handler uiHandler = new Handler();
		/**
		 * Elapsed recording time. The ticker resets both counters on its first run after recording
		 * stops.
		 */
		int secondCounter = 0;
		int minuteCounter = 0;
		/**
		 * Adds one second per run and reposts while recording. The first run after recording ends
		 * zeroes the counters, so the timer shows "0:00".
		 */
		private Runnable recordTicker = new Runnable(){
			@Override
			public void run() {
				if(recording){
					secondCounter++;
					// Example: seconds going from 59 to 60 adds one minute and sets seconds back
					// to 0.
					if(secondCounter == 60){
						minuteCounter++; 
						secondCounter = 0;
					}
					
					if(timeout != null){
						// Compared against the total elapsed seconds of the recording. timeout must
						// be a plain integer for parseInt.
						if(minuteCounter * 60 + secondCounter == Integer.parseInt(timeout)){
							// Example: timeout "90" stops recording when minuteCounter is 1 and
							// secondCounter is 30, since 1*60+30 = 90. Equality fires on that
							// exact second only.
							stopRecording();
						}
					}
					// Keeps the chain alive; once stopRecording clears the flag, the next run
					// takes the reset branch.
					playHandler.postDelayed(recordTicker, 1000L);
				}else{
					minuteCounter = 0;
					secondCounter = 0;
				}
				// Minutes are not padded and seconds are, e.g. "1:05".
				timerView.setText(minuteCounter+":"+String.format("%02d", secondCounter));
			}
		};
	
	
//	***********************************************************************************
	public MobAudioBox(Context context, JsonObject paramMap, PageContext layout){
		// Order matters: the raw parameters are read first, then gadget overrides replace them,
		// then the name is derived. buildLayout must come before the autoplay click because it
		// creates playButton.
		super(context);
		
		baseProperties = new BaseProperties(layout);	
		MobUIProperty.loadBaseProperties(baseProperties, paramMap, 1);
		page = layout;
		hostContext = context;
		silverStyle = false;
		// The name is both the view-id key and the key of this box's page value.
		componentName = PageUtils.getFormValue(paramMap, "name");
		setId(PageUtils.getViewId(componentName));
		playHandler = new Handler();
		setProperties(paramMap);
		MobUIProperty.applyViewProperties(this, paramMap,layout);
		applyGadgetProperties(layout,paramMap);
		String fName = fileName;
		
		// An empty or missing name becomes name_<unix seconds>.mp3. Example: "memo" at 12345678 ms
		// gives "memo_12345.mp3", and startRecording renames it again later.
		if(fName == null || fName.equalsIgnoreCase(""))
		{
			autoNamed = true;
			fName = componentName + "_" + Long.valueOf(System.currentTimeMillis()/1000).toString() + ".mp3";
			fileName = fName;
		}else
		{
			// Date placeholders are resolved against the page data; such names get no ".mp3" added
			// here.
			if(PageUtils.containsDatePlaceholder(fName))
			{
				fName = PageUtils.resolveValue(layout.getPageData(), fName, paramMap);
				fileName = fName;
			}
			else if(!fName.contains("http") && !fName.endsWith(".mp3"))
			{
				fName = fName + ".mp3";
				 fileName = fName;
			}
		}
		// Both branches give the same StringValue; the page value now holds the final file name.
		PageUtils.setPageValue(layout, componentName, fName == null ? new StringValue(fName) : new StringValue(fName));
				// The player is taken from SoundManager under the component name, before any
				// source is set; play clicks build their own when prepared is false.
				mediaPlayer = SoundManager.createVideoPlayer(componentName, layout);
		// Registers the component as an audio media item on the page.
		layout.addMediaType(componentName, "audio");
		setActionsV2(paramMap);
		buildLayout();
		// Uses the normal click path, so autoplay goes through the same prepare and start logic as
		// a user press.
		if(autoPlay)
		{
			playButton.performClick();
		}
				
	}	
	
	/**
	 * Height is forced to one tenth of the width, and every piece is placed by left margin as a
	 * fraction of the width. Example: width 1000 gives height 100, play button 50 at left 30,
	 * timer 160 at 110, seek bar 360 at 300, name 200 at 690, record button 65 at 890.
	 */
	private void buildLayout(){
		int desiredWidth = baseProperties.getFrame().width;
		int desiredHeight = baseProperties.getFrame().width/10;
		baseProperties.getFrame().height = desiredHeight;
		
		LayoutInflater mInflater = (LayoutInflater)AppMgr.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		// Inflated with no parent and attached by addView at the end, so the layout params set
		// below take effect.
		rootLayout = (RelativeLayout)mInflater.inflate(R.layout.soundbox, null);
		
		//setting backgrounds of layout
		if(silverStyle)
		{
			rootLayout.setBackgroundResource(R.drawable.sboxbgsilver);
		}
		else
		{
			rootLayout.setBackgroundResource(R.drawable.sboxbgblack);
		}
		
		//setting playbutton
		playButton = (ToggleButton)rootLayout.findViewById(R.id.sboxbtnPlay);
		if(silverStyle)
		{
			playButton.setBackgroundResource(R.drawable.sboxplaysilver);
		}
		else
		{
			playButton.setBackgroundResource(R.drawable.sboxplayblack);
		}
		int btnWidth = (int)(0.05d*(double)desiredWidth);
		RelativeLayout.LayoutParams playBtnParams = new RelativeLayout.LayoutParams(btnWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		playBtnParams.setMargins((int)(0.03d*(double)desiredWidth),7 ,0, 7);
		playButton.setLayoutParams(playBtnParams);
		playButton.setOnClickListener(playClickListener);
		playButton.setTextOn("");
		playButton.setTextOff("");
		playButton.setText("");
		
		//timer
		timerView = (TextView)rootLayout.findViewById(R.id.sboxtimer);
		timerView.setBackgroundColor(Color.TRANSPARENT);
		int txtWidth = (int)(0.16d*(double)desiredWidth);
		if(silverStyle){timerView.setTextColor(Color.BLACK);}else{timerView.setTextColor(Color.WHITE);}
		RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(txtWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		timerParams.setMargins((int)(0.03d*(double)desiredWidth)+btnWidth+(int)(0.03d*(double)desiredWidth),0, 0, 0);
		timerView.setLayoutParams(timerParams);
		// setTextSize(float) takes scaled pixels; width 1000 gives a text size of 25.
		timerView.setTextSize(desiredHeight/4);
		timerView.setGravity(Gravity.CENTER);
		timerView.setShadowLayer(1f, 0.5f, 0.5f, Color.GRAY);
		timerView.setSingleLine();
		
		//seekbar
		seekBar = (SeekBar)rootLayout.findViewById(R.id.sboxseekbar);
		int sbWidth = (int)(0.36d*(double)desiredWidth);
		int seekbarheight = (desiredHeight/3);
		RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(sbWidth, seekbarheight);
		seekParams.setMargins((int)(0.03d*(double)desiredWidth)+btnWidth+(int)(0.03d*(double)desiredWidth)+txtWidth+(int)(0.03d*(double)desiredWidth),5 ,0, 5);
		seekParams.addRule(RelativeLayout.CENTER_VERTICAL);
		seekBar.setLayoutParams(seekParams);
		// The track gradient is drawn under a ClipDrawable of the progress gradient. The seek bar
		// sets the clip level, so the dark fill grows from the left in proportion to progress.
		final GradientDrawable trackGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
		        new int[] { 0xFF888888,0xFFFFFFFF,0xFF888888}); 
		final GradientDrawable progressGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
		        new int[] { 0xFF888888,0xFF000000,0xFF000000,0xFFFFFFFF}); 
		trackGradient.setCornerRadius(0f); 
		progressGradient.setCornerRadius(0f); 
		final ClipDrawable cd = new ClipDrawable(progressGradient, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		final LayerDrawable layers = new LayerDrawable(new Drawable[] {trackGradient,cd});
		seekBar.setProgressDrawable(layers);
		// The thumb is scaled to a square as tall as the seek bar.
		Drawable thumb = PageUtils.scaleDrawable(hostContext.getResources().getDrawable(R.drawable.sboxindicatorblack), seekbarheight, seekbarheight);
		seekBar.setThumb(thumb);
	
		//fileNameView
		fileNameView = (TextView)rootLayout.findViewById(R.id.sboxfilename);
		fileNameView.setBackgroundColor(Color.TRANSPARENT);
		int fileNameWidth = (int)(0.20d*(double)desiredWidth);
		RelativeLayout.LayoutParams fileNameParams = new RelativeLayout.LayoutParams(fileNameWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		if(silverStyle){fileNameView.setTextColor(Color.BLACK);}else{
		fileNameView.setTextColor(Color.WHITE);}
		fileNameParams.setMargins((int)(0.03d*(double)desiredWidth)+btnWidth+(int)(0.03d*(double)desiredWidth)+txtWidth+(int)(0.03d*(double)desiredWidth)+sbWidth+(int)(0.03d*(double)desiredWidth),0 ,0, 0);
		fileNameView.setLayoutParams(fileNameParams);
		fileNameView.setTextSize(desiredHeight/4);
		// soundUrl is shown only when soundName is null; setProperties replaces a missing
		// soundName with an empty string.
		fileNameView.setText(soundName == null? soundUrl :soundName);
		fileNameView.setSingleLine();
		fileNameView.setGravity(Gravity.CENTER);
		fileNameView.setShadowLayer(1f, 0.5f, 0.5f, Color.GRAY);
		
		//setting record button
		recordButton = (ToggleButton)rootLayout.findViewById(R.id.sboxbtnRecord);
		
		recordButton.setBackgroundResource(R.drawable.ic_media_off_rec);
		// Reads the static flag as it stands now, so it may have been set by another box's
		// parameters.
		if(recordingEnabled)
		{
			recordButton.setVisibility(View.VISIBLE);
		}
		else
		{
			recordButton.setVisibility(View.GONE);
		}
		
		// The record button is 15 px wider than the play button and is placed after the name
		// label.
		RelativeLayout.LayoutParams recordBtnParams = new RelativeLayout.LayoutParams(btnWidth+15, RelativeLayout.LayoutParams.MATCH_PARENT);
		recordBtnParams.setMargins((int)(0.03d*(double)desiredWidth)+btnWidth+(int)(0.03d*(double)desiredWidth)+txtWidth+(int)(0.03d*(double)desiredWidth)+sbWidth+(int)(0.03d*(double)desiredWidth)+fileNameWidth,7,0,7);    
		recordButton.setLayoutParams(recordBtnParams);
		recordButton.setOnClickListener(recordClickListener);
		recordButton.setTextOn("");
		recordButton.setTextOff("");
		recordButton.setText("");
		
		
		addView(rootLayout);
	}
	
	/**
	 * Sizes the array from file.length() and fills it with one read call. It returns null if the
	 * exception comes before the buffer is made; otherwise it returns the buffer.
	 */
	static byte[] readFileBytes(String pathname) 
	{
        byte[] buffer = null;
        FileInputStream fis = null;
        try 
        {
            File file = new File(pathname);
            buffer = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            fis.read(buffer);
        } catch (IOException e) {
            LogUtil.logException(e);
        }
        finally
        {
        	if (fis != null) {
	        	try {
					fis.close();
				} catch (IOException e) {
					LogUtil.logException(e);
				}
        	}
        }
        return buffer;
    }
	
	/**
	 * Posts the file as a multipart request through the app's queue. The response listener records
	 * the returned id and then runs the component's "actions" success or error list.
	 */
	public static void uploadAudio(final String filepath, String urlStr, final JsonObject component,
			final String uploadfilename,
			final JsonObject params) {
		
		
		Request<NetworkResponse> vr = new VolleyMultipartRequest(Request.Method.POST, urlStr,
				new Response.Listener<NetworkResponse>() {

					@Override
					public void onResponse(NetworkResponse response) {
						String resultResponse = new String(response.data);
						LogUtil.debug("upload Answer : ",resultResponse);
						View target = null;
						// A target view is looked up only when params has "name", in the page
						// named by "targetPage".
						if(params.containsKey("name")){
							String targetName = PageUtils.getFormValue(params, "name");
							int targetId = PageUtils.getViewId(targetName);
							target = PageUtils.findPageView(PageUtils.getFormValue(params, "targetPage")).getPageView().findViewById(targetId);
						}
						
						try {
										
							// The first key of the response holds an object whose own first key
							// gives the id. That id is stored as the page value named by
							// MobCamera.cameraName.
							JSONObject json = new JSONObject(resultResponse);
							JsonObject paramMap = CommMgrUtil.toValueMap(json);
							if (paramMap != null) {
								// saving image file as AnyViewData
								String pName = paramMap.keys()[0];
								JsonObject imgObj = (JsonObject) paramMap.get(pName);
								String imgKey = imgObj.keys()[0];
								String imgId = PageUtils.getFormValue(imgObj, imgKey);

								PageUtils.setPageValue(PageUtils.getCurrentPage(), MobCamera.cameraName, new StringValue(imgId));
								
								//if image is not associated with any view
								if(target == null)
								{
									// With no target, the shared image dictionary gets the id, and
									// each page value that mentions the camera name gets an image
									// update.
									JsonObject v = MobCamera.imageDict;
									v.put("imageid", new StringValue(imgId));
									//searching anyviewdata for image
									JsonObject pd = PageUtils.getCurrentPage().getPageData();
									for(String id:pd.keys())
									{
										// Keys starting with "__" are skipped; the value is
										// matched by substring.
										if(!id.startsWith("__") && PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), id).contains(MobCamera.cameraName))
										{
											JsonObject paramMap1 = new JsonObject();
											paramMap1.put("image", v);
											ViewAction viewAct = new ViewAction(PageUtils.getCurrentPage(), paramMap1, id);
											viewAct.setImage();
											
										}
									}
									
								}
								//if image is associated with any view
								else
								{
									// Exact class comparison, so a subclass of these views gets no
									// update.
									if(target.getClass().equals(MobLabelView.class))
									{
										((MobLabelView)target).applyValue(imgId, PageUtils.getCurrentPage());
									}
									else if(target.getClass().equals(MobEditText.class))
									{
										((MobEditText)target).setTextFromData(imgId, PageUtils.getCurrentPage());
									}
									else if(target.getClass().equals(MobButton.class))
									{
										((MobButton)target).setFormattedText(imgId, PageUtils.getCurrentPage());
									}
									
								}
							}
							// Only a body that contains "ret" is parsed for a status; otherwise
							// the error actions run.
							if (resultResponse.contains("ret")) {
								String ret = json.getString("ret");
								if(params != null &&  PageUtils.getFormValue(params, "showprogress")!= null)
								{
									if (PageUtils.getFormValue(params, "showprogress").equalsIgnoreCase("true"))
									{
										// When showprogress is "true", the progress bar named by
										// refProgressUI is set to "1".
										MobProgressBar progressbar = (MobProgressBar) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(PageUtils.getFormValue(params, "refProgressUI")));
										progressbar.setProgressValue("1",PageUtils.getCurrentPage());
									}
								}	
								// Success needs ret equal to "ACK" in any case and a non-empty
								// "file" object. A missing "file" throws, and the catch runs the
								// error actions.
								if (ret.equalsIgnoreCase("ACK") && json.getJSONObject("file").length()>0) {

									ActionList successActList = (ActionList) ((JsonObject) component
											.get("actions")).get("success");
									ActionExecutor act = new ActionExecutor(successActList);
									act.execute();

								} else {
									ActionList errorActList = (ActionList) ((JsonObject) component
											.get("actions")).get("error");
									ActionExecutor act = new ActionExecutor(errorActList);
									act.execute();

								}
							} else {
								ActionList errorActList = (ActionList) ((JsonObject) component
										.get("actions")).get("error");
								ActionExecutor act = new ActionExecutor(errorActList);
								act.execute();
							}

						} catch (Exception e) {
							// Any failure while parsing or updating views also ends in the error
							// actions.
							ActionList errorActList = (ActionList) ((JsonObject) component
									.get("actions")).get("error");
							ActionExecutor act = new ActionExecutor(errorActList);
							act.execute();
						}
						
					
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Builds a message for logging only; every path ends by running the error
						// actions.
						NetworkResponse networkResponse = error.networkResponse;
						String errorMessage = "Unknown error";
						if (networkResponse == null) {
							// Exact class match: subclasses of these errors keep "Unknown error".
							if (error.getClass().equals(TimeoutError.class)) {
								errorMessage = "Request timeout";
							} else if (error.getClass().equals(
									NoConnectionError.class)) {
								errorMessage = "Failed to connect server";
							}
						} else {
							String result = new String(networkResponse.data);
							try {
								JSONObject response = new JSONObject(result);
								String status = response.getString("status");
								String message = response.getString("message");

								LogUtil.debug("Error Status", status);
								LogUtil.debug("Error Message", message);

								// Example: a 401 with message "Session ended" logs "Session ended
								// Please login again". An unparsable body keeps "Unknown error".
								if (networkResponse.statusCode == 404) {
									errorMessage = "Resource not found";
								} else if (networkResponse.statusCode == 401) {
									errorMessage = message
											+ " Please login again";
								} else if (networkResponse.statusCode == 400) {
									errorMessage = message
											+ " Check your inputs";
								} else if (networkResponse.statusCode == 500) {
									errorMessage = message
											+ " Something is getting wrong";
								}
							} catch (JSONException e) {
								LogUtil.logException(e);
							}
						}
						LogUtil.info("Volley Error", errorMessage);
						error.printStackTrace();
						ActionList errorActList = (ActionList) ((JsonObject) component
								.get("actions")).get("error");
						ActionExecutor act = new ActionExecutor(errorActList);
						act.execute();
					}
				}) {

			// No extra form parameters are sent with the file
			@Override
			protected Map<String, String> getParams() {
				return new HashMap<String, String>();
			}

			// The recorded file is sent as the "filename" part
			@Override
			protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
				// Called when the request body is built, so the file is read at send time, not
				// when uploadAudio is called.
				Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<String, VolleyMultipartRequest.DataPart>();
				params.put(
						"filename",
						new VolleyMultipartRequest.DataPart(uploadfilename,
								readFileBytes(filepath), "audio/mpeg"));
				return params;
			}
		};

		// Zero initial timeout, zero retries and zero backoff, so the first failure goes straight
		// to the error listener.
		vr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F)); 

		// Adding request to request queue
		MyApplication.getInstance().enqueueRequest(vr);
	}
	
	
 
	//***********************************Gadget stuff**************************
	private void applyGadgetProperties(PageContext currentPage,
			JsonObject paramMap) {
		if(MobGadget.objectNames != null)
		{
			// objectNames, objectProperties and objectValues are parallel lists read by index. Only
			// entries whose scope matches this box's name apply, and later entries overwrite
			// earlier ones.
			for(int i=0;i<MobGadget.objectNames.size();i++){
				String scopeName=MobGadget.objectNames.get(i);
				// Scope names with date placeholders are resolved before comparing.
				if(PageUtils.containsDatePlaceholder(scopeName)){
					scopeName=PageUtils.resolveValue(currentPage.getPageData(), scopeName, null);
					}
				// The comparison ignores case.
				if(((StringValue)paramMap.get("name")).toString().equalsIgnoreCase(scopeName))
				{
					// Both "filename.soundName" and "filename.filename" set fileName, so whichever
					// entry comes later wins.
					if("filename.soundName".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
					{fileName = MobGadget.objectValues.get(i) ;}
				
					if("filename.soundURL".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
					{soundUrl = MobGadget.objectValues.get(i) ;}
				
					if("style".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
					{
						// Only "Silver" turns the silver style on; other values leave it as it is.
						if(MobGadget.objectValues.get(i).equalsIgnoreCase("Silver"))
						{
							silverStyle = true ;
						}
					}
				
					if("recording".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
					{
						// Writes the static flag, so it affects every box built afterwards.
						recordingEnabled = Boolean.parseBoolean(MobGadget.objectValues.get(i));
					}
					
					if("filename.filename".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
					{
						fileName = MobGadget.objectValues.get(i) ;
					}
					
					if("startPlay".equalsIgnoreCase(MobGadget.objectProperties.get(i)) || "autoplay".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
					{
						try
						{
							autoPlay=Boolean.parseBoolean(MobGadget.objectValues.get(i)) ;
						}catch(Exception e)
						{
						}
					}
					
				}
			}
		}
	}
	
//	***********************************************************************
	@SuppressWarnings("unchecked")
	private void setActionsV2(JsonObject paramMap) {
		// Reads each event's action list under its "did…Sound" key; the fire methods below run
		// whichever are non-null.
		pausePlayActions = PropertyReader.getActionList( paramMap, "didPausePlaySound");
		startPlayActions = PropertyReader.getActionList( paramMap, "didStartPlaySound");
		stopPlayActions = PropertyReader.getActionList( paramMap, "didStopPlaySound");
		finishPlayActions = PropertyReader.getActionList( paramMap, "didFinishPlaySound");
		startRecordActions = PropertyReader.getActionList( paramMap, "didStartRecordSound");
		pauseRecordActions = PropertyReader.getActionList( paramMap, "didPauseRecordSound");
		finishRecordActions = PropertyReader.getActionList( paramMap, "didFinishRecordSound");
		stopRecordActions = PropertyReader.getActionList( paramMap, "didStopRecordSound");
	}
	
	@SuppressWarnings("unchecked")
	private void setProperties(JsonObject paramMap){
		 // The "filename" object and its "srcLocation" value must be present, or the casts and
		 // calls below throw out of the constructor.
		 JsonObject soundFileParams = (JsonObject) paramMap.get("filename");
		 soundUrl = PageUtils.buildFileUrl(hostContext, soundFileParams);
		 fileName = (PageUtils.getFormValue(soundFileParams, "filename"));
		 soundName = PageUtils.getFormValue(soundFileParams, "soundName");
		 if (soundName == null)
			{
			 soundName = "";
			}
		 // Resolve dynamic values from page data
		 if(PageUtils.containsDatePlaceholder(soundName)){
			 soundName=PageUtils.resolveValue(page.getPageData(), soundName, paramMap);
		}
		 // "bundle" selects assets and "local" selects the DCIM folder. "url" keeps both flags
		 // false and replaces fileName with soundURL.
		 String prgLocation = ((StringValue)soundFileParams.get("srcLocation")).toString();
		if ("bundle".equalsIgnoreCase(prgLocation))
		{
			bundleSource = true;
		}
		if ("local".equalsIgnoreCase(prgLocation))
		{
			localSource = true;
		}
		if ("url".equalsIgnoreCase(prgLocation))
		{
			fileName = PageUtils.getFormValue(soundFileParams, "soundURL");
			if(PageUtils.containsDatePlaceholder(fileName)){
				fileName=PageUtils.resolveValue(page.getPageData(), fileName, paramMap);
			}
		}
		
		try {
			// A missing or non-number "recording" throws inside the try and leaves the static flag
			// unchanged.
			recordingEnabled = ((NumberValue) paramMap.get("recording")).boolValue();
		} catch (Exception e) {
			
		}
		
		if(PropertyReader.isHidden(paramMap))
		{
			// INVISIBLE rather than GONE, so the box still takes its space in the layout.
			setVisibility(View.INVISIBLE);
		}
		
		if(paramMap.containsKey("autoplay"))
		{
			autoPlay = ((NumberValue)paramMap.get("autoplay")).boolValue();
		}
		
		if(paramMap.containsKey("styleLight"))
		{
			silverStyle =((NumberValue)paramMap.get("styleLight")).boolValue();
		}
		if(paramMap.containsKey("timeout"))
		{
			// Stored as text; the record ticker parses it each second.
			timeout = PageUtils.getFormValue(paramMap, "timeout");
		}
	}
	
	
	//***********************************************************************
	
	public boolean pausePlayback()
	{
		// Pauses without changing the button icon; returns true only when something was actually
		// playing.
		lastTickTime = SystemClock.elapsedRealtime();
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying() )
			{
				mediaPlayer.pause();
				firePausePlayActions();
                return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * Returns false only if performClick itself throws; the record listener catches its own
	 * exceptions.
	 */
	public boolean performRecordClick(){
		try{
			recordButton.performClick();
			return true;
		}catch(Exception e)
		{
			return false;
		}
		
	}
	
	public void autoStartIfEnabled() {
		if(autoPlay){
			playButton.performClick();
		}
	}
	
	/**
	 * Each fire method runs its list through the action manager with argument 1, and does nothing
	 * when the list is null.
	 */
	public void fireFinishPlayActions() {
		if(finishPlayActions != null)
		ActionMgr.getInstance().runActions(finishPlayActions,1);
	}

	public void fireFinishRecordActions() {
		if(finishRecordActions != null)
		ActionMgr.getInstance().runActions(finishRecordActions,1);
	}
	
	public void firePausePlayActions() {
		if(pausePlayActions != null)
		ActionMgr.getInstance().runActions(pausePlayActions,1);
	}
	
	public void firePauseRecordActions() {
		if(pauseRecordActions != null)
		ActionMgr.getInstance().runActions(pauseRecordActions,1);
	}
	
	public void fireStartPlayActions() {
		if(startPlayActions != null)
		ActionMgr.getInstance().runActions(startPlayActions,1);
	}

	public void fireStartRecordActions() {
		if(startRecordActions != null)
		ActionMgr.getInstance().runActions(startRecordActions,1);
	}
 
	public void fireStopPlayActions() {
		if(stopPlayActions != null)
		ActionMgr.getInstance().runActions(stopPlayActions,1);
	}

	public void fireStopRecordActions() {
		if(stopRecordActions != null)
		ActionMgr.getInstance().runActions(stopRecordActions,1);
	}
	
	/**
	 * The calls follow MediaRecorder's required order: source, format, encoder, output file, then
	 * prepare. A failure is only logged, so the following start() in startRecording throws.
	 */
	public void prepareRecorder() {
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// The output goes to the same DCIM external files folder that local playback reads
			// from.
			String outputFile = AppExeMain.getInstance().getExternalFilesDir(
					Environment.DIRECTORY_DCIM)
					+ "/" + fileName;
			recorder.setOutputFile(outputFile);
			recorder.prepare();
		} catch (Exception ex) {
			LogUtil.logException(ex);
		}
	}
	
	
	/**
	 * Changes both the file name and the URL, turning null into "". The current player keeps its
	 * old source until prepared is cleared.
	 */
	public void setSource(PageContext page,String source) {
		fileName = source != null ? source : "";
		soundUrl = source != null ? source : "";
		 PageUtils.setPageValue(page, componentName, source == null ? new StringValue("") : new StringValue(source));
	}
	
	
	/**
	 * Returns 1 when it starts playback and -1 when it fails or the player is already playing.
	 * Unlike the click path, it reuses an existing player through reset().
	 */
	public int startPlayback(String sUrl) {
		
		if ( ! prepared){
			FileInputStream fis = null;
			try{
				if (mediaPlayer == null)
				{
					mediaPlayer = new MAMMediaPlayer();
				}
				else
				{
					mediaPlayer.reset();
				}
				
				if (bundleSource) {
					// When sUrl lacks ".mp3", the asset opened is fileName plus ".mp3", not sUrl.
					if (! sUrl.endsWith(".mp3")){
	            		sUrl = fileName + ".mp3";
	            	}
            		AssetFileDescriptor afd = hostContext.getAssets().openFd(sUrl);
            		mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				else
				{
					
					// localSource is not consulted here; any usable sUrl is handed straight to the
					// player.
					if(sUrl!=null && !sUrl.contains("not found"))
					{
						mediaPlayer.setDataSource(sUrl);
					}
					else
					{
						// A null or "not found" URL falls back to "beldevio_<componentName>.mp3"
						// at the external storage root.
						File filepath = Environment.getExternalStorageDirectory();
						File file = new File(filepath, "//beldevio_" + componentName + ".mp3");
						fis = new FileInputStream(file);
						mediaPlayer.setDataSource(fis.getFD());
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
				
				}
				
				mediaPlayer.prepare();
				mediaPlayer.setOnCompletionListener(MobAudioBox.this);
				mediaPlayer.setOnPreparedListener(MobAudioBox.this);
				mediaPlayer.setOnBufferingUpdateListener(MobAudioBox.this);
				prepared = true;
		
			}catch (Exception e){
				LogUtil.logException(e);
				return -1;
			}
			finally {
                if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
		}
		lastTickTime = SystemClock.elapsedRealtime();
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying() )
			{
				return -1;
			}
			else
			{
				// Starts the progress ticker and fires the start actions, but leaves the button
				// icon alone.
				playHandler.postDelayed(progressTicker, 1000L);
				mediaPlayer.start();
				fireStartPlayActions();
                return 1;
			}
		}
		
		return -1;
		
	}
	/**
	 * Prepares like the click path, but local files come from the external storage root instead of
	 * the DCIM folder. It only starts playback and never pauses.
	 */
	public boolean togglePlayback()
	{
		if ( ! prepared){
			FileInputStream fis = null;
			try{
				
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}

				mediaPlayer = null;
				mediaPlayer = new MAMMediaPlayer();
				if (bundleSource) {
					if (!fileName.endsWith(".mp3")) {
						fileName = fileName + ".mp3";
					}
					AssetFileDescriptor afd = hostContext.getAssets()
							.openFd(fileName);
					mediaPlayer.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
				} else {
					if (localSource) {
						File filepath = Environment.getExternalStorageDirectory();
						File file = new File(filepath, fileName);
						fis = new FileInputStream(file);
						mediaPlayer.setDataSource(fis.getFD());
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}else
					{
						if(soundUrl!=null && !soundUrl.contains("not found"))
						{
							mediaPlayer.setDataSource(soundUrl);
						}
						else{
							// Names starting with "beldevio_" read the fixed file
							// beldevio_voice_record_file.mp3 from external storage. Other names
							// are treated as assets, with ".mp3" appended when missing.
							if(!fileName.startsWith("beldevio_"))
							{
								if (!fileName.endsWith(".mp3")) {
									fileName = fileName + ".mp3";
								}
								AssetFileDescriptor afd = hostContext.getAssets().openFd(fileName);
								mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								
							}
							else
							{
								File filepath = Environment.getExternalStorageDirectory();
								File file = new File(filepath, "//beldevio_voice_record_file" + ".mp3");
								fis = new FileInputStream(file);
								mediaPlayer.setDataSource(fis.getFD());
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							}
						}
					}
				}
				mediaPlayer.prepare();
				mediaPlayer.setOnCompletionListener(MobAudioBox.this);
				mediaPlayer.setOnPreparedListener(MobAudioBox.this);
				mediaPlayer.setOnBufferingUpdateListener(MobAudioBox.this);
				prepared = true;

			}catch(FileNotFoundException notfounde){
				resumePending = true;
				return false;
			}
			catch (Exception e){
				LogUtil.logException(e);
				return false;
			}
			finally {
                if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
		}
		lastTickTime = SystemClock.elapsedRealtime();
		if (mediaPlayer != null){
			if ( ! mediaPlayer.isPlaying() )
			{
				if(silverStyle)
				{
					playButton.setBackgroundResource(R.drawable.sboxpausesilver);
				}
				else
				{
					playButton.setBackgroundResource(R.drawable.sboxpauseblack);
				}
				playHandler.postDelayed(progressTicker, 1000L);
				mediaPlayer.start();
				// The duration in milliseconds is used as the delay, so the success actions run
				// about when playback would end.
				int duration = mediaPlayer.getDuration();
				// Run the success actions once playback has had time to finish
				uiHandler.postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	try{
			        	// The actions come from the shared ActionMgr.paramsOne, not from this box;
			        	// any exception, such as a missing list, is ignored.
			        	ActionList successActList = (ActionList) ((JsonObject) ActionMgr.paramsOne
								.get("actions")).get("success");
						ActionExecutor act = new ActionExecutor(successActList);
						act.execute();
			        	}catch(Exception e)
			        	{
			        		//do nothing
			        	}
			        }
			    }, duration);
				
				// A pending failure flag is cleared here and the play icon restored, even though
				// playback has just started.
				if(resumePending){
					resumePending = false;
					if(silverStyle)
					{
						playButton.setBackgroundResource(R.drawable.sboxplaysilver);
					}
					else
					{
						playButton.setBackgroundResource(R.drawable.sboxplayblack);
					}
				}

				fireStartPlayActions();
			}
		}
		
		return false;
	}
	
	public int startRecording()
	{
		try{
			
			// Switches to the local source before the busy check, so even a refused call changes
			// where the next play reads from.
			bundleSource=false;
			localSource = true;
			if(recording) return -1;
			
			recording = true;
			// Auto-named boxes get a fresh seconds-based name per recording, so earlier recordings
			// are not overwritten.
			if(autoNamed)
			{
				String fName = Long.valueOf(System.currentTimeMillis()/1000).toString();
				fileName = componentName + "_" + fName + ".mp3";
			}
			if (recorder == null)
			{
				// A recorder is created only when none exists; stopRecording releases it and sets
				// it to null.
				recorder = new MAMMediaRecorder();
			}
			prepareRecorder();
			recorder.start();
			recordButton.setBackgroundResource(R.drawable.ic_media_rec);
			// Starts the elapsed-time ticker on the same handler as the playback ticker.
			playHandler.postDelayed(recordTicker, 1000L);
			fireStartRecordActions();
			return 1;
		}catch(Exception ex)
		{
			LogUtil.logException(ex);
			// On failure, the shared flag is cleared and the recorder released so the next attempt
			// starts clean.
			recording = false;
			if (recorder != null)
			{
				recorder.release();
				recorder = null;
			}
			return -1;
		}
		
		
	}
	
	/**
	 * Pauses and rewinds to 0 but keeps the player prepared, so the next start plays from the
	 * beginning without rebuilding.
	 */
	public boolean stopPlayback()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
			playHandler.postDelayed(recordTicker, 1000L);
			firePausePlayActions();
			lastTickTime = 0;
			playPosition = 0;
			seekBar.setProgress(0);
			
			if(silverStyle)
			{
				playButton.setBackgroundResource(R.drawable.sboxplaysilver);
			}
			else
			{
				playButton.setBackgroundResource(R.drawable.sboxplayblack);
			}
			
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Returns -1 when nothing is recording. With no recorder, it returns 1 without clearing the
	 * recording flag.
	 */
	public int stopRecording()
	{
		try{
			
			if(!recording) return -1;
			
			if(recorder != null)
			{
				try {
					// MediaRecorder.stop() throws a RuntimeException when no valid data was
					// captured; it is logged so the release below still happens.
					recorder.stop();
				} catch (RuntimeException stopEx) {
					LogUtil.logException(stopEx);
				}
				recorder.reset(); // You can reuse the object by going back to setAudioSource() step 
				recorder.release(); // Now the object cannot be reused
				// Set to null so startRecording builds a new recorder; a released one cannot be
				// reused.
				recorder = null;
				
				recording = false;
				// With recording now false, this run resets the counters and shows "0:00".
				playHandler.postDelayed(recordTicker, 1000L);
				recordButton.setBackgroundResource(R.drawable.ic_media_off_rec);
				// Fires the pause, finish and stop record lists in that order.
				firePauseRecordActions();
				fireFinishRecordActions();
				fireStopRecordActions();
				// Auto-named boxes get a fresh timestamped name when the next recording starts, so
				// the recorded name stays the page value here.
				if(autoNamed)
				{
					PageUtils.setPageValue(PageUtils.getCurrentPage(), componentName, new StringValue(fileName));
				}
				else
				{
					PageUtils.setPageValue(PageUtils.getCurrentPage(), componentName, new StringValue(fileName));
				}
			}
			return 1;
		}catch(Exception ex)
		{
			LogUtil.logException(ex);
			return -1;
		}
	}
	//*********************** Getters and Setters***************************
	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public String getName() {
		return componentName;
	}
	
	
	//***********************************************************************
	
	@Override
	public void onBufferingUpdate(MediaPlayer player, int bp) {
		// The player reports how much of the stream is buffered; the ticker reads it on its next
		// run.
		bufferPercent = bp;
		
	}
	@Override
	public void onCompletion(MediaPlayer mplayer) {
		lastTickTime = 0;
		playPosition = 0;
		seekBar.setProgress(0);
		if(silverStyle)
		{
			playButton.setBackgroundResource(R.drawable.sboxplaysilver);
		}
		else
		{
			playButton.setBackgroundResource(R.drawable.sboxplayblack);
		}
		// Clearing prepared makes the next play rebuild the player from the current source.
		prepared = false;
		fireFinishPlayActions();
	}

	@Override
	public void onPrepared(MediaPlayer mplayer) {
		playPosition = 0;
		bufferPercent = 0;
		secondaryProgress = 0;
		// The seek bar range is the duration in milliseconds, so progress values are positions in
		// milliseconds.
		seekBar.setMax(mediaPlayer.getDuration());
		seekBar.setProgress(playPosition);
		seekBar.setSecondaryProgress(secondaryProgress);
		seekBar.setOnSeekBarChangeListener(this);
		// Starts playback and the ticker whenever the player reports it is prepared.
		mediaPlayer.start();
		lastTickTime = SystemClock.elapsedRealtime();
		playHandler.postDelayed(progressTicker, 1000L);
	}

	
	//***********************************************************************
	@Override
	public void onProgressChanged(SeekBar sbar, int progress, boolean fromUser) {
		// Only user drags seek; the ticker's own setProgress calls pass false, so they never move
		// the player.
		if (fromUser){
			mediaPlayer.seekTo(progress);
		}
		
	}
	@Override
	public void onStartTrackingTouch(SeekBar sbar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar sbar) {
		// Seeks to where the thumb was released.
		mediaPlayer.seekTo(sbar.getProgress());
		
	}
	//***********************************************************************
	
	public void setPlayBackButton(boolean value){
		// Sets the toggle's checked state and pauses; the icon becomes play whatever the value is.
		playButton.setChecked(value);
		mediaPlayer.pause();
		if(silverStyle)
		{
			playButton.setBackgroundResource(R.drawable.sboxplaysilver);
		}
		else
		{
			playButton.setBackgroundResource(R.drawable.sboxplayblack);
		}
	}
}
