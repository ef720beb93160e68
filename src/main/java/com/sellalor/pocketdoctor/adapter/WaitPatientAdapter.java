package com.sellalor.pocketdoctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.activity.PocketDoctorApplication;
import com.sellalor.pocketdoctor.model.UserModel;

import java.util.ArrayList;

/**
 * Rows for waiting patients. An empty value leaves its view empty, so a reused row shows nothing
 * of the patient it showed before.
 */
public class WaitPatientAdapter extends BaseAdapter {
	
	private Context ctx;
	private LayoutInflater inflater;
	ArrayList<UserModel> dataList;
	
	public WaitPatientAdapter(Context ctx, ArrayList<UserModel> info) {
		super();
		this.ctx = ctx;
		dataList = info;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_wait_patient_list, null);
		}
		UserModel data = dataList.get(position);
		
		TextView nameTv = (TextView) convertView.findViewById(R.id.wait_patient_name_tv);
		ImageView waitPatientIconIv = (ImageView) convertView.findViewById(R.id.wait_patient_icon_iv);
		TextView dateTv = (TextView) convertView.findViewById(R.id.date_tv);
		TextView phoneTv = (TextView) convertView.findViewById(R.id.phone_tv);
		ImageView statusIv = (ImageView) convertView.findViewById(R.id.status_iv);
		
		nameTv.setText("");
		dateTv.setText("");
		phoneTv.setText("");
		if (!TextUtils.isEmpty(data.getUserName())) {
			nameTv.setText(data.getUserName());
		}
		// A reused row first shows the default picture and takes only its own patient's avatar,
		// which is requested only for a non-empty portrait URL.
		waitPatientIconIv.setImageResource(android.R.drawable.ic_menu_report_image);
		waitPatientIconIv.setTag(data.getPortait());
		if (!TextUtils.isEmpty(data.getPortait())) {
			getPortait(data.getPortait(),waitPatientIconIv);
		}
		if (!TextUtils.isEmpty(data.getPayTime())) {
			dateTv.setText(data.getPayTime());
		}
		if (!TextUtils.isEmpty(data.getMobilePhone())) {
			phoneTv.setText(data.getMobilePhone());
		}
		// Only the exact labels for video and voice consults pick an icon. Other types show the
		// default icon.
		statusIv.setImageResource(android.R.drawable.ic_menu_report_image);
		if (!TextUtils.isEmpty(data.getConsultType())) {
			if (data.getConsultType().equals("视频就诊")) {
				statusIv.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_video_2));
			}else if(data.getConsultType().equals("语音咨询")) {
				statusIv.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_voice_2));
			}
		}
		return convertView;
	}
	
	/**
	 * Loads url into iv asynchronously, unless iv has been reused for another portrait by then.
	 * Volley delivers the bitmap on the main thread, which makes setImageBitmap allowed there.
	 * Width and height 0 keep full size, and RGB_565 uses 2 bytes per pixel. Errors are ignored,
	 * so iv keeps its current image.
	 */
	private void getPortait(final String url, final ImageView iv) {
		RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
		ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				if (url.equals(iv.getTag())) {
					iv.setImageBitmap(response);
				}
			}
		}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});

		queue.add(imageRequest);
	}

}
