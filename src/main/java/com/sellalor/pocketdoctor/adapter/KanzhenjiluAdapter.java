/*
 * Turns the consultation records held in its own list into item_services rows. getList hands out
 * that same list, so records are added and removed through it, and the view shows them once it is
 * redrawn. Each row shows a name, the pay time, a status label with an optional refund entry, and
 * an avatar fetched through the app's Volley queue. It also previews the Easemob conversation
 * whose id is "kmh_" plus the user id and phone. Tapping the row opens Chat2Activity through
 * goToImageText, and tapping the refund entry opens RefundActivity with the record's regId and
 * status.
 */
package com.sellalor.pocketdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.activity.PocketDoctorApplication;
import com.sellalor.pocketdoctor.activity.Chat2Activity;
import com.sellalor.pocketdoctor.activity.RefundActivity;
import com.sellalor.pocketdoctor.model.ServicesModel;

import java.util.ArrayList;
import java.util.List;

public class KanzhenjiluAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * Created empty in the constructor and not reassigned afterwards, so the list returned by
	 * getList stays the one every bind reads.
	 */
	private List<ServicesModel> list = null;
	/**
	 * Shared by getView and goToImageText and overwritten by each call, so it holds the
	 * conversation id of whichever row was handled last, not of a chosen row.
	 */
	private String userId;
	private String userName;

	public KanzhenjiluAdapter(Context context) {
		this.context = context;
		list = new ArrayList<ServicesModel>();
	}

	public List<ServicesModel> getList() {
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
		// Ids are row positions, so an id names a place in the list, not a record; after an
		// insertion the same record gets a new id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// No view holder is kept, so the views are looked up again on every bind. A recycled
			// row brings its old contents along, which is why each field below is set or cleared
			// on every call.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_services, null);
		}
		RelativeLayout ryt = (RelativeLayout) convertView.findViewById(R.id.content_ryt);
		TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
		TextView dateTv = (TextView) convertView.findViewById(R.id.date_tv);
		TextView msgTv = (TextView) convertView.findViewById(R.id.msg_tv);
		final ImageView personIconIv = (ImageView) convertView.findViewById(R.id.person_icon_iv);
		TextView refundTv = (TextView) convertView.findViewById(R.id.refund_tv);
        TextView statusTv = (TextView) convertView.findViewById(R.id.status_tv);

		final ServicesModel model = list.get(position);
		
		
		// The listener is replaced on every bind, so a recycled row sends the regId and status of
		// the record it shows now, not of the one it first showed.
		refundTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,RefundActivity.class);
				intent.putExtra("regId", model.getRegId())
				.putExtra("status", model.getStatus());
				context.startActivity(intent);
			}
		});
		
		
		if (!TextUtils.isEmpty(model.getUserPhone())) {
		}
		if (!TextUtils.isEmpty(model.getUserName())) {
			nameTv.setText(model.getUserName());
		}else{
		    // A record without a user name shows this fixed label instead.
		    nameTv.setText("图文咨询");	
		}
		if (!TextUtils.isEmpty(model.getUserPic())) {
		}
		if (!TextUtils.isEmpty(model.getPayTime())) {
			dateTv.setText(model.getPayTime());
		} else {
			// Cleared so a recycled row does not keep the previous record's pay time.
			dateTv.setText("");
		}
		
		String status = model.getStatus();
		// A reused row starts with no label and a hidden refund entry in its normal colour.
		statusTv.setText("");
		refundTv.setVisibility(View.GONE);
		refundTv.setTextColor(context.getResources().getColor(R.color.colorPrimary));
		if (!TextUtils.isEmpty(status)) {
			// Status codes "1" and "0" only set the label. "2" and "3" both show the refund
			// entry, and "3" also greys it. Empty or other codes leave the label empty.
			if (status.equals("1")) {
				statusTv.setText("已回复");
			} else if (status.equals("0")) {
				statusTv.setText("未回复");	
			}else if (status.equals("2")){//退款
				statusTv.setText("退款中");
				refundTv.setVisibility(View.VISIBLE);
			} else if(status.equals("3")){
				statusTv.setText("退款中");
				refundTv.setVisibility(View.VISIBLE);
				refundTv.setTextColor(Color.GRAY);
			}
		}
		
		ryt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToImageText(model);
			}
		});
		
		String userPic = model.getUserPic();
		// A reused row first shows the default picture, and takes only the picture of its own record.
		personIconIv.setImageResource(android.R.drawable.ic_menu_report_image);
		personIconIv.setTag(model);
		if (!TextUtils.isEmpty(userPic)) {
			// android volley imageRequest加载网络图片
			RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
			// Width and height 0 make Volley decode at full size. RGB_565 takes 2 bytes per pixel,
			// so a 200x200 avatar uses 80,000 bytes. Failures are ignored and the image view keeps
			// the default picture.
			ImageRequest imageRequest = new ImageRequest(userPic, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response) {
					if (personIconIv.getTag() == model) {
						personIconIv.setImageBitmap(response);
					}
				}
			}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});

			queue.add(imageRequest);
		}
		
		/*新消息*/
        userId = "kmh_" + model.getUserId()+"_"+model.getUserPhone();
		EMConversation conversation = EMChatManager.getInstance().getConversation(userId);
		int count = conversation.getUnreadMsgCount();
		// Red marks a conversation with at least one unread message, and zero unread gives grey.
		// Both branches set the colour, so a recycled row drops the old colour.
		if (count > 0) {
			msgTv.setTextColor(Color.RED);
		}else{
			msgTv.setTextColor(Color.GRAY);
		}
		
		List<EMMessage> eMessage = conversation.getAllMessages();		
		msgTv.setText("");
		if(eMessage.size()>0){
			// Shows the newest message. Text shows its body, an image shows a placeholder, and
			// other types leave the preview empty.
			EMMessage emsg  = eMessage.get(eMessage.size()-1);
			
			if(emsg.getType() == EMMessage.Type.TXT){
				TextMessageBody body = (TextMessageBody)emsg.getBody();
				msgTv.setText(body.getMessage());
			}else if(emsg.getType() == EMMessage.Type.IMAGE){
				msgTv.setText("[图片]");
			}
			
		}
		
		
		return convertView;
	}

	private void goToImageText(ServicesModel model) {
		userId = "kmh_" + model.getUserId()+"_"+model.getUserPhone();
		// The chat title falls back to the phone number when the record has no user name.
		userName = TextUtils.isEmpty(model.getUserName()) ? model.getUserPhone() : model.getUserName();
		// The access token is read from the "sp_user" preferences at tap time. An absent token is
		// sent as an empty string.
		SharedPreferences sp = context.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		context.startActivity(new Intent(context, Chat2Activity.class)
				.putExtra("userId", userId)
				.putExtra("userName", userName)
				.putExtra("regId", model.getRegId())
				.putExtra("status", model.getStatus())
				.putExtra("accessToken", sp.getString("accessToken", "")));
	}
}
