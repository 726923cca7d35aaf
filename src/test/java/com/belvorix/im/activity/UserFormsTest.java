/*
 * Fills the appeal, feedback and invite forms as a user would, each test logged in through
 * AppSession under its own device name. open builds a screen from an Intent aimed at it, and
 * submit types into one field and taps the screen's button. Answers arrive later, so tests wait
 * with StandIn.until for the toast, dialog or finish. Checks read the latest toast, the latest
 * dialog, the record object handed to the appeal screen, and the request that AppSession.lastSent
 * records.
 */
package com.belvorix.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.im.entity.PlayHistory;
import com.google.gson.Gson;
import com.squareup.okhttp.HttpUrl;
import com.telteria.video.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9 and 10: the appeal, feedback and invite screens. */
@RunWith(RobolectricTestRunner.class)
public class UserFormsTest {

    @Test
    public void appealRefusesBlankTextAndMarksTheRecordAppealed() throws Exception {
        AppSession.login("tapp2-appeal");
        // a play history row's appeal button hands the record over in this field
        PlayHistory play = new Gson().fromJson("{id:8001,name:'棕色小熊',winning:0,appeal:0}", PlayHistory.class);
        MyApplication.currentPlayhistory = play;
        Activity screen = open(PlaypetitionActivity.class, new Intent());
        // A record with winning 0 shows the fail label.
        assertEquals("失败", ((TextView) screen.findViewById(R.id.tv_3)).getText().toString());

        // Spaces alone count as blank text: they draw a toast and leave the screen open.
        submit(screen, R.id.petition_text, "   ");
        assertEquals("请描述你的问题", ShadowToast.getTextOfLatestToast());
        submit(screen, R.id.petition_text, "抓到了却算失败");
        // A real text closes the screen once the server answers.
        StandIn.until(screen::isFinishing);
        // The screen marks the very object it was handed as appealed.
        assertEquals(1, play.getAppeal());
        assertEquals("申述成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackRefusesEmptyFieldsAndSendsFilledOnes() throws Exception {
        AppSession.login("tapp2-feedback");
        Activity screen = open(FeedbackActivity.class, new Intent());
        // With the contact field empty, the form is refused.
        submit(screen, R.id.petition_text, "机器卡住了");
        assertEquals("请填写你遇到的问题和联系方式", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_phone)).setText("13800000000");
        // petition_text still holds the earlier text, so only the phone is filled before tapping
        // submit directly.
        screen.findViewById(R.id.ll_submit).performClick();
        StandIn.until(screen::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        // lastSent gives the URL of the last request to that path, and its query carries both
        // fields.
        HttpUrl sent = AppSession.lastSent("communicate/feedback");
        assertEquals("机器卡住了", sent.queryParameter("content"));
        assertEquals("13800000000", sent.queryParameter("contact"));
    }

    @Test
    public void inviteShowsTheCodeThatAnotherUserRedeems() throws Exception {
        AppSession.login("tapp2-inviter");
        // The server is asked for the inviter's code directly with the same token, and the screen
        // is expected to show that same code.
        String serversCode = StandIn.get("share/createInviteCode?token=" + AppSession.token())
                .getJSONObject("data").getString("inviteCode");
        Activity invite = open(InviteActivity.class, new Intent());
        TextView code = invite.findViewById(R.id.tv_code);
        StandIn.until(() -> code.getText().toString().equals(serversCode));
        // tv_1 is expected to mention the 20-gold reward.
        assertTrue(((TextView) invite.findViewById(R.id.tv_1)).getText().toString().contains("20金币"));

        // Logging in again switches AppSession to a second user, who redeems the first user's
        // code.
        AppSession.login("tapp2-invitee");
        // shareGold supplies the reward amount that the dialog shows.
        Activity getcoin = open(GetcoinActivity.class, new Intent().putExtra("shareGold", "20"));
        submit(getcoin, R.id.tv1, "");
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());
        // An unknown code draws a toast and no reward dialog.
        submit(getcoin, R.id.tv1, "INV0");
        StandIn.until(() -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
        submit(getcoin, R.id.tv1, serversCode);
        StandIn.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals("20金币", ((TextView) reward.findViewById(R.id.tv_2)).getText().toString());
        // The dialog's b_1 closes the screen as well.
        reward.findViewById(R.id.b_1).performClick();
        assertTrue(getcoin.isFinishing());
    }

    /** A web page in place of the server's answer (a network's login page, say) leaves each form as it was. */
    @Test
    public void formsStayAsTheyWereWhenAWebPageComesInsteadOfTheAnswer() throws Exception {
        AppSession.login("tapp2-webpage");
        // These four paths answer with a web page, covering every request the forms below send.
        for (String path : new String[]{"share/createInviteCode", "share/acceptInvite", "communicate/feedback", "winning/gameResultAppeal"}) {
            AppSession.proxyPage(path);
        }
        TextView code = open(InviteActivity.class, new Intent()).findViewById(R.id.tv_code);
        // The code field's text before any answer, kept for comparison once the web page has come.
        String placeholder = code.getText().toString();
        submit(open(GetcoinActivity.class, new Intent().putExtra("shareGold", "20")), R.id.tv1, "INV0");
        Activity feedback = open(FeedbackActivity.class, new Intent());
        ((EditText) feedback.findViewById(R.id.et_phone)).setText("13800000000");
        submit(feedback, R.id.petition_text, "机器卡住了");
        PlayHistory play = new Gson().fromJson("{id:8002,name:'棕色小熊',winning:0,appeal:0}", PlayHistory.class);
        MyApplication.currentPlayhistory = play;
        submit(open(PlaypetitionActivity.class, new Intent()), R.id.petition_text, "抓到了却算失败");
        // After AppSession.answered(), each form must look as it did before: invite text
        // unchanged, feedback still open, record still not appealed.
        AppSession.answered();
        assertEquals(placeholder, code.getText().toString());
        assertFalse(feedback.isFinishing());
        assertEquals(0, play.getAppeal());
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // Setting the class fills the Intent's component so that it names the screen being built.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types the text into the field and taps the screen's submit button. */
    private static void submit(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        // GetcoinActivity's button is b_1, while the other forms submit with ll_submit.
        screen.findViewById(screen instanceof GetcoinActivity ? R.id.b_1 : R.id.ll_submit).performClick();
        // Asserts that the tap alone does not close the screen; a valid form closes later, once
        // callers run the looper until it does.
        assertFalse(screen.isFinishing());
    }
}
