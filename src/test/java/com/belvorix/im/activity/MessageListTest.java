/*
 * Tests for MessageListActivity paging through 22 system messages with a PullRefreshListView. The
 * first test loads 20, waits for the read mark request, and gets the remaining 2 with start=20. It
 * then pulls to refresh, which drops back to 20, and loads more again. The second test answers the
 * first list request with a web page and checks that the list stays empty until a pull loads it.
 */
package com.belvorix.im.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belvorix.R;
import com.belvorix.im.view.PullRefreshListView;
import com.telteria.video.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: the system messages, 22 on the server, in pages of 20. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    @Test
    public void pagesOfTwentyWithGetMoreRefreshAndRead() throws Exception {
        AppSession.login("tapp2-messages");
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger's device
        // as the room list's message button starts it
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class)).setup().get();
        PullRefreshListView list = screen.findViewById(R.id.listview);
        // Opening the screen requests page one and also sends setSystemMessageRead. Both are
        // awaited before paging.
        StandIn.until(() -> screen.adapter.getCount() == 20);
        StandIn.until(() -> AppSession.lastSent("message/setSystemMessageRead") != null);

        list.startGetMore();
        StandIn.until(() -> screen.adapter.getCount() == 22);
        // start equals the rows already shown: 20 after page one, which leaves 22 − 20 = 2 rows.
        assertEquals("20", AppSession.lastSent("message/getSystemMessageList").queryParameter("start"));

        // After a pull the count is 20 again, not 22 or more, so the refresh replaced the rows.
        // The next get-more reaching 22 shows the paging offset was reset too.
        pull(list); // page one again, then page two
        StandIn.until(() -> screen.adapter.getCount() == 20);
        list.startGetMore();
        StandIn.until(() -> screen.adapter.getCount() == 22);
    }

    @Test
    public void aWebPageInPlaceOfTheListLeavesThePullToRefresh() throws Exception {
        AppSession.login("tapp2-messages-page");
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The web page is used once, so the empty list comes from it and the later pull reaches
        // the server.
        AppSession.proxyPage("message/getSystemMessageList"); // a network's login page, say
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class)).setup().get();
        AppSession.answered();
        assertEquals(0, screen.adapter.getCount());
        pull(screen.findViewById(R.id.listview));
        StandIn.until(() -> screen.adapter.getCount() == 20);
    }

    /** Pulls the list down by 300 dp from its top and lets go. */
    private static void pull(PullRefreshListView list) {
        // Converts dp to pixels. At density 2, for example, the pull is 600 px.
        float pull = 300 * list.getResources().getDisplayMetrics().density;
        // Down at y 0, a move to the pull distance, then up there, all at x 10. This is the
        // gesture the list reads as a pull from its top.
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_MOVE, pull);
        touch(list, MotionEvent.ACTION_UP, pull);
    }

    private static void touch(PullRefreshListView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The event is given directly to the list's onTouchEvent, bypassing view dispatch. recycle
        // returns it to MotionEvent's pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        list.onTouchEvent(event);
        event.recycle();
    }
}
