/*
 * Plays short game sounds through one shared SoundPool held in static fields. initManager must run
 * first, since it creates the pool, the index map and the AudioManager that every other method
 * uses. loadSound ties a caller's index to a pool sample, playSound turns volume and pan into
 * per-channel gains scaled by the current music volume, and cleanup tears this down.
 */
package com.evrelix.crazycatapult;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class SoundManager {
    private static SoundManager _instance;
    private static AudioManager mAudioManager;
    private static Context mContext;
    private static SoundPool mSoundPool;
    private static HashMap<Integer, Integer> mSoundPoolMap;

    private SoundManager() {
    }

    public static synchronized SoundManager getInstance() {
        if (_instance == null) {
            _instance = new SoundManager();
        }
        return _instance;
    }

    public void initManager(Context theContext, int maxStreams) {
        mContext = theContext;
        // STREAM_MUSIC is the same stream whose volume playSound reads.
        mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<>();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void loadSound(int soundIndex, int soundID) {
        // SoundPool.load returns a sample ID; reusing an index replaces its earlier entry.
        mSoundPoolMap.put(soundIndex, mSoundPool.load(mContext, soundID, 1));
    }

    /**
     * Example: volume 0.8, pan 0.25 gives panVol 0.6, so the right channel gets streamVolume×0.8
     * and the left streamVolume×0.6, each handed to SoundPool as a share of the stream's maximum.
     */
    public int playSound(int soundIndex, float volume, float pan, float playSpeed, int numLoops, int priority) {
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume of the side opposite to the pan direction
        float panVol = volume - (Math.abs(pan) * volume);
        // Pan beyond ±1 makes panVol negative, so it is floored: volume 0.8, pan 1.5 gives -0.4,
        // clamped to 0.
        if (panVol > 1.0f) {
            panVol = 1.0f;
        } else if (panVol < 0.0f) {
            panVol = 0.0f;
        }
        float leftVol;
        float rightVol;
        if (pan < 0.0f) {
            leftVol = streamVolume * volume;
            rightVol = streamVolume * panVol;
        } else if (pan > 0.0f) {
            rightVol = streamVolume * volume;
            leftVol = streamVolume * panVol;
        } else {
            leftVol = streamVolume * volume;
            rightVol = streamVolume * volume;
        }
        // Volume above 1 can push a side past the maximum: stream 10, max 15, volume 2 gives 20,
        // capped to 15, a gain of 1.0.
        if (leftVol > maxVolume) {
            leftVol = maxVolume;
        }
        if (rightVol > maxVolume) {
            rightVol = maxVolume;
        }
        Log.w("PLAYSOUND", "LVOL: " + String.valueOf(leftVol) + " RVOL: " + String.valueOf(rightVol) + " STRMVOL: " + String.valueOf(streamVolume) + " MAXVOL: " + String.valueOf(maxVolume));
        // soundIndex must have been loaded, or the map gives null and unboxing fails; the returned
        // stream ID is what stopSound takes.
        return mSoundPool.play(mSoundPoolMap.get(soundIndex), leftVol / maxVolume, rightVol / maxVolume, priority, numLoops, playSpeed);
    }

    public void stopSound(int soundID) {
        mSoundPool.stop(soundID);
    }

    public void cleanup() {
        mSoundPool.release();
        mSoundPool = null;
        mSoundPoolMap.clear();
        mAudioManager.unloadSoundEffects();
        // After this, initManager must run again before any load or play, as the pool is null.
        _instance = null;
    }
}
