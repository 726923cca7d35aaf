// Stand-in for the Tencent IM cloud client: receives new messages; true consumes them.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
