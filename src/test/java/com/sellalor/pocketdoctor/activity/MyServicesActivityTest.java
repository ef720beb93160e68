/*
 * Robolectric tests of the consultation screen with its text and voice tabs: which consultations
 * each tab lists, each row's status word and refund button, row recycling, reloading on a later
 * visit, and the chat round trip through EMChatManager. rows asks the adapter to bind fresh views,
 * while preview reads the row actually laid out on screen. Incoming patient messages are imported
 * into the chat manager with receive before the screen opens. Leaving and returning is modelled by
 * driving an ActivityController through pause, stop, restart, start and resume, so the same
 * activity instance is reused.
 */
package com.sellalor.pocketdoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MyServicesActivityTest extends AppTest {

    /** The list once its adapter holds count rows, and those rows as the adapter binds them. */
    static View[] rows(Activity a, int id, int count) {
        ListView lv = (ListView) a.findViewById(id);
        // The wait succeeds only once the adapter exists and holds exactly count items.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
        View[] v = new View[count];
        for (int i = 0; i < count; i++) {
            // A null convertView forces a fresh inflation, so each returned row is independent of
            // the list's recycled views.
            v[i] = lv.getAdapter().getView(i, null, lv);
        }
        return v;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The size and middle colour of the picture that a row's image view shows. */
    static String pic(View row, int id) {
        Bitmap b = ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
        // Example: a 40×40 bitmap is sampled at (20, 20) and gives its width plus the ARGB hex of
        // that pixel.
        return b.getWidth() + "/" + Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    /** A message from the patient at that chat id, for the row's preview. */
    static void receive(String chatId, String text) {
        // The chat id joins a prefix, the patient's user id and phone, which is why tests change a
        // patient's phone to match the id they send from.
        EMMessage in = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        in.setFrom(chatId);
        in.addBody(new TextMessageBody(text));
        EMChatManager.getInstance().importMessage(in, true);
    }

    @Test
    public void tabsListOpenTextAndFinishedVoiceConsultationsAndSecondVisitReplacesRows() throws Exception {
        signIn();
        // A controller rather than start, so the same activity can later be paused, stopped and
        // resumed.
        ActivityController<MyServicesActivity> c = Robolectric.buildActivity(MyServicesActivity.class).setup();
        MyServicesActivity a = c.get();
        View[] text = rows(a, R.id.msg_lv, 3);
        assertEquals("张三", text(text[0], R.id.name_tv));
        assertEquals("王芳", text(text[2], R.id.name_tv));
        click(a, R.id.voice_tab_tv);
        View[] voice = rows(a, R.id.voice_lv, 2);
        assertEquals("语音咨询", text(voice[0], R.id.name_tv)); // no name: the consult type
        assertEquals("张三", text(voice[1], R.id.name_tv));
        click(a, R.id.msg_tab_tv);
        rows(a, R.id.msg_lv, 3);
        // After the restart cycle the text tab must load again and drop the now finished
        // consultation, going from three rows to two.
        server.state().getJSONArray("consultations").getJSONObject(1).put("finished", "yes"); // 1002
        c.pause().stop().restart().start().resume();
        settle();
        rows(a, R.id.msg_lv, 2);
    }

    @Test
    public void rowsShowStatusWordsOfBothTablesAndOpenChatNothingOrRefund() throws Exception {
        // Adds fourteen consultations for patient 32, statuses 0 to 6 in each type, text ones
        // unfinished and voice ones finished; both type names have four characters, so regIds run
        // "400" to "406" in each type.
        for (int i = 0; i <= 6; i++) {
            for (String type : new String[]{"图文咨询", "语音咨询"}) {
                server.state().getJSONArray("consultations").put(new JSONObject().put("regId", type.length() + "0" + i)
                        .put("userId", 32).put("consultType", type).put("finished", type.equals("图文咨询") ? "no" : "yes")
                        .put("status", String.valueOf(i)));
            }
        }
        signIn();
        MyServicesActivity a = start(MyServicesActivity.class);
        // Ten text rows: three from the server's base data plus the seven added; the voice tab
        // below has two plus seven.
        View[] text = rows(a, R.id.msg_lv, 10);
        // Tapping the first row's content opens the chat, with the patient's chat id passed as
        // userId.
        text[0].findViewById(R.id.content_ryt).performClick();
        Intent chat = next();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("kmh_31_13900000031", chat.getStringExtra("userId"));
        // Row 2 is consultation 1003 with status 3, whose refund button opens the refund screen
        // with that regId and status.
        text[2].findViewById(R.id.refund_tv).performClick();
        Intent refund = next();
        assertEquals(RefundActivity.class.getName(), refund.getComponent().getClassName());
        assertEquals("1003", refund.getStringExtra("regId"));
        assertEquals("3", refund.getStringExtra("status"));
        click(a, R.id.voice_tab_tv);
        View[] voice = rows(a, R.id.voice_lv, 9);
        // Expected words for statuses 0 to 6; the two tables differ at statuses 1, 2 and 6, and
        // text status 2 shows no word.
        String[] textWords = {"未咨询", "已回复", "", "退款中", "退款中", "已结束", "已退款"};
        String[] voiceWords = {"未咨询", "已咨询", "网络中断", "退款中", "退款中", "已结束", "已退费"};
        for (int i = 0; i <= 6; i++) {
            assertEquals(textWords[i], text(text[3 + i], R.id.status_tv));
            assertEquals(voiceWords[i], text(voice[2 + i], R.id.status_tv));
            for (View row : new View[]{text[3 + i], voice[2 + i]}) {
                TextView r = (TextView) row.findViewById(R.id.refund_tv);
                // Only statuses 3 and 4 show the refund button, and only there is it drawn grey.
                assertEquals("status " + i, i == 3 || i == 4 ? View.VISIBLE : View.GONE, r.getVisibility());
                assertEquals(i == 3 || i == 4, r.getCurrentTextColor() == Color.GRAY);
            }
        }
        // Tapping any voice row starts nothing, as the null next() shows.
        for (View row : voice) {
            row.findViewById(R.id.content_ryt).performClick();
        }
        assertNull(next());
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnStatusRefundPreviewAndPicture() throws Exception {
        server.state().getJSONArray("consultations").getJSONObject(1).put("status", "2"); // 1002: no word, no refund
        server.state().getJSONArray("patients").getJSONObject(1).remove("portait"); // 32
        server.state().getJSONArray("patients").getJSONObject(2).put("phone", "13955500033");
        receive("kmh_33_13955500033", "退款吧");
        signIn();
        long threads = volleyThreads();
        MyServicesActivity a = start(MyServicesActivity.class);
        rows(a, R.id.msg_lv, 3);
        ListView lv = (ListView) a.findViewById(R.id.msg_lv);
        // A fresh row for 1002: no status word, no refund button and the default portrait of
        // patient 32.
        View blank = lv.getAdapter().getView(1, null, lv);
        View row = lv.getAdapter().getView(2, null, lv); // 1003: refund, a message, its picture on the way
        assertEquals("退款中 退款吧 " + View.VISIBLE, text(row, R.id.status_tv) + " " + text(row, R.id.msg_tv) + " "
                + row.findViewById(R.id.refund_tv).getVisibility());
        // Rebinding the 1003 row to position 1 must clear its status, preview and refund button,
        // and its picture must end up as the default, not the picture that was still loading.
        lv.getAdapter().getView(1, row, lv);
        settle();
        assertEquals(" " + View.GONE, text(row, R.id.status_tv) + text(row, R.id.msg_tv) + " "
                + row.findViewById(R.id.refund_tv).getVisibility());
        assertEquals(pic(blank, R.id.person_icon_iv), pic(row, R.id.person_icon_iv));
        // Equal counts mean the rows' portrait loads started no request threads of their own.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void aListThatFailedToLoadLoadsOnTheNextVisit_anAnswerAfterLeavingIsDropped() throws Exception {
        signIn();
        // Port 9 replaces the server's port so the first visit's list load fails; after the port
        // is restored, the restart cycle must load the list.
        System.setProperty("http.proxyPort", "9");
        ActivityController<MyServicesActivity> c = Robolectric.buildActivity(MyServicesActivity.class).setup();
        settle();
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        c.pause().stop().restart().start().resume();
        rows(c.get(), R.id.msg_lv, 3);
        // Same for the voice tab: its first load fails and the next visit loads it.
        System.setProperty("http.proxyPort", "9");
        click(c.get(), R.id.voice_tab_tv);
        settle();
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        c.pause().stop().restart().start().resume();
        rows(c.get(), R.id.voice_lv, 2);

        // A stale token makes the server refuse the voice list request.
        prefs().edit().putString("accessToken", "stale").commit();
        ActivityController<MyServicesActivity> left = Robolectric.buildActivity(MyServicesActivity.class).setup();
        synchronized (server) { // the doctor leaves before the server answers
            click(left.get(), R.id.voice_tab_tv);
            left.pause().stop().destroy();
        }
        // The answer only arrives after the screen is destroyed, and settling must finish without
        // failing.
        settle();
    }

    /** The first row's preview as the list on screen shows it. */
    private static TextView preview(MyServicesActivity a) {
        // Waits for three laid-out children so the text colour read is the one the list draws.
        ListView lv = (ListView) a.findViewById(R.id.msg_lv);
        waitFor(() -> lv.getChildCount() == 3);
        return (TextView) lv.getChildAt(0).findViewById(R.id.msg_tv);
    }

    @Test
    public void chatShowsPatientMessageSendsTextToPatientNotEmptyTextAndPreviewGreysOnceRead() throws Exception {
        // the chat service keeps its conversations for the whole run: this test's own patient phone
        server.state().getJSONArray("patients").getJSONObject(0).put("phone", "13955500031");
        String chatId = "kmh_31_13955500031";
        receive(chatId, "医生您好");
        signIn();
        ActivityController<MyServicesActivity> c = Robolectric.buildActivity(MyServicesActivity.class).setup();
        // An unread patient message shows as the preview in red.
        TextView msg = preview(c.get());
        assertEquals("医生您好", msg.getText().toString());
        assertEquals(Color.RED, msg.getCurrentTextColor());
        ((View) msg.getParent()).performClick();
        // Only pause and stop, so the same screen is later restarted rather than created again.
        c.pause().stop();

        ChatActivity chat = start(ChatActivity.class, next());
        ListView lv = (ListView) chat.findViewById(R.id.chat_lv);
        assertEquals("张三", text(chat, R.id.title_tv));
        assertEquals("医生您好", lv.getAdapter().getItem(0));
        // Whitespace-only text is not sent: the conversation still holds just the received
        // message.
        type(chat, R.id.content_et, "  ");
        click(chat, R.id.send_btn);
        assertEquals(1, EMChatManager.getInstance().getConversation(chatId).getAllMessages().size());
        type(chat, R.id.content_et, "多喝水");
        click(chat, R.id.send_btn);
        assertEquals("多喝水", lv.getAdapter().getItem(1));
        // Sending adds the text to the chat list and empties the input.
        assertEquals("", text(chat, R.id.content_et));
        EMMessage sent = EMChatManager.getInstance().getConversation(chatId).getLastMessage();
        assertEquals(chatId, sent.getTo());
        click(chat, R.id.back_iv);

        // Back on the list, the preview shows the doctor's last message in grey, since the
        // conversation has been read.
        c.restart().start().resume();
        settle();
        msg = preview(c.get());
        assertEquals("多喝水", msg.getText().toString());
        assertEquals(Color.GRAY, msg.getCurrentTextColor());
    }
}
