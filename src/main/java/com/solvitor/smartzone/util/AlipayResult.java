/*
 * Reads the two keys it needs from the payV2 result map. An absent key leaves its field null, and
 * neither field changes after construction.
 */
package com.solvitor.smartzone.util;

import java.util.Map;

/**
 * The map PayTask.payV2 returns. resultStatus "9000" means paid; memo tells why not.
 */
public class AlipayResult {
    private String resultStatus;
    private String memo;

    public AlipayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
