package com.selrovia.writenow.userinterface.body;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.selrovia.writenow.R;
import com.selrovia.writenow.datamanagement.DataManager;
import com.selrovia.writenow.datamanagement.ExternalStorageManager;
import com.selrovia.writenow.datamanagement.TimeManager;
import com.selrovia.writenow.main.Note;
import com.selrovia.writenow.main.SharedFunctions;
import com.selrovia.writenow.main.notepad.NotePad;
import com.selrovia.writenow.userinterface.components.NoteButtonBar;
import com.selrovia.writenow.userinterface.components.NoteDialog;
import com.selrovia.writenow.userinterface.components.NoteSeekBar;
import com.selrovia.writenow.userinterface.components.ThemeManager;

import java.io.IOException;

/**
 * VoiceBody is the body type used when the user selects the voice note option
 * when creating a note. It provides an interface for the user to record notes
 * and play them back as well.
 * 
 */

public class VoiceBody extends LinearLayout implements NoteBody, ViewSwitcher.ViewFactory
{
	// Player status values
	private static final int WAITING_TO_START = 1;
	private static final int PLAYING = 2;
	private static final int PAUSED = 3;
	private static final int ENDED = 4;
	
	// Private general fields
	private Context context;
	private NotePad parent;
	private Note note;
	private Animation pushIn, pushOut, flicker;
	private LayoutParams mainParams;
	private boolean viewMode;
	private NoteDialog clearRecordingMsg;
	private InputMethodManager inputMethodManager;
	private boolean sdAvailable;

	// Private fields for edit mode
	private TextView recorderInfo;
	private TextSwitcher secondsOnes, secondsTens, minutesOnes, colon;
	private ImageButton microphoneIdle, microphoneRecording;
	private LinearLayout editLayout, timerLayout;
	private MediaRecorder recorder;
	private boolean recorderAvailable;
	private volatile boolean recording;
	private long recordingStartTime;
	
	// Private fields for view mode
	private LinearLayout viewLayout;
	private ImageButton play, fastForward, rewind;
	private TextView seekInfo;
	private NoteSeekBar seekBar;
	private NoteButtonBar actions;
	private MediaPlayer player;
	private boolean playerAvailable, playerRunning;
	private int playerStatus;
	private int duration;
	private String filePath;
	
	/**
	 * Constructor for voice body accepts a context parameter and sets up the
	 * views needed to run the voice body.
	 * 
	 * @param context
	 */
	
	public VoiceBody(Context context)
	{
		super(context);
		
		this.context = context;
		
		// Set background color and load up the animations as well as the input method manager
		
		setBackgroundColor(ThemeManager.BODY_BACKGROUND_COLOR);
		flicker = AnimationUtils.loadAnimation(context, R.anim.soft_flicker);
		pushIn = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
		pushOut = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Instantiate the edit mode main views
		
		recorderInfo = new TextView(context);
		microphoneIdle = new ImageButton(context);
		microphoneRecording = new ImageButton(context);
		secondsOnes = new TextSwitcher(context);
		secondsTens = new TextSwitcher(context);
		minutesOnes = new TextSwitcher(context);
		colon = new TextSwitcher(context);
		
		// Setup the recorder information panel
		
		SharedFunctions.buildTextView(recorderInfo, 18);
		recorderInfo.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Setup the timer to display time while recording is occuring
		
		secondsOnes.setFactory(this);
		secondsOnes.setInAnimation(pushIn);
		secondsOnes.setOutAnimation(pushOut);
		secondsOnes.setText("0");
		secondsTens.setFactory(this);
		secondsTens.setInAnimation(pushIn);
		secondsTens.setOutAnimation(pushOut);
		secondsTens.setText("0");
		minutesOnes.setFactory(this);
		minutesOnes.setInAnimation(pushIn);
		minutesOnes.setOutAnimation(pushOut);
		minutesOnes.setText("0");
		colon.setFactory(this);
		colon.setInAnimation(pushIn);
		colon.setOutAnimation(pushOut);
		colon.setText(":");
		
		// Setup the idle microphone button
		
		microphoneIdle.setBackgroundColor(Color.TRANSPARENT);
		microphoneIdle.setAdjustViewBounds(true);
		microphoneIdle.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The icon shows whether recording can start, and whether the button has focus.
				if(sdAvailable && recorderAvailable)
				{
					microphoneIdle.setImageResource(hasFocus ? R.drawable.microphone_selected : R.drawable.microphone_idle);
				}
				else
				{
					microphoneIdle.setImageResource(hasFocus ? R.drawable.microphone_unavailable_selected : R.drawable.microphone_unavailable);
				}
			}
		});
		
		microphoneIdle.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					microphoneIdle.setImageResource(sdAvailable && recorderAvailable ? R.drawable.microphone_selected : R.drawable.microphone_unavailable_selected);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					microphoneIdle.setImageResource(sdAvailable && recorderAvailable ? R.drawable.microphone_idle : R.drawable.microphone_unavailable);
				}

				return false;
			}
		});
		
		microphoneIdle.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The SD card and recorder are checked again just before preparing, since either
				// may have changed since the last check.
				if(!recording && sdAvailable && recorderAvailable)
				{
					checkSDAvailability();
					prepareRecorder();
					
					if(sdAvailable && recorderAvailable)
					{
						startRecorder();
						recorderInfo.setText("Recording, tap microphone to stop");
						microphoneRecording.setVisibility(VISIBLE);
						microphoneRecording.startAnimation(flicker);
						timerLayout.setVisibility(VISIBLE);
						inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
						// The timer runs until stopRecorder clears recording.
						new TimerTask().execute();
					}
				}
				else if(!sdAvailable)
				{
					checkSDAvailability();
				}
			}
		});
		
		// Setup the recording microphone button
		
		microphoneRecording.setImageResource(R.drawable.microphone_recording);
		microphoneRecording.setBackgroundColor(Color.TRANSPARENT);
		microphoneRecording.setAdjustViewBounds(true);
		microphoneRecording.setVisibility(GONE);
		microphoneRecording.setOnClickListener(microphoneRecordingListener);
		
		// Add the two microphone images to the microphone layout
		
		RelativeLayout microphoneLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams microphoneParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		
		microphoneLayout.setBackgroundColor(Color.TRANSPARENT);
		microphoneLayout.addView(microphoneIdle, microphoneParams);
		microphoneLayout.addView(microphoneRecording, microphoneParams);
		
		// Create the layout for the timer and add the respective text switchers
		
		timerLayout = new LinearLayout(context);
		timerLayout.setOrientation(HORIZONTAL);
		
		LayoutParams timerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timerLayout.addView(minutesOnes, timerParams);
		timerLayout.addView(colon, timerParams);
		timerLayout.addView(secondsTens, timerParams);
		timerLayout.addView(secondsOnes, timerParams);
		timerLayout.setVisibility(INVISIBLE);
		
		// Add the views to the edit mode layout with the appropriate params
		
		LayoutParams recordInfoParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams timerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams microphoneLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		
		recordInfoParams.topMargin = 5;
		timerLayoutParams.topMargin = 1;
		timerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		microphoneLayoutParams.topMargin = 10;
		microphoneLayoutParams.bottomMargin = 10;
		microphoneLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		editLayout = new LinearLayout(context);
		editLayout.setOrientation(VERTICAL);
		editLayout.setId(R.id.voice_body_edit_layout);
				
		editLayout.addView(recorderInfo, recordInfoParams);
		editLayout.addView(timerLayout, timerLayoutParams);
		editLayout.addView(microphoneLayout, microphoneLayoutParams);
			
		// Instantiate the view mode main views
		
		play = new ImageButton(context);
		fastForward = new ImageButton(context);
		rewind = new ImageButton(context);
		seekInfo = new TextView(context);
		seekBar = new NoteSeekBar(context);
		actions = new NoteButtonBar(context);
		
		// Setup the seek information panel
		
		SharedFunctions.buildTextView(seekInfo, 18);
		seekInfo.setGravity(Gravity.LEFT);
		
		// Setup the seek bar
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			private int beforeStatus;
			
			public synchronized void onStopTrackingTouch(SeekBar seekBar)
			{
				// In this listener duration holds the position picked by the drag, set in
				// onProgressChanged, so releasing the bar seeks there.
				player.seekTo(duration);
				
				if(beforeStatus == PLAYING)
				{
					startPlayer();
					// beforeStatus is set to PAUSED after resuming so a later drag that starts
					// while not playing cannot restart playback.
					beforeStatus = PAUSED;
				}
			}
			
			public synchronized void onStartTrackingTouch(SeekBar seekBar)
			{
				if(playerRunning)
				{
					// The state before the drag is kept so playback resumes on release only if it
					// was playing when the drag began.
					beforeStatus = playerStatus;
					pausePlayer(false);
				}
			}
			
			public synchronized void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
			{
				if(fromUser && player != null)
				{
					// The bar position becomes a fraction of the recording; for example progress
					// 50 of max 100 on a 60000 ms recording gives duration 30000, shown as "0:30".
					double value = (double) progresValue / seekBar.getMax();
					duration = (int) (player.getDuration() * value);
					seekInfo.setText(durationToMinutes(duration));
				}
			}
		});
		
		// Setup the button bar
		
		actions.setPositiveButton("Clear Recording", new OnClickListener()
		{
			public void onClick(View v)
			{
				if(playerRunning && playerStatus == PLAYING)
				{
					pausePlayer(true);
				}
				
				clearRecordingMsg.show();
			}
		});
		
		actions.enableBottomDivider();
		
		// Setup the play button
		
		play.setImageResource(R.drawable.play);
		play.setBackgroundColor(Color.TRANSPARENT);
		play.setAdjustViewBounds(true);
		play.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(playerStatus == WAITING_TO_START || playerStatus == PAUSED || playerStatus == ENDED)
				{
					if(sdAvailable && playerAvailable)
					{
						play.setImageResource(hasFocus ? R.drawable.play_selected : R.drawable.play);
					}
					else
					{
						play.setImageResource(hasFocus ? R.drawable.play_unavailable_selected : R.drawable.play_unavailable);
					}
				}
				else if(playerStatus == PLAYING)
				{
					play.setImageResource(hasFocus ? R.drawable.pause_selected : R.drawable.pause);
				}
			}
		});
		
		play.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(playerStatus == WAITING_TO_START || playerStatus == PAUSED || playerStatus == ENDED)
					{
						play.setImageResource(sdAvailable && playerAvailable ? R.drawable.play_selected : R.drawable.play_unavailable_selected);					
					}
					else if(playerStatus == PLAYING)
					{
						play.setImageResource(R.drawable.pause_selected);
					}
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(playerStatus == WAITING_TO_START || playerStatus == PAUSED || playerStatus == ENDED)
					{ 
						play.setImageResource(sdAvailable && playerAvailable ? R.drawable.play : R.drawable.play_unavailable);					
					}
					else if(playerStatus == PLAYING)
					{
						play.setImageResource(R.drawable.pause);
					}
				}
				
				return false;
			}
		});
		
		play.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(playerStatus == WAITING_TO_START || playerStatus == PAUSED || playerStatus == ENDED)
				{
					startPlayer();
				}
				else if(playerStatus == PLAYING)
				{
					pausePlayer(true);
				}
			}
		});
		
		// Setup the fast forward button
		
		fastForward.setImageResource(R.drawable.fast_forward);
		fastForward.setBackgroundColor(Color.TRANSPARENT);
		fastForward.setAdjustViewBounds(true);
		fastForward.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				fastForward.setImageResource(hasFocus ? R.drawable.fast_forward_selected : R.drawable.fast_forward);
			}
		});
		
		fastForward.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					fastForward.setImageResource(R.drawable.fast_forward_selected);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					fastForward.setImageResource(R.drawable.fast_forward);
				}

				return false;
			}
		});
		
		fastForward.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				fastForwardPlayer();
			}
		});
		
		// Setup the rewind button
		
		rewind.setImageResource(R.drawable.rewind);
		rewind.setBackgroundColor(Color.TRANSPARENT);
		rewind.setAdjustViewBounds(true);
		rewind.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				rewind.setImageResource(hasFocus ? R.drawable.rewind_selected : R.drawable.rewind);
			}
		});
		
		rewind.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					rewind.setImageResource(R.drawable.rewind_selected);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					rewind.setImageResource(R.drawable.rewind);
				}

				return false;
			}
		});
		
		rewind.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				rewindPlayer();
			}
		});
		
		// Setup the player controls layout
		
		LinearLayout controlsLayout = new LinearLayout(context);
		LayoutParams controlsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		controlsLayout.setOrientation(HORIZONTAL);
		controlsLayout.setGravity(Gravity.CENTER);
		controlsLayout.addView(rewind, controlsParams);
		controlsLayout.addView(play, controlsParams);
		controlsLayout.addView(fastForward, controlsParams);
		
		// Add the views to the view mode layout with the appropriate params
		
		LayoutParams playerControlsParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams seekInfoParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams actionsParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams seekBarLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		seekInfoParams.leftMargin = 10;
		seekInfoParams.rightMargin = 10;
		seekInfoParams.topMargin = 10;
		seekBarLayoutParams.topMargin = 5;
		seekBarLayoutParams.leftMargin = 10;
		seekBarLayoutParams.rightMargin = 10;
		
		viewLayout = new LinearLayout(context);
		viewLayout.setId(R.id.voice_body_view_layout);
		viewLayout.setOrientation(VERTICAL);
			
		viewLayout.addView(actions, actionsParams);
		viewLayout.addView(seekInfo, seekInfoParams);
		viewLayout.addView(seekBar, seekBarLayoutParams);
		viewLayout.addView(controlsLayout, playerControlsParams);
		
		// Setup some default values and build the dialog boxes
		
		mainParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		recording = false;
		checkSDAvailability();
		
		// viewMode is set true first so editMode below sees a real switch and adds the edit
		// layout.
		viewMode = true;
		editMode();
		
		clearRecordingMsg = new NoteDialog(context, "Clear Recording", "Are you sure you want to permanently clear this recording?", false, false);
		clearRecordingMsg.setIcon(R.drawable.clear_white);
		clearRecordingMsg.setPositiveButton("Yes", new NoteDialog.OnClickListener()
		{
			public void onClick(View view, String inputText, boolean checkboxChecked, boolean inputChanged)
			{
				clearNote();
			}
		});
		clearRecordingMsg.setNegativeButton("No", null);
	}
	
	/**
	 * Checks to see if there is an external SD card available. It then sets the relevant data
	 * depending on whether the SD card was found or not.
	 * 
	 * @return Whether the external SD card is available or not
	 */
	
	private boolean checkSDAvailability()
	{
		sdAvailable = ExternalStorageManager.isSDCardAvailable();
			
		if(sdAvailable)
		{	
			/*
			 * Depending on whether the user is on the play view, call the player
			 * availability method, else they are on the recorder view, so call the
			 * record availability method
			 */
			
			if(viewMode)
			{
				setPlayerAvailability(true, durationToMinutes(duration));
			}
			else
			{
				setRecorderAvailability(true, "Tap microphone to start recording");
			}
		}
		else
		{
			if(viewMode)
			{
				setPlayerAvailability(false, "SD card is not available.\nTap play to check again.");
			}
			else
			{
				setRecorderAvailability(false, "SD card is not available.\nTap microphone to check again.");
			}
		}
		
		return sdAvailable;
	}
	
	/**
	 * Prepares the media recorder by first checking if there is enough space left on the external
	 * SD card. If there is, then the recorder output settings, info listener, and max file
	 * size are set. In addition, the output directory for the file is built along with the
	 * prepare method being triggered.
	 * <br><br>
	 * <b>Requires:</b> SD Card (ACCESS AND CREATE)
	 * 
	 * @return Whether the recorder is available for the user or not
	 */
	
	public boolean prepareRecorder()
	{
		// Fewer than 100 bytes free leaves the recorder marked unavailable, so the click handler
		// does not start recording.
		if(ExternalStorageManager.bytesLeftOnSDCard() < 100)
		{
			setRecorderAvailability(false, "Not enough space on SD card");
		}
		else
		{
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// The file size limit leaves 1024 bytes free on the card; reaching it fires
			// MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED.
			recorder.setMaxFileSize(ExternalStorageManager.bytesLeftOnSDCard() - 1024);
			
			// Setup the media recorder listener, looking for the max file size reached event
			
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
			{
				public void onInfo(MediaRecorder recorder, int what, int extra)
				{
					if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
					{
						// Clicking the recording microphone runs the same stop path as a user tap,
						// so the file is closed and the body switches to view mode.
						microphoneRecording.performClick();
						Toast.makeText(context, "Recording terminated because SD card is out of space.", Toast.LENGTH_LONG).show();
					}
				}
			});
			
			// The file name comes from the current time with a .3gp suffix to match the THREE_GPP
			// output format.
			filePath = ExternalStorageManager.VOICE_NOTES_DIRECTORY + '/' + TimeManager.getCurrentTimeForFile() + ".3gp";
			// The path is stored in the note first and then read back as the recorder output, so
			// the note and the recorder always point at the same file.
			note.setData(filePath, 0);
			recorder.setOutputFile((String) note.getFirstDataItem());
			
			try
			{
				recorder.prepare();
				setRecorderAvailability(true, "Tap microphone to start recording");
			}
			catch(IOException ioe)
			{
				recorder.release();
				recorder = null;
				setRecorderAvailability(false, "Recorder is not available\nPlease try again later");
			}
		}

		return recorderAvailable;
	}
	
	/**
	 * Attempts to prepare the media player for playback of the recording. It does almost the same
	 * thing as the recorder preparation, just without setting the recorder source, output, etc.
	 */
	
	public void preparePlayer()
	{
		player = new MediaPlayer();
		
		try
		{
			player.setDataSource((String) note.getFirstDataItem());	
			
			// Setup an error listener for the media player
			
			player.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				public boolean onError(MediaPlayer mediaPlayer, int what, int reason)
				{
					// On a player error the player is dropped and rebuilt only when the SD card is
					// still present; returning false lets MediaPlayer also fire its completion
					// listener.
					killPlayer();

					if(checkSDAvailability())
					{
						preparePlayer();
					}
					
					return false;
				}
			});
			
			// Setup a completion listener for the media player
			
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					endPlayer();
				}
			});
			
			player.prepare();
			// duration holds the full length here; later updateSeeker reuses the same field for
			// the current position.
			duration = player.getDuration();
			setPlayerAvailability(true, durationToMinutes(duration));
			// playerStatus goes to WAITING_TO_START only after prepare succeeds; if prepare
			// throws, the player is marked unavailable and the status is left unchanged.
			seekBar.setProgress(0);
			playerStatus = WAITING_TO_START;
		}
		catch(Exception ioe)
		{
			player.release();
			player = null;
			setPlayerAvailability(false, "No recording found, please record again");
		}
	}
	
	/**
	 * Based on whether the media recorder is available to the user or not, this method sets the
	 * icon for the microphone and also sets some sort of information text to display to the user.
	 * You set whether the recorder is available and then what message is relevant to the
	 * current situation.
	 * 
	 * @param recorderAvailable Whether the recorder is available
	 * @param message Relevant information to present to the user
	 */
	
	public void setRecorderAvailability(boolean recorderAvailable, String message)
	{
		this.recorderAvailable = recorderAvailable;
		recorderInfo.setText(message);
		microphoneIdle.setImageResource(recorderAvailable ? R.drawable.microphone_idle : R.drawable.microphone_unavailable);
	}
	
	/**
	 * Similar to the recorder availability method, but based on whether the player is available or not,
	 * this sets the play button image as well as sets the information panel message. You set whether the player is available 
	 * and then what message is relevant to the current situation.
	 * 
	 * @param playerAvailable Whether the player is available
	 * @param message Relevant information to present to the user
	 */
	
	public void setPlayerAvailability(boolean playerAvailable, String message)
	{
		this.playerAvailable = playerAvailable;
		seekInfo.setText(message);
		seekBar.setEnabled(playerAvailable);
		play.setImageResource(this.playerAvailable ? R.drawable.play : R.drawable.play_unavailable);
	}
	
	/**
	 * Enables, if the recorder is available, and starts the recorder. It also overrides the finish button
	 * so when the user hits it, it stops the recorder instead of triggering note save.
	 */
	
	public void startRecorder()
	{
		// If the recorder has been prepared, sd card enabled, and recorder available, then start recording
		
		if(recorder != null && sdAvailable && recorderAvailable)
		{
			recorder.start();
			recordingStartTime = System.currentTimeMillis();
			recording = true;
			parent.setChangesMade(true);
			// While recording, the finish button stops the recording instead of saving.
			parent.getNotePadParent().overrideFinishButton(microphoneRecordingListener);
		}
	}
	
	/**
	 * When the note is saved, this method is called so that it can safely stop the recording, thus 
	 * triggering the release of the native resources tied to the media recorder.
	 */
	
	public void stopRecorder()
	{
		if(recorder != null && sdAvailable && recorderAvailable && recording)
		{
			// recording is cleared before stop so the TimerTask loop leaves, and the final
			// elapsed duration is written here.
			recording = false;
			duration = (int) (System.currentTimeMillis() - recordingStartTime);
			try
			{
				recorder.stop();
			}
			finally
			{
				recorder.release();
			}
			// This undoes the override made in startRecorder, so the finish button saves the note
			// again.
			parent.getNotePadParent().restoreFinishButton();
		}
	}
	
	/**
	 * Sets relevant details to the fact that the note is playing and starts updating the seek
	 * bar as playback goes on.
	 */
	
	public void startPlayer()
	{
		if(player != null && sdAvailable && playerAvailable)
		{
			playerRunning = true;
			playerStatus = PLAYING;
			player.start();
			play.setImageResource(R.drawable.pause);
			new SeekerTask().execute();
		}
	}
	
	/**
	 * Ends the player, thus moving the seeker to the end of the recording and
	 * resetting the play button image.
	 */
	
	public void endPlayer()
	{
		if(player != null && playerRunning)
		{
			player.pause();
			playerStatus = ENDED;
			seekBar.setProgress(seekBar.getMax());
			play.setImageResource(R.drawable.play);
		}
	}
	
	/**
	 * Pauses the player and marks it as paused.
	 * 
	 * @param button Whether the set the play button image to play to register with the new state
	 */
	
	public void pausePlayer(boolean button)
	{
		if(player != null && playerRunning)
		{
			player.pause();
			playerStatus = PAUSED;
			
			if(button)
			{
				play.setImageResource(R.drawable.play);
			}
		}
	}
	
	/**
	 * When the player is resumed from being paused, this method resets all details to their playing
	 * values and updates the seeker thread.
	 */
	
	public void resumePlayer()
	{
		if(player != null && playerRunning)
		{
			player.start();
			playerStatus = PLAYING;
			new SeekerTask().execute();
		}
	}
	
	/**
	 * Method called whenever the rewind button is pressed and it rewinds the player's
	 * current duration by two seconds.
	 */
	
	public void rewindPlayer()
	{
		if(player != null && sdAvailable && playerAvailable)
		{
			// A rewind is skipped when it would land at or before the start; for example at 1500
			// ms nothing happens.
			if(player.getCurrentPosition() - 2000 > 0)
			{
				player.seekTo(player.getCurrentPosition() - 2000);
				updateSeeker();
			}
		}
	}
	
	/**
	 * Method called whenever the fast forward button is pressed and it fast forwards the player's
	 * current duration by two seconds.
	 */
	
	public void fastForwardPlayer()
	{
		if(player != null && sdAvailable && playerAvailable)
		{
			// A fast forward is skipped when it would reach the end; for example at 59000 ms of
			// 60000 nothing happens.
			if(player.getCurrentPosition() + 2000 < player.getDuration())
			{
				player.seekTo(player.getCurrentPosition() + 2000);
				updateSeeker();
			}
		}
	}
	
	/**
	 * Kills the player and ensures that all resources used for the player are set to garbage collection.
	 */
	
	public void killPlayer()
	{
		// The player is stopped only if it has been started, since playerRunning is first set in
		// startPlayer.
		if(player != null)
		{
			if(playerRunning)
			{
				player.stop();
			}
			playerRunning = false;
			player.release();
			player = null;
		}
	}
	
	/**
	 * Resets the timer to all its default values.
	 */
	
	private void resetTimer()
	{
		// Setting empty text first makes each switcher run its animation even when it already
		// shows the default digit.
		secondsOnes.setText("");
		secondsTens.setText("");
		minutesOnes.setText("");
		colon.setText("");
		
		secondsOnes.setText("0");
		secondsTens.setText("0");
		minutesOnes.setText("0");
		colon.setText(":");
	}
	
	/**
	 * Updates the duration stored in the class as well as the progress of the seek bar
	 * to reflect the current position in the recoding as well as set the relevant information
	 * in the info panel.
	 */
	
	private void updateSeeker()
	{
		duration = player.getCurrentPosition();
		seekInfo.setText(durationToMinutes(duration));
		// Progress is the position's share of the bar; for example 15000 of 60000 ms on max 100
		// gives 25.
		seekBar.setProgress((int) Math.ceil((seekBar.getMax() * ((double)duration/player.getDuration()))));
	}
	
	/**
	 * Whenever called, this method takes an integer number of milliseconds and converts it
	 * to the format "minutes:seconds".
	 * 
	 * @param duration Milliseconds
	 * @return Formated value of milliseconds into minutes and seconds
	 */
	
	private String durationToMinutes(int duration)
	{
		// Milliseconds become minutes and zero-padded seconds; for example 65000 gives "1:05".
		int seconds = duration/1000;
		int minutes = seconds/60;
		seconds = seconds%60;
		
		return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}
	
	/* Listeners */
	
	/**
	 * The microphone recording listener is the listener attached to the microphone whenever the user
	 * is recording a voice note. Pressing the microphone triggers the stop recording method. Further
	 * details about the fields associated with the note are set, the note is given an asset manager
	 * that deletes the recorded file, and finally the view is set to view mode.
	 */
	
	private View.OnClickListener microphoneRecordingListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(recording)
			{
				stopRecorder();
				microphoneRecording.clearAnimation();
				microphoneRecording.setVisibility(GONE);
				resetTimer();
				parent.setChangesMade(true);
				
				// Let the note delete the recorded file when its assets are removed
				
				note.setAssetManager(new Note.AssetManager()
				{

					public void deleteAssets()
					{
						ExternalStorageManager.deleteFile(filePath);
					}
					
				});
				
				// Finally, switch the view mode back to view mode
				
				viewMode();
			}
		}
	};

	/**
	 * In order to continually update the seek bar with the current position of the player
	 * a thread is executed asynchronously in order to ensure that the seek bar does not block the UI
	 * thread. The seeker task accomplishes this by firing a progress update as the media
	 * player plays, being called into progress update, which updates the position of the seeker and the
	 * relevant information while it occurs.
	 */
	
	private class SeekerTask extends AsyncTask<Void, Void, Void>
	{
		private int lastPosition = 0;
		
		protected Void doInBackground(Void... temp)
		{
			/* Try because it is possible that the player object can be destroyed before an update is fired,
			 * which then causes an exception.
			 */
			try
			{
				// The loop runs only while playing; pausing, ending or nulling the player stops
				// the task.
				while(player != null && playerStatus == PLAYING)
				{
					// Update as the player progresses
					
					int currentPosition = player.getCurrentPosition()/100;
					
					if(currentPosition != lastPosition)
					{
						publishProgress();
						lastPosition = currentPosition;
					}
				}
			}
			catch(Exception e)
			{
				// Probably the player has been killed
			}

			return null;
		}
		
		protected void onProgressUpdate(Void... params)
		{
			updateSeeker();
		}
	}
	
	/**
	 * While a note is recording, the timer task is fired in order to update the counter on the foreground
	 * of the application. In a similar fashion to the player seeker, the timer updates as the fore
	 * ground thread holds the recording while the background thread updates the count. This is so that
	 * no blocking occurs within out UI thread while still displaying the duration that the note
	 * has been recording for.
	 */
	
	private class TimerTask extends AsyncTask<Void, Integer, Void>
	{
		protected Void doInBackground(Void... temp)
		{
			// The recording has just started
			
			long startTime = System.currentTimeMillis();
			long lastTime = 0;
			
			// Continue while the recording occurs
			
			while(recording)
			{
				// Elapsed time is in whole seconds, so the display changes once a second.
				int currentTime = (int)((System.currentTimeMillis() - startTime)/1000);
				
				/*
				 * If the time has changed, update the timer count, else do nothing,
				 * so we do not continuously refresh the text on the screen
				 */
				
				if(currentTime != lastTime)
				{
					publishProgress(currentTime);
					lastTime = currentTime;
				}
			}
			
			return null;
		}
		
		// The last value displayed on the timer
		
		int lastSecondsOnes = 0, lastSecondsTens = 0, lastMinutes = 0;
		
		protected void onProgressUpdate(Integer... params)
		{
			// For example 125 seconds gives minutes 2, tens 0 and ones 5; the minutes switcher
			// shows the full minute count even past 9.
			int minutes = params[0]/60;
			int seconds = params[0]%60;
			
			int secondsTens = seconds/10;
			int secondsOnes = seconds%10;
			
			// Only update the digits that have changed
			
			if(secondsOnes != lastSecondsOnes)
			{
				VoiceBody.this.secondsOnes.setText("" + secondsOnes);
				lastSecondsOnes = secondsOnes;
			}
			
			if(secondsTens != lastSecondsTens)
			{
				VoiceBody.this.secondsTens.setText("" + secondsTens);
				lastSecondsTens = secondsTens;
			}
			
			if(minutes != lastMinutes)
			{
				minutesOnes.setText("" + minutes);
				lastMinutes = minutes;
			}			
		}
	}
	
	/* Interface Methods */
	
	/**
	 * This factory is called when a text switcher is being constructed since a text switcher switches between its
	 * two children which must be text views. It simply returns a text view styled for the timer.
	 */
	
	public View makeView()
	{
		TextView textView = new TextView(context);
		SharedFunctions.buildTextView(textView, 18);
		
		return textView;
	}
	
	/**
	 * Switches the body to view mode, swapping in the view mode layout if it is not already added.
	 * Also, if the SD card is available, the method prepares the player for playback.
	 */
	
	public void viewMode()
	{
		// The layout swap and player setup run only on a real switch; parent.onSwitchMode is still
		// called every time.
		if(!viewMode)
		{
			viewMode = true;
			
			// Remove the other view if it exists
			
			if(findViewById(R.id.voice_body_edit_layout) != null)
			{
				removeView(editLayout);
			}
			
			// Add the view mode layout if it is not already added

			if(findViewById(R.id.voice_body_view_layout) == null)
			{		
				addView(viewLayout, mainParams);
			}
			
			// If the SD card was enabled, instantiate the player
			
			if(checkSDAvailability())
				preparePlayer();
		}
		
		if(parent != null)
		{
			parent.onSwitchMode(true);
		}
	}
	
	/**
	 * Switches the body to edit mode, swapping in the edit mode layout if it is not already added,
	 * and checks the SD card availability.
	 */
	
	public void editMode()
	{
		if(viewMode)
		{
			// The layout swap and SD check run only on a real switch; parent.onSwitchMode is still
			// called every time.
			viewMode = false;
			killPlayer();

			// Remove the other view if it exists
			
			if(findViewById(R.id.voice_body_view_layout) != null)
			{
				removeView(viewLayout);
			}
			
			// Add the edit mode layout if it is not already added
			
			if(findViewById(R.id.voice_body_edit_layout) == null)
			{			
				addView(editLayout, mainParams);
			}

			checkSDAvailability();
			
		}
		
		if(parent != null)
		{
			parent.onSwitchMode(false);
		}
	}
	
	/**
	 * When in view mode, shows a confirmation box explaining to the user that they are about to
	 * clear the recording they had previously made.
	 */
	
	public void requestClear()
	{
		if(viewMode)
		{
			clearRecordingMsg.show();
		}
	}
	
	/**
	 * The load method is called from the notepad parent to pass in the note it is viewing. If the note
	 * is a voice note, its file and duration are read. A saved note with data and a recorded duration
	 * is opened in view mode, and its stored duration is updated if it differs from the loaded one;
	 * otherwise the body is opened in edit mode for recording.
	 */
	
	public void load(Note note)
	{
		if(note.getType() == Note.TYPE_VOICE_NOTE)
		{
			this.note = note;
		
			if(note.getData() != null)
			{
				filePath = (String) note.getData(0);
				// Data item 1 is expected to hold an Integer duration; this unboxing throws if it
				// is missing.
				duration = (Integer) note.getData(1);
			}
			
			// Edit mode is used for a new note (id -1), a saved note with no raw data, a note
			// whose original type was not 3, or a zero duration; any of these clears filePath
			// so getInformation reports no file.
			if(note.getId() == -1 || (note.getId() != -1 && note.getRawData().length() == 0) || ((parent.getOriginalNote() != null && parent.getOriginalNote().getType() != Note.TYPE_VOICE_NOTE) || duration == 0))
			{
				filePath = "";
				editMode();
			}
			else
			{
				viewMode();
				
				// The duration read back from the note is compared with the one now held, which
				// viewMode may have refreshed from the player; only a saved note (id not -1) is
				// rewritten and stored when they differ.
				if(note.getId() != -1 && duration != (Integer) note.getData(1))
				{
					note.setRawData(filePath + "\u00ac " + duration);
					note.updateData();
					DataManager.updateNote(note, false);
				}
			}
		}
	}
	
	/**
	 * Upon saving, this method is called to ensure that all the needed elements tied to the voice
	 * note body are stored and set before then the note passed over to the main class in effect for
	 * second storage
	 * 
	 * @return Note with updated data
	 */
	
	public Note prepare()
	{
		if(recording)
		{
			stopRecorder();
		}
		
		// The file path and duration are written together using the same separator that load
		// reads.
		note.setRawData(filePath + "\u00ac " + (viewMode && player != null ? player.getDuration() : duration));
		note.updateData();
		
		// No unsaved changes remain
		
		parent.setChangesMade(false);
		
		return note;
	}
	
	/**
	 * Clears the note's recording, deleting the file if the note was never saved, switches back to
	 * edit mode and saves the cleared note.
	 */
	
	public void clearNote()
	{
		note.clear(false, true);
		
		// The file is deleted only for an unsaved note (id -1).
		if(note.getId() == -1)
		{
			ExternalStorageManager.deleteFile(filePath);
		}
		
		filePath = "";
		duration = 0;
		editMode();
		parent.resetTitle();
		parent.saveNote();
		parent.setChangesMade(false);
	}
	
	/**
	 * Assigns the note pad parent of this body.
	 * 
	 * @param parent Note pad parent
	 */
	
	public void setParent(NotePad parent)
	{
		this.parent = parent;
	}

	/**
	 * Destroy method is called when the parent activity associated with this body is about to die or
	 * when the user explicitly calls so. When called, it ensures that the player, if running, is stopped
	 * or, if a recording is in progress, that the recorder is stopped and the unfinished file deleted.
	 * The note and parent are then set to null for the GC to take care of.
	 */
	
	public void destory()
	{
		if(viewMode)
		{
			killPlayer();
		}
		else if(recording)
		{
			stopRecorder();
			ExternalStorageManager.deleteFile(filePath);
		}
		
		note = null;
		parent = null;
	}
	
	/**
	 * Returns whether the note has no audio information, by checking whether the first data item is set.
	 */
	
	public boolean isEmpty()
	{
		return note.getFirstDataItem() == null;
	}

	/**
	 * The voice body has an additional information return field to return data about the file size being used by the note.
	 */

	public String getInformation()
	{
		// filePath must not be null here, since length() is called on it.
		if(filePath.length() != 0)
		{
			// File size is shown in whole kilobytes, with the SD card root removed from the path
			// shown.
			return "File (" + SharedFunctions.formatNumber("" + ExternalStorageManager.getFileSize(filePath)/1024) + " kb.): " + filePath.replace(ExternalStorageManager.SD_DIRECTORY, "") + '\n';
		}
		
		return "File: (no file)\n"; 
	}
}
