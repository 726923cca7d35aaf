// Stand-in for the Tencent IM cloud client: a group system notice element.
package com.tencent.imsdk;

public class TIMGroupSystemElem extends TIMElem {
    private final String opReason;

    public TIMGroupSystemElem(String opReason) {
        this.opReason = opReason;
    }

    public String getOpReason() {
        return opReason;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.GroupSystem;
    }
}
