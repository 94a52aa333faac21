package br.com.solnonia.rpffm;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output, which Robolectric leaves out: ShadowAudioTrack counts every written
 * frame as played at once, so a player drains a live stream at once and keeps rebuffering. Here
 * the written frames play at the track's sample rate while it plays, as on a device.
 * robolectric.properties registers it for the start and every test.
 */
@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playedFrames;
    private long playingSinceNanos = -1;

    private long played() {
        // Converts elapsed time to frames, taking nanoseconds to microseconds first so the product
        // stays well inside a long. For example, 0.5 s at 44100 Hz gives 500000 µs × 44100 /
        // 1000000 = 22050 frames.
        long playing = playingSinceNanos < 0 ? 0
                : (System.nanoTime() - playingSinceNanos) / 1000 * track.getSampleRate() / 1_000_000;
        // The played count never passes the number of frames written, as on a device whose buffer
        // ran dry.
        return Math.min(super.getPlaybackHeadPosition(), playedFrames + playing);
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        playingSinceNanos = System.nanoTime();
    }

    @Implementation
    protected void pause() {
        // The count is frozen before the clock stops, so frames played before the pause stay
        // counted.
        playedFrames = played();
        playingSinceNanos = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        // A flush discards the written frames, so the count restarts at zero. If the track is
        // still playing, its clock restarts from now.
        playedFrames = 0;
        if (playingSinceNanos >= 0) {
            playingSinceNanos = System.nanoTime();
        }
    }
}
