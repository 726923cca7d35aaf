/*
 * Checks how LocalStream.create() reuses or replaces the current stream depending on
 * LocalStreamOptions equality. Every option here comes from one helper that turns video capture
 * off, so a stream carries at most an audio track. The second create() call, with unequal options,
 * is where the first stream gets closed and the shared VideoContext size is set.
 */
package com.telteria.video.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telteria.video.base.core.VideoContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStreamTest {

    /**
     * Options are equal by width, fps and capture flags, and create() keeps the stream for equal
     * options and only those; other options close the stream before building a new one, at the
     * size asked for.
     */
    @Test
    public void equalOptionsKeepTheStream() {
        // The two options differ only in dimension, so fullHd later serves as the unequal case for
        // create().
        LocalStreamOptions hd = options(LocalStreamOptions.Dimension.DIMENSION_720P, 20, true);
        LocalStreamOptions fullHd = options(LocalStreamOptions.Dimension.DIMENSION_1080P, 20, true);
        assertEquals(hd, options(LocalStreamOptions.Dimension.DIMENSION_720P, 20, true));
        assertNotEquals(hd, fullHd);
        assertNotEquals(hd, options(LocalStreamOptions.Dimension.DIMENSION_480P, 20, true));
        assertNotEquals(hd, options(LocalStreamOptions.Dimension.DIMENSION_720P, 15, true));
        assertNotEquals(hd, options(LocalStreamOptions.Dimension.DIMENSION_720P, 20, false));
        // hd.equals(null) is called here and must return false rather than throw.
        assertNotEquals(hd, null);

        LocalStream stream = LocalStream.create(hd);
        assertSame(stream, LocalStream.create(options(LocalStreamOptions.Dimension.DIMENSION_720P, 20, true)));
        // captureAudio(true) with captureVideo(false) gives one audio track and no video track.
        assertEquals(1, stream.getMediaStream().audioTracks.size());
        assertEquals(0, stream.getMediaStream().videoTracks.size());
        LocalStream other = LocalStream.create(fullHd);
        assertNotSame(stream, other);
        // Creating with unequal options closed the old stream, and closing it emptied its audio
        // tracks.
        assertTrue(stream.isClosed());
        assertEquals(0, stream.getMediaStream().audioTracks.size());
        // The new stream's 1080P dimension is written into the VideoContext singleton as 1920 by
        // 1080.
        assertEquals(1920, VideoContext.getInstance().getWidth());
        assertEquals(1080, VideoContext.getInstance().getHeight());
        other.close();
    }

    private static LocalStreamOptions options(LocalStreamOptions.Dimension dimension, int fps, boolean audio) {
        return new LocalStreamOptions.Builder().dimension(dimension).maxFps(fps).captureAudio(audio)
                .captureVideo(false).build();
    }
}
