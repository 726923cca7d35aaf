/*
 * Tests for PlayreceiveActivity, the screen that claims won games for shipping. Each test logs in
 * through AppSession, opens the screen with open(), and drives it with clicks. It then checks the
 * last pay/baoyouNotify request that AppSession recorded and the won games that winning/receive
 * still returns. The chosen address travels through the static MyApplication.address, which is why
 * it is cleared before each test.
 */
package com.belvorix.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.im.entity.Address_entity;
import com.google.gson.Gson;
import com.squareup.okhttp.HttpUrl;
import com.telteria.video.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 7, claiming won games, and the rule that picks the dolls and game ids sent. */
@RunWith(RobolectricTestRunner.class)
public class ClaimTest {

    @Before
    public void noAddressYet() {
        // Without this, an address left by an earlier test would let the first pay click send a
        // request instead of asking for an address.
        MyApplication.address = null;
    }

    @Test
    public void claimWithPickedAddressAndFreeShipping() throws Exception {
        // Each test logs in under a device id that no other test here uses.
        AppSession.login("tapp2-claim");
        // The seeded game's id, read from the server before the screen claims it, so it can be
        // matched against the gameIds parameter.
        String gameId = wonGames().getJSONObject(0).get("id").toString();
        PlayreceiveActivity screen = open(1);
        // A money text of "0" means free shipping, so paying sends the claim directly.
        assertEquals("0", money(screen).getText().toString());

        // With no address the click only shows a toast and sends nothing.
        screen.ll_pay.performClick();
        assertEquals("请填写收货地址", ShadowToast.getTextOfLatestToast());
        screen.rl_address.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Activity addresses = Robolectric.buildActivity(AddressListActivity.class, pick.intent).setup().get();
        ListView list = addresses.findViewById(R.id.listview);
        // The address list fills from a request, so the test waits until it holds one row.
        StandIn.until(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertTrue(addresses.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addresses).getResultCode());
        // Robolectric does not pass results between separately built activities, so the test hands
        // one back. The data is null, yet the screen shows the name, so it takes the address from
        // MyApplication.address.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.ll_address.getVisibility());
        assertEquals("张三", screen.tv_3.getText().toString());

        screen.ll_pay.performClick();
        StandIn.until(screen::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        HttpUrl sent = AppSession.lastSent("pay/baoyouNotify");
        assertEquals(gameId, sent.queryParameter("gameIds"));
        assertEquals("11", sent.queryParameter("dollIds")); // none picked: the first doll ships
        // The address id sent is the one the picker stored in MyApplication.address.
        assertEquals("" + MyApplication.address.getId(), sent.queryParameter("addressId"));
        assertEquals(0, wonGames().length());
    }

    @Test
    public void pickedDollShipsAndActivityGamesGoByActivityId() throws Exception {
        AppSession.login("tapp2-claim-rules");
        // win room 2 (prize at x 2, y 0), a room of activity 31, besides the seeded game of room 1
        JSONObject game = StandIn.get("game/startGame?id=2&token=" + AppSession.token()).getJSONObject("data");
        StandIn.Peer claw = new StandIn.Peer("game");
        claw.send(new JSONObject().put("type", "auth").put("authCode", game.getString("authCode")));
        for (int i = 0; i < 2; i++) {
            claw.send(new JSONObject().put("type", "move").put("direction", "right"));
        }
        claw.send(new JSONObject().put("type", "grab"));
        assertEquals(1, claw.await("result").getInt("winning"));
        claw.close();
        String firstId = wonGames().getJSONObject(0).get("id").toString();
        // Setting the address directly skips the picker, so the first pay click claims.
        MyApplication.address = firstAddress();
        PlayreceiveActivity screen = open(2);

        // the first game's row: tap its second doll
        ViewGroup dolls = screen.adapter.getView(0, null, new ListView(screen)).findViewById(R.id.ll_dolls);
        assertEquals("白色小熊", ((TextView) dolls.getChildAt(1)).getText().toString());
        dolls.getChildAt(1).performClick();
        screen.ll_pay.performClick();
        StandIn.until(screen::isFinishing);
        HttpUrl sent = AppSession.lastSent("pay/baoyouNotify");
        // Worked case: game 1 sends its game id, and the room 2 game sends its activity id 31. For
        // dolls, the picked doll 12 goes for game 1, and 21, the first doll, goes for game 2,
        // where none was picked.
        assertEquals(firstId + ",31", sent.queryParameter("gameIds"));
        assertEquals("12,21", sent.queryParameter("dollIds"));
        assertEquals(0, wonGames().length());
    }

    @Test
    public void nothingToPayBeforeTheListAndWebPagesLeaveTheGamesUnclaimed() throws Exception {
        AppSession.login("tapp2-claim-page");
        MyApplication.address = firstAddress();
        // Only the next winning/receive request gets the web page. Later ones reach the server.
        AppSession.proxyPage("winning/receive"); // a network's login page, say
        PlayreceiveActivity blank = Robolectric.buildActivity(PlayreceiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayreceiveActivity.class)).setup().get();
        // answered() waits until no call is running and the main looper is idle, so the web page
        // answer has been handled.
        AppSession.answered();
        blank.ll_pay.performClick(); // no shipping product: nothing to pay yet
        assertFalse(blank.isFinishing());

        // The page was used up by the blank screen, so this screen gets the real list.
        PlayreceiveActivity screen = open(1);
        // Now the claim itself is answered with a web page. The screen must stay open and the game
        // must remain unclaimed.
        AppSession.proxyPage("pay/baoyouNotify");
        screen.ll_pay.performClick();
        AppSession.answered();
        assertFalse(screen.isFinishing());
        assertEquals(1, wonGames().length());
    }

    private static Address_entity firstAddress() throws Exception {
        // The first entry of the server's address list, parsed by Gson into the entity the screen
        // reads.
        return new Gson().fromJson(StandIn.get("address/getAddressList?token=" + AppSession.token())
                .getJSONObject("data").getJSONArray("addressList").get(0).toString(), Address_entity.class);
    }

    /** Opens the claim screen as a play history row does and waits for this many won games. */
    private static PlayreceiveActivity open(int games) throws Exception {
        PlayreceiveActivity screen = Robolectric.buildActivity(PlayreceiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayreceiveActivity.class)).setup().get();
        // The screen counts as ready only when it has both the expected rows and the footer's
        // money text.
        StandIn.until(() -> screen.adapter.getCount() == games && money(screen).length() > 0);
        return screen;
    }

    private static TextView money(PlayreceiveActivity screen) {
        // The money view lives in the list's footer, not in the activity's own layout.
        return screen.footerview.findViewById(R.id.tv_money);
    }

    private static JSONArray wonGames() throws Exception {
        return StandIn.get("winning/receive?token=" + AppSession.token()).getJSONObject("data").getJSONArray("gameList");
    }
}
