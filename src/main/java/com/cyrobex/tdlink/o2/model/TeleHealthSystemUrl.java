/*
 * Describes one site: an id, a site name, a URL string, an encryption flag and a key held as a
 * byte array, each reached through a plain getter and setter.
 */
package com.cyrobex.tdlink.o2.model;

public class TeleHealthSystemUrl {
    private int mId;
    private boolean mEncryption;
    private byte[] mEncryptionKey;
    private String mUrl;
    private String mSiteName;

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

    public int getId() {
        return mId;
    }

    public String getSiteName() {
        return mSiteName;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isEncryption() {
        return mEncryption;
    }

    public void setEncryption(boolean encryption) {
        mEncryption = encryption;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so changes to it show through
     * getEncryptionKey.
     */
    public void setEncryptionKey(byte[] encryptionKey) {
        mEncryptionKey = encryptionKey;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setSiteName(String siteName) {
        mSiteName = siteName;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
