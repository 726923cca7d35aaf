/*
 * Keeps the current call's report state in static fields, builds start and end report objects from
 * it, and passes stored report records through to the database helper. Callers set the accept,
 * stream-received and end timestamps and the connection type as the call goes on. resetData clears
 * these between calls but leaves reportEnabled and status as they are. secondData holds the latest
 * quality sample, whose byte totals feed the end report.
 */
package com.telteria.video.call.report;

import com.telteria.video.base.core.VideoContext;
import com.telteria.video.call.database.DatabaseHelper;
import com.telteria.video.call.database.DatabaseReportInfo;

import java.math.BigInteger;
import java.util.List;

import org.json.JSONObject;

/**
 * 上报数据管理类
 */

public class ReportDataManager {

    // 存储上次数据
    private static QualityProtocolData secondData;

    // 是否上报
    private static boolean reportEnabled = true;

    // 连接类型是否已设定
    public static boolean connTypeSetted = false;

    // 连接类型
    private static int connType = 0;

    // 状态
    public static int status = 1;

    // 接受时间
    private static long acceptTime = 0;

    // 收到流时间
    private static long streamReceivedTimeStamp = 0;

    // 结束时间
    private static long conversationEndTimeStamp = 0;

    public static boolean shouldReport() {
        return reportEnabled;
    }

    public static void setShouldReport(boolean shouldReport) {
        reportEnabled = shouldReport;
    }

    public static void setConversationEndTimeStamp(long conversationEndTimeStamp) {
        ReportDataManager.conversationEndTimeStamp = conversationEndTimeStamp;
    }

    public static void setStreamReceivedTimeStamp(long streamReceivedTimeStamp) {
        ReportDataManager.streamReceivedTimeStamp = streamReceivedTimeStamp;
    }

    public static void setConnType(int connType) {
        ReportDataManager.connType = connType;
    }

    public static void setAcceptTime(long acceptTime) {
        ReportDataManager.acceptTime = acceptTime;
    }

    public static void setSecondData(QualityProtocolData data){
        secondData = data;
    }

    public static QualityProtocolData getSecondData(){
        return secondData;
    }

    public static void resetData(){
        secondData = null;
        acceptTime = 0;
        streamReceivedTimeStamp = 0;
        connType = 0;
        conversationEndTimeStamp = 0;
        connTypeSetted = false;
    }

    /**
     * Records are keyed by call id plus report type; the same pair is used to fetch, delete and
     * update the retry count.
     */
    public static void saveReportData(String cid, JSONObject jsonObject, String type){
        DatabaseHelper.getInstance().saveReportData(cid, jsonObject, type);
    }

    public static void deleteReportData(String cid, String type){
        DatabaseHelper.getInstance().deleteReportData(cid, type);
    }

    public static DatabaseReportInfo getReportData(String cid, String type){
        return DatabaseHelper.getInstance().getSaveReportData(cid, type);
    }

    public static List<DatabaseReportInfo> getAllFailedData(){
        return DatabaseHelper.getInstance().getFailedJsonObject();
    }

    public static void updateCount(String cid, String type, int count){
        DatabaseHelper.getInstance().updateReportRetryTime(cid, type, count);
    }

    public static StartProtocolData getStartProtocolData(){
        StartProtocolData data = new StartProtocolData();
        // The int cast applies to the difference before dividing, so accept 2000 and stream 5500
        // give 3500 / 1000 = 3; if the stream stamp is still 0, the result is negative.
        data.connTime = (int)(streamReceivedTimeStamp - acceptTime) / 1000;
        data.connType = connType;
        data.pop = "";
        data.presetFrameRate = VideoContext.getInstance().getFrameRate();
        // Uses the same width*height form as the QualityProtocolData resolution defaults.
        data.presetResolution = VideoContext.getInstance().getWidth() + "*" +
                VideoContext.getInstance().getHeight();
        return data;
    }

    public static EndProtocolData getEndProtocolData(){
        EndProtocolData data = new EndProtocolData();
        // Long division truncates to whole units: end 65900 and accept 2000 give 63.
        data.duration = (conversationEndTimeStamp - acceptTime) / 1000;
        // Copies the shared public status, which resetData does not clear.
        data.status = status;
        // Without a quality sample, both totals report as zero rather than null.
        if(secondData != null) {
            data.transferIn = secondData.transferIn;
            data.transferOut = secondData.transferOut;
        }else{
            data.transferIn = new BigInteger("0");
            data.transferOut = new BigInteger("0");
        }
        return data;
    }
}
