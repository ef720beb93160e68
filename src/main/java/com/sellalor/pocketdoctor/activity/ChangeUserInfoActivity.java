/*
 * Edits the doctor's name and gender. The form is prefilled from the "sp_user" preferences. Save
 * validates the name, encrypts both values with Des3 and posts them through DocRequest. Only when
 * that request reports success are the new values written back to preferences and the screen
 * closed with RESULT_OK. The fields docName and gender carry the values from onClick into that
 * success callback.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.DocRequest;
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
        // Only a stored "02" selects the female button; any other stored value, including none at
        // all, falls back to male.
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
                // Trimmed so that a name made only of spaces counts as empty: "  " becomes "" and
                // is rejected with a toast before any request is made.
                docName = nameEt.getText().toString().trim();
                // One of the two codes is always sent, since an unchecked female button is treated
                // as male.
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
        params.put("docName", Des3.encode(docName));
        params.put("gender", Des3.encode(gender));
        DocRequest.post(this, "/app/doctor/updateDocInfo.do", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Preferences get the plain field values, not the encrypted params, so other
                // screens reading "docName" see readable text; commit writes synchronously before
                // finish closes the screen.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("docName", docName);
                editor.putString("gender", gender);
                editor.commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
