/*
 * Plays one sound resource from a SoundPool on a background thread. The constructor loads the
 * resource under the key SOUND_EXPLOSION. play() starts a thread only when no earlier playback is
 * still marked as running, and returns false otherwise. The thread calls playSound, which keeps
 * calling SoundPool.play until it returns a nonzero stream id, and then clears the flag.
 */
package com.cyvolio.remotecontroll.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class PlaySound {

	/**
	 * Set by play() and cleared by the playback thread that it starts.
	 */
	private volatile boolean is_playing = false;
	private Context mContext;
	private int soundResId;
	private HashMap<Integer, Integer> soundPoolMap;
	private SoundPool soundPool;
	private static PlaySound playSound = null;

	public static final int SOUND_EXPLOSION = 1;
	public static final int SOUND_YOU_WIN = 2;
	public static final int SOUND_YOU_LOSE = 3;

	public PlaySound(Context c, int resid){
		mContext = c;
		soundResId = resid;
		initSounds();
	}

	private void initSounds() {
		// Allows up to 4 streams at once on the music stream. SoundPool loads samples
		// asynchronously, so the sample may not be ready when play is first called.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>(1);
		soundPoolMap.put(SOUND_EXPLOSION,
				soundPool.load(mContext, soundResId, 1));
	}


	public boolean play()
	{
		if(is_playing)
			return false;
		is_playing = true;
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					playSound();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even when playSound throws, because the exception is caught above, so later
				// play() calls are not blocked for good.
				is_playing = false;
			}

		}).start();
		return true;
	}

	public synchronized void  playSound() {
		AudioManager mgr = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		// retry until the sound pool accepts the sample (it may still be loading)
		int soundRet = soundPool.play(soundPoolMap.get(SOUND_EXPLOSION),
				streamVolume, streamVolume, 1, 0, 1f);
		while(soundRet == 0){
			soundRet = soundPool.play(soundPoolMap.get(SOUND_EXPLOSION),
					streamVolume, streamVolume, 1, 0, 1f);
		}
	}
}
