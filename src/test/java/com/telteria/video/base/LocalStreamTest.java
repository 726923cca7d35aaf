package com.telteria.video.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStreamTest {

    /**
     * Options are equal by width, fps and capture flags, and create() keeps the stream for equal
     * options and only those.
     */
    @Test
    public void equalOptionsKeepTheStream() {
        LocalStreamOptions hd = options(LocalStreamOptions.Dimension.DIMENSION_720P, 20, true);
        LocalStreamOptions fullHd = options(LocalStreamOptions.Dimension.DIMENSION_1080P, 20, true);
        assertEquals(hd, fullHd);
        assertNotEquals(hd, options(LocalStreamOptions.Dimension.DIMENSION_480P, 20, true));
        assertNotEquals(hd, options(LocalStreamOptions.Dimension.DIMENSION_720P, 15, true));
        assertNotEquals(hd, options(LocalStreamOptions.Dimension.DIMENSION_720P, 20, false));
        assertNotEquals(hd, null);

        LocalStream stream = LocalStream.create(hd);
        assertSame(stream, LocalStream.create(fullHd));
        assertEquals(1, stream.getMediaStream().audioTracks.size());
        assertEquals(0, stream.getMediaStream().videoTracks.size());
        LocalStream other = LocalStream.create(options(LocalStreamOptions.Dimension.DIMENSION_720P, 15, true));
        assertNotSame(stream, other);
        other.close();
    }

    private static LocalStreamOptions options(LocalStreamOptions.Dimension dimension, int fps, boolean audio) {
        return new LocalStreamOptions.Builder().dimension(dimension).maxFps(fps).captureAudio(audio)
                .captureVideo(false).build();
    }
}
