/*
 * Lists drug search results as item_list_search_drug rows and marks one row as selected with a
 * grey background. The constructor hooks item clicks on the given list view. A click stores the
 * position in curPosition, redraws the rows so the highlight moves, and then passes the position
 * to the listener set through setOnSelectDrugListener. Without a list view, nothing changes the
 * selection.
 */
package com.sellalor.pocketdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.model.DrugInfo;
import com.sellalor.pocketdoctor.view.CommonInterface;

import java.util.ArrayList;

public class SearchDrugAdapter extends BaseAdapter {

	private Context ctx;
	private LayoutInflater inflater;
	ArrayList<DrugInfo> dataList;
	/**
	 * Starts at 0, so the first row is highlighted before any click.
	 */
	private int curPosition;
	private CommonInterface.ISelectDrugListener searchListener;
	
	public void setOnSelectDrugListener(CommonInterface.ISelectDrugListener v) {
		searchListener = v;
	}
	
	public SearchDrugAdapter(Context ctx, ArrayList<DrugInfo> drugInfo, ListView lv) {
		super();
		this.ctx = ctx;
		dataList = drugInfo;
		inflater = LayoutInflater.from(ctx);
		if (lv != null) {
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					curPosition = position;
					// Redrawing rebinds each visible row, and getView compares its position with
					// curPosition. After a click on row 2, row 2 turns grey and the row that was
					// grey turns white.
					notifyDataSetChanged();
					if (searchListener != null) {
						searchListener.onSelectDrug(position);
					}
				}
			});
		}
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
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_search_drug, null);
		}
		DrugInfo data = dataList.get(position);
		
		View parentView = convertView.findViewById(R.id.search_lly);
		TextView name = (TextView) convertView.findViewById(R.id.search_drug_name_tv);
		TextView number = (TextView) convertView.findViewById(R.id.search_drug_number_tv);
		TextView desc = (TextView) convertView.findViewById(R.id.search_drug_desc_tv);
		
		name.setText(data.getDrugName());
		// Both colours are set explicitly, so a recycled row never keeps a stale highlight.
		if (position == curPosition) {
			parentView.setBackgroundColor(ctx.getResources().getColor(R.color.gray));
		} else {
			parentView.setBackgroundColor(ctx.getResources().getColor(R.color.white));
		}
		return convertView;
	}
}
