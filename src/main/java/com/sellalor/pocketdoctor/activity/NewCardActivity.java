package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 添加银行卡，成功后把卡号返回给GetMoneyActivity（request 1001）
 */
public class NewCardActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backIv;
    private EditText cardNumberEt;
    private EditText bankBranchEt;
    private Button saveBtn;
    private SharedPreferences sp;
    private String cardNumber;
    private String bankBranch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_card);
        sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        initViews();
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        cardNumberEt = (EditText) findViewById(R.id.card_number_et);
        bankBranchEt = (EditText) findViewById(R.id.bank_branch_et);
        saveBtn = (Button) findViewById(R.id.save_btn);
        backIv.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.save_btn:
                cardNumber = cardNumberEt.getText().toString().trim();
                bankBranch = bankBranchEt.getText().toString().trim();
                if (TextUtils.isEmpty(cardNumber)) {
                    RayUtils.showToastShort(this, "卡号不能为空");
                } else if (TextUtils.isEmpty(bankBranch)) {
                    RayUtils.showToastShort(this, "开户行不能为空");
                } else {
                    save();
                }
                break;
        }
    }

    private void save() {
        Map<String, String> params = new HashMap<>();
        params.put("docId", Des3.encode(sp.getString("docId", "")));
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        params.put("cardNumber", Des3.encode(cardNumber));
        params.put("bankBranch", Des3.encode(bankBranch));
        RequestQueue queue = Volley.newRequestQueue(this);
        VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/doctor/addBankCard.do", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("info", jsonObject.toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                RayUtils.showToastShort(NewCardActivity.this, getString(R.string.network_error_tips));
            }
        });
        queue.add(request);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String info = msg.getData().getString("info");
            try {
                JSONObject root = new JSONObject(info);
                String resultCode = root.getString("resultCode");
                if (resultCode.equals("1")) {
                    //卡号返回，GetMoneyActivity重新加载后选中这张卡
                    Intent intent = new Intent();
                    intent.putExtra("cardNumber", cardNumber);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (resultCode.equals("10006")) {
                    RayUtils.showToastShort(NewCardActivity.this, "token过期，请重新登录");
                    Intent loginIntent = new Intent(NewCardActivity.this, LoginActivity.class);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("userId", "");
                    editor.commit();
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginIntent);
                } else {
                    RayUtils.showToastShort(NewCardActivity.this, getString(R.string.network_error_tips));
                }
            } catch (Exception e) {
                e.printStackTrace();
                RayUtils.showToastShort(NewCardActivity.this, getString(R.string.network_error_tips));
            }
        }
    };
}
