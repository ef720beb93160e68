/*
 * Searches the local DrugInfo table for names that contain the typed text, lists the matches, and
 * returns the last tapped one to the caller. Tapping a row only stores it in curSelectInfo. The
 * result is set when system back is pressed and carries whatever is selected, which may be null.
 * The back icon calls finish() directly, so that path sets no result here.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.adapter.SearchDrugAdapter;
import com.sellalor.pocketdoctor.model.DrugInfo;
import com.sellalor.pocketdoctor.util.RayUtils;
import com.sellalor.pocketdoctor.view.CommonInterface;

import java.util.ArrayList;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * 搜索药品名称界面
 */
public class SearchDrugListActivity extends AppCompatActivity implements View.OnClickListener{

    private EditText nameEdit; // 药品名称输入框
    private ImageView searchBtn; // 搜索按钮
    private ListView searchLv;
    private SearchDrugAdapter adapter;
    private ArrayList<DrugInfo> mDrugInfos = new ArrayList<>();
    /**
     * Stays null until a row is tapped, and is returned as an extra even when it is null.
     */
    private DrugInfo curSelectInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_drug_list);
        // Opens or creates the LitePal database before searchDrug runs its query.
        Connector.getDatabase();

        initViews();
    }

    private void initViews() {
        findViewById(R.id.back_iv).setOnClickListener(this);

        nameEdit = (EditText)findViewById(R.id.search_drug_name_edtv);
        searchBtn = (ImageView) findViewById(R.id.search_drug_btn);
        searchBtn.setOnClickListener(this);
        searchLv = (ListView) findViewById(R.id.search_drug_info_lv);
        adapter = new SearchDrugAdapter(this, mDrugInfos, searchLv);
        adapter.setOnSelectDrugListener(new selectDrug());
        searchLv.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("SELECTDRUGINFO", curSelectInfo);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_iv:
                finish();
                break;
            case R.id.search_drug_btn:
                // Only fully empty text is rejected. Text made only of spaces still runs a search.
                if (nameEdit.getText().toString().isEmpty()) { // 搜索词语
                    RayUtils.showToastShort(this,"请输入搜索词语！");
                }
                else {
                    // 开始搜索
                    searchDrug();
                }
                break;
        }
    }

    private void searchDrug() {
        // Each search replaces the previous results; the server id and the fields the add screen shows are copied into them.
        mDrugInfos.clear();
        // The text is wrapped in %, so "amox" becomes "%amox%" and matches any name that contains
        // it. It is passed as a bind argument, but a % or _ typed into the text still acts as a
        // wildcard.
        String likePattern = "%"+nameEdit.getText().toString()+"%";
        Cursor cursor = DataSupport.findBySQL("select * from DrugInfo where drugName like ?", likePattern);
        while (cursor.moveToNext()) {
            DrugInfo info = new DrugInfo();
            info.setServerId(cursor.getInt(cursor.getColumnIndex("serverId")));
            info.setDrugName(cursor.getString(cursor.getColumnIndex("drugName")));
            info.setMedPack(cursor.getString(cursor.getColumnIndex("medPack")));
            info.setGoodsNum(cursor.getString(cursor.getColumnIndex("goodsNum")));
            info.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
            info.setSum(cursor.getInt(cursor.getColumnIndex("sum")));
            mDrugInfos.add(info);
        }
        // The cursor is closed before the adapter is refreshed. An empty result leaves the list
        // empty.
        cursor.close();
        adapter.notifyDataSetChanged();
    }

    // 选择药品
    class selectDrug implements CommonInterface.ISelectDrugListener {
        @Override
        public void onSelectDrug(int position) {
            // A position outside the current results is ignored, and the earlier selection is
            // kept.
            if (mDrugInfos.size() > position) {
                curSelectInfo = mDrugInfos.get(position);
            }
        }
    }
}
