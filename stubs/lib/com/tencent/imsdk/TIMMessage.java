// Stand-in for the Tencent IM cloud client: a message of a conversation, made of elements.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final TIMConversation conversation;
    private final List<TIMElem> elements = new ArrayList<>();

    public TIMMessage(TIMConversation conversation) {
        this.conversation = conversation;
    }

    public int addElement(TIMElem elem) {
        elements.add(elem);
        return 0;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public long getElementCount() {
        return elements.size();
    }

    public TIMElem getElement(int i) {
        return elements.get(i);
    }
}
