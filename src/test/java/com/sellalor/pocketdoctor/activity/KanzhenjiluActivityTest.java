/*
 * Checks the consultation-record list and its detail screen against the test server's data. The
 * first test adds a fourth record to the server state and checks each row's name, status word,
 * refund entry visibility and colour, and where tapping the content or the refund entry leads. The
 * second test rebuilds a row for a different record and requires that nothing from the first
 * record (status, refund entry, message, picture) stays in it. The last test loads detail screens
 * by regId, including one the server does not know.
 */
package com.sellalor.pocketdoctor.activity;

import static com.sellalor.pocketdoctor.activity.MyServicesActivityTest.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class KanzhenjiluActivityTest extends AppTest {

    /**
     * The refund entry of a record row, whose visibility and colour depend on the record.
     */
    private static TextView refund(View row) {
        return (TextView) row.findViewById(R.id.refund_tv);
    }

    @Test
    public void recordsListFinishedTextConsultationsWithStatusWordsAndOpenChat2OrRefund() throws Exception {
        // A finished text consultation for patient 32 with status "2", so the list grows to four
        // rows.
        server.state().getJSONArray("consultations").put(new JSONObject().put("regId", "1007").put("userId", 32)
                .put("consultType", "图文咨询").put("finished", "yes").put("status", "2"));
        signIn();
        View[] rows = rows(start(KanzhenjiluActivity.class), R.id.listview, 4);
        String[] names = {"张三", "图文咨询", "王芳", "图文咨询"};
        String[] words = {"已回复", "未回复", "退款中", "退款中"};
        int[] shown = {View.GONE, View.GONE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], MyServicesActivityTest.text(rows[i], R.id.name_tv));
            assertEquals(words[i], MyServicesActivityTest.text(rows[i], R.id.status_tv));
            assertEquals(shown[i], refund(rows[i]).getVisibility());
        }
        // The two visible refund entries differ only in colour: grey for the third row, the
        // theme's primary colour for the fourth.
        assertEquals(Color.GRAY, refund(rows[2]).getCurrentTextColor());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorPrimary), refund(rows[3]).getCurrentTextColor());

        rows[0].findViewById(R.id.content_ryt).performClick();
        Intent chat = next();
        // The chat id joins patient 31's id and phone.
        assertEquals("kmh_31_13900000031", chat.getStringExtra("userId"));
        assertEquals("张三", text(start(Chat2Activity.class, chat), R.id.title_tv));
        refund(rows[2]).performClick();
        Intent r = next();
        assertEquals(RefundActivity.class.getName(), r.getComponent().getClassName());
        // The refund screen gets the record's regId 1006 and status "3".
        assertEquals("1006", r.getStringExtra("regId"));
        assertEquals("3", r.getStringExtra("status"));
    }

    @Test
    public void aReusedRecordRowShowsOnlyItsOwnStatusRefundPreviewAndPicture() throws Exception {
        server.state().getJSONArray("patients").getJSONObject(1).remove("portait"); // 32
        // The new phone changes patient 33's chat id to the one the message below is received on,
        // so record 1006 shows that message.
        server.state().getJSONArray("patients").getJSONObject(2).put("phone", "13955600033");
        MyServicesActivityTest.receive("kmh_33_13955600033", "退款吧");
        signIn();
        long threads = volleyThreads();
        KanzhenjiluActivity a = start(KanzhenjiluActivity.class);
        rows(a, R.id.listview, 3);
        ListView lv = (ListView) a.findViewById(R.id.listview);
        View blank = lv.getAdapter().getView(1, null, lv); // 1005: patient 32, no picture
        View row = lv.getAdapter().getView(2, null, lv); // 1006: a grey refund entry, a message, its picture on the way
        assertEquals("退款吧", MyServicesActivityTest.text(row, R.id.msg_tv));
        // Reuses the 1006 row for record 1005; after settle, the status, the refund entry, the
        // message and the picture must all be 1005's, with no late picture from 1006.
        lv.getAdapter().getView(1, row, lv);
        settle();
        assertEquals("未回复" + View.GONE, MyServicesActivityTest.text(row, R.id.status_tv) + refund(row).getVisibility());
        assertEquals("", MyServicesActivityTest.text(row, R.id.msg_tv));
        assertEquals(MyServicesActivityTest.pic(blank, R.id.person_icon_iv), MyServicesActivityTest.pic(row, R.id.person_icon_iv));
        assertEquals(threads, volleyThreads());
    }

    private static KanzhenjiluDetailActivity detail(String regId) {
        return start(KanzhenjiluDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                KanzhenjiluDetailActivity.class).putExtra("regId", regId));
    }

    @Test
    public void detailShowsRecordFieldsGenderWordsAndUnknownRecordToast() {
        signIn();
        long threads = volleyThreads();
        KanzhenjiluDetailActivity d = detail("1004");
        waitFor(() -> text(d, R.id.name_tv).equals("张三"));
        int[] ids = {R.id.sex_tv, R.id.age_tv, R.id.phone_tv, R.id.province_tv, R.id.address_tv, R.id.date_tv,
                R.id.guoming_tv, R.id.zhushu_tv, R.id.xianbingshi_tv, R.id.info_tv, R.id.zhenduan_tv};
        String[] want = {"男", "6", "13900000031", "云南", "昆明市五华区", "2026-12-01", "青霉素", "发热一天", "体温38.5度",
                "哮喘史", "上呼吸道感染"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(want[i], text(d, ids[i]));
        }
        KanzhenjiluDetailActivity f = detail("1005");
        waitFor(() -> text(f, R.id.sex_tv).equals("女"));
        // An unknown regId shows the network-error toast.
        detail("9999");
        waitForToast("网络错误，请稍后重试！");
        assertEquals(threads, volleyThreads());
    }
}
