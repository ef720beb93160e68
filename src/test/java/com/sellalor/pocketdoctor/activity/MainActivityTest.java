/*
 * Robolectric tests of the main screen's two tabs and of the profile screens reached from it, run
 * against the shared server object whose state() JSON the tests read and edit. Tests sign in,
 * start activities, click views by id, then check the next started intent, the last analytics
 * event, the last toast or the server's state. Portraits are compared through pic, which reduces
 * an image to its width and first pixel, so a server picture (48 px wide) is told apart from a
 * layout's default (32 px). Several tests compare volleyThreads before and after, so loading
 * pictures must leave no extra request threads behind.
 */
package com.sellalor.pocketdoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;
import com.tendcloud.tenddata.TCAgent;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics give decoded bitmaps real pixels, which pic reads to tell pictures apart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTest {

    /**
     * Fails with a NullPointerException if the click started nothing, because next() then returns
     * null, as the assertNull checks below rely on.
     */
    static void opens(Activity a, int id, Class<?> screen) {
        click(a, id);
        assertEquals(screen.getName(), next().getComponent().getClassName());
    }

    /** The portrait's width/first pixel: pictures the server sends are 48 px wide, the layouts' own 32. */
    private static String pic(Object o) {
        // Takes either an activity, searched from its decor view, or a single list row, so screens
        // and rows share one check.
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        Bitmap b = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.portait_iv)).getDrawable()).getBitmap();
        // Example: a 48-px picture whose first pixel is opaque red gives "48/ffff0000"; the colour
        // is ARGB hex without leading zeros.
        return b.getWidth() + "/" + Integer.toHexString(b.getPixel(0, 0));
    }

    private static String lastEvent() {
        // Events are read in recording order, so the last one is what the previous click logged;
        // this throws if nothing was recorded.
        return TCAgent.getEvents().get(TCAgent.getEvents().size() - 1);
    }

    @Test
    public void tabsSwitchTheContent() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.mine_tv);
        // The home tiles and the mine tab's settings row are never both present, so each tab
        // replaces the content rather than adding to it.
        assertTrue(main.findViewById(R.id.hospital_room_ryt) == null && main.findViewById(R.id.settings_ryt) != null);
        click(main, R.id.home_tv);
        assertTrue(main.findViewById(R.id.hospital_room_ryt) != null && main.findViewById(R.id.settings_ryt) == null);
    }

    @Test
    public void homeTilesRecordTheirEventAndOpenTheirScreen_paibanIsInDevelopment() {
        MainActivity main = start(MainActivity.class);
        // Flat triples of tile id, expected screen and expected event name, walked three at a time
        // below.
        Object[] tiles = {R.id.hospital_room_ryt, HouzhenbingrenActivity.class, "进入诊室", R.id.service_ryt,
                MyServicesActivity.class, "我的服务", R.id.service_setting_ryt, ServiceSettingActivity.class, "服务设置",
                R.id.record_ryt, KanzhenjiluActivity.class, "看诊记录"};
        for (int i = 0; i < tiles.length; i += 3) {
            opens(main, (Integer) tiles[i], (Class<?>) tiles[i + 1]);
            assertEquals(tiles[i + 2], lastEvent());
        }
        // The scheduling tile opens no screen: its event and the in-development toast are checked
        // as one joined string, and next() must be null.
        click(main, R.id.paiban_ryt);
        assertEquals("排班" + "开发中", lastEvent() + toast());
        assertNull(next());
    }

    @Test
    public void mineTabShowsProfileOpensItsScreensAndLogsOut() {
        signIn();
        // Counted after sign-in, so only threads the main screen starts could change it.
        long threads = volleyThreads();
        MainActivity main = start(MainActivity.class);
        click(main, R.id.mine_tv);
        assertEquals("李明 01", text(main, R.id.username_tv) + " " + text(main, R.id.position_tv));
        // The portrait counts as loaded once it is 48 px wide, meaning the server's picture
        // replaced the layout's 32-px default.
        waitFor(() -> pic(main).startsWith("48/"));
        assertEquals(threads, volleyThreads());
        opens(main, R.id.settings_ryt, SettingsActivity.class);
        opens(main, R.id.my_code_ryt, MyCodeActivity.class);
        opens(main, R.id.account_balance_ryt, AccountBalanceActivity.class);
        opens(main, R.id.mine_lyt, MineActivity.class);
        click(main, R.id.my_info_lyt);
        assertEquals("开发中", toast());
        assertNull(next());
        // Logging out opens login, removes the stored user id, empties the push alias and finishes
        // the main screen.
        opens(main, R.id.login_out_btn, LoginActivity.class);
        assertFalse(prefs().contains("userId"));
        assertEquals("", JPushInterface.getAlias());
        assertTrue(main.isFinishing());
    }

    @Test
    public void mineActivityShowsProfileAndOpensSynopsisAndPortrait_backAndBackKeyOpenMain() throws Exception {
        // The splash screen must lead to login before the test signs in.
        start(SplashActivity.class);
        waitForStart(LoginActivity.class);
        signIn();
        long threads = volleyThreads();
        MineActivity mine = start(MineActivity.class);
        JSONObject d = server.state().getJSONObject("doctor");
        int[] ids = {R.id.name_tv, R.id.gender_tv, R.id.dept_tv, R.id.position_tv, R.id.synopsis_tv, R.id.specialties_tv};
        String shown = "";
        for (int id : ids) {
            // Fields are joined with "|" so a failing assertion shows which field differs;
            // synopsis and specialties are compared with the server's doctor record, not literals.
            shown += text(mine, id) + "|";
        }
        assertEquals("李明|01|儿科|01|" + d.getString("synopsis") + "|" + d.getString("specialties") + "|", shown);
        waitFor(() -> pic(mine).startsWith("48/"));
        opens(mine, R.id.synopsis_ryt, SynopsisActivity.class);
        opens(mine, R.id.portait_ryt, PortaitActivity.class);
        opens(mine, R.id.back_iv, MainActivity.class);
        assertTrue(mine.isFinishing());
        // The back key on a fresh profile screen must also start the main screen, like the back
        // icon did.
        start(MineActivity.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(threads, volleyThreads());
        assertEquals(d.getString("synopsis"), text(start(SynopsisActivity.class), R.id.synopsis_tv));
    }

    @Test
    public void chosenPictureIsPostedAndShownHereInMineTabAndMineActivity() throws Exception {
        signIn();
        PortaitActivity p = start(PortaitActivity.class);
        waitFor(() -> pic(p).startsWith("48/"));
        click(p, R.id.choose_btn);
        // The choose button starts a content picker for a result; the test answers it itself with
        // a file URI.
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = new File(p.getCacheDir(), "me.png");
        // A 20×10 solid red PNG: width 20 differs from both 48 and 32, so every screen showing it
        // reads "20/ffff0000".
        Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        picture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForToast("头像设置成功");
        assertEquals("20/ffff0000", pic(p));
        // The main screen's mine tab and the profile screen must both show the uploaded picture,
        // so the server stored it and each screen loads it again.
        MainActivity main = start(MainActivity.class);
        click(main, R.id.mine_tv);
        waitFor(() -> pic(main).equals("20/ffff0000"));
        MineActivity mine = start(MineActivity.class);
        waitFor(() -> pic(mine).equals("20/ffff0000"));
    }

    @Test
    public void myCodeIsAQrCodeOfTheInviteCode() throws Exception {
        signIn();
        ImageView code = (ImageView) start(MyCodeActivity.class).findViewById(R.id.code_iv);
        Bitmap b = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // The QR image is read back as ARGB pixels and decoded with ZXing; the text must equal the
        // doctor's invite code.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        assertEquals("KM7Q2X", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void certificationShowsNameGenderAndTitle_itsEditSavesTheNameShownThereAndInMineTab_anEmptyNameIsRefused() throws Exception {
        signIn();
        CertificationInfoActivity c = start(CertificationInfoActivity.class);
        assertEquals("主治医师", text(c, R.id.doctor_title_tv));
        assertEquals("李明", text(c, R.id.doctor_name_tv));
        assertEquals("01", text(c, R.id.doctor_sex_tv));
        click(c, R.id.user_info_edit_tv);
        Intent edit = shadowOf(c).getNextStartedActivityForResult().intent;
        ChangeUserInfoActivity e = start(ChangeUserInfoActivity.class, edit);
        // A name of a single space counts as empty and is refused with a toast.
        type(e, R.id.name_et, " ");
        click(e, R.id.save_tv);
        assertEquals("姓名不能为空", toast());
        type(e, R.id.name_et, "王医生");
        click(e, R.id.female_rb);
        click(e, R.id.save_tv);
        waitFor(() -> e.isFinishing());
        assertEquals("02", server.state().getJSONObject("doctor").getString("gender"));
        // Robolectric does not run the started edit screen, so its result code and intent are
        // passed back to the certification screen by hand.
        shadowOf(c).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        assertEquals("王医生", text(c, R.id.doctor_name_tv));
        assertEquals("02", text(c, R.id.doctor_sex_tv));
        MainActivity main = start(MainActivity.class);
        click(main, R.id.mine_tv);
        assertEquals("王医生", text(main, R.id.username_tv));
    }

    @Test
    public void patientsShowTheNameOrElseThePhone_andPortraits() {
        signIn();
        ListView list = (ListView) start(PatientActivity.class).findViewById(R.id.listview);
        // Waits for three laid-out rows, then for each row's portrait to load to 48 px.
        waitFor(() -> list.getChildCount() == 3);
        String shown = "";
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            waitFor(() -> pic(row).startsWith("48/"));
            shown += ((TextView) row.findViewById(R.id.name_tv)).getText() + "|";
        }
        // The second patient has no name, so that row shows the phone number instead.
        assertEquals("张三|13900000032|王芳|", shown);
    }

    @Test
    public void aReusedPatientRowShowsNoOtherPatientsPortrait_andTheRowsStartNoQueueOfTheirOwn() throws Exception {
        // The second patient loses its portrait, so its row keeps the layout default and differs
        // from the first row's picture.
        server.state().getJSONArray("patients").getJSONObject(1).remove("portait");
        signIn();
        long threads = volleyThreads();
        ListView list = (ListView) start(PatientActivity.class).findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 3);
        View row = list.getChildAt(0);
        waitFor(() -> pic(row).startsWith("48/"));
        String first = pic(row);
        // Models row recycling: a new view is bound to position 0 and then rebound to 2, while the
        // first row's view is rebound to the portrait-less patient.
        View late = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(2, late, list);
        list.getAdapter().getView(1, row, list);
        settle();
        // The reused row must no longer show the first patient's picture.
        assertNotEquals(first, pic(row));
        // The late view must settle on a server picture other than the first row's, not on the
        // load requested for its earlier position.
        waitFor(() -> pic(late).startsWith("48/") && !pic(late).equals(first));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void staleTokenSendsTheDoctorToLoginWithUserIdEmptied() {
        signIn();
        // An overwritten token makes the server refuse the patient list's request; the screen must
        // then go to login and leave userId stored as empty, not removed.
        prefs().edit().putString("accessToken", "stale").commit();
        start(PatientActivity.class);
        waitForStart(LoginActivity.class);
        assertEquals("", prefs().getString("userId", null));
    }
}
