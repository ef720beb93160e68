/*
 * Holds one fee record for a doctor: the account and doctor ids, fee, creation time, consultation
 * type, settlement type and cash status. Each field is read and written through its own getter and
 * setter. No checks or conversions are made, so docFee and created keep exactly the text that was
 * set.
 */
package com.sellalor.pocketdoctor.model;

public class AmountModel {

    private int acctId;

    private int docId;

    /**
     * Kept as text, so totals need each value parsed first.
     */
    private String docFee;

    private String created;

    private String consultType;

    /**
     * Int fields read 0 until set, so a stored 0 cannot be told apart from a missing value.
     */
    private int settlementType;

    private int cashStatus;

    public int getDocId() {
        return docId;
    }

    public int getAcctId() {
        return acctId;
    }

    public void setAcctId(int acctId) {
        this.acctId = acctId;
    }

    public void setDocId(int docId) {
        this.docId = docId;
    }

    public String getDocFee() {
        return docFee;
    }

    public void setDocFee(String docFee) {
        this.docFee = docFee;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getConsultType() {
        return consultType;
    }

    public void setConsultType(String consultType) {
        this.consultType = consultType;
    }

    public int getSettlementType() {
        return settlementType;
    }

    public void setSettlementType(int settlementType) {
        this.settlementType = settlementType;
    }

    public int getCashStatus() {
        return cashStatus;
    }

    public void setCashStatus(int cashStatus) {
        this.cashStatus = cashStatus;
    }

}
