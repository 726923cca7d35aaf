package com.telteria.video.call.database;

/**
 * One stored report row: time is when it was saved, in milliseconds.
 */
public class DatabaseReportInfo {
    public String cid;
    public String jsonObject;
    public long time;
    public String type;
    public int retryTime;
}
