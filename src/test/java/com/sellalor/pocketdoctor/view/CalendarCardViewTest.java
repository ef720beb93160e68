/*
 * Tests the month grid view by tapping cells and recording the date its listener receives. A cell
 * is a square one seventh of the view width. Columns run from Sunday to Saturday, and the first
 * row starts at the weekday of day 1. One view gets its listener in the constructor; another is
 * built from an attribute set and gets its listener later.
 */
package com.sellalor.pocketdoctor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sellalor.pocketdoctor.model.CalendarModel;
import com.sellalor.pocketdoctor.model.PaibanModel;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarCardViewTest {
    /**
     * Set by the listener on each tap. tapped clears it first, so a tap that reports nothing reads
     * as null.
     */
    private CalendarModel told;

    /** Column of the month's day 1, Sunday 0. */
    public static int firstWeekday(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // month is 1 to 12 and is turned into Calendar's 0-based month. clear() beforehand drops
        // the time fields so only the date counts.
        c.set(year, month - 1, 1);
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives a column from 0 to 6.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** A finger's tap at the middle of the cell of that column and row. */
    public static void tap(View v, int col, int row) {
        // Cells are squares with a side of one seventh of the width, so rows use the same size. A
        // 700-wide view gives 100-pixel cells, and column 5 of row 0 is tapped at 550, 50.
        int cell = v.getWidth() / 7;
        float x = col * cell + cell / 2f;
        float y = row * cell + cell / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The main looper runs so a click posted after ACTION_UP reaches the listener before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tapped(CalendarCardView v, int col, int row) {
        told = null;
        tap(v, col, row);
        return told == null ? null : told.year + "-" + told.month + "-" + told.day;
    }

    @Test
    public void gridPutsDayOneUnderFirstWeekdayAndOnlyMonthDaysAnswerTaps() {
        CalendarCardView v = new CalendarCardView(RuntimeEnvironment.getApplication(), new CalendarCardView.OnCellClickListener() {
            @Override
            public void clickDate(CalendarModel d) {
                told = d;
            }
        }, new ArrayList<PaibanModel>());
        // A 700 by 600 layout gives six rows of 100-pixel cells.
        v.layout(0, 0, 700, 600);

        // the month shown first is this one
        Calendar now = Calendar.getInstance();
        int first = firstWeekday(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        // Column first of row 0 must hold day 1 of the month the view starts on.
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-1", tapped(v, first, 0));

        // January 2027 starts on a Friday and its 31st falls in the sixth row
        v.modifyMonth(2027, 1);
        v.update();
        // Day 1 sits in column 5, so day n is at cell 5 + n - 1. Day 31 is cell 35, which is row
        // 5, column 0. Column 4 of row 0 and column 1 of row 5 fall outside the month.
        assertNull(tapped(v, 4, 0));
        assertEquals("2027-1-31", tapped(v, 0, 5));
        assertNull(tapped(v, 1, 5));
        assertEquals("2027-1-1", tapped(v, 5, 0));

        // the same cell after a change of month gives the new month's date
        v.modifyMonth(2027, 2);
        v.update();
        // The next month's day 1 is in column 1, so column 5 of row 0 now reads day 5.
        assertEquals("2027-2-5", tapped(v, 5, 0));
    }

    @Test
    public void viewFromLayoutDrawsIgnoresTapsWithoutListenerAndTellsTheOneSet() {
        CalendarCardView v = new CalendarCardView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        v.layout(0, 0, 700, 600);
        // The view built from an attribute set must draw into a bitmap without an error.
        v.draw(new Canvas(Bitmap.createBitmap(700, 600, Bitmap.Config.ARGB_8888)));
        v.modifyMonth(2027, 1);
        v.update();
        // No listener is set yet, so a tap on a month day reports nothing.
        assertNull(tapped(v, 5, 0));
        v.setOnCellClickListener(d -> told = d);
        assertEquals("2027-1-1", tapped(v, 5, 0));
    }
}
