/*
 * Turns the consultation records held in its own list into item_services rows. getList hands out
 * that same list, so records are added through it and shown once the view is redrawn. Each row
 * shows a name, the pay time, and a status label picked from one of two code tables depending on
 * whether the record has a consult type. It also shows an avatar from the user picture or else the
 * portrait, and a preview of the Easemob conversation "kmh_" plus user id and phone. Tapping the
 * row opens ChatActivity through goToImageText, except for voice and video consults. Tapping the
 * refund entry opens RefundActivity.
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
import com.sellalor.pocketdoctor.activity.ChatActivity;
import com.sellalor.pocketdoctor.activity.RefundActivity;
import com.sellalor.pocketdoctor.model.ServicesModel;

import java.util.ArrayList;
import java.util.List;

public class ServiceAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Created empty in the constructor and not reassigned afterwards, so getList and every bind
	 * share one list.
	 */
	private List<ServicesModel> list;
	/**
	 * Shared by getView and goToImageText and overwritten by each call, so it holds the
	 * conversation id of whichever row was handled last.
	 */
	private String userId;
	private String userName;

	public ServiceAdapter(Context context) {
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
		// Ids are row positions, so an id names a place in the list, not a record.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_services, null);
		}
		RelativeLayout contentRyt = (RelativeLayout) convertView.findViewById(R.id.content_ryt);
		TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
		TextView dateTv = (TextView) convertView.findViewById(R.id.date_tv);
		TextView msgTv = (TextView) convertView.findViewById(R.id.msg_tv);
		final ImageView personIconIv = (ImageView) convertView.findViewById(R.id.person_icon_iv);
		TextView refundTv = (TextView) convertView.findViewById(R.id.refund_tv);
		TextView statusTv = (TextView) convertView.findViewById(R.id.status_tv);

		final ServicesModel model = list.get(position);
		
		
		// Replaced on every bind, so a recycled row sends the regId and status of the record it
		// shows now.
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
		     // Without a user name the row shows the record's consult type in its place.
		     nameTv.setText(model.getConsultType());
		}
	
		if (!TextUtils.isEmpty(model.getPayTime())) {
			dateTv.setText(model.getPayTime());
		} else {
			dateTv.setText("");
		}
		
		String status = model.getStatus();
		// A reused row starts with no label and a hidden refund entry.
		statusTv.setText("");
		refundTv.setVisibility(View.GONE);
	 // Only a null consult type picks the first table, so an empty string still picks the second.
	 // Status "2" shows no label for a record without a consult type and shows network
	 // interruption for one with a consult type. Status "5" reads as ended under both tables.
	 if(model.getConsultType()==null){
		if (!TextUtils.isEmpty(status)) {
			// First table: "0" not consulted, "1" replied, "3" and "4" refund in progress with a
			// grey refund entry, "5" ended, "6" refunded. "2" and other codes leave the label empty.
			if (status.equals("0")) {
				statusTv.setText("未咨询");
				refundTv.setVisibility(View.GONE);
			} else if (status.equals("1")) {
				statusTv.setText("已回复");	
				refundTv.setVisibility(View.GONE);
			}else if (status.equals("3")){//退款
				statusTv.setText("退款中");
				refundTv.setVisibility(View.VISIBLE);
				refundTv.setTextColor(Color.GRAY);
			}else if (status.equals("4")){//退款
				statusTv.setText("退款中");
				refundTv.setVisibility(View.VISIBLE);
				refundTv.setTextColor(Color.GRAY);
			} else if (status.equals("5")){
				statusTv.setText("已结束");
				refundTv.setVisibility(View.GONE);
			} else if(status.equals("6")){//已退款
				statusTv.setText("已退款");
				refundTv.setVisibility(View.GONE);
			}
		}
	 }else{
		 if (!TextUtils.isEmpty(status)) {
				// The second table adds "2" for a network interruption. Any other non-empty code
				// reads as ended, with the refund entry hidden.
				if (status.equals("0")) {
					statusTv.setText("未咨询");
					refundTv.setVisibility(View.GONE);
				} else if (status.equals("1")) {
					statusTv.setText("已咨询");	
					refundTv.setVisibility(View.GONE);
				}else if (status.equals("2")){//网络中断
					statusTv.setText("网络中断");
					refundTv.setVisibility(View.GONE);
				}else if (status.equals("3")){//退款
					statusTv.setText("退款中");
					refundTv.setVisibility(View.VISIBLE);
					refundTv.setTextColor(Color.GRAY);
				}else if (status.equals("4")){//退款
					statusTv.setText("退款中");
					refundTv.setVisibility(View.VISIBLE);
					refundTv.setTextColor(Color.GRAY);
				}
				else if(status.equals("6")){//已退费
					statusTv.setText("已退费");
					refundTv.setVisibility(View.GONE);
				}else{
					// The refund entry was hidden at the start of the bind, so this branch leaves
					// it hidden.
					statusTv.setText("已结束");
				}
			}
	 }
		
		
		contentRyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only these two exact labels skip the chat. A null, empty or other type opens it.
				String type= model.getConsultType();
				// 语音咨询和视频就诊不进入图文聊天
				if(!TextUtils.isEmpty(type)&&(type.equals("语音咨询") || type.equals("视频就诊"))){
					
				}else{
					goToImageText(model);
				}
				
			}
		});
		
		String userPic = model.getUserPic();
		// A reused row first shows the default picture, and takes only the picture of its own record.
		personIconIv.setImageResource(android.R.drawable.ic_menu_report_image);
		personIconIv.setTag(model);
		if (!TextUtils.isEmpty(userPic)) {
			// android volley imageRequest加载网络图片
			RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
			// Width and height 0 keep the full decoded size, and RGB_565 uses 2 bytes per pixel.
			// An empty error listener leaves the default picture in place when the request fails.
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
		}else{//没有userPic时加载portrait
        String portrait = model.getPortrait();
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
		// The same tag check guards the portrait, so a reply that arrives after the row was reused
		// for another record is dropped.
		ImageRequest imageRequest = new ImageRequest(portrait, new Response.Listener<Bitmap>() {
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
		// Red marks at least one unread message, and zero gives grey. Both branches set the
		// colour, so recycled rows lose the old one.
		if (count > 0) {
			msgTv.setTextColor(Color.RED);
		}else{
			msgTv.setTextColor(Color.GRAY);
		}
		
		List<EMMessage> eMessage = conversation.getAllMessages();		
		msgTv.setText("");
		// When the conversation has no messages, the preview stays as cleared just above.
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
		// The token is read from the "sp_user" preferences at tap time, and an absent token is
		// sent as an empty string.
		SharedPreferences sp = context.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		// Sends the same regId and status as the refund entry, plus the conversation id, title and
		// token.
		context.startActivity(new Intent(context, ChatActivity.class)
				.putExtra("userId", userId)
				.putExtra("userName", userName)
				.putExtra("regId", model.getRegId())
				.putExtra("status", model.getStatus())
				.putExtra("accessToken", sp.getString("accessToken", "")));
	}
}
