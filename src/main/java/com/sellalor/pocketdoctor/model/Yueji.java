/*
 * Holds one monthly row of three strings: the patient name, the date and the fee. The fee stays
 * text, so any sum over rows must parse it first.
 */
package com.sellalor.pocketdoctor.model;

/**
 * 月绩明细：病人、就诊日期、费用
 */
public class Yueji {
    private String patientName;
    private String consultDate;
    private String fee;

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getConsultDate() {
        return consultDate;
    }

    public void setConsultDate(String consultDate) {
        this.consultDate = consultDate;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }
}
