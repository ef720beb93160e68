package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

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
 * 修改医生姓名和性别（01 男，02 女）
 */
public class ChangeUserInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backIv;
    private TextView saveTv;
    private EditText nameEt;
    private RadioButton maleRb;
    private RadioButton femaleRb;
    private SharedPreferences sp;
    private String docName;
    private String gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_info);
        sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        initViews();
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        saveTv = (TextView) findViewById(R.id.save_tv);
        nameEt = (EditText) findViewById(R.id.name_et);
        maleRb = (RadioButton) findViewById(R.id.male_rb);
        femaleRb = (RadioButton) findViewById(R.id.female_rb);
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        nameEt.setText(sp.getString("docName", ""));
        if ("02".equals(sp.getString("gender", ""))) {
            femaleRb.setChecked(true);
        } else {
            maleRb.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.save_tv:
                docName = nameEt.getText().toString().trim();
                gender = femaleRb.isChecked() ? "02" : "01";
                if (TextUtils.isEmpty(docName)) {
                    RayUtils.showToastShort(this, "姓名不能为空");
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
        params.put("docName", Des3.encode(docName));
        params.put("gender", Des3.encode(gender));
        RequestQueue queue = Volley.newRequestQueue(this);
        VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/doctor/updateDocInfo.do", params,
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
                RayUtils.showToastShort(ChangeUserInfoActivity.this, getString(R.string.network_error_tips));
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
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("docName", docName);
                    editor.putString("gender", gender);
                    editor.commit();
                    setResult(RESULT_OK);
                    finish();
                } else if (resultCode.equals("10006")) {
                    RayUtils.showToastShort(ChangeUserInfoActivity.this, "token过期，请重新登录");
                    Intent loginIntent = new Intent(ChangeUserInfoActivity.this, LoginActivity.class);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("userId", "");
                    editor.commit();
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginIntent);
                } else {
                    RayUtils.showToastShort(ChangeUserInfoActivity.this, getString(R.string.network_error_tips));
                }
            } catch (Exception e) {
                e.printStackTrace();
                RayUtils.showToastShort(ChangeUserInfoActivity.this, getString(R.string.network_error_tips));
            }
        }
    };
}
