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
        StandIn.until(() -> screen.adapter.getCount() == 20);
        StandIn.until(() -> AppSession.lastSent("message/setSystemMessageRead") != null);

        list.startGetMore();
        StandIn.until(() -> screen.adapter.getCount() == 22);
        assertEquals("20", AppSession.lastSent("message/getSystemMessageList").queryParameter("start"));

        // pull the list down by 300 dp from its top and let go: page one again, then page two
        float pull = 300 * screen.getResources().getDisplayMetrics().density;
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_MOVE, pull);
        touch(list, MotionEvent.ACTION_UP, pull);
        StandIn.until(() -> screen.adapter.getCount() == 20);
        list.startGetMore();
        StandIn.until(() -> screen.adapter.getCount() == 22);
    }

    private static void touch(PullRefreshListView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        list.onTouchEvent(event);
        event.recycle();
    }
}
