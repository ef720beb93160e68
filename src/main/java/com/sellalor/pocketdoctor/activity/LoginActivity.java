/*
 * Signs a doctor in: it checks the two input fields, sends the encoded phone and password, and on
 * success saves the returned profile to the "sp_user" preferences before opening MainActivity.
 * Later screens read docId, accessToken and mobilePhone from those preferences. After the save
 * commits, it sets the push alias and starts the chat login, which builds its credentials from the
 * values just stored. The login button is disabled on each click and re-enabled on every failure
 * path, so one tap sends at most one request.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.util.MD5Encrypt;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/**
 * 登录页
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    private EditText usernameEt;
    private EditText passwordEt;
    private Button loginBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
    }

    private void initViews() {
        usernameEt = (EditText)findViewById(R.id.username_et);
        passwordEt = (EditText)findViewById(R.id.password_et);
        loginBtn = (Button)findViewById(R.id.login_btn);

        // 是否已登录过
        SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        // A phone saved by an earlier successful login pre-fills the user field.
        final String phone = sp.getString("phone", "");
        if (!TextUtils.isEmpty(phone)) {
            usernameEt.setText(phone);
            // Moves the cursor to the end of the pre-filled number so typing continues after it.
            usernameEt.setSelection(phone.length());
        }

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and greyed before validation; each failing branch below
                // restores both the clickable state and the normal style.
                loginBtn.setClickable(false);
                loginBtn.setBackground(getResources().getDrawable(R.drawable.button_gray_style));
                String username = usernameEt.getText().toString();
                String password = passwordEt.getText().toString();
                if (checkLogin(username, password)) {
                    if (RayUtils.isNetworkConnect(LoginActivity.this)) {
                        gotoLogin(username, password);
                    } else {
                        RayUtils.showToastShort(LoginActivity.this, getString(R.string.network_error_tips));
                        loginBtn.setClickable(true);
                        loginBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
                    }
                } else {
                    loginBtn.setClickable(true);
                    loginBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
                }
            }
        });
    }

    /**
     * 检查登录信息
     */
    private boolean checkLogin(String username, String password) {

        // Username is checked first, so with both fields empty only the username hint is shown.
        if (TextUtils.isEmpty(username)) {
            RayUtils.showToastShort(this, getString(R.string.username_hint_tips));
            return false;
        } else if (TextUtils.isEmpty(password)) {
            RayUtils.showToastShort(this, getString(R.string.password_hint_tips));
            return false;
        } else {
            return true;
        }
    }

    private void gotoLogin(final String username, final String password) {
        String url = "/app/user/login.do";
        Map<String, String> params = new HashMap<>();
        // Every parameter is passed through Des3.encode before it goes into the POST body.
        params.put("mobilePhone", Des3.encode(username));
        params.put("password", Des3.encode(password));
        params.put("phoneOsType", Des3.encode("A"));
        params.put("pushInfo", Des3.encode(""));
        params.put("userType", Des3.encode("2"));

        RequestQueue requestQueue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Only the string "1" counts as success; any other code takes the
                    // wrong-credentials branch.
                    if (jsonObject.getString("resultCode").equals("1")) {
                        JSONObject json = jsonObject.getJSONObject("resultData");
                        SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("phone", username);
                        // The password is stored as a PBKDF2 digest from pwdHash, never as the
                        // typed text.
                        editor.putString("password", pwdHash(username, password));
                        // userId, id and mobilePhone are read with getString and must be present;
                        // a missing one throws before commit, so none of the pending edits are
                        // saved.
                        editor.putString("userId", json.getString("userId"));
                        editor.putString("docId", json.getString("id"));
                        editor.putString("mobilePhone", json.getString("mobilePhone"));

                        // Optional profile fields are stored only when present and not JSON null,
                        // so a previous value under the same key is kept otherwise.
                        if (!json.isNull("gender")) {
                            editor.putString("gender", json.getString("gender"));
                        }
                        if (!json.isNull("deptId")) {
                            editor.putString("deptId", json.getString("deptId"));
                        }
                        if (!json.isNull("synopsis")) {
                            editor.putString("synopsis", json.getString("synopsis"));
                        }
                        if (!json.isNull("position")) {
                            editor.putString("position", json.getString("position"));
                        }
                        if (!json.isNull("specialties")) {
                            editor.putString("specialties", json.getString("specialties"));
                        }
                        if (!json.isNull("docName")) {
                            editor.putString("docName", json.getString("docName"));
                        }
                        if (!json.isNull("portait")) {
                            editor.putString("portait", json.getString("portait"));
                        }
                        if (!json.isNull("pushNo")) {
                            editor.putString("pushNo", json.getString("pushNo"));
                        }

                        editor.putString("inviteCode", json.getString("inviteCode"));
                        // The access token saved here is what the record screens send with their
                        // requests.
                        editor.putString("accessToken", json.getString("accessToken"));
                        // commit writes synchronously, so the values are readable by loginEMChat
                        // and the next screen right after this line.
                        editor.commit();

                        // The alias result is only logged; navigation does not wait for it.
                        JPushInterface.setAlias(LoginActivity.this, json.getString("pushNo"), new TagAliasCallback() {
                            @Override
                            public void gotResult(int i, String s, Set<String> set) {
                                Log.i(TAG, "code:"+i+"--alias:" + s);
                            }
                        });

                        // Must run after commit because it builds the chat username from docId and
                        // mobilePhone read back from preferences.
                        loginEMChat();

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing the login screen keeps it out of the back stack once
                        // MainActivity is open.
                        LoginActivity.this.finish();
                    } else {

                        RayUtils.showToastShort(LoginActivity.this, "用户名或密码错误!");
                        loginBtn.setClickable(true);
                        loginBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
                        // A rejected login empties both fields; the catch branch below leaves them
                        // as typed.
                        clearLoginInfo();
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                    RayUtils.showToastShort(LoginActivity.this, getString(R.string.network_error_tips));
                    loginBtn.setClickable(true);
                    loginBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                RayUtils.showToastShort(LoginActivity.this, getString(R.string.network_error_tips));
                loginBtn.setClickable(true);
                loginBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
                volleyError.printStackTrace();
            }
        });
        requestQueue.add(request);
    }

    /**
     * 本地只存密码的摘要（以手机号为盐的PBKDF2），修改密码时用它核对原密码
     */
    static String pwdHash(String phone, String password) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), ("sp_user:" + phone).getBytes("UTF-8"), 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            // Wraps checked errors such as a missing algorithm or charset in an unchecked
            // exception; inside the login callback this lands in its catch.
            throw new RuntimeException(e);
        }
    }

    private void clearLoginInfo() {
        usernameEt.setText("");
        passwordEt.setText("");
    }

    private String getPhoneId() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Returns the device identifier from TelephonyManager; reading it needs the phone-state
        // permission.
        return tm.getDeviceId();
    }

    /**
     * 登录到环信
     * username:格式"kmh_docId_mobilePhone"
     * password:格式"(MD5(username))" 用户名字符串的MD5加密
     */
    private void loginEMChat() {
        SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        // Missing preferences fall back to empty strings, so with none stored the name is just
        // "kmh__"; with docId 7 and mobilePhone 555 it is "kmh_7_555".
        String username = "kmh_" + sp.getString("docId", "") + "_" + sp.getString("mobilePhone", "");

        // The chat password depends on nothing but the username, so it can be rebuilt from the
        // stored preferences at any time.
        String password = MD5Encrypt.encryptMD5(username);
        // The login is asynchronous; success is only logged and errors and progress are ignored,
        // so the app moves on whether or not chat login succeeds.
        EMChatManager.getInstance().login(username, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "环信登录成功。");
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }
}
