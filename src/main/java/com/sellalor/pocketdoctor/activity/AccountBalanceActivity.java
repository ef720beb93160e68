/*
 * Shows the doctor's account balance. onCreate binds the views and then requests the balance,
 * sending the stored docId Des3-encoded. The success listener turns the JSON back into a string
 * and hands it to getHandler, which parses it and writes resultData.amt into both text views. Any
 * failure shows the network error toast, and the back image finishes the screen.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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

/**
 * 账户余额界面
 */

public class AccountBalanceActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView backIv;
    private TextView accountBalanceTv,accountToMoneyTv;
    /**
     * Expects {"resultCode":"1","resultData":{"amt":...}}. A missing key throws JSONException and
     * lands in the catch below, which shows the same toast as a code other than "1".
     */
    private Handler getHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String info = bundle.getString("info");
            Log.i("AccountBalance",info);
            try{
                JSONObject jo = new JSONObject(info);
                if(jo.getString("resultCode").equals("1")){
                    JSONObject jsonObject = jo.getJSONObject("resultData");
                    String money = jsonObject.getString("amt");
                    // The same amount string fills both text views.
                    accountBalanceTv.setText(money);
                    accountToMoneyTv.setText(money);
                }else{
                    RayUtils.showToastShort(AccountBalanceActivity.this,getString(R.string.network_error_tips));
                }
            }catch (Exception e){
                e.printStackTrace();
                RayUtils.showToastShort(AccountBalanceActivity.this,getString(R.string.network_error_tips));
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_balance);
        initViews();
        // The views must be bound first, because the handler writes the result into them.
        getNetworkData();
    }
    private void initViews(){
        backIv = (ImageView)findViewById(R.id.back_iv);
        accountBalanceTv = (TextView)findViewById(R.id.account_balance_tv);
        accountToMoneyTv = (TextView)findViewById(R.id.account_to_money_tv);
        backIv.setOnClickListener(this);
    }
    //获取账户余额
    private void getNetworkData(){
        Map<String,String> params = new HashMap<String,String>();
        SharedPreferences sp =getSharedPreferences("sp_user",Context.MODE_PRIVATE);
        // If no docId was stored, an empty string is encoded and sent.
        params.put("docId", Des3.encode(sp.getString("docId", "")));
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/doc/account.do", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The response is passed on as a string inside a Bundle, so parsing happens later
                // in getHandler rather than in this callback.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("info",jsonObject.toString());
                msg.setData(bundle);
                getHandler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                // A request failure only prints the stack trace and shows the toast, so the views
                // keep their layout text.
                RayUtils.showToastShort(AccountBalanceActivity.this,getString(R.string.network_error_tips));
            }
        });
        queue.add(request);
    }
    @Override
    public void onClick(View view) {
        // Only the back image registers this listener.
        switch (view.getId()){
            case R.id.back_iv:
                AccountBalanceActivity.this.finish();
                break;
        }
    }
}
