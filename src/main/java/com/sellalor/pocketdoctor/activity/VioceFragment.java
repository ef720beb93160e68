/*
 * Shows the doctor's finished voice consultations in a list. When the fragment starts with a
 * network connection and no request pending, getNetworkData posts the doctor's id and token
 * through the shared Volley queue. The reply goes as a JSON string in a Message to handler, which
 * parses it into ServicesModel items and replaces the adapter's contents. The isLoading flag is
 * shared by onStart, the request and both callbacks, so onStart never queues a second request
 * while one is pending. A token-expired code clears the stored userId and restarts the app at the
 * login screen.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

public class VioceFragment extends Fragment {
	private ServiceAdapter voiceAdapter;
	private ListView voiceLv;
	private boolean isLoading = false;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_voice_service, container,
				false);
	}
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The list is looked up in the host activity's view tree, not in the inflated view passed
		// in, so R.id.voice_lv must be reachable from the activity once this runs.
		voiceLv = (ListView) getActivity().findViewById(R.id.voice_lv);
		voiceAdapter = new ServiceAdapter(getActivity());
		voiceLv.setAdapter(voiceAdapter);
	}
	
	@Override
	public void onStart() {
		// isLoading is set in getNetworkData and cleared when the handler gets a response or the
		// request fails. While it is set, coming back to this fragment sends no second request.
		if(RayUtils.isNetworkConnect(getActivity())&&!this.isLoading){
			getNetworkData();
		}
		super.onStart();
	}

	/**
	 * Created while the fragment is constructed, so it is bound to the looper of that thread;
	 * every successful response goes through it before any view is touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the activity check, so a dropped late response still lets the next
			// onStart load again.
			isLoading = false;
			// A response that comes after the fragment has left its screen is dropped.
			if (getActivity() == null) {
				return;
			}
			Bundle bundle = msg.getData();
			String info = bundle.getString("info");
			Log.i("VoiceFragment", info);
			try {
				JSONObject jsonObject = new JSONObject(info);
				String resultCode = jsonObject.getString("resultCode");
				// Only "1" fills the list and only "10006" forces a new login; any other code
				// leaves the screen unchanged without a message.
				if ("1".equals(resultCode)) {
					JSONArray jsonArray = jsonObject
							.getJSONArray("resultData");
					List<ServicesModel> servicesModels = new ArrayList<ServicesModel>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject2 = jsonArray.getJSONObject(i);
						ServicesModel servicesModel = new ServicesModel();
						// Each field is copied only when the key is present and not JSON null, so
						// missing values keep the ServicesModel defaults; keys such as "portait"
						// must match the server's spelling exactly.
						if (!jsonObject2.isNull("payTime")) {
							servicesModel.setPayTime(jsonObject2
									.getString("payTime"));
						}
						// fall back to consultId when there is no regId
						if (!jsonObject2.isNull("regId"))
							servicesModel.setRegId(jsonObject2
									.getString("regId"));
						else if (!jsonObject2.isNull("consultId"))
							servicesModel.setRegId(jsonObject2
									.getString("consultId"));

						if (!jsonObject2.isNull("userId"))
							servicesModel.setUserId(jsonObject2
									.getString("userId"));
						if (!jsonObject2.isNull("portait"))
							servicesModel.setPortrait(jsonObject2
									.getString("portait"));
						if (!jsonObject2.isNull("userPhone"))
							servicesModel.setUserPhone(jsonObject2
									.getString("userPhone"));
						if (!jsonObject2.isNull("userPic"))
							servicesModel.setUserPic(jsonObject2
									.getString("userPic"));
						if (!jsonObject2.isNull("userName"))
							servicesModel.setUserName(jsonObject2
									.getString("userName"));
						if (!jsonObject2.isNull("status"))
							servicesModel.setStatus(jsonObject2
									.getString("status"));
						if (!jsonObject2.isNull("consultType"))
							servicesModel.setConsultType(jsonObject2
									.getString("consultType"));
						servicesModels.add(servicesModel);
					}

					// The list is replaced rather than appended to, so an empty resultData array
					// empties the screen.
					voiceAdapter.getList().clear();
					voiceAdapter.getList().addAll(servicesModels);
					voiceAdapter.notifyDataSetChanged();
				} else if (resultCode.equals("10006")) {
					RayUtils.showToastShort(getActivity(), "token过期，请重新登录");
					Intent i = new Intent(getActivity(), LoginActivity.class);
					SharedPreferences userSharedPreferences = getActivity()
							.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
					Editor editor = userSharedPreferences.edit();
					// userId is reset to an empty string in sp_user; NEW_TASK with CLEAR_TASK
					// removes the existing activities, so Back cannot return here.
					editor.putString("userId", "");
					editor.commit();
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}
			} catch (Exception e) {
				// Any parse failure lands here, such as a missing resultCode or a resultData that
				// is not an array. The list keeps its previous contents and a network error toast
				// is shown.
				e.printStackTrace();
				RayUtils.showToastShort(getActivity(),
						getString(R.string.network_error_tips));
			}
		}
	};
	private void getNetworkData() {
		// Set before the request is queued; only handleMessage or onErrorResponse clear it.
		this.isLoading = true;
		Map<String, String> params = new HashMap<String, String>();
		SharedPreferences userSharedPreferences = getActivity()
				.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		// Every value passes through Des3.encode. A missing docId or token sends the encoded empty
		// string; queuedate is always empty, and orderType and isFinished are fixed.
		params.put("docId",
				Des3.encode(userSharedPreferences.getString("docId", "")));
		params.put("queuedate", Des3.encode(""));
		params.put("orderType", Des3.encode("语音咨询"));
		params.put("isFinished", Des3.encode("yes"));
		params.put("accessToken",
				Des3.encode(userSharedPreferences.getString("accessToken", "")));
		RequestQueue requestQueue = PocketDoctorApplication.getInstance().getRequestQueue();
		VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST,
				"/app/doc/myOpQueue.do", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						// The whole reply travels as a string under "info", the key handleMessage
						// reads back.
						bundle.putString("info", jsonObject.toString());
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// A failed request only clears the flag and prints the error. No toast is
						// shown, and the list keeps what it had.
						isLoading = false;
						volleyError.printStackTrace();
					}
				});
		requestQueue.add(volleyRequest);
	}
}
