/*
 * Collects a card number and a bank branch, rejects either if it is empty after trimming, and
 * posts both encrypted through DocRequest. On success it returns the plain card number as the
 * "cardNumber" result extra with RESULT_OK and closes. The fields cardNumber and bankBranch hand
 * the validated input to save and its callback.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Response;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.DocRequest;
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
                // Checks run in order, so with both fields empty only the card number toast
                // appears.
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
        // Each value is encrypted separately with Des3; DocRequest then adds the doctor id and
        // token to this same map before sending.
        params.put("cardNumber", Des3.encode(cardNumber));
        params.put("bankBranch", Des3.encode(bankBranch));
        // This listener runs only for the success code; for other result codes or network errors,
        // DocRequest shows a toast or opens login instead, and no result is set here.
        DocRequest.post(this, "/app/doctor/addBankCard.do", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                //卡号返回，GetMoneyActivity重新加载后选中这张卡
                Intent intent = new Intent();
                intent.putExtra("cardNumber", cardNumber);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
