/*
 * Shows the drug rows of one prescription, picked by the regId and drug type (title) from the
 * intent, and lets the doctor add drugs, delete them and submit the prescription as an order.
 * onCreate reads a locally saved order id stored under the key regId+title. If one exists, the
 * list and the commit button are disabled and no delete listener is set. initData loads the server
 * rows into mData, which is the same list the adapter shows. New drugs arrive through
 * onActivityResult, while deletions run from a confirm dialog through mHandler, deleteMedicine and
 * back to mHandler. A successful commit saves the order id under the same key and closes the
 * screen.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.adapter.PrescribeListAdapter;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.model.MedicineInfo;
import com.sellalor.pocketdoctor.util.DialogUtils;
import com.sellalor.pocketdoctor.util.RayUtils;
import com.sellalor.pocketdoctor.view.CommonInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处方列表界面
 */
public class PrescribeListActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PrescribeListActivity";
    /**
     * Also shown as the screen title and sent as drugType in every request. Together with regId it
     * forms the preference key of the saved order id.
     */
    private String title; // 处方药类型
    private String regId;
    private ListView prescribeLv;
    private SharedPreferences sp;
    private String patientId;
    private PrescribeListAdapter adapter;
    /**
     * This list is handed to the adapter in initViews. Every change made to it must be followed by
     * adapter.notifyDataSetChanged() before it shows.
     */
    private ArrayList<MedicineInfo> mData = new ArrayList<>(); // 处方药品数据
    /**
     * Request code given to startActivityForResult and checked again in onActivityResult.
     */
    public static final int REQUEST_ADD_DRUG = 10; // 请求新增药品
    /**
     * This and MEDICINE_DELETE_FINISH are message "what" values for mHandler, not activity request
     * codes.
     */
    public static final int GET_MEDICINE_DELETE = 11; // 请求删除药品
    public static final int MEDICINE_DELETE_FINISH = 12; // 删除药品完成
    /**
     * An empty string means no order has been submitted for this regId and title. It is set only
     * in onCreate, so a commit made while this screen is open does not change it.
     */
    private String savedOrderId = "";
    /**
     * Written by the dialog confirm callback and read when mHandler handles GET_MEDICINE_DELETE.
     */
    private int deleteIndex; // 要删除药品的下标

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra("TITLE");
        regId = getIntent().getStringExtra("REGID");
        patientId = getIntent().getStringExtra("patientId");
        sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        // The key is regId followed directly by title, so regId "12" with title "A" reads key
        // "12A". This must run before initViews, which uses savedOrderId to choose between the
        // editable and the locked state.
        savedOrderId = sp.getString(regId+title, ""); // 本地记录已生成过订单
        setContentView(R.layout.activity_prescribe_list);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 初始化View
    private void initViews() {
        findViewById(R.id.prescribe_add_tv).setOnClickListener(this);
        Button commitBtn = (Button)findViewById(R.id.btn_commit_prescribe);
        commitBtn.setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
        TextView titleTv = (TextView)findViewById(R.id.title_tv);
        titleTv.setText(title);
        prescribeLv = (ListView)findViewById(R.id.prescribe_lv);
        adapter = new PrescribeListAdapter(this,mData);
        prescribeLv.setAdapter(adapter);
        // Editable state: rows can be deleted and the prescription can be committed. In the locked
        // branch below no delete listener is registered at all.
        if (savedOrderId.isEmpty()) {
            adapter.setOnDeleteMedicineListener(new DeleteMedicine());
            prescribeLv.setEnabled(true);
            commitBtn.setEnabled(true);
        }
        else {
            prescribeLv.setEnabled(false);
            commitBtn.setEnabled(false);
        }
    }
    // 初始化数据
    private void initData() {
        // When offline, no request is made, a toast is shown and the list stays empty.
        if (RayUtils.isNetworkConnect(this)) {
            Log.i(TAG,"获取处方列表");
            // 获取处方列表
            Map<String, String> params = new HashMap<>();
            // Each value is passed through Des3.encode before it is sent. Only the key names are
            // logged below.
            params.put("drugType", Des3.encode(title));
            params.put("regId", Des3.encode(regId));
            params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
            Log.i(TAG,params.keySet().toString());
            RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
            VolleyRequest request = new VolleyRequest(
                    Request.Method.POST,
                    "/app/order/doctorDrugList.do",
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                Log.i(TAG,jsonObject.toString());
                                String code = jsonObject.getString("resultCode");
                                // resultCode is compared as the string "1"; any other value counts
                                // as a failure.
                                if (code.equals("1")) { // 请求处方列表成功
                                    // resultData is an array of drug rows. Parsing appends them to
                                    // mData and refreshes the adapter.
                                    JSONArray json = jsonObject.getJSONArray("resultData");
                                    Log.i(TAG,json.toString());
                                    // 解析处方列表
                                    parsePrescribeListInfo(json);
                                }
                                else {
                                    if (jsonObject.getJSONObject("msg") != null) {
                                        RayUtils.showToastShort(PrescribeListActivity.this,jsonObject.getJSONObject("msg").toString());
                                    }
                                }
                            }
                            catch (Exception e) {
                                // Any exception while reading the response, such as a missing
                                // resultCode, is only printed, and the list is left unchanged.
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    RayUtils.showToastShort(PrescribeListActivity.this,getString(R.string.network_error_tips));
                }
            });
            queue.add(request);
        }
        else {
            RayUtils.showToastShort(this,getString(R.string.network_error_tips));
        }
    }
    // 提交处方
    private void commitPrescribe() {
        // The request carries only regId, the doctor id saved as userId in preferences, the
        // patient id, the drug type and the token. No drug rows are sent.
        if (RayUtils.isNetworkConnect(this)) {
            Log.i(TAG,"生成药嘱订单");
            Map<String, String> params = new HashMap<>();
            params.put("regId", Des3.encode(regId));
            params.put("docId", Des3.encode(sp.getString("userId", "")));
            params.put("userId", Des3.encode(patientId));
            params.put("drugType", Des3.encode(title));
            params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
            Log.i(TAG,params.keySet().toString());
            RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
            VolleyRequest request = new VolleyRequest(
                    Request.Method.POST,
                    "/app/order/doctorSaveRecipefites.do",
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                Log.i(TAG,jsonObject.toString());
                                String code = jsonObject.getString("resultCode");
                                if (code.equals("1")) { // 生成订单成功
                                    JSONObject json = jsonObject.getJSONObject("resultData");
                                    Log.i(TAG,json.toString());
                                    // This writes the same regId+title key that onCreate reads, so
                                    // reopening this screen finds it locked. commit() writes
                                    // synchronously before finish(). savedOrderId in this instance is
                                    // not updated, and the activity closes right after.
                                    sp.edit().putString(regId+title, json.getString("orderId")).commit();
                                    // On any non-success code the screen stays open. savedOrderId
                                    // stays empty, so the doctor can commit again.
                                    PrescribeListActivity.this.finish();
                                }
                                else {
                                    if (jsonObject.getString("msg") != null) {
                                        RayUtils.showToastShort(PrescribeListActivity.this,jsonObject.getJSONObject("msg").toString());
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    RayUtils.showToastShort(PrescribeListActivity.this,getString(R.string.network_error_tips));
                }
            });
            queue.add(request);
        }
        else {
            RayUtils.showToastShort(this,getString(R.string.network_error_tips));
        }
    }

    /**
     * Deletion takes two messages. GET_MEDICINE_DELETE sends the request for the row at
     * deleteIndex. MEDICINE_DELETE_FINISH removes the row of the recordId that the server reports
     * deleted, so a second confirmed delete under way does not change which row goes.
     */
    Handler mHandler = new Handler() {
        // The Handler was created on the thread that built the activity, so both cases change
        // mData and the adapter on that thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_MEDICINE_DELETE:
                    // The row is looked up when the message is handled, using the index saved by
                    // the dialog. For example, deleteIndex 2 sends the recordId of the third row.
                    deleteMedicine(mData.get(deleteIndex).getRecordId());
                    break;
                case MEDICINE_DELETE_FINISH: // 删除药品完成
                    // The break right after remove is required. Continuing the for-each after a
                    // removal would make its iterator throw ConcurrentModificationException. If no
                    // row matches, nothing is removed.
                    for (MedicineInfo info : mData) {
                        if (info.getRecordId().equals(msg.obj)) {
                            mData.remove(info);
                            break;
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    // 删除药品
    private void deleteMedicine(final String recordId) {
        // recordId is final so the response listener can pass it back to mHandler. When offline,
        // only a toast is shown and the row stays.
        if (RayUtils.isNetworkConnect(this)) {
            Log.i(TAG,"删除药品");
            Map<String, String> params = new HashMap<>();
            params.put("recordId", Des3.encode(recordId));
            params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
            Log.i(TAG,params.keySet().toString());
            RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
            VolleyRequest request = new VolleyRequest(
                    Request.Method.POST,
                    "/app/order/doctorDelDrug.do",
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                Log.i(TAG,jsonObject.toString());
                                String code = jsonObject.getString("resultCode");
                                if (code.equals("1")) { // 删除药品成功
                                    // The row is not removed here. The recordId travels in
                                    // msg.obj, and the handler removes the matching row.
                                    mHandler.obtainMessage(MEDICINE_DELETE_FINISH, recordId).sendToTarget();
                                }
                                else {
                                    if (jsonObject.getJSONObject("msg") != null) {
                                        RayUtils.showToastShort(PrescribeListActivity.this,jsonObject.getJSONObject("msg").toString());
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    RayUtils.showToastShort(PrescribeListActivity.this,getString(R.string.network_error_tips));
                }
            });
            queue.add(request);
        }
        else {
            RayUtils.showToastShort(this,getString(R.string.network_error_tips));
        }
    }
    // 解析处方列表
    private void parsePrescribeListInfo(JSONArray json) {
        // Rows are appended without clearing mData first, so calling this twice would duplicate
        // the rows.
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jo = (JSONObject)json.get(i);
                MedicineInfo info = new MedicineInfo();
                // All five fields are required. If any one is missing, getString throws
                // JSONException, and the empty catch skips that row while parsing continues with
                // the next.
                info.setRecordId(jo.getString("recordId"));
                info.setMedicineName(jo.getString("drugName"));
                info.setMedicineCount(jo.getString("drugCount"));
                info.setMedicineUsage(jo.getString("usage"));
                info.setMedicineDesc(jo.getString("drugRemark"));
                mData.add(info);
            }
            catch (JSONException e) {}
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // 获取增加药品后的返回值信息
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no data or no extras, for example after the add screen is cancelled, is
        // ignored.
        if (data != null && data.getExtras() != null) {
            switch (resultCode) {
                case RESULT_OK:
                    if (REQUEST_ADD_DRUG == requestCode) { // 增加药品
                        // The add screen returns the new drug as a Serializable under "INFO". It
                        // is only added to the local list here; no request is sent.
                        MedicineInfo info = (MedicineInfo)data.getExtras().getSerializable("INFO");
                        mData.add(info);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.prescribe_add_tv: // 开新处方
                // The drug type and regId are passed as DRUG_TYPE and DRUG_ID. This button is
                // wired in both the editable and the locked state.
                Intent it = new Intent(this,AddPrescribeActivity.class);
                it.putExtra("DRUG_TYPE",title);
                it.putExtra("DRUG_ID",regId);
                startActivityForResult(it,REQUEST_ADD_DRUG);
                break;
            case R.id.btn_commit_prescribe:
                // This uses the value read in onCreate, so a prescription that was already
                // submitted only shows a toast.
                if (savedOrderId.isEmpty()) {
                    commitPrescribe();
                }
                else {
                    RayUtils.showToastShort(this,"您已经提交过该处方！");
                }
                break;
        }
    }
    // 删除药品
    public class DeleteMedicine implements CommonInterface.IDeleteMedicineListener {
        @Override
        public void onDeleteMedicine(final int position) {
            // Checks again that no order is saved, and ignores a position outside mData.
            if (savedOrderId.isEmpty() && mData.size() > position) {
                DialogUtils.getInstance().ShowDialog(PrescribeListActivity.this,getString(R.string.str_dialog_request_delete));
                DialogUtils.getInstance().setDialogConfirmListener(new CommonInterface.IDialogConfirmListener() { // 点击确定按钮
                    @Override
                    public void onDialogConfirmListener() {
                        // The index is stored first because the GET_MEDICINE_DELETE case reads
                        // deleteIndex, not the message.
                        deleteIndex = position;
                        mHandler.sendEmptyMessage(GET_MEDICINE_DELETE);
                    }
                });
            }
        }
    }
}
