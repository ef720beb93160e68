/*
 * Lists the doctor's income records. Once the view exists, the fragment attaches AmountAdapter to
 * the list view and requests the records with the stored docId and accessToken, both Des3-encoded.
 * The success listener sends the JSON as a string to handler, which turns each resultData entry
 * into an AmountModel, appends it to list and refreshes the adapter. Code 10006 clears userId and
 * restarts at LoginActivity. The adapter reads list directly, so list is the state the two share.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.VolleyRequest;
import com.sellalor.pocketdoctor.model.AmountModel;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收入分析-月收入明细
 */

public class AmountTab1Fragment extends Fragment{
    private static final String TAG = "AmountTab1Fragment";
    private ListView amountTab1Lv;
    private AmountAdapter adapter;
    /**
     * Only appended to here; nothing in this class clears it.
     */
    private List<AmountModel> list = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_amount_tab1,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        amountTab1Lv = (ListView)getActivity().findViewById(R.id.amount_tab1_lv);
        adapter = new AmountAdapter(getActivity());
        amountTab1Lv.setAdapter(adapter);
        // The adapter is set before the request, so rows appear as the handler adds them.
        getNetworkData();
    }

    //获取网络数据
    private void getNetworkData(){
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences sp = getActivity().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        Log.i(TAG,sp.getString("docId",""));
        // Both values are encoded as empty strings when they are not stored.
        params.put("docId", Des3.encode(sp.getString("docId", "")));
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest request = new VolleyRequest(Request.Method.POST, "/app/doctor/getSpecifyMonthPerformance.do", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("info",jsonObject.toString());
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Skips the toast once the fragment is detached, since getString and getActivity
                // need an attached fragment.
                if(!isAdded()){
                    return;
                }
                RayUtils.showToastShort(getActivity(),getString(R.string.network_error_tips));
            }
        });
        queue.add(request);
    }
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The same guard covers a response that arrives after the fragment is detached;
            // nothing is parsed then.
            if(!isAdded()){
                return;
            }
            Bundle bundle = msg.getData();
            String info = bundle.getString("info");
            Log.i(TAG,info);
            try{
                JSONObject jsonObject = new JSONObject(info);
                String resultCode = jsonObject.getString("resultCode");
                if(resultCode.equals("1")){
                    JSONArray jsonArray = jsonObject.getJSONArray("resultData");
                    AmountModel model;
                    for(int i = 0;i < jsonArray.length();i ++){
                        JSONObject item = jsonArray.getJSONObject(i);
                        model = new AmountModel();
                        // Each key is optional. isNull is true for both a missing key and a JSON
                        // null, so that setter is skipped and the model keeps its default.
                        // Example: {"docfee":"50","settlementType":1} sets only the fee and the
                        // settlement type.
                        if(!item.isNull("docId")){
                            model.setDocId(item.getInt("docId"));
                        }
                        if(!item.isNull("docfee")){
                            model.setDocFee(item.getString("docfee"));
                        }
                        if(!item.isNull("created")){
                            model.setCreated(item.getString("created"));
                        }
                        if(!item.isNull("consultType")){
                            model.setConsultType(item.getString("consultType"));
                        }
                        if(!item.isNull("settlementType")){
                            model.setSettlementType(item.getInt("settlementType"));
                        }
                        list.add(model);
                        adapter.notifyDataSetChanged();
                    }
                }else if(resultCode.equals("10006")){
                    // token expired: clear the user and go back to login
                    RayUtils.showToastShort(getActivity(),"token过期，请重新登录");
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    SharedPreferences sp = getActivity().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // Only userId is blanked; docId and accessToken stay stored.
                    editor.putString("userId", "");
                    // commit writes synchronously, so the cleared userId is saved before
                    // LoginActivity starts.
                    editor.commit();
                    // NEW_TASK with CLEAR_TASK removes the task's existing activities, so back
                    // does not return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }else{
                    RayUtils.showToastShort(getActivity(),getString(R.string.network_error_tips));
                }
            }catch (Exception e){
                // Any parse error, such as a missing resultCode, ends here. Rows added before the
                // failure stay in list.
                RayUtils.showToastShort(getActivity(),getString(R.string.network_error_tips));
            }
        }
    };
    /**
     * An inner class, so it can read the fragment's list and resources directly.
     */
    class AmountAdapter extends BaseAdapter {
        private Context context;
        public AmountAdapter(Context context){
            this.context = context;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A row recycled by the ListView is reused; only a fresh row is inflated.
            if(view == null){
                view = LayoutInflater.from(context).inflate(R.layout.item_listview_amount,null);
            }
            TextView titleTv = (TextView)view.findViewById(R.id.title_tv);
            TextView dateTv = (TextView)view.findViewById(R.id.date_tv);
            TextView amountTv = (TextView)view.findViewById(R.id.amount_tv);
            AmountModel model = list.get(i);
            titleTv.setText(model.getConsultType());
            dateTv.setText(model.getCreated());
            amountTv.setText(model.getDocFee());
            // A settlementType of 1 draws the amount in text_color1; every other value uses black.
            if(model.getSettlementType() == 1){
                amountTv.setTextColor(getResources().getColor(R.color.text_color1));
            }else{
                amountTv.setTextColor(getResources().getColor(R.color.black));
            }
            return view;
        }
    }
}
