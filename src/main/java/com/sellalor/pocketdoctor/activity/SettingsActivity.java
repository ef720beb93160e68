/*
 * Shows the app version, opens the password, payment password and about screens, and logs the user
 * out. Logout posts the stored access token and hands the reply to handler. On success, handler
 * removes the stored userId, clears the push alias and restarts at LoginActivity with the back
 * stack cleared.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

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
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backIv;
    private RelativeLayout aboutRyt;
    private RelativeLayout updatePwdRyt;
    private RelativeLayout updatePayPwdRyt;
    private Button loginOutBtn;
    private TextView versionTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        backIv = (ImageView) findViewById(R.id.back_iv);
        aboutRyt = (RelativeLayout) findViewById(R.id.about_ryt);
        updatePwdRyt = (RelativeLayout) findViewById(R.id.update_pwd_ryt);
        updatePayPwdRyt = (RelativeLayout) findViewById(R.id.update_pay_pwd_ryt);
        loginOutBtn = (Button) findViewById(R.id.login_out_btn);
        versionTv = (TextView) findViewById(R.id.version_tv);

        backIv.setOnClickListener(this);
        aboutRyt.setOnClickListener(this);
        updatePwdRyt.setOnClickListener(this);
        updatePayPwdRyt.setOnClickListener(this);
        loginOutBtn.setOnClickListener(this);

        try {
            // Reads this package's versionName and prefixes it with "v"; if the lookup throws, the
            // text view keeps its layout text.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTv.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each row opens its own screen; only the logout button makes a network request.
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.update_pwd_ryt://修改密码
                intent = new Intent(SettingsActivity.this, UpdatePwdActivity.class);
                startActivity(intent);
                break;
            case R.id.update_pay_pwd_ryt://修改支付密码
                intent = new Intent(SettingsActivity.this, UpdatePayPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.about_ryt://关于我们
                intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.login_out_btn://退出登录
                logout();
                break;
        }
    }
    /**
     * Only accessToken is sent, read from sp_user and passed through Des3.encode. No progress
     * dialog is shown for this request.
     */
    private void logout(){
        Map<String,String> params = new HashMap<String, String>();
        SharedPreferences sp = getSharedPreferences("sp_user",MODE_PRIVATE);
        params.put("accessToken", Des3.encode(sp.getString("accessToken","")));


        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/user/logout.do", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Passes the raw JSON as a string under "info" to handler, which does the parsing.
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("info",jsonObject.toString());
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a transport failure the stored userId is left alone, so the user stays logged
                // in on this screen.
                RayUtils.showToastShort(SettingsActivity.this,getString(R.string.network_error_tips));
            }
        });
        queue.add(request);
    }
    /**
     * Created with the no-argument constructor during activity construction, so handleMessage runs
     * on the UI thread's looper.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String info = msg.getData().getString("info");
            try {
                JSONObject root = new JSONObject(info);
                String resultCode = root.getString("resultCode");
                // Only resultCode "1" logs out locally; every other code, 10006 included, just
                // shows the network error text.
                if(resultCode.equals("1")){//成功
                    SharedPreferences sp = getSharedPreferences("sp_user",MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // The userId key is removed entirely, whereas the token-expiry path in
                    // ServiceSettingActivity writes an empty string.
                    editor.remove("userId");
                    editor.commit();

                    //极光
                    JPushInterface.setAlias(SettingsActivity.this, "", new TagAliasCallback() {

                        // Only logs the result code; the login screen below is started without
                        // waiting for this callback.
                        @Override
                        public void gotResult(int i, String s, Set<String> set) {
                            Log.i("MineFragment:","code:"+i);
                        }
                    });

                    // The task flags clear the back stack, so Back from the login screen cannot
                    // return to this screen.
                    Intent loginOutIntent = new Intent(SettingsActivity.this,LoginActivity.class);
                    loginOutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginOutIntent);

                }else{
                    RayUtils.showToastShort(SettingsActivity.this,getString(R.string.network_error_tips));
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON or lacks resultCode changes no stored state and
                // only shows the error text.
                e.printStackTrace();
                RayUtils.showToastShort(SettingsActivity.this,getString(R.string.network_error_tips));
            }

        }
    };
}
