/*
 * Drives the account screens against the backend server started by AppTest. Each test signs in
 * through the login screen, starts an activity with Robolectric, waits on the main looper for
 * Volley's replies, and checks texts, toasts and the next started intent. Tests edit the backend's
 * state JSON to steer later loads, and they set http.proxyPort to 9 to make the next requests
 * fail, restoring the server's port when loads must work again. Screens that must reload on return
 * are built with an ActivityController so their lifecycle can be replayed.
 */
package com.sellalor.pocketdoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Account, income and withdrawal screens against the backend stand-in. */
public class AccountTest extends AppTest {

    @Test
    public void accountBalanceShowsTheAmountInBothFields() {
        signIn();
        AccountBalanceActivity a = start(AccountBalanceActivity.class);
        // Only the first field is waited for and the second is checked at once, so the same reply
        // must fill both.
        waitFor(() -> text(a, R.id.account_balance_tv).equals("980"));
        assertEquals("980", text(a, R.id.account_to_money_tv));
    }

    @Test
    public void yuejichaxunShowsAmountsReloadsOnReturnAndOpensIncomeAndWithdrawal() throws Exception {
        signIn();
        // The controller is kept so the screen can later be paused and resumed, as when the doctor
        // leaves and comes back.
        ActivityController<YuejichaxunActivity> c = Robolectric.buildActivity(YuejichaxunActivity.class).setup();
        YuejichaxunActivity y = c.get();
        // 860 and 120 are the seed account's amounts, shown with 元 appended.
        waitFor(() -> text(y, R.id.amount1_tv).equals("860元"));
        assertEquals("120元", text(y, R.id.amount2_tv));
        click(y, R.id.amount_tv);
        Intent amount = next();
        assertEquals(AmountActivity.class.getName(), amount.getComponent().getClassName());
        assertEquals("301", amount.getStringExtra("acctId"));
        click(y, R.id.get_btn);
        Intent get = next();
        assertEquals(GetMoneyActivity.class.getName(), get.getComponent().getClassName());
        assertEquals("301", get.getStringExtra("acctId"));
        // The amount travels as a double extra. A delta of 0 demands exactly 860.0, and the
        // default -1 would mean the extra was missing.
        assertEquals(860.0, get.getDoubleExtra("extractableAmount", -1), 0);

        server.state().getJSONObject("account").put("extractableAmount", 500);
        // Replaying the lifecycle from pause to resume must reload the account, so the changed
        // amount 500 shows up.
        c.pause().stop().restart().start().resume();
        waitFor(() -> text(y, R.id.amount1_tv).equals("500元"));
        // This lets the reload finish before the network is cut, so a late reply cannot hide the
        // failure below.
        settle();

        System.setProperty("http.proxyPort", "9"); // the next load fails: no dialog may be left blocking the screen
        c.pause().stop().restart().start().resume();
        waitForToast(y.getString(R.string.network_error_tips));
        settle();
        // Every dialog shown during the test, including any loading dialog, must be closed after
        // the failed load.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
        YuejichaxunActivity unknown = start(YuejichaxunActivity.class); // its first load fails: no account known
        settle();
        // With no account loaded, the income screen is still opened from this click, whatever
        // extras the intent carries.
        click(unknown, R.id.amount_tv);
        click(start(AmountActivity.class, next()), R.id.tab2_tv); // withdrawal records open without a crash
        settle();
    }

    @Test
    public void amountTabsListIncomesColouredWhenSettledAndCashApplications() {
        signIn();
        AmountActivity a = start(AmountActivity.class, new Intent(RuntimeEnvironment.getApplication(), AmountActivity.class).putExtra("acctId", "301"));
        ListView incomes = (ListView) a.findViewById(R.id.amount_tab1_lv);
        waitFor(() -> incomes.getAdapter().getCount() == 3);
        View settled = row(incomes, 0);
        // The first row joins its title, date and amount, and its amount is 30.
        assertEquals("图文咨询 2026-12-01 11:50 30", text(settled, R.id.title_tv) + " " + text(settled, R.id.date_tv) + " " + text(settled, R.id.amount_tv));
        // Row 0 is settled and takes text_color1, while row 2 stays black, so the colour depends
        // on each record's settlement.
        assertEquals(a.getResources().getColor(R.color.text_color1), ((TextView) settled.findViewById(R.id.amount_tv)).getCurrentTextColor());
        assertEquals(a.getResources().getColor(R.color.black), ((TextView) row(incomes, 2).findViewById(R.id.amount_tv)).getCurrentTextColor());

        click(a, R.id.tab2_tv);
        ListView cash = (ListView) a.findViewById(R.id.amount_tab2_lv);
        // The cash tab loads its own list, one seed application, only after the tab is chosen.
        waitFor(() -> cash.getAdapter().getCount() == 1);
        assertEquals("200元 已打款", text(row(cash, 0), R.id.amount_tv) + " " + text(row(cash, 0), R.id.status_tv));
    }

    @Test
    public void amountTabsLeftBeforeTheServerFailsDoNotCrashAndTheShownTabSaysSo() {
        signIn();
        AmountActivity a;
        // Opening the screen, switching tabs twice and removing both lists all happen while the
        // server object is locked. The backend answers only after the lock is released, so every
        // load finds its list missing.
        synchronized (server) { // the stand-in fails only once the doctor has left both tabs
            a = start(AmountActivity.class, new Intent(RuntimeEnvironment.getApplication(), AmountActivity.class).putExtra("acctId", "301"));
            click(a, R.id.tab2_tv);
            click(a, R.id.tab1_tv);
            server.state().remove("incomes");
            server.state().remove("cashApplications");
        }
        // The doctor ended on the income tab, so that shown tab reports the failure.
        waitForToast(a.getString(R.string.network_error_tips));
        settle();
        // Failed replies for the hidden tab must neither crash nor close the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void yuejichaxunDetailShowsTitleAndRecordsOfThisMonthAndItsTypeOnlyAndRefreshStopsSpinner() throws Exception {
        signIn();
        JSONArray incomes = server.state().getJSONArray("incomes");
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        for (int i = 0; i < incomes.length(); i++) { // the seed's records, moved to this month
            // substring(7) drops the first seven characters, yyyy-MM, and keeps the dash, day and
            // time, which are then prefixed with the current year and month.
            incomes.getJSONObject(i).put("created", month + incomes.getJSONObject(i).getString("created").substring(7));
        }
        // A copy of the first record stays dated in an old month. It must never be listed, so the
        // all-types case still expects three rows.
        incomes.put(new JSONObject(incomes.getJSONObject(0).toString()).put("created", "2015-09-22 10:00"));
        // Each case holds the type extra, the expected title, and, for a single type, the expected
        // name and fee of its one row. A null type lists every type.
        String[][] cases = {{null, "全部", "3"}, {"msgConsult", "在线咨询", "张三 30"}, {"videoConsult", "视频咨询", "张三 80"},
                {"phoneConsult", "电话咨询", "13900000032 50"}};
        for (String[] t : cases) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), YuejichaxunDetailActivity.class).putExtra("type", t[0]);
            YuejichaxunDetailActivity d = start(YuejichaxunDetailActivity.class, i);
            ListView list = (ListView) d.findViewById(R.id.listview);
            // t is effectively final within each loop pass, so the lambda reads this case's type.
            waitFor(() -> list.getAdapter().getCount() == (t[0] == null ? 3 : 1));
            assertEquals(t[1], text(d, R.id.title_tv));
            if (t[0] != null) {
                assertEquals(t[2], text(row(list, 0), R.id.name_tv) + " " + text(row(list, 0), R.id.fee_tv));
            }
            SwipeRefreshLayout srl = (SwipeRefreshLayout) d.findViewById(R.id.srlyt);
            srl.setRefreshing(true);
            d.onRefresh(); // what the layout calls when the doctor pulls
            // This is checked right after onRefresh with no waiting, so the screen must stop the
            // spinner before onRefresh returns.
            assertFalse(srl.isRefreshing());
        }
    }

    @Test
    public void getMoneyListsCardsAndNewCardAndHandsAGoodAmountToThePasswordScreen() {
        signIn();
        GetMoneyActivity g = getMoney();
        Spinner sp = spinner(g);
        // There are two entries: the one saved card, and last, the entry that opens the new-card
        // screen.
        assertEquals(2, sp.getAdapter().getCount());
        assertEquals("6222020000001234", sp.getAdapter().getItem(0));
        assertEquals("使用新卡", sp.getAdapter().getItem(1));
        // 860 equals the extractable amount and is accepted; only amounts above it are refused.
        type(g, R.id.amount_et, "860");
        click(g, R.id.enter_btn);
        Intent check = next();
        assertEquals(CheckBankCardPwdActivity.class.getName(), check.getComponent().getClassName());
        // codeId follows the chosen card: 601 for the saved card here, and 900 for the card added
        // in a later test.
        assertEquals("601 860 301", check.getStringExtra("codeId") + " " + check.getStringExtra("amount") + " " + check.getStringExtra("acctId"));
        assertTrue(g.isFinishing());
    }

    @Test
    public void getMoneyChecksCardThenEmptyZeroAndTooLargeAmountInOrder() {
        signIn();
        // The network is cut before the screen opens, so its card list never loads.
        System.setProperty("http.proxyPort", "9"); // the card list cannot load
        GetMoneyActivity none = getMoneyStarted();
        waitForToast(none.getString(R.string.network_error_tips));
        click(none, R.id.enter_btn);
        // With no card, the card check fails first, before the empty amount is looked at.
        assertEquals("卡号不能为空", toast());

        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        GetMoneyActivity g = getMoney();
        // The checks run in this order: empty input and a lone dot both count as no amount, 0 is
        // refused, and 860.5 is over 860 by 0.5.
        String[][] cases = {{"", "请输入提现金额"}, {".", "请输入提现金额"}, {"0", "提现金额不能为0"}, {"860.5", "提现金额大于可提现金额"}};
        for (String[] t : cases) {
            type(g, R.id.amount_et, t[0]);
            click(g, R.id.enter_btn);
            assertEquals(t[1], toast());
        }
        assertEquals(null, next());
        // Each refusal leaves the screen open, with no password screen started.
        assertFalse(g.isFinishing());
    }

    @Test
    public void getMoneyListsAndPreselectsTheCardSavedInNewCard() {
        signIn();
        GetMoneyActivity g = getMoney();
        Spinner sp = spinner(g);
        // Index 1 is now the new-card entry, and choosing it must start the new-card screen for a
        // result.
        sp.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult req = shadowOf(g).getNextStartedActivityForResult();
        assertEquals(NewCardActivity.class.getName(), req.intent.getComponent().getClassName());
        // Request code 1001 is the code the amount screen must match when the result comes back.
        assertEquals(1001, req.requestCode);
        NewCardActivity n = start(NewCardActivity.class, req.intent);
        type(n, R.id.card_number_et, "6217000000005678");
        type(n, R.id.bank_branch_et, "建设银行");
        click(n, R.id.save_btn);
        waitFor(() -> n.isFinishing());
        // This hands the new-card screen's result code and intent back to the amount screen, as
        // Android would.
        shadowOf(g).receiveResult(req.intent, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
        // The list reloads with three entries: two cards and the new-card entry, and the card just
        // saved is the one selected.
        waitFor(() -> sp.getAdapter().getCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6217000000005678", sp.getSelectedItem());
        type(g, R.id.amount_et, "100");
        click(g, R.id.enter_btn);
        assertEquals("900", next().getStringExtra("codeId"));
    }

    @Test
    public void newCardRefusesEmptyNumberOrBranchAndReturnsTheSavedCard() throws Exception {
        signIn();
        NewCardActivity n = start(NewCardActivity.class);
        type(n, R.id.bank_branch_et, "建设银行");
        click(n, R.id.save_btn);
        assertEquals("卡号不能为空", toast());
        type(n, R.id.card_number_et, "6217000000005678");
        // A branch made of one space counts as empty.
        type(n, R.id.bank_branch_et, " ");
        click(n, R.id.save_btn);
        assertEquals("开户行不能为空", toast());
        settle();
        // Neither refusal sent anything, so the backend still has only its seed card.
        assertEquals(1, server.state().getJSONArray("cards").length());

        type(n, R.id.bank_branch_et, "建设银行");
        click(n, R.id.save_btn);
        waitFor(() -> n.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
        assertEquals("6217000000005678", shadowOf(n).getResultIntent().getStringExtra("cardNumber"));
        // The saved card is appended at index 1 with its branch.
        assertEquals("建设银行", server.state().getJSONArray("cards").getJSONObject(1).getString("bankBranch"));
    }

    @Test
    public void withdrawalWithTheRightPasswordShowsInRecordsAndMovesTheAmounts() {
        signIn();
        ActivityController<YuejichaxunActivity> c = Robolectric.buildActivity(YuejichaxunActivity.class).setup();
        YuejichaxunActivity y = c.get();
        waitFor(() -> text(y, R.id.amount1_tv).equals("860元"));
        click(y, R.id.get_btn);
        GetMoneyActivity g = start(GetMoneyActivity.class, next());
        // This waits for the card list so the enter button finds a card to use.
        waitFor(() -> spinner(g).getAdapter() != null);
        type(g, R.id.amount_et, "100");
        click(g, R.id.enter_btn);
        CheckBankCardPwdActivity p = start(CheckBankCardPwdActivity.class, next());
        // digits types into the focused box, so the first box must hold the focus.
        p.findViewById(R.id.pwd_1_et).requestFocus();
        digits(p, "123456");
        // Both taps land before the backend may answer. The later checks of 760, 220 and two
        // records show that only one withdrawal was applied.
        synchronized (server) { // the stand-in answers after the doctor's second tap
            tap(p, R.id.enter_btn);
            tap(p, R.id.enter_btn);
        }
        waitForToast("申请提现成功");
        assertTrue(p.isFinishing());

        // Returning to the account screen reloads it: 860 - 100 = 760 extractable, and 120 + 100 =
        // 220 in the second amount.
        c.pause().stop().restart().start().resume();
        waitFor(() -> text(y, R.id.amount1_tv).equals("760元"));
        assertEquals("220元", text(y, R.id.amount2_tv));
        click(y, R.id.amount_tv);
        AmountActivity a = start(AmountActivity.class, next());
        click(a, R.id.tab2_tv);
        ListView cash = (ListView) a.findViewById(R.id.amount_tab2_lv);
        waitFor(() -> cash.getAdapter().getCount() == 2);
        // The new application is appended after the seed one and is still being processed.
        assertEquals("100元 申请处理中", text(row(cash, 1), R.id.amount_tv) + " " + text(row(cash, 1), R.id.status_tv));
    }

    @Test
    public void passwordBoxesMoveFocusHandItBackDeleteLastAndCheckThePassword() {
        signIn();
        // The intent is built by hand with the access token that signIn saved in the sp_user
        // preferences.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CheckBankCardPwdActivity.class).putExtra("codeId", "601")
                .putExtra("amount", "100").putExtra("acctId", "301").putExtra("docId", "7")
                .putExtra("accessToken", prefs().getString("accessToken", ""));
        CheckBankCardPwdActivity p = start(CheckBankCardPwdActivity.class, i);
        p.findViewById(R.id.pwd_1_et).requestFocus();
        digits(p, "12");
        // Two digits fill boxes 1 and 2, and the focus moves on to box 3.
        assertEquals(R.id.pwd_3_et, focus(p).getId());
        p.findViewById(R.id.pwd_5_et).requestFocus(); // a box after an empty one
        // Focus placed on a box past the first empty one is handed back to box 3.
        assertEquals(R.id.pwd_3_et, focus(p).getId());
        digits(p, "3");
        // After typing 3, the focus is on box 4. Delete clears the last filled box, box 3, and
        // moves the focus back to it.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("12", text(p, R.id.pwd_1_et) + text(p, R.id.pwd_2_et) + text(p, R.id.pwd_3_et));
        assertEquals(R.id.pwd_3_et, focus(p).getId());

        digits(p, "9");
        click(p, R.id.enter_btn);
        // 9 lands in box 3, so only three boxes are filled. The toast is read at once, so this
        // refusal comes before any reply.
        assertEquals("请正确输入密码", toast());
        digits(p, "456");
        // 456 fills boxes 4 to 6 and gives 129456, which is not the 123456 that succeeds in the
        // withdrawal test, so the backend refuses it.
        click(p, R.id.enter_btn);
        waitForToast("密码不正确");
        assertFalse(p.isFinishing());
        // After the refusal the screen stays open, and the enter button can be used again.
        assertTrue(p.findViewById(R.id.enter_btn).isEnabled());
    }

    private static GetMoneyActivity getMoneyStarted() {
        // Starts the amount screen with account 301 and 860.0 extractable, without waiting for its
        // card list.
        return start(GetMoneyActivity.class, new Intent(RuntimeEnvironment.getApplication(), GetMoneyActivity.class)
                .putExtra("acctId", "301").putExtra("extractableAmount", 860.0));
    }

    private static GetMoneyActivity getMoney() {
        GetMoneyActivity g = getMoneyStarted();
        waitFor(() -> spinner(g).getAdapter() != null);
        return g;
    }

    private static Spinner spinner(Activity a) {
        return (Spinner) a.findViewById(R.id.spinner);
    }

    /** Types each digit into the box that has the focus, as the keyboard does. */
    private static void digits(Activity p, String s) {
        // The focus is looked up for each character, so typing follows the screen's own focus
        // moves.
        for (char ch : s.toCharArray()) {
            ((EditText) focus(p)).setText(String.valueOf(ch));
        }
    }

    /** A finger's tap, which a disabled button ignores. */
    private static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        // obtain takes (downTime, eventTime, action, x, y, metaState). A press and release at (1,
        // 1), inside the view, make one click.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // This runs the click that the release posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View focus(Activity a) {
        // Returns the focused view anywhere in the window, or null when nothing has focus.
        return a.getWindow().getDecorView().findFocus();
    }

    private static View row(ListView list, int i) {
        // Passing no convertView makes the adapter build a fresh row, so rows that are off screen
        // can be read too.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        // This is the View form of AppTest's text(Activity, int), used for list rows.
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
