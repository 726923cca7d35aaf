// Stand-in for the Tencent IM cloud client: the group manager (the app only declares a field of
// this type).
package com.tencent.imsdk;

public class TIMGroupManager {
}
