/*
 * Keeps one process-wide pair of video bitrate bounds in kbps, chosen by the local stream's
 * dimension through setMaxAndMinBitrate and read back when peer connections are set up.
 */
package com.telteria.video.base.core.peerconnection;

import com.telteria.video.base.LocalStreamOptions;

/**
 * Video bitrate bounds in kbps for the local stream's dimension; new peer connections apply them.
 */
public class PeerConnectionBitrateConfig {
    private static final PeerConnectionBitrateConfig instance = new PeerConnectionBitrateConfig();

    private int minBitrate;
    private int maxBitrate;

    private PeerConnectionBitrateConfig() {
        // Until a dimension is set, the bounds are the 480p pair, 300 to 1000 kbps.
        setMaxAndMinBitrate(LocalStreamOptions.Dimension.DIMENSION_480P);
    }

    public static PeerConnectionBitrateConfig getInstance() {
        return instance;
    }

    public void setMaxAndMinBitrate(LocalStreamOptions.Dimension dimension) {
        switch (dimension) {
            case DIMENSION_120P:
                minBitrate = 50;
                maxBitrate = 200;
                break;
            case DIMENSION_240P:
                minBitrate = 100;
                maxBitrate = 400;
                break;
            case DIMENSION_360P:
                minBitrate = 200;
                maxBitrate = 700;
                break;
            case DIMENSION_480P:
                minBitrate = 300;
                maxBitrate = 1000;
                break;
            // Every dimension without its own case gets 600 to 2000 kbps; 360p, by contrast, gives
            // 200 to 700.
            default:
                minBitrate = 600;
                maxBitrate = 2000;
                break;
        }
    }

    public int getMinBitrate() {
        return minBitrate;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }
}
