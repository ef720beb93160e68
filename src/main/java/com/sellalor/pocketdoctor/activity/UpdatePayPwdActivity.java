/*
 * Lets the user change the six-character payment password. All three fields share one TextWatcher
 * that moves focus forward as each field reaches six characters. The confirm button checks the
 * network, and then updatePwd validates the input with checkPwd and, under a progress dialog,
 * posts the docId, old and new passwords and access token, each passed through Des3.encode. The
 * response listener dismisses the dialog and acts on the result code: "1" saves
 * LoginActivity.pwdHash of the phone and new password as "cashPwd" and closes the screen, "10006"
 * clears userId and restarts at LoginActivity, and "0" reports a wrong old password.
 */
package com.sellalor.pocketdoctor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class UpdatePayPwdActivity extends Activity implements
        View.OnClickListener {
    private static final String TAG = "UpdatePayPwdActivity";

    private ImageView backIv;

    private EditText oldPwdEt;

    private EditText newPwdEt;

    private EditText newPwdTipsEt;

    private Button enterBtn;

    /**
     * Created in updatePwd only after validation passes, so it can be null before the first valid
     * submission; each listener null-checks it before dismissing.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pay_pwd);

        backIv = (ImageView) findViewById(R.id.back_iv);
        oldPwdEt = (EditText) findViewById(R.id.old_pwd_et);
        newPwdEt = (EditText) findViewById(R.id.new_pwd_et);
        newPwdTipsEt = (EditText) findViewById(R.id.new_pwd_tips_et);
        enterBtn = (Button) findViewById(R.id.enter_btn);

        enterBtn.setOnClickListener(this);
        backIv.setOnClickListener(this);

        oldPwdEt.addTextChangedListener(tw);
        newPwdEt.addTextChangedListener(tw);
        newPwdTipsEt.addTextChangedListener(tw);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.enter_btn:
                // Network state is checked before any validation, so with no connection the user
                // sees the network toast even for bad input.
                if (RayUtils.isNetworkConnect(this)) {
                    updatePwd();
                } else {
                    RayUtils.showToastShort(this,
                            getString(R.string.network_connect_tips));
                }
                break;
        }
    }

    /**
     * One watcher serves all three fields and cannot tell which one changed, so it acts on
     * whichever field has focus. For example, typing the sixth character into oldPwdEt moves focus
     * to newPwdEt, and the sixth character in newPwdTipsEt hides the keyboard.
     */
    private TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only an exact length of 6 acts; a seventh character, or deleting back to five, does
            // nothing.
            if (editable.toString().length() == 6) {
                if (oldPwdEt.isFocused()) {
                    oldPwdEt.clearFocus();
                    newPwdEt.requestFocus();
                } else if (newPwdEt.isFocused()) {
                    newPwdEt.clearFocus();
                    newPwdTipsEt.requestFocus();
                } else if (newPwdTipsEt.isFocused()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(newPwdTipsEt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    };

    private void updatePwd() {
        String oldPwd = oldPwdEt.getText().toString();
        final String newPwd = newPwdEt.getText().toString();
        String newPwdTips = newPwdTipsEt.getText().toString();

        if (checkPwd(oldPwd,newPwd,newPwdTips)) {
            mDialog = ProgressDialog.show(this, "", "修改中...", true);

            Map<String, String> params = new HashMap<String, String>();
            SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
            // Every value is passed through Des3.encode before going into the form; docId and
            // accessToken are read from sp_user at send time.
            params.put("docId", Des3.encode(sp.getString("docId", "")));
            params.put("oldPassword", Des3.encode(oldPwd));
            params.put("password", Des3.encode(newPwd));
            params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));

            RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
            VolleyRequest request = new VolleyRequest(
                    Request.Method.POST,"/app/doctor/updateCashPwd.do", params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Log.i(TAG, jsonObject.toString());
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            try {
                                String resultCode = jsonObject.getString("resultCode");
                                if (resultCode.equals("1")) {
                                    // 保存密码摘要
                                    SharedPreferences sp = getSharedPreferences(
                                            "sp_user", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    // newPwd is final so this listener can use it. The stored
                                    // "cashPwd" becomes LoginActivity.pwdHash of the saved "phone"
                                    // and the new password, so the local value follows the change.
                                    editor.putString("cashPwd", LoginActivity.pwdHash(sp.getString("phone", ""), newPwd));
                                    editor.commit();
                                    RayUtils.showToastShort(UpdatePayPwdActivity.this,
                                            getString(R.string.update_pwd_success));
                                    finish();
                                } else if (resultCode.equals("10006")) {
                                    RayUtils.showToastShort(UpdatePayPwdActivity.this,"token过期，请重新登录");
                                    Intent loginIntent = new Intent(UpdatePayPwdActivity.this, LoginActivity.class);
                                    // 清除已保存用户信息
                                    SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("userId", "");
                                    editor.commit();
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(loginIntent);
                                } else if (resultCode.equals("0")) {
                                    RayUtils.showToastShort(UpdatePayPwdActivity.this,"旧密码输入不正确");
                                } else {
                                    RayUtils.showToastShort(UpdatePayPwdActivity.this,
                                            getString(R.string.network_error_tips));
                                }
                                // Restores the button to clickable with button_style after any
                                // parsed result code, including "1" after finish() has been
                                // called.
                                enterBtn.setClickable(true);
                                enterBtn.setBackground(getResources().getDrawable(R.drawable.button_style));
                            } catch (JSONException e) {
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                                e.printStackTrace();
                                RayUtils.showToastShort(UpdatePayPwdActivity.this,
                                        getString(R.string.network_error_tips));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    RayUtils.showToastShort(UpdatePayPwdActivity.this,
                            getString(R.string.network_error_tips));
                }
            });
            queue.add(request);
        }
    }

    /**
     * Checks in order and shows one toast for the first failure: empty old, empty new, new not
     * exactly six characters, empty confirmation, mismatch, or new equal to old. For example, old
     * "111111" with new "12345" fails the length check, while new "111111" confirmed as "111111"
     * fails only at the last check. The empty-confirmation and mismatch cases share one message,
     * and the old password's length is not checked here.
     */
    private boolean checkPwd(String oldPwd, String newPwd, String newPwdTips) {
        boolean iscorrect = false;

        if (TextUtils.isEmpty(oldPwd)) {
            RayUtils.showToastShort(this,
                    getString(R.string.update_pwd_old_pwd_tips));
        } else if (TextUtils.isEmpty(newPwd)) {
            RayUtils.showToastShort(this,
                    getString(R.string.update_pwd_new_pwd_tips));
        } else if (newPwd.length() != 6) {
            RayUtils.showToastShort(this,
                    getString(R.string.update_pay_pwd_tips));
        } else if (TextUtils.isEmpty(newPwdTips)) {
            RayUtils.showToastShort(this,
                    getString(R.string.update_pwd_new_pwd_error_tips));
        } else if (!newPwd.equals(newPwdTips)) {
            RayUtils.showToastShort(this,
                    getString(R.string.update_pwd_new_pwd_error_tips));
        } else if (oldPwd.equals(newPwd)) {
            RayUtils.showToastShort(this,
                    "新密码不能和旧密码相同。");
        } else {
            iscorrect = true;
        }
        return iscorrect;
    }
}
