/*
 * Lets a doctor turn three consultation services on or off and set their prices and minutes. It
 * loads the current values from the server and posts edited values back. onCreate binds views and
 * calls getPrice, whose reply is handed to getHandler. That handler fills the switches, rows and
 * text fields while isGetData is true, so the switch listeners ignore those programmatic changes.
 * Tapping save runs setSwitch, which calls checkValue and then posts three comma-joined strings
 * whose positions 0, 1 and 2 stand for the message, voice and video services. A 10006 result on
 * either request clears the stored userId and restarts at LoginActivity.
 */
package com.sellalor.pocketdoctor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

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

/**
 * 接单设置界面
 */
public class ServiceSettingActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ServiceSettingActivity";
    private ImageView backIv;
    private TextView saveTv;

    private Switch messageSwitch;
    private Switch voiceSwitch;
    private Switch videoSwitch;
    private LinearLayout messageLyt;
    private EditText messageEt;
    private LinearLayout voiceLyt;
    private EditText voiceEt;
    private EditText voiceDanweiEt;
    private LinearLayout videoLyt;
    private EditText videoEt;
    private EditText videoDanweiEt;

    /**
     * These mirror the three switches. They are set by the listeners and by getHandler, and
     * setSwitch and checkValue read them to decide what is sent and which fields must be filled.
     */
    private boolean isMessageCheck = false;
    private boolean isVoiceCheck = false;
    private boolean isVideoCheck = false;
    /**
     * True from the moment getPrice starts until getHandler or the error listener resets it, so
     * the listeners do not react to setChecked calls made while server values are filled in. On a
     * 10006 reply it is not reset, and LoginActivity is started instead.
     */
    private boolean isGetData = false;
    /**
     * Shared by the load and save requests; each listener dismisses whatever dialog the field
     * holds when its callback runs.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_setting);

        backIv = (ImageView) findViewById(R.id.back_iv);
        saveTv = (TextView) findViewById(R.id.save_tv);

        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);

        /**
         * 设置view
         */
        messageSwitch = (Switch) findViewById(R.id.message_switch);
        voiceSwitch = (Switch) findViewById(R.id.voice_switch);
        videoSwitch = (Switch) findViewById(R.id.video_switch);
        messageLyt = (LinearLayout) findViewById(R.id.message_lyt);
        messageEt = (EditText) findViewById(R.id.message_et);
        voiceLyt = (LinearLayout) findViewById(R.id.voice_lyt);
        voiceEt = (EditText) findViewById(R.id.voice_et);
        voiceDanweiEt = (EditText) findViewById(R.id.voice_danwei_et);
        videoLyt = (LinearLayout) findViewById(R.id.video_lyt);
        videoEt = (EditText) findViewById(R.id.video_et);
        videoDanweiEt = (EditText) findViewById(R.id.video_danwei_et);

        // Called before the listeners are attached, so the loading dialog and isGetData are in
        // place before any switch callback can run.
        getPrice();
        messageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While loading, a toggle is ignored here, because getHandler has already set the
                // flag and row visibility itself before calling setChecked. Otherwise the flag
                // follows the switch, and the row holding that service's fields is shown only
                // while the switch is on.
                if (!isGetData) {
                    if (isChecked) {
                        isMessageCheck = true;
                        messageLyt.setVisibility(View.VISIBLE);
                    } else {
                        isMessageCheck = false;
                        messageLyt.setVisibility(View.GONE);

                    }
                }
            }
        });
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as the message switch: ignored while loading, otherwise the voice flag
                // and row follow the switch.
                if (!isGetData) {
                    if (isChecked) {
                        isVoiceCheck = true;
                        voiceLyt.setVisibility(View.VISIBLE);
                    } else {
                        isVoiceCheck = false;
                        voiceLyt.setVisibility(View.GONE);
                    }
                }

            }
        });
        videoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule for video: ignored while loading, otherwise the flag and row follow
                // the switch.
                if (!isGetData) {
                    if (isChecked) {
                        isVideoCheck = true;
                        videoLyt.setVisibility(View.VISIBLE);
                    } else {
                        isVideoCheck = false;
                        videoLyt.setVisibility(View.GONE);
                    }
                }

            }
        });


    }

    /**
     * 保存开关信息
     */
    private void setSwitch() {
        // When a check fails, nothing is sent and no dialog appears; checkValue has already shown
        // its message.
        if (checkValue()) {
            mDialog = ProgressDialog.show(ServiceSettingActivity.this, "", "保存中...", true);
            // Builds the on/off flags in message, voice, video order; for example, message on,
            // voice off and video on gives "1,0,1".
            String open = "";
            if (isMessageCheck) {
                open = "1";
            } else {
                open = "0";
            }
            if (isVoiceCheck) {
                open = open + ",1";
            } else {
                open = open + ",0";
            }
            if (isVideoCheck) {
                open = open + ",1";
            } else {
                open = open + ",0";
            }

            // Texts of disabled services are sent as well, so with only message set to 30 and the
            // other fields blank this is "30,,".
            String prices = messageEt.getText().toString().trim() + "," +
                    voiceEt.getText().toString().trim() + "," +
                    videoEt.getText().toString().trim();

            // Message consulting has no minutes field, so its slot is always "0"; voice 10 and
            // video 15 give "0,10,15". getHandler skips index 0 of serviceTime when reading it
            // back.
            String times = "0" + "," +
                    voiceDanweiEt.getText().toString().trim() + "," +
                    videoDanweiEt.getText().toString().trim();
            Map<String, String> params = new HashMap<String, String>();
            SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
            // Every value, including the stored docId and accessToken, goes through Des3.encode
            // before being posted.
            params.put("docId", Des3.encode(sp.getString("docId", "")));
            params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
            params.put("serviceOpen", Des3.encode(open));
            params.put("servicePrice", Des3.encode(prices));
            // Fixed service names, in the same order as the positions of serviceOpen, servicePrice
            // and serviceTime.
            params.put("serviceType", Des3.encode("图文咨询,语音咨询,视频就诊"));
            params.put("serviceTime", Des3.encode(times));

            RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
            VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/doc/price.do", params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            mDialog.dismiss();
                            try {
                                String resultCode = jsonObject.getString("resultCode");
                                // resultCode "1" means saved and "10006" forces a fresh login. Any
                                // other code, or a reply without resultCode, shows the generic
                                // network error text.
                                if (resultCode.equals("1")) {
                                    RayUtils.showToastShort(ServiceSettingActivity.this, "保存成功！");
                                } else if (resultCode.equals("10006")) {//token过期
                                    //请重新登录
                                    RayUtils.showToastShort(ServiceSettingActivity.this, "token过期，请重新登录");
                                    // userId is overwritten with an empty string rather than
                                    // removed. The task flags clear the back stack, so the login
                                    // screen is the only activity left.
                                    Intent intent = new Intent(ServiceSettingActivity.this, LoginActivity.class);
                                    SharedPreferences sp = getSharedPreferences("sp_user",MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("userId","");
                                    editor.commit();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else {
                                    RayUtils.showToastShort(ServiceSettingActivity.this, getString(R.string.network_error_tips));
                                }
                            } catch (JSONException e) {
                                RayUtils.showToastShort(ServiceSettingActivity.this, getString(R.string.network_error_tips));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A transport failure leaves the form as edited, so saving can be tried again.
                    mDialog.dismiss();
                    volleyError.printStackTrace();
                    RayUtils.showToastShort(ServiceSettingActivity.this, getString(R.string.network_error_tips));
                }
            });
            queue.add(request);
        }
    }

    /**
     * 获取开关信息
     */
    private void getPrice() {
        // The dialog and isGetData are set before the request is queued, so the listeners stay
        // inactive until the reply is handled.
        mDialog = ProgressDialog.show(ServiceSettingActivity.this, "", "正在加载...", true);
        isGetData = true;

        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        params.put("docId", Des3.encode(sp.getString("docId", "")));
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/doc/getPrice.do", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The reply is passed to getHandler as a string under the key "info" and
                        // parsed there. The dialog is dismissed right after the message is queued,
                        // before it is handled.
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("info", jsonObject.toString());
                        msg.setData(data);
                        getHandler.sendMessage(msg);
                        mDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mDialog.dismiss();
                // On a transport failure the switches keep their layout defaults and the listeners
                // become active again.
                isGetData = false;
                volleyError.printStackTrace();
                RayUtils.showToastShort(ServiceSettingActivity.this, getString(R.string.network_error_tips));
            }
        });
        queue.add(request);
    }

    @Override
    public void onClick(View v) {
        // Only the back and save views are registered with this listener.
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.save_tv:
                setSwitch();
                break;
        }
    }

    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so its
     * messages run on the UI thread's looper.
     */
    private Handler getHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String info = data.getString("info");
            Log.i("ServiceSettingActivity", info);
            try {
                JSONObject root = new JSONObject(info);
                String resultCode = root.getString("resultCode");
                // When resultData is missing or null, nothing on the form changes, but isGetData
                // is still cleared below.
                if (resultCode.equals("1")) {
                    if (!root.isNull("resultData")) {
                        JSONObject json = root.getJSONObject("resultData");
                        String serviceOpen = json.getString("serviceOpen");
                        String prices = json.getString("servicePrice");
                        String serviceTime = json.getString("serviceTime");
                        // The limit -1 keeps trailing empty fields, so "30,50," yields three
                        // elements, the last empty. A reply with fewer fields throws on indexing,
                        // and the catch below shows the network error toast.
                        String[] open = serviceOpen.split(",", -1);
                        String[] price = prices.split(",", -1);
                        String[] time = serviceTime.split(",", -1);
                        // Each service sets its flag and row visibility before setChecked.
                        // setChecked fires the listener only when the state changes, and that call
                        // is ignored because isGetData is still true.
                        if (open[0].equals("1")) {//图文咨询
                            isMessageCheck = true;
                            messageLyt.setVisibility(View.VISIBLE);
                        } else {
                            isMessageCheck = false;
                            messageLyt.setVisibility(View.GONE);
                        }
                        messageSwitch.setChecked(isMessageCheck);
                        if (open[1].equals("1")) {
                            isVoiceCheck = true;
                            voiceLyt.setVisibility(View.VISIBLE);
                        } else {
                            isVoiceCheck = false;
                            voiceLyt.setVisibility(View.GONE);
                        }
                        voiceSwitch.setChecked(isVoiceCheck);

                        if (open[2].equals("1")) {
                            isVideoCheck = true;
                            videoLyt.setVisibility(View.VISIBLE);
                        } else {
                            isVideoCheck = false;
                            videoLyt.setVisibility(View.GONE);
                        }
                        videoSwitch.setChecked(isVideoCheck);

                        // Prices fill positions 0 to 2, while minutes use only positions 1 and 2
                        // because message has no minutes field.
                        messageEt.setText(price[0]);
                        voiceEt.setText(price[1]);
                        videoEt.setText(price[2]);

                        voiceDanweiEt.setText(time[1]);
                        videoDanweiEt.setText(time[2]);

                    }
                    // Reached whether or not resultData was present, which re-enables the switch
                    // listeners.
                    isGetData = false;
                } else if (resultCode.equals("10006")) {//token过期
                    //请重新登录
                    RayUtils.showToastShort(ServiceSettingActivity.this, "token过期，请重新登录");
                    // Same expired-token path as in setSwitch.
                    Intent intent = new Intent(ServiceSettingActivity.this, LoginActivity.class);
                    SharedPreferences sp = getSharedPreferences("sp_user",MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("userId","");
                    editor.commit();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    isGetData = false;
                    RayUtils.showToastShort(ServiceSettingActivity.this, getString(R.string.network_error_tips));
                }
            } catch (Exception e) {
                isGetData = false;
                e.printStackTrace();
                RayUtils.showToastShort(ServiceSettingActivity.this, getString(R.string.network_error_tips));
            }
        }
    };

    /**
     * 验证信息
     */
    private boolean checkValue() {
        // Only enabled services are checked, in message, voice, video order, and the first failing
        // rule returns false after showing its message. A value is rejected when empty or when it
        // is exactly the text "0"; this method treats no other text as zero.
        String msg = messageEt.getText().toString().trim();
        if (isMessageCheck) {// 图文咨询
            if (TextUtils.isEmpty(msg)) {
                RayUtils.showToastShort(ServiceSettingActivity.this, "图文咨询费用不能设为空");
                return false;
            }
            if (msg.equals("0")) {
                RayUtils.showToastShort(ServiceSettingActivity.this, "图文咨询费用不能设为零");
                return false;
            }
        }
        // For voice and video the price is checked before the minutes, so a zero price is reported
        // even when the minutes are also empty.
        String voice = voiceEt.getText().toString().trim();
        String voiceDan = voiceDanweiEt.getText().toString().trim();
        if (isVoiceCheck) {// 语音咨询
            if (TextUtils.isEmpty(voice)) {
                RayUtils.showToastShort(ServiceSettingActivity.this, "语音咨询费用不能设为空");
                return false;
            }
            if (voice.equals("0")) {
                RayUtils.showToastShort(ServiceSettingActivity.this, "语音咨询费用不能设为零");
                return false;
            }
            if (TextUtils.isEmpty(voiceDan)) {
                RayUtils.showToastShort(ServiceSettingActivity.this, "语音咨询分钟数不能设为空");
                return false;
            }
            if (voiceDan.equals("0")) {
                RayUtils.showToastShort(ServiceSettingActivity.this, "语音咨询分钟数不能设为零");
                return false;
            }
        }
        String video = videoEt.getText().toString().trim();
        String videoDan = videoDanweiEt.getText().toString().trim();
        if (isVideoCheck) {// 视频就诊
            if (TextUtils.isEmpty(video)) {
                RayUtils.showToastShort(ServiceSettingActivity.this, "视频就诊费用不能设为空");
                return false;
            }
            if (video.equals("0")) {
                RayUtils.showToastShort(ServiceSettingActivity.this, "视频就诊费用不能设为零");
                return false;
            }
            if (TextUtils.isEmpty(videoDan)) {
                RayUtils.showToastShort(ServiceSettingActivity.this, "视频就诊分钟数不能设为空");
                return false;
            }
            if (videoDan.equals("0")) {
                RayUtils.showToastShort(ServiceSettingActivity.this, "视频就诊分钟数不能设为零");
                return false;
            }
        }
        return true;
    }
}
