/*
 * Shows a list of open consultation orders fetched from the server for the signed-in doctor.
 * onStart calls getNetWorkData when the device is online and no request is pending. The Volley
 * callback copies the JSON response as a string into a Message, and the Handler parses it back
 * into ServicesModel objects that replace the adapter's list. The isLoading flag is the state
 * these steps share: it is set before sending and cleared on error or as soon as the handler runs.
 * A session-expiry result code sends the user back to the login screen instead.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.adapter.ServiceAdapter;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.model.ServicesModel;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFragment extends Fragment {
    private static final String TAG = "MessageFragment";
    private ListView msgLv;
    private ServiceAdapter msgAdapter;
    /**
     * Keeps requests from stacking: it stays true from the moment a request is queued until the
     * error callback or the handler clears it, so an onStart during that gap does nothing.
     */
    private boolean isLoading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_msg_service, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //初始化
        msgLv = (ListView) getActivity().findViewById(R.id.msg_lv);
        msgAdapter = new ServiceAdapter(getActivity());
        msgLv.setAdapter(msgAdapter);
    }

    @Override
    public void onStart() {
        // Runs on every start, not just once, so returning to this screen refreshes the list; when
        // offline or while a request is pending, the current rows are kept.
        if (RayUtils.isNetworkConnect(getActivity()) && !isLoading) {
            //联网获取数据
            getNetWorkData();
        }
        super.onStart();
    }

    /**
     * 联网获取数据
     */
    private void getNetWorkData() {
        isLoading = true;
        //图文咨询问诊请求
        Map<String, String> params = new HashMap<>();
        // Credentials come from the "sp_user" preferences; a missing key yields an empty string
        // that is still encoded and sent.
        SharedPreferences sp = getActivity().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        // Every parameter value, including the fixed order type and the finished flag, goes
        // through Des3.encode before being sent.
        params.put("docId", Des3.encode(sp.getString("docId", "")));
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        params.put("orderType", Des3.encode("图文咨询"));
        params.put("isFinished", Des3.encode("no"));
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(
                Request.Method.POST, "/app/doc/myOpQueue.do",
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        //交给消息处理器更新列表
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        // The whole response travels as its string form under "info" and is parsed
                        // again in handleMessage.
                        data.putString("info", jsonObject.toString());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        isLoading = false;
                        volleyError.printStackTrace();
                    }
                }
        );
        queue.add(request);
    }

    /**
     * 消息处理器
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared first so that any outcome below, including an unknown result code or a parse
            // exception, lets the next onStart fetch again.
            isLoading = false;
            String info = msg.getData().getString("info");
            Log.i(TAG, info);
            try {
                JSONObject json = new JSONObject(info);
                // getString throws when "resultCode" is absent, and the outer catch turns that
                // into a logged no-op that leaves the list unchanged.
                String resultCode = json.getString("resultCode");
                if (resultCode.equals("1")) {
                    // A success with a null or missing "resultData" leaves the existing rows on
                    // screen rather than clearing them.
                    if (!json.isNull("resultData")) {
                        JSONArray jsonArray = json.getJSONArray("resultData");
                        List<ServicesModel> pushMessageList = new ArrayList<>();
                        ServicesModel spm = null;
                        for (int i=0; i<jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            spm = new ServicesModel();
                            // Each field is set only when it is present and non-null, and absent
                            // fields keep the ServicesModel default. For example, an entry with
                            // only "regId" and "userName" produces a model with just those two
                            // set.
                            if ( !jsonObj.isNull("payTime") ) {
                                spm.setPayTime(jsonObj.getString("payTime"));
                            }
                            if ( !jsonObj.isNull("regId") ) {
                                spm.setRegId(jsonObj.getString("regId"));
                            }
                            if ( !jsonObj.isNull("userId") ) {
                                spm.setUserId(jsonObj.getString("userId"));
                            }
                            if ( !jsonObj.isNull("userPhone") ) {
                                spm.setUserPhone(jsonObj.getString("userPhone"));
                            }
                            if ( !jsonObj.isNull("userPic")) {
                                spm.setUserPic(jsonObj.getString("userPic"));
                            }
                            if ( !jsonObj.isNull("userName")) {
                                spm.setUserName(jsonObj.getString("userName"));
                            }
                            if ( !jsonObj.isNull("status")) {
                                spm.setStatus(jsonObj.getString("status"));
                            }
                            if ( !jsonObj.isNull("consultType") ) {
                                spm.setConsultType(jsonObj.getString("consultType"));
                            }

                            pushMessageList.add(spm);
                        }
                        //更新数据，清空之前的数据，重新添加数据
                        msgAdapter.getList().clear();
                        msgAdapter.getList().addAll(pushMessageList);
                        msgAdapter.notifyDataSetChanged();
                    }
                } else if (resultCode.equals("10006")) {
                    RayUtils.showToastShort(getActivity(), "token过期，请重新登录");
                    //意图，登录
                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                    //清除登录成功标记
                    SharedPreferences sp = getActivity().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // Stores an empty string under "userId" rather than removing the key.
                    editor.putString("userId", "");
                    editor.commit();
                    //清除任务栈
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(loginIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
