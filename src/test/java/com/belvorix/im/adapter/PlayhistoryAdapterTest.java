/*
 * Binds PlayhistoryAdapter rows for six play records inside a bare Activity and taps their
 * buttons. Started screens are read from the Activity's shadow, and button callbacks from the
 * tapped list. Each record covers one case of winning, state, appeal, video and activity id.
 * assertShown pins exactly which of five toggled controls a row shows, including when a row view
 * is rebound to another record.
 */
package com.belvorix.im.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.im.activity.MyApplication;
import com.belvorix.im.activity.PlaypetitionActivity;
import com.belvorix.im.activity.PlayreceiveActivity;
import com.belvorix.im.entity.PlayHistory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the play history rows. */
@RunWith(RobolectricTestRunner.class)
public class PlayhistoryAdapterTest {
    /**
     * Records by index: 0 is failed and open to appeal, 1 is failed and appealed, 2 is won and
     * unclaimed with a video, 3 is won and unclaimed from activity 31, 4 is claimed (state 1) and
     * 5 is exchanged (state 2).
     */
    private final ArrayList<PlayHistory> plays = new Gson().fromJson("["
            + "{id:1,name:'失败待申诉',winning:0,appeal:0},"
            + "{id:2,name:'失败已申诉',winning:0,appeal:1},"
            + "{id:3,name:'待领取',winning:1,state:0,video_url:'http://localhost:8086/v/3.mp4'},"
            + "{id:4,name:'活动待领取',winning:1,state:0,activity_id:'31'},"
            + "{id:5,name:'已领取',winning:1,state:1},"
            + "{id:6,name:'已兑换',winning:1,state:2}]", new TypeToken<ArrayList<PlayHistory>>() {
    }.getType());
    private Activity host;
    private PlayhistoryAdapter adapter;
    private ListView parent;
    /**
     * Both button listeners add the tapped record here, so the order and count of taps can be
     * checked.
     */
    private final List<PlayHistory> tapped = new ArrayList<>();

    @Before
    public void bind() {
        // bind runs before each test, so every test gets a new host and adapter along with an
        // empty tapped list.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new ListView(host);
        adapter = new PlayhistoryAdapter(host, plays);
        adapter.setOnButtonClickListener((play, position) -> tapped.add(play));
        adapter.setOnButton2ClickListener((play, position) -> tapped.add(play));
    }

    @Test
    public void rowsFollowWinningStateAndAppealAndTheirTapsOpenTheirScreens() {
        View failed = adapter.getView(0, null, parent);
        assertEquals("失败", ((TextView) failed.findViewById(R.id.tv_3)).getText().toString());
        assertShown(failed, R.id.btn_2);
        // The appeal tap stores the record in MyApplication.currentPlayhistory for
        // PlaypetitionActivity to read.
        failed.findViewById(R.id.btn_2).performClick();
        assertEquals(PlaypetitionActivity.class.getName(), started().getComponent().getClassName());
        assertSame(plays.get(0), MyApplication.currentPlayhistory);
        // With no video_url, the video button shows a toast instead of calling a listener.
        failed.findViewById(R.id.btn_3).performClick();
        assertEquals("视频上传中，请刷新后再试", ShadowToast.getTextOfLatestToast());

        // An appealed record's appeal button starts nothing.
        adapter.getView(1, null, parent).findViewById(R.id.btn_2).performClick();
        assertNull(started());

        View won = adapter.getView(2, null, parent);
        assertEquals("成功", ((TextView) won.findViewById(R.id.tv_3)).getText().toString());
        assertShown(won, R.id.btn_1, R.id.ll_duihuan);
        won.findViewById(R.id.btn_1).performClick();
        Intent claim = started();
        assertEquals(PlayreceiveActivity.class.getName(), claim.getComponent().getClassName());
        // A plain win carries no activityid.
        assertNull(claim.getStringExtra("activityid"));
        assertSame(plays.get(2), MyApplication.currentPlayhistory);
        // With a video_url, the video button goes to a listener, as ll_duihuan does, hence record
        // 2 appears twice in tapped.
        won.findViewById(R.id.btn_3).performClick();
        won.findViewById(R.id.ll_duihuan).performClick();
        assertEquals(List.of(plays.get(2), plays.get(2)), tapped);

        View activity = adapter.getView(3, null, parent);
        assertShown(activity, R.id.btn_11);
        activity.findViewById(R.id.btn_11).performClick();
        // The activity record's claim carries its activity_id as activityid.
        assertEquals("31", started().getStringExtra("activityid"));

        assertShown(adapter.getView(4, null, parent), R.id.btn_2);
        assertShown(adapter.getView(5, null, parent), R.id.ll_duihuan_ed);
    }

    @Test
    public void aRecycledFailedRowLosesItsAppealTap() {
        View row = adapter.getView(0, null, parent);
        // The recycled view is returned rebound, not replaced.
        assertSame(row, adapter.getView(4, row, parent));
        assertShown(row, R.id.btn_2);
        // After rebinding to claimed record 4, btn_2 is shown but its tap starts nothing.
        row.findViewById(R.id.btn_2).performClick();
        assertNull(started());
        assertSame(row, adapter.getView(5, row, parent));
        // Rebinding to record 5 hides btn_2 again.
        assertShown(row, R.id.ll_duihuan_ed);
    }

    @Test
    public void aFailedRowInAnActivityRowsViewHidesItsClaim() {
        View row = adapter.getView(3, null, parent);
        // Rebinding an activity row's view to a failed record hides btn_11.
        assertSame(row, adapter.getView(0, row, parent));
        assertShown(row, R.id.btn_2);
    }

    private Intent started() {
        // Pops the next start recorded on the host, or returns null. Each call consumes one, so a
        // null right after a tap shows that the tap started nothing.
        return shadowOf(host).getNextStartedActivity();
    }

    /** Of the row's toggled controls, exactly these are visible. */
    private static void assertShown(View row, int... ids) {
        List<Integer> shown = new ArrayList<>();
        // Expected ids must be given in this order, for example btn_1 before ll_duihuan. Only
        // VISIBLE counts as shown, so INVISIBLE and GONE both count as hidden.
        for (int id : new int[]{R.id.btn_1, R.id.btn_2, R.id.btn_11, R.id.ll_duihuan, R.id.ll_duihuan_ed}) {
            if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.add(id);
            }
        }
        List<Integer> expected = new ArrayList<>();
        for (int id : ids) {
            expected.add(id);
        }
        assertEquals(expected, shown);
    }
}
