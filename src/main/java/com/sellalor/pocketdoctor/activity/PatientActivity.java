/*
 * Shows the logged-in doctor's patients in a list. onCreate attaches a PatientAdapter and sends
 * one POST carrying the doctor id and access token read from the "sp_user" preferences. The JSON
 * reply travels as text inside a Message to the handler, which parses it again, builds
 * PatientModel objects and swaps them into the adapter's list. A result code of "10006" instead
 * clears the stored userId and restarts the app at LoginActivity in a fresh task. Each row shows
 * the name, or the phone when the name is empty, and loads its portrait in the background.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.model.PatientModel;
import com.sellalor.pocketdoctor.util.RayUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatientActivity extends AppCompatActivity {
    private static final String TAG = "PatientActivity";
    private ImageView backIv;
    private ListView listView;
    /**
     * Created in onCreate before the request goes out, so the handler always finds it set when a
     * reply arrives.
     */
    private PatientAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);
        backIv = (ImageView) findViewById(R.id.back_iv);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new PatientAdapter(this);
        listView.setAdapter(adapter);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Called last, so the list and its adapter are in place before any reply can be delivered.
        getNetworkData();
    }

    /**
     * Both values default to an empty string when they are absent and still go through
     * Des3.encode, so a request is sent even when nothing has been stored.
     */
    private void getNetworkData() {
        Map<String, String> params = new HashMap<>();
        final SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        params.put("docId", Des3.encode(sp.getString("docId", "")));
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        // The success listener does no parsing: it puts the reply text under "info" so that
        // handleMessage does all the work. A transport failure only shows a toast and leaves the
        // current rows as they are.
        VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/doctor/getMyPatients.do", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("PatientActivity", jsonObject.toString());
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("info", jsonObject.toString());
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                RayUtils.showToastShort(PatientActivity.this, getString(R.string.network_error_tips));
            }
        });
        queue.add(request);
    }

    /**
     * Built in a field initializer with no looper argument, so it binds to the thread that
     * constructs the activity, the main thread, and handleMessage may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String info = msg.getData().getString("info");
            try {
                JSONObject root = new JSONObject(info);
                // getString throws when resultCode is missing; the catch below turns that, and any
                // other parse error, into the network-error toast.
                String resultCode = root.getString("resultCode");
                if (resultCode.equals("1")) {
                    JSONArray array = root.getJSONArray("resultData");
                    List<PatientModel> list = new ArrayList<PatientModel>();
                    // userId is required in every entry: one entry without it throws, and the
                    // whole reply is dropped, not just that entry. portait, userName and phone are
                    // optional; isNull is true both for an absent key and for a JSON null, so
                    // those fields simply stay unset.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        PatientModel model = new PatientModel();
                        model.setId(json.getInt("userId"));
                        if (!json.isNull("portait")) {
                            model.setPortrait(json.getString("portait"));
                        }
                        if (!json.isNull("userName")) {
                            model.setName(json.getString("userName"));
                        }
                        if (!json.isNull("phone")) {
                            model.setPhone(json.getString("phone"));
                        }
                        list.add(model);
                    }
                    // The new list is complete before the old contents are replaced, so a parse
                    // failure part-way through leaves the previous rows on screen.
                    adapter.getList().clear();
                    adapter.getList().addAll(list);
                    adapter.notifyDataSetChanged();
                } else if(resultCode.equals("10006")) {
                    RayUtils.showToastShort(PatientActivity.this, "token过期，请重新登录");
                    Intent intent = new Intent(PatientActivity.this, LoginActivity.class);
                    SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("userId", "");
                    editor.commit();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PatientActivity.this.startActivity(intent);
                } else {
                    RayUtils.showToastShort(PatientActivity.this, getString(R.string.network_error_tips));
                }
            } catch (Exception e) {
                e.printStackTrace();
                RayUtils.showToastShort(PatientActivity.this, getString(R.string.network_error_tips));
            }
        }
    };

    /**
     * Backed by a mutable list that callers fill in place through getList. Changes appear only
     * after notifyDataSetChanged, which the handler calls after each replacement.
     */
    class PatientAdapter extends BaseAdapter {
        private List<PatientModel> list;
        private Context context;

        public PatientAdapter(Context context) {
            this.context = context;
            list = new ArrayList<PatientModel>();
        }

        public List<PatientModel> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across a reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and a non-null convertView still holds its previous patient's
            // contents. That is why the name and the picture are set again on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_patient, null);
            }
            CircleImageView portraitIv = (CircleImageView) convertView.findViewById(R.id.portait_iv);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            PatientModel model = list.get(position);
            // Falls back to the phone when the name is null or empty. If both are missing, setText
            // receives null and the row's text is shown empty.
            String name = model.getName();
            if (!TextUtils.isEmpty(name)) {
                nameTv.setText(name);
            } else {
                nameTv.setText(model.getPhone());
            }
            // A reused row first gets the default picture back, and keeps the URL it now waits for.
            // A portrait request is made only for a non-empty URL.
            portraitIv.setImageResource(android.R.drawable.ic_menu_report_image);
            portraitIv.setTag(model.getPortrait());
            if (!TextUtils.isEmpty(model.getPortrait())) {
                getPortait(model.getPortrait(), portraitIv);
            }
            return convertView;
        }

        /**
         * 获取头像
         * @param url 头像地址
         */
        private void getPortait(final String url, final View v) {
            // The app's one queue carries it. v must be a CircleImageView, because the callback
            // casts it. A max size of 0×0 means no downscaling, and RGB_565 stores 2 bytes per
            // pixel with no alpha. On failure the image is left as it was, and a picture that
            // comes after the row was reused for another patient is dropped.
            RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
            ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    if (url.equals(v.getTag())) {
                        ((CircleImageView)v).setImageBitmap(bitmap);
                    }
                }
            }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
            queue.add(request);
        }
    }
}
