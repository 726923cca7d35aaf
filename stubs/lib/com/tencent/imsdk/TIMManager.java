// Stand-in for the Tencent IM cloud client (com.tencent.imsdk): a plain stand-in with no cloud
// behind it. It keeps the message listeners and hands them the messages it is given.
package com.tencent.imsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    private final List<TIMMessageListener> listeners = new ArrayList<>();

    public static TIMManager getInstance() {
        return instance;
    }

    public int init(Context context, TIMSdkConfig config) {
        return 0;
    }

    public synchronized void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Hands new messages to the listeners in the order they were added, until one consumes them. */
    public void onNewMessages(List<TIMMessage> msgs) {
        List<TIMMessageListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (TIMMessageListener l : copy) {
            if (l.onNewMessages(msgs)) {
                return;
            }
        }
    }
}
