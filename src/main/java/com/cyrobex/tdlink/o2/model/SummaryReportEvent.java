/*
 * Mutable holder for a single returned-data string, which stays null until setReturnData is
 * called.
 */
package com.cyrobex.tdlink.o2.model;

public class SummaryReportEvent {

    private String returnData; //指令執行回傳資料

    public String getReturnData() {
        return returnData;
    }

    public void setReturnData(String returnData) {
        this.returnData = returnData;
    }
}
