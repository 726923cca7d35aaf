// Stand-in for Tencent's live-stream player SDK (com.tencent.rtmp): the player's event listener.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
