/*
 * Holds one order row as nine string fields, each with a getter and a setter that store and return
 * the value unchanged. Values that look numeric, such as the ids, the pay time and the status,
 * stay strings, so comparing them compares text, not numbers.
 */
package com.sellalor.pocketdoctor.model;

/**
 * 一条咨询订单（我的服务、看诊记录）
 */
public class ServicesModel {
    private String regId;
    private String userId;
    private String userName;
    private String userPhone;
    /**
     * userPic and portrait are kept side by side, and nothing in this class picks one over the
     * other.
     */
    private String userPic;
    private String portrait;
    private String payTime;
    /**
     * status and consultType are free text; no check limits them to known values, and null is
     * accepted.
     */
    private String status;
    private String consultType;

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getPayTime() {
        return payTime;
    }

    public void setPayTime(String payTime) {
        this.payTime = payTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getConsultType() {
        return consultType;
    }

    public void setConsultType(String consultType) {
        this.consultType = consultType;
    }
}
