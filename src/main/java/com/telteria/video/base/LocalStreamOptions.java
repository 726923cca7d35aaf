/*
 * Immutable capture settings for the local stream, built with the nested Builder: whether to
 * capture video and audio, a frame size from a fixed set of presets, and a maximum frame rate.
 * Defaults are video and audio on, 640x480 and 15 fps. LocalStream compares options with equals()
 * to decide whether its current stream can be reused.
 */
package com.telteria.video.base;

public class LocalStreamOptions {

    private final boolean captureVideoEnabled;
    private final boolean captureAudioEnabled;
    private final Dimension dimension;
    private final int maxFps;

    /**
     * Preset capture sizes as width by height in pixels, e.g. DIMENSION_720P is 1280 by 720; no
     * two presets share a width.
     */
    public enum Dimension {
        DIMENSION_120P(160, 120),
        DIMENSION_240P(320, 240),
        DIMENSION_360P(480, 360),
        DIMENSION_480P(640, 480),
        DIMENSION_720P(1280, 720),
        DIMENSION_1080P(1920, 1080),;
        private int width;
        private int height;

        Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Copies the builder's current values, so later changes to the same builder do not affect an
     * options object already built.
     */
    private LocalStreamOptions(Builder builder) {
        this.captureVideoEnabled = builder.captureVideo;
        this.captureAudioEnabled = builder.captureAudio;
        this.dimension = builder.dimension;
        this.maxFps = builder.maxFps;
    }

    public boolean captureVideo() {
        return captureVideoEnabled;
    }

    public boolean captureAudio() {
        return captureAudioEnabled;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public int getMaxFps() {
        return maxFps;
    }

    /**
     * Each setter returns the builder for chaining and takes its value without checks, so a null
     * dimension or a non-positive fps reaches the built options as given; build() can be called
     * repeatedly, each time producing a separate snapshot.
     */
    public static class Builder {
        private boolean captureVideo = true;
        private boolean captureAudio = true;
        private Dimension dimension = Dimension.DIMENSION_480P;
        private int maxFps = 15;

        public Builder() {
        }

        public Builder captureVideo(boolean captureVideo) {
            this.captureVideo = captureVideo;
            return this;
        }

        public Builder captureAudio(boolean captureAudio) {
            this.captureAudio = captureAudio;
            return this;
        }

        public Builder dimension(Dimension dimension) {
            this.dimension = dimension;
            return this;
        }

        public Builder maxFps(int maxFps) {
            this.maxFps = maxFps;
            return this;
        }

        public LocalStreamOptions build() {
            return new LocalStreamOptions(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj == null) {
            equal = false;
        } else {
            if (this == null) {
                equal = true;
            } else {
                if (obj instanceof LocalStreamOptions) {
                    LocalStreamOptions target = (LocalStreamOptions) obj;
                    // Dimensions are matched by width alone, which still tells the presets apart
                    // because every width differs, e.g. 480P against 720P compares 640 with 1280.
                    if (getDimension().getWidth() == target.getDimension().getWidth()
                            && getMaxFps() == target.getMaxFps()
                            && captureAudio() == target.captureAudio()
                            && captureVideo() == target.captureVideo()) {
                        equal = true;
                    } else {
                        equal = false;
                    }
                } else {
                    equal = false;
                }
            }
        }

        return equal;
    }
}
