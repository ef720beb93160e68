/*
 * Tests the doctor's service-price screen. Three switches (message, voice, video) each show or
 * hide their own input row. Saving sends comma-joined open flags, prices and minutes in message,
 * voice, video order. The tests read the saved prices object straight from the backend state, then
 * reopen the screen to see the values loaded back. They also cover the save checks on enabled
 * services and a malformed reply that the screen reports as a network error.
 */
package com.sellalor.pocketdoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServiceSettingActivityTest extends AppTest {

    private static ServiceSettingActivity open() {
        final ServiceSettingActivity a = start(ServiceSettingActivity.class);
        // The wait also ends on a toast, so a load that fails does not hang the wait while the
        // fields stay empty.
        waitFor(() -> !text(a, R.id.video_danwei_et).isEmpty() || toast() != null);
        return a;
    }

    private static Switch sw(ServiceSettingActivity a, int id) {
        return (Switch) a.findViewById(id);
    }

    private static boolean shown(ServiceSettingActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void settingsLoadSwitchesShowFieldsSaveAndReopenShowsSaved() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        click(main, R.id.service_setting_ryt);
        ServiceSettingActivity a = start(ServiceSettingActivity.class, waitForStart(ServiceSettingActivity.class));
        // The seeded prices hold 20 video minutes, so this value appearing shows the load reply
        // has been applied.
        waitFor(() -> "20".equals(text(a, R.id.video_danwei_et)));
        assertTrue(sw(a, R.id.message_switch).isChecked() && sw(a, R.id.voice_switch).isChecked());
        assertFalse(sw(a, R.id.video_switch).isChecked() || shown(a, R.id.video_lyt));
        // Message, voice and video prices come first, then voice minutes.
        assertEquals("30 50 80 15", text(a, R.id.message_et) + " " + text(a, R.id.voice_et) + " "
                + text(a, R.id.video_et) + " " + text(a, R.id.voice_danwei_et));

        // Switching voice off hides its row at once, and switching video on shows video's row.
        sw(a, R.id.voice_switch).setChecked(false);
        sw(a, R.id.video_switch).setChecked(true);
        assertFalse(shown(a, R.id.voice_lyt));
        assertTrue(shown(a, R.id.video_lyt) && shown(a, R.id.message_lyt));
        type(a, R.id.video_et, "90");
        type(a, R.id.video_danwei_et, "25");
        click(a, R.id.save_tv);
        waitForToast("保存成功！");
        JSONObject p = server.state().getJSONObject("prices");
        // Voice is off and video is on, so the flags read 1,0,1. The prices 30,50,90 still send
        // the switched-off voice price. The minutes read 0,15,25, with the message entry sent as
        // 0.
        assertEquals("1,0,1|30,50,90|0,15,25", p.getString("serviceOpen") + "|" + p.getString("servicePrice")
                + "|" + p.getString("serviceTime"));

        ServiceSettingActivity again = open();
        assertEquals("25", text(again, R.id.video_danwei_et));
        assertEquals("90", text(again, R.id.video_et));
        assertTrue(sw(again, R.id.video_switch).isChecked() && shown(again, R.id.video_lyt));
        assertFalse(sw(again, R.id.voice_switch).isChecked() || shown(again, R.id.voice_lyt));
    }

    @Test
    public void saveRefusesEnabledServiceWithEmptyOrZeroPriceOrMinutes() throws Exception {
        signIn();
        ServiceSettingActivity a = open();
        sw(a, R.id.video_switch).setChecked(true);
        // Each pair is a field's id name and the label its toast starts with. A blank value adds
        // the empty suffix and a zero adds the zero suffix.
        String[][] cases = {
                {"message_et", "图文咨询费用"}, {"voice_et", "语音咨询费用"}, {"voice_danwei_et", "语音咨询分钟数"},
                {"video_et", "视频就诊费用"}, {"video_danwei_et", "视频就诊分钟数"}};
        for (String[] c : cases) {
            // The id is looked up by name so the table can hold plain strings instead of R.id
            // constants.
            int id = a.getResources().getIdentifier(c[0], "id", a.getPackageName());
            String good = text(a, id);
            // A single space is reported as empty, not as a bad number.
            type(a, id, " ");
            click(a, R.id.save_tv);
            assertEquals(c[1] + "不能设为空", toast());
            type(a, id, "0");
            click(a, R.id.save_tv);
            assertEquals(c[1] + "不能设为零", toast());
            // The loaded value is put back so the next case fails only on its own field.
            type(a, id, good);
        }
        settle();
        // None of the refused saves reached the backend, so its open flags are still the seeded
        // 1,1,0 even though video is now switched on.
        assertEquals("1,1,0", server.state().getJSONObject("prices").getString("serviceOpen"));

        // a service switched off is not checked
        sw(a, R.id.voice_switch).setChecked(false);
        type(a, R.id.voice_et, "0");
        click(a, R.id.save_tv);
        waitForToast("保存成功！");
        // With voice off, a zero voice price passes the checks and is still sent as the middle
        // price.
        assertEquals("30,0,80", server.state().getJSONObject("prices").getString("servicePrice"));
    }

    @Test
    public void replyMissingTrailingFieldsGivesNetworkErrorAndUnmutesSwitches() throws Exception {
        signIn();
        // Each comma list holds one entry where the screen reads three. The load must end in the
        // network-error toast rather than a crash.
        server.state().put("prices", new JSONObject().put("serviceOpen", "1").put("servicePrice", "30").put("serviceTime", "0"));
        ServiceSettingActivity a = open();
        assertEquals(a.getString(R.string.network_error_tips), toast());
        // After the failed load the switches still show and hide their rows.
        sw(a, R.id.voice_switch).setChecked(true);
        assertTrue(shown(a, R.id.voice_lyt));
        sw(a, R.id.voice_switch).setChecked(false);
        assertFalse(shown(a, R.id.voice_lyt));
    }

    @Test
    public void videoOffWithEmptyPriceAndMinutesSavesAndReopensFilledWithoutError() throws Exception {
        signIn();
        ServiceSettingActivity a = open();
        // Video stays off, so its empty price and minutes are allowed. They are saved as empty
        // last entries: 30,50, and 0,15,.
        type(a, R.id.video_et, "");
        type(a, R.id.video_danwei_et, "");
        click(a, R.id.save_tv);
        waitForToast("保存成功！");
        JSONObject p = server.state().getJSONObject("prices");
        assertEquals("30,50,|0,15,", p.getString("servicePrice") + "|" + p.getString("serviceTime"));

        // Earlier toasts are cleared so the null check below sees only what reopening produced.
        ShadowToast.reset();
        ServiceSettingActivity again = start(ServiceSettingActivity.class);
        // This waits on voice minutes because video minutes are now empty and would never fill.
        waitFor(() -> !text(again, R.id.voice_danwei_et).isEmpty() || toast() != null);
        assertNull(toast());
        // The video price and minutes come back empty, which gives the double space and the
        // trailing space.
        assertEquals("30 50  15 ", text(again, R.id.message_et) + " " + text(again, R.id.voice_et) + " "
                + text(again, R.id.video_et) + " " + text(again, R.id.voice_danwei_et) + " " + text(again, R.id.video_danwei_et));
        assertTrue(sw(again, R.id.voice_switch).isChecked() && !sw(again, R.id.video_switch).isChecked());
    }
}
