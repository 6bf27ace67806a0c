/*
 * Wraps one SoundPool sample so it can be started several times at once, tracking each started
 * stream in a list of inner stream objects. Each play first drops streams whose expected end time
 * has passed, then starts a new stream and keeps it only if SoundPool returned a nonzero id.
 * Volume, pan and stop calls go out to every tracked stream. The channel volumes, volume and pan
 * are fields of the outer object, so whichever stream was updated last has written them.
 */
package com.king.core;

import android.media.SoundPool;

import java.util.ArrayList;

public class Sound {
    // Sound pool info needed for play
    private SoundPool mSoundPool;
    private int       mSoundPoolHandle;
    private int       mSoundLengthMs;

    private class SoundStream {
        private int     mId;
        private long    mStartTime;
        private int     mLoops;

        /**
         * Linear pan law: pan 0.5 at volume 1 gives left 0.5 and right 1.0, pan -1 gives left 1.0
         * and right 0.0, and pan 0 gives both channels the full volume.
         */
        private void SetChannelVolume() {
            mLeftChannelVolume = (1.0f - Math.max(0.0f, mPan)) * mVolume;
            mRightChannelVolume = (1.0f + Math.min(mPan, 0.0f)) * mVolume;
        }
        
        public boolean isPlaying() {
            // Judged by elapsed time against one sample length per loop; loops 0 plays until
            // stopped. An id of 0 means play failed.
            return mId != 0 && (mLoops == 0 || mStartTime + (long) mSoundLengthMs * mLoops > System.currentTimeMillis());
        }
        
        public int play(int loops, float volume, float pan) {
            mVolume = volume;
            mPan = pan;
            SetChannelVolume();
            mStartTime = System.currentTimeMillis();
            mLoops = loops;
            // SoundPool counts extra repeats, with -1 meaning forever, so loops 1 becomes 0 (play
            // once) and loops 0 becomes -1 (loop until stopped); priority 1 and rate 1.0 are
            // fixed.
            mId = mSoundPool.play(mSoundPoolHandle, mLeftChannelVolume, mRightChannelVolume, 1, loops - 1, 1.0f);
            return mId;
        }
        
        public void setPan(float Pan) {
            mPan = Pan;
            SetChannelVolume();
            mSoundPool.setVolume(mId, mLeftChannelVolume, mRightChannelVolume);
        }
        
        public void setVolume(float volume) {
            mVolume = volume;
            SetChannelVolume();
            mSoundPool.setVolume(mId, mLeftChannelVolume, mRightChannelVolume);
        }
        
        public void stop() {
            mSoundPool.stop(mId);
        }
    }

    private ArrayList<SoundStream> mStreams;
    
    // My Data
    private float mLeftChannelVolume;
    private float mRightChannelVolume;
    private float mVolume;
    private float mPan;
    
    public Sound(SoundPool soundPool, int soundPoolHandle, int soundLengthMs) {
        mSoundPool = soundPool;
        mSoundPoolHandle = soundPoolHandle;
        mSoundLengthMs = soundLengthMs;
        mStreams = new ArrayList<SoundStream>();
    }
    
    /** Is the sound playing
     * @return true if sound is playing, false otherwise
     */
    public boolean isPlaying() {
        for (int i = 0; i < mStreams.size(); ++i) {
            if (mStreams.get(i).isPlaying()) {
                return true;
            }
        }
        return false;
    }
    
    /** Play sound with the given properties.
     * @param loops we will play the sound for nr. of loops, 0 means infinitely
     * @param volume the volume to set sound to
     * @param pan the panning to set the sound to
     * @return 0 if playing the sound failed
     */
    public int play(int loops, float volume, float pan) {
        // Remove all non playing sounds form list
        for (int i = mStreams.size() - 1; i >= 0; --i) {
            // Iterating from the end keeps remove(i) from shifting entries not yet visited.
            if (!mStreams.get(i).isPlaying()) {
                mStreams.remove(i);
            }
        }
        
        SoundStream stream = new SoundStream();
        int streamId = stream.play(loops, volume, pan);
        // A failed play (id 0) is not tracked, but the id is still returned so the caller sees the
        // failure.
        if (streamId > 0) {
            mStreams.add(stream);
        }
        return streamId;
        
    }
    
    /** Set the volume of the sound
     * @param volume We can attenuate the sound by setting a value > 0 and < 1 
     */
    public void setVolume(float volume) {
        for (int i = 0; i < mStreams.size(); ++i) {
            mStreams.get(i).setVolume(volume);
        }
    }

    /** Set the panning for the sound
     * @param pan Stereo sound has 2 channels left and right, 
     *            negative values for sound to be more present in left channel.
     *            For example -1 means that only left channel will be played.
     *            Positive value to make more present on right channel.
     *            Value range is -1.0 to 1.0, where 0.0 means equal make sound 
     *            equal present in both channels              
     */
    public void setPan(float pan) {
        for (int i = 0; i < mStreams.size(); ++i) {
            mStreams.get(i).setPan(pan);
        }
    }
    
    /** Stop the playing sound
     */
    public void stopAll() {
        for (int i = 0; i < mStreams.size(); ++i) {
        	mStreams.get(i).stop();
        }
        // Clearing drops every handle, so later volume or pan calls affect nothing until play is
        // called again.
        mStreams.clear();
    }
}
