/*
 * Changes the account login password. Pressing confirm greys out and disables the button, checks
 * the network and runs updatePwd. updatePwd validates with checkPwd, which includes comparing the
 * stored "password" against LoginActivity.pwdHash of the phone and the typed old password, then
 * posts userId, old and new passwords and access token, each through Des3.encode. Each path
 * restores the button: no network, failed validation, any parsed result, a JSON error or a Volley
 * error. On "1" the new hash is saved and the screen closes; on "10006" the user is sent back to
 * LoginActivity.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

public class UpdatePwdActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "UpdatePwdActivity";

    private ImageView backIv;

    private EditText oldPwdEt;

    private EditText newPwdEt;

    private EditText newPwdTipsEt;

    private Button enterBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pwd);

        backIv = (ImageView) findViewById(R.id.back_iv);
        oldPwdEt = (EditText) findViewById(R.id.old_pwd_et);
        newPwdEt = (EditText) findViewById(R.id.new_pwd_et);
        newPwdTipsEt = (EditText) findViewById(R.id.new_pwd_tips_et);
        enterBtn = (Button) findViewById(R.id.enter_btn);

        enterBtn.setOnClickListener(this);
        backIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.enter_btn:
                // Disabled before the request so a second tap cannot send a duplicate while one is
                // pending; every exit below re-enables it.
                enterBtn.setClickable(false);
                enterBtn.setBackground(getResources().getDrawable(R.drawable.button_gray_style));
                if (RayUtils.isNetworkConnect(this)) {
                    updatePwd();
                } else {
                    enterBtn.setClickable(true);
                    enterBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
                    // Restored here because updatePwd will not run to re-enable the button.
                    RayUtils.showToastShort(this, getString(R.string.network_connect_tips));
                }
                break;
        }
    }

    private void updatePwd() {
        String oldPwd = oldPwdEt.getText().toString();
        final String newPwd = newPwdEt.getText().toString();
        String newPwdTips = newPwdTipsEt.getText().toString();

        if (checkPwd(oldPwd, newPwd, newPwdTips)) {
            Map<String, String> params = new HashMap<String, String>();
            SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
            // Keyed by userId here, while the payment screen sends docId; each value goes through
            // Des3.encode, and the sp_user values are read at send time.
            params.put("userId",Des3.encode(sp.getString("userId", "")));
            params.put("oldPassword", Des3.encode(oldPwd));
            params.put("password", Des3.encode(newPwd));
            params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));

            RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
            VolleyRequest request = new VolleyRequest(Request.Method.POST,
                    "/app/user/updatePwd.do", params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Log.i(TAG, jsonObject.toString());
                            try {
                                String resultCode = jsonObject.getString("resultCode");
                                // "1" stores the new password's pwdHash under "password", which
                                // the last check in checkPwd compares against on the next change.
                                if (resultCode.equals("1")) {
                                    // 保存密码摘要
                                    SharedPreferences sp = getSharedPreferences(
                                            "sp_user", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("password", LoginActivity.pwdHash(sp.getString("phone", ""), newPwd));
                                    editor.commit();
                                    RayUtils.showToastShort(UpdatePwdActivity.this,
                                            getString(R.string.update_pwd_success));
                                    finish();
                                } else if (resultCode.equals("10006")) {
                                    RayUtils.showToastShort(UpdatePwdActivity.this,"token过期，请重新登录");
                                    Intent loginIntent = new Intent(UpdatePwdActivity.this, LoginActivity.class);
                                    // 清除已保存用户信息
                                    SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("userId", "");
                                    editor.commit();
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(loginIntent);
                                } else {
                                    RayUtils.showToastShort(UpdatePwdActivity.this,
                                            getString(R.string.network_error_tips));
                                }
                                // Runs after every parsed code, even after finish() on success.
                                enterBtn.setClickable(true);
                                enterBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                enterBtn.setClickable(true);
                                enterBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
                                RayUtils.showToastShort(UpdatePwdActivity.this,
                                        getString(R.string.network_error_tips));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    enterBtn.setClickable(true);
                    enterBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
                    RayUtils.showToastShort(UpdatePwdActivity.this,
                            getString(R.string.network_error_tips));
                }
            });
            queue.add(request);
        } else {
            // checkPwd has already shown its toast, so only the button needs restoring.
            enterBtn.setClickable(true);
            enterBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
        }
    }

    /**
     * Stops at the first failure and shows one toast; unlike the payment screen, there is no
     * length rule. For example, old "abc" with new "abcd" confirmed as "abcd" passes the first
     * five checks, then passes only if LoginActivity.pwdHash(stored phone, "abc") equals the saved
     * "password". Otherwise the wrong-original-password toast appears and no request is sent.
     */
    private boolean checkPwd(String oldPwd, String newPwd, String newPwdTips) {
        boolean iscorrect = false;

        if (TextUtils.isEmpty(oldPwd)) {
            RayUtils.showToastShort(this,
                    getString(R.string.update_pwd_old_pwd_tips));
        } else if (TextUtils.isEmpty(newPwd)) {
            RayUtils.showToastShort(this,
                    getString(R.string.update_pwd_new_pwd_tips));
        } else if (TextUtils.isEmpty(newPwdTips)) {
            RayUtils.showToastShort(this,
                    getString(R.string.update_pwd_new_pwd_error_tips));
        } else if (!newPwd.equals(newPwdTips)) {
            RayUtils.showToastShort(this,
                    getString(R.string.update_pwd_new_pwd_error_tips));
        } else if (oldPwd.equals(newPwd)) {
            RayUtils.showToastShort(this,
                    "新密码不能和旧密码相同。");
        } else if (!getSharedPreferences("sp_user", MODE_PRIVATE).getString("password", "").equals(
                LoginActivity.pwdHash(getSharedPreferences("sp_user", MODE_PRIVATE).getString("phone", ""), oldPwd))) {
            RayUtils.showToastShort(this,
                    "原密码输入错误，请稍后重试！");
        } else {
            iscorrect = true;
        }
        return iscorrect;
    }
}
