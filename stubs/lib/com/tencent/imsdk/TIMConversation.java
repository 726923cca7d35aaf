// Stand-in for the Tencent IM cloud client: a conversation with a peer (a user or a group id).
package com.tencent.imsdk;

public class TIMConversation {
    private final String peer;

    public TIMConversation(String peer) {
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }
}
