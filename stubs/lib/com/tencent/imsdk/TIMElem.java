// Stand-in for the Tencent IM cloud client: one element of a message.
package com.tencent.imsdk;

public abstract class TIMElem {
    public abstract TIMElemType getType();
}
