/*
 * Tests for ProductListActivity, the recharge screen. The @Before step logs in, sets the static
 * MyApplication.paystate to 0, builds the screen through a kept controller, and waits until the
 * tiles are filled. The tests check tile and month card texts and the pay dialog labels, including
 * first-pay doubling and month card rules. They also check that web page answers leave both
 * screens unchanged. paid() simulates the return from a paid order: it sets paystate to 3 and
 * pauses and resumes the same activity through the controller.
 */
package com.belvorix.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.im.entity.Price_month;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telteria.video.StandIn;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6, the recharge screen, and the rules of its tiles and month cards. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * Kept so paid() can pause and resume this same activity.
     */
    private ActivityController<ProductListActivity> controller;
    private ProductListActivity screen;

    @Before
    public void open() throws Exception {
        AppSession.login("tapp2-recharge");
        // paystate is static. A 3 left by an earlier test would otherwise show the success dialog
        // on the next resume.
        MyApplication.paystate = 0;
        // as the live room's recharge button starts it
        controller = Robolectric.buildActivity(ProductListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)).setup();
        screen = controller.get();
        // Waits until the sixth tile's gold text is set, which shows the product list answer has
        // been applied.
        StandIn.until(() -> text(screen.findViewById(R.id.main), R.id.tv_6_1).length() > 0);
    }

    @Test
    public void tilesAndMonthCardsFillAndAlipayEndsUnpaid() throws Exception {
        // Each tile is a pair of views: the gold amount and the price. The price is shown with a
        // "售 ¥" prefix.
        int[][] tiles = {{R.id.tv_1_1, R.id.tv_1_2}, {R.id.tv_2_1, R.id.tv_2_2}, {R.id.tv_3_1, R.id.tv_3_2},
                {R.id.tv_4_1, R.id.tv_4_2}, {R.id.tv_5_1, R.id.tv_5_2}, {R.id.tv_6_1, R.id.tv_6_2}};
        String[][] seeded = {{"60", "6.00"}, {"120", "12.00"}, {"300", "30.00"}, {"500", "50.00"},
                {"1000", "98.00"}, {"2000", "188.00"}};
        View main = screen.findViewById(R.id.main);
        for (int i = 0; i < 6; i++) {
            assertEquals(seeded[i][0], text(main, tiles[i][0]));
            assertEquals("售 ¥" + seeded[i][1], text(main, tiles[i][1]));
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_1).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_2).getVisibility());
        // The first month card shows its gold plus its gift gold, here 300 and 600.
        assertEquals("300+600", text(main, R.id.tv_big_1));
        assertEquals("售 ¥98.00", text(main, R.id.tv_big_down_4));

        // The sixth tile, 2000 gold for 188.00. Its dialog shows the price and the gold bought.
        screen.findViewById(R.id.ll_6).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        assertEquals("¥ 188.00", text(pay.getWindow().getDecorView(), R.id.tv_1));
        assertEquals("购买2000金币", text(pay.getWindow().getDecorView(), R.id.tv_2));
        // rl_2 closes the dialog and orders through Alipay. No payment comes back, so the test
        // waits for the "支付失败" toast.
        pay.findViewById(R.id.rl_2).performClick();
        assertFalse(pay.isShowing());
        StandIn.until(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstPayDoublesTheLabelAndTheSuccessDialog() throws Exception {
        // Only tiles that still have a first-pay bonus show the badge: tile 1 does, tile 3 does
        // not.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_first_1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.iv_first_3).getVisibility());
        screen.findViewById(R.id.ll_1).performClick();
        // Tile 1 sells 60 gold, and the first-pay bonus doubles it to 120 in both the label and
        // the success dialog.
        assertEquals("购买120金币(首充翻倍)", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_2));
        View done = paid();
        assertEquals("金币购买成功", text(done, R.id.tv_1));
        assertEquals("120金币", text(done, R.id.tv_2));

        screen.findViewById(R.id.ll_3).performClick();
        assertEquals("购买300金币", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_2));
        // Tile 3 has no badge, so 300 stays 300.
        assertEquals("300金币", text(paid(), R.id.tv_2));
    }

    @Test
    public void monthCardFlagsFollowDaysAndExpireDiscount() {
        screen.findViewById(R.id.rl_1_month).performClick();
        assertEquals("购买月卡", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_2));
        View done = paid();
        assertEquals("月卡购买成功", text(done, R.id.tv_1));
        // The month card's 600 gift gold is paid out over 30 days: 600 / 30 = 20 a day.
        assertEquals("600金币分30天返还，每天登录领取20金币", text(done, R.id.tv_3));

        // a card still running (days > 0) can't be bought; an expire discount sells it marked down
        screen.prices_month.clear();
        // The month cards are replaced in place and redrawn with loaddata_month, with no request
        // to the server. Card 201 still has 12 days left, and card 202 has an expire discount.
        screen.prices_month.addAll(new Gson().<ArrayList<Price_month>>fromJson(
                "[{id:201,gold:300,giftGold:600,days:12,price:'30.00'},"
                        + "{id:202,gold:980,giftGold:1500,days:3,expire_discount:'8折',price:'78.40'}]",
                new TypeToken<ArrayList<Price_month>>() {
                }.getType()));
        screen.loaddata_month();
        assertEquals("剩余 12天", text(screen.findViewById(R.id.main), R.id.tv_big_4));
        assertEquals("售 ¥78.40", text(screen.findViewById(R.id.main), R.id.tv_big_down_4));
        screen.findViewById(R.id.rl_1_month).performClick();
        // A card with days left only shows a toast. The latest dialog is still the one paid()
        // dismissed, so none is showing.
        assertEquals("已购买过月卡", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.rl_2_month).performClick();
        // An expire_discount adds its text to the label. The card sells at its own price field,
        // 78.40.
        assertEquals("购买超级月卡(8折优惠)", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_2));
    }

    @Test
    public void webPagesInPlaceOfAnswersLeaveTheScreensAsTheyWere() throws Exception {
        // Each of the three paths gets one web page answer: the new screen's two loads and the
        // original screen's order.
        for (String path : new String[]{"product/getProductList", "user/getUserDetail", "gold/alipayUnifiedorder"}) {
            AppSession.proxyPage(path); // a network's login page, say
        }
        // A second screen is built so its product list request meets the web page, leaving its
        // prices empty.
        ProductListActivity again = Robolectric.buildActivity(ProductListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)).setup().get();
        screen.findViewById(R.id.ll_6).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_2).performClick();
        AppSession.answered();
        assertTrue(again.prices.isEmpty());
        assertFalse(again.isFinishing() || screen.isFinishing());
    }

    /** The success dialog shown when the screen comes back from a paid order. */
    private View paid() {
        // Dismissing the order dialog first means getLatestDialog next returns the success dialog.
        ShadowDialog.getLatestDialog().dismiss();
        MyApplication.paystate = 3; // paid: set by the test alone, the stand-ins never pay
        // Pausing and resuming runs onResume again, which reads paystate 3 and shows the success
        // dialog.
        controller.pause().resume();
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        done.dismiss();
        return done.getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
