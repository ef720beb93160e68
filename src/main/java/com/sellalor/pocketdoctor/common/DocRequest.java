/*
 * Single entry point for authenticated posts. post adds the encrypted, stored doctor id and access
 * token to the caller's params, sends a VolleyRequest on the app-wide queue and routes the parsed
 * JSON by its resultCode. The caller's listener only sees successful responses. Failures end in a
 * toast or a forced return to login, and the listener is not called for them.
 */
package com.sellalor.pocketdoctor.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.activity.PocketDoctorApplication;
import com.sellalor.pocketdoctor.activity.LoginActivity;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 医生资料的提交（头像、姓名性别、银行卡）：带上 docId 和 accessToken，
 * 成功("1")交给 listener，token过期("10006")回到登录页，其他提示网络错误
 */
public class DocRequest {

    public static void post(final Activity activity, String url, Map<String, String> params,
            final Response.Listener<JSONObject> listener) {
        final SharedPreferences sp = activity.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        // Writes into the caller's map, so a map reused for a second call already holds these
        // keys; they are overwritten each time.
        params.put("docId", Des3.encode(sp.getString("docId", "")));
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        VolleyRequest request = new VolleyRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        String resultCode = jsonObject.optString("resultCode");
                        if (resultCode.equals(Constants.RETURN_CODE_SUCESS)) {
                            listener.onResponse(jsonObject);
                        } else if (resultCode.equals(Constants.RETURN_CODE_TOKEN_TIMEOUT)) {
                            RayUtils.showToastShort(activity, "token过期，请重新登录");
                            // The stored user id is blanked. The two flags start login in a fresh
                            // task and clear the existing one, so back cannot return to the screen
                            // that issued the request.
                            sp.edit().putString("userId", "").commit();
                            Intent loginIntent = new Intent(activity, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(loginIntent);
                        } else {
                            RayUtils.showToastShort(activity, activity.getString(R.string.network_error_tips));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                RayUtils.showToastShort(activity, activity.getString(R.string.network_error_tips));
            }
        });
        PocketDoctorApplication.getInstance().getRequestQueue().add(request);
    }
}
