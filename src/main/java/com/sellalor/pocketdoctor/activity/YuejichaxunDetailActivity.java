/*
 * Lists the doctor's consultation earnings for the current month, optionally limited to one
 * consultation type given by the "type" extra. onCreate reads the type, sets the title from it
 * and, when the network is connected, calls getNetworkData once. The request carries today's date,
 * the token and the optional type. The reply goes as a string to a new DataHandler, which turns
 * resultData into Yueji rows and replaces the adapter's list. A swipe to refresh only hides the
 * refresh indicator.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.adapter.YuejiAdapter;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.model.Yueji;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class YuejichaxunDetailActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "YuejichaxunDetail";
    private ImageView backIv;
    private TextView titleTv;
    private ListView listView;
    private YuejiAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Becomes null when the intent has no "type" extra; every later check uses TextUtils.isEmpty,
     * which treats null and "" alike as no filter.
     */
    private String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yuejichaxun_detail);
        Intent intent = getIntent();
        if(intent!=null){
            type = intent.getStringExtra("type");
        }
        initViews();

        // An empty type shows "全部". The three known keys map to their own titles; any other value
        // leaves the title the layout gives it.
        if(TextUtils.isEmpty(type)){
            titleTv.setText("全部");
        }else{
            if(type.equals("msgConsult")){
                titleTv.setText("在线咨询");
            }else if(type.equals("videoConsult")){
                titleTv.setText("视频咨询");
            }else if(type.equals("phoneConsult")){
                titleTv.setText("电话咨询");
            }
        }
        // Without a connection no request is made, and nothing in this activity tries again, so
        // the list stays empty.
        if(RayUtils.isNetworkConnect(this)){
            getNetworkData();
        }
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        titleTv = (TextView) findViewById(R.id.title_tv);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srlyt);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new YuejiAdapter(this);
        listView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);
        backIv.setOnClickListener(this);
    }

    private void getNetworkData() {
        Map<String, String> params = new HashMap<>();
        // Formats the current date with the yyyyMMdd pattern and Locale.US, so the digits are
        // ASCII whatever the device locale; the full day is sent under the month key.
        params.put("specifyMonth", Des3.encode(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())));
        SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		params.put("accessToken",
				Des3.encode(sp.getString("accessToken", "")));
        // The type parameter is added only when filtering; otherwise the request has no type key
        // at all.
        if(!TextUtils.isEmpty(type)){
            params.put("type", Des3.encode(type));
        }
        RequestQueue requestQueue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST,
                "/app/getSpecifyMonthPerformance.do", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("info", jsonObject.toString());
                msg.setData(bundle);
                // Constructed inside the listener, so it binds to the looper of the thread
                // delivering the Volley response, and the parsing runs there.
                DataHandler handler = new DataHandler();
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors only show a toast; the list keeps whatever it already shows.
                RayUtils.showToastShort(YuejichaxunDetailActivity.this, getString(R.string.network_error_tips));
            }
        });
        requestQueue.add(volleyRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_iv:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Turns the indicator off at once; no new request is made.
        swipeRefreshLayout.setRefreshing(false);
    }

    class DataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String info = bundle.getString("info");
            try {
                JSONObject jsonObject = new JSONObject(info);
                String resultCode = jsonObject.getString("resultCode");
                if (resultCode.equals("1")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("resultData");
                    List<Yueji> yuejis = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        Yueji yueji = new Yueji();
                        // Each of the three keys is read with getString, so one row missing any of
                        // them throws and the whole list is abandoned. The catch below only
                        // prints, so the adapter keeps its old rows and the user sees no message.
                        yueji.setPatientName(jsonObject1.getString("patientName"));
                        yueji.setConsultDate(jsonObject1.getString("consultDate"));
                        yueji.setFee(jsonObject1.getString("fee"));
                        yuejis.add(yueji);
                    }
                    // Replaces rather than appends, so an empty resultData clears the list.
                    adapter.getList().clear();
                    adapter.getList().addAll(yuejis);
                    adapter.notifyDataSetChanged();
                } else if (resultCode.equals("10006")) {
                    // Here code 10006 only opens the login screen with a cleared task; the stored
                    // userId in sp_user is left as it is.
                    Intent loginIntent = new Intent(YuejichaxunDetailActivity.this, LoginActivity.class);
                    loginIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                            | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginIntent);
                } else {
                    RayUtils.showToastShort(YuejichaxunDetailActivity.this, getString(R.string.network_error_tips));
                }
            } catch (Exception e) {
                // Parse errors are printed only; no toast is shown, unlike the other failure
                // paths.
                e.printStackTrace();
            }
        }
    }
}
