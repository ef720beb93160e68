/*
 * Holds one schedule slot: an id, the available date and time range as strings, and a tag that
 * selects which kind of entry it is. Values are stored unchecked, and the object is Serializable
 * so it can be passed whole.
 */
package com.sellalor.pocketdoctor.model;

import java.io.Serializable;

public class PaibanModel implements Serializable {

    /**
     * tag is 0 until set, so a new instance counts as the first listed kind.
     */
    private int tag;//0:预约 1:时间段 2:可预约未选中 3：可预约选中

    private String id;

    private String rangeDate;//可预约时间

    private String rangeTime;//可预约时段

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRangeDate() {
        return rangeDate;
    }

    public void setRangeDate(String rangeDate) {
        this.rangeDate = rangeDate;
    }

    public String getRangeTime() {
        return rangeTime;
    }

    public void setRangeTime(String rangeTime) {
        this.rangeTime = rangeTime;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

}
