/*
 * Holds end-of-call totals: bytes each way, duration and status.
 */
package com.telteria.video.call.report;

import java.math.BigInteger;

public class EndProtocolData {
    public BigInteger transferOut;
    public BigInteger transferIn;
    public long duration;
    public int status = 1;
}
