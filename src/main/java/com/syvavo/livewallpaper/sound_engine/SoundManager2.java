/*
 * Plays a screen-crack asset, a clock-widget alarm asset, or any given file through its own static
 * MediaPlayer on the notification stream, separate from SoundManager's player. init creates the
 * player and the AudioManager and must come first, and cleanup releases them. playSound follows
 * the same reset, set source, set volume, prepare and start sequence, with the volume scaled to
 * the notification stream. With forcePlay, the player is stopped whether or not it is playing.
 * stopSound and cleanup use the player directly, so they require init to have run.
 */
package com.syvavo.livewallpaper.sound_engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.syvavo.livewallpaper.marvel_avengers.CustomApplication;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;

import java.io.IOException;

public class SoundManager2 {

	private static final String LOGTAG = Prefs.createLogtag("SoundManager2");

	private static SoundManager2 _instance = null;

	private static Context mContext;
	private static MediaPlayer mMediaPlayer;
	private static AudioManager mAudioManager;
	/**
	 * Fixed rather than read from Prefs, so these sounds always follow the notification volume.
	 */
	private static final int AUDIO_STREAM_TYPE = AudioManager.STREAM_NOTIFICATION;

	/**
	 * Asset paths relative to the assets root, opened through openFd.
	 */
	private static final String CRACK_ASSET = "screen_crack.ogg";
	private static final String CLOCK_TIME_BOMB_ASSET = "clock_widget_timebomb_alarm_o.ogg";

	private SoundManager2() {

	}

	public static synchronized SoundManager2 getInstance() {
		if (_instance == null)
			_instance = new SoundManager2();
		return _instance;
	}

	/**
	 * Must run before playSound, isPlaying, stopSound or cleanup, which all use mMediaPlayer
	 * directly.
	 */
	public static void init(Context theContext) {
		mContext = theContext;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AUDIO_STREAM_TYPE);
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void setOnCompletionListener(
			MediaPlayer.OnCompletionListener theOnCompletionListener) {
		mMediaPlayer.setOnCompletionListener(theOnCompletionListener);

	}

	public static AssetFileDescriptor getAssetFileDescriptor(
			String theSoundAssetFilename) throws IOException {
		return CustomApplication.getContext().getAssets()
				.openFd(theSoundAssetFilename);
	}

	public static boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	/**
	 * forcePlay cuts off whatever this player is currently playing.
	 */
	public static void playCrack(boolean forcePlay) {
		playSound(CRACK_ASSET, true, forcePlay);
	}

	public static void playClockWidgetTimeBomb(boolean forcePlay) {
		playSound(CLOCK_TIME_BOMB_ASSET, true, forcePlay);
	}

	public static void playSound(String theFilename, boolean theIsAsset,
			boolean forcePlay) {

		boolean shouldPlay = false;

		try {
			if (forcePlay || !mMediaPlayer.isPlaying()) {
				shouldPlay = true;
			}

			// stop runs even when nothing is playing; reset below then brings the player back to
			// idle.
			if (forcePlay) {
				mMediaPlayer.stop();
			}

			if (!shouldPlay) {
				return;
			}

			// scale playback volume to the current stream volume
			float volume = mAudioManager.getStreamVolume(AUDIO_STREAM_TYPE);
			// For example, notification volume 3 of a maximum of 7 gives about 0.43 for each
			// channel.
			volume = volume
					/ mAudioManager.getStreamMaxVolume(AUDIO_STREAM_TYPE);

			mMediaPlayer.reset();

			if (theIsAsset) {
				AssetFileDescriptor afd = getAssetFileDescriptor(theFilename);

				mMediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				// The descriptor may be closed once setDataSource has returned.
				afd.close();

			} else {
				mMediaPlayer.setDataSource(theFilename);
			}

			mMediaPlayer.setVolume(volume, volume);
			// Synchronous, so it blocks the caller while the asset is prepared.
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
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	/**
	 * Leaves mMediaPlayer null; init must run again before this class is used.
	 */
	public static void cleanup() {
		mMediaPlayer.release();
		mMediaPlayer = null;
		mAudioManager.unloadSoundEffects();
		_instance = null;
	}

}
