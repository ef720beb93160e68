/*
 * Loads the signed-in doctor's finished consultation records and shows them in a list. onCreate
 * builds the adapter and starts one POST only if the network is up; the request carries the doctor
 * id and access token that the login screen saved, each passed through Des3.encode. The Volley
 * success callback turns the response back into a string and hands it to the main-thread handler,
 * which parses it into ServicesModel items and swaps them into the adapter. A progress dialog
 * covers the request and is dismissed in both the success and error callbacks.
 */
package com.sellalor.pocketdoctor.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.adapter.KanzhenjiluAdapter;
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

/**
 * 看诊记录页
 */
public class KanzhenjiluActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "KanzhenjiluActivity";

    private ImageView backIv;

    private ListView listView;
    /**
     * The handler fills this adapter's backing list, so it must be created in onCreate before any
     * response can arrive.
     */
    private KanzhenjiluAdapter adapter;
    /**
     * Set by getNetworkData and dismissed by whichever Volley callback runs first.
     */
    private ProgressDialog mDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage can touch the adapter and views directly.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String info = msg.getData().getString("info");
            Log.i(TAG, info);
            try {
                JSONObject root = new JSONObject(info);
                // resultCode is compared as a string; a missing key makes getString throw, which
                // lands in the catch below and shows the same error toast.
                if (root.getString("resultCode").equals("1")) {
                    JSONArray arr = root.getJSONArray("resultData");

                    List<ServicesModel> list = new ArrayList<ServicesModel>();
                    // Each array element becomes one ServicesModel; a key that is absent or JSON
                    // null leaves that setter uncalled, so the field keeps the model's default. An
                    // empty array gives an empty list, which then empties the screen.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json = arr.getJSONObject(i);
                        ServicesModel model = new ServicesModel();
                        if (!json.isNull("payTime")) {
                            model.setPayTime(json.getString("payTime"));
                        }
                        if (!json.isNull("regId")) {
                            model.setRegId(json.getString("regId"));
                        }
                        if (!json.isNull("userId")) {
                            model.setUserId(json.getString("userId"));
                        }
                        if (!json.isNull("userPhone")) {
                            model.setUserPhone(json.getString("userPhone"));
                        }
                        if (!json.isNull("userPic")) {
                            model.setUserPic(json.getString("userPic"));
                        }
                        if (!json.isNull("userName")) {
                            model.setUserName(json.getString("userName"));
                        }
                        if (!json.isNull("status")) {
                            model.setStatus(json.getString("status"));
                        }
                        list.add(model);
                    }
                    // Clearing before addAll replaces the rows instead of appending, so a repeated
                    // load does not show duplicates.
                    adapter.getList().clear();
                    adapter.getList().addAll(list);
                    adapter.notifyDataSetChanged();
                } else {
                    RayUtils.showToastShort(KanzhenjiluActivity.this, getString(R.string.network_error_tips));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                RayUtils.showToastShort(KanzhenjiluActivity.this, getString(R.string.network_error_tips));
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanzhenjilu);
        initViews();
        listView = (ListView)findViewById(R.id.listview);
        // The adapter is attached before the request is sent, so a fast response still finds a
        // live list to fill.
        adapter = new KanzhenjiluAdapter(this);
        listView.setAdapter(adapter);

        // With no connection no request is made and no toast appears; the list stays empty.
        if (RayUtils.isNetworkConnect(this)) {
            getNetworkData();
        }

    }

    private void initViews() {
        backIv = (ImageView)findViewById(R.id.back_iv);
        listView = (ListView)findViewById(R.id.listview);

        backIv.setOnClickListener(this);
    }

    /**
     * 网络获取数据
     */
    private void getNetworkData() {
        // Indeterminate dialog with an empty title, shown before the request is queued.
        mDialog = ProgressDialog.show(this, "", "正在加载...", true);
        String url = "/app/doc/myOpQueue.do";
        Map<String, String> params = new HashMap<>();
        // docId and accessToken are written here by LoginActivity after a successful login; if
        // either is absent, the default empty string is what gets encoded.
        SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);

        params.put("docId", Des3.encode(sp.getString("docId", "")));
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        // orderType and isFinished are fixed filter values, so this screen only ever asks for one
        // kind of finished order.
        params.put("orderType", Des3.encode("图文咨询"));
        params.put("isFinished", Des3.encode("yes"));

        RequestQueue requestQueue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The dialog is dismissed before parsing, so it goes away even if the body later
                // fails to parse.
                mDialog.dismiss();
                Log.i(TAG, jsonObject.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                // The JSON is sent as a string under the key "info" and parsed again in
                // handleMessage.
                data.putString("info", jsonObject.toString());
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a transport error the list keeps whatever it showed before and only a toast
                // is shown.
                mDialog.dismiss();
                volleyError.printStackTrace();
                RayUtils.showToastShort(KanzhenjiluActivity.this, getString(R.string.network_error_tips));

            }
        });

        requestQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        // Only the back image registers this listener, so the switch has one case.
        switch (v.getId()) {
            case R.id.back_iv:
                this.finish();
                break;
        }
    }
}
