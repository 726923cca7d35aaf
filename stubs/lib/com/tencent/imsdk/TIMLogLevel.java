// Stand-in for the Tencent IM cloud client: log levels.
package com.tencent.imsdk;

public enum TIMLogLevel {
    DEBUG
}
