/*
 * Robolectric tests of the prescribing screens against the server and the LitePal database.
 * PrescribeActivity fills the local DrugInfo table with the drug catalogue; PrescribeListActivity
 * lists, deletes and commits one registration's items of one prescription type;
 * AddPrescribeActivity posts a new item; SearchDrugListActivity searches the stored catalogue.
 * Screens get the extras the tests pass (registration 1004, patient 31), and results between
 * screens are handed back through Robolectric's shadows. Delete dialogs are answered through
 * ShadowAlertDialog, with the main looper idled around each tap.
 */
package com.sellalor.pocketdoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.sellalor.pocketdoctor.AppTest;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.model.DrugInfo;
import com.sellalor.pocketdoctor.model.MedicineInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Prescribing: the drug list, a registration's prescription list, adding, deleting, committing, and the drug search. */
public class PrescribeTest extends AppTest {
    /**
     * Both the title extra and the type; it is also part of the prefs key under which a committed
     * order id is kept.
     */
    private static final String WESTERN = "西药处方";

    @Test
    public void firstVisitStoresDrugListLaterVisitsDoNotAskAndButtonsOpenTheList() {
        signIn();
        PrescribeActivity p = openPrescribe();
        // The first visit stores three drugs; the count stays three after a second visit settles,
        // so nothing is stored twice.
        waitFor(() -> localDrugs() == 3);
        openPrescribe();
        settle();
        assertEquals(3, localDrugs());

        // Each type button opens the list with its title plus the registration and patient ids
        // passed on.
        click(p, R.id.chinese_medificine_btn);
        Intent it = next();
        assertEquals(PrescribeListActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("中药处方", it.getStringExtra("TITLE"));
        assertEquals("1004", it.getStringExtra("REGID"));
        assertEquals("31", it.getStringExtra("patientId"));
        click(p, R.id.western_medicine_btn);
        assertEquals(WESTERN, next().getStringExtra("TITLE"));
    }

    @Test
    public void drugListRefusedByServerStoresNothing_theNextVisitAsksAgain() {
        openPrescribe(); // not signed in: the server does not know the token
        // The refused download shows a toast and leaves the local table empty.
        waitForToast("获取药品信息失败!");
        assertEquals(0, localDrugs());
        signIn();
        openPrescribe();
        waitFor(() -> localDrugs() == 3);
    }

    @Test
    public void listShowsItemsOfThatRegistrationAndType() {
        signIn();
        PrescribeListActivity west = openList(WESTERN);
        // Only registration 1004's single western item is listed; the Chinese list for the same
        // registration is empty.
        waitFor(() -> list(west).getCount() == 1);
        assertEquals("阿莫西林胶囊", ((MedicineInfo) list(west).getItemAtPosition(0)).getMedicineName());
        assertEquals(WESTERN, text(west, R.id.title_tv));
        PrescribeListActivity chinese = openList("中药处方");
        settle();
        assertEquals(0, list(chinese).getCount());
    }

    @Test
    public void newPrescriptionIsSavedListedAndCanBeDeletedAtOnce() throws Exception {
        signIn();
        PrescribeListActivity listScreen = openList(WESTERN);
        waitFor(() -> list(listScreen).getCount() == 1);
        click(listScreen, R.id.prescribe_add_tv);
        Intent addIntent = next();
        assertEquals(WESTERN, addIntent.getStringExtra("DRUG_TYPE"));
        AddPrescribeActivity add = start(AddPrescribeActivity.class, addIntent);
        int[] fields = {R.id.drug_name_edtv, R.id.drug_size_edtv, R.id.drug_dose_edtv, R.id.drug_unit_edtv,
                R.id.drug_frequency_edtv, R.id.drug_total_edtv, R.id.drug_way_edtv};
        String[] messages = {"请输入药品名称！", "请输入用药规格！", "请输入用药剂量！", "请输入用药单位！",
                "请输入用药频率！", "请输入用药总量！", "请输入给药途径！"};
        // Each confirm names the first empty field in form order, and typing "x" plus the index
        // fills the field just reported.
        for (int i = 0; i < fields.length; i++) {
            click(add, R.id.drug_confirm_btn);
            assertEquals(messages[i], toast());
            type(add, fields[i], "x" + i);
        }
        settle();
        // None of the refused confirms reached the server: it still has its one item.
        assertEquals(1, server.state().getJSONArray("items").length());
        type(add, R.id.drug_desc_edtv, "睡前");
        click(add, R.id.drug_confirm_btn);
        waitFor(add::isFinishing);
        assertEquals("保存成功", toast());
        JSONObject saved = server.state().getJSONArray("items").getJSONObject(1);
        assertEquals("x0", saved.getString("drugName"));
        // The total field, typed as "x5", is saved as drugCount.
        assertEquals("x5", saved.getString("drugCount"));
        assertEquals("1004", saved.getString("regId"));

        // Hands the add screen's result back to the list screen, which appends the new item.
        shadowOf(listScreen).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        MedicineInfo listed = (MedicineInfo) list(listScreen).getItemAtPosition(1);
        assertEquals("x0", listed.getMedicineName());
        // The listed usage shows the dose field's text, and the description comes from the
        // optional field.
        assertEquals("x2", listed.getMedicineUsage());
        assertEquals("睡前", listed.getMedicineDesc());

        // Deleting the new row leaves only the original record 701 on the server.
        deleteRow(listScreen, 1);
        confirm(true);
        waitFor(() -> list(listScreen).getCount() == 1);
        assertEquals(1, server.state().getJSONArray("items").length());
        assertEquals("701", server.state().getJSONArray("items").getJSONObject(0).getString("recordId"));
    }

    @Test
    public void deleteAsksFirstAndOnlyConfirmedRemovesAtServerAndList() throws Exception {
        signIn();
        PrescribeListActivity listScreen = openList(WESTERN);
        waitFor(() -> list(listScreen).getCount() == 1);
        deleteRow(listScreen, 0);
        // The first tap only opens a confirmation dialog.
        assertEquals("确定要删除这条药品吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancelling keeps the row and the server's item.
        confirm(false);
        settle();
        assertEquals(1, list(listScreen).getCount());
        assertEquals(1, server.state().getJSONArray("items").length());
        deleteRow(listScreen, 0);
        confirm(true);
        waitFor(() -> list(listScreen).getCount() == 0);
        assertEquals(0, server.state().getJSONArray("items").length());
    }

    @Test
    public void twoDeletesConfirmedBeforeTheServerAnswersRemoveBothRows() throws Exception {
        // Copies the first item as a second record, 702, so two rows can be deleted.
        server.state().getJSONArray("items").put(new JSONObject(server.state().getJSONArray("items").getJSONObject(0).toString())
                .put("recordId", "702").put("drugName", "布洛芬"));
        signIn();
        PrescribeListActivity listScreen = openList(WESTERN);
        waitFor(() -> list(listScreen).getCount() == 2);
        synchronized (server) { // the server answers neither delete until both are sent
            deleteRow(listScreen, 0);
            confirm(true);
            deleteRow(listScreen, 1);
            confirm(true);
        }
        // After the pending work has run, both rows stay gone, so neither answer restores a row.
        waitFor(() -> list(listScreen).getCount() == 0);
        settle();
        assertEquals(0, list(listScreen).getCount());
        assertEquals(0, server.state().getJSONArray("items").length());
    }

    @Test
    public void commitStoresOrderAndReopenedListIsLocked() throws Exception {
        signIn();
        PrescribeListActivity listScreen = openList(WESTERN);
        waitFor(() -> list(listScreen).getCount() == 1);
        // Committing finishes the screen, creates one order for patient 31 and stores its id in
        // prefs under the regId plus type, e.g. "1004西药处方".
        click(listScreen, R.id.btn_commit_prescribe);
        waitFor(listScreen::isFinishing);
        JSONArray orders = server.state().getJSONArray("orders");
        assertEquals(1, orders.length());
        assertEquals(orders.getJSONObject(0).getString("orderId"), prefs().getString("1004" + WESTERN, ""));
        assertEquals("31", orders.getJSONObject(0).getString("userId"));

        PrescribeListActivity again = openList(WESTERN);
        waitFor(() -> list(again).getCount() == 1);
        // Reopened, the committed list and its commit button are disabled.
        assertFalse(list(again).isEnabled());
        assertFalse(again.findViewById(R.id.btn_commit_prescribe).isEnabled());
        // Clicking commit again only shows the already-submitted toast and creates no second
        // order.
        click(again, R.id.btn_commit_prescribe);
        assertEquals("您已经提交过该处方！", toast());
        ShadowAlertDialog.reset();
        // The delete icon no longer opens a dialog.
        deleteRow(again, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        settle();
        assertEquals(1, server.state().getJSONArray("orders").length());
        // The Chinese list uses a different prefs key, so its commit button stays enabled.
        assertTrue(openList("中药处方").findViewById(R.id.btn_commit_prescribe).isEnabled());
    }

    @Test
    public void pickedDrugFillsTheAddFormAndIsSavedUnderItsOwnId() throws Exception {
        signIn();
        openPrescribe();
        waitFor(() -> localDrugs() == 3);
        // The intent gives DRUG_ID 1004; the picked drug's own id must replace it when saving.
        AddPrescribeActivity add = start(AddPrescribeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddPrescribeActivity.class).putExtra("DRUG_TYPE", WESTERN).putExtra("DRUG_ID", "1004"));
        click(add, R.id.drug_name_edtv);
        Intent searchIntent = next();
        SearchDrugListActivity search = start(SearchDrugListActivity.class, searchIntent);
        // The term matches one of the three stored drugs.
        type(search, R.id.search_drug_name_edtv, "糖浆");
        click(search, R.id.search_drug_btn);
        ListView lv = (ListView) search.findViewById(R.id.search_drug_info_lv);
        assertEquals(1, lv.getCount());
        lv.performItemClick(null, 0, 0);
        // Going back after the tap returns the chosen drug as the search screen's result.
        search.onBackPressed();
        shadowOf(add).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The form is filled from the picked drug's name, size, dose, unit and total.
        assertEquals("小儿止咳糖浆", text(add, R.id.drug_name_edtv));
        assertEquals("瓶", text(add, R.id.drug_size_edtv));
        assertEquals("10ml", text(add, R.id.drug_dose_edtv));
        assertEquals("瓶", text(add, R.id.drug_unit_edtv));
        assertEquals("1", text(add, R.id.drug_total_edtv));

        type(add, R.id.drug_frequency_edtv, "一日三次");
        type(add, R.id.drug_way_edtv, "口服");
        click(add, R.id.drug_confirm_btn);
        waitFor(add::isFinishing);
        JSONObject saved = server.state().getJSONArray("items").getJSONObject(1);
        assertEquals("小儿止咳糖浆", saved.getString("drugName"));
        assertEquals("17952", saved.getString("drugId"));
        // Usage joins size, dose, unit, frequency and way with single spaces.
        assertEquals("瓶 10ml 瓶 一日三次 口服", saved.getString("usage"));
    }

    @Test
    public void searchNeedsATermMatchesPartOfNamesAndBackIconReturnsNothing() {
        signIn();
        openPrescribe();
        waitFor(() -> localDrugs() == 3);
        SearchDrugListActivity search = start(SearchDrugListActivity.class);
        ListView lv = (ListView) search.findViewById(R.id.search_drug_info_lv);
        // Searching with an empty term is refused with a toast.
        click(search, R.id.search_drug_btn);
        assertEquals("请输入搜索词语！", toast());
        // A single character matches part of a name.
        type(search, R.id.search_drug_name_edtv, "银");
        click(search, R.id.search_drug_btn);
        assertEquals(1, lv.getCount());
        assertEquals("金银花", ((DrugInfo) lv.getItemAtPosition(0)).getDrugName());
        type(search, R.id.search_drug_name_edtv, "青霉素");
        click(search, R.id.search_drug_btn);
        assertEquals(0, lv.getCount());
        // The back icon finishes with RESULT_CANCELED and no result intent.
        click(search, R.id.back_iv);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertNull(shadowOf(search).getResultIntent());

        SearchDrugListActivity untouched = start(SearchDrugListActivity.class);
        type(untouched, R.id.search_drug_name_edtv, "糖浆");
        click(untouched, R.id.search_drug_btn);
        untouched.onBackPressed(); // back without a tap: nothing chosen
        // A result intent is set, but it carries no drug.
        assertNull(shadowOf(untouched).getResultIntent().getSerializableExtra("SELECTDRUGINFO"));
    }

    private static PrescribeActivity openPrescribe() {
        return start(PrescribeActivity.class, new Intent(RuntimeEnvironment.getApplication(), PrescribeActivity.class)
                .putExtra("RegId", "1004").putExtra("patientId", "31"));
    }

    private static PrescribeListActivity openList(String title) {
        return start(PrescribeListActivity.class, new Intent(RuntimeEnvironment.getApplication(), PrescribeListActivity.class)
                .putExtra("TITLE", title).putExtra("REGID", "1004").putExtra("patientId", "31"));
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.prescribe_lv);
    }

    /**
     * Idles first so the list has laid out its rows, then again so the click's dialog is shown.
     */
    private static void deleteRow(Activity a, int i) {
        ListView lv = list(a);
        shadowOf(Looper.getMainLooper()).idle();
        lv.getChildAt(i).findViewById(R.id.drug_list_delete_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the most recent dialog and idles so the work its button starts runs.
     */
    private static void confirm(boolean yes) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int localDrugs() {
        // Counts rows in the local DrugInfo table with raw SQL; the cursor is closed before
        // returning.
        Cursor c = DataSupport.findBySQL("select count(*) from DrugInfo");
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
