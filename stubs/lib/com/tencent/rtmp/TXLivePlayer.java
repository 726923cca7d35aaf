// Stand-in for Tencent's live-stream player SDK: a plain stand-in that decodes and shows nothing.
package com.tencent.rtmp;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0;

    public TXLivePlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setConfig(TXLivePlayConfig config) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
    }

    /** 0 when started; -1 without a stream address. */
    public int startPlay(String playUrl, int playType) {
        return playUrl == null || playUrl.length() == 0 ? -1 : 0;
    }

    public void pause() {
    }

    public void resume() {
    }

    public int stopPlay(boolean clearLastFrame) {
        return 0;
    }

    public int stopRecord() {
        return 0;
    }
}
