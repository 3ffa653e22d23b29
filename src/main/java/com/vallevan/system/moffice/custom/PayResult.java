/*
 * Keeps only the resultStatus entry of a raw result map.
 */
package com.vallevan.system.moffice.custom;

import java.util.Map;

/**
 * 支付结果（resultStatus：9000 成功，8000 确认中，6001 取消）。
 */
public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves resultStatus null, so getResultStatus returns null.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
