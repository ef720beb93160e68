/*
 * Robolectric tests of the monthly schedule screen: a calendar card that fills the days having
 * slots, a morning/afternoon panel for the tapped day, and saving the month's slots to the server.
 * The calendar is checked by rendering its view into a bitmap and sampling one day's cell, and
 * days are tapped by cell coordinates; both map a date to a grid position with
 * CalendarCardViewTest.firstWeekday. Dates come from the current clock, so the tests use this
 * month and the next, and saved slots are read back from the server's state filtered by month.
 */
package com.sellalor.pocketdoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.view.CalendarCardViewTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics let drawn sample real pixel colours from the rendered calendar.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaibanActivityTest extends AppTest {
    private final Calendar now = Calendar.getInstance();
    private final int year = now.get(Calendar.YEAR);
    /**
     * Calendar months count from 0, so adding one gives the 1 to 12 used by the screen and the
     * server's dates.
     */
    private final int month = now.get(Calendar.MONTH) + 1;
    private final int today = now.get(Calendar.DAY_OF_MONTH);
    /**
     * December rolls over: month 12 gives nextMonth 12 % 12 + 1 = 1 and nextYear year + 1.
     */
    private final int nextYear = month == 12 ? year + 1 : year;
    private final int nextMonth = month % 12 + 1;

    private static View calendar(PaibanActivity a) {
        return ((FrameLayout) a.findViewById(R.id.calendar_card_fyt)).getChildAt(0);
    }

    /** Whether the calendar draws the filled circle of a day with slots. */
    private static boolean drawn(PaibanActivity a, int y, int m, int d) {
        View v = calendar(a);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Cells are taken as square, width/7 on a side. Position is the first day's weekday offset
        // plus day − 1; offset 3 and day 10 give 12, column 5, row 1. The sample is at the cell's
        // centre column, a quarter down, and must equal the primary colour.
        int cell = v.getWidth() / 7;
        int pos = CalendarCardViewTest.firstWeekday(y, m) + d - 1;
        return b.getPixel(pos % 7 * cell + cell / 2, pos / 7 * cell + cell / 4) == a.getResources().getColor(R.color.colorPrimary);
    }

    private static void tapDay(PaibanActivity a, int y, int m, int d) {
        View v = calendar(a);
        int pos = CalendarCardViewTest.firstWeekday(y, m) + d - 1;
        // Taps by column and row of the same grid position drawn uses.
        CalendarCardViewTest.tap(v, pos % 7, pos / 7);
    }

    private static boolean checked(ImageView iv) {
        // A slot counts as checked when its icon was created from ic_selected.
        return shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.ic_selected;
    }

    private PaibanActivity open() {
        signIn();
        final PaibanActivity a = start(PaibanActivity.class);
        // Today's filled cell shows the month's slots have arrived, so the server's data must hold
        // a slot today.
        waitFor(() -> drawn(a, year, month, today));
        return a;
    }

    private PaibanActivity openNextMonth() {
        final PaibanActivity a = open();
        // The label names the next month's number.
        assertEquals(nextMonth + "月", text(a, R.id.next_month_tv));
        click(a, R.id.next_month_tv);
        // Day 10 of next month has a slot in the server's data, so its filled cell marks the load.
        waitFor(() -> drawn(a, nextYear, nextMonth, 10));
        return a;
    }

    /** The stand-in's slots of next month: docId, day and half-day. */
    private String nextMonthSlots() throws Exception {
        // The prefix is year, dash, two-digit month, dash; substring(8) drops those 8 characters
        // and keeps the day.
        String prefix = String.format("%d-%02d-", nextYear, nextMonth);
        List<String> slots = new ArrayList<>();
        JSONArray all = server.state().getJSONArray("slots");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.getString("rangeDate").startsWith(prefix)) {
                slots.add(s.getString("docId") + " " + s.getString("rangeDate").substring(8) + " " + s.getString("rangeTime"));
            }
        }
        // The list prints as "[a, b]" in the server's stored order, so the assertions depend on
        // that order.
        return slots.toString();
    }

    @Test
    public void dayPanelShowsAmPmStateLocksBookedSlotAndHidesForPastDays() {
        PaibanActivity a = open();
        // Another day of this month without a slot stays unfilled; day 2 is used when today is the
        // 1st.
        assertFalse(drawn(a, year, month, today == 1 ? 2 : 1));
        tapDay(a, year, month, today);
        View panel = a.findViewById(R.id.setting_lyt);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ImageView am = (ImageView) a.findViewById(R.id.am_iv);
        ImageView pm = (ImageView) a.findViewById(R.id.pm_iv);
        assertTrue(checked(am) && a.findViewById(R.id.am_ryt).isClickable());
        // tag 2: booked by a patient
        assertTrue(checked(pm) && !a.findViewById(R.id.pm_ryt).isClickable());
        // The booked half-day's label is grey.
        assertEquals(Color.GRAY, ((TextView) a.findViewById(R.id.pm_tv)).getCurrentTextColor());
        // Tapping the morning row toggles its slot off and back on.
        click(a, R.id.am_ryt);
        assertFalse(checked(am));
        click(a, R.id.am_ryt);
        assertTrue(checked(am));
        if (today > 1) { // a day already past has no panel
            tapDay(a, year, month, today - 1);
            assertEquals(View.GONE, panel.getVisibility());
        }
    }

    @Test
    public void nextMonthEditsSaveMergedListAndReloadShowsThem() throws Exception {
        PaibanActivity a = openNextMonth();
        // Day 3 starts with a morning slot and day 5 with none; the calendar updates at each tap,
        // before anything is saved.
        assertTrue(drawn(a, nextYear, nextMonth, 3));
        assertFalse(drawn(a, nextYear, nextMonth, 5));
        tapDay(a, nextYear, nextMonth, 5);
        click(a, R.id.pm_ryt);
        assertTrue(drawn(a, nextYear, nextMonth, 5));
        tapDay(a, nextYear, nextMonth, 3);
        assertTrue(checked((ImageView) a.findViewById(R.id.am_iv)));
        click(a, R.id.am_ryt);
        assertFalse(drawn(a, nextYear, nextMonth, 3));
        click(a, R.id.save_btn);
        waitForToast("保存成功！");

        // Day 10 is kept, day 5 appended and day 3 dropped, so the save sends the whole edited
        // month, not just the changes.
        assertEquals("[7 10 pm, 7 05 pm]", nextMonthSlots());

        // A new screen loads the saved month again and shows day 5's afternoon only.
        PaibanActivity again = openNextMonth();
        assertTrue(drawn(again, nextYear, nextMonth, 5) && drawn(again, nextYear, nextMonth, 10));
        assertFalse(drawn(again, nextYear, nextMonth, 3));
        tapDay(again, nextYear, nextMonth, 5);
        assertTrue(checked((ImageView) again.findViewById(R.id.pm_iv)));
        assertFalse(checked((ImageView) again.findViewById(R.id.am_iv)));
    }

    @Test
    public void failedSaveKeepsRecheckedSlotAndSavedSlotCanBeUncheckedAgain() throws Exception {
        PaibanActivity a = openNextMonth();
        tapDay(a, nextYear, nextMonth, 3);
        // Unchecks day 3's morning slot before the failing save.
        click(a, R.id.am_ryt);
        // a reply without resultCode is a failed save
        byte[] body = Des3.encode("{\"msg\":\"\"}").getBytes("UTF-8");
        // A server on a free port answers every request with that encoded body; pointing the proxy
        // at it makes the save receive it.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", ex -> { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); });
        bare.start();
        System.setProperty("http.proxyPort", String.valueOf(bare.getAddress().getPort()));
        click(a, R.id.save_btn);
        // The failure shows the network error toast and leaves the save button clickable.
        waitForToast(a.getString(R.string.network_error_tips));
        bare.stop(0);
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        assertTrue(a.findViewById(R.id.save_btn).isClickable());
        // Rechecks day 3's morning; saving then keeps it, so the failed save did not lose what the
        // server still holds.
        click(a, R.id.am_ryt);
        click(a, R.id.save_btn);
        waitForToast("保存成功！");
        assertEquals("[7 03 am, 7 10 pm]", nextMonthSlots());
        settle(); // the screen reloads what was saved

        // a slot just saved is taken back by the next save
        tapDay(a, nextYear, nextMonth, 5);
        click(a, R.id.pm_ryt);
        // Clears shown toasts so waitForToast cannot match the earlier success toast.
        ShadowToast.reset();
        click(a, R.id.save_btn);
        waitForToast("保存成功！");
        assertEquals("[7 03 am, 7 10 pm, 7 05 pm]", nextMonthSlots());
        settle();
        // Day 5 is still the selected day, so this unchecks the afternoon slot that was just
        // saved.
        click(a, R.id.pm_ryt);
        ShadowToast.reset();
        click(a, R.id.save_btn);
        waitForToast("保存成功！");
        assertEquals("[7 03 am, 7 10 pm]", nextMonthSlots());
    }
}
