/*
 * Three Robolectric checks on screens started from other parts of the app. AdActivity is built
 * from an intent carrying "url" and "title" extras, and the test reads the title view and the
 * WebView's last loaded url. PermissionActivity is reached through its static
 * startActivityForResult helper and given one fully granted answer and one partly denied answer.
 * yypService is created and started, and the static SoundUtils.mediaPlayer is checked while it
 * runs and after it is destroyed.
 */
package com.belvorix.im.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.base.util.SoundUtils;
import com.belvorix.im.service.yypService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 13: the web page screen, the permission screen and the music service. */
@RunWith(RobolectricTestRunner.class)
public class AdPermissionMusicTest {

    @Test
    public void adActivityShowsTheGivenPageUnderItsTitle() {
        // as the live room's picture button starts it
        String url = "http://localhost:8086/device/pic?token=t&id=1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)
                .putExtra("url", url).putExtra("title", "棕色小熊");
        // setup() takes the activity through create, start and resume, so it has read both extras
        // and loaded the page before the asserts run.
        Activity screen = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        assertEquals("棕色小熊", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void permissionActivityAsksAndAnswersOkOnlyWhenAllAreGranted() {
        String[] wanted = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
        // Answers for each round: round 0 grants both permissions and expects RESULT_OK. Round 1
        // denies the camera and expects RESULT_CANCELED, so one denial is enough to cancel.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED},
                {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}};
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int i = 0; i < 2; i++) {
            // A new caller each round gives getNextStartedActivityForResult an empty queue, so it
            // returns only this round's intent.
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            PermissionActivity.startActivityForResult(caller, 0, wanted);
            ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
            PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, started.intent).setup().get();
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            assertArrayEquals(wanted, asked.requestedPermissions);
            // Robolectric does not answer permission requests by itself, so the test delivers the
            // answer with the request code the screen used.
            screen.onRequestPermissionsResult(asked.requestCode, wanted, answers[i]);
            assertTrue(screen.isFinishing());
            assertEquals(results[i], shadowOf(screen).getResultCode());
        }
    }

    @Test
    public void yypServiceLoopsTheMusicWhileItRuns() {
        // mediaPlayer is static. Clearing it first means the asserts see the player this service
        // creates.
        SoundUtils.mediaPlayer = null;
        // ShadowMediaPlayer needs info registered for a data source before it can play it. Here
        // that is 60000 ms of media with no preparation delay, keyed by the android.resource uri
        // of R.raw.bgm.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.bgm), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<yypService> service = Robolectric.buildService(yypService.class).create().startCommand(0, 1);
        assertTrue(SoundUtils.mediaPlayer.isPlaying());
        assertTrue(SoundUtils.mediaPlayer.isLooping());
        service.destroy();
        // Destroying the service must release the player and clear the static field.
        assertNull(SoundUtils.mediaPlayer);
    }
}
