/*
 * Plays one sound at a time through a single MediaPlayer kept in static fields, at a volume
 * matched to the current level of a stream that Prefs chooses. init must run before any other
 * call, because it creates the player and the AudioManager. playSound resets the player, points it
 * at an asset or a file path, prepares it synchronously and starts it. cleanup releases the
 * player, and reload runs cleanup and then init with the application. The singleton instance holds
 * no state of its own.
 */
package com.syvavo.livewallpaper.sound_engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.syvavo.livewallpaper.marvel_avengers.CustomApplication;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;

import java.io.IOException;

public class SoundManager {

	private static final String LOGTAG = Prefs.createLogtag("SoundManager");

	private static SoundManager _instance = null;

	private static Context mContext;
	private static MediaPlayer mMediaPlayer;
	private static AudioManager mAudioManager;
	/**
	 * Read once in init; playSound takes its volume ratio from this same stream, so the sound
	 * follows that stream's level.
	 */
	private static int AUDIO_STREAM_TYPE;

	private SoundManager() {

	}

	public static synchronized SoundManager getInstance() {
		if (_instance == null)
			_instance = new SoundManager();
		return _instance;
	}

	public static void init(Context theContext) {
		mContext = theContext;
		mMediaPlayer = new MediaPlayer();
		AUDIO_STREAM_TYPE = Prefs.getRealCharacterSoundStream();
		mMediaPlayer.setAudioStreamType(AUDIO_STREAM_TYPE);
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

	}

	public static void setOnCompletionListener(
			MediaPlayer.OnCompletionListener theOnCompletionListener) {
		mMediaPlayer.setOnCompletionListener(theOnCompletionListener);

	}

	/**
	 * Reads from the application's assets rather than mContext; the caller owns the descriptor and
	 * must close it, as playSound does.
	 */
	public static AssetFileDescriptor getAssetFileDescriptor(
			String theSoundAssetFilename) throws IOException {
		return CustomApplication.getContext().getAssets()
				.openFd(theSoundAssetFilename);
	}

	public static boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	public static void playSound(String theFilename, boolean theIsAsset,
			boolean forcePlay) {

		boolean shouldPlay = false;

		try {
			// Without forcePlay, a sound that is still playing is left alone and the call returns;
			// with forcePlay, the current sound is stopped and replaced.
			if (forcePlay || !mMediaPlayer.isPlaying()) {
				shouldPlay = true;
			}

			if (forcePlay && isPlaying()) {
				mMediaPlayer.stop();
			}

			if (!shouldPlay) {
				return;
			}

			// scale playback volume to the current stream volume
			float volume = mAudioManager.getStreamVolume(AUDIO_STREAM_TYPE);
			// Float division, for example stream volume 5 of a maximum of 15 gives about 0.33,
			// which is applied to both channels below.
			volume = volume
					/ mAudioManager.getStreamMaxVolume(AUDIO_STREAM_TYPE);

			// reset returns the player to idle so that setDataSource is allowed, whatever state
			// the previous sound left it in.
			mMediaPlayer.reset();

			if (theIsAsset) {
				AssetFileDescriptor afd = getAssetFileDescriptor(theFilename);

				mMediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource has
				// returned.
				afd.close();

			} else {
				mMediaPlayer.setDataSource(theFilename);
			}

			mMediaPlayer.setVolume(volume, volume);
			// Blocks the calling thread until the source is ready to start.
			mMediaPlayer.prepare();
			mMediaPlayer.start();

		} catch (IllegalArgumentException illegal) {
			illegal.printStackTrace();

		} catch (IllegalStateException illState) {
			illState.printStackTrace();

		} catch (IOException io) {
			io.printStackTrace();
		}

	}

	public static void stopSound() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
		}
	}

	/**
	 * After this, init must run again before any call except stopSound.
	 */
	public static void cleanup() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = null;
		mAudioManager.unloadSoundEffects();
		_instance = null;
	}

	/**
	 * Rebuilds the player, so a sound stream changed in Prefs takes effect.
	 */
	public static void reload() {
		cleanup();
		SoundManager.getInstance();
		init(CustomApplication.getApplication());
	}
}
