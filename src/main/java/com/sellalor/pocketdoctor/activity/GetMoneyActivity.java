/*
 * Lets a doctor pick a bank card and enter an amount to withdraw, then hands both to
 * CheckBankCardPwdActivity. onCreate reads docId and accessToken from the "sp_user" preferences
 * and the withdrawable amount and acctId from the launching Intent, then calls getCardNo.
 * getCardNo's server reply goes through getHandler, which fills the card spinner or handles an
 * expired token. Choosing the entry whose card id is "-1" opens NewCardActivity under request code
 * 1001. When that screen returns OK, the new card number is kept in newCodeNo and the list is
 * reloaded with that card preselected. The confirm button forwards only when checkValue passes.
 */
package com.sellalor.pocketdoctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMoneyActivity extends Activity implements View.OnClickListener{

    private static final String TAG = "GetMoneyActivity";
    private TextView cancelTv;
    private Spinner spinner;
    private ArrayAdapter<String> spinnerAdapter;
    private EditText amountEt;
    private Button enterBtn;
    private String docId;
    private String accessToken;
    private double extractableAmount;//可提现金额
    /**
     * Comes from the launching Intent and is only passed on to the password screen.
     */
    private String acctId;

    /**
     * codeNo is the spinner entry's display text and codeId its card key; onItemSelected is the
     * only place that assigns them, so they stay null until the spinner reports a selection.
     */
    private String codeNo;
    private String codeId;
    /**
     * Holds the card number returned by NewCardActivity; getHandler compares it with each loaded
     * card to choose the preselected entry.
     */
    private String newCodeNo = "";
    private String amount;
    /**
     * Never reset between reloads, so if no card matches newCodeNo the previous position is
     * reused.
     */
    private int selectedPosition = 0;
    /**
     * Points at the live screen; onDestroy clears it only if it still refers to this instance, so
     * an older screen being destroyed cannot wipe a newer one.
     */
    public static GetMoneyActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_money);
        instance = this;
        cancelTv = (TextView) findViewById(R.id.cancel_tv);
        spinner = (Spinner) findViewById(R.id.spinner);
        amountEt = (EditText) findViewById(R.id.amount_et);
        enterBtn = (Button) findViewById(R.id.enter_btn);
        cancelTv.setOnClickListener(this);
        enterBtn.setOnClickListener(this);
        SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        docId = sp.getString("docId", "");
        accessToken = sp.getString("accessToken", "");
        extractableAmount = getIntent().getDoubleExtra("extractableAmount", 0);
        acctId = getIntent().getStringExtra("acctId");
        getCardNo();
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
    }

    /**
     * Posts the Des3-encoded docId and accessToken to the card-list endpoint. On success, the JSON
     * is turned into a string in a Bundle and handed to getHandler for parsing. On failure, only a
     * toast is shown. Called from onCreate and again after a new card is added.
     */
    private void getCardNo(){
        Map<String, String> params = new HashMap<>();
        params.put("docId", Des3.encode(docId));
        params.put("accessToken", Des3.encode(accessToken));

        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        String url = "/app/doctor/loadBackCard.do";
        VolleyRequest request = new VolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("info", jsonObject.toString());
                        msg.setData(bundle);
                        getHandler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                RayUtils.showToastShort(GetMoneyActivity.this, getString(R.string.network_error_tips));
            }
        });
        queue.add(request);
    }
    /**
     * Parses the reply from getCardNo. For resultCode "1" it builds two parallel arrays, display
     * text and card id, indexed like resultData, and binds them to the spinner. Any parse error is
     * caught and shown as the network-error toast.
     */
    private Handler getHandler = new Handler() {
        public void handleMessage(Message msg) {
            //数据请求请求成功，主动通知相关数据模块更新视图
            String info = msg.getData().getString("info");
            Log.i(TAG, info);
            try {
                JSONObject object = new JSONObject(info);
                String resultCode = object.getString("resultCode");
                if(resultCode.equals("1")){
                    JSONArray array = object.getJSONArray("resultData");

                    final String[] codeNoItems = new String[array.length()];
                    final String[] codeIdItems = new String[array.length()];
                    for(int i = 0; i < array.length(); i++){
                        JSONObject json = array.getJSONObject(i);
                        String cardNumber = json.getString("cardNumber");//银行卡号
                        if(TextUtils.isEmpty(cardNumber)){//处理掉使用新卡:后的-1
                            codeNoItems[i] = json.getString("bankBranch");
                        }else{
                            codeNoItems[i] = cardNumber;
                            // Only non-empty card numbers are compared, so the entry showing a
                            // bank branch is never preselected this way.
                            if(newCodeNo.equals(cardNumber)){
                                selectedPosition = i;
                            }
                        }
                        codeIdItems[i] = json.getString("bankCardId");//卡号主键
                    }

                    // A new adapter replaces the old one on each reload, so the list always
                    // mirrors the latest reply.
                    spinnerAdapter = new ArrayAdapter<>(GetMoneyActivity.this, android.R.layout.simple_spinner_dropdown_item, codeNoItems);
                    spinner.setAdapter(spinnerAdapter);
                    spinner.setSelection(selectedPosition);
                    spinnerAdapter.notifyDataSetChanged();
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            codeNo = codeNoItems[position];
                            codeId = codeIdItems[position];
                            // A card id of "-1" marks the add-a-new-card entry; its result is
                            // handled in onActivityResult under code 1001.
                            if(codeId.equals("-1")){
                                Intent intent = new Intent(GetMoneyActivity.this, NewCardActivity.class);
                                startActivityForResult(intent, 1001);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }else if(resultCode.equals("10006")) {//token已过期
                    RayUtils.showToastShort(GetMoneyActivity.this, "token过期，请重新登录");
                    Intent loginIntent = new Intent(GetMoneyActivity.this, LoginActivity.class);
                    SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    //清空存储的信息
                    editor.putString("userId", "");
                    editor.commit();
                    // NEW_TASK with CLEAR_TASK removes this and every other screen in the task, so
                    // Back cannot return here after login.
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginIntent);
                } else {
                    // Any resultCode other than "1" or "10006" is reported as a network error.
                    RayUtils.showToastShort(GetMoneyActivity.this, getString(R.string.network_error_tips));
                }
            }catch (Exception e){
                e.printStackTrace();
                RayUtils.showToastShort(GetMoneyActivity.this, getString(R.string.network_error_tips));
            }
        };
    };
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_tv:
                finish();
                break;
            case R.id.enter_btn:
                // The amount is passed as the trimmed text checkValue accepted, not as a parsed
                // number.
                if(checkValue()){
                    Intent intent = new Intent(GetMoneyActivity.this, CheckBankCardPwdActivity.class);
                    intent.putExtra("codeId", codeId);
                    intent.putExtra("amount", amount);
                    intent.putExtra("acctId", acctId);
                    intent.putExtra("docId", docId);
                    intent.putExtra("accessToken", accessToken);
                    startActivity(intent);
                    // Finishing here means Back from the password screen skips this form.
                    finish();
                }
                break;
        }
    }

    /**
     * Runs the checks in order and returns true only when all pass; it also stores the trimmed
     * input in amount. A lone "." is rejected before parsing because Double.parseDouble(".")
     * throws. For example, with extractableAmount 100, "0.00" parses to 0 and is refused, "150" is
     * over the limit and refused, and "80" passes.
     */
    private boolean checkValue(){
        boolean flag = false;
        amount = amountEt.getText().toString().trim();
        if(TextUtils.isEmpty(codeNo)){
            RayUtils.showToastShort(this, "卡号不能为空");
        }else if(codeNo.equals("使用新卡")){
            Intent intent = new Intent(this, NewCardActivity.class);
            startActivityForResult(intent, 1001);
        }else if(TextUtils.isEmpty(amount) || amount.equals(".")){
            RayUtils.showToastShort(this, "请输入提现金额");
        }else if(Double.parseDouble(amount) == 0){
            RayUtils.showToastShort(this, "提现金额不能为0");
        }else if(Double.parseDouble(amount) > extractableAmount){
            RayUtils.showToastShort(this, "提现金额大于可提现金额");
        }else {
            flag = true;
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the spinner and checkValue use code 1001; only an OK result triggers the reload.
        if(requestCode == 1001 && resultCode == Activity.RESULT_OK){
            newCodeNo = data.getStringExtra("cardNumber");
            getCardNo();
        }
    }
}
