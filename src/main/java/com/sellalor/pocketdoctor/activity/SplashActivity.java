/*
 * Fetches the department list at startup, stores it locally, then routes the user onward. getDept
 * posts to the departments endpoint, and on resultCode "1" it replaces every stored Department row
 * with the returned ones. Whatever the outcome (success, another code, bad JSON or a network
 * error), it then calls gotoNextPage. That method sends users with no saved userId to
 * LoginActivity; for everyone else it starts the chat login, opens MainActivity and finishes the
 * splash.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.model.Department;
import com.sellalor.pocketdoctor.util.MD5Encrypt;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getDept();
    }

    private void gotoNextPage() {
        Intent intent = new Intent();
        SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        String userId = sp.getString("userId", "");
        // userId is reset to "" by the token-expiry handling in the password screens, which sends
        // the next launch here and on to LoginActivity.
        if (TextUtils.isEmpty(userId)) {
            intent.setClass(SplashActivity.this, LoginActivity.class);
        } else {
            // Navigation does not wait for the login callback; MainActivity starts right after the
            // login request is made.
            loginEMChat();
            intent.setClass(SplashActivity.this, MainActivity.class);
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getDept();
        }
    };

    /**
     * 获取科室列表
     */
    private void getDept() {
        Map<String, String> params = new HashMap<String, String>();
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST,
                "/app/commons/getDepts.do", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.i(TAG, jsonObject.toString());
                        try {
                            String resultCode = jsonObject.getString("resultCode");
                            if (resultCode.equals("1")) {
                                JSONArray array = jsonObject
                                        .getJSONArray("resultData");
                                // Old rows are deleted before the loop. If a JSONException hits
                                // partway through the array, only the entries saved before it
                                // remain, and the catch still navigates on.
                                DataSupport.deleteAll(Department.class);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject json = array.getJSONObject(i);
                                    Department dept = new Department();
                                    dept.setDeptId(json.getString("deptId"));
                                    dept.setDeptName(json.getString("deptName"));
                                    dept.save();
                                }
                            }
                            // Reached for codes other than "1" too, so the splash leaves even when
                            // the list was not refreshed.
                            gotoNextPage();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            gotoNextPage();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                gotoNextPage();
            }
        });
        queue.add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JPushInterface.onResume and onPause are paired with this activity's own lifecycle
        // callbacks.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    /**
     * 登录环信聊天
     */
    private void loginEMChat() {
        SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        // The chat account id is built from the saved docId and mobilePhone; for example, docId
        // "12" and mobilePhone "555" give "kmh_12_555". The password is the MD5Encrypt.encryptMD5
        // result for that id.
        String hxId = "kmh_" + sp.getString("docId", "") + "_" + sp.getString("mobilePhone", "");
        String password = MD5Encrypt.encryptMD5(hxId);
        EMChatManager.getInstance().login(hxId, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                Log.i(TAG,"环信登录成功。");
            }

            // onError and onProgress are empty, so a failed chat login is neither reported nor
            // retried here.
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }
}
