// Stand-in for Tencent's live-stream player SDK: the player's cache settings (seconds); the
// plain stand-in player has no cache to apply them to.
package com.tencent.rtmp;

public class TXLivePlayConfig {
    public void setAutoAdjustCacheTime(boolean autoAdjust) {
    }

    public void setCacheTime(float seconds) {
    }

    public void setMinAutoAdjustCacheTime(float seconds) {
    }

    public void setMaxAutoAdjustCacheTime(float seconds) {
    }
}
