package com.telteria.video.call.report;

public class StartProtocolData {
    /**
     * Seconds from accept to the first remote stream.
     */
    public int connTime;
    /**
     * 1 when either side is relayed, else 0.
     */
    public int connType;
    public String pop;
    public String presetResolution;
    public int presetFrameRate;
}
