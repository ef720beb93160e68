/*
 * Shows a patient's refund request for one registration (regId) and lets the doctor agree or
 * refuse it with a required note. onCreate reads regId and status from the intent. Any status
 * other than "3" greys out both buttons and makes them unclickable, and getNetworkData then loads
 * the details. The response is passed as a JSON string inside a Message bundle to getHandler. For
 * tag "0", the handler shows the system reason and greys out the buttons. For tag "1", it fills in
 * the dates, the reason and the notes. clickBtn sends the decision and note while a progress
 * dialog is shown, and closes the screen on success.
 */
package com.sellalor.pocketdoctor.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 患者退款原因和申请时间以及拒绝原因
 */
public class RefundActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "RefundActivity";
    private ImageView backIv; // 返回
    private TextView payDateTv; // 支付日期
    private TextView refundDateTv; // 退款日期
    private TextView reasonTv; // 退款原因
    private TextView msgTv; // 系统反馈
    private EditText msgEt; // 医生留言
    private Button agressBtn; // 同意退款
    private Button disagressBtn; // 拒绝退款
    /**
     * Read from the intent key "regId" and sent, encoded, in both requests.
     */
    private String regId;
    /**
     * Set from the note field in onClick just before clickBtn, which sends it.
     */
    private String description; // 留言信息
    /**
     * Created in clickBtn and dismissed in each of its response callbacks.
     */
    private ProgressDialog mDialog;
    /**
     * Only the value "3" leaves the agree and refuse buttons active.
     */
    private String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);

        backIv = (ImageView)findViewById(R.id.back_iv);
        payDateTv = (TextView)findViewById(R.id.pay_date_tv);
        refundDateTv = (TextView)findViewById(R.id.refund_date_tv);
        reasonTv = (TextView)findViewById(R.id.reason_tv);
        msgTv = (TextView) findViewById(R.id.msg_tv);
        msgEt = (EditText) findViewById(R.id.msg_et);
        agressBtn = (Button) findViewById(R.id.agree_btn);
        disagressBtn = (Button) findViewById(R.id.disagress_btn);

        backIv.setOnClickListener(this);
        agressBtn.setOnClickListener(this);
        disagressBtn.setOnClickListener(this);

        Intent intent = getIntent();
        regId = intent.getStringExtra("regId");
        status = intent.getStringExtra("status");
        // The buttons are made unclickable and painted grey. The details are still loaded below
        // for every status.
        if(!status.equals("3")){
            agressBtn.setClickable(false);
            disagressBtn.setClickable(false);
            agressBtn.setBackgroundColor(getResources().getColor(R.color.gray));
            disagressBtn.setBackgroundColor(getResources().getColor(R.color.gray));
        }

        getNetworkData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_iv: // 返回
                finish();
                break;
            case R.id.agree_btn: // 同意退款
                description = msgEt.getText().toString();
                // An empty note stops here with a toast, and no request is sent. The same check
                // guards the refuse button.
                if (TextUtils.isEmpty(description)){
                    RayUtils.showToastShort(this,"医生留言不能为空！");
                    break;
                }
                // "1" means agree; the refuse button below passes "0".
                clickBtn("1");
                break;
            case R.id.disagress_btn: // 不同意退款
                description = msgEt.getText().toString();
                if (TextUtils.isEmpty(description)){
                    RayUtils.showToastShort(this,"医生留言不能为空！");
                    break;
                }
                clickBtn("0");
                break;
        }
    }

    /**
     * It runs on the thread that created the activity, so it can update the views. It expects the
     * whole response as a JSON string under the bundle key "info".
     */
    private Handler getHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String info = data.getString("info");
            Log.i(TAG,info);
            try {
                JSONObject root = new JSONObject(info);
                String resultCode = root.getString("resultCode");
                if(resultCode.equals("1")){
                    JSONObject json = root.getJSONObject("resultData");
                    // isNull is true both for a missing key and for a JSON null. With no tag, the
                    // handler changes nothing on screen.
                    if(!json.isNull("tag")){
                        String tag = json.getString("tag");
                        // Tag "0": the system reason is shown and both buttons are disabled,
                        // whatever status was passed in.
                        if(tag.equals("0")){
                            if(!json.isNull("sysReason")){
                                msgTv.setText(json.getString("sysReason"));
                            }
                            agressBtn.setClickable(false);
                            disagressBtn.setClickable(false);
                            agressBtn.setBackgroundColor(getResources().getColor(R.color.gray));
                            disagressBtn.setBackgroundColor(getResources().getColor(R.color.gray));
                            msgEt.setCursorVisible(false);
                        }
                        else if(tag.equals("1")){
                            if(!json.isNull("payTime")){
                                payDateTv.setText(json.getString("payTime"));
                            }
                            if(!json.isNull("applyTime")){
                                refundDateTv.setText(json.getString("applyTime"));
                            }
                            if(!json.isNull("reason")){
                                reasonTv.setText(json.getString("reason"));
                            }
                            if(!json.isNull("description")){
                                msgTv.setText(json.getString("description"));
                            }
                            if(!json.isNull("docDesc")){
                                String s = json.getString("docDesc");
                                msgEt.setText(s);
                                // Puts the cursor after the prefilled note. A 5-character note
                                // gives selection index 5.
                                msgEt.setSelection(s.length());
                            }
                        }
                    }
                }
                else{
                    // A result code other than "1" shows the same toast as a network failure.
                    RayUtils.showToastShort(RefundActivity.this,getString(R.string.network_error_tips));
                }

            } catch (Exception e) {
                // A malformed response, such as one missing resultData, is also reported with the
                // network error toast.
                RayUtils.showToastShort(RefundActivity.this,getString(R.string.network_error_tips));
            }
        }
    };

    /**
     * Reads the access token from the "sp_user" preferences, using "" if it is absent, and encodes
     * both values with Des3.encode.
     */
    private void getNetworkData() {
        Map<String, String> params = new HashMap<>();
        params.put("regId", Des3.encode(regId));
        SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST,
                "/app/doc/getUserRefundReason.do",
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The response object is turned into a string and carried in the Message
                        // bundle, and getHandler parses it again.
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("info", jsonObject.toString());

                        msg.setData(data);
                        getHandler.sendMessage(msg);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        RayUtils.showToastShort(RefundActivity.this,getString(R.string.network_error_tips));
                    }
                });
        queue.add(request);
    }

    /**
     * isAgress is "1" to agree or "0" to refuse. It is sent as isAgree together with the note
     * saved in description.
     */
    private void clickBtn(String isAgress) {
        // An indeterminate dialog with no title. Each success, failure and error path below
        // dismisses it.
        mDialog = ProgressDialog.show(RefundActivity.this,"","正在加载...",true);
        Map<String, String> params = new HashMap<>();
        params.put("regId", Des3.encode(regId));
        SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        params.put("isAgree", Des3.encode(isAgress)); // 0-不同意退款，1-同意退款
        params.put("description", Des3.encode(description));
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST,
                "/app/doc/isAgreeUserRefund.do",
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The dialog is dismissed before the result is read, so it also closes
                        // when the code is not "1".
                        mDialog.dismiss();
                        try {
                            String code = jsonObject.getString("resultCode");
                            if (code.equals("1")) {
                                RayUtils.showToastShort(RefundActivity.this, "操作成功！");
                                // The screen closes only on success. On failure it stays open so
                                // the doctor can try again.
                                finish();
                            } else {
                                RayUtils.showToastShort(RefundActivity.this, "操作失败！请稍后重试。");
                            }
                        } catch (JSONException e) {
                            mDialog.dismiss();
                            e.printStackTrace();
                            RayUtils.showToastShort(RefundActivity.this, getString(R.string.network_error_tips));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mDialog.dismiss();
                        volleyError.printStackTrace();
                        RayUtils.showToastShort(RefundActivity.this, getString(R.string.network_error_tips));
                    }
                });
        queue.add(request);
    }
}
