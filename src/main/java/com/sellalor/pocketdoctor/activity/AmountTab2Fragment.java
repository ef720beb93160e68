/*
 * Fetches the cash-withdrawal applications for one account from the server and lists them.
 * onViewCreated attaches the adapter to the list, reads acctId from the host AmountActivity and
 * starts getTab2Data. The Volley success callback passes the raw JSON as a string to tab2Handler.
 * The handler parses it, appends one AmountModel per entry to tab2List (the list the adapter
 * reads) and refreshes the view. An expired-token result clears the stored userId and restarts at
 * the login screen. A failed request or a bad reply shows a network error toast.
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
 * 描述:申请提现fragment
 * <p/>
 */

public class AmountTab2Fragment extends Fragment {
    private static final String TAG = "AmountTab2Fragment";

    private ListView tab2Lv;
    /**
     * Backing data for AmountTab2Adapter; tab2Handler appends parsed rows here and the adapter
     * reads it by position.
     */
    private List<AmountModel> tab2List = new ArrayList<>();
    private AmountTab2Adapter tab2Adapter;
    private String acctId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_amount_tab2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is looked up through the host activity's view hierarchy, so the id must be
        // findable there when this runs.
        tab2Lv = (ListView) getActivity().findViewById(R.id.amount_tab2_lv);
        tab2Adapter = new AmountTab2Adapter();
        tab2Lv.setAdapter(tab2Adapter);

        // The cast requires the host to be AmountActivity; its acctId must be set before this
        // fragment's view is created.
        acctId = ((AmountActivity) getActivity()).acctId;
        Log.i(TAG, acctId);
        getTab2Data();
    }

    // 从服务器获取申请提现数据
    private void getTab2Data() {
        Map<String, String> params = new HashMap<>();
        SharedPreferences sp = getActivity().getSharedPreferences("sp_user", Context.MODE_PRIVATE);

        // Both request values are passed through Des3.encode; the token comes from the "sp_user"
        // preferences and is empty if none is stored.
        params.put("acctId", Des3.encode(acctId));
        params.put("accessToken", Des3.encode(sp.getString("accessToken", "")));

        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST, "/app/doctor/queryCashApplicationList.do",
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The response is handed on as a string in a Bundle under "info"; tab2Handler
                // reads it back with the same key.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("info", jsonObject.toString());
                msg.setData(bundle);
                tab2Handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // getString needs an attached fragment, so a reply that arrives after the fragment
                // has been removed is dropped silently.
                if (!isAdded()) {
                    return;
                }
                RayUtils.showToastShort(getActivity(), getString(R.string.network_error_tips));
            }
        });
        queue.add(volleyRequest);
    }

    private Handler tab2Handler = new Handler() {
        public void handleMessage(Message msg) {
            // The same attachment guard is used here, because the reply can arrive after the
            // fragment has left its activity.
            if (!isAdded()) {
                return;
            }
            Bundle data = msg.getData();
            String val = data.getString("info");

            try {
                JSONObject jsonObject = new JSONObject(val);
                // A missing resultCode throws JSONException, which falls through to the catch and
                // shows the generic error toast.
                String resultCode = jsonObject.getString("resultCode");

                if (resultCode.equals("1")) {
                    JSONArray resultData = jsonObject.getJSONArray("resultData");

                    for (int i = 0; i < resultData.length(); i++) {
                        JSONObject jsonObject1 = resultData.getJSONObject(i);
                        AmountModel model = new AmountModel();

                        // A missing or mistyped field throws partway through the array. The
                        // remaining entries and notifyDataSetChanged are then skipped, but rows
                        // already added stay in tab2List.
                        model.setAcctId(jsonObject1.getInt("acctId"));

                        // The server's applyTime is stored as created and cashAmount as docFee;
                        // the adapter reads them back under those names.
                        model.setCreated(jsonObject1.getString("applyTime"));
                        model.setCashStatus(jsonObject1.getInt("cashStatus"));
                        model.setDocFee(jsonObject1.getString("cashAmount"));

                        tab2List.add(model);
                    }

                    tab2Adapter.notifyDataSetChanged();
                } else if (resultCode.equals("10006")) {
                    RayUtils.showToastShort(getActivity(), "token过期，请重新登录");

                    SharedPreferences sp = getActivity().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();

                    editor.putString("userId", "");
                    editor.commit();

                    Intent it = new Intent(getActivity(), LoginActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(it);
                } else {
                    RayUtils.showToastShort(getActivity(), getString(R.string.network_error_tips));
                }
            } catch (Exception e) {
                e.printStackTrace();
                RayUtils.showToastShort(getActivity(), getString(R.string.network_error_tips));
            }
        }
    };

    class AmountTab2Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tab2List.size();
        }

        @Override
        public Object getItem(int position) {
            return tab2List.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are stable only while tab2List isn't
            // reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Tab2ViewHolder viewHolder;
            // Standard view-holder recycling: the child views are looked up once per inflated row
            // and cached in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_listview_amount_tab2, null);
                viewHolder = new Tab2ViewHolder();
                viewHolder.titleTv = (TextView) convertView.findViewById(R.id.title_tv);
                viewHolder.dateTv = (TextView) convertView.findViewById(R.id.date_tv);
                viewHolder.amountTv = (TextView) convertView.findViewById(R.id.amount_tv);
                viewHolder.statusTv = (TextView) convertView.findViewById(R.id.status_tv);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (Tab2ViewHolder) convertView.getTag();
            }

            AmountModel acctModel = tab2List.get(position);
            viewHolder.dateTv.setText(acctModel.getCreated());
            // The amount string is shown as returned, with the yuan sign appended, e.g. "200.00"
            // becomes "200.00元".
            viewHolder.amountTv.setText("" + acctModel.getDocFee() + "元");
            int cashStatus = acctModel.getCashStatus();
            // Only 0 (processing) and 1 (paid) set the text. Any other value leaves statusTv
            // unchanged, so a recycled row keeps whatever it showed before.
            if (cashStatus == 0) {
                viewHolder.statusTv.setText("申请处理中");
            } else if (cashStatus == 1) {
                viewHolder.statusTv.setText("已打款");
            }

            return convertView;
        }

        class Tab2ViewHolder {
            TextView titleTv;
            TextView dateTv;
            TextView amountTv;
            TextView statusTv;
        }
    }
}
