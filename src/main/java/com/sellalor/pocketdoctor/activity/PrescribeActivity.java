/*
 * Opens prescription writing for one patient. It reads the patient and registration ids from the
 * starting Intent. When one of the two medicine buttons is pressed, it forwards those ids with a
 * title to PrescribeListActivity. While the "isFirstComeIn" preference is not yet true, it also
 * downloads the drug catalogue and stores each entry as a DrugInfo record through saveThrows, then
 * sets the flag so that later visits skip the download.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.model.DrugInfo;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescribeActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "PrescribeActivity";
    /**
     * Read once in onCreate. Each stays null when the starting Intent lacks its extra, and is then
     * forwarded as null.
     */
    private String patientId, regId;
    private static final int GET_DRUG_INFOS = 10;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The incoming key is "RegId", while the value is forwarded under "REGID".
        regId = getIntent().getStringExtra("RegId");
        patientId = getIntent().getStringExtra("patientId");
        setContentView(R.layout.activity_prescribe);
        findViewById(R.id.back_iv).setOnClickListener(this);
        findViewById(R.id.chinese_medificine_btn).setOnClickListener(this);
        findViewById(R.id.western_medicine_btn).setOnClickListener(this);

        sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        // The drug list is requested only while "isFirstComeIn" is absent or false. The flag is
        // set once the list has been stored, so a failed request asks again on the next visit.
        if (!sp.getBoolean("isFirstComeIn", false)) {
            initData();
        }
    }

    /**
     * 获取药品信息
     */
    private void initData() {
        // With no connection, no request is made and the flag stays false, so the download is
        // tried again on the next onCreate.
        if (RayUtils.isNetworkConnect(this)) {
            Log.i(TAG, "获取药品信息");
            Map<String, String> params = new HashMap<>();
            // Only the encoded access token is sent; docId is not part of this request.
            params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
            RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
            VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/order/getDrugList.do", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        Log.i(TAG, jsonObject.toString());
                        // A missing resultCode or resultData throws into the catch below, which
                        // only logs the error. In that case no toast appears and the flag stays
                        // unset.
                        String resultCode = jsonObject.getString("resultCode");
                        if(resultCode.equals("1")) {
                            JSONArray json = jsonObject.getJSONArray("resultData");
                            Log.i(TAG, jsonObject.getString("resultData"));
                            // The flag is written only after parseDrugInfo returns. An exception
                            // from saveThrows skips the flag, and the entries saved before that
                            // point remain stored.
                            parseDrugInfo(json);
                            // 修改为已经不是第一次进入
                            sp.edit().putBoolean("isFirstComeIn", true).commit();
                        }else{
                            RayUtils.showToastShort(PrescribeActivity.this, "获取药品信息失败!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // An error whose message is null shows nothing.
                    if (volleyError.getMessage() != null) {
                        RayUtils.showToastShort(PrescribeActivity.this, getString(R.string.network_error_tips));
                    }
                }
            });
            // The first attempt waits 15000 ms, and there is one retry. With a multiplier of 1.0,
            // the retry's timeout grows by 15000 × 1.0 to 30000 ms. In the worst case about 45 s
            // pass before onErrorResponse runs.
            request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            queue.add(request);
        } else {
            RayUtils.showToastShort(this, getString(R.string.network_error_tips));
        }
    }

    /**
     * 解析药品数据并保存
     */
    private void parseDrugInfo(JSONArray json) {
        // Each entry is parsed and saved on its own. A JSONException, such as one from a missing
        // key, skips only that entry and the loop goes on. getString accepts a JSON null and
        // stores the text "null", while getInt, getLong and getDouble throw on it.
        for(int i = 0; i < json.length(); i++) {
            try {
                JSONObject jo = (JSONObject) json.get(i);
                DrugInfo info = new DrugInfo();
                info.setServerId(jo.getInt("id"));
                info.setGoodsNum(jo.getString("goodsNum"));
                info.setDrugName(jo.getString("drugName"));
                info.setPyCode(jo.getString("pyCode"));
                info.setAlias1(jo.getString("alias1"));
                info.setAlias2(jo.getString("alias2"));
                info.setAlias3(jo.getString("alias3"));
                info.setAlias4(jo.getString("alias4"));
                info.setAlias5(jo.getString("alias5"));
                info.setAlias6(jo.getString("alias6"));
                info.setAlias7(jo.getString("alias7"));
                info.setAlias8(jo.getString("alias8"));
                info.setAlias9(jo.getString("alias9"));
                info.setAlias10(jo.getString("alias10"));
                info.setStatus(jo.getInt("status"));
                info.setUnit(jo.getString("unit"));
                info.setUnitPrice(jo.getDouble("unitPrice"));
                info.setUpdateTime(jo.getLong("updateTime"));
                info.setSum(jo.getInt("sum"));
                info.setGoodsNorms(jo.getString("goodsNorms"));
                info.setGoodsOrgin(jo.getString("goodsOrgin"));
                info.setType(jo.getInt("type"));
                info.setMedPack(jo.getString("medPack"));
                info.setMedConvercof(jo.getInt("medconvercof"));
                info.setAutoM(jo.getInt("autoM"));
                // Runs on the main thread for every entry, because Volley delivers the response on
                // that thread.
                info.saveThrows();
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both medicine buttons start PrescribeListActivity with the same two ids. Within this
        // screen, the TITLE extra is the only difference between them.
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.chinese_medificine_btn:
                Intent it = new Intent(this, PrescribeListActivity.class);
                it.putExtra("patientId", patientId);
                it.putExtra("REGID", regId);
                it.putExtra("TITLE", getString(R.string.str_chinese_medicine_prescribe));
                this.startActivity(it);
                break;
            case R.id.western_medicine_btn:
                Intent itt = new Intent(this, PrescribeListActivity.class);
                itt.putExtra("patientId", patientId);
                itt.putExtra("REGID", regId);
                itt.putExtra("TITLE", getString(R.string.str_western_medicine_prescribe));
                this.startActivity(itt);
                break;
            default:
                break;
        }
    }
}
