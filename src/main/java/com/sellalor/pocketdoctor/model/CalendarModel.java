/*
 * Holds a plain year, month and day. The no-argument constructor reads today from RayUtils, and
 * modifyDayForObject returns a new object instead of changing the one passed in.
 */
package com.sellalor.pocketdoctor.model;

import com.sellalor.pocketdoctor.util.RayUtils;

/**
 * 日历中的一天，month 为 1 到 12
 */
public class CalendarModel {
    public int year;
    public int month;
    public int day;

    // 今天
    public CalendarModel() {
        this(RayUtils.getYear(), RayUtils.getMonth(), RayUtils.getCurrentMonthDay());
    }

    public CalendarModel(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    // 同年同月的另一天
    public static CalendarModel modifyDayForObject(CalendarModel model, int day) {
        return new CalendarModel(model.year, model.month, day);
    }
}
