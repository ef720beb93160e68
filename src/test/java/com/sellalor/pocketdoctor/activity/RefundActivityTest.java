/*
 * Drives the refund screen against the backend's in-memory state. One test opens a pending refund
 * from the services list and answers it both ways. The other opens cases by intent extras where
 * the buttons must be locked. The first test answers the same consultation twice, so it sets that
 * consultation's status back by hand between the two answers.
 */
package com.sellalor.pocketdoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RefundActivityTest extends AppTest {

    /** The refund screen as the 退款申请 entry of consultation 1003's row in 我的服务 opens it. */
    private static RefundActivity fromRow() {
        MyServicesActivity a = start(MyServicesActivity.class);
        // Row 2 of the three rows belongs to consultation 1003, the same entry the first test
        // reads from index 2 of the state's consultations array.
        MyServicesActivityTest.rows(a, R.id.msg_lv, 3)[2].findViewById(R.id.refund_tv).performClick();
        // The row's click only fires an intent, so start is given that intent and the screen gets
        // the extras the row put in.
        return start(RefundActivity.class, waitForStart(RefundActivity.class));
    }

    private static RefundActivity open(String regId, String status) {
        return start(RefundActivity.class, new Intent(RuntimeEnvironment.getApplication(), RefundActivity.class)
                .putExtra("regId", regId).putExtra("status", status));
    }

    @Test
    public void refuseAndAgreeNeedMessageCloseAndChangeConsultationStatus() throws Exception {
        // This keeps a reference into the live state rather than a copy, so the status asserts
        // below see what the backend wrote.
        JSONObject c = server.state().getJSONArray("consultations").getJSONObject(2); // 1003
        signIn();
        RefundActivity r = fromRow();
        waitFor(() -> text(r, R.id.reason_tv).equals("医生回复太慢"));
        assertEquals("2026-12-14 10:05", text(r, R.id.pay_date_tv));
        assertEquals("2026-12-15 08:00", text(r, R.id.refund_date_tv));
        assertEquals("等了一天没有回复", text(r, R.id.msg_tv));
        // With the message box still empty, refusing must only toast and keep the screen open.
        click(r, R.id.disagress_btn);
        assertEquals("医生留言不能为空！", toast());
        type(r, R.id.msg_et, "已经回复过了");
        click(r, R.id.disagress_btn);
        waitFor(() -> r.isFinishing());
        // The backend accepts an answer only while status is 3 and the refund tag is 1. It then
        // writes 4 for an agreed refund and 5 otherwise.
        assertEquals("5", c.getString("status"));

        // A refused consultation has status 5 and can no longer be answered, so it is put back to
        // 3 for the agree case.
        c.put("status", "3");
        RefundActivity s = fromRow();
        waitFor(() -> text(s, R.id.msg_et).equals("已经回复过了"));
        // The reopened screen pre-fills the earlier message, so it is cleared to test the agree
        // button's own empty check.
        type(s, R.id.msg_et, "");
        click(s, R.id.agree_btn);
        assertEquals("医生留言不能为空！", toast());
        type(s, R.id.msg_et, "同意退款");
        click(s, R.id.agree_btn);
        waitFor(() -> s.isFinishing());
        assertEquals("4", c.getString("status"));
    }

    @Test
    public void systemRefundAndStatusOtherThan3LockTheButtons() {
        signIn();
        RefundActivity sys = open("1006", "3");
        waitFor(() -> text(sys, R.id.msg_tv).equals("医生超过24小时未回复，系统自动退款"));
        RefundActivity done = open("1003", "4");
        waitFor(() -> text(done, R.id.reason_tv).equals("医生回复太慢"));
        for (RefundActivity a : new RefundActivity[]{sys, done}) {
            for (int id : new int[]{R.id.agree_btn, R.id.disagress_btn}) {
                View b = a.findViewById(id);
                assertFalse(b.isClickable());
                // The background is cast to a plain colour drawable, so a button given any other
                // kind of background fails here with a cast error.
                assertEquals(a.getColor(R.color.gray), ((ColorDrawable) b.getBackground()).getColor());
            }
        }
    }
}
