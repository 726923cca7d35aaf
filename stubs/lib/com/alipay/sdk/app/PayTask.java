// Stand-in for Alipay's payment SDK (com.alipay.sdk.app.PayTask): billing is not rebuilt. This
// plain stand-in never pays: payV2 answers "6001" (the payment was not completed).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Blocks like the real call would; the answer is always unpaid. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "not paid: no payment service here");
        return result;
    }
}
