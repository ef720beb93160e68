/*
 * Shows a prescription's medicines as item_list_prescribe rows with name, description and count.
 * Taps on a row's delete icon go, with the row position, to the listener set through
 * setOnDeleteMedicineListener. The adapter keeps the list passed to its constructor by reference,
 * not a copy, so changes the caller makes to that list show once the view is redrawn.
 */
package com.sellalor.pocketdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.model.MedicineInfo;
import com.sellalor.pocketdoctor.view.CommonInterface;

import java.util.ArrayList;

public class PrescribeListAdapter extends BaseAdapter {
	
	private Context ctx;
	private LayoutInflater inflater;
	ArrayList<MedicineInfo> dataList;
	private CommonInterface.IDeleteMedicineListener deleteListener;
	
	public void setOnDeleteMedicineListener(CommonInterface.IDeleteMedicineListener listener) {
		deleteListener = listener;
	}
	
	public PrescribeListAdapter(Context ctx, ArrayList<MedicineInfo> info) {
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
	public Object getItem(int index) {
		return dataList.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Every row has id 0, so ids cannot tell rows apart; position is the only handle the
		// delete callback gets.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_prescribe, null);
		}
		MedicineInfo data = dataList.get(position);
		
		TextView name = (TextView) convertView.findViewById(R.id.drug_name_tv);
		TextView number = (TextView) convertView.findViewById(R.id.drug_number_tv);
		TextView desc = (TextView) convertView.findViewById(R.id.drug_desc_tv);
		View delete = convertView.findViewById(R.id.drug_list_delete_iv);
		// Rebound on every bind, so a recycled row reports its current position. With no listener
		// set, the tap does nothing.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deleteListener != null) {
					deleteListener.onDeleteMedicine(position);
				}
			}
		});
		
		name.setText(data.getMedicineName());
		desc.setText(data.getMedicineDesc());
		number.setText(data.getMedicineCount()); 
		return convertView;
	}
}
