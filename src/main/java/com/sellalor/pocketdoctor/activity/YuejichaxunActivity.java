/*
 * Shows the doctor's account balances, withdrawable and frozen. Each time the activity becomes
 * visible, getNetworkData shows a blocking progress dialog and posts docId and accessToken to the
 * account endpoint. The JSON reply reaches handler as a string; handler dismisses the dialog,
 * stores acctId and the withdrawable amount in fields and fills the two amount views. onClick
 * reads those same fields to open the detail or withdrawal screen, so it passes whatever the
 * latest successful response left there. A token-expired code clears the stored userId and
 * restarts at the login screen.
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
import android.view.View;
import android.widget.Button;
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

import org.json.JSONObject;

public class YuejichaxunActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "YuejichaxunActivity";

    /**
     * Holds the most recently created instance. It is set in onCreate and cleared in onDestroy.
     */
    public static YuejichaxunActivity instance;

    private ImageView backIv;
    private TextView amountTv, amount1Tv, amount2Tv;
    private Button getBtn;
    private ProgressDialog mDialog;
    /**
     * Stays empty until a response with code "1" is parsed, and is what both follow-up screens
     * receive.
     */
    private String acctId = "";
    /**
     * Stays 0.0 until a response gives a non-null extractableAmount; a later null value leaves the
     * previous number in place.
     */
    private double extractableAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yuejichaxun);
        instance = this;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, for example after closing GetMoneyActivity, so
        // the amounts are reloaded each time the screen reappears.
        getNetworkData();
    }

    private void getNetworkData() {
        // This overload makes a dialog that the user cannot cancel. It blocks input until the
        // handler or the error listener dismisses it, or the next load replaces it.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = ProgressDialog.show(this, "", "正在加载...", true);
        Map<String, String> params = new HashMap<>();
        SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        params.put("docId", Des3.encode(sp.getString("docId", "")));
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        RequestQueue requestQueue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST, "/app/doc/account.do", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("info", jsonObject.toString());
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the dialog is dismissed and a toast is shown; the fields and amount
                // views keep their previous values.
                mDialog.dismiss();
                RayUtils.showToastShort(YuejichaxunActivity.this, getString(R.string.network_error_tips));
            }
        });
        requestQueue.add(volleyRequest);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before parsing, so the dialog goes away whatever the outcome, including a
            // malformed reply.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            Bundle bundle = msg.getData();
            String info = bundle.getString("info");
            try {
                JSONObject jsonObject = new JSONObject(info);
                String resultCode = jsonObject.getString("resultCode");
                if (resultCode.equals("1")) {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("resultData");
                    // getString throws if acctId is missing, which jumps to the catch before
                    // either amount is updated.
                    acctId = jsonObject1.getString("acctId");
                    if (!jsonObject1.isNull("extractableAmount")) {
                        // The number and the text are read separately. A value of 12.5 stores 12.5
                        // in the field and shows "12.5元", with the server's own formatting kept in
                        // the view.
                        extractableAmount = jsonObject1.getDouble("extractableAmount");
                        amount1Tv.setText(jsonObject1.getString("extractableAmount") + "元");
                    }
                    if (!jsonObject1.isNull("freezingAmount")) {
                        // Only displayed, never stored, so nothing else in this activity uses the
                        // frozen amount.
                        amount2Tv.setText(jsonObject1.getString("freezingAmount") + "元");
                    }
                } else if (resultCode.equals("10006")) {
                    RayUtils.showToastShort(YuejichaxunActivity.this, "token过期，请重新登录");
                    Intent loginIntent = new Intent(YuejichaxunActivity.this, LoginActivity.class);
                    SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // Clears userId in sp_user; NEW_TASK with CLEAR_TASK drops the back stack, so
                    // Back does not return to this screen.
                    editor.putString("userId", "");
                    editor.commit();
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(loginIntent);
                } else {
                    // Any other result code gets the same network error toast as a failed request.
                    RayUtils.showToastShort(YuejichaxunActivity.this, getString(R.string.network_error_tips));
                }
            } catch (Exception e) {
                RayUtils.showToastShort(YuejichaxunActivity.this, getString(R.string.network_error_tips));
            }
        }
    };

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        amountTv = (TextView) findViewById(R.id.amount_tv);
        amount1Tv = (TextView) findViewById(R.id.amount1_tv);
        amount2Tv = (TextView) findViewById(R.id.amount2_tv);
        getBtn = (Button) findViewById(R.id.get_btn);
        backIv.setOnClickListener(this);
        // The total amount text itself is clickable and opens AmountActivity with the current
        // acctId.
        amountTv.setOnClickListener(this);
        getBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.amount_tv:
                Intent intent = new Intent(this, AmountActivity.class);
                // acctId stays empty until a response with code "1" has been parsed.
                intent.putExtra("acctId", acctId);
                startActivity(intent);
                break;
            case R.id.get_btn:
                Intent getMoneyIntent = new Intent(this, GetMoneyActivity.class);
                getMoneyIntent.putExtra("acctId", acctId);
                // Passed as a double extra, so the withdrawal screen gets 0.0 if no successful
                // response has arrived yet.
                getMoneyIntent.putExtra("extractableAmount", extractableAmount);
                startActivity(getMoneyIntent);
                break;
        }
    }
}
