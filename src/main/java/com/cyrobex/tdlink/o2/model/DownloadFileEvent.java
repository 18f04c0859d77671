/*
 * Event carrying the saved file's name; the category is set separately after construction.
 */
package com.cyrobex.tdlink.o2.model;

/**
 * Posted when DownloadFileTask has saved a content file; category is the content kind the
 * download was started for.
 */
public class DownloadFileEvent {
    private String fileName;
    /**
     * Stays 0 when setCategory is never called.
     */
    private int category;

    public DownloadFileEvent(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
