/*
 * Drives the app's screens under Robolectric against the StandIn server, with one user per test.
 * roomList sets ANDROID_ID to the test's own device name and lets WelcomeActivity log in. It then
 * builds the RoomListActivity that WelcomeActivity started, from the recorded Intent, because
 * Robolectric records started screens without creating them. liveRoom and startGame chain on in
 * the same way, each waiting through StandIn.until, which runs the main looper until a condition
 * holds. endGame acts as the game's WebSocket peer and imMessage as the IM side, and RoomRulesTest
 * reuses all these static helpers.
 */
package com.belvorix.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.im.api.UserApi;
import com.belvorix.im.entity.Room;
import com.telteria.video.StandIn;
import com.telteria.video.call.Conversation;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's jobs from the start to the game, against the stand-in server: rooms 1 and 2 are free,
 * 3 is a try-card room, 4 is busy and 5 costs more than a new user's 100 gold.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    /**
     * Runs once before the class's tests, so each test meets a server that is already listening.
     */
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @Test
    public void startLogsInAndOpensTheRoomList() throws Exception {
        RoomListActivity list = roomList("jobs-start");
        assertNotNull(UserApi.getAccessToken(list));
        // Rows are laid out only as the looper runs, so this waits for a child past the headers;
        // the first such child is the first data row.
        StandIn.until(() -> list.listview.getChildCount() > list.listview.getHeaderViewsCount());
        View first = list.listview.getChildAt(list.listview.getHeaderViewsCount());
        assertEquals("棕色小熊", text(first, R.id.tv_name_1));
        // Five rooms paired two to a row give 3 rows: rooms 1 and 2, rooms 3 and 4, and room 5
        // alone, so getItem(2)[0] is room 5.
        assertEquals(3, list.adapter.getCount());
        assertEquals("豪华大熊", list.adapter.getItem(2)[0].getName());
    }

    @Test
    public void roomListShowsTwoRoomsARowOpensARoomAndMarksMessages() throws Exception {
        RoomListActivity list = roomList("jobs-list");
        // getView with no recycled view builds row 1 afresh, holding room 3 on the left and room 4
        // on the right, without waiting for the ListView's layout.
        View row = list.adapter.getView(1, null, list.listview);
        assertEquals("试玩机", text(row, R.id.tv_name_1));
        // A try-card room's price is its card count with the card suffix, not a gold amount.
        assertEquals("1试玩卡", text(row, R.id.tv_price1));
        assertEquals("企鹅公仔", text(row, R.id.tv_name_2));
        assertEquals("游戏中", text(row, R.id.tv_zt_2));
        assertEquals("10", text(row, R.id.tv_price2));

        // The right slot opens room 4, and the Intent carries its id and IM group as strings.
        row.findViewById(R.id.ll_2).performClick();
        Intent room = started(RoomZhiboActivity.class);
        assertEquals("4", room.getStringExtra("id"));
        assertEquals("group_4", room.getStringExtra("group_id"));

        // Sending the app's handler a message with what 0 and a text object is expected to show
        // the unread marker iv_mes.
        MyApplication.getHandler().sendMessage(Message.obtain(MyApplication.getHandler(), 0, "新消息"));
        StandIn.until(() -> list.iv_mes.getVisibility() == View.VISIBLE);
    }

    @Test
    public void liveRoomShowsDetailFollowsPlayAndStoresMusicFlag() throws Exception {
        // Row 2's left slot is room 5, priced 500 against the new user's 100 gold, which is why
        // rl_chongzhi is expected to be visible.
        RoomZhiboActivity room = liveRoom(roomList("jobs-live"), 2, R.id.ll_1);
        View screen = room.getWindow().getDecorView();
        assertEquals("500", text(screen, R.id.tv_price));
        assertEquals("100", text(screen, R.id.deviceDetail_myGolds));
        assertEquals("试玩卡：1", text(screen, R.id.tv_try_count));
        assertEquals(View.VISIBLE, room.findViewById(R.id.rl_chongzhi).getVisibility());

        // An IM update in room 5's own group saying the room is in play disables play and shows
        // the player's nickname.
        imMessage("group_5", "{\"id\":5,\"gaming\":true,\"nickname\":\"玩家小红\"}");
        assertFalse(room.findViewById(R.id.play).isEnabled());
        assertEquals("玩家小红", text(screen, R.id.tv_user_name));

        // Tapping cb_1 is expected to leave the stored music flag off, read back through UserApi.
        room.cb_1.performClick();
        assertFalse(UserApi.getisOpenmusic(room));
    }

    @Test
    public void startGameOpensTheGameOrTheNoGoldDialog() throws Exception {
        RoomListActivity list = roomList("jobs-start-game");
        // The user cannot afford room 5, so play opens a dialog instead of a game screen.
        liveRoom(list, 2, R.id.ll_1).findViewById(R.id.play).performClick();
        StandIn.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("最高获得200金币", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_1));

        // Room 1 is free, so play starts a game there; endGame then frees room 1 again for the
        // other tests that play in it.
        Bundle game = startGame(list, 0, R.id.ll_1).getExtras();
        endGame(game.getString("authCode"));
        assertEquals(1, ((Room) game.getParcelable("room")).getId());
        assertEquals("100", game.getString("golds"));
        assertEquals("1", game.getString("device_id"));
        // down_time 30 is the countdown that RoomRulesTest idles through before the game grabs by
        // itself.
        assertEquals("30", game.getString("down_time"));
        // socketUrl points at the same port and game path that StandIn.Peer connects to in
        // endGame.
        assertEquals("ws://localhost:8087/game", game.getString("socketUrl"));
        assertNotNull(game.getString("telteriaToken"));
    }

    @Test
    public void playMovesGrabsAndShowsTheResultOverTheVideoCall() throws Exception {
        Intent game = startGame(roomList("jobs-play"), 0, R.id.ll_1);
        RoomLianmaiActivity play = Robolectric.buildActivity(RoomLianmaiActivity.class, game).setup().get();
        // The taps below are made only after the video call is established and the game socket is
        // open.
        StandIn.until(() -> play.conversation.getStatus() == Conversation.STATUS_ESTABLISHED && play.socket.isOpen());
        play.b_right.performClick();
        play.b_up.performClick();
        // As in endGame, a grab ends the game, so no separate endGame call follows here.
        play.b_grab.performClick();
        StandIn.until(() -> play.dc_result != null && play.dc_result.isShowing());
        assertEquals("抓取成功", text(play.dc_result.getCustomView(), R.id.tv_text));
        play.dc_result.getCustomView().findViewById(R.id.b_yes).performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void rejectedTokenOpensWelcome() throws Exception {
        // A token the server rejects, cached before any login, sends the list screen back to
        // WelcomeActivity.
        UserApi.cacheAccessToken(RuntimeEnvironment.getApplication(), "expired");
        Robolectric.buildActivity(RoomListActivity.class).setup();
        started(WelcomeActivity.class);
    }

    /** Logs in through the launcher screen and opens the room list it starts, once it has its rooms. */
    static RoomListActivity roomList(String device) throws Exception {
        // Each test's device name becomes ANDROID_ID, so the login creates a separate user with
        // the starting 100 gold and 1 try card.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, device);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The Intent that WelcomeActivity started is built into the list screen, because
        // Robolectric does not create started screens itself.
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class,
                started(RoomListActivity.class)).setup().get();
        // A count of 3 means all five rooms have arrived, given the pairing of two rooms per row.
        StandIn.until(() -> list.adapter.getCount() == 3);
        return list;
    }

    /** Taps a room of the list's row and opens the live room it starts, once its detail is shown. */
    static RoomZhiboActivity liveRoom(RoomListActivity list, int row, int slot) throws Exception {
        // The row is built fresh from the adapter so the tap works without list layout; slot is
        // R.id.ll_1 for the left room or R.id.ll_2 for the right.
        list.adapter.getView(row, null, list.listview).findViewById(slot).performClick();
        RoomZhiboActivity room = Robolectric.buildActivity(RoomZhiboActivity.class,
                started(RoomZhiboActivity.class)).setup().get();
        // An empty try count means the room detail has not answered yet.
        StandIn.until(() -> text(room.getWindow().getDecorView(), R.id.tv_try_count).length() > 0);
        return room;
    }

    /** Starts a game from the live room of that room: the Intent of the game screen. */
    static Intent startGame(RoomListActivity list, int row, int slot) throws Exception {
        // If play opens a dialog instead, as it does for a room the user cannot afford, started
        // fails after its ten seconds.
        liveRoom(list, row, slot).findViewById(R.id.play).performClick();
        return started(RoomLianmaiActivity.class);
    }

    /** Ends a started game as its game screen would, so the room is free again. */
    static void endGame(String authCode) throws Exception {
        // Uses the same auth-then-grab sequence as StandIn.videoUser: the authCode from the game
        // Intent ties this socket to the started game, and waiting for the result makes sure the
        // game is over before the room is used again.
        StandIn.Peer claw = new StandIn.Peer("game");
        claw.send(new JSONObject().put("type", "auth").put("authCode", authCode));
        claw.send(new JSONObject().put("type", "grab"));
        claw.await("result");
        claw.close();
    }

    static void imMessage(String group, String json) {
        // The JSON goes in as plain text, which the room screens parse from the message; text that
        // is not JSON, such as a friend's chat, is expected to be ignored.
        TIMTextElem text = new TIMTextElem();
        text.setText(json);
        TIMMessage message = new TIMMessage(new TIMConversation(group));
        message.addElement(text);
        // Hands the single message to TIMManager as if it had just arrived, so listeners the
        // screens registered receive it.
        TIMManager.getInstance().onNewMessages(Collections.singletonList(message));
    }

    /** The next started screen of this class, skipping others; fails after ten seconds. */
    static Intent started(Class<?> screen) throws Exception {
        // A one-element array is needed because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        StandIn.until(() -> {
            // Drains Robolectric's queue of started screens. Intents for other classes, or with no
            // component, are dropped for good, and the loop stops at the first match so later
            // Intents stay queued.
            for (Intent i; found[0] == null
                    && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                }
            }
            // Returning false lets until run the looper and try again, which catches screens
            // started by later callbacks, for up to 200 rounds of 50 ms.
            return found[0] != null;
        });
        return found[0];
    }

    static String text(View parent, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
