/*
 * Mutable holder that pairs an instruction name and a file name with the data that instruction
 * returned. All three strings are independent of each other and stay null until their setters are
 * called.
 */
package com.cyrobex.tdlink.o2.model;

public class FileReadEvent {
    private String returnData; //指令执行回傳資料
    private String api_Name;   //指令名稱
    private String file_Name;  //檔案名稱

    public String getReturnData() {
        return returnData;
    }

    public void setReturnData(String returnData) {
        this.returnData = returnData;
    }

    public String getApi_Name() {
        return api_Name;
    }

    public void setApi_Name(String api_Name) {
        this.api_Name = api_Name;
    }

    public String getFile_Name() {
        return file_Name;
    }

    public void setFile_Name(String file_Name) {
        this.file_Name = file_Name;
    }
}
