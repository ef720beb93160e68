/*
 * Shows the signed-in doctor's name, gender and title, all read from the "sp_user" preferences.
 * The edit button opens ChangeUserInfoActivity for a result. When that screen returns, name and
 * gender are re-read from the same preferences and shown again.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sellalor.pocketdoctor.R;

/**
 * 描述:医生的认证信息界面
 * <p/>
 */

public class CertificationInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "CertificationInfoActivity";
    private TextView nameTv;
    private TextView sexTv;
    private TextView titleTv;

    /**
     * Tags the edit request so onActivityResult can recognise the return from
     * ChangeUserInfoActivity.
     */
    private static final int REQUEST_CODE = 10;

    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification_info);

        sp = getSharedPreferences("sp_user", MODE_PRIVATE);

        initViews();
    }

    private void initViews() {
        nameTv = (TextView) findViewById(R.id.doctor_name_tv);
        sexTv = (TextView) findViewById(R.id.doctor_sex_tv);
        titleTv = (TextView) findViewById(R.id.doctor_title_tv);
        nameTv.setText(sp.getString("docName", ""));
        sexTv.setText(sp.getString("gender", ""));

        // 职称为01时显示主治医师
        String position = sp.getString("position", "");
        // Only position "01" sets a title. Any other or empty value leaves the layout's default
        // text in titleTv.
        if (!TextUtils.isEmpty(position) && position.equals("01")) {
            titleTv.setText("主治医师");
        }

        findViewById(R.id.user_info_edit_tv).setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_info_edit_tv:
                Intent it = new Intent(CertificationInfoActivity.this, ChangeUserInfoActivity.class);
                startActivityForResult(it, REQUEST_CODE);
                break;
            case R.id.back_iv:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 编辑保存后显示新的姓名和性别
        if (requestCode == REQUEST_CODE) {
            // resultCode is not checked, so the fields are refreshed even if editing was
            // cancelled. The title is not re-read.
            nameTv.setText(sp.getString("docName", ""));
            sexTv.setText(sp.getString("gender", ""));
        }
    }
}
