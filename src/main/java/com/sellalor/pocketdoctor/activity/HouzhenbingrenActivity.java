/*
 * Shows a doctor the patients who are both queued for them on the backend and present in an
 * AnyChat room, and lets the doctor call one of them. onCreate connects and logs in to AnyChat,
 * applies stored video settings, builds the list and enters the room whose id is the stored docId.
 * Each online-user or room-membership callback takes a snapshot of the online ids into
 * anyChatUserIds and fetches the queue. The handler matches that reply against the snapshot to
 * rebuild list. A tapped row saves the patient's name, consult type and timing fields, and the
 * later call-started event passes those fields on to VideoChatActivity.
 */
package com.sellalor.pocketdoctor.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatUserInfoEvent;
import com.bairuitech.anychat.AnyChatVideoCallEvent;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.adapter.WaitPatientAdapter;
import com.sellalor.pocketdoctor.common.Constants;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.model.BussinessCenter;
import com.sellalor.pocketdoctor.model.ConfigEntity;
import com.sellalor.pocketdoctor.model.SessionItem;
import com.sellalor.pocketdoctor.model.UserModel;
import com.sellalor.pocketdoctor.util.DialogUtils;
import com.sellalor.pocketdoctor.util.RayUtils;
import com.sellalor.pocketdoctor.util.StringUtil;
import com.sellalor.pocketdoctor.view.CommonInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 等待病人界面
 */
public class HouzhenbingrenActivity extends AppCompatActivity implements AnyChatBaseEvent, AnyChatVideoCallEvent, AnyChatUserInfoEvent,View.OnClickListener {
    private final String TAG = "Houzhenbingren";

    private AnyChatCoreSDK anyChatSDK;
    /**
     * Snapshot of online user ids taken from GetOnlineUser just before each queue request; the
     * handler reads it to decide which queued patients are shown.
     */
    private int[] anyChatUserIds;
    private ProgressDialog progressDialog;
    /**
     * Shown after the doctor confirms a call; its cancel button sends code 100101, and video call
     * events 2, 3 and 4 dismiss it.
     */
    private ProgressDialog waitDialog;
    /**
     * Set to true when initAnyChatSdk obtains and initializes the SDK handle; onDestroy leaves the
     * room, logs out and releases the SDK only when it is true.
     */
    private boolean bNeedRelease = false;

    private ImageView backIv;
    private ListView waitPatientLv;
    /**
     * Backing rows for the adapter built over it in initViews; the handler refills it in place
     * with clear and add, and item clicks index into it by list position.
     */
    ArrayList<UserModel> list = new ArrayList<UserModel>();
    private WaitPatientAdapter adapter;
    private SharedPreferences sp;
    private boolean bIsUpdate = false;
    /**
     * userName, remainingTime, callStarttime and consultType hold the last tapped row's values;
     * they are written on item click and read when call event 3 opens VideoChatActivity, so they
     * keep their defaults (empty, 0, null, null) until a row is tapped.
     */
    private String userName = "";
    private int remainingTime;
    private String callStarttime;
    private String curRegId;
    private String consultType;

    /**
     * Parses the queue reply that getNetworkData passes under the key info. Result code "1"
     * rebuilds the list; "10006" clears the stored userId and opens LoginActivity in a fresh task;
     * any other code, or a parse exception, only toasts the network error text and leaves the
     * current rows in place.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String info = msg.getData().getString("info");
            try {
                JSONObject root = new JSONObject(info);
                String resultCode = root.getString("resultCode");
                if ("1".equals(resultCode)) {
                    JSONArray array = root.getJSONArray("resultData");
                    // Cleared before rebuilding, so a patient who is no longer online or no longer
                    // queued drops out of the list on the next reply.
                    list.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        // Entries lacking userId, mobilePhone or consultId are skipped, since all
                        // three are needed to form the AnyChat user name to match.
                        if (!json.isNull("userId") && !json.isNull("mobilePhone") && !json.isNull("consultId")) {
                            // Example: mobilePhone "p", userId "7" and consultId "42" give
                            // "p_7_42"; only an online user whose GetUserName returns exactly that
                            // string yields a row.
                            String anychatId = json.getString("mobilePhone") + "_" + json.getString("userId") + "_" + json.getString("consultId");
                            // Every matching online id adds its own row, so two online users with
                            // the same name give two rows for one queue entry; an entry with no
                            // match adds nothing.
                            for (int j = 0; j < anyChatUserIds.length; j++) {
                                int id = anyChatUserIds[j];
                                String name = anyChatSDK.GetUserName(id);
                                if (name.equals(anychatId)) {
                                    UserModel model = new UserModel();
                                    model.setUserId(json.getString("userId"));
                                    // The AnyChat user id, not the backend userId, is what the
                                    // item click later uses as the call target.
                                    model.setAnychatId(id);
                                    model.setMobilePhone(json.getString("mobilePhone"));
                                    if (!json.isNull("portait")) {
                                        model.setPortait(json.getString("portait"));
                                    }
                                    if (!json.isNull("userName")) {
                                        model.setUserName(json.getString("userName"));
                                    }
                                    if (!json.isNull("payTime")) {
                                        model.setPayTime(json.getString("payTime"));
                                    }
                                    model.setConsultId(json.getString("consultId"));
                                    if(!json.isNull("status")){
                                        model.setStatus(json.getString("status"));
                                    }
                                    if(!json.isNull("orderStatus")){
                                        model.setOrderStatus(json.getString("orderStatus"));
                                    }
                                    if(!json.isNull("consultType")){
                                        model.setConsultType(json.getString("consultType"));
                                    }
                                    if (!json.isNull("remainingTime")){
                                        model.setRemainTime(json.getInt("remainingTime"));
                                    }
                                    if (!json.isNull("callStarttime")){
                                        model.setCallStarttime(json.getString("callStarttime"));
                                    }
                                    list.add(model);
                                }
                            }
                        }
                    }
                    // Refreshes once after the whole array is processed, including when no rows
                    // matched.
                    adapter.notifyDataSetChanged();
                } else if (resultCode.equals("10006")) {
                    RayUtils.showToastShort(HouzhenbingrenActivity.this, "token过期，请重新登录");
                    Intent loginIntent = new Intent(HouzhenbingrenActivity.this, LoginActivity.class);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("userId","");
                    // commit writes synchronously, so the cleared userId is stored before the
                    // login screen starts.
                    editor.commit();
                    // NEW_TASK with CLEAR_TASK removes this activity and the rest of its task, so
                    // pressing back does not return here.
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginIntent);
                }
                else {
                    RayUtils.showToastShort(HouzhenbingrenActivity.this, getString(R.string.network_error_tips));
                }
            } catch (Exception e) {
                e.printStackTrace();
                RayUtils.showToastShort(HouzhenbingrenActivity.this, getString(R.string.network_error_tips));
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        setContentView(R.layout.activity_houzhenbingren);

        // initAnyChatSdk runs before ApplyVideoConfig so that the options are written after
        // InitSDK; initViews creates the adapter that the handler notifies.
        initAnyChatSdk();
        ApplyVideoConfig();
        initViews();
        BussinessCenter.getBussinessCenter();
        // The room id is the stored docId parsed as an int, and the room password is empty.
        anyChatSDK.EnterRoom(Integer.parseInt(sp.getString("docId","")), "");

        // Stays up until the first online-user or user-at-room callback dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.str_dialog_title),
                getString(R.string.str_dialog_load_data));
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Obtains and initializes the SDK only when this activity has no handle yet, registering this
     * activity for base, video-call and user-info events; connect and login run on every call.
     * Option 98 set here is written again by ApplyVideoConfig, which runs later in onCreate, so
     * the config value is the one left in force.
     */
    private void initAnyChatSdk(){
        if(anyChatSDK == null){
            anyChatSDK = AnyChatCoreSDK.getInstance(this);
            anyChatSDK.SetBaseEvent(this);
            anyChatSDK.SetVideoCallEvent(this);
            anyChatSDK.SetUserInfoEvent(this);
            anyChatSDK.InitSDK(Build.VERSION.SDK_INT, 0);
            bNeedRelease = true;
            AnyChatCoreSDK.SetSDKOptionInt(98, Constants.LOCALVIDEOAUTOROTATION);
        }
        anyChatSDK.Connect("203.0.113.10", Constants.SERVER_PORT_ANYCHAT);
        // Logs in as "app_doctor_" followed by the stored userId, with an empty password; the
        // result arrives in OnAnyChatLoginMessage.
        anyChatSDK.Login("app_doctor_"+sp.getString("userId",""), "");
    }
    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        waitPatientLv = (ListView) findViewById(R.id.wait_patient_lv);
        adapter = new WaitPatientAdapter(this, list);
        waitPatientLv.setAdapter(adapter);
        waitPatientLv.setOnItemClickListener(new OnItemClick());
        backIv.setOnClickListener(this);
    }

    /**
     * Posts the request for the doctor's unfinished queue; every parameter is Des3-encoded,
     * including the empty queuedate, the fixed orderType "语音咨询" and isFinished "no".
     */
    private void getNetworkData() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("docId", Des3.encode(sp.getString("docId","")));
        params.put("queuedate", Des3.encode(""));
        params.put("orderType", Des3.encode("语音咨询"));
        params.put("isFinished", Des3.encode("no"));
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/doc/myOpQueue.do", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.i(TAG, jsonObject.toString());
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("info", jsonObject.toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                RayUtils.showToastShort(HouzhenbingrenActivity.this, getString(R.string.network_error_tips));
            }
        });
        queue.add(request);
    }


    /**
     * Writes the settings loaded by ConfigEntity.LoadConfig into SDK options. Options 30, 33, 32,
     * 38, 39 and 34 are written only when configMode is 1, and option 31 only when the bitrate is
     * also 0; the remaining options are written in every case.
     */
    private void ApplyVideoConfig(){
        /**
         * 此处从本地配置文件读取配置
         */
        ConfigEntity configEntity=ConfigEntity.LoadConfig(this);
        if(configEntity.configMode==1){
            AnyChatCoreSDK.SetSDKOptionInt(30, configEntity.videoBitrate);
            if(configEntity.videoBitrate==0){
                AnyChatCoreSDK.SetSDKOptionInt(31, configEntity.videoQuality);
            }
            AnyChatCoreSDK.SetSDKOptionInt(33, configEntity.videoFps);
            // Option 32 gets four times the frame rate: a videoFps of 15 writes 60.
            AnyChatCoreSDK.SetSDKOptionInt(32, configEntity.videoFps*4);

            AnyChatCoreSDK.SetSDKOptionInt(38, configEntity.resolution_width);
            AnyChatCoreSDK.SetSDKOptionInt(39, configEntity.resolution_height);
            AnyChatCoreSDK.SetSDKOptionInt(34, configEntity.videoPreset);
        }
        AnyChatCoreSDK.SetSDKOptionInt(35, configEntity.configMode);
        AnyChatCoreSDK.SetSDKOptionInt(40, configEntity.enableP2P);
        AnyChatCoreSDK.SetSDKOptionInt(92, configEntity.videoOverlay);
        AnyChatCoreSDK.SetSDKOptionInt(3, configEntity.enableAEC);

        AnyChatCoreSDK.SetSDKOptionInt(18, configEntity.useHWCodec);

        AnyChatCoreSDK.SetSDKOptionInt(94, configEntity.videorotatemode);
        AnyChatCoreSDK.SetSDKOptionInt(96, configEntity.fixcolordeviation);

        AnyChatCoreSDK.SetSDKOptionInt(84, configEntity.videoShowGPURender);
        // 启用本地视频自动旋转（针对采集出来数据的旋转）
        AnyChatCoreSDK.SetSDKOptionInt(98, configEntity.videoAutoRotation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_iv:{
                finish();
                break;
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(bNeedRelease) {
            anyChatSDK.LeaveRoom(-1);
            anyChatSDK.Logout();
            anyChatSDK.Release();
        }
        // BussinessCenter data is released whether or not the SDK was released above.
        BussinessCenter.getBussinessCenter().realseData();
        BussinessCenter.getBussinessCenter().realse();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Registers this activity again for base and video-call events when it returns to the
        // front; the user-info receiver is not set again here.
        anyChatSDK.SetBaseEvent(this);
        anyChatSDK.SetVideoCallEvent(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Points BussinessCenter.mContext at this activity each time it resumes, then redraws rows
        // from the current list.
        BussinessCenter.mContext = this;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void OnAnyChatConnectMessage(boolean bSuccess) {

    }

    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
        if (dwErrorCode == 0) { // 登陆成功
            // The own AnyChat id saved here is later passed as the self id of each SessionItem
            // built on item click.
            BussinessCenter.selfUserId = dwUserId;
            BussinessCenter.selfUserName = anyChatSDK.GetUserName(dwUserId);
        }else{
            Log.e(TAG, getString(R.string.str_login_failed) + "(ErrorCode:" + dwErrorCode + ")");
        }
    }

    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
        // Any nonzero error code shows a toast and closes the screen.
        if(dwErrorCode != 0){
            StringUtil.showToast(getString(R.string.str_enterroom_failed), HouzhenbingrenActivity.this);
            this.finish();
        }
    }

    @Override
    public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        anyChatUserIds = anyChatSDK.GetOnlineUser();
        getNetworkData();
    }

    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        anyChatUserIds = anyChatSDK.GetOnlineUser();
        getNetworkData();
    }

    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
        // The adapter is detached before the screen closes, so the list shows no rows while it
        // finishes.
        waitPatientLv.setAdapter(null);
        Toast.makeText(HouzhenbingrenActivity.this, "网络连接关闭", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void OnAnyChatFriendStatus(int dwUserId, int dwStatus) {

    }

    /**
     * Maps the six reply codes 100101 to 100106 to their string resources and toasts the text; any
     * other code is ignored. 100101 is also the code sent by the wait dialog's cancel button, and
     * 100104 is the code sent when refusing incoming calls.
     */
    public void onVideoCallReply(int dwUserId, int dwErrorCode, int dwFlags, int dwParam, String szUserStr){
        String strMessage = null;
        switch(dwErrorCode){
            case 100101:
                strMessage = getString(R.string.str_returncode_requestcancel);
                break;
            case 100102:
                strMessage = getString(R.string.str_returncode_offline);
                break;
            case 100103:
                strMessage = getString(R.string.str_returncode_bussiness);
                break;
            case 100104:
                strMessage = getString(R.string.str_returncode_requestrefuse);
                break;
            case 100105:
                strMessage = getString(R.string.str_returncode_timeout);
                break;
            case 100106:
                strMessage = getString(R.string.str_returncode_disconnect);
                break;
            default:
                break;
        }
        if(strMessage != null){
            RayUtils.showToastShort(HouzhenbingrenActivity.this,strMessage);
        }
    }

    @Override
    public void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId,
                                        int dwErrorCode, int dwFlags, int dwParam, String userStr) {
        switch(dwEventType){
            case 1: // incoming call request: always refused here
                BussinessCenter.VideoCallControl(2, dwUserId, 
                        100104,0, 0, "");
                // Clearing sessionItem also discards a session prepared by an earlier item click.
                BussinessCenter.sessionItem = null;
                break;
            case 2: // reply to our call request
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A zero error code keeps waitDialog showing until event 3 or 4; only a nonzero
                // code closes it and toasts the mapped reply text.
                if(dwErrorCode != 0){
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    onVideoCallReply(dwUserId, dwErrorCode, dwFlags, dwParam, userStr);
                }
                break;
            case 3: // call started
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                // The intent carries the fields saved from the last tapped row; userName travels
                // under the key userStr.
                BussinessCenter.getBussinessCenter().onVideoCallStart(dwUserId, dwFlags, dwParam, userStr);
                Intent intent = new Intent();
                intent.putExtra("userStr", userName);
                intent.putExtra("consultType",consultType);
                intent.putExtra("remainingTime",remainingTime);
                intent.putExtra("callStarttime",callStarttime);
                intent.setClass(this, VideoChatActivity.class);
                startActivity(intent);
                break;
            case 4: // call finished
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                BussinessCenter.getBussinessCenter().onVideoCallEnd(dwUserId, dwFlags, dwParam, userStr);
                RayUtils.showToastShort(HouzhenbingrenActivity.this,"用户会话取消");
                break;
        }
    }

    @Override
    public void OnAnyChatUserInfoUpdate(int dwUserId, int dwType) {

    }

    /**
     * Handles a tap on a patient row. Rows whose AnyChat id is -1 are refused with a toast.
     * Otherwise the row's details are saved for the call-started event, a SessionItem is built
     * from 0, the target id and the own id, and a confirmation dialog is shown.
     */
    private class OnItemClick implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            final UserModel item = list.get(i);
            if (item != null){
                if(item.getAnychatId() == -1){
                    RayUtils.showToastShort(HouzhenbingrenActivity.this, getString(R.string.str_target_wrong));
                    return;
                }
                userName = item.getUserName();
                remainingTime = item.getRemainTime();
                callStarttime = item.getCallStarttime();
                consultType = item.getConsultType();
                BussinessCenter.sessionItem = new SessionItem(0, item.getAnychatId(), BussinessCenter.selfUserId);

                if("语音咨询".equals(consultType)){
                    // Only the exact consultType "语音咨询" picks the voice request text; any other
                    // value, or none, gets the video text.
                    DialogUtils.getInstance().ShowDialog(HouzhenbingrenActivity.this,String.format(getString(R.string.str_dialog_request_voice), item.getUserName()));
                }else{
                    DialogUtils.getInstance().ShowDialog(HouzhenbingrenActivity.this,String.format(getString(R.string.str_dialog_request_video), item.getUserName()));
                }

                // The confirm listener lives on the shared DialogUtils instance and is cleared
                // right after it fires, so a later dialog does not place this call again.
                DialogUtils.getInstance().setDialogConfirmListener(new CommonInterface.IDialogConfirmListener() {
                    @Override
                    public void onDialogConfirmListener() {
                        // Control 1 with error code 0 requests a call to the row's AnyChat id; the
                        // reply arrives as video call event 2.
                        BussinessCenter.VideoCallControl(1, item.getAnychatId(), 0, 0, 0, "");
                        DialogUtils.getInstance().setDialogConfirmListener(null);
                        waitDialog = new ProgressDialog(HouzhenbingrenActivity.this);
                        waitDialog.setTitle(getString(R.string.str_dialog_title));
                        waitDialog.setMessage(getString(R.string.str_dialog_wait_response));
                        // Cancel sends control 2 with code 100101 to the same target; that same
                        // code shows the requestcancel text in onVideoCallReply.
                        waitDialog.setButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BussinessCenter.VideoCallControl(2, item.getAnychatId(),
                                        100101, 0, 0, "");
                                dialog.cancel();
                            }
                        });
                        waitDialog.show();
                    }
                });
            }
        }
    }
}
