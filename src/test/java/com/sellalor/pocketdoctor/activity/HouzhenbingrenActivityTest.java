/*
 * Drives the doctor's waiting room from the test side: patients join and leave AnyChat room 7
 * through the SDK object, and the test reads the rows the screen builds for them. Each test tracks
 * the patient ids it joins and every screen controller it opens, so tearDown can destroy the
 * screens and empty the room. The helpers click a row, press a dialog button, or push a peer
 * event, and each one idles the main looper so the screen's handlers have run before the test
 * asserts. lastSent reads the calls the screen sent back through the SDK, and setUp clears them
 * before each test.
 */
package com.sellalor.pocketdoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.model.BussinessCenter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The waiting room (patients played through the AnyChat stand-in) and the call screen it opens. */
public class HouzhenbingrenActivityTest extends AppTest {
    private static final String P31 = "13900000031_31_2001", P33 = "13900000033_33_2002";
    /**
     * The SDK object shared with the screens under test; room joins, peer events and the sent-call
     * log all go through it.
     */
    private final AnyChatCoreSDK sdk = AnyChatCoreSDK.getInstance(null);
    /**
     * Ids returned by join, removed from room 7 in tearDown.
     */
    private final List<Integer> patients = new ArrayList<Integer>();
    /**
     * Controllers in opening order, so destroy(n) addresses the n-th screen opened in a test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        signIn();
        // Cleared so lastSent and the isEmpty checks only see calls made during the current test.
        sdk.getSentCalls().clear();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : screens) {
            // Screens already destroyed through destroy(n) are skipped, so each controller goes
            // through its lifecycle end only once.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Empties room 7 of this test's patients so they do not show up as rows in the next test.
        for (int id : patients) sdk.userLeaveRoom(7, id);
    }

    private void destroy(int screen) {
        screens.get(screen).pause().stop().destroy();
    }

    private int join(String name) {
        int id = sdk.userEnterRoom(7, name);
        patients.add(id);
        return id;
    }

    private HouzhenbingrenActivity open(Intent intent, int rows) {
        // setup() runs create, start and resume; the rows come in later, so the method waits for
        // the adapter count to reach the expected number.
        ActivityController<HouzhenbingrenActivity> c = Robolectric.buildActivity(HouzhenbingrenActivity.class, intent).setup();
        screens.add(c);
        HouzhenbingrenActivity a = c.get();
        waitForRows(a, rows);
        return a;
    }

    private HouzhenbingrenActivity open(int rows) {
        return open(new Intent(RuntimeEnvironment.getApplication(), HouzhenbingrenActivity.class), rows);
    }

    private static ListView list(HouzhenbingrenActivity a) {
        return (ListView) a.findViewById(R.id.wait_patient_lv);
    }

    private static String rowName(HouzhenbingrenActivity a, int i) {
        // Passing null as the convertView makes the adapter build a new row, so the text is read
        // fresh for position i and not from whatever view is on screen.
        View row = list(a).getAdapter().getView(i, null, list(a));
        return ((TextView) row.findViewById(R.id.wait_patient_name_tv)).getText().toString();
    }

    private static void waitForRows(final HouzhenbingrenActivity a, final int rows) {
        waitFor(() -> list(a).getAdapter().getCount() == rows);
    }

    /** Clicks the row showing name and gives the confirm dialog it opens. */
    private static AlertDialog clickRow(HouzhenbingrenActivity a, String name) {
        ListView lv = list(a);
        // Linear search by displayed name; an empty string matches a row whose patient has no
        // name.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (rowName(a, i).equals(name)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
                // The dialog is shown by the click handler, so the looper must idle before the
                // latest alert dialog is the one this row opened.
                shadowOf(Looper.getMainLooper()).idle();
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Clicks the row, confirms, and gives the wait dialog. */
    private static Dialog call(HouzhenbingrenActivity a, String name) {
        press(clickRow(a, name), DialogInterface.BUTTON_POSITIVE);
        // Pressing the confirm button replaces the confirm dialog with the wait dialog, which is
        // now the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void peer(int event, int userId, int error, int param) {
        // Feeds a call event into the SDK as if it came from userId, with 0 and an empty string
        // for the two arguments the tests never vary.
        sdk.peerVideoCallEvent(event, userId, error, 0, param, "");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AnyChatCoreSDK.CallControl lastSent() {
        // Precondition: at least one call must have been sent, or the get fails with an index
        // error.
        return sdk.getSentCalls().get(sdk.getSentCalls().size() - 1);
    }

    private static void config(int mode, int bitrate) {
        // commit writes synchronously, so the values are stored before the next screen opens and
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("AnyChatConfig", 0).edit()
                .putInt("configMode", mode).putInt("videoBitrate", bitrate).putInt("videoQuality", 4)
                .putInt("videoFps", 12).putInt("resolution_width", 640).putInt("resolution_height", 480)
                .putInt("videoPreset", 2).commit();
    }

    @Test
    public void waitingRoomAppliesConfigSignsInAndListsQueuedPatientsInRoom() {
        config(1, 0);
        // Puts -1 into option 31 so the test can tell whether opening the screen wrote to it.
        AnyChatCoreSDK.SetSDKOptionInt(31, -1);
        int p31 = join(P31);
        join("13900000032_32_2003");   // a finished consultation
        join("13900000033_33_9999");   // no such consultation
        MainActivity main = start(MainActivity.class);
        click(main, R.id.hospital_room_ryt);
        // Opens the waiting room with the intent the main screen actually launched; only one of
        // the three joined patients has a row.
        HouzhenbingrenActivity a = open(waitForStart(HouzhenbingrenActivity.class), 1);
        // Each pair is an option id and the value expected after config(1, 0); for example, option
        // 31 reads 4, the stored videoQuality, because the bitrate is 0.
        int[][] options = {{30, 0}, {31, 4}, {33, 12}, {32, 48}, {38, 640}, {39, 480}, {34, 2}, {35, 1}};
        for (int[] o : options) assertEquals("option " + o[0], o[1], AnyChatCoreSDK.GetSDKOptionInt(o[0]));
        assertEquals("app_doctor_52", sdk.GetUserName(BussinessCenter.selfUserId));
        assertEquals("张三", rowName(a, 0));

        // Rows follow the room while the screen is open: a join adds one, and a leave removes one.
        join(P33);
        waitForRows(a, 2);
        sdk.userLeaveRoom(7, p31);
        waitForRows(a, 1);
        assertEquals("王芳", rowName(a, 0));
    }

    @Test
    public void videoQualityOnlyWhenBitrateIsZeroAndSizesOnlyInConfigMode1() {
        // With bitrate 200000, option 30 takes the bitrate and option 31 keeps the -1 marker, so
        // the quality is not applied.
        config(1, 200000);
        AnyChatCoreSDK.SetSDKOptionInt(31, -1);
        open(0);
        destroy(0);
        assertEquals(200000, AnyChatCoreSDK.GetSDKOptionInt(30));
        assertEquals(-1, AnyChatCoreSDK.GetSDKOptionInt(31));

        // With configMode 0, the new bitrate 300000 is not applied (option 30 still reads 200000),
        // and option 35 reads 0 instead of 1.
        config(0, 300000);
        open(0);
        assertEquals(200000, AnyChatCoreSDK.GetSDKOptionInt(30));
        assertEquals(0, AnyChatCoreSDK.GetSDKOptionInt(35));
    }

    @Test
    public void rowAsksVoiceOrVideoCallThenConfirmCallsAndCancelSends100101() {
        int p31 = join(P31);
        join(P33);
        HouzhenbingrenActivity a = open(2);
        AlertDialog video = clickRow(a, "王芳");
        assertEquals("确定与王芳进行视频通话吗？", shadowOf(video).getMessage().toString());
        // Declining the confirm dialog sends nothing.
        press(video, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sdk.getSentCalls().isEmpty());

        AlertDialog voice = clickRow(a, "张三");
        assertEquals("确定与张三进行语音通话吗？", shadowOf(voice).getMessage().toString());
        press(voice, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, lastSent().eventType);
        assertEquals(p31, lastSent().userId);
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals("正在等待对方响应…", shadowOf(wait).getMessage().toString());

        // The wait dialog's button sends event 2 to the same patient with code 100101 and closes
        // the dialog.
        press(wait, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, lastSent().eventType);
        assertEquals(p31, lastSent().userId);
        assertEquals(100101, lastSent().errorCode);
        assertFalse(wait.isShowing());
    }

    @Test
    public void aRowWithoutConsultTypeAsksAVideoCall_aReusedRowShowsOnlyItsOwnPatient() throws Exception {
        // Patient 33 loses its name and picture, and consultation 2002 loses its consult type and
        // pay time, so that row comes up blank.
        server.state().getJSONArray("patients").getJSONObject(2).remove("userName"); // 33
        server.state().getJSONArray("patients").getJSONObject(2).remove("portait");
        server.state().getJSONArray("consultations").getJSONObject(7).remove("consultType"); // 2002
        server.state().getJSONArray("consultations").getJSONObject(7).remove("payTime");
        long threads = volleyThreads();
        join(P31);
        join(P33);
        HouzhenbingrenActivity a = open(2);
        ListView lv = list(a);
        // Row order is not fixed, so the position of 张三's row is looked up first.
        int p31 = rowName(a, 0).equals("张三") ? 0 : 1;
        View fresh = lv.getAdapter().getView(1 - p31, null, lv);
        View row = lv.getAdapter().getView(p31, null, lv); // 张三's picture on the way
        // Reuses the row built for 张三 (whose picture request may still be in flight) for the blank
        // patient; after settle it must match a row built fresh for that patient, so no late text
        // or picture from 张三 lands in it.
        lv.getAdapter().getView(1 - p31, row, lv);
        settle();
        int[] texts = {R.id.wait_patient_name_tv, R.id.date_tv, R.id.phone_tv};
        for (int id : texts) assertEquals(MyServicesActivityTest.text(fresh, id), MyServicesActivityTest.text(row, id));
        assertEquals("", MyServicesActivityTest.text(row, R.id.wait_patient_name_tv));
        for (int id : new int[]{R.id.wait_patient_icon_iv, R.id.status_iv}) {
            assertEquals(MyServicesActivityTest.pic(fresh, id), MyServicesActivityTest.pic(row, id));
        }
        // An unchanged thread count shows the requests started here left no extra Volley threads
        // behind.
        assertEquals(threads, volleyThreads());
        // With no consult type, the confirm dialog asks for a video call.
        assertTrue(shadowOf(clickRow(a, "")).getMessage().toString().endsWith("进行视频通话吗？"));
    }

    @Test
    public void callRepliesGiveTheirMessageOtherCodesCloseSilentlyIncomingIsRefused() {
        int p31 = join(P31);
        HouzhenbingrenActivity a = open(1);
        String[] messages = {"呼叫请求已取消", "对方不在线", "对方正忙，请稍后再呼叫", "对方拒绝了通话请求", "呼叫超时，对方无应答", "网络断开，通话结束"};
        // Codes 100101 to 100106 map, in order, to the six messages; each round makes a new call
        // so each event-2 reply closes its own wait dialog.
        for (int i = 0; i < messages.length; i++) {
            Dialog wait = call(a, "张三");
            peer(2, p31, 100101 + i, 0);
            assertEquals(messages[i], toast());
            assertFalse(wait.isShowing());
        }
        Dialog wait = call(a, "张三");
        int toasts = ShadowToast.shownToastCount();
        // Code 5 is outside that range, so the wait dialog closes with no toast.
        peer(2, p31, 5, 0);
        assertFalse(wait.isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // An event 1 from the patient is answered with event 2 and code 100104, and no session is
        // set up.
        peer(1, p31, 0, 0);
        assertEquals(2, lastSent().eventType);
        assertEquals(p31, lastSent().userId);
        assertEquals(100104, lastSent().errorCode);
        assertNull(BussinessCenter.sessionItem);
    }

    @Test
    public void callStartOpensVideoChatForClickedRowHangUpEndsItAndCallEndToasts() {
        int p31 = join(P31);
        int p33 = join(P33);
        HouzhenbingrenActivity a = open(2);
        // Declining 张三 first means the call below is not to the first row, so the chat must follow
        // the clicked row.
        press(clickRow(a, "张三"), DialogInterface.BUTTON_NEGATIVE);
        Dialog wait = call(a, "王芳");
        // Event 3 with param 5 closes the wait dialog and starts the chat screen; the chat below
        // shows a video call with a 20:00 countdown.
        peer(3, p33, 0, 5);
        assertFalse(wait.isShowing());
        Intent intent = waitForStart(VideoChatActivity.class);

        VideoChatActivity chat = start(VideoChatActivity.class, intent);
        assertEquals("王芳", text(chat, R.id.name_tv));
        assertEquals("视频就诊", text(chat, R.id.type_tv));
        assertEquals("2026-12-17 15:30:00", text(chat, R.id.start_time_tv));
        assertEquals("20:00", text(chat, R.id.time_tv));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.video_fyt).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One idle second counts the timer down from 20:00 to 19:59.
        assertEquals("19:59", text(chat, R.id.time_tv));
        // Hanging up sends event 4 to the same patient and finishes the chat.
        click(chat, R.id.hang_up_btn);
        assertEquals(4, lastSent().eventType);
        assertEquals(p33, lastSent().userId);
        assertTrue(chat.isFinishing());

        peer(4, p33, 0, 0);
        assertEquals("用户会话取消", toast());
        // the waiting room still follows the room after the call
        sdk.userLeaveRoom(7, p31);
        waitForRows(a, 1);
    }

    @Test
    public void voiceCallShowsNoVideoAreaAndEndsWhenTimeIsUp() {
        int p31 = join(P31);
        HouzhenbingrenActivity a = open(1);
        call(a, "张三");
        // Param 0 leads to a voice chat: the video area is gone, and the countdown starts at
        // 15:00, that is 900 seconds.
        peer(3, p31, 0, 0);
        VideoChatActivity chat = start(VideoChatActivity.class, waitForStart(VideoChatActivity.class));
        assertEquals(View.GONE, chat.findViewById(R.id.video_fyt).getVisibility());
        assertEquals("15:00", text(chat, R.id.time_tv));
        // After 880 seconds, 20 remain and the chat is still open; the further 60 pass the
        // 900-second mark, so it sends event 4 and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(880));
        assertFalse(chat.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(4, lastSent().eventType);
        assertEquals(p31, lastSent().userId);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void closedLinkClosesScreenAndLeavingReleasesSdk() {
        int p31 = join(P31);
        HouzhenbingrenActivity a = open(1);
        // A closed link toasts and finishes the waiting room.
        sdk.linkClose(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络连接关闭", toast());
        assertTrue(a.isFinishing());
        destroy(0);

        HouzhenbingrenActivity b = open(1);
        // The back button finishes the second screen; destroy(1) targets it because it was the
        // second controller opened.
        click(b, R.id.back_iv);
        assertTrue(b.isFinishing());
        destroy(1);
        // After the screen is destroyed, the SDK reports no online users.
        assertEquals(0, sdk.GetOnlineUser().length);
        peer(1, p31, 0, 0);   // a call after leaving reaches no screen
        assertTrue(sdk.getSentCalls().isEmpty());
    }
}
