/*
 * Checks the retry rules for stored reports through RTCClient.sendAllDataBaseReport(), and how
 * start and end report figures come from the timestamps and the last quality sample. Both tests
 * start from reset static report data and delete the rows they saved.
 */
package com.telteria.video.call.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telteria.video.base.core.VideoContext;
import com.telteria.video.call.database.DatabaseHelper;
import com.telteria.video.call.database.DatabaseReportInfo;
import com.telteria.video.call.rtc.RTCClient;

import java.math.BigInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

    /**
     * Sets the Android context in VideoContext before any report is saved, and clears the static
     * report data so timestamps and samples from another test do not leak in.
     */
    @Before
    public void context() {
        VideoContext.getInstance().setAndroidContext(RuntimeEnvironment.getApplication());
        ReportDataManager.resetData();
    }

    /**
     * Stored reports are resent on every pass; only those older than five minutes count a retry,
     * and a report past three retries is no longer resent.
     */
    @Test
    public void retryCountGrowsOnlyForReportsOlderThanFiveMinutes() {
        JSONObject report = new JSONObject();
        ReportDataManager.saveReportData("retry-new", report, "device");
        ReportDataManager.saveReportData("retry-old", report, "device");
        ReportDataManager.saveReportData("retry-last", report, "device");
        ReportDataManager.updateCount("retry-last", "device", 3);
        // Backdating two rows by six minutes puts them past the five-minute threshold while
        // retry-new stays fresh.
        DatabaseHelper.getInstance().getWritableDatabase().execSQL("update telteriaStats set time = ? where cid in (?, ?)",
                new Object[]{System.currentTimeMillis() - 6 * 60 * 1000, "retry-old", "retry-last"});

        new RTCClient().sendAllDataBaseReport();

        // retry-new holds 1, retry-old moves to 2, and retry-last goes from 3 to 4, which is past
        // three retries.
        assertEquals(1, ReportDataManager.getReportData("retry-new", "device").retryTime);
        assertEquals(2, ReportDataManager.getReportData("retry-old", "device").retryTime);
        assertEquals(4, ReportDataManager.getReportData("retry-last", "device").retryTime);
        // A report past three retries no longer appears among the stored reports to resend.
        for (DatabaseReportInfo info : ReportDataManager.getAllFailedData()) {
            assertFalse(info.cid.equals("retry-last"));
        }
        for (String cid : new String[]{"retry-new", "retry-old", "retry-last"}) {
            ReportDataManager.deleteReportData(cid, "device");
        }
    }

    /**
     * Durations are whole seconds, truncated; the end report carries both traffic totals of the
     * last sample.
     */
    @Test
    public void durationsAndEndReportTotals() throws Exception {
        VideoContext.getInstance().setWidth(640);
        VideoContext.getInstance().setHeight(480);
        ReportDataManager.setAcceptTime(10000);
        ReportDataManager.setStreamReceivedTimeStamp(13500);
        ReportDataManager.setConversationEndTimeStamp(75999);
        // connTime counts from accept to the first remote stream: (13500 - 10000) / 1000 = 3.5,
        // truncated to 3.
        assertEquals(3, ReportDataManager.getStartProtocolData().connTime);
        assertEquals("640*480", ReportDataManager.getStartProtocolData().presetResolution);
        // duration counts from accept to the end: (75999 - 10000) / 1000 = 65.999, truncated to
        // 65; no sample is set yet, so transferIn is zero.
        assertEquals(65, ReportDataManager.getEndProtocolData().duration);
        assertEquals(BigInteger.ZERO, ReportDataManager.getEndProtocolData().transferIn);

        QualityProtocolData sample = new QualityProtocolData();
        sample.transferOut = new BigInteger("500");
        sample.transferIn = new BigInteger("700");
        // The end report must take both totals from this sample.
        ReportDataManager.setSecondData(sample);
        new RTCClient().sendEndMsg("end-totals", 0, ReportDataManager.getEndProtocolData());
        // sendEndMsg stores the message under the cid and type "end", so its msg object can be
        // read back.
        JSONObject msg = new JSONObject(ReportDataManager.getReportData("end-totals", "end").jsonObject).getJSONObject("msg");
        assertEquals(500, msg.getInt("transferOut"));
        assertEquals(700, msg.getInt("transferIn"));
        assertEquals(65, msg.getInt("duration"));
        ReportDataManager.deleteReportData("end-totals", "end");
        ReportDataManager.resetData();
    }
}
