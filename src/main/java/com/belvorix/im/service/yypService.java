package com.belvorix.im.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.belvorix.R;
import com.belvorix.base.util.SoundUtils;

/**
 * Plays the background music in a loop through SoundUtils.mediaPlayer while the service runs.
 * Screens pause and restart that player themselves.
 */
public class yypService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SoundUtils.mediaPlayer == null) {
            // create returns null when the sound can't be opened; the screens check for that.
            SoundUtils.mediaPlayer = MediaPlayer.create(this, R.raw.bgm);
            if (SoundUtils.mediaPlayer != null) {
                SoundUtils.mediaPlayer.setLooping(true);
            }
        }
        if (SoundUtils.mediaPlayer != null && !SoundUtils.mediaPlayer.isPlaying()) {
            SoundUtils.mediaPlayer.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (SoundUtils.mediaPlayer != null) {
            SoundUtils.mediaPlayer.release();
            SoundUtils.mediaPlayer = null;
        }
        super.onDestroy();
    }
}
