/*
 * Immutable snapshot of the local side's sending statistics, put together through the nested
 * Builder: the caller sets whichever values it has, and build copies every builder field into the
 * final fields of a new report. convertToStatsReport fills such a builder from one WebRTC stats
 * report.
 */
package com.telteria.video.call.stats;

import java.math.BigInteger;

/**
 * 本地音视频质量报告实体
 */
public class LocalStreamStatsReport {

    /**
     * When convertToStatsReport fills this, it holds the active candidate pair's running byte
     * total, not a per-interval amount; bitsSentRate carries the change since the previous call.
     */
    private final BigInteger bytesSent;
    private final int fps;
    private final int bitsSentRate;
    private final long width;
    private final long height;
    private final String localCandidateType;

    private LocalStreamStatsReport(Builder builder) {
        this.bitsSentRate = builder.bitsSentRate;
        this.bytesSent = builder.bytesSent;
        this.fps = builder.fps;
        this.width = builder.width;
        this.height = builder.height;
        this.localCandidateType = builder.localCandidateType;
    }

    /**
     * 获取发送给远端的字节数
     */
    public BigInteger getBytesSent() {
        return bytesSent;
    }

    /**
     * 获取视频宽度
     */
    public long getWidth() {
        return width;
    }

    /**
     * 获取视频高度
     */
    public long getHeight() {
        return height;
    }

    /**
     * 获取本地视频帧率
     */
    public int getFps() {
        return fps;
    }

    /**
     * 获取发送码率
     */
    public int getBitsSentRate() {
        return bitsSentRate;
    }

    /**
     * 获取本地网络类型 host:登陆wifi/udp, srflx:nat, relay:中继
     */
    public String getLocalCandidateType() {
        return localCandidateType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LocalStreamStatsReport{");
        sb.append("bytesSent=").append(bytesSent);
        sb.append(", fps=").append(fps);
        sb.append(", bitsSentRate=").append(bitsSentRate);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append(", localCandidateType='").append(localCandidateType).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Any value left unset keeps its default: zero bytes, rate, width and height, 15 frames per
     * second, and the literal "unknow" as candidate type.
     */
    public static class Builder {
        private BigInteger bytesSent = new BigInteger("0");
        private int fps = 15;
        private int bitsSentRate = 0;
        private long width = 0;
        private long height = 0;
        private String localCandidateType = "unknow";

        public Builder setLocalCandidateType(String localCandidateType) {
            this.localCandidateType = localCandidateType;
            return this;
        }

        public Builder setBytesSent(BigInteger bytesSent) {
            this.bytesSent = bytesSent;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setBitsSentRate(int bitsSentRate) {
            this.bitsSentRate = bitsSentRate;
            return this;
        }

        public Builder setWidth(long width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(long height) {
            this.height = height;
            return this;
        }

        /**
         * Each call makes a new report from the builder's current values, so later setter calls do
         * not change reports already built.
         */
        public LocalStreamStatsReport build() {
            return new LocalStreamStatsReport(this);
        }
    }
}
