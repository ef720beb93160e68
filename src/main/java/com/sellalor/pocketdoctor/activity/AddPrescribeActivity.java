/*
 * Form for adding one prescribed drug. The header text and drugType come from the DRUG_TYPE extra,
 * and regId comes from the DRUG_ID extra. Tapping the name field opens SearchDrugListActivity for
 * a result, and a picked DrugInfo fills most fields and sets drugId. Confirm checks the required
 * fields and posts everything Des3-encoded. On resultCode "1" it returns, with RESULT_OK, a
 * MedicineInfo built from the server's recordId and the form text.
 */
package com.sellalor.pocketdoctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.model.DrugInfo;
import com.sellalor.pocketdoctor.model.MedicineInfo;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加处方药
 */
public class AddPrescribeActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "PrescribeActivity";
    /**
     * Request code checked in onActivityResult to recognise the drug search result.
     */
    private static final int REQUEST_SELECT_DRUG = 10;
    private String title;
    private EditText nameEdt,sizeEdt,doseEdt,unitEdt,frequencyEdt,totalEdt,wayEdt,descEdt;
    private String regId;
    /**
     * Sent unchanged when no drug was picked; ShowDrugInfo replaces it with the selected drug's
     * server id.
     */
    private String drugId = "17951"; // 选中药品的服务器 id
    private SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra("DRUG_TYPE");
        regId = getIntent().getStringExtra("DRUG_ID");
        // Read at save time for the userId and accessToken sent with the request.
        sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_add_prescribe);
        initViews();
    }

    private void initViews() {
        TextView tv = (TextView)findViewById(R.id.add_prescribe_tv);
        tv.setText(title);
        findViewById(R.id.back_iv).setOnClickListener(this);
        nameEdt = (EditText) findViewById(R.id.drug_name_edtv);
        nameEdt.setOnClickListener(this);
        sizeEdt = (EditText) findViewById(R.id.drug_size_edtv);
        doseEdt = (EditText) findViewById(R.id.drug_dose_edtv);
        unitEdt = (EditText) findViewById(R.id.drug_unit_edtv);
        frequencyEdt = (EditText) findViewById(R.id.drug_frequency_edtv);
        totalEdt = (EditText) findViewById(R.id.drug_total_edtv);
        wayEdt = (EditText) findViewById(R.id.drug_way_edtv);
        descEdt = (EditText) findViewById(R.id.drug_desc_edtv);
        findViewById(R.id.drug_confirm_btn).setOnClickListener(this);
    }

    /**
     * Only recordId comes from the server. The other fields are copied from the form: count from
     * the total field and usage from the dose field alone. If recordId is missing, the
     * JSONException is caught and the screen stays open without a result.
     */
    private void finishWithResult(JSONObject jo) {
        try {
            MedicineInfo info = new MedicineInfo();
            info.setRecordId(jo.getString("recordId"));
            info.setMedicineName(nameEdt.getText().toString());
            info.setMedicineCount(totalEdt.getText().toString());
            info.setMedicineUsage(doseEdt.getText().toString());
            info.setMedicineDesc(descEdt.getText().toString());

            Intent it = new Intent();
            Bundle bundle = new Bundle();
            // The caller reads this Serializable under the key "INFO".
            bundle.putSerializable("INFO", info);
            it.putExtras(bundle);
            setResult(Activity.RESULT_OK, it);
            finish();
        } catch (JSONException e) {

        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_iv:
                finish();
                break;
            case R.id.drug_name_edtv:
                Intent it = new Intent(this,SearchDrugListActivity.class);
                startActivityForResult(it,REQUEST_SELECT_DRUG);
                break;
            case R.id.drug_confirm_btn:
                if(isRightInput()) {
                    saveAddDrug();
                }
                break;
        }
    }

    /**
     * Checks the fields in order and stops at the first empty one, showing its prompt; the
     * description is optional. Example: with the name filled but the size empty, it shows the size
     * prompt and returns false without checking the rest.
     */
    private boolean isRightInput() {
        boolean result = false;
        if(nameEdt.getText().toString().isEmpty()){
            RayUtils.showToastShort(this,"请输入药品名称！");
        }else if(sizeEdt.getText().toString().isEmpty()){
            RayUtils.showToastShort(this,"请输入用药规格！");
        }else if(doseEdt.getText().toString().isEmpty()){
            RayUtils.showToastShort(this,"请输入用药剂量！");
        }else if(unitEdt.getText().toString().isEmpty()){
            RayUtils.showToastShort(this,"请输入用药单位！");
        }else if(frequencyEdt.getText().toString().isEmpty()){
            RayUtils.showToastShort(this,"请输入用药频率！");
        }else if(totalEdt.getText().toString().isEmpty()){
            RayUtils.showToastShort(this,"请输入用药总量！");
        }else if(wayEdt.getText().toString().isEmpty()){
            RayUtils.showToastShort(this,"请输入给药途径！");
        }else{
            result = true;
        }
        return result;
    }
    //保存处方
    private void saveAddDrug(){
        // With no connection nothing is sent and only the error toast appears.
        if(RayUtils.isNetworkConnect(this)) {
            Log.i(TAG,"添加药品");
            Map<String, String> params = new HashMap<String, String>();
            params.put("drugId", Des3.encode(drugId));
            params.put("drugName",Des3.encode(nameEdt.getText().toString()));
            params.put("drugType", Des3.encode(title));
            params.put("drugCount", Des3.encode(totalEdt.getText().toString()));
            params.put("drugRemark", Des3.encode(descEdt.getText().toString()));
            // Joins five fields with single spaces. Example: size "10mg", dose "2", unit "tablet",
            // frequency "tid" and route "oral" give "10mg 2 tablet tid oral".
            params.put("usage", Des3.encode(sizeEdt.getText() + " " + doseEdt.getText() + " " + unitEdt.getText()
                    + " " + frequencyEdt.getText() + " " + wayEdt.getText()));
            params.put("regId", Des3.encode(regId));
            // The docId parameter is filled from the stored userId value, or an empty string if
            // none is stored.
            params.put("docId", Des3.encode(sp.getString("userId", "")));
            params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
            Log.i(TAG,params.keySet().toString());
            RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
            VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/order/doctorsaveDrug.do", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        Log.i(TAG,jsonObject.toString());
                        // On success it shows a toast and then finishes with the result. Any other
                        // code shows the server's msg, or the network error text when msg is
                        // absent.
                        if (jsonObject.getString("resultCode").equals("1")) {
                            RayUtils.showToastShort(AddPrescribeActivity.this, "保存成功");
                            finishWithResult(jsonObject.getJSONObject("resultData"));
                        } else {
                            RayUtils.showToastShort(AddPrescribeActivity.this, jsonObject.optString("msg", getString(R.string.network_error_tips)));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    RayUtils.showToastShort(AddPrescribeActivity.this,getString(R.string.network_error_tips));
                }
            });
            queue.add(request);
        }else{
            RayUtils.showToastShort(this,getString(R.string.network_error_tips));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a null Intent is skipped. resultCode is not checked, so any returned Intent is read
        // for the extra.
        if(data!=null){
            switch (requestCode) {
                case REQUEST_SELECT_DRUG:
                    DrugInfo info = (DrugInfo)data.getSerializableExtra("SELECTDRUGINFO");
                    ShowDrugInfo(info);
                    break;
            }
        }
    }

    /**
     * A null info leaves the form unchanged. Frequency, route and description are not filled and
     * stay for the user; the total becomes text by concatenating it with an empty string.
     */
    private void ShowDrugInfo(DrugInfo info) {
        if(info != null){
            drugId = String.valueOf(info.getServerId());
            nameEdt.setText(info.getDrugName());
            sizeEdt.setText(info.getMedPack());
            doseEdt.setText(info.getGoodsNum());
            unitEdt.setText(info.getUnit());
            totalEdt.setText(""+info.getSum());
        }
    }
}
