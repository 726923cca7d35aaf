/*
 * Checks the rules of the live room and the game, built on RoomJobsTest's static helpers. Each
 * test uses its own device name and so gets its own fresh user. IM updates go in through imMessage
 * and web-page answers through AppSession.proxyPage. Results are read from the screens after
 * StandIn.until or the looper has run.
 */
package com.belvorix.im.activity;

import static com.belvorix.im.activity.RoomJobsTest.imMessage;
import static com.belvorix.im.activity.RoomJobsTest.liveRoom;
import static com.belvorix.im.activity.RoomJobsTest.roomList;
import static com.belvorix.im.activity.RoomJobsTest.startGame;
import static com.belvorix.im.activity.RoomJobsTest.started;
import static com.belvorix.im.activity.RoomJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.belvorix.R;
import com.telteria.video.StandIn;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The branches the live room and the game rest on: IM updates by room, try-card rooms and the
 * game's countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomRulesTest {

    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    /** Another conversation's or room's message changes nothing; this room's switches discount, price and play state. */
    @Test
    public void imMessagesUpdateOnlyTheirRoom() throws Exception {
        // Row 0's left slot is room 1, which is free to play.
        RoomZhiboActivity room = liveRoom(roomList("rules-im"), 0, R.id.ll_1);
        View screen = room.getWindow().getDecorView();
        View play = room.findViewById(R.id.play), playHui = room.findViewById(R.id.play_hui);
        imMessage("user_9", "你好"); // a friend's chat, not a room's group
        // This update is for room 2's group, so the room 1 screen must ignore it, and play stays
        // enabled and shown.
        imMessage("group_2", "{\"id\":2,\"gaming\":true,\"discount\":1}");
        assertTrue(play.isEnabled());
        assertEquals(View.VISIBLE, play.getVisibility());

        // With discount 1, the plain play button gives way to play_hui, which is disabled while
        // gaming is true. The price shows newGolds, and 150 being over the user's 100 gold brings
        // up rl_chongzhi.
        imMessage("group_1", "{\"id\":1,\"gaming\":true,\"discount\":1,\"newGolds\":\"150\"}");
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, playHui.getVisibility());
        assertFalse(playHui.isEnabled());
        assertEquals("超优惠 150", text(screen, R.id.tv_price_hui));
        assertEquals(View.VISIBLE, room.findViewById(R.id.rl_chongzhi).getVisibility());

        // A later update with gaming false re-enables play_hui.
        imMessage("group_1", "{\"id\":1,\"gaming\":false}");
        assertTrue(playHui.isEnabled());
    }

    @Test
    public void webPagesInPlaceOfTheDetailAndBannerLeaveTheRoomOpen() throws Exception {
        RoomListActivity list = roomList("rules-page");
        AppSession.proxyPage("device/getDeviceDetail"); // a network's login page, say
        AppSession.proxyPage("banner/listInProgress");
        // liveRoom cannot be used here, because it waits for a try count that a web-page answer
        // never fills.
        list.adapter.getView(0, null, list.listview).findViewById(R.id.ll_1).performClick();
        RoomZhiboActivity room = Robolectric.buildActivity(RoomZhiboActivity.class, started(RoomZhiboActivity.class)).setup().get();
        AppSession.answered();
        // The web page leaves the try count empty and the screen open.
        assertEquals("", text(room.getWindow().getDecorView(), R.id.tv_try_count));
        assertFalse(room.isFinishing());
    }

    /** A try-card room shows the try cards, starts free games and, with none left, says so. */
    @Test
    public void tryCardRoomPlaysOnTryCards() throws Exception {
        // Row 1's left slot is room 3, the try-card room costing 1 card, and a new user holds
        // exactly 1.
        RoomZhiboActivity room = liveRoom(roomList("rules-try"), 1, R.id.ll_1);
        assertEquals(View.VISIBLE, room.findViewById(R.id.ll_try).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.ll_notry).getVisibility());
        room.findViewById(R.id.play).performClick();
        // The first play spends the only card. Ending the game means the second play meets the
        // card rule alone, not a busy room.
        RoomJobsTest.endGame(RoomJobsTest.started(RoomLianmaiActivity.class).getStringExtra("authCode"));

        room.findViewById(R.id.play).performClick();
        StandIn.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("试玩卡不足", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_text));
    }

    /** At the end of the countdown the game grabs by itself and the controls stop. */
    @Test
    public void countdownGrabsAtZero() throws Exception {
        RoomLianmaiActivity play = Robolectric.buildActivity(RoomLianmaiActivity.class,
                startGame(roomList("rules-countdown"), 0, R.id.ll_1)).setup().get();
        StandIn.until(() -> play.socket.isOpen());
        // Moves the clock 30 seconds, the down_time the game Intent carries, with nothing tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StandIn.until(() -> play.dc_result != null && play.dc_result.isShowing());
        // Since no moves were made, the automatic grab fails and the controls end up disabled.
        assertEquals("抓取失败", text(play.dc_result.getCustomView(), R.id.tv_text));
        assertFalse(play.b_left.isEnabled());
        play.dc_result.getCustomView().findViewById(R.id.b_yes).performClick();
    }
}
