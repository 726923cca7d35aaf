// Stand-in for the Tencent IM cloud client: the kinds of message elements.
package com.tencent.imsdk;

public enum TIMElemType {
    Text, Image, GroupSystem
}
