/*
 * Holds a patient's id, name, phone and portrait. The id can only be set, the other three are read
 * and set through plain accessors, and nothing is checked.
 */
package com.sellalor.pocketdoctor.model;

/**
 * 我的病人
 */
public class PatientModel {
    private int id;
    private String name;
    private String phone;
    private String portrait;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }
}
