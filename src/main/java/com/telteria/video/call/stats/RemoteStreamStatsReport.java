/*
 * Immutable snapshot of what is received from one peer, identified by userId, built the same way
 * as the local report: setters on the nested Builder collect values and build copies them into
 * final fields. convertToStatsReport sets the user id first, then fills bytes, rate, delay,
 * resolution, frame rate and candidate type from one WebRTC stats report.
 */
package com.telteria.video.call.stats;

import java.math.BigInteger;

/**
 * 远端音视频质量报告实体
 */
public class RemoteStreamStatsReport {

    private final String userId;
    /**
     * When convertToStatsReport fills this, it is the running total of the active candidate pair;
     * bitsReceivedRate holds the change since the previous call, as bytes times 8 over 2048.
     */
    private final BigInteger bytesReceived;
    private final int bitsReceivedRate;
    private final int fps;
    /**
     * When TelteriaStatsHelper fills this, it holds the round-trip time in milliseconds: seconds
     * times 1000, truncated.
     */
    private final int delay;
    /**
     * Width and height come from the remote video track entry; that code sets both to 0 when
     * either frame dimension is missing.
     */
    private final long width;
    private final long height;
    private final String remoteCandidateType;

    private RemoteStreamStatsReport(Builder builder) {
        this.userId = builder.userId;
        this.bytesReceived = builder.bytesReceived;
        this.bitsReceivedRate = builder.bitsReceivedRate;
        this.fps = builder.fps;
        this.delay = builder.delay;
        this.width = builder.width;
        this.height = builder.height;
        this.remoteCandidateType = builder.remoteCandidateType;
    }

    /**
     * 获取远端网络类型 host:登陆wifi/udp, srflx:nat, relay:中继
     */
    public String getRemoteCandidateType() {
        return remoteCandidateType;
    }

    /**
     * 获取用户唯一标识
     */
    public String getUserId() {
        return userId;
    }

    /**
     * 获取接收远端码率
     */
    public int getBitsReceivedRate() {
        return bitsReceivedRate;
    }

    /**
     * 获取远端视频帧率
     */
    public int getFps() {
        return fps;
    }

    /**
     * 获取传输延迟
     */
    public int getDelay() {
        return delay;
    }

    /**
     * 获取从对方接收到的字节数
     */
    public BigInteger getBytesReceived() {
        return bytesReceived;
    }

    /**
     * 获取远端视频宽度
     */
    public long getWidth() {
        return width;
    }

    /**
     * 获取远端视频高度
     */
    public long getHeight() {
        return height;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RemoteStreamStatsReport{");
        sb.append("userId='").append(userId).append('\'');
        sb.append(", bytesReceived=").append(bytesReceived);
        sb.append(", bitsReceivedRate=").append(bitsReceivedRate);
        sb.append(", fps=").append(fps);
        sb.append(", delay=").append(delay);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append(", remoteCandidateType='").append(remoteCandidateType).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public static class Builder {
        /**
         * userId has no default, so a report built without setUserId carries null here and
         * toString prints userId='null'.
         */
        private String userId;
        private BigInteger bytesReceived = new BigInteger("0");
        private int bitsReceivedRate = 0;
        /**
         * A report built without setFps says 15 frames per second rather than 0;
         * convertToStatsReport only sets it when it meets a remote video track entry.
         */
        private int fps = 15;
        private int delay = 0;
        private long width = 0;
        private long height = 0;
        /**
         * Stays the literal "unknow" until a remote-candidate entry matching the active pair's id
         * sets it.
         */
        private String remoteCandidateType = "unknow";

        public Builder setRemoteCandidateType(String remoteCandidateType) {
            this.remoteCandidateType = remoteCandidateType;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setBytesReceived(BigInteger bytesReceived) {
            this.bytesReceived = bytesReceived;
            return this;
        }

        public Builder setBitsReceivedRate(int bitsReceivedRate) {
            this.bitsReceivedRate = bitsReceivedRate;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setDelay(int delay) {
            this.delay = delay;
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

        public RemoteStreamStatsReport build() {
            return new RemoteStreamStatsReport(this);
        }
    }

}
