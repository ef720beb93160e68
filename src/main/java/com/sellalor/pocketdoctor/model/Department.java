/*
 * Stores a department id and name as a LitePal row. The id can only be set, and the name can be
 * read and set through plain accessors.
 */
package com.sellalor.pocketdoctor.model;

import org.litepal.crud.DataSupport;

/**
 * 科室（LitePal 表，启动时从服务器载入）
 */
public class Department extends DataSupport {
    private String deptId;
    private String deptName;

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }
}
