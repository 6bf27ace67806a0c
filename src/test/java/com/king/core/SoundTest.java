/*
 * Tests that a Sound wraps one sample loaded into a SoundPool and plays it with a volume and pan,
 * using Robolectric's shadow pool to read the volumes and loop count each play call passed. The
 * Sound is built from the pool, the load handle and a length in milliseconds. The second test
 * relies on that length: both sounds are checked after more than one length has passed and must
 * still be playing until stopAll.
 */
package com.king.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @Test
    public void playsPannedAndStops() {
        // Four streams leave room for the two sounds the second test plays at once.
        SoundPool pool = new SoundPool.Builder().setMaxStreams(4).build();
        int handle = pool.load("/sounds/bubble_pop.ogg", 1);
        Sound sound = new Sound(pool, handle, 60_000);

        // A positive return is taken as a started stream; zero would mean the play did not start.
        assertTrue(sound.play(1, 0.8f, 0.5f) > 0);
        // The shadow records each play per loaded path, so get(0) is the playback started just
        // above.
        ShadowSoundPool.Playback playback = shadowOf(pool).getPathPlaybacks("/sounds/bubble_pop.ogg").get(0);
        // Volume 0.8 and pan 0.5 are expected to give left 0.8 × 0.5 = 0.4 and right the full 0.8.
        assertEquals(0.4f, playback.leftVolume, 1e-6);
        assertEquals(0.8f, playback.rightVolume, 1e-6);
        // A first argument of 1 is expected to reach SoundPool as loop 0, which plays the sample
        // once.
        assertEquals(0, playback.loop);
        assertTrue(sound.isPlaying());

        // Volume and pan changes after play must not fail. Only stopAll's effect is checked.
        sound.setVolume(0.5f);
        sound.setPan(-1f);
        sound.stopAll();
        assertFalse(sound.isPlaying());
    }

    @Test
    public void loopingStreamsPlayPastOneSampleLengthUntilStopped() throws InterruptedException {
        SoundPool pool = new SoundPool.Builder().setMaxStreams(4).build();
        // A length of 200 ms with a 250 ms sleep below puts the check past the end of a single
        // play.
        Sound music = new Sound(pool, pool.load("/sounds/music.ogg", 1), 200);
        Sound fizz = new Sound(pool, pool.load("/sounds/fizz.ogg", 1), 200);
        music.play(0, 1f, 0f);
        fizz.play(10, 1f, 0f);
        // Real time is needed here because isPlaying is expected to depend on elapsed time, not on
        // looper idling.
        Thread.sleep(250);
        assertTrue(music.isPlaying());
        assertTrue(fizz.isPlaying());

        // Playing the same Sound again before stopAll checks that a second stream is also stopped.
        music.play(1, 1f, 0f);
        music.stopAll();
        assertFalse(music.isPlaying());
    }
}
