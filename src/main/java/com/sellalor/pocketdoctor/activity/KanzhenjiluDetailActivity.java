/*
 * Shows the full record for one consultation, chosen by the regId extra in the starting intent.
 * onCreate wires the text views, reads regId and sends a single POST only when the network is
 * available. The success callback passes the response text to a new DataHandler, which parses
 * resultData and copies each present field into its TextView. Errors at either stage end in the
 * same toast, and fields that were not filled keep whatever the layout shows.
 */
package com.sellalor.pocketdoctor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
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

import org.json.JSONObject;

/**
 * 看诊记录详情页
 */
public class KanzhenjiluDetailActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "KanzhenjiluDetail";

    private ImageView backIv;

    private TextView nameTv;
    private TextView sexTv;
    private TextView ageTv;
    private TextView phoneTv;
    private TextView provinceTv;
    private TextView addressTv;
    private TextView dateTv;
    private TextView guomingTv;
    private TextView zhushuTv;
    private TextView xianbingshiTv;
    private TextView infoTv;
    private TextView zhenduanTv;

    /**
     * Read once in onCreate from the "regId" intent extra; it is null when the extra is missing.
     */
    private String regId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanzhenjilu_detail);
        initViews();
        // initViews runs first, so the views exist before any response can fill them.
        regId = getIntent().getStringExtra("regId");
        // Without a connection no request is made and the screen keeps its layout defaults with no
        // toast.
        if (RayUtils.isNetworkConnect(this)) {
            getNetworkData();
        }
    }


    private void initViews() {
        backIv = (ImageView)findViewById(R.id.back_iv);
        nameTv = (TextView)findViewById(R.id.name_tv);
        sexTv = (TextView)findViewById(R.id.sex_tv);
        ageTv = (TextView)findViewById(R.id.age_tv);
        phoneTv = (TextView)findViewById(R.id.phone_tv);
        provinceTv = (TextView)findViewById(R.id.province_tv);
        addressTv = (TextView)findViewById(R.id.address_tv);
        dateTv = (TextView)findViewById(R.id.date_tv);
        guomingTv = (TextView)findViewById(R.id.guoming_tv);
        zhushuTv = (TextView)findViewById(R.id.zhushu_tv);
        xianbingshiTv = (TextView)findViewById(R.id.xianbingshi_tv);
        infoTv = (TextView)findViewById(R.id.info_tv);
        zhenduanTv = (TextView)findViewById(R.id.zhenduan_tv);

        backIv.setOnClickListener(this);
    }

    /**
     * 网络获取数据
     */
    private void getNetworkData() {
        String url = "/app/doc/operateHisInfo.do";
        Map<String, String> params = new HashMap<>();

        // regId is the only parameter and is passed through Des3.encode like every value this app
        // sends.
        params.put("regId", Des3.encode(regId));

        RequestQueue requestQueue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Message msg = new Message();
                Bundle data = new Bundle();
                // The body goes in under the key "data", the same key DataHandler reads back.
                data.putString("data", jsonObject.toString());
                msg.setData(data);
                // A new DataHandler is built for each response; its no-argument constructor binds
                // it to the looper of the thread running this callback.
                DataHandler handler = new DataHandler();
                handler.sendMessage(msg);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Only a toast is shown; the detail fields stay unfilled.
                RayUtils.showToastShort(KanzhenjiluDetailActivity.this, getString(R.string.network_error_tips));
            }
        });

        requestQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                this.finish();
                break;
        }
    }

    /**
     * Inner, non-static class so it can write to the activity's TextViews and show toasts against
     * the activity.
     */
    class DataHandler extends Handler {
        public void handleMessage(Message msg) {
            String info = msg.getData().getString("data");
            try {
                JSONObject root = new JSONObject(info);
                // Any resultCode other than "1" shows the error toast and leaves every field
                // unchanged.
                if (root.getString("resultCode").equals("1")) {
                    // Unlike the list screen, resultData is read as one object, not an array.
                    JSONObject json = root.getJSONObject("resultData");
                    if (!json.isNull("memberName")) {
                        nameTv.setText(json.getString("memberName"));
                    }
                    // Gender is a code: "01" gives 男 and "02" gives 女; any other value leaves
                    // sexTv as it was.
                    if (!json.isNull("gender")) {
                        if (json.getString("gender").equals("01")) {
                            sexTv.setText("男");
                        } else if (json.getString("gender").equals("02")) {
                            sexTv.setText("女");
                        }
                    }
                    // Each field is written only when its key is present and not JSON null, so one
                    // missing key does not block the others.
                    if (!json.isNull("age")) {
                        ageTv.setText(json.getString("age"));
                    }
                    if (!json.isNull("tel")) {
                        phoneTv.setText(json.getString("tel"));
                    }
                    if (!json.isNull("nativePlace")) {
                        provinceTv.setText(json.getString("nativePlace"));
                    }
                    if (!json.isNull("address")) {
                        addressTv.setText(json.getString("address"));
                    }
                    if (!json.isNull("opDate")) {
                        dateTv.setText(json.getString("opDate"));
                    }
                    if (!json.isNull("drugAllergy")) {
                        guomingTv.setText(json.getString("drugAllergy"));
                    }
                    // The "info" key fills zhushuTv, while "hisInfo" below fills infoTv; the JSON
                    // keys and view names do not match one to one.
                    if (!json.isNull("info")) {
                        zhushuTv.setText(json.getString("info"));
                    }
                    if (!json.isNull("phi")) {
                        xianbingshiTv.setText(json.getString("phi"));
                    }
                    if (!json.isNull("hisInfo")) {
                        infoTv.setText(json.getString("hisInfo"));
                    }
                    // Only the first diagnosis, diagnosisNo1, is shown.
                    if (!json.isNull("diagnosisNo1")) {
                        zhenduanTv.setText(json.getString("diagnosisNo1"));
                    }
                } else {
                    RayUtils.showToastShort(KanzhenjiluDetailActivity.this, getString(R.string.network_error_tips));
                }
            } catch (Exception ex) {
                RayUtils.showToastShort(KanzhenjiluDetailActivity.this, getString(R.string.network_error_tips));
                ex.printStackTrace();
            }

        }
    }

}
