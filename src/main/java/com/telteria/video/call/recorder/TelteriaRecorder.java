/*
 * Composes a side-by-side video from two views and encodes it into an MP4 file. Frame listeners on
 * the views store each view's latest bitmap. A dedicated thread draws both into one picture about
 * 15 times a second, converts it to NV12, feeds MediaCodec and drains encoded buffers into the
 * muxer. Calls go prepare, setRecordViews, startRecording, then stopRecording; the last makes the
 * thread queue an end-of-stream frame, drain the rest and release the encoder and muxer.
 */
package com.telteria.video.call.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.telteria.video.base.TelteriaVideoView;

import org.webrtc.SurfaceViewRenderer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records two views side by side into an MP4 file: the latest frame of each view is fitted into its
 * half of a width x height picture, encoded as H.264 with MediaCodec and written with MediaMuxer.
 */
public class TelteriaRecorder {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 15;
    private static final long TIMEOUT_US = 10000;

    private final File file;
    private final int width;
    private final int height;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder reports its output format, which is when the muxer track is added
     * and the muxer started.
     */
    private int trackIndex = -1;
    private TelteriaVideoView localView;
    private TelteriaVideoView remoteView;
    /**
     * Volatile because the views' listeners write these and the encoder thread reads them.
     */
    private volatile Bitmap localFrame;
    private volatile Bitmap remoteFrame;
    private volatile boolean recording;
    private Thread encoderThread;

    private final SurfaceViewRenderer.FrameListener localListener = new SurfaceViewRenderer.FrameListener() {
        @Override
        public void onFrame(Bitmap frame) {
            localFrame = frame;
        }
    };

    private final SurfaceViewRenderer.FrameListener remoteListener = new SurfaceViewRenderer.FrameListener() {
        @Override
        public void onFrame(Bitmap frame) {
            remoteFrame = frame;
        }
    };

    /**
     * Width and height must be even.
     */
    public TelteriaRecorder(File file, int width, int height) {
        this.file = file;
        this.width = width;
        this.height = height;
    }

    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Semi-planar YUV 4:2:0 matches the layout toNv12 writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // The bit rate is two bits per pixel per second, so 1280x720 gives 1,843,200 bps; a key
        // frame comes every second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void setRecordViews(TelteriaVideoView localView, TelteriaVideoView remoteView) {
        this.localView = localView;
        this.remoteView = remoteView;
        localView.setFrameListener(localListener);
        remoteView.setFrameListener(remoteListener);
    }

    public void startRecording() {
        encoder.start();
        recording = true;
        encoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode();
            }
        }, "telteria-recorder");
        encoderThread.start();
    }

    /**
     * Ends the stream and waits until the file is complete.
     */
    public void stopRecording() {
        // There is nothing to stop unless startRecording ran.
        if (encoderThread == null) {
            return;
        }
        // Clearing the flag lets the encoder thread mark its next input frame as the end; join
        // returns once that thread has drained the encoder and closed the file.
        recording = false;
        try {
            encoderThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        encoderThread = null;
        localView.removeFrameListener(localListener);
        remoteView.removeFrameListener(remoteListener);
    }

    private void encode() {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        int[] argb = new int[width * height];
        // NV12 needs width*height luma bytes plus half that again for chroma, so 640x480 gives
        // 460,800 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long start = System.nanoTime();
        boolean ended = false;
        boolean endQueued = false;
        try {
            while (!ended) {
                if (!endQueued) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        // The flag is read as each input buffer is taken, so the last frame queued
                        // carries END_OF_STREAM and no input follows it.
                        endQueued = !recording;
                        canvas.drawColor(Color.BLACK);
                        drawFrame(canvas, localFrame, 0);
                        drawFrame(canvas, remoteFrame, width / 2);
                        picture.getPixels(argb, 0, width, 0, 0, width, height);
                        toNv12(argb, yuv);
                        ByteBuffer input = encoder.getInputBuffer(index);
                        input.clear();
                        input.put(yuv);
                        // The presentation time is in microseconds since encoding began.
                        encoder.queueInputBuffer(index, 0, yuv.length, (System.nanoTime() - start) / 1000,
                                endQueued ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                ended = drainEncoder(info);
                // The sleep paces input at 1000/15 = 66 ms per frame; once the end is queued, the
                // loop only drains and does not wait.
                if (!endQueued) {
                    Thread.sleep(1000 / FRAME_RATE);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            encoder.stop();
            encoder.release();
            // The muxer is stopped only if it was started, which happened when trackIndex was set.
            if (trackIndex >= 0) {
                muxer.stop();
            }
            muxer.release();
        }
    }

    /**
     * Writes every encoded buffer ready now; true once the end of the stream came out.
     */
    private boolean drainEncoder(MediaCodec.BufferInfo info) {
        int index;
        // Polls without waiting and returns false when no output is ready.
        while ((index = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format change comes before any encoded sample, so the muxer track is added
                // and the muxer started here.
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec-config buffers are skipped because their data is already in the format
                // given to the muxer; empty buffers, and any that come before the track exists,
                // are released unwritten.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && trackIndex >= 0) {
                    muxer.writeSampleData(trackIndex, encoder.getOutputBuffer(index), info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fits the frame into the half starting at left, keeping its aspect and centred.
     */
    private void drawFrame(Canvas canvas, Bitmap frame, int left) {
        if (frame == null) {
            return;
        }
        float half = width / 2f;
        // With width 1280 and height 720, each half is 640 wide; a 640x480 frame scales by min(1,
        // 1.5) = 1, so it keeps its size and lands at y = 120, centred in its half.
        float scale = Math.min(half / frame.getWidth(), (float) height / frame.getHeight());
        float w = frame.getWidth() * scale;
        float h = frame.getHeight() * scale;
        float x = left + (half - w) / 2;
        float y = (height - h) / 2;
        canvas.drawBitmap(frame, null, new RectF(x, y, x + w, y + h), null);
    }

    /**
     * ARGB pixels to NV12: the Y plane, then interleaved U and V for each 2x2 block (BT.601).
     */
    private void toNv12(int[] argb, byte[] yuv) {
        int uvStart = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int color = argb[j * width + i];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                // Uses integer BT.601 studio range: white (255,255,255) gives Y = ((56100 + 128)
                // >> 8) + 16 = 235, and U and V of 128.
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    // Chroma comes from the top-left pixel of each 2x2 block. Each chroma row
                    // holds width bytes as U,V pairs, so a pixel (i, j) with both even writes U at
                    // uvStart + (j/2)*width + i and V right after it.
                    int uv = uvStart + (j / 2) * width + i;
                    yuv[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
