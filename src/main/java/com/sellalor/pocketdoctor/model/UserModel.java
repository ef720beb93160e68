/*
 * Holds one waiting patient as plain fields: identity, contact, order details and call timing.
 * anychatId starts at -1, so a patient who was never given a room user id reads as absent until
 * setAnychatId is called.
 */
package com.sellalor.pocketdoctor.model;

/**
 * 候诊病人（anychatId 为其在 AnyChat 房间里的用户 id，-1 表示没有）
 */
public class UserModel {
    private String userId;
    private int anychatId = -1;
    private String mobilePhone;
    private String portait;
    private String userName;
    private String payTime;
    /**
     * consultId, status and orderStatus have setters only, so they can be filled but not read
     * through this class.
     */
    private String consultId;
    private String status;
    private String orderStatus;
    private String consultType;
    /**
     * remainTime is an int with no unit stated here. Besides anychatId, it is the only numeric
     * field; every other value is a string.
     */
    private int remainTime;
    /**
     * The call start time is kept as text and never parsed, so an empty or badly formed value is
     * stored as it is.
     */
    private String callStarttime;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getAnychatId() {
        return anychatId;
    }

    public void setAnychatId(int anychatId) {
        this.anychatId = anychatId;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getPortait() {
        return portait;
    }

    public void setPortait(String portait) {
        this.portait = portait;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPayTime() {
        return payTime;
    }

    public void setPayTime(String payTime) {
        this.payTime = payTime;
    }

    public void setConsultId(String consultId) {
        this.consultId = consultId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getConsultType() {
        return consultType;
    }

    public void setConsultType(String consultType) {
        this.consultType = consultType;
    }

    public int getRemainTime() {
        return remainTime;
    }

    public void setRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }

    public String getCallStarttime() {
        return callStarttime;
    }

    public void setCallStarttime(String callStarttime) {
        this.callStarttime = callStarttime;
    }
}
