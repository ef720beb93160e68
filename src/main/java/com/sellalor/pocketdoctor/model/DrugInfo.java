/*
 * Stores a drug record through LitePal, which maps its private fields to table columns. It is also
 * Serializable, so a whole record can go through Java serialization. Most fields have only a
 * setter: they can be filled, but only the server id, goods number, name, unit, sum and package
 * can be read back through this class.
 */
package com.sellalor.pocketdoctor.model;

import org.litepal.crud.DataSupport;

import java.io.Serializable;

/**
 * 药品信息（LitePal 表；serverId 是服务器的 id）
 */
public class DrugInfo extends DataSupport implements Serializable {
    /**
     * The fixed serial version keeps serialized copies readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The server's id is kept in its own field, apart from the row id that LitePal manages for
     * each saved record.
     */
    private int serverId;
    private String goodsNum;
    private String drugName;
    private String pyCode;
    /**
     * The ten aliases are separate columns, not a list, so each one is filled by its own setter
     * and an eleventh alias has no slot.
     */
    private String alias1;
    private String alias2;
    private String alias3;
    private String alias4;
    private String alias5;
    private String alias6;
    private String alias7;
    private String alias8;
    private String alias9;
    private String alias10;
    private int status;
    private String unit;
    /**
     * The price is the only double. The other numeric fields are ints, except updateTime, which is
     * a long.
     */
    private double unitPrice;
    /**
     * The code gives this long no unit or time zone; it is stored exactly as given.
     */
    private long updateTime;
    private int sum;
    private String goodsNorms;
    private String goodsOrgin;
    /**
     * type, medConvercof and autoM are ints with setters only, and this class checks no range for
     * them.
     */
    private int type;
    private String medPack;
    private int medConvercof;
    private int autoM;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getGoodsNum() {
        return goodsNum;
    }

    public void setGoodsNum(String goodsNum) {
        this.goodsNum = goodsNum;
    }

    public String getDrugName() {
        return drugName;
    }

    public void setDrugName(String drugName) {
        this.drugName = drugName;
    }

    public void setPyCode(String pyCode) {
        this.pyCode = pyCode;
    }

    public void setAlias1(String alias1) {
        this.alias1 = alias1;
    }

    public void setAlias2(String alias2) {
        this.alias2 = alias2;
    }

    public void setAlias3(String alias3) {
        this.alias3 = alias3;
    }

    public void setAlias4(String alias4) {
        this.alias4 = alias4;
    }

    public void setAlias5(String alias5) {
        this.alias5 = alias5;
    }

    public void setAlias6(String alias6) {
        this.alias6 = alias6;
    }

    public void setAlias7(String alias7) {
        this.alias7 = alias7;
    }

    public void setAlias8(String alias8) {
        this.alias8 = alias8;
    }

    public void setAlias9(String alias9) {
        this.alias9 = alias9;
    }

    public void setAlias10(String alias10) {
        this.alias10 = alias10;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public void setGoodsNorms(String goodsNorms) {
        this.goodsNorms = goodsNorms;
    }

    public void setGoodsOrgin(String goodsOrgin) {
        this.goodsOrgin = goodsOrgin;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMedPack() {
        return medPack;
    }

    public void setMedPack(String medPack) {
        this.medPack = medPack;
    }

    public void setMedConvercof(int medConvercof) {
        this.medConvercof = medConvercof;
    }

    public void setAutoM(int autoM) {
        this.autoM = autoM;
    }
}
