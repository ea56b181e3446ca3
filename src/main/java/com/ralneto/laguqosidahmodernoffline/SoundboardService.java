/*
 * A soundboard version of AudioService that turns the action of each start intent into one of the
 * inherited playback calls, and returns a ServiceBinder to clients that bind to it. A PLAY for a
 * track that is already playing first seeks back to zero and then hands over to the base restart.
 * Audio focus uses a cached AudioFocusRequest on API 26 and later, and the music stream type on
 * older versions, with focusState tracking whether focus is held. The track, position and state
 * callbacks do nothing here.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import playback.PlayerCommand;

/**
 * The SoundboardService class implements {@link AudioService} for the Soundboard.
 */
public class SoundboardService extends AudioService
{	
	protected AudioFocusRequest focusRequest = null;
	
	@Override
	final void restart(final Intent intent)
	{
		// Seeks only when the player reports it can do SEEK_TO, so seekTo is never called on a
		// player that doesn't support it. In any other state this step is skipped and only the
		// base restart runs.
		if (playbackState == PlaybackState.Playing && player != null && player.canPerform(PlayerCommand.SEEK_TO))
		{
			player.seekTo(0);
		}
		
		super.restart(intent);
	}
	
	@Override
	protected final void onTrackChanged(final String name)
	{
		// Does nothing
	}
	
	@Override
	protected final void onPositionChanged(final String currentPositionString, final long currentPositionMillis)
	{
		// Does nothing
	}
	
	@Override
	protected final void onPauseState()
	{
		
	}

	@Override
	protected final void onResumeState()
	{
		
	}

	@Override
	protected final void onStopState()
	{
		
	}

	@Override
	protected final void onReleaseState()
	{
		
	}
	
	@Override
	final int getServiceType()
	{
		return 1;
	}
	
	@Override
	final int getNotificationType()
	{
		return 2;
	}

	@Override
	public final String getPlayAction()
	{
		// Each action string returned by these getters must stay equal to the literal that
		// onStartCommand compares against, or that intent will be ignored.
		return "com.ralneto.laguqosidahmodernoffline.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.ralneto.laguqosidahmodernoffline.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction()
	{
		return "com.ralneto.laguqosidahmodernoffline.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.ralneto.laguqosidahmodernoffline.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction()
	{
		return "com.ralneto.laguqosidahmodernoffline.soundboard.action.REWIND";
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	final void requestAudioFocus()
	{
		// AudioFocusRequest exists only from API 26, so older versions request focus by stream
		// type instead.
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Asks again only when focus isn't held. focusState becomes Focused only if the
			// request succeeds, so a refused request is tried again on the next call.
			if (focusState != AudioFocusState.Focused && audioFocusListener != null)
			{
				if (audioFocusListener.requestFocus(this.getAudioFocusRequest()))
				{
					focusState = AudioFocusState.Focused;
				}
			}
		}
		else
		{
			if (focusState != AudioFocusState.Focused && audioFocusListener != null)
			{
				if (audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC))
				{
					focusState = AudioFocusState.Focused;
				}
			}
		}
	}
	
	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		// Built once and reused, so abandonAudioFocus passes the same request object that was used
		// to gain focus. The listener is captured at build time, so a later change to
		// audioFocusListener does not reach this cached request.
		if (focusRequest == null)
		{
			// setWillPauseWhenDucked(true) makes the system tell the listener about a duck instead
			// of lowering the volume itself, and delayed focus gain is accepted.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusListener)
					.build();
		}
		return focusRequest;
	}
	
	@Override
	final void abandonAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Mirrors requestAudioFocus: focusState returns to NoFocus only when the abandon call
			// reports success.
			if (focusState == AudioFocusState.Focused && audioFocusListener != null)
			{
				if (audioFocusListener.abandonFocus(this.getAudioFocusRequest()))
				{
					focusState = AudioFocusState.NoFocus;
				}
			}
		}
		else
		{
			if (focusState == AudioFocusState.Focused && audioFocusListener != null)
			{
				if (audioFocusListener.abandonFocus())
				{
					focusState = AudioFocusState.NoFocus;
				}
			}
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(PlaybackState.Playing);
		// For a now-playing text "X", the notification reads "X (" plus the playing label plus
		// ")". The state and text are set before the player starts.
		setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// A null intent dispatches nothing but still returns START_NOT_STICKY.
		if (null != intent)
		{
			final String action = intent.getAction();

			if ("com.ralneto.laguqosidahmodernoffline.soundboard.action.PLAY".equals(action))
			{
				restart(intent);
			}
			else if ("com.ralneto.laguqosidahmodernoffline.soundboard.action.PAUSE".equals(action))
			{
				pause(true);
			}
			else if ("com.ralneto.laguqosidahmodernoffline.soundboard.action.SKIP".equals(action))
			{
				skip();
			}
			else if ("com.ralneto.laguqosidahmodernoffline.soundboard.action.STOP".equals(action))
			{
				stop();
			}
			else if ("com.ralneto.laguqosidahmodernoffline.soundboard.action.REWIND".equals(action))
			{
				rewind();
			}
			else if ("com.ralneto.laguqosidahmodernoffline.soundboard.action.URL".equals(action))
			{
				// The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have no getter, so their
				// strings appear only here.
				playFromUrl(intent);
			}
			else if ("com.ralneto.laguqosidahmodernoffline.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.ralneto.laguqosidahmodernoffline.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}

		// If the process is killed, the system does not recreate the service until a new start
		// intent arrives.
		return Service.START_NOT_STICKY;
    }
	
}
