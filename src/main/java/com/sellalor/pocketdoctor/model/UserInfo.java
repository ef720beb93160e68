/*
 * Holds one user as the app shows them: name, icon link, user id, a registration id, consultation
 * type, a numeric id for the video service and an online flag. Accessors read and write fields
 * directly with no checks. Accessor names mix the m-prefixed field names with plain ones, so
 * getUserName returns mStrName and getUserIcon returns mStrUserIcon.
 */
package com.sellalor.pocketdoctor.model;

public class UserInfo {

    private String mStrName;// 用户姓名
    private String mStrUserIcon;// 用户头像链接
    private String mStrUserID;// 用户id
    private String mStrRegID;
    private String mStrConsultType;
    /**
     * Numeric id for the video connection; it reads 0 until set.
     */
    private int mAnychatID;
    /**
     * Reads false until set; it is written through setIsOnLine and read through isOnLine.
     */
    private boolean isOnLine;

    public int getmAnychatID() {
        return mAnychatID;
    }

    public void setmAnychatID(int mAnychatID) {
        this.mAnychatID = mAnychatID;
    }

    public boolean isOnLine() {
        return isOnLine;
    }

    public void setIsOnLine(boolean isOnLine) {
        this.isOnLine = isOnLine;
    }

    public void setUserName(String strName) {
        this.mStrName = strName;
    }

    public String getUserName() {
        return mStrName;
    }

    public void setUserId(String strUserID) {
        this.mStrUserID = strUserID;
    }

    public String getUserId() {
        return mStrUserID;
    }

    public String getmStrRegID() {
        return mStrRegID;
    }

    public void setmStrRegID(String mStrRegID) {
        this.mStrRegID = mStrRegID;
    }

    public String getmStrConsultType() {
        return mStrConsultType;
    }

    public void setmStrConsultType(String mStrConsultType) {
        this.mStrConsultType = mStrConsultType;
    }

    public void setUserIcon(String strUserIcon) {
        this.mStrUserIcon = strUserIcon;
    }

    public String getUserIcon() {
        return mStrUserIcon;
    }
}
